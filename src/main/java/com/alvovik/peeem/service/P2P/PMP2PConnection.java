/*
 * Builds a UDP peer-to-peer link for a VOIP call or a file transfer. connect() asks STUN for a
 * socket and its external port, and the subclass receives them in gotSTUNInfo. start(), called
 * directly or by the "P2S" notification, then runs three threads: a receive loop, a Looper-based
 * sender that does every socket send, and a loop that sends small probes once a second. If an
 * initiator gets no reply, it falls back to a TURN relay and announces the relay port with TUR;
 * the other side learns that port from the "TUR" notification. _status, _socket, _socketAddress
 * and turn_started are shared across these threads.
 */
package com.alvovik.peeem.service.P2P;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.service.protocol.TUR;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

abstract public class PMP2PConnection implements PMP2PConnectionCallBack{
	/**
	 * Status moves from NONE to CONNECTING in start(), to CONNECTED on the first received packet
	 * or on a TURN port, and back to NONE in disconnect().
	 */
	public static int P2P_CONNECTION_NONE = 0;
	public static int P2P_CONNECTION_CONNECTING = 1;
	public static int P2P_CONNECTION_CONNECTED = 2;
	public static int P2P_CONNECTION_DISCONNECTING = 3;
	private String _udpRendezVousServer = null;
	private int _udpRendezVousServerPort = -1;
	HashMap<String, PMP2PConnection> _transfers = new HashMap<String, PMP2PConnection>();
	private int _status = P2P_CONNECTION_NONE;
	/**
	 * Once set, this replaces IPAddress and _port as the send destination. It is taken from the
	 * sender of a short probe or from TURN.
	 */
	private volatile SocketAddress _socketAddress = null;
	private SendingThread sendingThread = null;
	protected int _distantPort;
	private String _host;
	private int _port;
	private InetAddress IPAddress;
	/**
	 * Written by the STUN callback and read by the receive and sending threads, so it is volatile.
	 */
	private volatile DatagramSocket _socket;
	/**
	 * One shared receive buffer. A datagram longer than 8192 bytes is cut to this size by
	 * DatagramSocket.
	 */
	byte receiveData[] = new byte[8192];
	/**
	 * Probe packets: one byte during hole punching, four zero bytes once a TURN relay is in use.
	 */
	byte[] nullData = new byte[] {0};
	byte[] nullDataTurn = ByteBuffer.allocate(4).putInt(0).array();
	final protected long _pmid;
	Boolean isInitiatior = false;
	Boolean isVOIP = false;
	Boolean isFileTr = false;
	private Boolean turn_started;
	
	/**
	 * Constructor for the non-initiating side. The observers start sending when "P2S" arrives and
	 * switch to the relay port when "TUR" arrives.
	 */
	public PMP2PConnection(Long pmid, String host, int port, String udpRendezVousServer, int udpRendezVousServerPort){
		
		_udpRendezVousServer = udpRendezVousServer;
		_udpRendezVousServerPort = udpRendezVousServerPort;
		_host = host;
		_port = port;
		_pmid = pmid;
		initIPAdress();
		turn_started = false;		
		
		PMNotification.getInstance().addObserver("P2S", p2s);
		PMNotification.getInstance().addObserver("TUR", tur);
		
	}
	
	/**
	 * Constructor for the initiator. It registers no observers, so start() must be called
	 * directly, and the TURN fallback in attemptSending is reached only from this side.
	 */
	public PMP2PConnection(Long pmid) {
		//called when the initiatior
		isInitiatior = true;
		_pmid = pmid;
		initIPAdress();		
		turn_started = false;
	}

	public String getUDPRDVIP(){
		
		return _udpRendezVousServer;
	}
	
	public int getUDPRDVPort(){
		
		return _udpRendezVousServerPort;
	}
	
	/**
	 * IPAddress is resolved again, so the sending thread picks up the new peer for later packets.
	 */
	public void setPeerHost(String host, int port){
		_host = host;
		_port = port;
		initIPAdress();
	}
	
	public void setIsVOIP(){
		isVOIP = true;
		isFileTr = false;
	}
	
	public void setIsFileTransfer(){
		isVOIP = false;
		isFileTr = true;
	}
	
	PMNotificationObserver p2s = new PMNotificationObserver() {
		
		public void notification(Object obj) {
			// The observer removes itself first, so each registration starts the connection once.
			PMNotification.getInstance().removeObserver("P2S", this);
			
			start();
		}
	};
	
