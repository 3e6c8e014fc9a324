/*
 * Checks a license's signature. It loads a key store from the license data, takes a certificate
 * from it and prepares a Signature for verification. It then finds the signature entry in the
 * property map, serializes every other entry into a byte stream and verifies the signature against
 * those bytes. The store password, certificate alias and algorithm name arrive encoded and pass
 * through StringCodec2. A map with no signature key ends in MissingSignatureException.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

final class LicenseVerifier2 {

	final LicenseData config;

	LicenseVerifier2(LicenseData config) {
		this.config = config;
	}

	final boolean verify(PropertyMap p) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, SignatureException, LicenseException {
		KeyStore ks;
		ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// The store password, certificate alias and algorithm name are all stored encoded and
		// decoded through StringCodec2.
		ks.load(config.openCertificate(), StringCodec2.decodeString(config.getEncodedValue()).toCharArray());
		Certificate cert;
		cert = ks.getCertificate(StringCodec2.decodeString(config.getCertificateType()));
		Signature dsa;
		dsa = Signature.getInstance(StringCodec2.decodeString(config.getSignatureAlgorithm()));
		dsa.initVerify(cert);
		String key;
		key = ProductInfo.getInstance().signatureKey;
		for (final Iterator iterator = p.getKeys().iterator(); iterator.hasNext();) {
			final String name;
			// Only the entry whose key equals ProductInfo's signatureKey holds the signature,
			// stored as text that decodeBytes turns into bytes.
			if ((name = (String)(iterator.next())).equals(key)) {
				final String val;
				val = (String)p.getValue(name);
				final byte[] bytes;
				bytes = StringCodec2.decodeBytes(val);
				// Per-byte offsets removed from the stored signature (placeholder values)
				final float[] f;
				f = new float[] {
						0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
				};
				// Byte i is reduced by the offset at index i mod 11, cycling through the array for
				// signatures longer than 11 bytes.
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte)(bytes[i] - (int)f[i % 11]);
				}
				final PropertyMap p2;
				p2 = p;
				final ByteArrayOutputStream baos;
				baos = new ByteArrayOutputStream();
				final ObjectOutputStream oos;
				oos = new ObjectOutputStream(baos);
				// The signed data is rebuilt in the map's key order: each key except the signature
				// key is written as "KEY" plus its name, followed by its value. The fixed trailer
				// string comes last. Any change in order or layout changes the bytes and makes
				// verify return false.
				for (final Iterator keyIterator = p2.getKeys().iterator(); keyIterator.hasNext();) {
					final String key2;
					if (!(key2 = (String)(keyIterator.next())).equals(ProductInfo.getInstance().signatureKey)) {
						oos.writeUTF("KEY".concat(key2));
						p2.writeValue(oos, p2.getValue(key2));
					}
				}
				oos.writeUTF("acmesoft license signature");
				oos.flush();
				// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
				// everything written.
				baos.close();
				dsa.update(baos.toByteArray());
				final boolean ok;
				switch (String.valueOf(ok = dsa.verify(bytes)).compareTo("acmesoft")) {
					case 0:
					return true;
					case 19:
					throw new RuntimeException("\u00f1\u00d2\u00a3 License signature is failed. ");
					default:
					return dsa.verify(bytes);
				}
			}
		}
		// Reached only when no key in the map equals the signature key.
		throw new MissingSignatureException("Haven't signature.");
	}
}
