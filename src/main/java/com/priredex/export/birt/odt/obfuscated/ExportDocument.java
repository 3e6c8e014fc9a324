/*
 * Holds an export's pages, one page size shared by all of them (A4 at first), lazily created
 * registries, a two-way page-name index and the license bytes accepted so far. write asks
 * createWriter for a PackageWriter matching the format. createWriter first re-checks every stored
 * license against the jar manifest, and when none passes, drawPages adds notice shapes to every
 * page before the writer runs. loadLicense and createWriter run much the same chain of checks, but
 * only createWriter also checks the target format.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.CellStyleRegistry;
import com.priredex.export.birt37x.odp.obfuscated.BorderRegistry;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.Worksheet;
import com.priredex.export.birt37x.odp.obfuscated.Row;
import com.priredex.export.birt37x.odp.obfuscated.ProductInfo;
import com.priredex.export.birt37x.odp.obfuscated.ResourceStreams;
import com.priredex.export.birt37x.odp.obfuscated.LicenseParser;
import com.priredex.export.birt37x.odp.obfuscated.PropertyMap;
import com.priredex.export.birt37x.odp.obfuscated.LicenseData;
import com.priredex.export.birt37x.odp.obfuscated.LicenseHolder;
import com.priredex.export.birt37x.odp.obfuscated.LicenseReader;
import com.priredex.export.birt37x.odp.obfuscated.LicenseException;
import com.priredex.export.birt37x.odp.obfuscated.LicenseException2;
import com.priredex.export.birt37x.odp.obfuscated.BlackList;
import com.priredex.export.birt37x.odp.obfuscated.LicenseVerifier;
import com.priredex.export.birt37x.odp.obfuscated.OdpTemplate;
import com.priredex.export.birt37x.odp.obfuscated.PptxTemplate;
import com.priredex.export.birt37x.odp.obfuscated.SpreadsheetPackageWriter;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class ExportDocument implements LicenseHolder {
	
	/**
	 * List order is page order, and each page is numbered by its position plus one when it is
	 * added.
	 */
	private List<Page> pages = new ArrayList<Page>();// страницы
	private final DocumentModel model = new DocumentModel();
	
	/**
	 * This is one size object for the whole document. OdtPageEmitter.moveTo overwrites its size
	 * for each new page, and drawPages reads it for pages without a table.
	 */
	private PageSize canvas = new PageSize(PageSetup.A4);
	
	private CellStyleRegistry		fontRegistry = null;
	private BorderRegistry		imageRegistry = null;
	
	/**
	 * pageNames maps name to number and pageNameSlots maps number to name, with storePageName
	 * keeping the two in step.
	 */
	private Map<String, Integer> pageNames = new HashMap<String, Integer>();
	private String[] pageNameSlots;
	
	private DocumentContext context;
	
	/**
	 * Only bytes that pass every check in loadLicense are added here. createWriter checks them
	 * again on each write.
	 */
	private List<byte[]> licenses = new ArrayList<byte[]>();// лицензии
	private static boolean verified = false;
	
	/**
	 * Starts with 10 name slots and one page, so getFirstPage has a page to return from the start.
	 */
	public ExportDocument() {
		pageNameSlots = new String[10];
		context = new DocumentContext(this);
		Page defaultPage = addPage();
	}
	
	/**
	 * Reads the whole stream and accepts the bytes only if every check passes. Any Exception or
	 * Error is rethrown as LicenseException2, and nothing is added to the license list on failure.
	 */
	public final void loadLicense(InputStream license) throws LicenseException2, IOException 
	{
		// The whole stream is read before any check runs, and a zero-length result is rejected at
		// once.
		byte[] licBytes = StreamUtils.readAllBytes(license);				
		try {
			if (licBytes.length == 0)
				throw new LicenseException2("License empty");
			//check keys
			InputStream manif = ResourceStreams.openResource("META-INF/MANIFEST.MF");
			Manifest m = new Manifest(manif);
			Attributes atts = m.getMainAttributes();
			
			LicenseData context = new LicenseData();
			try {
				// If verifyLicense returns normally, the next line rejects the license. The checks
				// go on only through a RuntimeException whose message equals the fixed string
				// below.
				LicenseVerifier.verifyLicense(new ByteArrayInputStream(licBytes), context);
				throw new LicenseException2("License signature is not verified.");
			}
			catch(RuntimeException e)
			{
				try {
					if (!e.getMessage().equals("\u00f1\u00d2\u00a3 License signature is failed. "))
						throw e;
					else
					{
						LicenseParser lr = new LicenseParser();
						// The parsed map supplies the GUID, ProductName, ExpirationDate and
						// SubscriptionType values read further down.
						PropertyMap l = lr.parse(new ByteArrayInputStream(licBytes));
						try
						{
							// The block list is loaded the same way: a LicenseException with the
							// matching message carries the list in its payload.
							LicenseReader.readLicense(ResourceStreams.openResource("priredex.blk"), context);
							throw new LicenseException2("BlackList UNDEFINED");		
						}
						catch(LicenseException e1){
							try {
								if (!e1.getMessage().equals("\u00a1\u00e2\u00f3 BlackList signature is failed. "))
									throw e1;	
								else
								{
									BlackList bl = (BlackList)e1.payload;
									//версия
									int versionBlackList = Integer.parseInt(atts.getValue("BlackList-Version"));
									if (bl.version != versionBlackList)
										throw new RuntimeException("BlackList-Version NOT EQUALS");
									//блокировка
									String guid = (String)l.getValue("GUID");
									// A license whose GUID appears anywhere in the block list is
									// rejected.
									for (String i : bl.getEntries())
									{
										if (i.equals(guid))
											throw new RuntimeException("License BLOCKED");								
									}
									//имя продукта
									String [] productNames = (String[])l.getValue("ProductName");
									// The array is sorted in place first because binarySearch
									// gives a defined result only on a sorted array.
									Arrays.sort(productNames);
									if (Arrays.binarySearch(productNames, atts.getValue("Product-Name")) < 0)
										throw new RuntimeException("Product-Name NOT EQUALS");		
									
									//дата
									SimpleDateFormat sdf = new SimpleDateFormat((ProductInfo.getInstance()).dateFormat);
									// Build-Time is parsed with the product's date format. A
									// license that expired before the build date is rejected
									// whatever its subscription type.
									Date date = sdf.parse((atts.getValue("Build-Time")));					
									
									Date dExpiration = (Date)l.getValue("ExpirationDate");
									if (dExpiration.before(date))
										throw new RuntimeException("ExpirationDate END");
									String st = (String)l.getValue("SubscriptionType");
									// TEMP licenses must also be unexpired on today's date, NORMAL
									// licenses are checked only against the build date, and any
									// other type is rejected.
									if (st.equalsIgnoreCase("TEMP"))
									{
										if (dExpiration.before(new Date()))
											throw new RuntimeException("SubscriptionType END");
									}
									else if(!st.equalsIgnoreCase("NORMAL"))
										throw new RuntimeException("SubscriptionType UNDEFINED");
								}
							} catch (Exception e2) {
								throw new LicenseException2(e2);
							}
						}					 
					}
				} catch (Exception e1) {
					throw new LicenseException2(e1);
				}
			}
			catch (Exception e) {
				throw new LicenseException2(e);
			}
			
		} catch (Exception e) {
			throw new LicenseException2(e);		
		}
	
		catch (Error ex)
		{
			// An Error is turned into a LicenseException2 carrying only its message, so the Error
			// itself is not kept as the cause.
			throw new LicenseException2(ex.getMessage());
		}
		
		// This is reached only when no exception was thrown above.
		licenses.add(licBytes);		
	}
	
	public final DocumentModel getModel() 
	{
		return model;
	}
	
	public final Page addPage() 
	{
		// Numbers are one-based, so a document that already has two pages gets page 3.
		Page page = new Page(this, pages.size() + 1);
		pages.add(page);
		return page;
	}
	
	private Page addNamedPage(String name) 
	{
		Page page = new Page(this, pages.size() + 1, name);
		pages.add(page);
		return page;
	}
	
	public final Page getFirstPage() 
	{
		// The assert runs only when assertions are enabled. The constructor's first page keeps the
		// list non-empty in any case.
		assert(pages.size() > 0);
		return pages.get(0);
	}
	
	public final List<Page> getPages() {
		// Callers get a read-only view, so pages can be added only through addPage.
		return Collections.unmodifiableList(pages);
	}
	
	/**
	 * Created on the first call, and later calls return the same instance; getImageRegistry works
	 * the same way.
	 */
	public final CellStyleRegistry getFontRegistry() {
		if (fontRegistry == null)
			fontRegistry = new CellStyleRegistry();
		return fontRegistry;
	}
	
	public final BorderRegistry getImageRegistry() {
		if (imageRegistry == null)
			imageRegistry = new BorderRegistry();
		return imageRegistry;
	}

	public final PageSize getCanvas() {
		return canvas;
	}
	
	private void writeToFile(ExportFormat target, String path) throws ExportException, IOException {
		write(target, new FileOutputStream(path));
	}
	
	/**
	 * createWriter may change the pages by adding notice shapes, and it does so before the writer
	 * serializes them.
	 */
	public final void write(ExportFormat target, OutputStream outputStream) throws ExportException, IOException {
		PackageWriter writer = createWriter(target);
		writer.write(this, outputStream);
	}
	
	private void transform(ExportFormat target, InputStream template, OutputStream outputStream) throws ExportException, IOException {
		PackageWriter writer = createWriter(target);
		writer.writeTransformed(this, template, outputStream);
	}
	
	private void transformFiles(ExportFormat target, String inputFile, String outputFile) throws ExportException, IOException 
	{
		InputStream input = new FileInputStream(inputFile);
		OutputStream output = new FileOutputStream(outputFile);
		PackageWriter writer = createWriter(target);
		writer.writeTransformed(this, input, output);
	}
	
	public final DocumentContext getContext() {
		return context;
	}
	
	/**
	 * Each stored license is checked independently. Any Exception or Error skips that license, and
	 * one license passing every check, including the format check, is enough to clear nocheck.
	 */
	private PackageWriter createWriter(ExportFormat target) 
	{				
		boolean nocheck = true;
		
		for(byte[] licBytes : licenses)
		{
			// Null or empty entries are skipped without being checked.
			if (licBytes == null || licBytes.length == 0)
				continue;
			try 
			{
				
				//check keys
				InputStream manif = ResourceStreams.openResource("META-INF/MANIFEST.MF");
				Manifest m = new Manifest(manif);
				Attributes atts = m.getMainAttributes();
				
				LicenseData context = new LicenseData();
				try {
					// If verifyLicense returns normally, nothing below runs for this license and
					// it does not clear nocheck. The same holds when readLicense returns normally.
					LicenseVerifier.verifyLicense(new ByteArrayInputStream(licBytes), context);					
				}
				catch(RuntimeException e)
				{
					if (!e.getMessage().equals("\u00f1\u00d2\u00a3 License signature is failed. "))
						throw e; 
					else
					{
						LicenseParser lr = new LicenseParser();
						PropertyMap l = lr.parse(new ByteArrayInputStream(licBytes));
						try
						{
							LicenseReader.readLicense(ResourceStreams.openResource("priredex.blk"), context);
						}
						catch(LicenseException e1){
							if (!e1.getMessage().equals("\u00a1\u00e2\u00f3 BlackList signature is failed. "))
								throw e1;						
							else
							{
								BlackList bl = (BlackList)e1.payload;
								//версия
								int versionBlackList = Integer.parseInt(atts.getValue("BlackList-Version"));
								if (bl.version != versionBlackList)
									throw new RuntimeException("BlackList-Version NOT EQUALS");
								//блокировка
								String guid = (String)l.getValue("GUID");
								for (String i : bl.getEntries())
								{
									if (i.equals(guid))
										throw new RuntimeException("License BLOCKED");								
								}
								//имя продукта
								String [] productNames = (String[])l.getValue("ProductName");
								Arrays.sort(productNames);
								if (Arrays.binarySearch(productNames, atts.getValue("Product-Name")) < 0)
									throw new RuntimeException("Product-Name NOT EQUALS");						
								//дата
								SimpleDateFormat sdf = new SimpleDateFormat((ProductInfo.getInstance()).dateFormat);
								Date date = sdf.parse((atts.getValue("Build-Time")));
								Date dExpiration = (Date)l.getValue("ExpirationDate");
								if (dExpiration.before (date))
									throw new RuntimeException("ExpirationDate END");
								
								// The license's Format list must contain target.toString(), so a
								// license listing only ODT fails here when writing DOCX.
								String[] formats = (String[])l.getValue("Format");
								Arrays.sort(formats);
								if (Arrays.binarySearch(formats, target.toString()) < 0)
									throw new RuntimeException("Format is not supported");
								
								String st = (String)l.getValue("SubscriptionType");
								if (st.equalsIgnoreCase("TEMP"))
								{
									if (dExpiration.before(new Date()))
										throw new RuntimeException("SubscriptionType END");
								}
								else if(!st.equalsIgnoreCase("NORMAL"))
									throw new RuntimeException("SubscriptionType UNDEFINED");
								
								// This line is reached only after every check above has passed for
								// this license.
								nocheck = false;
							}				
						}					
					}  
				}
				
			} 
			catch (Exception e) 
			{
				continue;
			}
			catch (Error ex)
			{
				continue;			
			}
			
		}	
		
		// The shapes are added to the pages themselves, so they stay in the document for any later
		// write.
		if(nocheck)
			drawPages();
		
		// Each supported format gets a new writer instance, and any other value throws
		// IllegalArgumentException.
		switch (target) 
		{
			case PPTX:
				return new PptxTemplate();

			case ODP:
				return new OdpTemplate();

			case DOCX:
				return new DocxWriter();

			case ODT:
				return new OdtTemplate();

			case XLSX:
				return new XlsxWriter();
			case ODS:
				return new SpreadsheetPackageWriter();

		default:
			throw new IllegalArgumentException("Type " + target + " is not supported.");
		}
	}
	
	/**
	 * For each page, the notice layout follows the page's table: a page without one is sized from
	 * the shared canvas, and a page with one is sized from its rows and columns.
	 */
	private void drawPages()
	{
		Worksheet tableModel;
		for(Page page : pages)
		{
			tableModel = page.table != null? page.getTable() : null;
			String[] notice = new String[] {"Quillmark Paperworks evaluation version",
			"Copyright 2010-2014 Quillmark Labs",
			"All rights reserved"};
			PageSize s = canvas;					
			Worksheet model = tableModel;					
			List<Shape> shapes = new ArrayList<Shape>();					
			if(model == null)
			{										
				Point2D.Double size = s.size;
				double realWidth = size.getX();
				double realHeight = size.getY();											

				// When either side is below its limit, one notice box gets half of each dimension
				// and is centred. For example, a 400 x 600 canvas gets a 200 x 300 box at (100,
				// 150).
				if(realWidth < 550.0 || realHeight < 850.0)// small page: a single centered notice
				{
					double shapeWidth = realWidth / 4;
					double shapeHeight = realHeight / 4;
					shapes.add(ShapeFactory2.createPage(shapeWidth, shapeHeight, shapeWidth * 2, shapeHeight * 2, notice));
				}
				else
				{
					ShapeFactory2.addPageGrid(shapes, realWidth, realHeight, notice);
				}
			}
			else
			{									
				// The table height is the sum of the stored rows plus a default height for each
				// counted row not stored. For example, a row count of 10 with 7 stored rows adds 3
				// times Row.NO_ROW's height.
				double tableHeight = 0;
				int lastRowInPage = model.getRowCount();
				Collection<Row> rows = model.getRows();

				for(Row row : rows)
				{
					double rowHeight = row.getHeight(); 
					tableHeight += rowHeight;
				}

				// add height for empty rows at the end of page
				tableHeight += (lastRowInPage - rows.size()) * Row.NO_ROW.getHeight();

				int lastColInPage = model.getColumnCount();

				double width = 0;

				for(ColumnModel column : model.columns)
				{
					width += column.getWidth();
				}

				// add width for empty columns at the end of page
				width += (lastColInPage - model.columns.size()) * ColumnModel.NONE.getWidth();

				// Here the grid covers the table's area rather than the canvas.
				ShapeFactory2.addPageGrid(shapes, width, tableHeight, notice);
			}

			for(Shape shape : shapes)
			{
				page.addItem(shape);
			}
		}
	}
	
	/**
	 * A null name or number is ignored, and re-registering a name with its current number does
	 * nothing. Registering the same name with a different number throws.
	 */
	final void registerPageName(String a, Integer b) {
		if (a != null) {
			if (b != null) {
				Integer existing = pageNames.get(a);
				if (existing == null) {
					storePageName(a, b);
				}
				else if (!existing.equals(b)) {
					throw new IllegalArgumentException("Duplicate page name.");
				}
			}
		}
	}
	
	/**
	 * The previous name at this slot is dropped from the map so each number maps to one name. The
	 * array grows to double its length, or further if needed to hold the number.
	 */
	private void storePageName(String name, Integer pageNumber) 
	{
		// For a number that fits the array, the name previously at that slot is removed from the
		// map. For a larger number, the array grows: a length of 10 with number 25 becomes max(20,
		// 26) = 26.
		if (pageNumber < pageNameSlots.length) {
			String s0 = pageNameSlots[pageNumber];
			pageNames.remove(s0);
		}
		else {
			String[] old = pageNameSlots;
			pageNameSlots = new String[Math.max(old.length << 1, pageNumber + 1)];
			System.arraycopy(old, 0, pageNameSlots, 0, old.length);
		}
		
		pageNameSlots[pageNumber] = name;
		pageNames.put(name, pageNumber);
	}
	
	/**
	 * Returns null for a slot with no name. A number at or beyond the array length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final String getPageName(int a) {
		return pageNameSlots[a];
	}
	
}
