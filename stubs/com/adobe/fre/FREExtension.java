// Stand-in for the AIR runtime (host program, not available here): the interface that the
// runtime loads as the extension's initializer, after Adobe's public API.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
