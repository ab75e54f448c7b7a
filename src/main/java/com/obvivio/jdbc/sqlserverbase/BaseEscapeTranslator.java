/*
 * Translates the JDBC escape clauses in SQL text, working from the innermost out. translate
 * tokenizes the text, gathers the tokens between each { and its matching }, translates that inner
 * text recursively and hands the result to escape. escape names the escape kind by its leading
 * keyword and lets translateEscapeType choose to unwrap it, keep it or build it through one of the
 * three abstract hooks. Subclasses supply that choice and the hooks.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the JDBC escapes of a SQL text. translateEscapeType says what becomes of each escape:
 * 0 keeps the text after the keyword ({oj ...}), 1 keeps the text with its keyword
 * ({escape ...}), 2 asks the build hooks ({call}, {fn}, {d}, {t}, {ts}); a build hook returning
 * null keeps the escape as written.
 */
public abstract class BaseEscapeTranslator
{
    /** Warning codes raised while translating. */
    protected final List<Integer> warnings = new ArrayList<>();

    public abstract int translateEscapeType(int escapeType);

    public abstract String buildProcedureCall(ProcedureEscape escape);

    public abstract String buildConvertFunction(FunctionEscape escape);

    public abstract String buildDateTimeLiteral(DateTimeEscape escape);

    public List<Integer> getWarnings()
    {
        return warnings;
    }

    public String translate(String sql)
    {
        // Text without any { has no escapes, so it is returned as it is and never tokenized.
        if (sql.indexOf('{') < 0)
            return sql;
        List<SqlToken> tokens = tokenize(sql);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++)
        {
            SqlToken t = tokens.get(i);
            // Only a token whose whole text is { opens an escape; every other token is copied
            // through.
            if (!t.text.equals("{"))
            {
                out.append(t.text);
                continue;
            }
            int depth = 0;
            int j = i;
            StringBuilder inner = new StringBuilder();
            for (; j < tokens.size(); j++)
            {
                String s = tokens.get(j).text;
                // depth counts braces, so nested escapes stay in one piece. In {fn abs({fn
                // floor(x)})} the escape ends only when depth returns to 0, and the outer braces
                // themselves are left out of inner.
                depth += s.equals("{") ? 1 : s.equals("}") ? -1 : 0;
                if (depth == 0)
                    break;
                if (j > i)
                    inner.append(s);
            }
            // The recursive translate turns inner escapes into SQL before the outer one is parsed,
            // so abs sees floor already built. With no closing brace, j runs past the last token
            // and the rest of the text is taken as inner.
            out.append(escape(translate(inner.toString())));
            i = j;
        }
        return out.toString();
    }

    private String escape(String inner)
    {
        String text = inner.trim();
        int type;
        String rest;
        if (text.startsWith("?"))
        {
            rest = text.substring(1).trim();
            if (!rest.startsWith("="))
                return "{" + inner + "}";
            rest = rest.substring(1).trim();
            if (!rest.regionMatches(true, 0, "call", 0, 4))
                return "{" + inner + "}";
            type = 8210;
            rest = rest.substring(4).trim();
        }
        else
        {
            int end = 0;
            // The keyword is the run of leading letters, lowercased, so {TS ...} and {ts ...}
            // match alike. An unknown keyword keeps the escape unchanged.
            while (end < text.length() && Character.isLetter(text.charAt(end)))
                end++;
            String word = text.substring(0, end).toLowerCase();
            rest = text.substring(end).trim();
            switch (word)
            {
            case "call":
                type = 8209;
                break;
            case "t":
                type = 8193;
                break;
            case "d":
                type = 8194;
                break;
            case "ts":
                type = 8196;
                break;
            case "fn":
                type = 8200;
                break;
            case "oj":
                type = 8208;
                break;
            case "escape":
                type = 8212;
                break;
            default:
                return "{" + inner + "}";
            }
        }
        // Mode 1 returns the trimmed text with only the braces dropped. Any mode other than 0 or 1
        // goes to a build hook.
        int mode = translateEscapeType(type);
        if (mode == 0)
            return rest;
        if (mode == 1)
            return text;
        String built;
        int paren = rest.indexOf('(');
        if (type == 8209 || type == 8210)
        {
            String name = paren < 0 ? rest : rest.substring(0, paren).trim();
            // name is the text before the first (, and args is what lies between it and the last
            // ); call p(1, 2) gives p and 1, 2.
            String args = paren < 0 ? "" : rest.substring(paren + 1, rest.lastIndexOf(')'));
            built = buildProcedureCall(new ProcedureEscape(type, name, args));
        }
        else if (type == 8200)
        {
            // An fn escape with no ( is kept as written. Otherwise the text from ( on is parsed,
            // and its list(0) gives the arguments.
            built = paren < 0 ? null : buildConvertFunction(new FunctionEscape(rest.substring(0, paren).trim(), new ParsedStatement(rest.substring(paren)).list(0)));
        }
        else
        {
            // The first and last characters of rest are dropped, so t '10:15:00' passes 10:15:00
            // to the hook.
            built = buildDateTimeLiteral(new DateTimeEscape(type, rest.substring(1, rest.length() - 1)));
        }
        return built != null ? built : "{" + inner + "}";
    }

    static List<SqlToken> tokenize(String sql)
    {
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.init(sql, '\'', '"');
        List<SqlToken> tokens = new ArrayList<>();
        // Collects tokens until the tokenizer returns one of type 6, which is not kept. The quote
        // characters given are ' and ".
        for (SqlToken t = tokenizer.next(); t.type != 6; t = tokenizer.next())
            tokens.add(t);
        return tokens;
    }
}
