/*
 * Holds a character style as bit flags plus a colour, two sizes and references to pen, brush,
 * outline and label objects, with value equality so identical styles compare equal. Each numbered
 * boolean property uses one bit in two parallel shorts: setFlagN first writes the value bit and
 * then marks the property as present. extraFlags plays the same marking role for colour, width and
 * height. Both sizes are stored as shorts in half units. The named accessors near the end map
 * bold, italic and the other properties onto these numbered flags.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnderlineSpec;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;

import java.awt.Color;

public final class TextStyle {

    /**
     * Bit k marks property k+1 as set. Bits are only ever added here and nothing in this class
     * clears them, so once set, a property stays set.
     */
    short primaryFlags = 0;
    /**
     * Bit k holds the value of property k+1. A 0 bit here cannot tell false from never set;
     * primaryFlags tells the two apart.
     */
    short secondaryFlags = 0;
    public LanguageTags pen;
    public BrushStyle brush;
    public BaselineType outline;
    public UnderlineSpec label;
    /**
     * Bit 0 marks the colour as set, bit 1 the width and bit 2 the height. Like primaryFlags,
     * these bits are only added.
     */
    private short extraFlags = 0;
    /**
     * ARGB value from Color.getRGB, forced to 0 when its alpha is 0.
     */
    private int colorRgb = 0;
    /**
     * Width and height are counted in half units and rounded by their setters.
     */
    short width = 0;
    short height = 0;

    private static final short EXTRA_FLAG_1 = 1;
    private static final short EXTRA_FLAG_2 = 1 << 1;
    private static final short EXTRA_FLAG_4 = 1 << 2;
    /**
     * FLAG_1 through FLAG_16384 cover bits 0 to 14 of both flag shorts; bit 15 is left unused.
     */
    private static final short FLAG_1 = 1;
    private static final short FLAG_2 = 1 << 1;
    private static final short FLAG_4 = 1 << 2;
    private static final short FLAG_8 = 1 << 3;
    private static final short FLAG_16 = 1 << 4;
    private static final short FLAG_32 = 1 << 5;
    private static final short FLAG_64 = 1 << 6;
    private static final short FLAG_128 = 1 << 7;
    private static final short FLAG_256 = 1 << 8;
    private static final short FLAG_512 = 1 << 9;
    private static final short FLAG_1024 = 1 << 10;
    private static final short FLAG_2048 = 1 << 11;
    private static final short FLAG_4096 = 1 << 12;
    private static final short FLAG_8192 = 1 << 13;
    private static final short FLAG_16384 = 1 << 14;
    private void markFlag1(boolean value) {
        primaryFlags |= FLAG_1;
    }
    public final boolean isFlag1() {
        return (primaryFlags & FLAG_1) != 0;
    }
    /**
     * Sets or clears the value bit first, then marks the property as set. So setFlag1(false) makes
     * isFlag1 true and hasFlag1 false. Every other setFlagN follows the same pattern on its own
     * bit.
     */
    public final void setFlag1(boolean state) {
        if (state){
            secondaryFlags |= FLAG_1;
        } else {
            // ~FLAG_1 becomes an int with every other bit set, and the compound assignment narrows
            // the result back to short, so the values of the other properties are kept.
            secondaryFlags &= ~FLAG_1;
        }
        markFlag1(true);
    }
    public final boolean hasFlag1() {
        return (secondaryFlags & FLAG_1) != 0;
    }
    private void markFlag2(boolean value) {
        primaryFlags |= FLAG_2;
    }
    public final boolean isFlag2() {
        return (primaryFlags & FLAG_2) != 0;
    }
    /**
     * Private, like every numbered setter except those for properties 1 and 7, so property 2 can
     * only be changed from inside this class.
     */
    private void setFlag2(boolean state) {
        if (state){
            secondaryFlags |= FLAG_2;
        } else {
            secondaryFlags &= ~FLAG_2;
        }
        markFlag2(true);
    }
    public final boolean hasFlag2() {
        return (secondaryFlags & FLAG_2) != 0;
    }
    private void markFlag3(boolean value) {
        primaryFlags |= FLAG_4;
    }
    public final boolean isFlag3() {
        return (primaryFlags & FLAG_4) != 0;
    }
    private void setFlag3(boolean state) {
        if (state){
            secondaryFlags |= FLAG_4;
        } else {
            secondaryFlags &= ~FLAG_4;
        }
        markFlag3(true);
    }
    public final boolean hasFlag3() {
        return (secondaryFlags & FLAG_4) != 0;
    }
    private void markFlag4(boolean value) {
        primaryFlags |= FLAG_8;
    }
    public final boolean isFlag4() {
        return (primaryFlags & FLAG_8) != 0;
    }
    private void setFlag4(boolean state) {
        if (state){
            secondaryFlags |= FLAG_8;
        } else {
            secondaryFlags &= ~FLAG_8;
        }
        markFlag4(true);
    }
    public final boolean hasFlag4() {
        return (secondaryFlags & FLAG_8) != 0;
    }
    private void markFlag5(boolean value) {
        primaryFlags |= FLAG_16;
    }
    public final boolean isFlag5() {
        return (primaryFlags & FLAG_16) != 0;
    }
    private void setFlag5(boolean state) {
        if (state){
            secondaryFlags |= FLAG_16;
        } else {
            secondaryFlags &= ~FLAG_16;
        }
        markFlag5(true);
    }
    public final boolean hasFlag5() {
        return (secondaryFlags & FLAG_16) != 0;
    }
    private void markFlag6(boolean value) {
        primaryFlags |= FLAG_32;
    }
    public final boolean isFlag6() {
        return (primaryFlags & FLAG_32) != 0;
    }
    private void setFlag6(boolean state) {
        if (state){
            secondaryFlags |= FLAG_32;
        } else {
            secondaryFlags &= ~FLAG_32;
        }
        markFlag6(true);
    }
    public final boolean hasFlag6() {
        return (secondaryFlags & FLAG_32) != 0;
    }
    private void markFlag7(boolean value) {
        primaryFlags |= FLAG_64;
    }
    public final boolean isFlag7() {
        return (primaryFlags & FLAG_64) != 0;
    }
    /**
     * Public like setFlag1, and it is the setter that setItalic goes through.
     */
    public final void setFlag7(boolean state) {
        if (state){
            secondaryFlags |= FLAG_64;
        } else {
            secondaryFlags &= ~FLAG_64;
        }
        markFlag7(true);
    }
    public final boolean hasFlag7() {
        return (secondaryFlags & FLAG_64) != 0;
    }
    private void markFlag8(boolean value) {
        primaryFlags |= FLAG_128;
    }
    public final boolean isFlag8() {
        return (primaryFlags & FLAG_128) != 0;
    }
    private void setFlag8(boolean state) {
        if (state){
            secondaryFlags |= FLAG_128;
        } else {
            secondaryFlags &= ~FLAG_128;
        }
        markFlag8(true);
    }
    public final boolean hasFlag8() {
        return (secondaryFlags & FLAG_128) != 0;
    }
    private void markFlag9(boolean value) {
        primaryFlags |= FLAG_256;
    }
    public final boolean isFlag9() {
        return (primaryFlags & FLAG_256) != 0;
    }
    private void setFlag9(boolean state) {
        if (state){
            secondaryFlags |= FLAG_256;
        } else {
            secondaryFlags &= ~FLAG_256;
        }
        markFlag9(true);
    }
    public final boolean hasFlag9() {
        return (secondaryFlags & FLAG_256) != 0;
    }
    private void markFlag10(boolean value) {
        primaryFlags |= FLAG_512;
    }
    public final boolean isFlag10() {
        return (primaryFlags & FLAG_512) != 0;
    }
    private void setFlag10(boolean state) {
        if (state){
            secondaryFlags |= FLAG_512;
        } else {
            secondaryFlags &= ~FLAG_512;
        }
        markFlag10(true);
    }
    public final boolean hasFlag10() {
        return (secondaryFlags & FLAG_512) != 0;
    }
    private void markFlag11(boolean value) {
        primaryFlags |= FLAG_1024;
    }
    public final boolean isFlag11() {
        return (primaryFlags & FLAG_1024) != 0;
    }
    private void setFlag11(boolean state) {
        if (state){
            secondaryFlags |= FLAG_1024;
        } else {
            secondaryFlags &= ~FLAG_1024;
        }
        markFlag11(true);
    }
    public final boolean hasFlag11() {
        return (secondaryFlags & FLAG_1024) != 0;
    }
    private void markFlag12(boolean value) {
        primaryFlags |= FLAG_2048;
    }
    public final boolean isFlag12() {
        return (primaryFlags & FLAG_2048) != 0;
    }
    private void setFlag12(boolean state) {
        if (state){
            secondaryFlags |= FLAG_2048;
        } else {
            secondaryFlags &= ~FLAG_2048;
        }
        markFlag12(true);
    }
    public final boolean hasFlag12() {
        return (secondaryFlags & FLAG_2048) != 0;
    }
    private void markFlag13(boolean value) {
        primaryFlags |= FLAG_4096;
    }
    public final boolean isFlag13() {
        return (primaryFlags & FLAG_4096) != 0;
    }
    private void setFlag13(boolean state) {
        if (state){
            secondaryFlags |= FLAG_4096;
        } else {
            secondaryFlags &= ~FLAG_4096;
        }
        markFlag13(true);
    }
    public final boolean hasFlag13() {
        return (secondaryFlags & FLAG_4096) != 0;
    }
    private void markFlag14(boolean value) {
        primaryFlags |= FLAG_8192;
    }
    public final boolean isFlag14() {
        return (primaryFlags & FLAG_8192) != 0;
    }
    private void setFlag14(boolean state) {
        if (state){
            secondaryFlags |= FLAG_8192;
        } else {
            secondaryFlags &= ~FLAG_8192;
        }
        markFlag14(true);
    }
    public final boolean hasFlag14() {
        return (secondaryFlags & FLAG_8192) != 0;
    }
    private void markFlag15(boolean value) {
        // FLAG_16384 is bit 14, the highest bit used in either flag short.
        primaryFlags |= FLAG_16384;
    }
    public final boolean isFlag15() {
        return (primaryFlags & FLAG_16384) != 0;
    }
    private void setFlag15(boolean state) {
        if (state){
            secondaryFlags |= FLAG_16384;
        } else {
            secondaryFlags &= ~FLAG_16384;
        }
        markFlag15(true);
    }
    public final boolean hasFlag15() {
        return (secondaryFlags & FLAG_16384) != 0;
    }
    private void markExtraFlag1(boolean value) {
        extraFlags |= EXTRA_FLAG_1;
    }
    public final boolean isExtraFlag1() {
        return (extraFlags & EXTRA_FLAG_1) != 0;
    }
    /**
     * Any colour with alpha 0 is stored as 0, so all fully transparent colours compare equal; new
     * Color(255, 0, 0, 0) gives 0x00FF0000, which becomes 0. A null colour fails in getRGB before
     * the flag is marked.
     */
    public final void setColor(Color color) {
        this.colorRgb = color.getRGB();
        if ((this.colorRgb & 0xFF000000) == 0) {
            this.colorRgb = 0;
        }
        markExtraFlag1(true);
    }
    public final Color getColor() {
        // The alpha is kept, so a stored 0 comes back as transparent black, not opaque black.
        return new Color(this.colorRgb, true);
    }
    public final void setPen(LanguageTags pen) {
        this.pen = pen;
    }
    public final LanguageTags getPen() {
        return pen;
    }
    public final void setBrush(BrushStyle brush) {
        this.brush = brush;
    }
    public final BrushStyle getBrush() {
        return brush;
    }
    private void markExtraFlag2(boolean value) {
        extraFlags |= EXTRA_FLAG_2;
    }
    public final boolean isExtraFlag2() {
        return (extraFlags & EXTRA_FLAG_2) != 0;
    }
    
    /**
     * Stores twice the value, rounded half up and cast to short. 10.5 gives 21.5, which becomes 21
     * and reads back as 10.5, while 10.3 gives 21.1, which also becomes 21 and reads back as 10.5.
     * Negative values are cut toward zero by the cast instead of rounded. The short holds up to
     * 32767 half units.
     */
    public final void setWidth(float width) {
        this.width = (short) (width * 2.0f + 0.5f);
        markExtraFlag2(true);
    }
    
    public final float getWidth() {
        // Whole half units divided by 2, so every result is a multiple of 0.5.
        return this.width / 2.0f;
    }
    private void markExtraFlag3(boolean value) {
        extraFlags |= EXTRA_FLAG_4;
    }
    public final boolean isExtraFlag3() {
        return (extraFlags & EXTRA_FLAG_4) != 0;
    }
    
    /**
     * Uses the same rounding as setWidth but writes the height field and the third extra flag.
     * Being private, it leaves getHeight at 0 unless code in this class sets it.
     */
    private void setHeight(float height) {
        this.height = (short) (height * 2.0f + 0.5f);
        markExtraFlag3(true);
    }
    
    public final float getHeight() {
        return this.height / 2.0f;
    }
    private void setOutline(BaselineType outline) {
        this.outline = outline;
    }
    public final BaselineType getOutline() {
        return outline;
    }
    private void setLabel(UnderlineSpec label) {
        this.label = label;
    }
    public final UnderlineSpec getLabel() {
        return label;
    }
    // Named views of the flags. isFlagN tells that property N is set, hasFlagN gives its value;
    // the ODF style writer names them the other way round: hasBold is "set", isBold the value.
    // Property 1 is bold, 2 bold for complex and Asian text, 7 italic, 10 outline, 11 shadow,
    // 12 small capitals, 14 hidden; extra flag 1 is the colour, 2 the font size, 3 the Asian size.
    public final void setBold(boolean bold) {
        // Goes through setFlag1, so bold becomes set even when the value is false.
        setFlag1(bold);
    }
    public final boolean hasBold() {
        return isFlag1();
    }
    public final boolean isBold() {
        // Returns false both for bold false and for bold never set; hasBold tells the two apart.
        return hasFlag1();
    }
    public final void setItalic(boolean italic) {
        setFlag7(italic);
    }
    public final boolean hasItalic() {
        return isFlag7();
    }
    public final boolean isItalic() {
        return hasFlag7();
    }
    /**
     * Only readers exist for Asian bold, since its setter, setFlag2, is private.
     */
    public final boolean hasBoldAsian() {
        return isFlag2();
    }
    public final boolean isBoldAsian() {
        return hasFlag2();
    }
    public final boolean hasOutline() {
        return isFlag10();
    }
    public final boolean isOutline() {
        return hasFlag10();
    }
    public final boolean hasShadow() {
        return isFlag11();
    }
    public final boolean isShadow() {
        return hasFlag11();
    }
    public final boolean hasSmallCaps() {
        return isFlag12();
    }
    public final boolean isSmallCaps() {
        return hasFlag12();
    }
    /**
     * True once the hidden property has been set to any value, whether or not the text is shown.
     */
    public final boolean hasDisplay() {
        return isFlag14();
    }
    /** Flag 14 is "hidden", so the text is displayed when it is false. */
    public final boolean isDisplayed() {
        return !hasFlag14();
    }
    public final boolean hasColor() {
        return isExtraFlag1();
    }
    /** The font size in points; stored like the width, in half points. */
    public final void setFontSize(float size) {
        setWidth(size);
    }
    public final boolean hasFontSize() {
        return isExtraFlag2();
    }
    public final float getFontSize() {
        // The font size and the width share one field and one flag, so setFontSize and setWidth
        // overwrite each other.
        return getWidth();
    }
    public final boolean hasFontSizeAsian() {
        // Reads the height flag, which only the private setHeight raises.
        return isExtraFlag3();
    }

    @Override
    public final int hashCode() {
        int hash;
        // Mixes in every field that equals compares, with null reference fields counted as 0, so
        // equal styles give equal hashes.
        return hash = (((((((((31 + (outline == null ? 0 : outline.hashCode())) * 31 + colorRgb) * 31 + (extraFlags))
                * 31 + secondaryFlags) * 31 + primaryFlags) * 31 + (pen == null ? 0 : pen.hashCode()))
                * 31 + width) * 31 + height) * 31 + (brush == null ? 0 : brush.hashCode())) * 31
                + (label == null ? 0 : label.hashCode());
    }


    @Override
	public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // The class is final, so this class comparison gives the same result an instanceof test
        // would.
        if (getClass() != o.getClass()) {
            return false;
        }
        TextStyle other = (TextStyle) o;
        // outline is compared by reference, while pen, brush and label use equals.
        if (this.outline != other.outline) {
            return false;
        }
        if (this.colorRgb != other.colorRgb) {
            return false;
        }
        if (this.extraFlags != other.extraFlags) {
            return false;
        }
        if (this.secondaryFlags != other.secondaryFlags) {
            return false;
        }
        // The set-markers are part of equality, so a style with bold set to false is not equal to
        // one where bold was never set.
        if (this.primaryFlags != other.primaryFlags) {
            return false;
        }

        // A null pen equals only a null pen; otherwise pen.equals decides.
        if (pen == null) {
            if (other.pen != null) {
                return false;
            }
        } else if (!pen.equals(other.pen)) {
            return false;
        }
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        if (brush == null) {
            if (other.brush != null) {
                return false;
            }
        } else if (!brush.equals(other.brush)) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        return true;
    }



}
