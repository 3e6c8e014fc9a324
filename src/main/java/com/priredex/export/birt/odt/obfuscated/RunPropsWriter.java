/*
 * Turns a TextStyle into a w:rPr element. writeRunProperties walks the style's properties in a
 * fixed order and writes each one only when its set flag, or a non-null sub-object, marks it
 * present. It uses writeValueElement for simple w:val children and underlineValue to name the
 * underline style. Most flags are read through accessor methods, while complex script, emboss and
 * imprint are read straight from the setFlags and valueFlags bit masks. The class also holds
 * verifyLicense, which reads license data, rebuilds the signed payload from its entries and checks
 * it against a certificate loaded from a key store.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.BrushStyle;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.Color;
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
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

/**
 * Writes the w:rPr block of a run from TextStyle. Each property is written only when its
 * set flag is on.
 */
class RunPropsWriter 
{

	private XmlStreamHandler writer;

	RunPropsWriter(XmlStreamHandler paramXmlWriter)
	{	
		this.writer = paramXmlWriter;
	}

	/**
	 * Write props of run.
	 *
	 */
	final void writeRunProperties(TextStyle cp) throws XMLStreamException
	{
		// A null style writes no rPr element at all.
		if (cp == null)
		{
			return;
		}

		writer.startElement("w", "rPr");

		if (cp.isBoldSet()) // bold		
		{
			// Boolean properties are written as w:val true or false, so a set but false bold
			// explicitly turns bold off.
			writeValueElement("w", "b", String.valueOf(cp.isBold()));
		}
		if (cp.isBoldCsSet()) // complex script bold		
		{
			writeValueElement("w", "bCs", String.valueOf(cp.isBoldCs()));
		}
		if (cp.isCapsSet()) //caps			
		{
			writeValueElement("w", "caps", String.valueOf(cp.isCaps()));
		}
		if (cp.isColorSet()) // color		
		{
			Color f = cp.getColor();
			writeValueElement("w", "color", ColorFormatter.toHex(f));
		}
		// Bit 8 in setFlags marks complex script as present, and the same bit in valueFlags holds
		// its value. The empty w:cs element is written only when both bits are on.
		if ((cp.setFlags & 8) != 0 && (cp.valueFlags & 8) != 0) // complex script
		{
			writer.writeEmptyElement("w", "cs");
		}
		if (cp.isDoubleStrikeSet()) //double strike			
		{
			writeValueElement("w", "dstrike", String.valueOf(cp.isDoubleStrike()));
		}
		if ((cp.setFlags & 0x20) != 0) // emboss		
		{
			// Emboss uses bit 0x20 of the same two masks, but unlike cs it is written for either
			// value, as true or false.
			boolean embos = (cp.valueFlags & 0x20) != 0;
			writeValueElement("w", "emboss", String.valueOf(embos));
		}
		// Hidden follows the cs pattern: a set but false value writes nothing.
		if (cp.isHiddenSet() && cp.isHidden()) // <w:hidden>
		{
			writer.writeEmptyElement("w", "hidden");
		}
		if ((cp.setFlags & 0x100) != 0) // imprint
		{
			// Imprint is bit 0x100 and, like emboss, is written for either value.
			writeValueElement("w", "imprint", String.valueOf((cp.valueFlags & 0x100) != 0));
		}
		if (cp.isItalicSet()) // italic			
		{
			writeValueElement("w", "i", String.valueOf(cp.isItalic()));
		}
		if (cp.isItalicCsSet()) // complex script italic			
		{
			writeValueElement("w", "iCs", String.valueOf(cp.isItalicCs()));
		}
		if (cp.isNoProofSet()) // no proofing			
		{
			writeValueElement("w", "noProof", String.valueOf(cp.isNoProof()));
		}
		if (cp.isOutlineSet()) //outline 			
		{
			writeValueElement("w", "outline", String.valueOf(cp.isOutline()));
		}
		if (cp.isShadowSet()) // shadow 			
		{
			writeValueElement("w", "shadow", String.valueOf(cp.isShadow()));
		}
		if (cp.isSizeSet()) // size					
		{
			// The stored size is halved before conversion. For a stored 24, the value 12.0 goes to
			// convertSize and the result is truncated to int.
			float size = cp.size / 2.0F;
			writeValueElement("w", "sz", String.valueOf(String.valueOf((int) ColorFormatter.convertSize(size))));
		}
		if (cp.isSizeCsSet()) // complex script size				
		{
			float bidisize = cp.sizeCs / 2.0F;
			writeValueElement("w", "szCs", String.valueOf(String.valueOf((int) ColorFormatter.convertSize(bidisize))));
		}
		if (cp.isSmallCapsSet()) // small caps 			
		{
			writeValueElement("w", "smallCaps", String.valueOf(cp.isSmallCaps()));
		}
		if (cp.isStrikeSet()) // striked			
		{
			writeValueElement("w", "strike", String.valueOf(cp.isStrike()));
		}
		if (cp.vertAlign != null) // vertical align	
		{
			writeValueElement("w", "vertAlign", cp.vertAlign.toFormatValue(ExportFormat.DOCX));
		}

		if (cp.language != null) // language										
		{
			// The w:lang element is written whenever language is non-null, even if none of the
			// three locales below adds an attribute.
			writer.startElement("w", "lang");
			DocumentSettings bd = cp.language;
			if (bd.locale != null)
			{
				Locale l = bd.locale;
				// A locale is written as language-country only when both parts are non-empty. For
				// example, en with US gives en-US, while a language-only locale adds no attribute.
				if (l.getLanguage().length() > 0 && l.getCountry().length() > 0)
				{
					writer.writeAttribute("w", "val", l.getLanguage() + "-" + l.getCountry());
				}
			}
			Locale loc = bd.bidiLocale;
			if (loc != null)
			{
				if (loc.getLanguage().length() > 0 && loc.getCountry().length() > 0)
				{
					writer.writeAttribute("w", "bidi", loc.getLanguage() + "-" + loc.getCountry());
				}
			}
			Locale syncLoc = bd.eastAsiaLocale;
			if (syncLoc != null)
			{
				if (syncLoc.getLanguage().length() > 0 && syncLoc.getCountry().length() > 0)
				{
					writer.writeAttribute("w", "eastAsia", syncLoc.getLanguage() + "-" + syncLoc.getCountry());
				}
			}

			writer.endElement();
		}

		if (cp.fonts != null) // font family						
		{
			writer.startElement("w", "rFonts");
			BrushStyle family = cp.fonts;
			// The latin name fills both ascii and hAnsi, and latinTheme fills both asciiTheme and
			// hAnsiTheme. Each attribute is skipped when its field is null.
			if (family.latin != null)
			{
				writer.writeAttribute("w", "ascii", family.latin);
			}
			if (family.latinTheme != null)
			{
				writer.writeAttribute("w", "asciiTheme", family.latinTheme);
			}
			if (family.complexScript != null)
			{
				writer.writeAttribute("w", "cs", family.complexScript);
			}
			if (family.complexScriptTheme != null)
			{
				writer.writeAttribute("w", "cstheme", family.complexScriptTheme);
			}
			if (family.latin != null)
			{
				writer.writeAttribute("w", "hAnsi", family.latin);
			}
			if (family.latinTheme != null)
			{
				writer.writeAttribute("w", "hAnsiTheme", family.latinTheme);
			}
			if (family.eastAsian != null)
			{
				writer.writeAttribute("w", "eastAsia", family.eastAsian);
			}
			if (family.eastAsianTheme != null)
			{
				writer.writeAttribute("w", "eastAsiaTheme", family.eastAsianTheme);
			}

			writer.endElement();
		}
		if (cp.underline != null) // underline		
		{
			writer.startElement("w", "u");

			UnderlineSpec u = cp.underline;
			if (u.isColorSet())
			{
				String underlineColor = ColorFormatter.toHex(u.getColor());
				writer.writeAttribute("w", "color", underlineColor);
			}

			// w:val is always written, and a null style becomes none. The color attribute appears
			// only when its own set flag is on.
			String uval = underlineValue(u.style);
			writer.writeAttribute("w", "val", uval);

			writer.endElement();
		}
		writer.endElement();
	}

