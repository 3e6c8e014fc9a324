package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.HyperlinkResolver;
import com.priredex.export.birt.odt.obfuscated.OdtPageDevice;
import com.priredex.export.birt.odt.obfuscated.PageRenderer;
import com.priredex.export.birt.odt.obfuscated.RowSelector;
import com.priredex.export.birt23x.ParamUtil;

import java.awt.Color;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.emitter.EmitterUtil;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.ir.Report;
import org.eclipse.birt.report.engine.layout.emitter.IPageDevice;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.nLayout.area.IImageArea;
import org.eclipse.birt.report.engine.nLayout.area.ITextArea;
import org.eclipse.birt.report.engine.nLayout.area.impl.CellArea;
import org.eclipse.birt.report.engine.nLayout.area.impl.PageArea;
import org.eclipse.birt.report.engine.nLayout.area.style.BackgroundImageInfo;
import org.eclipse.birt.report.engine.nLayout.area.style.BoxStyle;
import org.eclipse.birt.report.engine.nLayout.area.style.TextStyle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.UserPropertyDefnHandle;

/**
 * Renders the report page by page onto an ODP page device and draws only the pages whose 1-based
 * position in the report falls inside pageRange.
 */
public final class OdpReportEmitter extends PageDeviceRender {

    private OutputStream outputStream = null;

    // Output format, also the key of this emitter's configuration
    private final String outputFormat;
    private RowSelector pageRange;

    // A counter to keep track of how many pages return from page iterator
    private int pageCounter;

    private static String filePrefix = "Report.";

    // Painter state passed on to the page device
    private final BasePainter renderState;

    public OdpReportEmitter(String outputFormat, IEmitterServices services,
            BasePainter renderState) throws EngineException {
        super();
        // renderState must be assigned before initialize runs, because initialize sets its locale
        // and output stream.
        this.outputFormat = outputFormat;
        this.renderState = renderState;
        // Passing services at construction time so we can use it in
        // createPageDevice
        initialize(services);
    }

