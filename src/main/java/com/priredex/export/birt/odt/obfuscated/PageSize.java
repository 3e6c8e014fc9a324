package com.priredex.export.birt.odt.obfuscated;

import java.awt.geom.Point2D;

/**
 * Manages page dimensions with automatic orientation detection and unit conversion.
 * <p>
 * This class provides methods to get and set page dimensions in different units:
 * </p>
 * <ul>
 *   <li>Points (1/72 inch) - internal representation</li>
 *   <li>Inches</li>
 *   <li>Millimeters</li>
 *   <li>Pixels - based on configurable DPI</li>
 * </ul>
 * <p>
 * The orientation (portrait/landscape) is automatically detected when dimensions are set,
 * and can be synchronized with the {@code PageSetup} source object.
 * </p>
 */
public final class PageSize {

    // Default DPI for pixel/point conversion (standard screen DPI)
    private short dpi = 96;

    /**
     * The current page size in points.
     */
    Point2D.Double size = new Point2D.Double();

    /**
     * The page setup source object containing original page dimensions.
     */
    private PageSetup source;

    /**
     * The current page orientation (PORTRAIT or LANDSCAPE).
     */
    PageOrientation orientation = PageOrientation.PORTRAIT;

    /**
     * Constructs a PageSize object for a given page setup.
     *
     * @param ps the source page setup
     */
    PageSize(PageSetup ps) {
        this.source = ps;
        // The orientation is taken from the source, so applyOrientation keeps the source's width
        // and height in their given order.
        this.orientation = source.getOrientation();
        this.applyOrientation();
    }

    /**
     * Constructs a page size object for a page setup with a specific orientation.
     *
     * @param ps the source page setup
     * @param orientation the page orientation
     */
    private PageSize(PageSetup ps, PageOrientation orientation) {
        this.source = ps;
        this.orientation = orientation;
        // If this orientation differs from the source's, applyOrientation swaps the source's width
        // and height.
        this.applyOrientation();
    }

    /**
     * Returns the page setup source object.
     *
     * @return the source page setup
     */
    private PageSetup getSource() {
        return source;
    }

    /**
     * Sets the page setup source object.
     *
     * @param source the source page setup
     */
    private void setSource(PageSetup source) {
        this.source = source;
        this.orientation = source.getOrientation();
        this.applyOrientation();
    }

    /**
     * Returns the current page orientation.
     *
     * @return the page orientation (PORTRAIT or LANDSCAPE)
     */
    public final PageOrientation getOrientation() {
        return orientation;
    }

    /**
     * Returns the DPI setting used for pixel conversions.
     *
     * @return the DPI value
     */
    private short getDpi() {
        return dpi;
    }

    /**
     * Sets the DPI for pixel-based conversions.
     *
     * @param dpi the dots per inch value
     */
    private void setDpi(short dpi) {
        this.dpi = dpi;
    }

    /**
     * Returns page dimensions in pixels based on current DPI.
     *
     * @return the page size in pixels
     */
    private Point2D.Double getPixelSize() {
        // The pixel values are recomputed from points on every call. A change to dpi affects only
        // later conversions.
        return new Point2D.Double(UnitConverter.pointsToPixels(size.x, dpi),
                UnitConverter.pointsToPixels(size.y, dpi));
    }

    /**
     * Sets page dimensions from pixel values based on current DPI.
     *
     * @param size the page size in pixels
     */
    private void setPixelSize(Point2D.Double size) {
        setSize(new Point2D.Double(UnitConverter.pixelsToPoints(size.x, dpi),
                UnitConverter.pixelsToPoints(size.y, dpi)));
    }

    /**
     * Sets page dimensions from pixel values based on current DPI.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     */
    private void setPixelSizeXY(double width, double height) {
        setSize(new Point2D.Double(UnitConverter.pixelsToPoints(width, dpi),
                UnitConverter.pixelsToPoints(height, dpi)));
    }

    /**
     * Returns the page size in millimeters.
     *
     * @return the page size in millimeters
     */
    public final Point2D.Double getSizeInMillimeters() {
        // Convert points to inches, then inches to millimeters
        Point2D.Double inches = new Point2D.Double(size.x / 72.0, size.y / 72.0);
        // There are 72 points to the inch and 25.4 mm to the inch. Example: 612 points is 8.5 in,
        // which is 215.9 mm.
        return new Point2D.Double(inches.x * 25.4, inches.y * 25.4);
    }

    /**
     * Sets the page size in millimeters.
     */
    private void setSizeInMillimeters(Point2D.Double size) {
        // Millimetres go to inches, then points, so every setter ends in setSize and the
        // orientation is updated.
        setSizeInInches(new Point2D.Double(size.x / 25.4, size.y / 25.4));
    }

    private void setSizeInMillimetersXY(double width, double height) {
        setSizeInInches(new Point2D.Double(width / 25.4, height / 25.4));
    }

    private Point2D.Double getSizeInInches() {
        return new Point2D.Double(size.getX() / 72.0, size.getY() / 72.0);
    }

    /**
     * Sets the page size in inches.
     */
    private void setSizeInInches(Point2D.Double size) {
        // Convert inches to points
        setSize(new Point2D.Double(size.x * 72.0, size.y * 72.0));
    }

    private void setSizeInInchesXY(double width, double height) {
        // Convert inches to points
        setSize(new Point2D.Double(width * 72.0, height * 72.0));
    }

    /**
     * Returns the page size in points.
     *
     * @return the page size in points
     */
    public final Point2D.Double getSize() {
        return size;
    }

    /**
     * Sets the page size in points and updates the orientation.
     *
     * @param size the page size in points
     */
    public final void setSize(Point2D.Double size) {
        this.size = size;
        // A square page counts as portrait. Every setter recomputes the orientation from the size
        // alone, whatever was set earlier.
        this.orientation = (this.size.x > this.size.y)
                ? PageOrientation.LANDSCAPE
                : PageOrientation.PORTRAIT;
    }

    /**
     * Set the page size in points.
     *
     * @param width the width in points
     * @param height the height in points
     */
    public final void setSizeXY(double width, double height) {
        setSize(new Point2D.Double(width, height));
    }

    /**
     * Sets the size from the source object's dimensions in inches,
     * swapping width and height if the orientation differs from the source's.
     */
    private void applyOrientation() {
        // The source dimensions are read in inches. Example: 8.5 by 11 portrait becomes 612 by 792
        // points. If the orientation differs, it is 792 by 612, which setSize marks as landscape.
        if (this.orientation == source.getOrientation()) {
            setSizeInInchesXY(source.getWidth(), source.getHeight());
        } else {
            setSizeInInchesXY(source.getHeight(), source.getWidth());
        }
    }
}
