/*
 * Supplies fixed geometry data for an isosceles triangle shape: guide formulas, guide values and
 * handles built around the single adjustment value #0, with the other text members left blank.
 */
package com.priredex.export.birt37x.odp.obfuscated;

// Preset shape data for an isosceles triangle.
final class PresetShapeDefinition implements PresetShape {
	
	public final String[] getGuideFormulas() {
		// Order matters, because the third formula reads the second formula's result through @1.
		return new String[] { "val #0",
			"prod #0 1 2",
			"sum @1 10800 0" };
	}
	
	public final String[] getGuideValues() {
		// The entries are positional, so the blank strings keep the later entries at their
		// indexes.
		return new String[] { "$0",
			"$0 /2",
			"",
			"$0 *2/3",
			"",
			"",
			"",
			"" };
	}
	
	public final String getTextRect() {
		return "";
	}
	
	public final String getVmlPath() {
		return "";
	}
	
	public final String getTypeName() {
		return "isosceles-triangle";
	}
	
	public final String getViewBox() {
		return "";
	}
	
	public final VmlShapeStyle[] getInputHandles() {
		return new VmlShapeStyle[] { new VmlShapeStyle( "#0,topLeft", "21600", null ) };
	}
	
	public final VmlShapeStyle[] getOutputHandles() {
		return new VmlShapeStyle[] { new VmlShapeStyle( "$0 top", "21600", null ) };
	}
	
	public final String getPath() {
		return "";
	}
	
}
