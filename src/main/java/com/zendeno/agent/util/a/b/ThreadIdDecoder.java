package com.zendeno.agent.util.a.b;

/**
 * Turns the snapshot id of a thread back into its thread manager id.
 */
public class ThreadIdDecoder {
    public long toThreadManagerId(byte[] snapshotId) {
        long id = 0;
        for (byte b : snapshotId) {
            id = id << 8 | b & 0xff;
        }
        return id;
    }
}
