// Stand-in for the Facebook SDK's dialog listener base: only onComplete is left to the app.
package com.zenlelor.speedcameras_en.facebook;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	public void onFacebookError(FacebookError e) {
	}

	public void onError(DialogError e) {
	}

	public void onCancel() {
	}
}
