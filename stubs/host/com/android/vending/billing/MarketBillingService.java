// Stand-in for Google Play's in-app billing service (protocol version 2), which a device without
// Play can't give: billing is supported for inapp and subs, every buy ends unpaid (the user
// cancels on the buy page), and a restore finds no purchases. Only a test's own call to
// reportPurchase makes it report a purchase, which then comes back through Play's broadcasts.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3, RESULT_DEVELOPER_ERROR = 5;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, JSONObject> unconfirmed = new LinkedHashMap<String, JSONObject>();
	private long nextRequestId = 1;
	private int nextOrder = 1;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		if (request.getInt("API_VERSION") != 2 || !context.getPackageName().equals(request.getString("PACKAGE_NAME"))) {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return response;
		}
		long requestId = nextRequestId++;
		String method = request.getString("BILLING_REQUEST");
		int code = RESULT_OK;
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			String type = request.getString("ITEM_TYPE");
			code = type == null || "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		} else if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent("com.android.vending.billing.BUY").putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
			respond(requestId, RESULT_USER_CANCELED);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			respond(requestId, RESULT_OK);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			try {
				JSONArray orders = new JSONArray();
				for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
					if (unconfirmed.containsKey(notifyId)) orders.put(unconfirmed.get(notifyId));
				}
				JSONObject signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders);
				// Play signs the signed data with the developer's key and sends that signature in
				// inapp_signature. This stub always sends an empty one.
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", signedData.toString()).putExtra("inapp_signature", ""));
			} catch (Exception e) {
				code = RESULT_DEVELOPER_ERROR;
			}
			respond(requestId, code);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notifyId : request.getStringArray("NOTIFY_IDS")) unconfirmed.remove(notifyId);
			respond(requestId, RESULT_OK);
		} else {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	/** A test's own call: Play tells the app that productId was bought, as after a paid buy. */
	public synchronized void reportPurchase(String productId) throws Exception {
		String notifyId = "notify" + nextOrder;
		unconfirmed.put(notifyId, new JSONObject().put("notificationId", notifyId).put("orderId", "order" + nextOrder++)
				.put("packageName", context.getPackageName()).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", ""));
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notifyId));
	}

	/** The notifications the app has not confirmed yet. */
	public synchronized int unconfirmedCount() {
		return unconfirmed.size();
	}

	private void respond(long requestId, int code) {
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", code));
	}

	private void broadcast(final Intent intent) {
		intent.setPackage(context.getPackageName());
		handler.post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
