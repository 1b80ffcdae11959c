// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// the client's side of the downloader service, with only the members the project calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final String PARAM_NEW_STATE = "newState";
	/** Overall total, overall progress and time remaining, in that order. */
	public static final String PARAM_PROGRESS = "progress";
	public static final String PARAM_SPEED = "speed";
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * Starts the downloader service, which reports back to the pending intent's activity, and
	 * returns the step still needed: the licence check, which tells the service what to download.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException
	{
		// This stub always starts the service and returns LVL_CHECK_REQUIRED. The library's
		// version first checks its download records and returns NO_DOWNLOAD_REQUIRED when the
		// expansion files are already in place.
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	/** Binds to the service on connect and turns its messages into calls on the client. */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					Bundle data = msg.getData();
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					{
						client.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
					}
					else if (msg.what == MSG_ONDOWNLOADPROGRESS)
					{
						long[] progress = data.getLongArray(PARAM_PROGRESS);
						client.onDownloadProgress(new DownloadProgressInfo(progress[0], progress[1], progress[2], data.getFloat(PARAM_SPEED)));
					}
				}
			});

			private final ServiceConnection connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			public Messenger getMessenger()
			{
				return messenger;
			}

			public void connect(Context c)
			{
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c)
			{
				c.unbindService(connection);
			}
		};
	}
}
