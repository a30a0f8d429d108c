/*
 * Holds the state the result sets share: statement, connection, column info, the pooled cursor,
 * the position and the limits copied from the statement. Scrolling goes through moveTo, which
 * clamps the target against getRowCount(). The base getRowCount throws, so only a subclass that
 * overrides it can scroll, while OraResultSet overrides next and the position tests instead. The
 * implemented getters all start from getCellBytes through getString or getBytes and parse the
 * text. Update methods collect ParameterValue entries in updatedValues, which moveTo discards, and
 * many JDBC methods are refused with an SQLException.
 */
package com.inet.ora;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * The base of the result sets: navigation over getRowCount(), the getters, which all read
 * getCellBytes, and the collection of updated values for updatable result sets.
 */
abstract class OraResultSetBase implements ResultSet {

  /**
   * The statement that made this result set; getStatement returns it, and the constructor copies
   * its connection and limits.
   */
  OraStatement statement;
  /**
   * Supplies the charset for getString, the logger for close and the prepareStatement that
   * refreshRow uses.
   */
  OraConnection connection;
  /** the cursor of the query; it goes back to the pool on close */
  CachedCursor cursor;
  /**
   * Gives the column count, names and types for index checks, findColumn and getObject;
   * getMetaData returns it as it is.
   */
  OraStatementInfo columnInfo;
  /** the rowids of all rows of a scroll sensitive result set */
  Vector rowIds;
  /** the 0-based row; -1 is before the first row */
  int currentRow = -1;
  /**
   * moveTo stores here the position held before each move.
   */
  int previousRow = -1;
  /**
   * Rows per server fetch; setFetchSize accepts only positive values.
   */
  int fetchSize;
  /** rows of byte[] cells, Object[] each */
  Vector rowData;
  boolean lastWasNull;
  String tableName;
  /**
   * Holds one entry per column at index column - 1; it is null until the first update or
   * moveToInsertRow and is dropped by each move through moveTo.
   */
  ParameterValue[] updatedValues;
  /**
   * Set by moveToInsertRow and cleared by moveTo and moveToCurrentRow; while it is set,
   * cancelRowUpdates keeps the pending values.
   */
  boolean onInsertRow;
  /**
   * The query text from which refreshRow builds its select of the named columns.
   */
  String sql;
  /**
   * With these defaults checkUpdatable refuses the update methods until a subclass sets
   * CONCUR_UPDATABLE.
   */
  int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
  int concurrency = ResultSet.CONCUR_READ_ONLY;
  int maxFieldSize;
  /**
   * 0 means no limit, since OraResultSet applies maxRows only when it is above 0.
   */
  int maxRows;
  boolean closed;
  /**
   * The chain of warnings from addWarning, in the order added; clearWarnings drops it.
   */
  private SQLWarning warnings;

  OraResultSetBase( OraStatement stmt, OraStatementInfo info, CachedCursor cs ) {
    statement = stmt;
    connection = stmt.connection;
    columnInfo = info;
    cursor = cs;
    // The limits are copied once, so changing fetchSize, maxFieldSize or maxRows on the statement
    // later does not touch this result set.
    fetchSize = stmt.fetchSize;
    maxFieldSize = stmt.maxFieldSize;
    maxRows = stmt.maxRows;
  }

  /**
   * The cell of the current row for the 1-based column; null for SQL NULL, which also sets
   * lastWasNull.
   */
  abstract byte[] getCellBytes( int column ) throws SQLException;

  /**
   * OraResultSet does not override this, so its previous, first, last, absolute, relative,
   * beforeFirst, afterLast and isLast all end here and throw.
   */
  int getRowCount() throws SQLException {
    throw OraDriver.createException( "The result set is TYPE_FORWARD_ONLY." );
  }

  /**
   * Gives the cursor back to the pool.
   */
  public void close() {
    // closed is set first, and cursor becomes null, so a second close hands nothing to the pool
    // again; a failure while returning the cursor is only logged, and close still completes.
    closed = true;
    if( cursor != null ) {
      try {
        cursor.returnToPool();
      } catch( Exception ex ) {
        connection.logger.logException( ex );
      }
      cursor = null;
    }
  }

  public boolean isClosed() {
    return closed;
  }

  void checkOpen() throws SQLException {
    // Any getter that passes checkColumn, and each move through moveTo, fails with this after
    // close.
    if( closed ) {
      throw OraDriver.createException( "The result set is closed." );
    }
  }

