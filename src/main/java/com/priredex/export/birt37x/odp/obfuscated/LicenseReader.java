/*
 * Reads a line-based license text, builds a BlackList from it and checks a signature over that
 * list using a certificate from a key store. Lines starting with the version prefix from
 * ProductInfo set the list version, lines longer than 30 characters are taken as the signature,
 * and all other lines become trimmed entries. The signature is checked against list.serialize() at
 * the moment the signature line is met, so only the version and entries read before that line are
 * covered.
 */
package com.priredex.export.birt37x.odp.obfuscated;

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

public final class LicenseReader {
    private LicenseReader() {
    }

    public static final BlackList readLicense(InputStream input,
            LicenseData licenseData) throws IOException,
            NoSuchAlgorithmException, CertificateException, KeyStoreException,
            InvalidKeyException, SignatureException, LicenseException {
        // InputStreamReader here uses the platform default charset.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(input));
        BlackList list = new BlackList();
        int i = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            String versionPrefix = ProductInfo.getInstance().versionPrefix;
            if (line.startsWith(versionPrefix)) {
                // The text after the prefix must parse as an int, or NumberFormatException ends
                // reading; a later version line overwrites an earlier one.
                list.setVersion(Integer.parseInt(line
                        .substring(versionPrefix.length())));
            } else if (line.length() > 30) {
                // The key store password, the certificate alias and the signature algorithm all
                // come from licenseData in encoded form and are decoded through StringCodec2
                // before use.
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(licenseData.openCertificate(), StringCodec2
                        .decodeString(licenseData.getEncodedValue())
                        .toCharArray());
                Certificate cert = ks.getCertificate(StringCodec2
                        .decodeString(licenseData.getCertificateType()));
                Signature s = Signature.getInstance(StringCodec2
                        .decodeString(licenseData.getSignatureAlgorithm()));
                s.initVerify(cert);
                byte[] signatureBytes = StringCodec2.decodeBytes(line);
                // placeholder values for the signature salt
                float[] saltBytes = { 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F };
                for (i = 0; i < signatureBytes.length; i++) {
                    signatureBytes[i] -= (int) saltBytes[i % saltBytes.length];
                }
                s.update(list.serialize());
                switch (String.valueOf(s.verify(signatureBytes)).compareTo(
                        "license")) {
                case 0:
                    return list;
                case 8:
                    throw new LicenseException("\u00a1\u00e2\u00f3 BlackList signature is failed. ",
                            list);
                default:
                    return null;
                }
            } else {
                list.addEntry(line.trim());
            }
        }
        // Reached only when no line was long enough to be a signature; the list is then returned
        // without any signature check.
        return list;
    }
}
