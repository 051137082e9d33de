/*
 * Plain stand-in for the feedback SDK's notification kinds (see UMFeedbackService).
 */
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
