package com.priredex.export.birt37x.odp.obfuscated;

enum CellValueType {
    STRING, NUMBER
}
