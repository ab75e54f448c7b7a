/*
 * Part of the stand-in for SQL Server used by the tests and trials (not a real server): prepares each
 * statement for HSQLDB. Bound @P markers become ?; EXEC name args becomes CALL name(args) with the
 * OUTPUT arguments as out parameters; CREATE PROCEDURE p @a INT, @b INT OUTPUT AS stmt; ... becomes an
 * HSQLDB procedure with IN/INOUT parameters and a last OUT parameter "@RETURN_VALUE" for RETURN n;
 * sp_procedure_params_managed is answered from HSQLDB's INFORMATION_SCHEMA, the catalog procedures by Catalog.
 */
package stubs;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Procedures
{
    private static final String RETURN = "\"@RETURN_VALUE\"";
    private static final Pattern EXEC = Pattern.compile(
        "(?is)^EXEC(?:UTE)?\\s+(?:(@[\\w@#$]+)\\s*=\\s*)?((?:[\\w$#]+|\"[^\"]*\"|\\.)+)(?:;\\d+)?(?:\\s+(.*))?$");
    private static final Pattern CREATE = Pattern.compile(
        "(?is)^CREATE\\s+PROC(?:EDURE)?\\s+((?:[\\w$#]+|\"[^\"]*\"|\\.)+)\\s*(?:\\((.*?)\\)|(.*?))\\s+AS\\s+(.*)$");
    private static final Pattern PARAM = Pattern.compile("(?is)^(@[\\w@#$]+)\\s+(.+?)(?:\\s*=\\s*(.+?))?(\\s+OUT(?:PUT)?)?$");
    private static final Pattern PARAMS = Pattern.compile("(?is)^(?:EXEC(?:UTE)?\\s+)?(?:sys\\.)?sp_procedure_params_"
        + "(?:managed|rowset)\\s+@procedure_name\\s*=\\s*N?'((?:[^']|'')*)'(?:\\s*,\\s*@procedure_schema\\s*=\\s*N?'((?:[^']|'')*)')?$");
    private static final Pattern CATALOG = Pattern.compile("(?is)^EXEC(?:UTE)?\\s+(?:sys\\.)?("
        + Catalog.PROCEDURES_SERVED.substring(4) + ")(?:\\s+(.*))?$");
    /** sp_procedure_params_managed's rows: the return value first (type 5), then the parameters, in 1 and in/out 2. */
    private static final String PARAMS_QUERY = "SELECT X.*, X.TYPE_NAME LOCAL_TYPE_NAME FROM (SELECT CAST(NULL AS VARCHAR(128)) PROCEDURE_CATALOG, R.ROUTINE_SCHEMA "
        + "PROCEDURE_SCHEMA, R.ROUTINE_NAME PROCEDURE_NAME, COALESCE(P.PARAMETER_NAME, '@RETURN_VALUE') PARAMETER_NAME, "
        + "CAST(COALESCE(P.ORDINAL_POSITION, 0) AS SMALLINT) ORDINAL_POSITION, CAST(CASE P.PARAMETER_MODE WHEN 'IN' THEN 1 "
        + "WHEN 'INOUT' THEN 2 WHEN 'OUT' THEN 2 ELSE 5 END AS SMALLINT) PARAMETER_TYPE, FALSE PARAMETER_HASDEFAULT, "
        + "CAST(NULL AS VARCHAR(128)) PARAMETER_DEFAULT, TRUE IS_NULLABLE, CAST(NULL AS SMALLINT) DATA_TYPE, "
        + "CAST(P.CHARACTER_MAXIMUM_LENGTH AS INT) CHARACTER_MAXIMUM_LENGTH, CAST(CASE WHEN P.DATA_TYPE IN ('CLOB', 'BLOB') "
        + "OR P.CHARACTER_MAXIMUM_LENGTH > 8000 THEN -1 ELSE P.CHARACTER_OCTET_LENGTH END AS INT) CHARACTER_OCTET_LENGTH, CAST(COALESCE(P.NUMERIC_PRECISION, 10) "
        + "AS SMALLINT) NUMERIC_PRECISION, CAST(P.NUMERIC_SCALE AS SMALLINT) NUMERIC_SCALE, CAST(NULL AS VARCHAR(128)) "
        + "DESCRIPTION, CASE COALESCE(P.DATA_TYPE, 'INTEGER') WHEN 'INTEGER' THEN 'int' WHEN 'CHARACTER VARYING' THEN 'nvarchar' WHEN "
        + "'CHARACTER' THEN 'nchar' WHEN 'CLOB' THEN 'nvarchar' WHEN 'BINARY VARYING' THEN 'varbinary' WHEN 'BLOB' THEN "
        + "'varbinary' WHEN 'DOUBLE PRECISION' THEN 'float' WHEN 'BOOLEAN' THEN 'bit' WHEN 'TIMESTAMP' THEN 'datetime2' WHEN 'UUID' "
        + "THEN 'uniqueidentifier' ELSE LOWER(P.DATA_TYPE) END TYPE_NAME FROM INFORMATION_SCHEMA.ROUTINES R CROSS JOIN "
        + "(VALUES (0), (1)) K(RV) LEFT JOIN INFORMATION_SCHEMA.PARAMETERS P ON K.RV = 1 AND P.SPECIFIC_SCHEMA = "
        + "R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME AND P.PARAMETER_NAME <> '@RETURN_VALUE' "
        + "WHERE (K.RV = 0 OR P.PARAMETER_NAME IS NOT NULL) AND "
        + "R.ROUTINE_TYPE = 'PROCEDURE' AND UPPER(R.ROUTINE_NAME) = UPPER(?) AND (CAST(? AS VARCHAR(128)) IS NULL AND "
        + "R.ROUTINE_SCHEMA = CURRENT_SCHEMA OR UPPER(R.ROUTINE_SCHEMA) = UPPER(?))) X ORDER BY 3, 5";
    private static final String HAS_RETURN = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES R JOIN "
        + "INFORMATION_SCHEMA.PARAMETERS P ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME "
        + "WHERE R.ROUTINE_NAME = ? AND R.ROUTINE_SCHEMA = CURRENT_SCHEMA AND P.PARAMETER_NAME = '@RETURN_VALUE'";

    private final ClientSession session;
    /** The HSQLDB text of the statement prepared last, or null where it was prepared with its text. */
    private String text;
    private Rpc.Bound bound;

    Procedures(ClientSession session)
    {
        this.session = session;
    }

    /** A Statement to run sql on with {@link #execute}: a PreparedStatement where values are bound. */
    Statement prepare(String sql) throws SQLException
    {
        bound = session.params;
        text = null;
        Matcher m;
        if ((m = PARAMS.matcher(sql)).matches())
        {
            PreparedStatement ps = session.conn.prepareStatement(PARAMS_QUERY);
            String schema = m.group(2) == null || m.group(2).equalsIgnoreCase("dbo") ? null : m.group(2).replace("''", "'");
            ps.setString(1, m.group(1).replace("''", "'"));
            ps.setString(2, schema);
            ps.setString(3, schema);
            return ps;
        }
        if ((m = Bulk.COLLATIONS.matcher(sql)).matches())
        {
            return Bulk.collations(session.conn, m.group(1).replace("''", "'"));
        }
        if ((m = CATALOG.matcher(sql)).matches())
        {
            bound = bound == null ? new Rpc.Bound("", List.of()) : bound;
            PreparedStatement ps = session.conn.prepareStatement(bound.markers(Catalog.query(m.group(1).toLowerCase(),
                SqlText.splitList(m.group(2) == null ? "" : m.group(2)))));
            bound.bind(ps);
            return ps;
        }
        if ((m = CREATE.matcher(sql)).matches())
        {
            text = create(m);
            return session.conn.createStatement();
        }
        if ((m = EXEC.matcher(sql)).matches())
        {
            String name = m.group(2).replaceFirst("(?i)^(?:[^.]*\\.)?(?:\"?dbo\"?)?\\.", "");
            StringBuilder call = new StringBuilder("CALL ").append(name).append('(');
            List<String> args = SqlText.splitList(m.group(3) == null ? "" : m.group(3));
            for (int i = 0; i < args.size(); i++)
            {
                // Named arguments lose their names here, so the values bind by position in the
                // order written. SQL Server matches @name = value to the parameter of that name,
                // so EXEC p @b = 1, @a = 2 gives @a the value 2 there but 1 here.
                call.append(i > 0 ? ", " : "").append(args.get(i).replaceFirst("^@[\\w@#$]+\\s*=\\s*(?!\\s)", ""));
            }
            if (bound == null)
            {
                bound = new Rpc.Bound("", List.of());
            }
            String q = bound.markers(call.toString());
            try (PreparedStatement ps = session.conn.prepareStatement(HAS_RETURN))
            {
                ps.setString(1, name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase());
                ResultSet rs = ps.executeQuery();
                if (rs.next() && rs.getInt(1) > 0)
                {
                    q += args.isEmpty() ? "?" : ", ?";
                    // EXEC @v = p sets @v to the return status
                    bound.markers.add(m.group(1) == null ? null : bound.byName.get(m.group(1).toUpperCase()));
                }
            }
            CallableStatement cs = session.conn.prepareCall(q + ")");
            bound.bind(cs);
            return cs;
        }
        if (bound != null)
        {
            PreparedStatement ps = session.conn.prepareStatement(bound.markers(sql));
            bound.bind(ps);
            return ps;
        }
        text = sql;
        return session.conn.createStatement();
    }

    boolean execute(Statement st) throws SQLException
    {
        return text != null ? st.execute(text) : ((PreparedStatement) st).execute();
    }

    /** After the statement's last result: a procedure's output parameters and return status. */
    void outputs(Statement st) throws SQLException
    {
        if (st instanceof CallableStatement)
        {
            bound.outputs((CallableStatement) st);
        }
    }

    /** HSQLDB's CREATE PROCEDURE for SQL Server's; the body's statements are separated by semicolons. */
    private static String create(Matcher m) throws SQLException
    {
        StringBuilder sql = new StringBuilder("CREATE PROCEDURE ").append(m.group(1)).append('(');
        // the parameter list, with or without parentheses around it
        for (String p : SqlText.splitList(m.group(2) != null ? m.group(2) : m.group(3)))
        {
            Matcher pm = PARAM.matcher(p);
            if (!pm.matches())
            {
                throw new SQLException("The stand-in cannot read the parameter " + p, "42000", 102);
            }
            // The parameter's default, the text after = in group 3, is dropped, so the parameter
            // has no default here as it would on SQL Server. SMALLMONEY becomes DECIMAL(19,4) like
            // MONEY, so it takes the wider range rather than SQL Server's smaller one.
            sql.append(pm.group(4) != null ? "INOUT " : "IN ").append(vars(pm.group(1))).append(' ')
                .append(pm.group(2).replaceAll("(?i)^UNIQUEIDENTIFIER$", "UUID")
                .replaceAll("(?i)^(SMALL)?MONEY$", "DECIMAL(19,4)")).append(", ");
        }
        String body = m.group(4).trim();
        if (body.matches("(?is)^BEGIN\\b.*\\bEND$") && !body.matches("(?is)^BEGIN\\s+TRAN.*"))
        {
            body = body.substring(5, body.length() - 3);
        }
        List<String> decls = new ArrayList<>();
        StringBuilder stmts = new StringBuilder(" SET " + RETURN + " = 0;");
        int cursors = 0;
        for (String s : SqlText.split(body))
        {
            s = vars(s.trim());
            // SET NOCOUNT is skipped without effect, so it does not switch off the row counts as
            // it would on SQL Server.
            if (s.isEmpty() || s.matches("(?is)^SET\\s+NOCOUNT\\b.*"))
            {
                continue;
            }
            Matcher r = Pattern.compile("(?is)^RETURN\\b\\s*(.*)$").matcher(s);
            if (r.matches())
            {
                stmts.append(r.group(1).isEmpty() ? "" : " SET " + RETURN + " = " + r.group(1) + ";").append(" LEAVE P_BODY;");
            }
            else if (s.matches("(?is)^DECLARE\\s+\"@.*"))
            {
                decls.add(" " + s.replaceFirst("(?i)\\s*=\\s*", " DEFAULT ") + ";");
            }
            else if (s.matches("(?is)^SELECT\\b.*") && !s.matches("(?is)^SELECT\\s+\"@[^\"]*\"\\s*=.*"))
            {
                decls.add(" DECLARE C" + ++cursors + " CURSOR WITH RETURN FOR " + s + ";");
                stmts.append(" OPEN C").append(cursors).append(';');
            }
            else
            {
                stmts.append(' ').append(s).append(';');
            }
        }
        sql.append("OUT ").append(RETURN).append(" INT) MODIFIES SQL DATA");
        if (cursors > 0)
        {
            sql.append(" DYNAMIC RESULT SETS ").append(cursors);
        }
        sql.append(" P_BODY: BEGIN ATOMIC");
        decls.forEach(sql::append);
        return sql.append(stmts).append(" END P_BODY").toString();
    }

    /** @name becomes "@NAME" outside literals (not @@name). */
    private static String vars(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, j; i < s.length(); i = j)
        {
            j = SqlText.skip(s, i);
            if (s.charAt(i) == '@' && (j >= s.length() || s.charAt(j) != '@') && (i == 0 || s.charAt(i - 1) != '@'))
            {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_#$".indexOf(s.charAt(j)) >= 0))
                {
                    j++;
                }
                sb.append('"').append(s.substring(i, j).toUpperCase()).append('"');
                continue;
            }
            sb.append(s, i, j);
        }
        return sb.toString();
    }
}
