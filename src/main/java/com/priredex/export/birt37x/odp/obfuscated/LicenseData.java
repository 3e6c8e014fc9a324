/*
 * Supplies fixed parameters: a certificate stream read through ResourceStreams, a constant encoded
 * value, an empty provider name, and a certificate type and signature algorithm name both passed
 * through StringCodec2.decode.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;

public class LicenseData {

    private static final String CERT_RESOURCE = "priredex.public.cer";

    /**
     * The IOException is wrapped into LicenseException so callers handle a single checked type.
     */
    public InputStream openCertificate() throws LicenseException {
        try {
            InputStream is = ResourceStreams.openResource(CERT_RESOURCE);
            return is;
        } catch (IOException e) {
            throw new LicenseException(e);
        }
    }

    public String getEncodedValue() {
        return "eG9tYmFyZzAwMA==";
    }

    public String getCertificateType() {
        return StringCodec2.decode("publiccerts");
    }

    public String getProviderName() {
        return "";
    }

    @SuppressWarnings("SameReturnValue")
    public String getSignatureAlgorithm() {
        return StringCodec2.decode("SHA1withRSA");
    }
}
