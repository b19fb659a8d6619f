package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.builtin.persistence.JpaProbe;

/**
 * The JDBC probe (id -1): statements executed through JDBC drivers. It is created with the
 * persistence probe, whose operations the statements run in.
 */
public class SqlStatementProbe extends AbstractCallProbe {
    private final JpaProbe jpaProbe;

    public SqlStatementProbe(JpaProbe jpaProbe) {
        this.jpaProbe = jpaProbe;
    }
}
