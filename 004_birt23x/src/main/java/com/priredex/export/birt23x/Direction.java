package com.priredex.export.birt23x;

/**
 * Pen state of a free-form path point: DOWN draws a segment to the point, UP only moves to it.
 */
enum Direction {
	UP, DOWN
}
