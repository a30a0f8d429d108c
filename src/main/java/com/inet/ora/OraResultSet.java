/*
 * Keeps a window of fetched rows in rowData, each an Object[] of byte[] cells. next refills the
 * window through connection.fetchRows once the position passes its end, trims it to maxRows, and
 * notes the end of data when a fetch falls short of fetchSize.
 */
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
    // With fetchSize 10, the first call fetches rows 0 to 9 with firstInData 0; when currentRow is
    // 9 the test 9 + 1 - 0 >= 10 holds, and the next fetch starts at row 10.
    if( rowData == null || currentRow + 1 - firstInData >= rowData.size() ) {
      if( endOfData ) {
        currentRow = firstInData + rowData.size();
        return false;
      }
      Object[] rows = connection.fetchRows( cursor.getCursorId(), fetchSize );
      firstInData = currentRow + 1;
      // no rows beyond maxRows
      int count = maxRows > 0 ? Math.min( rows.length, maxRows - firstInData ) : rows.length;
      rowData = new Vector( Arrays.asList( rows ).subList( 0, count ) );
      endOfData = count < fetchSize;
    }
    currentRow++;
    return currentRow - firstInData < rowData.size();
  }

  byte[] getCellBytes( int column ) throws SQLException {
    int row = currentRow - firstInData;
    if( currentRow < 0 || rowData == null || row >= rowData.size() ) {
      throw OraDriver.createException( "Not on a valid row." );
    }
    byte[] value = (byte[])( (Object[])rowData.elementAt( row ) )[column - 1];
    // An empty cell array stands for SQL NULL and is returned as null.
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
