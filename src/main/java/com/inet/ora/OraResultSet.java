package com.inet.ora;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

/**
 * The forward only result set of a query. next() fetches fetchSize rows at a time from the server
 * cursor into rowData.
 */
class OraResultSet extends OraResultSetBase {

  /** the 0-based row number of the first row in rowData */
  private int firstInData;
  private boolean endOfData;

  OraResultSet( OraStatement stmt, OraStatementInfo info, CachedCursor cs ) {
    super( stmt, info, cs );
  }

  public boolean next() throws SQLException {
    checkOpen();
    int next = currentRow + 1;
    if( rowData == null || next - firstInData >= rowData.size() ) {
      if( endOfData || ( maxRows > 0 && next >= maxRows ) ) {
        currentRow = rowData == null ? 0 : firstInData + rowData.size();
        return false;
      }
      Object[] rows = connection.fetchRows( cursor.getCursorId(), fetchSize );
      rowData = new Vector( Arrays.asList( rows ) );
      firstInData = next;
      endOfData = rows.length < fetchSize;
      if( rows.length == 0 ) {
        currentRow = next;
        return false;
      }
    }
    currentRow = next;
    return maxRows <= 0 || next < maxRows;
  }

  byte[] getCellBytes( int column ) throws SQLException {
    int row = currentRow - firstInData;
    if( currentRow < 0 || rowData == null || row >= rowData.size() ) {
      throw OraDriver.createException( "Not on a valid row." );
    }
    byte[] value = (byte[])( (Object[])rowData.elementAt( row ) )[column - 1];
    lastWasNull = value.length == 0;
    return lastWasNull ? null : value;
  }

  public boolean isBeforeFirst() {
    return currentRow < 0;
  }

  public boolean isAfterLast() {
    return endOfData && rowData != null && currentRow - firstInData >= rowData.size();
  }

  public boolean isFirst() {
    return currentRow == 0 && rowData != null && rowData.size() > 0;
  }

  public int getRow() {
    return isAfterLast() || currentRow < 0 ? 0 : currentRow + 1;
  }

}
