/*
 * Translates a JDBC statement's text into the server's native SQL and holds the state of its
 * parameters. The constructor scans the text once, outside quotes, and writes into the
 * connection's shared SqlBuffer: each ? becomes a numbered :N marker, and each {…} escape goes to
 * parseEscape, which picks a translator for call, fn, d, t, ts, oj or escape. Those translators
 * also number the markers they meet in the same paramCount field, so the parameter array is sized
 * only after the whole scan. The array then takes bindings, out-parameter registrations and batch
 * rows, and the JDBC ParameterMetaData methods read it.
 */
package com.inet.ora;

import java.sql.ParameterMetaData;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Helper class to contain information (meta data) about parameters a statement and to translate escape syntax.
*/

class EscapedParameterMetaData implements ParameterMetaData {
    /**
     * Statement text exactly as the caller passed it.
     */
    String sql = null;
    /**
     * Translated text. When no marker or escape was rewritten, it is the same String object as
     * sql.
     */
    String nativeSql = null;
    OraConnection connection = null;
    /**
     * Number of parameter slots. It counts existing :digit markers, translated ? markers and an
     * added return marker. parseEscape and the argument helpers increase it while the constructor
     * scans.
     */
    int paramCount;
    /**
     * One ParameterValue per marker, indexed from 0. The JDBC methods below take 1-based numbers
     * and subtract one.
     */
    ParameterValue[] params = null;
    /**
     * Rows saved by addBatch. Each element is a ParameterValue[] of length paramCount. It stays
     * null until the first addBatch with at least one parameter.
     */
    Vector batches;

    /**
     * Shared zero-length array for statements without markers, so no array is allocated per
     * statement.
     */
    private static final ParameterValue[] EMPTY_PARAMS = new ParameterValue[0];


     /** Creates new EscapedParameterMetaData */
    EscapedParameterMetaData(OraConnection connection, String sql) throws java.sql.SQLException {
        // The constructor needs a non-null sql. Outside quotes, a ? becomes :N with N counted from
        // 1, and a { hands control to parseEscape. parseEscape returns the index of the matching
        // }, so the loop's i++ resumes right after it. Example: "select * from t where a=? and
        // b=?" becomes "select * from t where a=:1 and b=:2".
        this.sql = sql;
        this.connection = connection;
        // do all parameter markers ---------------------------------------------------------------------------------
        int n = sql.length();
        char[] cs = sql.toCharArray();
        boolean isTranslated = false;
        char quote = 0;
        // The buffer belongs to the connection and is reused, so it is locked and reset for the
        // whole scan. The native text is copied out before the lock is released.
        SqlBuffer sb = connection.sqlBuffer;
        synchronized (sb) {
            sb.reset();
            for (int i = 0; i < n; i++) {
                char ch = cs[i];
                switch (ch) {
                    case ':':
                        // A colon followed by a digit outside quotes is a marker that is already
                        // numbered. It is counted but copied unchanged, so ":1" still takes a
                        // slot.
                        if (quote == 0 && i < cs.length - 1 && Character.isDigit(cs[i + 1])) {
                            paramCount++;
                        }
                        break;
                    case '?':
                        // The continue skips the plain append below, so the ? itself never reaches
                        // the output.
                        if (quote == 0) {
                            sb.append(':');
                            sb.append(++paramCount);
                            isTranslated = true;
                            continue;
                        }
                        break;
                    case '\'':
                    case '"':
                        // Single and double quotes each open a literal that only the same
                        // character closes. A ' inside "…" therefore does not end the quoted part.
                        if (quote == 0) {
                            quote = ch;
                        } else if (quote == ch) {
                            quote = 0;
                        }
                        break;
                    case '{':
                        if (quote == 0) {
                            // A space keeps the translated escape from running into the text
                            // before it. Without it, "x{fn ucase(?)}" would join x directly to
                            // "upper".
                            if (sb.length() > 0) {
                                sb.append(' ');
                            }
                            // parseEscape receives the index just after the {. Its translator
                            // writes straight into sb.
                            i = parseEscape(cs, sb, i + 1);
                            isTranslated = true;
                            continue;
                        }
                        break;
                    case '}':
                        if (quote == 0) {
                            // A } outside quotes that no escape consumed is an error. A } inside a
                            // literal is copied like any other character.
                            throw OraDriver.createException("Right parenthesis } without left parenthesis. <" + sql + '>');
                        }
                        break;
                }
                sb.append(ch);
            }
            // The array is allocated only here, because escape translators may have raised
            // paramCount during the scan.
            nativeSql = isTranslated ? sb.toString() : sql;
        }
        if (paramCount > 0) {
            params = new ParameterValue[paramCount];
            initParams();
        } else {
            params = EMPTY_PARAMS;
        }
    }


