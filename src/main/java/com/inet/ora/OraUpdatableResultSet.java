package com.inet.ora;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

/**
 * A scroll sensitive result set that keeps the rowids of its rows and refetches
 * a window of rows by their rowids. Updates, inserts and deletes are executed
 * as separate statements on the table of the select statement.
 */
public class OraUpdatableResultSet extends OraResultSetBase implements ResultSet {

  OraPreparedStatement refetchStatement = null;
  int windowStart = -1;
  int windowEnd = -1;
  // orientation
  final static int FORWARD = 1;
  final static int REVERSE = 2;
  int fetchDirection = FORWARD;
  int offsetInWindow = 0;
  int anchorRow = 0;
  int paramOffset = 0;
  /**
   * windowValid is false until the first refetch; windowDirty forces a refetch after an insert or
   * delete changed rowIds.
   */
  private boolean windowValid = false;
  private boolean windowDirty = false;

  public void setFetchSize( int v ) throws java.sql.SQLException {
    // ignore: fixed
  }

  public void close() {
    super.close();
    if( refetchStatement != null ) {
      refetchStatement.close();
    }
  }

  byte[] getCellBytes( int column ) throws java.sql.SQLException {
    if( rowIds.size() == 0 ) {
      throw OraDriver.createException( "No rows available." );
    }
    if( isBeforeFirst() || isAfterLast() ) {
      throw OraDriver.createException( "Not on a valid row." );
    }
    // Is the row within bounds of the window? If not, refetch the window
    if( currentRow > windowEnd || currentRow < windowStart || !windowValid || windowDirty ) {
      // prepare rows to refetch from the server
      int nrRows = rowIds.size();
      // assumption: if the current row is behind the previous position we want to navigate forward
      if( currentRow > previousRow ) {
        fetchDirection = FORWARD;
      } else {
        fetchDirection = REVERSE;
      }

      if( fetchDirection == FORWARD ) {
        // moving forward: the current row is >= the end of the window
        windowEnd = currentRow + fetchSize - 1;
        // Example: fetchSize 10, 25 rows, currentRow 20 gives windowEnd 24 and windowStart 15.
        // Near the end the window is shifted back so that it stays full.
        if( windowEnd > nrRows - 1 ) {
          windowEnd = nrRows - 1;
        }
        windowStart = windowEnd - fetchSize + 1;
        if( windowStart < 0 ) {
          windowStart = 0;
        }
      } else {
        // moving backward: the current row is <= the start of the window
        windowStart = currentRow - fetchSize + 1;
        // Example: fetchSize 10, currentRow 3 gives windowStart -6, clamped to 0, and windowEnd 9.
        if( windowStart < 0 ) {
          windowStart = 0;
        }
        windowEnd = windowStart + fetchSize - 1;
        if( windowEnd > nrRows - 1 ) {
          windowEnd = nrRows - 1;
        }
      }
      offsetInWindow = currentRow - windowStart;
      anchorRow = currentRow;
      // Refetch uses rowids
      // Fill parameters for refetch stmt:
      int lastIdx = Math.min( nrRows, fetchSize );
      for( int idx = 0; idx < fetchSize; idx++ ) {
        if( idx < nrRows ) {
          // Rowids are bound in reverse order. This is harmless because rows are matched by rowid
          // below, not by position.
          refetchStatement.parameters.setParam( lastIdx - idx + paramOffset - 1, OraPreparedStatement.ROWID,
              rowIds.elementAt( windowStart + idx ), 0, 11, 0 );
        } else {
          // Unused IN-list slots are bound to NULL, which matches no row.
          refetchStatement.setNull( idx + 1 + paramOffset, Types.VARCHAR );
        }
      }
      // Perform refetch
      OraResultSet refetchRS = (OraResultSet)refetchStatement.executeQuery();
      refetchRS.next();
      if( rowData == null ) {
        rowData = new Vector( fetchSize );
      }
      // put the new found records in the window
      rowData.clear();
      int nrElems = Math.min( rowIds.size() - windowStart, fetchSize );
      int nrFound = refetchRS.rowData.size();

      cellLoop : for( int idx2 = 0; idx2 < nrElems; idx2++ ) {
        byte[] singleID = (byte[])rowIds.elementAt( windowStart + idx2 );
        boolean found = false;
        // First check highest probability: exact same position exist
        if( idx2 < nrFound ) {
          Object[] arrRow = (Object[])refetchRS.rowData.get( idx2 );
          // The rowid is the last column of each refetched row.
          byte[] fetchID = (byte[])arrRow[arrRow.length - 1];
          if( OraConnection.bytesEqual( singleID, fetchID ) ) {
            // Found, process next
            found = true;
            rowData.add( arrRow );
            continue cellLoop;
          }
        }
        // Now: simple search for single id
        for( int idx3 = 0; idx3 < nrFound; idx3++ ) {
          Object[] row = (Object[])refetchRS.rowData.get( idx3 );
          byte[] singleFetchID = (byte[])row[row.length - 1];
          if( OraConnection.bytesEqual( singleID, singleFetchID ) ) {
            // Found, process next
            found = true;
            rowData.add( row );
            continue cellLoop;
          }
        }
        // A rowid that was not returned is removed from rowIds. idx2 and nrElems are decremented
        // so that the next rowid, which shifts into this index, is still checked.
        if( found == false ) {
          // Deleted by another session
          rowIds.removeElementAt( windowStart + idx2 );
          idx2--;
          nrElems--;
        }
      }
      refetchRS.close();
      windowValid = true;
      windowDirty = false;
    }
    // relative row number
    int rowIdx = currentRow - anchorRow + offsetInWindow;
    // If rows were removed during refetch, the window is shorter and the current position may lie
    // past it.
    if( rowIdx >= rowData.size() ) {
      throw OraDriver.createStateException( connection, "Current row was deleted.", "01001" );
    }
    byte[] ret = (byte[])( (Object[])rowData.elementAt( rowIdx ) )[column - 1];
    // An empty byte array stands for SQL NULL.
    if( ret.length == 0 ) {
      lastWasNull = true;
      return null;
    }
    lastWasNull = false;
    return ret;
  }

