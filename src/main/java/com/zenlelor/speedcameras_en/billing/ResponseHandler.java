/*
 * A static relay with a single observer slot. Each answer from BService goes to the current
 * observer, if there is one, and is dropped otherwise. purchaseResponse writes to the database
 * first and then reports the quantity that the database returns.
 */
package com.zenlelor.speedcameras_en.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenlelor.speedcameras_en.billing.BillingConsts.PurchaseState;
import com.zenlelor.speedcameras_en.billing.BillingConsts.ResponseCode;

/**
 * Hands BService's answers to the one registered PurchaseObserver. A purchase's state is
 * recorded in the purchase database even when no observer is registered.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * The last registration wins, replacing any earlier observer.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the slot only for the same observer, so a screen that unregisters late doesn't
		// remove a newer screen's observer.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(boolean supported, String type) {
		// Runs on whichever thread BService sends the request from.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported, type);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		DbPurchaseAdapter db = DbPurchaseAdapter.getInstance(context);
		db.open();
		// The quantity comes from updatePurchaseOrder for this order and product, and is passed on
		// unchanged.
		int quantity = db.updatePurchaseOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);
		// Uses the same lock as register and unregister, so the observer can't be swapped between
		// the null check and the call.
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}
		}
	}

	/**
	 * Java picks the overload from the request's type at compile time, so RequestPurchase and
	 * RestoreTransactions each reach their own observer callback.
	 */
	public static void responseCodeReceived(Context context, BService.RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, BService.RestoreTransactions request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
