/*
 * Static checks of purchase data, shared by every billing request. generateNonce records each
 * nonce that is sent, and verifyPurchase accepts data once per recorded nonce, checks the RSA
 * signature when both a key and a signature are present, and turns the orders array into
 * VerifiedPurchase objects. The nonce set is guarded by the class lock.
 */
package com.dalratro.extensions.store;

import android.text.TextUtils;
import android.util.Base64;

import com.dalratro.extensions.ExtensionUtils;
import com.dalratro.extensions.store.Consts.PurchaseState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the purchase data that Google Play sends: its nonce must be one the app sent, and its
 * signature must match publicKey.
 */
public class Security {

	/** Base64 X.509 RSA key of the app, set by StoreContext.initialize. */
	public static String publicKey;

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Touched only under the Security.class lock, by the synchronized generateNonce and by the
	 * block in verifyPurchase.
	 */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	/**
	 * One order from the signed data; signedData and signature belong to the whole message and are
	 * shared by every order in it.
	 */
	public static class VerifiedPurchase {
		public PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String signedData;
		public String signature;
	}

	/** A new nonce, remembered until purchase data with it arrives. */
	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	/**
	 * The orders in signedData, or null when its nonce is unknown, it can't be read, or a signature
	 * is given that doesn't match. A purchased order is kept only when the signature verified, so
	 * with no key no purchase passes; other states do.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			return null;
		}
		boolean verified = false;
		// With no key or no signature the check is skipped and verified stays false, which later
		// drops PURCHASED orders.
		if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(signature)) {
			verified = verify(signedData, signature);
			if (!verified) {
				ExtensionUtils.log(Security.class, "signature does not match data");
				return null;
			}
		}
		try {
			JSONObject json = new JSONObject(signedData);
			long nonce = json.getLong("nonce");
			synchronized (Security.class) {
				// remove makes each nonce good for one message, and a repeat returns null. The
				// nonce is used up even when reading an order fails afterwards.
				if (!knownNonces.remove(nonce)) {
					ExtensionUtils.log(Security.class, "nonce not found: " + nonce);
					return null;
				}
			}
			// A missing orders array gives an empty list, not null.
			JSONArray orders = json.optJSONArray("orders");
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				// An unknown state stays null and the order is kept.
				purchase.purchaseState = PurchaseState.valueOf(order.getInt("purchaseState"));
				if (purchase.purchaseState == PurchaseState.PURCHASED && !verified) {
					// With an empty key, data holding one PURCHASED and one REFUNDED order gives a
					// list with only the REFUNDED one.
					continue;
				}
				// notificationId and orderId are optional, but a missing productId or purchaseTime
				// throws JSONException and the whole call returns null.
				purchase.notificationId = order.optString("notificationId", null);
				purchase.productId = order.getString("productId");
				purchase.orderId = order.optString("orderId", null);
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.signedData = signedData;
				purchase.signature = signature;
				purchases.add(purchase);
			}
			return purchases;
		}
		catch (JSONException e) {
			ExtensionUtils.log(Security.class, e);
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		try {
			// The key is decoded on every call; bad Base64, an unusable key or a failed check all
			// give false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			ExtensionUtils.log(Security.class, e);
			return false;
		}
	}
}
