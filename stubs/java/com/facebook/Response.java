/* Stand-in for the Facebook SDK 3 Response: the callers only receive it; it carries nothing. */
package com.facebook;

public class Response {

	Response() {
	}
}
