// Stand-in for the Oracle database server, for tests and the example: it speaks the driver's
// socket protocol and hands the SQL work on to an in-memory H2 database.
// Requests are Object[] { String operation, args... }, replies one object (an SQLException: an error).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

/**
 * Serves each loopback client on its own daemon thread, reading serialized request arrays and
 * answering each with one object, while a shared in-memory H2 database in Oracle mode does the SQL
 * work that a real Oracle server would do itself. Unlike Oracle, it runs only the few PL/SQL block
 * forms that plsql recognises, keeps directories in a map rather than the data dictionary, and
 * reports H2 errors under the nearest ORA code. All sessions use the same H2 database as the same
 * user, so their tables are shared.
 */
public final class OraStandIn implements Closeable {
  static final String URL = "jdbc:h2:mem:orastandin;MODE=Oracle;DB_CLOSE_DELAY=-1";
  private static boolean initialised;

  private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+(.*?)\\s*;?\\s*end\\s*;?\\s*");
  private static final Pattern ASSIGN = Pattern.compile("(?is):(\\d+)\\s*:=\\s*(.+)");
  private static final Pattern INSERT_RETURNING = Pattern.compile(
      "(?is)(insert\\s+into\\s+(.+?)\\s*\\((.*?)\\)\\s*values\\s*\\((.*)\\))\\s*returning\\s+rowid\\s+into\\s+:(\\d+)");
  private static final Pattern LOB_PROC = Pattern.compile("(?is)dbms_lob\\s*\\.\\s*(fileopen|fileclose|read)\\s*\\((.*)\\)");
  private static final Pattern MARKER = Pattern.compile(":(\\d+)");
  private static final Pattern CALL = Pattern.compile("(?s)[\\w$#.\"]+\\s*\\(.*\\)");

  private static final Map<String, Integer> TYPES = Map.of("NUMBER", Types.NUMERIC, "CHAR", Types.CHAR,
      "DATE", Types.TIMESTAMP, "BFILE", -13, "RAW", Types.VARBINARY, "BLOB", Types.BLOB, "CLOB", Types.CLOB);

  private final ServerSocket server;
  private final int cursorLimit;
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
  private final AtomicInteger openCursors = new AtomicInteger();
  private final AtomicInteger parses = new AtomicInteger();

  private OraStandIn(int port, int cursorLimit) throws IOException {
    this.cursorLimit = cursorLimit;
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
  }

