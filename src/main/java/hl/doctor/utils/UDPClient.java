/*
 * Wraps one DatagramSocket that frames outgoing payloads behind a 24-byte header and sends them to
 * a configured host and port, and runs a background receive loop that hands incoming datagrams to
 * a UDPInterface listener. setOnReceive starts two threads together. The receive thread listens,
 * and the ready thread repeats an "ok" handshake. The first datagram that arrives before the
 * client is ready posts message 100 to the handler, which sets isReady and stops the handshake
 * thread. From then on, received data goes to the listener. stopUDP clears the shared thread ids
 * and udpLife flag, which both loops poll, so they end.
 */
package hl.doctor.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import hl.doctor.lib.Lib;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class UDPClient {
    private static Logger logger = Logger.getLogger(UDPClient.class);

    private DatagramSocket socket = null;
    private volatile boolean udpLife = true;
    private UDPInterface udpListener;
    private DatagramPacket packetSend;
    private DatagramPacket packetReceive;

    private byte[] msgRev = new byte[65535];
    private boolean isReady = false;//是否准备好接收消息
    private Thread thread_ready = null;
    private long thread_ready_id = -1;
    private Thread thread_receive = null;
    private long thread_receive_id = -1;
    private int receive_count = 0;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this client, and handleMessage runs there rather than on the receive thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 100){
                logger.warn("receive ok");
                isReady = true;
                if (thread_ready != null) {
                    thread_ready_id = -1;
                    thread_ready.interrupt();
                    thread_ready = null;
                }
            }
        }
    };


    private int count = 0;
    private final int MAX_READY_TIMES = 5;
    /**
     * Sends "ok" about once per Lib.sleep(1) until isReady turns true or the local count passes
     * MAX_READY_TIMES. With the check count <= 5, counts 0 to 5 give at most six sends. The loop
     * also ends as soon as thread_ready_id no longer matches this thread's id.
     */
    private Runnable readyThread = new Runnable() {
        @Override
        public void run() {
            int count = 0;
            while (thread_ready_id > 0 && thread_ready_id == thread_ready.getId()) {
                if (!isReady && count <= MAX_READY_TIMES) {
                    send("ok".getBytes());
                    count += 1;
                } else {
                    thread_ready_id = -1;
                    return;
                }
                Lib.sleep(1);
            }
        }
    };

    private int UDP_PORT;
    private String UDP_IP;

    public UDPClient(int UDP_PORT) {
        this.UDP_PORT = UDP_PORT;
        try {
            // Binds to an ephemeral local port. If creation fails, the error is only logged and
            // socket stays null.
            socket = new DatagramSocket();
            socket.setSoTimeout(300000);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public UDPClient(String UDP_IP, int UDP_PORT) {
        this.UDP_IP = UDP_IP;
        this.UDP_PORT = UDP_PORT;
        person_id = -1;
        chat_id = -1;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(300000);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * person_id and chat_id are written into the header of every datagram that send builds.
     */
    public UDPClient(String UDP_IP, int UDP_PORT, int person_id, int chat_id) {
        this.UDP_IP = UDP_IP;
        this.UDP_PORT = UDP_PORT;
        this.person_id = person_id;
        this.chat_id = chat_id;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(300000);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public boolean isUdpLife() {
        if (udpLife) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isReady() {
        return isReady;
    }

    public void setUdpLife(boolean udpLife) {
        this.udpLife = udpLife;
    }

    public void setUdpListener(UDPInterface udpListener) {
        this.udpListener = udpListener;
    }

    public void setUDP_PORT(int UDP_PORT) {
        this.UDP_PORT = UDP_PORT;
    }

    public byte[] getMsgRev() {
        return msgRev;
    }

    private int person_id;
    private int chat_id;

    public int getPerson_id() {
        return person_id;
    }

    public void setPerson_id(int person_id) {
        this.person_id = person_id;
    }

    public int getChat_id() {
        return chat_id;
    }

    public void setChat_id(int chat_id) {
        this.chat_id = chat_id;
    }

    public int getReceive_count() {
        return receive_count;
    }

    /**
     * Replaces any earlier receive and ready threads by resetting their ids first, so their loops
     * see a mismatch and stop. It then starts fresh ones whose ids the loops compare against.
     */
    public void setOnReceive() {
        if (thread_receive != null) {
            thread_receive_id = -1;
            thread_receive.interrupt();
            thread_receive = null;
        }
        thread_receive = new Thread(receiveThread);
        thread_receive_id = thread_receive.getId();
        thread_receive.start();
        if (thread_ready != null) {
            thread_ready_id = -1;
            thread_ready.interrupt();
            thread_ready = null;
        }
        thread_ready = new Thread(readyThread);
        thread_ready_id = thread_ready.getId();
        thread_ready.start();
    }

    public int getCount() {
        return count;
    }

    public void checkReady() {
        if (thread_ready != null) {
            thread_ready.interrupt();
            thread_ready = null;
            thread_ready_id = -1;
        }
        thread_ready = new Thread();
        thread_ready_id = thread_ready.getId();
        thread_ready.start();
    }

    public void send(byte[] msgSend) {// 发送消息
        // Header layout: bytes 0, 1 and 23 are fixed markers, and byte 2 is the low byte of
        // person_id. Bytes 4–7 hold chat_id and bytes 8–11 the payload length, both little-endian.
        // Bytes 3 and 12–22 stay zero. For "ok" with chat_id 258, bytes 4–7 are 2,1,0,0, bytes
        // 8–11 are 2,0,0,0, and the datagram is 26 bytes.
        byte[] data = new byte[24 + msgSend.length];
        data[0] = -18;
        data[1] = 1;
        data[2] = (byte) person_id;
        data[7] = (byte) ((chat_id >> 24) & 0xff);
        data[6] = (byte) ((chat_id >> 16) & 0xff);
        data[5] = (byte) ((chat_id >> 8) & 0xff);
        data[4] = (byte) (chat_id & 0xff);
        data[11] = (byte) ((msgSend.length >> 24) & 0xff);
        data[10] = (byte) ((msgSend.length >> 16) & 0xff);
        data[9] = (byte) ((msgSend.length >> 8) & 0xff);
        data[8] = (byte) (msgSend.length & 0xff);
        data[23] = -35;
        System.arraycopy(msgSend, 0, data, 24, msgSend.length);
        sendData(data);
    }

    private void sendData(byte[] msgSend) {
        try {
            InetAddress address;
            // The host is resolved on every call, and a null or empty UDP_IP falls back to a fixed
            // default host.
            if (TextUtils.isEmpty(UDP_IP)) {
                address = InetAddress.getByName("192.168.10.103");
            } else {
                address = InetAddress.getByName(UDP_IP);
            }
            // After stopUDP, sends are silently dropped. count rises only when socket.send returns
            // without throwing.
            if (udpLife) {
                packetSend = new DatagramPacket(msgSend, msgSend.length, address, UDP_PORT);
                socket.send(packetSend);
                count += 1;
                logger.warn("UDP send Count: " + count + "\t" + "Data Length:" +
                        msgSend.length + "\t" + Utils.bytes2HexString(msgSend));
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }


    private Runnable receiveThread = new Runnable() {
        @Override
        public void run() {
            try {
                if (socket == null) {
                    socket = new DatagramSocket();
                }
                packetReceive = new DatagramPacket(msgRev, msgRev.length);

                // Runs until stopUDP or a newer setOnReceive changes thread_receive_id. A blocked
                // receive is not ended by interrupt, so the exit waits for the next packet or the
                // 300000 ms timeout.
                while (thread_receive_id > 0 && thread_receive_id == thread_receive.getId() && isUdpLife()) {
                    try {
                        logger.warn("UDP监听");
                        if (socket != null) {
                            // With setSoTimeout(300000), receive throws after five minutes of
                            // silence. The inner catch logs that and keeps looping.
                            socket.receive(packetReceive);
                            byte[] rev = Arrays.copyOfRange(packetReceive.getData(), packetReceive.getOffset(), packetReceive.getLength());
                            // 获取到UDP传过来的消息
                            if (isReady) {
                                if (udpListener != null) {
                                    udpListener.onReceive(rev);
                                    receive_count += 1;
                                }
                            } else {
                                // The datagram that arrives before readiness is not passed to the
                                // listener. It only signals the handler to set isReady and stop
                                // the handshake thread.
                                handler.obtainMessage(100, 1, 1).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }

                logger.warn("UDP监听关闭");
                // The socket is closed here when listening ends, not in stopUDP; a thread that a
                // later setOnReceive replaced leaves it open for the new one.
                if (!isUdpLife()) {
                    socket.close();
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    public void stopUDP() {
        // Acts only on the first call, because later calls see udpLife already false.
        if (udpLife) {
            udpLife = false;
            thread_ready_id = -1;
            thread_receive_id = -1;
            if (thread_receive != null) {
                thread_receive.interrupt();
            }
            if (thread_ready != null) {
                thread_ready.interrupt();
            }
            thread_receive = null;
            thread_ready = null;
        }
    }

    // 删除已有文件并新建输出流
    private void createUDPFile(String file, int tag) throws Exception {
        File myFile = new File(Utils.getUserFilePath(), file);
        if (myFile.exists()) {
            myFile.delete();
        }
        if (tag == 1) {
            sendOutputStream = new FileOutputStream(myFile);
        } else {
            receiveOutputStream = new FileOutputStream(myFile);
        }
    }

    // 存储发送UDP消息
    private FileOutputStream sendOutputStream;

    /**
     * Requires createUDPFile with tag 1 to have run, because the stream is otherwise null.
     */
    private void saveSendUDPMessage(byte[] msg) throws Exception {
        sendOutputStream.write(msg);
        sendOutputStream.flush();
    }

    // 存储接收UDP消息
    private FileOutputStream receiveOutputStream;

    /**
     * Requires createUDPFile with a tag other than 1 to have run first.
     */
    private void saveReceiveUDPMessage(byte[] msg) throws Exception {
        receiveOutputStream.write(msg);
        receiveOutputStream.flush();
    }

    /**
     * Flushes and closes whichever streams exist. A failure on the first stream skips the second
     * one.
     */
    private void closeStream() {
        try {
            if (sendOutputStream != null) {
                sendOutputStream.flush();
                sendOutputStream.close();
            }
            if (receiveOutputStream != null) {
                receiveOutputStream.flush();
                receiveOutputStream.close();
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Copies length bytes starting at off into a new array, so subByte(b, 24, 2) returns the
     * payload of an "ok" frame. Out-of-range bounds make System.arraycopy throw.
     */
    public static byte[] subByte(byte[] b, int off, int length) {
        byte[] b1 = new byte[length];
        System.arraycopy(b, off, b1, 0, length);
        return b1;
    }
}