  int getRowCount() {
    return rowIds.size();
  }

  /**
   * Updates the current row in this result set.
   */
  public void updateRow() throws SQLException {
    checkUpdatable();
    checkValidRow();
    if( onInsertRow ) {
      throw OraDriver.createException( "Cannot update row while standing on insertrow." );
    }
    // Without pending updates nothing is executed.
    if( updatedValues != null ) {
      updateCurrentRow();
    }
  }

  /**
   * Deletes the current row from this result set.
   */
  public void deleteRow() throws java.sql.SQLException {
    checkUpdatable();
    if( onInsertRow ) {
      throw OraDriver.createException( "Currently on insertrow." );
    }
    checkValidRow();
    byte[] rowid = (byte[])rowIds.elementAt( currentRow );
    Statement del = connection.createStatement();
    try {
      del.execute( "delete from " + tableName + " where rowid ='" +
          connection.rowIdToString( rowid, -1 ) + "'" );
    } finally {
      del.close();
    }
    rowIds.removeElementAt( currentRow );
    // Moves back one row so that next() lands on the row that followed the deleted one.
    currentRow--;
    windowDirty = true;
  }

  /**
   * Create a <code>OraUpdatableResultSet</code> for <code>selectStatement</code>
   */
  OraUpdatableResultSet( OraStatement stmt, OraStatementInfo qi, CachedCursor cst,
      Vector rows, String selectStatement, boolean isUpdatable,
      EscapedParameterMetaData binds ) throws SQLException {
    super( stmt, qi, cst );
    // The refetch statement has one placeholder per fetchSize row, so at most 64 placeholders.
    if( fetchSize > 64 ) {
      fetchSize = 64;
      // so the refetch-stmt is not to long.
    }
    resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
    if( !isUpdatable ) {
      concurrency = ResultSet.CONCUR_READ_ONLY;
    } else {
      tableName = extractTableName( selectStatement );
      if( tableName == null ) {
        addWarning(
            "Cannot determine tablename from statement. Downgrade to "
                + "ResultSet.TYPE_SCROLL_SENSITIVE / ResultSet.CONCUR_READ_ONLY." );
        concurrency = ResultSet.CONCUR_READ_ONLY;
      } else {
        concurrency = ResultSet.CONCUR_UPDATABLE;
      }
    }
    this.rowIds = rows;
    this.sql = selectStatement;
    refetchStatement = prepareRefetch( sql, binds );
  }

