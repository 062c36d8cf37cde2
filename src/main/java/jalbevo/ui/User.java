/*
 * Tomcat principal for a UI user, holding name, password, numeric id and a sorted role list, plus
 * cached preference rows from the userpreferences table and in-memory attributes. getAttribute
 * resolves a name through the attribute map, the loaded preferences, the preference type's default
 * or the system preferences node; setAttribute writes to the matching store and marks preferences
 * dirty so save can write them back. Session binding callbacks track whether the user is logged
 * in.
 */
package jalbevo.ui;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import jalbevo.db.ConnectionPool;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.GenericPrincipal;

public class User extends GenericPrincipal implements HttpSessionBindingListener
{
	// Cache all preferences in the database and all attributes for each user
	protected HashMap mapAttributes = new HashMap();
	/**
	 * Keyed by preference type name; filled by load and setAttribute and walked in name order by
	 * save.
	 */
	protected TreeMap mapPreferences = new TreeMap();
	/**
	 * Set by setAttribute when a preference changes; save returns at once while it is false and
	 * clears it only after every dirty preference has been written.
	 */
	protected boolean bPrefsDirty = false;
	protected long userId = 0;
	public static long UNKNOWN_LONG = -1;

	/**
	 * Kept sorted so isInRole can binary search it; the inherited roles array is a copy of it.
	 */
	public ArrayList userRoles = new ArrayList();

	public static final String CURRENT_USER = "jalbevo.ui.User.CurrentUser";

	protected HttpSession session = null; // non-null if logged in
	protected int loginId = 0; // non-0 if logged in
	protected String currentLocation = "unknown"; // host of current user location

	public User()
	{
		this(null, null, 0, null);
	}

	public User(String userName, String userPswd, long userId)
	{
		this(userName, userPswd, userId, null);
	}

	public User(String userName, String userPswd, long id, String userRolesStr)
	{
		super(null, userName, userPswd);
		userId = id;

		// Load roles from the comma separated list
		if (userRolesStr != null)
		{
			// A trailing comma lets the loop take the last entry too, e.g. "admins, users" becomes
			// "admins, users," and yields "admins", then "users"; empty entries such as in "a,,b"
			// add an empty role.
			userRolesStr += ",";
			int nCommaPos = 0;
			String role = null;
			while ((nCommaPos = userRolesStr.indexOf(',')) >= 0)
			{
				// skip whitespace
				role = userRolesStr.substring(0, nCommaPos).trim();
				userRoles.add(role);
				userRolesStr = userRolesStr.substring(nCommaPos+1);
			}

			// Sorting is required by binarySearch in isInRole; duplicate roles are kept.
			Collections.sort(userRoles);
			roles = new String[userRoles.size()];
			roles = (String [])userRoles.toArray(roles);
		}
	}

	public void setRealm(Realm realm)
	{
		this.realm = realm;
	}

	/**
	 * Gets a digest value generated from a text value. The digest is a non-reversible one-way
	 * 160 bit value as dermined by the "SHA" algorithm.
	 * @param strToDigest the text value that is used to generate the digest
	 * @return the digest value as 40 hexadecimal digits
	 */
	public static String getPasswordDigest(String strToDigest)
	{
		String strDigest = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA");
			// getBytes uses the platform default charset, so non-ASCII text digests differently
			// across platforms; a null input throws NullPointerException.
			md.update(strToDigest.getBytes());
			byte[] digest = md.digest();
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			strDigest = hex.toString();
		}
		catch (NoSuchAlgorithmException nsae)
		{
			nsae.printStackTrace();
		}

