/*
 * Provides logging under one tag, the device IMEI lookup and a system share chooser.
 */
package com.sydalia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class U
{
	public static boolean debugFlag = false;

	private static final String TAG = "beautylondon";

	public static void dout(String s)
	{
		Log.d(TAG, s);
	}

	/**
	 * 获得IMEI, null when the device gives none
	 */
	public static String getImei(Context ctx)
	{
		String imei = null;
		try
		{
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
			{
				imei = tm.getDeviceId();
			}
		}
		catch (Exception e)
		{
			imei = null;
		}
		// A failed lookup, such as a SecurityException without phone-state permission, and an
		// empty id both come back as null.
		return (imei == null || imei.length() == 0) ? null : imei;
	}

	/**
	 * 分享: an ACTION_SEND chooser with the title, the text and the picture when its file exists.
	 */
	public static void sendThroughComponent(Context ctx, String title, String text, String filepath,
			String dialogTitle)
	{
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, title);
		it.putExtra(Intent.EXTRA_TEXT, text);
		if (FileUtil.isFileExist(filepath))
		{
			it.setType("image/*");
			it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
		}
		else
		{
			it.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(it, dialogTitle);
		// Needed because ctx may be a non-activity context, which can only start an activity in a
		// new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(chooser);
	}
}
