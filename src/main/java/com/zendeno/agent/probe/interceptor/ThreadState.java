/*
 * Mutable per-thread record for RemoteCallInterceptor; each take method returns the stored value
 * and resets it to null or 0 in one step, so a second take finds nothing to exit.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.ProbeHandler;

class ThreadState {
  public ProbeHandler.CallSite callSite;
  public long interceptionHandle;
  boolean suppressed;

  public ProbeHandler.CallSite takeCallSite()
  {
    ProbeHandler.CallSite callSite = this.callSite;
    this.callSite = null;
    return callSite;
  }

  public long takeInterceptionHandle() {
    long interceptionHandle = this.interceptionHandle;
    this.interceptionHandle = 0L;
    return interceptionHandle;
  }
}
