package com.inet.ora;

import java.sql.SQLException;
import java.util.Enumeration;

/**
 * A CachedCursor holds an opened cursor on the server side.
 * CachedCursors are cached in the cursor pools of the connection.
 */
public class CachedCursor {

  /**
   * -1 marks "no server cursor". closeCursor, obtainCursor and the pools all test for it, and a
   * stolen or closed cursor is reset to it.
   */
  private int cursorId = -1;
  private String sql;
  private int[] bindFlags;
  private OraConnection connection;
  private int functionType = -1;
  private long flags = 0;
  private OraStatementInfo queryInfo;

  /**
   * Only set when a parsed cursor goes back to the cache; trimPool compares it against now minus
   * maxIdleTime.
   */
  private long lastUsed; // used to determine the cursors that are not used since a specific time
  private boolean inUse; // true if used by a statement
  private boolean keepInPool;
  /**
   * finalize() runs at most once per object, so a finalized instance must not be handed out again
   * as the owner of a live cursor.
   */
  private boolean finalized; // true if <code>finalize()</code> was called

  /**
   * Get a cached cursor for the specified SQL statement. If there is no
   * already parsed cursor a new one is parsed and added to the cache.
   * 
   * @param conn The connection.
   * @param sql The sql statement.
   * @param binds The metadata of the bind parameters.
   * @return A cached cursor for the specified SQL statement.
   * @throws Exception if the cursor can not be obtained or parsed
   */
  static CachedCursor acquireCached( OraConnection conn, String sql, EscapedParameterMetaData binds ) throws Exception {
    // Finalized cursors are requeued first so that their server cursors can be reused by this
    // call.
    cleanupFinalized( conn );
    // Probe key only: equals/hashCode look at sql and bindFlags, so an equal cached entry is found
    // for the same SQL and bind shape.
    CachedCursor csi = new CachedCursor( conn, sql, binds );
    CachedCursor csCached = (CachedCursor)conn.parsedCursors.get( csi );
    if( csCached != null ) {
      synchronized( csCached ) {
        // An entry that is in use or has lost its cursor is not shared; the code falls through and
        // parses a second cursor for the same SQL.
        if( csCached.inUse == false && csCached.cursorId != -1 ) {
          csCached.inUse = true;
          // A finalized entry is replaced by the fresh probe object carrying the same server
          // cursor and parse results, so a later garbage collection can still recover the cursor.
          if( csCached.finalized ) {
            csi.cursorId = csCached.cursorId;
            csi.queryInfo = csCached.queryInfo;
            csi.functionType = csCached.functionType;
            csi.flags = csCached.flags;
            csi.inUse = true;
            conn.parsedCursors.put( csi, csi );
            csCached = csi;
          }
          if( conn.logger.isLogging() ) {
            conn.logger.log( conn, "cursor #" + csCached.cursorId + " get from the prepare pool" );
          }
          return csCached;
        }
      }
    }
    // Marked in use before prepare() puts it into the cache, so no concurrent acquire can take it.
    csi.inUse = true;
    csi.prepare();
    return csi;
  }

  /**
   * Get a cursor from the pool of not parsed cursors. If the pool contains
   * no usable cursor a new cursor is allocated.
   * 
   * @param conn The connection
   * @return A cached cursor.
   * @throws Exception if no cursor can be allocated
   */
  static CachedCursor acquireFromPool( OraConnection conn ) throws Exception {
    cleanupFinalized( conn );
    synchronized( conn.freeCursors ) {
      // LIFO: the most recently returned cursor is taken from the end; entries whose cursor was
      // already taken (-1) are dropped.
      int n = conn.freeCursors.size();
      while( n > 0 ) {
        CachedCursor csr = (CachedCursor)conn.freeCursors.remove( n - 1 );
        if( csr.cursorId != -1 ) {
          return csr;
        }
        n--;
      }
    }
    return new CachedCursor( conn );
  }

