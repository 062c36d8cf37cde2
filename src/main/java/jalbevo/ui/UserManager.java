/*
 * Keeps the UI's single user registry: it reads user rows from the users table through the UI
 * connection pool, caches users by name, and tracks logged-in sessions keyed by a numeric login
 * id. init must run before saveUser, because it creates the single-worker pool that seeds default
 * rows, loads preference types and later performs user saves in the background. Login accounting
 * counts each distinct location once against the license session limit, and onLoginUser and
 * onLogoffUser, both synchronized on the class, keep currentLogins and loggedinUsers in step.
 * Preference types are loaded once into preferenceTypes and then served under that map's own lock.
 */
package jalbevo.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import jalbevo.db.ConnectionPool;
import jalbevo.engine.Engine;
import jalbevo.util.ThreadPool;

public class UserManager 
{
    /**
     * Created only by init; shutdown checks it for null, but saveUser uses it directly, so init
     * must come first.
     */
    protected static ThreadPool tpool = null;
    /**
     * Filled on the pool thread by InitPrefTypes, so each read and write of its contents locks on
     * the map itself.
     */
    protected TreeMap           preferenceTypes = new TreeMap();
    /**
     * Name-to-user cache guarded by the class lock; only getUserByName adds to it, and never for
     * the default user name, so that user is reread on each lookup.
     */
    protected static TreeMap          users = new TreeMap();
    /**
     * Logged-in users keyed by an Integer login id; every access goes through a method
     * synchronized on the class.
     */
    protected static TreeMap          loggedinUsers = new TreeMap();

    /**
     * Last login id handed out; onLoginUser pre-increments it, so the first login gets id 1.
     */
    protected static int loginId = 0;
    /**
     * Number of distinct locations currently counted against the license session limit.
     */
    protected static int currentLogins = 0;
  
    protected static UserManager      theUserManager = new UserManager();
    protected static final String     DEFAULT_USERNAME = "user";
    protected static final String     DEFAULT_USERROLES = "users,admins";
    protected static final String     DEFAULT_USERPW = "password";

    public static UserManager getInstance()
    {
        return theUserManager;
    }

    public void init()
    {
        // DBCheck is queued ahead of InitPrefTypes because it seeds the default preference types,
        // when that table is empty, that InitPrefTypes then reads.
        tpool = new ThreadPool("UserManagerPool", 1, 1, 10000L);
        tpool.addWork(new DBCheck()); 
        tpool.addWork(new InitPrefTypes(preferenceTypes)); 
    }

    public void shutdown()
    {
        if(tpool != null) {
	    tpool.stop();
        }
    }

    public static boolean mustLogin()
    {
        // Login is required only when the engine's license key reports multiuser features.
        return Engine.getEngine().getLicenseKey().hasMultiuserFeatures();
    }

    public static synchronized Collection getLoggedinUsers()
    {
        // Returns the map's live values view rather than a copy, so callers see later logins and
        // logoffs through it.
        return loggedinUsers.values();
    }

    public static synchronized User getLoggedinUser(int loginId)
    {
        return (User)loggedinUsers.get(new Integer(loginId));
    }

    /**
     * Keys are lower-cased locations, so users at "HostA" and "hosta" land in one list under
     * "hosta".
     */
    public static synchronized TreeMap getLoggedinUsersByMachine()
    {
        TreeMap tm = new TreeMap();
        Collection loggedin = getLoggedinUsers();
        for (Iterator it = loggedin.iterator(); it.hasNext();) {
          User user = (User)it.next();
          String loc = user.getCurrentLocation().toLowerCase();
          if (tm.get(loc) == null) {
            ArrayList users = new ArrayList();
            tm.put(loc, users);
          }
          ((ArrayList)tm.get(loc)).add(user);
        }

        return tm;
    }

    public static synchronized void kickOffMachine(String machine)
    {
        // The machine name is lower-cased to match the grouping keys; a machine with no logged-in
        // users is simply ignored.
        ArrayList users = (ArrayList)getLoggedinUsersByMachine().get(machine.toLowerCase());
        if (users != null) {
          for (Iterator it = users.iterator(); it.hasNext();) {
            ((User)it.next()).kickOff();
          }
        }
    }

