/*
 * Plain stand-in for the analytics SDK's update checker, which no registry here serves. It keeps
 * the app's calls working: it sends nothing and never finds an update.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	/**
	 * Whether updates are looked for on Wi-Fi only; with no update server it changes nothing.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/**
	 * Checks for a new version: there is no update server, so none is ever found.
	 */
	public static void update(Context ctx) {
	}
}
