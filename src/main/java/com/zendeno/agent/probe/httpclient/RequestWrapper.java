/*
 * Declares one operation wrapping a record with an id and method.
 */
package com.zendeno.agent.probe.httpclient;

public interface RequestWrapper {
    Object wrap(Object record, String id, String method);
}
