/*
 * Describes a four-headed arrow over a 21600 square, symmetric about the centre 10800, in VML and
 * ODF form. Three adjustments set the outer head corners (#0), the shaft edges (#1) and the head
 * bases (#2), each mirrored as 21600 minus itself for the far sides, and two handles move them.
 * The text rectangle holds two boxes separated by a semicolon, the second the transpose of the
 * first.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class QuadArrowShape implements PresetShape
{
  
	public final String getVmlPath() 
	{
		StringBuffer descriptor = new StringBuffer(   );
		 
		// The outline starts at the top tip (10800, 0) and runs anticlockwise through each head's
		// corner, base and shaft points, using @0 to @5.
		descriptor.append( "m10800,l@0@2@1@2@1@1@2@1@2@0,,10800@2@3@2@4@1@4@1@5@0@5," );
		descriptor.append( "10800,21600@3@5@4@5@4@4@5@4@5@3,21600,10800@5@0@5@1@4@1@4@2@3@2x" );
		descriptor.append( "e" );
	
		return descriptor.toString( );

	}

	public final String getPath()
	{
		StringBuffer g = new StringBuffer(   );

		g.append( "M 0 10800 L ?f0 ?f1 ?f0 ?f2"  );
		g.append( " ?f2 ?f2 ?f2 ?f0 ?f1 ?f0"  );
		g.append( " 10800 0 ?f3 ?f0 ?f4 ?f0 ?f4"  );

		g.append( " ?f2 ?f5 ?f2 ?f5 ?f1 21600 10800"  );
		g.append( " ?f5 ?f3 ?f5 ?f4 ?f4 ?f4 ?f4" );

		g.append( " ?f5 ?f3 ?f5 10800 21600 ?f1"  );
		g.append( " ?f5 ?f2 ?f5 ?f2 ?f4 ?f0 ?f4 ?f0"  );
		g.append( " ?f3 Z N" );

		return g.toString( );
	}
	
	public final String[] getGuideFormulas()
	{
		StringBuffer g = new StringBuffer();
		
		g.append(	"val #0" + '\n'); // 0 
		g.append(	"val #1" + '\n');	// 1 
		g.append(	"val #2" + '\n');	// 2
		g.append(	"sum 21600 0 #0" + '\n');  // 3 
		g.append(	"sum 21600 0 #1" + '\n');	 // 4 
		 
		g.append(	"sum 21600 0 #2" + '\n');  // 5
		g.append(	"sum #0 0 10800" + '\n');  // 6 
		g.append(	"sum #1 0 10800" + '\n');  // 7
		// @6 = #0 - 10800 and @7 = #1 - 10800, so @8 = @7 * #2 / @6. With #0 = 2700, #1 = 8100 and
		// #2 = 5400, @6 = -8100, @7 = -2700, @8 = 1800 and @9 = 19800.
		g.append(	"prod @7 #2 @6" + '\n');	 // 8
		g.append(	"sum 21600 0 @8" );   // 9

		return g.toString( ).split( "\n" );
	}
		
	public final String[] getGuideValues()
	{
		StringBuffer g = new StringBuffer();
		
		// ?f0 takes $2 and ?f1 takes $0, so the ODF indices do not follow the VML @0 = #0 order;
		// the ?fn references in getPath rely on this order.
		g.append(	"$2" + '\n');					// 0
		g.append(	"$0" + '\n');					// 1
		g.append(	"$1" + '\n');					// 2
		
		g.append(	"21600-$0" + '\n');				// 3
		g.append(	"21600-$1" + '\n');				// 4
		g.append(	"21600-$2" + '\n');				// 5
		
		return g.toString( ).split( "\n" );
	}
	
	public final VmlShapeStyle[] getInputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[2];
		
		// The first handle moves x on #0 between @2 and @1 with its y fixed at the top-left, and
		// passes null for both y limits.
		h[0] = new VmlShapeStyle("#0,topLeft", "@2", "@1", null, null);
		// The second handle moves #1 and #2 with x limited to @0 to 10800; the y limits are passed
		// as maximum 0 and minimum @0, in that argument order.
		h[1] = new VmlShapeStyle("#1,#2", "@0", "10800", "0", "@0");
			
		return h;
	}
			
	public final VmlShapeStyle[] getOutputHandles()
	{
		VmlShapeStyle[] h = new VmlShapeStyle[2];
		
		// These are the VML handles in reverse order, with each limit written as the matching $
		// adjustment.
		h[0] = new VmlShapeStyle("$1 $2", "$0", "10800", "0", "$0");
		h[1] = new VmlShapeStyle("$0 top", "$2", "$1", null, null);
		
		return h;
	}

	public final String getTypeName() 
	{
		return "quad-arrow";

	}
	
	public final String getTextRect( ) 
	{
		return "@8,@1,@9,@4;@1,@8,@4,@9";

	}
	
	public final String getViewBox( ) 
	{
		return "0 0 21600 21600";
	}	
}
