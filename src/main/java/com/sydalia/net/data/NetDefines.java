/*
 * Server object names and reply result codes; RET_SUCCESS is what JasonUtil.parseResponseScore
 * checks for, while the ERR_ codes mark login and registration failures.
 */
package com.sydalia.net.data;

public class NetDefines
{
	public static final String SERVER_NAME_USER_CENTER = "ZLZ.UserCenterServer.UserCenterObj";
	public static final String SEEVER_NAME_GET_PICTURE = "ZLZ.PictureServer.PictureObj";

	public static final int RET_SUCCESS = 0;
	
	public static final int ERR_UNKNOWN = 1000; // 未知错误
	public static final int ERR_NOUSER = 101; // 用户登录时，找不到用户
	public static final int ERR_WRONGPASSWORD = 102; // 用户登录时，密码错误
	public static final int ERR_SESSION_EXPIRED= 103; // 用户登录时，session过期
	public static final int ERR_USERNAME_EXIST= 104; // 用户注册时，用户名已存在
}
