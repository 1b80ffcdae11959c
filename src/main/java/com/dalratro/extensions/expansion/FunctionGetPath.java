/*
 * Asks the ExpansionContext for its path and hands it to ActionScript as a String FREObject. Any
 * exception from the cast, getPath() or the wrapping is swallowed, leaving the returned value
 * null.
 */
package com.dalratro.extensions.expansion;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExpansionContext;

public class FunctionGetPath implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject returnObj = null;

        try
        {
            ExpansionContext expContext = (ExpansionContext)context;
            String path = expContext.getPath();

            returnObj = FREObject.newObject(path);
        }
        catch(Exception exception)
        {
            // do nothing
        }

        // The caller gets null both when wrapping fails and, possibly, when getPath() itself
        // yields null.
        return returnObj;
    }
}
