/*
 * Supplies the fixed geometry of the flowchart terminator preset: VML and drawing paths, preset
 * name and text rectangle, each returned as a constant string.
 */
package com.priredex.export.birt23x;

/**
 * AutoShape of type flowchart-terminator.
 */
final class TerminatorShape extends PresetShape
{
    public String getVmlPath()
    {
    	return "m3475,qx,10800,3475,21600l18125,21600qx21600,10800,18125,xe";
    }

    public String getPath()
    {
    	return "M 3470 21600 X 0 10800 3470 0 L 18130 0 X 21600 10800 18130 21600 Z N";
    }

    public String getPresetName()
    {
    	return "flowchart-terminator";
    }

    public String getTextRect()
    {
    	return "1018,3163,20582,18437";
    }
}
