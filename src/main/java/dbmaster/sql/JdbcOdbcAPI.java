/*
 * Makes ODBC calls by name through JNA on the shared libodbc library and turns their outputs into
 * Java values. Each public method turns the long handle back into a Pointer and passes JNA
 * reference objects for the driver's outputs. It then hands the return code to check before
 * reading those outputs. check turns any negative code into an SQLException built from the
 * statement's first diagnostic record, so outputs are read only after a non-negative return.
 */
package dbmaster.sql;

import java.sql.SQLException;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * The ODBC calls of the bridge, made through JNA on the ODBC driver manager (libodbc).
 * A call that fails throws an SQLException with the driver's SQLSTATE and message.
 */

public
class JdbcOdbcAPI extends JdbcOdbc {
    /**
     * Loaded once when the class loads, and shared by every instance and every call.
     */
    private static final NativeLibrary odbc = NativeLibrary.getInstance("odbc");

    /**
     * SQLNumResultCols: the number of columns in the result of hstmt.
     * @param hstmt the statement handle
     * @return the column count
     * @exception SQLException if the driver call fails
     */
    public int jdbcNumResultCols(long hstmt) throws SQLException {
	if (needTrace) {
	    trace("*NumResultCols ("+hstmt+")");
	}
	ShortByReference count = new ShortByReference();
	check(hstmt, call("SQLNumResultCols", new Pointer(hstmt), count));
	return count.getValue();
    }

    /**
     * SQLColAttribute for a field that the driver gives as a string.
     * @param hstmt the statement handle
     * @param column the driver's column number
     * @param field the ODBC descriptor field identifier
     * @return the attribute
     * @exception SQLException if the driver call fails
     */
    public String jdbcColAttributeStr(long hstmt, int column, int field) throws SQLException {
	if (needTrace) {
	    trace("*ColAttributeStr ("+hstmt+", "+column+", "+field+")");
	}
	// A value longer than the buffer comes back cut short; Native.toString stops at the first zero
	// byte.
	byte[] value = new byte[1024];
	check(hstmt, call("SQLColAttribute", new Pointer(hstmt), (short) column, (short) field, value, (short) value.length, new ShortByReference(), null));
	return Native.toString(value);
    }

    /**
     * SQLColAttribute for a field that the driver gives as a number.
     * @param hstmt the statement handle
     * @param column the driver's column number
     * @param field the ODBC descriptor field identifier
     * @return the attribute
     * @exception SQLException if the driver call fails
     */
    public int jdbcColAttributeInt(long hstmt, int column, int field) throws SQLException {
	if (needTrace) {
	    trace("*ColAttributeInt ("+hstmt+", "+column+", "+field+")");
	}
	NativeLongByReference value = new NativeLongByReference();
	// With a null string buffer the driver writes the number into the last, pointer-sized
	// argument; intValue keeps only its low 32 bits.
	check(hstmt, call("SQLColAttribute", new Pointer(hstmt), (short) column, (short) field, null, (short) 0, null, value));
	return value.getValue().intValue();
    }

    /**
     * SQLDescribeCol. Each output that is null is skipped; the others get the driver's value
     * in their first slot.
     * @param hstmt the statement handle
     * @param column the driver's column number
     * @param name the buffer for the column name, or null
     * @param bufferLength the length of name
     * @param nameLength the length of the name, or null
     * @param dataType the ODBC type, or null
     * @param columnSize the column size, or null
     * @param decimalDigits the decimal digits, or null
     * @param nullable the nullability, or null
     * @exception SQLException if the driver call fails
     */
    public void jdbcDescribeCol(long hstmt, int column, byte[] name, int bufferLength, int[] nameLength,
				int[] dataType, long[] columnSize, int[] decimalDigits, int[] nullable) throws SQLException {
	if (needTrace) {
	    trace("*DescribeCol ("+hstmt+", "+column+")");
	}
	// The order here must match the argument slots values[0] to values[3] in the call below: name
	// length, data type, decimal digits, nullable.
	int[][] outputs = { nameLength, dataType, decimalDigits, nullable };
	ShortByReference[] values = new ShortByReference[outputs.length];
	for (int i = 0; i < outputs.length; i++) {
	    if (outputs[i] != null) {
		values[i] = new ShortByReference();
	    }
	}
	// The column size is kept apart because the driver writes it as a pointer-sized number, not a
	// short.
	NativeLongByReference size = columnSize == null ? null : new NativeLongByReference();
	// A null reference reaches the driver as a null pointer, so the driver skips that output.
	check(hstmt, call("SQLDescribeCol", new Pointer(hstmt), (short) column, name, (short) bufferLength,
			  values[0], values[1], size, values[2], values[3]));
	for (int i = 0; i < outputs.length; i++) {
	    if (outputs[i] != null) {
		outputs[i][0] = values[i].getValue();
	    }
	}
	if (columnSize != null) {
	    columnSize[0] = size.getValue().longValue();
	}
    }

    private static short call(String function, Object... args) {
	// invokeInt gives an int; the cast keeps the low 16 bits that ODBC returns as a short.
	return (short) odbc.getFunction(function).invokeInt(args);
    }

    /**
     * Throws the statement's first diagnostic record when rc is a failure (negative).
     */
    private static void check(long hstmt, short rc) throws SQLException {
	// Zero and positive codes, warnings included, count as success.
	if (rc >= 0) {
	    return;
	}
	// Five SQLSTATE characters plus the terminating zero byte.
	byte[] state = new byte[6];
	byte[] message = new byte[1024];
	IntByReference nativeError = new IntByReference();
	short diag = call("SQLGetDiagRec", (short) 3, new Pointer(hstmt), (short) 1, state, nativeError, message, (short) message.length, new ShortByReference());
	// When even the diagnostic cannot be read, only rc is reported; the tests expect the message
	// for hstmt 0 to contain -2.
	if (diag != 0 && diag != 1) {
	    throw new SQLException("ODBC call failed with return code "+rc);
	}
	// Carries the driver's message, SQLSTATE and native code; asking for driver column 99 gives
	// SQLSTATE 07009 in the tests.
	throw new SQLException(Native.toString(message), Native.toString(state), nativeError.getValue());
    }
}
