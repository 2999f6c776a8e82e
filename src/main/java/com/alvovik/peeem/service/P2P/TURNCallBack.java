/*
 * Receives the address that answered "OK" and the port it was reached on.
 */
package com.alvovik.peeem.service.P2P;

import java.net.SocketAddress;

public interface TURNCallBack {
    public void gotTURNPort(SocketAddress socketAdress, int port);

}
