/*
 * Installs a config and builds an engine with a multiuser licence of one session. It then drives
 * the UserManager singleton through logins, user creation and reset, per-location session counting
 * and saving preferences. All tests share the one manager and datastore set up in init, so a test
 * that changes users puts them back. After its reset, usersAreAddedListedFoundAndReset re-adds the
 * default user that the other tests look up.
 */
package jalbevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;

import jalbevo.TestSupport;

/**
 * Users and their preferences in the UI datastore of an installed config, with a licence of one
 * session.
 */
public class UserManagerTest
{
	/**
	 * Held statically because every test works on the same singleton and datastore.
	 */
	private static final UserManager manager = UserManager.getInstance();
	private static File config;

	@BeforeClass
	public static void init() throws Exception
	{
		config = TestSupport.install("users", 7103);
		TestSupport.newEngine(config, TestSupport.licence("persistence=yes;remoteproxy=no;swizzling=no;multiuser=yes;sessions=1"));
		manager.init();
		// Polls for up to about ten seconds for a known preference type to appear before any test
		// runs.
		for (int i = 0; i < 100 && !manager.isPreferenceType("ui.msgview.recordsPerPage"); i++)
			Thread.sleep(100);  // the defaults are made in the background
	}

	/**
	 * Counts by advancing the iterator, which uses it up.
	 */
	private static int size(Iterator it)
	{
		int n = 0;
		for (; it.hasNext(); it.next())
			n++;
		return n;
	}

	/**
	 * A user that is not stored, built only to carry a location for the login counting.
	 */
	private static User at(String name, String location)
	{
		User user = new User(name, "x", 0);
		user.currentLocation = location;
		return user;
	}

	@Test
	public void defaultUserLogsInWithItsPasswordOnly()
	{
		// The defaults created in the background give two preference types.
		assertEquals(2, size(manager.getPreferenceTypes()));
		User user = UserManager.loginUser("user", "password");
		assertNotNull(user);
		assertTrue(user.isAdmin() && user.isInRole("users"));
		// Passwords are compared case-sensitively.
		assertNull(UserManager.loginUser("user", "Password"));
	}

	@Test
	public void usersAreAddedListedFoundAndReset()
	{
		// The name is given with surrounding spaces yet found later as "ann", and a blank digest
		// makes addUser refuse bob.
		assertTrue(manager.addUser(" ann ", User.getPasswordDigest("secret"), "users"));
		assertFalse(manager.addUser("bob", " ", "users"));
		// Two users now exist, the default user and ann, and only the default user is in admins.
		assertEquals(2, size(UserManager.getAllUsers()));
		assertEquals(1, size(UserManager.getUsersInRole("admins")));
		User ann = UserManager.getUserByName("ann");
		assertEquals("ann", UserManager.getUserById(ann.userId).getName());
		assertNotNull(UserManager.loginUser("ann", "secret"));

		// resetUsers removes the default user too, so the last step re-adds it with the same
		// password and both roles for the other tests.
		assertTrue(manager.resetUsers());
		assertEquals(0, size(UserManager.getAllUsers()));
		assertNull(UserManager.getUserByName("ann"));
		manager.addUser("user", User.getPasswordDigest("password"), "users,admins");
	}

	@Test
	public void loginsCountPerLocationAgainstTheSessionLimit()
	{
		User first = at("first", "alpha");
		User second = at("second", "ALPHA");
		User other = at("other", "beta");
		// Logins are counted per location, compared without case: alpha and ALPHA share the one
		// session the licence allows, so beta is refused.
		assertTrue(UserManager.onLoginUser(first));
		assertTrue(UserManager.onLoginUser(second));
		assertFalse(UserManager.onLoginUser(other));
		assertEquals(2, ((java.util.List)UserManager.getLoggedinUsersByMachine().get("alpha")).size());

		// Kicking off a location does not by itself free its session: other still fails while
		// second is logged in, and succeeds only once both alpha users have logged off.
		UserManager.kickOffMachine("Alpha");
		UserManager.onLogoffUser(first);
		assertFalse(UserManager.onLoginUser(other));
		UserManager.onLogoffUser(second);
		assertTrue(UserManager.onLoginUser(other));
		// Logged off so that the session is free for any later login.
		UserManager.onLogoffUser(other);
	}

	@Test
	public void preferencesAreSavedAndSystemAttributesKeptInThePreferencesStore() throws Exception
	{
		User user = UserManager.getUserByName("user");
		assertEquals("pseudo", user.getAttribute("ui.msgview.displayMode"));
		// recordsPerPage is saved twice and the row count stays one, so save updates the existing
		// preferences row rather than adding another.
		user.setAttribute("ui.msgview.recordsPerPage", "50");
		// A system.* attribute also goes into the system preferences node, while ui.lastPage is
		// not persisted, as the fresh lookup shows.
		user.setAttribute("system.engine.sniffer.adapter", "eth1");
		user.setAttribute("ui.lastPage", "index");
		user.save();
		user.setAttribute("ui.msgview.recordsPerPage", "75");
		user.save();
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM userpreferences WHERE user_id = " + user.userId));

		User fresh = UserManager.getUserById(user.userId);
		assertEquals(75, fresh.getAttributeLong("ui.msgview.recordsPerPage"));
		assertEquals("eth1", fresh.getAttribute("system.engine.sniffer.adapter"));
		assertEquals("eth1", Preferences.systemRoot().node("/SOAPscope/System/Properties").get("system.engine.sniffer.adapter", null));
		assertNull(fresh.getAttribute("ui.lastPage"));
	}
}
