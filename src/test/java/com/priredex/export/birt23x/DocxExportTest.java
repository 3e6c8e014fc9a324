package com.priredex.export.birt23x;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class DocxExportTest {

	@Test
	void writesPagesShapesAndWatermark() throws Exception {
		DocumentExporter book = new DocumentExporter();
		PageSetup page = new PageSetup(PaperSize.CUSTOM);
		page.setSize(400, 300);
		book.setPageSetup(page);

		LayoutElement box = LayoutElement.newRectangle();
		box.getBounds().setFrame(10, 10, 100, 20);
		box.getFill().setFillType(FillType.SOLID);
		box.getFill().setFillColor(Color.YELLOW);
		ParagraphStyle paragraph = new ParagraphStyle();
		TextRun run = new TextRun("Hello DOCX");
		TextStyle style = new TextStyle("Courier New", (short) 14);
		style.setBold(true);
		run.setTextStyle(style);
		paragraph.addRun(run);
		box.getCellStyle().setParagraph(paragraph);
		book.getFirstSheet().addCell(box);

		PictureShape picture = LayoutElement.newPicture();
		picture.getBounds().setFrame(50, 50, 20, 20);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		picture.load(new ByteArrayInputStream(png.toByteArray()), null);
		book.addSheet().addCell(picture);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.export(ExportFormat.DOCX, out);

		Map<String, String> parts = new HashMap<String, String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		String document = parts.get("word/document.xml");
		assertTrue(document.contains("Hello DOCX") && document.contains("<w:b/>"), document);
		assertTrue(document.contains("w:pageBreakBefore") && document.contains("v:imagedata"), document);
		assertTrue(document.contains("w:w=\"8000\""), document);
		assertTrue(document.split("evaluation version", -1).length == 3, "one watermark per page");
		assertNotNull(parts.get("word/media/" + Formats.imageFileName(picture)));
		assertTrue(parts.get("word/_rels/document.xml.rels").contains("rId" + picture.getSequenceId()));
		assertTrue(parts.get("[Content_Types].xml").contains("Extension=\"png\""));
		assertNotNull(parts.get("docProps/core.xml"));
	}
}
