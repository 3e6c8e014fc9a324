/*
 * Describes the quad-bevel shape directly through ShapeGeometry, so besides the paths it supplies
 * formulas, guide values, adjust and path handles, and a view box. The drawing path has five
 * closed sub-paths: the outer square and one piece per side, with inner corners taken from guides
 * ?f0 to ?f2. Formulas and guides are referenced by position, so reordering either array changes
 * what the paths and the text rectangle point to.
 */
package com.priredex.export.birt23x;

/**
 * AutoShape of type quad-bevel.
 */
final class QuadBevelShape implements ShapeGeometry
{
    public String getVmlPath()
    {
        return "m,l,21600r21600,l21600,xem@0@0nfl@0@2@1@2@1@0xem,nfl@0@0em,21600nfl@0@2em21600,21600nfl@1@2em21600,nfl@1@0e";
    }

    public String getPath()
    {
        return "M 0 0 L 21600 0 21600 21600 0 21600 Z N M 0 0 L 21600 0 ?f1 ?f0 ?f0 ?f0 Z N M 21600 0 L 21600 21600 ?f1 ?f2 ?f1 ?f0 Z N M 21600 21600 L 0 21600 ?f0 ?f2 ?f1 ?f2 Z N M 0 21600 L 0 0 ?f0 ?f0 ?f0 ?f2 Z N";
    }

    public String[] getFormulas()
    {
        // Entries are referenced as @0, @1 and so on; the text rectangle uses @0 to @2, which are
        // #0, width minus #0 and height minus #0.
        return new String[] {
            "val #0", 
            "sum width 0 #0", 
            "sum height 0 #0", 
            "prod width 1 2",
            "prod height 1 2", 
            "prod #0 1 2", 
            "prod #0 3 2", 
            "sum @1 @5 0",
            "sum @2 @5 0" 
            };
    }

    public String[] getGuideValues()
    {
        // These are ?f0 to ?f2 in getPath; "right-?f0" and "bottom-?f0" put the inner corners at
        // the same inset from the far edges as ?f0 from the near ones.
        return new String[] {
              "$0 *21599/21600", 
              "right-?f0", 
              "bottom-?f0" 
            };
    }

    public ConnectionSite[] getAdjustHandles()
    {
        ConnectionSite site = new ConnectionSite("#0,topLeft", "10800", null) ;
        site.setOption("");
        return new ConnectionSite []
             {
               site
             } ;
    }

    public ConnectionSite[] getPathHandles()
    {
        ConnectionSite site = new ConnectionSite("$0 top", "10800", null) ;
        site.setOption("true");
        return new ConnectionSite []
             {
                site
             } ;
    }
    
    public String getPresetName()
    {
        return "quad-bevel";
    }

    public String getTextRect()
    {
        return "@0,@0,@1,@2";
    }

    /**
     * The view box matches the 0 to 21600 range used by both paths.
     */
    public String getViewBox()
    {
    	return "0 0 21600 21600";
    }
}
