package com.obvivio.jdbc.extensions;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import com.obvivio.jdbc.sqlserverbase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
* Returns instances of implementations of the <code>DDBulkLoad</code> interface.
*/
public final class DDBulkLoadFactory
{
    /**
    * Returns an implementation of the <code>DDBulkLoad</code> interface bound to the given
    * connection object.
    *
    * @param connection a reference to an open <code>Connection</code> object of this driver
    * @return an implementation of the <code>DDBulkLoad</code> interface
    * @throws SQLException if the connection is null, closed or not a connection of this driver
    */
    public static final DDBulkLoad getInstance(Connection connection) throws SQLException
    {
        // Zero means every check passed; any other value is the message code of the first check
        // that failed.
        int e_code = 0;

        // Null is tested first so isClosed is never called on null; a closed connection from
        // another driver reports 6166, not 6165.
        if (connection == null) {
            e_code = 6164;
        } else if (connection.isClosed()) {
            e_code = 6166;
        } else if (!(connection instanceof BaseConnectionInternal)) {
            e_code = 6165;
        }

        if (e_code == 0) {
            return ((BaseConnectionInternal) connection).createBulkLoad();
        } else {
            BaseMessages baseMessages = new BaseMessages();
            // HY000 is the generic SQLSTATE for a general error.
            throw new SQLException(baseMessages.getMessage(e_code, null, false), "HY000");
        }
    }
}
