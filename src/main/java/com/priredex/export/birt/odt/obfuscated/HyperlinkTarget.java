package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Describes target of hyperlink. Holds information about target page or external target.
 */
final class HyperlinkTarget
{
    private HyperlinkTarget()
    {
    }

    /**
     * Creates target for a external url.
     * @param a_url a external url
     */
    private HyperlinkTarget(final String a_url)
    {
        sequence = IdGenerator.getInstance().nextId();
        externalTarget = a_url;
        type = TargetType.EXTERNAL;
    }

    /**
     * Creates target for a page.
     * @param a_page a target page
     */
    private HyperlinkTarget(final Page a_page)
    {
        sequence = IdGenerator.getInstance().nextId();
        page = a_page;
        type = TargetType.PAGE;
    }

    /**
     * Returns formatted target reference.
     * @param a_outputFormat reference output format (generally XLSX, PPTX)
     * @return formatted target reference
     */
    final String formatTarget(final ExportFormat a_outputFormat)
    {
        // A target built by the private no-argument constructor has a null type, and switching on
        // a null enum throws a NullPointerException, not the IllegalStateException below.
        switch(type) {
        case EXTERNAL:
            if (null != externalTarget) {
                return externalTarget;
            }
            throw new IllegalStateException("Target (external) is not defined.");

        case PAGE:
            if (null != page) {
                if (ExportFormat.isOpenDocument(a_outputFormat)) {
                    // Page targets are formatted per output format; for example page 3 becomes
                    // "#Page 3" in ODF, "#Sheet3!A1" in XLSX, "page3.xml" in PPTX and "Page#3" in
                    // DOCX.
                    return "#Page " + page.pageNumber;
                }
                switch (a_outputFormat) {
                case XLSX:
                    return "#Sheet" + page.pageNumber + "!A1";

                case PPTX:
                    return "page" + page.pageNumber + ".xml";

                case DOCX:
                    return "Page#" + page.pageNumber;

                default:
                    break;
                }
                // An output format with no case here falls through to the final "type is not
                // defined" exception, even though the type is PAGE.
                break;
            }
            throw new IllegalStateException("Target page is not defined.");

        default:
            break;
        }

        throw new IllegalStateException("Hyperlink type is not defined.");
    }

    /**
     * Sets target to a external url.
     * @param a_url a external url
     */
    private void setExternalTarget(final String a_url)
    {
        // The page field is not cleared, so a target switched from page to external still holds
        // the old page.
        externalTarget = a_url;
        type = TargetType.EXTERNAL;
    }

    /**
     * Sets target to a page.
     * @param a_page a target page
     */
    private void setPage(final Page a_page)
    {
        page = a_page;
        type = TargetType.PAGE;
    }

    public final TargetType getType()
    {
        return type;
    }

    final int getSequence()
    {
        return sequence;
    }

    /**
     * The shared instance is built without a sequence number or type, so its sequence is 0 and
     * formatTarget throws until a type is set.
     */
    public static final HyperlinkTarget INSTANCE = new HyperlinkTarget();

    private TargetType type;

    private Page page;

    private String externalTarget;

    private int sequence;
}
