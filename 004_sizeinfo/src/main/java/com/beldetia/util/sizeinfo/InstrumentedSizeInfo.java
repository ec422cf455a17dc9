/*
 * Obtains the JVM's Instrumentation and uses its getObjectSize as the shallow size, while
 * SizeInfoBase does the graph walk. If InstrumentationHolder already holds an instance, that one
 * is used. Otherwise the code attaches to its own JVM through the attach API and loads the jar
 * containing InstrumentationHolder as an agent. The agent's agentmain stores the instance, and the
 * holder is then read again.
 */
package com.beldetia.util.sizeinfo;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class InstrumentedSizeInfo extends SizeInfoBase {

    private static final Log LOG = LogFactory
            .getLog(InstrumentedSizeInfo.class);
    
    /**
     * This field is set during construction, so a failure in loadAgent surfaces as the
     * constructor's InstrumentationException, and no instance exists without an Instrumentation.
     */
    private final Instrumentation instrumentation = loadAgent();

    public InstrumentedSizeInfo() throws InstrumentationException {
        super();
    }

    @Override
    public long shallowSizeOf(Object obj) {
        return this.instrumentation.getObjectSize(obj);
    }

    /**
     * Locating and returning the path of the agent jar.
     *
     */
    private static String locateInstrumentationHolderJarPath() throws InstrumentationException {
        // The agent jar is the location InstrumentationHolder was loaded from. If that location is
        // a directory, the isFile check rejects it.
        URL jarUrl = InstrumentationHolder.class.getProtectionDomain().getCodeSource().getLocation();
        if (jarUrl == null) {
            throw new InstrumentationException("cannot locate jar file");
        }
        File jar = new File(jarUrl.getPath());
        if (!jar.exists() || !jar.isFile()) {
            throw new InstrumentationException("cannot locate jar file");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Jar file is used for agent: " + jar.getAbsolutePath());
        }
        return jar.getAbsolutePath();
    }

    /**
     * Loading agent.
     *
     * @throws InstrumentationException if the agent cannot be loaded
     */
    private static synchronized Instrumentation loadAgent() throws InstrumentationException {
        // The method is synchronized on the class, so a concurrent second caller waits and then
        // finds the holder already filled.
        Instrumentation existingInst = InstrumentationHolder.getInstrumentation();
        if (existingInst != null) {
            return existingInst;
        }
        // reflection is used so that the attach API from tools.jar
        // is only needed at runtime
        try {
            final String agentjar = locateInstrumentationHolderJarPath();

            final RuntimeMXBean runtimeMXB = ManagementFactory.getRuntimeMXBean();
            String nameOfRunningVM = runtimeMXB.getName();
            // The runtime name is read as pid@host; for example, 12345@build gives 12345. A name
            // without '@' makes substring throw, and the catch below wraps that error in
            // InstrumentationException.
            String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
            if (LOG.isDebugEnabled()) {
                LOG.debug("nameOfRunningVM: " + nameOfRunningVM + " PID of the running JVM: " + pid);
            }

            // Reflection keeps the attach classes out of compile-time dependencies. If the class
            // is absent, the ClassNotFoundException is wrapped by the generic catch.
            Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
            Method attachMethod = vmClass.getMethod("attach", String.class);
            Object vm = attachMethod.invoke(null, pid);
            if (LOG.isDebugEnabled()) {
                LOG.debug("VM instance: " + vm);
            }
            try {
                Method loadAgentMethod = vmClass.getMethod("loadAgent", String.class, String.class);
                loadAgentMethod.invoke(vm, agentjar, "");
            } finally {
                // Running detach in finally releases the attach connection even when loadAgent
                // fails.
                Method detachMethod = vmClass.getMethod("detach");
                detachMethod.invoke(vm);
            }

        } catch (NoClassDefFoundError ncdfe) {
            throw new InstrumentationException(
                    "tools.jar from JDK is not found in classpath", ncdfe);
        } catch (Exception e) {
            throw new InstrumentationException(e);
        } catch (Error err) {
            if ("Not implemented".equalsIgnoreCase(err.getMessage())) {
                throw new InstrumentationException("not implemented error - ikvm", err);
            }
            throw err;
        }

        // At this point we must have an inst instance.
        Instrumentation retInst = InstrumentationHolder.getInstrumentation();
        if (retInst == null) {
            throw new InstrumentationException("Instrumentation is null");
        }
        return retInst;
    }

}
