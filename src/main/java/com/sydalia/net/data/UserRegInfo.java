/*
 * Registration record of user name and password in Jce form. writeTo and readFrom pair the fields
 * with tags 0 and 1, readFrom treating both as required, and display prints them by field name.
 * equals compares both fields, and clone copies the object through super.clone.
 */
package com.sydalia.net.data;

import com.sydalia.base.taf.jce.JceDisplayer;
import com.sydalia.base.taf.jce.JceInputStream;
import com.sydalia.base.taf.jce.JceOutputStream;
import com.sydalia.base.taf.jce.JceStruct;
import com.sydalia.base.taf.jce.JceUtil;

public final class UserRegInfo extends JceStruct
{
	public String sUserName = "";
	public String sPassword = "";

	public String className()
	{
		return "ZLZ.stUserRegInfo";
	}

	public String fullClassName()
	{
		return "ZLZ.stUserRegInfo";
	}

	/**
	 * Both fields start as empty strings rather than null.
	 */
	public UserRegInfo()
	{
		setSUserName(sUserName);
		setSPassword(sPassword);
	}

	public UserRegInfo(String sUserName, String sPassword)
	{
		setSUserName(sUserName);
		setSPassword(sPassword);
	}

	public String getSUserName()
	{
		return sUserName;
	}

	public void setSUserName(String sUserName)
	{
		this.sUserName = sUserName;
	}

	public String getSPassword()
	{
		return sPassword;
	}

	public void setSPassword(String sPassword)
	{
		this.sPassword = sPassword;
	}

	/**
	 * Assumes o is a UserRegInfo, as the cast applies no type check.
	 */
	public boolean equals(Object o)
	{
		UserRegInfo t = (UserRegInfo) o;
		return (JceUtil.equals(sUserName, t.sUserName) && JceUtil.equals(sPassword, t.sPassword));
	}

	/**
	 * Gives null if super.clone throws CloneNotSupportedException.
	 */
	public Object clone()
	{
		Object o = null;
		try
		{
			o = super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			assert false; // impossible
		}
		return o;
	}

	public void writeTo(JceOutputStream _os)
	{
		// The tag numbers here must match those read in readFrom, or values land in the wrong
		// field.
		_os.write(sUserName, 0);
		_os.write(sPassword, 1);
	}

	public void readFrom(JceInputStream _is)
	{
		// The true argument marks each tag as required in the incoming stream.
		setSUserName(_is.readString(0, true));
		setSPassword(_is.readString(1, true));
	}

	public void display(StringBuilder _os, int _level)
	{
		JceDisplayer _ds = new JceDisplayer(_os, _level);

		_ds.display(sUserName, "sUserName");
		_ds.display(sPassword, "sPassword");
	}
}
