/*
 * Parses a line-based license file into a LicenseSignature. A line beginning with the header
 * prefix is stored as the creation date when the rest matches the date pattern, and as header text
 * otherwise. Every other line must be key, separator, value. Values are typed by trying date,
 * Integer, Long, Float, Double and boolean in turn, falling back to trimmed text, and bracketed
 * values become arrays. All results go into the one LicenseSignature made by the constructor,
 * which read returns.
 */
package com.priredex.export.birt23x;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Reader class of the license file.
 */
final class LicenseReader {

	/**
	 * The pattern is copied when the reader is built, so later changes to the format's date
	 * pattern do not reach this reader.
	 */
	private SimpleDateFormat dateFormat;
	private LicenseSignature licenseData;
	private LicenseFormat format;

	LicenseReader() {
		dateFormat = new SimpleDateFormat(LicenseFormat.getInstance().getDateFormat());
		licenseData = new LicenseSignature();
		format = LicenseFormat.getInstance();
	}

	LicenseSignature read(InputStream stream) throws IOException, StreamException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String currentLine;
		while ((currentLine = reader.readLine()) != null) {
			if (currentLine.startsWith(format.getHeaderPrefix())) {
				parseHeader(currentLine);
			} else {
				parseLine(currentLine);
			}
		}
		return licenseData;
	}

	/**
	 * split treats the separator as a regular expression. A blank line, a line without the
	 * separator, a line ending in it, or a value containing it again each gives other than two
	 * parts and throws. For example, "Ver.->2" stores key "Ver." with Integer 2. Keys are not
	 * trimmed.
	 */
	private void parseLine(String value) throws StreamException {
		String separator = format.getSeparator();
		String[] parts = value.split(separator);

		// exactly two parts are required
		if (parts.length != 2)
			throw new StreamException("License have bad format.");

		String key = parts[0];
		value = parts[1];

		// multi value
		if (value.contains("[") && value.contains("]")) {
			Object array = parseArray(value);
			licenseData.put(key, array);
		} else {
			Object theValue = parseValue(value);
			licenseData.put(key, theValue);
		}
	}

	/**
	 * Strips every bracket and splits on commas, and the first element decides the array type.
	 * "[1,2,3]" gives Integer[]{1,2,3}, while a later element of another type fails with
	 * ArrayStoreException. "[]" yields an empty Object array.
	 */
	private Object parseArray(String value) {
		Object[] array = null;

		value = value.replace("[", "");
		value = value.replace("]", "");
		String[] values = value.split(",");

		if (value.length() == 0) {
			return new Object[0];
		}

		// detect the type
		Object o = parseValue(values[0]);
		if (o instanceof Integer) {
			array = new Integer[values.length];
		} else if (o instanceof Long) {
			array = new Long[values.length];
		} else if (o instanceof Float) {
			array = new Float[values.length];
		} else if (o instanceof Double) {
			array = new Double[values.length];
		} else if (o instanceof Long) {
			array = new Long[values.length];
		} else if (o instanceof Date) {
			array = new Date[values.length];
		} else if (o instanceof Boolean) {
			array = new Boolean[values.length];
		} else if (o instanceof String) {
			array = new String[values.length];
		}

		// parse and set elements
		for (int i = 0; i < values.length; i++) {
			array[i] = parseValue(values[i]);
		}
		return array;
	}

	/**
	 * Order decides the type. Text matching the date pattern becomes a Date, "5" an Integer,
	 * "5000000000" a Long and "1.5" a Float. Only "true" or "false", in any case, become a
	 * Boolean.
	 */
	private Object parseValue(String dataValue) {
		Object value = null;
		if ((value = parseDate(dataValue)) != null) {
		} else if ((value = parseInt(dataValue)) != null) {
		} else if ((value = parseLong(dataValue)) != null) {
		} else if ((value = parseFloat(dataValue)) != null) {
		} else if ((value = parseDouble(dataValue)) != null) {
		} else if ((value = parseBoolean(dataValue)) != null) {
		} else {
			value = dataValue.trim();
		}
		return value;
	}

	private void parseHeader(String headerValue) {
		String prefix = format.getHeaderPrefix();
		headerValue = headerValue.substring(prefix.length());

		try {
			Date date = dateFormat.parse(headerValue);
			licenseData.put(LicenseFormat.CREATE_DATE_KEY, date);
		} catch (ParseException e) {
			licenseData.put(LicenseFormat.HEADER_KEY, headerValue);
		}
	}

	private Boolean parseBoolean(String cellValue) {
		Boolean booleanResult;
		if ((booleanResult = Boolean.parseBoolean(cellValue)))
			return booleanResult;

		if (cellValue.equalsIgnoreCase("false"))
			return booleanResult;

		return null;
	}

	private Date parseDate(String cellValue) {
		try {
			return dateFormat.parse(cellValue);
		} catch (ParseException e) {
			return null;
		}
	}

	private Integer parseInt(String cellValue) {
		try {
			return Integer.parseInt(cellValue);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Long parseLong(String cellValue) {
		try {
			return Long.parseLong(cellValue);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Float parseFloat(String cellValue) {
		try {
			return Float.parseFloat(cellValue);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Double parseDouble(String cellValue) {
		try {
			return Double.parseDouble(cellValue);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
