/*
 * Callbacks a STUN subclass implements to receive the discovered ports or an error.
 */
package com.alvovik.peeem.service.P2P;

import java.net.DatagramSocket;

public interface STUNCallBack {
    public void gotInfo(DatagramSocket _socket, String localIp, int distPort, int localPort);
    public void errorGettingInfo(String error);
}
