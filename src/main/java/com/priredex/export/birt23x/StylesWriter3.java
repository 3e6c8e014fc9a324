package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.FillType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Element;

/**
 * Adds styles needed for cell style declarations.
 */
final class StylesWriter3 extends PartWriterBase implements DocumentPart
{
	/**
	 * Tag names of the styles.xml sections this writer appends to; they are used to find those
	 * sections again.
	 */
	private static final String FILLS = "fills";
	private static final String BORDERS = "borders";
	private static final String CELL_XFS = "cellXfs";

	
	/**
	 * First fill style index.
	 */
	Integer fillBase;
	
	/**
	 * First border style index.
	 */
	Integer borderBase;

	/**
	 * First format index.
	 */
	Integer cellXfBase;
	
	private DocumentExporter styleSheet;
	/**
	 * Fills written since the last flush, in write order. A fill's position plus fillBase is its
	 * fillId, so entries are only ever appended.
	 */
	private List<Fill> fills = new ArrayList<Fill>();
	/**
	 * Borders written since the last flush. A border's position plus borderBase is its borderId,
	 * so entries are only appended.
	 */
	private List<PatternFillMap> borders = new ArrayList<PatternFillMap>();
	/**
	 * Keys of the xf entries written since the last flush. A key's position plus cellXfBase is the
	 * style index handed out for it.
	 */
	private List<Long> cellXfKeys = new ArrayList<Long>();
		
	private Element cellXfsElement;
	private Element fillsElement;
	private Element bordersElement;
	
	StylesWriter3(ZipPackageSession session)
	{
		super(session);
		partName = "/xl/styles.xml";
	}
	
	/**
	 * Adds style definitions to the styles sheet, starting after any built-in ones.
	 * 
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	@Override
	public void save() throws TransformerFactoryConfigurationError, TransformerException
	{
		// Each count must cover the existing entries plus the appended ones; for example, fillBase
		// 2 with 3 new fills gives count 5. The bases are null until initElements has run, so
		// unboxing them would fail before that.
		this.updateCount(this.fillsElement, this.fillBase + fills.size());
		this.updateCount(this.bordersElement, this.borderBase + borders.size());
		this.updateCount(this.cellXfsElement, this.cellXfBase + cellXfKeys.size());
				
		super.save();
		// Clearing after the write means a later lookup writes its entries again, because the
		// bases are not advanced here.
		cellXfKeys.clear();
		fills.clear();
		borders.clear();
	}
	
	private void updateCount(Element element,Integer count)
	{
		// Fails with a NullPointerException if the element has no count attribute.
		element.getAttributes().getNamedItem("count").setNodeValue(String.valueOf(count));
	}

	/**
	 * Locates the cellXfs, fills and borders elements and reads their current counts,
	 * which serve as offsets for the generated styles.
	 */
	void initElements()
	{
		// Must run before any index lookup or flush, since the bases and elements stay null until
		// then.
		this.cellXfsElement = (Element) XmlUtil.findDescendant(xmlDocument, CELL_XFS);
		this.cellXfBase = this.readCount(this.cellXfsElement);
		
		this.fillsElement = (Element) XmlUtil.findDescendant(xmlDocument, FILLS);
		this.fillBase = this.readCount(this.fillsElement);
		
		this.bordersElement = (Element) XmlUtil.findDescendant(xmlDocument, BORDERS);
		this.borderBase = this.readCount(this.bordersElement);
	}
	
	private Integer readCount(Element node)
	{
		// parseInt throws NumberFormatException if count is not an integer.
		return Integer.parseInt(node.getAttributes().getNamedItem("count").getNodeValue());
	}