  /** args: [port (default 1521) [open-cursor limit per session (default 50)]] */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 1521;
    int limit = args.length > 1 ? Integer.parseInt(args[1]) : 50;
    OraStandIn standIn = start(port, limit);
    System.out.println("OraStandIn listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
        + standIn.getPort() + " (open cursors per session: " + limit + ")");
    Thread.currentThread().join();
  }

  /** Starts a server on the loopback address; port 0 takes a free port. */
  public static OraStandIn start(int port, int cursorLimit) throws IOException {
    OraStandIn standIn = new OraStandIn(port, cursorLimit);
    daemon(standIn::acceptLoop, "OraStandIn accept");
    return standIn;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** The number of cursors open on this server, all sessions together. */
  public int openCursors() {
    return openCursors.get();
  }

  /** The number of parse requests this server has handled. */
  public int parses() {
    return parses.get();
  }

  /** Stops accepting and closes the client sockets. */
  @Override
  public void close() {
    quietly(server);
    clients.forEach(OraStandIn::quietly);
  }

  static void quietly(AutoCloseable closeable) {
    try {
      if( closeable != null ) {
        closeable.close();
      }
    } catch( Exception e ) {
      // nothing to do
    }
  }

  static void daemon(Runnable run, String name) {
    Thread thread = new Thread(run, name);
    thread.setDaemon(true);
    thread.start();
  }

  private void acceptLoop() {
    while( !server.isClosed() ) {
      try {
        Socket socket = server.accept();
        clients.add(socket);
        daemon(() -> new Session(socket).run(), "OraStandIn session");
      } catch( IOException e ) {
        // closed: the loop ends
      }
    }
  }

  private static synchronized void initDatabase() throws SQLException {
    if( initialised ) {
      return;
    }
    try( Connection con = DriverManager.getConnection(URL, "sa", ""); Statement st = con.createStatement() ) {
      st.execute("CREATE DOMAIN IF NOT EXISTS BFILE AS VARBINARY");
      st.execute("CREATE ALIAS IF NOT EXISTS BFILENAME FOR \"standin.BFiles.bfilename\"");
      st.execute("CREATE SCHEMA IF NOT EXISTS DBMS_LOB");
      for( String name : new String[] { "GETLENGTH", "SUBSTR", "INSTR", "FILEISOPEN" } ) {
        st.execute("CREATE ALIAS IF NOT EXISTS DBMS_LOB." + name + " FOR \"standin.BFiles." + name.toLowerCase() + "\"");
      }
    }
    initialised = true;
  }

  static SQLException error(int code, String text, String sqlState) {
    return new SQLException(String.format("ORA-%05d: %s", code, text), sqlState, code);
  }

  /** Turns an H2 exception into an ORA error; an ORA error thrown by BFiles inside H2 is passed on. */
  static SQLException ora(SQLException e) {
    SQLException inner = null;
    for( Throwable t = e; t != null; t = t.getCause() ) {
      if( t instanceof SQLException s && s.getMessage() != null && s.getMessage().startsWith("ORA-") ) {
        inner = s;
      }
    }
    if( inner != null ) {
      return new SQLException(inner.getMessage(), inner.getSQLState(), inner.getErrorCode());
    }
    // the nearest Oracle error for the H2 error code, else ORA-00600 (internal error)
    int code = switch( e.getErrorCode() ) {
      case 42102, 42103, 42104 -> 942;
      case 42122, 90022 -> 904;
      case 42101 -> 955;
      case 90059 -> 918;
      case 23505 -> 1;
      case 23502 -> 1400;
      case 23503, 23506 -> 2291;
      case 23513, 23514 -> 2290;
      case 22001 -> 12899;
      case 22012 -> 1476;
      case 22018, 22007 -> 1722;
      case 42000, 42001 -> 900;
      default -> 600;
    };
    // The text after the ORA prefix is H2's own message, not Oracle's wording for that error.
    return error(code, e.getMessage(), e.getSQLState());
  }

  /** Rewrites outside quotes: the marker :N to ?N and the word rowid to _ROWID_. */
  static String rewrite(String sql) {
    StringBuilder buf = new StringBuilder(sql.length() + 16);
    int len = sql.length();
    for( int i = 0; i < len; ) {
      char c = sql.charAt(i);
      int end = i + 1;
      if( c == '\'' || c == '"' ) {
        end = sql.indexOf(c, i + 1);
        end = end < 0 ? len : end + 1;
        buf.append(sql, i, end);
      } else if( c == ':' && end < len && Character.isDigit(sql.charAt(end)) ) {
        buf.append('?');
      } else if( isWordChar(c) ) {
        while( end < len && isWordChar(sql.charAt(end)) ) {
          end++;
        }
        String word = sql.substring(i, end);
        buf.append(word.equalsIgnoreCase("rowid") ? "_ROWID_" : word);
      } else {
        buf.append(c);
      }
      i = end;
    }
    return buf.toString();
  }

  static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  private static final Map<String, Integer> CODES = Map.ofEntries(Map.entry("select", 3), Map.entry("with", 3),
      Map.entry("insert", 2), Map.entry("update", 6), Map.entry("delete", 7), Map.entry("begin", 47),
      Map.entry("declare", 47), Map.entry("alter", 15), Map.entry("drop", 12), Map.entry("truncate", 85),
      Map.entry("commit", 44), Map.entry("rollback", 45));

  /** The function code by the first keyword. */
  static int functionCode(String sql) {
    String[] words = sql.toLowerCase().replaceFirst("^[^a-z]+", "").split("[^a-z_]+", 6);
    // Oracle gives each kind of CREATE, ALTER and DROP its own command type (CREATE INDEX is 9,
    // for instance). Here any CREATE other than a directory reports 1, the CREATE TABLE code, any
    // ALTER reports 15 and any DROP reports 12, and an unknown first word gives 0.
    if( words[0].equals("create") ) {
      int k = words.length > 3 && words[1].equals("or") && words[2].equals("replace") ? 3 : 1;
      return words.length > k && words[k].equals("directory") ? 157 : 1;
    }
    return CODES.getOrDefault(words[0], 0);
  }

  /** Sets every H2 parameter N from binds[N-1], or null where binds is shorter. */
  static void bind(PreparedStatement ps, Object[] binds) throws SQLException {
    int count = ps.getParameterMetaData().getParameterCount();
    for( int i = 1; i <= count; i++ ) {
      ps.setObject(i, i <= binds.length ? binds[i - 1] : null);
    }
  }

  static boolean isBinary(int type) {
    return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
  }

  /** A cell: NULL as no bytes, binary as it is, anything else as its text in UTF-8. */
  static byte[] cell(ResultSet rs, int column, boolean binary) throws SQLException {
    byte[] bytes = binary ? rs.getBytes(column) : null;
    String text = binary ? null : rs.getString(column);
    return bytes != null ? bytes : text != null ? text.getBytes(UTF_8) : new byte[0];
  }

  /** A number bound as Integer, Long, BigDecimal, Double or numeric String. */
  static long number(Object value) {
    return new java.math.BigDecimal(String.valueOf(value).trim()).longValue();
  }

  /** A cursor: the parsed SQL, its H2 statement and the result set of a query. */
  private static final class Cursor {
    String sql;
    int code;
    PreparedStatement ps;
    ResultSet rs;
    boolean[] binary; // per result column; null until a query ran

    void release() {
      quietly(ps); // closes rs too
      ps = null;
      rs = null;
    }

    boolean prepared() {
      return code == 2 || code == 3 || code == 6 || code == 7;
    }
  }

  /** One client connection. */
  private final class Session {
    private final Socket socket;
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private Connection con;
    private int nextId = 1;

    Session(Socket socket) {
      this.socket = socket;
    }

    void run() {
      try( socket ) {
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.flush();
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        boolean logoff = false;
        while( !logoff ) {
          Object request = in.readObject();
          Object reply;
          try {
            Object[] args = (Object[])request;
            logoff = "logoff".equals(args[0]);
            reply = handle(args);
          } catch( SQLException e ) {
            reply = ora(e);
          } catch( RuntimeException e ) {
            reply = error(600, "internal error: " + e, "HY000");
          }
          out.writeObject(reply);
          out.flush();
          out.reset();
        }
      } catch( IOException | ClassNotFoundException e ) {
        // the client went away
      } finally {
        endSession();
        clients.remove(socket);
      }
    }

    void endSession() {
      cursors.values().forEach(Cursor::release);
      openCursors.addAndGet(-cursors.size());
      cursors.clear();
      quietly(con);
      con = null;
    }

    Object handle(Object[] args) throws SQLException {
      String op = String.valueOf(args[0]);
      if( op.equals("parse") ) {
        parses.incrementAndGet();
      }
      if( op.equals("logon") ) {
        // Oracle checks the username and password against its accounts. Here only a missing or
        // empty username is refused, the password is never read, and every accepted logon connects
        // to H2 as sa.
        if( args[1] == null || args[1].equals("") ) {
          throw error(1017, "invalid username/password; logon denied", "28000");
        }
        endSession();
        initDatabase();
        con = DriverManager.getConnection(URL, "sa", "");
        // The reply is fixed: AL32UTF8 is reported for every session, whatever character set a
        // real server would be configured with.
        return new Object[] { 10, "AL32UTF8" };
      }
      if( con == null ) {
        throw error(3114, "not connected to ORACLE", "08003");
      }
      switch( op ) {
        case "open":
          if( cursors.size() >= cursorLimit ) {
            throw error(1000, "maximum open cursors exceeded", "72000");
          }
          cursors.put(nextId, new Cursor());
          openCursors.incrementAndGet();
          return nextId++;
        case "parse":
          return parse(cursor(args[1]), new String((byte[])args[2], UTF_8));
        case "describe":
          return describe(cursor(args[1]));
        case "execute":
          Object[] binds = args.length > 2 && args[2] != null ? (Object[])args[2] : new Object[0];
          return execute(cursor(args[1]), binds, args.length > 3 ? (boolean[])args[3] : null);
        case "fetch":
          return fetch(cursor(args[1]), ((Number)args[2]).intValue());
        case "close":
          Cursor cursor = cursors.remove(((Number)args[1]).intValue());
          if( cursor != null ) {
            cursor.release();
            openCursors.decrementAndGet();
          }
          break;
        case "commit":
          con.commit();
          break;
        case "rollback":
          con.rollback();
          break;
        case "autocommit":
          con.setAutoCommit((Boolean)args[1]);
          break;
        case "logoff":
          endSession();
          break;
        default:
          throw error(600, "internal error: unknown request " + op, "HY000");
      }
      return Boolean.TRUE;
    }

    Cursor cursor(Object id) throws SQLException {
      Cursor cursor = id instanceof Number n ? cursors.get(n.intValue()) : null;
      if( cursor == null ) {
        throw error(1001, "invalid cursor", "24000");
      }
      return cursor;
    }

    Integer parse(Cursor c, String sql) throws SQLException {
      c.release();
      c.binary = null;
      c.sql = sql;
      c.code = functionCode(sql);
      if( c.prepared() ) {
        c.ps = con.prepareStatement(rewrite(sql));
      }
      return c.code;
    }

    Object[] describe(Cursor c) throws SQLException {
      int count = 0;
      if( c.code == 3 ) {
        c.ps = c.ps != null ? c.ps : con.prepareStatement(rewrite(c.sql));
        count = c.ps.getMetaData().getColumnCount();
      }
      String[] names = new String[count];
      int[] types = new int[count];
      String[] typeNames = new String[count];
      int[] sizes = new int[count];
      ResultSetMetaData md = count > 0 ? c.ps.getMetaData() : null;
      for( int i = 0; i < count; i++ ) {
        int col = i + 1;
        names[i] = md.getColumnLabel(col);
        sizes[i] = md.getPrecision(col);
        typeNames[i] = switch( md.getColumnType(col) ) {
          case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL,
              Types.REAL, Types.FLOAT, Types.DOUBLE, Types.BOOLEAN -> "NUMBER";
          case Types.CHAR -> "CHAR";
          case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> "DATE";
          case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> isBfile(md, col) ? "BFILE" : "RAW";
          case Types.BLOB -> "BLOB";
          case Types.CLOB -> "CLOB";
          default -> md.getColumnTypeName(col).startsWith("DECFLOAT") ? "NUMBER" : "VARCHAR2";
        };
        types[i] = TYPES.getOrDefault(typeNames[i], Types.VARCHAR);
      }
      return new Object[] { names, types, typeNames, sizes };
    }

    /** Whether the column's declared type is the BFILE domain. */
    boolean isBfile(ResultSetMetaData md, int col) throws SQLException {
      String query = "SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
          + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?";
      try( PreparedStatement ps = con.prepareStatement(query) ) {
        ps.setString(1, md.getSchemaName(col));
        ps.setString(2, md.getTableName(col));
        ps.setString(3, md.getColumnName(col));
        try( ResultSet rs = ps.executeQuery() ) {
          return rs.next() && "BFILE".equals(rs.getString(1));
        }
      }
    }

    Object execute(Cursor c, Object[] binds, boolean[] outFlags) throws SQLException {
      if( c.sql == null ) {
        throw error(1003, "no statement parsed", "HY000");
      }
      if( c.code == 47 ) {
        return plsql(c.sql, binds, outFlags);
      }
      if( c.code == 157 ) {
        BFiles.createDirectory(c.sql);
        return 0;
      }
      quietly(c.rs);
      c.rs = null;
      c.ps = c.ps != null ? c.ps : con.prepareStatement(rewrite(c.sql));
      bind(c.ps, binds);
      if( c.code == 3 ) {
        c.rs = c.ps.executeQuery();
        ResultSetMetaData md = c.rs.getMetaData();
        c.binary = new boolean[md.getColumnCount()];
        for( int i = 0; i < c.binary.length; i++ ) {
          c.binary[i] = isBinary(md.getColumnType(i + 1));
        }
        return 0;
      }
      if( c.prepared() ) {
        return c.ps.executeUpdate();
      }
      c.ps.execute();
      return 0;
    }

    Object[] fetch(Cursor c, int n) throws SQLException {
      if( c.code != 3 || c.binary == null ) {
        throw error(1002, "fetch out of sequence", "HY000");
      }
      List<Object[]> rows = new ArrayList<>();
      while( c.rs != null && rows.size() < n ) {
        if( !c.rs.next() ) {
          quietly(c.rs);
          c.rs = null;
          break;
        }
        Object[] row = new Object[c.binary.length];
        for( int i = 0; i < row.length; i++ ) {
          row[i] = cell(c.rs, i + 1, c.binary[i]);
        }
        rows.add(row);
      }
      return rows.toArray();
    }

    /** Runs SQL (already rewritten) with the binds; returns the first value as a cell, if it gives rows. */
    byte[] run(String sql, Object[] binds) throws SQLException {
      try( PreparedStatement ps = con.prepareStatement(sql) ) {
        bind(ps, binds);
        if( !ps.execute() ) {
          return null;
        }
        try( ResultSet rs = ps.getResultSet() ) {
          return rs.next() ? cell(rs, 1, isBinary(rs.getMetaData().getColumnType(1))) : new byte[0];
        }
      }
    }

    /** The PL/SQL blocks that the driver sends; returns the out values (cells) where outFlags is true. */
    Object[] plsql(String sql, Object[] binds, boolean[] outFlags) throws SQLException {
      Matcher m = BLOCK.matcher(sql);
      String body = m.matches() ? m.group(1) : sql;
      Object[] out = new Object[binds.length];
      if( (m = ASSIGN.matcher(body)).matches() ) {
        put(out, Integer.parseInt(m.group(1)) - 1, run("select " + rewrite(m.group(2)) + " from dual", binds));
      } else if( (m = INSERT_RETURNING.matcher(body)).matches() ) {
        run(rewrite(m.group(1)), binds);
        // H2 gives no _ROWID_ from an insert (FINAL TABLE and generated keys both refuse it), so the
        // new row is looked up again: the highest _ROWID_ of the rows that equal the inserted values.
        String query = "select max(rowid) from " + m.group(2);
        byte[] rowid;
        try {
          rowid = run(rewrite(query + " where (" + m.group(3) + ") is not distinct from (" + m.group(4) + ")"), binds);
        } catch( SQLException e ) { // e.g. a DEFAULT value
          rowid = run(rewrite(query), binds);
        }
        put(out, Integer.parseInt(m.group(5)) - 1, rowid);
      } else if( (m = LOB_PROC.matcher(body)).matches() ) {
        String proc = m.group(1).toUpperCase();
        List<Integer> at = new ArrayList<>(); // the bind indexes of the markers (:N -> N-1)
        for( Matcher marker = MARKER.matcher(m.group(2)); marker.find(); ) {
          at.add(Integer.parseInt(marker.group(1)) - 1);
        }
        Object loc = bindValue(binds, at.get(0));
        if( proc.equals("READ") ) { // ( locator, IN OUT amount, offset, OUT buffer )
          byte[] data = BFiles.read(loc, number(bindValue(binds, at.get(1))), number(bindValue(binds, at.get(2))));
          put(out, at.get(1), String.valueOf(data.length).getBytes(UTF_8));
          put(out, at.get(3), data);
        } else {
          put(out, at.get(0), BFiles.openClose(loc, proc.equals("FILEOPEN")));
        }
      } else {
        // Oracle would run any PL/SQL block. Here a body that matches none of the forms above goes
        // to H2 as a single statement, with CALL in front when it looks like a procedure call.
        // Declarations, loops or several statements are therefore left to H2, which is not a
        // PL/SQL engine.
        run(CALL.matcher(body).matches() ? "CALL " + rewrite(body) : rewrite(body), binds);
      }
      for( int i = 0; i < out.length; i++ ) {
        out[i] = outFlags != null && i < outFlags.length && outFlags[i] ? out[i] : null;
      }
      return out;
    }
  }

  static Object bindValue(Object[] binds, int index) {
    return index < binds.length ? binds[index] : null;
  }

  static void put(Object[] out, int index, byte[] value) {
    if( index < out.length ) {
      out[index] = value;
    }
  }
}
