// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// the requests a client sends to the downloader service, with only the members the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	void requestAbortDownload();

	void onClientUpdated(Messenger clientMessenger);
}