	PMNotificationObserver tur = new PMNotificationObserver() {
		
		public void notification(Object obj) {
			PMNotification.getInstance().removeObserver("TUR", this);
			TUR tur = (TUR) obj;
			// Sets turn_started, so later probes use the four-byte form, and points the peer at
			// the rendezvous server on the relay port.
			turn_started = true;
			PMLog.d("VOIP", "GOT TUR PMIP: "+PMTools.hexString(tur.pmid, 8)+" / Port: "+tur.port);
			setPeerHost(_udpRendezVousServer, tur.port);
			initIPAdress();
		}
	};
		
	/**
	 * If resolution fails, IPAddress keeps its previous value.
	 */
	private void initIPAdress() {
		try {
			IPAddress = InetAddress.getByName(_host);
		} catch (UnknownHostException e) {
			PMLog.e("VOIP", "Packet sender Creating IPAddress error: ",e);
		
		}
	}
	
	/**
	 * The STUN callback stores the socket, the external port and the rendezvous host and port that
	 * STUN reports. It then hands them to gotSTUNInfo so the subclass can pass them on.
	 */
	private void getSocket() 
	{
		STUN stun = new STUN(_udpRendezVousServer, _udpRendezVousServerPort) {
			
			public void gotInfo(DatagramSocket socket, String localIP, int distantPort, int internalPort) {
				PMP2PConnection.this._socket = socket;
				_distantPort = distantPort;
				_udpRendezVousServer = getRDVHost();
				_udpRendezVousServerPort = getRDVPort();
				PMLog.d("VOIP","Got STUN INFO: localip: "+localIP+" distantport: "+distantPort+" internal port: "+internalPort);
				gotSTUNInfo(localIP, distantPort, internalPort);
			}
			
			public void errorGettingInfo(String Error) {
				PMLog.e("VOIP","Error getting STUN INFO: "+Error);	
			}
		};
		
		stun.init();
		
	}

	public void connect(){
		PMLog.d("VOIP", "Start P2P connection...");
		getSocket();
	}
	
