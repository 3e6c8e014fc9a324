/*
 * Builds a tree of FormulaNode objects from a cell's binary formula token stream by evaluating it
 * in postfix order over an operand stack. parseTokens walks the bytes. Operand tokens become leaf
 * nodes that are pushed onto the stack, and operator tokens pop their operands and become their
 * parent. Function tokens go to parseFunctionCode or parseExtendedFunction, which look up a name
 * and argument count and let buildFunctionReversed or buildFunction pop the arguments and push the
 * call node. Tokens whose second byte picks a sub-kind go to parseSpecialToken, which parses a
 * CHOOSE jump table by calling parseTokens again on each branch. Array constants are decoded by
 * readArrayConstant from a data area after the tokens, using a cursor passed in a one-element int
 * array.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

class FormulaParser2 {
   /**
    * Workbook given to the constructor of every FormulaNode this parser creates; it is set once
    * and not reassigned.
    */
   private Workbook context;

   FormulaParser2(Workbook context) {
      this.context = context;
   }

   /**
    * Runs in one of three modes. With null tokens it reads the cell's own formula bytes. With
    * offset -1 it parses the given array in the same length-prefixed layout. With any other offset
    * it parses a raw slice from that offset to the array's end. The result is the root node, or
    * null when an unlisted token appears, a unary operator finds an empty stack, a referenced cell
    * has no formula record, or parseSpecialToken ends the stream with nothing built.
    */
   FormulaNode parseTokens(Cell cell, byte[] tokens, int offset) {
      FormulaNode node = null;
      int end;
      int arrayOffset;
      // In the length-prefixed layout a 4-byte length comes first, the token bytes start at index
      // 4, and array-constant data starts 4 bytes after the tokens end. For example, a length of
      // 10 gives tokens at 4..13, end 14 and arrayOffset 18.
      if (tokens == null) {
         tokens = cell.getFormulaTokens();
         int length = ByteUtil.readInt(tokens, 0);
         offset = 4;
         end = offset + length;
         arrayOffset = end + 4;
      } else if (offset == -1) {
         int length = ByteUtil.readInt(tokens, 0);
         offset = 4;
         end = offset + length;
         arrayOffset = end + 4;
      } else {
         // Raw slices, such as CHOOSE branches, have no prefix and no trailing data area, so the
         // token end and the array cursor both sit at the array length.
         end = tokens.length;
         arrayOffset = tokens.length;
      }

      // Operand stack of FormulaNode entries. The top is the last element, and every builder below
      // pops from and pushes to the end.
      ArrayList stack = new ArrayList();

      // The loop leaves through explicit returns or through the final return node. A break inside
      // the switch also reaches that final return. When the array extends past end, the
      // tokens.length tests in the cases stay false at the last token, so the node is pushed and
      // the loop then stops on the offset < end test, returning that same node.
      while(true) {
         if (offset < end) {
            // The first byte of each token picks its handling. Any byte value without its own
            // case, 2 included, makes the whole parse return null.
            switch(tokens[offset]) {
            case 1:
               // reference to a shared formula: parse the tokens stored at the referenced cell
               int row = ByteUtil.readInt(tokens, offset + 1);
               // The row is a 4-byte int right after the token byte, and the column is read by
               // ColumnReader from the bytes after it.
               int column = ColumnReader.read(tokens, offset + 5);
               Cell target;
               // A reference back to the cell being parsed uses that cell directly instead of
               // looking it up in the sheet.
               if (cell.getRow() == row && cell.getColumn() == column) {
                  target = cell;
               } else {
                  target = cell.getSheet().getCell(row, column, false);
               }

               // Recursing with -1 parses the referenced formula record with the length-prefixed
               // layout, while still passing the original cell. A target without a record makes
               // the whole parse return null.
               if (target.getFormulaRecord() != null) {
                  return this.parseTokens(cell, target.getFormulaRecord().getTokens(), -1);
               }

               return null;
            case 2:
            default:
               return null;
            case 3:
               // Binary operator nodes keep only their one-byte token code as data, and
               // buildBinaryOperator pops their two operands.
               node = new FormulaNode(this.context);
               node.setName("+");
               node.setData(new byte[1]);
               node.getData()[0] = 3;
               this.buildBinaryOperator(node, stack);
               // Operator tokens are a single byte, so the cursor moves by one.
               ++offset;
               // If the stack is empty after popping and this byte was the last in the array,
               // break ends the loop and this operator is returned as the root. In every other
               // case it is pushed as an operand for later tokens.
               if (stack.size() == 0) {
                  if (offset < tokens.length) {
                     ListUtil.add(stack, node);
                     continue;
                  }
                  break;
               }

               ListUtil.add(stack, node);
               continue;
            case 4:
               node = new FormulaNode(this.context);
               node.setName("-");
               node.setData(new byte[1]);
               node.getData()[0] = 4;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (stack.size() == 0) {
                  if (offset < tokens.length) {
                     ListUtil.add(stack, node);
                     continue;
                  }
                  break;
               }

               ListUtil.add(stack, node);
               continue;
            case 5:
               node = new FormulaNode(this.context);
               node.setName("*");
               node.setData(new byte[1]);
               node.getData()[0] = 5;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (stack.size() == 0) {
                  if (offset < tokens.length) {
                     ListUtil.add(stack, node);
                     continue;
                  }
                  break;
               }

               ListUtil.add(stack, node);
               continue;
            case 6:
               node = new FormulaNode(this.context);
               node.setName("/");
               node.setData(new byte[1]);
               node.getData()[0] = 6;
               this.buildBinaryOperator(node, stack);
               ++offset;
               // Unlike +, - and *, the remaining binary operators skip the empty-stack test: the
               // node is pushed unless its byte was the last in the array, and in that case it is
               // returned.
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 7:
               node = new FormulaNode(this.context);
               node.setName("^");
               node.setData(new byte[1]);
               node.getData()[0] = 7;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 8:
               node = new FormulaNode(this.context);
               node.setName("&");
               node.setData(new byte[1]);
               node.getData()[0] = 8;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 9:
               node = new FormulaNode(this.context);
               node.setName("<");
               node.setData(new byte[1]);
               node.getData()[0] = 9;
               // The type set here matches the one buildBinaryOperator assigns to every binary
               // operator node.
               node.setType(2);
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 10:
               node = new FormulaNode(this.context);
               node.setName("<=");
               node.setData(new byte[1]);
               node.getData()[0] = 10;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 11:
               node = new FormulaNode(this.context);
               node.setName("=");
               node.setData(new byte[1]);
               node.getData()[0] = 11;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 12:
               node = new FormulaNode(this.context);
               node.setName(">=");
               node.setData(new byte[1]);
               node.getData()[0] = 12;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 13:
               node = new FormulaNode(this.context);
               node.setName(">");
               node.setData(new byte[1]);
               node.getData()[0] = 13;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 14:
               node = new FormulaNode(this.context);
               node.setName("<>");
               node.setData(new byte[1]);
               node.getData()[0] = 14;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 15:
               node = new FormulaNode(this.context);
               node.setName(" ");
               node.setData(new byte[1]);
               node.getData()[0] = 15;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 16:
               node = new FormulaNode(this.context);
               node.setName(",");
               node.setData(new byte[1]);
               node.getData()[0] = 16;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 17:
               node = new FormulaNode(this.context);
               node.setName(":");
               node.setData(new byte[1]);
               node.getData()[0] = 17;
               this.buildBinaryOperator(node, stack);
               ++offset;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 18:
               // Token 18 takes one byte and builds no node, so the stack is unchanged.
               ++offset;
               if (offset < tokens.length) {
                  continue;
               }
               break;
            case 19:
               // Tokens 19 to 21 are unary and need one operand on the stack; with none, the parse
               // returns null.
               if (stack.size() < 1) {
                  return null;
               }

               // unary operators wrap the operand on top of the stack
               node = new FormulaNode(this.context);
               node.setName("-");
               node.setData(new byte[1]);
               node.getData()[0] = 19;
               node.setType(2);
               FormulaNode operand = (FormulaNode)stack.get(stack.size() - 1);
               operand.setParent(node);
               node.setChildren(new ArrayList());
               ListUtil.add(node.getChildren(), operand);
               // The wrapper replaces the top entry in place, so the stack size is unchanged. For
               // example, [A, B] becomes [A, -(B)].
               stack.set(stack.size() - 1, node);
               ++offset;
               if (offset < tokens.length) {
                  continue;
               }
               break;
            case 20:
               if (stack.size() < 1) {
                  return null;
               }

               node = new FormulaNode(this.context);
               // The same wrapping as unary minus, with the node named "%".
               node.setName("%");
               node.setData(new byte[1]);
               node.getData()[0] = 20;
               node.setType(2);
               operand = (FormulaNode)stack.get(stack.size() - 1);
               operand.setParent(node);
               node.setChildren(new ArrayList());
               ListUtil.add(node.getChildren(), operand);
               stack.set(stack.size() - 1, node);
               ++offset;
               if (offset < tokens.length) {
                  continue;
               }
               break;
            case 21:
               if (stack.size() < 1) {
                  return null;
               }

               node = new FormulaNode(this.context);
               // Keeps the grouping as an explicit "()" node around the top operand, so the tree
               // records where it was enclosed.
               node.setName("()");
               node.setData(new byte[1]);
               node.getData()[0] = 21;
               node.setType(2);
               operand = (FormulaNode)stack.get(stack.size() - 1);
               operand.setParent(node);
               node.setChildren(new ArrayList());
               ListUtil.add(node.getChildren(), operand);
               stack.set(stack.size() - 1, node);
               ++offset;
               if (offset < tokens.length) {
                  continue;
               }
               break;
            case 22:
               // Token 22 becomes a type 1 leaf whose data is just the token byte. If it is the
               // last byte, it is returned as the whole formula.
               node = new FormulaNode(this.context);
               node.setData(new byte[1]);
               node.getData()[0] = 22;
               node.setType(1);
               ++offset;
               if (offset >= tokens.length) {
                  return node;
               }

               ListUtil.add(stack, node);
               continue;
            case 23:
               // string constant: header plus two bytes per character
               node = new FormulaNode(this.context);
               // The character count is an unsigned 16-bit value after the token byte, and the
               // token is that many 2-byte characters plus 3 header bytes. A count of 5 gives 5 *
               // 2 + 3 = 13 bytes copied, with the header included, and the cursor moves by 13.
               int stringLength = (ByteUtil.readShort(tokens, offset + 1) & '\uffff') * 2 + 3;
               node.setData(new byte[stringLength]);
               System.arraycopy(tokens, offset, node.getData(), 0, stringLength);
               offset += stringLength;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 24:
               // Token 24 followed by 25 is a 14-byte token, and followed by 29 it is a 6-byte
               // token. Any other second byte consumes only the first byte. The bound is checked
               // before the cursor advances, so the node is pushed whenever the token starts
               // inside the array.
               if (tokens[offset + 1] == 25) {
                  node = new FormulaNode(this.context);
                  node.setData(new byte[14]);
                  System.arraycopy(tokens, offset, node.getData(), 0, 14);
                  if (offset < tokens.length) {
                     ListUtil.add(stack, node);
                     offset += 14;
                     continue;
                  }
                  break;
               }

               if (tokens[offset + 1] == 29) {
                  node = new FormulaNode(this.context);
                  node.setData(new byte[6]);
                  System.arraycopy(tokens, offset, node.getData(), 0, 6);
                  if (offset < tokens.length) {
                     ListUtil.add(stack, node);
                     offset += 6;
                     continue;
                  }
                  break;
               }

               ++offset;
               continue;
            case 25:
               // Sub-kinds 0 to 2, read unsigned, are skipped as 4-byte tokens without calling
               // parseSpecialToken.
               if ((tokens[offset + 1] & 255) <= 2) {
                  offset += 4;
                  continue;
               }

               // The one-element array lets parseSpecialToken move the cursor by however many
               // bytes it consumed, which varies for CHOOSE.
               int[] position = new int[]{offset};
               node = this.parseSpecialToken(tokens, position, stack, cell);
               offset = position[0];
               if (node != null) {
                  if (offset >= tokens.length) {
                     // A node named " " (sub-kind 64) is a marker, not an operand. It is never
                     // pushed, and at the end of the stream the current stack top is returned in
                     // its place.
                     if (" ".equals(node.getName())) {
                        return (FormulaNode)stack.get(stack.size() - 1);
                     }

                     return node;
                  }

                  if (!" ".equals(node.getName())) {
                     ListUtil.add(stack, node);
                     continue;
                  }
               } else if (offset >= tokens.length) {
                  return node;
               }
               continue;
            case 28:
            case 29:
               // Tokens 28 and 29 become 2-byte leaf nodes holding the raw token bytes.
               node = new FormulaNode(this.context);
               node.setData(new byte[2]);
               System.arraycopy(tokens, offset, node.getData(), 0, 2);
               offset += 2;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 30:
               // Token 30 becomes a 3-byte leaf node.
               node = new FormulaNode(this.context);
               node.setData(new byte[3]);
               System.arraycopy(tokens, offset, node.getData(), 0, 3);
               offset += 3;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 31:
               // Token 31 becomes a 9-byte leaf node.
               node = new FormulaNode(this.context);
               node.setData(new byte[9]);
               System.arraycopy(tokens, offset, node.getData(), 0, 9);
               offset += 9;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 32:
            case 64:
            case 96:
               // array constant: its values are stored after the token stream
               node = new FormulaNode(this.context);
               // Whichever of the three token bytes was read, the node's data is set to 96. The
               // values come from the data area at arrayOffset, not from the token bytes.
               node.setName("{}");
               node.setData(new byte[1]);
               node.getData()[0] = 96;
               // The cursor returned by readArrayConstant is kept, so a second array constant in
               // the same formula reads the next block of the data area.
               int[] arrayPosition = new int[]{arrayOffset};
               this.readArrayConstant(node, tokens, offset, arrayPosition);
               arrayOffset = arrayPosition[0];
               // The token itself spans 15 bytes in the stream, whatever the size of its values
               // block.
               offset += 15;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 33:
            case 65:
            case 97:
               stack.size();
               // parseFunctionCode pops the arguments and pushes the call node itself, so this
               // case does not push again. It returns a node or throws, so the node is never null
               // here.
               node = this.parseFunctionCode(tokens, offset, stack, cell);
               // The node's data is the 3-byte token with its first byte set to 33, whichever of
               // the three variants was read; bytes 1 and 2 hold the function code.
               node.setData(new byte[3]);
               System.arraycopy(tokens, offset, node.getData(), 0, 3);
               node.getData()[0] = 33;
               offset += 3;
               if (offset >= tokens.length) {
                  return node;
               }
               continue;
            case 34:
            case 66:
            case 98:
               stack.size();
               // parseExtendedFunction also pushes its own node. The 4-byte token is token byte,
               // argument count and a 16-bit function code, and its first byte is stored as 34.
               node = this.parseExtendedFunction(tokens, offset, stack, cell);
               node.setData(new byte[4]);
               System.arraycopy(tokens, offset, node.getData(), 0, 4);
               node.getData()[0] = 34;
               offset += 4;
               if (offset >= tokens.length) {
                  return node;
               }
               continue;
            case 35:
            case 67:
            case 99:
               // Tokens 35, 67 and 99 become 5-byte leaves that keep their original first byte.
               // parseExtendedFunction checks that byte for 35 or 67 when the leaf names a
               // user-defined function.
               node = new FormulaNode(this.context);
               node.setData(new byte[5]);
               System.arraycopy(tokens, offset, node.getData(), 0, 5);
               offset += 5;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 36:
            case 44:
            case 68:
            case 76:
            case 100:
            case 108:
               // These six token bytes become 7-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[7]);
               System.arraycopy(tokens, offset, node.getData(), 0, 7);
               offset += 7;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 37:
            case 45:
            case 69:
            case 77:
            case 101:
            case 109:
               // These six token bytes become 13-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[13]);
               System.arraycopy(tokens, offset, node.getData(), 0, 13);
               offset += 13;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 38:
            case 70:
            case 102:
               // Tokens 38, 70 and 102 consume 7 bytes and build no node.
               offset += 7;
               continue;
            case 39:
            case 71:
            case 103:
               // Tokens 39, 71 and 103 consume 7 bytes and build no node.
               offset += 7;
               continue;
            case 40:
            case 72:
            case 104:
               // Tokens 40, 72 and 104 consume 7 bytes and build no node.
               offset += 7;
               continue;
            case 41:
            case 73:
            case 105:
               // Tokens 41, 73 and 105 consume 3 bytes and build no node.
               offset += 3;
               continue;
            case 42:
            case 74:
            case 106:
               // These 7-byte leaves are pushed even as the last token. The loop then ends on the
               // offset < end test and returns this node.
               node = new FormulaNode(this.context);
               node.setData(new byte[7]);
               System.arraycopy(tokens, offset, node.getData(), 0, 7);
               offset += 7;
               ListUtil.add(stack, node);
               continue;
            case 43:
            case 75:
            case 107:
               // These 13-byte leaves are pushed even as the last token, like the 7-byte leaves
               // above.
               node = new FormulaNode(this.context);
               node.setData(new byte[13]);
               System.arraycopy(tokens, offset, node.getData(), 0, 13);
               offset += 13;
               ListUtil.add(stack, node);
               continue;
            case 57:
            case 89:
            case 121:
               // Tokens 57, 89 and 121 become 7-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[7]);
               System.arraycopy(tokens, offset, node.getData(), 0, 7);
               offset += 7;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 58:
            case 90:
            case 122:
               // Tokens 58, 90 and 122 become 9-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[9]);
               System.arraycopy(tokens, offset, node.getData(), 0, 9);
               offset += 9;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 59:
            case 91:
            case 123:
               // Tokens 59, 91 and 123 become 15-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[15]);
               System.arraycopy(tokens, offset, node.getData(), 0, 15);
               offset += 15;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 60:
            case 92:
            case 124:
               // Tokens 60, 92 and 124 become 9-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[9]);
               System.arraycopy(tokens, offset, node.getData(), 0, 9);
               offset += 9;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
               break;
            case 61:
            case 93:
            case 125:
               // Tokens 61, 93 and 125 become 15-byte leaf nodes.
               node = new FormulaNode(this.context);
               node.setData(new byte[15]);
               System.arraycopy(tokens, offset, node.getData(), 0, 15);
               offset += 15;
               if (offset < tokens.length) {
                  ListUtil.add(stack, node);
                  continue;
               }
            }
         }

         // Returns the most recently built node rather than the stack top. When the stream ends
         // with an operator or function, that node is the one that took up the earlier operands.
         return node;
      }
   }

   /**
    * The sub-kind is the byte after the token byte. position[0] is advanced past whatever is
    * consumed, and null means no node was produced. For CHOOSE and SUM the stack top is popped and
    * becomes the new node's first child, so the caller pushes the result in its place.
    */
   private FormulaNode parseSpecialToken(byte[] tokens, int[] position, ArrayList stack, Cell cell) {
      FormulaNode node = new FormulaNode(this.context);
      switch(tokens[position[0] + 1]) {
      case 1:
         position[0] += 4;
         return null;
      case 2:
         // The cursor moves only when the stack has entries; with an empty stack, null is returned
         // with position unchanged.
         if (stack != null && stack.size() != 0) {
            position[0] += 4;
            return null;
         }

         return null;
      case 4:
         // CHOOSE: a jump table of offsets to each argument's tokens follows
         FormulaNode operand = (FormulaNode)stack.get(stack.size() - 1);
         operand.setParent(node);
         ArrayList children = new ArrayList();
         ListUtil.add(children, operand);
         node.setChildren(children);
         stack.remove(stack.size() - 1);
         node.setType(3);
         node.setName("CHOOSE");
         // The number of choices is an unsigned 16-bit value 2 bytes into the token.
         int count = ByteUtil.readShort(tokens, position[0] + 2) & '\uffff';
         // The table holds count + 1 offsets, the last one past the final choice. Each choice ends
         // 4 bytes before the next offset, which leaves room for the jump token after it.
         int[] offsets = new int[count + 1];

         for(int index = 0; index <= count; ++index) {
            // The offsets start 4 bytes into the token, 2 bytes each, and each is relative to that
            // same point.
            offsets[index] = ByteUtil.readShort(tokens, position[0] + 4 + 2 * index) & '\uffff';
         }

         for(int index = 0; index < count; ++index) {
            int start = offsets[index];
            // With the table [8, 20] and a count of 1, the single choice starts 8 bytes past the
            // table base and is 20 - 8 - 4 = 8 bytes long.
            int length = offsets[index + 1] - start - 4;
            byte[] subTokens = new byte[length];
            System.arraycopy(tokens, position[0] + 4 + start, subTokens, 0, length);
            // Offset 0 puts parseTokens in raw-slice mode, with no length prefix and no array
            // area. Each branch root becomes a child after the index, in table order.
            FormulaNode child = this.parseTokens(cell, subTokens, 0);
            ListUtil.add(node.getChildren(), child);
            child.setParent(node);
         }

         // The last table entry is read again to find how far to skip. An entry of 20 moves the
         // cursor by 20 + 8 = 28 bytes.
         int jumpLength = ByteUtil.readShort(tokens, position[0] + 4 + 2 * count) & '\uffff';
         position[0] += jumpLength + 8;
         return node;
      case 8:
         // Sub-kind 8 consumes 4 bytes and builds no node.
         position[0] += 4;
         return null;
      case 16:
         if (stack != null && stack.size() != 0) {
            // Sub-kind 16 wraps the single top operand in a one-argument SUM node. With an empty
            // stack it returns null without moving the cursor.
            FormulaNode sumOperand = (FormulaNode)stack.get(stack.size() - 1);
            sumOperand.setParent(node);
            ArrayList sumChildren = new ArrayList();
            ListUtil.add(sumChildren, sumOperand);
            node.setChildren(sumChildren);
            stack.remove(stack.size() - 1);
            node.setType(3);
            node.setName("SUM");
            position[0] += 4;
            return node;
         }

         return null;
      case 64:
         // The marker node is not pushed; the caller checks for this name.
         node.setName(" ");
         position[0] += 4;
         return node;
      default:
         // Any other sub-kind consumes 4 bytes and builds no node.
         position[0] += 4;
         return null;
      }
   }

   // builds a function node from the top count-1 stack entries; the entry below them is dropped too
   private FormulaNode buildFunction(String name, int count, ArrayList stack, Cell cell) {
      FormulaNode node = new FormulaNode(this.context);
      node.setType(3);
      node.setName(name);
      ArrayList children = new ArrayList();

      // With count 3 and the stack [X, N, A, B], the children are [A, B]. Three entries are
      // removed, N included, leaving [X], and the call node is then pushed, giving [X, F].
      for(int index = count - 1; index > 0; --index) {
         FormulaNode child = (FormulaNode)stack.get(stack.size() - index);
         child.setParent(node);
         ListUtil.add(children, child);
      }

      node.setChildren(children);

      // Removes count entries even though only count - 1 became children, so the entry just below
      // the arguments is consumed too.
      for(int removed = 0; removed < count; ++removed) {
         stack.remove(stack.size() - 1);
      }

      ListUtil.add(stack, node);
      return node;
   }

   /**
    * Pops the top count entries and makes them children in stack order, deepest first, then pushes
    * the new node and returns it. With count 2 and the stack [P, Q, R], the children are [Q, R]
    * and the stack becomes [P, F]. A count of 0 pushes a node with no children. If the stack has
    * fewer than count entries, ArrayList.get throws IndexOutOfBoundsException.
    */
   private FormulaNode buildFunctionReversed(String name, int count, ArrayList stack, Cell cell) {
      FormulaNode node = new FormulaNode(this.context);
      node.setType(3);
      node.setName(name);
      ArrayList children = new ArrayList();

      for(int index = count; index > 0; --index) {
         FormulaNode child = (FormulaNode)stack.get(stack.size() - index);
         child.setParent(node);
         ListUtil.add(children, child);
      }

      node.setChildren(children);

      for(int removed = 0; removed < count; ++removed) {
         stack.remove(stack.size() - 1);
      }

      ListUtil.add(stack, node);
      return node;
   }

   /**
    * Handles fixed-arity calls. The function code follows the token byte, the switch supplies the
    * name and argument count, and unlisted codes fall back to FunctionInfo. Every branch returns a
    * pushed node or throws FormulaException, so null is never returned.
    */
   private FormulaNode parseFunctionCode(byte[] tokens, int offset, ArrayList stack, Cell cell) {
      new FormulaNode(this.context);
      int code = ByteUtil.readShort(tokens, offset + 1);
      switch(code) {
      case 2:
         return this.buildFunctionReversed("ISNA", 1, stack, cell);
      case 3:
         return this.buildFunctionReversed("ISERROR", 1, stack, cell);
      case 10:
         return this.buildFunctionReversed("NA", 0, stack, cell);
      case 15:
         return this.buildFunctionReversed("SIN", 1, stack, cell);
      case 16:
         return this.buildFunctionReversed("COS", 1, stack, cell);
      case 17:
         return this.buildFunctionReversed("TAN", 1, stack, cell);
      case 18:
         return this.buildFunctionReversed("ATAN", 1, stack, cell);
      case 19:
         return this.buildFunctionReversed("PI", 0, stack, cell);
      case 20:
         return this.buildFunctionReversed("SQRT", 1, stack, cell);
      case 21:
         return this.buildFunctionReversed("EXP", 1, stack, cell);
      case 22:
         return this.buildFunctionReversed("LN", 1, stack, cell);
      case 23:
         return this.buildFunctionReversed("LOG10", 1, stack, cell);
      case 24:
         return this.buildFunctionReversed("ABS", 1, stack, cell);
      case 25:
         return this.buildFunctionReversed("INT", 1, stack, cell);
      case 26:
         return this.buildFunctionReversed("SIGN", 1, stack, cell);
      case 27:
         return this.buildFunctionReversed("ROUND", 2, stack, cell);
      case 30:
         return this.buildFunctionReversed("REPT", 2, stack, cell);
      case 31:
         return this.buildFunctionReversed("MID", 3, stack, cell);
      case 32:
         return this.buildFunctionReversed("LEN", 1, stack, cell);
      case 33:
         return this.buildFunctionReversed("VALUE", 1, stack, cell);
      case 38:
         return this.buildFunctionReversed("NOT", 1, stack, cell);
      case 39:
         return this.buildFunctionReversed("MOD", 2, stack, cell);
      case 48:
         return this.buildFunctionReversed("TEXT", 2, stack, cell);
      case 63:
         return this.buildFunctionReversed("RAND", 0, stack, cell);
      case 65:
         return this.buildFunctionReversed("DATE", 3, stack, cell);
      case 66:
         return this.buildFunctionReversed("TIME", 3, stack, cell);
      case 67:
         return this.buildFunctionReversed("DAY", 1, stack, cell);
      case 68:
         return this.buildFunctionReversed("MONTH", 1, stack, cell);
      case 69:
         return this.buildFunctionReversed("YEAR", 1, stack, cell);
      case 71:
         return this.buildFunctionReversed("HOUR", 1, stack, cell);
      case 72:
         return this.buildFunctionReversed("MINUTE", 1, stack, cell);
      case 73:
         return this.buildFunctionReversed("SECOND", 1, stack, cell);
      case 74:
         return this.buildFunctionReversed("NOW", 0, stack, cell);
      case 76:
         return this.buildFunctionReversed("ROWS", 1, stack, cell);
      case 77:
         return this.buildFunctionReversed("COLUMNS", 1, stack, cell);
      case 83:
         return this.buildFunctionReversed("TRANSPOSE", 1, stack, cell);
      case 86:
         return this.buildFunctionReversed("TYPE", 1, stack, cell);
      case 97:
         return this.buildFunctionReversed("ATAN2", 2, stack, cell);
      case 98:
         return this.buildFunctionReversed("ASIN", 1, stack, cell);
      case 99:
         return this.buildFunctionReversed("ACOS", 1, stack, cell);
      case 105:
         return this.buildFunctionReversed("ISREF", 1, stack, cell);
      case 111:
         return this.buildFunctionReversed("CHAR", 1, stack, cell);
      case 113:
         return this.buildFunctionReversed("UPPER", 1, stack, cell);
      case 117:
         return this.buildFunctionReversed("EXACT", 2, stack, cell);
      case 118:
         return this.buildFunctionReversed("TRIM", 1, stack, cell);
      case 119:
         return this.buildFunctionReversed("REPLACE", 4, stack, cell);
      case 126:
         return this.buildFunctionReversed("ISERR", 1, stack, cell);
      case 127:
         return this.buildFunctionReversed("ISTEXT", 1, stack, cell);
      case 128:
         return this.buildFunctionReversed("ISNUMBER", 1, stack, cell);
      case 129:
         return this.buildFunctionReversed("ISBLANK", 1, stack, cell);
      case 140:
         return this.buildFunctionReversed("DATEVALUE", 1, stack, cell);
      case 141:
         return this.buildFunctionReversed("TIMEVALUE", 1, stack, cell);
      case 142:
         return this.buildFunctionReversed("SLN", 3, stack, cell);
      case 143:
         return this.buildFunctionReversed("SYD", 4, stack, cell);
      case 212:
         return this.buildFunctionReversed("ROUNDUP", 2, stack, cell);
      case 213:
         return this.buildFunctionReversed("ROUNDDOWN", 2, stack, cell);
      case 221:
         return this.buildFunctionReversed("TODAY", 0, stack, cell);
      case 229:
         return this.buildFunctionReversed("SINH", 1, stack, cell);
      case 230:
         return this.buildFunctionReversed("COSH", 1, stack, cell);
      case 231:
         return this.buildFunctionReversed("TANH", 1, stack, cell);
      case 232:
         return this.buildFunctionReversed("ASINH", 1, stack, cell);
      case 233:
         return this.buildFunctionReversed("ACOSH", 1, stack, cell);
      case 234:
         return this.buildFunctionReversed("ATANH", 1, stack, cell);
      case 252:
         return this.buildFunctionReversed("FREQUENCY", 2, stack, cell);
      case 273:
         return this.buildFunctionReversed("BINOMDIST", 4, stack, cell);
      case 274:
         return this.buildFunctionReversed("CHIDIST", 2, stack, cell);
      case 275:
         return this.buildFunctionReversed("CHIINV", 2, stack, cell);
      case 279:
         return this.buildFunctionReversed("EVEN", 1, stack, cell);
      case 280:
         return this.buildFunctionReversed("EXPONDIST", 3, stack, cell);
      case 281:
         return this.buildFunctionReversed("FDIST", 3, stack, cell);
      case 282:
         return this.buildFunctionReversed("FINV", 3, stack, cell);
      case 285:
         return this.buildFunctionReversed("FLOOR", 2, stack, cell);
      case 286:
         return this.buildFunctionReversed("GAMMADIST", 4, stack, cell);
      case 287:
         return this.buildFunctionReversed("GAMMAINV", 3, stack, cell);
      case 288:
         return this.buildFunctionReversed("CEILING", 2, stack, cell);
      case 293:
         return this.buildFunctionReversed("NORMDIST", 4, stack, cell);
      case 294:
         return this.buildFunctionReversed("NORMSDIST", 1, stack, cell);
      case 295:
         return this.buildFunctionReversed("NORMINV", 3, stack, cell);
      case 296:
         return this.buildFunctionReversed("NORMSINV", 1, stack, cell);
      case 300:
         return this.buildFunctionReversed("POISSON", 3, stack, cell);
      case 301:
         return this.buildFunctionReversed("TDIST", 3, stack, cell);
      case 307:
         return this.buildFunctionReversed("CORREL", 2, stack, cell);
      case 309:
         return this.buildFunctionReversed("FORECAST", 3, stack, cell);
      case 312:
         return this.buildFunctionReversed("PEARSON", 2, stack, cell);
      case 313:
         return this.buildFunctionReversed("RSQ", 2, stack, cell);
      case 325:
         return this.buildFunctionReversed("LARGE", 2, stack, cell);
      case 326:
         return this.buildFunctionReversed("SMALL", 2, stack, cell);
      case 328:
         return this.buildFunctionReversed("PERCENTILE", 2, stack, cell);
      case 332:
         return this.buildFunctionReversed("TINV", 2, stack, cell);
      case 337:
         return this.buildFunctionReversed("POWER", 2, stack, cell);
      case 342:
         return this.buildFunctionReversed("RADIANS", 1, stack, cell);
      case 343:
         return this.buildFunctionReversed("DEGREES", 1, stack, cell);
      case 346:
         return this.buildFunctionReversed("COUNTIF", 2, stack, cell);
      case 347:
         return this.buildFunctionReversed("COUNTBLANK", 1, stack, cell);
      case 351:
         return this.buildFunctionReversed("DATEDIF", 3, stack, cell);
      default:
         // The fallback looks the code up as an unsigned 16-bit value and uses the table's
         // argument count, masked to 0..255.
         FunctionInfo info = FunctionInfo.forCode(code & '\uffff');
         if (info != null) {
            return this.buildFunctionReversed(info.name, info.argCount & 255, stack, cell);
         } else {
            throw new FormulaException(5, "Unsupported function in formula calculation engine - code " + Integer.toString(code));
         }
      }
   }

   /**
    * Handles calls whose argument count is in the token itself, at the byte after the token byte,
    * with the 16-bit code after it. Every built function gets exactly that many children, taken
    * from the stack top.
    */
   private FormulaNode parseExtendedFunction(byte[] tokens, int offset, ArrayList stack, Cell cell) {
      new FormulaNode(this.context);
      byte argCount = tokens[offset + 1];
      // A count of 3 with only 2 entries on the stack returns null before any code lookup. A count
      // of 0 passes this test whatever the stack holds.
      if (argCount != 0 && (stack == null || stack.size() < (argCount & 255))) {
         return null;
      } else {
         int code = ByteUtil.readShort(tokens, offset + 2);
         switch(code) {
         case 0:
            return this.buildFunctionReversed("COUNT", argCount & 255, stack, cell);
         case 1:
            return this.buildFunctionReversed("IF", argCount & 255, stack, cell);
         case 4:
            return this.buildFunctionReversed("SUM", argCount & 255, stack, cell);
         case 5:
            return this.buildFunctionReversed("AVERAGE", argCount & 255, stack, cell);
         case 6:
            return this.buildFunctionReversed("MIN", argCount & 255, stack, cell);
         case 7:
            return this.buildFunctionReversed("MAX", argCount & 255, stack, cell);
         case 8:
            return this.buildFunctionReversed("ROW", argCount & 255, stack, cell);
         case 9:
            return this.buildFunctionReversed("COLUMN", argCount & 255, stack, cell);
         case 11:
            return this.buildFunctionReversed("NPV", argCount & 255, stack, cell);
         case 12:
            return this.buildFunctionReversed("STDEV", argCount & 255, stack, cell);
         case 13:
         // Codes 13 and 204 both build a DOLLAR node.
         case 204:
            return this.buildFunctionReversed("DOLLAR", argCount & 255, stack, cell);
         case 14:
            return this.buildFunctionReversed("FIXED", argCount & 255, stack, cell);
         case 28:
            return this.buildFunctionReversed("LOOKUP", argCount & 255, stack, cell);
         case 29:
            return this.buildFunctionReversed("INDEX", argCount & 255, stack, cell);
         case 36:
            return this.buildFunctionReversed("AND", argCount & 255, stack, cell);
         case 37:
            return this.buildFunctionReversed("OR", argCount & 255, stack, cell);
         case 49:
            return this.buildFunctionReversed("LINEST", argCount & 255, stack, cell);
         case 50:
            return this.buildFunctionReversed("TREND", argCount & 255, stack, cell);
         case 51:
            return this.buildFunctionReversed("LOGEST", argCount & 255, stack, cell);
         case 52:
            return this.buildFunctionReversed("GROWTH", argCount & 255, stack, cell);
         case 56:
            return this.buildFunctionReversed("PV", argCount & 255, stack, cell);
         case 57:
            return this.buildFunctionReversed("FV", argCount & 255, stack, cell);
         case 58:
            return this.buildFunctionReversed("NPER", argCount & 255, stack, cell);
         case 59:
            return this.buildFunctionReversed("PMT", argCount & 255, stack, cell);
         case 60:
            return this.buildFunctionReversed("RATE", argCount & 255, stack, cell);
         case 62:
            return this.buildFunctionReversed("IRR", argCount & 255, stack, cell);
         case 64:
            return this.buildFunctionReversed("MATCH", argCount & 255, stack, cell);
         case 70:
            return this.buildFunctionReversed("WEEKDAY", argCount & 255, stack, cell);
         case 78:
            return this.buildFunctionReversed("OFFSET", argCount & 255, stack, cell);
         case 82:
            return this.buildFunctionReversed("SEARCH", argCount & 255, stack, cell);
         case 100:
            return this.buildFunctionReversed("CHOOSE", argCount & 255, stack, cell);
         case 101:
            return this.buildFunctionReversed("HLOOKUP", argCount & 255, stack, cell);
         case 102:
            return this.buildFunctionReversed("VLOOKUP", argCount & 255, stack, cell);
         case 115:
            return this.buildFunctionReversed("LEFT", argCount & 255, stack, cell);
         case 116:
            return this.buildFunctionReversed("RIGHT", argCount & 255, stack, cell);
         case 120:
            return this.buildFunctionReversed("SUBSTITUTE", argCount & 255, stack, cell);
         case 124:
            return this.buildFunctionReversed("FIND", argCount & 255, stack, cell);
         case 125:
            return this.buildFunctionReversed("CELL", argCount & 255, stack, cell);
         case 144:
            return this.buildFunctionReversed("DDB", argCount & 255, stack, cell);
         case 148:
            return this.buildFunctionReversed("INDIRECT", argCount & 255, stack, cell);
         case 167:
            return this.buildFunctionReversed("IPMT", argCount & 255, stack, cell);
         case 168:
            return this.buildFunctionReversed("PPMT", argCount & 255, stack, cell);
         case 169:
            return this.buildFunctionReversed("COUNTA", argCount & 255, stack, cell);
         case 183:
            return this.buildFunctionReversed("PRODUCT", argCount & 255, stack, cell);
         case 193:
            return this.buildFunctionReversed("STDEVP", argCount & 255, stack, cell);
         case 197:
            return this.buildFunctionReversed("TRUNC", argCount & 255, stack, cell);
         case 216:
            return this.buildFunctionReversed("RANK", argCount & 255, stack, cell);
         case 219:
            return this.buildFunctionReversed("ADDRESS", argCount & 255, stack, cell);
         case 220:
            return this.buildFunctionReversed("DAYS360", argCount & 255, stack, cell);
         case 227:
            return this.buildFunctionReversed("MEDIAN", argCount & 255, stack, cell);
         case 228:
            return this.buildFunctionReversed("SUMPRODUCT", argCount & 255, stack, cell);
         case 255:
            // user-defined function: the first argument is the name token that identifies it
            byte[] nameData = ((FormulaNode)stack.get(stack.size() - (argCount & 255))).getData();
            // Name tokens with first byte 35 or 67 are resolved through the workbook's name
            // records. Any other name token is resolved through the external books.
            if (nameData[0] != 35 && nameData[0] != 67) {
               // The sheet index is read at byte 1 and the 1-based name index at byte 3. The sheet
               // index is mapped to a book through the extern sheet table, and the name index is
               // reduced by one for the list lookup.
               int sheetIndex = ByteUtil.readShort(nameData, 1);
               int nameIndex = ByteUtil.readShort(nameData, 3) & '\uffff';
               int bookIndex = cell.getSheet().getWorkbook().getExternSheet().getBookIndex(sheetIndex & '\uffff');
               ArrayList books = cell.getSheet().getWorkbook().getExternalBooks();
               // A null or empty book list gives null, and the stack is left as it was.
               if (books != null && books.size() != 0) {
                  ExternalLinkBook book = (ExternalLinkBook)books.get(bookIndex);
                  ArrayFormula externalName = (ArrayFormula)book.getExternalNames().get(nameIndex - 1);
                  String functionName = externalName.getName().toUpperCase();
                  // buildFunction drops the name operand together with the arguments, so the node
                  // has count - 1 children under the upper-cased external name.
                  return this.buildFunction(functionName, argCount & 255, stack, cell);
               } else {
                  return null;
               }
            } else {
               // The name operand is removed first, so the remaining count - 1 arguments sit on
               // top. The stack [N, A, B] with a count of 3 becomes [A, B], and the node gets
               // children [A, B].
               stack.remove(stack.size() - (argCount & 255));
               // The index stored at byte 1 is 1-based, so one is subtracted before the name
               // record lookup.
               int definedIndex = (ByteUtil.readShort(nameData, 1) & '\uffff') - 1;
               return this.buildFunctionReversed(cell.getSheet().getWorkbook().getNameRecords().getRecord(definedIndex).getFunctionName(), (argCount & 255) - 1, stack, cell);
            }
         case 270:
            return this.buildFunctionReversed("BETADIST", argCount & 255, stack, cell);
         case 272:
            return this.buildFunctionReversed("BETAINV", argCount & 255, stack, cell);
         case 319:
            return this.buildFunctionReversed("GEOMEAN", argCount & 255, stack, cell);
         case 336:
            return this.buildFunctionReversed("CONCATENATE", argCount & 255, stack, cell);
         case 344:
            return this.buildFunctionReversed("SUBTOTAL", argCount & 255, stack, cell);
         case 345:
            return this.buildFunctionReversed("SUMIF", argCount & 255, stack, cell);
         case 359:
            return this.buildFunctionReversed("HYPERLINK", argCount & 255, stack, cell);
         case 361:
            return this.buildFunctionReversed("AVERAGEA", argCount & 255, stack, cell);
         case 362:
            return this.buildFunctionReversed("MAXA", argCount & 255, stack, cell);
         case 363:
            return this.buildFunctionReversed("MINA", argCount & 255, stack, cell);
         case 364:
            return this.buildFunctionReversed("STDEVPA", argCount & 255, stack, cell);
         default:
            // Codes not listed are looked up as unsigned 16-bit values, keeping the argument count
            // from the token.
            FunctionInfo info = FunctionInfo.forCode(code & '\uffff');
            if (info != null) {
               return this.buildFunctionReversed(info.name, argCount & 255, stack, cell);
            } else {
               throw new FormulaException(5, "Unsupported function in formula calculation engine - code " + Integer.toString(code));
            }
         }
      }
   }

   /**
    * Makes the entry second from the top the left child and the top entry the right child, then
    * removes both. The caller pushes the operator. With [A, B, C] the children are [B, C] and the
    * stack becomes [A]. Fewer than two entries make ArrayList.get throw IndexOutOfBoundsException.
    */
   private void buildBinaryOperator(FormulaNode node, ArrayList stack) {
      node.setType(2);
      ArrayList children = new ArrayList();
      FormulaNode left = (FormulaNode)stack.get(stack.size() - 2);
      left.setParent(node);
      ListUtil.add(children, left);
      FormulaNode right = (FormulaNode)stack.get(stack.size() - 1);
      right.setParent(node);
      ListUtil.add(children, right);
      // Each removal takes the current top, so the right operand goes first and then the left.
      stack.remove(stack.size() - 1);
      stack.remove(stack.size() - 1);
      node.setChildren(children);
   }

   /**
    * The block starts with a 4-byte column count and then a 4-byte row count, followed by the
    * values row by row. Each value starts with a type byte that sets its length. position[0] ends
    * just past the block, which is how the caller finds the next array constant.
    */
   private void readArrayConstant(FormulaNode node, byte[] tokens, int offset, int[] position) {
      int columns = ByteUtil.readInt(tokens, position[0]);
      int rows = ByteUtil.readInt(tokens, position[0] + 4);
      // every value takes at least two bytes after the eight-byte header
      long available = (long)tokens.length - position[0] - 8;
      // A 3-by-2 array needs at least 12 bytes after the header. Negative counts or too little
      // data throw FormulaException 5 before anything is allocated. The products are done in long
      // so large counts cannot wrap.
      if (columns < 0 || rows < 0 || (long)columns * (long)rows * 2L > available) {
         throw new FormulaException(5, "Invalid array constant in formula - " + Integer.toString(rows) + " rows, " + Integer.toString(columns) + " columns");
      }

      node.setChildren(new ArrayList());
      Object[][] values = new Object[rows][];
      // The node's only child is the Object[][] of values itself, not FormulaNode entries.
      ListUtil.add(node.getChildren(), (Object)values);
      position[0] += 8;

      for(int row = 0; row < rows; ++row) {
         // Zero rows or columns leave an empty array, and nothing is read.
         values[row] = new Object[columns];

         for(int column = 0; column < columns; ++column) {
            switch(tokens[position[0]]) {
            case 0:
               // A number is the type byte plus an 8-byte double, 9 bytes in all.
               ++position[0];
               values[row][column] = ByteUtil.readDouble(tokens, position[0]);
               position[0] += 8;
               break;
            case 1:
               ++position[0];
               // A string is the type byte, an unsigned 16-bit character count and 2 bytes per
               // character. Three characters take 1 + 2 + 6 = 9 bytes, and an empty string takes
               // 3.
               int length = ByteUtil.readShort(tokens, position[0]) & '\uffff';
               if (length != 0) {
                  String text = StringCodec.getInstance().decode(tokens, position[0] + 2, length * 2);
                  position[0] += 2 + length * 2;
                  values[row][column] = text;
               } else {
                  values[row][column] = "";
                  position[0] += 2;
               }
               break;
            case 2:
               // A boolean is true only when the byte after the type is 1, and takes 2 bytes.
               values[row][column] = tokens[position[0] + 1] == 1;
               position[0] += 2;
               break;
            case 3:
            default:
               // Type 3 and any unrecognised type consume 9 bytes and leave the slot null.
               position[0] += 9;
               break;
            case 4:
               // An error value takes its code from the byte after the type, maps it through
               // ErrorCodes, and consumes 5 bytes.
               values[row][column] = ErrorCodes.fromCode(tokens[position[0] + 1]);
               position[0] += 5;
            }
         }
      }

   }
}
