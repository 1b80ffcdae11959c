// Stand-in for the AIR runtime (host program, not available here): the context base class, after
// Adobe's public API. The host hands the context its Activity, and every status event dispatched
// is kept in order as "level:code" for the host to read.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext
{
	private Activity activity;
	private final List<String> statusEvents = new ArrayList<String>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	/** Host side: the Activity that the AIR application runs in. */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Here this only appends "level:code" to a list; AIR's FREContext sends a StatusEvent to the
	 * ActionScript ExtensionContext instead.
	 */
	public void dispatchStatusEventAsync(String code, String level)
	{
		synchronized (statusEvents)
		{
			statusEvents.add(level + ":" + code);
		}
	}

	/** Host side: the status events dispatched so far, oldest first. */
	public List<String> getStatusEvents()
	{
		synchronized (statusEvents)
		{
			return new ArrayList<String>(statusEvents);
		}
	}
}
