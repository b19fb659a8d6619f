/*
 * Empty package-private class with no members or behavior.
 */
package com.zendeno.agent.probe.interceptor;

class InterceptorStub {
}
