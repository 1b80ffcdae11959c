/*
 * Exercises the context made as "store" against the MarketBillingService stub, which is handed to
 * AirHost.createService with the billing BIND intent before each test. Each test starts the
 * context with initialize, given a Base64 RSA public key or null and a test-mode flag, then calls
 * requestPurchase, restoreTransactions or finishTransaction and compares the status events, read
 * as "level:code", that each call adds. The stub's payWith decides whether purchases are paid and
 * which key pair signs the orders. Matching or mismatching that pair with the app's key therefore
 * exercises the signature check. Static state, StoreContext.instance and the stub's order lists,
 * is reset after every test.
 */
package com.dalratro.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.vending.billing.MarketBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreContextTest {

	/**
	 * Declaring this action unbindable in initializeFailsWithoutKeyOrGooglePlay stands for a
	 * device without Google Play.
	 */
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void installGooglePlay() {
		AirHost.createService(MarketBillingService.class, new Intent(BIND).setPackage("com.android.vending"));
	}

	@After
	public void disposeAndUnpay() {
		// StoreContext.instance is static, so a context left over from one test is disposed here
		// rather than carried into the next test.
		if (StoreContext.instance != null) {
			StoreContext.instance.dispose();
		}
		// Passing null also clears the stub's static orders and its confirmed notifications.
		MarketBillingService.payWith(null);
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Every call gives a fresh pair, so two calls give keys that do not match;
		// purchaseDataFailingItsChecksGivesNoEvent relies on that.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static FREContext store(KeyPair keys, boolean testMode) throws Exception {
		FREContext store = AirHost.createContext("store");
		String key = keys == null ? null : Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		AirHost.call(store, "initialize", null, key == null ? null : FREObject.newObject(key), FREObject.newObject(testMode));
		AirHost.awaitEvents(store, 1);
		return store;
	}

	/** Calls the function, then returns the events that the call brought. */
	private static List<String> call(FREContext store, String function, FREObject... args) throws Exception {
		// getStatusEvents returns a copy, so this count stays fixed while the call adds new
		// events.
		int before = store.getStatusEvents().size();
		AirHost.call(store, function, args);
		List<String> events = AirHost.awaitEvents(store, 0);
		return events.subList(before, events.size());
	}

	@Test
	public void initializeReportsBillingSupported() throws Exception {
		assertEquals(Collections.singletonList("storeInit:0|null"), store(keys(), false).getStatusEvents());
	}

	@Test
	public void initializeFailsWithoutKeyOrGooglePlay() throws Exception {
		assertEquals(Collections.singletonList("storeInit:1|null"), store(null, false).getStatusEvents());
		// store(null, true) reports storeInit:0 in other tests, so the code 1 on the next line
		// comes from the unbindable action, not from the missing key.
		shadowOf(app).declareActionUnbindable(BIND);
		assertEquals(Collections.singletonList("storeInit:1|null"), store(null, true).getStatusEvents());
	}

	@Test
	public void unpaidPurchaseIsCancelledAndRestoreFindsNone() throws Exception {
		FREContext store = store(keys(), false);
		// The 1 is the stub's RESULT_USER_CANCELED, sent because payWith was not called. The
		// restore then finds no orders and reports ok with no fields.
		assertEquals(Collections.singletonList("storeTransaction:err|null|gold|1"), call(store, "requestPurchase", FREObject.newObject("gold")));
		assertEquals(Collections.singletonList("storeRestore:ok"), call(store, "restoreTransactions"));
	}

	@Test
	public void requestsFailBeforeInitializeOrWithoutProductId() throws Exception {
		FREContext store = AirHost.createContext("store");
		assertEquals(Collections.singletonList("storeTransaction:err|null|gold|-1"), call(store, "requestPurchase", FREObject.newObject("gold")));
		assertEquals(Collections.singletonList("storeRestore:err|null"), call(store, "restoreTransactions"));
		assertEquals(Collections.singletonList("storeTransaction:err|null|null|-1"), call(store(null, true), "requestPurchase", (FREObject) null));
	}

	@Test
	public void finishTransactionConfirmsNotification() throws Exception {
		// Any id is passed on, since the stub records whatever CONFIRM_NOTIFICATIONS carries
		// without checking that it ever sent that id.
		call(store(keys(), false), "finishTransaction", FREObject.newObject("notification-9"));
		assertEquals(Collections.singletonList("notification-9"), MarketBillingService.getConfirmedNotifications());
	}

	@Test
	public void paidPurchaseIsReportedAndRestored() throws Exception {
		KeyPair keys = keys();
		// The same pair signs orders in the stub and is given to initialize as the app's key, so
		// the signature check passes.
		MarketBillingService.payWith(keys);
		FREContext store = store(keys, false);
		List<String> events = call(store, "requestPurchase", FREObject.newObject("gold"));
		assertEquals(1, events.size());
		String[] fields = events.get(0).split("\\|");
		assertEquals(Arrays.asList("storeTransaction:ok", "gold", "0"), Arrays.asList(fields[0], fields[2], fields[3]));
		// fields[6] is the signed JSON. It must name fields[1] as orderId and fields[5] as
		// notificationId, and fields[5] is the id that finishTransaction then confirms.
		assertTrue(fields[6].contains("\"orderId\":\"" + fields[1] + "\"") && fields[6].contains("\"notificationId\":\"" + fields[5] + "\""));

		call(store, "finishTransaction", FREObject.newObject(fields[5]));
		assertEquals(Collections.singletonList(fields[5]), MarketBillingService.getConfirmedNotifications());
		assertEquals(Collections.singletonList("storeRestore:ok|" + fields[1] + "|gold|0|" + fields[4]), call(store, "restoreTransactions"));
	}

	@Test
	public void purchaseDataFailingItsChecksGivesNoEvent() throws Exception {
		// Signed with another key than the app's: neither the purchase nor the restore is reported.
		MarketBillingService.payWith(keys());
		FREContext store = store(keys(), false);
		// The stub still broadcasts a RESULT_OK response code here, so the empty list also shows
		// that a response code alone brings no event.
		assertEquals(Collections.emptyList(), call(store, "requestPurchase", FREObject.newObject("gold")));
		assertEquals(Collections.emptyList(), call(store, "restoreTransactions"));

		// With no key, in test mode, no order passes as purchased.
		assertEquals(Collections.emptyList(), call(store(null, true), "requestPurchase", FREObject.newObject("gold")));

		// Data with a nonce that the app never sent.
		FREContext unsolicited = store(null, true);
		// The broadcast is sent without any request, so nonce 42 was never issued and the data
		// carries no signature. Only the context's own storeInit may appear.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName())
				.putExtra("inapp_signed_data", "{\"nonce\":42,\"orders\":[{\"productId\":\"gold\",\"purchaseTime\":1,\"purchaseState\":1}]}"));
		assertEquals(Collections.singletonList("storeInit:0|null"), AirHost.awaitEvents(unsolicited, 0));
	}
}
