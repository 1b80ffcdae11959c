// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// the progress of a download or extraction.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public final long mOverallTotal;
	public final long mOverallProgress;
	public final long mTimeRemaining;
	public final float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
