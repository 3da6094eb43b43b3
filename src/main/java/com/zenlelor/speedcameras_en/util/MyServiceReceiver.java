/*
 * A ResultReceiver that can travel in an Intent to a service and passes each result to the
 * Receiver set at that moment. The receiver can be swapped or cleared at any time. Results arrive
 * on the thread of the handler given to the constructor.
 */
package com.zenlelor.speedcameras_en.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the service's result codes to whichever Receiver is set, on the handler's thread. With
 * no receiver set, results are dropped.
 */
public class MyServiceReceiver extends ResultReceiver {
	private Receiver mReceiver;

	public MyServiceReceiver(Handler handler) {
		super(handler);
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
