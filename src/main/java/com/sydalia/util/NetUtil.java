/*
 * Reports connectivity from the active network: it is available when that network is connected,
 * and Wi-Fi counts as working only when that connected network is of Wi-Fi type.
 */
package com.sydalia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil
{
	private static NetworkInfo getActiveNetworkInfo(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service counts as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context ctx)
	{
		NetworkInfo info = getActiveNetworkInfo(ctx);
		return info != null && info.isConnected();
	}

	public static boolean isWifiWorking(Context ctx)
	{
		NetworkInfo info = getActiveNetworkInfo(ctx);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