	public void start(){
		PMLog.d("VOIP","Starting to send null Data on P2P Socket...");
		// With no file transfer and no active call, start() does nothing and the status stays
		// unchanged.
		if(isFileTr || PeeeMService.call != null){
			_status = P2P_CONNECTION_CONNECTING;
		
			new Thread(new Runnable() {
			    public void run() {
			    	receive();
			    }
			}).start();
			
			sendingThread = new SendingThread();
			sendingThread.start();
		
			new Thread(new Runnable() {
			    public void run() {
			    	attemptSending();
			    }
			}).start();
		}
	}
	/**
	 * Sends one probe a second while CONNECTING. Trace: the attempt counter is checked before each
	 * send. An initiator sends at counts 0 to 5, then turns to TURN at count 6. Any other side
	 * stops after 21 sends, when the count reaches 21.
	 */
	private void attemptSending(){
			int attemps = 0;
			while(_status == P2P_CONNECTION_CONNECTING){
				if(attemps > 5 && isInitiatior){
					PMLog.d("VOIP","We should start TURN HERE...");
					TURN turn = new TURN(_socket, _udpRendezVousServer, _udpRendezVousServerPort) {
						
						// Reaching the relay counts as connected without waiting for a peer
						// packet. TUR passes the relay port to the other side, where it arrives as
						// the "TUR" notification.
						public void gotTURNPort(SocketAddress socketAddress, int port) {
							turn_started = true;
							_socketAddress = socketAddress;
							setPeerHost(_udpRendezVousServer, port);
							initIPAdress();
							PMOutProtocol.TUR(_pmid, Integer.valueOf(port).toString());
							gotConnected();
							_status = P2P_CONNECTION_CONNECTED;
						}
					};
					
					turn.createConnection();
					
					// After TURN is created, this thread sends no more probes.
					break;
				}
				if(attemps > 20){
					break;			
				}
				attemps ++;
				if(turn_started)
					sendMessage(nullDataTurn);
				else{
					PMLog.d("VOIP","Sending Null Data to connect....");
					sendMessage(nullData);
				}
					
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	}
	
    /**
     * Data is queued on the sending thread. Before that thread has created mHandler, the resulting
     * exception is logged and the data is dropped.
     */
    public void sendMessage(byte[] data) {  
       
        Message msg = Message.obtain();  
        msg.obj = data;
        try{
        	sendingThread.mHandler.sendMessage(msg);
        }catch(Exception e){
        	PMLog.e("VOIP", "Failed to send Data to thread: "+e.getLocalizedMessage());
        }
    } 
	
	private void receive() {
		byte[] packetData = null;
		// The socket is read once when the loop starts. If STUN has not delivered it yet, the loop
		// ends at once.
		DatagramSocket socket = _socket;
		while(_status != P2P_CONNECTION_NONE){
			if(socket == null)
				return;
			Arrays.fill(receiveData,(byte) -1); 
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length); 
			try {
				socket.receive(receivePacket);
				// The first received packet of any size moves CONNECTING to CONNECTED, so
				// gotConnected runs once.
				if(isFileTr){
					if(_status == P2P_CONNECTION_CONNECTING){
						PMLog.d("FT", "File Transfer got connected");
						gotConnected();
						_status = P2P_CONNECTION_CONNECTED;
					}
				}else if(isVOIP){
					if(_status == P2P_CONNECTION_DISCONNECTING){
						return;
					}
					if(_status == P2P_CONNECTION_CONNECTING){
						gotConnected();
						_status = P2P_CONNECTION_CONNECTED;
					}
				}
				// Packets of 0 or 1 byte are probes. The sender's address is kept so replies
				// follow the observed NAT mapping, and a one-byte probe is echoed back.
				if(receivePacket.getLength() < 2 ){
					_socketAddress = receivePacket.getSocketAddress();
					sendMessage(new byte[] {0});
				}else{
					// Only packets longer than 6 bytes reach receivedData, so the 4-byte TURN
					// probes are ignored. packetData is reused while lengths match, so the next
					// packet of the same length overwrites the array passed to receivedData.
					if(_status == P2P_CONNECTION_CONNECTED && receivePacket.getLength() > 6){
						if(packetData == null || packetData.length != receivePacket.getLength()){
							packetData = new byte[receivePacket.getLength()];
						}
						System.arraycopy(receivePacket.getData(),0,packetData, 0, receivePacket.getLength());
						receivedData(packetData);	
					}
				}
			} catch (IOException e) {
				// After disconnect() closes the socket, receive fails here, and the loop then sees
				// NONE and exits.
				e.printStackTrace();
			}
		}
	}
	
	
	public void disconnect(){
		PMLog.d("VOIP", "###### DISCONNECTING...");
		if(turn_started){
			// When a relay is in use, this 4-byte message is queued before the close below.
			sendMessage(new byte[] {2,0,0,0});
			turn_started = false;
		}
		PMNotification.getInstance().removeObserver("TUR", tur);
		PMNotification.getInstance().removeObserver("P2S", p2s);
		// The status is set to NONE before the socket closes, so the receive loop ends instead of
		// waiting again.
		_status = P2P_CONNECTION_NONE;
		// Closed on the sending thread, after what is queued there, so receive() returns
		final DatagramSocket socket = _socket;
		if(sendingThread != null && sendingThread.mHandler != null)
			sendingThread.mHandler.post(new Runnable() {
				public void run() {
					if(socket != null)
						socket.close();
					Looper.myLooper().quit();
				}
			});
		else if(socket != null)
			socket.close();
	}
	
	/**
	 * All sends pass through this thread's Looper, so they go out one at a time and in order.
	 */
	private class SendingThread extends Thread { 
	    public Handler mHandler; 
	     
	    public void run() { 
	        Looper.prepare(); 
	        mHandler = new Handler() { 
	            public void handleMessage(Message msg) {
	            
	            	// The volatile fields are copied once per message. The destination is
	            	// _socketAddress if known, otherwise IPAddress:_port; the same fallback is
	            	// used if DatagramPacket rejects the address.
	            	DatagramSocket socket = _socket;
	            	SocketAddress socketAddress = _socketAddress;
	            	byte[] data = (byte[]) msg.obj;
	            	DatagramPacket sendPacket;
	            	if(socketAddress == null)
	            		sendPacket = new DatagramPacket(data, data.length, IPAddress, _port);
	            	else{
	            		try{
		            		sendPacket = new DatagramPacket(data, data.length, socketAddress);
	            		}catch(IllegalArgumentException se ){
	            			sendPacket = new DatagramPacket(data, data.length, IPAddress, _port);
	            		}
	            	}
	            	
	        		try {
	        			// With no socket yet, the message is dropped.
	        			if(socket != null)
	        				socket.send(sendPacket);
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		} 
	            } 
	        }; 
	         
	        Looper.loop(); 
	    }
	}
}
