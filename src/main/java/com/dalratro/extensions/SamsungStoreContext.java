/*
 * Connects an AIR native extension to the Plasma in-app purchase library: the registered functions
 * call initialize, requestPurchase and restoreTransactions, which send requests through a Plasma
 * instance, and Plasma answers later through the PlasmaListener callbacks below. Each callback
 * reports back as a pipe-delimited status event named storeInit, storeTransaction or storeRestore.
 * initialize must run first, since it creates the Plasma instance and the ticket map that the
 * purchase callbacks use. A purchase takes two callbacks: one stores its ticket by request id, and
 * the other removes that ticket to build the receipt.
 */
package com.dalratro.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.dalratro.extensions.store.samsung.FunctionInitialize;
import com.dalratro.extensions.store.samsung.FunctionRequestPurchase;
import com.dalratro.extensions.store.samsung.FunctionRestoreTransactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SamsungStoreContext extends FREContext implements PlasmaListener {

	/**
	 * Null until initialize runs and again after dispose; requestPurchase and restoreTransactions
	 * check it and dispatch an error event instead of calling Plasma.
	 */
	private Plasma plasma = null;
	/**
	 * Holds tickets from successful purchase initialisations, keyed by request id, until
	 * onPurchaseItemFinished removes them to build the receipt.
	 */
	private HashMap<Integer, PurchaseTicket> pendingTickets;
	/**
	 * Request id counter shared by purchase and restore requests, so each call gets a new id that
	 * Plasma passes back as reqId; as a Java int it wraps to negative after Integer.MAX_VALUE
	 * requests.
	 */
	private int transactionId = 0;

	public SamsungStoreContext() {
		ExtensionUtils.log(getClass(), "Instance created");
	}

	@Override
	public void dispose() {
		ExtensionUtils.log(getClass(), "Instance disposed");
		// Dropping the Plasma reference makes later purchase and restore calls fail at once with
		// error events.
		plasma = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> func = new HashMap<String, FREFunction>();
		func.put("initialize", new FunctionInitialize());
		func.put("requestPurchase", new FunctionRequestPurchase());
		func.put("restoreTransactions", new FunctionRestoreTransactions());
		return func;
	}

	// -- Functions -----------------------------------------------------------

	public void initialize(String itemGroupId, boolean testMode) {
		ExtensionUtils.log(getClass(), "initialize(): " + itemGroupId + " " + String.valueOf(testMode));
		plasma = new Plasma(itemGroupId, getActivity());
		plasma.setPlasmaListener(this);
		if (testMode) {
			plasma.setDeveloperFlag(1);
		}
		// Recreated on each initialize, so tickets pending from an earlier setup are discarded.
		pendingTickets = new HashMap<Integer, PurchaseTicket>();

		// Report success
		dispatchStatusEventAsync("0|null", "storeInit");
	}
	
	public void requestPurchase(String productId) {
		ExtensionUtils.log(getClass(), "requestPurchase(): " + productId);
		boolean success = false;
		if (plasma != null && productId != null) {
			// The post-increment hands Plasma the current id and then advances the counter, e.g.
			// the first request gets id 0 and the next gets 1; a false return means the request
			// was not sent.
			success = plasma.requestPurchaseItem(transactionId++, productId);
		}
		if (!success) {
			ExtensionUtils.log(getClass(), "requestPurchase(): failed to send request");
			// Failure event layout: err, null transaction id, product id (the text null if
			// absent), state -1.
			dispatchStatusEventAsync("err|null|" + (productId == null ? "null" : productId) + "|-1", "storeTransaction");
		}
	}

	public void restoreTransactions() {
		boolean success = false;
		if (plasma != null) {
			// Uses the same counter as purchases, so a restore's reqId does not collide with a
			// purchase's until the counter wraps.
			success = plasma.requestPurchasedItemInformationList(transactionId++, 1, 20);
		}
		if (!success) {
			ExtensionUtils.log(getClass(), "restoreTransactions(): failed to send request");
			dispatchStatusEventAsync("err|null", "storeRestore");
		}
	}

	// -- Plasma callbacks ----------------------------------------------------

	@Override
	public void onItemInformationListReceived(int reqId, int resultCode, ArrayList<ItemInformation> itemInfoList) {
		// Not used
	}

	@Override
	public void onPurchasedItemInformationListReceived(int reqId, int resultCode, ArrayList<PurchasedItemInformation> purchasedItemInfoList) {
		ExtensionUtils.log(getClass(), "onPurchasedItemInformationListReceived(): " + reqId + " " + resultCode);
		switch (resultCode) {
			case 0:
				String data = "ok";
				for (int i = 0; i < purchasedItemInfoList.size(); i++) {
					PurchasedItemInformation purchasedItemInfo = purchasedItemInfoList.get(i);
					// Each item appends four fields (payment id, item id, state 0, purchase time),
					// so two items give ok|p1|i1|0|t1|p2|i2|0|t2.
					data += "|" + purchasedItemInfo.getPaymentId() + "|" + purchasedItemInfo.getItemId() + "|0|" + purchasedItemInfo.getPurchaseDate().getTime();
				}
				dispatchStatusEventAsync(data, "storeRestore");
				break;

			default:
				dispatchStatusEventAsync("err|null", "storeRestore");
		}
	}

	@Override
	public void onPurchaseItemInitialized(int reqId, int resultCode, PurchaseTicket ticket) {
		ExtensionUtils.log(getClass(), "onPurchaseItemInitialized(): " + reqId + " " + resultCode);
		// On failure the ticket is not stored, so no receipt can be built later for this reqId;
		// the ticket is still read for its item id.
		if (resultCode != 0) {
			dispatchStatusEventAsync("err|null|" + ticket.getItemId() + "|-1", "storeTransaction");
		}
		else {
			// Kept until onPurchaseItemFinished arrives with the same reqId.
			pendingTickets.put(reqId, ticket);
		}
	}

	@Override
	public void onPurchaseItemFinished(int reqId, int resultCode, PurchasedItemInformation purchasedItemInfo) {
		ExtensionUtils.log(getClass(), "onPurchaseItemFinished(): " + reqId + " " + resultCode);

		String transactionReceipt = "null|null|null";
		// Removed before the result is checked, so each ticket is consumed once whatever the
		// outcome; it is null if initialisation failed or was never reported for this reqId.
		PurchaseTicket ticket = pendingTickets.remove(reqId);

		switch (resultCode) {
			case 0:
				if (ticket != null) {
					// Receipt fields: a null placeholder, the ticket's verify URL, then a query
					// string of the three ticket params and the purchase id.
					transactionReceipt = "null|" + ticket.getVerifyUrl() + "|"
							+ "param1=" + ticket.getParam1()
							+ "&param2=" + ticket.getParam2()
							+ "&param3=" + ticket.getParam3()
							+ "&purchaseID=" + ticket.getPurchaseId();
				}
				ExtensionUtils.log(getClass(), "Receipt: " + transactionReceipt);
				// Success event: ok, payment id, item id, state 0, purchase time, then the three
				// receipt fields, which stay null|null|null when no ticket was stored.
				dispatchStatusEventAsync("ok|" + purchasedItemInfo.getPaymentId() + "|" + purchasedItemInfo.getItemId() + "|0|" + purchasedItemInfo.getPurchaseDate().getTime() + "|" + transactionReceipt, "storeTransaction");
				break;

			case 100:
				// Result 100 reports state 1 with time 0 and the default null receipt; the item id
				// comes from the ticket when one was stored.
				dispatchStatusEventAsync("ok|null|" + (ticket != null ? ticket.getItemId() : "null") + "|1|0|" + transactionReceipt, "storeTransaction");
				break;

			default:
				dispatchStatusEventAsync("err|null|" + (ticket != null ? ticket.getItemId() : "null") + "|-1", "storeTransaction");
		}
	}

}
