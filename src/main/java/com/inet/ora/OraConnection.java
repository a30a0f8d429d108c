/*
 * Holds one logged-on session with the server over a socket carrying Java-serialized objects. The
 * constructor opens the socket, builds the object streams and sends a logon request; the reply
 * sets the server version and the charset, which then encodes SQL and decodes rowids and text.
 * Each server operation (open, parse, describe, execute, fetch, close cursor, commit, rollback,
 * autocommit, logoff) goes through the synchronized call method, so requests from several threads
 * never interleave on the streams. Statement objects are created here and reach the server through
 * the package methods. After close, the closed flag makes every further call fail.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * A session on the database server. The server is called over a socket: each request is an
 * Object[] whose first element names the operation, each reply is one object, and a reply that is
 * an SQLException is thrown.
 */
public class OraConnection implements Connection {

  /** parsed cursors, key and value are the same CachedCursor */
  Hashtable parsedCursors = new Hashtable();
  /** opened cursors that are not parsed */
  Vector freeCursors = new Vector();
  /** cursors whose CachedCursor was garbage collected */
  Vector finalizedCursors = new Vector();
  /**
   * Used by closeSocket to record socket errors that are not thrown.
   */
  OraLogger logger = new OraLogger();
  /**
   * Set only by close; call and checkOpen both refuse to work once it is true.
   */
  boolean closed;
  /**
   * Read from the maxIdleTime property, 0 when absent. Integer.parseInt and Long.parseLong throw
   * NumberFormatException for text that is not a number.
   */
  long maxIdleTime;
  long lastTrimTime;
  /**
   * Read from the maxStatements property, 0 when absent.
   */
  int maxStatements;
  /**
   * True when the character set name from the logon reply ends in UTF8; it picks the charset
   * below.
   */
  boolean multiByteCharset;
  /**
   * The Integer in the first element of the logon reply.
   */
  int serverVersion;
  /**
   * The same Properties object the driver passed in; it is not copied here.
   */
  Properties properties;
  SqlBuffer sqlBuffer = new SqlBuffer();
  Charset charset;
  /**
   * Starts as true and changes only after the server accepts a new mode.
   */
  private boolean autoCommit = true;
  private Socket socket;
  private ObjectOutputStream out;
  private ObjectInputStream in;

  OraConnection( String host, int port, Properties props ) throws SQLException {
    properties = props;
    maxStatements = Integer.parseInt( props.getProperty( "maxStatements", "0" ) );
    maxIdleTime = Long.parseLong( props.getProperty( "maxIdleTime", "0" ) );
    try {
      socket = new Socket( host, port );
      out = new ObjectOutputStream( socket.getOutputStream() );
      // ObjectInputStream's constructor blocks until it reads the peer's stream header. Flushing
      // this side's header first keeps both ends from waiting on each other forever.
      out.flush();
      in = new ObjectInputStream( socket.getInputStream() );
    } catch( IOException ex ) {
      // SQLState 08001 is the standard class for a connection that could not be established.
      throw OraDriver.createStateException( this, "Cannot connect to " + host + ':' + port + ": " + ex, "08001" );
    }
    try {
      // Properties that are absent are sent as null; the server decides how to handle them.
      Object[] logon = (Object[])call( "logon", props.getProperty( "user" ), props.getProperty( "password" ),
          props.getProperty( "service" ) );
      serverVersion = ( (Integer)logon[0] ).intValue();
      // For example, a character set name ending in UTF8 selects UTF-8; any other name selects
      // ISO-8859-1.
      multiByteCharset = ( (String)logon[1] ).endsWith( "UTF8" );
      charset = multiByteCharset ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    } catch( SQLException ex ) {
      // A refused logon would otherwise leave the connected socket open with no owner.
      closeSocket();
      throw ex;
    }
  }

  /**
   * Sends one request to the server and returns its reply.
   */
  synchronized Object call( Object... request ) throws SQLException {
    if( closed ) {
      throw OraDriver.createStateException( this, "Connection is closed.", "08003" );
    }
    Object reply;
    try {
      out.writeObject( request );
      out.flush();
      // reset drops the stream's record of objects already written. Without it, a reused array
      // with changed contents would be sent as a back-reference to its old state, and the handle
      // table would keep growing.
      out.reset();
      // Blocks until the server replies.
      reply = in.readObject();
    } catch( Exception ex ) {
      // Any I/O or deserialization failure is reported with SQLState 08S01, the standard code for
      // a communication failure.
      throw OraDriver.createStateException( this, "Communication with the server failed: " + ex, "08S01" );
    }
    if( reply instanceof SQLException ) {
      // Server-side errors arrive as serialized SQLException objects and reach the caller
      // unchanged.
      throw (SQLException)reply;
    }
    return reply;
  }