  /**
   * Creates a new CachedCursor and fill the needed fields except the cursorId.
   */
  private CachedCursor( OraConnection conn, String sql, EscapedParameterMetaData binds ) throws SQLException {
    this.sql = sql;
    this.connection = conn;
    // One entry per bind parameter, so two statements with the same SQL but different bind types
    // or sizes get different cache entries.
    bindFlags = new int[binds.params.length];
    // A CachedCursor is used as key in the cursor cache, so it must
    // have the same hashcode like another instance with equal properties (see
    // <code>equals(Object)</code>).
    for( int i = 0; i < bindFlags.length; i++ ) {
      // With a multi-byte charset a character may take up to 3 bytes, so the long-value limit
      // drops from 4000 to 4000/3 = 1333.
      long bytesPerChar = conn.multiByteCharset ? 3 : 1;
      // Example: with a multi-byte charset, length 2000 exceeds 1333 and sets bit 31; with a
      // single-byte charset it does not, because the limit is 4000.
      bindFlags[i] = binds.getSqlType( i ) |
          binds.getSlotPrecision( i ) << 16 |
          ( ( binds.getSlotLength( i ) > 4000 / bytesPerChar ) ? ( 1 << 31 ) : 0 );
    }
  }

  /**
   * A not parsed cursor ready for use (see <code>acquireFromPool(conn)</code>)
   */
  private CachedCursor( OraConnection conn ) throws Exception {
    cleanupFinalized( conn );
    this.connection = conn;
    obtainCursor();
  }

  /**
   * Wraps an existing server cursor without parsing it. Used to requeue the cursor of a finalized
   * instance under a new, unfinalized owner.
   */
  CachedCursor( OraConnection conn, int cursorId, boolean reuse ) throws Exception {
    this.connection = conn;
    this.cursorId = cursorId;
    this.keepInPool = reuse;
  }

  long getFlags() {
    return flags;
  }

  /**
   * Get the cursor Id.
   */
  int getCursorId() {
    return cursorId;
  }

  /**
   * Get the function type of this cursor. It returns the Oracle
   * function code for the SQL statement.
   */
  int getFunctionType() {
    return functionType;
  }

  /**
   * Returns the QueryInfo if it is query otherwise <code>null</code>.
   */
  OraStatementInfo getQueryInfo() {
    return queryInfo;
  }

  void removeFromCache() {
    connection.parsedCursors.remove( this );
  }

  /**
   * Return a CachedCursor.
   */
  void returnToPool() throws Exception {
    // put in the parse cursor pool
    if( connection.logger.isLogging() ) {
      if( cursorId != -1 ) {
        connection.logger.log( connection, "cursor #" + cursorId + " return to the pool (" + sql + ")" );
      }
    }
    if( sql == null ) {
      // With keepInPool set, the server cursor is closed instead of being put into freeCursors.
      if( keepInPool ) {
        closeCursor();
        return;
      }
      inUse = false;
      if( cursorId != -1 ) {
        // A finalized object must not go back into a pool, so a new wrapper takes over the cursor
        // and this object gives it up by setting it to -1.
        if( finalized ) {
          connection.freeCursors.addElement( new CachedCursor( connection, cursorId, keepInPool ) );
          cursorId = -1;
        } else {
          connection.freeCursors.addElement( this );
        }
      }
      // A statement of function type 15 also drops every idle parsed cursor of the connection.
      if( functionType == 15 ) {
        clearPool();
      }
    } else {
      Object csi2 = connection.parsedCursors.get( this );
      if( csi2 == null ) {
        connection.parsedCursors.put( this, this );
        csi2 = this;
      }
      // Another instance already caches this SQL, so the duplicate is closed rather than kept.
      if( csi2 != this ) {
        // two cursors for the same statement. We can not remove csi2 because it is in use.
        closeCursor();
        return;
      }
      inUse = false;
      // Starts the idle time that trimPool checks.
      lastUsed = System.currentTimeMillis();
    }
    trimPool( true );
  }

  /**
   * Removes all parsed cursors from the pool which are not in use.
   */
  void clearPool() {
    connection.logger.log( connection, "PreparedStatement pool is cleared." );
    Enumeration en = connection.parsedCursors.elements();
    while( en.hasMoreElements() ) {
      try {
        // when connection is broken while iterating the pool, then return
        if( connection.closed ) {
          return;
        }
        CachedCursor csi = (CachedCursor)en.nextElement();
        synchronized( csi ) {
          if( csi.inUse == false ) {
            connection.parsedCursors.remove( csi );
            csi.closeCursor();
          }
        }
      } catch( Throwable ex ) {
      }
    }
  }