  private int checkColumn( int column ) throws SQLException {
    checkOpen();
    // Valid indexes run from 1 to the column count; returning the index lets calls nest, as in
    // getCellBytes(checkColumn(i)).
    if( column < 1 || column > columnInfo.getColumnCount() ) {
      throw OraDriver.createException( "Invalid column index. <" + column + ">" );
    }
    return column;
  }

  void checkUpdatable() throws SQLException {
    if( concurrency != ResultSet.CONCUR_UPDATABLE ) {
      throw OraDriver.createException( "The result set is not updatable." );
    }
  }

  void addWarning( String msg ) {
    // setNextWarning appends to the end of the chain, so warnings keep the order in which they
    // were added.
    SQLWarning warning = new SQLWarning( msg );
    if( warnings == null ) {
      warnings = warning;
    } else {
      warnings.setNextWarning( warning );
    }
  }

  /**
   * The table of a select, or null if the statement names no single table.
   */
  String extractTableName( String select ) {
    // from[0] is taken as the start of the four-letter FROM keyword, which the + 4 skips, and
    // from[1] as the end of the table list; a negative from[0] means no FROM was found.
    int[] from = OraStatement.fromClause( select );
    if( from[0] < 0 ) {
      return null;
    }
    String tables = select.substring( from[0] + 4, from[1] ).trim();
    // Anything but one table gives null: "emp, dept" has a comma, "(select ...)" a parenthesis,
    // and "emp e join dept d on ..." matches the pattern, whose padding spaces let a join at
    // either end meet \s, while lower case catches JOIN and (?s) lets . cross line breaks.
    if( tables.length() == 0 || tables.indexOf( ',' ) >= 0 || tables.indexOf( '(' ) >= 0
        || ( ' ' + tables.toLowerCase() + ' ' ).matches( "(?s).*\\sjoin\\s.*" ) ) {
      return null;
    }
    // The first token drops an alias, so "scott.emp e" gives scott.emp.
    return tables.split( "\\s+" )[0];
  }

  /**
   * Reads the named columns of the row with the rowid again into the row of the window.
   */
  void refreshRow( int rowInWindow, Vector columnNames, String rowid ) throws SQLException {
    // rowInWindow indexes rowData, not the whole result; rows outside the window are left alone.
    if( rowData == null || rowInWindow < 0 || rowInWindow >= rowData.size() ) {
      // the row is not in the window; it is read when the window is fetched
      return;
    }
    // Only the named columns of sql are selected, narrowed to one row by its rowid, which is bound
    // as a string to the single placeholder.
    StringBuffer select = OraStatement.createSelectBuffer( connection, sql, false, columnNames ).append( " where rowid=?" );
    // A separate statement is prepared for the read and closed in finally, also when the query
    // fails.
    OraPreparedStatement stmt = (OraPreparedStatement)connection.prepareStatement( select.toString() );
    try {
      stmt.setString( 1, rowid );
      ResultSet rs = stmt.executeQuery();
      // If no row has the rowid any more, the window keeps its old cells.
      if( rs.next() ) {
        Object[] row = (Object[])rowData.elementAt( rowInWindow );
        for( int i = 0; i < columnNames.size(); i++ ) {
          byte[] value = rs.getBytes( i + 1 );
          // Each value lands in the column that findColumn gives for its name, and SQL NULL is
          // stored as an empty array, the form getCellBytes reads as null.
          row[findColumn( (String)columnNames.elementAt( i ) ) - 1] = value == null ? new byte[0] : value;
        }
      }
    } finally {
      stmt.close();
    }
  }

  private void update( int column, int sqlType, Object value ) throws SQLException {
    checkUpdatable();
    checkColumn( column );
    // The array is made on the first update and sized to the column count, so columns that are
    // never updated stay null.
    if( updatedValues == null ) {
      updatedValues = new ParameterValue[columnInfo.getColumnCount()];
    }
    ParameterValue pv = new ParameterValue();
    pv.value = value;
    pv.sqlType = sqlType;
    pv.length = OraPreparedStatement.valueLength( value );
    pv.isIn = true;
    // A second update of the same column replaces the first.
    updatedValues[column - 1] = pv;
  }

