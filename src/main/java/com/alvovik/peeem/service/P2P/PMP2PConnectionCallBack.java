/*
 * Callbacks a PMP2PConnection subclass implements for STUN results, incoming payloads and
 * connection.
 */
package com.alvovik.peeem.service.P2P;

public interface PMP2PConnectionCallBack {
	
	abstract void gotSTUNInfo(String localIP, int distantPort, int internalPort);
	abstract void receivedData(byte[] data);
	abstract void gotConnected();

}
