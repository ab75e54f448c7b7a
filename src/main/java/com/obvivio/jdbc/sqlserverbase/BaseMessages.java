package com.obvivio.jdbc.sqlserverbase;

import com.obvivio.jdbc.sqlserver.SQLServerLocalMessages;

import java.text.MessageFormat;

/**
 * Gives the text of a numbered message with its arguments in place.
 */
public class BaseMessages
{
    private static final BaseLocalMessages localMessages = new SQLServerLocalMessages();

    public BaseMessages()
    {
    }

    /**
     * @param number the message number
     * @param args the arguments for the {0}-style places, or null
     * @param withNumber not used: the text is given without its number
     */
    public String getMessage(int number, String[] args, boolean withNumber)
    {
        String pattern = localMessages.getText(number);
        if (pattern == null)
        {
            StringBuilder sb = new StringBuilder("Message ").append(number);
            if (args != null)
            {
                sb.append(": ").append(String.join(", ", args));
            }
            return sb.toString();
        }
        // MessageFormat drops single quotes unless doubled; the texts use none for quoting.
        return MessageFormat.format(pattern.replace("'", "''"), (Object[]) args);
    }
}
