package com.obvivio.jdbc.sqlserverbase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * A value that can also take a character stream.
 */
public interface SqlValue extends DataValue
{
    void setValue(Reader value) throws SQLException;
}
