/*
 * Builds CMS signatures with the Kalkan provider, signing with the key and the first certificate
 * of a SigningEntity. The createCAdES path picks a digest from the certificate's signature
 * algorithm (or a fixed OID), adds signed attributes for the signing certificate, an OCSP response
 * fetched with retries and optional file names, and co-signs when the input is already an
 * encapsulated CMS. The createCadesEsedo path delegates to createEsedo, which puts the message
 * digest, signing time, OCSP response, file names, content type and a signing description into the
 * signed attributes, builds detached CMS, then adds a timestamp token as an unsigned attribute.
 * Only the static fields OID_TIMESTAMP and MAX_OCSP_TRY_COUNT are shared between calls.
 */
package kz.jalteren.simbase.nca.module.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERGeneralizedTime;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERPrintableString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.DERUTF8String;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.ess.ESSCertIDv2;
import kz.gov.pki.kalkan.asn1.ess.SigningCertificateV2;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.tsp.TSPAlgorithms;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.jalteren.simbase.nca.module.models.OCSPWrapper;

/**
 * Holds only static methods and static fields, so there is no per-instance state; it reuses
 * helpers such as parseAsCMS from CMSUtil.
 */
public class SimbaseCmsUtil extends CMSUtil {

    /**
     * Attribute type of the unsigned attribute that wraps the timestamp token in createEsedo; the
     * field is not final, so whatever value it holds when createEsedo runs is what gets written.
     */
    public static String OID_TIMESTAMP = "1.2.840.113549.1.9.16.2.14";

    /**
     * CreateCAdES_BES signature
     *
     * @throws ProviderUtilException
     */
    public static CMSSignedData createCAdES(
            final SigningEntity signingEntity, final byte[] data, String signFileNames, final boolean encapsulate,
            final Provider provider) throws ProviderUtilException {
        // Passes isDigested as false, so the digest OID always comes from the certificate's
        // signature algorithm.
        return createCAdES(signingEntity, data, signFileNames, encapsulate, false, provider);
    }

    /**
     * CreateCAdES_BES signature
     *
     * @throws ProviderUtilException
     */
    public static CMSSignedData createCadesEsedo(
            final SigningEntity signingEntity, final byte[] data, String signFileNames,
            final Provider provider) throws ProviderUtilException {
        // The result is always detached whatever flag is passed here, because createEsedo calls
        // generate with false for encapsulation.
        return createEsedo(signingEntity, data, signFileNames, true, provider);
    }

    /**
     * CreateCAdES_BES signature
     *
     * @throws ProviderUtilException
     */
    private static CMSSignedData createEsedo(
            final SigningEntity signingEntity, final byte[] data, String signFileNames, final boolean b,
            final Provider provider) throws ProviderUtilException {

        // Checked failures are mapped to ProviderUtilException codes below; anything not listed,
        // such as an empty certificate chain, ends in the final catch and is rethrown as a
        // RuntimeException.
        try {
            final PrivateKey privateKey = signingEntity.getKey();
            // The first chain entry is taken as the signer; an empty chain throws
            // IndexOutOfBoundsException here.
            final X509Certificate x509Certificate = (X509Certificate) signingEntity.getCertificateChain().get(0);

            final List<X509Certificate> selfChain = new ArrayList<X509Certificate>();

            selfChain.add(x509Certificate);

            // The store holds just the signer's certificate, so no issuer certificates from the
            // chain are embedded in the output.
            final CertStore chainStore = CertStore.getInstance(
                    "Collection",
                    new CollectionCertStoreParameters(selfChain),
                    provider);

            // An unsupported certificate algorithm throws ProviderUtilException, which the catch
            // further down rethrows unchanged.
            String digestOid = getDigestOid(x509Certificate);

            final Hashtable<DERObjectIdentifier, Attribute> ht = new Hashtable<DERObjectIdentifier, Attribute>();

            // Message digest
            final MessageDigest messageDigest = MessageDigest.getInstance(digestOid, "KALKAN");
            messageDigest.reset();
            // The digest uses the same digestOid passed to addSigner below, so the messageDigest
            // attribute and the signer's digest algorithm agree.
            final byte[] hash = messageDigest.digest(data);
            // The hash covers the whole of data, matching the detached content later passed to the
            // generator.
            final Attribute hashAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                    new DERSet(new DEROctetString(hash)));
            // The table is keyed by attribute type, so a second attribute with the same OID would
            // replace the first rather than be added.
            ht.put(hashAttribute.getAttrType(), hashAttribute);

            // Signing time is the local clock at this moment, encoded as GeneralizedTime.
            final Date currentDate = new Date();
            final Attribute signTimeAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime,
                    new DERSet(new DERGeneralizedTime(currentDate)));
            ht.put(signTimeAttribute.getAttrType(), signTimeAttribute);

