/*
 * Describes a document sheet with its lower-right corner folded, in VML and ODF form over a 21600
 * square. Adjustment #0/$0 places the fold. Each path draws the cut outline, then a separate flap
 * whose line and curve points come from guides. The VML formulas take fixed fractions of 32768 of
 * the fold width 21600 - #0, while the ODF equations use their own divisors.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 *
 *          Document (paper) shape
 *      
 */
public final class PaperShape implements PresetShape
{
    
    public final String getVmlPath( )
    {
        StringBuffer path = new StringBuffer(   );
        
        path.append( "m,l,21600@0,21600,21600@0,21600,xem@0,21600nfl@3@5c@7@9@11@13," );
        path.append( "21600@0e" );
        return path.toString( );
    }
    
    public final String[] getGuideFormulas()
    {
    	StringBuffer g = new StringBuffer();
    	
		g.append(	"val #0" +'\n');				// 0
		g.append(	"sum 21600 0 @0" +'\n');		// 1
		// With #0 = 16200, @1 = 5400, so @2 = 5400 * 8481 / 32768 is about 1398 and @3 is about
		// 17598.
		g.append(	"prod @1 8481 32768" +'\n');	// 2 
			
		g.append(	"sum @2 @0 0" +'\n');			// 3
		g.append(	"prod @1 1117 32768" +'\n');	// 4
		g.append(	"sum @4 @0 0" +'\n');			// 5
		   
		g.append(	"prod @1 11764 32768" +'\n');	// 6
		g.append(	"sum @6 @0 0" +'\n');			// 7
		g.append(	"prod @1 6144 32768" +'\n');	// 8
		g.append(	"sum @8 @0 0" +'\n');			// 9
		g.append(	"prod @1 20480 32768" +'\n');	// 10
		g.append(	"sum @10 @0 0" +'\n');			// 11
		g.append(	"prod @1 6144 32768" +'\n');	// 12
		g.append(	"sum @12 @0 0" );		// 13

		return g.toString( ).split( "\n" );
	}
		
	public final String[] getGuideValues()
	{
		StringBuffer g = new StringBuffer();
		   	
		g.append(	"$0" +'\n'); 						// 0
		g.append(	"21600-?f0" +'\n'); 				// 1
		// With $0 = 16200, ?f1 = 5400, so ?f2 = 5400 * 8000 / 10800 = 4000 and ?f3 = 17600, the x
		// the flap's line reaches.
		g.append(	"?f1 *8000/10800" +'\n');			// 2
		g.append(	"21600-?f2" +'\n');					// 3
		g.append(	"?f1 /2" +'\n');					// 4 
		   
		g.append(	"?f1 /4" +'\n');					// 5 
		g.append(	"?f1 /7" +'\n');					// 6 
		g.append(	"?f1 /16" +'\n');					// 7 
		g.append(	"?f3 +?f5" +'\n');					// 8 
		g.append(	"?f0 +?f6" +'\n');					// 9 
		   
		g.append(	"21600-?f4" +'\n');					// 10 
		g.append(	"?f0 +?f7" );						// 11 

  		return g.toString( ).split( "\n" );
 	}
	
	public final VmlShapeStyle[] getInputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[1];
    	// The five-argument constructor limits x on #0 to 10800 to 21600 and passes null for both
    	// y limits; the handle's y is pinned to the bottom-right corner.
    	h[0] = new VmlShapeStyle("#0,bottomRight", "10800", "21600", null, null);

    	return h;
	}
    
	public final VmlShapeStyle[] getOutputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[1];
    	
    	h[0] = new VmlShapeStyle("$0 bottom", "10800", "21600", null, null);
  	
    	return h;
	}
	
    public final String getPath()
    {
        StringBuffer path = new StringBuffer(   );

        // The first subpath is the outline with the corner cut from (?f0, 21600) to (21600, ?f0).
        // The second starts at that cut and draws the flap as a line, then a cubic curve back to
        // (21600, ?f0).
        path.append( "M 0 0 L 21600 0 21600 ?f0 ?f0 21600 0 21600 Z N M ?f0 21600"  );
		path.append( " L ?f3 ?f0 C ?f8 ?f9 ?f10 ?f11 21600 ?f0 Z N" );

        return path.toString( );
    }
        
    public final String getTypeName()
    {
        return "paper";
    }
        
    /*
     * Text box
     */
    public final String getTextRect()
    {
        // Text stops at y = @13 = #0 + 6144/32768 of the fold width; #0 = 16200 gives about 17212.
        return "0,0,21600,@13";
    }
        
    public final String getViewBox()
    {
        return "0 0 21600 21600";
    }
}
