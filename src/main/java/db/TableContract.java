/*
 * Names the hotline, hotline helper and location tables and their columns as created by the SQL
 * strings in DatabaseHelper. Each value must equal the name used in that SQL, because a query
 * built from these constants fails on any mismatch.
 */
package db;

public class TableContract {

	/**
	 * One group covers two tables: the COL_HELPER_ names and COL_LOG_COUNT belong to
	 * hotline_helper, and the rest of the columns belong to hotlines_list.
	 */
	public static abstract class HotlinesDB {

		public static final String TABLE_HOTLINES = "hotlines_list";

		public static final String TABLE_HOTLINE_HELPER = "hotline_helper";

		public static final String COL_HOTLINE_ID = "hotline_id";

		public static final String COL_LABEL = "label";

		public static final String COL_NUMBER = "number";

		public static final String COL_CHANGE_SET = "change_set";

		public static final String COL_HOTLINE_DEPARTMENT_NAME = "department_name";

		public static final String COL_HELPER_HOTLINE_ID = "helper_hotline_id";

		public static final String COL_HELPER_HOTLINE_FLAG = "helper_flag";

		public static final String COL_HELPER_HOTLINE_DEPARTMENT_NAME = "helper_department_name";

		public static final String COL_LOG_COUNT = "log_count";
	}

	/**
	 * Each _ENABLED column is an INTEGER that defaults to 0 in the CREATE statement, as does
	 * loc_change_set.
	 */
	public static abstract class LocationsDB {

		public static final String TABLE_LOCATIONS = "locatios_db";

		public static final String COL_LOC_NAME = "loc_name";

		public static final String COL_LOC_CHAT_ADVISOR_ENABLED = "loc_chat_advisor";

		public static final String COL_LOC_CHAT_CEO_ENABLED = "loc_chat_ceo";

		public static final String COL_LOC_ENQUIRY_ENABLED = "loc_enquiry";

		public static final String COL_LOC_PAYMENT_ENABLED = "loc_payment";

		public static final String COL_LOC_SERVICE_ENABLED = "loc_service";

		public static final String COL_LOC_TEST_DRIVE_ENABLED = "loc_test_drive";

		public static final String COL_LOC_CHANGE_SET = "loc_change_set";

	}
}
