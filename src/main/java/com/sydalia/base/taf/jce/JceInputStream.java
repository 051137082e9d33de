/*
 * Decodes JCE fields from a ByteBuffer in tag order. Each read method calls findRequired, which
 * peeks at heads and skips whole fields until it meets the wanted tag. It then consumes that head
 * and leaves headType set for the caller to check before reading the value. The position only
 * moves forward, so fields must be requested in ascending tag order; asking for a tag already
 * passed reports it as missing. headType and headTag are overwritten by every peek and are valid
 * only right after the call that set them.
 */
package com.sydalia.base.taf.jce;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads JCE fields by tag. Reading a tag skips the fields before it; a missing required field
 * throws JceDecodeException.
 */
public final class JceInputStream
{
	private ByteBuffer bs;

	private int headType;
	private int headTag;

	public JceInputStream(byte[] bs)
	{
		this.bs = ByteBuffer.wrap(bs);
	}

	public JceInputStream(byte[] bs, int pos)
	{
		this(bs);
		this.bs.position(pos);
	}

	private int readHead(ByteBuffer bb)
	{
		// The low nibble is the type and the high nibble the tag; tag 15 means the real tag
		// follows in the next byte. So 0x21 is a SHORT at tag 2, while 0xF7 followed by 20 is a
		// STRING4 at tag 20 and returns a head length of 2.
		byte b = bb.get();
		headType = b & 0x0f;
		headTag = (b & 0xf0) >> 4;
		if (headTag == 15)
		{
			headTag = bb.get() & 0xff;
			return 2;
		}
		return 1;
	}

	private void readHead()
	{
		readHead(bs);
	}

	private int peakHead()
	{
		// Reads through a duplicate so the position stays put while headType and headTag are still
		// set.
		return readHead(bs.duplicate());
	}

	/**
	 * Skips lower tags; true when the next field has the wanted tag (its head not yet read).
	 */
	public boolean skipToTag(int tag)
	{
		try
		{
			while (true)
			{
				int len = peakHead();
				// A struct end, or a tag at or past the wanted one, stops the scan without
				// consuming the head. A higher tag means the wanted one is absent.
				if (headType == JceStruct.STRUCT_END || tag <= headTag)
				{
					return headType != JceStruct.STRUCT_END && tag == headTag;
				}
				bs.position(bs.position() + len);
				skipField(headType);
			}
		}
		catch (BufferUnderflowException e)
		{
		}
		// Running off the end of the data also counts as absent.
		return false;
	}

	public void skipToStructEnd()
	{
		do
		{
			// Consumes heads and fields up to and including the matching STRUCT_END. A nested
			// struct is skipped whole through the STRUCT_BEGIN case of skipField.
			readHead();
			skipField(headType);
		}
		while (headType != JceStruct.STRUCT_END);
	}

	private void skip(int len)
	{
		bs.position(bs.position() + len);
	}

	private void skipField(int type)
	{
		switch (type)
		{
		case JceStruct.BYTE:
			skip(1);
			break;
		case JceStruct.SHORT:
			skip(2);
			break;
		case JceStruct.INT:
		case JceStruct.FLOAT:
			skip(4);
			break;
		case JceStruct.LONG:
		case JceStruct.DOUBLE:
			skip(8);
			break;
		case JceStruct.STRING1:
			skip(bs.get() & 0xff);
			break;
		case JceStruct.STRING4:
			skip(bs.getInt());
			break;
		case JceStruct.MAP:
		case JceStruct.LIST:
		{
			// The element count is itself an integer field at tag 0. A map has a key and a value
			// per entry, so 2 entries mean 4 fields to skip.
			int size = read(0, 0, true) * (type == JceStruct.MAP ? 2 : 1);
			for (int i = 0; i < size; ++i)
			{
				readHead();
				skipField(headType);
			}
			break;
		}
		case JceStruct.SIMPLE_LIST:
			// Consumes the element-type head that write(byte[]) puts before the length, then skips
			// that many raw bytes.
			readHead();
			skip(read(0, 0, true));
			break;
		case JceStruct.STRUCT_BEGIN:
			skipToStructEnd();
			break;
		case JceStruct.STRUCT_END:
		// Neither of these carries value bytes.
		case JceStruct.ZERO_TAG:
			break;
		default:
			throw new JceDecodeException("invalid type: " + type);
		}
	}

	private boolean findRequired(int tag, boolean isRequire)
	{
		if (skipToTag(tag))
		{
			readHead();
			return true;
		}
		if (isRequire)
		{
			throw new JceDecodeException("require field not exist, tag: " + tag);
		}
		return false;
	}

