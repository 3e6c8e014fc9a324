package com.priredex.export.birt37x.odp.obfuscated;

final class PresetShapeStub extends PresetShape2 {
	
	public final String getTitle() {
		return "";
	}
	
	public final String getSummary() {
		return "";
	}
	
	public final String getPrefix() {
		return "";
	}
	
	public final String getSuffix() {
		return "";
	}
	
}
