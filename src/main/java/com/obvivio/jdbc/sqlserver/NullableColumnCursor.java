/*
 * Reads row columns strictly in order from the token reader, using the row's null bitmap so that
 * null columns consume no data.
 */
package com.obvivio.jdbc.sqlserver;

import com.obvivio.jdbc.sqlserverbase.DataValue;

import java.sql.SQLException;

public class NullableColumnCursor extends ResultCursorBase
{
    NullableColumnCursor() {
        super.cursorType = 3;
    }
    
    @Override
    public int getCursorKind() {
        return 1;
    }
    
    @Override
    public DataValue getValue(final int column, final int targetType) throws SQLException {
        DataValue value;
        // Any open stream from the previous column is closed before reading moves on.
        super.tdsResponse.closeStream();
        // skip the columns in front of the requested one
        while (column > super.tdsResponse.currentColumn + 1) {
            final int currentColumn = super.tdsResponse.currentColumn;
            final ParameterValue skipped = super.tdsResponse.columns[currentColumn];
            final byte nullBits = super.tdsResponse.nullBitmap[currentColumn >> 3];
            // Bit (column & 7) of byte (column >> 3) marks a null column, e.g. column 10 is bit 2
            // of byte 1. Only non-null columns have data to skip.
            if (nullBits == 0 || (nullBits & 1 << (currentColumn & 0x7)) == 0x0) {
                skipped.resultHandler.skipValue(super.tdsResponse);
            }
            ++super.tdsResponse.currentColumn;
        }
        final int current = super.tdsResponse.currentColumn;
        final ParameterValue columnInfo = super.tdsResponse.columns[current];
        value = columnInfo.typeInfo;
        final byte nullBits = super.tdsResponse.nullBitmap[current >> 3];
        if (nullBits != 0 && (nullBits & 1 << (current & 0x7)) != 0x0) {
            value.setNull();
        }
        else if (columnInfo.outputValue != null) {
            // A column with its own source returns a separate value. Otherwise the handler fills
            // typeInfo in place.
            value = columnInfo.outputValue.readValue(super.tdsResponse, targetType);
        }
        else {
            columnInfo.resultHandler.handleRow(super.tdsResponse);
        }
        // Moving on means each column is read once per row.
        ++super.tdsResponse.currentColumn;
        return value;
    }
}
