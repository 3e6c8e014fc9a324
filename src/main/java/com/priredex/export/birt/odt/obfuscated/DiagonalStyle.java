/*
 * Lists three diagonal directions, up, down and cross, plus a separate NULL constant.
 */
package com.priredex.export.birt.odt.obfuscated;

public enum DiagonalStyle
{
	DIAGONAL_UP,
	DIAGONAL_DOWN,
	DIAGONAL_CROSS,
	NULL
}
