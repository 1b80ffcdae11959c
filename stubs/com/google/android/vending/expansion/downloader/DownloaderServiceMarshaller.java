// Replacement for Google's APK expansion Downloader library (not served by any registry here):
// sends a client's requests to the downloader service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 2;
	public static final String PARAM_MESSENGER = "EMH";

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
	{
		return new IDownloaderService()
		{
			public void requestAbortDownload()
			{
				send(MSG_REQUEST_ABORT_DOWNLOAD, new Bundle());
			}

			public void onClientUpdated(Messenger clientMessenger)
			{
				Bundle params = new Bundle();
				params.putParcelable(PARAM_MESSENGER, clientMessenger);
				send(MSG_REQUEST_CLIENT_UPDATE, params);
			}

			private void send(int what, Bundle params)
			{
				Message msg = Message.obtain(null, what);
				msg.setData(params);
				try
				{
					serviceMessenger.send(msg);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}
}