    /** Parse an escape sequence and handle special commands. */
    private int parseEscape(char[] cs, SqlBuffer sb, int i) throws java.sql.SQLException {
        while( i<cs.length && cs[i]==' ') i++;
        // The body must hold at least two characters after leading spaces. An escape such as "{}"
        // or "{x" at the end of the text throws here.
        if( i+1>=cs.length) throw OraDriver.createException("No valid token found in escape sequence. <"+new String(cs)+'>');
        // check for return parameter --------------------------------------------------------------------------------
        boolean isAddReturn = false;
        // Form {? = call …}: the scan skips to the =, then past it and any spaces, so the keyword
        // read next is "call". appendCall later adds the return marker.
        if ( cs[i]=='?') {
            while( i<cs.length-1 && cs[i]!='=') i++;
            i++;
            while( i<cs.length && cs[i]==' ') i++;
            isAddReturn = true;
        }
        // remember keyword and search for end token -----------------------------------------------------------------
        int p = i,n;
        while( i<cs.length-1 && cs[i]!=' ') i++;
        // The keyword runs up to the first space. For {fn ucase(?)} it is "fn", and the body
        // starts one character later at "ucase".
        String keyword = new String(cs,p,i-p);
        char quote = 0;
        int level = 0;
        // p marks where the body starts. The scan for the closing brace starts at the space
        // itself.
        p = i+1;
        // translate function -----------------------------------------------------------------------------------------
        while( i<cs.length) {
            char ch = cs[i];
            switch (ch) {
                case '\'':
                case '"':
                if ( quote==0) quote=ch;
                    else if( quote==ch) quote=0;
                    break;
                case '{':
                // Nested escapes raise the level, so only the } that balances the opening { ends
                // this escape. A body such as "ucase({fn ltrim(?)})" is handled this way.
                if( quote==0) level++;
                    break;
                case '}':
                if( quote==0) {
                    if( level>0) {
                        level--;
                    } else {
                        // n is the body length from p up to, but not including, the closing brace.
                        // Spaces before the brace stay in the body.
                        n = i-p;
                        if (keyword.equalsIgnoreCase("call") || keyword.equalsIgnoreCase("?")) {
                            // A bare "?" keyword is routed to the call translation as well.
                            appendCall(cs,sb,p,n,isAddReturn);
                        } else if (keyword.equalsIgnoreCase("fn")) {
                            translateFunction(cs, sb, p, n);
                        } else if( keyword.equalsIgnoreCase("t")) {
                            translateDateTime(cs, sb, p, n);
                        } else if( keyword.equalsIgnoreCase("d")) {
                            translateDate(cs, sb, p, n);
                        } else if( keyword.equalsIgnoreCase("ts")) {
                            translateTimestamp(cs, sb, p, n);
                        } else if( keyword.equalsIgnoreCase("oj")) {
                            translateOuterJoin( cs, sb, p, n);
                            // The returned position of the characters "where" after the brace is
                            // overwritten in cs with " and ". The constructor's scan later copies
                            // that text, so the caller's own condition joins the generated "where
                            // (…)" condition.
                            n = OraConnection.indexOf(cs,WHERE_CHARS,i,cs.length); // find where
                            if( n>0) {
                                System.arraycopy(AND_CHARS,0,cs,n,AND_CHARS.length);
                            }
                        } else if( keyword.equalsIgnoreCase("escape")) {
                            appendEscape( cs, sb, p, n);
                        } else {
                            throw OraDriver.createException("Unknown token in escape sequence. <"+keyword+"> in <"+new String(cs)+'>');
                        }
                        // Returns the index of the closing brace. The constructor's loop then
                        // steps past it, and appendArgument adds one itself.
                        return i;
                    }
                    }
                    break;
            }
            i++;
        }
        // Reached when the input ends with braces still open, outside quotes.
        throw OraDriver.createException("No right parenthesis } in escape sequense. <"+new String(cs)+'>');
    }


    // a 'where' following an outer join escape is replaced with ' and '
    private final static char WHERE_CHARS[] = { 'w','h','e','r','e'};
    private final static char AND_CHARS[] = {' ','a','n','d',' '};


    /** parse outer join information */
    private static void translateOuterJoin( char[] cs, SqlBuffer sb, int p, int n) throws java.sql.SQLException {
        // The body is expected as "table1 [alias] LEFT|RIGHT OUTER JOIN table2 [alias] ON col1 =
        // col2" or with "INNER JOIN" and no side word. It is rewritten as a comma join with a
        // where condition that uses (+) marks.
        String text = new String( cs, p, n);
        // Splitting also on = drops the equals sign, so "a.x = b.y" and "a.x=b.y" both give two
        // column tokens.
        StringTokenizer st = new StringTokenizer(text," \t\n\r=");
        int len = st.countTokens();
        // Without aliases an INNER form has 7 tokens (t1 INNER JOIN t2 ON c1 c2) and an OUTER form
        // has 8. Each alias adds one, so 10 is the maximum.
        if( len<7 || len>10) {
            throw OraDriver.createException("Invalid oj escape syntax. <"+text+">");
        }
        String[] tokens = new String[len];
        for (int i=0; i<len; i++) {
            tokens[i] = st.nextToken();
        }
        // JOIN may be the third, fourth or fifth token, depending on the side word and the alias
        // of table1. Reaching index 4 without finding it is an error.
        int j = 2;
        while( j<5) {
            if( "join".equalsIgnoreCase( tokens[j])) break;
            if( j==4) {
                throw OraDriver.createException("Invalid oj escape syntax. Keyword JOIN not found.");
            }
            j++;
        }
        int joinType;
        boolean isTable1;
        // For OUTER, the token two before JOIN picks the side: LEFT gives 1 and RIGHT gives 2.
        // JOIN at index 4 means table1 has an alias.
        if( "OUTER".equalsIgnoreCase( tokens[j-1])) {
            if( "LEFT".equalsIgnoreCase( tokens[j-2])) {
                joinType = 1;
            } else if( "RIGHT".equalsIgnoreCase( tokens[j-2])) {
                joinType = 2;
            } else {
                throw OraDriver.createException("Invalid oj escape syntax near "+tokens[j-2]+".");
            }
            if( j<3) {
                throw OraDriver.createException("Invalid oj escape syntax. To few token before OUTER JOIN. <"+text+">");
            }
            isTable1 = j>3;
        } else if( "INNER".equalsIgnoreCase( tokens[j-1])) {
            // INNER JOIN can stand at index 2, or at index 3 when table1 has an alias. Any later
            // position throws.
            joinType = 3;
            if( j>3) {
                throw OraDriver.createException("Invalid oj escape syntax. To many token before INNER JOIN. <"+text+">");
            }
            isTable1 = j>2;
        } else {
            throw OraDriver.createException("Invalid oj escape syntax. Keyword OUTER or INNER is missing. <"+text+">");
        }
        // table1
        int t = 0;
        // The alias, when present, is joined to the table name with one space. This gives "emp e"
        // from tokens emp and e.
        String table1 = isTable1 ? tokens[t++] + ' ' + tokens[t++] : tokens[t++];
        // table2
        j++;
        boolean isTable2;
        // j now points just past JOIN. ON at j+1 means table2 has no alias, and ON at j+2 means it
        // has one.
        if( "ON".equalsIgnoreCase(tokens[j+1])) {
            isTable2 = false;
        } else if( "ON".equalsIgnoreCase(tokens[j+2])) {
            isTable2 = true;
        } else {
            throw OraDriver.createException("Invalid oj escape syntax. Keyword ON is missing.");
        }
        String table2 = isTable2 ? tokens[j++] + ' ' + tokens[j++] : tokens[j++];
        // col1
        j++;
        // The two tokens after ON are the join columns, on the left and right of the removed =
        // sign.
        String col1 = tokens[j++];
        String col2 = tokens[j++];
        // format to native SQL
        sb.append(table1).append(',').append(table2);
        sb.append(' ').append(" where (").append(col1);
        if( joinType==2) sb.append("(+)");
        sb.append('=').append(col2);
        if( joinType==1) sb.append("(+)");
        sb.append(')');
    }


