/*
 * Maps a connection's code page names to CharsetHandler objects, building each on first request
 * and keeping at most capacity of them in an access-ordered map that drops the least recently
 * used. A handler is made from a charset found first through the optional provider, then by
 * turning server code page names into JDK charset names. reset empties the cache.
 */
package com.obvivio.sqlserverutil;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CharsetHandlers of a connection by code page name ("UCS2", "1252", "VMMS932", or a Java
 * charset name), keeping the capacity most recently used.
 */
public class CharsetHandlerCache
{
    private final Map<String, CharsetHandler> handlers;
    private final CharsetProvider provider;

    /**
     * @param provider looked in first for a charset, or null
     */
    public CharsetHandlerCache(final int capacity, CharsetProvider provider)
    {
        this.provider = provider;
        // The true flag orders entries by access, so get moves an entry to the end. With capacity
        // 2, getting A, B, A and then C evicts B.
        handlers = new LinkedHashMap<String, CharsetHandler>(16, 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry<String, CharsetHandler> eldest)
            {
                // Checked after each put; with capacity 0 every new handler is evicted at once and
                // rebuilt on the next call.
                return size() > capacity;
            }
        };
    }

    public CharsetHandler getHandler(String name) throws DataException
    {
        CharsetHandler handler = handlers.get(name);
        if (handler == null)
        {
            // "UCS2" never reaches lookup; it always gets the fixed-width UTF-16LE handler.
            handler = name.equals("UCS2") ? new Ucs2CharsetHandler() : new CharsetHandler(lookup(name));
            handlers.put(name, handler);
        }
        return handler;
    }

    public void reset()
    {
        handlers.clear();
    }

    private Charset lookup(String name) throws DataException
    {
        // A provider charset wins even for names the switch below would rename.
        Charset charset = provider == null ? null : provider.charsetForName(name);
        if (charset != null)
        {
            return charset;
        }
        String javaName;
        switch (name)
        {
        case "437":
        case "850":
            javaName = "IBM" + name;
            break;
        case "874":
        case "949":
            javaName = "x-windows-" + name;
            break;
        case "VMMS932":
            javaName = "windows-31j";
            break;
        case "VM_MS936":
            javaName = "GBK";
            break;
        case "VM_MS950":
            javaName = "x-windows-950";
            break;
        default:
            // For example "1252" becomes "windows-1252"; names matching no rule, such as Java
            // charset names, pass unchanged.
            javaName = name.startsWith("125") ? "windows-" + name : name;
            break;
        }
        try
        {
            return Charset.forName(javaName);
        }
        catch (IllegalArgumentException e)
        {
            // Covers illegal and unsupported names, both subclasses of IllegalArgumentException;
            // the error carries the name the caller gave, not javaName.
            throw new DataException(1070, name);
        }
    }
}
