/*
 * Starts a message of packet type 6 on the connection and flushes the writer when processResult is
 * called, without writing any body bytes. A DataException from either call is mapped to
 * SQLException by the connection's error factory.
 */
package com.obvivio.jdbc.sqlserver.tds;

import com.obvivio.jdbc.sqlserver.TdsDataReader;
import com.obvivio.jdbc.sqlserver.TdsPacketWriter;
import com.obvivio.jdbc.sqlserver.TdsStatement;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

public final class AttentionRequest extends TdsTokenReader {
   private static String footprint = "$Revision: #1 $";

   public AttentionRequest(TdsConnection tdsConnection, TdsDataReader tdsDataReader, TdsPacketWriter tdsPacketWriter) {
      // The 6 becomes this reader's packetType, which processResult later passes to startMessage.
      super(tdsConnection, tdsDataReader, tdsPacketWriter, 6);
   }

   @Override
   public void processResult(TdsStatement tdsStatement) throws SQLException {
      try {
         // The message is started with this reader's packet type before send pushes the request out.
         this.conn.startMessage(this.packetType);
         this.output.flush();
      } catch (DataException e) {
         throw this.conn.errorFactory.create(e);
      }
   }
}
