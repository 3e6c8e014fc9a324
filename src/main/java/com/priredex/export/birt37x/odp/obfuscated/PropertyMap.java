/*
 * Holds parsed license entries in a TreeMap, so keys are visited in sorted order whatever order
 * the lines had in the license text. getSignature returns the entry stored under the ProductInfo
 * signature key, and toBytes writes every other entry, key then value, followed by a fixed marker
 * string. That ordering makes the byte output depend only on the entries, not on how the text was
 * arranged.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class PropertyMap {

    private Map<String, Object> entries = new TreeMap<String, Object>();

    PropertyMap() {
    }

    /**
     * Presets the header and creation date entries under the same keys LicenseParser uses.
     */
    private PropertyMap(String liName, Date cd) {
        this.put("Header", liName);
        this.put("CreateDate", cd);
    }

    /**
     * The value is cast to String, so a signature text that parseValue turned into a number, date
     * or boolean fails with ClassCastException here.
     */
    final String getSignature() {
        ProductInfo config = ProductInfo.getInstance();
        final String signatureName = config.getSignatureKey();
        final Set<String> keySet = this.getKeys();
        for (String k : keySet) {
            if (k.equals(signatureName)) {
                return (String)this.getValue(k);
            }
        }
        throw new MissingSignatureException("Haven't signature.");
    }

    final void put(String name, Object value) {
        this.entries.put(name, value);
    }

    final Set<String> getKeys() {
        return this.entries.keySet();
    }

    public final Object getValue(String name) {
        return this.entries.get(name);
    }

    /**
     * Each key is written as "KEY" plus its name with writeUTF, which adds a two-byte length
     * prefix; the flush is needed because ObjectOutputStream buffers block data, and without it
     * the array would miss the tail.
     */
    final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(baos);
        final Set<String> keySet = this.getKeys();
        for (String k : keySet) {
            if (!k.equals(ProductInfo.getInstance().getSignatureKey())) {
                os.writeUTF("KEY" + k);
                Object val = this.getValue(k);
                this.writeValue(os, val);
            }
        }
        os.writeUTF("priredex license signature");
        os.flush();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Integer and Long both widen to an eight-byte long and Float and Double to an eight-byte
     * double, so Integer 5 and Long 5 give identical bytes. Dates are written as text in the
     * ProductInfo pattern, and arrays write their elements in order with no count.
     */
    void writeValue(ObjectOutputStream os, Object val) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(ProductInfo.getInstance().getDateFormat());
        if (val instanceof String) {
            os.writeUTF(val.toString());
        } else if (val instanceof Date) {
            os.writeUTF(dateFormat.format(val));
        } else if (val instanceof Boolean) {
            Boolean booleanValue = (Boolean)val;
            os.writeBoolean(booleanValue);
        } else if (val instanceof Number) {
            if (val instanceof Integer) {
                Integer i = (Integer)val;
                os.writeLong(i.longValue());
            } else if (val instanceof Long) {
                Long i = (Long)val;
                os.writeLong(i.longValue());
            } else if (val instanceof Float) {
                Float f = (Float)val;
                os.writeDouble(f.doubleValue());
            } else if (val instanceof Double) {
                Double d = (Double)val;
                os.writeDouble(d.doubleValue());
            }
        } else if (val instanceof Object[]) {
            Object[] objArr = (Object[])val;
            for (Object o : objArr) {
                this.writeValue(os, o);
            }
        } else {
            throw new MissingSignatureException("Type of value not supported " + val.getClass().getCanonicalName());
        }
    }
}
