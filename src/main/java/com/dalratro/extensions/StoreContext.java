/*
 * Connects an AIR native extension to the billing classes in the store package: the registered
 * functions call initialize, requestPurchase, finishTransaction and restoreTransactions, which
 * forward to a BillingService. The public on... methods take billing results and turn them into
 * pipe-delimited status events named storeInit, storeTransaction or storeRestore. The static
 * instance field holds the current context, and creating a new context disposes the previous one.
 * initialize must run before the other functions, since it creates the BillingService they check
 * for.
 */
package com.dalratro.extensions;

import android.app.PendingIntent;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dalratro.extensions.store.BillingService;
import com.dalratro.extensions.store.BillingService.RequestPurchase;
import com.dalratro.extensions.store.BillingService.RestoreTransactions;
import com.dalratro.extensions.store.Consts.PurchaseState;
import com.dalratro.extensions.store.Consts.ResponseCode;
import com.dalratro.extensions.store.FunctionFinishTransaction;
import com.dalratro.extensions.store.FunctionInitialize;
import com.dalratro.extensions.store.FunctionRequestPurchase;
import com.dalratro.extensions.store.FunctionRestoreTransactions;
import com.dalratro.extensions.store.Security;
import com.dalratro.extensions.store.Security.VerifiedPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoreContext extends FREContext {

	// Singleton -----------------------------------------------------------------------------------
	public static StoreContext instance;

	public StoreContext() {
		ExtensionUtils.log(this.getClass(), "Instance created");
		// The old context is disposed before the assignment below because dispose clears instance;
		// in the other order the new context would be cleared.
		if (instance != null) {
			instance.dispose();
		}
		instance = this;
	}

	@Override
	public void dispose() {
		ExtensionUtils.log(this.getClass(), "Instance disposed");

		if (this.billingService != null) {
			// Unbinding releases the billing service; nulling it makes later calls treat this
			// context as uninitialised.
			this.billingService.unbind();
			this.billingService = null;
		}

		instance = null;
	}
	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> func = new HashMap<String, FREFunction>();
		func.put("initialize", new FunctionInitialize());
		func.put("requestPurchase", new FunctionRequestPurchase());
		func.put("finishTransaction", new FunctionFinishTransaction());
		func.put("restoreTransactions", new FunctionRestoreTransactions());
		return func;
	}

	// Functions -----------------------------------------------------------------------------------

	public void initialize(String publicKeyString, boolean testMode) {

		// The key is stored in a static field of Security, so it is shared by every context.
		Security.publicKey = publicKeyString;

		// Check public key
		if (Security.publicKey == null && !testMode) {
			dispatchStatusEventAsync("1|null", "storeInit");
		}
		else {
			// Setup in app billing service
			billingService = new BillingService();
			billingService.setContext(getActivity());

			// Only an immediate failure is reported here; a 0|null success event comes only from
			// onBillingSupported.
			boolean billingIsSupported = billingService.checkBillingSupported();
			if (!billingIsSupported) {
				dispatchStatusEventAsync("1|null", "storeInit");
			}
		}
	}

	public void requestPurchase(String productId) {
		boolean ok = false;
		if (this.billingService != null && productId != null) {
			// A missing service, a null product id or a false return all lead to the error event
			// below with state -1.
			ok = billingService.requestPurchase(productId, null);
		}
		if (!ok) {
			String productIdMsg = productId;
			if (productIdMsg == null) {
				productIdMsg = "null";
			}
			dispatchStatusEventAsync("err|null|" + productIdMsg + "|-1", "storeTransaction");
		}
	}

	public void finishTransaction(String transactionId) {
		// confirmNotifications takes an array, so the single id is wrapped; with no billing
		// service the call is skipped and no event is dispatched.
		String[] notificationId = {transactionId};
		if (this.billingService != null) {
			this.billingService.confirmNotifications(notificationId);
		}
	}

	public void restoreTransactions() {
		boolean ok = false;
		if (this.billingService != null) {
			// A missing service or a false return produces a single err|null restore event.
			ok = billingService.restoreTransactions();
		}
		if (!ok) {
			dispatchStatusEventAsync("err|null", "storeRestore");
		}
	}

	// Generic -------------------------------------------------------------------------------------

	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The three zeros are the flagsMask, flagsValues and extraFlags arguments of
			// startIntentSender.
			getActivity().startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (Exception e) {
			// The exception is only logged, so a failed launch produces no storeTransaction event.
			ExtensionUtils.log(this.getClass(), "error starting checkout page");
		}
	}

	/**
	 * Null before initialize, when the key check fails outside test mode, and after dispose;
	 * requestPurchase, finishTransaction and restoreTransactions each check it before use.
	 */
	private BillingService billingService;

	public void onBillingSupported(boolean supported) {
		ExtensionUtils.log(this.getClass(), "supported: " + String.valueOf(supported));
		if (supported) {
			dispatchStatusEventAsync("0|null", "storeInit");
		}
		else {
			dispatchStatusEventAsync("1|null", "storeInit");
		}
	}

	public void onPurchaseStateChange(VerifiedPurchase purchase) {
		// PURCHASED maps to 0, CANCELED to 1, REFUNDED to 2 and any other state to -1.
		int state = -1;
		String payload = purchase.notificationId + "|null|null";
		if (purchase.purchaseState == PurchaseState.PURCHASED) {
			state = 0;
			// The last three fields are the notification id, then signed data and signature for a
			// purchase, or null|null otherwise; e.g. order o1 for p1 canceled at time t with
			// notification n1 gives ok|o1|p1|1|t|n1|null|null.
			payload = purchase.notificationId + "|" + purchase.signedData + "|" + purchase.signature;
		}
		else if (purchase.purchaseState == PurchaseState.CANCELED) {
			state = 1;
		}
		else if (purchase.purchaseState == PurchaseState.REFUNDED) {
			state = 2;
		}
		ExtensionUtils.log(this.getClass(), "onPurchaseStateChange() productId: " + purchase.productId + " " + purchase.purchaseState);
		dispatchStatusEventAsync("ok|" + purchase.orderId + "|" + purchase.productId + "|" + state + "|" + purchase.purchaseTime + "|" + payload, "storeTransaction");
	}

	public void onRestoreTransactions(ArrayList<VerifiedPurchase> purchases) {
		String payload = "ok";
		// A null list still yields a plain ok event.
		if (purchases != null) {
			for (Iterator<VerifiedPurchase> iterator = purchases.iterator(); iterator.hasNext();) {
				VerifiedPurchase vp = iterator.next();
				int state = -1;
				if (vp.purchaseState == PurchaseState.PURCHASED) {
					state = 0;
				}
				else if (vp.purchaseState == PurchaseState.CANCELED) {
					state = 1;
				}
				else if (vp.purchaseState == PurchaseState.REFUNDED) {
					state = 2;
				}
				// Each purchase adds order id, product id, mapped state and time, with no
				// notification or signature data, so one purchased item gives ok|o1|p1|0|t1.
				payload += "|" + vp.orderId + "|" + vp.productId + "|" + state + "|" + vp.purchaseTime;
			}
		}
		dispatchStatusEventAsync(payload, "storeRestore");
	}

	public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			// RESULT_OK only logs; no event is sent for it here.
			ExtensionUtils.log(this.getClass(), request.mProductId + " purchase was successfully sent to server");
		}
		else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			ExtensionUtils.log(this.getClass(), request.mProductId + " purchase was canceled");
			// The last field of the error event is 1 for a user cancel, 3 for an unavailable item
			// and -1 for any other response.
			dispatchStatusEventAsync("err|null|" + request.mProductId + "|1", "storeTransaction");
		}
		else if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE) {
			ExtensionUtils.log(this.getClass(), request.mProductId + " unavailable");
			dispatchStatusEventAsync("err|null|" + request.mProductId + "|3", "storeTransaction");
		}
		else {
			ExtensionUtils.log(this.getClass(), "purchase failed");
			dispatchStatusEventAsync("err|null|" + request.mProductId + "|-1", "storeTransaction");
		}
	}

	public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			// Success only logs; in this class only onRestoreTransactions sends the ok event for
			// restores.
			ExtensionUtils.log(this.getClass(), "completed RestoreTransactions request");
		}
		else {
			dispatchStatusEventAsync("err|null", "storeRestore");
		}
	}

}
