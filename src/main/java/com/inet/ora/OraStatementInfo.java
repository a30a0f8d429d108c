/*
 * Answers JDBC column-metadata questions from four parallel arrays taken from a describe reply:
 * names, JDBC type codes, type names and sizes, each indexed by 0-based column. Public getters
 * take 1-based column numbers and pass them through index, which rejects anything outside
 * 1..columnCount before the array lookup. The second constructor shares another instance's arrays
 * but lowers columnCount, so trailing columns stay in the arrays yet are neither counted nor
 * reachable through the public getters. Properties the describe reply does not carry are answered
 * with fixed values.
 */
package com.inet.ora;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The column descriptions of a query, as the server's describe returns them. It is the
 * ResultSetMetaData of the result sets.
 */
class OraStatementInfo implements ResultSetMetaData {

  private final String[] names;
  private final int[] types;
  private final String[] typeNames;
  private final int[] sizes;
  private final int columnCount;

  /**
   * @param description the describe reply: column names, types, type names and sizes
   */
  OraStatementInfo( Object[] description ) {
    // Positions 0 to 3 of description must hold these four arrays in this order; an element of
    // another type throws ClassCastException here.
    names = (String[])description[0];
    types = (int[])description[1];
    typeNames = (String[])description[2];
    sizes = (int[])description[3];
    // The column count comes from names alone, so the other three arrays must be at least as long
    // as names.
    columnCount = names.length;
  }

  /**
   * The first columnCount columns of info; the columns behind them are hidden.
   */
  OraStatementInfo( OraStatementInfo info, int columnCount ) {
    // The arrays are assigned, not copied, so both instances read the same data.
    names = info.names;
    types = info.types;
    typeNames = info.typeNames;
    sizes = info.sizes;
    this.columnCount = columnCount;
  }

  /**
   * The name of the column with the 0-based index.
   */
  String columnName( int index ) {
    // Takes a 0-based index and is not checked against columnCount, so columns hidden by the
    // second constructor can still be read here.
    return names[index];
  }

  /**
   * Maps a 1-based JDBC column number to an array index, for example 3 to 2; 0, negative numbers
   * and numbers past columnCount throw, which is also what hides columns beyond a reduced
   * columnCount.
   */
  private int index( int column ) throws SQLException {
    if( column < 1 || column > columnCount ) {
      throw OraDriver.createException( "Invalid column index. <" + column + ">" );
    }
    return column - 1;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public String getColumnName( int column ) throws SQLException {
    return names[index( column )];
  }

  public String getColumnLabel( int column ) throws SQLException {
    return names[index( column )];
  }

  public int getColumnType( int column ) throws SQLException {
    return types[index( column )];
  }

  public String getColumnTypeName( int column ) throws SQLException {
    return typeNames[index( column )];
  }

  public int getPrecision( int column ) throws SQLException {
    return sizes[index( column )];
  }

  public int getColumnDisplaySize( int column ) throws SQLException {
    // The display size is the described size, the same value as the precision.
    return getPrecision( column );
  }

  public int getScale( int column ) {
    return 0;
  }

  public String getColumnClassName( int column ) throws SQLException {
    // Chooses the Java class name from the JDBC type code; any code not listed, character types
    // included, maps to String, and "[B" is the class name of byte[].
    switch( types[index( column )] ) {
    case Types.NUMERIC:
      return "java.math.BigDecimal";
    case Types.TIMESTAMP:
      return "java.sql.Timestamp";
    case Types.VARBINARY:
      return "[B";
    case -13:
      return "java.sql.Blob";
    default:
      return "java.lang.String";
    }
  }

  public boolean isAutoIncrement( int column ) {
    return false;
  }

  public boolean isCaseSensitive( int column ) {
    return true;
  }

  public boolean isSearchable( int column ) {
    return true;
  }

  public boolean isCurrency( int column ) {
    return false;
  }

  public int isNullable( int column ) {
    return columnNullableUnknown;
  }

  public boolean isSigned( int column ) throws SQLException {
    // Only NUMERIC columns count as signed.
    return getColumnType( column ) == Types.NUMERIC;
  }

  public String getSchemaName( int column ) {
    return "";
  }

  public String getTableName( int column ) {
    return "";
  }

  public String getCatalogName( int column ) {
    return "";
  }

  public boolean isReadOnly( int column ) {
    return false;
  }

  public boolean isWritable( int column ) {
    return true;
  }

  public boolean isDefinitelyWritable( int column ) {
    return false;
  }

  public <T> T unwrap( Class<T> iface ) throws SQLException {
    throw OraDriver.createException( "unwrap is not supported." );
  }

  public boolean isWrapperFor( Class<?> iface ) {
    return false;
  }

}