	private static String underlineValue(UnderlineStyle u)
	{
		String underlineValue;
		// Both null and any constant not listed in the switch map to none.
		if (u == null)
		{
			underlineValue = "none";
		}
		else
		{
			switch (u)
			{
				case DASH:
					underlineValue = "dash";
					break;
				case DASH_DOT_DOT_HEAVY:
					underlineValue = "dashDotDotHeavy";
					break;
				case DASH_DOT_HEAVY:
					underlineValue = "dashDotHeavy";
					break;
				// Some output names differ from the constant names: DASH_HEAVY becomes dashedHeavy
				// and WAVE_DOUBLE becomes wavyDouble.
				case DASH_HEAVY:
					underlineValue = "dashedHeavy";
					break;
				case DASH_LONG:
					underlineValue = "dashLong";
					break;
				case DASH_LONG_HEAVY:
					underlineValue = "dashLongHeavy";
					break;
				case DOT_DASH:
					underlineValue = "dotDash";
					break;
				case DOT_DOT_DASH:
					underlineValue = "dotDotDash";
					break;
				case DOTTED:
					underlineValue = "dotted";
					break;
				case DOTTED_HEAVY:
					underlineValue = "dottedHeavy";
					break;
				case DOUBLE:
					underlineValue = "double";
					break;
				case NONE:
					underlineValue = "none";
					break;
				case SINGLE:
					underlineValue = "single";
					break;
				case THICK:
					underlineValue = "thick";
					break;
				case WAVE:
					underlineValue = "wave";
					break;
				case WAVE_DOUBLE:
					underlineValue = "wavyDouble";
					break;
				case WAVE_HEAVY:
					underlineValue = "wavyHeavy";
					break;
				case WORDS:
					underlineValue = "words";
					break;
				default:
					underlineValue = "none";
			}
		}

		return underlineValue;
	}

