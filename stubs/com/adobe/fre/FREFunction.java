// Stand-in for the AIR runtime (host program, not available here): a function that the runtime
// calls by name for ActionScript, after Adobe's public API.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
