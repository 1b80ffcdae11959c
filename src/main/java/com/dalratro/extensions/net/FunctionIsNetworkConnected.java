/*
 * Reports whether Android's currently active network is connected, as a boolean FREObject. A
 * missing active network gives false, and a failure while wrapping gives null. This file differs
 * from the availability check only in calling isConnected() instead of isAvailable().
 */
package com.dalratro.extensions.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class FunctionIsNetworkConnected implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when the device has no active default network.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        FREObject returnObj = null;

        try
        {
            // Treating a null network as false keeps isConnected() from being called on null.
            if (netInfo == null)
            {
                returnObj = FREObject.newObject(false);
            }
            else
            {
                returnObj = FREObject.newObject(netInfo.isConnected());
            }
        }
        catch(Exception exception)
        {
            // do nothing
        }

        return returnObj;
    }
}
