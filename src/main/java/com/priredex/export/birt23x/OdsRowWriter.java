package com.priredex.export.birt23x;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates elements under table rows.
 */
class OdsRowWriter extends OdsWriterBase
{
	private final OdsStyleWriter styleSource;
	private MergedCellWriter cellWriter;
	
	/**
	 * Creates a new OdsRowWriter.
	 * 
	 * @param destDoc document that will receive data from this writer
	 * @param styleSource supplier of row style names
	 */
	OdsRowWriter(Document destDoc, OdsStyleWriter styleSource)
	{
		super(destDoc);
		this.styleSource = styleSource;
		this.cellWriter = new MergedCellWriter( destDoc, styleSource );
	}
	
	/**
	 * Fills in a row element and its cells, or returns null when the row
	 * has the same style as the previous one.
	 * 
	 * @param parent row element to fill in
	 * @param rowNumber index of sheet row
	 */
	@Override
	Node writeRow(Node parent,int rowNumber)
	{
		Row row = this.worksheet.findRow(rowNumber);
		// A missing row counts as EMPTY, so gaps in the sheet compare equal to each other.
		if (row == null)
			row = Row.DEFAULT_ROW;
		
		// A row matching the previous one returns null, because an earlier row's repeat count
		// already covers it.
		if(rowNumber > 0 && row.isSameLayout( this.previousColumnStyle(rowNumber) ))
			return null;
		
		int firstRow = rowNumber;
		int lastRow = worksheet.getRowCount();
		// Scans to the first row with a different style; if there is none, the run extends to the
		// row count. For example, rows 3 to 6 alike with row 7 different give a repeat of 4.
		for ( int next = firstRow+1 ; next < worksheet.getRowCount()  ; next++ )
		{
			Row nextColumnStyle = worksheet.findRow(next);
			if (nextColumnStyle == null)
				nextColumnStyle = Row.DEFAULT_ROW ;

			if ( !row.isSameLayout(nextColumnStyle) )
			{
				lastRow = next ;
				break ;
			}
		}
		int repeatRows = lastRow - firstRow;
		String styleName = styleSource.rowStyleName(rowNumber);

		Element rowNode = ((Element)parent);
		// The repeat attribute is written only for runs longer than one row.
		if(repeatRows > 1)
			rowNode.setAttribute("table:number-rows-repeated", String.valueOf(repeatRows));
		
		rowNode.setAttribute("table:style-name", styleName);
		
			
		final String columnRepeatAttrName = "table:number-columns-repeated";
		final String cellType = "table:table-cell";
		
		// The row number is passed to setColumnIndex as the cell writer's position.
		cellWriter.setColumnIndex(rowNumber);
		
		cellWriter.writeCells( worksheet.getColumnCount(), parent, cellType, columnRepeatAttrName, null);
		return parent;
	}

	
	private Row previousColumnStyle(int rowNumber)
	{
		Row result = worksheet.findRow(rowNumber - 1);
		return result != null ? result : Row.DEFAULT_ROW ;
	}

	@Override
	void setSheet( Worksheet worksheet)
	{
		super.setSheet(worksheet);
		cellWriter.setSheet(worksheet);
	}
}
