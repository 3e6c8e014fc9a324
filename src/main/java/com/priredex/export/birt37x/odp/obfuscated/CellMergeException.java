/*
 * Checked exception that MergedCell raises when two cells cannot form one merged range.
 */
package com.priredex.export.birt37x.odp.obfuscated;

final class CellMergeException
extends Exception {
    private static final long serialVersionUID = -6578159961299646926L;

    CellMergeException(String message) {
        super(message);
    }
}
