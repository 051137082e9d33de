/*
 * Client for RPC-style servers reached over TCP, exchanging TafUniPacket requests whose replies
 * carry a 4-byte length header. Every call first resolves a servant name to one host:port pair by
 * querying a lookup servant at s_host:s_port, and keeps that pick in a static map. Static methods
 * open a fresh socket per request through request(packet, host, port). Instances instead keep two
 * long-lived connections, one to the common app servant and one to the picture servant, reconnect
 * on demand, and drop a connection after a failed read. receiveData uses the length header to know
 * where each reply ends, which lets one socket carry several request/reply pairs in turn.
 */
package com.sydalia.net;

import com.sydalia.base.jce.wup.TafUniPacket;
import com.sydalia.net.data.LoginRetInfo;
import com.sydalia.net.data.NetDefines;
import com.sydalia.net.data.UserRegInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Random;

public class Communicator {

    /**
     * Servant name used both as the lookup key in getHostAndPortListByName and as the servant name
     * set on doRequest packets; it selects the persistent connection opened by connect.
     */
    public static final String APPSERVER_COMMON = "ZLZ.AppServer.AppObj";

    /**
     * Servant name for picture downloads, resolved the same way and used by connectForPic and both
     * download methods.
     */
    public static final String APPSERVER_PIC = "ZLZ.PictureServer.PictureObj";

    /**
     * Applied through setSoTimeout, so it bounds each blocking read in milliseconds (30 s), not
     * the time to establish the connection made in the Socket constructor.
     */
    private static final int TIMEOUT_CONNECTION = 30000; // 超时时间

    /**
     * Address of the lookup servant queried by getHostAndPortListByName; init replaces it along
     * with s_port.
     */
    public static String s_host = "203.0.113.10";

    public static int s_port = 17890;

    /**
     * The common-connection socket and streams are assigned together in connect and all set to
     * null together on failure or disconnect, so a null mSocket means no usable connection.
     */
    private InputStream mInputStream;

    private OutputStream mOutputStream;

    /**
     * Same pairing for the picture connection, managed by connectForPic and disconnectedForPic.
     */
    private InputStream mInputStreamForPic;

    private OutputStream mOutputStreamForPic;

    private Socket mSocket;

    private Socket mSocketForPic;

    /**
     * Maps a servant name to the single {host, port} pair picked for it. Once stored, the pick is
     * reused by every later lookup until clearCache; failed lookups are not stored, so they are
     * retried.
     */
    private static HashMap<String, String[]> s_HOST_PORT_CACHE = new HashMap<String, String[]>();

    /**
     * Both connections are opened eagerly; if either fails, its fields stay null and the first
     * send on that connection tries to reconnect.
     */
    public Communicator() {
        connect();
        connectForPic();
    }

