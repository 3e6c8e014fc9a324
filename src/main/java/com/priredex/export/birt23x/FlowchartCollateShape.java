/*
 * Supplies the fixed geometry of the flowchart collate preset, as both a VML path and an enhanced
 * path.
 */
package com.priredex.export.birt23x;

/**
 * <p>Preset shape <i>flowchart collate</i>.
 * </p>
 */
final class FlowchartCollateShape extends PresetShape {

    @Override
    public String getVmlPath() {
        return "m21600,21600l,21600,21600,,,xe";
    }

    @Override
    public String getPath() {
        return "M 0 0 L 21600 21600 0 21600 21600 0 0 0 Z N";
    }

    @Override
    public String getPresetName() {
        return "flowchart-collate";
    }

    @Override
    public String getTextRect() {
        // The text box spans 5400 to 16200 on both axes, which is the middle half of the 21600
        // coordinate space.
        return "5400,5400,16200,16200";
    }

}
