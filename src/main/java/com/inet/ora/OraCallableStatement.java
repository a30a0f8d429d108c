/*
 * Adds positional out parameters to the prepared statement. registerOutParameter turns the 1-based
 * JDBC index into a 0-based slot and records there, in the inherited parameter list, the bind type
 * and scale. After an execution the inherited outValues array holds each out value as a byte[] at
 * that slot. Every typed getter goes through outValue, which checks registration and execution and
 * records SQL NULL for wasNull. Numbers and dates come back as text in the connection's charset
 * and are parsed by the OraResultSetBase helpers; the narrower numeric getters are derived from
 * getInt or getDouble. Named parameters and the type-map, Calendar, character-stream, Clob, XML
 * and similar variants throw an SQLException.
 */
package com.inet.ora;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * A callable statement: {call proc(?,...)} and {? = call f(?,...)} run as PL/SQL blocks, and the
 * getters read the out values of the last execution.
 */
public class OraCallableStatement extends OraPreparedStatement implements CallableStatement {

  /** the table, columns and values of an insert that returns a rowid (see OraUpdatableResultSet) */
  String tableName;
  Vector columnNames;
  Vector columnValues;
  /**
   * Set by every outValue call that gets past its checks; a getter that throws before reaching a
   * value leaves it unchanged.
   */
  private boolean lastWasNull;

  OraCallableStatement( OraConnection conn, String sql, int resultSetType, int concurrency ) throws SQLException {
    super( conn, sql, resultSetType, concurrency );
  }

  public void registerOutParameter( int parameterIndex, int sqlType ) throws SQLException {
    // Turns the 1-based JDBC index into the 0-based slot used by the parameter list; the sqlType
    // is mapped through the inherited bindType, and scale is passed as 0.
    parameters.registerOutParam( parameterIndex - 1, bindType( sqlType ), 0, 0 );
  }

  public void registerOutParameter( int parameterIndex, int sqlType, int scale ) throws SQLException {
    // Same as the two-argument form, but keeps the caller's scale.
    parameters.registerOutParam( parameterIndex - 1, bindType( sqlType ), scale, 0 );
  }

  /**
   * The out value of the last execution; null for SQL NULL.
   */
  private byte[] outValue( int parameterIndex ) throws SQLException {
    // Registration is checked before execution. An index that was never registered therefore
    // reports "not an out parameter" even on a statement that has not run yet.
    if( !parameters.isOutParam( parameterIndex - 1 ) ) {
      throw OraDriver.createException( "Parameter " + parameterIndex + " is not an out parameter." );
    }
    // outValues stays null until an execution has filled it, so a getter called before execute
    // ends here.
    if( outValues == null ) {
      throw OraDriver.createException( "The statement has not been executed." );
    }
    // Reads the slot directly; the cast assumes each out value was stored as a byte[].
    byte[] value = (byte[])outValues[parameterIndex - 1];
    // A zero-length value counts as SQL NULL, like a null one. For example, new byte[0] sets
    // lastWasNull to true and makes outValue return null, so an empty string or empty RAW reads as
    // NULL.
    lastWasNull = value == null || value.length == 0;
    return lastWasNull ? null : value;
  }

  public boolean wasNull() {
    // Reports the NULL state of the most recent getter that reached outValue, not of any
    // particular parameter.
    return lastWasNull;
  }

  public String getString( int parameterIndex ) throws SQLException {
    byte[] value = outValue( parameterIndex );
    // Decodes with the charset chosen at logon (UTF-8 or ISO-8859-1), so the text matches what the
    // session sent.
    return value == null ? null : new String( value, connection.charset );
  }

  public BigDecimal getBigDecimal( int parameterIndex ) throws SQLException {
    String value = getString( parameterIndex );
    // Numbers arrive as their text form and are parsed here. A NULL stays null, so the primitive
    // getters built on this can map it to 0.
    return value == null ? null : OraResultSetBase.toBigDecimal( value );
  }

  public boolean getBoolean( int parameterIndex ) throws SQLException {
    // Goes through getInt, so the fraction is dropped before the test. For example, 0.5 gives 0
    // and false, while -1 gives true.
    return getInt( parameterIndex ) != 0;
  }

  public byte getByte( int parameterIndex ) throws SQLException {
    // The cast keeps the low 8 bits of the int. For example, 300 becomes 300 - 256 = 44.
    return (byte)getInt( parameterIndex );
  }

  public short getShort( int parameterIndex ) throws SQLException {
    // The cast keeps the low 16 bits. For example, 70000 becomes 70000 - 65536 = 4464.
    return (short)getInt( parameterIndex );
  }

  public int getInt( int parameterIndex ) throws SQLException {
    BigDecimal value = getBigDecimal( parameterIndex );
    // BigDecimal.intValue drops any fraction (12.7 gives 12) and keeps only the low 32 bits of a
    // value too large for an int. SQL NULL gives 0, with wasNull true.
    return value == null ? 0 : value.intValue();
  }

