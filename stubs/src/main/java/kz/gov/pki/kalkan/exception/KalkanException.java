// Stand-in for the host crypto library's KalkanException: a certificate check that failed.
package kz.gov.pki.kalkan.exception;

import java.security.cert.CertPathValidatorException;

public class KalkanException extends CertPathValidatorException {
    public KalkanException(String message) {
        super(message);
    }
}
