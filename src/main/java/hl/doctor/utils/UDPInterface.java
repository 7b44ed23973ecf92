/*
 * Callback for UDPClient's receive thread, which calls onReceive on that background thread once
 * the handshake is ready.
 */
package hl.doctor.utils;

public interface UDPInterface {

    void onReceive(byte[] message);

}
