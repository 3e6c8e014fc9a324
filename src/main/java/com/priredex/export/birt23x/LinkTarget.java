/*
 * Hyperlink.getTarget(format) checks this value, and the relationship writer adds entries only for
 * EXTERNAL links.
 */
package com.priredex.export.birt23x;

/**
 * Where a hyperlink points: outside the document (by relationship) or to a place inside it.
 */
enum LinkTarget {
	EXTERNAL, INTERNAL
}
