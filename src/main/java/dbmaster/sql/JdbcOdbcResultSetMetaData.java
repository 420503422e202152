package dbmaster.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ResourceBundle;

/**
 * An object that can be used to get information about the types
 * and properties of the columns in a <code>ResultSet</code> object.
 * The following <code>ResultSet</code> methods
 * generate one of these objects:
 *
 * <ul>
 * <li><code>ResultSet.getMetaData</code>
 * </ul>
 *
 * @see ResultSet#getMetaData
 * @see ResultSetMetaData
 */

public
class JdbcOdbcResultSetMetaData extends JdbcOdbc implements ResultSetMetaData {
    /**
     * Native handle and API used for every column query. They stay valid only while the statement
     * that produced them is open.
     */
    protected JdbcOdbcAPI odbcApi;
    protected long hstmt;
    /**
     * Supplies the column map that translates caller column numbers, and the resource bundle.
     */
    protected JdbcOdbcStatement statement;
    protected int columnCount;

    public JdbcOdbcResultSetMetaData(JdbcOdbcAPI odbcApi, long hstmt, JdbcOdbcStatement statement) throws SQLException {
	if (needTrace)  {
	    trace("new ResultSetMetaData");
	}
	this.odbcApi = odbcApi;
	this.hstmt = hstmt;
	this.statement = statement;
	// Captured once here and used as the upper bound in every per-column check. Columns hidden or
	// reordered by the statement's map do not change it.
	columnCount = this.odbcApi.jdbcNumResultCols(hstmt);
    }


