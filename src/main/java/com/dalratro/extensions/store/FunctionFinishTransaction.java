/*
 * ActionScript function that passes one notification ID to StoreContext.finishTransaction and
 * returns nothing.
 */
package com.dalratro.extensions.store;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExtensionUtils;
import com.dalratro.extensions.StoreContext;

public class FunctionFinishTransaction implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        // The notification ID is the first argument, with null as the default passed.
        String notificationId = ExtensionUtils.getString(args[0], null);

        // The cast limits this function to a StoreContext or a subclass of it, and args must hold
        // at least one element.
        StoreContext storeContext = (StoreContext)context;
        storeContext.finishTransaction(notificationId);

        return null;
    }
}
