/*
 * Stand-in for the app's backend server (not part of the app): the UDP relay for calls.
 */
package stub.server;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Relays the datagrams of utils/UDPClient between the two parties of a call. Every datagram has
 * a 24-byte header: 0xEE at 0, person_id at 2, chat_id (int, little-endian) at 4, the payload
 * length at 8, 0xDD at 23. A session is opened per chat_id; its first two source addresses are
 * its parties. A party's first "ok" handshake is answered once (the client swallows the first
 * datagram it gets as its ready signal); later "ok"s are dropped; everything else goes whole,
 * header included, to the other party.
 */
public class UdpRelay implements Closeable {
    private static final Logger logger = Logger.getLogger(UdpRelay.class);

    private final DatagramSocket socket;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        final List<SocketAddress> parties = new ArrayList<>();
        final Set<SocketAddress> ready = new HashSet<>();
        long relayed;
    }

    /** Binds the loopback port (0 = a free one) and starts relaying. */
    public UdpRelay(int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::run, "stub-udp-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void open(int chatId) {
        sessions.put(chatId, new Session());
        logger.info("udp " + getPort() + " session " + chatId + " open");
    }

    public void close(int chatId) {
        Session s = sessions.remove(chatId);
        if (s != null) {
            logger.info("udp " + getPort() + " session " + chatId + " closed, " + s.relayed + " datagrams relayed");
        }
    }

    /** Datagrams relayed so far in a session, -1 if it is not open. */
    public long relayed(int chatId) {
        Session s = sessions.get(chatId);
        return s == null ? -1 : s.relayed;
    }

    @Override
    public void close() {
        socket.close();
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private void run() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                int len = p.getLength();
                if (len < 24 || buf[0] != (byte) 0xEE || buf[23] != (byte) 0xDD) {
                    continue;
                }
                int chatId = le32(buf, 4);
                int payload = le32(buf, 8);
                Session s = sessions.get(chatId);
                if (s == null) {
                    continue;
                }
                SocketAddress from = p.getSocketAddress();
                SocketAddress to = null;
                synchronized (s) {
                    if (!s.parties.contains(from)) {
                        if (s.parties.size() >= 2) {
                            continue;
                        }
                        s.parties.add(from);
                        logger.info("udp " + getPort() + " session " + chatId + " party " + from + " person " + (buf[2] & 0xff));
                    }
                    if (payload == 2 && len == 26 && buf[24] == 'o' && buf[25] == 'k') {
                        if (s.ready.add(from)) {
                            socket.send(new DatagramPacket(buf, 0, len, from));
                        }
                        continue;
                    }
                    for (SocketAddress a : s.parties) {
                        if (!a.equals(from)) {
                            to = a;
                        }
                    }
                    if (to != null) {
                        s.relayed++;
                    }
                }
                if (to != null) {
                    socket.send(new DatagramPacket(buf, 0, len, to));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    logger.warn("udp relay: " + e);
                }
            }
        }
    }
}
