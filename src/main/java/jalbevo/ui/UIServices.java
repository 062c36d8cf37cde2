/*
 * Sets up and runs the web UI: init creates a thread pool, forces creation of the UI connection
 * pool, initializes the user manager and starts an embedded Tomcat configured from system
 * preferences. start is allowed only after a successful init and then queues this object's run on
 * the pool. shutdown stops the connection pool, Tomcat, the thread pool and finally the user
 * manager. Init failures are printed and rethrown as InitFailure.
 */
package jalbevo.ui;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.prefs.Preferences;

import jalbevo.db.ConnectionPool;
import jalbevo.engine.EmbeddedTomcat;
import jalbevo.engine.InitFailure;
import jalbevo.util.ThreadPool;

import org.apache.catalina.logger.FileLogger;

public class UIServices implements Runnable
{
	/**
	 * Created lazily by launchTomcat, so it stays null until init reaches that step.
	 */
	private EmbeddedTomcat tomcat = null;
	/**
	 * Set only when init finishes without an exception; start refuses to run while it is false.
	 */
	private boolean bInitialized = false;
	private ThreadPool tpool = null;

	public void init()
	{
		try
		{
			if (!bInitialized)
			{
				tpool = new ThreadPool("UIServices", 1, 3, 5000L);
				ConnectionPool.getUIPool(); // causes it to be created

				// Initialize and start user manager
				UserManager.getInstance().init();

				// Any exception above or inside the launch skips the assignment below, so
				// bInitialized stays false.
				launchTomcat();
			}
			bInitialized = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			e.fillInStackTrace();
			String strErr = "UIServices: Failed to intialize\n" + e;
			System.out.println(strErr);
			// InitFailure is thrown from a method with no throws clause, so it is unchecked and
			// reaches the caller without being declared.
			throw new InitFailure(strErr);
		}
	}

	public void start()
	{
		if (!bInitialized)
			throw new InitFailure("UIServices must be initialized before starting");
		// run then executes on a pool thread, not on the caller's.
		tpool.addWork(this);
	}

	public void shutdown()
	{
		try
		{
			// All steps share one try, so an exception in any step skips the steps after it and is
			// only printed, not rethrown.
			ConnectionPool.getUIPool().stop();
			tomcat.stopTomcat();
			tpool.stop();

			UserManager.getInstance().shutdown();
		}
		catch (Exception e)
		{
			e.fillInStackTrace();
			String strErr = "UIServices: Failed to shutdown\n" + e;
			System.out.println(strErr);
		}
	}

	public void run()
	{
		try
		{
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				ConnectionPool.getUIPool().releaseConnection(conn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void launchTomcat()
	{
		if (tomcat == null)
		{
			// Home comes from the "root" key and is null when it is unset; the port falls back to
			// 7103.
			Preferences UIPrefNode = Preferences.systemRoot().node("/Tide/UI");
			String home = UIPrefNode.get("root", null);
			int port = UIPrefNode.getInt("port", 7103);

			FileLogger logger = new FileLogger();
			logger.setPrefix("SOAPscope-");
			logger.setTimestamp(true);

			// The server is bound to localhost on the configured port and logs through the file
			// logger built above.
			tomcat = new EmbeddedTomcat(home, "/webapps", "/webapps/tide", "localhost", port, 0, logger);

			try
			{
				tomcat.startTomcat();
				System.out.println("\nSOAPscope UI started on port " + port);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				e.fillInStackTrace();
				String strErr = "Engine: Failed to start Tomcat\n" + e;
				System.out.println(strErr);

				throw new InitFailure(strErr);
			}
		}
	}
}
