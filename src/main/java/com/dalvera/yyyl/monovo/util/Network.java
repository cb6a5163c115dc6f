/*
 * Reports whether the device has an active network that is available, without checking that any
 * server can be reached.
 */
package com.dalvera.yyyl.monovo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
	public static boolean isConnectInternet(Context context) {
		 boolean result = false;
		 ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo networkinfo = conManager.getActiveNetworkInfo();
		
		 // With no active network the result stays false.
		 if (networkinfo != null)
			 result = networkinfo.isAvailable();
	
		 return result;
	}
}
