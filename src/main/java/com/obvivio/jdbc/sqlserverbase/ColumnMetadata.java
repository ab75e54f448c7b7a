package com.obvivio.jdbc.sqlserverbase;

import java.util.Properties;

import com.obvivio.sqlserverutil.CharConverter;
import com.obvivio.sqlserverutil.CharDecoder;
import com.obvivio.sqlserverutil.CharsetHandler;

/**
 * Column information that also gives the column's width, padding and collation.
 */
public interface ColumnMetadata extends ColumnInfo
{
    int getPadding();

    int getMaxLength();

    /**
     * The column's collation, or null when it has none.
     */
    CharsetHandler getCollation(Properties props);

    default int getPrecision()
    {
        return getMaxLength();
    }

    default int getColumnLength()
    {
        return getMaxLength();
    }

    default CharConverter getConverter(CharConverter defaultConverter)
    {
        CharsetHandler collation = getCollation(null);
        return collation != null ? collation : defaultConverter;
    }

    default CharDecoder getCharDecoder(CharConverter connectionCharset)
    {
        return getConverter(connectionCharset);
    }
}
