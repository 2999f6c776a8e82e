/*
 * Holds a Twitter contact's name, id, icon URL and app-membership flag, and orders users by
 * displayName; only gid and displayName carry Gson's @Expose.
 */
package com.alvovik.peeem.model;

import com.google.gson.annotations.Expose;

public class TwitterUser implements Comparable<TwitterUser> {


	@Expose
	public String gid;
	  @Expose
	public String displayName; 
	public String twiterName,  icon_url,   peeemId;
	public Boolean is_app_user;
	
	public TwitterUser(String user_name, String g_id, String icon,
			Boolean isuser, String peeemID) {
		gid = g_id;
		displayName = user_name;
		icon_url = icon;
		is_app_user = isuser;
		peeemId = peeemID;

	}

	public TwitterUser() {
	}

	public TwitterUser(String user_name, String g_id, String icon,
			Boolean isuser) {
		gid = g_id;
		displayName = user_name;
		icon_url = icon;
		is_app_user = isuser;

	}


	/**
	 * Uses case-sensitive String ordering; a null displayName on either user throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(TwitterUser another) {
		
		return displayName.compareTo(another.displayName);
	}

	 

}
