package com.zendeno.agent.probe.wrapper;

/**
 * What a patch hook wraps: a java.util.function.Supplier or Consumer.
 */
public enum WrapperType {
    SUPPLIER,
    CONSUMER
}
