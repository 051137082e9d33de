/*
 * Returns a random version 4 UUID as a 36-character hyphenated string.
 */
package com.sydalia.util;

import java.util.UUID;

public class RandomGUID
{
	public static String createGuid()
	{
		return UUID.randomUUID().toString();
	}
}
