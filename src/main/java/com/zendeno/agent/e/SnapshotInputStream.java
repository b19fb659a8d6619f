package com.zendeno.agent.e;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A snapshot stream, which can also read a snapshot id of a given length.
 */
public class SnapshotInputStream extends DataInputStream {
    public SnapshotInputStream(InputStream in) {
        super(in);
    }

    public byte[] readSnapshotId(byte length) throws IOException {
        byte[] snapshotId = new byte[length];
        readFully(snapshotId);
        return snapshotId;
    }
}
