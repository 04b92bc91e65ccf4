/*
 * Reports whether the active network is connected, and returns false when the system reports no
 * active network at all.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
	
	public static boolean isNetworkConnected(Context context)
	{
	  ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	  if (networkInfo == null) {
		  return false;
	  } else {
		  return networkInfo.isConnected();
	  }
	}
}
