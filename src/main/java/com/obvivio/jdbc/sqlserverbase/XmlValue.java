/*
 * Wraps an xml column's text for reading only. free sets the text to null, and from then on every
 * getter fails with SQLState HY010; free itself can be called again. The set and Source/Result
 * methods all throw through unsupported.
 */
package com.obvivio.jdbc.sqlserverbase;

import static com.obvivio.jdbc.sqlserverbase.BaseStatement.unsupported;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/** The read-only java.sql.SQLXML that ResultSet.getSQLXML gives for an xml column's text. */
final class XmlValue implements SQLXML
{
    private String text;

    XmlValue(String text)
    {
        this.text = text;
    }

    private String text() throws SQLException
    {
        if (text == null)
            throw new SQLException("The SQLXML object has been freed", "HY010");
        return text;
    }

    public void free() { text = null; }
    /**
     * Encodes the text as UTF-8 on each call, so each call gives a new stream that starts at the
     * first byte.
     */
    public InputStream getBinaryStream() throws SQLException { return new ByteArrayInputStream(text().getBytes(StandardCharsets.UTF_8)); }
    public Reader getCharacterStream() throws SQLException { return new StringReader(text()); }
    public String getString() throws SQLException { return text(); }
    public OutputStream setBinaryStream() throws SQLException { throw unsupported(); }
    public Writer setCharacterStream() throws SQLException { throw unsupported(); }
    public void setString(String value) throws SQLException { throw unsupported(); }
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException { throw unsupported(); }
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException { throw unsupported(); }
}
