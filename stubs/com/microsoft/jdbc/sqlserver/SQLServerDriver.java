/*
 * Stand-in for the Microsoft SQL Server JDBC driver, which cannot be had here. It takes
 * jdbc:microsoft:sqlserver://host:port;DatabaseName=NAME URLs and hands on to an in-process
 * HSQLDB database named NAME; "select @@identity" is answered with HSQLDB's identity() of the
 * connection's last insert.
 */
package com.microsoft.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver
{
  private static final String PREFIX = "jdbc:microsoft:sqlserver:";

  static
  {
    try
    {
      Class.forName("org.hsqldb.jdbcDriver");
      DriverManager.registerDriver(new SQLServerDriver());
    }
    catch (Exception e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    int db = url.indexOf("DatabaseName=");
    if (db < 0)
      throw new SQLException("No DatabaseName in " + url);
    // Only DatabaseName is used and host and port are ignored, whereas the real driver connects to
    // the server at host:port.
    String name = url.substring(db + "DatabaseName=".length()).split(";")[0];
    Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, info);
    Connection[] owner = new Connection[1];
    owner[0] = (Connection)wrap(conn, Connection.class, owner);
    return owner[0];
  }

  /**
   * Wraps a connection or one of its statements: getConnection() gives the wrapped connection,
   * "select @@identity" runs as "call identity()", and statements made are wrapped in turn.
   */
  private static Object wrap(final Object target, Class type, final Connection[] owner)
  {
    return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class[] { type },
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
          if (method.getName().equals("getConnection"))
            return owner[0];
          if (args != null && args.length > 0 && args[0] instanceof String
              && "select @@identity".equalsIgnoreCase(((String)args[0]).trim()))
            args[0] = "call identity()";
          Object result;
          try
          {
            result = method.invoke(target, args);
          }
          catch (InvocationTargetException e)
          {
            throw e.getCause();
          }
          Class returned = method.getReturnType();
          if (Statement.class.isAssignableFrom(returned))
            return wrap(result, returned, owner);
          return result;
        }
      });
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 2;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