  public long getLong( int parameterIndex ) throws SQLException {
    BigDecimal value = getBigDecimal( parameterIndex );
    // Same rules as getInt with 64 bits. NULL gives 0.
    return value == null ? 0 : value.longValue();
  }

  public float getFloat( int parameterIndex ) throws SQLException {
    // Parses at double precision and then narrows, so digits beyond float precision are lost.
    return (float)getDouble( parameterIndex );
  }

  public double getDouble( int parameterIndex ) throws SQLException {
    BigDecimal value = getBigDecimal( parameterIndex );
    // BigDecimal.doubleValue rounds to the nearest double. NULL gives 0.
    return value == null ? 0 : value.doubleValue();
  }

  public byte[] getBytes( int parameterIndex ) throws SQLException {
    // Returns the array stored in outValues itself, so writing into it changes what later getters
    // on this parameter read until the next execution.
    return outValue( parameterIndex );
  }

  public Timestamp getTimestamp( int parameterIndex ) throws SQLException {
    String value = getString( parameterIndex );
    // The date arrives as text and is parsed by OraResultSetBase.toTimestamp; getDate and getTime
    // both build on this.
    return value == null ? null : OraResultSetBase.toTimestamp( value );
  }

  public Date getDate( int parameterIndex ) throws SQLException {
    Timestamp value = getTimestamp( parameterIndex );
    // The Date is built from the full millisecond value, so it keeps the time of day from the
    // timestamp. Anything finer than a millisecond is lost.
    return value == null ? null : new Date( value.getTime() );
  }

  public Time getTime( int parameterIndex ) throws SQLException {
    Timestamp value = getTimestamp( parameterIndex );
    // Like getDate: same milliseconds, so the date part is kept inside the Time object.
    return value == null ? null : new Time( value.getTime() );
  }

  /**
   * A BFILE locator that the server returned, as OraBfileBlob.
   */
  public Blob getBlob( int parameterIndex ) throws SQLException {
    byte[] value = outValue( parameterIndex );
    // The raw out bytes are handed over as the locator; the blob reads through the same
    // connection.
    return value == null ? null : new OraBfileBlob( connection, value );
  }

  public Object getObject( int parameterIndex ) throws SQLException {
    // Dispatches on the type recorded for the 0-based slot. A DATE comes back as a Timestamp
    // rather than a Date, and a BFILE as raw bytes rather than through getBlob. Any type not
    // listed is returned as text.
    switch( parameters.getSqlType( parameterIndex - 1 ) ) {
    case NUMBER:
      return getBigDecimal( parameterIndex );
    case DATE:
      return getTimestamp( parameterIndex );
    case RAW:
    case BFILE:
      return getBytes( parameterIndex );
    default:
      return getString( parameterIndex );
    }
  }

  public void registerOutParameter( int parameterIndex, int sqlType, String typeName ) throws SQLException {
    // Only the numeric JDBC type is accepted at registration; user-defined type names are
    // rejected.
    throw OraDriver.createException( "registerOutParameter with a type name is not supported." );
  }

  public void registerOutParameter( String parameterName, int sqlType ) throws SQLException {
    // Out parameters are registered by position only; every name-based overload in this class
    // throws this same exception.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void registerOutParameter( String parameterName, int sqlType, int scale ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void registerOutParameter( String parameterName, int sqlType, String typeName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public BigDecimal getBigDecimal( int parameterIndex, int scale ) throws SQLException {
    // Only the scale-free getBigDecimal is offered; the number keeps whatever scale its text had.
    throw OraDriver.createException( "getBigDecimal with scale is not supported." );
  }

  public Object getObject( int parameterIndex, Map<String, Class<?>> map ) throws SQLException {
    // There is no type-map support, so getObject only has the fixed mapping of the one-argument
    // form.
    throw OraDriver.createException( "getObject with a type map is not supported." );
  }

  public Ref getRef( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getRef is not supported." );
  }

  public Clob getClob( int parameterIndex ) throws SQLException {
    // Of the LOB getters only getBlob is available, for BFILE locators; character LOBs are
    // rejected.
    throw OraDriver.createException( "getClob is not supported." );
  }

  public Array getArray( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getArray is not supported." );
  }

  public Date getDate( int parameterIndex, Calendar cal ) throws SQLException {
    // The Calendar variants throw instead of ignoring the calendar; the plain getters use the
    // parsed value as it is.
    throw OraDriver.createException( "getDate with Calendar is not supported." );
  }

  public Time getTime( int parameterIndex, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getTime with Calendar is not supported." );
  }

