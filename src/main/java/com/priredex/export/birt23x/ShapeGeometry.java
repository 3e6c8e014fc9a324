/*
 * Geometry contract for a drawing shape, giving each outline in both VML and enhanced-path
 * notation.
 */
package com.priredex.export.birt23x;

interface ShapeGeometry {
	String getVmlPath();

	String getEnhancedPath();

	String[] getVmlFormulas();

	String[] getEquations();

	ConnectionSite[] getVmlHandles();

	ConnectionSite[] getHandles();

	String getShapeName();

	String getTextAreas();

	String getViewBox();
}
