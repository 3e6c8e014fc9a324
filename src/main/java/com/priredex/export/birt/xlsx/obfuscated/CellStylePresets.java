/*
 * Applies fixed presets to the shape that a ReportEngine context holds, and reads or writes single
 * entries of that shape's property store. applyPreset picks one of thirty bundles, numbered 0 to
 * 29. Each bundle first sets the shape record's type and then writes a fixed list of keys into the
 * store. The other accessors each go through one key of the same store, or through the shape type.
 * Nothing is cached, because every call goes through context.getShape() again. Key 255 is shared:
 * every preset writes it as a whole value, while the bold, italic and underline accessors work on
 * single bits of it.
 */
package com.priredex.export.birt.xlsx.obfuscated;

public class CellStylePresets {

  /**
   * The only route to the shape. It is set once by the constructor and not reassigned in this
   * class, but getShape() is called again on every use, so a change of shape inside the context is
   * picked up at once.
   */
  private ReportEngine context;
  /**
   * Package-private, so instances are made from inside this package. The context is stored as
   * given, with no null check here; a null context only fails on the first accessor or preset
   * call.
   */
  CellStylePresets(ReportEngine context) {
    this.context = context;
  }



  // Sets the shape type and writes the fixed property values of the chosen preset.
  public void applyPreset(int index) {

    // The store is fetched before the switch. An index outside 0 to 29 therefore still calls
    // context.getShape(), even though the default branch writes nothing.
    PropertyStore props = getPropertyStore();

    // The second setProperty argument follows the value kind in every call in this class: 0 with
    // Integer or Long numbers, 2 with Strings, and 4 with byte data (textures, patterns, shade
    // colours and the literal array in case 23). Presets only set keys and remove none. A key
    // written by an earlier preset or caller, and not named by the new case, keeps its old value.
    // For example, applying 14 and then 0 leaves 384, 49542 and 49543 from case 14 in place.
    switch (index) {

      // Case 0 is the base list. Every case writes the shape type plus keys 191, 255, 447, 511,
      // 575, 639, 703 and 767. Across all thirty cases 191 is always 524296, 447 is always 1048592
      // and 639 is always 65536. The other keys in that set vary between a few values.
      case 0:
        // Every shape type set by a preset (136, 138, 144, 152, 154, 156, 158, 159, 161, 163, 170,
        // 172, 175) lies in 136 to 175. So getColorIndex returns the preset's type, not 255,
        // straight after any preset.
        context.getShape().getShapeRecord().setShapeType(136);

        props.setProperty(191, 0, Integer.valueOf(524296));
        // A Long is used because 4294924032 is above Integer.MAX_VALUE (2147483647). The same
        // holds for every Long.valueOf in this switch: the boxed type follows the size of the
        // value, not the key. For example, key 720 gets an Integer in case 18 but a Long in case
        // 19.
        props.setProperty(255, 0, Long.valueOf(4294924032L));
        props.setProperty(447, 0, Integer.valueOf(1048592));
        props.setProperty(511, 0, Integer.valueOf(524296));

        props.setProperty(513, 0, Integer.valueOf(8816262));
        props.setProperty(575, 0, Integer.valueOf(196608));
        props.setProperty(639, 0, Integer.valueOf(65536));
        props.setProperty(703, 0, Integer.valueOf(983041));
        props.setProperty(767, 0, Integer.valueOf(2031638));
        break;

        // Case 1 is case 0 plus key 385 set to 0, with shape type 172 instead of 136.
        case 1:
          context.getShape().getShapeRecord().setShapeType(172);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(385, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;

        // Same keys and values as case 1; only the shape type changes, to 144.
        case 2:
          context.getShape().getShapeRecord().setShapeType(144);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(385, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Case 2's list plus key 327 (5665), under shape type 161. Key 327 is written by cases 3,
        // 4, 13, 20, 22, 23 and 26, each with its own value.
        case 3:
          context.getShape().getShapeRecord().setShapeType(161);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));

          props.setProperty(327, 0, Integer.valueOf(5665));
          props.setProperty(385, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Identical to case 3 apart from shape type 175 and 7200 for key 327.
        case 4:
          context.getShape().getShapeRecord().setShapeType(175);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));

          props.setProperty(327, 0, Integer.valueOf(7200));
          props.setProperty(385, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Case 1's list plus key 4 (5898240), with 4294932224 at key 255 instead of 4294924032.
        // Cases 11, 17, 23 and 29 pair key 4 with a 255 value from this same higher group (case 11
        // uses 4294932240). The other cases write neither.
        case 5:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(4, 0, Integer.valueOf(5898240));

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294932224L));
          props.setProperty(385, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Key 513 is left out here and 516 (52429) is added. Key 575 moves to 196610, and 255
        // takes 4294924048, a value no other case uses.
        case 6:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924048L));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shape type 136 with a filled base. 385 and 513 get their own values, 516 and 517 are
        // added, and 511 drops to 524288. The same 511 value recurs in cases 9, 12, 16 and 23.
        case 7:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(385, 0, Integer.valueOf(10053171));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524288));
          props.setProperty(513, 0, Integer.valueOf(11711154));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(517, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Adds keys 386, 448 and 459 to the base, alongside 385, 513 and 517. Key 459 takes 12700
        // here as in cases 15, 17, 20, 21 and 22, while case 10 gives it 19050.
        case 8:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(385, 0, Integer.valueOf(11711154));
          props.setProperty(386, 0, Integer.valueOf(32768));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(13382451));
          props.setProperty(459, 0, Integer.valueOf(12700));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(16751001));
          props.setProperty(517, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // The only cases writing key 196 are this one (78650) and case 21 (52429). Key 384 is 7
        // with a second value at 387. Key 518 is used instead of 517.
        case 9:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(196, 0, Integer.valueOf(78650));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(387, 0, Integer.valueOf(11184810));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524288));
          props.setProperty(513, 0, Integer.valueOf(5066061));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(518, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shape type 136 with 385, 448, 459 and 513 set. Key 513 gets the small value 153, and 575
        // is 196610 as in the later filled cases.
        case 10:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(385, 0, Integer.valueOf(13395456));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(16764057));
          props.setProperty(459, 0, Integer.valueOf(19050));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(153));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Another key 4 case, with 4294932240 at key 255. Keys 385 and 448 share the value 128.
        case 11:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(4, 0, Integer.valueOf(5898240));
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294932240L));
          props.setProperty(385, 0, Integer.valueOf(128));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(128));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(11711154));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // The only case with 384 set to 5. Keys 397 to 400 all get 32768 here, where case 27 gives
        // all four 65536. Key 395 takes a Long, as in case 26.
        case 12:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(5));
          props.setProperty(385, 0, Integer.valueOf(65535));
          props.setProperty(387, 0, Integer.valueOf(3381759));
          props.setProperty(395, 0, Long.valueOf(4286119936L));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(397, 0, Integer.valueOf(32768));
          props.setProperty(398, 0, Integer.valueOf(32768));
          props.setProperty(399, 0, Integer.valueOf(32768));
          props.setProperty(400, 0, Integer.valueOf(32768));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524288));
          props.setProperty(513, 0, Integer.valueOf(12632256));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shape type 172 as in case 1, but with a much longer list: 327, a two-value fill through
        // 384 (7), 385 and 387, and both 517 and 518 at 38100.
        case 13:
          context.getShape().getShapeRecord().setShapeType(172);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(327, 0, Integer.valueOf(6924));

          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(13369446));
          props.setProperty(387, 0, Integer.valueOf(13369548));
          props.setProperty(396, 0, Integer.valueOf(100));

          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(16751052));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(16751001));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(517, 0, Integer.valueOf(38100));
          props.setProperty(518, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Key 384 is 2 here, and in each shown case with 384 equal to 2 (14, 17, 18, 25) a texture
        // goes to key 49542, with a text label at 49543.
        case 14:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(2));
          props.setProperty(385, 0, Integer.valueOf(3368448));
          // The texture is fetched by index each time the preset runs. Case 25 uses the same index
          // 8 and the same label, so the two presets write equal data to these keys.
          props.setProperty(49542, 4, TextureData.getTexture(8));
          props.setProperty(49543, 2, "Paper bag");
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(32768));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(512, 0, Integer.valueOf(2));
          props.setProperty(513, 0, Integer.valueOf(13885383));
          props.setProperty(516, 0, Integer.valueOf(52429));
          // Keys 517, 518, 528 and 529 take Long values here because each is above
          // Integer.MAX_VALUE. Keys 521 and 524 share 81920.
          props.setProperty(517, 0, Long.valueOf(4294637096L));
          props.setProperty(518, 0, Long.valueOf(4294510096L));
          props.setProperty(521, 0, Integer.valueOf(81920));
          props.setProperty(524, 0, Integer.valueOf(81920));
          props.setProperty(528, 0, Long.valueOf(4294934528L));
          props.setProperty(529, 0, Long.valueOf(4294934528L));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shade colours from FillData index 19 go to key 49559. In each of the three cases that
        // write 49559 (15, 24, 28), key 412 is set to 0 straight after.
        case 15:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(15532180));
          props.setProperty(387, 0, Integer.valueOf(16711680));
          props.setProperty(395, 0, Long.valueOf(4289069056L));
          props.setProperty(49559, 4, FillData.getShadeColors(19));
          props.setProperty(412, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(15395562));
          props.setProperty(459, 0, Integer.valueOf(12700));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(512, 0, Integer.valueOf(2));
          props.setProperty(513, 0, Integer.valueOf(12632256));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(522, 0, Integer.valueOf(46340));
          props.setProperty(524, 0, Integer.valueOf(32768));
          // 4294967288 is also written to key 526 by case 20. Here 528 is a Long but 529 an
          // Integer, since only the first exceeds the int range.
          props.setProperty(526, 0, Long.valueOf(4294967288L));
          props.setProperty(528, 0, Long.valueOf(4294934528L));
          props.setProperty(529, 0, Integer.valueOf(32768));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shape type 156. Key 384 is 7 with 385 and 387 as the two values, and 396 is 100. Keys
        // 517 and 518 are both 38100, as in cases 13 and 17.
        case 16:
          context.getShape().getShapeRecord().setShapeType(156);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(16751001));
          props.setProperty(387, 0, Integer.valueOf(10066176));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524288));
          props.setProperty(513, 0, Integer.valueOf(12632256));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(517, 0, Integer.valueOf(38100));
          props.setProperty(518, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // A key 4 case that also carries a texture: index 18, with its label at 49543. Key 448
        // repeats 385's value, 9876932.
        case 17:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(4, 0, Integer.valueOf(5898240));
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294932224L));
          props.setProperty(384, 0, Integer.valueOf(2));
          props.setProperty(385, 0, Integer.valueOf(9876932));
          props.setProperty(49542, 4, TextureData.getTexture(18));
          props.setProperty(49543, 2, "Sand");
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(9876932));
          props.setProperty(459, 0, Integer.valueOf(12700));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(13355979));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(517, 0, Integer.valueOf(38100));
          props.setProperty(518, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // The first case to write keys in the 645 to 730 range. Each case that does so (18, 19, 24
        // to 29) moves key 703 off the base value 983041. Here 767 is 2031639, which only this
        // case uses.
        case 18:
          context.getShape().getShapeRecord().setShapeType(136);
          props.setProperty(191, 0, Integer.valueOf(524296));

          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(2));
          props.setProperty(385, 0, Integer.valueOf(10079487));
          props.setProperty(49542, 4, TextureData.getTexture(12));
          props.setProperty(49543, 2, "White marble");
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(645, 0, Integer.valueOf(127000));
          props.setProperty(647, 0, Integer.valueOf(13158));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(716, 0, Integer.valueOf(0));
          props.setProperty(719, 0, Integer.valueOf(0));
          props.setProperty(720, 0, Integer.valueOf(11796480));
          props.setProperty(722, 0, Integer.valueOf(4000));
          props.setProperty(723, 0, Long.valueOf(4294917296L));
          props.setProperty(726, 0, Integer.valueOf(52000));
          props.setProperty(727, 0, Integer.valueOf(50000));
          props.setProperty(730, 0, Integer.valueOf(14000));
          props.setProperty(767, 0, Integer.valueOf(2031639));
          break;


        // Keys 715 to 730 here match case 24's value for value. Key 645 is 228600, as in cases 24
        // and 29.
        case 19:
          context.getShape().getShapeRecord().setShapeType(138);
          props.setProperty(191, 0, Integer.valueOf(524296));

          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(13434879));
          props.setProperty(387, 0, Integer.valueOf(10066431));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(645, 0, Integer.valueOf(228600));
          props.setProperty(647, 0, Integer.valueOf(13395456));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(715, 0, Long.valueOf(4293717296L));
          props.setProperty(718, 0, Long.valueOf(4294934528L));
          props.setProperty(720, 0, Long.valueOf(4292018176L));
          props.setProperty(722, 0, Integer.valueOf(10000));
          props.setProperty(723, 0, Integer.valueOf(0));
          props.setProperty(724, 0, Long.valueOf(4294917296L));
          props.setProperty(726, 0, Integer.valueOf(44000));
          props.setProperty(727, 0, Integer.valueOf(0));
          props.setProperty(728, 0, Integer.valueOf(50000));
          props.setProperty(730, 0, Integer.valueOf(24000));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shape type 170. Key 513 takes 875399 and key 516 takes 45875, the only 516 value other
        // than 52429. Keys 524, 526 and 529 repeat case 15's values.
        case 20:
          context.getShape().getShapeRecord().setShapeType(170);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(327, 0, Integer.valueOf(2158));

          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(132178));
          props.setProperty(387, 0, Integer.valueOf(52479));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(11711154));

          props.setProperty(459, 0, Integer.valueOf(12700));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(512, 0, Integer.valueOf(2));
          props.setProperty(513, 0, Integer.valueOf(875399));
          props.setProperty(516, 0, Integer.valueOf(45875));
          props.setProperty(524, 0, Integer.valueOf(32768));
          props.setProperty(526, 0, Long.valueOf(4294967288L));
          props.setProperty(529, 0, Integer.valueOf(32768));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Keys 448 and 513 share 10027008. Key 518 needs a Long (4294878396), while 517 fits an
        // Integer.
        case 21:
          context.getShape().getShapeRecord().setShapeType(158);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(196, 0, Integer.valueOf(52429));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(385, 0, Integer.valueOf(16763955));

          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(448, 0, Integer.valueOf(10027008));
          props.setProperty(459, 0, Integer.valueOf(12700));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(10027008));
          props.setProperty(517, 0, Integer.valueOf(88900));
          props.setProperty(518, 0, Long.valueOf(4294878396L));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // The only case with 384 set to 1. It pairs with a pattern, rather than a texture, at key
        // 49542.
        case 22:
          context.getShape().getShapeRecord().setShapeType(152);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(327, 0, Integer.valueOf(8717));

          props.setProperty(384, 0, Integer.valueOf(1));
          props.setProperty(385, 0, Integer.valueOf(8421504));
          props.setProperty(387, 0, Integer.valueOf(65535));
          // Patterns and textures go to the same key, 49542, with the same type code 4. A later
          // preset with either kind writes that key again, while 49543 gets the matching label.
          props.setProperty(49542, 4, FillData.getPattern(29));
          props.setProperty(49543, 2, "Narrow vertical");
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(459, 0, Integer.valueOf(12700));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(517, 0, Integer.valueOf(38100));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // Shape type 159, with key 4 and a 255 value from the higher group, plus 327 (2809) and a
        // raw byte array at key 49493.
        case 23:
          context.getShape().getShapeRecord().setShapeType(159);
          props.setProperty(4, 0, Integer.valueOf(5898240));

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294932224L));
          props.setProperty(327, 0, Integer.valueOf(2809));

          // The array literal makes a new array object each time this case runs. The store
          // therefore never receives the same array instance from two calls, even though the bytes
          // are always the same.
          props.setProperty(49493, 4, new byte[] { 2, 0, 4, 0, 36, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -128, -1, -1, -1, Byte.MAX_VALUE, 0, 0, 0, 0, 107, 17, 0, 0, 32, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, -64, 33, 0, 0, -96, 50, 0, 0, 0, 0, 0, -128, -1, -1, -1, Byte.MAX_VALUE });
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(65280));
          props.setProperty(387, 0, Integer.valueOf(16763904));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524288));
          props.setProperty(513, 0, Integer.valueOf(8388608));
          props.setProperty(516, 0, Integer.valueOf(52429));
          props.setProperty(517, 0, Long.valueOf(4294903796L));
          props.setProperty(518, 0, Integer.valueOf(76200));
          props.setProperty(575, 0, Integer.valueOf(196610));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(703, 0, Integer.valueOf(983041));
          props.setProperty(767, 0, Integer.valueOf(2031638));
          break;


        // The only case setting key 703 to 983053. Keys 640 and 641 are also written here; case 29
        // sets 640 as well. Key 767 is 2031634, shared with cases 26 and 29.
        case 24:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(49559, 4, FillData.getShadeColors(3));
          props.setProperty(412, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(640, 0, Integer.valueOf(80000));
          props.setProperty(641, 0, Integer.valueOf(43712));
          props.setProperty(645, 0, Integer.valueOf(228600));
          props.setProperty(647, 0, Integer.valueOf(16777215));
          props.setProperty(703, 0, Integer.valueOf(983053));
          props.setProperty(715, 0, Long.valueOf(4293717296L));
          props.setProperty(718, 0, Long.valueOf(4294934528L));
          props.setProperty(720, 0, Long.valueOf(4292018176L));
          props.setProperty(722, 0, Integer.valueOf(10000));
          props.setProperty(723, 0, Integer.valueOf(0));
          props.setProperty(724, 0, Long.valueOf(4294917296L));
          props.setProperty(726, 0, Integer.valueOf(44000));
          props.setProperty(727, 0, Integer.valueOf(0));
          props.setProperty(728, 0, Integer.valueOf(50000));
          props.setProperty(730, 0, Integer.valueOf(24000));
          props.setProperty(767, 0, Integer.valueOf(2031634));
          break;


        // Shape type 154, also used by case 27. Carries the same texture and label as case 14
        // together with a 704 to 730 block, and 767 is 2031635.
        case 25:
          context.getShape().getShapeRecord().setShapeType(154);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(2));
          props.setProperty(385, 0, Integer.valueOf(26112));
          props.setProperty(49542, 4, TextureData.getTexture(8));
          props.setProperty(49543, 2, "Paper bag");
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(647, 0, Integer.valueOf(26112));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(704, 0, Long.valueOf(4293787648L));
          props.setProperty(715, 0, Long.valueOf(4293717296L));
          props.setProperty(718, 0, Long.valueOf(4294934528L));
          props.setProperty(720, 0, Long.valueOf(4292018176L));
          props.setProperty(722, 0, Integer.valueOf(4000));
          props.setProperty(723, 0, Integer.valueOf(0));
          props.setProperty(724, 0, Long.valueOf(4294917296L));
          props.setProperty(726, 0, Integer.valueOf(52000));
          props.setProperty(727, 0, Integer.valueOf(0));
          props.setProperty(728, 0, Integer.valueOf(50000));
          props.setProperty(730, 0, Integer.valueOf(14000));
          props.setProperty(767, 0, Integer.valueOf(2031635));
          break;


        // Keys 715 to 721 are written as zeros. In the shown code these writes put 0 in explicitly
        // rather than leaving earlier values. Key 396 is 50 here, against 100 in the other cases
        // that set it.
        case 26:
          context.getShape().getShapeRecord().setShapeType(163);
          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(327, 0, Integer.valueOf(16518));

          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(387, 0, Integer.valueOf(7368816));
          props.setProperty(395, 0, Long.valueOf(4286119936L));
          props.setProperty(396, 0, Integer.valueOf(50));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(645, 0, Integer.valueOf(381000));
          props.setProperty(647, 0, Integer.valueOf(7771795));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(704, 0, Long.valueOf(4292608000L));
          props.setProperty(705, 0, Integer.valueOf(1966080));
          props.setProperty(715, 0, Integer.valueOf(0));
          props.setProperty(716, 0, Integer.valueOf(0));
          props.setProperty(718, 0, Integer.valueOf(0));
          props.setProperty(719, 0, Integer.valueOf(0));
          props.setProperty(720, 0, Integer.valueOf(0));
          props.setProperty(721, 0, Integer.valueOf(0));
          props.setProperty(722, 0, Integer.valueOf(10000));
          props.setProperty(723, 0, Long.valueOf(4294917296L));
          props.setProperty(724, 0, Long.valueOf(4294917296L));
          props.setProperty(726, 0, Integer.valueOf(44000));
          props.setProperty(727, 0, Integer.valueOf(50000));
          props.setProperty(730, 0, Integer.valueOf(24000));
          props.setProperty(767, 0, Integer.valueOf(2031634));
          break;


        // Like case 26 it zeroes 715 to 721, but 704 and 705 share 1179648 and keys 397 to 400 are
        // each 65536.
        case 27:
          context.getShape().getShapeRecord().setShapeType(154);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(124927));
          props.setProperty(387, 0, Integer.valueOf(147198));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(397, 0, Integer.valueOf(65536));
          props.setProperty(398, 0, Integer.valueOf(65536));
          props.setProperty(399, 0, Integer.valueOf(65536));
          props.setProperty(400, 0, Integer.valueOf(65536));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(647, 0, Integer.valueOf(26367));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(704, 0, Integer.valueOf(1179648));
          props.setProperty(705, 0, Integer.valueOf(1179648));
          props.setProperty(715, 0, Integer.valueOf(0));
          props.setProperty(716, 0, Integer.valueOf(0));
          props.setProperty(718, 0, Integer.valueOf(0));
          props.setProperty(719, 0, Integer.valueOf(0));
          props.setProperty(720, 0, Integer.valueOf(0));
          props.setProperty(721, 0, Integer.valueOf(0));
          props.setProperty(722, 0, Integer.valueOf(4000));
          props.setProperty(724, 0, Integer.valueOf(50000));
          props.setProperty(726, 0, Integer.valueOf(52000));
          props.setProperty(730, 0, Integer.valueOf(14000));
          props.setProperty(767, 0, Integer.valueOf(2031635));
          break;


        // Combines shade colours from index 11 (with 412 set to 0) and a 704 to 730 block, under
        // shape type 136.
        case 28:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294924032L));
          props.setProperty(384, 0, Integer.valueOf(7));
          props.setProperty(385, 0, Integer.valueOf(16116700));
          props.setProperty(387, 0, Integer.valueOf(1844821));
          props.setProperty(396, 0, Integer.valueOf(100));
          props.setProperty(49559, 4, FillData.getShadeColors(11));
          props.setProperty(412, 0, Integer.valueOf(0));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(647, 0, Integer.valueOf(12632256));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(704, 0, Long.valueOf(4294574080L));
          props.setProperty(716, 0, Integer.valueOf(1250000));
          props.setProperty(719, 0, Integer.valueOf(32768));
          props.setProperty(720, 0, Integer.valueOf(8847360));
          props.setProperty(722, 0, Integer.valueOf(4000));
          props.setProperty(723, 0, Integer.valueOf(0));
          props.setProperty(724, 0, Integer.valueOf(50000));
          props.setProperty(726, 0, Integer.valueOf(52000));
          props.setProperty(727, 0, Integer.valueOf(0));
          props.setProperty(728, 0, Long.valueOf(4294917296L));
          props.setProperty(730, 0, Integer.valueOf(14000));
          props.setProperty(767, 0, Integer.valueOf(2031635));
          break;


        // The last key 4 case. Key 385 is 204. It zeroes 715 to 721 as cases 26 and 27 do, and 767
        // is 2031634.
        case 29:
          context.getShape().getShapeRecord().setShapeType(136);

          props.setProperty(4, 0, Integer.valueOf(5898240));

          props.setProperty(191, 0, Integer.valueOf(524296));
          props.setProperty(255, 0, Long.valueOf(4294932224L));

          props.setProperty(385, 0, Integer.valueOf(204));
          props.setProperty(447, 0, Integer.valueOf(1048592));
          props.setProperty(511, 0, Integer.valueOf(524296));
          props.setProperty(513, 0, Integer.valueOf(8816262));
          props.setProperty(575, 0, Integer.valueOf(196608));
          props.setProperty(639, 0, Integer.valueOf(65536));
          props.setProperty(640, 0, Integer.valueOf(80000));
          props.setProperty(645, 0, Integer.valueOf(228600));
          props.setProperty(647, 0, Integer.valueOf(6724095));
          props.setProperty(703, 0, Integer.valueOf(983049));
          props.setProperty(704, 0, Long.valueOf(4293984256L));
          props.setProperty(705, 0, Integer.valueOf(1048576));
          props.setProperty(715, 0, Integer.valueOf(0));
          props.setProperty(716, 0, Integer.valueOf(0));
          props.setProperty(718, 0, Integer.valueOf(0));
          props.setProperty(719, 0, Integer.valueOf(0));
          props.setProperty(720, 0, Integer.valueOf(0));
          props.setProperty(721, 0, Integer.valueOf(0));
          props.setProperty(722, 0, Integer.valueOf(10000));
          props.setProperty(723, 0, Integer.valueOf(0));
          props.setProperty(724, 0, Integer.valueOf(50000));
          props.setProperty(726, 0, Integer.valueOf(44000));
          props.setProperty(727, 0, Integer.valueOf(0));
          props.setProperty(728, 0, Long.valueOf(4294917296L));
          props.setProperty(730, 0, Integer.valueOf(24000));
          props.setProperty(767, 0, Integer.valueOf(2031634));
          break;

        // Any index below 0 or above 29 changes neither the shape type nor any key.
        default: break;
    }

  }


  /**
   * Package-private and fetched again on every call, so each accessor below reaches the store of
   * the shape that the context holds at that moment.
   */
  PropertyStore getPropertyStore() {
    return context.getShape().getProperties();
  }



  /**
   * Stored as a String under key 49344 with type code 2, the same code the presets use for their
   * string labels.
   */
  public String getFontName() { return getPropertyStore().getString(49344); }
  public void setFontName(String value) { getPropertyStore().setProperty(49344, 2, value); }

  /**
   * Key 49349, also written with type code 2.
   */
  public String getNumberFormat() { return getPropertyStore().getString(49349); }
  public void setNumberFormat(String value) { getPropertyStore().setProperty(49349, 2, value); }

  /**
   * Bit 5 of key 255. Every preset writes key 255 as a whole, so a preset applied after setBold
   * writes this key again, with whatever this bit is in the preset's value.
   */
  public boolean isBold() { return getPropertyStore().getFlag(255, 5, false); }
  public void setBold(boolean value) { getPropertyStore().setFlag(255, 5, value); }

  /**
   * Bit 4 of the same key 255, with the same ordering against applyPreset as bold.
   */
  public boolean isItalic() { return getPropertyStore().getFlag(255, 4, false); }
  public void setItalic(boolean value) { getPropertyStore().setFlag(255, 4, value); }

  /**
   * Bit 13 of key 255. All three flag accessors share that key, so each setter must touch only its
   * own bit for the others to survive.
   */
  public boolean isUnderline() { return getPropertyStore().getFlag(255, 13, false); }
  public void setUnderline(boolean value) { getPropertyStore().setFlag(255, 13, value); }

  /**
   * The float read from key 195, with 36.0F passed as the second argument, is cast to int. The
   * cast truncates toward zero, so 12.7 gives 12 and -3.9 gives -3.
   */
  public int getRotation() { return (int)getPropertyStore().getFloat(195, 36.0F); }
  /**
   * The int is widened to float before storing. Values above 16777216 in size may round, for
   * example 16777217 is stored as 16777216.
   */
  public void setRotation(int value) { getPropertyStore().setFloat(195, (float) value); }




  /**
   * Maps the int at key 195's neighbour, key 194, onto 0 to 6. Values 0 to 5 come back unchanged
   * and every other value becomes 6. For example, a stored 9 or -1 reads as 6.
   */
  int getHorizontalAlignment() {

    // The 1 passed to getInt goes with key 194 as its second argument.
    switch (getPropertyStore().getInt(194, 1)) {

      case 0: return 0;
      case 1: return 1;
      case 2: return 2;
      case 3: return 3;
      case 4: return 4;
      case 5: return 5;

      // Collapses every out-of-range value, negatives included, into the single result 6.
      default: return 6;
    }
  }


  /**
   * Returns the shape record's type when it lies between 136 and 175 inclusive, and 255 for any
   * other type. For example, type 150 gives 150, while type 1 or 200 gives 255.
   */
  public int getColorIndex() {

      switch (context.getShape().getShapeRecord().getShapeType()) {
        case 136: return 136;
        case 137: return 137;
        case 138: return 138;
        case 139: return 139;
        case 140: return 140;
        case 141: return 141;
        case 142: return 142;
        case 143: return 143;
        case 144: return 144;
        case 145: return 145;
        case 146: return 146;
        case 147: return 147;
        case 148: return 148;
        case 149: return 149;
        case 150: return 150;
        case 151: return 151;
        case 152: return 152;
        case 153: return 153;
        case 154: return 154;
        case 155: return 155;
        case 156: return 156;
        case 157: return 157;
        case 158: return 158;
        case 159: return 159;
        case 160: return 160;
        case 161: return 161;
        case 162: return 162;
        case 163: return 163;
        case 164: return 164;
        case 165: return 165;
        case 166: return 166;
        case 167: return 167;
        case 168: return 168;
        case 169: return 169;
        case 170: return 170;
        case 171: return 171;
        case 172: return 172;
        case 173: return 173;
        case 174: return 174;
        case 175: return 175;
      }

      // 255 is the shared result for every type outside 136 to 175; setColorIndex treats it as
      // "leave unchanged".
      return 255;
    }


    /**
     * Writes the shape type unless value is 255, so passing back what getColorIndex returned for
     * an out-of-range type leaves that type as it was.
     */
    public void setColorIndex(int value) {

      // The cast to short keeps the low 16 bits. Values above 32767 wrap, so 40000 is stored as
      // -25536. Any value except 255 is written, including ones outside 136 to 175.
      if (value != 255) context.getShape().getShapeRecord().setShapeType((short)value);
    }

}
