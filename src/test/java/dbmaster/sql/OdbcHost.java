/*
 * Sets up the ODBC side that the bridge itself does not: it allocates and configures an
 * environment, connects with a connection string, and runs statements. It hands each statement
 * handle out as a long. Every statement handle is remembered so that close can free them before
 * disconnecting and freeing the connection and environment. All calls go through check, which
 * turns a negative return code into an SQLException.
 */
package dbmaster.sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * The caller's part of the bridge, for the tests and the example: an ODBC 3 environment, a
 * connection by SQLDriverConnect, and statements run by SQLExecDirect.
 */

public
class OdbcHost implements AutoCloseable {
    /**
     * The connection string: the system property dbmaster.odbc, by default this machine's
     * PostgreSQL over its local socket.
     */
    public static final String CONNECTION = System.getProperty("dbmaster.odbc", "Driver={PostgreSQL Unicode};Database=dbmaster");

    private static final NativeLibrary odbc = NativeLibrary.getInstance("odbc");
    private final Pointer henv;
    private final Pointer hdbc;
    private final List<Pointer> statements = new ArrayList<>();

    public OdbcHost(String connection) throws SQLException {
	henv = allocate(1, null);
	check(1, henv, "SQLSetEnvAttr", henv, 200, new Pointer(3), 0);
	hdbc = allocate(2, henv);
	check(2, hdbc, "SQLDriverConnect", hdbc, null, connection, (short) -3, null, (short) 0, null, (short) 0);
    }

    /**
     * Runs sql on a new statement.
     * @return the statement handle
     */
    public long execute(String sql) throws SQLException {
	Pointer hstmt = allocate(3, hdbc);
	statements.add(hstmt);
	// The handle is recorded before executing, so even a statement that fails is freed by close.
	check(3, hstmt, "SQLExecDirect", hstmt, sql, -3);
	// The raw address is what JdbcOdbcAPI turns back into a Pointer.
	return Pointer.nativeValue(hstmt);
    }

    public void close() {
	// Statements go first, then the connection, then the environment, each before the handle it
	// was allocated from; return codes are ignored.
	for (Pointer hstmt : statements) {
	    odbc.getFunction("SQLFreeHandle").invokeInt(new Object[] { (short) 3, hstmt });
	}
	odbc.getFunction("SQLDisconnect").invokeInt(new Object[] { hdbc });
	odbc.getFunction("SQLFreeHandle").invokeInt(new Object[] { (short) 2, hdbc });
	odbc.getFunction("SQLFreeHandle").invokeInt(new Object[] { (short) 1, henv });
    }

    private Pointer allocate(int type, Pointer parent) throws SQLException {
	PointerByReference handle = new PointerByReference();
	// Errors in allocation are read from the parent: a statement (3) reports on the connection's
	// type 2, while the environment has no parent and passes a null handle.
	check(type - 1, parent, "SQLAllocHandle", (short) type, parent, handle);
	return handle.getValue();
    }

    /**
     * Calls function and throws the first diagnostic record of handle when it fails.
     */
    private static void check(int type, Pointer handle, String function, Object... args) throws SQLException {
	short rc = (short) odbc.getFunction(function).invokeInt(args);
	if (rc < 0) {
	    byte[] state = new byte[6];
	    byte[] message = new byte[1024];
	    odbc.getFunction("SQLGetDiagRec").invokeInt(new Object[] { (short) type, handle, (short) 1, state, new IntByReference(), message, (short) message.length, new ShortByReference() });
	    // Unlike JdbcOdbcAPI.check, the diagnostic call's own result is not checked and the native
	    // error code is dropped.
	    throw new SQLException(function+" failed ("+rc+"): "+Native.toString(message), Native.toString(state));
	}
    }
}
