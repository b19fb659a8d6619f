package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * Intercepts the provider-neutral JPA entity manager (any provider's implementation) and reports
 * into the shared JpaProbe: where the application persists or removes an entity is the origin of
 * the entity operation that the provider runs later, at flush.
 */
public class PersistenceSessionInterceptor extends JpaProbeComponent {
    public PersistenceSessionInterceptor(JpaProbe jpaProbe) {
        super(jpaProbe);
    }

    @Override
    public void interceptionEnter(InterceptorContext context, Object target, Class origin, String className,
                                  String methodName, String methodDesc, Object[] parameters) {
        if (context.isRecording()) {
            rememberOrigin((ProbeContext2) context, parameters[0]);
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethod("javax/persistence/EntityManager", "persist", "(Ljava/lang/Object;)V"),
            new InterceptionMethod("javax/persistence/EntityManager", "remove", "(Ljava/lang/Object;)V")
        };
    }
}
