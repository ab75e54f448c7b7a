/*
 * Holds a character value that arrives as a Reader and can be read either as a stream or once as a
 * String. Until getObject runs, getCharacterStream hands out the live stream itself. getObject
 * drains the stream into text and drops the stream, after which getCharacterStream serves the
 * cached text through a new StringReader.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * A character value read through stream.
 */
public abstract class BaseCharStreamData extends BaseData
{
    protected Reader stream;
    private String text;

    public BaseCharStreamData(BaseConnection connection, int type, int maxLength)
    {
        super(connection, type);
    }

    public Reader getCharacterStream(int column, BaseConnection connection, ErrorFactory errors) throws SQLException
    {
        if (isNull())
            return null;
        return stream != null ? stream : new StringReader(text);
    }

    /**
     * Reads the stream to its end once; later calls give the same text.
     */
    public Object getObject() throws SQLException
    {
        if (isNull())
            return null;
        if (text == null || stream != null)
        {
            try
            {
                // stream is cleared only after readAll completes, and an IOException is rethrown
                // wrapped in a SQLException.
                text = readAll(stream);
                stream = null;
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }
        }
        return text;
    }
}
