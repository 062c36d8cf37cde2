/*
 * Parses licence keys of semicolon-separated name=value fields with TideLK. A key missing the
 * signature or a flag, or with a badly formed value, makes the constructor throw LicenseException.
 * A well-formed key whose signature does not verify still parses and reports its features, session
 * limit and expiry, but isKeyValid is false. The demo key has no features, one session and no
 * expiry, and is not valid either.
 */
package jalbevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class TideLKTest
{
	/**
	 * Shared body of the keys, with persistence and swizzling on, remoteproxy and multiuser off
	 * and five sessions; tests append expires and signature.
	 */
	private static final String FIELDS = "persistence=yes;remoteproxy=no;swizzling=yes;multiuser=no;sessions=5";
	/**
	 * Well-formed base64 that does not verify against these fields.
	 */
	private static final String SIGNATURE = ";signature=c2lnbmVkIGJ5IG5vYm9keQ==";

	@Test
	public void keysOfTheWrongShapeAreRefused()
	{
		String[] bad = {
			"junk",
			FIELDS + ";expires=20991231",                         // no signature
			FIELDS + ";expires=20991231;signature=not*base64",
			FIELDS + ";expires=2099-12-31" + SIGNATURE,
			"persistence=yes;sessions=5;expires=20991231" + SIGNATURE, // missing flags
			FIELDS.replaceFirst("yes", "maybe") + ";expires=20991231" + SIGNATURE,
			FIELDS.replaceFirst("5", "five") + ";expires=20991231" + SIGNATURE,
		};
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				new TideLK(bad[i]);
				// AssertionError is not caught by the LicenseException handler, so an accepted key
				// fails the test.
				throw new AssertionError("accepted " + bad[i]);
			}
			catch (LicenseException expected)
			{
			}
		}
	}

	@Test
	public void aWellFormedKeyWhoseSignatureDoesNotVerifyIsInvalid() throws Exception
	{
		TideLK key = new TideLK(FIELDS + ";expires=20991231" + SIGNATURE);
		assertFalse(key.isKeyValid());
		assertFalse(key.isKeyExpired());
		assertTrue(key.hasPersistence());
		assertFalse(key.hasRemoteProxy());
		assertTrue(key.hasSwizzling());
		assertFalse(key.hasMultiuserFeatures());
		assertEquals(5, key.getSessionLimit());
	}

	@Test
	public void aPastExpiryDateIsExpired() throws Exception
	{
		// An expiry date in the past makes the key expired even though its signature does not
		// verify.
		assertTrue(new TideLK(FIELDS + ";expires=20030225" + SIGNATURE).isKeyExpired());
	}

	@Test
	public void demoKeyHasNoFeatureOneSessionAndNoExpiry()
	{
		TideLK demo = TideLK.getDemoKey();
		assertFalse(demo.hasPersistence() || demo.hasRemoteProxy() || demo.hasSwizzling() || demo.hasMultiuserFeatures());
		assertEquals(1, demo.getSessionLimit());
		assertFalse(demo.isKeyExpired());
		assertFalse(demo.isKeyValid());
		StringWriter text = new StringWriter();
		demo.describeKey(new PrintWriter(text));
		assertTrue(text.toString().contains("features: none"));
		assertTrue(text.toString().contains("expires: never"));
	}
}
