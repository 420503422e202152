/*
 * Holds an optional column map that turns the caller's 1-based column numbers into the driver's,
 * for result metadata to consult before each driver call. setColumnMap installs or removes the
 * map, mapColumn translates and range-checks, and colMapLength reports its size.
 */
package dbmaster.sql;

import java.sql.SQLException;

/**
 * The statement that owns a result: it holds the column map that turns a caller's column
 * number into the driver's, and hands on the resource bundle.
 */

public
class JdbcOdbcStatement extends JdbcOdbc {
    /**
     * Caller column n is driver column colMap[n-1]; null when there is no map.
     */
    protected int[] colMap;

    /**
     * Sets the column map; null removes it.
     * @param colMap the driver's column number for each caller column
     */
    public void setColumnMap(int[] colMap) {
	if (needTrace) {
	    trace("*Statement.setColumnMap("+java.util.Arrays.toString(colMap)+")");
	}
	this.colMap = colMap;
    }

    /**
     * Turns a caller's column number into the driver's.
     * @param columnNumber the first colum is 1, the second is 2...
     * @return the driver's column number
     * @exception SQLException if the map does not hold the column
     */
    public int mapColumn(int columnNumber) throws SQLException {
	if (needTrace) {
	    trace("*Statement.mapColumn("+columnNumber+")");
	}
	if (colMap == null) {
	    return columnNumber;
	}
	// With map {3, 1}, column 2 becomes driver column 1 and column 3 fails as
	// "Statement.mapColumn(3)"; the mapped values themselves are not checked, so 99 goes on to the
	// driver.
	if (columnNumber <= 0 || columnNumber > colMap.length) {
	    JDBCError("JERR_INV_COLUMN_NUM", "Statement.mapColumn("+columnNumber+")");
	}
	return colMap[columnNumber - 1];
    }

    /**
     * @return the length of the column map, or -1 when there is none
     */
    public int colMapLength() {
	if (needTrace) {
	    trace("*Statement.colMapLength()");
	}
	if (colMap == null) {
	    // -1 tells no map apart from an empty map of length 0.
	    return -1;
	}
	return colMap.length;
    }
}