  static BigDecimal toBigDecimal( String value ) throws SQLException {
    try {
      // Surrounding blanks are trimmed first, so " 12.50 " gives 12.50; text such as "abc" raises
      // an SQLException with SQLState 22018.
      return new BigDecimal( value.trim() );
    } catch( NumberFormatException ex ) {
      throw OraDriver.createStateException( null, "Not a number. <" + value + ">", "22018" );
    }
  }

  /**
   * Reads a date, time or timestamp text of the server.
   */
  static Timestamp toTimestamp( String value ) throws SQLException {
    String s = value.trim();
    try {
      // Text without '-' is a time only and gets the epoch day put in front, while text with '-'
      // but no ':' is a date only and gets midnight added, so both reach the form
      // Timestamp.valueOf needs.
      if( s.indexOf( '-' ) < 0 ) {
        s = "1970-01-01 " + s;
      } else if( s.indexOf( ':' ) < 0 ) {
        s = s + " 00:00:00";
      }
      return Timestamp.valueOf( s );
    } catch( IllegalArgumentException ex ) {
      // Text that valueOf can't read gives SQLState 22007, with the original untrimmed value in
      // the message.
      throw OraDriver.createStateException( null, "Not a date. <" + value + ">", "22007" );
    }
  }

  /**
   * Moves to the 0-based row, clamped to the positions before the first and after the last row.
   */
  private boolean moveTo( int row ) throws SQLException {
    checkOpen();
    // getRowCount is asked before any state changes, so when it throws, the position and the
    // pending updates stay as they were.
    int count = getRowCount();
    previousRow = currentRow;
    // With 5 rows, a target of 7 becomes 5, the after-last position, and -3 becomes -1, before the
    // first row.
    currentRow = row < -1 ? -1 : row > count ? count : row;
    onInsertRow = false;
    // A move through here leaves the insert row and discards the values collected by the update
    // methods.
    updatedValues = null;
    // True only when the new position is a real row, 0 to count - 1.
    return currentRow >= 0 && currentRow < count;
  }

  public boolean next() throws SQLException {
    return moveTo( currentRow + 1 );
  }

  public boolean previous() throws SQLException {
    return moveTo( currentRow - 1 );
  }

  public boolean first() throws SQLException {
    return moveTo( 0 );
  }

  public boolean last() throws SQLException {
    return moveTo( getRowCount() - 1 );
  }

  public void beforeFirst() throws SQLException {
    moveTo( -1 );
  }

  public void afterLast() throws SQLException {
    moveTo( getRowCount() );
  }

  public boolean absolute( int row ) throws SQLException {
    // JDBC rows are 1-based: absolute(3) goes to index 2, absolute(-1) with 5 rows goes to index
    // 4, the last row, and absolute(0) goes to before the first row; absolute(-7) gives -2, which
    // is clamped to -1.
    return moveTo( row > 0 ? row - 1 : row < 0 ? getRowCount() + row : -1 );
  }

  public boolean relative( int rows ) throws SQLException {
    // relative(0) keeps the row but still clears pending updates through moveTo.
    return moveTo( currentRow + rows );
  }

  public boolean isBeforeFirst() throws SQLException {
    // With no rows at all, neither this test nor isAfterLast reports true.
    return currentRow < 0 && getRowCount() > 0;
  }

  public boolean isAfterLast() throws SQLException {
    return currentRow >= getRowCount() && getRowCount() > 0;
  }

  public boolean isFirst() throws SQLException {
    return currentRow == 0 && getRowCount() > 0;
  }

  public boolean isLast() throws SQLException {
    return currentRow == getRowCount() - 1;
  }

  public int getRow() throws SQLException {
    // The 1-based row number, or 0 when the position is before the first or after the last row.
    return currentRow >= 0 && currentRow < getRowCount() ? currentRow + 1 : 0;
  }

  public boolean wasNull() {
    return lastWasNull;
  }

  public int findColumn( String columnLabel ) throws SQLException {
    // The search is linear and case-insensitive, and with duplicate names the first column wins;
    // an unknown label throws after the loop.
    for( int i = 0; i < columnInfo.getColumnCount(); i++ ) {
      if( columnInfo.columnName( i ).equalsIgnoreCase( columnLabel ) ) {
        return i + 1;
      }
    }
    throw OraDriver.createException( "Invalid column name. <" + columnLabel + ">" );
  }

  public String getString( int columnIndex ) throws SQLException {
    byte[] value = getCellBytes( checkColumn( columnIndex ) );
    // The bytes are decoded with the connection's charset.
    return value == null ? null : new String( value, connection.charset );
  }

