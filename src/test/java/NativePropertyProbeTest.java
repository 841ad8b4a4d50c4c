/*
 * Tests NativePropertyProbe against a Derby database seeded to look like the QSYS2 catalog, both
 * in-process through capture and as a separate JVM through main. catalog fills the database once.
 * run then shuts the embedded Derby down so the child JVM can open the same files, and returns the
 * child's merged output followed by "exit" and its status. Report lines are split on pipes: the
 * first field is dropped, the second is kept as the record type, and the rest are decoded from
 * URL-safe Base64 before comparing. REPORT is shared by every test that writes a report.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import org.apache.derby.tools.ij;
import org.junit.BeforeClass;
import org.junit.Test;

public class NativePropertyProbeTest {
  /**
   * %016x gives 16 hex digits of System.nanoTime, so each run gets its own directory; the second
   * contract assertion expects a plain /tmp/x.report path to be refused with exit 3.
   */
  private static final String REPORT = String.format("/tmp/pmi-props.%016x/NativePropertyProbe.report", System.nanoTime());
  /**
   * Used only for seeding, because the first call to run shuts Derby down and this connection is
   * dead from then on.
   */
  private static Connection derby;

  // A new Derby home and catalog, with a table for each case.
  @BeforeClass
  public static void catalog() throws Exception {
    Files.createDirectories(Paths.get(REPORT).getParent());
    // A fresh temporary home means every run starts with an empty database; run passes the same
    // home to the child JVM.
    System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
    // Loading the class runs its static block, which registers it with DriverManager.
    Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
    derby = DriverManager.getConnection("jdbc:derby:local;create=true");
    // Creates the QSYS2 tables that insert fills. The script output goes to a buffer that is never
    // read.
    ij.runScript(derby, new FileInputStream("stubs/qsys2.sql"), "UTF-8", new ByteArrayOutputStream(), "UTF-8");
    // ORDERS is the complete case: two columns, two privileges, an object row, both constraints,
    // an index and a journal row.
    table("ORDERS", 2, 2, true);
    insert("SYSCST", "PMIAGENT", "ORDERS_PK", "PRIMARY KEY", "PMIAGENT", "ORDERS");
    insert("SYSKEYCST", "ORDERS_PK", "C1", 1, "PMIAGENT", "ORDERS");
    insert("SYSCST", "PMIAGENT", "ORDERS_CK", "CHECK", "PMIAGENT", "ORDERS");
    insert("SYSCHKCST", "PMIAGENT", "ORDERS_CK", "C1 > 0");
    insert("SYSINDEXES", "ORDERS_IX", "Y", "PMIAGENT", "ORDERS");
    insert("JOURNALED_OBJECTS", "PMIAGENT", "ORDERS", "*FILE", "PMIAGENT", "QSQJRN", "*AFTER");
    // ONEAUTH has two authority rows fewer than ORDERS, NOSTATUS has no OBJECTS row, and WIDE has
    // 501 columns; captureRulesAbort expects each to break a different rule.
    table("ONEAUTH", 1, 1, true);
    table("NOSTATUS", 1, 2, false);
    table("WIDE", 501, 0, false);
  }

  // Blank-padded system names and NULL CCSIDs test the trim and <NULL>.
  private static void table(String name, int columns, int privileges, boolean object) throws SQLException {
    for (int i = 1; i <= columns; i++) {
      insert("SYSCOLUMNS", "PMIAGENT", name, "C" + i, "C" + i + "  ", i, "INTEGER", 4, 0, null, "N", null, "NO");
    }
    for (int i = 1; i <= privileges; i++) {
      insert("OBJECT_PRIVILEGES", "PMIAGENT", name, "*FILE", "USER" + i, "PMIOWNER", "*ALL", "YES", "YES", "YES", "YES", "YES", "YES", "YES", "YES", "NO");
    }
    if (object) {
      insert("OBJECTS", "PMIAGENT", name, "*FILE", "PMIOWNER", "YES", "PMIAGENT", "QSQJRN", "*AFTER");
    }
  }

  private static void insert(String table, Object... values) throws SQLException {
    // One marker per value, so three values give "?,?,?". With no column list, values must follow
    // the table's column order exactly.
    String marks = String.join(",", Collections.nCopies(values.length, "?"));
    try (PreparedStatement statement = derby.prepareStatement("INSERT INTO QSYS2." + table + " VALUES (" + marks + ")")) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      statement.executeUpdate();
    }
  }

  // main may call System.exit, so it runs in a JVM of its own, which needs Derby shut down here.
  private static String run(String... arguments) throws Exception {
    try {
      DriverManager.getConnection("jdbc:derby:local;shutdown=true");
    } catch (SQLException shutDown) {
      // Derby reports a shutdown as an exception.
    }
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dderby.system.home=" + System.getProperty("derby.system.home"), "NativePropertyProbe");
    builder.command().addAll(Arrays.asList(arguments));
    File output = File.createTempFile("probe", ".out");
    // stderr is merged into the file, so any stack trace shows up in the compared string.
    int status = builder.redirectErrorStream(true).redirectOutput(output).start().waitFor();
    // When the child prints nothing, the result is just "exit 0".
    return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8) + "exit " + status;
  }

  private static String failure(String table) throws Exception {
    // A new connection through the stub URL boots Derby again after any shutdown done by run.
    try (Connection connection = DriverManager.getConnection("jdbc:db2:*local")) {
      NativePropertyProbe.capture(connection, "PMIAGENT", table);
      return "none";
    } catch (IllegalArgumentException expected) {
      return expected.getMessage();
    }
  }

  @Test
  public void selfTestPasses() throws Exception {
    assertEquals("PMI_PROPERTY_SELF_TEST|PASS\nexit 0", run("--self-test"));
  }

  @Test
  public void argumentsOutOfScopeExitWithThree() throws Exception {
    assertEquals("PMI_META_ERROR|INITIALIZE|CONTRACT|NONE|0\nexit 3", run("QSYS", "ORDERS", REPORT));
    assertEquals("PMI_META_ERROR|INITIALIZE|CONTRACT|NONE|0\nexit 3", run("PMIAGENT", "ORDERS", "/tmp/x.report"));
  }

  @Test
  public void captureReportsTheTableInOrder() throws Exception {
    assertEquals("exit 0", run("PMIAGENT", "ORDERS", REPORT));
    StringBuilder report = new StringBuilder();
    for (String line : Files.readAllLines(Paths.get(REPORT))) {
      String[] fields = line.split("\\|");
      report.append(fields[1]);
      for (int i = 2; i < fields.length; i++) {
        report.append('|').append(new String(Base64.getUrlDecoder().decode(fields[i]), StandardCharsets.UTF_8));
      }
      report.append('\n');
    }
    String auth = "|PMIOWNER|*ALL|YES|YES|YES|YES|YES|YES|YES|YES|NO\n";
    // The CONSTRAINT rows come out ORDERS_CK before ORDERS_PK, the reverse of their insertion
    // order.
    assertEquals("BEGIN|PMIAGENT|ORDERS\nCOLUMN|C1|C1|1|INTEGER|4|0|<NULL>|N|<NULL>|NO\nCOLUMN|C2|C2|2|INTEGER|4|0|<NULL>|N|<NULL>|NO\n"
        + "CONSTRAINT|ORDERS_CK|CHECK\nCONSTRAINT|ORDERS_PK|PRIMARY KEY\nKEY|ORDERS_PK|C1|1\nCHECK|ORDERS_CK|C1 > 0\n"
        + "INDEX|ORDERS_IX|Y|PMIAGENT\nAUTH|USER1" + auth + "AUTH|USER2" + auth
        + "JOURNAL|PMIAGENT|QSQJRN|*AFTER\nSTATUS|PMIOWNER|YES|PMIAGENT|QSQJRN|*AFTER\nEND|2|2\n", report.toString());
  }

  @Test
  public void captureRulesAbort() throws Exception {
    assertEquals("INVALID_COLUMN_CENSUS", failure("MISSING"));
    assertEquals("INCOMPLETE_AUTHORITY_CENSUS", failure("ONEAUTH"));
    assertEquals("OBJECT_STATUS_NOT_VERIFIED", failure("NOSTATUS"));
    assertEquals("TOO_MANY_METADATA_ROWS", failure("WIDE"));
  }

  @Test
  public void failureAfterTheReportOpensGoesIntoIt() throws Exception {
    assertEquals("exit 3", run("PMIAGENT", "MISSING", REPORT));
    // The second report line holds the error once the report is open, while stdout carries only
    // the exit status.
    assertEquals("PMI_META_ERROR|COLUMN|CONTRACT|NONE|0", Files.readAllLines(Paths.get(REPORT)).get(1));
  }
}
