/*
 * Robolectric tests of the expansion context. obb writes zips where the context looks for them,
 * initialize passes version and size info, and each test judges the outcome by its status event,
 * the extracted files, the receipt and check(). The tests cover extracting main and patch,
 * rejecting a corrupted CRC or an entry that escapes the folder, and failing when the file has to
 * come from the downloader service.
 */
package com.dalratro.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.expansion.ExpansionDownloaderService;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionContextTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** An OBB zip in the app's OBB folder, of entries given as name, content, name, content... */
	private File obb(String kind, int version, String... entries) throws Exception {
		// The name follows kind.version.package.obb inside Android/obb/<package> on external
		// storage, for example main.3.<package>.obb.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/" + kind + "." + version + "." + app.getPackageName() + ".obb");
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// entries must have an even length; with an odd one, the last name would index past the
		// array.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return file;
	}

	private FREContext initialize(int mainVersion, long mainSize, int patchVersion, long patchSize) throws Exception {
		FREContext expansion = AirHost.createContext("expansion");
		FREObject info = FREObject.newObject("Object", null);
		info.setProperty("publicKey", FREObject.newObject("key"));
		info.setProperty("mainVersion", FREObject.newObject(mainVersion));
		// Sizes are narrowed to int to fit FREObject.newObject.
		info.setProperty("mainSize", FREObject.newObject((int) mainSize));
		info.setProperty("patchVersion", FREObject.newObject(patchVersion));
		info.setProperty("patchSize", FREObject.newObject((int) patchSize));
		AirHost.call(expansion, "initialize", info);
		return expansion;
	}

	private boolean check(FREContext expansion) throws Exception {
		return AirHost.call(expansion, "check").getAsBool();
	}

	@Test
	public void getPathIsExternalFilesFolderAndCheckFailsBeforeDownload() throws Exception {
		FREContext expansion = initialize(3, 100, 0, 0);
		// getPath is the app's external files folder with a trailing separator, even before
		// anything is downloaded.
		assertEquals(app.getExternalFilesDir(null) + File.separator, AirHost.call(expansion, "getPath").getAsString());
		assertFalse(check(expansion));
	}

	@Test
	public void downloadExtractsMainAndPatchAndWritesReceipt() throws Exception {
		File main = obb("main", 3, "a/one.txt", "first", "two.txt", "second");
		File patch = obb("patch", 4, "three.txt", "third");
		// The sizes match the files just written, which this test needs for the download to
		// complete from the local files.
		FREContext expansion = initialize(3, main.length(), 4, patch.length());
		AirHost.call(expansion, "download");
		// download shows a dialog while it works; the result comes later as a status event.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		assertEquals(Collections.singletonList("expansionDownload:complete"), AirHost.awaitEvents(expansion, 1));
		String path = AirHost.call(expansion, "getPath").getAsString();
		// Nested entry paths such as a/one.txt are recreated as folders under getPath.
		assertEquals("first", new String(Files.readAllBytes(new File(path, "a/one.txt").toPath()), "UTF-8"));
		assertTrue(new File(path, "three.txt").exists());
		// The receipt reads mainVersion-mainSize-patchVersion-patchSize, here 3-<main
		// length>-4-<patch length>.
		assertEquals(3 + "-" + main.length() + "-" + 4 + "-" + patch.length(), new String(Files.readAllBytes(new File(path, "receipt").toPath()), "UTF-8"));
		assertTrue(check(expansion));
		// A context told of no patch no longer matches the receipt, so check fails.
		assertFalse(check(initialize(3, main.length(), 0, 0)));
	}

	@Test
	public void crcMismatchOrEntryOutsidePathFailsWithoutReceipt() throws Exception {
		File main = obb("main", 3, "one.txt", "first");
		byte[] zip = Files.readAllBytes(main.toPath());
		for (int i = 0; i + 16 < zip.length; i++) {
			// The central directory's CRC of the entry, 16 bytes after its header's signature.
			if (zip[i] == 0x50 && zip[i + 1] == 0x4b && zip[i + 2] == 1 && zip[i + 3] == 2) {
				// Flipping the lowest bit of that CRC makes the stored value disagree with the
				// entry's data.
				zip[i + 16] ^= 1;
			}
		}
		Files.write(main.toPath(), zip);
		// An entry named ../evil.txt would land one folder above the target if it were extracted
		// as named.
		File evil = obb("main", 5, "../evil.txt", "outside");

		for (File file : Arrays.asList(main, evil)) {
			// The corrupted file is version 3 and the escaping one version 5, each passed with its
			// own length.
			FREContext expansion = initialize(file == main ? 3 : 5, file.length(), 0, 0);
			AirHost.call(expansion, "download");
			assertEquals(Collections.singletonList("expansionDownload:failed"), AirHost.awaitEvents(expansion, 1));
			assertFalse(check(expansion));
		}
		// Shows that the escaping entry was never written next to the external files folder.
		assertFalse(new File(app.getExternalFilesDir(null).getParentFile(), "evil.txt").exists());
	}

	@Test
	public void downloadWithMissingObbFailsOnRefusedLicenceOrFullStorage() throws Exception {
		// No OBB exists for version 7, so download has to go through ExpansionDownloaderService.
		Intent bind = new Intent(app, ExpansionDownloaderService.class);
		AirHost.createService(ExpansionDownloaderService.class, bind);
		FREContext expansion = initialize(7, 1000, 0, 0);
		AirHost.call(expansion, "download");
		// The context starts the service by class name before it binds.
		assertEquals(ExpansionDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		assertEquals(Collections.singletonList("expansionDownload:failed"), AirHost.awaitEvents(expansion, 1));
		// Once the failure is reported, the context unbinds its one connection and dismisses the
		// dialog.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(check(expansion));

		// A downloader service that finds the storage card full (state 17).
		Messenger full = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only the client-update request gets an answer, and the reply goes to the
				// Messenger that the client sent in PARAM_MESSENGER.
				if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
					Message state = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
					state.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, 17);
					try {
						((Messenger) msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER)).send(state);
					} catch (RemoteException e) {
						// A failed send fails the test at once instead of leaving awaitEvents to
						// time out.
						throw new AssertionError(e);
					}
				}
			}
		});
		// Re-registers the bind intent so the next bind reaches this Messenger's binder instead of
		// the real service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ExpansionDownloaderService.class), full.getBinder());
		expansion = initialize(7, 1000, 0, 0);
		AirHost.call(expansion, "download");
		assertEquals(Collections.singletonList("expansionDownload:failed"), AirHost.awaitEvents(expansion, 1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
