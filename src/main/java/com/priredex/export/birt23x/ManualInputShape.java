/*
 * Overrides PresetShape's getters with the fixed paths, type name and connection-site string of
 * one flowchart preset on a 0 to 21600 grid.
 */
package com.priredex.export.birt23x;

final class ManualInputShape extends PresetShape {
    @Override
    public String getVmlPath() {
        return "m,4292l21600,r,21600l,21600xe";
    }

    @Override
    public String getPath() {
        return "M 0 4300 L 21600 0 21600 21600 0 21600 0 4300 Z N";
    }

    @Override
    public String getTypeName() {
        return "flowchart-manual-input";
    }

    @Override
    public String getConnectionSites() {
        return "0,4291,21600,21600";
    }
}
