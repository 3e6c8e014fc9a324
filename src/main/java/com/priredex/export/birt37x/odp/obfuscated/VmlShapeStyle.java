package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.BitmapFill;

import java.text.NumberFormat;

import javax.xml.stream.XMLStreamException;

/*
 * Defined limits and positions
 * 
 */
public class VmlShapeStyle
{

	/** Extent of formulas*/
	private static float coordinateSize = 21600;
	
	/**
	 *  Lower ends of the x and y ranges
	 */
	String xMinimum;
	String yMinimum;
	
	/**
	 * Guide of handle position
	 */
	String coordinates;		// x or y name of guide (ex: #1)
	
	/**
	 * Upper end of the x range
	 */
	String xMaximum;
	
	/**
	 * Upper end of the y range
	 */
	String yMaximum;
	
	/**
	 * The positional guide
	 */
	String guide;
	
	/**
	 * Constructor; a range whose upper end is given starts at 0
	 * @param guide the base guide
	 * @param xMax the upper end of the x range
	 * @param yMax the upper end of the y range
	 */
	VmlShapeStyle(String guide, String xMax, String yMax) {
		// The guide text is kept in coordinates; the guide field stays null until setGuide is
		// called.
		coordinates = guide;
		// A given upper end makes the lower end "0"; a null one leaves the lower end null.
		if (xMax != null) xMinimum = "0";
		xMaximum = xMax;
		if (yMax != null) yMinimum = "0";
		yMaximum = yMax;
	}

	/**
	 * Constructor
	 * @param guide the base guide
	 * @param xMin the lower end of the x range
	 * @param xMax the upper end of the x range
	 * @param yMax the upper end of the y range
	 * @param yMin the lower end of the y range
	 */
	VmlShapeStyle(String guide, String xMin, String xMax,
			String yMax, String yMin) {
		// The five-argument form runs the three-argument rules first, then overwrites both lower
		// ends, so a null xMin or yMin clears the zero set there.
		this(guide, xMax, yMax);
		xMinimum = xMin;
		yMinimum = yMin;
	}

	/**
	 * Gets the lower end of the x range
	 * @return the lower end of the x range
	 */
	public final String getXMinimum() {
		return xMinimum;
	}

	/**
	 * Sets the lower end of the x range
	 * @param xMinimum the lower end to set
	 */
	private void setXMinimum(String xMinimum) {
		this.xMinimum = xMinimum;
	}

	/**
	 * Gets the lower end of the y range
	 * @return the lower end of the y range
	 */
	public final String getYMinimum() {
		return yMinimum;
	}

	/**
	 * Sets the lower end of the y range
	 * @param yMinimum the lower end to set
	 */
	private void setYMinimum(String yMinimum) {
		this.yMinimum = yMinimum;
	}

	/**
	 * Gets the guide
	 * @return the guide
	 */
	public final String getGuide() {
		return guide;
	}

	/**
	 * Sets the guide
	 * @param g the guide to set
	 */
	final void setGuide(String g) {
		guide = g;
	}

	// Getters
	/**
	 * Gets the coordinates
	 * @return the coordinates
	 */
	public final String getCoordinates() {
		return coordinates;
	}

	/**
	 * Gets the upper end of the x range
	 * @return the upper end of the x range
	 */
	public final String getXMaximum() {
		return xMaximum;
	}

	/**
	 * Gets the upper end of the y range
	 * @return the upper end of the y range
	 */
	public final String getYMaximum() {
		return yMaximum;
	}

	// Private constructor, not used
	/**
	 * Constructor
	 */
	private VmlShapeStyle() {
		super();
	}
}
