/*
 * Opens an ODBC connection from the first argument and runs the query in the second. It then
 * prints every column's metadata and shows the error for one column past the end.
 */
package dbmaster.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Prints the column metadata of a query: Example connection-string select
 */

public
class Example {
    public static void main(String[] args) throws SQLException {
	try (OdbcHost host = new OdbcHost(args[0])) {
	    // The statement has no column map, so caller columns equal driver columns.
	    ResultSetMetaData meta = new JdbcOdbcResultSetMetaData(new JdbcOdbcAPI(), host.execute(args[1]), new JdbcOdbcStatement());
	    int count = meta.getColumnCount();
	    System.out.println("columns: "+count);
	    for (int i = 1; i <= count; i++) {
		// isNullable returns 0, 1 or 2, which index the three words printed for nullability.
		System.out.println(i+": name="+meta.getColumnName(i)+" label="+meta.getColumnLabel(i)
				   +" table="+meta.getTableName(i)+" schema="+meta.getSchemaName(i)+" catalog="+meta.getCatalogName(i)
				   +" type="+meta.getColumnType(i)+" "+meta.getColumnTypeName(i)+" class="+meta.getColumnClassName(i)
				   +" size="+meta.getColumnDisplaySize(i)+" precision="+meta.getPrecision(i)+" scale="+meta.getScale(i)
				   +" autoIncrement="+meta.isAutoIncrement(i)+" caseSensitive="+meta.isCaseSensitive(i)
				   +" currency="+meta.isCurrency(i)+" searchable="+meta.isSearchable(i)+" signed="+meta.isSigned(i)
				   +" readOnly="+meta.isReadOnly(i)+" writable="+meta.isWritable(i)
				   +" definitelyWritable="+meta.isDefinitelyWritable(i)
				   +" nullable="+new String[] { "NOT NULL", "yes", "unknown" }[meta.isNullable(i)]);
	    }
	    try {
		// Column count + 1 is out of range, so this call is expected to throw and print its
		// message.
		meta.getColumnName(count + 1);
	    } catch (SQLException e) {
		System.out.println("column "+(count + 1)+": "+e.getMessage());
	    }
	}
    }
}