    /**
     * Replaces the common connection: closes the old one, resolves APPSERVER_COMMON and opens a
     * socket. When the lookup fails, host stays null and port 0, and any exception while
     * connecting leaves all three fields null rather than propagating.
     */
    public void connect() {
        disconnectedForCommom();
        String[] hostAndPort = getHostAndPortListByName(APPSERVER_COMMON);
        String host = null;
        int port = 0;
        if (hostAndPort != null) {
            host = hostAndPort[0];
            port = Integer.parseInt(hostAndPort[1]);
        }
        try {
            mSocket = new Socket(host, port);
            mSocket.setSoTimeout(TIMEOUT_CONNECTION);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (Exception e) {
            mSocket = null;
            mInputStream = null;
            mOutputStream = null;
        }
    }

    /**
     * Mirror of connect for the picture servant, writing only the ForPic fields.
     */
    public void connectForPic() {
         disconnectedForPic();
        String[] hostAndPort = getHostAndPortListByName(APPSERVER_PIC);
        String host = null;
        int port = 0;
        if (hostAndPort != null) {
            host = hostAndPort[0];
            port = Integer.parseInt(hostAndPort[1]);
        }
        try {
            mSocketForPic = new Socket(host, port);
            mSocketForPic.setSoTimeout(TIMEOUT_CONNECTION);
            mInputStreamForPic = mSocketForPic.getInputStream();
            mOutputStreamForPic = mSocketForPic.getOutputStream();
        } catch (Exception e) {
            mSocketForPic = null;
            mOutputStreamForPic = null;
            mInputStreamForPic = null;
        }
    }

    /**
     * Writes a request over the persistent common connection. The doubled makesureConnected call
     * gives one retry: the first call reconnects and returns false when the socket was unusable,
     * and the second re-checks the fresh socket. True means the bytes were written without an
     * IOException.
     */
    private boolean send(byte[] data) {
        boolean ret = false;
        if ((this.makesureConnected(true) || this.makesureConnected(true))
                && mOutputStream != null) {
            try {
                mOutputStream.write(data);
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Reads one framed reply from the persistent connection after the same check-and-retry as
     * send; exceptions from receiveData are printed and turned into a null result.
     */
    private byte[] receive() {
        byte[] data = null;
        if (this.makesureConnected(false) || this.makesureConnected(false)) {
            try {
                data = receiveData(mInputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // a failed read may leave part of a reply unread, so the next request starts a new connection
        if (data == null) {
            disconnectedForCommom();
        }
        return data;
    }

    /**
     * Returns true only when the current socket passes the checks; otherwise it calls connect and
     * returns false even if that reconnect worked, which is why callers invoke it twice. isSend
     * selects which shutdown flag is tested.
     */
    private boolean makesureConnected(boolean isSend) {
        boolean ret = true;
        if (mSocket == null
                || !mSocket.isConnected()
                || (isSend ? mSocket.isInputShutdown() : mSocket
                        .isOutputShutdown())) {
            connect();
            ret = false;
        }
        return ret;
    }

    /**
     * Picture-connection counterpart of send, with the same single retry.
     */
    private boolean sendForPic(byte[] data) {
        boolean ret = false;
        if ((this.makesureConnectedForPic(true) || this
                .makesureConnectedForPic(true)) && mOutputStreamForPic != null) {
            try {
                mOutputStreamForPic.write(data);
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Picture counterpart of receive; a null reply also drops the picture connection so the next
     * request reconnects.
     */
    private byte[] receiveForPic() {
        byte[] data = null;
        if (this.makesureConnectedForPic(false)
                || this.makesureConnectedForPic(false)) {
            try {
                data = receiveData(mInputStreamForPic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (data == null) {
            disconnectedForPic();
        }
        return data;
    }

    /**
     * Same contract as makesureConnected, reconnecting through connectForPic.
     */
    private boolean makesureConnectedForPic(boolean isSend) {
        boolean ret = true;
        if (mSocketForPic == null
                || !mSocketForPic.isConnected()
                || (isSend ? mSocketForPic.isInputShutdown() : mSocketForPic
                        .isOutputShutdown())) {
            connectForPic();
            ret = false;
        }
        return ret;
    }

    /**
     * Closes output, input and socket each in its own try so one failed close does not skip the
     * rest, and nulls every field so repeated calls are no-ops.
     */
    public void disconnectedForPic() {
        if (mOutputStreamForPic != null) {
            try {
                mOutputStreamForPic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStreamForPic = null;
        }
        if (mInputStreamForPic != null) {
            try {
                mInputStreamForPic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStreamForPic = null;
        }
        if (mSocketForPic != null) {
            try {
                mSocketForPic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocketForPic = null;
        }
    }

    /**
     * Common-connection counterpart of disconnectedForPic, also called by connect before opening a
     * new socket and by receive after a failed read.
     */
    public void disconnectedForCommom() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * Sets the lookup servant address. Cached picks are kept, so call clearCache as well if
     * endpoints resolved through the old address must be looked up again.
     */
    public static void init(String host, int port) {
        s_host = host;
        s_port = port;
    }

    public static void clearCache() {
        if (s_HOST_PORT_CACHE != null) {
            s_HOST_PORT_CACHE.clear();
        }
    }

    /**
     * Resolves a servant name to one {host, port} string pair, or null. A cache hit returns the
     * stored pair. Otherwise a findObject2StrById request goes to s_host:s_port over a one-shot
     * connection, and only a zero return code with a non-null sIpList yields a result, which is
     * then cached.
     */
    private static String[] getHostAndPortListByName(String sObj) {
        String[] ret;
        if (s_HOST_PORT_CACHE != null && s_HOST_PORT_CACHE.containsKey(sObj)) {
            ret = s_HOST_PORT_CACHE.get(sObj);
        } else {
            // 向注册中心查询服务的ip及端口
            TafUniPacket packet = new TafUniPacket();
            packet.setServantName("taf.tafregistry.QueryObj");
            packet.setFuncName("findObject2StrById");
            packet.setTafVersion((short) 2);
            packet.put("id", sObj);
            String sHosts = null;
            byte[] rec = request(packet, s_host, s_port);
            if (rec != null) {
                TafUniPacket resp = new TafUniPacket();
                // The lookup reply is decoded with decodeVersion2 and its status read through
                // getOldRespIret, unlike the servant replies elsewhere, which use decode and the
                // "" key.
                resp.decodeVersion2(rec);
                int iret = resp.getOldRespIret();
                if (iret == 0) {
                    sHosts = (String) resp.get("sIpList");
                }
            }
            if (sHosts != null) {
                ret = parseHostPortList(sHosts);
                if (s_HOST_PORT_CACHE != null) {
                    s_HOST_PORT_CACHE.put(sObj, ret);
                }
            } else {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Picks one entry at random from a "host:port;host:port" list. Example: "h1:80;h2:81" gives
     * iSize 2; if iRand is 1, the loop splits entry 0 and then returns {"h2", "81"} at entry 1.
     * Every entry up to the chosen one must contain ':' or the [1] index throws; a trailing ';' is
     * ignored because String.split drops trailing empty strings.
     */
    private static String[] parseHostPortList(String sHosts) {
        int iSize = sHosts.split(";").length;
        int iRand = new Random().nextInt(iSize);
        String[] hostAndPort = null;
        for (int iHost = 0; iHost < iSize; iHost++) {
            String sIp = sHosts.split(";")[iHost].split(":")[0];
            String sPort = sHosts.split(";")[iHost].split(":")[1];
            if (iHost == iRand) {
                hostAndPort = new String[]{sIp, sPort};
                break;
            }
        }
        return hostAndPort;
    }

    /**
     * 登录
     */
    public static LoginRetInfo login(String sUserName, String sPassword) {
        // Password login: resolves the user-center endpoint, sends loadbyPassword in a one-shot
        // request, and returns the session key and uin only when the "" return code is 0. A failed
        // lookup, a failed request or a non-zero code all yield null.
        LoginRetInfo retInfo = null;
        TafUniPacket packet = new TafUniPacket();
        packet.setServantName(NetDefines.SERVER_NAME_USER_CENTER);
        packet.setFuncName("loadbyPassword");
        packet.put("userName", sUserName);
        packet.put("password", sPassword);
        String[] hostAndPort = getHostAndPortListByName(packet.getServantName());
        if (hostAndPort != null) {
            final byte[] rec = request(packet, hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            if (rec != null) {
                TafUniPacket resp = new TafUniPacket();
                resp.decode(rec);
                int iRet = (Integer) resp.get("");
                if (iRet == 0) {
                    // 登录成功
                    retInfo = new LoginRetInfo();
                    retInfo.key = (String) resp.get("sSessionId");
                    retInfo.uid = (Long) resp.get("uin");
                }
            }
        }
        return retInfo;
    }

    /**
     * 登录
     */
    public static int login(long uin, String sSkey) {
        // Returns the server's "" return code unchanged, or NetDefines.ERR_UNKNOWN when the lookup
        // failed or the request produced no reply.
        TafUniPacket packet = new TafUniPacket();
        packet.setServantName(NetDefines.SERVER_NAME_USER_CENTER);
        packet.setFuncName("loadbySessionId");
        packet.put("uin", uin);
        packet.put("sSessionId", sSkey);
        String[] hostAndPort = getHostAndPortListByName(packet.getServantName());
        if (hostAndPort != null) {
            final byte[] rec = request(packet, hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            if (rec != null) {
                final TafUniPacket resp = new TafUniPacket();
                resp.decode(rec);
                return (Integer) resp.get("");
            }
        }
        return NetDefines.ERR_UNKNOWN;
    }

    /**
     * 注册
     */
    public static int register(UserRegInfo stRegInfo) {
        // Sends regist with the given record as one version-2 request and returns the server code,
        // or ERR_UNKNOWN when no reply was obtained.
        TafUniPacket packet = new TafUniPacket();
        packet.setServantName(NetDefines.SERVER_NAME_USER_CENTER);
        packet.setTafVersion((short) 2);
        packet.setFuncName("regist");
        packet.put("regInfo", stRegInfo);
        String[] hostAndPort = getHostAndPortListByName(packet.getServantName());
        if (hostAndPort != null) {
            final byte[] rec = request(packet, hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            if (rec != null) {
                final TafUniPacket resp = new TafUniPacket();
                resp.decode(rec);
                return (Integer) resp.get("");
            }
        }
        return NetDefines.ERR_UNKNOWN;
    }

    /**
     * 接收servant返回的数据
     */
    private static byte[] receiveData(final InputStream input) throws Exception {
        // Reads one reply frame: a 4-byte big-endian length that counts the header itself, then
        // the rest. Example: header 00 00 00 10 gives len 16, so 12 more bytes are read and the
        // 16-byte array, header included, is returned. End of stream before or inside the body, or
        // a len below 4, returns null.
        int len = 0;
        byte[] head = new byte[4];
        int totalBytes = 0;
        int readBytes = 0;
        for (; readBytes != -1; ) {
            readBytes = input.read(head, totalBytes, head.length - totalBytes);
            if (readBytes == -1) {
                // -1 makes the loop condition false, so reaching end of stream before 4 header
                // bytes leaves len at 0 and leads to the null return.
                continue;
            }
            totalBytes += readBytes;
            if (totalBytes == 4) {
                for (int i = 3; i >= 0; i--) {
                    // Byte i is shifted by (3 - i) * 8, so head[0] lands in the top byte; a top
                    // byte of 0x80 or more makes len negative, which the len >= 4 check rejects.
                    len += (head[i] & 0xff) << ((3 - i) * 8);
                }
                break;
            }
        }
        if (len >= 4) {
            int remaining = len - 4;
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
            out.write(head, 0, 4);
            // Reads go through a buffer of at most 8192 bytes. When len is exactly 4, the buffer
            // is empty, the loop is skipped and just the header is returned.
            byte[] buf = new byte[Math.min(remaining, 8192)];
            boolean first = true;
            while (remaining > 0) {
                if (!first) {
                    // Pauses 20 ms before each read after the first, so a reply that arrives over
                    // many reads costs at least 20 ms per extra read.
                    Thread.sleep(20);
                }
                readBytes = input.read(buf, 0, Math.min(buf.length, remaining));
                if (readBytes == -1) {
                    return null;
                }
                out.write(buf, 0, readBytes);
                remaining -= readBytes;
                first = false;
            }
            return out.toByteArray();
        }
        return null;
    }

    /**
     * 注册并登录
     */
    public static LoginRetInfo registerAndLogin(UserRegInfo stRegInfo) {
        // Registers, then logs in with the same user name and password over one socket, so both
        // requests reach the same endpoint. The login is sent only after a zero register code. Its
        // reply can be read with receiveData because the register reply was consumed exactly to
        // its length. Any exception is printed and null returned; streams and socket are closed in
        // finally.
        LoginRetInfo retInfo = null;
        Socket s = null;
        InputStream input = null;
        OutputStream output = null;
        TafUniPacket packet = new TafUniPacket();
        packet.setServantName(NetDefines.SERVER_NAME_USER_CENTER);
        packet.setTafVersion((short) 2);
        packet.setFuncName("regist");
        packet.put("regInfo", stRegInfo);
        String[] hostAndPort = getHostAndPortListByName(packet.getServantName());
        if (hostAndPort != null) {
            String host = hostAndPort[0];
            int port = Integer.parseInt(hostAndPort[1]);
            byte[] retData = null;
            try {
                s = new Socket(host, port);
                s.setSoTimeout(TIMEOUT_CONNECTION);
                input = s.getInputStream();
                output = s.getOutputStream();
                // 注册
                output.write(packet.encode());
                retData = receiveData(input);
                if (retData != null) {
                    final TafUniPacket resp = new TafUniPacket();
                    resp.decode(retData);
                    if ((Integer) resp.get("") == 0) { // 注册成功,那么登录
                        TafUniPacket packetLogin = new TafUniPacket();
                        packetLogin.setServantName(NetDefines.SERVER_NAME_USER_CENTER);
                        packetLogin.setFuncName("loadbyPassword");
                        packetLogin.put("userName", stRegInfo.sUserName);
                        packetLogin.put("password", stRegInfo.sPassword);
                        output.write(packetLogin.encode());
                        output.flush();
                        retData = receiveData(input);
                        if (retData != null) {
                            final TafUniPacket resp1 = new TafUniPacket();
                            resp1.decode(retData);
                            if ((Integer) resp1.get("") == 0) {
                                retInfo = new LoginRetInfo();
                                retInfo.key = (String) resp1.get("sSessionId");
                                retInfo.uid = (Long) resp1.get("uin");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return retInfo;
    }

    /**
     * Sends one encoded packet on a new socket, reads one reply frame and closes everything.
     * Connection, write or read failures are swallowed and give null, which every caller treats as
     * no reply.
     */
    private static byte[] request(final TafUniPacket packet,
                                  final String host, final int port) {
        byte[] retData = null;
        Socket s = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            s = new Socket(host, port);
            s.setSoTimeout(TIMEOUT_CONNECTION);
            input = s.getInputStream();
            output = s.getOutputStream();
            output.write(packet.encode());
            retData = receiveData(input);
        } catch (Exception e) {
            // 连接或读取失败时返回 null
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retData;
    }

    /**
     * Calls doRequest on the common app servant over a fresh connection. It returns the "output"
     * string when the return code is 0, and null otherwise or on any failed step.
     */
    public static String request(String appName, String FunctionName, String input) {
        final TafUniPacket packet = new TafUniPacket();
        packet.setServantName(APPSERVER_COMMON);
        packet.setTafVersion((short) 2);
        packet.setFuncName("doRequest");
        packet.put("appName", appName);
        packet.put("input", input);
        packet.put("FunctionName", FunctionName);
        String[] hostAndPort = getHostAndPortListByName(packet.getServantName());
        if (hostAndPort != null) {
            final byte[] data = request(packet, hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            if (data != null) {
                final TafUniPacket resp = new TafUniPacket();
                resp.decode(data);
                final int iRet = (Integer) resp.get("");
                if (iRet == 0) {
                    return (String) resp.get("output");
                }
            }
        }
        return null;
    }

    /**
     * Same doRequest as the static request, but over this instance's persistent common connection.
     * The reply is simply the next frame on the stream, so each send must be followed by its
     * receive before the next request.
     */
    public String requestNoStatic(String appName, String FunctionName, String input) {
        final TafUniPacket packet = new TafUniPacket();
        packet.setServantName(APPSERVER_COMMON);
        packet.setTafVersion((short) 2);
        packet.setFuncName("doRequest");
        packet.put("appName", appName);
        packet.put("input", input);
        packet.put("FunctionName", FunctionName);
        if (send(packet.encode())) {
            final byte[] data = receive();
            if (data != null) {
                final TafUniPacket resp = new TafUniPacket();
                resp.decode(data);
                final int iRet = (Integer) resp.get("");
                if (iRet == 0) {
                    return (String) resp.get("output");
                }
            }
        }
        return null;
    }

    /**
     * 下载图片
     */
    public static boolean downloadPicture(int iAppid, String sPicName,
                                          String saveFilepath) {
        // Fetches a picture in one version-2 request and writes vPicData to saveFilepath. The file
        // is opened only after a zero return code, so a refused request leaves any existing file
        // untouched. True is returned only after the write completes.
        TafUniPacket packet = new TafUniPacket();
        packet.setServantName(APPSERVER_PIC);
        packet.setFuncName("getPictureByByte");
        packet.setTafVersion((short) 2);
        packet.put("iAppId", iAppid);
        packet.put("sPicName", sPicName);
        String[] hostAndPort = getHostAndPortListByName(packet.getServantName());
        if (hostAndPort != null) {
            final byte[] rec = request(packet, hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            if (rec != null) {
                TafUniPacket resp = new TafUniPacket();
                resp.decode(rec);
                int iRet = (Integer) resp.get("");
                if (iRet != 0) {
                    return false;
                }
                byte[] data = (byte[]) resp.get("vPicData");
                try (DataOutputStream writer = new DataOutputStream(new FileOutputStream(
                            saveFilepath))) {
                    writer.write(data);
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean downloadPictureNoStatic(int iAppid, String sPicName,
                                           String saveFilepath) {
        // Picture download over the persistent picture connection, with the same file handling as
        // downloadPicture.
        TafUniPacket packet = new TafUniPacket();
        packet.setServantName(APPSERVER_PIC);
        packet.setFuncName("getPictureByByte");
        packet.setTafVersion((short) 2);
        packet.put("iAppId", iAppid);
        packet.put("sPicName", sPicName);
        if (sendForPic(packet.encode())) {
            final byte[] rec = receiveForPic();
            if (rec != null) {
                final TafUniPacket resp = new TafUniPacket();
                resp.decode(rec);
                final int iRet = (Integer) resp.get("");
                if (iRet != 0) {
                    return false;
                }
                byte[] data = (byte[]) resp.get("vPicData");
                try (DataOutputStream writer = new DataOutputStream(new FileOutputStream(
                            saveFilepath))) {
                    writer.write(data);
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Manual run: args[0] and args[1] are the lookup servant host and port, then one doRequest and
     * one picture download go through the persistent connections.
     */
    public static void main(String[] args) {
        Communicator.init(args[0], Integer.parseInt(args[1]));

        Communicator cc = new Communicator();
        String input = "{\"uid\":\"12323233\",\"count\":\"5\",\"catogary_id\":\"14\"}";
        System.out.println(cc.requestNoStatic("cmdLsbk", "getItems", input));

        cc.downloadPictureNoStatic(1, "1410017.jpg", "d:a0017.jpg");
    }
}
