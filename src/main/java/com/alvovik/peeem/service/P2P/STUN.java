/*
 * Learns the UDP port under which a rendezvous server sees this device and hands it, with the
 * still-open socket, to a subclass through gotInfo. init uses the host and port given to the
 * constructor, or registers for a "P2P" notification carrying them and then calls
 * PMOutProtocol.P2P(). getInfo opens a socket on a free local port. A background thread then sends
 * one byte to the server, reads the decimal port it replies with, starts NAT-PMP and UPnP mappings
 * of it on two more threads, and calls gotInfo without waiting for them.
 */
package com.alvovik.peeem.service.P2P;

import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.P2P;
import com.alvovik.peeem.tools.P2P.NATUtils;
import com.alvovik.peeem.tools.P2P.natpmp.NatPmpException;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class STUN implements STUNCallBack {
    String _error = null;
    int _outputPort = -1;
    DatagramSocket _socket = null;
    /**
     * The single zero byte that makes up the whole request sent to the server.
     */
    byte[] nullData = new byte[]{new Integer(0).byteValue()};
    /**
     * Registered only when init lacks a host or port. It unregisters itself on the first
     * notification, so later "P2P" notifications don't start another exchange, then runs getInfo
     * on the notifying thread.
     */
    PMNotificationObserver p2p = new PMNotificationObserver() {
        @Override
        public void notification(Object param) {
            // receives the STUN host and port announced by the server
            P2P p2p = (P2P) param;
            _stunHost = p2p.ip;
            _stunPort = p2p.port;
            PMLog.d("P2P", "####### GOT P2P INFO DATA: " + p2p.ip + " + " + p2p.port);
            PMNotification.getInstance().removeObserver("P2P", this);
            getInfo();
        }
    };
    /**
     * -1 and null mean unknown; init needs both set to skip the notification path.
     */
    int _stunPort = -1;
    String _stunHost = null;

    public STUN() {
    }

    public STUN(final String stunhost, final int stunport) {
        _stunHost = stunhost;
        _stunPort = stunport;
    }

    public String getRDVHost() {
        return _stunHost;
    }


    public int getRDVPort() {
        return _stunPort;
    }


    public String getHost() {
        return _stunHost;
    }

    public int getPort() {
        return _stunPort;
    }

    public void init() {
        if (_stunHost != null && _stunPort != -1)
            getInfo();
        else {
            // Added before PMOutProtocol.P2P() so that a notification raised during or right after
            // that call is not missed.
            PMNotification.getInstance().addObserver("P2P", p2p);
            PMOutProtocol.P2P();
        }
    }

    /**
     * False only when the socket can't be created, with the reason left in _error; otherwise true
     * before the exchange has run.
     */
    private boolean getInfo() {
        boolean res = false;
        if ((initSocket())) {
            res = receiveData();
        } else {
            _error = "Could not send Data Or Receive to/from STUN";
        }
        return res;
    }

    /**
     * Binds to any free local port and replaces any earlier socket in _socket; on SocketException
     * it logs and returns false.
     */
    private boolean initSocket() {
        boolean res = false;
        try {
            // Initializing Socket
            _socket = new DatagramSocket();
            PMLog.d("P2P", "Socket is: " + _socket);
            res = true;
        } catch (SocketException e) {
            e.printStackTrace();
            PMLog.e("P2P", "Init _socket", e);
        }
        return res;
    }

    /**
     * The whole exchange runs on a new thread, so this returns before any reply arrives. The
     * receive below waits at most 10 s for the reply.
     */
    private boolean receiveData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress IPAddress;
                try {
                    // An unknown host only logs and ends the thread, so no callback runs.
                    IPAddress = InetAddress.getByName(_stunHost);
                } catch (UnknownHostException e) {
                    PMLog.e("P2P", "Init IPAdress", e);
                    return;
                }
                DatagramPacket packet = new DatagramPacket(nullData, 1, IPAddress, _stunPort);
                try {
                    _socket.send(packet);
                } catch (IOException e) {
                    PMLog.e("P2P", "Sending nullData", e);
                    return;
                }


                byte[] receiveData = new byte[1024];
                if (_socket != null) {
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        // A missing reply raises SocketTimeoutException, an IOException, which is
                        // caught below with no callback.
                        _socket.setSoTimeout(10000);
                        _socket.receive(receivePacket);
                        // Reset to 0 (no timeout) so the socket handed to gotInfo blocks without a
                        // limit for its next user.
                        _socket.setSoTimeout(0);
                        String strData = "";
                        byte[] data = receivePacket.getData();
                        // The buffer starts zero-filled, so reading stops at the reply's end or at
                        // its first zero byte; reply bytes '5','1','2','3','4' give "51234" and
                        // _outputPort 51234.
                        for (byte aData : data) {
                            if (aData == 0) break;
                            strData += new String(new byte[]{aData});
                        }

                        _outputPort = Integer.parseInt(strData);

                        final NATUtils natUtils = new NATUtils();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PMLog.d("P2P", "Trying NaT-PMP...");
                                try {
                                    boolean natpmp = natUtils.mapPMP(_socket.getLocalPort(), _socket.getLocalPort(), _outputPort, _outputPort);
                                    PMLog.d("P2P", "Nat-PMP is succesful: " + natpmp);
                                } catch (NatPmpException e) {
                                    PMLog.e("P2P", "Could not map the port: " + _outputPort + " to local: " + _socket.getLocalPort() + " - e: " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                }
                            }

                        }).start();

                        // Read once and shared by the UPnP thread and gotInfo; when null, UPnP is
                        // skipped but gotInfo still runs with null.
                        final String localIPAdress = PMTools.getLocalIpAddress();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (localIPAdress != null) {
                                    PMLog.d("P2P", "Trying UPNP...");
                                    boolean upnp = false;
                                    try {
                                        upnp = natUtils.mapUPNP(localIPAdress, _socket.getLocalPort(), _socket.getLocalPort(), _outputPort, _outputPort);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    PMLog.d("P2P", "UPnP is succesful: " + upnp);
                                }
                            }

                        }).start();

                        // Called on this worker thread with the same open socket whose local port
                        // the mapping threads use.
                        gotInfo(_socket, localIPAdress, _outputPort, _socket.getLocalPort());
                        PMLog.d("P2P", "local1 : " + localIPAdress + " / local2: " + PMTools.getLocalIpAddress());

                        PMLog.d("P2P", "Got Message from STUN: distantPort:" + _outputPort +
                                " + localPort: " + _socket.getLocalPort() +
                                " localIp: " + InetAddress.getLocalHost().getHostAddress());

                    } catch (IOException e) {
                        PMLog.e("P2P", "Receiving Data", e);
                        return;
                    }
                }
            }
        }).start();
        return true;


    }

}
