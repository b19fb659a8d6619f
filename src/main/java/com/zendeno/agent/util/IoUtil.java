/*
 * Byte helpers: one decodes bytes as UTF-8 text, and one copies an input stream to a DataOutput in
 * 8192-byte chunks until end of stream.
 */
package com.zendeno.agent.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IoUtil {
    public static String toUtf8String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Copies the rest of the stream.
     */
    public static void copy(InputStream in, DataOutput out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream; a count of 0 writes nothing and loops.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
