/*
 * Splits SQL into tokens for a caller that first calls init and then calls next in a loop until it
 * gets type 6. The only state is pos, which each call moves past the token it returns. Comments,
 * quoted runs and literals come out as whole tokens, so a '?', ',' or ';' inside them never shows
 * up as a token of its own. Type 6 with empty text keeps coming back on every call after the end.
 */
package com.obvivio.jdbc.sqlserverbase;

/**
 * Splits SQL text into SqlTokens whose texts, joined, give the input back unchanged.
 */
public class SqlTokenizer
{
    private String sql;
    private char stringQuote;
    private char identifierQuote;
    private int pos;

    public void init(String sql, char stringQuote, char identifierQuote)
    {
        this.sql = sql;
        this.stringQuote = stringQuote;
        this.identifierQuote = identifierQuote;
        this.pos = 0;
    }

    public SqlToken next()
    {
        SqlToken t = new SqlToken();
        int start = pos;
        int n = sql.length();
        if (pos >= n)
        {
            t.type = 6;
            t.text = "";
            return t;
        }
        char c = sql.charAt(pos++);
        if (Character.isWhitespace(c))
        {
            while (pos < n && Character.isWhitespace(sql.charAt(pos)))
                pos++;
            t.type = 17;
        }
        else if (c == '-' && pos < n && sql.charAt(pos) == '-')
        {
            // The comment stops before the '\n', so the newline is the start of the next
            // whitespace token.
            while (pos < n && sql.charAt(pos) != '\n')
                pos++;
            t.type = 2;
        }
        else if (c == '/' && pos < n && sql.charAt(pos) == '*')
        {
            int end = sql.indexOf("*/", pos + 1);
            pos = end < 0 ? n : end + 2;
            t.type = 2;
        }
        else if (c == stringQuote || c == identifierQuote || c == '[')
        {
            // A quote that is never closed makes the token run to the end of the input. Example
            // with ' as the quote: the input 'it''s' x gives the single token 'it''s'.
            char close = c == '[' ? ']' : c;
            // A doubled closing character stands for itself inside the quotes.
            while (pos < n)
            {
                if (sql.charAt(pos++) == close)
                {
                    if (pos < n && sql.charAt(pos) == close)
                        pos++;
                    else
                        break;
                }
            }
            // If stringQuote and identifierQuote are the same character, the token counts as a
            // string literal.
            t.type = c == stringQuote ? 14 : 4;
        }
        else if (Character.isDigit(c))
        {
            // This branch runs before the word branch, so a token that starts with a digit is
            // never a word. "1.5e3" is one token, while "1e-3" stops at '-'.
            while (pos < n && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
                pos++;
            t.type = 16;
        }
        else if (isWordChar(c))
        {
            while (pos < n && isWordChar(sql.charAt(pos)))
                pos++;
            t.type = 9;
        }
        else
        {
            t.type = c == ',' ? 1 : c == '.' ? 5 : c == '=' ? 7 : c == '?' ? 8 : c == ';' ? 15 : 3;
        }
        t.text = sql.substring(start, pos);
        return t;
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }
}
