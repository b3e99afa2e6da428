// Stand-in for the host helper library's ProviderUtilExceptionCode.
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    PROVIDER_INVOCATION_FAILURE, CMS_PROCESSING_FAILURE, CMS_NO_ENCAPSULATED_DATA, UNKNOWN_ALGORITHM,
    OCSP_RESPONSE_NOT_VERIFIED, KEYSTORE_LOADING_FAILURE, TSP_FAILURE
}
