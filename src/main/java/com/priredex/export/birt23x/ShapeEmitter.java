/*
 * Receives page painting calls and turns each into a shape added to the current sheet of a
 * DocumentExporter, which is exported in the configured format at the end. The calls need an
 * order: setLocale before flush, because flush creates the book with that locale and selects its
 * first sheet; flush before any drawing or moveTo; moveTo per page, where the first call reuses
 * the first sheet and later calls add sheets; end last, writing the book to the output. The book,
 * current sheet and rowIndex are shared by all methods.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.ExportException;
import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;
import com.priredex.export.birt37x.odp.obfuscated.BasePainter;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.DocumentFinalizer;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.StringCodec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;
import org.eclipse.birt.report.engine.nLayout.area.style.AreaConstants;

/**
 * Converts BIRT layout elements to {@link LayoutElement}s and inserts them in workbook sheets.
 */
public final class ShapeEmitter extends BasePainter
{
	private DocumentExporter book;
	private Sheet sheet;
	/**
	 * Starts at -1 so the first moveTo brings it to 0 and reuses the first sheet instead of adding
	 * one.
	 */
	private int rowIndex = -1;
	private final ExportFormat format;
	/**
	 * The report's locale, handed to each book made here.
	 */
	private Locale locale;
	
	/**
	 * Creates a new ShapeEmitter.
	 */
	public ShapeEmitter(ExportFormat format)
	{
		this.format = format;
	}

	@Override
	public void fillRect(Color color, double x, double y, double width, double height)
	{
		LayoutElement shape = LayoutElement.newRectangle();
		setFrame2(shape, x, y, width, height);
		shape.getBorder().setStyle(DashStyle.NO_LINE);
		Fill fill = shape.getFill();
		fill.setFillType(FillType.SOLID);
		fill.setFillColor(color);
		sheet.addCell(shape);
	}

	@Override
	public void drawImage(StringCodec image, double x, double y, double width, double height)
			throws IOException
	{
		// negative sizes are treated as empty
		if (width < 0)
			width = 0;
		if (height < 0)
			height = 0;
			
		PictureShape shape = LayoutElement.newPicture();
		Dimension pageSize = book.getPageSetup().getPageSize();
		
		// clip the picture at the page edges
		if (((x + width) > pageSize.width))
		{
			// Clipping uses the page size set by the latest moveTo; with a page 600 wide, x 500
			// and width 200, the width is cut by 100 to 100.
			width -= x + width - pageSize.width; 
		}
		
		if (((y + height) > pageSize.height))
		{
			 height -= y + height - pageSize.height; 
		}
		
		setFrame2(shape, x, y, width, height);
		// The image holder carries no file suffix, so the image readers find the format.
		shape.load(new ByteArrayInputStream(image.data), null);
		sheet.addCell(shape);
	}

	@Override
	public void drawBorder(double x1, double y1, double x2, double y2, float lineWidth, Color color, int lineStyle)
	{
		double left, top, width, height ;
		
		// The corners are normalized to a top-left point and positive size; for (10,50) to (40,20)
		// this gives left 10, top 20, width 30, height 30.
		if (x1 < x2)
		{
			left = x1;
			width = x2 - x1;
		}
		else
		{
			left = x2;
			width = x1 - x2;
		}
		
		if (y1 < y2)
		{
			top = y1;
			height = y2 - y1;
		}
		else
		{
			top = y2;
			height = y1 - y2;
		}
		// Only a zero-length segment is skipped; a purely horizontal or vertical line still has
		// one nonzero side and is drawn.
		if(width==0 && height==0)
			return;
		
		LayoutElement shape = LayoutElement.newLine();
		setFrame2(shape, left, top, width, height);
		// Only the y order decides flipping: (10,50) to (40,20) is not flipped, while (10,20) to
		// (40,50) is.
		shape.setFlipped( y2 > y1 );
		
		BorderLine borders = shape.getBorder();
		borders.setColor(color);
		// A zero or negative line width becomes 1.
		borders.setWidth( lineWidth > 0 ? lineWidth : 1f );
		if (color != null)
			borders.setColor( color );
		
		// Solid and any other style keep the border's existing dash style; double lines are drawn
		// as long-dash-dot.
		if (lineStyle == AreaConstants.BORDER_STYLE_DASHED)
			borders.setStyle( DashStyle.DASH );
		else if (lineStyle == AreaConstants.BORDER_STYLE_DOTTED)
			borders.setStyle(DashStyle.DOT);
		else if (lineStyle == AreaConstants.BORDER_STYLE_DOUBLE)
			borders.setStyle( DashStyle.LONG_DASH_DOT );
		sheet.addCell(shape);
	}
	