  public Timestamp getTimestamp( int parameterIndex, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "getTimestamp with Calendar is not supported." );
  }

  public URL getURL( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getURL is not supported." );
  }

  public RowId getRowId( int parameterIndex ) throws SQLException {
    // Rowid out values have no typed getter here; getString or getBytes can still read a
    // registered rowid slot.
    throw OraDriver.createException( "getRowId is not supported." );
  }

  public NClob getNClob( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getNClob is not supported." );
  }

  public SQLXML getSQLXML( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getSQLXML is not supported." );
  }

  public String getNString( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getNString is not supported." );
  }

  public Reader getNCharacterStream( int parameterIndex ) throws SQLException {
    // No getter streams an out value; the value is always available in full through getString or
    // getBytes.
    throw OraDriver.createException( "getNCharacterStream is not supported." );
  }

  public Reader getCharacterStream( int parameterIndex ) throws SQLException {
    throw OraDriver.createException( "getCharacterStream is not supported." );
  }

  public <T> T getObject( int parameterIndex, Class<T> type ) throws SQLException {
    // The class-typed getObject throws; callers convert the result of the one-argument form
    // themselves.
    throw OraDriver.createException( "getObject with a class is not supported." );
  }

  public void setURL( String parameterName, URL val ) throws SQLException {
    // The name-based setters throw as well, so in parameters can only be bound with the inherited
    // positional setters.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNull( String parameterName, int sqlType ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBoolean( String parameterName, boolean x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setByte( String parameterName, byte x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setShort( String parameterName, short x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setInt( String parameterName, int x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setLong( String parameterName, long x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setFloat( String parameterName, float x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setDouble( String parameterName, double x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBigDecimal( String parameterName, BigDecimal x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setString( String parameterName, String x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBytes( String parameterName, byte[] x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setDate( String parameterName, Date x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setTime( String parameterName, Time x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setTimestamp( String parameterName, Timestamp x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setAsciiStream( String parameterName, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBinaryStream( String parameterName, InputStream x, int length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setObject( String parameterName, Object x, int targetSqlType, int scale ) throws SQLException {
    // Even the generic setObject overloads throw when given a name; the positional versions must
    // be used.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setObject( String parameterName, Object x, int targetSqlType ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setObject( String parameterName, Object x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setCharacterStream( String parameterName, Reader reader, int length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setDate( String parameterName, Date x, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setTime( String parameterName, Time x, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setTimestamp( String parameterName, Timestamp x, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNull( String parameterName, int sqlType, String typeName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public String getString( String parameterName ) throws SQLException {
    // Each name-based getter throws before outValue is reached, so lastWasNull is not changed by
    // these calls.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public boolean getBoolean( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public byte getByte( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public short getShort( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public int getInt( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public long getLong( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public float getFloat( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public double getDouble( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public byte[] getBytes( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Date getDate( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Time getTime( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Timestamp getTimestamp( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Object getObject( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public BigDecimal getBigDecimal( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Object getObject( String parameterName, Map<String, Class<?>> map ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Ref getRef( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Blob getBlob( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Clob getClob( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Array getArray( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Date getDate( String parameterName, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Time getTime( String parameterName, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Timestamp getTimestamp( String parameterName, Calendar cal ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public URL getURL( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public RowId getRowId( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setRowId( String parameterName, RowId x ) throws SQLException {
    // Setters added for rowids, national character data and LOBs in later JDBC versions follow the
    // same rule: names are rejected.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNString( String parameterName, String value ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNCharacterStream( String parameterName, Reader value, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNClob( String parameterName, NClob value ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setClob( String parameterName, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBlob( String parameterName, InputStream inputStream, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNClob( String parameterName, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public NClob getNClob( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setSQLXML( String parameterName, SQLXML xmlObject ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public SQLXML getSQLXML( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public String getNString( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Reader getNCharacterStream( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public Reader getCharacterStream( String parameterName ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBlob( String parameterName, Blob x ) throws SQLException {
    // LOB setters taking a Blob or Clob object by name throw as well.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setClob( String parameterName, Clob x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setAsciiStream( String parameterName, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBinaryStream( String parameterName, InputStream x, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setCharacterStream( String parameterName, Reader reader, long length ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setAsciiStream( String parameterName, InputStream x ) throws SQLException {
    // The stream setters without a length also reject names; the length and no-length forms behave
    // alike.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBinaryStream( String parameterName, InputStream x ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setCharacterStream( String parameterName, Reader reader ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNCharacterStream( String parameterName, Reader value ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setClob( String parameterName, Reader reader ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setBlob( String parameterName, InputStream inputStream ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public void setNClob( String parameterName, Reader reader ) throws SQLException {
    throw OraDriver.createException( "Named parameters is not supported." );
  }

  public <T> T getObject( String parameterName, Class<T> type ) throws SQLException {
    // Like every name-based member above, this throws without reading any value.
    throw OraDriver.createException( "Named parameters is not supported." );
  }

}
