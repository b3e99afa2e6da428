// Stand-in for the host helper library's ProviderUtilException: a failure with its code.
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {
    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code) {
        super(code.name());
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code.name() + ": " + cause.getMessage(), cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
