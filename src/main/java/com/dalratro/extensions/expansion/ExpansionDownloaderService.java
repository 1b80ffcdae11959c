/*
 * Downloader service whose only addition is the licence key, which it reads from a static field
 * that other code fills in.
 */
package com.dalratro.extensions.expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion files that Google Play holds for the app, once the licence check that
 * the key serves passes.
 */
public class ExpansionDownloaderService extends DownloaderService
{
	/** Set by ExpansionContext.initalize from the key that ActionScript passes. */
	public static String BASE64_PUBLIC_KEY;

	@Override
	public String getPublicKey()
	{
		// Null until that field has been assigned.
		return BASE64_PUBLIC_KEY;
	}
}
