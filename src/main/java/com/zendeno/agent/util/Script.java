package com.zendeno.agent.util;

/**
 * A user script compiled to a class: it is evaluated with the parameters its caller hands it.
 */
public interface Script {
    Object evaluate(Object[] params) throws Exception;
}