  int openServerCursor() throws SQLException {
    // The reply is the new cursor's id, used by parse, describe, execute, fetch and close.
    return ( (Integer)call( "open" ) ).intValue();
  }

  /**
   * Parses the SQL on the server cursor and returns the server's function code of the statement.
   */
  int parseCursor( int cursorId, byte[] sql ) throws SQLException {
    return ( (Integer)call( "parse", cursorId, sql ) ).intValue();
  }

  OraStatementInfo describeCursor( int cursorId ) throws SQLException {
    return new OraStatementInfo( (Object[])call( "describe", cursorId ) );
  }

  /**
   * Executes the parsed cursor. Returns the update count, or the out values of a PL/SQL block.
   */
  Object executeCursor( int cursorId, Object[] binds, boolean[] outFlags ) throws SQLException {
    return call( "execute", cursorId, binds, outFlags );
  }

  /**
   * Fetches up to count rows of an executed query; each row is an Object[] of byte[] cells.
   */
  Object[] fetchRows( int cursorId, int count ) throws SQLException {
    return (Object[])call( "fetch", cursorId, count );
  }

  void closeServerCursor( int cursorId ) throws SQLException {
    call( "close", cursorId );
  }

  byte[] encodeSql( String sql ) {
    // String.getBytes replaces characters the charset cannot map with '?'. Under ISO-8859-1,
    // non-Latin text is therefore sent altered.
    return sql.getBytes( charset );
  }

  /**
   * The text of a rowid; length -1 takes the whole array.
   */
  String rowIdToString( byte[] rowId, int length ) {
    // Any negative length takes the whole array. For example, length 3 decodes only the first
    // three bytes.
    return new String( rowId, 0, length < 0 ? rowId.length : length, charset );
  }

  static boolean bytesEqual( byte[] a, byte[] b ) {
    // Arrays.equals treats two nulls as equal and a null and a non-null as unequal.
    return Arrays.equals( a, b );
  }

  /**
   * The first position of pattern in text[from..to), ignoring case, or -1 when it is absent.
   */
  static int indexOf( char[] text, char[] pattern, int from, int to ) {
    // The last start checked is to - pattern.length, so a match never reads past to. For example,
    // text "Select x", pattern "sel" and range 0 to 8 return 0, since 'S' lowercases to 's'. An
    // empty pattern matches at from when from <= to.
    for( int i = from; i <= to - pattern.length; i++ ) {
      int j = 0;
      while( j < pattern.length && Character.toLowerCase( text[i + j] ) == Character.toLowerCase( pattern[j] ) ) {
        j++;
      }
      if( j == pattern.length ) {
        return i;
      }
    }
    return -1;
  }

  private void checkOpen() throws SQLException {
    // Same test and SQLState as in call, for methods that do not contact the server.
    if( closed ) {
      throw OraDriver.createStateException( this, "Connection is closed.", "08003" );
    }
  }

  private void closeSocket() {
    try {
      // Errors while closing are only logged, so close and a failed constructor still finish.
      socket.close();
    } catch( IOException ex ) {
      logger.logException( ex );
    }
  }

  public Statement createStatement() throws SQLException {
    return createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
  }

  public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException {
    checkOpen();
    // Only the local closed flag is checked here; the statement itself is built by OraStatement.
    return new OraStatement( this, resultSetType, resultSetConcurrency );
  }

  public PreparedStatement prepareStatement( String sql ) throws SQLException {
    return prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
  }

