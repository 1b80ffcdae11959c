// Stand-in for the AIR runtime (host program, not available here): an ActionScript value, after
// Adobe's public API. It holds a Boolean, an int, a String, or the named properties of an Object.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject
{
	private final Object value;
	private final Map<String, FREObject> properties;

	private FREObject(Object value, Map<String, FREObject> properties)
	{
		this.value = value;
		this.properties = properties;
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value, null);
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value, null);
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value, null);
	}

	/** A new instance of an ActionScript class; only "Object", which takes no arguments, is known. */
	public static FREObject newObject(String className, FREObject[] constructorArgs) throws FRETypeMismatchException
	{
		// This stub builds only a plain Object, throws for any other name and ignores the
		// arguments. The AIR runtime's newObject constructs any ActionScript class by name,
		// passing the constructor arguments.
		if (!"Object".equals(className))
		{
			throw new FRETypeMismatchException("Unknown class: " + className);
		}
		return new FREObject(null, new HashMap<String, FREObject>());
	}

	/** The named property, or null (ActionScript's undefined) when it is not set. */
	public FREObject getProperty(String propertyName) throws FRETypeMismatchException
	{
		return objectProperties().get(propertyName);
	}

	public void setProperty(String propertyName, FREObject propertyValue) throws FRETypeMismatchException
	{
		objectProperties().put(propertyName, propertyValue);
	}

	public String getAsString() throws FRETypeMismatchException
	{
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException
	{
		return as(Integer.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException
	{
		return as(Boolean.class);
	}

	private Map<String, FREObject> objectProperties() throws FRETypeMismatchException
	{
		if (properties == null)
		{
			throw new FRETypeMismatchException("Not an Object: " + value);
		}
		return properties;
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException
	{
		if (!type.isInstance(value))
		{
			throw new FRETypeMismatchException("Not a " + type.getSimpleName() + ": " + value);
		}
		return type.cast(value);
	}
}
