/*
 * Base class for JCE structs, holding the table of type codes that fill the low nibble of each
 * field head.
 */
package com.sydalia.base.taf.jce;

import java.io.Serializable;

/**
 * A JCE struct: its fields are written between a struct-begin and a struct-end head.
 */
public abstract class JceStruct implements Serializable, Cloneable
{
	public static final byte BYTE = 0;
	public static final byte SHORT = 1;
	public static final byte INT = 2;
	public static final byte LONG = 3;
	public static final byte FLOAT = 4;
	public static final byte DOUBLE = 5;
	public static final byte STRING1 = 6;
	public static final byte STRING4 = 7;
	public static final byte MAP = 8;
	public static final byte LIST = 9;
	public static final byte STRUCT_BEGIN = 10;
	public static final byte STRUCT_END = 11;
	public static final byte ZERO_TAG = 12;
	public static final byte SIMPLE_LIST = 13;

	/**
	 * TafUniPacket files struct values under this name, and getByClass requires an exact match
	 * when reading them back.
	 */
	public abstract String className();

	public abstract void writeTo(JceOutputStream os);

	public abstract void readFrom(JceInputStream is);
}
