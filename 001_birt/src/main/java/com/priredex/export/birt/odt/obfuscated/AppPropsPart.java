package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes docProps/app.xml by attaching one child element per property under the Properties element
 * found through ElementLookup.
 */
final class AppPropsPart extends AbstractXmlWriter
{

	private static final String PATH = "docProps/app.xml";
	private static final String LINKS_UP_TO_DATE = "LinksUpToDate";
	private static final String TEMPLATE = "Template";
	private static final String MANAGER = "Manager";
	private static final String COMPANY = "Company";
	private static final String APP_VERSION = "AppVersion";
	private static final String APPLICATION = "Application";

	@Override
	public final void writeTo(ExportDocument document) throws XMLStreamException, IOException
	{
				// Each addProperty call registers a writer, and super.writeAll() must run after
				// all of them so that every property is included.
				DocumentModel docModel = document.getModel();
	
			ElementLookup lookup = ElementLookup.create(this.writer);
			ElementRef save =  lookup.find(new ElementName("Properties"));

			addProperty(lookup, save, "Application", docModel.application);
			addProperty(lookup, save, "AppVersion", docModel.appVersion);
			addProperty(lookup, save, "Company", docModel.company);
			addProperty(lookup, save, "Manager", docModel.manager);
			addProperty(lookup, save, "Template", docModel.template);
			// LinksUpToDate is a primitive boolean, so it is always written as "true" or "false".
			// The other values may be null.
			addProperty(lookup, save, "LinksUpToDate", Boolean.toString(docModel.linksUpToDate));
			super.writeAll();
	}

	private void addProperty(ElementLookup lookup, ElementRef parent, final String tagName, final String value)
	{
			ElementRef child =  lookup.find(new ElementName(tagName));
			ElementPair pair = new ElementPair(parent, child);
			ChildWriter childWriter = new ChildWriter()
			{
				@Override
				public final void writeElement() throws XMLStreamException
				{
					writer.startElement(tagName);
					// A null value is passed straight to writeText.
					String vol = value != null ? value : null;
					writer.writeText(vol);
					writer.endElement();
				}
			};

			addWriter(new ElementWriter(childWriter, pair.getParent(), pair.getChild()));
	}

	/**
	 * Builds the same text-element writer as addProperty without registering it.
	 */
	private ChildWriter createPropertyWriter(final String name, final String value)
	{
		ChildWriter child =  new ChildWriter()
		{
			@Override
			public final void writeElement() throws XMLStreamException
			{
				writer.startElement(name);
				String vol = value != null ? value : null;
				writer.writeText(vol);
				writer.endElement();
			}
		};
		
		return child;
	}

	/**
	 * The part path and content path are the same fixed path, while getFileName returns only the
	 * last segment.
	 */
	public final String getPartPath()
	{
		return PATH;
	}

	public final String getContentPath()
	{
		return PATH;
	}

	@Override
	public final String getFileName()
	{
		return "app.xml";
	}
}
