/*
 * Holds the java.security.Provider that discoverProviderService takes from the OSGi service
 * registry; getProvider returns null until then.
 */
package kz.jalteren.simbase.nca.module.utils;

import java.security.Provider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The crypto provider that the host registers as an OSGi service.
 */
public enum BundleProvider {
    KALKANCRYPT;

    private Provider provider;

    public void discoverProviderService() {
        BundleContext context = FrameworkUtil.getBundle(BundleProvider.class).getBundleContext();
        // Unlike BundleLog there is no null check here, so a Provider service must already be
        // registered.
        provider = context.getService(context.getServiceReference(Provider.class));
    }

    public Provider getProvider() {
        return provider;
    }
}
