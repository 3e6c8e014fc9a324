package com.priredex.export.birt23x;

/** Defines the input format of a license file */
final class LicenseFormat {

	static final String HEADER_KEY = "Header";
	static final String CREATE_DATE_KEY = "CreateDate";

	/** get the instance of format of the license file*/
	static LicenseFormat getInstance() {
		// Lazy creation without synchronization; concurrent first calls may create separate
		// instances.
		if (instance == null) {
			instance = new LicenseFormat();
		}
		return instance;
	}

	private static LicenseFormat instance;

	/**
	 * These defaults apply until a setter changes them; the setters change the one shared instance
	 * for every reader.
	 */
	private String separator = "->";
	private String headerPrefix = "# ";
	private String dateFormat = "dd.MM.yyyy";
	private String signatureLabel = "Signature";
	private String versionLabel = "Ver.";

	private LicenseFormat() {
		// singleton
	}

	/** get the separator to split key value pairs */
	String getSeparator() {
		return separator;
	}

	void setSeparator(String separator) {
		this.separator = separator;
	}

	/** get the date format for date/time values in the license file */
	String getDateFormat() {
		return dateFormat;
	}

	void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/** get the string that marks a header line in the license file*/
	String getHeaderPrefix() {
		return headerPrefix;
	}

	void setHeaderPrefix(String headerPrefix) {
		this.headerPrefix = headerPrefix;
	}

	/** get the signature key/label inside the file */
	String getSignatureLabel() {
		return signatureLabel;
	}

	void setSignatureLabel(String signatureLabel) {
		this.signatureLabel = signatureLabel;
	}

	/** get the pre string of the license version label */
	String getVersionLabel() {
		return versionLabel;
	}

	void setVersionLabel(String versionLabel) {
		this.versionLabel = versionLabel;
	}
}
