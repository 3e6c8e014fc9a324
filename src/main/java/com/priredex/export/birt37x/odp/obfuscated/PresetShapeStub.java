/*
 * Returns blank values for the VML path, path, type name and text rectangle, and leaves every
 * other member to PresetShape2.
 */
package com.priredex.export.birt37x.odp.obfuscated;

final class PresetShapeStub extends PresetShape2 {
	
	public final String getVmlPath() {
		return "";
	}
	
	public final String getPath() {
		return "";
	}
	
	public final String getTypeName() {
		return "";
	}
	
	public final String getTextRect() {
		return "";
	}
	
}
