/*
 * Holds shared constant tables for the TDS code.
 */
package com.obvivio.jdbc.sqlserver.tds;

public final class TdsCursorConstants {
   private static String footprint = "$Revision: #2 $";
   /**
    * Eight lengths indexed 0 to 7; index 3 gives 4.
    */
   public static final int[] timeLengthsByScale = new int[]{3, 3, 3, 4, 4, 5, 5, 5};
   /**
    * Array order fixes each name's index.
    */
   static final String[] cursorProcNames = new String[]{"sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
   static final byte[] cursorPrefixBytes = new byte[]{-10, -9};
}
