/*
 * Names each drawable shape in three vocabularies: the preset name used for XLSX and PPTX, the VML
 * element used for DOCX and the OpenDocument draw element. Each string is parsed once, at
 * construction, into a QualifiedName. forFormat then only picks one of the three stored names, and
 * throws for any format outside those families.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum ShapeType {

	LINE("line", "v:line", "draw:line"),
	RECTANGLE("rect", "v:rect", "draw:rect"),
	ELLIPSE("ellipse", "v:oval", "draw:ellipse"),
	/**
	 * PICTURE's DOCX name "rect" has no prefix, so it becomes a one-part QualifiedName, unlike the
	 * "v:" names of the other entries.
	 */
	PICTURE("rect", "rect", "draw:frame"),

	/**
	 * CUSTOM's preset name is empty; parseShape passes it through as a one-part name.
	 */
	CUSTOM("", "v:shape", "draw:path"),

	// Block Arrows
	ARROW_RIGHT("rightArrow", "v:shape", "draw:custom-shape"),
	ARROW_LEFT("leftArrow", "v:shape", "draw:custom-shape"),
	ARROW_UP("upArrow", "v:shape", "draw:custom-shape"),
	ARROW_DOWN("downArrow", "v:shape", "draw:custom-shape"),
	ARROW_LEFT_RIGHT("leftRightArrow", "v:shape", "draw:custom-shape"),
	ARROW_UP_DOWN("upDownArrow", "v:shape", "draw:custom-shape"),
	ARROW_QUAD("quadArrow", "v:shape", "draw:custom-shape"),

	// Basic Shapes
	TRIANGLE_ISOSCELES("triangle", "v:shape", "draw:custom-shape"),
	TRIANGLE_RIGHT("rtTriangle", "v:shape", "draw:custom-shape"),
	PARALLELOGRAM("parallelogram", "v:shape", "draw:custom-shape"),
	DIAMOND("diamond", "v:shape", "draw:custom-shape"),
	PENTAGON("pentagon", "v:shape", "draw:custom-shape"),
	HEXAGON("hexagon", "v:shape", "draw:custom-shape"),
	OCTAGON("octagon", "v:shape", "draw:custom-shape"),
	CAN("can", "v:shape", "draw:custom-shape"),
	CUBE("cube", "v:shape", "draw:custom-shape"),
	FOLDER_CORNER("foldedCorner", "v:shape", "draw:custom-shape"),
	BEVEL("bevel", "v:shape", "draw:custom-shape"),
	SMILEY_FACE("smileyFace", "v:shape", "draw:custom-shape"),
	SUN("sun", "v:shape", "draw:custom-shape"),
	MOON("moon", "v:shape", "draw:custom-shape"),
	LIGHTNING_BOLT("lightningBolt", "v:shape", "draw:custom-shape"),
	HEART("heart", "v:shape", "draw:custom-shape"),
	BRACKET_LEFT("leftBracket", "v:shape", "draw:custom-shape"),
	BRACKET_RIGHT("rightBracket", "v:shape", "draw:custom-shape"),
	BRACKET_PAIR("bracketPair", "v:shape", "draw:custom-shape"),
	BRACE_LEFT("leftBrace", "v:shape", "draw:custom-shape"),
	BRACE_RIGHT("rightBrace", "v:shape", "draw:custom-shape"),
	BRACE_PAIR("bracePair", "v:shape", "draw:custom-shape"),

	// Flowchart Shapes
	FLOWCHART_PROCESS("flowChartProcess", "v:shape", "draw:custom-shape"),
	FLOWCHART_PROCESS_ALTERNATE("flowChartAlternateProcess", "v:shape", "draw:custom-shape"),
	FLOWCHART_PROCESS_PREDEFINED("flowChartPredefinedProcess", "v:shape", "draw:custom-shape"),
	FLOWCHART_DECISION("flowChartDecision", "v:shape", "draw:custom-shape"),
	FLOWCHART_DATA("flowChartInputOutput", "v:shape", "draw:custom-shape"),
	FLOWCHART_STORAGE_INTERNAL("flowChartInternalStorage", "v:shape", "draw:custom-shape"),
	FLOWCHART_DOCUMENT("flowChartDocument", "v:shape", "draw:custom-shape"),
	FLOWCHART_MULTIDOCUMENT("flowChartMultidocument", "v:shape", "draw:custom-shape"),
	FLOWCHART_TERMINATOR("flowChartTerminator", "v:shape", "draw:custom-shape"),
	FLOWCHART_PREPARATION("flowChartPreparation", "v:shape", "draw:custom-shape"),
	FLOWCHART_MANUAL_INPUT("flowChartManualInput", "v:shape", "draw:custom-shape"),
	FLOWCHART_MANUAL_OPERATION("flowChartManualOperation", "v:shape", "draw:custom-shape"),
	FLOWCHART_CONNECTOR("flowChartConnector", "v:shape", "draw:custom-shape"),
	FLOWCHART_CONNECTOR_OFFPAGE("flowChartOffpageConnector", "v:shape", "draw:custom-shape"),
	FLOWCHART_PUNCHED_CARD("flowChartPunchedCard", "v:shape", "draw:custom-shape"),
	FLOWCHART_PUNCHED_TAPE("flowChartPunchedTape", "v:shape", "draw:custom-shape"),
	FLOWCHART_SUMMING_JUNCTION("flowChartSummingJunction", "v:shape", "draw:custom-shape"),
	FLOWCHART_OR("flowChartOr", "v:shape", "draw:custom-shape"),
	FLOWCHART_COLLATE("flowChartCollate", "v:shape", "draw:custom-shape"),
	FLOWCHART_SORT("flowChartSort", "v:shape", "draw:custom-shape"),
	FLOWCHART_EXTRACT("flowChartExtract", "v:shape", "draw:custom-shape"),
	FLOWCHART_MERGE("flowChartMerge", "v:shape", "draw:custom-shape"),
	FLOWCHART_STORAGE_ONLINE("flowChartOnlineStorage", "v:shape", "draw:custom-shape"),
	FLOWCHART_DELAY("flowChartDelay", "v:shape", "draw:custom-shape"),
	FLOWCHART_MAGNETIC_TAPE("flowChartMagneticTape", "v:shape", "draw:custom-shape"),
	FLOWCHART_MAGNETIC_DISK("flowChartMagneticDisk", "v:shape", "draw:custom-shape"),
	FLOWCHART_MAGNETIC_DRUM("flowChartMagneticDrum", "v:shape", "draw:custom-shape"),
	FLOWCHART_DISPLAY("flowChartDisplay", "v:shape", "draw:custom-shape");

	private final QualifiedName spreadsheetName;
	private final QualifiedName odfName;
	private final QualifiedName vmlName;

	/**
	 * The arguments come in spreadsheet, VML, OpenDocument order, which differs from the field
	 * order; the assignments match them by name.
	 */
	ShapeType(String spreadsheetName, String vmlName, String odfName) {
		this.spreadsheetName = parseShape(spreadsheetName);
		this.vmlName = parseShape(vmlName);
		this.odfName = parseShape(odfName);
	}

	/**
	 * Splits at ':'. "draw:line" gives prefix "draw" and local name "line", while "rightArrow" has
	 * no colon and becomes a one-part name. Only the first two pieces are used, so a name with two
	 * colons drops its third piece.
	 */
	private static QualifiedName parseShape(String name) {
		final String[] fields;
		if ((fields = name.split(":")).length > 1) {
			return new QualifiedName(fields[0], fields[1]);
		} else {
			return new QualifiedName(name);
		}
	}

	/**
	 * OpenDocument is tested first; ELLIPSE gives draw:ellipse for it, ellipse for XLSX and PPTX,
	 * and v:oval for DOCX.
	 */
	public final QualifiedName forFormat(ExportFormat export) {

		if (ExportFormat.isOpenDocument(export)) {
			return odfName;
		}
		switch (export) {
			case XLSX:
			case PPTX:
				return spreadsheetName;
			case DOCX:
				return vmlName;
			default:
				throw new IllegalStateException("Type = " + export + " is not supported here.");
		}
	}
}
