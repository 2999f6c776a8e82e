/*
 * Callback the chat input bar uses to hand out typed text and picked sticker tags.
 */
package com.alvovik.peeem.custom_views;

public interface PMKeyboardListener {

	public void send(String text);
	
	public void sendSticker(String tag);
	
}
