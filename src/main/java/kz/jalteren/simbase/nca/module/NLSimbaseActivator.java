/*
 * On start, creates one SimbaseSignService and connects it to two Function services found through
 * OSGi filters, one for reading key info and one for writing it. It then discovers the crypto
 * provider and the log service, and registers a ModuleServiceImpl that wraps the same sign
 * service. Any failure during start is logged and replaced with a generic exception, so the bundle
 * does not start. Stop does nothing.
 */
package kz.jalteren.simbase.nca.module;

import java.util.Hashtable;
import java.util.function.Function;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.jalteren.simbase.nca.module.services.SimbaseSignService;
import kz.jalteren.simbase.nca.module.utils.BundleLog;
import kz.jalteren.simbase.nca.module.utils.BundleProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * OSGi activator. It registers ModuleService under the property module=kz.Jalteren.SimBASEModule.
 */
public class NLSimbaseActivator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        try {

            SimbaseSignService simbaseSignService = new SimbaseSignService();

            // Both lookups run before registration, so a function that is already present is set
            // before any request can arrive; a function that is absent is set later by a listener.
            getKeyInfoService(context, simbaseSignService);
            getKeyInfoSetterService(context, simbaseSignService);

            BundleProvider.KALKANCRYPT.discoverProviderService();
            BundleLog.LOG.discoverLogService();

            Hashtable<String, String> props = new Hashtable<>();
            props.put("module", "kz.Jalteren.SimBASEModule");
            // The interface name and the "module" property are what the host filters on to find
            // this service.
            context.registerService(ModuleService.class.getName(), new ModuleServiceImpl(simbaseSignService), props);
        } catch(Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            // The original cause goes only to the log; the framework sees just this generic
            // message.
            throw new Exception("Can not start bundle SampleBundle!");
        }

    }

    /**
     * Despite its name, returns nothing: it assigns the matching function to the sign service,
     * either now or when one is registered later.
     */
    private void getKeyInfoService(BundleContext context, SimbaseSignService simbaseSignService) throws Exception
    {
        String serviceFilter = "(&(objectClass=" + Function.class.getName()
                + ")(module=kz.gov.pki.ncalayerservices.getKeyInfo))";

        ServiceTracker<Function, Function> serviceTracker = new ServiceTracker<>(context,
                context.createFilter(serviceFilter), null);
        serviceTracker.open();

        Function keyInfoFunction = serviceTracker.getService();
        // No match yet, so a listener with the same filter reacts only to REGISTERED events and
        // ignores MODIFIED and UNREGISTERING. Each later registration replaces the function held
        // by the service.
        if (keyInfoFunction == null)
        {
            context.addServiceListener(e -> {
                if (e.getType() == ServiceEvent.REGISTERED)
                {
                    simbaseSignService.setKeyInfoService(
                            serviceTracker.getService((ServiceReference) e.getServiceReference()));
                }
            }, serviceFilter);
        }
        else
        {
            simbaseSignService.setKeyInfoService(keyInfoFunction);
        }
    }

    /**
     * Same pattern as getKeyInfoService, but for the setKeyInfo function, which goes to
     * setKeyInfoSetterService.
     */
    private void getKeyInfoSetterService(BundleContext context, SimbaseSignService simbaseSignService) throws Exception
    {
        String serviceFilter = "(&(objectClass=" + Function.class.getName()
                + ")(module=kz.gov.pki.ncalayerservices.setKeyInfo))";

        ServiceTracker<Function, Function> serviceTracker = new ServiceTracker<>(context,
                context.createFilter(serviceFilter), null);
        serviceTracker.open();

        Function keyInfoFunction = serviceTracker.getService();
        if (keyInfoFunction == null)
        {
            context.addServiceListener(e -> {
                if (e.getType() == ServiceEvent.REGISTERED)
                {
                    simbaseSignService.setKeyInfoSetterService(
                            serviceTracker.getService((ServiceReference) e.getServiceReference()));
                }
            }, serviceFilter);
        }
        else
        {
            simbaseSignService.setKeyInfoSetterService(keyInfoFunction);
        }
    }

    /**
     * When a bundle stops, the OSGi framework itself unregisters that bundle's services and
     * removes its listeners.
     */
    public void stop(BundleContext context) throws Exception {

    }
}
