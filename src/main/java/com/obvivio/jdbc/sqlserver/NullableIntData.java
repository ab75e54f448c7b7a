/*
 * Reads a nullable single-byte value: a length byte of 0 means NULL, and otherwise one value byte
 * follows, stored unsigned in the inherited value field.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.FixedLengthValue;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * Nullable one-byte value: a length byte (0 for NULL) followed by the value byte.
 */
public class NullableIntData extends FixedLengthValue implements ResultHandler {
  public NullableIntData(BaseConnection conn)
  {
    super(conn, 56);
  }

  public void handleRow(TdsTokenReader tr) throws SQLException
  {
    try {
      TdsDataReader src = tr.input;
      // On NULL the value is also reset to 0, so a stale value from an earlier row never remains.
      if (src.readUnsignedByte() == 0) {
        this.isNull = true;
        this.value = 0;
      } else {
        this.isNull = false;
        this.value = src.readUnsignedByte();
      }
    } catch (DataException e) {
      throw this.connection.getErrorFactory().create(e);
    }
  }

  public void skipValue(TdsTokenReader tr) throws SQLException {
    try {
      TdsDataReader src = tr.input;
      // Skipping uses the length byte itself, whereas handleRow only tests it for zero.
      short len = src.readUnsignedByte();
      if (len != 0)
        src.skip(len);
    } catch (DataException e) {
      throw this.connection.getErrorFactory().create(e);
    }
  }



  public void readVariantData(TdsTokenReader tr, int size)
    throws SQLException
  {
    throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
  }
}
