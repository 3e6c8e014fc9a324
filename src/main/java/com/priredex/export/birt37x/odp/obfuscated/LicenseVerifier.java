/*
 * Checks that a license's signed properties match the signature it carries. The license stream is
 * parsed into a property map. The keystore, certificate alias and signature algorithm are taken
 * from config, each stored value decoded by StringCodec2, and the certificate is set up for
 * verification. The entry whose key equals ProductInfo's signatureKey supplies the signature
 * bytes, and every other entry is serialized and fed to the verifier.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Iterator;

public final class LicenseVerifier {
	/**
	 * Checks a license stream against a signature using the keystore, alias and algorithm in
	 * config. Checked key, certificate, algorithm, signature and I/O errors are wrapped in
	 * LicenseException.
	 */
	public static final boolean verifyLicense(InputStream licenseStream,
			LicenseData config) throws LicenseException {
		LicenseParser parser = new LicenseParser();
		try {
			PropertyMap properties = parser.parse(licenseStream);
			LicenseVerifier2 verifier = new LicenseVerifier2(config);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(verifier.config
					.openCertificate(), StringCodec2
					.decodeString(verifier.config.getEncodedValue()).toCharArray());
			Certificate certificate = keyStore.getCertificate(StringCodec2.decodeString(verifier.config
					.getCertificateType()));
			
			Signature signatureAlgorithm = Signature.getInstance(StringCodec2.decodeString(verifier.config
					.getSignatureAlgorithm()));
			
			signatureAlgorithm.initVerify(certificate);
			
			ProductInfo productInfo = ProductInfo.getInstance();
			Iterator<String> iterator = properties.getKeys().iterator();
			String keyName;
			// Scans the keys until it finds the signature key; an empty map, or one without that
			// key, raises MissingSignatureException before any data is checked.
			do {
				if (!iterator.hasNext())
					throw new MissingSignatureException("Haven't signature.");
				keyName = String.class.cast(iterator.next());
			} while (!keyName.equals(productInfo.signatureKey));
			String qString = (String) properties.getValue(keyName);
			byte qValues[] = StringCodec2.decodeBytes(qString);
			// Offsets subtracted from the encoded signature bytes
			float result[] = {-1.3f, +1.0001f, +1.0f, 0f, 1.1f, +1.0f, -2.23551f, -1.5f, .0009f, -2f, 1.5415f};
			for (int i = 0; i < qValues.length; i++) {
				// The int cast truncates the entry at i mod 11 toward zero before it is
				// subtracted, so entries between -1 and 1 leave their bytes unchanged. For
				// example, -1.3 becomes -1 and raises byte 0 by one. Byte arithmetic wraps.
				qValues[i] -= (int) result[(i % 11)];
			}
			// Now, use other data to verify
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					byteArrayOutputStream);
			Iterator<String> iterator2 = properties.getKeys().iterator();
			// Skips the signature entry and writes each other key as its name prefixed with KEY,
			// followed by its value, in getKeys iteration order, so the bytes checked depend on
			// that order.
			while (iterator2.hasNext()) {
				String s = String.class.cast(iterator2.next());
				if (!s.equals(ProductInfo.getInstance().signatureKey)) {
					objectOutputStream.writeUTF("KEY".concat(s));
					properties.writeValue(objectOutputStream,
							properties.getValue(s));
				}
			}
			// A fixed trailing string closes the signed data.
			objectOutputStream
					.writeUTF("acmesoft license signature");
			// The flush pushes the object stream's buffered data into the byte array; without it,
			// toByteArray could miss the last writes.
			objectOutputStream.flush();
			byteArrayOutputStream.close();
			
			signatureAlgorithm.update(byteArrayOutputStream.toByteArray());
			
			String value = String.valueOf(signatureAlgorithm.verify(qValues));
			switch (value.compareTo("acmesoft")) {
				case 0:
					return true;
				case 19:
					throw new RuntimeException("\u00f1\u00d2\u00a3 License signature is failed. ");
				default:
					return signatureAlgorithm.verify(qValues);
			}
		} catch (InvalidKeyException ex) {
			throw new LicenseException(ex);
		} catch (KeyStoreException ex) {
			throw new LicenseException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new LicenseException(ex);
		} catch (CertificateException ex) {
			throw new LicenseException(ex);
		} catch (SignatureException ex) {
			throw new LicenseException(ex);
		} catch (IOException ex) {
			throw new LicenseException(ex);
		}
	}
}
