// Stand-in for the Facebook SDK's error.
package com.zenlelor.speedcameras_en.facebook;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
