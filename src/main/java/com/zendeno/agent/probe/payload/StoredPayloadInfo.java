package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.DescriptorStorage;
import com.zendeno.agent.util.a.b.ThreadIdDecoder;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;

/**
 * Payload read back from a stored stream. Deferral is encoded by shifting the stored type by
 * -10000.
 */
public class StoredPayloadInfo
extends BasePayloadInfo {
    protected int type;

    public StoredPayloadInfo() {
    }

    protected StoredPayloadInfo(int type, Object descriptor) {
        this(type, descriptor, 0L, 1, 0);
    }

    protected StoredPayloadInfo(int type, Object descriptor, long runnableMicro, int timeKind, int count) {
        super(descriptor, runnableMicro, timeKind, count);
        this.type = type;
    }

    /**
     * Reads fields in the order BasePayloadInfo.write writes them. From format 30 on, the
     * descriptor is looked up by int id; before that, by UTF string.
     */
    public void read(DataInput dis, DescriptorStorage descriptorStorage, int formatVersion) throws IOException {
        this.type = dis.readShort();
        if (formatVersion >= 30) {
            this.descriptor = descriptorStorage.get(dis.readInt());
        } else {
            this.descriptor = descriptorStorage.get(dis.readUTF());
        }
        this.count = dis.readInt();
        this.callTreeId = (int)dis.readLong();
        this.threadManagerId = dis.readLong();
        this.runnableMicro = dis.readLong();
        this.waitingMicro = dis.readLong();
        this.blockedMicro = dis.readLong();
        this.netioMicro = dis.readLong();
        this.timeStampMicro = dis.readLong();
    }

    @Override
    public Collection<? extends BasePayloadInfo> getSecondaryPayloads() {
        return null;
    }

    public void add(StoredPayloadInfo other) {
        this.addTime(other, 1.0);
        this.count += other.getCount();
    }

    public void subtract(StoredPayloadInfo other) {
        this.substractTime(other);
        this.count -= other.getCount();
    }

    /**
     * The thread manager id read here replaces the one that read() just set.
     */
    public void readWithIds(com.zendeno.agent.e.SnapshotInputStream dis, ThreadIdDecoder idStorage, DescriptorStorage descriptorStorage, int formatVersion) throws IOException {
        this.read(dis, descriptorStorage, formatVersion);
        this.setThreadManagerId(idStorage.toThreadManagerId(dis.readSnapshotId(dis.readByte())));
    }

    /**
     * Undoes the deferral shift, so a stored -10005 reports -5.
     */
    @Override
    public int getType() {
        if (this.isDeferred()) {
            return this.type - OFFSET_DEFERRED;
        }
        return this.type;
    }

    /**
     * Only negative types above -10000 are shifted, so a second call has no effect: -5 becomes
     * -10005. Non-negative types never become deferred.
     */
    @Override
    public void setDeferred() {
        if (this.type < 0 && this.type > OFFSET_DEFERRED) {
            this.type += OFFSET_DEFERRED;
        }
    }

    @Override
    public boolean isDeferred() {
        // Exactly -10000 does not count as deferred.
        return this.type < OFFSET_DEFERRED;
    }

    @Override
    public boolean equals(Object that) {
        // A deferred payload and a non-deferred one are unequal even though getType reports the
        // same value for both.
        return super.equals(that) && ((StoredPayloadInfo)that).isDeferred() == this.isDeferred();
    }

    /**
     * Keeps only the unshifted type and the descriptor. Times and ids are zero, count is 0, and
     * deferral is dropped.
     */
    public StoredPayloadInfo copy() {
        return new StoredPayloadInfo(this.getType(), this.getDescriptor());
    }
}
