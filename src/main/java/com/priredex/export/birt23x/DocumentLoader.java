/*
 * Reads a license signature from a stream and checks it against the given resources.
 */
package com.priredex.export.birt23x;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

final class DocumentLoader {

	/**
	 * The boolean comes straight from SignatureValidator.verify. Any failure while reading the
	 * stream or checking keys, certificates or the signature is rethrown as a StreamException
	 * built from the original exception.
	 */
	static final boolean load(final InputStream stream, final ResourceSource resources) throws ExportException {
		final LicenseReader reader = new LicenseReader();
		try {
			final LicenseSignature license = reader.read(stream);
			final SignatureValidator v = new SignatureValidator(resources);
			return v.verify(license);
		}
		catch (final InvalidKeyException e) {
			throw new StreamException(e);
		}
		catch (final KeyStoreException e) {
			throw new StreamException(e);
		}
		catch (final NoSuchAlgorithmException e) {
			throw new StreamException(e);
		}
		catch (final CertificateException e) {
			throw new StreamException(e);
		}
		catch (final SignatureException e) {
			throw new StreamException(e);
		}
		catch (final IOException e) {
			throw new StreamException(e);
		}
	}

}
