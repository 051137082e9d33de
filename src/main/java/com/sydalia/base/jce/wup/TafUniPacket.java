/*
 * Builds and parses TAF request and reply packets around a JCE-encoded body. Values are added one
 * at a time with put. Each is encoded on its own at tag 0 and filed in _data under its name and a
 * type name. encode writes _data as a map into the byte-array field at tag 7, among header fields
 * at tags 1 to 10, and prefixes the total length. decode reverses this and rebuilds _data from
 * that field, after which get and getByClass decode single values by their stored type name.
 * decodeVersion2 reads a different tag layout and fills _data only when the reply's iRet is zero.
 */
package com.sydalia.base.jce.wup;

import com.sydalia.base.taf.jce.JceDecodeException;
import com.sydalia.base.taf.jce.JceInputStream;
import com.sydalia.base.taf.jce.JceOutputStream;
import com.sydalia.base.taf.jce.JceStruct;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A TAF request or reply packet: a 4-byte length, then the request fields. Its values (put/get)
 * travel in sBuffer as a version-2 map: name -> { type name -> value encoded at tag 0 }.
 */
public class TafUniPacket
{
	/**
	 * Shared by every instance: the first packet created takes id 1 and each later one the next
	 * value, atomically across threads.
	 */
	private static final AtomicInteger s_requestId = new AtomicInteger(0);

	private short iVersion = 2;
	private byte cPacketType = 0;
	private int iMessageType = 0;
	private int iRequestId;
	private String sServantName = "";
	private String sFuncName = "";
	private int iTimeout = 0;
	private Map<String, String> context = new HashMap<String, String>();
	private Map<String, String> status = new HashMap<String, String>();

	/**
	 * Maps a value name to a one-entry map of type name to that value's own JCE bytes. put
	 * replaces a name's whole entry, and decodeData replaces the whole map.
	 */
	private HashMap<String, HashMap<String, byte[]>> _data = new HashMap<String, HashMap<String, byte[]>>();

	/**
	 * Set only by decodeVersion2, so it stays 0 for packets that are built or read with decode.
	 */
	private int oldRespIret;

	public TafUniPacket()
	{
		iRequestId = s_requestId.incrementAndGet();
	}

	public void setServantName(String servantName)
	{
		sServantName = servantName;
	}

	public String getServantName()
	{
		return sServantName;
	}

	public void setFuncName(String funcName)
	{
		sFuncName = funcName;
	}

	public String getFuncName()
	{
		return sFuncName;
	}

	public void setTafVersion(short version)
	{
		iVersion = version;
	}

	public void setRequestId(int requestId)
	{
		iRequestId = requestId;
	}

	public int getRequestId()
	{
		return iRequestId;
	}

	/**
	 * The registry's iRet, read by decodeVersion2.
	 */
	public int getOldRespIret()
	{
		return oldRespIret;
	}

	private static String typeName(Object t)
	{
		if (t instanceof Integer)
		{
			return "int32";
		}
		if (t instanceof Long)
		{
			return "int64";
		}
		if (t instanceof String)
		{
			return "string";
		}
		if (t instanceof byte[])
		{
			return "list<char>";
		}
		if (t instanceof JceStruct)
		{
			return ((JceStruct) t).className();
		}
		throw new IllegalArgumentException("unsupported type: " + (t == null ? "null" : t.getClass()));
	}

