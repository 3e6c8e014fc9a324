/*
 * Describes where a hyperlink points, either an external address or a page of the export, and
 * turns that into the address string each export format expects. Public construction only yields
 * external targets, while page targets come from the private constructor. Each constructed target
 * draws a fresh owner id from the shared IdGenerator singleton, whereas NONE keeps id 0 and a null
 * type.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;

/**
 * Hyperlink target
 */
public final class HyperlinkTarget {

    /**
     * Shared placeholder with no type and no target, so calling formatAddress on it throws
     * NullPointerException, as switching on a null enum does.
     */
    public static final HyperlinkTarget NONE = new HyperlinkTarget();

    private HyperlinkType type;
    private String externalTarget;
    private Page pageTarget;
    private int ownerId;

    private HyperlinkTarget() {
    }

    public HyperlinkTarget(String externalTarget) {
        this.ownerId = IdGenerator.getInstance().nextId();
        this.externalTarget = externalTarget;
        this.type = HyperlinkType.EXTERNAL;
    }

    private HyperlinkTarget(Page pageTarget) {
        ownerId = IdGenerator.getInstance().nextId();
        this.pageTarget = pageTarget;
        this.type = HyperlinkType.PAGE;
    }

    public final HyperlinkType getType() {
        return type;
    }


    /**
     * Picks the target by type and, for pages, by format: page 3 becomes "#Page 3" for
     * OpenDocument formats, "Page#3" for DOCX, "#Sheet3!A1" for XLSX and "page3.xml" for PPTX. Any
     * other format or a missing target throws IllegalStateException.
     */
    final String formatAddress(ExportFormat type) {
        final String target;
        switch (this.type) {
            case EXTERNAL:
                if (this.externalTarget == null) throw new IllegalStateException("Target (external) is not defined.");
                target = this.externalTarget;
                break;
            case PAGE:
                if (this.pageTarget == null) throw new IllegalStateException("Target page is not defined.");
                if (ExportFormat.isOpenDocument(type)) {
                    target = "#Page " + pageTarget.pageNumber;
                } else {
                    switch (type) {
                        case DOCX:
                            target = "Page#" + pageTarget.pageNumber;
                            break;
                        case XLSX:
                            target = "#Sheet" + pageTarget.pageNumber + "!A1";
                            break;
                        case PPTX:
                            target = "page" + pageTarget.pageNumber + ".xml";
                            break;
                        default:
                            throw new IllegalStateException("Hyperlink type is not defined.");
                    }
                }
                break;
            default:
                throw new IllegalStateException("Hyperlink type is not defined.");
        }
        return target;
    }

    private void setExternalTarget(String externalTarget) {
        this.externalTarget = externalTarget;
        this.type = HyperlinkType.EXTERNAL;
    }

    private void setPageTarget(Page page) {
        this.pageTarget = page;
        this.type = HyperlinkType.PAGE;
    }

    final int getOwnerId() {
        return ownerId;
    }

}
