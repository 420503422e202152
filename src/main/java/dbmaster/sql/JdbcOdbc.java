/*
 * Gives the bridge's classes optional tracing to the DriverManager log writer, SQLExceptions
 * worded from a resource bundle, ODBC-to-JDBC type conversion and Wrapper-style self checks.
 * Subclasses test needTrace before building a trace string, and they send every error through
 * JDBCError, which traces and then throws.
 */
package dbmaster.sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ResourceBundle;

/**
 * Base of the bridge's classes: tracing to the JDBC log writer, errors from the resource
 * bundle, and the ODBC to JDBC type conversion.
 */

public
class JdbcOdbc {
    /**
     * True when a log writer was set on <code>DriverManager</code> as this object was made.
     */
    protected boolean needTrace = DriverManager.getLogWriter() != null;

    /**
     * Writes one line to the <code>DriverManager</code> log writer, or nothing when none is set.
     * @param message the line to write
     */
    public static void trace(String message) {
	DriverManager.println(message);
    }

    /**
     * Throws an SQLException whose message is the bundle's text for key, then the call it names.
     * @param key the resource bundle key
     * @param context the call that failed
     * @exception SQLException always
     */
    protected void JDBCError(String key, String context) throws SQLException {
	// needTrace was fixed when this object was made, so a log writer set later does not turn this
	// trace on.
	if (needTrace) {
	    trace("JDBCError("+key+", "+context+")");
	}
	// For example, key JERR_INV_COLUMN_NUM with context Statement.mapColumn(3) gives "Invalid
	// column number: Statement.mapColumn(3)", as the tests expect; an unknown key makes getString
	// throw MissingResourceException instead.
	throw new SQLException(getResourceBundle().getString(key)+": "+context);
    }

    /**
     * Converts an ODBC type code to its <code>java.sql.Types</code> code.
     * @param odbcType the ODBC type
     * @return the JDBC type
     */
    public static int odbc2JavaType(int odbcType) {
	switch(odbcType) {
	case 9: return Types.DATE;
	case 10: return Types.TIME;
	case 11: return Types.TIMESTAMP;
	case -8: return Types.NCHAR;
	case -10: return Types.LONGNVARCHAR;
	}
	// Any other code passes through unchanged: -9 stays -9, which is already Types.NVARCHAR.
	return odbcType;
    }

    /**
     * The bundle that holds the text of the bridge's errors.
     */
    protected ResourceBundle getResourceBundle() {
	return ResourceBundle.getBundle("dbmaster.sql.JdbcOdbcResource");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	if (needTrace) {
	    trace("isWrapperFor("+iface.getName()+")");
	}
	return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
	if (needTrace) {
	    trace("unwrap("+iface.getName()+")");
	}
	if (!iface.isInstance(this)) {
	    JDBCError("JERR_NOT_WRAPPER", "unwrap("+iface.getName()+")");
	}
	// JDBCError always throws, so the cast runs only when the check passed.
	return iface.cast(this);
    }
}
