/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): bulk load.
 * INSERT BULK names the table and its columns (WITH hints are taken, not applied); the bulk load
 * message (packet type 7) that follows brings COLMETADATA, ROW tokens and DONE, and its rows go into
 * the HSQLDB table through a parameterised INSERT. sp_tablecollations (_90, _100) gives each
 * column's collation from HSQLDB's catalog.
 */
package stubs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Bulk
{
    static final Pattern INSERT_BULK = Pattern.compile("(?is)^INSERT\\s+BULK\\s+(.+?)\\s*\\((.*?)\\)(?:\\s*WITH\\s*\\((.*)\\))?$");
    static final Pattern COLLATIONS =
        Pattern.compile("(?is)^EXEC(?:UTE)?\\s+[\\w.\"]*?sp_tablecollations(?:_90|_100)?\\s+N?'((?:[^']|'')*)'$");
    /** colid, name, tds_collation and collation of each column, the last two for character columns alone. */
    private static final String COLLATIONS_QUERY = "SELECT CAST(ORDINAL_POSITION AS INT) COLID, CAST(COLUMN_NAME AS"
        + " VARCHAR(128)) NAME, CASE WHEN CHARACTER_SET_NAME IS NOT NULL THEN CAST(X'%s' AS VARBINARY(5)) END"
        + " TDS_COLLATION, CAST(CASE WHEN CHARACTER_SET_NAME IS NOT NULL THEN 'SQL_Latin1_General_CP1_CI_AS' END AS"
        + " VARCHAR(128)) COLLATION FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND"
        + " TABLE_NAME = ? ORDER BY 1";

    private final ClientSession session;
    /** Reads the TYPE_INFO and values of the message as RPC parameters are read. */
    private final Rpc reader;
    /** The INSERT of the rows of the bulk load that INSERT BULK announced; null when none was. */
    private String insert;

    Bulk(ClientSession session)
    {
        this.session = session;
        reader = new Rpc(session);
    }

    /** sp_tablecollations for the table named (its last part; unquoted, in HSQLDB's upper case). */
    static PreparedStatement collations(Connection conn, String table) throws SQLException
    {
        String name = SqlText.brackets(table).replaceFirst("^.*\\.", "");
        StringBuilder hex = new StringBuilder();
        for (byte b : TokenWriter.COLLATION)
        {
            hex.append(String.format("%02X", b));
        }
        PreparedStatement ps = conn.prepareStatement(String.format(COLLATIONS_QUERY, hex));
        ps.setString(1, name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name.toUpperCase());
        return ps;
    }

    /** INSERT BULK table (column type, ...): the INSERT its rows will take. */
    void start(Matcher m) throws IOException
    {
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        for (String c : SqlText.splitList(SqlText.brackets(m.group(2))))
        {
            cols.append(cols.length() > 0 ? ", " : "").append(c.split("\\s+", 2)[0]);
            marks.append(marks.length() > 0 ? ", ?" : "?");
        }
        insert = "INSERT INTO " + SqlText.brackets(m.group(1)) + " (" + cols + ") VALUES (" + marks + ")";
        session.writer.done(0, 0, 0);
    }

    /** The bulk load message: each ROW is inserted; the answer is DONE with the count, or the error. */
    void load(byte[] p) throws IOException
    {
        TokenWriter w = session.writer;
        reader.p = p;
        reader.at = 0;
        long n = 0;
        try (PreparedStatement ps = session.conn.prepareStatement(insert == null ? "INSERT BULK" : insert))
        {
            List<byte[]> types = new ArrayList<>();
            while (reader.at < p.length && p[reader.at] != (byte) 0xFD)
            {
                int token = p[reader.at++] & 0xFF;
                if (token == 0x81)
                {
                    int count = reader.u16();
                    for (int i = 0; i < count; i++)
                    {
                        // UserType (4 bytes from TDS 7.2) and Flags, then TYPE_INFO and the name
                        reader.at += 6;
                        types.add(reader.typeInfo());
                        reader.at += 1 + 2 * (p[reader.at] & 0xFF);
                    }
                }
                else if (token == 0xD1)
                {
                    for (int i = 0; i < types.size(); i++)
                    {
                        Object v = reader.value(types.get(i));
                        // SQL Server takes the time of a text with a date part for a time column; HSQLDB would refuse it.
                        if (v instanceof String && ps.getParameterMetaData().getParameterType(i + 1) == Types.TIME)
                        {
                            v = ((String) v).substring(((String) v).indexOf(' ') + 1);
                        }
                        ps.setObject(i + 1, v);
                    }
                    ps.executeUpdate();
                    n++;
                }
                else
                {
                    throw new SQLException("The stand-in cannot read token 0x" + Integer.toHexString(token)
                        + " in a bulk load", "42000", 4807);
                }
            }
            w.done(TokenWriter.DONE_COUNT, 0, n);
        }
        catch (SQLException e)
        {
            w.error(ClientSession.errorNumber(e), 16, e.getMessage());
        }
        insert = null;
    }
}
