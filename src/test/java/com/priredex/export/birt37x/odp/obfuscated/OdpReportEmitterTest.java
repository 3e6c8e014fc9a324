package com.priredex.export.birt37x.odp.obfuscated;

import static com.priredex.export.BirtReports.SAMPLE;
import static com.priredex.export.BirtReports.parts;
import static com.priredex.export.BirtReports.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Renders the example design through BIRT and the render with a page range in the render options.
 */
class OdpReportEmitterTest {

    @Test
    void drawsOnlyThePagesOfTheRangeCountedOverTheWholeReport() throws Exception {
        String document = parts(render(SAMPLE, "docx_by_priredex", "pages_range=2")).get("word/document.xml");
        assertTrue(document.contains("Second page"));
        assertFalse(document.contains("Sample report"), "page 1 is left out");
        assertEquals(1, document.split("w:pageBreakBefore", -1).length, "one page");
    }
}
