/*
 * Returns a fixed pentagon with its apex at the top centre, and takes its empty guides and handles
 * and its 21600 box from PresetShape2.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Pentagon
 */
public final class PentagonShape extends PresetShape2 {
    public String getTypeName() {
        return "pentagon";
    }

    public String getPath() {
        return "M 10800 0 L 0 8260 4230 21600 17370 21600 21600 8260 10800 0 Z N";
    }

    public String getVmlPath() {
        // Starting from x 4200, the relative r segment adds 13200 and reaches 17400.
        return "m10800,l,8259,4200,21600r13200,l21600,8259xe";
    }

    public String getTextRect() {
        return "4200,5077,17400,21600";
    }
}
