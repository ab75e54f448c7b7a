package com.obvivio.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A value that can also take a binary stream, with the tables the values share.
 */
public interface ColumnValue extends DataValue
{
    /** 10^scale: time units per second at scales 0 to 7. */
    int[] timeDivisors = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

    /** 10^(9-scale): nanoseconds per time unit at scales 0 to 7. */
    int[] timeMultipliers = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100 };

    /** For r in 0..99, the ones digit of r. */
    char[] onesDigits = digits(false);

    /** For r in 0..99, the tens digit of r. */
    char[] tensDigits = digits(true);

    void setValue(InputStream value) throws SQLException;

    private static char[] digits(boolean tens)
    {
        char[] digits = new char[100];
        for (int i = 0; i < 100; i++)
        {
            digits[i] = (char) ('0' + (tens ? i / 10 : i % 10));
        }
        return digits;
    }
}
