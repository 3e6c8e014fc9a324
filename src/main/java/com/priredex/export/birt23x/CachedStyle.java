package com.priredex.export.birt23x;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * A cell style that retains values in several styles.
 */
class CachedStyle extends StyledItem
{
	/**
	 * -1 means no alpha; setAlpha maps any negative value to -1.
	 */
	private double alpha = -1;

	/**
	 * Creates a copy of the given CachedStyle.
	 * 
	 * @param s a CachedStyle
	 * 
	 * @return as described
	 */
	public static CachedStyle copyOf( CachedStyle s )
	{
		// The copy shares the same IStyle reference.
		CachedStyle tmp = new CachedStyle( s.getStyle() );
		tmp.alpha = s.getAlpha();
		return tmp;
	}

	/**
	 * Creates a new CachedStyle wrapping the provided IStyle.
	 *
	 * @param style any IStyle
	 * 
	 * @return as described
	 */
	public static CachedStyle fromStyle( IStyle style )
	{
		return new CachedStyle( style );
	}

	/**
	 * passthru
	 *  
	 * @param style any IStyle
	 */
	protected CachedStyle( IStyle style )
	{
		super( style );
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// The cast truncates alpha, so 0.3 and 0.7 both add 0 to the hash.
		return super.hashCode() ^ ((int)alpha);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( obj == this )
			return true;
		if( obj == null || !( obj instanceof CachedStyle ) )
			return false;
		CachedStyle other = (CachedStyle)obj;
		return alpha == other.getAlpha() && super.equals( other );
	}

	/**
	 * @return the alpha
	 */
	public double getAlpha()
	{
		return alpha;
	}

	/**
	 * @param alpha the alpha to set
	 */
	public void setAlpha(double alpha)
	{
		if(alpha<0) alpha = -1;
		this.alpha = alpha;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return super.toString() + "[" + alpha + "]" ;
	}
}
