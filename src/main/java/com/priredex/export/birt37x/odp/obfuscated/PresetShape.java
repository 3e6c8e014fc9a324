package com.priredex.export.birt37x.odp.obfuscated;

/*
 * Describes a preset shape by its VML and ODF geometry
 * 
 */
public interface PresetShape 
{
    public String getVmlPath( );

    /**
     * ODF path text using ?fn references into getGuideValues.
     */
    public String getPath();
	public String[] getGuideFormulas();
	public String[] getGuideValues();
	public VmlShapeStyle[] getInputHandles();
	public VmlShapeStyle[] getOutputHandles();	

    public String getTypeName( );
    public String getTextRect( );
    public String getViewBox( );
}
