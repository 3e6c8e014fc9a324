/*
 * Writes a frame's text as a VML textbox in WordprocessingML through one shared XmlStreamHandler,
 * and also holds a static license check. writeTextbox opens v:textbox and sets its inset and style
 * attributes. It then writes w:txbxContent with each paragraph and each run, and hands paragraph
 * and run properties to two helper writers built on the same handler. Each element this class
 * opens is closed through writer.handler.endElement in reverse order, so the nesting depends on
 * every start having a matching end. verifyLicense parses a license stream, checks its signature
 * entry against a certificate from a key store, and wraps checked failures in LicenseException.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ParagraphPropsWriter;
import com.priredex.export.birt.odt.obfuscated.TextDirection;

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

import javax.xml.stream.XMLStreamException;

class DocxTextWriter {

    /**
     * The handler is shared with both helper writers, so all output lands in one stream in call
     * order.
     */
    private XmlStreamHandler  writer;

    private ParagraphPropsWriter hyperlinkWriter;

    private RunPropertiesWriter runTextWriter;

    /**
     * Both helpers are built on the same handler, so their elements nest inside the ones opened
     * here.
     */
    DocxTextWriter(final XmlStreamHandler writer) {
        this.writer = writer;
        hyperlinkWriter = new ParagraphPropsWriter(writer);
        runTextWriter = new RunPropertiesWriter(writer);
    }

    final void writeTextbox(final FrameProperties props) throws XMLStreamException {
        writer.startElement("v", "textbox");
        // Inset and style are attributes of v:textbox, so they must be written before
        // w:txbxContent starts a child element.
        writeInset(props);
        writeStyle(props);
        writer.startElement("w", "txbxContent");
        // Paragraphs are written in list order; an empty list yields an empty w:txbxContent.
        for (Paragraph p : props.paragraphs) {
        	writeParagraph(p);
        }
        writer.handler.endElement(); // w:txbxContent
        writer.handler.endElement(); // v:textbox
    }

    private void writeParagraph(final Paragraph paragraph) throws XMLStreamException {
    	// w:p
        writer.startElement("w", "p");

        // w:pPr
        hyperlinkWriter.writeParagraphProperties(paragraph.properties);

        // Runs come after the paragraph properties written above, in list order.
        for (TextRun r : paragraph.runs) {
        	writeRun(r);
        }

        writer.handler.endElement(); // w:p
    }

    private void writeRun(final TextRun r) throws XMLStreamException {
        // A hyperlinked run is wrapped in w:hyperlink; hasHyperlink is checked again after the run
        // so the wrapper is closed only when it was opened.
        if (r.hasHyperlink()) {
            writer.startElement("w", "hyperlink");
            writeHyperlink(r);
        }
        // w:r
        writer.startElement("w", "r");
        // rPr
        runTextWriter.writeRunProperties(r.style);
        // w:t
        writer.startElement("w", "t");
        // xml:space
        writer.writeAttribute("xml", "space", "preserve");

        // Because xml:space is set to preserve on w:t, leading and trailing blanks in the run text
        // are kept.
        writer.writeCharacters(r.text);

        writer.handler.endElement(); // w:t
        writer.handler.endElement(); // w:r
        if (r.hasHyperlink()) {
            writer.handler.endElement(); // w:hyperlink
        }
    }

    /**
     * Writes attributes onto the w:hyperlink element just opened, so it must run before any child
     * element is started.
     */
    private void writeHyperlink(final TextRun r) throws XMLStreamException {
        // w:history
        writer.writeAttribute("w", "history", "1");

        HyperlinkTarget hyp = r.hyperlink;
        // External targets refer to a package relationship, e.g. owner id 5 gives r:id "rId5";
        // other targets get a w:anchor holding the address formatted for DOCX.
        if (hyp.getType() == HyperlinkType.EXTERNAL) {
        	// r:id
        	writer.writeAttribute("r", "id", "rId" + hyp.getOwnerId());
        } else { // w:anchor
            // get link data
            String link = hyp.formatAddress(ExportFormat.DOCX);
            writer.writeAttribute("w", "anchor", link);
        }
    }

    /**
     * A non-default direction contributes its DOCX value followed by ';', and autoFit appends
     * mso-fit-shape-to-text:t; with the default direction and no autoFit the style attribute is
     * written as an empty string.
     */
    private final void writeStyle(final FrameProperties props) throws XMLStreamException {
        TextDirection textDir = props.direction;
        final StringBuilder style = new StringBuilder();
        if (textDir != TextDirection.DEFAULT) {
            style.append(textDir.valueFor(ExportFormat.DOCX));
            style.append(';');
        }
        if (props.autoFit) {
            style.append("mso-fit-shape-to-text:t");
        }
        writer.writeAttribute("style", style.toString());
    }

    /**
     * Joins the four insets in left, top, right, bottom order, each followed by "pt", with commas
     * between them and no comma after the last.
     */
    private final void writeInset(final FrameProperties props) throws XMLStreamException {
        String left = props.leftInset + "pt,";
        String top = props.topInset + "pt,";
        String right = props.rightInset + "pt,";
        String bottom = props.bottomInset + "pt";
        writer.writeAttribute("inset", left + top + right + bottom);
    }

	/**
	 * Leaves the handler and both helpers unset; the writing methods need the handler-taking
	 * constructor, while the static verifyLicense does not use them.
	 */
	DocxTextWriter() {
		super();
	}

	/**
     * Validate license data
     * 
     * @param 	licenseStream - input stream with license file 
     * @param 	product - the product data for check
     * @return	boolean - if <code>true</code> license validation successfully completed
     * @throws 	LicenseException
     *  		- if license stream is invalid;
     * 			- value of key is invalid
     * 			- other
     */
    static boolean verifyLicense(InputStream licenseStream, LicenseData product) throws LicenseException {
    	LicenseParser reader = new LicenseParser();
    	LicenseVerifier2 check = null;
    	PropertyMap file = null;
    	try {
			file = reader.parse(licenseStream);
			check = new LicenseVerifier2(product);
	    	// The key store uses the platform default type and is loaded from the config's
	    	// certificate stream, with a password decoded by StringCodec2.
	    	KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    	keyStore.load(check.config.openCertificate(), 
	    			StringCodec2.decodeString(check.config.getEncodedValue()).toCharArray());
	    	
	    	// The certificate alias and the signature algorithm are both decoded from config
	    	// values before use.
	    	Certificate certificate = keyStore.getCertificate(
	    			StringCodec2.decodeString(check.config.getCertificateType()));
	    	Signature signature = Signature.getInstance(
	    			StringCodec2.decodeString(check.config.getSignatureAlgorithm()));
	    	// After initVerify the verifier only collects data through update, which happens once
	    	// the signed content has been rebuilt below.
	    	signature.initVerify(certificate);
	    	// name of the license key that holds the encoded signature
	    	ProductInfo metaInfo = ProductInfo.getInstance();
	    	String actualSignature = metaInfo.signatureKey;
			String signatureKey = null;
			
			// Looks for a license key equal to the product's signatureKey name; if none matches,
			// MissingSignatureException is thrown.
			for (String key : file.getKeys()) {
				if (key.equals(actualSignature)) {
					signatureKey = key;
					break;
				}
			}
			
			if (signatureKey == null) {
				throw new MissingSignatureException("Haven't signature.");
			} else {
				byte[] signBytes = StringCodec2.decodeBytes((String)file.getValue(signatureKey));
				// bytes and signBytes are the same array, so the loop below changes the decoded
				// signature in place, subtracting an 11-entry repeating mask, each entry cast to
				// int, from each byte.
				byte[] bytes = signBytes;
				// unmask the stored signature bytes
				float[] mask = new float[] { -1.3f, 1.0001f, 1, 0, 1.1f, 1, -2.23551f, -1.5f, 0.0009f, -2.0f, 1.5415f };
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] -= (int) mask[i % 11];
				}
				
				// Rebuilds the signed data by serializing every entry except the signature, each
				// as its key prefixed with "KEY" followed by its value in getKeys order, and then
				// a fixed trailer string; any change to the order, prefix or trailer changes the
				// bytes and verification then fails.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream obOut = new ObjectOutputStream(out);
				
				for (String key : file.getKeys()) {
					if (!key.equals(actualSignature)) {
						obOut.writeUTF("KEY" + key);
						file.writeValue(obOut, file.getValue(key));
					}
				}
				obOut.writeUTF("priredex license signature");
				// Flushing pushes the object stream's buffered data into out before toByteArray
				// reads it.
				obOut.flush();
				out.close();
			
				byte[] byte2 = out.toByteArray();
				
				signature.update(byte2);
				
				// The Boolean result is turned into "true" or "false" and compared with a fixed
				// string, and the switch picks its branch from that difference.
				switch (Boolean.valueOf(signature.verify(bytes)).toString().compareTo("priredex")) {
				case 19:throw new RuntimeException("\u00f1\u00d2\u00a3 License signature is failed. ");
				
				case 0: return true;
				
				default : return signature.verify(bytes);
				}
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
