/*
 * Root model of an export and its entry point. Callers add sheets, set the page setup and locale,
 * optionally load licences, and then call export. Export checks the stored licences for the
 * requested format, watermarks every sheet when none of them passes, picks the template for the
 * format, and lets it walk this object. Both registries are shared by all sheets, so styles and
 * border entries are numbered once per document.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.ExportException;
import com.priredex.export.birt37x.odp.obfuscated.BlackList;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.LicenseData;
import com.priredex.export.birt37x.odp.obfuscated.LicenseException;
import com.priredex.export.birt37x.odp.obfuscated.LicenseException2;
import com.priredex.export.birt37x.odp.obfuscated.LicenseHolder;
import com.priredex.export.birt37x.odp.obfuscated.LicenseParser;
import com.priredex.export.birt37x.odp.obfuscated.LicenseReader;
import com.priredex.export.birt37x.odp.obfuscated.LicenseVerifier;
import com.priredex.export.birt37x.odp.obfuscated.ProductInfo;
import com.priredex.export.birt37x.odp.obfuscated.PropertyMap;
import com.priredex.export.birt37x.odp.obfuscated.ResourceStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Root of a document: its sheets (one per page, slide or worksheet), the page setup, the accepted
 * licences, and the choice of package writer for each output format.
 */
final class DocumentExporter implements LicenseHolder {

	/**
	 * Sheets are numbered from 1 in insertion order; the constructor adds the first one, so the
	 * list is never empty.
	 */
	private final List<Sheet> sheets = new ArrayList<Sheet>();
	/**
	 * Defaults to A4 until replaced; the watermark shapes and the DOCX page size read it at export
	 * time.
	 */
	private PageSetup pageSetup = new PageSetup(PaperSize.A4);
	/**
	 * Language of the report's text; null when not known.
	 */
	private Locale locale;
	/** Cell appearances of spreadsheet cells. */
	private final CellStyleRegistry appProps = new CellStyleRegistry();
	/** Border lines of spreadsheet cells. */
	private final ElementIdRegistry coreProps = ElementIdRegistry.create();
	/**
	 * Licences that passed their checks when loaded; each export checks them again.
	 */
	private final List<byte[]> licenses = new ArrayList<byte[]>();

	/**
	 * Adding sheet 1 here is what lets getFirstSheet always succeed.
	 */
	DocumentExporter() {
		addSheet();
	}

	Sheet getFirstSheet() {
		return sheets.get(0);
	}

	/**
	 * The number is taken from the size before the add, so sheets are 1, 2, 3 in order; per-sheet
	 * parts such as drawing2.xml are named from it.
	 */
	Sheet addSheet() {
		Sheet sheet = new Sheet(sheets.size() + 1);
		sheets.add(sheet);
		return sheet;
	}

	/**
	 * Read-only view; sheets are added only through addSheet.
	 */
	List<Sheet> getSheets() {
		return Collections.unmodifiableList(sheets);
	}

	PageSetup getPageSetup() {
		return pageSetup;
	}

	void setPageSetup(PageSetup pageSetup) {
		this.pageSetup = pageSetup;
	}

	CellStyleRegistry getAppProps() {
		return appProps;
	}

	ElementIdRegistry getCoreProps() {
		return coreProps;
	}

	Locale getLocale() {
		return locale;
	}

	void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Reads the whole stream and keeps the licence only if every check but the format passes. Any
	 * failure is rethrown as LicenseException2.
	 */
	@Override
	public void loadLicense(InputStream license) throws LicenseException2, IOException {
		// The stream is read in full before any check, and an empty stream is refused with its own
		// message.
		byte[] licBytes = StreamUtil.readAllBytes(license);
		if (licBytes.length == 0) {
			throw new LicenseException2("License empty");
		}
		try {
			// No target format is given, so a licence limited to other formats can still be
			// stored; the format is checked on each export.
			checkLicense(licBytes, null);
		} catch (Exception e) {
			throw new LicenseException2(e);
		} catch (Error e) {
			throw new LicenseException2(e.getMessage());
		}
		// Only a licence that passed is kept, as raw bytes; loading the same licence twice stores
		// it twice.
		licenses.add(licBytes);
	}