		// Null when the SHA algorithm is unavailable.
		return strDigest;
	}

	public void load()
	{
		try
		{
			ConnectionPool cpool = ConnectionPool.getUIPool();

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			try
			{
				conn = cpool.getConnection();
				stmt = conn.createStatement();

				String strQuery = "SELECT pref.val, types.name, pref.pref_type_id from userpreferences pref, "
					+ "userpreferencetypes types where types.id = pref.pref_type_id AND user_id = " + userId;

				rs = stmt.executeQuery(strQuery);

				while (rs.next())
				{
					// A null column throws, which ends the loop through the inner catch;
					// preferences read before it stay in the map.
					String strVal = rs.getString(1).trim();
					String strType = rs.getString(2).trim();
					int prefId = rs.getInt(3);

					// Rows with a blank value or type name are skipped; a later row with the same
					// type name replaces an earlier one.
					if (strVal.length() > 0 && strType.length() > 0)
					{
						// The type id from column 3 becomes the preference id, which save treats
						// as an existing row when it is positive.
						UserPreference pref = new UserPreference(prefId, strType, strVal);
						mapPreferences.put(strType, pref);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Exceptions from these closes are only printed by the outer catch.
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					cpool.releaseConnection(conn);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void save()
	{
		if (!bPrefsDirty)
			return;

		try
		{
			ConnectionPool cpool = ConnectionPool.getUIPool();

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			try
			{
				conn = cpool.getConnection();

				// Update all dirty preferences
				for (Iterator iter = getPreferences(); iter != null && iter.hasNext();)
				{
					UserPreference pref = (UserPreference)iter.next();
					if (pref.isDirty())
					{
						UserPreferenceType prefType = UserManager.getInstance().getPreferenceType(pref.getName());

						// Check if we need to update the preference (row exists) or insert
						String strSql = null;
						// A positive id means the row exists and gets an UPDATE; otherwise it is
						// an INSERT. Both statements take the value, user id and type id in the
						// same order.
						if (pref.getId() > 0)
							strSql = "UPDATE userpreferences SET val = ? WHERE user_id = ? AND pref_type_id = ?";
						else
							strSql = "INSERT INTO userpreferences (val, user_id, pref_type_id) VALUES( ?, ?, ? )";

						PreparedStatement pstmt = conn.prepareStatement(strSql);
						stmt = pstmt;
						pstmt.setString(1, pref.getValue());
						pstmt.setLong(2, userId);
						pstmt.setLong(3, prefType.getId());

						pstmt.executeUpdate();
						// Each preference is committed on its own, so preferences written before a
						// failure stay saved while bPrefsDirty stays true.
						conn.commit();
						stmt.close();
						pref.saved(prefType.getId());
					}
				}
				// Reached only when the loop completes; a failure keeps the flag set, so a later
				// save retries.
				bPrefsDirty = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					cpool.releaseConnection(conn);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logged in means bound to a session through valueBound.
	 */
	public boolean isLoggedIn() {	return (session != null);	}

	public int getLoginId()
	{
		return loginId;
	}

	public void setLoginId(int nId)
	{
		loginId = nId;
	}

	public String getCurrentLocation()
	{
		return currentLocation;
	}

	public void setCurrentLocation(String strLoc)
	{
		InetAddress inetAddr = null;
		try
		{
			// Loopback addresses are resolved through the local host's name; if a lookup fails,
			// the raw string is stored. A null argument throws NullPointerException.
			if (strLoc.startsWith("127."))
				inetAddr = InetAddress.getLocalHost();
			else
				inetAddr = InetAddress.getByName(strLoc);
			strLoc = inetAddr.getCanonicalHostName();
		}
		catch(UnknownHostException uhe)
		{
		}

		currentLocation = strLoc;
	}

	public boolean isDefaultUser() { return "user".equals(getName());	}

	public boolean isInRole(String role)
	{
		// Correct only while userRoles stays sorted; the constructor sorts it.
		int nPos = Collections.binarySearch(userRoles, role);
		return (nPos >= 0);
	}

	public boolean isAdmin()
	{
		return isInRole("admins");
	}


	public static User getCurrentUser(HttpServletRequest req)
	{
		// Do not use the session attribute, tomcat takes care of it
		return (User)req.getUserPrincipal();
	}

	/**
	 * Kicks off the existing session by invalidating the one that exists.
	 * @return false if an existing session was invalidated, true if there was none
	 * */
	public synchronized boolean kickOff()
	{
		if (session != null)
		{
			// If this user is bound in the session, invalidation makes the container call
			// valueUnbound, which clears session and notifies UserManager.
			session.invalidate();
			return false;
		}
		return true;
	}

	public String getAttribute(String attrName) {
		return getAttribute(attrName, null);
	}

	public String getAttribute(String attrName, String strDefault)
	{
		// Lookup order is attributes, then loaded preferences, then the type default, system
		// preferences, or strDefault.
		String strAttrVal = (String)mapAttributes.get(attrName);
		if (strAttrVal == null)
		{
			strAttrVal = getPreferenceValue(attrName);

			if (strAttrVal == null)
			{
				// Get the default value for the preference from the database
				// or from the system store
				UserPreferenceType type = UserManager.getInstance().getPreferenceType(attrName);
				// When a preference type exists, its default is used and strDefault is ignored.
				if (type != null)
					strAttrVal = type.getDefault();
				else if (attrName.startsWith("system"))
				{
					Preferences sysNode = Preferences.systemRoot().node("/SOAPscope/System/Properties");
					if (sysNode != null)
						strAttrVal = sysNode.get(attrName, strDefault);
				}
				else
					strAttrVal = strDefault;
			}
		}

		return strAttrVal;
	}

	public long getAttributeLong(String attrName)
	{
		return getAttributeLong(attrName, UNKNOWN_LONG);
	}

	public long getAttributeLong(String attrName, long lDefault)
	{
		String strAttr = getAttribute(attrName, null);
		if (strAttr != null)
		{
			try
			{
				// Non-numeric text such as "12x" falls through to lDefault, -1 by default.
				return Long.parseLong(strAttr);
			}
			catch(NumberFormatException nfe)
			{
			}
		}

		return lDefault;
	}

	public boolean getAttributeBoolean(String attrName)
	{
		return getAttributeBoolean(attrName, false);
	}

	public boolean getAttributeBoolean(String attrName, boolean bDefault)
	{
		String strAttr = getAttribute(attrName, null);
		// Only the exact lowercase strings match; "TRUE" yields bDefault.
		if ("true".equals(strAttr))
			return true;
		else if ("false".equals(strAttr))
			return false;
		return bDefault;
	}

	public void setAttribute(String attrName, String strValue)
	{
		String strOldValue = getAttribute(attrName);
		// The old value includes defaults, so setting a preference to its type's default creates
		// no preference entry.
		if (strOldValue == null || !strOldValue.equals(strValue))
		{
			// Check if we have a preference with the given name
			UserManager umgr = UserManager.getInstance();
			// Writes follow the same routing as reads, so a name never ends up both in
			// mapAttributes and in a preference.
			if (umgr.isPreferenceType(attrName))
			{
				UserPreference pref = (UserPreference)mapPreferences.get(attrName);
				if (pref == null)
				{
					// Id 0 makes save insert a new row.
					pref = new UserPreference(0, attrName, strValue);
					mapPreferences.put(attrName, pref);
				}

				pref.setValue(strValue); // marks as dirty
				bPrefsDirty = true;
			}
			else if (attrName.startsWith("system"))
			{
				Preferences sysNode = Preferences.systemRoot().node("/SOAPscope/System/Properties");
				// System properties are written at once and are shared by all users; save does not
				// touch them.
				if (sysNode != null)
					sysNode.put(attrName, strValue);
			}
			else
				mapAttributes.put(attrName, strValue);
		}
	}

	public void setAttributeLong(String attrName, long lValue)
	{
		setAttribute(attrName, Long.toString(lValue));
	}

	public void setAttributeBoolean(String attrName, boolean bValue)
	{
		String strValue = "false";
		if (bValue)
			strValue = "true";
		setAttribute(attrName, strValue);
	}

	public String getPreferenceValue(String strPref)
	{
		UserPreference pref = getPreference(strPref);
		if (pref != null)
			return pref.getValue();
		else
			return null;
	}

	public void setPreferenceValue(String strPref, String strValue)
	{
		// Only existing preferences change, and bPrefsDirty is not set here, so save writes this
		// change only if another change set the flag.
		UserPreference pref = getPreference(strPref);

		// This shouldn't happen if attributes were used
		if (pref != null)
			pref.setValue(strValue);
	}

	public UserPreference getPreference(String strName)
	{
		return (UserPreference)mapPreferences.get(strName);
	}

	public Iterator getPreferences()
	{
		return mapPreferences.values().iterator();
	}

	public void valueBound(HttpSessionBindingEvent e)
	{
		// Marks the user as logged in for isLoggedIn and kickOff.
		session = e.getSession();
	}

	public void valueUnbound(HttpSessionBindingEvent e)
	{
		session = null;
		// Clears the login state first, then lets UserManager handle the logoff.
		UserManager.onLogoffUser(this);
	}
}
