/*
 * Runs the result metadata against a live database through the real JdbcOdbcAPI, after recreating
 * the item table once for the whole class. Each test executes a query on the shared OdbcHost, with
 * or without a column map, and checks one group of answers against the table's declared columns.
 * The handles stay open until disconnect closes the host.
 */
package dbmaster.sql;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the metadata, asked of the PostgreSQL ODBC driver through the real JdbcOdbcAPI.
 */
public class JdbcOdbcResultSetMetaDataTest {
    /**
     * The five columns, in order: serial id, the label alias of the NOT NULL varchar,
     * numeric(10,2), date and money.
     */
    static final String QUERY = "SELECT id, name AS label, price, made, cost FROM item";
    static OdbcHost host;

    @BeforeClass
    public static void connect() throws SQLException {
	host = new OdbcHost(OdbcHost.CONNECTION);
	host.execute("DROP TABLE IF EXISTS item");
	host.execute("CREATE TABLE item (id serial PRIMARY KEY, name varchar(40) NOT NULL, price numeric(10,2), made date, cost money)");
    }

    @AfterClass
    public static void disconnect() {
	host.close();
    }

    static JdbcOdbcResultSetMetaData meta(String sql, int... map) throws SQLException {
	JdbcOdbcStatement statement = new JdbcOdbcStatement();
	// An empty map argument leaves the statement without a map, so columns pass straight through.
	if (map.length > 0) {
	    statement.setColumnMap(map);
	}
	return new JdbcOdbcResultSetMetaData(new JdbcOdbcAPI(), host.execute(sql), statement);
    }

    @Test
    public void countsColumns() throws SQLException {
	assertEquals(5, meta(QUERY).getColumnCount());
    }

