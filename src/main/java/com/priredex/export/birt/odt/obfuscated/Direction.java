/*
 * Pen state for each path point; UP has ordinal 0 and DOWN ordinal 1.
 */
package com.priredex.export.birt.odt.obfuscated;

/**
 * How a path point is reached: DOWN draws a segment to it, UP moves to it without drawing.
 */
public enum Direction {
    UP, DOWN
}
