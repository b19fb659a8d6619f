/*
 * ThreadLocal whose initialValue gives each thread its own new ThreadState the first time
 * RemoteCallInterceptor reads it.
 */
package com.zendeno.agent.probe.interceptor;

class ThreadStateLocal extends ThreadLocal
{
  final RemoteCallInterceptor owner;

  ThreadStateLocal(RemoteCallInterceptor paramRemoteCallInterceptor)
  {
    this.owner = paramRemoteCallInterceptor;
  }

  protected ThreadState createThreadState()
  {
    return new ThreadState();
  }

  protected Object initialValue() {
    return createThreadState();
  }
}
