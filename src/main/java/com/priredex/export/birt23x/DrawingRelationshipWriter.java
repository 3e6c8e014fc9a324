package com.priredex.export.birt23x;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates relationship elements pointing toward sheet drawings, one for each worksheet.
 */
final class DrawingRelationshipWriter extends PartWriterBase implements PartWriter
{
	private static final String DRAWING_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
	
	DrawingRelationshipWriter(ZipPackageSession session)
	{
		super(session);
	}

	public void	visitNode(DocumentType docType)
	{
		/* NOP */
	}
	
	/**
	 * Inserts drawing relationship in worksheet's relationship map, if not in there already.
	 * 
	 * @param sheet worksheet that has a reference to a drawing on it
	 */
	public void visitGroup( Sheet sheet)
	{
		Node relsRoot = XmlUtil.findDescendant(xmlDocument, "Relationships");
		// An existing drawing relationship is reused, so one sheet never gets two of them.
		Element relNode = (Element) XmlUtil.findChildNode(relsRoot, "Relationship", "Type", DRAWING_REL_TYPE);
		
		if (relNode == null)
		{
			relNode = xmlDocument.createElement("Relationship");
			relNode.setAttribute("Type", DRAWING_REL_TYPE);
			relsRoot.appendChild(relNode);
		}

		// Id and Target are rewritten on every call, so they always follow the sheet's current
		// index.
		relNode.setAttribute("Id", RelationshipIdGenerator.getInstance().getRelationshipId(sheet.getIndex()));
		// The target is relative to the worksheets folder; for example, index 2 gives
		// ../drawings/drawing2.xml.
		relNode.setAttribute("Target", "../drawings/drawing" + sheet.getIndex() + ".xml" );
	}

	@Override
	public void visitFrame(Sheet sheet)
	{
		// Per-sheet relationship part; for example, sheet index 2 gives
		// /xl/worksheets/_rels/sheet2.xml.rels.
		partName = "/xl/worksheets/_rels/sheet" + sheet.getIndex() + ".xml.rels" ;
	}

	public void visitTextBox(DocumentExporter book)
	{
		/* NOP */
	}
}
