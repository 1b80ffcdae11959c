/*
 * Static helpers shared by every context and function: logging tagged with the caller's simple
 * class name, and readers that turn any failure into a default the caller chooses.
 */
package com.dalratro.extensions;

import android.util.Log;

import com.adobe.fre.FREObject;

/**
 * Logging and FREObject reading shared by every context and function. Each reader gives its
 * default when the object is null or its value can't be read as the asked type.
 */
public class ExtensionUtils {

	public static void log(Class<?> source, String message) {
		Log.d(source.getSimpleName(), message);
	}

	public static void log(Class<?> source, Exception exception) {
		// String.valueOf turns a null message into the text "null", so an exception without a
		// message still logs with its stack trace.
		Log.e(source.getSimpleName(), String.valueOf(exception.getMessage()), exception);
	}

	public static String getString(FREObject obj, String defaultValue) {
		try {
			// A null obj throws inside the try, so it gives the default as well.
			return obj.getAsString();
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(FREObject obj, boolean defaultValue) {
		try {
			return obj.getAsBool();
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public static String getStringProperty(FREObject obj, String name, String defaultValue) {
		try {
			return getString(obj.getProperty(name), defaultValue);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getIntProperty(FREObject obj, String name, int defaultValue) {
		try {
			// A failing getProperty and a null property both end in the catch and give
			// defaultValue.
			return obj.getProperty(name).getAsInt();
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
}
