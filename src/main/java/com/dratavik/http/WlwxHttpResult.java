/*
 * Callback shared by the request handlers: onResult carries a pass or fail flag, and onReturnCode
 * carries an integer code supplied by the server.
 */
package com.dratavik.http;

public interface WlwxHttpResult {
	public void onResult(boolean success);
	public void onReturnCode(int code);
}
