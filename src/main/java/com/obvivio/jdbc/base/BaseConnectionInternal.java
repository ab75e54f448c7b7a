package com.obvivio.jdbc.base;

import com.obvivio.jdbc.extensions.DDBulkLoad;

import java.sql.SQLException;

/**
 * What the driver's extensions need from a connection of this driver.
 */
public interface BaseConnectionInternal
{
    DDBulkLoad createBulkLoad() throws SQLException;
}