    public UserPreferenceType getPreferenceType(String ptName)
    {
        synchronized (preferenceTypes) { return (UserPreferenceType)preferenceTypes.get(ptName); }
    }

    public Iterator getPreferenceTypes()
    {
        // Iterates a snapshot copy so the caller's iteration is unaffected if the pool thread adds
        // types meanwhile.
        synchronized (preferenceTypes) { return new ArrayList(preferenceTypes.values()).iterator(); }
    }

    public boolean isPreferenceType(String ptName)
    {
        synchronized (preferenceTypes) { return preferenceTypes.containsKey(ptName); }
    }

    public void saveUser(User user)
    {
        // Returns at once; the save runs later on the pool thread, and a failure there is only
        // printed.
        tpool.addWork(new SaveUser(user));
    }

    public static Iterator getAllUsers()
    {
      return getUsersInRole(null);
    }

    /**
     * Reads every user row and filters by role in Java; a null role keeps all users. A database
     * error is printed and whatever users were read so far are returned.
     */
    public static Iterator getUsersInRole(String role)
    {
        ArrayList list = new ArrayList();
        try {
           Connection conn = null;
           Statement stmt = null;
           ResultSet rs = null;
           try {
              conn = ConnectionPool.getUIPool().getConnection();
              stmt = conn.createStatement();
              String sql = "SELECT id, name, password, roles FROM users";
              rs = stmt.executeQuery(sql);
              while (rs.next()) {
                User user = loadUser(rs);
                if (role != null) {
                  if (!user.isInRole(role)) {
                    continue;
                  }
                }
                list.add(user);
              }
           } catch(Exception e) {
               e.printStackTrace();
           } finally {
               // Closing can throw SQLException inside finally, which is why the whole block sits
               // in an outer try.
               if(rs != null)
                   rs.close();
               if(stmt != null)
                   stmt.close();
               if(conn != null)
                  ConnectionPool.getUIPool().releaseConnection(conn);
           }

           // Each user's own load runs only after the result set is closed and the connection has
           // gone back to the pool.
           for (Iterator it = list.iterator(); it.hasNext();) {
             ((User)it.next()).load();
           }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return list.iterator();
    }

    public static synchronized User getDefaultUser()
    {
        return getUserByName(DEFAULT_USERNAME);
    }

    /**
     * Matches the stored password against the digest of the given one and returns null on a
     * mismatch.
     */
    public static User loginUser(String name, String pass)
    {
        User user = getUserByName(name);
        String digest = User.getPasswordDigest(pass);

        return user.getPassword().equals(digest) ? user : null;
    }

    public static synchronized boolean onLoginUser(User user)
    {
        // The id is assigned before the limit check, so a rejected login still uses up an id.
        user.setLoginId(++loginId);

        boolean incSessions = true;
        String loc = user.getCurrentLocation();
        Collection loggedin = getLoggedinUsers();
        for (Iterator it = loggedin.iterator(); it.hasNext();) {
          User ut = (User)it.next();
            if (loc.equalsIgnoreCase(ut.getCurrentLocation())) {
                incSessions = false;
                //Users at the same location only count as one session toward 
                //the license limit
                break;
            }
        }

        int limit = Engine.getEngine().getLicenseKey().getSessionLimit();
        // With a limit of 2 and 2 counted logins, a user at an already logged-in location is
        // accepted without counting, while a user at a new location is refused.
        if (currentLogins < limit ||
	   (currentLogins == limit && !incSessions)) {
          if (incSessions) {
            currentLogins++;
          }
        } else {
          return false;
        }

        // Only accepted logins are registered, under the id set above.
        loggedinUsers.put(new Integer(user.getLoginId()), user);
      
        return true;
    }

    public static synchronized void onLogoffUser(User user)
    {
        String loc = user.getCurrentLocation().toLowerCase();
        // Grouping happens before removal, so a list of size 1 means this user is the last at its
        // location and that location's session slot is freed.
        ArrayList users = (ArrayList)getLoggedinUsersByMachine().get(loc);
        if (users != null && users.size() == 1) {
          currentLogins--;
        }
        int loginId = user.getLoginId();
        loggedinUsers.remove(new Integer(loginId));
    }

    public static synchronized User getUserByName(String uname)
    {
        // Cache hit returns immediately without touching the database.
        User user = (User)users.get(uname);
        if(user != null)
            return user;

        try {
           Connection conn = null;
           PreparedStatement stmt = null;
           ResultSet rs = null;
           try {
               conn = ConnectionPool.getUIPool().getConnection();
               String sql = "SELECT id, name, password, roles FROM users WHERE name = ?";
               stmt = conn.prepareStatement(sql);
               stmt.setString(1, uname);
               rs = stmt.executeQuery();
               if(rs.next())
                   user = loadUser(rs);

           } catch(Exception e) {
              e.printStackTrace();
           } finally {
              if(rs != null)
                  rs.close();
              if(stmt != null)
                  stmt.close();
              if(conn != null)
                  ConnectionPool.getUIPool().releaseConnection(conn);
           }
         
           if(user != null) {
               user.load();
           }
        } catch(Exception e) { e.printStackTrace(); }

        // Users are cached under the name read from the row; the default user is deliberately left
        // out.
        if(user != null && !DEFAULT_USERNAME.equals(uname))
            users.put(user.getName(), user);
        return user;
    }

    /**
     * Same lookup as getUserByName but by numeric id, with no cache read or write.
     */
    public static User getUserById(long id)
    {
        User user = null;
        try {
           Connection conn = null;
           Statement stmt = null;
           ResultSet rs = null;
           try {
               conn = ConnectionPool.getUIPool().getConnection();
               stmt = conn.createStatement();
               String sql = "SELECT id, name, password, roles FROM users WHERE id = " + id;
               rs = stmt.executeQuery(sql);
               if(rs.next())
                   user = loadUser(rs);
         
           } catch(Exception e) {
              e.printStackTrace();
           } finally {
              if(rs != null)
                  rs.close();
              if(stmt != null)
                  stmt.close();
              if(conn != null) 
                  ConnectionPool.getUIPool().releaseConnection(conn);
           }

           if(user != null) {
               user.load();
           }
        } catch(Exception e) { e.printStackTrace(); }

        return user;
    }

    public boolean addUser(String name, String password, String roles)
    {
        // Blank or whitespace-only names or passwords are rejected with false.
        name = name.trim();
        password = password.trim();
        if(name.length() <= 0 || password.length() <= 0)
            return false;

        try {
           Connection conn = null;
           PreparedStatement stmt = null;
           ResultSet rs = null;
           try {
               conn = ConnectionPool.getUIPool().getConnection();
               String stmtToExecute = "INSERT into users (name, password, roles) VALUES(?, ?, ?)";
               stmt = conn.prepareStatement(stmtToExecute);
               stmt.setString(1, name);
               // Stored as given; loginUser compares this column with a digest, so callers pass an
               // already digested password, as DBCheck does.
               stmt.setString(2, password);
               stmt.setString(3, roles);
               int updated = stmt.executeUpdate();
               conn.commit();
               // True when at least one row was inserted; any exception falls through to the final
               // false.
               return(updated != 0);
           } catch(Exception e) {
              e.printStackTrace();
           } finally {
              if(rs != null)
                  rs.close();
              if(stmt != null)
                  stmt.close();
              if(conn != null) 
                  ConnectionPool.getUIPool().releaseConnection(conn);
           }
        } catch(Exception e) {
           e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes all user rows and empties the name cache; returns false when the table was already
     * empty. Logged-in sessions are left as they are.
     */
    public boolean resetUsers()
    {
        try {
           Connection conn = null;
           Statement stmt = null;
           ResultSet rs = null;
           try {
               conn = ConnectionPool.getUIPool().getConnection();
               stmt = conn.createStatement();
               String stmtToExecute = "DELETE FROM users";
               int updated = stmt.executeUpdate(stmtToExecute);
               conn.commit();
               // Locks the class because the static synchronized methods guard users with that
               // same monitor.
               synchronized (UserManager.class) { users.clear(); }
               return(updated != 0);
           } catch(Exception e) {
              e.printStackTrace();
           } finally {
              if(rs != null)
                  rs.close();
              if(stmt != null)
                  stmt.close();
              if(conn != null) 
                  ConnectionPool.getUIPool().releaseConnection(conn);
           }
        } catch(Exception e) {
           e.printStackTrace();
        }

        return false;
    }

    /**
     * Expects the column order id, name, password, roles used by every SELECT in this class.
     */
    protected static User loadUser(ResultSet rs) throws SQLException
    {
        int id = rs.getInt(1);
        String name = rs.getString(2);
        String password = rs.getString(3);
        String roles = rs.getString(4);

        return new User(name, password, id, roles);
    }

    private class InitPrefTypes implements Runnable 
    {
        /**
         * The manager's own preferenceTypes map, written under its lock.
         */
        private TreeMap userPrefs;

        public InitPrefTypes(TreeMap userPreferences)
        {
           userPrefs = userPreferences;
        }

        public void run()
        {
            try {
                Connection conn = null;
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    conn = ConnectionPool.getUIPool().getConnection();
                    stmt = conn.createStatement();
                    String sql = "SELECT id, name, defaultValue, type, valdomain, displayname, description FROM userpreferencetypes";
                    rs = stmt.executeQuery(sql);
                    while(rs.next()) {
                        int id = rs.getInt(1);
                        String name = rs.getString(2);
                        String defaultValue = rs.getString(3);
                        String type = rs.getString(4);
                        String valdomain = rs.getString(5);
                        String displayname = rs.getString(6);
                        String description = rs.getString(7);
                        // Columns arrive in a different order from the constructor's parameters,
                        // so they are mapped here by position.
                        UserPreferenceType upt = new UserPreferenceType(id, name, type, displayname, 
                                             description, valdomain, defaultValue);
                        synchronized (userPrefs) { userPrefs.put(name, upt); }
                    }

                } catch(Exception e) {
                   e.printStackTrace();
                } finally {
                   if(rs != null)
                       rs.close();
                   if(stmt != null)
                       stmt.close();
                   if(conn != null)
                      ConnectionPool.getUIPool().releaseConnection(conn);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps one user's save so it runs on the pool thread; an exception is printed and not
     * rethrown.
     */
    private class SaveUser implements Runnable 
    {
        private User user;
        public SaveUser(User user)
        {
           this.user = user;
        }

        public void run()
        {
            try {
               user.save();
            } catch(Exception e) {
               System.out.println("MsgMonHandler." + "faield to broadcast message\n" + e);
            }
        }
    }

    /**
     * Seeds the database on startup: inserts the default user when no row has that name, and
     * inserts the default preference types when that table is empty.
     */
    private class DBCheck implements Runnable
    {
        public DBCheck()
        {
        }

        public void run()
        {
            try {
                Connection conn = null;
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    conn = ConnectionPool.getUIPool().getConnection();
                    String sql = "SELECT count(*) FROM users where name = '" + DEFAULT_USERNAME + "'";
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(sql);
                    int n = 0;
                    if(rs.next())
                        n = rs.getInt(1);
                    rs.close();
                    stmt.close();

                    if(n == 0) {
                        // No default user yet, add it
                        addUser(DEFAULT_USERNAME, User.getPasswordDigest(DEFAULT_USERPW), DEFAULT_USERROLES);
                    }

                    sql = "SELECT count(*) FROM userpreferencetypes";
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(sql);
                    n = 0;
                    if(rs.next())
                        n = rs.getInt(1);
                    rs.close();
                    stmt.close();

                    if(n == 0) {
                        // Table empty add default preference types
                        stmt = conn.createStatement();
                        int i;
                        String sqlStmts[] = new String[] {
                            "INSERT INTO userpreferencetypes (name, defaultvalue, type, valdomain, displayname, description) VALUES('ui.msgview.displayMode',     'pseudo', 'select', 'Pseudocode=pseudo,XML=xml',  'Default Display Mode',   'Sets the default view to use to display messages. Pseudocode View displays the SOAP messages in a concise easy to read function syntax. XML View displays the XML version of the message.')",
                            "INSERT INTO userpreferencetypes (name, defaultvalue, type,            displayname, description) VALUES('ui.msgview.recordsPerPage',  '25',     'text',                                       'Messages per Page',      'Controls the number of messages to display per page.')",
                        };
                        for(i = 0; i < sqlStmts.length; i++) 
                            stmt.execute(sqlStmts[i]);
                        // Both inserts are committed together after the loop.
                        conn.commit();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if(rs != null)
                        rs.close();
                    if(stmt != null)
                        stmt.close();
                    if(conn != null)
                        ConnectionPool.getUIPool().releaseConnection(conn);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
