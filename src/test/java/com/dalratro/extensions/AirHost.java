/*
 * Static helpers for the tests and HostExample: createContext and call drive Extension and its
 * functions, createService links a bind intent to a service, and awaitEvents pumps Robolectric's
 * main looper so posted callbacks run.
 */
package com.dalratro.extensions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Does the AIR runtime's part for the example and the tests: loads Extension, creates a context
 * in an Activity, calls its functions by name and runs the main thread until events arrive.
 */
public class AirHost {

	public static FREContext createContext(String contextType) {
		// setup takes the Activity through create, start and resume before the context is given
		// it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Extension extension = new Extension();
		extension.initialize();
		FREContext context = extension.createContext(contextType);
		context.setActivity(activity);
		return context;
	}

	public static FREObject call(FREContext context, String function, FREObject... args) {
		// The function has to be registered under that name; a call with no extra arguments passes
		// an empty array.
		return context.getFunctions().get(function).call(context, args);
	}

	/** Does Android's part for a service: creates it and hands its binder to whoever binds with bindIntent. */
	public static <T extends Service> T createService(Class<T> serviceClass, Intent bindIntent) {
		T service = Robolectric.buildService(serviceClass, bindIntent).create().get();
		Application app = RuntimeEnvironment.getApplication();
		// From here on, a bindService with an equal intent connects to this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, serviceClass), service.onBind(bindIntent));
		return service;
	}

	/** Runs the main thread until the context has dispatched count events in all, or 5 s pass. */
	public static List<String> awaitEvents(FREContext context, int count) throws InterruptedException {
		// Up to 500 rounds of idle plus a 10 ms sleep. count is the total since the context was
		// created, so successive calls pass growing counts.
		for (int i = 0; i < 500 && context.getStatusEvents().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs anything posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
		return context.getStatusEvents();
	}
}
