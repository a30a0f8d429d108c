/*
 * Collects parameter values through the setters, which store bind type code, value and length in
 * EscapedParameterMetaData at a 0-based slot. execute, executeQuery and executeUpdate hand that
 * holder to the inherited execute. executeBatch takes one cached cursor and runs it once per
 * stored batch row, with values passed through bindValue. setObject picks a setter from the
 * value's class, while streams, Calendar variants and several other JDBC types are refused with an
 * SQLException.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * A prepared statement. Its parameters and batches are held by EscapedParameterMetaData; each
 * execution takes a parsed cursor for its SQL and bind shape from the prepare pool.
 */
public class OraPreparedStatement extends OraStatement implements PreparedStatement {

  // the driver's own bind type codes (ParameterValue.sqlType)
  static final int VARCHAR = 1;
  static final int NUMBER = 2;
  static final int ROWID = 6;
  static final int DATE = 12;
  static final int RAW = 23;
  /**
   * BFILE is chosen only by setBlob; the bindType methods never return it.
   */
  static final int BFILE = 114;

  /**
   * Holds the SQL text, the current values and the batch rows for the life of the statement;
   * clearParameters resets it in place.
   */
  EscapedParameterMetaData parameters;

  OraPreparedStatement( OraConnection conn, String sql, int resultSetType, int concurrency ) throws SQLException {
    super( conn, resultSetType, concurrency );
    parameters = new EscapedParameterMetaData( conn, sql );
  }

  /**
   * Sets the inherited cursor, functionType and queryInfo from the cursor pool, so getMetaData
   * afterwards reports the columns of this cursor.
   */
  void acquireCursor( String sql, EscapedParameterMetaData params ) throws Exception {
    cursor = CachedCursor.acquireCached( connection, sql, params );
    functionType = cursor.getFunctionType();
    queryInfo = cursor.getQueryInfo();
  }

  /**
   * The bind type code of a JDBC type.
   */
  static int bindType( int jdbcType ) {
    // Numeric, BIT and BOOLEAN types give NUMBER, date and time types give DATE, binary types and
    // BLOB give RAW, and every other code, CHAR, CLOB or NULL among them, falls to VARCHAR;
    // setNull(1, Types.INTEGER) thus binds null as NUMBER.
    switch( jdbcType ) {
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.BIGINT:
    case Types.SMALLINT:
    case Types.TINYINT:
    case Types.DOUBLE:
    case Types.FLOAT:
    case Types.REAL:
    case Types.BIT:
    case Types.BOOLEAN:
      return NUMBER;
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      return DATE;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
    case Types.BLOB:
      return RAW;
    default:
      return VARCHAR;
    }
  }

  /**
   * The bind type code of a Java value.
   */
  static int bindType( Object x ) {
    // The tests run in this order; java.util.Date covers java.sql.Date, Time and Timestamp, and
    // null or a Boolean give VARCHAR, which is why setObject handles Boolean before this is
    // reached.
    return x instanceof Number ? NUMBER : x instanceof byte[] ? RAW : x instanceof java.util.Date ? DATE : VARCHAR;
  }

  /**
   * The length of a String or byte[] value, else 0.
   */
  static int valueLength( Object x ) {
    // Counts characters for a String and bytes for an array: "abc" gives 3, new byte[5] gives 5,
    // and null or an Integer gives 0.
    return x instanceof String ? ( (String)x ).length() : x instanceof byte[] ? ( (byte[])x ).length : 0;
  }

  private void set( int parameterIndex, int sqlType, Object x ) throws SQLException {
    // JDBC indexes are 1-based while setParam takes a 0-based slot, so parameterIndex 1 fills slot
    // 0.
    parameters.setParam( parameterIndex - 1, sqlType, x, valueLength( x ), 0, 0 );
  }

  public boolean execute() throws SQLException {
    // True means a query; executeQuery then reads resultSet and executeUpdate reads updateCount.
    return execute( parameters );
  }

  public ResultSet executeQuery() throws SQLException {
    // The statement has already run on the server when this check throws, so a non-query passed
    // here has taken effect.
    if( !execute() ) {
      throw OraDriver.createException( "The statement is not a query. <" + parameters.getSql() + ">" );
    }
    return resultSet;
  }

  public int executeUpdate() throws SQLException {
    // Likewise a query passed here has been executed before the exception is thrown.
    if( execute() ) {
      throw OraDriver.createException( "The statement is a query. <" + parameters.getSql() + ">" );
    }
    return updateCount;
  }

  public void addBatch() throws SQLException {
    // The batch rows live in parameters; executeBatch reads them back with getBatchCount and
    // getBatchValue.
    parameters.addBatch();
  }

  public void clearBatch() throws SQLException {
    parameters.clearBatch();
  }