    /**
     * Get the designated column's table's catalog name.
     * @param columnNumber the first colum is 1, the second is 2...
     * @return catalog name, or ""
     * @exception SQLException if a database access error occurs
     */
    public String getCatalogName(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getCatalogName("+columnNumber+")");
	}
	// The check runs on the caller's 1-based number before mapColumn rewrites it. Checking after
	// mapping would test the driver-side index instead. Numbers outside 1..columnCount are
	// reported through JDBCError.
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getCatalogName("+columnNumber+")");
	}
	// Turns the caller's column number into the one the driver uses for hstmt. Every accessor
	// below does the same before touching the driver.
	columnNumber = statement.mapColumn(columnNumber);
	// Attribute code 17 selects what this method returns. The same call with 18, 1011, 14, 16 or
	// 15 gives the label, name, type name, schema and table used by the other getters.
	return odbcApi.jdbcColAttributeStr(hstmt, columnNumber, 17);
    }


    /**
     * What's the fully-qualified name of the java class whose instances
     * should be passed to method <code>ResultSet.getObject</code> to fetch
     * the value in the column specified by columnNumber.
     *
     * @param columnNumber the first colum is 1, the second is 2...
     * @return class name, or null
     * @exception SQLException if a database access error occurs
     */

    public String getColumnClassName(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnClassName("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnClassName("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	int[] sqlType = new int[1];
	// 99 is preset so that, if jdbcDescribeCol leaves the slot unwritten, the caller gets 99 and
	// not a zero that could pass for a real type code.
	sqlType[0] = 99;
	// Only the type slot is requested; the nulls and the zero length skip the name and the other
	// outputs.
	odbcApi.jdbcDescribeCol(hstmt, columnNumber, null, 0, null, sqlType, null, null, null);
	// The describe result goes through odbc2JavaType before the class lookup. A type that mapClass
	// does not list makes this return null.
	return mapClass(odbc2JavaType(sqlType[0]));
    }


    /**
     * What's the number of columns in the ResultSet?
     * @return the number
     * @exception SQLException if a database access error occurs
     */

    public int getColumnCount() throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnCount()");
	}
	// The count comes from the column map when the statement has one, and -1 means it has none. In
	// that case the driver is asked again rather than reusing the cached columnCount, so the
	// number returned can differ from the bound that the other methods check against.
	int mapLength = statement.colMapLength();
	if (mapLength == -1) {
	    mapLength = odbcApi.jdbcNumResultCols(hstmt);
	}
	return mapLength;
    }


    /**
     * What's the column's normal max width in chars?
     * @param columnNumber the first colum is 1, the second is 2, etc.
     * @return the column size
     * @exception SQLException if a database access error occurs
     */

    public int getColumnDisplaySize(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnDisplaySize("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnDisplaySize("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	// Attribute 6 is returned as the display width in characters.
	return odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 6);
    }

    /**
     * What's the suggested column title for use in printouts and
     * displays?
     * @param columnNumber the first colum is 1, the second is 2, etc.
     * @return the column label
     * @exception SQLException if a database access error occurs
     */

    public String getColumnLabel(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnLabel("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnLabel("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	return odbcApi.jdbcColAttributeStr(hstmt, columnNumber, 18);
    }

    /**
     * What's a column's name?
     * @param columnNumber the first colum is 1, the second is 2, etc.
     * @return column name, or ""
     * @exception SQLException if a database access error occurs
     */

    public String getColumnName(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnName("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnName("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	return odbcApi.jdbcColAttributeStr(hstmt, columnNumber, 1011);
    }


    /**
     * What's a column's SQL type ?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return SQL type
     * @exception SQLException if a database access error occurs
     * @see Types
     */

    public int getColumnType(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnType("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnType("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	int[] sqlType = new int[1];
	sqlType[0] = 99;
	// Unlike getColumnClassName, this returns the raw described type without passing it through
	// odbc2JavaType.
	odbcApi.jdbcDescribeCol(hstmt, columnNumber, null, 0, null, sqlType, null, null, null);
	return sqlType[0];
    }

    /**
     * What's a column's SQL type ?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return SQL type
     * @exception SQLException if a database access error occurs
     * @see Types
     */
    protected int getColumnSQLType(int columnNumber) throws SQLException {
	// Same lookup as getColumnType but not part of ResultSetMetaData. An out-of-range number is
	// reported under the getColumnType name.
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnSQLType("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnType("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);

	int[] sqlType = new int[1];
	sqlType[0] = 99;
	odbcApi.jdbcDescribeCol(hstmt, columnNumber, null, 0, null, sqlType, null, null, null);
	return sqlType[0];
    }


    /**
     * What's the JDBC type's name used by the designated column?
     * @param columnNumber the first colum is 1, the second is 2, etc.
     * @return type name used by the driver
     * @exception SQLException if a database access error occurs
     */

    public String getColumnTypeName(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getColumnTypeName("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getColumnTypeName("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	return odbcApi.jdbcColAttributeStr(hstmt, columnNumber, 14);
    }


    /**
     * What's a column's number of decimal digits?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return precision
     * @exception SQLException if a database access error occurs
     */

    public int getPrecision(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getPrecision("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getPrecision("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	// Attribute 1005 is returned as the precision, and 1006 in getScale as the scale.
	return odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 1005);
    }

    /**
     * What's a column's number of digits to the right of the decimal point?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return scale
     * @exception SQLException if a database access error occurs
     */

    public int getScale(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getScale("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getScale("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	return odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 1006);
    }

    /**
     * What's a column's table's schema, object_qualifier
     * @param columnNumber the first colum is 1, the second is 2, etc.
     * @return schema name, or ""
     * @exception SQLException if a database access error occurs
     */

    public String getSchemaName(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getSchemaName("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getSchemaName("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	return odbcApi.jdbcColAttributeStr(hstmt, columnNumber, 16);
    }

    /**
     * What's a column's table name?
     * @param columnNumber the first colum is 1, the second is 2, etc.
     * @return table name, or ""
     * @exception SQLException if a database access error occurs
     */

    public String getTableName(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.getTableName("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.getTableName("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	return odbcApi.jdbcColAttributeStr(hstmt, columnNumber, 15);
    }


    /**
     * Is the column automatically numbered, thus read-only?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isAutoIncrement(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isAutoIncrement("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isAutoIncrement("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	// Only an exact 1 counts as true; any other driver value reads as false.
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 11) == 1) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Does a column's case matter?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isCaseSensitive(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isCaseSensitive("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isCaseSensitive("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 12) == 1) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Is the column a cash value?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isCurrency(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isCurrency("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isCurrency("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 9) == 1) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Will a write on the column definitely succeed?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isDefinitelyWritable(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isDefinitelyWritable("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isDefinitelyWritable("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	// Attribute 10 is shared by isDefinitelyWritable, isReadOnly and isWritable. A value of 1
	// makes this true, 0 makes isReadOnly true, and 2 makes isWritable true. Any other value
	// leaves all three false.
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 10) == 1) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Can you put a NULL in this column?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return one of the columnNullable values
     * @exception SQLException if a database access error occurs
     */

    public int isNullable(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isNullable("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isNullable("+columnNumber+")");
	}
	// Only when the statement has a column map is the number translated; otherwise the caller's
	// number is passed straight to the driver. A mapped column that lands on 1 is reported as
	// columnNoNulls without asking the driver.
	if (statement.colMapLength() > 0) {
	    columnNumber = statement.mapColumn(columnNumber);
	    if (columnNumber == 1) {
		return columnNoNulls;
	    }
	}

	// Attribute 1008 gives 1 for columnNullable and 0 for columnNoNulls; every other value,
	// including negatives, becomes columnNullableUnknown.
	int nullable = odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 1008);
	if (nullable == 1) {
	    return columnNullable;
	} else if (nullable == 0) {
	    return columnNoNulls;
	} else {
	    return columnNullableUnknown;
	}
    }


    /**
     * Is the column definitely not writable?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isReadOnly(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isReadOnly("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isReadOnly("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 10) == 0) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Can the column be used in a WHERE clause?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isSearchable(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isSearchable("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isSearchable("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	// Only 0 means not searchable; every other value counts as searchable.
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 13) == 0) {
	    return false;
	} else {
	    return true;
	}
    }


    /**
     * Is the column a signed number?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isSigned(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isSigned("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isSigned("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	// A result of 1 means unsigned. Every other value, 0 included, reports the column as signed.
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 8) == 1) {
	    return false;
	} else {
	    return true;
	}
    }


    /**
     * Is it possible for a write on the column to succeed?
     * @param columnNumber the first colum is 1, the second is 2...
     * @return true if so
     * @exception SQLException if a database access error occurs
     */

    public boolean isWritable(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("ResultSetMetaData.isWritable("+columnNumber+")");
	}
	if (columnNumber <= 0 || columnNumber > columnCount) {
	    JDBCError("JERR_INV_COLUMN_NUM", "ResultSetMetaData.isWritable("+columnNumber+")");
	}
	columnNumber = statement.mapColumn(columnNumber);
	if (odbcApi.jdbcColAttributeInt(hstmt, columnNumber, 10) == 2) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Maps a java.sql.Types code to a class name for getColumnClassName. The trace here runs on
     * every call, with no needTrace check. Codes not listed return null.
     */
    public static String mapClass(int sqlType) throws SQLException {
	JdbcOdbc.trace("ResultSetMetaData.mapClass"+sqlType+")");
	switch(sqlType) {
	case Types.LONGNVARCHAR:
	// Each case builds a new String, so callers must compare results with equals, not ==. For
	// example, CHAR, VARCHAR, NUMERIC and DECIMAL all return "java.lang.String" as separate
	// instances.
	case Types.LONGVARCHAR: return new String("java.lang.StringBuffer");
	case Types.NCHAR:
	case Types.CHAR: return new String("java.lang.String");
	case Types.NVARCHAR:
	case Types.VARCHAR: return new String("java.lang.String");
	case Types.BIT: return new String("java.lang.Boolean");
	case Types.TINYINT: return new String("java.lang.Integer");
	case Types.BIGINT: return new String("java.lang.Long");
	case Types.LONGVARBINARY: return new String("java.lang.StringBuffer");
	case Types.VARBINARY: return new String("java.lang.String");
	case Types.BINARY: return new String("java.lang.String");
	// All of these fall through to the generic Object class name.
	case Types.NULL:
	case Types.OTHER:
	case Types.JAVA_OBJECT:
	case Types.DISTINCT:
	case Types.STRUCT:
	case Types.REF: return new String("java.lang.Object");
	case Types.NUMERIC: return new String("java.lang.String");
	case Types.DECIMAL: return new String("java.lang.String");
	case Types.INTEGER: return new String("java.lang.Integer");
	case Types.SMALLINT: return new String("java.lang.Integer");
	case Types.FLOAT: return new String("java.lang.Float");
	case Types.REAL: return new String("java.lang.Float");
	case Types.DOUBLE: return new String("java.lang.Double");
	case Types.DATE: return new String("java.sql.Date");
	case Types.TIME: return new String("java.sql.Time");
	case Types.TIMESTAMP: return new String("java.sql.Timestamp");
	case Types.ARRAY: return new String("java.sql.Array");
	case Types.BLOB: return new String("java.lang.StringBuffer");
	case Types.CLOB: return new String("java.lang.StringBuffer");
	}
	return null;
    }

    /**
     * Uses the owning statement's bundle instead of holding one per metadata object, so the
     * statement must be non-null for this to work.
     */
    protected ResourceBundle getResourceBundle() {
	return statement.getResourceBundle();
    }

}
