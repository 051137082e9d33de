/*
 * Encodes JCE fields into a growing byte buffer. Each write emits a head naming the tag and type,
 * then the value. Integer writes cascade from long down to byte, so each value lands in the
 * narrowest type that holds it, and a zero is a head alone. Composite writes call back into these
 * methods for their parts.
 */
package com.sydalia.base.taf.jce;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Writes JCE fields: each a head (tag and type), then its value, integers in the smallest type
 * that holds them and big-endian.
 */
public class JceOutputStream
{
	public static final String CHARSET = "UTF-8";

	private ByteArrayOutputStream bs = new ByteArrayOutputStream(128);

	public byte[] toByteArray()
	{
		return bs.toByteArray();
	}

	public void writeHead(byte type, int tag)
	{
		if (tag < 15)
		{
			// Tags 0 to 14 share one byte with the type: a SHORT at tag 2 is 0x21.
			bs.write((tag << 4) | type);
		}
		else if (tag < 256)
		{
			// A high nibble of 15 signals that the tag follows in the next byte: a STRING4 at tag
			// 20 is 0xF7, 20.
			bs.write(0xF0 | type);
			bs.write(tag);
		}
		else
		{
			throw new JceEncodeException("tag is too large: " + tag);
		}
	}

	private void writeBigEndian(long v, int bytes)
	{
		for (int i = bytes - 1; i >= 0; i--)
		{
			// Most significant byte first: 70000 in 4 bytes is 00 01 11 70.
			bs.write((int) (v >> (i * 8)) & 0xff);
		}
	}

	public void write(byte b, int tag)
	{
		if (b == 0)
		{
			// A zero has no value bytes; at tag 3 it is the single byte 0x3C.
			writeHead(JceStruct.ZERO_TAG, tag);
		}
		else
		{
			writeHead(JceStruct.BYTE, tag);
			bs.write(b);
		}
	}

	public void write(short n, int tag)
	{
		if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE)
		{
			write((byte) n, tag);
		}
		else
		{
			writeHead(JceStruct.SHORT, tag);
			writeBigEndian(n, 2);
		}
	}

	public void write(int n, int tag)
	{
		if (n >= Short.MIN_VALUE && n <= Short.MAX_VALUE)
		{
			write((short) n, tag);
		}
		else
		{
			writeHead(JceStruct.INT, tag);
			writeBigEndian(n, 4);
		}
	}

	public void write(long n, int tag)
	{
		if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE)
		{
			write((int) n, tag);
		}
		else
		{
			writeHead(JceStruct.LONG, tag);
			writeBigEndian(n, 8);
		}
	}

	public void write(String s, int tag)
	{
		byte[] by;
		try
		{
			by = s.getBytes(CHARSET);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new JceEncodeException(e.toString());
		}
		// The limit counts UTF-8 bytes, not characters. A 400-byte string takes the 4-byte length.
		if (by.length > 255)
		{
			writeHead(JceStruct.STRING4, tag);
			writeBigEndian(by.length, 4);
		}
		else
		{
			writeHead(JceStruct.STRING1, tag);
			bs.write(by.length);
		}
		bs.write(by, 0, by.length);
	}

	public void write(byte[] l, int tag)
	{
		writeHead(JceStruct.SIMPLE_LIST, tag);
		// The element-type head and the length at tag 0 come before the raw bytes, so three bytes
		// at tag 1 encode as 1D 00 00 03 followed by the bytes.
		writeHead(JceStruct.BYTE, 0);
		write(l.length, 0);
		bs.write(l, 0, l.length);
	}

	public <K, V> void write(Map<K, V> m, int tag)
	{
		writeHead(JceStruct.MAP, tag);
		write(m.size(), 0);
		for (Map.Entry<K, V> en : m.entrySet())
		{
			// Keys go at tag 0 and values at tag 1, in the map's iteration order.
			write(en.getKey(), 0);
			write(en.getValue(), 1);
		}
	}

	public void write(JceStruct o, int tag)
	{
		writeHead(JceStruct.STRUCT_BEGIN, tag);
		o.writeTo(this);
		writeHead(JceStruct.STRUCT_END, 0);
	}

	@SuppressWarnings("unchecked")
	public void write(Object o, int tag)
	{
		if (o instanceof Byte)
		{
			write(((Byte) o).byteValue(), tag);
		}
		else if (o instanceof Short)
		{
			write(((Short) o).shortValue(), tag);
		}
		else if (o instanceof Integer)
		{
			write(((Integer) o).intValue(), tag);
		}
		else if (o instanceof Long)
		{
			write(((Long) o).longValue(), tag);
		}
		else if (o instanceof String)
		{
			write((String) o, tag);
		}
		else if (o instanceof byte[])
		{
			write((byte[]) o, tag);
		}
		else if (o instanceof Map)
		{
			write((Map<Object, Object>) o, tag);
		}
		else if (o instanceof JceStruct)
		{
			write((JceStruct) o, tag);
		}
		else
		{
			throw new JceEncodeException("write object error: unsupport type " + (o == null ? "null" : o.getClass()));
		}
	}
}
