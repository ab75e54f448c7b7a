package com.obvivio.sqlserverutil;

import java.util.ArrayList;

/**
 * The parameters of a command, in order.
 */
public class ParameterList extends ArrayList<Object>
{
}
