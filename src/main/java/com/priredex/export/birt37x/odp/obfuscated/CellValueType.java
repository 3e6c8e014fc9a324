/*
 * Kind of value a cell holds; CellFormat starts every cell as STRING.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum CellValueType {
    STRING, NUMBER
}