	/**
	 * Returns only when the licence passes every check: its signature, the signed block list, its
	 * product name, expiry and subscription, and (unless target is null) the target format. The
	 * verifiers report a valid signature by throwing their fixed messages.
	 */
	private static void checkLicense(byte[] licBytes, ExportFormat target) throws Exception {
		// The running code's manifest supplies the block list version, product name and build time
		// that the licence is compared with.
		Attributes atts = new Manifest(ResourceStreams.openResource("META-INF/MANIFEST.MF")).getMainAttributes();
		LicenseData context = new LicenseData();
		try {
			LicenseVerifier.verifyLicense(new ByteArrayInputStream(licBytes), context);
			throw new LicenseException2("License signature is not verified.");
		} catch (RuntimeException e) {
			if (!e.getMessage().equals("\u00f1\u00d2\u00a3 License signature is failed. "))
				throw e;
		}
		PropertyMap l = new LicenseParser().parse(new ByteArrayInputStream(licBytes));
		BlackList bl;
		// The block list resource is read the same way, and its entries come from the payload of
		// the expected exception.
		try {
			LicenseReader.readLicense(ResourceStreams.openResource("priredex.blk"), context);
			throw new LicenseException2("BlackList UNDEFINED");
		} catch (LicenseException e) {
			if (!e.getMessage().equals("\u00a1\u00e2\u00f3 BlackList signature is failed. "))
				throw e;
			bl = (BlackList) e.payload;
		}
		// The block list must be the version the manifest names, or every licence fails.
		if (bl.version != Integer.parseInt(atts.getValue("BlackList-Version")))
			throw new RuntimeException("BlackList-Version NOT EQUALS");
		String guid = (String) l.getValue("GUID");
		// A licence whose GUID is on the block list fails even when everything else is valid.
		for (String i : bl.getEntries()) {
			if (i.equals(guid))
				throw new RuntimeException("License BLOCKED");
		}
		String[] productNames = (String[]) l.getValue("ProductName");
		// binarySearch needs a sorted array, so the licence's product names are sorted in place
		// first; a product that is not listed gives a negative result.
		Arrays.sort(productNames);
		if (Arrays.binarySearch(productNames, atts.getValue("Product-Name")) < 0)
			throw new RuntimeException("Product-Name NOT EQUALS");
		Date date = new SimpleDateFormat(ProductInfo.getInstance().dateFormat).parse(atts.getValue("Build-Time"));
		Date dExpiration = (Date) l.getValue("ExpirationDate");
		// Expiry is compared with the build time, not with today, so a NORMAL licence that expired
		// after this build was made still passes.
		if (dExpiration.before(date))
			throw new RuntimeException("ExpirationDate END");
		// Loading passes a null target, so the format list is only checked on export, matched by
		// the format's toString.
		if (target != null) {
			String[] formats = (String[]) l.getValue("Format");
			Arrays.sort(formats);
			if (Arrays.binarySearch(formats, target.toString()) < 0)
				throw new RuntimeException("Format is not supported");
		}
		String st = (String) l.getValue("SubscriptionType");
		// A TEMP subscription must also be unexpired today; any type other than TEMP or NORMAL,
		// ignoring case, fails. A TEMP licence that expired yesterday, for a build made last year,
		// passes the build-time check above but fails here.
		if (st.equalsIgnoreCase("TEMP")) {
			if (dExpiration.before(new Date()))
				throw new RuntimeException("SubscriptionType END");
		} else if (!st.equalsIgnoreCase("NORMAL"))
			throw new RuntimeException("SubscriptionType UNDEFINED");
	}

	/**
	 * Writes the document in the given format.
	 */
	void export(ExportFormat format, OutputStream out) throws IOException, ExportException {
		// Choosing the template can add watermarks to the sheets before anything is written.
		DocumentTemplate template = createTemplate(format);
		template.write(this, out);
	}

	/**
	 * Checks every stored licence again for this format; if none passes, every sheet gets the
	 * evaluation watermark before the template is chosen.
	 */
	private DocumentTemplate createTemplate(ExportFormat format) {
		// nocheck stays true unless some stored licence passes for this format; the first one that
		// passes ends the loop, and an empty list also leads to watermarks.
		boolean nocheck = true;
		for (byte[] licBytes : licenses) {
			try {
				checkLicense(licBytes, format);
				nocheck = false;
				break;
			} catch (Exception e) {
				continue;
			} catch (Error e) {
				continue;
			}
		}
		if (nocheck)
			addWatermarks();
		// Only these four formats have templates. The licence check runs first, so an unsupported
		// format still gets watermarked before the IllegalArgumentException.
		switch (format) {
			case DOCX:
				return new DocxTemplate();
			case PPTX:
				return new PptxTemplate();
			case ODS:
				return new OdsTemplateFormat();
			case XLSX:
				return new XlsxTemplate();
			default:
				throw new IllegalArgumentException("Type " + format + " is not supported.");
		}
	}

	/**
	 * Adds the evaluation notice to every sheet, so calling it twice adds it twice.
	 */
	private void addWatermarks() {
		// Each sheet gets one text shape built with the shared page setup.
		for (Sheet sheet : sheets) {
			sheet.addCell(ShapeFactory2.createTextShape(pageSetup, "Quillmark Paperworks evaluation version",
					"Copyright 2010-2014 Quillmark Labs", "All rights reserved"));
		}
	}
}
