package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.PayloadDescriptor;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Timing record for one probe payload. It holds four time buckets in microseconds, call tree and
 * thread manager ids, a timestamp, and an event count that starts at 1.
 */
public class BasePayloadInfo
implements PayloadInfo, Serializable, Cloneable {
    protected static final int OFFSET_DEFERRED = -10000;
    public static final int EXTERNAL_CALL_TREE_ID = Integer.MAX_VALUE;
    public static final int INVALID_CALL_TREE_ID = Integer.MAX_VALUE - 1;
    /**
     * Static scratch space shared by all instances. save lets ProbeHandler.getSnapshotId fill it,
     * then writes the returned number of bytes.
     */
    private static byte[] saveBuffer = new byte[8];
    /**
     * The DATA_* constants index the long[] read by copyData and calcDifference(long[]).
     * DATA_LENGTH is the array size they expect.
     */
    public static final int DATA_CALL_TREE_ID = 0;
    public static final int DATA_THREAD_MANAGER_ID = 1;
    public static final int DATA_RUNNABLE = 2;
    public static final int DATA_WAITING = 3;
    public static final int DATA_BLOCKED = 4;
    public static final int DATA_NETIO = 5;
    public static final int DATA_TIMESTAMP = 6;
    public static final int DATA_LENGTH = 7;
    protected int callTreeId;
    protected long threadManagerId;
    protected long runnableMicro;
    protected long waitingMicro;
    protected long blockedMicro;
    protected long netioMicro;
    protected long timeStampMicro;
    protected int count = 1;
    protected Object descriptor;

    public BasePayloadInfo() {
    }

    public BasePayloadInfo(Object descriptor) {
        this.descriptor = descriptor;
    }

    public BasePayloadInfo(InterceptorContext ctx, String payloadDescription) {
        this.setDescription(ctx, payloadDescription);
    }

    /**
     * t chooses which bucket receives runnableMicro through setTime. An unknown t throws.
     */
    protected BasePayloadInfo(Object descriptor, long runnableMicro, int t, int count) {
        this(descriptor);
        this.setTime(t, runnableMicro);
        this.count = count;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public void setThreadManagerId(long threadManagerId) {
        this.threadManagerId = threadManagerId;
    }

    public void setRunnableMicro(long runnableMicro) {
        this.runnableMicro = runnableMicro;
    }

    public void setWaitingMicro(long waitingMicro) {
        this.waitingMicro = waitingMicro;
    }

    public void setBlockedMicro(long blockedMicro) {
        this.blockedMicro = blockedMicro;
    }

    public void setTimeStampMicro(long timeStampMicro) {
        this.timeStampMicro = timeStampMicro;
    }

    public int getCallTreeId() {
        return this.callTreeId;
    }

    public long getThreadManagerId() {
        return this.threadManagerId;
    }

    public long getRunnableMicro() {
        return this.runnableMicro;
    }

    public long getWaitingMicro() {
        return this.waitingMicro;
    }

    public long getBlockedMicro() {
        return this.blockedMicro;
    }

    public long getNetioMicro() {
        return this.netioMicro;
    }

    public long getTimeStampMicro() {
        return this.timeStampMicro;
    }

    /**
     * Kinds: 1 runnable, 2 waiting, 3 blocked, 4 the sum of all four buckets, 5 net I/O, anything
     * else 0. With r=10, w=5, b=2, n=3, kind 4 gives 20.
     */
    public final long getTime(int t) {
        switch (t) {
            case 1: {
                return this.getRunnableMicro();
            }
            case 2: {
                return this.getWaitingMicro();
            }
            case 3: {
                return this.getBlockedMicro();
            }
            case 4: {
                return this.getRunnableMicro() + this.getWaitingMicro() + this.getBlockedMicro() + this.getNetioMicro();
            }
            case 5: {
                return this.getNetioMicro();
            }
        }
        return 0L;
    }

    /**
     * A kind-4 total cannot be split back into buckets, so it is stored as runnable time. Unknown
     * kinds throw IllegalArgumentException.
     */
    private void setTime(int t, long value) {
        switch (t) {
            case 1: {
                this.runnableMicro = value;
                break;
            }
            case 2: {
                this.waitingMicro = value;
                break;
            }
            case 3: {
                this.blockedMicro = value;
                break;
            }
            case 4: {
                this.runnableMicro = value;
                break;
            }
            case 5: {
                this.netioMicro = value;
                break;
            }
            default: {
                throw new IllegalArgumentException(String.valueOf(t));
            }
        }
    }

    public String toString() {
        return "type: " + this.getType() + ", descr: " + this.getDescription() + ", count: " + this.getCount() + ", ct: " + this.getCallTreeId() + ", tm: " + this.getThreadManagerId() + ", r: " + this.getRunnableMicro() + ", w: " + this.getWaitingMicro() + ", b: " + this.getBlockedMicro() + ", n: " + this.getNetioMicro() + ", ts: " + this.getTimeStampMicro();
    }

    /**
     * Only the four time buckets change; ids, count and timestamp are kept. Results can go
     * negative.
     */
    public void substractTime(BasePayloadInfo ppi) {
        this.runnableMicro -= ppi.runnableMicro;
        this.waitingMicro -= ppi.waitingMicro;
        this.blockedMicro -= ppi.blockedMicro;
        this.netioMicro -= ppi.netioMicro;
    }

    /**
     * Each bucket is truncated toward zero on its own: 10 + 3 * 0.5 = 11.5 becomes 11.
     */
    public void addTime(BasePayloadInfo ppi, double factor) {
        this.runnableMicro = (long)((double)this.runnableMicro + (double)ppi.runnableMicro * factor);
        this.waitingMicro = (long)((double)this.waitingMicro + (double)ppi.waitingMicro * factor);
        this.blockedMicro = (long)((double)this.blockedMicro + (double)ppi.blockedMicro * factor);
        this.netioMicro = (long)((double)this.netioMicro + (double)ppi.netioMicro * factor);
    }

    /**
     * Copies the times and the timestamp, but not the ids or count.
     */
    public final void initTime(BasePayloadInfo ppi) {
        this.runnableMicro = ppi.runnableMicro;
        this.waitingMicro = ppi.waitingMicro;
        this.blockedMicro = ppi.blockedMicro;
        this.netioMicro = ppi.netioMicro;
        this.timeStampMicro = ppi.timeStampMicro;
    }

    /**
     * Always subtracts the earlier sample from the later one. If start has the later timestamp,
     * this object holds the earlier values and the subtraction is reversed. Example: start at ts
     * 200 with r=50, this at ts 100 with r=30, gives r=20.
     */
    public final void calcDifference(BasePayloadInfo start, boolean useStartIds) {
        if (start.getTimeStampMicro() > this.getTimeStampMicro()) {
            this.runnableMicro = start.runnableMicro - this.runnableMicro;
            this.waitingMicro = start.waitingMicro - this.waitingMicro;
            this.blockedMicro = start.blockedMicro - this.blockedMicro;
            this.netioMicro = start.netioMicro - this.netioMicro;
        } else {
            this.runnableMicro -= start.runnableMicro;
            this.waitingMicro -= start.waitingMicro;
            this.blockedMicro -= start.blockedMicro;
            this.netioMicro -= start.netioMicro;
        }
        if (useStartIds) {
            this.callTreeId = start.callTreeId;
            this.threadManagerId = start.threadManagerId;
        }
    }

    public Collection<? extends BasePayloadInfo> getSecondaryPayloads() {
        return null;
    }

    public int getType() {
        return 0;
    }

    public final int getCount() {
        return this.count;
    }

    public PayloadDescriptor getZendeNoDescriptor() {
        if (this.descriptor instanceof PayloadDescriptor) {
            return (PayloadDescriptor)this.descriptor;
        }
        return null;
    }

    /**
     * Field order and widths here are the layout StoredPayloadInfo.read expects: short type, int
     * descriptor id, int count, then seven longs, with callTreeId widened to long. Change both
     * together.
     */
    public void write(DataOutput dos) throws IOException {
        dos.writeShort(this.getType());
        dos.writeInt(this.descriptor == null ? 0 : this.getZendeNoDescriptor().getId());
        dos.writeInt(this.count);
        dos.writeLong(this.callTreeId);
        dos.writeLong(this.threadManagerId);
        dos.writeLong(this.runnableMicro);
        dos.writeLong(this.waitingMicro);
        dos.writeLong(this.blockedMicro);
        dos.writeLong(this.netioMicro);
        dos.writeLong(this.timeStampMicro);
    }

    public void multiplyTime(double factor) {
        this.runnableMicro = (long)((double)this.runnableMicro * factor);
        this.waitingMicro = (long)((double)this.waitingMicro * factor);
        this.blockedMicro = (long)((double)this.blockedMicro * factor);
        this.netioMicro = (long)((double)this.netioMicro * factor);
    }

    /**
     * Times and counts add up, but the timestamp is replaced by the merged one. No locking;
     * mergeAsync is the locked variant.
     */
    public void merge(BasePayloadInfo ppi) {
        this.runnableMicro += ppi.runnableMicro;
        this.waitingMicro += ppi.waitingMicro;
        this.blockedMicro += ppi.blockedMicro;
        this.netioMicro += ppi.netioMicro;
        this.timeStampMicro = ppi.timeStampMicro;
        this.count += ppi.count;
    }

    /**
     * Locks on this object so concurrent merges into one target do not lose updates.
     */
    public void mergeAsync(BasePayloadInfo ppi) {
        synchronized (this) {
            this.runnableMicro += ppi.runnableMicro;
            this.waitingMicro += ppi.waitingMicro;
            this.blockedMicro += ppi.blockedMicro;
            this.netioMicro += ppi.netioMicro;
            this.timeStampMicro = ppi.timeStampMicro;
            this.count += ppi.count;
        }
    }

    /**
     * Identity is descriptor text, call tree id, thread manager id and type. Times and count are
     * excluded, so payloads with the same identity collapse into one map key and get merged.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BasePayloadInfo)) {
            return false;
        }
        BasePayloadInfo that = (BasePayloadInfo)o;
        return this.isDescriptionEqual(that) && this.callTreeId == that.callTreeId && this.threadManagerId == that.threadManagerId && this.getType() == that.getType();
    }

    /**
     * Descriptors are compared by their toString text, not by reference. A null descriptor and a
     * null text each match only their own kind.
     */
    protected boolean isDescriptionEqual(BasePayloadInfo that) {
        if (this.descriptor == null) {
            return that.descriptor == null;
        }
        if (this.descriptor.toString() == null) {
            return that.descriptor != null && that.descriptor.toString() == null;
        }
        return !(that.descriptor == null || that.descriptor.toString() == null || !this.descriptor.toString().equals(that.descriptor.toString()));
    }

    /**
     * Uses exactly the fields that equals compares. The long thread manager id is folded as high
     * word XOR low word.
     */
    public int hashCode() {
        int result = this.descriptor != null && this.descriptor.toString() != null ? this.descriptor.toString().hashCode() : 0;
        result = 29 * result + this.callTreeId;
        result = 29 * result + (int)(this.threadManagerId ^ this.threadManagerId >>> 32);
        result = 29 * result + this.getType();
        return result;
    }

    public String getDescription() {
        return this.descriptor == null ? "" : this.descriptor.toString();
    }

    public final void setDescription(InterceptorContext ctx, String descr) {
        this.descriptor = ((com.zendeno.agent.probe.context.ProbeContext2)ctx).getJavaCollector().getDescriptor(descr);
    }

    public Object getMemento() {
        return null;
    }

    public void setMemento(Object s) {
    }

    public PayloadInfo calculateTime(InterceptorContext ctx) {
        ((com.zendeno.agent.probe.context.ProbeContext2)ctx).getJavaCollector().calculateTime(this);
        return this;
    }

    public PayloadInfo discardTime() {
        this.runnableMicro = 0L;
        this.waitingMicro = 0L;
        this.blockedMicro = 0L;
        this.netioMicro = 0L;
        return this;
    }

    public Object getDescriptor() {
        return this.descriptor;
    }

    /**
     * Record layout: the write() fields, one length byte, the snapshot id bytes, and, when
     * saveSecondaries is set, each secondary prefixed by true with a final false as terminator.
     * DataOutput.write(int) keeps only the low byte of length.
     */
    public final void save(DataOutput dos, boolean saveSecondaries) throws IOException {
        this.write(dos);
        int length = ProbeHandler.getSnapshotId(saveBuffer, this.threadManagerId);
        dos.write(length);
        dos.write(saveBuffer, 0, length);
        if (saveSecondaries) {
            Collection<? extends BasePayloadInfo> secondaries = this.getSecondaryPayloads();
            if (secondaries != null) {
                for (BasePayloadInfo ppi : secondaries) {
                    dos.writeBoolean(true);
                    ppi.write(dos);
                }
            }
            dos.writeBoolean(false);
        }
    }

    /**
     * Makes the timestamp relative to VM start, clamped at 0.
     */
    public void substractVmStartTime(long vmStartTime) {
        this.timeStampMicro -= vmStartTime;
        if (this.timeStampMicro < 0L) {
            this.timeStampMicro = 0L;
        }
    }

    /**
     * Marks deferral by negating a positive call tree id. Repeated calls do nothing further, and
     * an id of 0 stays 0.
     */
    public void setDeferred() {
        if (this.getCallTreeId() > 0) {
            this.setCallTreeId(-this.getCallTreeId());
        }
    }

    public boolean isDeferred() {
        return false;
    }

    /**
     * Zeroes times and count; the ids, descriptor and timestamp are kept.
     */
    public void clear() {
        this.discardTime();
        this.count = 0;
    }

    /**
     * Shallow copy, so the descriptor is shared. Since the class implements Cloneable, the catch
     * branch is not reached.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Keyed by descriptor text, so a later descriptor with the same text replaces an earlier one.
     * Null text is skipped.
     */
    public void addAllDescriptors(Map<String, PayloadDescriptor> result) {
        if (this.descriptor instanceof PayloadDescriptor) {
            String key = this.descriptor.toString();
            if (key != null) {
                result.put(key, (PayloadDescriptor)this.descriptor);
            }
        }
    }

    public boolean isInvalid() {
        return this.callTreeId == INVALID_CALL_TREE_ID;
    }

    /**
     * data must have at least DATA_LENGTH entries, laid out as the DATA_* indexes. The call tree
     * id is narrowed to int.
     */
    public void copyData(long[] data) {
        this.callTreeId = (int)data[DATA_CALL_TREE_ID];
        this.threadManagerId = data[DATA_THREAD_MANAGER_ID];
        this.runnableMicro = data[DATA_RUNNABLE];
        this.waitingMicro = data[DATA_WAITING];
        this.blockedMicro = data[DATA_BLOCKED];
        this.netioMicro = data[DATA_NETIO];
        this.timeStampMicro = data[DATA_TIMESTAMP];
    }

    public void initTimestamp(BasePayloadInfo prev) {
        this.timeStampMicro = prev.timeStampMicro;
    }

    /**
     * Array form of calcDifference. The call tree id comes from startData only when this one is 0,
     * and the thread manager id is never replaced.
     */
    public void calcDifference(long[] startData) {
        if (this.callTreeId == 0) {
            this.callTreeId = (int)startData[DATA_CALL_TREE_ID];
        }
        if (startData[DATA_TIMESTAMP] > this.getTimeStampMicro()) {
            this.runnableMicro = startData[DATA_RUNNABLE] - this.runnableMicro;
            this.waitingMicro = startData[DATA_WAITING] - this.waitingMicro;
            this.blockedMicro = startData[DATA_BLOCKED] - this.blockedMicro;
            this.netioMicro = startData[DATA_NETIO] - this.netioMicro;
        } else {
            this.runnableMicro -= startData[DATA_RUNNABLE];
            this.waitingMicro -= startData[DATA_WAITING];
            this.blockedMicro -= startData[DATA_BLOCKED];
            this.netioMicro -= startData[DATA_NETIO];
        }
    }
}
