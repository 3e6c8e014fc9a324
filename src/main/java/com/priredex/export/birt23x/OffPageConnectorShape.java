/*
 * Overrides PresetShape's getters with the fixed paths, type name and connection-site string of
 * the off-page connector preset on a 0 to 21600 grid.
 */
package com.priredex.export.birt23x;

final class OffPageConnectorShape extends PresetShape {
    @Override
    public String getVmlPath() {
        return "m,l21600,r,17255l10800,21600,,17255xe";
    }

    @Override
    public String getPath() {
        return "M 0 0 L 21600 0 21600 17150 10800 21600 0 17150 0 0 Z N";
    }

    @Override
    public String getTypeName() {
        return "flowchart-off-page-connector";
    }

    @Override
    public String getConnectionSites() {
        return "0,0,21600,17255";
    }
}
