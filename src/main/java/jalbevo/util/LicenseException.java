package jalbevo.util;

/**
 * Thrown when a license key cannot be read: wrong shape, bad encoding or a missing field.
 */
public class LicenseException extends Exception
{
	/**
	 * The message names the field or check that failed and is meant for display as is.
	 */
	public LicenseException(String msg)
	{
		super(msg);
	}
}
