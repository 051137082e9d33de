/*
 * Null-aware equality: two nulls are equal; otherwise l.equals(r) decides.
 */
package com.sydalia.base.taf.jce;

public final class JceUtil
{
	public static boolean equals(Object l, Object r)
	{
		return l == null ? r == null : l.equals(r);
	}
}