  public byte[] getBytes( int columnIndex ) throws SQLException {
    return getCellBytes( checkColumn( columnIndex ) );
  }

  public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
    String value = getString( columnIndex );
    // Numbers are read from the column's text, so each numeric getter goes through this parse.
    return value == null ? null : toBigDecimal( value );
  }

  public boolean getBoolean( int columnIndex ) throws SQLException {
    String value = getString( columnIndex );
    // NULL gives false, and so do "0" with blanks around it and "false" in any case; any other
    // text, such as "1" or "Y", gives true.
    return value != null && !value.trim().equals( "0" ) && !value.equalsIgnoreCase( "false" );
  }

  public byte getByte( int columnIndex ) throws SQLException {
    // The int is narrowed by a cast, so 300 becomes 44.
    return (byte)getInt( columnIndex );
  }

  public short getShort( int columnIndex ) throws SQLException {
    // The same cast narrows 70000 to 4464.
    return (short)getInt( columnIndex );
  }

  public int getInt( int columnIndex ) throws SQLException {
    BigDecimal value = getBigDecimal( columnIndex );
    // intValue drops the fraction, so "12.9" gives 12; SQL NULL gives 0, and wasNull tells the two
    // apart.
    return value == null ? 0 : value.intValue();
  }

  public long getLong( int columnIndex ) throws SQLException {
    BigDecimal value = getBigDecimal( columnIndex );
    return value == null ? 0 : value.longValue();
  }

  public float getFloat( int columnIndex ) throws SQLException {
    // The value is read as double and narrowed to float.
    return (float)getDouble( columnIndex );
  }

  public double getDouble( int columnIndex ) throws SQLException {
    BigDecimal value = getBigDecimal( columnIndex );
    return value == null ? 0 : value.doubleValue();
  }

  public Timestamp getTimestamp( int columnIndex ) throws SQLException {
    String value = getString( columnIndex );
    return value == null ? null : toTimestamp( value );
  }

  public Date getDate( int columnIndex ) throws SQLException {
    Timestamp value = getTimestamp( columnIndex );
    // The Date keeps the full millis of the timestamp, time of day included.
    return value == null ? null : new Date( value.getTime() );
  }

  public Time getTime( int columnIndex ) throws SQLException {
    Timestamp value = getTimestamp( columnIndex );
    // Likewise the Time keeps the date part in its millis.
    return value == null ? null : new Time( value.getTime() );
  }

  /**
   * A BFILE value as OraBfileBlob.
   */
  public Blob getBlob( int columnIndex ) throws SQLException {
    byte[] value = getBytes( columnIndex );
    // The raw cell bytes become the locator of an OraBfileBlob; the column type is not checked
    // here.
    return value == null ? null : new OraBfileBlob( connection, value );
  }

  public Object getObject( int columnIndex ) throws SQLException {
    // The JDBC type from columnInfo picks the Java class; any type not listed, Types.DATE or
    // VARCHAR for instance, comes back as String.
    switch( columnInfo.getColumnType( checkColumn( columnIndex ) ) ) {
    case Types.NUMERIC:
      return getBigDecimal( columnIndex );
    case Types.TIMESTAMP:
      return getTimestamp( columnIndex );
    case Types.VARBINARY:
      return getBytes( columnIndex );
    case -13: // BFILE
      return getBlob( columnIndex );
    default:
      return getString( columnIndex );
    }
  }

  public String getString( String columnLabel ) throws SQLException {
    // Each label getter resolves the column anew through findColumn and then uses the index form.
    return getString( findColumn( columnLabel ) );
  }

  public byte[] getBytes( String columnLabel ) throws SQLException {
    return getBytes( findColumn( columnLabel ) );
  }

  public BigDecimal getBigDecimal( String columnLabel ) throws SQLException {
    return getBigDecimal( findColumn( columnLabel ) );
  }

  public boolean getBoolean( String columnLabel ) throws SQLException {
    return getBoolean( findColumn( columnLabel ) );
  }

  public byte getByte( String columnLabel ) throws SQLException {
    return getByte( findColumn( columnLabel ) );
  }

  public short getShort( String columnLabel ) throws SQLException {
    return getShort( findColumn( columnLabel ) );
  }

  public int getInt( String columnLabel ) throws SQLException {
    return getInt( findColumn( columnLabel ) );
  }

  public long getLong( String columnLabel ) throws SQLException {
    return getLong( findColumn( columnLabel ) );
  }

  public float getFloat( String columnLabel ) throws SQLException {
    return getFloat( findColumn( columnLabel ) );
  }

  public double getDouble( String columnLabel ) throws SQLException {
    return getDouble( findColumn( columnLabel ) );
  }

  public Timestamp getTimestamp( String columnLabel ) throws SQLException {
    return getTimestamp( findColumn( columnLabel ) );
  }

  public Date getDate( String columnLabel ) throws SQLException {
    return getDate( findColumn( columnLabel ) );
  }

  public Time getTime( String columnLabel ) throws SQLException {
    return getTime( findColumn( columnLabel ) );
  }

  public Blob getBlob( String columnLabel ) throws SQLException {
    return getBlob( findColumn( columnLabel ) );
  }

  public Object getObject( String columnLabel ) throws SQLException {
    return getObject( findColumn( columnLabel ) );
  }

  public void updateNull( int columnIndex ) throws SQLException {
    // NULL is recorded under the VARCHAR code whatever the column's type.
    update( columnIndex, OraPreparedStatement.VARCHAR, null );
  }

  public void updateString( int columnIndex, String x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.VARCHAR, x );
  }

  public void updateInt( int columnIndex, int x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.NUMBER, Integer.valueOf( x ) );
  }

  public void updateLong( int columnIndex, long x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.NUMBER, Long.valueOf( x ) );
  }

  public void updateDouble( int columnIndex, double x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.NUMBER, Double.valueOf( x ) );
  }

  public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.NUMBER, x );
  }

  public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.RAW, x );
  }

  public void updateDate( int columnIndex, Date x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.DATE, x );
  }

  public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException {
    update( columnIndex, OraPreparedStatement.DATE, x );
  }

  public void updateObject( int columnIndex, Object x ) throws SQLException {
    // The code comes from bindType(Object), so a Boolean is recorded as VARCHAR, and unlike
    // setObject a plain java.util.Date is kept as it is.
    update( columnIndex, OraPreparedStatement.bindType( x ), x );
  }

  public void updateNull( String columnLabel ) throws SQLException {
    updateNull( findColumn( columnLabel ) );
  }

  public void updateString( String columnLabel, String x ) throws SQLException {
    updateString( findColumn( columnLabel ), x );
  }

  public void updateInt( String columnLabel, int x ) throws SQLException {
    updateInt( findColumn( columnLabel ), x );
  }

  public void updateLong( String columnLabel, long x ) throws SQLException {
    updateLong( findColumn( columnLabel ), x );
  }

  public void updateDouble( String columnLabel, double x ) throws SQLException {
    updateDouble( findColumn( columnLabel ), x );
  }

  public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException {
    updateBigDecimal( findColumn( columnLabel ), x );
  }

  public void updateBytes( String columnLabel, byte[] x ) throws SQLException {
    updateBytes( findColumn( columnLabel ), x );
  }

  public void updateDate( String columnLabel, Date x ) throws SQLException {
    updateDate( findColumn( columnLabel ), x );
  }

  public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException {
    updateTimestamp( findColumn( columnLabel ), x );
  }

  public void updateObject( String columnLabel, Object x ) throws SQLException {
    updateObject( findColumn( columnLabel ), x );
  }

  public void moveToInsertRow() throws SQLException {
    checkUpdatable();
    onInsertRow = true;
    // A fresh, empty array replaces any values pending for the current row.
    updatedValues = new ParameterValue[columnInfo.getColumnCount()];
  }

  public void moveToCurrentRow() throws SQLException {
    checkUpdatable();
    onInsertRow = false;
    // Values collected on the insert row are dropped on the way back.
    updatedValues = null;
  }

  public void cancelRowUpdates() throws SQLException {
    checkUpdatable();
    // On the insert row the collected values survive a cancel; only updates of an existing row are
    // dropped.
    if( !onInsertRow ) {
      updatedValues = null;
    }
  }

  public void insertRow() throws SQLException {
    checkUpdatable();
  }

  public void updateRow() throws SQLException {
    checkUpdatable();
  }

  public void deleteRow() throws SQLException {
    checkUpdatable();
  }

  public boolean rowUpdated() {
    return false;
  }

  public boolean rowInserted() {
    return false;
  }

  public boolean rowDeleted() {
    return false;
  }

  public int getType() {
    return resultSetType;
  }

  public int getConcurrency() {
    return concurrency;
  }

  public Statement getStatement() {
    return statement;
  }

  public ResultSetMetaData getMetaData() {
    return columnInfo;
  }

  public SQLWarning getWarnings() {
    return warnings;
  }

  public void clearWarnings() {
    warnings = null;
  }

  public void setFetchSize( int rows ) throws SQLException {
    // Zero or a negative size leaves the current value; in OraResultSet a new size applies from
    // the next fetch and to its end-of-data test.
    fetchSize = rows > 0 ? rows : fetchSize;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setFetchDirection( int direction ) throws SQLException {
    throw OraDriver.createException( "setFetchDirection is not supported." );
  }

  public int getFetchDirection() {
    // The direction is fixed, which matches setFetchDirection refusing any change.
    return FETCH_FORWARD;
  }

  public int getHoldability() {
    return CLOSE_CURSORS_AT_COMMIT;
  }

  public String getCursorName() throws SQLException {
    throw OraDriver.createException( "getCursorName is not supported." );
  }

  public void refreshRow() throws SQLException {
    // Only the no-argument JDBC form throws; refreshRow(int, Vector, String) above is a separate
    // overload.
    throw OraDriver.createException( "refreshRow is not supported." );
  }

  public <T> T unwrap( Class<T> iface ) throws SQLException {
    // No wrapped objects are exposed: unwrap throws and isWrapperFor always returns false.
    throw OraDriver.createException( "unwrap is not supported." );
  }

  public boolean isWrapperFor( Class<?> iface ) {
    return false;
  }

  public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
    // The plain getBigDecimal keeps the scale written in the column's text.
    throw OraDriver.createException( "getBigDecimal with scale is not supported." );
  }

  public InputStream getAsciiStream( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getAsciiStream is not supported." );
  }

  public InputStream getUnicodeStream( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getUnicodeStream is not supported." );
  }

  public InputStream getBinaryStream( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getBinaryStream is not supported." );
  }

  public Reader getCharacterStream( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getCharacterStream is not supported." );
  }

  public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
    // updateBoolean, updateByte, updateShort, updateFloat and updateTime are refused, while
    // updateInt, updateDouble and updateDate are available.
    throw OraDriver.createException( "updateBoolean is not supported." );
  }

  public void updateByte( int columnIndex, byte x ) throws SQLException {
    throw OraDriver.createException( "updateByte is not supported." );
  }

  public void updateShort( int columnIndex, short x ) throws SQLException {
    throw OraDriver.createException( "updateShort is not supported." );
  }

  public void updateFloat( int columnIndex, float x ) throws SQLException {
    throw OraDriver.createException( "updateFloat is not supported." );
  }

  public void updateTime( int columnIndex, Time x ) throws SQLException {
    throw OraDriver.createException( "updateTime is not supported." );
  }

  public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "updateAsciiStream is not supported." );
  }

  public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "updateBinaryStream is not supported." );
  }

  public void updateCharacterStream( int columnIndex, Reader reader, int length ) throws SQLException {
    throw OraDriver.createException( "updateCharacterStream is not supported." );
  }

  public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException {
    // Only the two-argument updateObject records a value.
    throw OraDriver.createException( "updateObject with scale is not supported." );
  }

  public Object getObject( int columnIndex, Map<String, Class<?>> map ) throws SQLException {
    throw OraDriver.createException( "getObject with a type map is not supported." );
  }

  public Ref getRef( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getRef is not supported." );
  }

  public Clob getClob( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getClob is not supported." );
  }

  public Array getArray( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getArray is not supported." );
  }

  public Date getDate( int columnIndex, Calendar cal ) throws SQLException {
    // The plain date getters read the text through Timestamp.valueOf in the JVM's default time
    // zone; these Calendar forms throw.
    throw OraDriver.createException( "getDate with Calendar is not supported." );
  }

  public Time getTime( int columnIndex, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getTime with Calendar is not supported." );
  }

  public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getTimestamp with Calendar is not supported." );
  }

  public URL getURL( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getURL is not supported." );
  }

  public void updateRef( int columnIndex, Ref x ) throws SQLException {
    throw OraDriver.createException( "updateRef is not supported." );
  }

  public void updateBlob( int columnIndex, Blob x ) throws SQLException {
    // getBlob returns BFILE values, but updateBlob is refused.
    throw OraDriver.createException( "updateBlob is not supported." );
  }

  public void updateClob( int columnIndex, Clob x ) throws SQLException {
    throw OraDriver.createException( "updateClob is not supported." );
  }

  public void updateArray( int columnIndex, Array x ) throws SQLException {
    throw OraDriver.createException( "updateArray is not supported." );
  }

  public RowId getRowId( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getRowId is not supported." );
  }

  public void updateRowId( int columnIndex, RowId x ) throws SQLException {
    throw OraDriver.createException( "updateRowId is not supported." );
  }

  public void updateNString( int columnIndex, String nString ) throws SQLException {
    throw OraDriver.createException( "updateNString is not supported." );
  }

  public void updateNClob( int columnIndex, NClob nClob ) throws SQLException {
    throw OraDriver.createException( "updateNClob is not supported." );
  }

  public NClob getNClob( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getNClob is not supported." );
  }

  public SQLXML getSQLXML( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getSQLXML is not supported." );
  }

  public void updateSQLXML( int columnIndex, SQLXML xmlObject ) throws SQLException {
    throw OraDriver.createException( "updateSQLXML is not supported." );
  }

  public String getNString( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getNString is not supported." );
  }

  public Reader getNCharacterStream( int columnIndex ) throws SQLException {
    throw OraDriver.createException( "getNCharacterStream is not supported." );
  }

  public void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException {
    throw OraDriver.createException( "updateNCharacterStream is not supported." );
  }

  public void updateAsciiStream( int columnIndex, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "updateAsciiStream is not supported." );
  }

  public void updateBinaryStream( int columnIndex, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "updateBinaryStream is not supported." );
  }

  public void updateCharacterStream( int columnIndex, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "updateCharacterStream is not supported." );
  }

  public void updateBlob( int columnIndex, InputStream inputStream, long length ) throws SQLException {
    throw OraDriver.createException( "updateBlob is not supported." );
  }

  public void updateClob( int columnIndex, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "updateClob is not supported." );
  }

  public void updateNClob( int columnIndex, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "updateNClob is not supported." );
  }

  public void updateNCharacterStream( int columnIndex, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateNCharacterStream is not supported." );
  }

  public void updateAsciiStream( int columnIndex, InputStream x ) throws SQLException {
    throw OraDriver.createException( "updateAsciiStream is not supported." );
  }

  public void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException {
    throw OraDriver.createException( "updateBinaryStream is not supported." );
  }

  public void updateCharacterStream( int columnIndex, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateCharacterStream is not supported." );
  }

  public void updateBlob( int columnIndex, InputStream inputStream ) throws SQLException {
    throw OraDriver.createException( "updateBlob is not supported." );
  }

  public void updateClob( int columnIndex, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateClob is not supported." );
  }

  public void updateNClob( int columnIndex, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateNClob is not supported." );
  }

  public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException {
    // Typed getObject with a class is refused; the plain getObject picks the class itself from the
    // column type.
    throw OraDriver.createException( "getObject with a class is not supported." );
  }

  public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException {
    throw OraDriver.createException( "getBigDecimal with scale is not supported." );
  }

  public InputStream getAsciiStream( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getAsciiStream is not supported." );
  }

  public InputStream getUnicodeStream( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getUnicodeStream is not supported." );
  }

  public InputStream getBinaryStream( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getBinaryStream is not supported." );
  }

  public Reader getCharacterStream( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getCharacterStream is not supported." );
  }

  public void updateBoolean( String columnLabel, boolean x ) throws SQLException {
    // The refused label forms throw at once without findColumn, so even an unknown label gets the
    // not supported message.
    throw OraDriver.createException( "updateBoolean is not supported." );
  }

  public void updateByte( String columnLabel, byte x ) throws SQLException {
    throw OraDriver.createException( "updateByte is not supported." );
  }

  public void updateShort( String columnLabel, short x ) throws SQLException {
    throw OraDriver.createException( "updateShort is not supported." );
  }

  public void updateFloat( String columnLabel, float x ) throws SQLException {
    throw OraDriver.createException( "updateFloat is not supported." );
  }

  public void updateTime( String columnLabel, Time x ) throws SQLException {
    throw OraDriver.createException( "updateTime is not supported." );
  }

  public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "updateAsciiStream is not supported." );
  }

  public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "updateBinaryStream is not supported." );
  }

  public void updateCharacterStream( String columnLabel, Reader reader, int length ) throws SQLException {
    throw OraDriver.createException( "updateCharacterStream is not supported." );
  }

  public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException {
    throw OraDriver.createException( "updateObject with scale is not supported." );
  }

  public Object getObject( String columnLabel, Map<String, Class<?>> map ) throws SQLException {
    throw OraDriver.createException( "getObject with a type map is not supported." );
  }

  public Ref getRef( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getRef is not supported." );
  }

  public Clob getClob( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getClob is not supported." );
  }

  public Array getArray( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getArray is not supported." );
  }

  public Date getDate( String columnLabel, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getDate with Calendar is not supported." );
  }

  public Time getTime( String columnLabel, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getTime with Calendar is not supported." );
  }

  public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getTimestamp with Calendar is not supported." );
  }

  public URL getURL( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getURL is not supported." );
  }

  public void updateRef( String columnLabel, Ref x ) throws SQLException {
    throw OraDriver.createException( "updateRef is not supported." );
  }

  public void updateBlob( String columnLabel, Blob x ) throws SQLException {
    throw OraDriver.createException( "updateBlob is not supported." );
  }

  public void updateClob( String columnLabel, Clob x ) throws SQLException {
    throw OraDriver.createException( "updateClob is not supported." );
  }

  public void updateArray( String columnLabel, Array x ) throws SQLException {
    throw OraDriver.createException( "updateArray is not supported." );
  }

  public RowId getRowId( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getRowId is not supported." );
  }

  public void updateRowId( String columnLabel, RowId x ) throws SQLException {
    throw OraDriver.createException( "updateRowId is not supported." );
  }

  public void updateNString( String columnLabel, String nString ) throws SQLException {
    throw OraDriver.createException( "updateNString is not supported." );
  }

  public void updateNClob( String columnLabel, NClob nClob ) throws SQLException {
    throw OraDriver.createException( "updateNClob is not supported." );
  }

  public NClob getNClob( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getNClob is not supported." );
  }

  public SQLXML getSQLXML( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getSQLXML is not supported." );
  }

  public void updateSQLXML( String columnLabel, SQLXML xmlObject ) throws SQLException {
    throw OraDriver.createException( "updateSQLXML is not supported." );
  }

  public String getNString( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getNString is not supported." );
  }

  public Reader getNCharacterStream( String columnLabel ) throws SQLException {
    throw OraDriver.createException( "getNCharacterStream is not supported." );
  }

  public void updateNCharacterStream( String columnLabel, Reader x, long length ) throws SQLException {
    throw OraDriver.createException( "updateNCharacterStream is not supported." );
  }

  public void updateAsciiStream( String columnLabel, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "updateAsciiStream is not supported." );
  }

  public void updateBinaryStream( String columnLabel, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "updateBinaryStream is not supported." );
  }

  public void updateCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "updateCharacterStream is not supported." );
  }

  public void updateBlob( String columnLabel, InputStream inputStream, long length ) throws SQLException {
    throw OraDriver.createException( "updateBlob is not supported." );
  }

  public void updateClob( String columnLabel, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "updateClob is not supported." );
  }

  public void updateNClob( String columnLabel, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "updateNClob is not supported." );
  }

  public void updateNCharacterStream( String columnLabel, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateNCharacterStream is not supported." );
  }

  public void updateAsciiStream( String columnLabel, InputStream x ) throws SQLException {
    throw OraDriver.createException( "updateAsciiStream is not supported." );
  }

  public void updateBinaryStream( String columnLabel, InputStream x ) throws SQLException {
    throw OraDriver.createException( "updateBinaryStream is not supported." );
  }

  public void updateCharacterStream( String columnLabel, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateCharacterStream is not supported." );
  }

  public void updateBlob( String columnLabel, InputStream inputStream ) throws SQLException {
    throw OraDriver.createException( "updateBlob is not supported." );
  }

  public void updateClob( String columnLabel, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateClob is not supported." );
  }

  public void updateNClob( String columnLabel, Reader reader ) throws SQLException {
    throw OraDriver.createException( "updateNClob is not supported." );
  }

  public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException {
    // Like the index form, this label form throws before any column lookup.
    throw OraDriver.createException( "getObject with a class is not supported." );
  }

}
