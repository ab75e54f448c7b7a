package com.obvivio.jdbc.sqlserverbase;

/**
 * The bulk copy a statement runs its batches through.
 */
public interface BulkState
{
}
