/*
 * Runs a two-step UDP handshake with a server on one fresh socket. On an "OK" answer it gives the
 * answering address and the port the server named to a subclass through gotTURNPort.
 * createConnection blocks the calling thread throughout.
 */
package com.alvovik.peeem.service.P2P;

import com.alvovik.peeem.tools.PMLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public abstract class TURN implements TURNCallBack {
    /**
     * Payload of the first request; zeroData, four zero bytes from putInt(0), is the second.
     */
    private final byte[] oneData = {0x01, 0x00, 0x00, 0x00};
    private final byte[] zeroData = ByteBuffer.allocate(4).putInt(0).array();
    private final String _host;
    private final int _port;
    /**
     * Port read from the first reply; 0 until then.
     */
    private int _outputPort = 0;
    private DatagramSocket _socket;

    public TURN(DatagramSocket mSock, String mHost, int mPort) {
        _socket = mSock;
        _host = mHost;
        _port = mPort;
    }

    /**
     * The socket passed to the constructor is replaced here. The steps are: send oneData to port
     * 80, read a decimal port, send zeroData to that port, expect "OK". On an IOException, or no
     * answer within 10 s, only a stack trace is printed and no callback runs.
     */
    public void createConnection() {
        try {
            _socket = new DatagramSocket();
            _socket.setSoTimeout(10000);

            InetAddress IPAddress = InetAddress.getByName(_host);
            DatagramPacket packet = new DatagramPacket(oneData, oneData.length, IPAddress, 80);
            _socket.send(packet);

            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            _socket.receive(receivePacket);
            String strData = "";
            byte[] data = receivePacket.getData();
            for (byte aData : data) {
                if (aData == 0) break;
                strData += new String(new byte[]{aData});
            }


            // The first reply is read as decimal text up to its first zero byte; the second
            // request goes to that port on the same host.
            _outputPort = Integer.parseInt(strData);
            DatagramPacket settingUpTurn = new DatagramPacket(zeroData, zeroData.length, IPAddress, _outputPort);

            _socket.send(settingUpTurn);
            // Receives into the same packet and buffer, so this reply is cut to the first reply's
            // length and any bytes past it keep the first reply's content.
            _socket.receive(receivePacket);
            receivePacket.setLength(2);
            data = receivePacket.getData();
            strData = "";

            for (byte aData : data) {
                if (aData == 0) break;
                strData += new String(new byte[]{aData});
            }
            // Only two characters count: after a first reply "5000" and a second "OK", the buffer
            // holds "OK00", strData is "OK00", and this keeps "OK".
            strData = strData.substring(0, 2);

            PMLog.d("P2P", "Got response from TURN: " + strData);
            SocketAddress socketAddress = receivePacket.getSocketAddress();


            if (strData.equalsIgnoreCase("OK")) {
                gotTURNPort(socketAddress, _outputPort);
            }

            PMLog.d("P2P", "TURN output port : " + _outputPort);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
