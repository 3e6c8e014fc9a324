package com.priredex.export.birt23x;

import java.util.HashMap;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * Interning cache for CachedStyle objects.
 */
class StyleCache2
{
    private HashMap<CachedStyle,CachedStyle> cache = new HashMap<CachedStyle,CachedStyle>();

    /**
     * Creates a new StyleCache2
     */
    public StyleCache2()
    {
        /* NOP */
    }

    /**
     * Interns the given CachedStyle value. If an equivalent value does
     * not exist in the cache, the value is interned and added to the
     * cache. If the cache contains an equivalent value, that value is returned.
     *  
     * @param style the CachedStyle to be interned
     * @return the interned CachedStyle
     */
    public CachedStyle intern(CachedStyle style)
    {
        // The first instance stored for an equal value becomes the canonical one returned for all
        // later equals.
        CachedStyle c = cache.get(style);
        if (c == null)
            cache.put(style, style);
        else
            style = c;
        return style;
    }

    /**
     * Interns a copy of the given CachedStyle after updating its style value.
     *  
     * @param value the CachedStyle to be interned
     * @param style any IStyle
     * 
     * @return the interned CachedStyle
     */
    public CachedStyle internWithStyle(CachedStyle value, IStyle style)
    {
    	// A copy is made so the cached instance is never mutated; mutating it would change its
    	// hash while it sits in the map.
    	CachedStyle tmp = CachedStyle.copyOf(value);
    	tmp.setStyle(style);
        return intern(tmp);
    }

    public CachedStyle internWithAlpha(CachedStyle value, double alpha)
    {
    	if(alpha<0) alpha = -1;
        CachedStyle sv = CachedStyle.copyOf(value);
        sv.setAlpha(alpha);
        return intern(sv);
    }

}