  /**
   * Executes the cursor once for each row of the batch.
   */
  public int[] executeBatch() throws SQLException {
    checkOpen();
    closeResults();
    int count = parameters.getBatchCount();
    int n = parameters.getParameterCount();
    int[] counts = new int[count];
    try {
      // An empty batch takes no cursor, sends nothing and returns an empty array.
      if( count > 0 ) {
        acquireCursor( parameters.getNativeSql(), parameters );
      }
      for( int i = 0; i < count; i++ ) {
        Object[] values = new Object[n];
        for( int j = 0; j < n; j++ ) {
          // The bind type comes from getSqlType(j) for the parameter as a whole, not per batch
          // row, and bindValue receives it with each stored value.
          values[j] = bindValue( parameters.getSqlType( j ), parameters.getBatchValue( j, i ) );
        }
        // Each row gets its own values array and a fresh all-false flag array of length n, and the
        // Integer the connection returns is taken as that row's update count.
        counts[i] = ( (Integer)connection.executeCursor( cursor.getCursorId(), values, new boolean[n] ) ).intValue();
      }
      return counts;
    } catch( Throwable ex ) {
      throw OraDriver.wrapException( ex );
    } finally {
      // The batch is cleared on success and on failure alike, so after a failure the rows must be
      // added again before another executeBatch.
      parameters.clearBatch();
    }
  }

  public void clearParameters() {
    parameters.initParams();
  }

  public ParameterMetaData getParameterMetaData() {
    return parameters;
  }

  public ResultSetMetaData getMetaData() {
    return queryInfo;
  }

  public void setNull( int parameterIndex, int sqlType ) throws SQLException {
    set( parameterIndex, bindType( sqlType ), null );
  }

  /**
   * true and false become the numbers 1 and 0, which getBoolean of the result sets reads back as
   * true and false.
   */
  public void setBoolean( int parameterIndex, boolean x ) throws SQLException {
    set( parameterIndex, NUMBER, Integer.valueOf( x ? 1 : 0 ) );
  }

  /**
   * byte and short widen to Integer, so each integral setter except setLong binds an Integer.
   */
  public void setByte( int parameterIndex, byte x ) throws SQLException {
    set( parameterIndex, NUMBER, Integer.valueOf( x ) );
  }

  public void setShort( int parameterIndex, short x ) throws SQLException {
    set( parameterIndex, NUMBER, Integer.valueOf( x ) );
  }

  public void setInt( int parameterIndex, int x ) throws SQLException {
    set( parameterIndex, NUMBER, Integer.valueOf( x ) );
  }

  public void setLong( int parameterIndex, long x ) throws SQLException {
    set( parameterIndex, NUMBER, Long.valueOf( x ) );
  }

  /**
   * The float is widened to Double, so 0.1f is bound as 0.10000000149011612.
   */
  public void setFloat( int parameterIndex, float x ) throws SQLException {
    set( parameterIndex, NUMBER, Double.valueOf( x ) );
  }

  public void setDouble( int parameterIndex, double x ) throws SQLException {
    set( parameterIndex, NUMBER, Double.valueOf( x ) );
  }

  public void setBigDecimal( int parameterIndex, BigDecimal x ) throws SQLException {
    set( parameterIndex, NUMBER, x );
  }

  public void setString( int parameterIndex, String x ) throws SQLException {
    set( parameterIndex, VARCHAR, x );
  }

  public void setBytes( int parameterIndex, byte[] x ) throws SQLException {
    set( parameterIndex, RAW, x );
  }

  public void setDate( int parameterIndex, Date x ) throws SQLException {
    set( parameterIndex, DATE, x );
  }

  /**
   * Date, Time and Timestamp all bind under DATE with the object itself as value.
   */
  public void setTime( int parameterIndex, Time x ) throws SQLException {
    set( parameterIndex, DATE, x );
  }

  public void setTimestamp( int parameterIndex, Timestamp x ) throws SQLException {
    set( parameterIndex, DATE, x );
  }

  /**
   * Binds the locator of a BFILE.
   */
  public void setBlob( int parameterIndex, Blob x ) throws SQLException {
    // A null Blob fails this test too and throws, while setObject(i, null) never reaches here
    // because null is no Blob; what gets bound is the object from getLocator under the BFILE code.
    if( !( x instanceof OraBfileBlob ) ) {
      throw OraDriver.createException( "Only BFILE values can be bound as Blob." );
    }
    set( parameterIndex, BFILE, ( (OraBfileBlob)x ).getLocator() );
  }

  public void setObject( int parameterIndex, Object x ) throws SQLException {
    // Boolean must come first because bindType would give it VARCHAR, and Blob must come before
    // the generic branch so it reaches setBlob; then null, numbers, strings, arrays and dates bind
    // directly, with any java.util.Date other than java.sql.Date or Time, Timestamp included,
    // rebuilt as a new Timestamp from its getTime millis.
    if( x instanceof Boolean ) {
      setBoolean( parameterIndex, ( (Boolean)x ).booleanValue() );
    } else if( x instanceof Blob ) {
      setBlob( parameterIndex, (Blob)x );
    } else if( x == null || x instanceof Number || x instanceof String || x instanceof byte[] || x instanceof java.util.Date ) {
      set( parameterIndex, bindType( x ), x instanceof java.util.Date && !( x instanceof Date || x instanceof Time )
          ? new Timestamp( ( (java.util.Date)x ).getTime() ) : x );
    } else {
      // Any other object, such as a Character or a UUID, is bound as the VARCHAR text of its
      // toString.
      setString( parameterIndex, x.toString() );
    }
  }

