/*
 * A small working replacement, on loopback, for the app's server, which can't be had here: the
 * TAF registry and its four servants (app, picture, user centre) on one port, speaking the wire
 * format of ../shared/PROTOCOL.md through the project's own TafUniPacket and Jce classes. Its
 * items, categories and pictures come from stubs/data; each uid's position and category choice,
 * the scores, the users and their sessions live in memory.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.args="PORT [DATA_DIR]"
 */
package com.sydalia.stub;

import com.sydalia.base.jce.wup.TafUniPacket;
import com.sydalia.base.taf.jce.JceOutputStream;
import com.sydalia.net.data.NetDefines;
import com.sydalia.net.data.UserRegInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {
	public static final String REGISTRY = "taf.tafregistry.QueryObj";
	public static final String APP = "ZLZ.AppServer.AppObj";
	private static final int ERR_NO_SUCH = 1;

	private static class StubItem {
		int itemId;
		int catogaryId;
		String title;
		String text;
		int score;
		String imgFilename;
		int channel;
	}

	private static class User {
		String password;
		long uin;
		String sessionId;
	}

	private final ServerSocket mServer;
	private final File mPictures;
	private final List<StubItem> mItems = new ArrayList<StubItem>();
	private final Map<Integer, String> mCatogarys = new LinkedHashMap<Integer, String>();
	private final Map<String, Set<Integer>> mSent = new HashMap<String, Set<Integer>>();
	private final Map<String, Set<Integer>> mChoices = new HashMap<String, Set<Integer>>();
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private long mNextUin = 10001;

	public StubServer(int port, File dataDir) throws IOException {
		mPictures = new File(dataDir, "pictures");
		for (String[] f : readTsv(new File(dataDir, "items.tsv"))) {
			StubItem item = new StubItem();
			item.itemId = Integer.parseInt(f[0]);
			item.catogaryId = Integer.parseInt(f[1]);
			item.title = f[2];
			item.text = f[3];
			item.score = Integer.parseInt(f[4]);
			item.imgFilename = f[5];
			item.channel = Integer.parseInt(f[6]);
			mItems.add(item);
		}
		for (String[] f : readTsv(new File(dataDir, "catogarys.tsv"))) {
			mCatogarys.put(Integer.parseInt(f[0]), f[1]);
		}
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "stub-server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void close() throws IOException {
		mServer.close();
	}

	private static List<String[]> readTsv(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.length() > 0 && !line.startsWith("#")) {
					rows.add(line.split("\t"));
				}
			}
		} finally {
			r.close();
		}
		return rows;
	}

	private void acceptLoop() {
		while (!mServer.isClosed()) {
			try {
				final Socket s = mServer.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "stub-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Serves each request in turn until the client closes the connection. */
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int len;
				try {
					len = in.readInt();
				} catch (EOFException e) {
					break;
				}
				byte[] packet = new byte[len];
				ByteBuffer.wrap(packet).putInt(len);
				in.readFully(packet, 4, len - 4);
				TafUniPacket req = new TafUniPacket();
				req.decode(packet);
				out.write(REGISTRY.equals(req.getServantName()) ? registry(req) : servant(req));
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The registry answers in the older TAF response layout. */
	private byte[] registry(TafUniPacket req) {
		String id = (String) req.get("id");
		boolean known = APP.equals(id) || NetDefines.SERVER_NAME_USER_CENTER.equals(id)
				|| NetDefines.SEEVER_NAME_GET_PICTURE.equals(id);
		JceOutputStream os = new JceOutputStream();
		os.write((short) 2, 1);
		os.write((byte) 0, 2);
		os.write(req.getRequestId(), 3);
		os.write(0, 4);
		os.write(known ? 0 : ERR_NO_SUCH, 5);
		HashMap<String, HashMap<String, byte[]>> data = new HashMap<String, HashMap<String, byte[]>>();
		if (known) {
			JceOutputStream value = new JceOutputStream();
			value.write("127.0.0.1:" + getPort(), 0);
			HashMap<String, byte[]> pair = new HashMap<String, byte[]>();
			pair.put("string", value.toByteArray());
			data.put("sIpList", pair);
		}
		JceOutputStream buf = new JceOutputStream();
		buf.write(data, 0);
		os.write(buf.toByteArray(), 6);
		os.write(new HashMap<String, String>(), 7);
		byte[] body = os.toByteArray();
		return ByteBuffer.allocate(body.length + 4).putInt(body.length + 4).put(body).array();
	}

	private byte[] servant(TafUniPacket req) throws Exception {
		TafUniPacket resp = new TafUniPacket();
		resp.setServantName(req.getServantName());
		resp.setFuncName(req.getFuncName());
		resp.setRequestId(req.getRequestId());
		String call = req.getServantName() + "." + req.getFuncName();
		int ret = NetDefines.ERR_UNKNOWN;
		if (call.equals(APP + ".doRequest")) {
			String output = doRequest((String) req.get("FunctionName"), new JSONObject((String) req.get("input")));
			if (output != null) {
				resp.put("output", output);
				ret = NetDefines.RET_SUCCESS;
			}
		} else if (call.equals(NetDefines.SEEVER_NAME_GET_PICTURE + ".getPictureByByte")) {
			File f = new File(mPictures, (String) req.get("sPicName"));
			if (f.isFile()) {
				resp.put("vPicData", Files.readAllBytes(f.toPath()));
				ret = NetDefines.RET_SUCCESS;
			}
		} else if (call.startsWith(NetDefines.SERVER_NAME_USER_CENTER + ".")) {
			ret = userCenter(req, resp);
		}
		resp.put("", ret);
		return resp.encode();
	}

	private synchronized int userCenter(TafUniPacket req, TafUniPacket resp) {
		String func = req.getFuncName();
		if (func.equals("regist")) {
			UserRegInfo info = req.getByClass("regInfo", new UserRegInfo());
			if (mUsers.containsKey(info.sUserName)) {
				return NetDefines.ERR_USERNAME_EXIST;
			}
			User u = new User();
			u.password = info.sPassword;
			u.uin = mNextUin++;
			mUsers.put(info.sUserName, u);
			return NetDefines.RET_SUCCESS;
		}
		if (func.equals("loadbyPassword")) {
			User u = mUsers.get((String) req.get("userName"));
			if (u == null) {
				return NetDefines.ERR_NOUSER;
			}
			if (!u.password.equals(req.get("password"))) {
				return NetDefines.ERR_WRONGPASSWORD;
			}
			u.sessionId = UUID.randomUUID().toString();
			resp.put("sSessionId", u.sessionId);
			resp.put("uin", Long.valueOf(u.uin));
			return NetDefines.RET_SUCCESS;
		}
		if (func.equals("loadbySessionId")) {
			Object uin = req.get("uin");
			String session = (String) req.get("sSessionId");
			for (User u : mUsers.values()) {
				if (uin != null && u.uin == ((Number) uin).longValue() && session != null
						&& session.equals(u.sessionId)) {
					return NetDefines.RET_SUCCESS;
				}
			}
			return NetDefines.ERR_SESSION_EXPIRED;
		}
		return NetDefines.ERR_UNKNOWN;
	}

	/** The app servant's functions; null for an unknown one. */
	private synchronized String doRequest(String function, JSONObject input) throws Exception {
		String uid = input.optString("uid");
		if ("getItems".equals(function)) {
			JSONArray out = new JSONArray();
			int channel = input.getInt("catogary_id");
			int count = input.getInt("count");
			Set<Integer> sent = mSent.get(uid);
			if (sent == null) {
				sent = new HashSet<Integer>();
				mSent.put(uid, sent);
			}
			Set<Integer> choice = mChoices.get(uid);
			for (StubItem item : mItems) {
				if (out.length() >= count) {
					break;
				}
				if (item.channel == channel && !sent.contains(item.itemId) && (choice == null || choice.contains(item.catogaryId))) {
					sent.add(item.itemId);
					JSONObject o = new JSONObject();
					o.put("catogary_id", item.catogaryId);
					o.put("item_id", item.itemId);
					o.put("title", item.title);
					o.put("text", item.text);
					o.put("imgFilename", item.imgFilename);
					o.put("score", item.score);
					out.put(o);
				}
			}
			return out.toString();
		}
		if ("addScore".equals(function)) {
			JSONObject out = new JSONObject();
			out.put("result", ERR_NO_SUCH);
			for (StubItem item : mItems) {
				if (item.itemId == input.getInt("item_id") && item.catogaryId == input.getInt("catogary_id")) {
					item.score += input.getInt("score");
					out.put("result", NetDefines.RET_SUCCESS);
					out.put("score", item.score);
				}
			}
			return out.toString();
		}
		if ("getCatoragys".equals(function)) {
			Set<Integer> choice = mChoices.get(uid);
			JSONArray out = new JSONArray();
			for (Map.Entry<Integer, String> en : mCatogarys.entrySet()) {
				JSONObject o = new JSONObject();
				o.put("catogaryId", en.getKey());
				o.put("catogaryName", en.getValue());
				o.put("isSelected", choice == null || choice.contains(en.getKey()) ? 1 : 0);
				out.put(o);
			}
			return out.toString();
		}
		if ("filter_catoragy".equals(function)) {
			JSONArray ids = input.getJSONArray("filterIds");
			Set<Integer> choice = new HashSet<Integer>();
			for (int i = 0; i < ids.length(); i++) {
				choice.add(ids.getInt(i));
			}
			mChoices.put(uid, choice);
			return new JSONObject().put("result", NetDefines.RET_SUCCESS).toString();
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("stub server listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