	private void setDiagonals(Element borderElement, PatternFillMap border)
	{
		// A cross sets both flags. Repeated sides only set "1" again, so the order of sides does
		// not matter.
		for(BorderSide side :border.getPatterns().keySet())
		{
			switch (side) 
			{
			case DIAGONAL_DOWN:
				borderElement.setAttribute("diagonalDown", "1");
				break;
			case DIAGONAL_UP:
				borderElement.setAttribute("diagonalUp", "1");
				break;
			case DIAGONAL_CROSS:
				borderElement.setAttribute("diagonalDown", "1");
				borderElement.setAttribute("diagonalUp", "1");
				break;
				
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void prepare(DocumentExporter exporter)
	{
		setStyleSheet(exporter);
	}

	@Override
	public void write(DocumentExporter exporter)
	{
		initElements();
	}

	/**
	 * Associates styles sheet with this writer.
	 * 
	 * @param styleSheet document being exported
	 */
	void setStyleSheet(DocumentExporter styleSheet)
	{
		this.styleSheet = styleSheet;
	}
	
	
	/**
	 * Finds or creates a reference to a custom format.
	 * 
	 * @param cell cell with properties that raise need for a special format
	 * 
	 * @return index of format to use
	 */
	public Integer getCellXfIndex(Cell cell)
	{
		CellStyleRegistry appProps = styleSheet.getAppProps();
		CellStyle2 fillMode = cell.getStyle();
		
		// A cell with fill mode NONE gets the default style instead of a mode-specific one.
		CellAppearance format = (fillMode != CellStyle2.DEFAULT) ? appProps.getStyle(fillMode) : appProps.getDefaultStyle() ;
		
		int fillId = fillIndex(format.getBackground());
		PatternFillMap border = cell.getBorders();
		if (border == null)
			border = PatternFillMap.INSTANCE;
		int borderId = borderIndex(border);
		
		// The fill mode goes in the upper 32 bits, offset by 1 so that ordinal 0 is not zero, and
		// the border id goes in the lower bits. For example, ordinal 2 with borderId 5 gives (3 <<
		// 32) + 5 = 12884901893. fillId is not in the key because the format, and so the fill,
		// follows from the fill mode.
		long key  = ((long) (fillMode.getIndex()+1) << 32) + borderId; 
		// A linear search: the number of distinct styles stays small.
		int styleIndex = cellXfKeys.indexOf(key);
		if (styleIndex < 0)
		{
			writeCellXf( format, fillId, borderId );
			cellXfKeys.add( key);
			styleIndex = cellXfKeys.size()-1;
		}
		return cellXfBase + styleIndex ;
	}

	private int borderIndex(PatternFillMap border)
	{
		int index = borders.indexOf(border);
		if (index < 0)
		{
			borders.add(border);
			index = borders.size() - 1;
			this.writeBorder(border);
		}
		// Returns the position within the whole document, not within this writer's list.
		return index + borderBase;
	}
	
	private void writeBorder(PatternFillMap border) 
	{
		Element borderElement = xmlDocument.createElement("border");				
		setDiagonals(borderElement, border);
		Map<BorderSide,SequenceNumber> patterns = border.getPatterns();
		ElementIdRegistry colorMap = styleSheet.getCoreProps();
		
		// Left, right, top and bottom are always written, even when they are missing from the map;
		// missing sides take the default border.
		for( BorderSide side : orderedSides(patterns.keySet()) )
		{
			if(side != BorderSide.NULL)
			{
				Element edge = xmlDocument.createElement(side.nameFor( ExportFormat.XLSX ));
				// sides without an entry use the default border
				SequenceNumber sequence = patterns.get(side);
				BorderLine bsb = (sequence != null ? colorMap.findItem(sequence) : ElementRef.DEFAULT).getLine();
				
				DashStyle style = bsb.getStyle();
				// A NO_LINE edge is still written, but empty, without a style or color.
				if (style != DashStyle.NO_LINE )
				{
					edge.setAttribute("style", style.forCellBorder( ExportFormat.XLSX ) );
					Element ext = xmlDocument.createElement("color");
					ext.setAttribute("rgb", "FF" + Formats.hexRgb(bsb.getColor()));
					edge.appendChild(ext);
				}
				borderElement.appendChild(edge);
			}
		}
		bordersElement.appendChild(borderElement);
	}

		
	/**
	 * Orders the sides with left, right, top and bottom first, followed by any other given sides.
	 * 
	 * @param sides edge characteristics to be returned
	 * 
	 * @return sides in writing order
	 */
	private List<BorderSide> orderedSides(Set<BorderSide> sides)
	{
		// Capacity 5 covers the four main sides plus one extra.
		List<BorderSide> result = new ArrayList<BorderSide>( 5 );
		result.add(BorderSide.LEFT);
		result.add(BorderSide.RIGHT);
		result.add(BorderSide.TOP);
		result.add(BorderSide.BOTTOM);
		
		for( BorderSide side : sides )
		{
			// The four main sides are never added twice. NULL may be appended here and is skipped
			// by the writer.
			if (!result.contains(side))
				result.add( side );
		}
		return result ;
	}

	/**
	 * Adds a new custom cell format.
	 * 
	 * @param format cell characteristics to describe
	 * @param fillId alias of fill definition
	 * @param borderId alias of border definition
	 */
	void writeCellXf(CellAppearance format, int fillId, int borderId)
	{
		// This looks cellXfs up again in the document; it is the same element as cellXfsElement.
		Element cellXfs = (Element) XmlUtil.findDescendant(xmlDocument, CELL_XFS);
		Element xfElement = xmlDocument.createElement("xf");
		
		xfElement.setAttribute("numFmtId", "0");		// generic
		xfElement.setAttribute("fontId", "0");			// font 0
		xfElement.setAttribute("fillId", String.valueOf( fillId ));
		xfElement.setAttribute("borderId", String.valueOf( borderId ));
		
		// The apply flags make spreadsheet readers honour this xf's fill, border and alignment.
		xfElement.setAttribute("applyFill", "1");
		xfElement.setAttribute("applyBorder", "1");
		xfElement.setAttribute("applyAlignment", "1");
		
		Element alignemntElement = xmlDocument.createElement("alignment");
		alignemntElement.setAttribute("horizontal", format.getHorizontalAlignment().toOdfValue());
		alignemntElement.setAttribute("vertical", format.getVerticalAlignment().getOdfValue());
		alignemntElement.setAttribute("shrinkToFit", format.isShrinkToFit() ? "1" : "0");
		alignemntElement.setAttribute("wrapText", format.isWrapText() ? "1" : "0");
		
		xfElement.appendChild(alignemntElement);
		cellXfs.appendChild(xfElement);
	}
	
	/**
	 * Finds or creates a reference to a custom fill.
	 * 
	 * @param fill intended shading description
	 * 
	 * @return index of fill
	 */
	private int fillIndex(Fill fill)
	{
		int index = fills.indexOf(fill); 
		if (index < 0)
		{
			// The index is taken before the add, so it equals the new entry's position.
			index = fills.size();
			fills.add( fill );
			writeFill(fill);
		}
		return index + fillBase ;
	}

	private void writeFill(Fill fill) 
	{
		Element fillElement = xmlDocument.createElement("fill");
		FillType fillType = fill.getFillType();

		Element patternFillElement = xmlDocument.createElement("patternFill");
		patternFillElement.setAttribute("patternType", fillType.getValue( ExportFormat.XLSX ));

		// Only solid fills carry a foreground color; other pattern types are written without
		// colors.
		if( fillType == FillType.SOLID )
		{
			Element fgColor = xmlDocument.createElement("fgColor");
			fgColor.setAttribute("rgb", "FF" + Formats.hexRgb(fill.getFillColor()));
			patternFillElement.appendChild(fgColor);
		}
		fillElement.appendChild(patternFillElement);
		fillsElement.appendChild(fillElement);				
	}
}
