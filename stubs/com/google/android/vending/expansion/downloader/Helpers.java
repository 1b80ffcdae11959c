// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// the names and folder of expansion files, and the texts shown for a download.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers
{
	private static final String[] STATE_TEXTS = {
		"Starting download", "Waiting for download to start", "Looking for resources to download",
		"Connecting to the download server", "Downloading resources", "Download finished",
		"Download paused because no network is available", "Download paused",
		"Download paused because wifi is disabled", "Download paused because wifi is unavailable",
		"Download paused because wifi is disabled", "Download paused because wifi is unavailable",
		"Download paused because you are roaming", "Download paused. Test a website in browser",
		"Download paused because the external storage is unavailable",
		"Download failed because you may not have purchased this app",
		"Download failed because the resources could not be found",
		"Download failed because the external storage is full", "Download cancelled",
		"Download failed" };

	/** "main.<versionCode>.<package>.obb" or "patch.<versionCode>.<package>.obb". */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The file's path in <external storage>/Android/obb/<package>. */
	public static String generateSaveFileName(Context c, String fileName)
	{
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
				+ "obb" + File.separator + c.getPackageName() + File.separator + fileName;
	}

	/** True only when the expansion file is there at exactly fileSize bytes. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists())
		{
			if (file.length() == fileSize)
				return true;
			if (deleteFileOnMismatch)
				file.delete();
		}
		return false;
	}

	/** The text of a download state (0 before the service reports one). */
	public static String getDownloaderString(int state)
	{
		return state >= 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : "Unknown download state";
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal)
	{
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f), overallTotal / (1024.0f * 1024.0f));
	}
}