    @Override
    public final IPageDevice createPageDevice(String fileName,
            String outputFormat, String title, String author, IReportContext context,
            IReportContent content) throws Exception
    {
        try
        {
            return new OdtPageDevice(renderState, outputStream, fileName, outputFormat,
                    author, title);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public final String getOutputFormat() {
        return outputFormat;
    }

    private void initialize(IEmitterServices services) throws EngineException {
		this.services = services;
		this.reportRunnable = services.getReportRunnable();
		if( this.reportRunnable != null )
		{
			this.reportDesign = (ReportDesignHandle)this.reportRunnable.getDesignHandle( );
		}
		this.context = services.getReportContext( );
		
		this.renderState.setLocale( context.getLocale() );
		
		// The stream is named "Report." plus the format, for example "Report.odp" for format
		// "odp". It is shared by renderState and every page device.
		outputStream = EmitterUtil.getOuputStream( services, "Report."+outputFormat ); //$NON-NLS-1$

		this.renderState.setOutput( outputStream );
		
		// Loads properties from default file.
		final Properties defaultProperties = DocumentFinalizer.loadConfig(); 
		// Reads the page range from the default properties
		final String prpValueFromPropDoc = defaultProperties.getProperty( "pages_range", null );
		
		// Page range sources apply in rising priority: default properties here, then the emitter
		// config, then the render options, and finally the design's user property in start. A
		// later source without a value keeps the previous range.
		pageRange = new RowSelector( ParamUtil.getString( prpValueFromPropDoc ) );
		
		// Loads properties from emitter's config
		Object emitterConfig = services.getEmitterConfig().get(outputFormat);
		if (emitterConfig instanceof Map) {
			applyConfig( (Map) emitterConfig );
		} else if(emitterConfig instanceof IRenderOption) {
			applyConfig(((IRenderOption)emitterConfig).getOptions());
		}
		
		// Loads properties from engine renderer
		final IRenderOption ro = services.getRenderOption();
		applyConfig(ro.getOptions());
                
        // Resolve the resolution used for generating charts
        int dpi  = resolveChartResolution( defaultProperties, services );
        // start may replace this value with the design's "chart_resolution" user property.
        this.context.getAppContext().put( "CHART_RESOLUTION", dpi);
	}

    /**
     * Derives the resolution (DPI) used for chart rendering. The value is taken
     * from the default properties and then refined by the emitter configuration
     * and the render options, where later, more specific settings override
     * earlier ones.
     * 
     * @param defaultProperties
     *            the properties loaded from the application configuration
     * @param services
     *            the emitter services providing the emitter and render
     *            configuration
     * @return the chart resolution in DPI
     */
    private int resolveChartResolution(final Properties defaultProperties,
            IEmitterServices services)
    {
        // Priority rises from the default properties (300 when unset) to the emitter config map
        // and then to the render option. An emitter config given as an IRenderOption is not read
        // here, unlike in applyConfig.
        Object value = defaultProperties.getProperty(
                "chart_resolution", "300" ); //$NON-NLS-1$

        Object emitterConfig = services.getEmitterConfig().get( outputFormat );
        if ( emitterConfig instanceof Map )
        {
            Object config = ( (Map) emitterConfig )
                    .get( "chart_resolution" );
            if ( config != null )
            {
                value = config;
            }
        }

        IRenderOption options = services.getRenderOption( );
        if ( options != null )
        {
            Object option = options
                    .getOption( "chart_resolution" );
            if ( option != null )
            {
                value = option;
            }
        }

        return ParamUtil.getInt( value );
    }

	@Override
	public final void start(IReportContent report)
	{
		Report reportIR = report.getDesign();

		ReportDesignHandle reportDesign = reportIR.getReportDesign();

                // Updates pageRange based on user property "pages_range"
                final String pgRange = getUserPropertyString( reportDesign, "pages_range" );
                if (pgRange != null) {
                        pageRange = new RowSelector(pgRange);
                }

                // Updates user configured chart resolution
                final String chartResolution = getUserPropertyString( reportDesign, "chart_resolution" );
                if (chartResolution != null) {
                    final int dpi = ParamUtil.getInt(chartResolution);
                    this.context.getAppContext().put( "CHART_RESOLUTION", dpi);   			
                }

                // Initialize pageCounter
                pageCounter = 1;
                // pageCounter must be 1 before pages are visited, because visitPage treats it as
                // the number of the page being seen.
                super.start(report);
	}

	private void loadDesignSettings(final Report reportIR) {
		final ReportDesignHandle reportDesign = reportIR.getReportDesign();

		// Updates pageRange based on user property "pages_range"
		final String pgRange = getUserPropertyString( reportDesign, "pages_range" );
		if (pgRange != null) {
			pageRange = new RowSelector(pgRange);
		}

		// Updates user configured chart resolution
		final String userDpi = getUserPropertyString( reportDesign, "chart_resolution" );
		if (userDpi != null) {
                    final int dpi  = ParamUtil.getInt(userDpi);
		    this.context.getAppContext().put( "CHART_RESOLUTION", dpi);   			
		}
	}

	/**
	 * Returns null when the design has no definition for the property or the definition has no
	 * owning element. Callers then keep their current setting.
	 */
	private static String getUserPropertyString(final DesignElementHandle dh, String propName) {
		final UserPropertyDefnHandle hand = dh.getUserPropertyDefnHandle( propName );
		if (hand != null) {
			final DesignElementHandle elem = hand.getElementHandle();
			if (elem != null) {
				return elem.getStringProperty( propName );
			}
		}
		return null;
	}

    private static Boolean getUserPropertyBoolean(final DesignElementHandle dh, String propName) {
        final UserPropertyDefnHandle hand = dh.getUserPropertyDefnHandle( propName );
        if (hand != null) {
            final DesignElementHandle elem = hand.getElementHandle();
            if (elem != null) {
                return elem.getBooleanProperty( propName );
            }
        }
        return null;
    }

	/**
	 * A null map is ignored and only "pages_range" is read. Without that key the current range
	 * stays.
	 */
	private void applyConfig( final Map pageRangeMap ) {
		if ( pageRangeMap == null ) {
			return;
		}

			final Object imagePrpValue = pageRangeMap.get( "pages_range");
			if (imagePrpValue != null)
			{
			    pageRange = new RowSelector( ParamUtil.getString( imagePrpValue ) );
			}
	}

	@Override
    protected final void visitPage(PageArea page) 
	{
		// pageCounter counts every page, drawn or not, so range numbers refer to the full report.
		// With a range of 2 to 3, page 1 is counted but skipped.
		if(pageRange.matches( pageCounter ) )
		{		
			super.visitPage(page);
		}
		pageCounter++;
    }

	@Override
	public final void visitImage(IImageArea imageArea) {
		PageRenderer pageGraphics = (PageRenderer)pageGraphic;

        // Attach the area's info to the page graphics while it is drawn
        pageGraphics.setAreaContext( HyperlinkResolver.resolveHyperlink( imageArea, services, reportRunnable, context ) );
        super.visitImage(imageArea);
        // Cleared after drawing so later areas are not drawn with this image's context.
        pageGraphics.setAreaContext( null );
    }

    @Override
    public final void visitText(ITextArea text)
    {
        final PageRenderer background = (PageRenderer)pageGraphic;

        // Attach the area's info to the page graphics while it is drawn
        background.setAreaContext(HyperlinkResolver.resolveHyperlink(text, services, reportRunnable, context));

        super.visitText(text);
        background.setAreaContext( null );
    }

    @Override
    protected final void drawTextAt(ITextArea text, int x, int y, int width,
            int height, TextStyle style)
    {
        pageGraphic.drawText( text.getLogicalOrderText( ), x, y, width, height, style );
    }

    @Override
    protected final void drawCell(CellArea cell) {
        // call the parent method to draw diagonals
        drawCellDiagonal(cell);

		// Background of the parent row, if any
		Color rowBackgroundColor = null;
		BackgroundImageInfo rowImage = null;

		// check if there's background color or background image specified in
		// the cell's parent row.
		if ( rowStyleStack.size( ) > 0 ) {
			BoxStyle rowStyle = (BoxStyle) rowStyleStack.peek( );
			if ( rowStyle != null ) {
				rowBackgroundColor = rowStyle.getBackgroundColor( );
				rowImage = rowStyle.getBackgroundImage( );
			}
		}

		BoxStyle style = cell.getBoxStyle( );
		Color background = style.getBackgroundColor( );
		BackgroundImageInfo backgroundImage = style.getBackgroundImage( );

		// nothing to draw
		if ( rowBackgroundColor == null && rowImage == null && background == null
				&& backgroundImage == null ) {
			// Diagonals are already drawn, so a cell without any background still shows them.
			return;
		}

		// currentX and currentY are the origin of the enclosing container, and the cell's own
		// offset is added to them.
		int x = currentX + getX( cell );
		int y = currentY + getY( cell );
		int width = getWidth( cell );
		int height = getHeight( cell );

		// draw the row's background color
		if ( rowBackgroundColor != null )
			pageGraphic.drawBackgroundColor( rowBackgroundColor, x, y, width,
					height );

		// draw the row's background image
		if ( rowImage != null )
			drawBackgroundImage( rowImage, x, y, width, height );

		// draw the cell's background color
		if ( background != null && !background.equals( rowBackgroundColor ) )
			pageGraphic.drawBackgroundColor( background, x, y, width, height );

		// draw the cell's background image
		if ( backgroundImage != null )
			drawBackgroundImage( backgroundImage, x, y, width, height );
    }

    /**
     * draws the background image.
     *
     * @param imageInfo
     *            the background image
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     * @param width
     *            the width of container
     * @param height
     *            the height of the container
     */
    public void drawBackgroundImage( BackgroundImageInfo imageInfo, int x,
            int y, int width, int height ) {
        try {
            pageGraphic.drawBackgroundImage( x, y, width, height, imageInfo
                    .getWidth( ), imageInfo.getHeight( ), imageInfo
                    .getRepeatedMode( ), imageInfo.getUrl( ), imageInfo
                    .getImageData( ), getScaledValue( imageInfo.getXOffset( ) ),
                    getScaledValue( imageInfo.getYOffset( ) ) );
        } catch (Exception e) {
            // A failing image is logged and the cell is left without it, and rendering goes on.
            log(e, Level.WARNING);
        }
    }
}
