package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.sqlserverutil.CharDecoder;
import com.obvivio.sqlserverutil.CharConverter;

/**
 * The width and character decoding of a column.
 */
public interface ColumnDescriptor
{
    int getColumnLength();

    /**
     * The column's own decoder, or the connection's charset when it has none.
     */
    CharDecoder getCharDecoder(CharConverter connectionCharset);
}