  /**
   * Inserts the values of the insert row into the table and appends the
   * returned rowid to the rows of this result set.
   */
  @SuppressWarnings("unchecked")
  public void insertRow() throws SQLException {
    try {
      // build statement
      StringBuffer insert = new StringBuffer();
      Vector colNames = new Vector();
      int colCnt = updatedValues.length;
      // Only columns that were set on the insert row are listed; the others get the table
      // defaults.
      insert.append( "{call insert into " ).append( tableName ).append( "( " );
      // split up enumeration: columns and values
      boolean firstIteration = true;
      int ii = 0;
      for( int i = 0; i < colCnt; i++ ) {
        if( updatedValues[i] != null ) {
          if( firstIteration == false ) {
            insert.append( ',' );
          } else {
            firstIteration = false;
          }
          String name = columnInfo.columnName( i );
          colNames.add( name );
          insert.append( '"' ).append( name ).append( '"' );
        }
      }
      insert.append( ") values(" );
      Vector colValues = new Vector();
      firstIteration = true;
      for( int i = 0; i < colCnt; i++ ) {
        if( updatedValues[i] != null ) {
          if( firstIteration == false ) {
            insert.append( ',' );
          } else {
            firstIteration = false;
          }
          insert.append( '?' );
          colValues.addElement( "?" );
        }
      }
      insert.append( ") returning rowid into ?}" );
      OraCallableStatement call = (OraCallableStatement)connection.prepareCall( insert.toString() );
      byte[] rowid;
      try {
        // set needed parameters
        call.tableName = tableName;
        call.columnNames = colNames;
        call.columnValues = colValues;
        // set values for inputs
        for( int i = 0; i < colCnt; i++ ) {
          if( updatedValues[i] != null ) {
            call.parameters.setSlot( ii++, updatedValues[i] );
          }
        }
        // set ?: rowid position
        call.registerOutParameter( ++ii, Types.VARCHAR );
        // perform insert
        call.executeUpdate();
        // Values are cleared once the insert succeeded, so the insert row starts empty afterwards.
        Arrays.fill( updatedValues, null );
        // get rowid
        rowid = call.getBytes( ii );
      } finally {
        call.close();
      }
      // get rowset
      currentRow = rowIds.size();
      rowIds.addElement( rowid );
      windowDirty = true;
    } catch( Throwable e ) {
      throw OraDriver.wrapException( e );
    }
  }

  /**
   * Writes the updated values of the current row to the table, using the
   * rowid of the current row.
   */
  void updateCurrentRow() throws java.sql.SQLException {
    try {
      // build statement
      StringBuffer indirectSQL = new StringBuffer();
      Vector fieldnames = new Vector();
      // split up enumeration: columns and values
      boolean first = true;
      int colCnt = updatedValues.length;
      indirectSQL.append( "update " ).append( tableName ).append( " set " );
      for( int i = 0; i < colCnt; i++ ) {
        if( updatedValues[i] == null ) {
          continue;
        }
        if( first == false ) {
          indirectSQL.append( ',' );
        } else {
          first = false;
        }
        String name = columnInfo.columnName( i );
        fieldnames.add( name );
        indirectSQL.append( '"' ).append( name ).append( "\"=?" );
      }
      indirectSQL.append( " where rowid='" );
      byte[] rowid = (byte[])rowIds.elementAt( currentRow );
      // Each byte becomes one char with a zero high byte, so no charset conversion is applied.
      String srowid = new String( rowid, 0, 0, rowid.length );
      indirectSQL.append( srowid );
      indirectSQL.append( '\'' );
      OraPreparedStatement prep = (OraPreparedStatement)connection.prepareStatement( indirectSQL.toString() );
      try {
        // set values for input
        int ii = 0;
        for( int i = 0; i < updatedValues.length; i++ ) {
          if( updatedValues[i] == null ) {
            continue;
          }
          prep.parameters.setSlot( ii++, updatedValues[i] );
          updatedValues[i] = null;
        }
        // The values are bound: no updates are pending any more.
        updatedValues = null;
        // do update
        prep.executeUpdate();
      } finally {
        prep.close();
      }
      // Set updated row
      refreshRow( currentRow - anchorRow + offsetInWindow, fieldnames, srowid );
    } catch( Throwable e ) {
      throw OraDriver.wrapException( e );
    }
  }

  /**
   * Prepare the statement that refetches the rows of the window by their rowids.
   */
  private OraPreparedStatement prepareRefetch( String query,
      EscapedParameterMetaData binds ) throws SQLException {
    StringBuffer selectStatement = OraStatement.createSelectBuffer( connection, query, 
        true, null );
    selectStatement.append( " where rowid in(?" );
    for( int i = 1; i < fetchSize; i++ ) {
      selectStatement.append( ",?" );
    }
    selectStatement.append( ')' );
    OraPreparedStatement stmt = (OraPreparedStatement)connection.prepareStatement( selectStatement.toString() );
    stmt.setFetchSize( fetchSize );
    stmt.setMaxFieldSize( maxFieldSize );
    stmt.setMaxRows( maxRows );
    if( binds != null ) {
      // The select's own bind parameters come first and are copied over. Example: 2 binds and
      // fetchSize 64 give 66 parameters and a paramOffset of 2.
      paramOffset = stmt.parameters.paramCount - fetchSize;
      for( int i = 0; i < paramOffset; i++ ) {
        stmt.parameters.params[i] = binds.params[i];
      }
    }
    return stmt;
  }

  void checkValidRow() throws SQLException {
    if( isBeforeFirst() || isAfterLast() ) {
      throw OraDriver.createException( "Not on a valid row." );
    }
  }
}
