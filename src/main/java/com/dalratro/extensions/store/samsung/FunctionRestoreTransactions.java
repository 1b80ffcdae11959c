/*
 * Forwards an ActionScript call to SamsungStoreContext.restoreTransactions(), ignoring every
 * argument, and always returns null.
 */
package com.dalratro.extensions.store.samsung;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.SamsungStoreContext;

public class FunctionRestoreTransactions implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {

        SamsungStoreContext storeContext = (SamsungStoreContext)context;
        storeContext.restoreTransactions();

        return null;
    }
}
