/*
 * Static holder for the collector datastore's connection pool and a worker thread pool; init must
 * run before any other method, since each one uses these fields.
 */
package jalbevo.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.prefs.Preferences;

import jalbevo.engine.Engine;
import jalbevo.util.ThreadPool;

public class DAL {

	protected static ConnectionPool cpool = null;
	protected static ThreadPool tpool = null;
	
	public static void init() {
		Preferences prefs = Preferences.systemRoot().node("/Tide/Engine/Extensions/Collector/Datastore");
		cpool = ConnectionPool.getPool(prefs);
		tpool = new ThreadPool("DALThreadPool", 3, 16, 2000L);
		
		// Runs last because Node.init borrows a connection and queues work on the pools set above.
		Node.init();
	}
		
	public static void term() {
		Node.term();
		tpool.stop();
		
		// Pooled connections are closed only when the license key reports no persistence.
		if (!Engine.getEngine().getLicenseKey().hasPersistence()) {
			cpool.stop();
		}
	}
		
	public static Connection getConnection() throws SQLException {
		return cpool.getConnection();
	}
	
	public static void releaseConnection (Connection connection) {
		cpool.releaseConnection(connection);
	}
	
	public static ConnectionPool getPool() {
		return cpool;
	}
	
	public static void addWork(Runnable work) {
		tpool.addWork(work);
	}

}