	/**
	 * Helper method which supports writing values stored in w:val attribute.
	 *
	 */
	private void writeValueElement(String ns, String value, String val) throws XMLStreamException
	{
		// The element uses the given prefix, but the val attribute always uses the w prefix.
		writer.startElement(ns, value);
		writer.writeAttribute("w", "val", val);
		writer.endElement();
	}

	/**
	 * writer stays null, so an instance built here cannot write properties.
	 */
	RunPropsWriter()
	{
	}
	
	static boolean verifyLicense(InputStream stream, SignatureContext ctx)
			throws LicenseException 
		{
			// The license entries are read first; everything after depends on the key set they
			// return.
			LicenseReader reader = new LicenseReader();
			try
			{
				LicenseData data = reader.read(stream);

				VerifierContext verifier = new VerifierContext(ctx);
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				
				// The key store password, certificate alias and signature algorithm all come from
				// the context in encoded form and are decoded with Base64Codec just before use.
				keyStore.load(verifier.context.getKeyStoreStream(), Base64Codec.decodeString(verifier.context.getKeyStorePassword())
						.toCharArray());
					

				Certificate certificate = keyStore.getCertificate(Base64Codec
						.decodeString(verifier.context.getCertificateAlias()));

				Signature signature = Signature.getInstance(Base64Codec
						.decodeString(verifier.context.getSignatureAlgorithm()));
				// The signature is prepared to verify against the certificate's public key.
				signature.initVerify(certificate);

				String signatureKey = BuildInfo.getInstance().signatureKey;

				// Only the entry whose key equals the build's signature key is used. If no entry
				// matches, the loop ends and MissingSignatureException is thrown.
				for (String key : data.keys()) {
					if (key.equals(signatureKey)) {
						String signatureString = (String) data.get(key);
						byte[] signatureBytes = Base64Codec
								.decode(signatureString);
						// offsets removed from the decoded signature bytes
						float[] decrypt = new float[] { 0f, 0f, 0f, 0f,
								0f, 0f, 0f, 0f, 0f, 0f,
								0f };
						// Each decoded byte has the table entry at its index modulo the table
						// length subtracted, so the table repeats across a signature longer than
						// itself.
						for (int i = 0; i < signatureBytes.length; i++) {
							signatureBytes[i] -= (int) decrypt[i % decrypt.length];
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The payload must be rebuilt exactly as it was signed, because any change
						// to its order or format changes the bytes and verification fails. It is
						// the ObjectOutputStream header, then each non-signature entry as KEY plus
						// its name followed by its value in the order keys() returns, then a fixed
						// trailer string.
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						for (String k : data.keys()) {
							if (!k.equals(BuildInfo.getInstance().signatureKey)) {
								oos.writeUTF("KEY" + k);
								data.writeValue(oos, data.get(k));
							}
						}
						oos.writeUTF("acmesoft license signature");
						oos.flush();
						baos.close();

						signature.update(baos.toByteArray());

						// compares "true" or "false" with the marker string
						switch (String.valueOf(signature.verify(signatureBytes)).compareTo("acmesoft")) {
							case 0:
								return true;
							case 19:
								throw new RuntimeException("\u00f1\u00d2\u00a3 License signature is failed. ");
							default:
								return signature.verify(signatureBytes);
						}
					} 
				}
				throw new MissingSignatureException("Haven't signature.");
			}
			catch (InvalidKeyException e)
			{
				// Each catch wraps its cause, so callers see BlackListException alike for key, key
				// store, algorithm, certificate, signature and I/O failures.
				throw new BlackListException(e);
			}
			catch (KeyStoreException e)
			{
				throw new BlackListException(e);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new BlackListException(e);
			}
			catch (CertificateException e)
			{
				throw new BlackListException(e);
			}
			catch (SignatureException e)
			{
				throw new BlackListException(e);
			}
			catch (IOException e)
			{
				throw new BlackListException(e);
			}
	}

}
