// Stand-in for Google Play's billing service (In-app Billing version 2), a billing host that can't
// be had here. It answers by the protocol for a buyer who does not pay: billing is supported, a
// purchase request gives a buy page (PURCHASE_INTENT) that the buyer leaves (RESULT_USER_CANCELED),
// a restore finds no orders, confirmations are recorded. Only a test's own call to payWith makes
// the buyer pay; its orders are then signed with the key pair that the test hands it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketBillingService extends Service
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private static KeyPair paidKeys;
	private static final List<JSONObject> paidOrders = new ArrayList<JSONObject>();
	private static final Map<String, JSONObject> unreadOrders = new HashMap<String, JSONObject>();
	private static final List<String> confirmedNotifications = new ArrayList<String>();
	private static long nextId = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Test side only: the buyer pays from now on, orders signed with keys; null: unpaid, no orders. */
	public static synchronized void payWith(KeyPair keys)
	{
		paidKeys = keys;
		if (keys == null)
		{
			paidOrders.clear();
			unreadOrders.clear();
			confirmedNotifications.clear();
		}
	}

	/** The notification ids that the app confirmed, oldest first. */
	public static synchronized List<String> getConfirmedNotifications()
	{
		return new ArrayList<String>(confirmedNotifications);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IMarketBillingService.Stub()
		{
			public Bundle sendBillingRequest(Bundle request)
			{
				synchronized (MarketBillingService.class)
				{
					try
					{
						return answer(request);
					}
					catch (Exception e)
					{
						throw new IllegalStateException(e);
					}
				}
			}
		};
	}

	private Bundle answer(Bundle request) throws Exception
	{
		// No check of API_VERSION, package name or request type is made here, so an unknown type
		// still gets RESULT_OK and a REQUEST_ID. Google Play answers a malformed or unrecognized
		// request with RESULT_DEVELOPER_ERROR.
		String type = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(type))
			return response;

		long requestId = nextId++;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(type))
		{
			// The outcome below is broadcast whether or not the app ever starts this intent. With
			// Google Play, the result follows what the buyer does on the checkout page.
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0,
					new Intent("com.android.vending.billing.BUY"), PendingIntent.FLAG_IMMUTABLE));
			if (paidKeys == null)
			{
				respond(packageName, requestId, RESULT_USER_CANCELED);
				return response;
			}
			long id = nextId++;
			JSONObject order = new JSONObject().put("notificationId", "notification-" + id)
					.put("orderId", "order-" + id).put("packageName", packageName)
					.put("productId", request.getString("ITEM_ID")).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0).put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
			paidOrders.add(order);
			unreadOrders.put(order.getString("notificationId"), order);
			respond(packageName, requestId, RESULT_OK);
			broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
					.putExtra("notification_id", order.getString("notificationId")));
		}
		else if ("GET_PURCHASE_INFORMATION".equals(type))
		{
			List<JSONObject> orders = new ArrayList<JSONObject>();
			for (String notificationId : request.getStringArray("NOTIFY_IDS"))
			{
				if (unreadOrders.containsKey(notificationId))
					orders.add(unreadOrders.get(notificationId));
			}
			respond(packageName, requestId, RESULT_OK);
			sendPurchaseStateChanged(packageName, request.getLong("NONCE"), orders);
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(type))
		{
			confirmedNotifications.addAll(Arrays.asList(request.getStringArray("NOTIFY_IDS")));
			respond(packageName, requestId, RESULT_OK);
		}
		else if ("RESTORE_TRANSACTIONS".equals(type))
		{
			respond(packageName, requestId, RESULT_OK);
			sendPurchaseStateChanged(packageName, request.getLong("NONCE"), paidOrders);
		}
		return response;
	}

	private void respond(String packageName, long requestId, int responseCode)
	{
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	/** The orders, signed with the paying buyer's keys (unsigned when nobody paid). */
	private void sendPurchaseStateChanged(String packageName, long nonce, List<JSONObject> orders) throws Exception
	{
		String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
		String signature = "";
		if (paidKeys != null)
		{
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(paidKeys.getPrivate());
			signer.update(signedData.getBytes("UTF-8"));
			signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		}
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
	}

	/** Google Play answers later, after the request returns. */
	private void broadcast(final Intent intent)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				sendBroadcast(intent);
			}
		});
	}
}