  public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
    checkOpen();
    return new OraPreparedStatement( this, sql, resultSetType, resultSetConcurrency );
  }

  public CallableStatement prepareCall( String sql ) throws SQLException {
    return prepareCall( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
  }

  public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
    checkOpen();
    return new OraCallableStatement( this, sql, resultSetType, resultSetConcurrency );
  }

  public String nativeSQL( String sql ) throws SQLException {
    // The JDBC escape translation is done by EscapedParameterMetaData.
    return new EscapedParameterMetaData( this, sql ).getNativeSql();
  }

  public void setAutoCommit( boolean autoCommit ) throws SQLException {
    // The server is asked first, and the field changes only if the call succeeds. getAutoCommit
    // therefore never reports a mode the server refused.
    call( "autocommit", autoCommit );
    this.autoCommit = autoCommit;
  }

  public boolean getAutoCommit() throws SQLException {
    checkOpen();
    return autoCommit;
  }

  public void commit() throws SQLException {
    // Like rollback, this fails with 08003 through call once the connection is closed.
    call( "commit" );
  }

  public void rollback() throws SQLException {
    call( "rollback" );
  }

  /**
   * Logs off; the server closes all cursors of the session with it.
   */
  public void close() throws SQLException {
    // A second close returns quietly instead of failing in call.
    if( closed ) {
      return;
    }
    try {
      call( "logoff" );
    } finally {
      closed = true;
      parsedCursors.clear();
      freeCursors.removeAllElements();
      closeSocket();
    }
  }

  public boolean isClosed() {
    return closed;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    throw OraDriver.createException( "getMetaData is not supported." );
  }

  public void setReadOnly( boolean readOnly ) {
  }

  public boolean isReadOnly() {
    return false;
  }

  public void setCatalog( String catalog ) {
  }

  public String getCatalog() {
    return null;
  }

  public void setTransactionIsolation( int level ) throws SQLException {
    throw OraDriver.createException( "setTransactionIsolation is not supported." );
  }

  public int getTransactionIsolation() {
    // Reports a fixed level; the level can never be changed, because the setter throws.
    return TRANSACTION_READ_COMMITTED;
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException {
    throw OraDriver.createException( "getTypeMap is not supported." );
  }

  public void setTypeMap( Map<String, Class<?>> map ) throws SQLException {
    throw OraDriver.createException( "setTypeMap is not supported." );
  }

  public void setHoldability( int holdability ) throws SQLException {
    throw OraDriver.createException( "setHoldability is not supported." );
  }

  public int getHoldability() {
    // A fixed value; setHoldability throws.
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public Savepoint setSavepoint() throws SQLException {
    throw OraDriver.createException( "setSavepoint is not supported." );
  }

  public Savepoint setSavepoint( String name ) throws SQLException {
    throw OraDriver.createException( "setSavepoint is not supported." );
  }

  public void rollback( Savepoint savepoint ) throws SQLException {
    throw OraDriver.createException( "rollback( Savepoint ) is not supported." );
  }

  public void releaseSavepoint( Savepoint savepoint ) throws SQLException {
    throw OraDriver.createException( "releaseSavepoint is not supported." );
  }

  public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
    // Holdability is ignored, and the call goes to the two-argument form; the same holds for the
    // two overloads below.
    return createStatement( resultSetType, resultSetConcurrency );
  }

  public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability ) throws SQLException {
    return prepareStatement( sql, resultSetType, resultSetConcurrency );
  }

  public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability ) throws SQLException {
    return prepareCall( sql, resultSetType, resultSetConcurrency );
  }

  public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException {
    // None of the generated-key forms of prepareStatement are supported.
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public Clob createClob() throws SQLException {
    throw OraDriver.createException( "createClob is not supported." );
  }

  public Blob createBlob() throws SQLException {
    throw OraDriver.createException( "createBlob is not supported." );
  }

  public NClob createNClob() throws SQLException {
    throw OraDriver.createException( "createNClob is not supported." );
  }

  public SQLXML createSQLXML() throws SQLException {
    throw OraDriver.createException( "createSQLXML is not supported." );
  }

  public boolean isValid( int timeout ) {
    // Only the local flag is tested, with no server round trip, so the timeout is unused.
    return !closed;
  }

  public void setClientInfo( String name, String value ) throws SQLClientInfoException {
    // Client info can never be set; the getters below report none.
    throw new SQLClientInfoException();
  }

  public void setClientInfo( Properties props ) throws SQLClientInfoException {
    throw new SQLClientInfoException();
  }

  public String getClientInfo( String name ) {
    return null;
  }

  public Properties getClientInfo() {
    // A fresh empty Properties object on each call.
    return new Properties();
  }

  public Array createArrayOf( String typeName, Object[] elements ) throws SQLException {
    throw OraDriver.createException( "createArrayOf is not supported." );
  }

  public Struct createStruct( String typeName, Object[] attributes ) throws SQLException {
    throw OraDriver.createException( "createStruct is not supported." );
  }

  public void setSchema( String schema ) throws SQLException {
    throw OraDriver.createException( "setSchema is not supported." );
  }

  public String getSchema() {
    return null;
  }

  public void abort( Executor executor ) throws SQLException {
    throw OraDriver.createException( "abort is not supported." );
  }

  public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException {
    throw OraDriver.createException( "setNetworkTimeout is not supported." );
  }

  public int getNetworkTimeout() {
    // In JDBC, 0 means no timeout; setNetworkTimeout throws, so it never changes.
    return 0;
  }

  public <T> T unwrap( Class<T> iface ) throws SQLException {
    throw OraDriver.createException( "unwrap is not supported." );
  }

  public boolean isWrapperFor( Class<?> iface ) {
    // Matches unwrap, which throws for every interface.
    return false;
  }

}
