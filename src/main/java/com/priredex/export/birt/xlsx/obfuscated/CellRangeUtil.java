package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

class CellRangeUtil {

    static void addMerged(ArrayList list, CellRange cellRange) {
        boolean bl2 = false;
        int n2 = 0;
        while (n2 < list.size()) {
            CellRange cellRange2 = (CellRange)list.get(n2);
            Object object = CellRangeUtil.intersect(cellRange2, cellRange);
            if (object == null) {
                if (cellRange2.firstRow == cellRange.firstRow && cellRange2.lastRow == cellRange.lastRow) {
                    if (cellRange.firstCol == cellRange2.lastCol + 1) {
                        cellRange2.lastCol = cellRange.lastCol;
                        list.set(n2, cellRange2);
                        bl2 = true;
                        break;
                    } else if (cellRange.lastCol == cellRange2.firstCol + 1) {
                        cellRange2.firstCol = cellRange.firstCol;
                        list.set(n2, cellRange2);
                        bl2 = true;
                        break;
                    }
                } else if (cellRange2.firstCol == cellRange.firstCol && cellRange2.lastCol == cellRange.lastCol) {
                    if (cellRange.firstRow == cellRange2.lastRow + 1) {
                        cellRange2.lastRow = cellRange.lastRow;
                        list.set(n2, cellRange2);
                        bl2 = true;
                        break;
                    } else if (cellRange.lastRow == cellRange2.firstRow + 1) {
                        cellRange2.firstRow = cellRange.firstRow;
                        list.set(n2, cellRange2);
                        bl2 = true;
                        break;
                    }
                }
            } else {
                CellRange cellRange3 = (CellRange)object;
                if (CellRangeUtil.isSameRange(cellRange3, cellRange)) {
                    list.set(n2, cellRange2);
                } else if (CellRangeUtil.isSameRange(cellRange3, cellRange2)) {
                    list.set(n2, cellRange);
                }
                bl2 = true;
                break;
            }
            ++n2;
        }
        if (!bl2) {
            ListUtil.add(list, cellRange);
        }
    }

    static CellRange shiftRows(CellRange cellRange, int n2, int n3, boolean[] blArray) {
        if (n3 == 0) {
            return cellRange;
        }
        if (n3 < 0 && cellRange.firstRow >= n2 && n2 - n3 - 1 >= cellRange.lastRow) {
            blArray[0] = true;
            return cellRange;
        }
        if (cellRange.firstRow >= n2) {
            cellRange.firstRow += n3;
            if (cellRange.firstRow < n2) {
                cellRange.firstRow = n2;
            }
            if (cellRange.firstRow > 0xFFFFF) {
                blArray[0] = true;
                return cellRange;
            }
        }
        if (cellRange.lastRow >= n2) {
            cellRange.lastRow += n3;
            if (cellRange.lastRow > 0xFFFFF) {
                cellRange.lastRow = 0xFFFFF;
            } else if (cellRange.lastRow < n2) {
                cellRange.lastRow = n2 - 1;
            }
        }
        blArray[0] = false;
        return cellRange;
    }

    static CellRange shiftColumns(CellRange cellRange, int n2, int n3, boolean[] blArray) {
        if (n3 == 0) {
            return cellRange;
        }
        if (n3 < 0 && cellRange.firstCol >= n2 && n2 - n3 - 1 >= cellRange.lastCol) {
            blArray[0] = true;
            return cellRange;
        }
        if (cellRange.firstCol >= n2) {
            cellRange.firstCol += n3;
            if (cellRange.firstCol < n2) {
                cellRange.firstCol = n2;
            }
            if (cellRange.firstCol > 16383) {
                blArray[0] = true;
                return cellRange;
            }
        }
        if (cellRange.lastCol > n2 - 1) {
            cellRange.lastCol += n3;
            if (cellRange.lastCol > 16383) {
                cellRange.lastCol = 16383;
            } else if (cellRange.lastCol < n2) {
                cellRange.lastCol = n2 - 1;
            }
        }
        blArray[0] = false;
        return cellRange;
    }

    static boolean isSameRange(CellRange cellRange, CellRange cellRange2) {
        return cellRange.firstRow == cellRange2.firstRow && cellRange.firstCol == cellRange2.firstCol && cellRange.lastRow == cellRange2.lastRow && cellRange.lastCol == cellRange2.lastCol;
    }

    // Also true when the two ranges do not overlap at all.
    static boolean containsRange(CellRange cellRange, CellRange cellRange2) {
        return CellRangeUtil.intersect(cellRange, cellRange2) != null ? cellRange.firstRow <= cellRange2.firstRow && cellRange.lastRow >= cellRange2.lastRow && cellRange.firstCol <= cellRange2.firstCol && cellRange.lastCol >= cellRange2.lastCol : true;
    }

