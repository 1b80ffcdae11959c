/*
 * Forwards an ActionScript call to ExpansionContext.download() and always returns null.
 */
package com.dalratro.extensions.expansion;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExpansionContext;

public class FunctionDownload implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        // Nothing catches this cast, so a context of another type fails the call with
        // ClassCastException.
        ExpansionContext expContext = (ExpansionContext)context;
        expContext.download();

        return null;
    }
}
