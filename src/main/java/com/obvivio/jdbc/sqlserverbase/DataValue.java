package com.obvivio.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import com.obvivio.sqlserverutil.CharsetHandler;

/**
 * One column or parameter value: what a result set reads through its getters. The int argument
 * of the getters is the column index or type of the caller (unused by most values); a
 * maxLength of -1 sets no limit. Conversions that cannot be made throw SQLException.
 */
public interface DataValue
{
    DataValue copy() throws SQLException;

    boolean isNull() throws SQLException;

    void setNull() throws SQLException;

    void setInt(int value) throws SQLException;

    void setShort(short value) throws SQLException;

    void setBoolean(boolean value) throws SQLException;

    void setString(String value) throws SQLException;

    Object getObject() throws SQLException;

    String getString(int maxLength, ErrorFactory errors) throws SQLException;

    boolean getBoolean(ErrorFactory errors) throws SQLException;

    byte getByte(ErrorFactory errors) throws SQLException;

    short getShort(ErrorFactory errors) throws SQLException;

    int getInt(ErrorFactory errors) throws SQLException;

    long getLong(ErrorFactory errors) throws SQLException;

    float getFloat(ErrorFactory errors) throws SQLException;

    double getDouble(ErrorFactory errors) throws SQLException;

    BigDecimal getBigDecimal(ErrorFactory errors) throws SQLException;

    byte[] getBytes(int maxLength, CharsetHandler charset, ErrorFactory errors) throws SQLException;

    Date getDate(int column, Calendar cal, ErrorFactory errors) throws SQLException;

    Time getTime(int column, Calendar cal, ErrorFactory errors) throws SQLException;

    Timestamp getTimestamp(int column, Calendar cal, ErrorFactory errors) throws SQLException;

    InputStream getBinaryStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException;

    Reader getCharacterStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException;
}
