/*
 * Entry point the AIR runtime calls: it logs its lifecycle calls and maps the context type that
 * ActionScript asks for to a new context object, with a fresh instance on every call.
 */
package com.dalratro.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer, which the AIR runtime loads. Each context type answers one part of
 * the ActionScript side.
 */
public class Extension implements FREExtension {

	@Override
	public void initialize() {
		ExtensionUtils.log(getClass(), "initialize");
	}

	@Override
	public FREContext createContext(String contextType) {
		ExtensionUtils.log(getClass(), "createContext(): " + contextType);
		if ("expansion".equals(contextType)) {
			return new ExpansionContext();
		}
		if ("store".equals(contextType)) {
			return new StoreContext();
		}
		if ("samsung".equals(contextType)) {
			return new SamsungStoreContext();
		}
		if ("net".equals(contextType)) {
			return new NetContext();
		}
		// Any other type, null included, gives null; the literal comes first in each comparison,
		// so a null type never throws.
		return null;
	}

	@Override
	public void dispose() {
		ExtensionUtils.log(getClass(), "dispose");
	}
}