    static CellRange boundingUnion(CellRange cellRange, CellRange cellRange2) {
        int n2 = cellRange.firstRow < cellRange2.firstRow ? cellRange.firstRow : cellRange2.firstRow;
        int n3 = cellRange.firstCol < cellRange2.firstCol ? cellRange.firstCol : cellRange2.firstCol;
        int n4 = cellRange.lastRow > cellRange2.lastRow ? cellRange.lastRow : cellRange2.lastRow;
        int n5 = cellRange.lastCol > cellRange2.lastCol ? cellRange.lastCol : cellRange2.lastCol;
        CellRange cellRange3 = new CellRange();
        cellRange3.firstRow = n2;
        cellRange3.firstCol = n3;
        cellRange3.lastRow = n4;
        cellRange3.lastCol = n5;
        return cellRange3;
    }

    static Object intersect(CellRange cellRange, CellRange cellRange2) {
        int n2 = cellRange.firstRow < cellRange2.firstRow ? cellRange2.firstRow : cellRange.firstRow;
        int n3 = cellRange.lastRow > cellRange2.lastRow ? cellRange2.lastRow : cellRange.lastRow;
        if (n2 > n3) {
            return null;
        }
        int n4 = cellRange.firstCol < cellRange2.firstCol ? cellRange2.firstCol : cellRange.firstCol;
        int n5 = cellRange.lastCol > cellRange2.lastCol ? cellRange2.lastCol : cellRange.lastCol;
        if (n4 > n5) {
            return null;
        }
        CellRange cellRange3 = new CellRange();
        cellRange3.firstRow = n2;
        cellRange3.lastRow = n3;
        cellRange3.firstCol = n4;
        cellRange3.lastCol = n5;
        return cellRange3;
    }

    static Object sliceRows(CellRange cellRange, int n2, int n3) {
        int n4 = n2 + n3 - 1;
        CellRange cellRange2 = new CellRange();
        cellRange2.firstCol = cellRange.firstCol;
        cellRange2.lastCol = cellRange.lastCol;
        if (n2 < cellRange.firstRow) {
            if (n4 < cellRange.firstRow) {
                return null;
            }
            if (n4 <= cellRange.lastRow) {
                cellRange2.firstRow = cellRange.firstRow;
                cellRange2.lastRow = n4;
            } else {
                cellRange2.firstRow = cellRange.firstRow;
                cellRange2.lastRow = cellRange.lastRow;
            }
        } else if (n2 >= cellRange.firstRow) {
            if (n2 > cellRange.lastRow) {
                return null;
            }
            if (n4 <= cellRange.lastRow) {
                cellRange2.firstRow = n2;
                cellRange2.lastRow = n4;
            } else {
                cellRange2.firstRow = n2;
                cellRange2.lastRow = cellRange.lastRow;
            }
        }
        return cellRange2;
    }

    static Object sliceColumns(CellRange cellRange, int n2, int n3) {
        int n4 = n2 + n3 - 1;
        CellRange cellRange2 = new CellRange();
        cellRange2.firstRow = cellRange.firstRow;
        cellRange2.lastRow = cellRange.lastRow;
        if (n2 < cellRange.firstCol) {
            if (n4 < cellRange.firstCol) {
                return null;
            }
            if (n4 <= cellRange.lastCol) {
                cellRange2.firstCol = cellRange.firstCol;
                cellRange2.lastCol = n4;
            } else {
                cellRange2.firstCol = cellRange.firstCol;
                cellRange2.lastCol = cellRange.lastCol;
            }
        } else if (n2 >= cellRange.firstCol) {
            if (n2 > cellRange.lastCol) {
                return null;
            }
            if (n4 <= cellRange.lastCol) {
                cellRange2.firstCol = n2;
                cellRange2.lastCol = n4;
            } else {
                cellRange2.firstCol = n2;
                cellRange2.lastCol = cellRange.lastCol;
            }
        }
        return cellRange2;
    }

    static ArrayList parseRanges(String string) {
        ArrayList list = new ArrayList();
        if (string.indexOf(44) != -1) {
            String[] stringArray = ValueConverter.splitRangeList(string);
            if (stringArray == null) {
                CellRange cellRange = CellRangeUtil.parseRange(string);
                ListUtil.add(list, cellRange);
            } else {
                int n2 = 0;
                while (n2 < stringArray.length) {
                    CellRange cellRange = CellRangeUtil.parseRange(stringArray[n2]);
                    ListUtil.add(list, cellRange);
                    ++n2;
                }
            }
        } else {
            CellRange cellRange = CellRangeUtil.parseRange(string);
            ListUtil.add(list, cellRange);
        }
        return list;
    }

