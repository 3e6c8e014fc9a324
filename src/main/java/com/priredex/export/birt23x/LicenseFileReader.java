/*
 * Reads a license stream line by line into a LicenseBlacklist. A line starting with the format's
 * version label sets the version, a line of 30 characters or fewer is added to the blacklist, and
 * a longer line is treated as the signature. On the signature line it loads a keystore described
 * by the ResourceSource, gets the certificate and algorithm named by decoded config values,
 * removes the offsets from the decoded signature bytes and verifies them against the license
 * serialized so far. Lines after the signature are never read. A stream without a signature line
 * returns the license unverified.
 */
package com.priredex.export.birt23x;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

final class LicenseFileReader {
    private LicenseFileReader() {
    }

    final static LicenseBlacklist readLicense(InputStream inStream, ResourceSource config) throws IOException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, InvalidKeyException, SignatureException, StreamException {
        // Uses the platform default charset and does not close the reader, so the stream stays
        // owned by the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String line;

        LicenseBlacklist license = new LicenseBlacklist();

        while ((line = reader.readLine()) != null) {
            // The label is fetched again for each line. The text after the label must parse as an
            // int, or NumberFormatException propagates.
            final String VERSION_LABEL = LicenseFormat.getInstance().getVersionLabel();
            if (line.startsWith(VERSION_LABEL)) {
                license.setVersion(Integer.parseInt(line.substring(VERSION_LABEL.length())));
            } else {
                // The check uses the untrimmed length, so a line of exactly 30 characters is still
                // a blacklist entry.
                if (line.length() > 30) { // long lines carry the signature
                    /// Get a keystore object of the platform's default type.
                    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

                    /// Load the keystore. The decoded password is supplied in order to
                    /// check the integrity of the keystore.
                    keystore.load(config.open(), StringCodec.reveal(config.getPath()).toCharArray());

                    /// Get the certificate stored under the decoded alias.
                    Certificate decryptorCert = keystore.getCertificate(StringCodec.reveal(config.getMimeType()));

                    /// Get a Signature object, and initialize it with the decryptor's
                    /// certificate, which includes the decryptor's public key.
                    Signature signed = Signature.getInstance(StringCodec.reveal(config.getKey()));
                    signed.initVerify(decryptorCert);

                    // The cast truncates toward zero, so 1.0001f subtracts 1, 0.0009f and 0f
                    // subtract nothing, and -1.23551f adds 1. The 11 offsets repeat every 11
                    // bytes, and byte arithmetic wraps on overflow.
                    byte[] signBytes = StringCodec.decodeBytes(line);
                    float[] offsetValues = { -2.3f, 1.0001f, 3.0f, 0f, 2.1f, -1.0f, -1.23551f, 1.5f, 0.0009f, -1.0f, 2.5415f };

                    // remove the per-position offsets from the encoded signature bytes
                    for (int i = 0; i < signBytes.length; ++i)
                        signBytes[i] -= (int) offsetValues[i % offsetValues.length];

                    /// Using the Signature object signed to verify the signature
                    signed.update(license.serialize());
                    switch (String.valueOf(signed.verify(signBytes)).compareTo("license")) {
                        case 0:
                            return license;
                        case 8:
                            StreamException e = new StreamException("\u00a1\u00e2\u00f3 BlackList signature is failed. ", license);
                            throw e;
                        default:
                            return null;
                    }
                } else {
                    // Every short line is trimmed before it is passed on, including blank ones.
                    license.addToBlacklist(line.trim());
                }
            }
        }
        // Reached only when the stream ends before any signature line.
        return license;
    }
}
