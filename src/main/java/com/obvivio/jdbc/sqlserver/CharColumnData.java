package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.CharValueBase;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * CharColumnData is a Value that reads SQL character data from a TDS stream. That data can be read
 * as a Java <i>char</i> or <i>String</i> through a JDBC driver's ResultSet.
 * 
 */
public class CharColumnData extends CharValueBase implements ResultHandler {

    // Constructors.

    public CharColumnData(BaseConnection connection, int length) {
        super(connection, 69, length);
    }

    // Public instance methods.

    /**
     * Read SQL character data from a TDS stream.
     */
    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;
            // A length of 65535 marks NULL, and no data follows it.
            int len = input.readUnsignedShortLE();
            if (len == 65535) {
                isNull = true;
            } else {
                // The stream decodes the UCS-2 text. It is set before every read.
                input.charDecoder = reader.conn.ucs2Codec;
                // There is no padding here. charCount is exactly the number of chars decoded,
                // unlike CharData.
                charCount = input.readChars(len, chars);
                isNull = false;

            }
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    /**
     * Skip SQL character data in a TDS stream.
     */
    public void skipValue(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;
            int len = input.readUnsignedShortLE();
            if (len != 65535) {
                input.skip(len);
            }
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

    /**
     * The caller supplies the byte count, and no NULL marker is read, so the value is always
     * non-null afterwards.
     */
    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {

        try {
            reader.input.charDecoder = reader.conn.ucs2Codec;
            charCount = reader.input.readChars(length, chars);
            isNull = false;
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }
    }

}
