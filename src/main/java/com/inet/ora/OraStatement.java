package com.inet.ora;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * A statement. Its SQL is translated by EscapedParameterMetaData and runs on a server cursor: a
 * plain statement takes a not parsed cursor from the cursor pool and parses its SQL on every
 * execution; a prepared statement takes a parsed cursor from the prepare pool (see
 * OraPreparedStatement). The cursor goes back to the pool when the statement is closed or executed
 * again, or when the result set of a query is closed.
 */
public class OraStatement implements Statement {

  /** the keywords that end the FROM clause of a select */
  private static final String FROM_CLAUSE_ENDS = " where group order having connect start union intersect minus for ";
  /** the keywords that can follow the first table of a FROM clause where an alias could stand */
  private static final String JOIN_WORDS = " join left right inner full cross natural ";

  OraConnection connection;
  /** the cursor of the last execution, while no result set holds it */
  CachedCursor cursor;
  int functionType;
  OraStatementInfo queryInfo;
  OraResultSetBase resultSet;
  int updateCount = -1;
  /** the out values of the last PL/SQL execution, as byte[] cells */
  Object[] outValues;
  int fetchSize = 10;
  int maxFieldSize;
  int maxRows;
  int resultSetType;
  int concurrency;
  boolean closed;

  OraStatement( OraConnection conn, int resultSetType, int concurrency ) {
    connection = conn;
    this.resultSetType = resultSetType;
    this.concurrency = concurrency;
  }

  /**
   * Takes a server cursor for the SQL and parses it; sets functionType and queryInfo.
   */
  void acquireCursor( String sql, EscapedParameterMetaData params ) throws Exception {
    cursor = CachedCursor.acquireFromPool( connection );
    functionType = connection.parseCursor( cursor.getCursorId(), connection.encodeSql( sql ) );
    queryInfo = functionType == 3 ? connection.describeCursor( cursor.getCursorId() ) : null;
    // an ALTER makes the parsed cursors of the prepare pool invalid
    if( functionType == 15 ) {
      cursor.clearPool();
    }
  }

  /**
   * Executes the native SQL of params with its bound values. Returns true for a query, whose
   * result set is then in resultSet.
   */
  boolean execute( EscapedParameterMetaData params ) throws SQLException {
    checkOpen();
    closeResults();
    String sql = params.getNativeSql();
    boolean scroll = resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE && sql.trim().regionMatches( true, 0, "select", 0, 6 );
    try {
      if( scroll ) {
        // the query also selects the rowid of each row
        acquireCursor( createSelectBuffer( connection, sql, true, null ).append( ' ' ).append( sql.substring( fromClause( sql )[1] ) ).toString(), params );
      } else {
        acquireCursor( sql, params );
      }
      int n = params.getParameterCount();
      Object[] values = new Object[n];
      boolean[] outFlags = new boolean[n];
      for( int i = 0; i < n; i++ ) {
        values[i] = bindValue( params.getSqlType( i ), params.isBound( i ) ? params.getValue( i ) : null );
        outFlags[i] = params.isOutParam( i );
      }
      Object reply = connection.executeCursor( cursor.getCursorId(), values, outFlags );
      if( functionType != 3 ) {
        if( reply instanceof Object[] ) {
          outValues = (Object[])reply;
          updateCount = 1;
        } else {
          updateCount = ( (Integer)reply ).intValue();
        }
        return false;
      }
      CachedCursor cs = cursor;
      cursor = null;
      if( !scroll ) {
        resultSet = new OraResultSet( this, queryInfo, cs );
        return true;
      }
      Vector rowIds = new Vector();
      Object[] rows;
      do {
        rows = connection.fetchRows( cs.getCursorId(), 100 );
        for( int i = 0; i < rows.length; i++ ) {
          Object[] row = (Object[])rows[i];
          rowIds.addElement( row[row.length - 1] );
        }
      } while( rows.length == 100 );
      resultSet = new OraUpdatableResultSet( this, new OraStatementInfo( queryInfo, queryInfo.getColumnCount() - 1 ), cs,
          rowIds, sql, concurrency == ResultSet.CONCUR_UPDATABLE, params );
      return true;
    } catch( Throwable ex ) {
      throw OraDriver.wrapException( ex );
    }
  }

  /**
   * The value that is sent to the server for a bound value: a rowid goes as its text.
   */
  Object bindValue( int sqlType, Object value ) {
    if( sqlType == OraPreparedStatement.ROWID && value instanceof byte[] ) {
      return connection.rowIdToString( (byte[])value, -1 );
    }
    return value;
  }

  /**
   * Closes the result set of the last execution and gives its cursor back.
   */
  void closeResults() {
    if( resultSet != null ) {
      resultSet.close();
      resultSet = null;
    }
    if( cursor != null ) {
      try {
        cursor.returnToPool();
      } catch( Exception ex ) {
        connection.logger.logException( ex );
      }
      cursor = null;
    }
    outValues = null;
    updateCount = -1;
  }

  void checkOpen() throws SQLException {
    if( closed || connection.closed ) {
      throw OraDriver.createException( "Statement is closed." );
    }
  }

