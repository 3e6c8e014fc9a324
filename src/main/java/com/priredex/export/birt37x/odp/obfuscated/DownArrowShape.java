/*
 * Gives a downward arrow over a 21600-unit square, both as a VML path with guide formulas and as
 * an ODF enhanced path with equations. The paths and the text rectangle read guides by position
 * (@n in VML, ?fn in ODF), so the order of each guide list must match the strings that use it.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/*
 *
 *          Down arrow shape
 *      
 */
public final class DownArrowShape implements PresetShape
{
    
    public final String getVmlPath( )
    {
        StringBuffer path = new StringBuffer(   );
        
        // In VML, m moves, l draws lines, x closes the outline and e ends the path; @n reads
        // formula n.
        path.append( "m0@0l@1@0@1,0@2,0@2@0,21600@0,10800,21600x" );
        path.append( "e" );
        return path.toString( );
    }
        
    /*
     * Path expressed as ODF commands
     */
    public final String getPath( )
    {
        StringBuffer path = new StringBuffer(   );

        // In ODF, M moves, L draws lines, Z closes and N ends the subpath; ?fn reads entry n of
        // getGuideValues.
        path.append( "M ?f0 0 L ?f0 ?f1 0 ?f1 10800 21600 21600 ?f1" );
        path.append( " ?f2 ?f1 ?f2 0 Z N" );
        return path.toString( );
    }
        
    /*
     * Guide formulas of the arrow (VML)
     */
    public final String[] getGuideFormulas()
    {
        StringBuffer g = new StringBuffer();
        
        g.append(	"val #0" + '\n');		// 0
        g.append(	"val #1" + '\n');		// 1
        g.append(	"sum height 0 #1" + '\n');	// 2
        g.append(	"sum 10800 0 #1" + '\n');	// 3
        g.append(	"sum width 0 #0" + '\n');	// 4
        
        // prod a b c yields a * b / c. With width 21600, #0 = 5400 and #1 = 5400, @4 = 16200 and
        // @3 = 5400, so @5 = 8100.
        g.append(	"prod @4 @3 10800" + '\n');	// 5
        g.append(	"sum width 0 @5" );		// 6
        
        return g.toString( ).split( "\n" );
    }
        
    /*
     * Properties of an arrow ODF
     */
    public final String[] getGuideValues()
    {
    	StringBuffer g = new StringBuffer();
    	
        g.append(	"$1" + '\n');				// 0 
        g.append(	"$0" + '\n');				// 1 
        g.append(	"21600-$1" + '\n');			// 2 
        g.append(	"21600-?f1" + '\n');		// 3 
        g.append(	"?f3 *?f0 /10800" + '\n');	// 4 
            
        g.append(	"?f1 +?f4" + '\n');			// 5 
        g.append(	"?f1 *?f0 /10800" + '\n');	// 6  
        g.append(	"?f1 -?f6" );				// 7  
 
        return g.toString( ).split( "\n" );
    }
   
    
    public final VmlShapeStyle[] getInputHandles()
    {
    	VmlShapeStyle[] h = new VmlShapeStyle[1];
    	// The handle's x follows #1 and its y follows #0; the three-argument constructor makes the
    	// ranges 0 to 10800 for x and 0 to 21600 for y.
    	h[0] = new VmlShapeStyle("#1,#0", "10800", "21600");
    	return h;
    }
    
    public final VmlShapeStyle[] getOutputHandles()
    {
    	VmlShapeStyle[] h = new VmlShapeStyle[1];
    	
    	h[0] = new VmlShapeStyle("$1 $0", "10800", "21600");
  	
    	return h;
    }
    
  /**
   * Gets the type name
   */
    public final String getTypeName()
    {
        return "down-arrow";
    }
        
    /*
     * Text box of shape
     */
    public final String getTextRect()
    {
        return "@1,0,@2,@6";
    }
        
    public final String getViewBox()
    {
        return "0 0 21600 21600";
    }
}
