package com.sydalia.net.data;

/**
 * Filled from a login reply. Until set, uid is 0 and key is null.
 */
public class LoginRetInfo
{
	public long uid; // uin of the user
	public String key; // session key
	
	public LoginRetInfo()
	{

	}
}