    /** Append a call with named parameters */
    private void appendCall(char[] cs, SqlBuffer sb, int p, int n, boolean isAddReturn) throws java.sql.SQLException {
        // The call body is wrapped in an anonymous block, with ? markers numbered in order. "{? =
        // call f(?)}" becomes "begin :1 := f(:2); end;", because the return marker takes its
        // number first.
        sb.append("begin ");
        if( isAddReturn) {
            sb.append(':').append(++paramCount).append(" := ");
        }
        char quote = 0;
        int i = p;
        int max = i+n;
        while( i<max) {
            char ch = cs[i];
            switch(ch) {
                case '?':
                    if( quote==0) {
                        sb.append(':').append(++paramCount);
                        i++;
                        continue;
                    }
                    break;
                case '\'':
                case '"':
                    if( quote==0) {
                        quote=ch;
                    } else if( quote==ch ) {
                        quote = 0;
                    }
                    break;
            }
            // Quoted text is copied unchanged, so a ? inside a literal stays a question mark.
            sb.append(ch);
            i++;
        }
        sb.append("; end;");
    }


    /** Append an escape specifier */
    private static void appendEscape(char[] cs, SqlBuffer sb, int p, int n) throws java.sql.SQLException {
        // The escape character literal is copied unchanged after the keyword. {escape '\'} becomes
        // "escape '\'".
        sb.append("escape ");
        sb.append(cs,p,n);
    }


    /** translate to_date('1970-01-01 '||{t '11:22:33'},'yyyy-mm-dd hh24:mi:ss') */
    private static void translateDateTime( char[] cs, SqlBuffer sb, int p, int n) {
        // The time literal is concatenated onto a fixed date so that the format mask can parse it.
        // {t '11:22:33'} becomes to_date('1970-01-01 '||'11:22:33','yyyy-mm-dd hh24:mi:ss').
        sb.append("to_date('1970-01-01 '||");
        sb.append(cs,p,n);
        sb.append(",'yyyy-mm-dd hh24:mi:ss')");
    }


    /** translate to_date(cs,'yyyy-mm-dd') */
    private static void translateDate( char[] cs, SqlBuffer sb, int p, int n) {
        // {d '2001-02-03'} becomes to_date('2001-02-03','yyyy-mm-dd'). The body is copied without
        // checking it.
        sb.append("to_date(");
        sb.append(cs,p,n);
        sb.append(",'yyyy-mm-dd')");
    }


    /** translate cs to native timestamp */
    private void translateTimestamp( char[] cs, SqlBuffer sb, int p, int n) {
        // When connection.serverVersion is 6 or more, the literal is kept as a TIMESTAMP literal.
        // Otherwise it is turned into to_date, which has no fractional seconds.
        if( connection.serverVersion>=6) {
            sb.append("TIMESTAMP ");
            sb.append(cs,p,n);
        } else {
            // cut off fractional seconds
            int i=p;
            while( i<cs.length) if( cs[i]=='.') break; else i++;
            sb.append("to_date(");
            // If a dot lies inside the body, text up to the dot is kept and the closing quote is
            // written again. {ts '2001-02-03 04:05:06.7'} becomes to_date('2001-02-03
            // 04:05:06','yyyy-mm-dd hh24:mi:ss').
            if( i<p+n) {
                sb.append(cs,p,i-p).append("','yyyy-mm-dd hh24:mi:ss')");
            } else {
                sb.append(cs,p,n).append(",'yyyy-mm-dd hh24:mi:ss')");
            }
        }
    }


    /**
    * parse next argument of a function.
    * Escape sequences and parameter markers are translated to native SQL.
    * @return The position of the next argument to parse. Points behind the comma of the argument or to the last right parenthess.
    */
    private int appendArgument(char[] cs, SqlBuffer sb, int p, int max) throws java.sql.SQLException {
        // The argument's text from p is copied into sb until a comma or a ) at nesting level 0, or
        // until max. Markers and nested escapes are rewritten along the way. The comma itself is
        // never written, so callers add their own separators.
        char quote = 0;
        int i = p;
        int level = 0;
        while( i<max) {
            char ch = cs[i];
            switch( ch) {
                case '\'':
                case '"':
                    if( quote==0) quote = ch; else if( quote==ch) quote=0;
                    break;
                case '{':
                    if( quote==0) {
                        // A nested escape is translated and the scan of this argument goes on
                        // just after its closing brace.
                        sb.append(' ');
                        i = parseEscape(cs,sb,i+1) + 1;
                        continue;
                    }
                    break;
                case '(':
                    if( quote==0) level++;
                    break;
                case ')':
                    if( quote==0) {
                        // A ) that closes no ( opened in this argument ends the argument list. The
                        // returned index points at it, and appendArguments stops there.
                        if( level==0) return i;
                        level--;
                    }
                    break;
                case ',':
                    // Only a comma outside quotes and parentheses separates arguments. "f(a,b), c"
                    // yields the whole "f(a,b)" as one argument.
                    if( quote==0 && level==0) {
                        i++;
                        return i;
                    }
                    break;
                case '?':
                    if( quote==0) {
                        // Markers in function arguments are numbered here in text order, in the
                        // same counter as the constructor.
                        sb.append(':').append(++paramCount);
                        i++;
                        continue;
                    }
                    break;
            }
            sb.append(ch);
            i++;
        }
        // max is returned when the scan reaches the bound without a separator. For the last
        // argument, max is the function's closing parenthesis.
        return max;
    }


    /** parse all arguments of a function. */
    private void appendArguments(char[] cs, SqlBuffer sb, int p, int max) throws java.sql.SQLException {
        // Arguments are copied one after another until the closing parenthesis. A comma is written
        // back whenever the last argument ended on one, so "(a, b)" keeps its shape.
        int i = p;
        while( i<max && cs[i]!=')') {
            i = appendArgument(cs,sb,i,max);
            // cs[i-1] is the character just before the returned position. It is a comma only when
            // appendArgument stopped on a separator.
            if( cs[i-1]==',') sb.append(',');
        }
    }


