package com.zendeno.agent.probe.builtin.persistence;

/**
 * A further persistence interceptor that reports into the shared JpaProbe.
 */
public class PersistenceSessionInterceptor extends JpaProbeComponent {
    public PersistenceSessionInterceptor(JpaProbe jpaProbe) {
        super(jpaProbe);
    }
}
