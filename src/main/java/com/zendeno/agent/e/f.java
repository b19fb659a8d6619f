package com.zendeno.agent.e;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A snapshot stream, which can also read a snapshot id of a given length.
 */
public class f extends DataInputStream {
    public f(InputStream in) {
        super(in);
    }

    public byte[] a(byte length) throws IOException {
        byte[] snapshotId = new byte[length];
        readFully(snapshotId);
        return snapshotId;
    }
}
