/*
 * Plain stand-in for the feedback SDK, which no registry here serves. It keeps the app's calls
 * working: there is no feedback server, so nothing is sent and no reply ever arrives.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context ctx, NotificationType type) {
	}

	/**
	 * Would open the SDK's feedback screen; the stand-in has none to show.
	 */
	public static void openUmengFeedbackSDK(Context ctx) {
	}
}
