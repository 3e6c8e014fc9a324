/*
 * Holds up to three locales, any of which may be null, with equals and hashCode taken over all
 * three so that equal holders hash alike.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.util.Locale;

/**
 * A LanguageTags instance is a holder for up to three (optional)
 * locales.
 *
 */
public final class LanguageTags
{
	Locale primaryLocale;
	Locale secondaryLocale;
	Locale tertiaryLocale;

	public LanguageTags()
	{
	}

	public final void setPrimaryLocale(Locale locale)
	{
		this.primaryLocale = locale;
	}

	public final Locale getPrimaryLocale()
	{
		return this.primaryLocale;
	}

	private void setSecondaryLocale(Locale locale)
	{
		this.secondaryLocale = locale;
	}

	public final Locale getSecondaryLocale()
	{
		return this.secondaryLocale;
	}

	private void setTertiaryLocale(Locale locale)
	{
		this.tertiaryLocale = locale;
	}

	public final Locale getTertiaryLocale()
	{
		return this.tertiaryLocale;
	}

	@Override
	public final int hashCode()
	{
		// The hash starts at 31 and XORs in each non-null locale's hash, so all three null gives
		// 31, and swapping the secondary and tertiary locales gives the same hash.
		int result = 31;
		if (primaryLocale != null)
		{
			result = 31 ^ primaryLocale.hashCode();
		}
		if (secondaryLocale != null)
		{
			result ^= secondaryLocale.hashCode();
		}
		if (tertiaryLocale != null)
		{
			result ^= tertiaryLocale.hashCode();
		}
		return result;
	}

	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof LanguageTags)
		{
			if (this == o)
			{
				return true;
			}

			final LanguageTags tags = (LanguageTags) o;

			// Two locales match when both are null or when Locale.equals holds; the null test
			// comes first because a null field cannot call equals.
			return (primaryLocale == null ? tags.primaryLocale == null : this.primaryLocale.equals(tags.primaryLocale))
					&& (secondaryLocale == null ? tags.secondaryLocale == null : secondaryLocale.equals(tags.secondaryLocale))
					&& (tertiaryLocale == null ? tags.tertiaryLocale == null : tertiaryLocale.equals(tags.tertiaryLocale));
		}
		else
		{
			return false;
		}
	}
}
