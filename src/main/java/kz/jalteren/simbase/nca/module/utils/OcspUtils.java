/*
 * Gets OCSP responses for certificates using the Kalkan KNCAOCSPChecker, checked against four CA
 * certificates bundled as OSGi resources. The static initializer loads those certificates once, on
 * first use of the class. If any load fails, the initializer throws a RuntimeException, so the
 * class cannot be initialised. getOcspTicket builds a new checker from the CA list keyed by
 * subject name, runs the check and returns the encoded basic response. getOCSP wraps that result,
 * or the failure, in an OCSPWrapper.
 */
package kz.jalteren.simbase.nca.module.utils;

import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.pkix.checker.KNCAOCSPChecker;
import kz.gov.pki.provider.utils.X509Util;
import kz.jalteren.simbase.nca.module.models.OCSPWrapper;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class OcspUtils {
    private static final List<X509Certificate> caCerts;
    private static final Bundle bundle = FrameworkUtil.getBundle(OcspUtils.class);

    static {
        Provider kalkan = BundleProvider.KALKANCRYPT.getProvider();
        caCerts = new ArrayList<>();
        try {
            caCerts.add(X509Util.loadX509Certificate(bundle.getResource("nca_gost.crt"), kalkan));
            caCerts.add(X509Util.loadX509Certificate(bundle.getResource("nca_rsa.crt"), kalkan));
            caCerts.add(X509Util.loadX509Certificate(bundle.getResource("root_gost.crt"), kalkan));
            caCerts.add(X509Util.loadX509Certificate(bundle.getResource("root_rsa.crt"), kalkan));
        } catch (Exception e) {
            BundleLog.LOG.error("Can't load CA certificate", e);
            // The cause is only logged here, not attached to the thrown exception.
            throw new RuntimeException("Can't load CA certificate");
        }

    }
    
    public static byte[] getOcspTicket(Certificate cert) throws CertPathValidatorException, IOException
    {
        // A new checker, and a new subject-keyed map, is built on every call, so no checker state
        // is shared between certificates.
        KNCAOCSPChecker checker = new KNCAOCSPChecker(convertCaList(caCerts));
        checker.check(cert);
        return checker.getBasicOCSPResponse().getEncoded();
    }
    
    /**
     * As getOcspTicket, but a failure gives isOk false, no response and the error as report.
     */
    public static OCSPWrapper getOCSP(X509Certificate cert) {
        try {
            return new OCSPWrapper(true, getOcspTicket(cert), "OK");
        } catch (Exception e) {
            BundleLog.LOG.error("Error get OCSP ticket", e);
            // The report is the exception's message, which can be null for exceptions created
            // without one.
            return new OCSPWrapper(false, null, e.getMessage());
        }
    }

    private static Map<X500Principal, X509Certificate> convertCaList(List<X509Certificate> list)
    {
        HashMap<X500Principal, X509Certificate> caCertList = new HashMap<>();
        Iterator<X509Certificate> itr = list.iterator();
        while(itr.hasNext())
        {
            X509Certificate cert =  itr.next();
            // Certificates with the same subject name share a key, so a later one in the list
            // replaces an earlier one.
            caCertList.put(cert.getSubjectX500Principal(), cert);
        }
        return caCertList;
    }
}
