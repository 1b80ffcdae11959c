/*
 * Talks to Google Play's In-app Billing service on behalf of StoreContext. runRequest sends a
 * request at once when bound, or else queues it and binds, and onServiceConnected sends the queue
 * in order. The synchronous reply either reports an error at once or files the request under its
 * REQUEST_ID, where the later broadcast finds it. A notify broadcast starts a purchase-information
 * request, and purchase-state data is checked by Security before it reaches StoreContext.instance.
 */
package com.dalratro.extensions.store;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.dalratro.extensions.ExtensionUtils;
import com.dalratro.extensions.StoreContext;
import com.dalratro.extensions.store.Consts.ResponseCode;
import com.dalratro.extensions.store.Security.VerifiedPurchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Sends requests to Google Play's billing service, binding to it first, and receives the store's
 * broadcasts, turning each into the StoreContext.instance call that waits for it.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {

	/**
	 * Set by setContext and used for the package name, for binding and for the receiver
	 * registration.
	 */
	private Context mContext;
	/**
	 * Non-null only between onServiceConnected and a disconnect, a RemoteException in send, or
	 * unbind.
	 */
	private IMarketBillingService mService;
	private boolean mBound;

	/** Requests waiting for the service to connect. */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/** Sent requests by REQUEST_ID, waiting for their RESPONSE_CODE broadcast. */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/** Nonces of restores, whose purchase data goes to onRestoreTransactions as one list. */
	private final HashSet<Long> mRestoreNonces = new HashSet<Long>();

	/**
	 * One billing call: makeRequestBundle builds it, send delivers it, onResponse handles the
	 * synchronous reply and responseCodeReceived handles the later broadcast.
	 */
	abstract class BillingRequest {

		/** Sends now when bound, else binds and sends on connection; false when Google Play can't be bound. */
		boolean runRequest() {
			if (mService != null) {
				send();
				return true;
			}
			// Only the first queued request binds; later ones just join the queue, because a
			// connection is already on its way. Three requests made before the connection give one
			// bindService call and are sent in that order. When binding fails, the request is not
			// queued.
			if (mPendingRequests.isEmpty() && !bindToMarketBillingService()) {
				return false;
			}
			mPendingRequests.add(this);
			return true;
		}

		void send() {
			try {
				Bundle response = mService.sendBillingRequest(makeRequestBundle());
				// This code only says whether the service accepted the request; the final result
				// comes later by broadcast.
				onResponse(ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)), response);
			}
			catch (RemoteException e) {
				ExtensionUtils.log(getClass(), e);
				// The request is dropped with no callback, and clearing mService sends the next
				// runRequest down the queue-and-bind path.
				mService = null;
			}
		}

		Bundle makeBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		abstract Bundle makeRequestBundle();

		/** A request that Google Play refuses at once gets its response code at once. */
		void onResponse(ResponseCode responseCode, Bundle response) {
			if (responseCode != ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return;
			}
			// Filed under REQUEST_ID so that onReceive can match the broadcast; a reply without an
			// ID files it under -1.
			mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1), this);
		}

		/**
		 * By default the code is ignored; subclasses that report to StoreContext override this.
		 */
		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		Bundle makeRequestBundle() {
			return makeBundle("CHECK_BILLING_SUPPORTED");
		}

		/**
		 * It overrides without calling super, so this request is never filed in mSentRequests and
		 * reports only from the synchronous reply.
		 */
		void onResponse(ResponseCode responseCode, Bundle response) {
			StoreContext.instance.onBillingSupported(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		Bundle makeRequestBundle() {
			Bundle request = makeBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			return request;
		}

		void onResponse(ResponseCode responseCode, Bundle response) {
			// super runs first, so a refused purchase reports its code now and an accepted one is
			// filed before the buy page opens.
			super.onResponse(responseCode, response);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (responseCode == ResponseCode.RESULT_OK && pendingIntent != null) {
				StoreContext.instance.startBuyPageActivity(pendingIntent, new Intent());
			}
		}

		void responseCodeReceived(ResponseCode responseCode) {
			StoreContext.instance.onRequestPurchaseResponse(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		Bundle makeRequestBundle() {
			// generateNonce also records the nonce in Security; the copy in mRestoreNonces lets
			// purchaseStateChanged tell restore data apart from single purchases.
			long nonce = Security.generateNonce();
			mRestoreNonces.add(nonce);
			Bundle request = makeBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, nonce);
			return request;
		}

		void responseCodeReceived(ResponseCode responseCode) {
			StoreContext.instance.onRestoreTransactionsResponse(this, responseCode);
		}
	}

	/** GET_PURCHASE_INFORMATION, which also sends a nonce, or CONFIRM_NOTIFICATIONS, for the given notifications. */
	class NotificationsRequest extends BillingRequest {
		final String mMethod;
		final String[] mNotifyIds;

		NotificationsRequest(String method, String[] notifyIds) {
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		Bundle makeRequestBundle() {
			Bundle request = makeBundle(mMethod);
			// Only purchase-information requests carry a nonce; CONFIRM_NOTIFICATIONS sends just
			// the IDs.
			if ("GET_PURCHASE_INFORMATION".equals(mMethod)) {
				request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
			}
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return request;
		}
	}

	/** Also starts receiving Google Play's broadcasts, until unbind. */
	public void setContext(Context context) {
		// This has to run before any request, because makeBundle and binding both use mContext and
		// unbind unregisters the receiver registered here.
		mContext = context;
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_NOTIFY);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		mContext.registerReceiver(this, filter);
	}

	public boolean checkBillingSupported() {
		// Each public call returns runRequest's result, which is false only when binding fails;
		// outcomes come later through StoreContext.instance for the request types that report one.
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public boolean confirmNotifications(String[] notifyIds) {
		return new NotificationsRequest("CONFIRM_NOTIFICATIONS", notifyIds).runRequest();
	}

	public void unbind() {
		mContext.unregisterReceiver(this);
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			// mBound takes bindService's result; when bindService throws SecurityException, mBound
			// keeps its previous value.
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			ExtensionUtils.log(getClass(), e);
		}
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// mService is checked on every turn because send clears it on a RemoteException; the
		// requests still in the queue then stay there.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// mBound and the queue are left as they are; the next request that finds the queue empty
		// binds again.
		mService = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// remove delivers each code once, and a broadcast for an ID that was never filed is
			// ignored. A missing code extra becomes RESULT_ERROR.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
		}
		else if (Consts.ACTION_NOTIFY.equals(action)) {
			// Asks for the purchase information of this one notification, under a fresh nonce.
			new NotificationsRequest("GET_PURCHASE_INFORMATION", new String[] {intent.getStringExtra(Consts.NOTIFICATION_ID)}).runRequest();
		}
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
		}
	}

	private void purchaseStateChanged(String signedData, String signature) {
		ArrayList<VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		// Data that is unverified, replayed or unreadable is dropped without telling StoreContext.
		if (purchases == null) {
			return;
		}
		try {
			// A nonce found in mRestoreNonces sends every purchase as one list and is used up.
			// Otherwise, or when the nonce can't be read, each purchase goes to
			// onPurchaseStateChange on its own.
			if (mRestoreNonces.remove(new JSONObject(signedData).getLong("nonce"))) {
				StoreContext.instance.onRestoreTransactions(purchases);
				return;
			}
		}
		catch (JSONException e) {
			ExtensionUtils.log(getClass(), e);
		}
		for (VerifiedPurchase purchase : purchases) {
			StoreContext.instance.onPurchaseStateChange(purchase);
		}
	}
}
