/*
 * Function that starts a restore of past purchases through StoreContext.restoreTransactions; it
 * ignores any arguments passed.
 */
package com.dalratro.extensions.store;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.StoreContext;

public class FunctionRestoreTransactions implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {

        // Reads no arguments; the cast requires a StoreContext, and this always returns
        // null.
        StoreContext storeContext = (StoreContext)context;
        storeContext.restoreTransactions();

        return null;
    }
}