  /**
   * The positions of the top level FROM keyword of a select ( -1 if there is none) and of the end
   * of its FROM clause.
   */
  static int[] fromClause( String query ) {
    String q = query.toLowerCase();
    int from = -1;
    int depth = 0;
    char quote = 0;
    for( int i = 0; i < q.length(); i++ ) {
      char ch = q.charAt( i );
      if( quote != 0 ) {
        if( ch == quote ) {
          quote = 0;
        }
      } else if( ch == '\'' || ch == '"' ) {
        quote = ch;
      } else if( ch == '(' ) {
        depth++;
      } else if( ch == ')' ) {
        depth--;
      } else if( depth == 0 && Character.isLetter( ch ) && ( i == 0 || !Character.isJavaIdentifierPart( q.charAt( i - 1 ) ) ) ) {
        int j = i;
        while( j < q.length() && Character.isJavaIdentifierPart( q.charAt( j ) ) ) {
          j++;
        }
        String word = q.substring( i, j );
        if( from < 0 ) {
          if( word.equals( "from" ) ) {
            from = i;
          }
        } else if( FROM_CLAUSE_ENDS.indexOf( ' ' + word + ' ' ) >= 0 ) {
          return new int[] { from, i };
        }
        i = j - 1;
      }
    }
    return new int[] { from, q.length() };
  }

  /**
   * Builds a select of the query's table: the query's select list, or the given columns, then the
   * rowid of the first table if withRowid is set, then the query's FROM clause; no WHERE clause.
   */
  static StringBuffer createSelectBuffer( OraConnection conn, String query, boolean withRowid, Vector columns ) throws SQLException {
    int[] from = fromClause( query );
    if( from[0] < 0 ) {
      throw OraDriver.createException( "No FROM clause found in the select. <" + query + ">" );
    }
    StringBuffer select = new StringBuffer();
    if( columns == null ) {
      select.append( query.substring( 0, from[0] ).trim() );
    } else {
      select.append( "select " );
      for( int i = 0; i < columns.size(); i++ ) {
        select.append( i > 0 ? "," : "" ).append( '"' ).append( columns.elementAt( i ) ).append( '"' );
      }
    }
    if( withRowid ) {
      // the rowid of the first table, qualified by its alias or name, so that a join has one
      String[] first = query.substring( from[0] + 4, from[1] ).trim().split( "," )[0].trim().split( "\\s+" );
      boolean alias = first.length > 1 && JOIN_WORDS.indexOf( ' ' + first[1].toLowerCase() + ' ' ) < 0;
      select.append( ", " ).append( first[alias ? 1 : 0] ).append( ".rowid" );
    }
    return select.append( ' ' ).append( query.substring( from[0], from[1] ).trim() );
  }

  public boolean execute( String sql ) throws SQLException {
    checkOpen();
    return execute( new EscapedParameterMetaData( connection, sql ) );
  }

  public ResultSet executeQuery( String sql ) throws SQLException {
    if( !execute( sql ) ) {
      throw OraDriver.createException( "The statement is not a query. <" + sql + ">" );
    }
    return resultSet;
  }

  public int executeUpdate( String sql ) throws SQLException {
    if( execute( sql ) ) {
      throw OraDriver.createException( "The statement is a query. <" + sql + ">" );
    }
    return updateCount;
  }

  public ResultSet getResultSet() {
    return resultSet;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public boolean getMoreResults() {
    closeResults();
    return false;
  }

  public void close() {
    if( !closed ) {
      closeResults();
      closed = true;
    }
  }

  public boolean isClosed() {
    return closed;
  }

  public Connection getConnection() {
    return connection;
  }

  public void setFetchSize( int rows ) throws SQLException {
    fetchSize = rows > 0 ? rows : 10;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public void setMaxFieldSize( int max ) {
    maxFieldSize = max;
  }

  public int getMaxFieldSize() {
    return maxFieldSize;
  }

  public void setMaxRows( int max ) {
    maxRows = max;
  }

  public int getMaxRows() {
    return maxRows;
  }

  public int getResultSetType() {
    return resultSetType;
  }

  public int getResultSetConcurrency() {
    return concurrency;
  }

  public void setEscapeProcessing( boolean enable ) throws SQLException {
    throw OraDriver.createException( "setEscapeProcessing is not supported." );
  }

  public int getQueryTimeout() {
    return 0;
  }

  public void setQueryTimeout( int seconds ) throws SQLException {
    throw OraDriver.createException( "setQueryTimeout is not supported." );
  }

  public void cancel() throws SQLException {
    throw OraDriver.createException( "cancel is not supported." );
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public void setCursorName( String name ) throws SQLException {
    throw OraDriver.createException( "setCursorName is not supported." );
  }

  public void setFetchDirection( int direction ) throws SQLException {
    throw OraDriver.createException( "setFetchDirection is not supported." );
  }

  public int getFetchDirection() {
    return ResultSet.FETCH_FORWARD;
  }

  public void addBatch( String sql ) throws SQLException {
    throw OraDriver.createException( "addBatch( String ) is not supported." );
  }

  public void clearBatch() throws SQLException {
    throw OraDriver.createException( "clearBatch is not supported." );
  }

  public int[] executeBatch() throws SQLException {
    throw OraDriver.createException( "executeBatch is not supported." );
  }

  public boolean getMoreResults( int current ) {
    return getMoreResults();
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public int executeUpdate( String sql, int autoGeneratedKeys ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public int executeUpdate( String sql, int[] columnIndexes ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public int executeUpdate( String sql, String[] columnNames ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public boolean execute( String sql, int autoGeneratedKeys ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public boolean execute( String sql, int[] columnIndexes ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public boolean execute( String sql, String[] columnNames ) throws SQLException {
    throw OraDriver.createException( "Generated keys are not supported." );
  }

  public int getResultSetHoldability() {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public void setPoolable( boolean poolable ) {
  }

  public boolean isPoolable() {
    return false;
  }

  public void closeOnCompletion() throws SQLException {
    throw OraDriver.createException( "closeOnCompletion is not supported." );
  }

  public boolean isCloseOnCompletion() {
    return false;
  }

  public <T> T unwrap( Class<T> iface ) throws SQLException {
    throw OraDriver.createException( "unwrap is not supported." );
  }

  public boolean isWrapperFor( Class<?> iface ) {
    return false;
  }

}
