package com.zendeno.agent.probe.j;

/**
 * Base class for the generated callee classes. Equality, hash code and string form all follow the
 * delegate alone, so a wrapper stands in for the object it wraps.
 */
public class Wrapper {
    protected final Object delegate;
    private final Object payload;
    private final Object data;
    private final int type;

    public Wrapper(Object delegate, Object payload, Object data, int type) {
        this.delegate = delegate;
        this.payload = payload;
        this.data = data;
        this.type = type;
    }

    public Object __ejt_getPayload() {
        return payload;
    }

    public Object __ejt_getDelegate() {
        return delegate;
    }

    public Object __ejt_getData() {
        return data;
    }

    public int __ejt_getType() {
        return type;
    }

    /**
     * Only the delegate is compared; payload, data and type are ignored. A non-Wrapper argument is
     * compared directly against the delegate.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Wrapper)) {
            if (this.delegate != null)
                return this.delegate.equals(other);
            return false;
        }
        Wrapper o = (Wrapper)other;
        if (delegate != null ? !delegate.equals(o.delegate) : o.delegate != null) return false;

        return true;
    }

    /**
     * Matches equals, so wrappers over equal delegates hash alike. A null delegate hashes to 0.
     */
    public int hashCode() {
        return delegate != null ? delegate.hashCode() : 0;
    }

    public String toString(){
        return delegate != null ? delegate.toString() : super.toString();
    }

}