	public <T> void put(String name, T t)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("put key can not is null");
		}
		JceOutputStream out = new JceOutputStream();
		// Encoding comes before the type-name lookup, so a null or a type the encoder can't write
		// fails with JceEncodeException. A Byte, Short or Map encodes but is then refused by
		// typeName.
		out.write(t, 0);
		HashMap<String, byte[]> pair = new HashMap<String, byte[]>();
		pair.put(typeName(t), out.toByteArray());
		_data.put(name, pair);
	}

	private Map.Entry<String, byte[]> getEntry(String name)
	{
		HashMap<String, byte[]> pair = _data.get(name);
		if (pair == null || pair.isEmpty())
		{
			return null;
		}
		// put always stores exactly one entry per name. For a decoded inner map with several
		// entries, whichever one the HashMap iterates first is used.
		return pair.entrySet().iterator().next();
	}

	/**
	 * Integer, Long, String or byte[] by the stored type name; null when there is no such value.
	 */
	public Object get(String name)
	{
		Map.Entry<String, byte[]> en = getEntry(name);
		if (en == null)
		{
			return null;
		}
		JceInputStream in = new JceInputStream(en.getValue());
		String type = en.getKey();
		if ("int32".equals(type))
		{
			// Small ints were written as a byte, short or zero head, and the int reader accepts
			// all of those, so a stored 0 comes back as Integer 0.
			return in.read(0, 0, true);
		}
		if ("int64".equals(type))
		{
			return in.read(0L, 0, true);
		}
		if ("string".equals(type))
		{
			return in.readString(0, true);
		}
		if ("list<char>".equals(type))
		{
			return in.read(new byte[0], 0, true);
		}
		throw new JceDecodeException("unknown type " + type + " of " + name);
	}

	/**
	 * A struct value, read by the proto's own readFrom; null when there is no such value.
	 */
	@SuppressWarnings("unchecked")
	public <T extends JceStruct> T getByClass(String name, T proto)
	{
		Map.Entry<String, byte[]> en = getEntry(name);
		if (en == null)
		{
			return null;
		}
		// The stored key is whatever className() returned at put time, so the match must be exact.
		if (!proto.className().equals(en.getKey()))
		{
			throw new JceDecodeException("type mismatch: " + en.getKey() + " of " + name);
		}
		// The result is a new instance of proto's class built by JceInputStream; proto only serves
		// as a type sample and is left unfilled.
		return (T) new JceInputStream(en.getValue()).read(proto, 0, true);
	}

	private static Map<String, String> protoOfStringMap()
	{
		HashMap<String, String> proto = new HashMap<String, String>();
		// The map reader takes its key and value types from the sample's first entry. An empty
		// sample would make it return an empty map without reading anything.
		proto.put("", "");
		return proto;
	}

	private static HashMap<String, HashMap<String, byte[]>> protoOfData()
	{
		HashMap<String, byte[]> inner = new HashMap<String, byte[]>();
		// The outer value type comes from this inner map, whose own entry makes the innermost
		// values read as byte arrays.
		inner.put("", new byte[0]);
		HashMap<String, HashMap<String, byte[]>> proto = new HashMap<String, HashMap<String, byte[]>>();
		proto.put("", inner);
		return proto;
	}

	private void decodeData(byte[] sBuffer)
	{
		_data = new JceInputStream(sBuffer).read(protoOfData(), 0, true);
	}

	public byte[] encode()
	{
		JceOutputStream buf = new JceOutputStream();
		buf.write(_data, 0);

		JceOutputStream os = new JceOutputStream();
		// Fields go out in ascending tag order because JceInputStream can only skip forward to a
		// tag.
		os.write(iVersion, 1);
		os.write(cPacketType, 2);
		os.write(iMessageType, 3);
		os.write(iRequestId, 4);
		os.write(sServantName, 5);
		os.write(sFuncName, 6);
		os.write(buf.toByteArray(), 7);
		os.write(iTimeout, 8);
		os.write(context, 9);
		os.write(status, 10);
		byte[] body = os.toByteArray();

		ByteBuffer bb = ByteBuffer.allocate(body.length + 4);
		// The prefix counts itself: a 30-byte body gives a 34-byte array starting 0, 0, 0, 34,
		// big-endian as ByteBuffer writes by default.
		bb.putInt(body.length + 4).put(body);
		return bb.array();
	}

	/**
	 * Reads a request or a servant's reply, its 4-byte length included.
	 */
	public void decode(byte[] buffer)
	{
		// Starts past the length prefix, which is not checked; fields must then be read in
		// ascending tag order.
		JceInputStream is = new JceInputStream(buffer, 4);
		iVersion = is.read(iVersion, 1, true);
		cPacketType = is.read(cPacketType, 2, true);
		iMessageType = is.read(iMessageType, 3, true);
		iRequestId = is.read(iRequestId, 4, true);
		sServantName = is.readString(5, true);
		sFuncName = is.readString(6, true);
		byte[] sBuffer = is.read(new byte[0], 7, true);
		iTimeout = is.read(iTimeout, 8, true);
		context = is.read(protoOfStringMap(), 9, true);
		status = is.read(protoOfStringMap(), 10, true);
		decodeData(sBuffer);
	}

	/**
	 * Reads the registry's older TAF response, its 4-byte length included.
	 */
	public void decodeVersion2(byte[] buffer)
	{
		JceInputStream is = new JceInputStream(buffer, 4);
		iVersion = is.read(iVersion, 1, true);
		cPacketType = is.read(cPacketType, 2, true);
		// Request id and message type sit at tags 3 and 4 here, the reverse of decode, and tag 5
		// carries the reply code.
		iRequestId = is.read(iRequestId, 3, true);
		iMessageType = is.read(iMessageType, 4, true);
		oldRespIret = is.read(oldRespIret, 5, true);
		if (oldRespIret == 0)
		{
			// On a non-zero iRet the body is not read and _data keeps its earlier contents. The
			// later read for tag 7 skips tag 6 if it is present.
			decodeData(is.read(new byte[0], 6, true));
		}
		// Optional: if the status map is absent, the result is an empty map rather than null.
		status = is.read(protoOfStringMap(), 7, false);
	}
}
