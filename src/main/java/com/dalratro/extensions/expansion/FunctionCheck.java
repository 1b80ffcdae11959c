/*
 * Asks the ExpansionContext for its check result and hands it back to ActionScript as a boolean
 * FREObject. Any exception from the cast, the check or the wrapping is swallowed, so the caller
 * then receives null instead of false.
 */
package com.dalratro.extensions.expansion;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExpansionContext;

public class FunctionCheck implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject returnObj = null;

        try
        {
            ExpansionContext expContext = (ExpansionContext)context;
            boolean result = expContext.check();

            returnObj = FREObject.newObject(result);
        }
        catch(Exception exception)
        {
            // do nothing
        }

        // Null here means the check could not be run or wrapped, not that it failed.
        return returnObj;
    }
}
