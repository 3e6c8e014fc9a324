package com.priredex.export.birt37x.odp.obfuscated;

final class BorderConverter {
    private BorderConverter() {
    }

    static AttributeName convert(String border, ExportFormat exportType) {
        if (exportType == ExportFormat.XLSX) {
            return new AttributeName(border.toString().split("_")[0]
                    .toLowerCase());
        }
        if (exportType == ExportFormat.ODS) {
            if (border.equalsIgnoreCase("DIAGONAL_DOWN")) {
                return new AttributeName("style", "diagonal-tl-br");
            } else if (border.equalsIgnoreCase("DIAGONAL_UP")) {
                return new AttributeName("style", "style:diagonal-bl-tr");
            } else if (border.equalsIgnoreCase("DIAGONAL_CROSS")) {
                return new AttributeName("fo", "border-null");
            }
            return new AttributeName("fo",
                    new StringBuilder("border-")
                            .append(border.toString().toLowerCase()).toString());
        }
        throw new IllegalStateException(new StringBuilder(
                "Wrong ExportType ").append(exportType)
                .append(" for the exported border. "
                        + "Please report this exception to Acmesoft.")
                .toString());
    }
}
