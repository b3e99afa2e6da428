// Stand-in for the host helper library's CMSUtil: CMS parsing, and CAdES-T, a signature
// time-stamp token from the profile's TSA added to each signer.
package kz.gov.pki.provider.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import standin.Http;

public class CMSUtil {

    public static CMSSignedData parseAsCMS(byte[] data) throws CMSException {
        return new CMSSignedData(data);
    }

    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity signingEntity, TSAProfile tsaProfile,
            Provider provider) throws ProviderUtilException {
        try {
            List<SignerInformation> signers = new ArrayList<>();
            for (Object signer : cms.getSignerInfos().getSigners()) {
                SignerInformation si = (SignerInformation) signer;
                TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
                requestGenerator.setCertReq(true);
                byte[] imprint = MessageDigest.getInstance(si.getDigestAlgOID(), provider).digest(si.getSignature());
                TimeStampRequest request = requestGenerator.generate(si.getDigestAlgOID(), imprint,
                        new BigInteger(64, new SecureRandom()));
                TimeStampResponse response = new TimeStampResponse(
                        Http.post(tsaProfile.getTsaUrl(), request.getEncoded(), "application/timestamp-query"));
                response.validate(request);

                Hashtable<Object, Object> unsigned = si.getUnsignedAttributes() == null
                        ? new Hashtable<>() : si.getUnsignedAttributes().toHashtable();
                Attribute token = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(ASN1Object.fromByteArray(response.getTimeStampToken().getEncoded())));
                unsigned.put(token.getAttrType(), token);
                signers.add(SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(unsigned)));
            }
            return CMSSignedData.replaceSigners(cms, new SignerInformationStore(signers));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSP_FAILURE, e);
        }
    }
}