  /**
   * Clean the statement pools from statements whose idle time is reached the limit.
   * 
   * @param removeOne If true the pools are checked at most once per second and only
   *          if an idle time is set. If false one cursor is closed in any case.
   */
  void trimPool( boolean removeOne ) {
    // maxIdleTime <= 0 makes dlt >= 0, which disables idle trimming when removeOne is set.
    // Example: maxIdleTime 60000 at now 1,000,000 closes idle cursors last used before 940,000.
    long dlt = -connection.maxIdleTime;
    if( dlt >= 0 && removeOne ) {
      return;
    }
    long now = System.currentTimeMillis();
    // check every 1000 ms
    if( now < connection.lastTrimTime + 1000 && removeOne ) {
      return;
    }
    connection.lastTrimTime = now;
    long maxidle = now + dlt;
    CachedCursor oldestCsi = null;
    Enumeration en = connection.parsedCursors.elements();
    while( en.hasMoreElements() ) {
      try {
        // when connection is broken while iterating the pool, then return
        if( connection.closed ) {
          return;
        }
        CachedCursor csi = (CachedCursor)en.nextElement();
        if( csi.inUse == false ) {
          if( csi.lastUsed < maxidle ) {
            synchronized( csi ) {
              // Re-checked under the lock because another thread may have acquired the cursor
              // after the unsynchronized test.
              if( csi.inUse == false && csi.lastUsed < maxidle ) {
                connection.parsedCursors.remove( csi );
                csi.closeCursor();
              }
            }
          } else if( oldestCsi == null || oldestCsi.lastUsed > csi.lastUsed ) {
            // Tracks the least recently used idle cursor that is not yet expired, as the candidate
            // for a forced close.
            oldestCsi = csi;
          }
        }
      } catch( SQLException ex ) {
        // Errors with SQLState 08S01 are not logged; all other errors are logged and the scan
        // continues.
        if( !ex.getSQLState().equals( "08S01" ) ) {
          connection.logger.logException( ex );
        }
      } catch( Throwable ex ) {
        connection.logger.logException( ex );
      }
    }
    try {
      // Forced mode closes exactly one cursor: a free one if more than 2 are free, otherwise the
      // oldest idle parsed one, otherwise any free one.
      if( !removeOne ) {
        // Index 0 is the oldest free cursor, because returns append at the end and acquires take
        // from the end.
        if( connection.freeCursors.size() > 2 ) {

          synchronized( connection.freeCursors ) {
            ( (CachedCursor)connection.freeCursors.remove( 0 ) ).closeCursor();
          }

        } else if( oldestCsi != null ) {
          synchronized( oldestCsi ) {
            if( oldestCsi.inUse == false ) {
              connection.parsedCursors.remove( oldestCsi );
              oldestCsi.closeCursor();
            }
          }
        } else {
          synchronized( connection.freeCursors ) {
            if( connection.freeCursors.size() > 0 ) {
              ( (CachedCursor)connection.freeCursors.remove( 0 ) ).closeCursor();
            }
          }
        }
      } else if( connection.freeCursors.size() > 5 ) { // keep always a little buffer
        // Example: maxStatements 20, with 6 free and 4 parsed cursors, gives 20 <= 10*2, so the
        // oldest free cursor is closed.
        int poolSize = connection.freeCursors.size() + connection.parsedCursors.size();
        if( connection.maxStatements != 0 && connection.maxStatements <= poolSize * 2 ) {
          // close the oldest free cursor
          synchronized( connection.freeCursors ) {
            ( (CachedCursor)connection.freeCursors.remove( 0 ) ).closeCursor();
          }
        }
      }
    } catch( Throwable ex ) {
    }
  }

  /**
   * Parse this instance.
   * 
   * @throws Exception if the cursor can not be obtained or parsed; the cursor is closed then.
   */
  private void prepare() throws Exception {
    try {
      obtainCursor();
      // Any failure from here on closes the obtained server cursor before rethrowing, so it is not
      // lost.
      functionType = connection.parseCursor( cursorId, connection.encodeSql( sql ) );
      flags = 32;
      flags |= functionType != 47 ? 32768 : 1 << 10;
      if( bindFlags.length != 0 ) {
        flags |= 1 << 3;
      }
      // Only the listed function types are cached. For any other type, sql is set to null, so
      // returnToPool treats the cursor as an unparsed pool cursor and the cache put below is
      // skipped.
      switch( functionType ) {
      case 2:
      case 6:
      case 7:
      case 47:
        break;
      case 3:
        queryInfo = connection.describeCursor( cursorId );
        break;
      default:
        sql = null;
        return;
      }
    } catch( Exception ex ) {
      closeCursor();
      throw ex;
    }
    // We have a cursor in 'this', put the object to the cache map.
    connection.parsedCursors.put( this, this );
  }

