package com.obvivio.jdbc.sqlserverbase;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement's SQL after escape translation, split into tokens, with its first keyword and
 * its parameter markers (whose text can be replaced).
 */
public class ParsedStatement
{
    private final List<SqlToken> tokens;
    private final List<Integer> markers = new ArrayList<>();
    private final List<SqlToken> words = new ArrayList<>();

    public ParsedStatement(String sql)
    {
        tokens = BaseEscapeTranslator.tokenize(sql);
        for (int i = 0; i < tokens.size(); i++)
        {
            SqlToken t = tokens.get(i);
            if (t.type == 8)
                markers.add(i);
            if (t.type != 17 && t.type != 2)
                words.add(t);
        }
    }

    public String getSql()
    {
        StringBuilder sb = new StringBuilder();
        for (SqlToken t : tokens)
            sb.append(t.text);
        return sb.toString();
    }

    /** The SQL to send; escapes were translated when the statement was parsed. */
    public String translateSql(Object implConnection)
    {
        return getSql();
    }

    public int getParameterMarkerCount()
    {
        return markers.size();
    }

    /** The text between the previous marker (or the start) and 0-based marker i. */
    public String getParameterRaw(int i)
    {
        StringBuilder sb = new StringBuilder();
        for (int k = i == 0 ? 0 : markers.get(i - 1) + 1; k < markers.get(i); k++)
            sb.append(tokens.get(k).text);
        return sb.toString();
    }

    public void setParameterText(int i, String text)
    {
        tokens.get(markers.get(i)).text = text;
    }

    public String getFirstWord()
    {
        return words.isEmpty() ? "" : words.get(0).text;
    }

    public String getKeyword()
    {
        return getFirstWord();
    }

    /** 1 SELECT (or WITH), 4 INSERT, 5 UPDATE, 6 DELETE, 0 anything else. */
    public int getCommandType()
    {
        switch (getFirstWord().toLowerCase())
        {
        case "select":
        case "with":
            return 1;
        case "insert":
            return 4;
        case "update":
            return 5;
        case "delete":
            return 6;
        default:
            return 0;
        }
    }

    public int getStatementCount()
    {
        int count = 0;
        boolean open = false;
        for (SqlToken t : words)
        {
            if (t.type == 15)
            {
                open = false;
            }
            else if (!open)
            {
                open = true;
                count++;
            }
        }
        return count;
    }

    /** True for a call whose return value is a parameter: EXEC ? = name. */
    public boolean hasReturnParams()
    {
        return words.size() > 2 && words.get(0).text.toLowerCase().startsWith("exec") && words.get(1).type == 8 && words.get(2).type == 7;
    }

    /** True for SELECT ... INTO: INTO before the first statement's FROM or its end. */
    public boolean isSelectInto()
    {
        if (getCommandType() != 1)
            return false;
        for (SqlToken t : words)
        {
            if (t.type == 15 || t.type == 9 && t.text.equalsIgnoreCase("from"))
                return false;
            if (t.type == 9 && t.text.equalsIgnoreCase("into"))
                return true;
        }
        return false;
    }

    /** For INSERT [INTO] table (...), the table name as written; otherwise null. */
    public String getTableName()
    {
        int i = tableIndex();
        if (i < 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int k = tokens.indexOf(words.get(i)); k < tokens.size() && isNamePart(tokens.get(k)); k++)
            sb.append(tokens.get(k).text);
        return sb.length() == 0 ? null : sb.toString();
    }

    /** For INSERT, the text of the column list after the table name; otherwise null. */
    public String getColumnList()
    {
        int i = tableIndex();
        if (i < 0)
            return null;
        int k = tokens.indexOf(words.get(i));
        while (k < tokens.size() && isNamePart(tokens.get(k)))
            k++;
        while (k < tokens.size() && (tokens.get(k).type == 17 || tokens.get(k).type == 2))
            k++;
        if (k >= tokens.size() || !tokens.get(k).text.equals("("))
            return null;
        List<String> list = list(words.indexOf(tokens.get(k)));
        return list == null ? null : String.join(",", list);
    }

    /** The number of values in the VALUES list of an INSERT. */
    public int getParameterCount()
    {
        List<String> values = values();
        return values == null ? 0 : values.size();
    }

    /** The text of the 1-based value in the VALUES list of an INSERT. */
    public String getParameterText(int k)
    {
        return values().get(k - 1);
    }

    private List<String> values()
    {
        for (int i = 0; i < words.size(); i++)
        {
            if (words.get(i).text.equalsIgnoreCase("values") && i + 1 < words.size() && words.get(i + 1).text.equals("("))
                return list(i + 1);
        }
        return null;
    }

    private static boolean isNamePart(SqlToken t)
    {
        return t.type == 9 || t.type == 4 || t.type == 5;
    }

    private int tableIndex()
    {
        if (getCommandType() != 4 || words.size() < 2)
            return -1;
        return words.get(1).text.equalsIgnoreCase("into") ? 2 : 1;
    }

    /** The comma-separated items of the parenthesis opening at words index open, trimmed. */
    List<String> list(int open)
    {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        int depth = 0;
        for (int k = tokens.indexOf(words.get(open)) + 1; k < tokens.size(); k++)
        {
            SqlToken t = tokens.get(k);
            depth += t.text.equals("(") ? 1 : t.text.equals(")") ? -1 : 0;
            if (depth < 0 || (depth == 0 && t.type == 1))
            {
                items.add(item.toString().trim());
                item.setLength(0);
                if (depth < 0)
                    return items;
            }
            else
            {
                item.append(t.text);
            }
        }
        return null;
    }
}
