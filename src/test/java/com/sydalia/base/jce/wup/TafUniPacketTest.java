/*
 * Pins the exact bytes that JceOutputStream produces and checks that JceInputStream and
 * TafUniPacket read them back. It covers integer narrowing, strings and byte arrays, high tags,
 * required versus optional fields, a full packet round trip and map skipping.
 */
package com.sydalia.base.jce.wup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sydalia.base.taf.jce.JceDecodeException;
import com.sydalia.base.taf.jce.JceInputStream;
import com.sydalia.base.taf.jce.JceOutputStream;
import com.sydalia.net.data.UserRegInfo;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The JCE layout of ../shared/PROTOCOL.md, for each type the app sends. */
public class TafUniPacketTest {

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	public void integersTakeTheSmallestTypeAndZeroHasNoValue() {
		JceOutputStream os = new JceOutputStream();
		os.write(-5, 1);
		os.write(300, 2);
		os.write(0, 3);
		os.write(70000, 4);
		os.write(1L << 40, 5);

		// -5 is 10 FB, 300 is 21 01 2C and zero is 3C alone. 70000 needs an INT (42 00 01 11 70),
		// and 1<<40 needs a LONG at tag 5 (53 then eight bytes).
		assertArrayEquals(bytes(0x10, 0xFB, 0x21, 0x01, 0x2C, 0x3C, 0x42, 0x00, 0x01, 0x11, 0x70,
				0x53, 0, 0, 0x01, 0, 0, 0, 0, 0), os.toByteArray());
		JceInputStream is = new JceInputStream(os.toByteArray());
		assertEquals(300, is.read(0, 2, true));
		// The stored zero overrides the 7 passed as the default.
		assertEquals(0, is.read(7, 3, true));
		// Reaching tag 5 skips the four-byte INT at tag 4.
		assertEquals(1L << 40, is.read(0L, 5, true));
	}

	@Test
	public void stringsBytesAndHighTagsRoundTrip() {
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			longText.append("ü12");
		}
		JceOutputStream os = new JceOutputStream();
		os.write("hi", 0);
		os.write(bytes(1, 2, 3), 1);
		os.write(longText.toString(), 20);

		byte[] out = os.toByteArray();
		// Only the first 17 bytes are pinned. The 400-byte string's head 0xF7, 20 and its 4-byte
		// length 0x190 end there.
		assertArrayEquals(bytes(0x06, 2, 'h', 'i', 0x1D, 0x00, 0x00, 3, 1, 2, 3, 0xF7, 20, 0, 0, 1, 0x90),
				java.util.Arrays.copyOf(out, 17));
		JceInputStream is = new JceInputStream(out);
		assertEquals(longText.toString(), is.readString(20, true));
		is = new JceInputStream(out);
		assertArrayEquals(bytes(1, 2, 3), is.read(new byte[0], 1, true));
	}

	@Test
	public void aMissingRequiredFieldThrowsAndAnOptionalOneKeepsItsDefault() {
		JceOutputStream os = new JceOutputStream();
		os.write(7, 1);
		os.write("x", 3);

		// Tag 2 is absent: the scan sees tag 3 and stops, so the default 9 is returned.
		assertEquals(9, new JceInputStream(os.toByteArray()).read(9, 2, false));
		try {
			new JceInputStream(os.toByteArray()).read(0, 2, true);
			fail("no exception for a missing field");
		} catch (JceDecodeException expected) {
		}
	}

	@Test
	public void aPacketCarriesEachValueTypeAndAStruct() {
		TafUniPacket p = new TafUniPacket();
		p.setServantName("ZLZ.AppServer.AppObj");
		p.setFuncName("doRequest");
		// An empty name with a zero value, which travels as a lone ZERO_TAG head.
		p.put("", 0);
		p.put("big", 123456789);
		p.put("uin", 1L << 33);
		p.put("input", "{\"uid\":\"u\"}");
		p.put("vPicData", bytes(9, 8, 7));
		p.put("regInfo", new UserRegInfo("name", "pw"));

		byte[] data = p.encode();
		// The big-endian prefix equals the full array length, its own four bytes included.
		assertEquals(data.length, ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff));
		TafUniPacket q = new TafUniPacket();
		q.decode(data);
		assertEquals("ZLZ.AppServer.AppObj", q.getServantName());
		assertEquals("doRequest", q.getFuncName());
		assertEquals(p.getRequestId(), q.getRequestId());
		assertEquals(0, q.get(""));
		assertEquals(123456789, q.get("big"));
		assertEquals(1L << 33, q.get("uin"));
		assertEquals("{\"uid\":\"u\"}", q.get("input"));
		assertArrayEquals(bytes(9, 8, 7), (byte[]) q.get("vPicData"));
		assertEquals(new UserRegInfo("name", "pw"), q.getByClass("regInfo", new UserRegInfo()));
		assertNull(q.get("absent"));
	}

	@Test
	public void mapsSkipToTheirTagAndRoundTrip() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("a", "1");
		m.put("b", "2");
		JceOutputStream os = new JceOutputStream();
		os.write(m, 0);
		os.write(5, 1);

		Map<String, String> proto = new HashMap<String, String>();
		proto.put("", "");
		// Reading tag 1 first means skipping the whole map at tag 0.
		assertEquals(5, new JceInputStream(os.toByteArray()).read(0, 1, true));
		assertEquals(m, new JceInputStream(os.toByteArray()).read(proto, 0, true));
	}
}
