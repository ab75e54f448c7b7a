package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.sqlserverutil.CharConverter;

/**
 * What the protocol reports of a column, as the value factory createData needs it.
 */
public interface ColumnInfo extends ColumnDescriptor
{
    int getPrecision();

    int getScale();

    /**
     * The column's character converter, or defaultConverter where the column has none.
     */
    CharConverter getConverter(CharConverter defaultConverter);
}