            // Unlike createCAdES, this path makes a single OCSP call with no retry and stores the
            // response as an opaque octet string rather than as a parsed ASN.1 object.
            final OCSPWrapper ocspWrapper = OcspUtils.getOCSP(x509Certificate);
            final byte[] response = ocspWrapper.getResponse();
            // With no response the OCSP attribute is simply left out and signing continues.
            if (response != null) {
                final Attribute ocsp = new Attribute(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                        new DERSet(new DEROctetString(response)));
                ht.put(ocsp.getAttrType(), ocsp);
            }

            // Only null omits the attribute; an empty string is still written as an empty
            // UTF8String.
            if (signFileNames!=null) {
                final Attribute signFilesAttribute = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.77"),
                        new DERSet(new DERUTF8String(signFileNames)));
                ht.put(signFilesAttribute.getAttrType(), signFilesAttribute);
            }

            // Declares the signed content as plain data.
            Attribute pkcs9AtContentType =
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType,
                            new DERSet(PKCSObjectIdentifiers.data));
            ht.put(pkcs9AtContentType.getAttrType(), pkcs9AtContentType);

            byte[] descr = "ESEDO".getBytes(StandardCharsets.UTF_8);

               // The description is built from the UTF-8 bytes of the literal and wrapped as a
               // PrintableString.
               Attribute pkcs9AtSigningDescription =
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingDescription,
                            new DERSet(new DERPrintableString(descr)));
            ht.put(pkcs9AtSigningDescription.getAttrType(), pkcs9AtSigningDescription);

            final AttributeTable sAttrTable = new AttributeTable(ht);

            // CMSSignedDataGenerator
            final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

            // Unsigned attributes are null here because the timestamp can only be requested once
            // the signature value exists.
            generator.addSigner(privateKey, x509Certificate, digestOid, sAttrTable, null);
            generator.addCertificatesAndCRLs(chainStore);

            final CMSProcessableByteArray content = new CMSProcessableByteArray(data);

            // Detached output: the signed bytes are not inside the result, so a verifier must be
            // given data separately.
            CMSSignedData signedData = generator.generate(content, false, provider.getName());

            // Attach a timestamp token over the signature as an unsigned attribute
            Collection ss = signedData.getSignerInfos().getSigners();
            // The generator was given exactly one signer, so the first signer is the only one and
            // it alone receives the timestamp.
            SignerInformation si = (SignerInformation) ss.iterator().next();
            // IOException and CertPathValidatorException from the timestamp step become a
            // TSPException, which the outer catch maps to TSP_FAILURE.
            try {
                ASN1EncodableVector attrTS = new ASN1EncodableVector();
                // The token is requested over the raw signature value and always uses GOST34311,
                // even when digestOid was, say, SHA-256 for an RSA certificate.
                TimeStampToken timeStampTokenUn = TSPService.getTST(si.getSignature(), TSPAlgorithms.GOST34311);
                // The encoded token is re-read as a DERObject so it can be placed in the
                // attribute's DERSet.
                ASN1InputStream asn1InputStreamUn = new ASN1InputStream(timeStampTokenUn.getEncoded());
                DERObject derObjectUn = asn1InputStreamUn.readObject();

                Attribute timeStampAttribute = new Attribute(new DERObjectIdentifier(OID_TIMESTAMP), new DERSet(derObjectUn));
                attrTS.add(timeStampAttribute);
                AttributeTable attributeTableTS = new AttributeTable(attrTS);

                // Returns a new SignerInformation; the signature itself is unaffected because
                // unsigned attributes lie outside what was signed.
                si = SignerInformation.replaceUnsignedAttributes(si, attributeTableTS);

                // The collection from getSigners is reused, now holding only the timestamped
                // signer, to build the replacement store.
                ss.clear();
                ss.add(si);

                SignerInformationStore sis = new SignerInformationStore(ss);
                // replaceSigners returns a new CMSSignedData; the version without the timestamp is
                // dropped.
                signedData = CMSSignedData.replaceSigners(signedData, sis);

            } catch (IOException | CertPathValidatorException e) {
                throw new TSPException(
                        "Ошибка при получении TSP",
                        e);
            }
            return signedData;

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertStoreException
                | NoSuchProviderException providerEx) {
            // Lookup failures for algorithms, providers or the certificate store all share
            // PROVIDER_INVOCATION_FAILURE.
            throw new ProviderUtilException(ProviderUtilExceptionCode.PROVIDER_INVOCATION_FAILURE, providerEx);
        } catch (CMSException cmsEx) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_PROCESSING_FAILURE, cmsEx);
        } catch (TSPException tspEx) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_FAILURE, tspEx);
        } catch (ProviderUtilException e) {
            // ProviderUtilException from getDigestOid or OCSP handling passes through unchanged
            // instead of reaching the generic handler below.
            throw e;
        } catch (
                Exception e) {
            // Any remaining exception, checked or not, is wrapped unchecked, so callers see it
            // outside the declared ProviderUtilException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the certificate's signature algorithm OID to the digest OID used for hashing and for
     * addSigner; for example sha256WithRSAEncryption gives DIGEST_SHA256, and five algorithms are
     * recognised.
     */
    private static String getDigestOid(final X509Certificate x509Certificate) throws ProviderUtilException {
        String digestOid;
        if (x509Certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            digestOid = CMSSignedDataGenerator.DIGEST_SHA1;
        } else if (x509Certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            digestOid = CMSSignedDataGenerator.DIGEST_SHA256;
        } else if (x509Certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            digestOid = CMSSignedDataGenerator.DIGEST_GOST34311_95;
        } else if (x509Certificate.getSigAlgOID()
                .equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
            digestOid = CMSSignedDataGenerator.DIGEST_GOST3411_GT;
        } else if (x509Certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
            digestOid = CMSSignedDataGenerator.DIGEST_GOST3411_2015_512;
        } else {
            // Any other signature algorithm, for example an ECDSA one, ends signing with
            // UNKNOWN_ALGORITHM.
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
        }
        return digestOid;
    }

    /**
     * CreateCAdES_BES signature
     *
     * @param signingEntity   - signing parameters
     * @param data            - data to be signed
     * @param encapsulate     - CMS encapsulation: true - include data into ASN1
     *                        OCTET STRING data element with CMS object, false - build detached CMS
     *                        object
     * @param provider        - provider object
     * @return CMS signed data
     * @throws ProviderUtilException
     */
    public static CMSSignedData createCAdES(
            final SigningEntity signingEntity,
            final byte[] data, String signFileNames,
            final boolean encapsulate, final boolean isDigested, final Provider provider) throws ProviderUtilException {

        // Only the checked exceptions listed below are translated; ProviderUtilException and
        // unchecked exceptions, such as an empty chain at the next lines, propagate as they are.
        try {
            final PrivateKey privateKey = signingEntity.getKey();
            final X509Certificate x509Certificate = (X509Certificate) signingEntity.getCertificateChain().get(0);

            final List<X509Certificate> selfChain = new ArrayList<X509Certificate>();

            selfChain.add(x509Certificate);

            final CertStore chainStore = CertStore.getInstance(
                    "Collection",
                    new CollectionCertStoreParameters(selfChain),
                    provider);

            String digestOid;
            // With isDigested set, the mapping below is skipped and this fixed OID string is
            // handed to addSigner as is.
            if (isDigested) {
                digestOid = "1.2.398.3.10.1.3";
            } else {

                // Same mapping as getDigestOid; keep the two lists in step.
                if (x509Certificate.getSigAlgOID().equals(
                        PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
                    digestOid = CMSSignedDataGenerator.DIGEST_SHA1;
                } else if (x509Certificate.getSigAlgOID().equals(
                        PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
                    digestOid = CMSSignedDataGenerator.DIGEST_SHA256;
                } else if (x509Certificate.getSigAlgOID().equals(
                        KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
                    digestOid = CMSSignedDataGenerator.DIGEST_GOST34311_95;
                } else if (x509Certificate.getSigAlgOID().equals(
                        CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
                    digestOid = CMSSignedDataGenerator.DIGEST_GOST3411_GT;
                } else if (x509Certificate.getSigAlgOID().equals(
                        KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
                    digestOid = CMSSignedDataGenerator.DIGEST_GOST3411_2015_512;
                } else {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
                }
            }

            final Hashtable<DERObjectIdentifier, Attribute> ht = new Hashtable<DERObjectIdentifier, Attribute>();
            // The certificate ID carries a SHA-256 hash of the DER-encoded signer certificate with
            // no hash algorithm identifier; encoding failures are caught below as
            // PROVIDER_INVOCATION_FAILURE.
            final ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(null,
                    MessageDigest.getInstance("SHA-256", provider).digest(x509Certificate.getEncoded()));
            final SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(
                    new ESSCertIDv2[]{essCertIDv2});

            final Attribute sigCertAttr = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(signingCertificateV2));
            ht.put(sigCertAttr.getAttrType(), sigCertAttr);

            // Starts the OCSP attempt count at zero; if every attempt fails, the exception stops
            // signing before the generator is created.
            addOcsp(x509Certificate, ht, 0);

            if (signFileNames!=null) {
                final Attribute signFilesAttribute = new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.77"),
                        new DERSet(new DERUTF8String(signFileNames)));
                ht.put(signFilesAttribute.getAttrType(), signFilesAttribute);
            }

            // The signed attributes here are only the signing certificate, the OCSP response if
            // one arrived, and file names if given.
            final AttributeTable sAttrTable = new AttributeTable(ht);

            // CMSSignedDataGenerator
            final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

            generator.addSigner(privateKey, x509Certificate, digestOid, sAttrTable, null);
            generator.addCertificatesAndCRLs(chainStore);

            // If data is already a CMS, co-sign its encapsulated content and keep existing signers
            CMSProcessableByteArray content;
            // Non-CMS input makes parseAsCMS throw CMSException, which is caught just below and
            // treated as raw bytes to sign.
            try {
                final CMSSignedData cms = parseAsCMS(data);
                final CMSProcessable processable = cms.getSignedContent();
                // A CMS with no encapsulated content, such as a detached signature, fails with
                // CMS_NO_ENCAPSULATED_DATA; this exception is not a CMSException, so it is not
                // turned into raw-data signing.
                if (processable == null) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_NO_ENCAPSULATED_DATA);
                }
                // The new signature covers the inner content, not the outer CMS bytes, so it signs
                // the same content as the existing signers.
                content = new CMSProcessableByteArray((byte[]) processable.getContent());
                // Existing signer infos and certificates are copied so the output holds the
                // earlier signers plus the new one.
                generator.addSigners(cms.getSignerInfos());
                generator.addCertificatesAndCRLs(cms.getCertificatesAndCRLs("Collection", provider.getName()));
            } catch (final CMSException cmsException) {
                content = new CMSProcessableByteArray(data);
            }

            // encapsulate decides whether content is embedded in the result or left detached.
            return generator.generate(content, encapsulate, provider.getName());

        } catch (final NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertStoreException |
                NoSuchProviderException | CertificateEncodingException providerEx) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.PROVIDER_INVOCATION_FAILURE, providerEx);
        } catch (final CMSException cmsEx) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_PROCESSING_FAILURE, cmsEx);
        }
    }


    /**
     * With a value of 1 the request runs at most twice: attempt 0 fails, 0 >= 1 is false so it
     * retries; attempt 1 fails, 1 >= 1 is true so it throws.
     */
    private static int MAX_OCSP_TRY_COUNT=1;

    // Retries the OCSP request until MAX_OCSP_TRY_COUNT is reached
    private static void addOcsp(X509Certificate x509Certificate, Hashtable<DERObjectIdentifier, Attribute> ht, int tryCount) throws ProviderUtilException {
        try {
            // A null ticket adds no attribute and is not retried; only exceptions lead to another
            // attempt.
            final byte[] ocspResponse = OcspUtils.getOcspTicket(x509Certificate);

            if (ocspResponse != null) {
                // The response is parsed into an ASN.1 object before being stored, unlike the
                // octet-string wrapping in createEsedo.
                ASN1InputStream asn1InputStream = new ASN1InputStream(ocspResponse);
                final Attribute ocsp = new Attribute(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                        new DERSet(asn1InputStream.readObject()));
                ht.put(ocsp.getAttrType(), ocsp);
            }
        } catch (Exception e) {
            // Every failed attempt is logged, including ones that will be retried.
            BundleLog.LOG.error("Error get OCSP ticket",e);
            // A KalkanException fails at once with OCSP_RESPONSE_NOT_VERIFIED and is never
            // retried.
            if (e instanceof KalkanException) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED,
                        "Ошибка при проверке сертификата по списку отозванных");

            }
            if (tryCount >= MAX_OCSP_TRY_COUNT) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED,
                        "Ошибка при запросе списка отозванных сертификатов. Попробуйте позже или обратитесь к администратору. Ошибка: "+e.getMessage());
            }
            // Retries straight away with no delay; recursion depth is bounded by
            // MAX_OCSP_TRY_COUNT, and a successful retry fills the same table.
            addOcsp(x509Certificate, ht, tryCount + 1);
        }

    }


}
