// Stand-in for the Facebook SDK's dialog error.
package com.zenlelor.speedcameras_en.facebook;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