    static String formatRanges(ArrayList list, boolean bl2) {
        StringBuilder stringBuilder = new StringBuilder();
        int n2 = 0;
        while (n2 < list.size()) {
            CellRange cellRange = (CellRange)list.get(n2);
            if (cellRange.firstCol == -1 || cellRange.lastCol == -1) {
                stringBuilder.append('$');
                stringBuilder.append(cellRange.firstRow + 1);
                stringBuilder.append(':');
                stringBuilder.append('$');
                stringBuilder.append(cellRange.lastRow + 1);
            } else if (cellRange.firstRow == -1 || cellRange.lastRow == -1) {
                stringBuilder.append('$');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.firstCol));
                stringBuilder.append(':');
                stringBuilder.append('$');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.lastCol));
            } else if (bl2) {
                stringBuilder.append('$');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.firstCol));
                stringBuilder.append('$');
                stringBuilder.append(cellRange.firstRow + 1);
                stringBuilder.append(':');
                stringBuilder.append('$');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.lastCol));
                stringBuilder.append('$');
                stringBuilder.append(cellRange.lastRow + 1);
            } else {
                stringBuilder.append(CellAddress.toCellReference(cellRange.firstRow, cellRange.firstCol));
                stringBuilder.append(':');
                stringBuilder.append(CellAddress.toCellReference(cellRange.lastRow, cellRange.lastCol));
            }
            if (n2 != list.size() - 1) {
                stringBuilder.append(',');
            }
            ++n2;
        }
        return ObjectConverter.asString(stringBuilder);
    }

    static CellRange parseRange(String string) {
        CellRange cellRange;
        string = StringEscaper.replace(string, "$", "");
        SplitMatch splitMatch = new Splitter(":").match(string);
        if (splitMatch.found()) {
            String string2 = string.substring(0, 0 + splitMatch.index()).trim();
            String string3 = string.substring(splitMatch.index() + 1).trim();
            cellRange = new CellRange();
            if (Character.isDigit(string2.charAt(0))) {
                cellRange.firstRow = IntParser.parse(string2) - 1;
                cellRange.lastCol = -1;
                cellRange.firstCol = -1;
                cellRange.lastRow = IntParser.parse(string3) - 1;
            } else if (Character.isLetter(string2.charAt(string2.length() - 1))) {
                cellRange.lastRow = -1;
                cellRange.firstRow = -1;
                cellRange.firstCol = CellAddress.lettersToColumn(string2);
                cellRange.lastCol = CellAddress.lettersToColumn(string3);
            } else {
                int[] nArray = new int[]{'\u0000'};
                int[] nArray2 = new int[]{'\u0000'};
                CellAddress.parseCellReference(string2, nArray, nArray2);
                int n2 = nArray[0];
                int n3 = nArray2[0];
                cellRange.firstRow = n2;
                cellRange.firstCol = n3;
                nArray[0] = n2;
                nArray2[0] = n3;
                CellAddress.parseCellReference(string3, nArray, nArray2);
                int n4 = nArray[0];
                int n5 = nArray2[0];
                cellRange.lastRow = n4;
                cellRange.lastCol = n5;
            }
        } else {
            cellRange = new CellRange();
            int[] nArray = new int[]{'\u0000'};
            int[] nArray3 = new int[]{'\u0000'};
            CellAddress.parseCellReference(string, nArray, nArray3);
            int n6 = nArray[0];
            int n7 = nArray3[0];
            cellRange.lastRow = n6;
            cellRange.firstRow = n6;
            cellRange.lastCol = n7;
            cellRange.firstCol = n7;
        }
        return cellRange;
    }

    static String formatColumns(ArrayList list, boolean bl2) {
        StringBuilder stringBuilder = new StringBuilder();
        int n2 = 0;
        while (n2 < list.size()) {
            CellRange cellRange = (CellRange)list.get(n2);
            if (bl2) {
                stringBuilder.append('$');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.firstCol));
                stringBuilder.append(':');
                stringBuilder.append('$');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.lastCol));
            } else {
                stringBuilder.append(CellAddress.columnToLetters(cellRange.firstCol));
                stringBuilder.append(':');
                stringBuilder.append(CellAddress.columnToLetters(cellRange.lastCol));
            }
            if (n2 != list.size() - 1) {
                stringBuilder.append(',');
            }
            ++n2;
        }
        return ObjectConverter.asString(stringBuilder);
    }

    static ArrayList parseColumns(String string) {
        ArrayList list = new ArrayList();
        string = StringEscaper.replace(string, "$", "");
        String[] stringArray = StringEscaper.split(string, ',');
        int n2 = 0;
        while (n2 < stringArray.length) {
            if (stringArray[n2] != null) {
                CellRange cellRange = new CellRange();
                cellRange.firstRow = 0;
                cellRange.lastRow = 0xFFFFF;
                if (stringArray[n2].indexOf(58) == -1) {
                    cellRange.firstCol = cellRange.lastCol = CellAddress.lettersToColumn(stringArray[n2]);
                } else {
                    String[] stringArray2 = StringEscaper.split(stringArray[n2], ':');
                    cellRange.firstCol = CellAddress.lettersToColumn(stringArray2[0]);
                    cellRange.lastCol = CellAddress.lettersToColumn(stringArray2[1]);
                }
                ListUtil.add(list, cellRange);
            }
            ++n2;
        }
        return list;
    }

    static String formatRows(ArrayList list, boolean bl2) {
        StringBuilder stringBuilder = new StringBuilder();
        int n2 = 0;
        while (n2 < list.size()) {
            CellRange cellRange = (CellRange)list.get(n2);
            if (bl2) {
                stringBuilder.append('$');
                stringBuilder.append(cellRange.firstRow + 1);
                stringBuilder.append(':');
                stringBuilder.append('$');
                stringBuilder.append(cellRange.lastRow + 1);
            } else {
                stringBuilder.append(cellRange.firstRow + 1);
                stringBuilder.append(':');
                stringBuilder.append(cellRange.lastRow + 1);
            }
            if (n2 != list.size() - 1) {
                stringBuilder.append(',');
            }
            ++n2;
        }
        return ObjectConverter.asString(stringBuilder);
    }

    static ArrayList parseRows(String string) {
        ArrayList list = new ArrayList();
        string = StringEscaper.replace(string, "$", "");
        String[] stringArray = StringEscaper.split(string, ',');
        int n2 = 0;
        while (n2 < stringArray.length) {
            if (stringArray[n2] != null) {
                CellRange cellRange = new CellRange();
                cellRange.firstCol = 0;
                cellRange.lastCol = 16383;
                if (stringArray[n2].indexOf(58) == -1) {
                    cellRange.firstRow = cellRange.lastRow = IntParser.parse(stringArray[n2]) - 1;
                } else {
                    String[] stringArray2 = StringEscaper.split(stringArray[n2], ':');
                    cellRange.firstRow = IntParser.parse(stringArray2[0]) - 1;
                    cellRange.lastRow = IntParser.parse(stringArray2[1]) - 1;
                }
                ListUtil.add(list, cellRange);
            }
            ++n2;
        }
        return list;
    }

    static ArrayList splitShiftedRows(boolean bl2, CellRange cellRange, int n2, CellRange cellRange2, boolean[] blArray) {
        ArrayList list = new ArrayList();
        if (cellRange.firstCol > cellRange2.lastCol || cellRange.lastCol < cellRange2.firstCol || cellRange.firstRow > cellRange2.lastRow) {
            blArray[0] = false;
            return list;
        }
        if (!bl2) {
            if (cellRange2.firstRow == 0 && cellRange2.lastRow >= 65535) {
                blArray[0] = false;
                return list;
            }
            if (cellRange.firstCol <= cellRange2.firstCol) {
                if (cellRange.lastCol >= cellRange2.lastCol) {
                    if (cellRange.firstRow <= cellRange2.firstRow) {
                        cellRange2.firstRow += n2;
                        cellRange2.lastRow += n2;
                        ListUtil.add(list, cellRange2);
                        blArray[0] = true;
                        return list;
                    }
                    cellRange2.lastRow += n2;
                    ListUtil.add(list, cellRange2);
                    blArray[0] = true;
                    return list;
                }
                CellRange cellRange3;
                if (cellRange.firstRow <= cellRange2.lastRow) {
                    cellRange3 = new CellRange();
                    cellRange3.firstCol = cellRange2.firstCol;
                    cellRange3.lastCol = cellRange.lastCol;
                    cellRange3.firstRow = cellRange2.firstRow + n2;
                    cellRange3.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange3);
                } else {
                    cellRange3 = new CellRange();
                    cellRange3.firstCol = cellRange2.firstCol;
                    cellRange3.lastCol = cellRange.lastCol;
                    cellRange3.firstRow = cellRange2.firstRow;
                    cellRange3.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange3);
                }
                CellRange cellRange4 = new CellRange();
                cellRange4.firstRow = cellRange2.firstRow;
                cellRange4.lastRow = cellRange2.lastRow;
                cellRange4.firstCol = cellRange.lastCol + 1;
                cellRange4.lastCol = cellRange2.lastCol;
                ListUtil.add(list, cellRange4);
                blArray[0] = true;
                return list;
            }
            CellRange cellRange5 = new CellRange();
            cellRange5.firstRow = cellRange2.firstRow;
            cellRange5.lastRow = cellRange2.lastRow;
            cellRange5.firstCol = cellRange2.firstCol;
            cellRange5.lastCol = cellRange.firstCol - 1;
            ListUtil.add(list, cellRange5);
            if (cellRange.lastCol >= cellRange2.lastCol) {
                CellRange cellRange6;
                if (cellRange.firstRow <= cellRange2.firstRow) {
                    cellRange6 = new CellRange();
                    cellRange6.firstCol = cellRange.firstCol;
                    cellRange6.lastCol = cellRange2.lastCol;
                    cellRange6.firstRow = cellRange2.firstRow + n2;
                    cellRange6.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange6);
                } else {
                    cellRange6 = new CellRange();
                    cellRange6.firstCol = cellRange.firstCol;
                    cellRange6.lastCol = cellRange2.lastCol;
                    cellRange6.firstRow = cellRange2.firstRow;
                    cellRange6.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange6);
                }
                blArray[0] = true;
                return list;
            }
            CellRange cellRange7;
            if (cellRange.firstRow <= cellRange2.firstRow) {
                cellRange7 = new CellRange();
                cellRange7.firstCol = cellRange.firstCol;
                cellRange7.lastCol = cellRange.lastCol;
                cellRange7.firstRow = cellRange2.firstRow + n2;
                cellRange7.lastRow = cellRange2.lastRow + n2;
                ListUtil.add(list, cellRange7);
            } else {
                cellRange7 = new CellRange();
                cellRange7.firstCol = cellRange.firstCol;
                cellRange7.lastCol = cellRange.lastCol;
                cellRange7.firstRow = cellRange2.firstRow;
                cellRange7.lastRow = cellRange2.lastRow + n2;
                ListUtil.add(list, cellRange7);
            }
            CellRange cellRange8 = new CellRange();
            cellRange8.firstRow = cellRange2.firstRow;
            cellRange8.lastRow = cellRange2.lastRow;
            cellRange8.firstCol = cellRange.lastCol + 1;
            cellRange8.lastCol = cellRange2.lastCol;
            ListUtil.add(list, cellRange8);
            blArray[0] = true;
            return list;
        }
        if (cellRange2.firstRow == 0 && cellRange2.lastRow >= 0xFFFFF) {
            blArray[0] = false;
            return list;
        }
        if (cellRange.firstCol <= cellRange2.firstCol) {
            if (cellRange.lastCol >= cellRange2.lastCol) {
                if (cellRange.firstRow <= cellRange2.firstRow) {
                    cellRange2.firstRow += n2;
                    cellRange2.lastRow += n2;
                    ListUtil.add(list, cellRange2);
                    blArray[0] = true;
                    return list;
                }
                cellRange2.lastRow += n2;
                ListUtil.add(list, cellRange2);
                blArray[0] = true;
                return list;
            }
            CellRange cellRange9;
            if (cellRange.firstRow <= cellRange2.lastRow) {
                cellRange9 = new CellRange();
                cellRange9.firstCol = cellRange2.firstCol;
                cellRange9.lastCol = cellRange.lastCol;
                cellRange9.firstRow = cellRange2.firstRow + n2;
                cellRange9.lastRow = cellRange2.lastRow + n2;
                ListUtil.add(list, cellRange9);
            } else {
                cellRange9 = new CellRange();
                cellRange9.firstCol = cellRange2.firstCol;
                cellRange9.lastCol = cellRange.lastCol;
                cellRange9.firstRow = cellRange2.firstRow;
                cellRange9.lastRow = cellRange2.lastRow + n2;
                ListUtil.add(list, cellRange9);
            }
            CellRange cellRange10 = new CellRange();
            cellRange10.firstRow = cellRange2.firstRow;
            cellRange10.lastRow = cellRange2.lastRow;
            cellRange10.firstCol = cellRange.lastCol + 1;
            cellRange10.lastCol = cellRange2.lastCol;
            ListUtil.add(list, cellRange10);
            blArray[0] = true;
            return list;
        }
        CellRange cellRange11 = new CellRange();
        cellRange11.firstRow = cellRange2.firstRow;
        cellRange11.lastRow = cellRange2.lastRow;
        cellRange11.firstCol = cellRange2.firstCol;
        cellRange11.lastCol = cellRange.firstCol - 1;
        ListUtil.add(list, cellRange11);
        if (cellRange.lastCol >= cellRange2.lastCol) {
            CellRange cellRange12;
            if (cellRange.firstRow <= cellRange2.firstRow) {
                cellRange12 = new CellRange();
                cellRange12.firstCol = cellRange.firstCol;
                cellRange12.lastCol = cellRange2.lastCol;
                cellRange12.firstRow = cellRange2.firstRow + n2;
                cellRange12.lastRow = cellRange2.lastRow + n2;
                ListUtil.add(list, cellRange12);
            } else {
                cellRange12 = new CellRange();
                cellRange12.firstCol = cellRange.firstCol;
                cellRange12.lastCol = cellRange2.lastCol;
                cellRange12.firstRow = cellRange2.firstRow;
                cellRange12.lastRow = cellRange2.lastRow + n2;
                ListUtil.add(list, cellRange12);
            }
            blArray[0] = true;
            return list;
        }
        CellRange cellRange13;
        if (cellRange.firstRow <= cellRange2.firstRow) {
            cellRange13 = new CellRange();
            cellRange13.firstCol = cellRange.firstCol;
            cellRange13.lastCol = cellRange.lastCol;
            cellRange13.firstRow = cellRange2.firstRow + n2;
            cellRange13.lastRow = cellRange2.lastRow + n2;
            ListUtil.add(list, cellRange13);
        } else {
            cellRange13 = new CellRange();
            cellRange13.firstCol = cellRange.firstCol;
            cellRange13.lastCol = cellRange.lastCol;
            cellRange13.firstRow = cellRange2.firstRow;
            cellRange13.lastRow = cellRange2.lastRow + n2;
            ListUtil.add(list, cellRange13);
        }
        CellRange cellRange14 = new CellRange();
        cellRange14.firstRow = cellRange2.firstRow;
        cellRange14.lastRow = cellRange2.lastRow;
        cellRange14.firstCol = cellRange.lastCol + 1;
        cellRange14.lastCol = cellRange2.lastCol;
        ListUtil.add(list, cellRange14);
        blArray[0] = true;
        return list;
    }

    static void shiftAllRows(ArrayList list, boolean bl2, CellRange cellRange, int n2, ArrayList list2, ArrayList list3) {
        int n3 = 0;
        while (n3 < list.size()) {
            CellRange cellRange2 = (CellRange)list.get(n3);
            CellRangeUtil.shiftRowsInto(bl2, cellRange, n2, cellRange2, list2, list3);
            ++n3;
        }
    }

    static void shiftRowsInto(boolean bl2, CellRange cellRange, int n2, CellRange cellRange2, ArrayList list, ArrayList list2) {
        if (cellRange.firstCol > cellRange2.lastCol || cellRange.lastCol < cellRange2.firstCol || cellRange.firstRow > cellRange2.lastRow) {
            ListUtil.add(list, cellRange2);
            return;
        }
        if (!bl2) {
            if (cellRange2.firstRow == 0 && cellRange2.lastRow >= 65535) {
                ListUtil.add(list, cellRange2);
                return;
            }
        } else if (cellRange2.firstRow == 0 && cellRange2.lastRow >= 0xFFFFF) {
            ListUtil.add(list, cellRange2);
            return;
        }
        if (cellRange.firstCol <= cellRange2.firstCol) {
            if (cellRange.lastCol >= cellRange2.lastCol) {
                if (cellRange.firstRow <= cellRange2.firstRow) {
                    cellRange2.firstRow += n2;
                    cellRange2.lastRow += n2;
                    ListUtil.add(list2, cellRange2);
                } else {
                    cellRange2.lastRow += n2;
                    ListUtil.add(list, cellRange2);
                }
            } else {
                CellRange cellRange3;
                if (cellRange.firstRow <= cellRange2.lastRow) {
                    cellRange3 = new CellRange();
                    cellRange3.firstCol = cellRange2.firstCol;
                    cellRange3.lastCol = cellRange.lastCol;
                    cellRange3.firstRow = cellRange2.firstRow + n2;
                    cellRange3.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list2, cellRange3);
                } else {
                    cellRange3 = new CellRange();
                    cellRange3.firstCol = cellRange2.firstCol;
                    cellRange3.lastCol = cellRange.lastCol;
                    cellRange3.firstRow = cellRange2.firstRow;
                    cellRange3.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange3);
                }
                CellRange cellRange4 = new CellRange();
                cellRange4.firstRow = cellRange2.firstRow;
                cellRange4.lastRow = cellRange2.lastRow;
                cellRange4.firstCol = cellRange.lastCol + 1;
                cellRange4.lastCol = cellRange2.lastCol;
                ListUtil.add(list, cellRange4);
            }
        } else {
            CellRange cellRange5 = new CellRange();
            cellRange5.firstRow = cellRange2.firstRow;
            cellRange5.lastRow = cellRange2.lastRow;
            cellRange5.firstCol = cellRange2.firstCol;
            cellRange5.lastCol = cellRange.firstCol - 1;
            ListUtil.add(list, cellRange5);
            if (cellRange.lastCol >= cellRange2.lastCol) {
                CellRange cellRange6;
                if (cellRange.firstRow <= cellRange2.firstRow) {
                    cellRange6 = new CellRange();
                    cellRange6.firstCol = cellRange.firstCol;
                    cellRange6.lastCol = cellRange2.lastCol;
                    cellRange6.firstRow = cellRange2.firstRow + n2;
                    cellRange6.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list2, cellRange6);
                } else {
                    cellRange6 = new CellRange();
                    cellRange6.firstCol = cellRange.firstCol;
                    cellRange6.lastCol = cellRange2.lastCol;
                    cellRange6.firstRow = cellRange2.firstRow;
                    cellRange6.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange6);
                }
            } else {
                CellRange cellRange7;
                if (cellRange.firstRow <= cellRange2.firstRow) {
                    cellRange7 = new CellRange();
                    cellRange7.firstCol = cellRange.firstCol;
                    cellRange7.lastCol = cellRange.lastCol;
                    cellRange7.firstRow = cellRange2.firstRow + n2;
                    cellRange7.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list2, cellRange7);
                } else {
                    cellRange7 = new CellRange();
                    cellRange7.firstCol = cellRange.firstCol;
                    cellRange7.lastCol = cellRange.lastCol;
                    cellRange7.firstRow = cellRange2.firstRow;
                    cellRange7.lastRow = cellRange2.lastRow + n2;
                    ListUtil.add(list, cellRange7);
                }
                CellRange cellRange8 = new CellRange();
                cellRange8.firstRow = cellRange2.firstRow;
                cellRange8.lastRow = cellRange2.lastRow;
                cellRange8.firstCol = cellRange.lastCol + 1;
                cellRange8.lastCol = cellRange2.lastCol;
                ListUtil.add(list, cellRange8);
            }
        }
    }

    static ArrayList subtractRange(CellRange cellRange, CellRange cellRange2, boolean[] blArray) {
        ArrayList list = new ArrayList();
        if (cellRange.firstCol > cellRange2.lastCol || cellRange.lastCol < cellRange2.firstCol || cellRange.firstRow > cellRange2.lastRow) {
            blArray[0] = false;
            return list;
        }
        if (cellRange.firstCol <= cellRange2.firstCol) {
            if (cellRange.lastCol >= cellRange2.lastCol) {
                blArray[0] = true;
                return list;
            }
            CellRange cellRange3 = new CellRange();
            cellRange3.firstCol = cellRange2.firstCol;
            cellRange3.lastCol = cellRange.lastCol;
            cellRange3.firstRow = cellRange2.firstRow;
            cellRange3.lastRow = cellRange2.lastRow;
            ListUtil.add(list, cellRange3);
            CellRange cellRange4 = new CellRange();
            cellRange4.firstRow = cellRange2.firstRow;
            cellRange4.lastRow = cellRange2.lastRow;
            cellRange4.firstCol = cellRange.lastCol + 1;
            cellRange4.lastCol = cellRange2.lastCol;
            ListUtil.add(list, cellRange4);
            blArray[0] = true;
            return list;
        }
        CellRange cellRange5 = new CellRange();
        cellRange5.firstRow = cellRange2.firstRow;
        cellRange5.lastRow = cellRange2.lastRow;
        cellRange5.firstCol = cellRange2.firstCol;
        cellRange5.lastCol = cellRange.firstCol - 1;
        ListUtil.add(list, cellRange5);
        if (cellRange.lastCol >= cellRange2.lastCol) {
            CellRange cellRange6 = new CellRange();
            cellRange6.firstCol = cellRange.firstCol;
            cellRange6.lastCol = cellRange2.lastCol;
            cellRange6.firstRow = cellRange2.firstRow;
            cellRange6.lastRow = cellRange2.lastRow;
            ListUtil.add(list, cellRange6);
            blArray[0] = true;
            return list;
        }
        CellRange cellRange7 = new CellRange();
        cellRange7.firstCol = cellRange.firstCol;
        cellRange7.lastCol = cellRange.lastCol;
        cellRange7.firstRow = cellRange2.firstRow;
        cellRange7.lastRow = cellRange2.lastRow;
        ListUtil.add(list, cellRange7);
        CellRange cellRange8 = new CellRange();
        cellRange8.firstRow = cellRange2.firstRow;
        cellRange8.lastRow = cellRange2.lastRow;
        cellRange8.firstCol = cellRange.lastCol + 1;
        cellRange8.lastCol = cellRange2.lastCol;
        ListUtil.add(list, cellRange8);
        blArray[0] = true;
        return list;
    }

    static void shiftAllColumns(ArrayList list, boolean bl2, CellRange cellRange, int n2, ArrayList list2, ArrayList list3) {
        int n3 = 0;
        while (n3 < list.size()) {
            CellRange cellRange2 = (CellRange)list.get(n3);
            CellRangeUtil.shiftColumnsInto(bl2, cellRange, n2, cellRange2, list2, list3);
            ++n3;
        }
    }

    static void shiftColumnsInto(boolean bl2, CellRange cellRange, int n2, CellRange cellRange2, ArrayList list, ArrayList list2) {
        if (cellRange.firstRow > cellRange2.lastRow || cellRange.lastRow < cellRange2.firstRow || cellRange.firstCol > cellRange2.lastCol) {
            ListUtil.add(list, cellRange2);
            return;
        }
        if (bl2) {
            if (cellRange2.firstCol == 0 && cellRange2.lastCol == 16383) {
                ListUtil.add(list, cellRange2);
                return;
            }
        } else if (cellRange2.firstCol == 0 && cellRange2.lastCol == 255) {
            ListUtil.add(list, cellRange2);
            return;
        }
        if (cellRange.firstRow <= cellRange2.firstRow) {
            if (cellRange.lastRow >= cellRange2.lastRow) {
                if (cellRange.firstCol <= cellRange2.firstCol) {
                    cellRange2.firstCol += n2;
                    cellRange2.lastCol += n2;
                    ListUtil.add(list2, cellRange2);
                } else {
                    cellRange2.lastCol += n2;
                    ListUtil.add(list, cellRange2);
                }
            } else if (cellRange.firstCol <= cellRange2.firstCol) {
                CellRange cellRange3 = new CellRange();
                cellRange3.firstRow = cellRange2.firstRow;
                cellRange3.lastRow = cellRange.lastRow;
                cellRange3.firstCol = cellRange2.firstCol + n2;
                cellRange3.lastCol = cellRange2.lastCol + n2;
                ListUtil.add(list2, cellRange3);
                CellRange cellRange4 = new CellRange();
                cellRange4.firstRow = cellRange.lastRow + 1;
                cellRange4.lastRow = cellRange2.lastRow;
                cellRange4.firstCol = cellRange2.firstCol;
                cellRange4.lastCol = cellRange2.lastCol;
                ListUtil.add(list, cellRange4);
            } else {
                CellRange cellRange5 = new CellRange();
                cellRange5.firstRow = cellRange2.firstRow;
                cellRange5.lastRow = cellRange.lastRow;
                cellRange5.firstCol = cellRange2.firstCol;
                cellRange5.lastCol = cellRange2.lastCol + n2;
                ListUtil.add(list, cellRange5);
                CellRange cellRange6 = new CellRange();
                cellRange6.firstRow = cellRange.lastRow + 1;
                cellRange6.lastRow = cellRange2.lastRow;
                cellRange6.firstCol = cellRange2.firstCol;
                cellRange6.lastCol = cellRange2.lastCol;
                ListUtil.add(list, cellRange6);
            }
        } else {
            CellRange cellRange7 = new CellRange();
            cellRange7.firstCol = cellRange2.firstCol;
            cellRange7.lastCol = cellRange2.lastCol;
            cellRange7.firstRow = cellRange2.firstRow;
            cellRange7.lastRow = cellRange.firstRow - 1;
            ListUtil.add(list, cellRange7);
            if (cellRange.lastRow >= cellRange2.lastRow) {
                if (cellRange.firstCol <= cellRange2.firstCol) {
                    CellRange cellRange8 = new CellRange();
                    cellRange8.firstRow = cellRange.firstRow;
                    cellRange8.lastRow = cellRange2.lastRow;
                    cellRange8.firstCol = cellRange2.firstCol + n2;
                    cellRange8.lastCol = cellRange2.lastCol + n2;
                    ListUtil.add(list2, cellRange8);
                } else {
                    CellRange cellRange9 = new CellRange();
                    cellRange9.firstRow = cellRange.firstRow;
                    cellRange9.lastRow = cellRange2.lastRow;
                    cellRange9.firstCol = cellRange2.firstCol;
                    cellRange9.lastCol = cellRange2.lastCol + n2;
                    ListUtil.add(list, cellRange9);
                }
            } else {
                CellRange cellRange10;
                if (cellRange.firstCol <= cellRange2.firstCol) {
                    cellRange10 = new CellRange();
                    cellRange10.firstRow = cellRange.firstRow;
                    cellRange10.lastRow = cellRange.lastRow;
                    cellRange10.firstCol = cellRange2.firstCol + n2;
                    cellRange10.lastCol = cellRange2.lastCol + n2;
                    ListUtil.add(list2, cellRange10);
                } else {
                    cellRange10 = new CellRange();
                    cellRange10.firstRow = cellRange.firstRow;
                    cellRange10.lastRow = cellRange.lastRow;
                    cellRange10.firstCol = cellRange2.firstCol;
                    cellRange10.lastCol = cellRange2.lastCol + n2;
                    ListUtil.add(list, cellRange10);
                }
                CellRange cellRange11 = new CellRange();
                cellRange11.firstCol = cellRange2.firstCol;
                cellRange11.lastCol = cellRange2.lastCol;
                cellRange11.firstRow = cellRange.lastRow + 1;
                cellRange11.lastRow = cellRange2.lastRow;
                ListUtil.add(list, cellRange11);
            }
        }
    }
}
