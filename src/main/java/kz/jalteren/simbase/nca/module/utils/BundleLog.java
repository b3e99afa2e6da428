/*
 * Routes info and error messages to the OSGi LogService that discoverLogService finds. Until one
 * is found, or if there is none, they go to System.err.
 */
package kz.jalteren.simbase.nca.module.utils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log: the host's OSGi LogService when it has one, else the console.
 */
public enum BundleLog {
    LOG;

    private LogService logService;

    public void discoverLogService() {
        // Needs the class to be loaded by an active bundle; outside a framework getBundle yields
        // null and this call fails. The service is looked up only here, so one registered later is
        // picked up only by calling again.
        BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
        if (reference != null) {
            logService = context.getService(reference);
        }
    }

    public void info(String message) {
        if (logService != null) {
            logService.log(LogService.LOG_INFO, message);
        } else {
            System.err.println("INFO: " + message);
        }
    }

    public void error(String message, Throwable throwable) {
        if (logService != null) {
            logService.log(LogService.LOG_ERROR, message, throwable);
        } else {
            System.err.println("ERROR: " + message);
            throwable.printStackTrace();
        }
    }
}
