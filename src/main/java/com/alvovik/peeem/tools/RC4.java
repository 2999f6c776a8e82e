/*
 * Builds a 256-entry permutation from the key once, in the constructor. Each rc4 call then works
 * on its own copy of that permutation, so the stored table never changes, and running the output
 * through rc4 again restores the input.
 */
package com.alvovik.peeem.tools;

/**
 * RC4 of the chat connection. Every rc4() call restarts the keystream from the key, so one
 * instance serves both directions and any thread: each field is XORed with keystream bytes 0..n-1.
 */
public class RC4 {

	private final int[] state = new int[256];

	public RC4(String key) {
		byte[] k = key.getBytes();
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Masking makes negative Java bytes into 0..255. A key shorter than 256 bytes repeats
			// through i % k.length, and an empty key throws ArithmeticException here.
			j = (j + state[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public byte[] rc4(byte[] data) {
		// The clone keeps the keyed table untouched for later calls.
		int[] s = state.clone();
		byte[] out = new byte[data.length];
		int i = 0, j = 0;
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
