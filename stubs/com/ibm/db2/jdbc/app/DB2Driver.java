// Stand-in for the IBM i host's native JDBC driver: it accepts only jdbc:db2:*local and hands the
// SQL on to the Derby database "local" under derby.system.home. It also serves the table function
// QSYS2.OBJECT_STATISTICS that stubs/qsys2.sql declares.
package com.ibm.db2.jdbc.app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.apache.derby.jdbc.EmbeddedDriver;

public class DB2Driver extends EmbeddedDriver {
  static {
    try {
      DriverManager.registerDriver(new DB2Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return "jdbc:db2:*local".equals(url);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    return acceptsURL(url) ? super.connect("jdbc:derby:local", info) : null;
  }

  // The objects of one library and type, from the plain table QSYS2.OBJECTS.
  public static ResultSet objectStatistics(String library, String type) throws SQLException {
    // The second argument must equal OBJTYPE exactly, so '*ALL' or a list of types matches nothing
    // here, unlike OBJECT_STATISTICS on IBM i.
    PreparedStatement statement = DriverManager.getConnection("jdbc:default:connection").prepareStatement("SELECT OBJNAME,OBJOWNER,JOURNALED,JOURNAL_LIBRARY,JOURNAL_NAME,JOURNAL_IMAGES FROM QSYS2.OBJECTS WHERE OBJLIB=? AND OBJTYPE=?");
    statement.setString(1, library);
    statement.setString(2, type);
    return statement.executeQuery();
  }
}
