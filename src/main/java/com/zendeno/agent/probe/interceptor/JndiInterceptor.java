/*
 * Declares three naming-lookup methods to intercept, and records in the shared ClassTypeRegistry
 * which interface the class of a looked-up object stands for. recordInterface handles a Proxy
 * whose invocation handler descends from EJBInvocationHandler, reading the proxy's interfaces.
 * recordInterfaces handles objects implementing weblogic.ejb.spi.BusinessObject by taking another
 * of their interfaces. recordTarget takes the name from a class passed in. When a name is found,
 * the class is marked 13 and is registered only if markType returns true. The first two methods
 * skip classes the registry already has and mark 0 when no name is found.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.ClassTypeRegistry;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Proxy;

public class JndiInterceptor extends InterceptorProbe {

    public JndiInterceptor() {
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Each entry gives a class name, method name, JVM descriptor and the value 5120; only the
        // first also requests argument index 0.
        return new InterceptionMethod[]{
                new InterceptionMethodBuilder("org.jboss.ejb.client.naming.ejb.EjbNamingContext",
                        "doCreateProxy",
                        "(Ljava/lang/Class;Lorg/jboss/ejb/client/naming/ejb/EjbJndiIdentifier;)Ljava/lang/Object;",
                        5120).withName("jbEjbProxy").withArgumentIndices(new int[]{0}),
                new InterceptionMethodBuilder("org.jboss.naming.remote.protocol.v1.RemoteNamingStoreV1",
                        "lookup",
                        "(Ljavax/naming/Name;)Ljava/lang/Object;",
                        5120).withName("jbNaming"),
                new InterceptionMethodBuilder("weblogic.jndi.internal.WLContextImpl",
                        "lookup",
                        "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;",
                        5120).withName("wlNaming")
        };
    }

    public void recordInterface(Object o, Class clazz, Object arg) {
        if (o != null) {
            ClassTypeRegistry e = ClassTypeRegistry.getInstance();
            // The reflective search below runs only for classes without a registry entry.
            if (e.getType(o.getClass()) == null) {
                String interfaceName = findInterfaceName(o);

                if (interfaceName == null) {
                    // No interface name: the class is marked 0 and no registerType call is made.
                    e.markType(o.getClass(), 0);
                } else {
                    // registerType runs only when markType returns true.
                    if (e.markType(o.getClass(), 13)) {
                        e.registerType(o.getClass(), o.getClass().getName(), interfaceName, 13);
                    }
                }
            }
        }
    }

    // Prefers the first interface outside of org.jboss, otherwise the first one
    private String findInterfaceName(Object o) {
        String interfaceName = null;
        // Any Throwable from reflection or the proxy check is swallowed, and the method returns
        // null, so the caller marks the class 0.
        try {
            if (isEjbProxy(o)) {
                Class[] interfaces = o.getClass().getInterfaces();

                // For example, interfaces [org.jboss.X, app.Orders] yield app.Orders, and
                // [org.jboss.X, org.jboss.Y] fall back to org.jboss.X. With zero interfaces,
                // interfaces[0] throws and the catch returns null.
                if (interfaces.length != 1) {
                    for (Class cls : interfaces) {
                        if (!cls.getName().startsWith("org.jboss")) {
                            interfaceName = cls.getName();
                            break;
                        }
                    }
                    if (interfaceName == null) {
                        interfaceName = interfaces[0].getName();
                    }
                } else {
                    interfaceName = interfaces[0].getName();
                }
            }
        } catch (Throwable t) {
        }

        return interfaceName;
    }

    private boolean isEjbProxy(Object o) {
        // getInvocationHandler is called only on Proxy instances. The superclass walk also accepts
        // subclasses of EJBInvocationHandler, matched by name without a compile-time reference to
        // it.
        if (o instanceof Proxy) {
            Class cls = Proxy.getInvocationHandler(o).getClass();
            while (cls != null) {
                if (cls.getName().equals("org.jboss.ejb.client.EJBInvocationHandler")) {
                    return true;
                }
                cls = cls.getSuperclass();
            }
        }
        return false;
    }

    /**
     * Unlike the other two methods, there is no getType check and no 0 mark; a null targetClass
     * records nothing.
     */
    public void recordTarget(Object o, Class clazz, Object arg, Class targetClass) {
        if (o == null) {
            return;
        }

        if (targetClass != null) {
            ClassTypeRegistry e = ClassTypeRegistry.getInstance();
            if (e.markType(o.getClass(), 13)) {
                e.registerType(o.getClass(), o.getClass().getName(), targetClass.getName(), 13);
            }
        }
    }

    public void recordInterfaces(Object o, Class clazz, Object arg) {
        if (o != null) {
            ClassTypeRegistry e = ClassTypeRegistry.getInstance();
            if (e.getType(o.getClass()) == null) {
                String str = null;

                Class[] interfaces = o.getClass().getInterfaces();
                // The BusinessObject interface is never itself used as the name; its index only
                // tells pickInterfaceName which entry to skip.
                int i = indexOfBusinessObject(interfaces);
                if (i > -1) {
                    str = pickInterfaceName(interfaces, i);
                }

                if (str == null) {
                    e.markType(o.getClass(), 0);
                } else {
                    if (e.markType(o.getClass(), 13)) {
                        e.registerType(o.getClass(), o.getClass().getName(), str, 13);
                    }
                }
            }
        }
    }

    // Picks an interface other than the one at index i, preferring non-WebLogic ones
    private String pickInterfaceName(Class[] interfaces, int i) {
        String str = null;
        // With exactly two interfaces, the other one is taken (i=0 gives interfaces[1]). If i is
        // the only interface, both loops skip it and str stays null, so the class is marked 0.
        if (interfaces.length != 2) {
            for (int j = 0; j < interfaces.length; j++) {
                if (j != i) {
                    if (!interfaces[j].getName().startsWith("weblogic")) {
                        str = interfaces[j].getName();
                        break;
                    }
                }
            }
            if (str == null) {
                for (int j = 0; j < interfaces.length; j++) {
                    if (j != i) {
                        str = interfaces[j].getName();
                        break;
                    }
                }
            }
        } else {
            str = interfaces[i == 0 ? 1 : 0].getName();
        }
        return str;
    }

    /**
     * Requires an exact name match; -1 makes recordInterfaces mark the class 0.
     */
    private int indexOfBusinessObject(Class[] interfaces) {
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].getName().equals("weblogic.ejb.spi.BusinessObject")) {
                return i;
            }
        }
        return -1;
    }
}