    // hashtable of escape function numbers
    private static final Hashtable FUNCTIONS = new Hashtable();
    static {
        // Numeric functions
        FUNCTIONS.put("abs",new Integer(1));
        // Keys are lowercase because translateFunction lowercases the name before the lookup. The
        // numbers serve only as case labels in translateFunction's switch, grouped by category.
        FUNCTIONS.put("acos",new Integer(2));
        FUNCTIONS.put("asin",new Integer(3));
        FUNCTIONS.put("atan",new Integer(4));
        FUNCTIONS.put("atan2",new Integer(5));
        FUNCTIONS.put("ceiling",new Integer(6));
        FUNCTIONS.put("cos",new Integer(7));
        FUNCTIONS.put("cot",new Integer(8));
        FUNCTIONS.put("degrees",new Integer(9));
        FUNCTIONS.put("exp",new Integer(10));
        FUNCTIONS.put("floor",new Integer(11));
        FUNCTIONS.put("log",new Integer(12));
        FUNCTIONS.put("log10",new Integer(13));
        FUNCTIONS.put("mod",new Integer(14));
        FUNCTIONS.put("pi",new Integer(15));
        FUNCTIONS.put("power",new Integer(16));
        FUNCTIONS.put("radians",new Integer(17));
        FUNCTIONS.put("rand",new Integer(18));
        FUNCTIONS.put("round",new Integer(19));
        FUNCTIONS.put("sign",new Integer(20));
        FUNCTIONS.put("sin",new Integer(21));
        FUNCTIONS.put("sqrt",new Integer(22));
        FUNCTIONS.put("tan",new Integer(23));
        FUNCTIONS.put("truncate",new Integer(24));
        // String functions
        FUNCTIONS.put("ascii",new Integer(40));
        FUNCTIONS.put("char",new Integer(41));
        FUNCTIONS.put("concat",new Integer(42));
        FUNCTIONS.put("insert",new Integer(44));
        FUNCTIONS.put("lcase",new Integer(45));
        FUNCTIONS.put("left",new Integer(46));
        FUNCTIONS.put("length",new Integer(47));
        FUNCTIONS.put("locate",new Integer(48));
        FUNCTIONS.put("ltrim",new Integer(49));
        FUNCTIONS.put("repeat",new Integer(50));
        FUNCTIONS.put("replace",new Integer(51));
        FUNCTIONS.put("right",new Integer(52));
        FUNCTIONS.put("rtrim",new Integer(53));
        FUNCTIONS.put("soundex",new Integer(54));
        FUNCTIONS.put("space",new Integer(55));
        FUNCTIONS.put("substring",new Integer(56));
        FUNCTIONS.put("ucase",new Integer(57));
        // date and time functions
        FUNCTIONS.put("curdate",new Integer(70));
        FUNCTIONS.put("curtime",new Integer(71));
        FUNCTIONS.put("dayname",new Integer(72));
        FUNCTIONS.put("dayofmonth",new Integer(73));
        FUNCTIONS.put("dayofweek",new Integer(74));
        FUNCTIONS.put("dayofyear",new Integer(75));
        FUNCTIONS.put("hour",new Integer(76));
        FUNCTIONS.put("minute",new Integer(77));
        FUNCTIONS.put("month",new Integer(78));
        FUNCTIONS.put("monthname",new Integer(79));
        FUNCTIONS.put("now",new Integer(80));
        FUNCTIONS.put("quarter",new Integer(81));
        FUNCTIONS.put("second",new Integer(82));
        FUNCTIONS.put("timestampadd",new Integer(83));
        FUNCTIONS.put("timestampdiff",new Integer(84));
        FUNCTIONS.put("week",new Integer(85));
        FUNCTIONS.put("year",new Integer(86));
        // system functions
        FUNCTIONS.put("database",new Integer(100));
        FUNCTIONS.put("ifnull",new Integer(101));
        FUNCTIONS.put("user",new Integer(102));
        // conversion functions
        FUNCTIONS.put("convert",new Integer(120));
    }


