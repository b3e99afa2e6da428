// Stand-in for the host helper library's KNCACertificateType: what a user certificate is for.
package kz.gov.pki.reference;

public enum KNCACertificateType {
    AUTHENTICATION, SIGNATURE
}
