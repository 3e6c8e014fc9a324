/*
 * Maps a border side name to the qualified attribute name used by the chosen spreadsheet export
 * format.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class BorderConverter {
    private BorderConverter() {
    }

    public static QualifiedName convert(String border, ExportFormat exportType) {
        if (exportType == ExportFormat.XLSX) {
            // For XLSX only the part before the first underscore is kept, lowercased, so
            // "DIAGONAL_UP" becomes "diagonal"; a null border fails here with
            // NullPointerException.
            return new QualifiedName(border.toString().split("_")[0]
                    .toLowerCase());
        }
        if (exportType == ExportFormat.ODS) {
            if (border.equalsIgnoreCase("DIAGONAL_DOWN")) {
                return new QualifiedName("style", "diagonal-tl-br");
            } else if (border.equalsIgnoreCase("DIAGONAL_UP")) {
                return new QualifiedName("style", "diagonal-bl-tr");
            } else if (border.equalsIgnoreCase("DIAGONAL_CROSS")) {
                return new QualifiedName("fo", "border-null");
            }
            // Any other ODS name gets a "border-" prefix on its lowercase form, so "LEFT" yields
            // fo:border-left.
            return new QualifiedName("fo",
                    new StringBuilder("border-")
                            .append(border.toString().toLowerCase()).toString());
        }
        // Any format other than XLSX or ODS, including null, ends here.
        throw new IllegalStateException(new StringBuilder(
                "Wrong ExportType ").append(exportType)
                .append(" for the exported border. "
                        + "Please report this exception to Acmesoft.")
                .toString());
    }
}