    /** translate a function in new syntax */
    private void translateFunction(char[] cs, SqlBuffer sb, int p, int n) throws java.sql.SQLException {
        // p..p+n is the body after "fn". The name ends at the first space or (, so "ucase (x)" and
        // "ucase(x)" both find "ucase".
        int i = p;
        int max = p+n;
        while( i<max && cs[i]!=' ' && cs[i]!='(') i++;
        String fname = new String(cs,p,i-p).toLowerCase();
        Number oi = (Number)FUNCTIONS.get( fname);
        if( oi==null) throw OraDriver.createException("Function in escape sequence is not supported. <"+new String(cs,p,n)+">");
        int fn = oi.intValue();
        while( i<max && cs[i]!='(') i++;
        // i is moved past the ( so that the argument scans start at the first argument. A missing
        // ( throws before that.
        if( i++>=max) throw OraDriver.createException("Missing left parenthesis in function. <"+new String(cs,p,n)+">");
        // i2 is the last ) in the body. It bounds every argument scan, so a ) inside an argument
        // is matched by level counting in appendArgument.
        int i2 = p+n-1;
        while( i2>=p && cs[i2]!=')') i2--;
        if( i2<p) throw OraDriver.createException("Missing right parenthesis in function. <"+new String(cs,p,n)+'>');
        if( i>i2) throw OraDriver.createException("Braces are not properly set. <"+new String(cs,p,n)+'>');
        // Each case writes the native form of one function. In most cases the arguments are copied
        // through appendArgument or appendArguments, so ? markers inside them get numbers.
        switch( fn) {
            case  1: // ABS (double)
            case  2: // ACOS (double)
            case  3: // ASIN (double)
            case  4: // ATAN (double)
            case  5: // ATAN2 (double,double)
            case  7: // COS (double)
            case 10: // EXP (double)
            case 11: // FLOOR (double)
            case 14: // MOD (int,int)
            case 16: // POWER (double,double)
            case 19: // ROUND (double,int)
            case 20: // SIGN (double)
            case 21: // SIN (double)
            case 22: // SQRT (double)
            case 23: // TAN (double)
            case 40: // ASCII (string)
            case 42: // CONCAT( string,string)
            case 47: // LENGTH (string)
            case 49: // LTRIM (string)
            case 51: // REPLACE (string,string,string)
            case 53: // RTRIM (string)
            case 54: // SOUNDEX (string)
                // These names match the native functions, so the lowercased name is written back
                // with its arguments unchanged. {fn ABS(?)} becomes abs(:1).
                sb.append( fname).append('(');
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case  6: // CEILING (double) -> ceil
                sb.append("ceil(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case  8: // COT (double) -> 1/tan(arg)
                // COT is written as 1.0 / tan(x).
                sb.append("1.0 / tan(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case  9: // DEGREES (double) -> (180*arg)/pi
                sb.append("(180.0 * ");
                // Only the first argument is copied. {fn degrees(x)} becomes (180.0 * x) /
                // 3.14159….
                appendArgument(cs,sb,i,i2);
                sb.append(") / 3.1415926535897932384626433832795028842");
                break;
            case 12: // LOG (double) -> ln
                sb.append("ln(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 13: // LOG10 (double) -> log(10,arg)
                sb.append("log( 10, ");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 15: // PI() -> constant
                // PI takes no argument, and the constant is written inline.
                sb.append("3.1415926535897932384626433832795028842");
                break;
            case 17: // RADIANS (double) -> (arg*pi)/180
                sb.append("(3.1415926535897932384626433832795028842 * ");
                appendArgument(cs,sb,i,i2);
                sb.append(") / 180.0");
                break;
            case 18: {
                // RAND (signed_integer) -> random number from a constant seed, else abs( sin( arg))
                SqlBuffer sw = new SqlBuffer();
                appendArgument(cs,sw,i,i2);
                String s = sw.toString().trim();
                try {
                    long l = Long.parseLong( s);
                    Random r = new Random(l);
                    double d = r.nextDouble();
                    sb.append(Double.toString(d));
                } catch( Throwable e) {
                    sb.append("abs(sin(").append(s).append("))");
                }
                } break;
            case 24: // TRUNCATE (double,int) -> trunc
                sb.append("trunc(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 41: // CHAR (integer) -> chr
                sb.append("chr(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 44: {// INSERT
                // The string argument goes into a scratch buffer because it is written twice.
                // insert('abcdef',2,3,'X') becomes replace( 'abcdef', substr( 'abcdef',2,3),'X').
                SqlBuffer sw = new SqlBuffer();
                int p2 = appendArgument( cs,sw,i,i2); // get string
                sb.append("replace( ");
                sb.append(sw);
                sb.append(", substr( ");   // substr( =cs,
                sb.append(sw);
                sb.append(',');
                p2 = appendArgument( cs,sb,p2,i2);  // pos
                sb.append(',');
                p2 = appendArgument( cs,sb,p2,i2);  // length
                sb.append("),");           // substr(..),
                appendArgument( cs,sb,p2,i2);  // new text
                sb.append(')');            // replace( ...)
                } break;
            case 45: // LCASE (string) -> lower
                sb.append("lower(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 46: { // LEFT (string,int) -> substr( string, 1,count)
                // LEFT(s,n) becomes substr( s, 1, abs( n ) ). Taking abs makes a negative count
                // act like a positive one.
                sb.append("substr( ");
                int p2 = appendArgument(cs,sb,i,i2);
                sb.append(", 1, abs( ");
                appendArgument(cs,sb,p2,i2);
                sb.append(" ) )");
                } break;
            case 48: // LOCATE (0 search, 1 test, 2 start)
                // LOCATE takes the search string first, but instr takes the text first. The search
                // string is therefore held in sbStr1 and written after the text.
                // locate('b','abc',2) becomes instr('abc','b',2), and the start position is
                // included only when a comma followed the text.
                sb.append("instr(");
                SqlBuffer sbStr1 = new SqlBuffer();
                int e2 = appendArgument(cs,sbStr1,i,i2);
                e2 = appendArgument(cs,sb,e2,i2);
                sb.append(',');
                sb.append(sbStr1.toString());
                if( cs[e2-1]==',') sb.append(',');
                appendArguments(cs,sb,e2,i2);
                sb.append(')');
                break;
            case 50: // REPEAT (str,count) -> literal string
                // REPEAT is evaluated at translation time. The count must be an integer literal,
                // otherwise an exception is thrown. repeat('ab',3) becomes the literal 'ababab'.
                SqlBuffer sbSrc = new SqlBuffer();
                int p1 = appendArgument(cs,sbSrc,i,i2);
                SqlBuffer sbDst = new SqlBuffer();
                appendArgument(cs,sbDst,p1,i2);
                int cnt;
                try {
                    cnt = Math.abs(Integer.parseInt(sbDst.toString().trim()));
                } catch( Throwable e) {
                    throw OraDriver.createException("Cannot determine repeat value at runtime. <"+sbDst+">");
                }
                StringBuffer sw = new StringBuffer();
                // The first and last characters of the source argument are dropped, which assumes
                // the argument was written as a quoted literal.
                String str = sbSrc.substring(1,sbSrc.length()-1);
                for( int j=0; j<cnt; j++) {
                    sw.append(str);
                }
                sb.append('\''); sb.append(sw.toString()); sb.append('\'');
                break;
            case 52: { // RIGHT (string,int) -> substr( string, -count)
                // RIGHT(s,n) becomes substr( s, -abs( n ) ), and the negative start counts from
                // the end of the string.
                sb.append("substr( ");
                int p2 = appendArgument(cs,sb,i,i2);
                sb.append(", -abs( ");
                appendArgument(cs,sb,p2,i2);
                sb.append(" ) )");
                } break;
            case 55: // SPACE (int)
                // SPACE needs an integer literal as well. space(3) becomes a quoted literal of
                // three spaces, and space(-3) gives the same because of abs.
                sbDst = new SqlBuffer();
                appendArgument(cs,sbDst,i,i2);
                String s = sbDst.toString().trim();
                try{
                    cnt = Math.abs(Integer.parseInt(s));
                } catch( Throwable e) {
                    throw OraDriver.createException("Cannot determine count value at runtime. <"+s+">");
                }
                sb.append('\'');
                for( int j=0; j<cnt; j++) {
                    sb.append(' ');
                }
                sb.append('\'');
                break;
            case 56: // SUBSTRING
                sb.append("substr(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 57: // UCASE (string) -> upper
                sb.append("upper(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 102: // USER -> user
                // USER takes no arguments. Anything inside the parentheses is ignored.
                sb.append( "user");
                break;

            case 71: // CURTIME -> sysdate
            case 70: // CURDATE -> sysdate
            case 80: // NOW -> sysdate
                // CURDATE, CURTIME and NOW all map to sysdate, which holds both date and time.
                sb.append( "sysdate");
                break;
            case 72: // DAYNAME(date) -> to_char( date, 'day')
            case 79: // MONTHNAME(date) -> to_char( date, 'month')
                // DAYNAME and MONTHNAME differ only in the format mask added after the date
                // argument.
                sb.append( "to_char( ");
                appendArguments(cs,sb,i,i2);
                sb.append( fn==72 ? ", 'day' )" : ", 'month' )");
                break;
            // numerical functions that gets data from date values with the same name
            // DAYOFMONTH(date) -> to_number( to_char( date, 'dd')) / DAYOFWEEK(date) -> to_number( to_char( date, 'd'))
            // DAYOFYEAR(date) -> to_number( to_char( date, 'ddd')) / HOUR(time) -> to_number( to_char( date, 'hh24'))
            // MINUTE(time) -> to_number( to_char( date, 'mi')) / MONTH(date) -> to_number( to_char( date, 'mm'))
            // QUARTER(date) -> to_number( to_char( date, 'q')) / SECOND(time) -> to_number( to_char( date, 'ss'))
            // WEEK(date) -> to_number( to_char( date, 'iw')) / YEAR(date) -> to_number( to_char( date, 'yyyy'))
            case 73: // DAYOFMONTH
            case 74: // DAYOFWEEK
            case 75: // DAYOFYEAR
            case 76: // HOUR
            case 77: // MINUTE
            case 78: // MONTH
            case 81: // QUARTER
            case 82: // SECOND
            case 85: // WEEK
            case 86: // YEAR
                // Only the first argument is copied. The inner switch adds the mask, so {fn
                // month(d)} becomes to_number( to_char( d, 'mm' ) ).
                sb.append( "to_number( to_char( ");
                appendArgument(cs,sb,i,i2);
                switch( fn) {
                    case 73: sb.append(", 'dd' ) )"); break;
                    case 74: sb.append(", 'd' ) )"); break;
                    case 75: sb.append(", 'ddd' ) )"); break;
                    case 76: sb.append(", 'hh24' ) )"); break;
                    case 77: sb.append(", 'mi' ) )"); break;
                    case 78: sb.append(", 'mm' ) )"); break;
                    case 81: sb.append(", 'q' ) )"); break;
                    case 82: sb.append(", 'ss' ) )"); break;
                    case 85: sb.append(", 'iw' ) )"); break;
                    case 86: sb.append(", 'yyyy' ) )"); break;
                }
                break;
            case 83: { // TIMESTAMPADD(interval,count,timestamp) -> timestamp + ( count converted to days)
                // The interval name and the count are collected in scratch buffers, and the
                // timestamp is written straight into sb. The count is then added to the timestamp
                // as a number of days. Example: timestampadd(SQL_TSI_HOUR, 6, d) gives " d + (  6
                // / 24 )".
                SqlBuffer sbInterval = new SqlBuffer();
                int pos = appendArgument(cs,sbInterval,i,i2);      // get interval
                SqlBuffer sb2 = new SqlBuffer();
                appendArgument(cs,sb,appendArgument(cs,sb2,pos,i2),i2); // get increment, then timestamp
                sb.append(" + ( ");
                // The interval name is compared in lowercase without trimming, so it must be
                // written with no spaces around it.
                String interval = sbInterval.toString().toLowerCase();
                if( interval.equals("sql_tsi_frac_second")) {
                    sb.append( sb2).append( " / 86400000 )");
                } else if( interval.equals("sql_tsi_second")) {
                    sb.append( sb2).append( " / 86400 )");
                } else if( interval.equals("sql_tsi_minute")) {
                    sb.append( sb2).append( " / 1440 )");
                } else if( interval.equals("sql_tsi_hour")) {
                    sb.append( sb2).append( " / 24 )");
                } else if( interval.equals("sql_tsi_day")) {
                    sb.append( sb2).append( " )");
                } else if( interval.equals("sql_tsi_week")) {
                    sb.append( sb2).append( " * 7 )");
                } else if( interval.equals("sql_tsi_month")) {
                    // Months, quarters and years are added as interval literals, with the count
                    // placed inside quotes. A count of 6 gives interval ' 6' month(9), including
                    // the space the argument brought with it.
                    sb.append( "interval '").append( sb2).append( "' month(9) )");
                } else if( interval.equals("sql_tsi_quarter")) {
                    sb.append( "(interval '").append( sb2).append( "' month(9)) * 3 )");
                 } else if( interval.equals("sql_tsi_year")) {
                    sb.append( "interval '").append( sb2).append( "' year(9) )");
               } else {
                    throw OraDriver.createException("Unknown interval. <"+sbInterval+">");
                }
                } break;
            case  84: // TIMESTAMPDIFF(interval,timestamp_expression1,timestamp_expression2)
                // The interval is read first, and the first timestamp is held back so that it can
                // follow the second one inside MONTHS_BETWEEN.
                SqlBuffer sbInterval = new SqlBuffer();
                p1 = appendArgument(cs,sbInterval,i,i2);    // get interval
                // Produces TRUNC(MONTHS_BETWEEN(t2,t1)*factor) with every month counted as 31
                // days, so a later t2 gives a positive count. Example: 1.5 months with
                // SQL_TSI_DAY gives TRUNC(46.5) = 46.
                sb.append("TRUNC(MONTHS_BETWEEN(");
                SqlBuffer sbFirst = new SqlBuffer();
                int p2 = appendArgument(cs,sbFirst,p1,i2);   // first timestamp, subtracted
                appendArgument(cs,sb,p2,i2);        // second timestamp
                sb.append(',').append(sbFirst);
                sb.append(")");
                String interval = sbInterval.toString().toLowerCase();
                if( interval.equals("sql_tsi_frac_second")) {
                    sb.append( "*31 *86400000");
                } else if( interval.equals("sql_tsi_second")) {
                    sb.append( "*31 *86400");
                } else if( interval.equals("sql_tsi_minute")) {
                    sb.append( "*31 *1440");
                } else if( interval.equals("sql_tsi_hour")) {
                    sb.append( "*31 *24");
                 } else if( interval.equals("sql_tsi_day")) {
                    sb.append( "*31");
                } else if( interval.equals("sql_tsi_week")) {
                    sb.append( "*31/7");
                } else if( interval.equals("sql_tsi_month")) {
                    sb.append( "*1");
                } else if( interval.equals("sql_tsi_quarter")) {
                    // Quarters and years divide the month count, so 7 months give TRUNC(7/3) = 2
                    // quarters.
                    sb.append( "/3");
               } else if( interval.equals("sql_tsi_year")) {
                    sb.append( "/12");
               } else {
                    throw OraDriver.createException("Unknown interval. <"+sbInterval+">");
                }
                sb.append(')');
                break;
            case 101: // IFNULL(val,composite_val) -> NVL(val,composite_val)
                // IFNULL maps one to one onto nvl, and both arguments are copied.
                sb.append("nvl(");
                appendArguments(cs,sb,i,i2);
                sb.append(')');
                break;
            case 100: // DATABASE -> servicename
                // DATABASE becomes a string literal of the connection's "service" property, read
                // at translation time, with "orcl" when the property is not set.
                s = connection.properties.getProperty("service","orcl");
                sb.append("'"+s+"'");
                break;
            case 120: // CONVERT(value, SQLtype)
                // The value and type are collected separately because the type decides which
                // wrapper goes around the value.
                SqlBuffer value = new SqlBuffer();
                p2 = appendArgument(cs,value,i,i2);  // value
                SqlBuffer type = new SqlBuffer();
                appendArgument(cs,type,p2,i2);          // type

                // The type is lowercased and trimmed, and an optional sql_ prefix is removed.
                // SQL_INTEGER and integer therefore select the same branch.
                String typeStr = type.toString().toLowerCase().trim();
                if( typeStr.startsWith("sql_")) {
                    typeStr = typeStr.substring(4);
                }
                if( typeStr.equals("bigint") || typeStr.equals("bit") || typeStr.equals("decimal")
                 || typeStr.equals("double") || typeStr.equals("float") || typeStr.equals("integer")
                 || typeStr.equals("real") || typeStr.equals("smallint") || typeStr.equals("tinyint") ) {
                    sb.append("to_number(").append(value).append(')');
                } else if( typeStr.equals("binary") || typeStr.equals("varbinary") || typeStr.equals("longvarbinary") ) {
                    sb.append("hextoraw(").append(value).append(')');
                } else if( typeStr.equals("char") || typeStr.equals("varchar") || typeStr.equals("longvarchar") ) {
                    sb.append("to_char(").append(value).append(')');
                } else if( typeStr.equals("date")) {
                    sb.append("to_date(").append(value).append(",'yyyy-mm-dd')");
                } else if( typeStr.equals("time")) {
                    sb.append("to_date(").append(value).append(",'hh24:mi:ss')");
                } else if( typeStr.equals("timestamp")) {
                    sb.append("to_date(").append(value).append(",'yyyy-mm-dd hh24:mi:ss')");
                } else {
                    throw OraDriver.createException("Unknown SQL type: <"+typeStr+">.");
                }
                break;
            default:
                throw OraDriver.createException("Unknown function number. <"+fn+">");
        }
    }


    /** original sql */
    String getSql() {
        return sql;
    }


    /** translated sql */
    String getNativeSql() {
        // This is the text that results from the constructor's translation.
        return nativeSql;
    }


    /** number of parameter markers (?-'s) in sql */
    public int getParameterCount() {
        // The count includes markers that existed as :N in the text and any return marker added
        // for {? = call …}.
        return paramCount;
    }


    /** count the output parameters */
    int countOutParams() throws java.sql.SQLException {
        // Only slots whose isOut flag is set are counted. Slots bound only as input are not
        // included.
        int n = 0;
        for( int i=0; i<paramCount; i++) {
            if( params[i].isOut) n++;
        }
        return n;
    }


    /** count the output parameters before the given parameter index */
    int toOutIndex(int ix) throws java.sql.SQLException {
        // toOutIndex converts a parameter index into its position among output slots. With out
        // flags [no, yes, yes], toOutIndex(2) returns 1. An index at or past paramCount returns
        // the total count.
        int j=0;
        for( int i=0; i<paramCount; i++) {
            if( ix==i) return j;
            if( params[i].isOut) j++;
        }
        return j;
    }


    /**
     * Every slot starts as a fresh ParameterValue, so getParam never returns null for an index in
     * range.
     */
    void initParams() {
        for( int i=0; i<paramCount; i++) {
            params[i] = new ParameterValue();
        }
    }


    /**
     * paramIndex is 0-based; the log line shows it plus one. The index and the length are both
     * checked before anything is assigned, so a failed call leaves the slot unchanged.
     */
    void setParam( int paramIndex, int sqlType, Object value, int length, int precision, int scale) throws java.sql.SQLException {
        if( connection.logger.isLogging()) {
            String s = " in parameter( "+(paramIndex+1)+", "+sqlType+", "+length+", "+precision+", "+scale+", "
                     + (value==null ? "null )" : value.getClass().getName()+", >"+value.toString()+"< )");
            connection.logger.log( connection,s);
        }
        // Throws for an index outside 0..paramCount-1. For a statement without markers, every
        // index throws.
        ParameterValue pv = getParam(paramIndex);
        checkLength( length);
        pv.value = value;
        pv.sqlType = sqlType;
        pv.length = length;
        pv.precision = precision;
        pv.scale = scale;
        pv.isIn = true;
    }


    void setSlot( int slot, ParameterValue pv) {
        // There is no range check through getParam here, so an index outside the array raises
        // ArrayIndexOutOfBoundsException instead of an SQLException.
        params[slot] = pv;
    }


    void registerOutParam( int paramIndex, int sqlType, int scale, int cursor) throws java.sql.SQLException {
        // registerOutParam keeps the type already set by setParam if the slot is bound as input.
        // The scale argument goes into precision and the cursor argument into scale.
        ParameterValue pv = getParam( paramIndex);
        if( !pv.isIn) pv.sqlType = sqlType;
        pv.precision = scale;
        pv.scale = cursor;
        pv.isOut = true;
        // Registering with scale -10 also marks the slot as input.
        if( scale==-10) pv.isIn = true;
    }


    boolean isInParam( int index) throws java.sql.SQLException {
        ParameterValue pv = getParam( index);
        // isInParam returns true only when the slot has neither the input flag nor the output flag
        // set.
        return !pv.isIn && !pv.isOut;
    }


    boolean hasStreamParam() throws java.sql.SQLException {
        for( int i=0; i<paramCount; i++) {
            ParameterValue pv = params[i];
            // A slot counts when its sqlType is 13 or 14 and its value is non-null and not a
            // ConnectionBuffer.
            if( pv.sqlType==13 || pv.sqlType==14) {
                if( pv.value!=null && !(pv.value instanceof ConnectionBuffer)) {
                    return true;
                }
            }
        }
        return false;
    }


    boolean isAnyBound() throws java.sql.SQLException {
        for( int i=0; i<paramCount; i++) {
            // Returns true as soon as one slot is bound as input; with no parameters it returns
            // false.
            if( params[i].isIn) return true;
        }
        return false;
    }


    boolean isBound( int index) throws java.sql.SQLException {
        return getParam(index).isIn;
    }

    boolean isBatchBound( int index, int batchIndex) throws java.sql.SQLException {
        // The index is checked against the current slot array first; every batch row has the same
        // length, paramCount.
        getParam(index);  // check index
        checkBatchIndex( batchIndex);
        return ((ParameterValue[])batches.elementAt( batchIndex))[ index].isIn;
    }

    int getBatchLength( int index, int batchIndex) throws java.sql.SQLException {
        getParam(index);  // check index
        checkBatchIndex( batchIndex);
        return ((ParameterValue[])batches.elementAt( batchIndex))[ index].length;
    }

    Object getBatchValue( int index, int batchIndex) throws java.sql.SQLException {
        getParam(index);  // check index
        checkBatchIndex( batchIndex);
        return ((ParameterValue[])batches.elementAt( batchIndex))[ index].value;
    }


    boolean isOutParam( int index) throws java.sql.SQLException {
        return getParam(index).isOut;
    }


    void setBindFlags( int index, boolean isIn, boolean isOut) throws java.sql.SQLException {
        ParameterValue pv = getParam(index);
        pv.isIn = isIn;
        pv.isOut = isOut;
    }


    Object getValue( int index) throws java.sql.SQLException {
        return getParam(index).value;
    }


    /** get scale or digits of number parameter */
    public int getScale( int param) throws java.sql.SQLException {
        // param is 1-based as in JDBC and returns the scale stored by setParam or
        // registerOutParam.
        return getParam(param-1).scale;
    }


    public String getParameterClassName( int param) throws java.sql.SQLException {
        getParam(param-1);
        // After validating the index, the generic metadata methods below return fixed answers:
        // java.lang.Object, an empty type name, Types.OTHER, precision 0, nullability unknown and
        // signed.
        return "java.lang.Object";
    }


    public String getParameterTypeName( int param) throws java.sql.SQLException {
        getParam( param-1);
        return "";
    }


    public int getParameterType( int param) throws java.sql.SQLException {
        getParam( param-1);
        return Types.OTHER;
    }


    public int getPrecision( int param) throws java.sql.SQLException {
        getParam( param-1);
        return 0;
    }


    /** see ParameterMetaData.parameterModeIn */
    public int getParameterMode( int param) throws java.sql.SQLException {
        // Both flags give InOut, only the input flag gives In, and only the output flag gives Out.
        // A slot with neither flag set gives Unknown.
        ParameterValue pv = getParam( param-1);
        if( pv.isIn) {
            if( pv.isOut) return parameterModeInOut;
            return parameterModeIn;
        } else if( pv.isOut) return parameterModeOut;
        return parameterModeUnknown;
    }


    public int isNullable( int param) throws java.sql.SQLException {
        getParam( param-1);
        return parameterNullableUnknown;
    }


    public boolean isSigned( int param) throws java.sql.SQLException {
        getParam( param-1);
        return true;
    }


    /** get precision or size of parameter */
    int getSlotPrecision( int paramIndex) throws java.sql.SQLException {
        return getParam(paramIndex).precision;
    }


    /** get precision or size of the output parameter with the given output index */
    int getOutPrecision( int paramIndex) throws java.sql.SQLException {
        // paramIndex is an index among output slots, and getParam only checks its range against
        // all slots. With out flags [no, yes, yes], index 1 returns the precision of slot 2. If
        // there are fewer output slots, the result is 0.
        getParam(paramIndex);
        int cnt = -1;
        for( int i=0; i<paramCount; i++) {
            if( params[i].isOut) cnt++;
            if( cnt==paramIndex) return params[i].precision;
        }
        return 0;
    }


    /** get SQL type of parameter */
    int getSqlType( int paramIndex) throws java.sql.SQLException {
        return getParam(paramIndex).sqlType;
    }


    /**
     * Returns the length field that setParam stores. getBatchLength does the same for a batch row.
     */
    int getSlotLength( int paramIndex) throws java.sql.SQLException {
        return getParam(paramIndex).length;
    }


    ParameterValue getParam( int index) throws java.sql.SQLException {
        // The error message shows the 1-based number a JDBC caller would use.
        if( index<0 || index>=paramCount) {
            throw OraDriver.createException("Invalid parameter index. <"+(index+1)+">");
        }
        return params[index];
    }


    void checkBatchIndex( int i) throws java.sql.SQLException {
        // Valid batch indexes run from 0 to getBatchCount()-1. Before the first addBatch, the
        // count is 0 and every index throws.
        if( i<0 || i>=getBatchCount()) {
            throw OraDriver.createException("Invalid batch index. <"+i+">");
        }
    }


    void checkLength( int len) throws java.sql.SQLException {
        // Zero is accepted, and only a negative length is rejected.
        if( len<0) throw OraDriver.createException("Invalid negative length. <"+len+">");
    }


    /**  Adds a set of parameters to this PreparedStatement object's batch of commands. */
    void addBatch() throws java.sql.SQLException {
        // Without markers nothing is recorded, so getBatchCount stays 0 for such statements.
        if( paramCount==0) return;
        if( batches==null) {
            batches = new Vector();
        } else if( batches.size()>0) {
            // check that datatype of a column wasen't changed after setNulll
            ParameterValue pv[] = (ParameterValue[])batches.elementAt( 0);
            // Each slot's current type is compared with the first saved row. A null bound via
            // setNull may take a later concrete type, but two non-null values with different types
            // throw.
            for( int j=0; j<paramCount; j++) {
                if( params[j].sqlType!=pv[j].sqlType) {
                    // check if value or prev. value was set
                    if( params[j].value!=null) {
                        if( pv[j].value!=null) {
                            throw OraDriver.createException("The data type of parameter "+(j+1)+" was changed.");
                        }
                        int n = batches.size();
                        for( int i=1; i<n; i++) {
                            ParameterValue pvi[] = (ParameterValue[])batches.elementAt( i);
                            if( pvi[j].value==null) {
                                 // Rows 1 and later are retyped here. Row 0 is retyped after the
                                 // loop, because it served as the reference for the comparison.
                                 pvi[j].sqlType = params[j].sqlType; // modify the null value
                            } else throw OraDriver.createException("The data type of parameter "+(j+1)+" was changed.");
                        }
                        pv[j].sqlType = params[j].sqlType;

                    } else params[j].sqlType = pv[j].sqlType;
                }
            }
        }
        // The current array itself is stored as the row and replaced by copies of its slots. Later
        // setParam calls therefore change only the next row while keeping the bindings as
        // defaults.
        batches.addElement( params);
        ParameterValue[] pvs = new ParameterValue[paramCount];
        for( int j=0; j<paramCount; j++) {
            pvs[j] = params[j].getCopy();
        }
        params = pvs;
    }

    /**  Makes a set of parameters empty. */
    void clearBatch() throws java.sql.SQLException {
        // The Vector is emptied but kept, so getBatchCount returns 0 again and the next addBatch
        // reuses it.
        if( batches!=null) batches.removeAllElements();
    }

    int getBatchCount() throws java.sql.SQLException {
        return batches==null ? 0 : batches.size();
    }


    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        // Only this object itself is offered, when it is an instance of the requested interface;
        // any other interface throws.
        if( iface.isInstance(this)) return iface.cast(this);
        throw OraDriver.createException("Not a wrapper for "+iface.getName()+".");
    }


    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }



}
