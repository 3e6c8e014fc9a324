/*
 * Supplies constant geometry for one preset shape by overriding PresetShape: a VML path, an OOXML
 * path, a type name and a string of connection-site coordinates, each returned unchanged on every
 * call.
 */
package com.priredex.export.birt23x;

class DirectAccessStorageShape extends PresetShape {

	@Override
	public String getVmlPath() {
		return "m21600,10800qy18019,21600l3581,21600qx,10800,3581,l18019,qx21600,10800xem18019,21600nfqx14438,10800,18019,e";
    }

	@Override
	public String getOoxmlPath() {
		return "M 18200 0 X 21600 10800 18200 21600 L 3400 21600 X 0 10800 3400 0 Z N M 18200 0 X 14800 10800 18200 21600 N";
	}

	@Override
	public String getTypeName() {
		return "flowchart-direct-access-storage";
	}

	@Override
	public String getConnectionSites() {
		return "3581,0,14438,21600";
	}
}