    @Test
    public void namesColumns() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	assertEquals("id", m.getColumnName(1));
	assertEquals("label", m.getColumnLabel(2));
    }

    @Test
    public void saysWhereColumnComesFrom() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	// the driver names the catalog only once it has looked up the column's table
	assertEquals("item", m.getTableName(2));
	assertEquals("public", m.getSchemaName(2));
	// The expected catalog matches the Database named in the default connection string, so another
	// dbmaster.odbc value changes it.
	assertEquals("dbmaster", m.getCatalogName(2));
    }

    @Test
    public void givesSqlType() throws SQLException {
	JdbcOdbcResultSetMetaData m = meta(QUERY);
	assertEquals(Types.DATE, m.getColumnType(4));
	assertEquals(Types.NUMERIC, m.getColumnSQLType(3));
	assertEquals("money", m.getColumnTypeName(5));
    }

    @Test
    public void givesJavaClass() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	assertEquals("java.lang.Integer", m.getColumnClassName(1));
	assertEquals("java.sql.Date", m.getColumnClassName(4));
	assertEquals("java.lang.Integer", JdbcOdbcResultSetMetaData.mapClass(Types.TINYINT));
	assertEquals("java.sql.Array", JdbcOdbcResultSetMetaData.mapClass(Types.ARRAY));
    }

    @Test
    public void sizesColumn() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	// price is numeric(10,2): precision 10, scale 2, and the driver reports a display size of 12.
	assertEquals(12, m.getColumnDisplaySize(3));
	assertEquals(10, m.getPrecision(3));
	assertEquals(2, m.getScale(3));
    }

    @Test
    public void givesTraits() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	assertTrue(m.isAutoIncrement(1));
	assertFalse(m.isAutoIncrement(2));
	assertTrue(m.isCaseSensitive(2));
	assertFalse(m.isCaseSensitive(1));
	assertTrue(m.isCurrency(5));
	assertFalse(m.isCurrency(3));
	assertTrue(m.isSearchable(3));
	assertTrue(m.isSigned(3));
	assertFalse(m.isSigned(2));
    }

    @Test
    public void saysWhetherWritable() throws SQLException {
	// Column 1 is an expression, column 2 a plain table column.
	ResultSetMetaData m = meta("SELECT price * 2 AS twice, name FROM item");
	// the driver calls a column writable only once it has looked up the column's table
	assertEquals("item", m.getTableName(2));
	assertTrue(m.isDefinitelyWritable(2));
	assertFalse(m.isReadOnly(2));
	assertFalse(m.isWritable(2));
	assertTrue(m.isReadOnly(1));
	assertFalse(m.isDefinitelyWritable(1));
    }

    @Test
    public void saysWhetherNullable() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	assertEquals(ResultSetMetaData.columnNoNulls, m.isNullable(2));
	assertEquals(ResultSetMetaData.columnNullable, m.isNullable(3));
	// with a map, a column that lands on driver column 1 has no nulls, though price may
	m = meta("SELECT price, name FROM item", 2, 1);
	// Map {2, 1} sends caller column 2 to driver column 1 (price) and caller column 1 to driver
	// column 2 (name).
	assertEquals(ResultSetMetaData.columnNoNulls, m.isNullable(2));
	assertEquals(ResultSetMetaData.columnNoNulls, m.isNullable(1));
    }

    @Test
    public void columnMapReordersAndHides() throws SQLException {
	// Map {3, 1} exposes two columns: caller 1 is price and caller 2 is id.
	ResultSetMetaData m = meta(QUERY, 3, 1);
	assertEquals(2, m.getColumnCount());
	assertEquals("price", m.getColumnName(1));
	assertEquals(Types.INTEGER, m.getColumnType(2));
	assertEquals(2, m.getScale(1));
	// Column 3 is past the map, so Statement.mapColumn raises the error before the driver is
	// asked.
	assertEquals("Invalid column number: Statement.mapColumn(3)", assertThrows(SQLException.class, () -> m.getColumnName(3)).getMessage());
    }

    @Test
    public void refusesColumnOutOfRange() throws SQLException {
	ResultSetMetaData m = meta(QUERY);
	// Without a map, columns 0 and 6 are still refused, and the message names the metadata method
	// asked.
	assertEquals("Invalid column number: ResultSetMetaData.getScale(0)", assertThrows(SQLException.class, () -> m.getScale(0)).getMessage());
	assertEquals("Invalid column number: ResultSetMetaData.getSchemaName(6)", assertThrows(SQLException.class, () -> m.getSchemaName(6)).getMessage());
    }

    @Test
    public void tracesToLogWriter() throws SQLException {
	StringWriter log = new StringWriter();
	ResultSetMetaData untraced = meta(QUERY);
	// untraced was made before the log writer existed, so its needTrace stays false.
	DriverManager.setLogWriter(new PrintWriter(log));
	try {
	    untraced.getPrecision(3);
	    assertEquals("", log.toString());
	    meta(QUERY).getPrecision(3);
	    assertTrue(log.toString().contains("ResultSetMetaData.getPrecision(3)"));
	} finally {
	    // Clearing the writer keeps later tests from tracing.
	    DriverManager.setLogWriter(null);
	}
    }

    @Test
    public void driverErrorsBecomeSQLException() throws SQLException {
	// Map {99} sends column 1 to a driver column that does not exist, and the driver's SQLSTATE
	// comes through.
	SQLException e = assertThrows(SQLException.class, () -> meta(QUERY, 99).getColumnName(1));
	assertEquals("07009", e.getSQLState());
	assertTrue(e.getMessage().length() > 0);
	// Handle 0 is not a statement, so the call fails and the message reports return code -2.
	assertTrue(assertThrows(SQLException.class, () -> new JdbcOdbcAPI().jdbcNumResultCols(0)).getMessage().contains("-2"));
    }

    @Test
    public void convertsOdbcTypes() throws SQLException {
	assertEquals(Types.DATE, JdbcOdbc.odbc2JavaType(9));
	assertEquals(Types.TIME, JdbcOdbc.odbc2JavaType(10));
	assertEquals(Types.TIMESTAMP, JdbcOdbc.odbc2JavaType(11));
	assertEquals(Types.NCHAR, JdbcOdbc.odbc2JavaType(-8));
	assertEquals(Types.LONGNVARCHAR, JdbcOdbc.odbc2JavaType(-10));
	// -9 has no case in the switch and comes back unchanged as Types.NVARCHAR.
	assertEquals(Types.NVARCHAR, JdbcOdbc.odbc2JavaType(-9));
	// A code that mapClass does not know gives null.
	assertNull(JdbcOdbcResultSetMetaData.mapClass(99));
    }
}