	private void setFrame2(LayoutElement shape, double x, double y, double width, double height)
	{
		book.getPageSetup();
		
		Rectangle2D bounds = shape.getBounds();
		bounds.setFrame(x, y, width, height);
	}

	@Override
	public void drawText(String text, float x, float y, float width, float height, FontInfo font, String link, boolean bold, boolean italic, Color color, boolean underline)
			throws IOException
	{
		// Empty text creates no shape at all.
		if(text.length() == 0)
			return;
		
		if(format == ExportFormat.ODT)
		{
			// For ODT the frame is widened by a twentieth; a width of 100 becomes 105.
			width += width/20;	// widen text frames for ODT output
		}
		LayoutElement shape = createShape(x, y, width, height);		
		TextBoxModel textFrame = shape.getCellStyle();
		
		// Wrapping is off, so the run is laid out in the frame without line breaks.
		textFrame.setWordWrap(false);
		ParagraphStyle paragraphStyle = new ParagraphStyle();
		TextRun run = new TextRun(OdtPageEmitter.sanitize(text));
		if (link != null)
			run.setHyperlink(new Hyperlink(link, LinkTarget.EXTERNAL));
		// The font size is cast to short, dropping any fraction; 10.5 becomes 10.
		TextStyle tStyle = new TextStyle(font.getFontName(), (short)font.getFontSize() );
		tStyle.setItalic(italic);
		tStyle.setBold(bold);
		tStyle.setColor( color );
		tStyle.setUnderline(underline);
		run.setTextStyle(tStyle );
		paragraphStyle.addRun( run );
		textFrame.setParagraph(paragraphStyle);
		sheet.addCell(shape);
		
	}
	
	/**
	 * Builds the frame for text: a rectangle with no fill and no outline, so only the text shows.
	 */
	private LayoutElement createShape(double x, double y, double width, double height)
	{
		LayoutElement shape = LayoutElement.newRectangle();
		setFrame2(shape, x, y, width, height);
		shape.getFill().setFillType( FillType.NO_FILL );
		shape.getBorder().setStyle(DashStyle.NO_LINE);
		return shape;
	}
	
	/* (non-Javadoc)
	 * @see com.priredex.export.birt37x.odp.obfuscated.BasePainter#moveTo(float, float)
	 */
	@Override
	public void moveTo(float width, float height)
	{
		rowIndex++;
		if(rowIndex==0)
			sheet = book.getFirstSheet();
		else
			sheet = book.addSheet();

		// Each page gets a custom paper size equal to the given width and height, replacing the
		// book's page setup that drawImage later reads for clipping.
		PageSetup pageSetup = new PageSetup(PaperSize.CUSTOM);
		pageSetup.setSize(width, height);
		book.setPageSetup(pageSetup );
	}
	
	/* (non-Javadoc)
	 * @see com.priredex.export.birt37x.odp.obfuscated.BasePainter#flush()
	 */
	@Override
	public void flush() throws IOException
	{
		// Each call replaces the book and resets the sheet to its first sheet; rowIndex is not
		// reset here.
		book = new DocumentExporter();
		book.setLocale(locale);
		DocumentFinalizer.loadLicenses(book);
		sheet = book.getFirstSheet();
	}
	
	/* (non-Javadoc)
	 * @see com.priredex.export.birt37x.odp.obfuscated.BasePainter#end()
	 */
	@Override
	public void end() throws IOException, ExportException, RuntimeException
	{
		// The whole book is written to the inherited output in the format given at construction.
		book.export(format, output);
	}

	/* (non-Javadoc)
	 * @see com.priredex.export.birt37x.odp.obfuscated.BasePainter#setLocale(java.util.Locale)
	 */
	@Override
	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
}
