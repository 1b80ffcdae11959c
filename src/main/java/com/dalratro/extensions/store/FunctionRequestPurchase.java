/*
 * Function that reads a product ID from its first argument, asks StoreContext to buy it and
 * returns null to ActionScript.
 */
package com.dalratro.extensions.store;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExtensionUtils;
import com.dalratro.extensions.StoreContext;

public class FunctionRequestPurchase implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        // The product ID is the first argument, with null as the default passed.
        String product = ExtensionUtils.getString(args[0], null);

        // A null product ID, from a null or unreadable argument, is passed on unchanged.
        StoreContext storeContext = (StoreContext)context;
        storeContext.requestPurchase(product);

        return null;
    }
}
