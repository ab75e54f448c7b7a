package com.obvivio.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The texts of the numbered messages, read from the messages.properties resource beside this class.
 */
public class BaseLocalMessages
{
    private final Properties texts = new Properties();

    public BaseLocalMessages()
    {
        try (InputStream in = BaseLocalMessages.class.getResourceAsStream("messages.properties"))
        {
            if (in != null)
            {
                texts.load(in);
            }
        }
        catch (IOException e)
        {
            // Without the resource every message gives its number and arguments.
        }
    }

    /**
     * Returns the text pattern of the message, or null where the message has none.
     */
    public String getText(int number)
    {
        return texts.getProperty(Integer.toString(number));
    }
}
