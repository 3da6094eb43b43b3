/*
 * Screens subclass it and register it with ResponseHandler to get billing answers. The activity is
 * used to open Play's buy page. The handler moves purchase-state changes onto its own thread,
 * while the other callbacks run on the thread that calls them.
 */
package com.zenlelor.speedcameras_en.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

import com.zenlelor.speedcameras_en.billing.BillingConsts.PurchaseState;
import com.zenlelor.speedcameras_en.billing.BillingConsts.ResponseCode;

/**
 * What a screen is told of billing, through ResponseHandler: whether billing is supported, the
 * answers to its requests and each change of a purchase's state.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BService.RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BService.RestoreTransactions request, ResponseCode responseCode);

	/** Opens Play's buy page. */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// Launches the pending intent with no flag changes; a failure such as a cancelled
			// PendingIntent is only logged, and no buy page appears.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (Exception e) {
			BillingConsts.logWrite("PurchaseObserver", "buy page not started: " + e);
		}
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		// Runs later on the handler's thread, after ResponseHandler has written the purchase to
		// the database.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
