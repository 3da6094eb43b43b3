/*
 * Delays an init call until onStart has run, keeping its bundle until then.
 */
package com.zenlelor.speedcameras_en.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {

	private boolean isInitCalled = false;
	private boolean isViewCreated = false;
	private Bundle initBundle;

	@Override
	public void onStart() {
		super.onStart();
		isViewCreated = true;
		if (isInitCalled) {
			preInit(initBundle);
		}
	}

	/**
	 * Before the first onStart the bundle is saved and replayed from onStart; after that, init
	 * runs at once.
	 */
	private void preInit(Bundle initBundle) {
		if (isViewCreated == false) {
			isInitCalled = true;
			this.initBundle = initBundle;
			return;
		}
		init(initBundle);
	}

	public void init(Bundle initBundle) {
		
	}

}
