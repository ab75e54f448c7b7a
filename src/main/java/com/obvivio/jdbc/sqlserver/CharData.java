package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserver.tds.TdsTokenReader;
import com.obvivio.jdbc.sqlserverbase.BaseConnection;
import com.obvivio.jdbc.sqlserverbase.CharValueBase;
import com.obvivio.sqlserverutil.DataException;

import java.sql.SQLException;

/**
 * CharData is a Value that reads SQL character data from a TDS stream. That data can be read as a
 * Java <i>char</i> or <i>String</i> through a JDBC driver's ResultSet.
 * 
 */
public class CharData extends CharValueBase implements ResultHandler {

    // Instance fields.

    /**
     * The number of chars the value is padded to with spaces.
     */
    final int length;

    // Constructors.

    public CharData(BaseConnection connection, int length) {
        // The value is padded with spaces to this many chars when read, so the declared length is
        // kept in its own field.
        super(connection, 70, length);
        this.length = length;
    }

    // Public instance methods.

    /**
     * Read SQL character data from a TDS stream.
     */
    public void handleRow(TdsTokenReader reader) throws SQLException {
        try {
            TdsDataReader input = reader.input;
            int len = input.readUnsignedShortLE();
            if (len == 65535) {
                isNull = true;
            } else {
                input.charDecoder = reader.conn.ucs2Codec;
                int c = input.readChars(len, chars);
                // Pads short values with spaces. With a length of 10 and 6 chars read, positions 6
                // to 9 become ' ' and charCount is 10. Longer reads are left as they are.
                while (c < length) {
                    chars[c++] = ' ';
                }
                charCount = c;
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
     * The length parameter hides the field. It gives the bytes to decode, while padding still uses
     * this.length. No NULL marker is read, so the result is never null.
     */
    public void readVariantData(TdsTokenReader reader, int length) throws SQLException {

        try {
            TdsDataReader input = reader.input;
            input.charDecoder = reader.conn.ucs2Codec;
            int c = input.readChars(length, chars);
            while (c < this.length) {
                chars[c++] = ' ';
            }
            charCount = c;
            isNull = false;
        } catch (DataException e) {
            throw connection.getErrorFactory().create(e);
        }

    }

}
