package jalbevo.ui.tomcat;

import java.security.Principal;

import jalbevo.ui.User;
import jalbevo.ui.UserManager;

import org.apache.catalina.realm.RealmBase;

/**
 * Tomcat realm that checks logins against the users known to the UserManager.
 */
public class Realm extends RealmBase
{
	/** Tomcat asks with a null name when no credentials were sent. */
	private static User findUser(String username)
	{
		return (username == null) ? null : UserManager.getUserByName(username);
	}

	/**
	 * Unknown or null names return null here and never reach loginUser.
	 */
	public Principal authenticate(String username, String credentials)
	{
		if (findUser(username) == null)
			return null;
		// The returned User is the Principal. The realm is attached only on a successful login.
		User user = UserManager.loginUser(username, credentials);
		if (user != null)
			user.setRealm(this);
		return user;
	}

	protected String getName()
	{
		return "jalbevo";
	}

	protected String getPassword(String username)
	{
		User user = findUser(username);
		return (user == null) ? null : user.getPassword();
	}

	/**
	 * Looks the user up without checking credentials, as RealmBase does once a login has already
	 * been verified.
	 */
	protected Principal getPrincipal(String username)
	{
		User user = findUser(username);
		if (user != null)
			user.setRealm(this);
		return user;
	}
}
