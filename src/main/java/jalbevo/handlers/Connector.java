package jalbevo.handlers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/********************************************************************************
*
* Provides methods to get/release a SqlServer JDBC database connection
******************************************/
public class Connector
{
/**
*
* Returns a new Connection to a SQL server
* @param databaseName the db to use
* @param userName the username to use
* @param password The user's password
* @throws ClassNotFoundException
* @throws SQLException
* @see ClassNotFoundException
* @see SQLException
*/
public static Connection getConnection(
      String databaseName,
      String userName,
      String password) throws ClassNotFoundException, SQLException
   {
   // The URL always points at port 1433 on localhost; only the database name varies, so a remote
   // server needs this method changed.
   String driverName = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
   String prefix = "jdbc:microsoft:sqlserver://";
   String port = "1433";
   String url = prefix + "localhost" + ":" + port + ";DatabaseName=" +
                databaseName;

   try {
      Class.forName(driverName);
      Connection conn = DriverManager.getConnection(url, userName,
         password);
      // Callers must commit or roll back themselves; nothing written on this connection is kept
      // until they do.
      conn.setAutoCommit(false);
      return conn;
   } catch(ClassNotFoundException e) {
      // Both exceptions are rethrown unchanged, so callers see the same errors as if there were no
      // try block.
      throw(e);
   } catch(SQLException e) {
      throw(e);
      }
   }

/**
*
* Releases a connection that was obtained with getConnection
*@param conn The connection to release
*@see jalbevo.handlers.Connector#getConnection
*
*/
public static void releaseConnection(Connection conn) throws SQLException
   {
   // Any uncommitted work is left to the driver's close behaviour; commit or roll back before
   // releasing.
   conn.close();
   }
}
