/*
 * The public request methods wrap a BillingRequest subclass and call runRequest, which sends it at
 * once or binds to Play and queues it until onServiceConnected drains the queue. A request that
 * returns a request id waits in mSentRequests until a RESPONSE_CODE broadcast reaches
 * handleCommand; that broadcast removes it and passes the code on. IN_APP_NOTIFY causes a
 * GET_PURCHASE_INFORMATION request. PURCHASE_STATE_CHANGED is parsed into orders, which are
 * recorded through ResponseHandler and then confirmed. The static fields make the connection and
 * both queues outlive any one instance.
 */
package com.zenlelor.speedcameras_en.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.zenlelor.speedcameras_en.billing.BillingConsts.PurchaseState;
import com.zenlelor.speedcameras_en.billing.BillingConsts.ResponseCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to Play's billing service (protocol version 2). A screen makes one with setContext and
 * sends its requests; Play's answers come back as broadcasts, which BillingReceiver hands to this
 * service as started commands. The connection and the requests waiting for an answer are shared
 * by every instance.
 */
public class BService extends Service implements ServiceConnection {
	private static final String TAG = "BService";

	/**
	 * Null until bound; it is set back to null on disconnect or on a RemoteException, which makes
	 * the next request bind again.
	 */
	private static IMarketBillingService mService;
	/**
	 * Requests waiting for the connection, run oldest first by onServiceConnected.
	 */
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Maps a request id to its request, so that the later RESPONSE_CODE broadcast can be routed to
	 * it; an entry is removed when its code arrives.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Inner, not static, so each request uses its BService's context for getPackageName and
	 * bindService.
	 */
	abstract class BillingRequest {
		protected long mRequestId;

		/** Runs now if connected, else after the connection; false when Play can't be bound. */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			// When binding fails, nothing is queued and the caller gets false.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			if (mService != null) {
				try {
					mRequestId = run();
					// Only a non-negative id is tracked; -1 comes from requests answered at once
					// or refused, and these get no later code.
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					// True even for -1: the request was sent, only not tracked.
					return true;
				} catch (RemoteException e) {
					// Dropping the service makes runRequest bind again and queue the request, so a
					// dead binder gets one retry after reconnection.
					mService = null;
				}
			}
			return false;
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BillingConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(BillingConsts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(BillingConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/** Sends the request; Play answers it later under the returned id. */
		protected long sendForRequestId(Bundle request) throws RemoteException {
			Bundle response = mService.sendBillingRequest(request);
			// A missing REQUEST_ID key gives -1, so the request is not tracked.
			return response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID, BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		/**
		 * The default ignores the code; only RequestPurchase and RestoreTransactions pass it on.
		 */
		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		protected abstract long run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mType;

		public CheckBillingSupported(String type) {
			mType = type;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_TYPE, mType);
			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE);
			// The answer comes back in the same call, so the observer is told at once, and -1
			// keeps this request out of mSentRequests.
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal(), mType);
			return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mItemType;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String itemType, String developerPayload) {
			mProductId = itemId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			request.putString(BillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(BillingConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a purchase intent there is no buy page to open, and -1 keeps the request
			// untracked.
			if (pendingIntent == null) {
				return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// Opens the buy page through the registered observer, with an empty fill-in intent.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(BillingConsts.BILLING_RESPONSE_REQUEST_ID, BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BService.this, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		public RestoreTransactions() {
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			// A new random nonce for each request.
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
			return sendForRequestId(request);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BService.this, this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		public GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return sendForRequestId(request);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(BillingConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return sendForRequestId(request);
		}
	}

	/**
	 * A BService made with new is not started by the system, so its base context must be attached
	 * before any call that needs a Context, such as getPackageName or bindService.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients can't bind to it; it is reached only through started commands.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent);
		}
		// Not recreated after the system kills it.
		return START_NOT_STICKY;
	}

	/** The three broadcasts that BillingReceiver relays. */
	public void handleCommand(Intent intent) {
		String action = intent.getAction();
		if (BillingConsts.ACTION_NOTIFY.equals(action)) {
			String notifyId = intent.getStringExtra(BillingConsts.NOTIFICATION_ID);
			// Play only announces that something changed; the details are fetched with the
			// notification id and come back later as PURCHASE_STATE_CHANGED.
			new GetPurchaseInformation(new String[] { notifyId }).runRequest();
		} else if (BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA));
		} else if (BillingConsts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing id gives -1, which matches no tracked request, since only non-negative ids
			// are stored.
			long requestId = intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, -1);
			// A missing code defaults to RESULT_ERROR, and ResponseCode.valueOf also maps an
			// out-of-range index to RESULT_ERROR.
			int responseCodeIndex = intent.getIntExtra(BillingConsts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(requestId, ResponseCode.valueOf(responseCodeIndex));
		}
	}

	/** Records each order of the signed data and confirms the notifications it answers. */
	private void purchaseStateChanged(String signedData) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			// optJSONArray gives null when "orders" is absent, and the loop condition treats that
			// as no orders.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// Each order is stored and reported before the next is read; a missing required
				// field throws, ends the batch and skips the confirmation below.
				ResponseHandler.purchaseResponse(this, PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (Exception e) {
			BillingConsts.logWrite(TAG, "signed data not readable: " + e);
			return;
		}
		// Confirms only after every order of the batch has been recorded.
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		// remove rather than get, so a second code for the same id finds nothing.
		BillingRequest request = mSentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(BillingConsts.MARKET_PACKAGE);
			// setPackage limits the intent to Play's package; bindService returns false when
			// nothing matches, and the callbacks come to this instance.
			return bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			BillingConsts.logWrite(TAG, "billing service not bound: " + e);
			return false;
		}
	}

	public boolean checkBillingSupported(String type) {
		return new CheckBillingSupported(type).runRequest();
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return new RequestPurchase(productId, itemType, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		try {
			// Throws IllegalArgumentException when this instance isn't bound; the catch lets
			// callers unbind without checking first.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// peek before remove: a request that fails stays at the head and runs first on the next
		// connection.
		while ((request = mPendingRequests.peek()) != null) {
			if (!request.runIfConnected()) {
				// runIfConnected fails only after a RemoteException, which has reset mService, so
				// the rest of the queue stays queued.
				return;
			}
			mPendingRequests.remove();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