	private long readInteger(long n, int tag, boolean isRequire, int maxType)
	{
		if (findRequired(tag, isRequire))
		{
			// Type codes BYTE to LONG run 0 to 3, so any narrower encoding is accepted: 300 stored
			// as a SHORT reads fine as an int but not as a byte. ZERO_TAG is the only larger code
			// allowed.
			if (headType > maxType && headType != JceStruct.ZERO_TAG)
			{
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
			switch (headType)
			{
			case JceStruct.ZERO_TAG:
				return 0;
			case JceStruct.BYTE:
				// Sign-extended, so 0xFB reads as -5.
				return bs.get();
			case JceStruct.SHORT:
				return bs.getShort();
			case JceStruct.INT:
				return bs.getInt();
			case JceStruct.LONG:
				return bs.getLong();
			default:
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
		}
		// An absent optional field returns the caller's default unchanged.
		return n;
	}

	public byte read(byte n, int tag, boolean isRequire)
	{
		return (byte) readInteger(n, tag, isRequire, JceStruct.BYTE);
	}

	public short read(short n, int tag, boolean isRequire)
	{
		return (short) readInteger(n, tag, isRequire, JceStruct.SHORT);
	}

	public int read(int n, int tag, boolean isRequire)
	{
		return (int) readInteger(n, tag, isRequire, JceStruct.INT);
	}

	public long read(long n, int tag, boolean isRequire)
	{
		return readInteger(n, tag, isRequire, JceStruct.LONG);
	}

	public String readString(int tag, boolean isRequire)
	{
		if (findRequired(tag, isRequire))
		{
			int len;
			if (headType == JceStruct.STRING1)
			{
				// STRING1 lengths are unsigned, from 0 to 255.
				len = bs.get() & 0xff;
			}
			else if (headType == JceStruct.STRING4)
			{
				len = bs.getInt();
				// Checked before allocating, so a corrupt length fails as a decode error instead
				// of creating a huge array.
				if (len < 0 || len > bs.remaining())
				{
					throw new JceDecodeException("string too long: " + len);
				}
			}
			else
			{
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
			byte[] ss = new byte[len];
			bs.get(ss);
			try
			{
				return new String(ss, JceOutputStream.CHARSET);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new JceDecodeException(e.toString());
			}
		}
		return null;
	}

	public byte[] read(byte[] l, int tag, boolean isRequire)
	{
		if (findRequired(tag, isRequire))
		{
			if (headType != JceStruct.SIMPLE_LIST)
			{
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
			readHead();
			if (headType != JceStruct.BYTE)
			{
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
			// The byte count is an integer field at tag 0 right after the element head, and it is
			// checked against the bytes left before allocating.
			int size = read(0, 0, true);
			if (size < 0 || size > bs.remaining())
			{
				throw new JceDecodeException("invalid size, tag: " + tag + ", size: " + size);
			}
			byte[] lr = new byte[size];
			bs.get(lr);
			return lr;
		}
		return null;
	}

	/**
	 * The proto map's first entry gives the key and value types.
	 */
	public <K, V> HashMap<K, V> read(Map<K, V> m, int tag, boolean isRequire)
	{
		HashMap<K, V> mr = new HashMap<K, V>();
		// With no sample entry there are no types to decode by, so nothing is read and no
		// missing-field error is raised, even for a required field.
		if (m == null || m.isEmpty())
		{
			return mr;
		}
		Map.Entry<K, V> en = m.entrySet().iterator().next();
		if (findRequired(tag, isRequire))
		{
			if (headType != JceStruct.MAP)
			{
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
			int size = read(0, 0, true);
			if (size < 0)
			{
				throw new JceDecodeException("size invalid: " + size);
			}
			for (int i = 0; i < size; ++i)
			{
				K k = read(en.getKey(), 0, true);
				// Each key is read at tag 0 and each value at tag 1; a repeated key keeps its last
				// value.
				V v = read(en.getValue(), 1, true);
				mr.put(k, v);
			}
		}
		// An absent optional map gives an empty map, not null.
		return mr;
	}

	public JceStruct read(JceStruct o, int tag, boolean isRequire)
	{
		JceStruct ref = null;
		if (findRequired(tag, isRequire))
		{
			if (headType != JceStruct.STRUCT_BEGIN)
			{
				throw new JceDecodeException("type mismatch, tag: " + tag + ", type: " + headType);
			}
			try
			{
				// Needs an accessible no-argument constructor on the sample's class.
				ref = o.getClass().newInstance();
			}
			catch (Exception e)
			{
				throw new JceDecodeException(e.toString());
			}
			ref.readFrom(this);
			// Skips any fields readFrom left unread and consumes the end head, so the stream is
			// aligned for the next tag.
			skipToStructEnd();
		}
		return ref;
	}

	@SuppressWarnings("unchecked")
	public <T> T read(T o, int tag, boolean isRequire)
	{
		Object r;
		if (o instanceof Byte)
		{
			// Numbers are read with a zero default, so an absent optional field gives 0 whatever
			// value the sample holds.
			r = read((byte) 0, tag, isRequire);
		}
		else if (o instanceof Short)
		{
			r = read((short) 0, tag, isRequire);
		}
		else if (o instanceof Integer)
		{
			r = read(0, tag, isRequire);
		}
		else if (o instanceof Long)
		{
			r = read(0L, tag, isRequire);
		}
		else if (o instanceof String)
		{
			r = readString(tag, isRequire);
		}
		else if (o instanceof byte[])
		{
			r = read((byte[]) o, tag, isRequire);
		}
		else if (o instanceof Map)
		{
			r = read((Map<Object, Object>) o, tag, isRequire);
		}
		else if (o instanceof JceStruct)
		{
			r = read((JceStruct) o, tag, isRequire);
		}
		else
		{
			throw new JceDecodeException("read object error: unsupport type " + (o == null ? "null" : o.getClass()));
		}
		return (T) r;
	}
}
