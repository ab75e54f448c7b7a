package com.obvivio.sqlserverutil;

/**
 * A monitor to synchronize on.
 */
public class LockObject
{
}
