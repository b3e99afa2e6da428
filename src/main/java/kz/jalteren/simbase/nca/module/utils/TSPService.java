/*
 * Makes one blocking HTTP round trip. The data's digest becomes a time-stamp query that is posted
 * to the TSA URL, and the reply is parsed and checked against that query before its token is
 * returned. Any failure is thrown, not retried.
 */
package kz.jalteren.simbase.nca.module.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.utils.model.TSAProfile;

/**
 * Gets a time-stamp token from the TSA that TSAProfile names.
 */
public class TSPService {

    /**
     * Digests data with digestOid, asks the TSA for a token over that imprint (with a nonce and its
     * certificate) and checks the answer against the request.
     */
    public static TimeStampToken getTST(byte[] data, String digestOid) throws IOException, TSPException, GeneralSecurityException {
        // The same OID names both the digest computed here and the imprint algorithm in the
        // request, so the two cannot disagree.
        byte[] imprint = MessageDigest.getInstance(digestOid, BundleProvider.KALKANCRYPT.getProvider()).digest(data);
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(true);
        // The nonce is a non-negative random value of up to 64 bits (0 to 2^64 - 1), which
        // validate compares with the reply.
        TimeStampRequest request = requestGenerator.generate(digestOid, imprint, new BigInteger(64, new SecureRandom()));

        HttpURLConnection connection = (HttpURLConnection) new URL(new TSAProfile().getTsaUrl()).openConnection();
        // Writing to the output stream turns the request into a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        TimeStampResponse response;
        // An HTTP error status makes getInputStream throw IOException before any parsing.
        try (InputStream in = connection.getInputStream()) {
            response = new TimeStampResponse(in);
        }
        response.validate(request);
        return response.getTimeStampToken();
    }
}
