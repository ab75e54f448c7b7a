package com.obvivio.sqlserverutil;

import java.io.InputStream;

public interface StreamConverter
{
    /**
     * Returns a stream of the UTF-16LE bytes of the text in the first length bytes of in.
     */
    InputStream convert(InputStream in, int length);
}
