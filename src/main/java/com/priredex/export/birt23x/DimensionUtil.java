package com.priredex.export.birt23x;

import java.awt.Dimension;

/**
 * Utility methods for dealing with awt.Dimension objects.
 */
final class DimensionUtil
{
	private DimensionUtil()
	{
		/* NOP */
	}
	
	/**
	 * Creates a new Dimension object initialized with the given size.
	 * 
	 * @param width requested width
	 * 
	 * @param height requested height
	 * @return the new Dimension
	 */
	static final Dimension create( double width, double height )
	{
		// Dimension.setSize(double, double) rounds each size up to a whole int; for example, 10.2
		// becomes 11.
		Dimension dim = new Dimension() ;
		dim.setSize(width, height);
		return dim ;
	}
}
