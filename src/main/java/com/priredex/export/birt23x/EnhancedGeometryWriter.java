/*
 * Turns a layout element's preset shape type into an ODF draw:enhanced-geometry element appended
 * to a given shape. The preset geometry supplies viewBox, path, type name, equations and handles,
 * while the element's own adjustment values become draw:modifiers scaled by 21600. Equations are
 * appended before handles, all created in the one DOM document given to the constructor.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.PresetShape;
import com.priredex.export.birt37x.odp.obfuscated.ShapeGeometryFactory;
import com.priredex.export.birt37x.odp.obfuscated.VmlShapeStyle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes custom geometry.
 *
 */
final class EnhancedGeometryWriter
{
    private static final String space = " ";  //$NON-NLS-1$
    private final Document document;

    /**
     * Constructor.
     *
     * @param document def.
     */
    EnhancedGeometryWriter( Document document )
    {
        this.document = document;
    }

    /**
     * Write drawing enhanced geometry.
     *
     * @param shape parent shape element.
     * @param element layout element.
     */
    void writeGeometry( Element shape, LayoutElement element )
    {
        // The factory is keyed by the enum constant name of the element's type, so renaming a
        // ShapeType constant changes which preset is found.
        PresetShape geometry = ShapeGeometryFactory.create( element.getType( ).name( ) );
        Element customGeometry = document.createElement( "draw:enhanced-geometry" ); //$NON-NLS-1$

        customGeometry.setAttribute( "svg:viewBox", geometry.getViewBox( ) ); //$NON-NLS-1$
        customGeometry.setAttribute( "draw:enhanced-path", geometry.getPath( ) ); //$NON-NLS-1$
        customGeometry.setAttribute( "draw:modifiers", buildModifiers( geometry, element ) ); //$NON-NLS-1$
        customGeometry.setAttribute( "draw:type", geometry.getTypeName( ) ); //$NON-NLS-1$
        writeEquations( customGeometry, geometry.getGuideValues( ) );

        VmlShapeStyle[] handles = geometry.getOutputHandles( );
        // Each handle becomes one draw:handle child in array order; the array is iterated
        // directly, so it cannot be null.
        for ( VmlShapeStyle handle : handles )
        {
            writeHandle( customGeometry, handle );
        }

        shape.appendChild( customGeometry );
    }

    /**
     * Writes hande element content.
     * 
     * @param geometry geometry element.
     * @param handle path handle.
     */
    private void writeHandle( Element geometry, VmlShapeStyle handle )
    {
        Element handleElement = document.createElement( "draw:handle" ); //$NON-NLS-1$
        // Handle values that are null leave their attribute out entirely instead of writing it
        // empty.
        setOptionalAttribute( handleElement, "draw:handle-position", handle.getCoordinates( ) ); //$NON-NLS-1$
        setOptionalAttribute( handleElement, "draw:handle-range-x-minimum", handle.getXMinimum( ) ); //$NON-NLS-1$
        setOptionalAttribute( handleElement, "draw:handle-range-x-maximum", handle.getXMaximum( ) ); //$NON-NLS-1$
        setOptionalAttribute( handleElement, "draw:handle-range-y-minimum", handle.getYMinimum( ) ); //$NON-NLS-1$
        setOptionalAttribute( handleElement, "draw:handle-range-y-maximum", handle.getYMaximum( ) ); //$NON-NLS-1$
        setOptionalAttribute( handleElement, "draw:handle-switched", handle.getGuide( ) ); //$NON-NLS-1$

        geometry.appendChild( handleElement );
    }

    /**
     * Sets optional attribute if value not null.
     * 
     * @param node xml node.
     * @param attr attr name.
     * @param value attribute value.
     */
    private static void setOptionalAttribute( Element node, String attr, String value )
    {
        if ( value != null )
            node.setAttribute( attr, value );
    }

    /**
     * Builds mnodidifier list.
     *
     * @param geometry shape geometry.
     * @param element shape element.
     *
     * @return modifier list.
     */
    private String buildModifiers( PresetShape geometry, LayoutElement element )
    {
        AdjustmentIterator adjustments = element.getOwner( );
        StringBuilder builder = new StringBuilder( );
        // Only one, two or three adjustments give output; any other count yields an empty string.
        // A single value is written as a float, so 0.25 gives 5400.0. Three values give a leading
        // space followed by the third value alone.
        if ( adjustments.size( ) == 1 )
        {
            builder.append( adjustments.getAdjustment( 0 ).getValue( ) * 21600.0F );
        }
        else if ( adjustments.size( ) == 2 )
        {
            appendPathCoords( adjustments, builder );
        }
        else if ( adjustments.size( ) == 3 )
        {
            builder.append( space );
            builder.append( adjustments.getAdjustment( 2 ).getValue( ) * 21600.0F );
        }
        return builder.toString( );
    }

    private void appendPathCoords( AdjustmentIterator adjustments, StringBuilder builder )
    {
        // Both values are truncated to int after scaling, and orientation sets their order.
        // HORIZONTAL writes first then second, so 0.1 and 0.5 give 2160 10800; VERTICAL and
        // MS_HORIZONTAL write them swapped. Any other orientation appends nothing.
        AdjustmentIterator.Orientation orientation = adjustments.getOrientation( );
        switch ( orientation )
        {
            case HORIZONTAL:
            {
                builder.append( (int) ( adjustments.getAdjustment( 0 ).getValue( ) * 21600.0F ) );
                builder.append( space );
                builder.append( (int) ( adjustments.getAdjustment( 1 ).getValue( ) * 21600.0F ) );
                break;
            }
            case VERTICAL:
            case MS_HORIZONTAL:
            {
                builder.append( (int) ( adjustments.getAdjustment( 1 ).getValue( ) * 21600.0F ) );
                builder.append( space );
                builder.append( (int) ( adjustments.getAdjustment( 0 ).getValue( ) * 21600.0F ) );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes equations.
     *
     * @param customGeometry drawing element.
     * @param equations equation formulas.
     */
    private void writeEquations( Element customGeometry, String[] equations )
    {
        // Formulas are named f0, f1 and so on by array position, so reordering the array changes
        // the name each formula receives.
        for ( int i = 0; i < equations.length; i++ )
        {
            Element equation = document.createElement( "draw:equation" ); //$NON-NLS-1$
            equation.setAttribute( "draw:name", "f" + i ); //$NON-NLS-1$ //$NON-NLS-2$
            equation.setAttribute( "draw:formula", equations[i] ); //$NON-NLS-1$
            customGeometry.appendChild( equation );
        }
    }
}
