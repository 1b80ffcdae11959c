/*
 * Reads the key, version and size fields from the first argument's object and passes them to
 * ExpansionContext.initalize(), returning nothing. No exception is caught, so an empty args array
 * or a non-ExpansionContext context fails the call.
 */
package com.dalratro.extensions.expansion;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dalratro.extensions.ExpansionContext;
import com.dalratro.extensions.ExtensionUtils;

public class FunctionInitialize implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject expansionInfo = args[0];
        // A missing field falls back to the default given here, so an absent key becomes "" and
        // each absent number becomes 0.
        String key = ExtensionUtils.getStringProperty(expansionInfo, "publicKey", "");
        int mainVersion = ExtensionUtils.getIntProperty(expansionInfo, "mainVersion", 0);
        int mainSize = ExtensionUtils.getIntProperty(expansionInfo, "mainSize", 0);
        int patchVersion = ExtensionUtils.getIntProperty(expansionInfo, "patchVersion", 0);
        int patchSize = ExtensionUtils.getIntProperty(expansionInfo, "patchSize", 0);

        ExpansionContext expContext = (ExpansionContext)context;
        // The order here is size before version, the reverse of the order the fields are read in
        // above, so keep it when editing.
        expContext.initalize(key, mainSize, mainVersion, patchSize, patchVersion);

        return null;
    }
}
