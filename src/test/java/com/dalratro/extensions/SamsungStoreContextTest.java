/*
 * Drives the context made as "samsung" through initialize, requestPurchase and
 * restoreTransactions, and compares the status events it gathers, each read as "level:code".
 * Whether the item "gold" counts as paid is set with Plasma.setItemPaid, a static switch. The
 * @After step turns it off again so that one test does not leak into the next.
 */
package com.dalratro.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.samsungapps.plasma.Plasma;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungStoreContextTest {

	@After
	public void unpay() {
		Plasma.setItemPaid("gold", false);
	}

	private static FREContext samsung(boolean initialize) throws Exception {
		FREContext samsung = AirHost.createContext("samsung");
		if (initialize) {
			AirHost.call(samsung, "initialize", null, FREObject.newObject("100000000001"), FREObject.newObject(true));
		}
		return samsung;
	}

	private static List<String> events(FREContext samsung, String... calls) throws Exception {
		for (String call : calls) {
			// Only requestPurchase gets an argument, the item id "gold"; every other call gets a
			// single null argument.
			AirHost.call(samsung, call, call.equals("requestPurchase") ? FREObject.newObject("gold") : null);
		}
		return AirHost.awaitEvents(samsung, 0);
	}

	@Test
	public void unpaidPurchaseIsCancelledAndRestoreFindsNone() throws Exception {
		assertEquals(Arrays.asList("storeInit:0|null", "storeTransaction:ok|null|gold|1|0|null|null|null", "storeRestore:ok"),
				events(samsung(true), "requestPurchase", "restoreTransactions"));
	}

	@Test
	public void requestsFailBeforeInitializeOrWithoutItemId() throws Exception {
		assertEquals(Arrays.asList("storeTransaction:err|null|gold|-1", "storeRestore:err|null"),
				events(samsung(false), "requestPurchase", "restoreTransactions"));
		FREContext samsung = samsung(true);
		// The cast passes null as one argument, a missing item id, rather than as a null argument
		// list.
		AirHost.call(samsung, "requestPurchase", (FREObject) null);
		// The list holds every event this context dispatched, so the storeInit from initialize
		// comes first.
		assertEquals(Arrays.asList("storeInit:0|null", "storeTransaction:err|null|null|-1"), AirHost.awaitEvents(samsung, 0));
	}

	@Test
	public void paidPurchaseIsReportedAndRestored() throws Exception {
		Plasma.setItemPaid("gold", true);
		List<String> events = events(samsung(true), "requestPurchase", "restoreTransactions");
		// Fields by index: 0 is the outcome, 2 the item, 3 the code, 5 null, 6 nonempty and 7 a
		// param1..purchaseID query. Fields 1 and 4 are checked only through the restore event,
		// which must repeat them.
		String[] fields = events.get(1).split("\\|");
		assertEquals(Arrays.asList("storeTransaction:ok", "gold", "0", "null"), Arrays.asList(fields[0], fields[2], fields[3], fields[5]));
		assertTrue(fields[6].length() > 0 && fields[7].matches("param1=.+&param2=.+&param3=.+&purchaseID=.+"));
		assertEquals("storeRestore:ok|" + fields[1] + "|gold|0|" + fields[4], events.get(2));
	}
}
