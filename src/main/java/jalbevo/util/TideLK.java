/*
 * Parses a signed license key string into feature flags, a session limit and an expiry, and checks
 * it. The constructor splits off the Base64 signature, tokenises the signed text into name/value
 * pairs and requires every field. isKeyValid verifies the signature against the embedded RSA
 * public key, and isKeyExpired compares today's date with the expiry as text. Parsing and
 * verifying are separate steps, so a key that parses can still fail isKeyValid.
 */
package jalbevo.util;

import java.io.PrintWriter;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A license key. The key is plain text of semicolon separated fields, e.g.
 * <pre>persistence=yes;remoteproxy=no;swizzling=no;multiuser=no;sessions=5;expires=20041231;signature=...</pre>
 * The signature is SHA256withRSA over the text before ";signature=" and is checked against the
 * public key held here.
 */
public class TideLK
{
	/**
	 * Base64 of an X.509-encoded RSA public key, decoded again on each isKeyValid call.
	 */
	private static final String PUBLIC_KEY =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0EF/UbzQk/q3H1c9fTox" +
		"/VZrEpiQnqPvPY5b38RUXihcbGPYK9UyhE1GaOYuPySLpDNvOvrleIjc69mV3B2U" +
		"dPYfbfB7eoi73/dBegldBnViOZid8LrO9alyjrdo5g5Znm72P78QImGrMdDgV1MJ" +
		"HK8C/pVO6yyj78zaB4mrPssHakLQlkdvpFZE5Jx7qL/CLBIDM6Cirxpum78Nek2N" +
		"3ILMhVIIxV2c6l2lbNvamDSLoliUTW1Zes+/KRK31gu0zBBjH+NMN26hS27TOi58" +
		"970yTXMi84aVjCZVm71acKMUz0Q+Prp0knMPGhjQ4moE8CcdHfXecBxHF2yECegz" +
		"ewIDAQAB";
	private static final String SIGNATURE_FIELD = ";signature=";

	private boolean persistence;
	private boolean remoteProxy;
	private boolean swizzling;
	private boolean multiuser;
	private int sessionLimit;
	private String expires;  // yyyymmdd, null for no expiry
	/**
	 * The exact text before ";signature=", spacing included, which is the input the signature must
	 * cover.
	 */
	private String signedText;
	private byte[] signature;

	/**
	 * Used only by getDemoKey: the flags stay false, the session limit stays 0, and signature and
	 * expires stay null.
	 */
	private TideLK()
	{
	}

	public TideLK(String code) throws LicenseException
	{
		// Only the first occurrence counts and everything after it is the signature, so the
		// signature field must come last; "a=b;signature=XYZ" gives signed text "a=b".
		int sig = code.indexOf(SIGNATURE_FIELD);
		if (sig < 0)
			throw new LicenseException("License key has no signature");
		signedText = code.substring(0, sig);
		try
		{
			// trim lets trailing whitespace or a newline through; the basic Base64 decoder throws
			// IllegalArgumentException on any other character outside its alphabet.
			signature = Base64.getDecoder().decode(code.substring(sig + SIGNATURE_FIELD.length()).trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new LicenseException("License key signature is not Base64");
		}

		HashMap fields = new HashMap();
		// StringTokenizer skips empty tokens, so ";;" or a trailing ";" adds no field.
		StringTokenizer st = new StringTokenizer(signedText, ";");
		while (st.hasMoreTokens())
		{
			String field = st.nextToken();
			int eq = field.indexOf('=');
			// eq < 1 rejects a field with no '=' and one with an empty name such as "=x"; a value
			// may itself hold '=', since only the first '=' splits.
			if (eq < 1)
				throw new LicenseException("Malformed license field '" + field + "'");
			// Names and values are trimmed, so " sessions = 5 " maps sessions to "5"; a repeated
			// name keeps its last value.
			fields.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
		}
		persistence = getFlag(fields, "persistence");
		remoteProxy = getFlag(fields, "remoteproxy");
		swizzling = getFlag(fields, "swizzling");
		multiuser = getFlag(fields, "multiuser");
		expires = getField(fields, "expires");
		// Requires exactly eight digits but does not check the calendar, so "20041399" is
		// accepted.
		if (!expires.matches("\\d{8}"))
			throw new LicenseException("License expiry is not yyyymmdd");
		try
		{
			// parseInt also accepts a negative value such as "-1".
			sessionLimit = Integer.parseInt(getField(fields, "sessions"));
		}
		catch (NumberFormatException e)
		{
			throw new LicenseException("License session limit is not a number");
		}
	}

	private static String getField(HashMap fields, String name) throws LicenseException
	{
		String value = (String)fields.get(name);
		if (value == null)
			throw new LicenseException("License key has no '" + name + "' field");
		return value;
	}

	private static boolean getFlag(HashMap fields, String name) throws LicenseException
	{
		String value = getField(fields, name);
		// Only lower-case "yes" and "no" are accepted; "Yes" throws.
		if (!"yes".equals(value) && !"no".equals(value))
			throw new LicenseException("License field '" + name + "' must be yes or no");
		return "yes".equals(value);
	}

	/**
	 * The demo key: none of the features, one session, no expiry.
	 */
	public static TideLK getDemoKey()
	{
		// A null signature makes isKeyValid false, and a null expires makes isKeyExpired false.
		TideLK demo = new TideLK();
		demo.sessionLimit = 1;
		return demo;
	}

	public boolean isKeyValid()
	{
		if (signature == null)
			return false;
		try
		{
			// Any failure in decoding the key, looking up the algorithms or verifying yields false
			// instead of an exception.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			// The signer must have signed these same UTF-8 bytes.
			verifier.update(signedText.getBytes("UTF-8"));
			return verifier.verify(signature);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isKeyExpired()
	{
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Eight-digit dates compare as text in date order: "20050101" is after "20041231", so the
		// key is expired. On the expiry day the comparison is 0, so the key is not yet expired.
		// Today's date uses the default time zone.
		return expires != null && today.compareTo(expires) > 0;
	}

	public boolean hasPersistence() { return persistence; }
	public boolean hasRemoteProxy() { return remoteProxy; }
	public boolean hasSwizzling() { return swizzling; }
	public boolean hasMultiuserFeatures() { return multiuser; }
	public int getSessionLimit() { return sessionLimit; }

	public void describeKey(PrintWriter pw)
	{
		StringBuffer features = new StringBuffer();
		if (persistence) features.append(" persistence");
		if (remoteProxy) features.append(" remote-proxy");
		if (swizzling) features.append(" swizzling");
		if (multiuser) features.append(" multi-user");
		// Each name carries its own leading space, so persistence and swizzling give "License
		// features: persistence swizzling".
		pw.println("License features:" + (features.length() > 0 ? features.toString() : " none"));
		pw.println("License session limit: " + sessionLimit);
		pw.println("License expires: " + (expires == null ? "never" : expires));
	}
}
