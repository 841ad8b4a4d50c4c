/*
 * Reads catalog metadata for one table from QSYS2 views over a local DB2 JDBC connection and
 * writes it as pipe-separated PMI_META lines to a report file. main checks the arguments and
 * output path, sends stdout and stderr to that file, connects read-only and calls capture. capture
 * runs its queries in a fixed order between BEGIN and END records. The shared phase field records
 * the running query, so a failure produces one PMI_META_ERROR line naming it, then exit status 3.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Locale;

public final class NativePropertyProbe {
  /**
   * Stays INITIALIZE when the failure happens before the first query, such as an argument check or
   * the BEGIN record.
   */
  private static String phase = "INITIALIZE";
  /**
   * matches() tests the whole string, so this accepts an uppercase letter followed by up to nine
   * letters or digits, 1 to 10 characters in all.
   */
  private static final String NAME = "[A-Z][A-Z0-9]{0,9}";
  /**
   * Because matches() anchors the whole input, each alternative must cover the entire argument:
   * PMISABC123 passes and QSYS fails, as the self-test checks.
   */
  private static final String LIB = "PMIAGENT|PMIS[A-F0-9]{6}|PMIO[A-F0-9]{6}";

  /**
   * The code string becomes the exception message, which main's handler never prints; only the
   * CONTRACT type reaches the report.
   */
  private static void require(boolean ok, String code) {
    if (!ok) {
      throw new IllegalArgumentException(code);
    }
  }

  /**
   * Null is encoded as an empty field; without padding, 1 input byte yields 2 characters and 3
   * bytes yield 4.
   */
  private static String enc(String value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
  }

  private static String val(ResultSet rs, int index) throws SQLException {
    String value = rs.getString(index);
    // Trimming removes the blank padding of fixed-length CHAR values; the <NULL> marker keeps SQL
    // null distinct from an empty string.
    return value == null ? "<NULL>" : value.trim();
  }

  // Writes one pipe-separated record; every field is URL-safe Base64 so it cannot contain the separator.
  private static void emit(String row, String... values) {
    StringBuilder line = new StringBuilder("PMI_META|").append(row);
    for (String value : values) {
      line.append('|').append(enc(value));
    }
    System.out.println(line);
  }

  /**
   * Callers must pass a width equal to the SELECT list length and SQL whose first two parameters
   * are schema and table. The row limit is checked after emitting, so the 501st row is written
   * before the exception.
   */
  private static int query(Connection connection, String row, String sql, String schema, String table, int width) throws SQLException {
    phase = row;
    int rows = 0;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, schema);
      statement.setString(2, table);
      statement.setQueryTimeout(60);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          String[] values = new String[width];
          for (int i = 0; i < width; i++) {
            values[i] = val(rs, i + 1);
          }
          emit(row, values);
          require(++rows <= 500, "TOO_MANY_METADATA_ROWS");
        }
      }
    }
    return rows;
  }

  static void capture(Connection connection, String schema, String table) throws Exception {
    emit("BEGIN", schema, table);
    int columns = query(connection, "COLUMN", "SELECT COLUMN_NAME,SYSTEM_COLUMN_NAME,CHAR(ORDINAL_POSITION),DATA_TYPE,CHAR(LENGTH),CHAR(NUMERIC_SCALE),CHAR(CCSID),IS_NULLABLE,COALESCE(COLUMN_DEFAULT,'<NULL>'),IS_IDENTITY FROM QSYS2.SYSCOLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", schema, table, 10);
    // A count of zero means no columns matched the schema and table, so the object is treated as
    // not found.
    require(columns > 0 && columns <= 256, "INVALID_COLUMN_CENSUS");
    query(connection, "CONSTRAINT", "SELECT CONSTRAINT_NAME,CONSTRAINT_TYPE FROM QSYS2.SYSCST WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY CONSTRAINT_NAME", schema, table, 2);
    query(connection, "KEY", "SELECT CONSTRAINT_NAME,COLUMN_NAME,CHAR(ORDINAL_POSITION) FROM QSYS2.SYSKEYCST WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY CONSTRAINT_NAME,ORDINAL_POSITION", schema, table, 3);
    query(connection, "CHECK", "SELECT C.CONSTRAINT_NAME,H.CHECK_CLAUSE FROM QSYS2.SYSCST C JOIN QSYS2.SYSCHKCST H ON H.CONSTRAINT_SCHEMA=C.CONSTRAINT_SCHEMA AND H.CONSTRAINT_NAME=C.CONSTRAINT_NAME WHERE C.TABLE_SCHEMA=? AND C.TABLE_NAME=? ORDER BY C.CONSTRAINT_NAME", schema, table, 2);
    query(connection, "INDEX", "SELECT INDEX_NAME,IS_UNIQUE,TABLE_SCHEMA FROM QSYS2.SYSINDEXES WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY INDEX_NAME", schema, table, 3);
    int authorizations = query(connection, "AUTH", "SELECT AUTHORIZATION_NAME,OWNER,OBJECT_AUTHORITY,OBJECT_OPERATIONAL,OBJECT_MANAGEMENT,OBJECT_EXISTENCE,OBJECT_ALTER,OBJECT_REFERENCE,DATA_READ,DATA_ADD,DATA_UPDATE,DATA_DELETE FROM QSYS2.OBJECT_PRIVILEGES WHERE SYSTEM_OBJECT_SCHEMA=? AND SYSTEM_OBJECT_NAME=? AND OBJECT_TYPE='*FILE' ORDER BY AUTHORIZATION_NAME", schema, table, 12);
    // Fewer than two privilege rows counts as an incomplete authority listing.
    require(authorizations >= 2, "INCOMPLETE_AUTHORITY_CENSUS");
    query(connection, "JOURNAL", "SELECT JOURNAL_LIBRARY,JOURNAL_NAME,JOURNAL_IMAGES FROM QSYS2.JOURNALED_OBJECTS WHERE OBJECT_LIBRARY=? AND OBJECT_NAME=? AND OBJECT_TYPE='*FILE' ORDER BY JOURNAL_LIBRARY,JOURNAL_NAME", schema, table, 3);
    // OBJECT_STATISTICS takes the schema and object type, and OBJNAME filters to the table;
    // exactly one row must come back.
    require(query(connection, "STATUS", "SELECT OBJOWNER,JOURNALED,JOURNAL_LIBRARY,JOURNAL_NAME,JOURNAL_IMAGES FROM TABLE(QSYS2.OBJECT_STATISTICS(?,'*FILE')) X WHERE OBJNAME=?", schema, table, 5) == 1, "OBJECT_STATUS_NOT_VERIFIED");
    emit("END", String.valueOf(columns), String.valueOf(authorizations));
  }

  public static void main(String[] arguments) {
    try {
      // Checks the encoder against a fixed expected string and LIB against one accepted and one
      // rejected value, without touching the database.
      if (arguments.length == 1 && arguments[0].equals("--self-test")) {
        require(enc("PMIAGENT").equals("UE1JQUdFTlQ"), "BASE64_FAILURE");
        require("PMISABC123".matches(LIB), "LIBRARY_REGEXP");
        require(!"QSYS".matches(LIB), "SCOPE_REGEXP");
        System.out.println("PMI_PROPERTY_SELF_TEST|PASS");
        return;
      }
      require(arguments.length == 3 && arguments[0].matches(LIB) && arguments[1].matches(NAME), "OUT_OF_SCOPE_OR_ARGUMENTS");
      // The report must sit in a directory named pmi-props. plus 16 lowercase hex digits under
      // /tmp, with this fixed file name.
      require(arguments[2].matches("/tmp/pmi-props\\.[a-f0-9]{16}/NativePropertyProbe.report"), "OUTPUT_SCOPE_INVALID");
      // Autoflush pushes each println to the file; errors raised before the redirect still go to
      // the original stderr.
      PrintStream report = new PrintStream(new FileOutputStream(arguments[2]), true, "UTF-8");
      System.setOut(report);
      System.setErr(report);
      Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
      try (Connection connection = DriverManager.getConnection("jdbc:db2:*local")) {
        connection.setReadOnly(true);
        capture(connection, arguments[0], arguments[1]);
      }
    } catch (Throwable throwable) {
      // Report only the phase, error class, SQL state and code; messages are never printed.
      String type = throwable instanceof SQLException ? "SQL" : throwable instanceof ClassNotFoundException ? "DRIVER" : throwable instanceof IllegalArgumentException ? "CONTRACT" : "JAVA";
      String state = "NONE";
      int code = 0;
      if (throwable instanceof SQLException) {
        SQLException sql = (SQLException) throwable;
        // A state that is missing or not five alphanumeric characters is reported as NONE.
        if (sql.getSQLState() != null && sql.getSQLState().matches("[A-Za-z0-9]{5}")) {
          state = sql.getSQLState().toUpperCase(Locale.ROOT);
        }
        code = sql.getErrorCode();
      }
      System.err.println("PMI_META_ERROR|" + phase + "|" + type + "|" + state + "|" + code);
      System.exit(3);
    }
  }
}
