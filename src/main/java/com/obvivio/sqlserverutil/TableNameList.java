package com.obvivio.sqlserverutil;

import java.util.ArrayList;

/**
 * The table names of a result, in the order the server sends them.
 */
public class TableNameList extends ArrayList<Object>
{
}
