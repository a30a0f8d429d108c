/*
 * Wraps a single StringBuilder so that SQL text can be built with chained appends, emptied for
 * reuse, and read back whole or in part.
 */
package com.inet.ora;

/**
 * A growable char buffer for building SQL text. Every append returns the buffer itself.
 */
class SqlBuffer {

  private final StringBuilder buffer = new StringBuilder();

  SqlBuffer reset() {
    // Setting the length to 0 empties the text but keeps the builder's capacity for the next
    // statement.
    buffer.setLength( 0 );
    return this;
  }

  SqlBuffer append( char ch ) {
    buffer.append( ch );
    return this;
  }

  SqlBuffer append( int value ) {
    buffer.append( value );
    return this;
  }

  SqlBuffer append( String text ) {
    buffer.append( text );
    return this;
  }

  SqlBuffer append( char[] text, int offset, int count ) {
    buffer.append( text, offset, count );
    return this;
  }

  SqlBuffer append( SqlBuffer other ) {
    // Appends the current text of other; other itself is left unchanged.
    buffer.append( other.buffer );
    return this;
  }

  int length() {
    return buffer.length();
  }

  String substring( int start, int end ) {
    return buffer.substring( start, end );
  }

  public String toString() {
    return buffer.toString();
  }

}
