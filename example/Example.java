/*
 * Runs one round trip through the plain JDBC API. It connects with a user and password passed in a
 * Properties object, creates a table and inserts rows through one reused PreparedStatement. It
 * then reads the rows back in id order and drops the table.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects through DriverManager to a running database server (or its stand-in), creates a table,
 * inserts two rows and prints them. Arguments: the URL, default jdbc:ora://localhost:1521/orcl.
 */
public class Example {

  public static void main( String[] args ) throws Exception {
    // Only the first argument is read; any further arguments are ignored.
    String url = args.length > 0 ? args[0] : "jdbc:ora://localhost:1521/orcl";
    Properties props = new Properties();
    props.setProperty( "user", "scott" );
    props.setProperty( "password", "tiger" );
    // try-with-resources closes the connection when the block ends, whether it ends normally or
    // with an exception.
    try( Connection conn = DriverManager.getConnection( url, props ) ) {
      Statement stmt = conn.createStatement();
      stmt.execute( "create table example_people( id number(10), name varchar2(40), born date )" );
      // The date escape is part of the SQL text, so every inserted row gets the same born value;
      // only id and name are bound.
      PreparedStatement insert = conn.prepareStatement( "insert into example_people values( ?, ?, {d '1970-01-01'} )" );
      String[] names = { "Ada", "Alan" };
      for( int i = 0; i < names.length; i++ ) {
        // Parameter indexes are 1-based, and ids are i + 1, so the two names get ids 1 and 2.
        insert.setInt( 1, i + 1 );
        insert.setString( 2, names[i] );
        insert.executeUpdate();
      }
      insert.close();
      ResultSet rs = stmt.executeQuery( "select id, name, born from example_people order by id" );
      while( rs.next() ) {
        // Columns 1 and 3 are read by position and name by label, so both kinds of access run.
        System.out.println( rs.getInt( 1 ) + " " + rs.getString( "name" ) + " " + rs.getDate( 3 ) );
      }
      stmt.execute( "drop table example_people" );
      stmt.close();
    }
  }

}
