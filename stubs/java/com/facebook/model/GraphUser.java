/* Stand-in for the Facebook SDK 3 GraphUser (see Session.signIn). */
package com.facebook.model;

/**
 * The SDK's GraphUser also has typed getters such as getFirstName and getBirthday.
 */
public interface GraphUser {

	String getId();

	String getName();

	Object getProperty(String propertyName);
}