  /**
   * Close the cursor and release the cursor on the server side.
   */
  private void closeCursor() throws Exception {
    if( cursorId == -1 ) {
      // don't close a cursor twice; in some cases when a statement is
      // already in use the statement can be removed twice from the pool.
      return;
    }
    int id = cursorId;
    // Reset before the server call, so a second close returns early even if the server call
    // throws.
    cursorId = -1;
    // On a closed connection only the local id is dropped.
    if( !connection.closed ) {
      connection.closeServerCursor( id );
    }
  }

  private void obtainCursor() throws Exception {

    synchronized( connection.freeCursors ) {
      int n = connection.freeCursors.size();
      while( n > 0 ) {
        CachedCursor oldCs = (CachedCursor)connection.freeCursors.remove( n - 1 );
        // The id is taken over and cleared on the old wrapper, so the old wrapper can neither
        // close it nor queue it on finalization.
        cursorId = oldCs.cursorId;
        oldCs.cursorId = -1;
        if( cursorId != -1 ) {
          if( connection.logger.isLogging() ) {
            connection.logger.log( connection, "cursor #" + cursorId +
                " get from the cursor pool" );
          }
          return;
        }
        n--;
      }
    }
    int poolSize = connection.freeCursors.size() + connection.parsedCursors.size();
    // Near the maxStatements limit one pooled cursor is closed before a new server cursor is
    // opened.
    if( connection.maxStatements != 0 && connection.maxStatements <= poolSize * 2 ) {
      trimPool( false );
    }
    try {
      cursorId = connection.openServerCursor();
    } catch( SQLException ex ) {
      if( ex.getErrorCode() != 1000 ) {
        // other kind of error
        throw ex;
      }
      // max cursor exceeded: release other cursors
      // With nothing pooled there is nothing to trim, so garbage collection is run up to 100 times
      // so that finalize() can queue abandoned cursors for reuse.
      if( poolSize == 0 ) {
        // run the garbage collector several times so that abandoned cursors get finalized
        for( int i = 0; i < 100; i++ ) {
          System.gc();
          Thread.sleep( 1 );
          cleanupFinalized( connection );
          if( 0 < connection.freeCursors.size() + connection.parsedCursors.size() ) {
            break;
          }
        }
      }
      // Retried exactly once; a second failure propagates to the caller.
      trimPool( false );
      cursorId = connection.openServerCursor();
    }
  }

  public void finalize() {
    try {
      finalized = true;
      // when garbage collected then remember the finalized cursor
      if( cursorId != -1 ) {
        connection.finalizedCursors.addElement( this );
      }
      connection.parsedCursors.remove( this );
      connection.freeCursors.removeElement( this );
    } catch( Exception ex ) {
    }
  }

  private static void cleanupFinalized( OraConnection conn ) throws Exception {
    while( conn.finalizedCursors.size() > 0 ) {
      CachedCursor cs;
      // The size is re-checked under the lock because another thread may have emptied the queue
      // since the loop test.
      synchronized( conn.finalizedCursors ) {
        if( conn.finalizedCursors.size() == 0 ) {
          return;
        }
        cs = (CachedCursor)conn.finalizedCursors.elementAt( 0 );
        conn.finalizedCursors.removeElementAt( 0 );
        if( cs.cursorId == -1 ) {
          continue;
        }
      }
      conn.logger.log( conn, "finalize cursor #" + cs.cursorId );
      try {
        // Called outside the lock on finalizedCursors, because returnToPool takes other locks and
        // may call the server.
        cs.returnToPool();
      } catch( SQLException ex ) {
        if( !ex.getSQLState().equals( "08S01" ) ) {
          conn.logger.logException( ex );
        }
      } catch( Throwable ex ) {
        conn.logger.logException( ex );
      }
    }
  }

  /**
   * Any cast or null failure yields false instead of an exception.
   */
  public boolean equals( Object o ) {
    int n;
    try {
      CachedCursor csi2 = (CachedCursor)o;
      if( !sql.equals( csi2.sql ) ) {
        return false;
      }
      if( ( bindFlags == null ) ^ ( csi2.bindFlags == null ) ) {
        return false;
      }
      if( bindFlags != null ) {
        n = bindFlags.length;
        if( n != csi2.bindFlags.length ) {
          return false;
        }
        for( int i = 0; i < n; i++ ) {
          if( bindFlags[i] != csi2.bindFlags[i] ) {
            return false;
          }
        }
      }
    } catch( Exception ex ) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // keep a good hash code: the same code must be returned for objects that
    // are logically equal (see equals). Avoid loops or calculations with
    // potential instable values like the flags!
    return sql.hashCode();
  }

}
