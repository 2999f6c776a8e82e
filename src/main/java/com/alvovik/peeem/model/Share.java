/*
 * Holds a name and an int image value for one share choice.
 */
package com.alvovik.peeem.model;

public class Share {
	private String _name;
	private String _val;
	private int _img;
	
	public Share(String name,int img) {
		_name=name;
		_img=img;
	}
	public String getName() {
		return _name;
	}
	public int getImg() {
		return _img;
	}
	public String getVal() {
		return _val;
	}
	
}
