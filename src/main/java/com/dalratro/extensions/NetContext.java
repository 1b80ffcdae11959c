/*
 * Context that exposes network status to ActionScript through two functions; it holds no state of
 * its own.
 */
package com.dalratro.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dalratro.extensions.net.FunctionIsNetworkAvailable;
import com.dalratro.extensions.net.FunctionIsNetworkConnected;

import java.util.HashMap;
import java.util.Map;

/**
 * Network status, read from ConnectivityManager by its functions.
 */
public class NetContext extends FREContext {

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map on every call, keyed by the names ActionScript calls the functions by.
		Map<String, FREFunction> func = new HashMap<String, FREFunction>();
		func.put("isNetworkAvailable", new FunctionIsNetworkAvailable());
		func.put("isNetworkConnected", new FunctionIsNetworkConnected());
		return func;
	}
}
