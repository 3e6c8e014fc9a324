package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.FrameProperties;
import com.priredex.export.birt37x.odp.obfuscated.Paragraph;
import com.priredex.export.birt37x.odp.obfuscated.ParagraphStyle;
import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.BrushStyle;
import com.priredex.export.birt37x.odp.obfuscated.Worksheet;
import com.priredex.export.birt37x.odp.obfuscated.Row;
import com.priredex.export.birt37x.odp.obfuscated.TextAlign;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This factory class builds BIRT style pages.
 *
 */
final class ShapeFactory2
{
	private ShapeFactory2()
	{
	}

	private static final int LEFT_MARGIN = 100;

	private static final int TOP_MARGIN = 50;

	private static final int PAGE_WIDTH = 450;

	private static final int PAGE_HEIGHT = 800;

	/**
	 * Builds a number of pages covering either the default size or the size
	 * of the table model.
	 *
	 * @param defaultSize the default size of the document
	 * @param tableModel the table model to use for pagination calculation
	 * @param captions the optional captions
	 * @return a list of pages
	 */
	static final List<Shape> buildPages(PageSize defaultSize, Worksheet tableModel, String... captions)
	{
		ArrayList<Shape> pages = new ArrayList<Shape>();
		if (tableModel == null)
		{
			double defaultWidth = defaultSize.size.getX();
			double defaultHeight = defaultSize.size.getY();
			// 550 and 850 are one page plus its margin (450 + 100, 800 + 50). A smaller document
			// gets a single page covering its middle half. Example: 400 x 1000 gives a 200 x 500
			// page at (100, 250).
			if (defaultWidth < 550 || defaultHeight < 850)
			{
				double xPos = defaultWidth / 4.0d;
				double yPos = defaultHeight / 4.0d;
				double width = 2.0d * defaultWidth / 4.0d;
				double height = 2.0d * defaultHeight / 4.0d;
				pages.add(ShapeFactory2.createPage(xPos, yPos, width, height, captions));
			}
			else
			{
				ShapeFactory2.addPageGrid(pages, defaultWidth, defaultHeight, captions);
			}
		}
		else
		{
			int rows = tableModel.getRowCount();
			int cols = tableModel.getColumnCount();

			double height = 0.0d;
			Collection<Row> rowModels = tableModel.getRows();
			for (Row rowModel : rowModels)
			{
				height += rowModel.getHeight();
			}
			// Rows without a Row count at Row.NO_ROW height; columns below are handled the
			// same way with ColumnModel.NONE.
			height += (rows - rowModels.size()) * Row.NO_ROW.getHeight();

			double width = 0.0d;
			List<ColumnModel> colModels = tableModel.columns;
			for (ColumnModel colmModel : colModels)
			{
				width += colmModel.getWidth();
			}
			width += (cols - colModels.size()) * ColumnModel.NONE.getWidth();
			ShapeFactory2.addPageGrid(pages, width, height, captions);
		}
		return pages;
	}

	/**
	 * Generates a series of pages filling the specified height and
	 * width. The pages are separated by margins.
	 *
	 * @param pages
	 *            the page array to add grid to
	 * @param width
	 *            the desired width to fill with pages
	 * @param height
	 *            the desired height to fill with pages
	 * @param captions optional captions to place on the pages
	 */
	static final void addPageGrid(List<Shape> pages, double width, double height, String... captions)
	{
		// The divisors 550 and 850 equal PAGE_WIDTH + LEFT_MARGIN and PAGE_HEIGHT + TOP_MARGIN, so
		// they must change with those constants. Example: 1200 x 2000 gives 2 x 2 pages, and
		// anything smaller still gets one.
		int numHor = (int) ((width - 100.0d) / 550.0d);
		int numVert = (int) ((height - 50.0d) / 850.0d);
		numHor = numHor > 0 ? numHor : 1;
		numVert = numVert > 0 ? numVert : 1;
		for (int horIndx = 0; horIndx < numHor; ++horIndx)
		{
			// Pages are added column by column. Page x positions run 100, 650, 1200 and y
			// positions 50, 900, 1750. Every grid page is 450 x 800, whatever width and height are
			// asked for.
			double xPos = horIndx * PAGE_WIDTH + (horIndx + 1) * LEFT_MARGIN;
			for (int vertIndx = 0; vertIndx < numVert; ++vertIndx)
			{
				double yPos = vertIndx * PAGE_HEIGHT + (vertIndx + 1) * TOP_MARGIN;
				pages.add(ShapeFactory2.createPage(xPos, yPos, (double) (PAGE_WIDTH), (double) (PAGE_HEIGHT), captions));
			}
		}
	}

	/**
	 * Generates a page size frame with the specified parameters.
	 *
	 * @param xPos
	 *            the x location of the upper left corner
	 * @param yPos
	 *            the y location of the upper left corner
	 * @param width
	 *            the width of the page
	 * @param height
	 *            the height of the page
	 * @param captions optional captions to place on the pages
	 * @return the page object
	 */
	static final Shape createPage(double xPos, double yPos, double width, double height, String... captions)
	{
		Shape pageElement = Shape.createRectangle();
		pageElement.bounds.setRect(xPos, yPos, width, height);
		pageElement.lineSettings.setStyle(DashStyle.NO_LINE);
		pageElement.fillSettings.setType(FillType.NO_FILL);
		pageElement.touched = true;
		FrameProperties textFrame = pageElement.getExtras();
		textFrame.wrap = false;
		textFrame.verticalAlign = VerticalAlignment.CENTER;
		// Each caption becomes one paragraph; with no captions the frame stays empty.
		for (String text : captions)
		{
			Paragraph paragraph = ShapeFactory2.createTextBlock(text);
			textFrame.addParagraph(paragraph);
		}
		return pageElement;
	}

	/**
	 * Creates a centered paragraph holding the text in 26 pt red Arial.
	 *
	 * @param text the text of the paragraph
	 * @return the paragraph object
	 */
	private static final Paragraph createTextBlock(String text)
	{
		Paragraph paragraph = new Paragraph();
		ParagraphStyle pProps = new ParagraphStyle();
		pProps.alignment = (TextAlign.CENTER);
		paragraph.properties = pProps;

		TextRun positionText = new TextRun(text);
		TextStyle props = new TextStyle();
		BrushStyle fontFamily = new BrushStyle();
		fontFamily.name = "Arial";
		props.brush = fontFamily;
		props.setFontSize(26.0f);
		props.setBold(true);
		props.setColor(Color.RED);
		positionText.style = props;
		paragraph.addRun(positionText);

		return (paragraph);
	}
}
