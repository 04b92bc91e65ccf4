/*
 * Stores small key-value records as JSON text in four app files, one per record kind, and reads
 * them back. An instance loads one file's object once in its constructor and answers lookups from
 * that in-memory copy, giving empty strings or null instead of throwing. The static editors and
 * creators go to the file on every call: edits read the whole object, change keys and write the
 * whole text back. An instance built before an edit therefore keeps the old values until a new one
 * is made. Date helpers convert between the dd-MM-yyyy text kept in files and a display form.
 */
package com.valtevex.appcore;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJSONData {
	
	/**
	 * Names of the files that hold each record kind; getFileNameFromType picks one by type code.
	 */
	public static final String OWN_DATA_FILE= "own_data.txt";
	public static final String CAR_DATA_FILE= "car_data.txt";
	public static final String EMG_DATA_FILE= "emg_data.txt";
	public static final String LOGIN_DATA_FILE= "login_data.txt";
	
	/**
	 * Type codes taken by every file-touching method; any other value maps to an empty file name,
	 * which the static methods treat as failure and answer with false.
	 */
	public static final int TYPE_OWN= 0;
	public static final int TYPE_CAR= 1;
	public static final int TYPE_EMERGENCY= 2;
	public static final int TYPE_LOGIN= 3;
	
	/**
	 * Key names inside the JSON objects. FIELD_LOGIN_OTP and FIELD_OWN_OTP share the same key text
	 * and are kept apart only by the file they are written to.
	 */
	public static final String FIELD_LOGIN_NUMBER= "mobile_number";
	public static final String FIELD_LOGIN_OTP = "one_time_password";
	public static final String FIELD_LOGIN_BRAND_NAME= "login_brand";
	public static final String FIELD_LOGIN_REFERRAL_CODE= "login_refferal";
	
	public static final String FIELD_OWN_NUMBER= "own_num";
	public static final String FIELD_OWN_OTP = "one_time_password";
	public static final String FIELD_OWN_CAR_REGNUM= "own_reg_num";
	public static final String FIELD_OWN_BRAND_NAME= "own_brand";
	public static final String FIELD_OWN_REG_NUMBER= "own_registration_number";
	public static final String FIELD_OWN_REFERRAL_CODE = "own_referral_code";
	public static final String FIELD_OWN_UPDATE_REMINDED_FOR= "app_update_reminded_for";
	public static final String FIELD_OWN_CEO_CHAT_CITY_NAME= "own_ceo_chat_city_name";
	public static final String FIELD_OWN_ADVISOR_CHAT_CITY_NAME= "own_advisor_chat_city_name";
	public static final String FIELD_OWN_LATEST_VERSION= "latest_version";
	public static final String FIELD_OWN_OFFERS_CHANGESET= "offers_changeset";
	
	public static final String FIELD_OWN_TOOLTIPS_CHANGESET= "changeset";
	public static final String ALARM_SERVICE= "alarm_service";
	public static final String ALARM_PUC= "alarm_puc";
	public static final String ALARM_INSURANCE= "alarm_insurance";
	public static final String FIELD_LAST_REMIND_CHECK= "last_reminder_check";
	public static final String FIELD_LAST_REMINDER_MESSAGE_ID= "last_reminder_message_id";
	public static final String FIELD_LAST_API_CHECK= "last_api_check";
	
	public static final String FIELD_CAR_REGNUM= "reg_num";
	public static final String FIELD_CAR_CHASSIS = "chassis_num";
	public static final String FIELD_CAR_MODEL = "model";
	public static final String FIELD_CAR_LAST_SERVICED_AT = "service_provider";
	public static final String FIELD_CAR_NEXT_SERVICE_DATE= "next_service_date";
	public static final String FIELD_CAR_OWNER = "owner";
	public static final String FIELD_CAR_INSURANCE_PROVIDER = "insurance_provider";
	public static final String FIELD_CAR_INSURANCE_EXPIRY= "insurance_expiry";
	public static final String FIELD_CAR_INSURANCE_DOCUMENT = "insurance_document_name";
	public static final String FIELD_CAR_PUC_EXPIRY= "puc_expiry";
	public static final String FIELD_CAR_PUC_DOCUMENT = "puc_document_name";
	public static final String FIELD_CAR_SERVICE_HISTORY_JSON_ARRAY = "service_history";

	public static final String FIELD_EMERGENCY_CONTACT_NAME = "emg_name";
	public static final String FIELD_EMERGENCY_CONTACT_NUMBER= "emg_number";

	public static final String FIELD_CAR_DATA_VERIFIED= "data_verified";
	public static final String FIELD_CAR_PHOTO_PATH= "car_photo_path";
	public static final String FIELD_CAR_PHOTO_ATTEMPT_PATH= "car_photo_attempt_path";
	public static final String FIELD_QUOTE_PHOTO_ATTEMPT_PATH= "live_quote_attempt_path";
	
	public static final String FIELD_ERROR = "error";
	
	public static final String FIELD_RANDOM_HOUR= "random_hour";
	public static final String FIELD_SECOND_CHECK = "second_check";
			
	private static final String TAG= "MyJSONData";
			
	/**
	 * fmtFile is the stored pattern that parseFileDate reads; fmtDisplay formats with the device's
	 * default locale, so the month abbreviation follows that locale.
	 */
	private static SimpleDateFormat fmtFile= new SimpleDateFormat("dd-MM-yyyy");
	private static SimpleDateFormat fmtDisplay= new SimpleDateFormat("dd MMM yyyy");
	
	/**
	 * Returns an empty string for unknown codes so callers can reject them with a single emptiness
	 * check.
	 */
	private static String getFileNameFromType(int type){
		
		String fileName="";
		
		switch(type){
			case TYPE_OWN:
				fileName= OWN_DATA_FILE;
				break;
				
			case TYPE_CAR:
				fileName= CAR_DATA_FILE;
				break;
				
			case TYPE_EMERGENCY:
				fileName= EMG_DATA_FILE;
				break;
			
			case TYPE_LOGIN:
				fileName= LOGIN_DATA_FILE;
				break;
		}
		
		return fileName;
	}
	
	/**
	 * Starts as an empty object and stays empty when the file text is not valid JSON, so the fetch
	 * methods then report every key as missing.
	 */
	private JSONObject jso;
	
	MyJSONData(Context context,int type){
	
		jso= new JSONObject();
		
		try{
			jso= new JSONObject(MyIO.fileToString(context, getFileNameFromType(type)));
		}catch (JSONException e){
		}
		
	}
	
	/**
	 * Returns the value with surrounding whitespace removed, or an empty string when the lookup
	 * throws, for instance because the key is absent; callers cannot tell a missing key from a
	 * stored empty value.
	 */
	public String fetchData(String fieldName){
		String strRet="";
		
		try {
			strRet = jso.getString(fieldName).trim();
		} catch (JSONException e) {
		}
		
		return strRet;
	}
	
	/**
	 * Unlike fetchData this returns null when the key is missing or does not hold an array, so
	 * callers must null-check the result.
	 */
	public JSONArray fetchJSONArray(String fieldName){
		JSONArray jsonArray = null;
		
		try {
			jsonArray = jso.getJSONArray(fieldName);
		} catch (JSONException e) {
		}
		
		return jsonArray;
	}
	
	public JSONObject fetchJSONObject(String fieldName){
		JSONObject jsoRet=null;
		
		try {
			jsoRet = jso.getJSONObject(fieldName);
		} catch (JSONException e) {
		}
		
		return jsoRet;
	}
	
	/**
	 * Builds a fresh object holding only the name and number and writes it as the whole emergency
	 * file, so no other keys from an earlier file are carried over. Returns the write result, or
	 * false if building the object throws.
	 */
	public static boolean changeEmergencyContact(Context context,String name,String number){
		boolean result=false;
		try {
			JSONObject JSONEmgData= new JSONObject();
			JSONEmgData.put(FIELD_EMERGENCY_CONTACT_NAME, name);
			JSONEmgData.put(FIELD_EMERGENCY_CONTACT_NUMBER, number);
			result=MyIO.writeStringToFile(context, EMG_DATA_FILE, JSONEmgData.toString());
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * Read-modify-write: loads the whole file for the type, puts each pair in array order and
	 * writes the full object back. Mismatched array lengths, an unknown type or unparsable file
	 * text give false without writing. With duplicate keys the later pair wins, e.g. keys {a, a}
	 * with values {1, 2} store a as 2. A null value removes its key.
	 */
	public static boolean editMyData(Context context,String[] keyStr, String[] valueStr, int type){
		boolean result=false;
		
		if(keyStr.length==valueStr.length){
			String fileToEdit=getFileNameFromType(type);			
			if(!fileToEdit.equalsIgnoreCase("")){			
				try {				
					JSONObject jsoTemp= new JSONObject(MyIO.fileToString(context, fileToEdit));				
					for(int i=0;i<keyStr.length;i++)
						jsoTemp.put(keyStr[i], valueStr[i]);				
					result=MyIO.writeStringToFile(context, fileToEdit, jsoTemp.toString());				
				} catch (JSONException e) {
				}			
			}
			
		}
		
		return result;
	}
	
	/**
	 * Same read-modify-write cycle as the array overload, but stores one JSON array under the key,
	 * replacing any earlier value there.
	 */
	public static boolean editMyData(Context context,String keyStr, JSONArray jsnArr, int type){
		boolean result=false;
		
		String fileToEdit=getFileNameFromType(type);			
		if(!fileToEdit.equalsIgnoreCase("")){			
			try {				
				JSONObject jsoTemp= new JSONObject(MyIO.fileToString(context, fileToEdit));
				jsoTemp.put(keyStr, jsnArr);
				result=MyIO.writeStringToFile(context, fileToEdit, jsoTemp.toString());				
			} catch (JSONException e) {
			}			
		}

		return result;
	}
	
	
	public static boolean editMyData(Context context,String keyStr, JSONObject jso, int type){
		boolean result=false;
		
		String fileToEdit=getFileNameFromType(type);			
		if(!fileToEdit.equalsIgnoreCase("")){			
			try {				
				JSONObject jsoTemp= new JSONObject(MyIO.fileToString(context, fileToEdit));
				jsoTemp.put(keyStr, jso);
				result=MyIO.writeStringToFile(context, fileToEdit, jsoTemp.toString());				
			} catch (JSONException e) {
			}			
		}

		return result;
	}
		
	
	// putting a null value removes the key
	public static boolean deleteMapping(Context context,String keyStr, int type){
		// new String[1] holds a single null, so the lengths match (1 and 1) and the put in
		// editMyData drops the key.
		return editMyData(context,new String[]{keyStr}, new String[1], type);
	}
	
	/**
	 * Unknown type codes answer false without asking the file system.
	 */
	public static boolean dataFileExists(Context ctxt,int type){
		boolean result=true;
		String fileToChk=getFileNameFromType(type);
		if(fileToChk.equalsIgnoreCase("")) 
			result=false;
		else result=MyIO.fileExistsInContext(ctxt, fileToChk);		
		
		return result;
	}
	
	/**
	 * Writes the text as given, with no JSON check, so later reads fall back to an empty object if
	 * it does not parse.
	 */
	public static boolean createMyData(Context context,String stringToCreate, int type){
		
		boolean ret=false;
		
		String fileToCreate=getFileNameFromType(type);
		if(!fileToCreate.equalsIgnoreCase(""))
			ret= MyIO.writeStringToFile(context, fileToCreate, stringToCreate);
		
		return ret;
	}
	
	/**
	 * Unlike editMyData this starts from an empty object, so the written text holds only the given
	 * pairs; mismatched lengths return false without writing.
	 */
	public static boolean createMyData(Context context,String[] keyStr,String[] valueStr, int type){
		
		boolean ret=false;
		
		if(keyStr.length==valueStr.length){
			try {
				JSONObject jsReq= new JSONObject();
				
				for(int i=0;i<keyStr.length;i++){
					jsReq.put(keyStr[i], valueStr[i]);
				}
				
				ret=createMyData(context, jsReq.toString(), type);
				
			} catch (JSONException e) {
			}
					
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the text does not parse as dd-MM-yyyy, so callers test the result rather
	 * than catch an exception.
	 */
	public static Date parseFileDate(String str){
		Date ret=null;
		try {
			ret=fmtFile.parse(str);
		} catch (ParseException e) {
		}
		
		return ret;
	}
	
	/**
	 * Turns stored dd-MM-yyyy text into dd MMM yyyy, e.g. day 5 of month 3 shows as 05 followed by
	 * the locale's short name for March and the year; unparsable text gives an empty string.
	 */
	public static String formatFileDateToDisplay(String str){
		String ret="";
		
		Date dt= parseFileDate(str);
		if(dt!=null) ret=fmtDisplay.format(dt);
		
		return ret;
	}
	
		
	/**
	 * Checks the object loaded at construction, not the file, so keys added later by the static
	 * editors are not seen.
	 */
	public boolean keyNameExistsInData(String keyName){
		return jso.has(keyName);
	}
	
}
