// Stand-in for the Facebook SDK 3 HttpMethod: the methods a Graph request is sent with.
package com.facebook;

/**
 * Has no DELETE, which the SDK's HttpMethod has.
 */
public enum HttpMethod {
	GET,
	POST
}
