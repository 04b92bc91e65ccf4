package com.valtevex.appcore;

import android.content.Context;

/**
 * The dealer's locations: fetched from the server into locatios_db, and the LOCS_ arrays of
 * StaticConfig filled from them.
 */
public class ServiceLocations {

	public static void fetchLocations(Context context) {
	}

	public static void setLocations(Context context) {
	}
}
