package com.inet.ora;

/**
 * Holds a data buffer and the chunk size for reading data.
 */
class ConnectionBuffer {
  
  OraConnection connection = null;

  byte[] data = null;

  /**
   * Default that applies unless a caller assigns another chunk size.
   */
  int chunkSize = 10000;

  String schemaName;

  String objectName;

  byte[] rowIdBytes;

  byte[] getData() {

    return data;

  }

  int getChunkSize() {

    return chunkSize;

  }

}
