/*
 * One Robolectric test that drives every context end to end and prints what it gets instead of
 * asserting: network status, an expansion file already on the device and one that has to be
 * downloaded, billing against MarketBillingService, and a second store context. Event waits pass
 * running totals per context.
 */
package com.dalratro.extensions;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.vending.billing.MarketBillingService;
import com.dalratro.extensions.expansion.ExpansionDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host example: does the AIR runtime's part (an Activity, Extension, each context and its
 * functions called by name) and prints what each call returns and the status events dispatched.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	private static void printEvents(String contextType, FREContext context, int count) throws Exception {
		// awaitEvents returns every event so far, so each print lists the context's whole history.
		for (String event : AirHost.awaitEvents(context, count)) {
			System.out.println(contextType + " event " + event);
		}
	}

	/**
	 * Only main-file info is set; no patch properties are passed.
	 */
	private static FREObject expansionInfo(int mainVersion, long mainSize) throws Exception {
		FREObject info = FREObject.newObject("Object", null);
		info.setProperty("publicKey", FREObject.newObject("example-key"));
		info.setProperty("mainVersion", FREObject.newObject(mainVersion));
		info.setProperty("mainSize", FREObject.newObject((int) mainSize));
		return info;
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		FREContext net = AirHost.createContext("net");
		print("net.isNetworkAvailable()", AirHost.call(net, "isNetworkAvailable").getAsBool());
		print("net.isNetworkConnected()", AirHost.call(net, "isNetworkConnected").getAsBool());

		// Google Play places the main expansion file, version 3, in the app's OBB folder.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main.3." + app.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		zip.putNextEntry(new ZipEntry("levels/alphabet.txt"));
		zip.write("ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes("UTF-8"));
		zip.close();

		FREContext expansion = AirHost.createContext("expansion");
		// The size passed is the OBB's real length, as in ExpansionContextTest.
		AirHost.call(expansion, "initialize", expansionInfo(3, obb.length()));
		print("expansion.getPath()", AirHost.call(expansion, "getPath").getAsString());
		// check is printed before and after download, so the output shows what the download
		// changed.
		print("expansion.check()", AirHost.call(expansion, "check").getAsBool());
		AirHost.call(expansion, "download");
		printEvents("expansion", expansion, 1);
		print("expansion.check()", AirHost.call(expansion, "check").getAsBool());

		// Version 4 is not on the device: the downloader service starts and checks the licence.
		AirHost.createService(ExpansionDownloaderService.class, new Intent(app, ExpansionDownloaderService.class));
		// A fresh context, so that the first one's events don't count toward this wait.
		FREContext missing = AirHost.createContext("expansion");
		AirHost.call(missing, "initialize", expansionInfo(4, 1000));
		AirHost.call(missing, "download");
		printEvents("expansion (version 4)", missing, 1);

		// Binds MarketBillingService to the same action and package that BillingService uses, so
		// billing requests reach it.
		AirHost.createService(MarketBillingService.class, new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"));
		// A new RSA public key on each run, X.509-encoded in Base64 without line breaks, which is
		// the form Security.verify decodes.
		String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		FREContext store = AirHost.createContext("store");
		// Called before initialize, so the output shows how the store context treats an early
		// request.
		AirHost.call(store, "restoreTransactions");
		AirHost.call(store, "initialize", null, FREObject.newObject(publicKey), FREObject.newObject(false));
		// Waits until two store events in all have been dispatched, and only then buys.
		AirHost.awaitEvents(store, 2);
		AirHost.call(store, "requestPurchase", FREObject.newObject("gold"));
		AirHost.awaitEvents(store, 3);
		AirHost.call(store, "restoreTransactions");
		// Prints all four store events dispatched so far.
		printEvents("store", store, 4);
		// The notification ID goes to finishTransaction, and the last line prints the IDs that the
		// service recorded as confirmed.
		AirHost.call(store, "finishTransaction", FREObject.newObject("notification-1"));
		AirHost.awaitEvents(store, 5);
		System.out.println("Google Play confirmed " + MarketBillingService.getConfirmedNotifications());

		FREContext samsung = AirHost.createContext("samsung");
		// Requests a purchase before initialize and again after it; the printed events show how
		// each was handled.
		AirHost.call(samsung, "requestPurchase", FREObject.newObject("gold"));
		AirHost.call(samsung, "initialize", null, FREObject.newObject("100000000001"), FREObject.newObject(true));
		AirHost.call(samsung, "requestPurchase", FREObject.newObject("gold"));
		AirHost.call(samsung, "restoreTransactions");
		// Waits for four events in all from this context.
		printEvents("samsung", samsung, 4);
	}
}
