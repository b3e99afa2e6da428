/*
 * Mutable holder for an OCSP check outcome: a success flag, the raw response bytes and a report
 * text. The byte array is stored and returned as the same reference, with no copy. toString prints
 * each byte as a signed number, or "null" when no response is set.
 */
package kz.jalteren.simbase.nca.module.models;

import java.util.Arrays;

public class OCSPWrapper {
    private boolean isOk;
    private byte[] response;
    private String report;

    public OCSPWrapper(boolean isOk, byte[] response, String report) {
        this.isOk = isOk;
        this.response = response;
        this.report = report;
    }

    public OCSPWrapper() {
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    @Override
    public String toString() {
        return "OCSPWrapper{" +
                "isOk=" + isOk +
                ", response=" + Arrays.toString(response) +
                ", report='" + report + '\'' +
                '}';
    }
}
