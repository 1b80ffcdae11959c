/*
 * Passes a group ID and a test-mode flag to SamsungStoreContext.initialize(), returning nothing.
 */
package com.dalratro.extensions.store.samsung;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExtensionUtils;
import com.dalratro.extensions.SamsungStoreContext;

public class FunctionInitialize implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {

        // Index 0 is not read and the arguments start at index 1, so fewer than three arguments
        // throw an uncaught exception.
        String groupID = ExtensionUtils.getString(args[1], null);
        boolean testMode = ExtensionUtils.getBoolean(args[2], false);

        SamsungStoreContext storeContext = (SamsungStoreContext)context;
        storeContext.initialize(groupID, testMode);

        return null;
    }
}
