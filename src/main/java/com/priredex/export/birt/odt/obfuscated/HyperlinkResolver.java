package com.priredex.export.birt.odt.obfuscated;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.impl.Action;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.content.IHyperlinkAction;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.nLayout.area.IArea;

/**
 * This class provides static methods for translating BIRT hyperlink definitions
 * into hyperlink references.
 *
 */
public final class HyperlinkResolver
{
	/** The logger for this class. */
	private static final Logger LOG =
			Logger.getLogger(HyperlinkResolver.class.getName());

	/**
	 * Extracts the hyperlink URL and tooltip from the specified area.
	 * Returns null if the area has no action, the action is of type 2,
	 * or the resolution fails.
	 *
	 * @param currentArea the BIRT current area
	 * @param services the BIRT engine services
	 * @param library the BIRT library
	 * @param rptContext the BIRT reporting context
	 * @return a filled structure
	 */
	public static ResolvedLink resolveHyperlink(IArea currentArea, IEmitterServices services,
												IReportRunnable library, IReportContext rptContext)
	{

		IHyperlinkAction linkAction = currentArea.getAction();
		if (linkAction != null)
		{
			try
			{
				int linkActionType = linkAction.getType();
				if (linkActionType == 2)
				{
					return null;
				}
				else
				{
					final String tooltipText = linkAction.getTooltip();

					// If an action handler is registered, let it build the URL.
					String localHref = linkAction.getHyperlink();
					// If the "actionHandler" option is missing or is not an IHTMLActionHandler,
					// the action's own hyperlink is used unchanged.
					Object actionHandlerObj = services.getOption("actionHandler");
					if (actionHandlerObj != null && (actionHandlerObj instanceof IHTMLActionHandler))
					{
						IHTMLActionHandler actionHandler = (IHTMLActionHandler) actionHandlerObj;
						// Without a report runnable, the Action is built with a null report name.
						String reportDesign = null == library ? null : library.getReportName();
						Action action = new Action(reportDesign, linkAction);
						// The handler's result replaces the hyperlink even when it is null.
						localHref = actionHandler.getURL(action, rptContext);
					}

					return (new ResolvedLink(localHref, tooltipText));
				}
			}
			catch (Exception ex)
			{
				// Any failure, including one inside the handler, is logged as a warning. The
				// method then returns null, so the export goes on without the link.
				LOG.log(Level.WARNING, (ex.getMessage()), ex);
			}
		}
		return null;
	}

	/**
	 * This object is used to return 2 strings simultaneously from hyperlinkURL
	 * and tool tip resolution.
	 */
	static final class ResolvedLink
	{
		public ResolvedLink(String hyperlinkURL, String toolTip)
		{
			// Both values are kept as given and may be null.
			this.url = hyperlinkURL;
			this.tooltip = toolTip;
		}

		String getUrl()
		{
			return url;
		}

		private String getTooltip()
		{
			return tooltip;
		}

		private String url;
		private String tooltip;
	}
}
