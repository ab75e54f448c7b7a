/*
 * Decodes a nullable integer column value from a TDS token stream, where a one-byte length prefix
 * is followed by that many little-endian bytes. handleRow stores the result in the inherited value
 * and isNull fields, and skipValue passes over the same layout. Reader DataException failures
 * become SQLException through the connection's error factory.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public final class VariantData extends com.obvivio.jdbc.sqlserverbase.FixedLengthValue implements ResultHandler {
   public VariantData(BaseConnection connection) {
      super(connection, 52);
   }

   public void handleRow(TdsTokenReader reader) throws SQLException {
      try {
         TdsDataReader input = reader.input;
         // The length prefix selects the integer width; zero marks a null value.
         short length = input.readUnsignedByte();
         if(length == 0) {
            this.isNull = true;
            // Resetting value to 0 keeps a null row from carrying the previous row's number in
            // this reused object.
            this.value = 0;
         } else {
            this.isNull = false;
            if(length == 1) {
               this.value = input.readUnsignedByte();
            } else if(length == 2) {
               this.value = input.readShortLE();
            } else {
               this.value = input.readIntLE();
            }
         }

      } catch (DataException e) {
         throw this.connection.getErrorFactory().create(e);
      }
   }

   /**
    * Always throws with SQLState HY000; values of this type are read through handleRow instead.
    */
   public void readVariantData(TdsTokenReader reader, int length) throws SQLException {
      throw new SQLException("It is a development-time error to call \'readVariantData\' on this BaseData object.", "HY000");
   }

   public void skipValue(TdsTokenReader reader) throws SQLException {
      try {
         TdsDataReader input = reader.input;
         short length = input.readUnsignedByte();
         // A zero length has no payload bytes after it, so nothing is skipped. A length of 4 skips
         // four bytes.
         if(length != 0) {
            input.skip(length);
         }

      } catch (DataException e) {
         throw this.connection.getErrorFactory().create(e);
      }
   }
}
