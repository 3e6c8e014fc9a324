/*
 * Describes a double-headed horizontal arrow in VML and ODF form over a 21600 square. #0/$0 sets
 * where each head's base sits and #1/$1 sets the shaft's top edge. The far head and the lower
 * shaft edge are mirrored as 21600 minus those values, so one handle shapes both ends.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class LeftRightArrowShape implements PresetShape
{

 
	public final String getVmlPath() 
	{
		StringBuffer path = new StringBuffer(   );
		 
		path.append( "m,10800l@0,21600@0@3@2@3@2,21600,21600,10800@2,0@2@1@0@1@0,x" );
		path.append( "e" );
		 
		return path.toString( );
	}


	public final String getPath() 
	{
		StringBuffer path = new StringBuffer();

		path.append( "M 0 10800 L ?f0 0 ?f0 ?f1 ?f2 ?f1 ?f2 0 21600 10800"  );
		path.append( " ?f2 21600 ?f2 ?f3 ?f0 ?f3 ?f0 21600 Z N" );

		return path.toString( );
	}
	
	public final String[] getGuideFormulas()
	{
		StringBuffer g = new StringBuffer();
		
		g.append( "val #0\n" );
		g.append( "val #1\n"  );
		g.append( "sum 21600 0 #0\n"  );
		g.append( "sum 21600 0 #1\n"  );
		// @4 = #0 * #1 / 10800, and @5 and @6 trim it from each head. With #0 = 4320 and #1 =
		// 5400, @4 = 2160, @5 = 2160 and @6 = 19440, which are the text box's left and right
		// edges.
		g.append( "prod #0 #1 10800\n"  );
		   
		g.append( "sum #0 0 @4\n"  );
		g.append( "sum 21600 0 @5"  );

		return
			g.toString( ).split( "\n" );
	}
	
	public final VmlShapeStyle[] getInputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[1];
		
		// Both handle ranges run from 0 to 10800, which keeps the left head base and the shaft top
		// in the left and upper halves.
		h[0] = new VmlShapeStyle("#0,#1", "10800", "10800");
			
		return h;
	}
	
	public final String[] getGuideValues()
	{
		StringBuffer g = new StringBuffer();
		
		g.append(	"$0" + '\n'); 				// 0
		g.append( 	"$1" + '\n');				// 1
		g.append(	"21600-$0" + '\n');			// 2
		g.append(	"21600-$1" + '\n');			// 3
		g.append(	"10800-$1" + '\n');			// 4
	   
		g.append(	"$0 *?f4 /10800" + '\n');	// 5
		g.append(	"21600-?f5" + '\n');		// 6
		g.append(	"10800-$0" + '\n');			// 7
		g.append(	"$1 *?f7 /10800" + '\n');		// 8
		g.append(	"21600-?f8" );				// 9

		return g.toString( ).split( "\n" );
	}
		
	public final VmlShapeStyle[] getOutputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[1];
		
		h[0] = new VmlShapeStyle("$0 $1", "10800", "10800");
				
		return h;
	}
			

	public final String getTypeName( ) 
	{
		return "left-right-arrow";
	}
	
	public final String getTextRect( ) 
	{
		return "@5,@1,@6,@3";
	}

	public final String getViewBox( ) 
	{
		return "0 0 21600 21600";
	}

}
