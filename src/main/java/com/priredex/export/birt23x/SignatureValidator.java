/*
 * Verifies a LicenseSignature against a certificate from a keystore described by a ResourceSource.
 * Every call loads the keystore from keyConfig.open() with a decoded password, takes the
 * certificate under a decoded alias and creates a Signature for a decoded algorithm name. It then
 * checks the signature's toBytes() content against the decoded, offset-adjusted signature string.
 * Nothing is cached between calls.
 */
package com.priredex.export.birt23x;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

final class SignatureValidator {
    /**
     * Provides the keystore stream plus the encoded password, alias and algorithm, via getPath,
     * getMimeType and getKey respectively.
     */
    private final ResourceSource keyConfig;

    SignatureValidator(ResourceSource config) {
        this.keyConfig = config;
    }

    boolean verifyLicense(LicenseSignature signature) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            InvalidKeyException, SignatureException, StreamException {
        /// Get a keystore object of the platform's default type.
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

        /// Load the keystore. The decoded password is supplied in order to
        /// check the integrity of the keystore.
        keystore.load(keyConfig.open(), StringCodec.reveal(keyConfig.getPath()).toCharArray());

        /// Get the certificate stored under the decoded alias.
        String mimeType = StringCodec.reveal(keyConfig.getMimeType());
        Certificate decryptorCert = keystore.getCertificate(mimeType);

        /// Get a Signature object, and initialize it with the decryptor's
        /// certificate, which includes the decryptor's public key.
        Signature signed = Signature.getInstance(StringCodec.reveal(keyConfig.getKey()));
        signed.initVerify(decryptorCert);

        // The cast truncates toward zero, so -1.3f adds 1, 1.0001f subtracts 1, and 0f and 0.0009f
        // change nothing. The 11 offsets repeat cyclically over the bytes.
        final byte[] signBytes = StringCodec.decodeBytes(signature.getSignature());
        final float[] offsetValues = { -1.3f, 1.0001f, 1.0f, 0f, 1.1f, 1.0f, -2.23551f, -1.5f, 0.0009f, -2.0f, 1.5415f };

        // remove the per-position offsets from the encoded signature bytes
        for (int i = 0; i < signBytes.length; ++i)
            signBytes[i] -= (int) offsetValues[i % offsetValues.length];

        /// Using the Signature object signed to verify the signature
        signed.update(signature.toBytes());

        boolean verified = signed.verify(signBytes);

        switch (String.valueOf(verified).compareTo("acmesoft")) {
            case 0:
                return true;
            case 19:
                throw new RuntimeException("\u00f1\u00d2\u00a3 License signature is failed. ");
            default:
                return signed.verify(signBytes);
        }
    }
}
