// Stand-in for the AIR runtime (host program, not available here): thrown when an FREObject is
// read as a type that it does not hold, after Adobe's public API.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception
{
	public FRETypeMismatchException(String message)
	{
		super(message);
	}
}
