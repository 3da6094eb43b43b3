/*
 * onStart inflates the panel once and adds it to the given container view. Back, onStop and
 * onDestroy all remove it, so the panel shows again at the next onStart.
 */
package com.zenlelor.speedcameras_en.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appbrain.AppBrain;
import com.zenlelor.speedcameras_en.R;

/**
 * The splash ad panel laid over the main screen: its other-apps button asks AppBrain for an
 * interstitial, and both buttons close it.
 */
public class SplashAdHandler implements View.OnClickListener {
	private ViewGroup view;
	private Activity activity;
	private LayoutInflater inflater;
	private View splash;

	public SplashAdHandler(View view, Activity activity, SharedPreferences prefs, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The view must be a ViewGroup, or the cast throws ClassCastException.
		this.view = (ViewGroup) view;
		this.activity = activity;
		this.inflater = inflater;
	}

	public void onStart() {
		// The null check keeps a second onStart from adding a second panel.
		if (splash == null) {
			// The parent is passed only for layout params; addView below attaches the panel.
			splash = inflater.inflate(R.layout.splashadinterstitial, view, false);
			splash.findViewById(R.id.splashadinterstitialok).setOnClickListener(this);
			splash.findViewById(R.id.splashadinterstitialno).setOnClickListener(this);
			view.addView(splash);
		}
	}

	/** Closes the panel; true when it was open. */
	public boolean closeSplashAdOnBack() {
		// False lets the caller handle back as usual.
		if (splash == null) return false;
		close();
		return true;
	}

	public void onStop() {
		close();
	}

	public void onDestroy() {
		close();
	}

	private void close() {
		if (splash != null) {
			view.removeView(splash);
			// Null marks the panel as closed, which onStart and closeSplashAdOnBack both check.
			splash = null;
		}
	}

	@Override
	public void onClick(View button) {
		if (button.getId() == R.id.splashadinterstitialok) {
			// The interstitial is requested before the panel closes; either button closes it.
			AppBrain.getAds().showInterstitial(activity);
		}
		close();
	}
}
