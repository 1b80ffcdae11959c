// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// the downloader service. Before it downloads anything it checks the app's licence with Google
// Play, whose licence server can't be had here: its stand-in (isLicensed) always refuses, so a
// client is told STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloaderService extends Service
{
	public static final int STATE_FAILED_UNLICENSED = 15;

	private Messenger clientMessenger;

	private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD)
			{
				clientMessenger = null;
				stopSelf();
			}
			else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
			{
				clientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
				if (!isLicensed(getPublicKey()))
				{
					reportState(STATE_FAILED_UNLICENSED);
				}
			}
		}
	});

	/** The app's Base64 RSA public key, with which Google Play signs the licence response. */
	public abstract String getPublicKey();

	@Override
	public IBinder onBind(Intent intent)
	{
		return serviceMessenger.getBinder();
	}

	/** Stand-in for Google Play's licence server: it refuses every app. */
	private boolean isLicensed(String publicKey)
	{
		return false;
	}

	private void reportState(int state)
	{
		Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		Bundle params = new Bundle();
		params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
		msg.setData(params);
		try
		{
			clientMessenger.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
