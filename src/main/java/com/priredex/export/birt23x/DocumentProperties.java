/*
 * Plain bean of document metadata fields with getters and setters. An instance initializer gives
 * every field a non-null default, so an untouched instance can be written out without null checks.
 */
package com.priredex.export.birt23x;

import java.util.Date;

/**
 * Holds meta data of an exported document.
 */
class DocumentProperties {

	/**
	 * Version string written with the document; it defaults to "01.0000".
	 */
	private String version;

	private String product;

	private String company;

	/**
	 * Defaults to false.
	 */
	private boolean hidden;

	private String manager;

	private String category;

	private Date created;

	private String title;

	private String subject;

	private String author;

	private String keywords;

	private Date modified;

	private Date lastPrinted;

	private String comments;

	private String notes;

	{
		// Each text field except version and product starts as an empty string, and each date
		// starts at the epoch. Setters store whatever they receive, null included, so these
		// defaults hold only until a setter is called.
		this.version = "01.0000";
		this.product = "Examplecorp.Writer";
		this.company = "";
		this.hidden = false;
		this.manager = "";
		this.category = "";
		this.created = new Date(0);
		this.title = "";
		this.subject = "";
		this.author = "";
		this.keywords = "";
		this.modified = new Date(0);
		this.lastPrinted = new Date(0);
		this.comments = "";
		this.notes = "";
	}

	public Date getCreated() {
		// Returns the stored Date instance itself, so changing it changes this object; the same
		// holds for modified and lastPrinted.
		return this.created;
	}

	public void setCreated(final Date created) {
		this.created = created;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(final String author) {
		this.author = author;
	}

	public String getKeywords() {
		return this.keywords;
	}

	public void setKeywords(final String keywords) {
		this.keywords = keywords;
	}

	public Date getModified() {
		return this.modified;
	}

	public void setModified(final Date modified) {
		this.modified = modified;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(final String comments) {
		this.comments = comments;
	}

	public Date getLastPrinted() {
		return this.lastPrinted;
	}

	public void setLastPrinted(final Date lastPrinted) {
		this.lastPrinted = lastPrinted;
	}

	public String getProduct() {
		return this.product;
	}

	public void setProduct(final String product) {
		this.product = product;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	public String getManager() {
		return this.manager;
	}

	public void setManager(final String manager) {
		this.manager = manager;
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

}
