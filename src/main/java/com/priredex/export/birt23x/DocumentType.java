/*
 * The four package kinds a template can declare; each per-sheet writer receives it before any
 * sheet.
 */
package com.priredex.export.birt23x;

/**
 * Kind of package a template writes.
 */
enum DocumentType {
	WORD_DOCUMENT, PPTX, ODS, XLSX
}
