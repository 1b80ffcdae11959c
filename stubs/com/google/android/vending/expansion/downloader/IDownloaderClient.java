// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// what the downloader service reports to its client, with only the members the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
