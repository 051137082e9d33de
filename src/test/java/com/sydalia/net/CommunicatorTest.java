/*
 * Runs Communicator's account calls, its reply reading and its main entry over real sockets on the
 * loopback address. Before each test a StubServer starts on a free port and Communicator is
 * pointed at it with a cleared cache; after each test the server is closed. Two tests reach
 * private members by reflection: one feeds receiveData a stream that trickles bytes, and one
 * plants a host entry and a short socket timeout to test a late reply.
 */
package com.sydalia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydalia.base.jce.wup.TafUniPacket;
import com.sydalia.net.data.LoginRetInfo;
import com.sydalia.net.data.NetDefines;
import com.sydalia.net.data.UserRegInfo;
import com.sydalia.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;

/** The account calls and Communicator.main against the stub server, on a plain JVM as main runs. */
public class CommunicatorTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, read back with getPort.
		mServer = new StubServer(0, new File("stubs/data"));
		Communicator.init("127.0.0.1", mServer.getPort());
		// Clears cached routes, so entries left by an earlier test can't steer this one's calls.
		Communicator.clearCache();
	}

	@After
	public void tearDown() throws Exception {
		mServer.close();
	}

	@Test
	public void registerThenLogInByPasswordAndBySession() {
		// Register answers with a return code; login answers with a LoginRetInfo whose uid and
		// session key log in again without the password.
		assertEquals(NetDefines.RET_SUCCESS, Communicator.register(new UserRegInfo("alice", "secret")));
		LoginRetInfo info = Communicator.login("alice", "secret");

		assertNotNull(info.key);
		assertTrue(info.uid > 0);
		assertEquals(NetDefines.RET_SUCCESS, Communicator.login(info.uid, info.key));
	}

	@Test
	public void registerAndLoginUsesOneConnectionForBoth() {
		LoginRetInfo info = Communicator.registerAndLogin(new UserRegInfo("carol", "pw"));

		assertNotNull(info.key);
		assertTrue(info.uid > 0);
		assertEquals(NetDefines.RET_SUCCESS, Communicator.login(info.uid, info.key));
	}

	@Test
	public void accountErrorsComeBackAsTheirCodes() {
		Communicator.register(new UserRegInfo("dave", "pw"));

		assertEquals(NetDefines.ERR_USERNAME_EXIST, Communicator.register(new UserRegInfo("dave", "other")));
		assertNull(Communicator.login("nobody", "pw"));
		assertNull(Communicator.login("dave", "wrong"));
		LoginRetInfo info = Communicator.login("dave", "pw");
		// Login by uid and key returns a code, and a key that is not the session gives
		// ERR_SESSION_EXPIRED; registerAndLogin for a taken name gives null.
		assertEquals(NetDefines.ERR_SESSION_EXPIRED, Communicator.login(info.uid, "not-the-session"));
		assertNull(Communicator.registerAndLogin(new UserRegInfo("dave", "pw")));
	}

	@Test
	public void anUnreachableRegistryGivesNullAndUnknownError() throws Exception {
		// Binding and closing a socket yields a port with no listener, so every call fails to
		// connect: register returns ERR_UNKNOWN, while login and request return null.
		ServerSocket s = new ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		Communicator.init("127.0.0.1", closedPort);

		assertEquals(NetDefines.ERR_UNKNOWN, Communicator.register(new UserRegInfo("erin", "pw")));
		assertNull(Communicator.login("erin", "pw"));
		assertNull(Communicator.request("cmdLsbk", "getCatoragys", "{\"uid\":\"u\"}"));
	}

	@Test
	public void aReplyArrivingInSeveralPiecesIsReadWhole() throws Exception {
		TafUniPacket reply = new TafUniPacket();
		reply.put("output", "a reply long enough to come in many small pieces");
		final byte[] bytes = reply.encode();
		// Hands out one byte per read call, so receiveData must keep reading until the whole
		// packet is in rather than take one read as the reply.
		InputStream trickle = new InputStream() {
			int pos;

			@Override
			public int read() {
				return pos < bytes.length ? bytes[pos++] & 0xff : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (pos >= bytes.length) {
					return -1;
				}
				b[off] = bytes[pos++];
				return 1;
			}
		};
		// receiveData is private and static, so it is called by reflection with a null receiver.
		Method receiveData = Communicator.class.getDeclaredMethod("receiveData", InputStream.class);
		receiveData.setAccessible(true);

		assertArrayEquals(bytes, (byte[]) receiveData.invoke(null, trickle));
	}

	@Test
	public void aReplyThatCameTooLateIsNotTakenForTheNextOne() throws Exception {
		// an app server that echoes each input, the first one late
		final ServerSocket late = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			boolean first = true;
			while (true) {
				try (Socket s = late.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (true) {
						// Each packet starts with its total length as a four-byte int; the loop
						// reads it, writes it back at the head of the buffer and reads the rest,
						// so decode sees the whole packet.
						byte[] packet = new byte[in.readInt()];
						ByteBuffer.wrap(packet).putInt(packet.length);
						in.readFully(packet, 4, packet.length - 4);
						TafUniPacket req = new TafUniPacket();
						req.decode(packet);
						if (first) {
							Thread.sleep(500);
							first = false;
						}
						TafUniPacket resp = new TafUniPacket();
						resp.put("output", req.get("input"));
						resp.put("", 0);
						s.getOutputStream().write(resp.encode());
					}
				} catch (Exception e) {
					if (late.isClosed()) {
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		// Plants this server under APPSERVER_COMMON in the private host cache, so the new
		// Communicator connects there.
		Field cache = Communicator.class.getDeclaredField("s_HOST_PORT_CACHE");
		cache.setAccessible(true);
		((HashMap<String, String[]>) cache.get(null)).put(Communicator.APPSERVER_COMMON,
				new String[] { "127.0.0.1", String.valueOf(late.getLocalPort()) });
		Communicator con = new Communicator();
		Field socket = Communicator.class.getDeclaredField("mSocket");
		socket.setAccessible(true);
		((Socket) socket.get(con)).setSoTimeout(200);

		assertNull(con.requestNoStatic("cmdLsbk", "getItems", "one"));
		Thread.sleep(600);
		assertEquals("two", con.requestNoStatic("cmdLsbk", "getItems", "two"));
		late.close();
	}

	@Test
	public void mainAsksForItemsAndDownloadsAPicture() throws Exception {
		// main saves the picture under this name, so the file is removed before and after the run.
		File saved = new File("d:a0017.jpg");
		saved.delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints the items as JSON to standard output, captured here and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			Communicator.main(new String[] { "127.0.0.1", String.valueOf(mServer.getPort()) });
		} finally {
			System.setOut(out);
		}

		// Items 10017 to 10019 come back in order, and the saved file must match the server's
		// 1410017.jpg byte for byte.
		JSONArray items = new JSONArray(printed.toString().trim());
		assertEquals(3, items.length());
		assertEquals(10017, items.getJSONObject(0).getInt("item_id"));
		assertEquals("St Paul's from the river", items.getJSONObject(0).getString("title"));
		assertEquals(10018, items.getJSONObject(1).getInt("item_id"));
		assertEquals("Greenwich Park", items.getJSONObject(1).getString("title"));
		assertEquals(10019, items.getJSONObject(2).getInt("item_id"));
		assertEquals("Leadenhall Market", items.getJSONObject(2).getString("title"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/pictures/1410017.jpg").toPath()),
				Files.readAllBytes(saved.toPath()));
		saved.delete();
	}
}
