package com.obvivio.jdbc.sqlserverbase;

/**
 * One lexical token. Types: 1 comma, 2 comment, 3 other punctuation, 4 quoted or bracketed
 * identifier, 5 dot, 6 end of input, 7 equals, 8 parameter marker, 9 word, 14 string literal,
 * 15 semicolon, 16 number, 17 white space.
 */
public class SqlToken
{
    public int type;
    public String text;
}
