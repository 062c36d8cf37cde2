/*
 * getLastID runs the pool's identity query on the insert's own connection and returns the new key,
 * or -1 when no row comes back.
 */
package jalbevo.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DALBase {

	protected static int getLastID(Statement stmt) throws SQLException {
		ResultSet rs;
		int ret = -1;
		String identstr = DAL.getPool().getIdentityStatment();

		Statement identity = stmt.getConnection().createStatement();
		rs = identity.executeQuery(identstr);
		if (rs.next()) {
			ret = rs.getInt(1);
		}
		identity.close();
		
		return ret;
	}
	
}
