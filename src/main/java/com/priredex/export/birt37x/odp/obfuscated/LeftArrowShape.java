/*
 * Gives a left-pointing arrow over a 21600 square, as a VML path with guide formulas and as an ODF
 * enhanced path with equations. The paths and the text rectangle address guides by index, so
 * moving a formula or equation shifts every @n or ?fn that reads it. A single handle drives both
 * adjustments.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class LeftArrowShape implements PresetShape
{
	
	public final String getVmlPath( ) 
	{
		 StringBuffer descriptor = new StringBuffer( );

		 // Shape type left arrow
		 descriptor.append( "m@0,l@0@1,21600@1,21600@2@0@2@0,21600,,10800x" );
		 descriptor.append( "e" );
	
		 return descriptor.toString( );
	 }
		

	public final String[] getGuideFormulas()
	{
		StringBuffer g = new StringBuffer();
		
		g.append(	"val #0" + '\n');
		g.append(	"val #1" + '\n');
		// sum a b c yields a + b - c, so @2 = 21600 - #1 mirrors the shaft's upper edge @1 into
		// its lower edge; #1 = 5400 gives 16200.
		g.append(	"sum 21600 0 #1" + '\n');
		g.append(	"prod #0 #1 10800" + '\n');
		// With #0 = 5400 and #1 = 5400, @3 = 5400 * 5400 / 10800 = 2700, so @4 = 5400 - 2700 =
		// 2700, the text box's left edge.
		g.append(	"sum #0 0 @3" );

		return g.toString( ).split( "\n" );
	}
		
	public final VmlShapeStyle[] getInputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[1];
		// The handle's x follows #0 from 0 to 21600 and its y follows #1 from 0 to 10800, so the
		// upper shaft edge stays in the top half.
		h[0] = new VmlShapeStyle("#0,#1", "21600", "10800");
		
		return h;
	}
			

	public final String getPath( )
	{
		StringBuffer descriptor = new StringBuffer(   );

		descriptor.append( "M 21600 ?f0 L ?f1 ?f0 ?f1 0 0 10800 ?f1 21600"  );
		descriptor.append( " ?f1 ?f2 21600 ?f2 Z N" );
        return descriptor.toString( );
	  }

	// ODF
	public final String[] getGuideValues()
	{
		StringBuffer g = new StringBuffer();
		
		g.append( 	"$1" + '\n');		   // 0 
		g.append( 	"$0" + '\n');		   // 1 
		g.append( 	"21600-$1" + '\n');	   // 2 
		g.append( 	"21600-?f1" + '\n');   // 3 
		g.append(	"?f3 *?f0 /10800" + '\n');		   // 4 
			
		g.append(	"?f1 +?f4" + '\n');		   // 5 
		g.append(	"?f1 *?f0 /10800" + '\n'); // 6  
		g.append(	"?f1 -?f6" ); 			   // 7  
  
  		return g.toString( ).split( "\n" );
	}
		
	public final VmlShapeStyle[] getOutputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[1];
		h[0] = new VmlShapeStyle("$1 $0", "21600", "10800");
			
		return h;
	}
			

	public final String getTypeName( ) 
	{
	    return "left-arrow";
	}
	
	/**
	 * Gets the text containment box
	 * @return the text containment box
	 */
	public final String getTextRect( )
	{
		return "@4,@1,21600,@2";
	}
		
		
	public final String getViewBox( ) 
	{
		return "0 0 21600 21600";
	}

}
