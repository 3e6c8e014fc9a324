package com.priredex.export.birt.odt.obfuscated;

/**
 * The two page orientations: portrait and landscape.
 */
public enum PageOrientation {
    /**
     * Portrait page orientation.
     */
    PORTRAIT,
    /**
     * Landscape page orientation.
     */
    LANDSCAPE;
}
