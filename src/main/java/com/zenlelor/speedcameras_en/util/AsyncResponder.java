/*
 * Callback receiving an async request's result and the request-type code it was started with.
 */
package com.zenlelor.speedcameras_en.util;

public interface AsyncResponder {
	void onResponse(Object output, int typeRequest);
}
