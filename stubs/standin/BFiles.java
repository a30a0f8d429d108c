// Stand-in for the Oracle database server, for tests and the example: its BFILE part (directories,
// BFILE locators and DBMS_LOB), reading real files. OraStandIn's H2 database calls the public
// static functions here as Java aliases (BFILENAME, DBMS_LOB.GETLENGTH/SUBSTR/INSTR/FILEISOPEN).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.nio.file.*;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public final class BFiles {
  /** The directories of "create directory": name -> path, shared by all sessions. */
  static final Map<String, String> DIRS = new ConcurrentHashMap<>();
  private static final Pattern CREATE_DIR = Pattern.compile(
      "(?is)\\s*create\\s+(?:or\\s+replace\\s+)?directory\\s+(?:\"([^\"]+)\"|([\\w$#]+))\\s+as\\s+'((?:[^']|'')*)'\\s*;?\\s*");

  private BFiles() {
  }

  /** A locator; as bytes the UTF-8 text "BFILE", '1' (open) or '0' (closed), directory name, '\0', file name. */
  record Loc(String dir, String file, boolean open) {
    byte[] bytes() {
      return ("BFILE" + (open ? '1' : '0') + dir + '\0' + file).getBytes(UTF_8);
    }

    Path path(String op) throws SQLException {
      String dirPath = DIRS.getOrDefault(dir, DIRS.get(dir.toUpperCase()));
      Path path = dirPath == null ? null : Paths.get(dirPath).resolve(file);
      if( path == null || !Files.isRegularFile(path) ) {
        String reason = path == null ? "no directory " + dir : "no file " + path;
        throw OraStandIn.error(22288, "file or LOB operation " + op + " failed: " + reason, "72000");
      }
      return path;
    }

    /** The content of an open file. */
    byte[] content(String op) throws SQLException {
      if( !open ) {
        throw OraStandIn.error(22289, "cannot perform FILEREAD operation on an unopened file or LOB", "72000");
      }
      try {
        return Files.readAllBytes(path(op));
      } catch( IOException e ) {
        throw OraStandIn.error(22288, "file or LOB operation " + op + " failed: " + e, "72000");
      }
    }
  }

  static Loc loc(Object value) throws SQLException {
    String text = value instanceof byte[] b ? new String(b, UTF_8) : "";
    int split = text.indexOf('\0');
    if( !text.startsWith("BFILE") || split < 6 ) {
      throw OraStandIn.error(22275, "invalid LOB locator specified", "72000");
    }
    return new Loc(text.substring(6, split), text.substring(split + 1), text.charAt(5) == '1');
  }

  /** Handles "create [or replace] directory NAME as 'path'". */
  static void createDirectory(String sql) throws SQLException {
    Matcher m = CREATE_DIR.matcher(sql);
    if( !m.matches() ) {
      throw OraStandIn.error(900, "invalid SQL statement", "42000");
    }
    DIRS.put(m.group(1) != null ? m.group(1) : m.group(2).toUpperCase(), m.group(3).replace("''", "'"));
  }

  public static byte[] bfilename(String dir, String file) {
    return dir == null || file == null ? null : new Loc(dir, file, false).bytes();
  }

  public static long getlength(byte[] loc) throws SQLException {
    return loc(loc).path("GETLENGTH").toFile().length();
  }

  public static byte[] substr(byte[] loc, long amount, long offset) throws SQLException {
    byte[] data = loc(loc).content("SUBSTR");
    if( amount < 1 || offset < 1 || offset > data.length ) {
      return null;
    }
    return Arrays.copyOfRange(data, (int)offset - 1, (int)Math.min(data.length, offset - 1 + amount));
  }

  public static long instr(byte[] loc, byte[] pattern, long offset, long nth) throws SQLException {
    byte[] data = loc(loc).content("INSTR");
    if( pattern == null || pattern.length == 0 || offset < 1 || nth < 1 ) {
      return 0;
    }
    for( long i = offset - 1; i + pattern.length <= data.length; i++ ) {
      if( Arrays.equals(data, (int)i, (int)i + pattern.length, pattern, 0, pattern.length) && --nth == 0 ) {
        return i + 1;
      }
    }
    return 0;
  }

  public static int fileisopen(byte[] loc) throws SQLException {
    return loc(loc).open() ? 1 : 0;
  }

  /** DBMS_LOB.FILEOPEN (the file must exist) and FILECLOSE: the locator marked open or closed. */
  static byte[] openClose(Object loc, boolean open) throws SQLException {
    Loc l = loc(loc);
    if( open ) {
      l.path("FILEOPEN");
    }
    return new Loc(l.dir(), l.file(), open).bytes();
  }

  /** DBMS_LOB.READ: up to amount bytes from the 1-based offset. */
  static byte[] read(Object loc, long amount, long offset) throws SQLException {
    byte[] data = loc(loc).content("READ");
    if( amount < 1 || offset < 1 ) {
      throw OraStandIn.error(21560, "argument is null, invalid, or out of range", "72000");
    }
    if( offset > data.length ) {
      throw OraStandIn.error(1403, "no data found", "02000");
    }
    return Arrays.copyOfRange(data, (int)offset - 1, (int)Math.min(data.length, offset - 1 + amount));
  }
}
