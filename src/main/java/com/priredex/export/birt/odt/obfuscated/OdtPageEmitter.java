package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.Border;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.FrameProperties;
import com.priredex.export.birt37x.odp.obfuscated.Paragraph;
import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.BrushStyle;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;
import com.priredex.export.birt37x.odp.obfuscated.DocumentFinalizer;
import com.priredex.export.birt37x.odp.obfuscated.BasePainter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.StringCodec;
import com.priredex.export.birt37x.odp.obfuscated.HyperlinkTarget;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;

public final class OdtPageEmitter extends BasePainter 
{
	
	private int pageIndex;
	
	private Page currentPage;
	private ExportDocument document;
	
	private final ExportFormat format;
	
	private Locale locale;
	
	public OdtPageEmitter(ExportFormat format) 
	{
		this.pageIndex = -1;
		this.format = format;
	}
	
	@Override
	public final void fillRect(Color color, double x, double y, double w, double h) 
	{
		Shape shape = Shape.createRectangle();
		setFrame(shape, x, y, w, h);
		shape.lineSettings.setStyle(DashStyle.NO_LINE);
		shape.fillSettings.setType(FillType.SOLID);
		shape.fillSettings.setColor(color);
		currentPage.addItem(shape);
	}
	
	@Override
	public final void drawImage(StringCodec id, double x, double y, double width, double height) throws IOException, ExportException {
		
		if (width < 0)
			width = 0;
		if (height < 0)
			height = 0;
		
		PictureShape picture = new PictureShape();
		
		Point2D.Double sz = document.getCanvas().size;
		double xEx = (x + width) - sz.getX();
		if (xEx > 0)
			width -= xEx;
		
		double yEx = (y + height) - sz.getY();
		if (yEx > 0)
			height -= yEx;
		
		setFrame(picture, x, y, width, height);
		
		picture.loadImage(new ByteArrayInputStream(id.data));
		
		currentPage.addItem(picture);
	}
	
	@Override
	public final void drawBorder(double x1, double y1, double x2, double y2,float width, Color color, int style) 
	{
		
		double x = 0;
		double w = 0;
		
		if (x1 < x2)
		{
			x = x1;
			w = x2 - x1;
		} 
		else 
		{
			x = x2;
			w = x1 - x2;
		}
		
		double y = 0;
		double h = 0;
		
		if (y1 < y2) 
		{
			y = y1;
			h = y2 - y1;
		} 
		else 
		{
			y = y2;
			h = y1 - y2;
		}
		
		if (w == 0 && h == 0)
			return;
		
		Shape shape = new Shape(ShapeType.LINE);
		setFrame(shape, x, y, w, h);
		
		boolean flip = y2 > y1;
		shape.flipped = flip;
				
		Border line = shape.lineSettings;
		line.setColor(color);
		
		line.setWidth(width > 0.0f? width : 1.0f);
		if (color != null) 
		{
			line.setColor(color);
		}
		
		// border style codes: dashed, dotted, dot-dash
		if (style == 22)
			line.setStyle(DashStyle.DASH);
		else if (style == 20)
			line.setStyle(DashStyle.DOT);
		else if (style == 23)
			line.setStyle(DashStyle.LONG_DASH_DOT);
		
		currentPage.addItem(shape);
	}
	
	private static void setFrame(Shape shape, double x, double y, double w, double h) 
	{
		shape.bounds.setFrame(x, y, w, h);
	}
	
	public static String sanitize(String s) 
	{
		return s.replaceAll("[^\\u0009\\u000a\\u000d\\u0020-\\ud7ff\\ue000-\\ufffd]", " ");
	}
	
	@Override
	public final void drawText(String text, float x, float y, float w, float h, FontInfo font, String link, boolean bold, boolean italic, Color color, boolean underline) throws IOException {
		if (text.length() == 0) 
		{
			return;
		}
		
		if (format == ExportFormat.DOCX)
		{
			w = w + w * 0.02f;
		}
		
		Shape shape = createShape(x, y, w, h);
		FrameProperties frame = shape.getExtras();
		frame.wrap = false;
		
		if (format == ExportFormat.DOCX)
			frame.autoFit = true;
		
		Paragraph paragraph = new Paragraph();
		
		text = sanitize(text);
		TextRun run = new TextRun(text);
		if (link != null)
		{
			HyperlinkTarget target = new HyperlinkTarget(link);
			run.setHyperlink(target);
			shape.setKind(target);
		}
		
		TextStyle runFormat = createTextStyle(font, font.getFontName(), bold, italic, color);
		run.style = runFormat;
		
		if (underline) 
		{
			applyEmphasis(underline, runFormat);
		}
		
		paragraph.addRun(run);
		
		frame.addParagraph(paragraph);
		
		currentPage.addItem(shape);
	}
	
	private static TextStyle createTextStyle(FontInfo font, String name, boolean bold, boolean italic, Color color) 
	{
		TextStyle f = new TextStyle();
		BrushStyle family = new BrushStyle();
		f.brush = family;
		
		family.name = name;
		family.latin = name;
		family.eastAsian = name;
		family.complexScript = name;
		
		f.setFontSize(font.getFontSize());
		f.setItalic(italic);
		f.setBold(bold);
		f.setColor(color);
		return f;
	}
	
	private static void applyEmphasis(boolean underline, TextStyle runFormat) 
	{
		if (underline)
		{			
			UnderlineSpec style = new UnderlineSpec();
			style.lineStyle = UnderlineStyle.SINGLE;
			runFormat.label = style;
		}
		
	}
	
	private Shape createShape(double x, double y, double w, double h) {
		Shape shape = Shape.createRectangle();
		setFrame(shape, x, y, w, h);
		shape.fillSettings.setType(FillType.NO_FILL);
		shape.lineSettings.setStyle(DashStyle.NO_LINE);
		return shape;
	}
	
	@Override
	public final void moveTo(float x, float y) {
		
		pageIndex += 1;
		if (pageIndex == 0) {
			currentPage = document.getFirstPage();
		} else {
			currentPage = document.addPage();
		}
		
		PageSize canvas = document.getCanvas();
		canvas.setSize(new Point2D.Double(x, y));
		
	}
	
	@Override
	public final void flush() throws IOException {
		document = new ExportDocument();
		
		DocumentContext context = document.getContext();
		TextStyle runFormat = context.getTextStyle();
		LanguageTags tags = new LanguageTags();
		tags.primaryLocale = locale;
		runFormat.pen = tags;
		DocumentFinalizer.loadLicenses(document);
		currentPage = document.getFirstPage();
		
	}
	
	@Override
	public final void end() throws IOException, ExportException, RuntimeException {
		document.write(format, output);
	}
	
	@Override
	public final void setLocale(Locale locale) {
		this.locale = locale;
	}
	
}
