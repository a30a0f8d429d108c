package com.inet.ora;

/**
 * The value and the bind description of one parameter marker. sqlType holds the driver's own bind
 * type code (see OraPreparedStatement).
 */
class ParameterValue {

  Object value;
  int sqlType;
  int length;
  int precision;
  int scale;
  boolean isIn;
  boolean isOut;

  ParameterValue getCopy() {
    ParameterValue pv = new ParameterValue();
    pv.value = value;
    pv.sqlType = sqlType;
    pv.length = length;
    pv.precision = precision;
    pv.scale = scale;
    pv.isIn = isIn;
    pv.isOut = isOut;
    return pv;
  }

}
