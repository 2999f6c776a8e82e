/*
 * Checked exception thrown by NATUtils.mapPMP when no usable answer comes or the socket fails.
 */
package com.alvovik.peeem.tools.P2P.natpmp;

/**
 * A NAT-PMP request got no valid answer from the gateway.
 */
public class NatPmpException extends Exception {

	public NatPmpException(String message) {
		super(message);
	}

	public NatPmpException(String message, Throwable cause) {
		super(message, cause);
	}
}
