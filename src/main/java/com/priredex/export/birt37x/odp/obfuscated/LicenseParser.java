/*
 * Reads line-based license text into a PropertyMap using the format settings of ProductInfo. Lines
 * starting with the comment prefix become the creation date when they parse as a date, otherwise
 * header text; every other line must split into exactly one key and one value around the
 * separator. Values containing both brackets become typed arrays, the rest go through parseValue,
 * which tries date, int, long, float, double and boolean before falling back to trimmed text. The
 * map is a field created once per parser, so a second parse on the same instance adds to the
 * earlier results.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LicenseParser {

    /**
     * Built from the ProductInfo pattern; SimpleDateFormat keeps mutable state, so one parser
     * instance should serve one thread at a time.
     */
    private SimpleDateFormat dateFormat;
    private PropertyMap license;
    private ProductInfo config;

    public LicenseParser() {
        this.dateFormat = new SimpleDateFormat(ProductInfo.getInstance().getDateFormat());
        license = new PropertyMap();
        this.config = ProductInfo.getInstance();
    }

    public final PropertyMap parse(InputStream inputStream) throws IOException, LicenseException {
        // InputStreamReader without a charset uses the platform default, so non-ASCII license text
        // decodes according to the JVM's default encoding.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line = null;
        while ((line = reader.readLine()) != null) {
            // With the default prefix "# ", a line holding a date in the configured pattern sets
            // CreateDate, while "# Some title" sets Header to "Some title"; DateFormat.parse needs
            // only a leading match, so a date followed by more text still counts as a date.
            if (line.startsWith(this.config.commentPrefix)) {
                String value = line.substring(this.config.commentPrefix.length());
                try {
                    Date d = this.dateFormat.parse(value);
                    license.put("CreateDate", d);
                } catch (ParseException e) {
                    license.put("Header", value);
                }
                continue;
            }
            // split takes a regular expression; the default "->" has no special characters.
            // "a->b->c" gives three parts and throws, and an empty line or "key->" gives one part,
            // since split drops trailing empty strings, and throws too.
            String[] key_val = line.split(this.config.separator);
            if (key_val.length != 2) {
                throw new LicenseException("License have bad format.");
            }
            String k = key_val[0];
            String vals = key_val[1];
            // Brackets may appear anywhere in the value; "[1,2]" becomes an Integer array holding
            // 1 and 2.
            if (vals.contains("[") && vals.contains("]")) {
                Object val = this.parseArray(vals);
                license.put(k, val);
            } else {
                Object val = this.parseValue(vals);
                license.put(k, val);
            }
        }
        return license;
    }

    /**
     * Handles one key/value line the same way as the loop body in parse, with the array handling
     * written inline instead of calling parseArray.
     */
    private void parseLine(String line) throws LicenseException {
        String[] key_val = line.split(this.config.separator);
        if (key_val.length != 2) {
            throw new LicenseException("License have bad format.");
        }
        String k = key_val[0];
        String vals = key_val[1];
        if (vals.contains("[") && vals.contains("]")) {
            vals = vals.replace("[", "");
            vals = vals.replace("]", "");
            String[] vs = vals.split(",");
            Object[] objArr = null;
            if (vals.length() == 0) {
                objArr = new Object[]{};
            } else {
                Object val = this.parseValue(vs[0]);
                if (val instanceof Integer) {
                    objArr = new Integer[vs.length];
                } else if (val instanceof Long) {
                    objArr = new Long[vs.length];
                } else if (val instanceof Float) {
                    objArr = new Float[vs.length];
                } else if (val instanceof Double) {
                    objArr = new Double[vs.length];
                } else if (val instanceof Long) {
                    objArr = new Long[vs.length];
                } else if (val instanceof Date) {
                    objArr = new Date[vs.length];
                } else if (val instanceof Boolean) {
                    objArr = new Boolean[vs.length];
                } else if (val instanceof String) {
                    objArr = new String[vs.length];
                }
                for (int i = 0; i < vs.length; i++) {
                    val = this.parseValue(vs[i]);
                    objArr[i] = val;
                }

            }
            license.put(k, objArr);
        } else {
            Object val = this.parseValue(vals);
            license.put(k, val);
        }
    }

    /**
     * Removes every bracket and splits on commas; the parsed type of the first element picks the
     * array's component type, so "[1,2,3]" yields an Integer array of length 3, and "[]" leaves an
     * empty string and returns an empty Object array.
     */
    private Object parseArray(String str) {
        Object res = null;
        str = str.replace("[", "");
        str = str.replace("]", "");
        String[] vs = str.split(",");
        if (str.length() == 0) {
            return new Object[]{};
        }
        Object val = this.parseValue(vs[0]);
        Object[] objArr = null;
        if (val instanceof Integer) {
            objArr = new Integer[vs.length];
        } else if (val instanceof Long) {
            objArr = new Long[vs.length];
        } else if (val instanceof Float) {
            objArr = new Float[vs.length];
        } else if (val instanceof Double) {
            objArr = new Double[vs.length];
        } else if (val instanceof Long) {
            objArr = new Long[vs.length];
        } else if (val instanceof Date) {
            objArr = new Date[vs.length];
        } else if (val instanceof Boolean) {
            objArr = new Boolean[vs.length];
        } else if (val instanceof String) {
            objArr = new String[vs.length];
        }
        for (int i = 0; i < vs.length; i++) {
            val = this.parseValue(vs[i]);
            objArr[i] = val;
        }
        res = objArr;
        return res;
    }

    /**
     * The order of attempts decides the type: a value matching the date pattern becomes a Date
     * before any number check, "3000000000" overflows int and becomes a Long, and "1.5" becomes a
     * Float because float is tried before double.
     */
    private Object parseValue(String val) {
        try {
            Date dt = this.dateFormat.parse(val);
            return dt;
        } catch (ParseException e) {
            try {
                int i = Integer.parseInt(val);
                return i;
            } catch (NumberFormatException e1) {
                try {
                    long u = Long.parseLong(val);
                    return u;
                } catch (NumberFormatException e2) {
                    try {
                        float f = Float.parseFloat(val);
                        return f;
                    } catch (NumberFormatException e3) {
                        try {
                            double d = Double.parseDouble(val);
                            return d;
                        } catch (NumberFormatException e4) {
                            // parseBoolean ignores case, so "TRUE" gives true; "false" in any case
                            // gives false, and any other text is returned trimmed as a String.
                            boolean b = Boolean.parseBoolean(val);
                            if (b) {
                                return b;
                            }
                            if (val.equalsIgnoreCase("false")) return b;
                            return val.trim();
                        }
                    }

                }
            }
        }
    }

    /**
     * Applies the same comment-line rule as the prefix branch in parse: a date sets CreateDate,
     * anything else sets Header.
     */
    private void parseHeader(String str) {
        String value = str.substring(this.config.commentPrefix.length());
        try {
            Date d = this.dateFormat.parse(value);
            license.put("CreateDate", d);
        } catch (ParseException e) {
            license.put("Header", value);
        }
    }

}
