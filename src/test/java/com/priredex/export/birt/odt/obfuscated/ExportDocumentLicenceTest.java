/*
 * Checks that a document whose licence fails to load is written with a watermark on every page.
 * After loadLicenses and a rejected licence stream, one page is added with a 595 by 842 canvas and
 * written as ODT. Then every page must hold exactly one shape of three paragraphs, each starting
 * with a red, bold, 26-point run.
 */
package com.priredex.export.birt.odt.obfuscated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priredex.export.birt37x.odp.obfuscated.DocumentFinalizer;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.LicenseException2;
import com.priredex.export.birt37x.odp.obfuscated.Paragraph;
import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExportDocumentLicenceTest {

    @Test
    void withoutLicenceEveryWrittenPageCarriesTheWatermark() throws Exception {
        ExportDocument document = new ExportDocument();
        DocumentFinalizer.loadLicenses(document);
        // The licence text names only the ODT format and must be rejected with LicenseException2,
        // leaving the document unlicensed.
        assertThrows(LicenseException2.class, () -> document.loadLicense(
                new ByteArrayInputStream("GUID->1\nFormat->[ODT]\n".getBytes(StandardCharsets.UTF_8))));
        document.addPage();
        document.getCanvas().setSizeXY(595, 842);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The write must succeed without a licence and produce bytes.
        document.write(ExportFormat.ODT, out);

        assertTrue(out.size() > 0);
        // The pages are read after write, so shapes added during writing are the ones checked.
        for (Page page : document.getPages()) {
            List<Shape> items = page.getItems();
            assertEquals(1, items.size());
            List<Paragraph> lines = items.get(0).getExtras().paragraphs;
            assertEquals(3, lines.size());
            for (Paragraph line : lines) {
                TextStyle style = line.runs.get(0).style;
                assertEquals(Color.RED, style.getColor());
                assertEquals(26f, style.getFontSize());
                assertTrue(style.isBold());
            }
        }
    }
}
