/*
 * Checks the network functions of the context made as "net", under Robolectric. Each test sets the
 * active network in the shadowed ConnectivityManager, then reads isNetworkAvailable and
 * isNetworkConnected and joins them as "available,connected", so one assertEquals covers both
 * results. The three cases are a connected network, one that is available but disconnected, and no
 * active network at all.
 */
package com.dalratro.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetContextTest {

	private void setActiveNetwork(NetworkInfo.DetailedState state, boolean available) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null state sets no active network at all. Otherwise a Wi-Fi NetworkInfo is made whose
		// connected flag is true only for CONNECTED, so DISCONNECTED with available true yields
		// "true,false".
		shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, available, state == NetworkInfo.DetailedState.CONNECTED));
	}

	private String status(FREContext net) throws Exception {
		return AirHost.call(net, "isNetworkAvailable").getAsBool() + "," + AirHost.call(net, "isNetworkConnected").getAsBool();
	}

	@Test
	public void reportsConnectedNetwork() throws Exception {
		setActiveNetwork(NetworkInfo.DetailedState.CONNECTED, true);
		assertEquals("true,true", status(AirHost.createContext("net")));
	}

	@Test
	public void reportsAvailableButNotConnectedNetwork() throws Exception {
		setActiveNetwork(NetworkInfo.DetailedState.DISCONNECTED, true);
		assertEquals("true,false", status(AirHost.createContext("net")));
	}

	@Test
	public void reportsFalseWithNoActiveNetwork() throws Exception {
		setActiveNetwork(null, false);
		assertEquals("false,false", status(AirHost.createContext("net")));
	}
}