  public void setObject( int parameterIndex, Object x, int targetSqlType ) throws SQLException {
    // The binding follows only the Java class of x; targetSqlType and, in the overload below,
    // scale take no part in it.
    setObject( parameterIndex, x );
  }

  public void setObject( int parameterIndex, Object x, int targetSqlType, int scale ) throws SQLException {
    setObject( parameterIndex, x );
  }

  public void setAsciiStream( int parameterIndex, InputStream x, int length ) throws SQLException {
    // Each refused setter throws before touching parameters, so values bound earlier stay in
    // place.
    throw OraDriver.createException( "setAsciiStream is not supported." );
  }

  public void setUnicodeStream( int parameterIndex, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "setUnicodeStream is not supported." );
  }

  public void setBinaryStream( int parameterIndex, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "setBinaryStream is not supported." );
  }

  public void setCharacterStream( int parameterIndex, Reader reader, int length ) throws SQLException {
    throw OraDriver.createException( "setCharacterStream is not supported." );
  }

  public void setRef( int parameterIndex, Ref x ) throws SQLException {
    throw OraDriver.createException( "setRef is not supported." );
  }

  public void setClob( int parameterIndex, Clob x ) throws SQLException {
    throw OraDriver.createException( "setClob is not supported." );
  }

  public void setArray( int parameterIndex, Array x ) throws SQLException {
    throw OraDriver.createException( "setArray is not supported." );
  }

  public void setDate( int parameterIndex, Date x, Calendar cal ) throws SQLException {
    // These throw even though the plain setDate, setTime and setTimestamp bind the same values.
    throw OraDriver.createException( "setDate with Calendar is not supported." );
  }

  public void setTime( int parameterIndex, Time x, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "setTime with Calendar is not supported." );
  }

  public void setTimestamp( int parameterIndex, Timestamp x, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "setTimestamp with Calendar is not supported." );
  }

  public void setNull( int parameterIndex, int sqlType, String typeName ) throws SQLException {
    // typeName is dropped and only sqlType picks the bind code.
    setNull( parameterIndex, sqlType );
  }

  public void setURL( int parameterIndex, URL x ) throws SQLException {
    throw OraDriver.createException( "setURL is not supported." );
  }

  public void setRowId( int parameterIndex, RowId x ) throws SQLException {
    throw OraDriver.createException( "setRowId is not supported." );
  }

  public void setNString( int parameterIndex, String value ) throws SQLException {
    throw OraDriver.createException( "setNString is not supported." );
  }

  public void setNCharacterStream( int parameterIndex, Reader value, long length ) throws SQLException {
    throw OraDriver.createException( "setNCharacterStream is not supported." );
  }

  public void setNClob( int parameterIndex, NClob value ) throws SQLException {
    throw OraDriver.createException( "setNClob is not supported." );
  }

  public void setClob( int parameterIndex, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "setClob is not supported." );
  }

  public void setBlob( int parameterIndex, InputStream inputStream, long length ) throws SQLException {
    throw OraDriver.createException( "setBlob( InputStream ) is not supported." );
  }

  public void setNClob( int parameterIndex, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "setNClob is not supported." );
  }

  public void setSQLXML( int parameterIndex, SQLXML xmlObject ) throws SQLException {
    throw OraDriver.createException( "setSQLXML is not supported." );
  }

  public void setAsciiStream( int parameterIndex, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "setAsciiStream is not supported." );
  }

  public void setBinaryStream( int parameterIndex, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "setBinaryStream is not supported." );
  }

  public void setCharacterStream( int parameterIndex, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "setCharacterStream is not supported." );
  }

  public void setAsciiStream( int parameterIndex, InputStream x ) throws SQLException {
    throw OraDriver.createException( "setAsciiStream is not supported." );
  }

  public void setBinaryStream( int parameterIndex, InputStream x ) throws SQLException {
    throw OraDriver.createException( "setBinaryStream is not supported." );
  }

  public void setCharacterStream( int parameterIndex, Reader reader ) throws SQLException {
    throw OraDriver.createException( "setCharacterStream is not supported." );
  }

  public void setNCharacterStream( int parameterIndex, Reader value ) throws SQLException {
    throw OraDriver.createException( "setNCharacterStream is not supported." );
  }

  public void setClob( int parameterIndex, Reader reader ) throws SQLException {
    throw OraDriver.createException( "setClob is not supported." );
  }

  public void setBlob( int parameterIndex, InputStream inputStream ) throws SQLException {
    throw OraDriver.createException( "setBlob( InputStream ) is not supported." );
  }

  public void setNClob( int parameterIndex, Reader reader ) throws SQLException {
    // The stream and Reader forms without a length throw just like those with one.
    throw OraDriver.createException( "setNClob is not supported." );
  }

}
