package com.obvivio.sqlserverutil;

/**
 * One side of an integrated login (NTLM or Kerberos): it answers each server token with the next.
 */
public interface Authenticator
{
    /**
     * Returns the next token for the server's token, or the first one for null.
     */
    byte[] generateToken(byte[] input) throws DataException;

    /**
     * Releases the security context.
     */
    void dispose();
}
