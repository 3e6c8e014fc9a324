/*
 * Produces the docProps/app.xml part. writeBody reads the document model and registers one rule
 * per extended property under the Properties element, then calls the inherited finish. Each rule
 * later streams a single element holding that property's text. The three path getters report where
 * the part is stored and where its source lives.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class AppPropsPart extends AbstractOdpShapeWriter
{

	private static final String PATH = "docProps/app.xml";
	private static final String LINKS_UP_TO_DATE = "LinksUpToDate";
	private static final String TEMPLATE = "Template";
	private static final String MANAGER = "Manager";
	private static final String COMPANY = "Company";
	private static final String APP_VERSION = "AppVersion";
	private static final String APPLICATION = "Application";

	@Override
	public final void writeBody(ExportDocument document) throws XMLStreamException, IOException
	{
				DocumentModel docModel = document.getModel();
	
			ElementLookup lookup = ElementLookup.forWriter(this.writer);
			ElementRef save =  lookup.elementNamed(new QualifiedName("Properties"));

			// Each call adds one rule. Its values come straight from the model fields, and null
			// strings are passed through unchanged.
			addProperty(lookup, save, "Application", docModel.application);
			addProperty(lookup, save, "AppVersion", docModel.appVersion);
			addProperty(lookup, save, "Company", docModel.company);
			addProperty(lookup, save, "Manager", docModel.manager);
			addProperty(lookup, save, "Template", docModel.template);
			// The boolean becomes the text true or false before it is stored as element text.
			addProperty(lookup, save, "LinksUpToDate", Boolean.toString(docModel.linksUpToDate));
			// Runs after all six addProperty calls, so every property rule is registered before
			// the inherited finish.
			super.finish();
	}

	private void addProperty(ElementLookup lookup, ElementRef parent, final String tagName, final String value)
	{
			// The child element is found by tag name and paired with the Properties element. The
			// rule below binds the write step to that pair's start and end triggers.
			ElementRef child =  lookup.elementNamed(new QualifiedName(tagName));
			VmlWriter pair = new VmlWriter(parent, child);
			StreamStep childWriter = new StreamStep()
			{
				@Override
				public final void run() throws XMLStreamException
				{
					// Writes the start tag, the text and the end tag in that order; tagName and
					// value are captured from this addProperty call.
					writer.startElement(tagName);
					String vol = value != null ? value : null;
					writer.writeCharacters(vol);
					writer.endElement();
				}
			};

			addRule(new ElementWriter(childWriter, pair.startTrigger(), pair.endTrigger()));
	}

	private StreamStep createPropertyWriter(final String name, final String value)
	{
		// Builds the same name-and-text step as addProperty but only returns it, without
		// registering any rule.
		StreamStep child =  new StreamStep()
		{
			@Override
			public final void run() throws XMLStreamException
			{
				writer.startElement(name);
				String vol = value != null ? value : null;
				writer.writeCharacters(vol);
				writer.endElement();
			}
		};
		
		return child;
	}

	public final String getPartName()
	{
		return PATH;
	}

	public final String getContentPath()
	{
		return PATH;
	}

	@Override
	public final String getSourcePath()
	{
		// Unlike the two getters above, this returns the bare file name without the docProps
		// folder.
		return "app.xml";
	}
}
