/*
 * Holds one item's attributes, unpacked from a row of shorts, and draws it using the images and
 * glyph texts shared on GameCanvas. Both constructors run the same derivation: the state and
 * wearer numbers 0..5 become text indices 116..121, and kind plus wearer choose the slot mode.
 * drawFrame and drawIcon render the item itself, while drawSummary and drawInfo lay out
 * fixed-column text panels that move down from a starting y. Each panel returns the result of its
 * last glyph-text call. After construction the slot can be changed through setWearer, setMode and
 * setValue, and also by getExtra, which stores 0 in place of -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitSlot {

    /**
     * Only 3, 0 and 1 pick a props image in drawFrame and a mode when a wearer is set; any other
     * kind draws the frame alone and gets mode -1.
     */
    private byte kind;
    /**
     * An owner of -1 makes both constructors ignore the incoming linked ids and store -1 in all
     * three.
     */
    private int owner;
    private int count;
    /**
     * Compared against the groupId of other slots in drawSummary to decide whether a linked entry
     * is shown as active.
     */
    private int[] linkedIds = new int[3];
    private byte bonus1 = -1;
    /**
     * Like the other bonus bytes, -1 means absent, and drawInfo skips the row; values come from
     * shorts cast to byte, so 200 would become -56.
     */
    private byte attackBonus = -1;
    private byte strengthBonus = -1;
    private byte angerBonus = -1;
    /**
     * A frame count that drawInfo shows as seconds at 12 frames per second.
     */
    private byte angerFrames = -1;
    private byte bonus4 = -1;
    private byte bonus5 = -1;
    private byte extra = -1;
    private int nameText;
    private int typeIndex;
    private int groupId;
    /**
     * Source region x, y, width, height inside the props image chosen by kind; the width and
     * height also size the panel backgrounds.
     */
    private int[] rect = new int[4];
    private byte mode = -1;
    private byte state = -1;
    /**
     * Text index 116 + state for states 0..5, or -1 for any other state.
     */
    private int stateIcon = -1;
    private int wearer = -1;
    private int wearerName = -1;
    /**
     * Only kind 0 keeps the value passed to the constructor; every other kind keeps -1.
     */
    private int value = -1;

    /**
     * attr needs at least 19 entries (indices 0..18). mode and wearerName are only derived when wearer
     * is not -1. Otherwise they stay -1.
     */
    public UnitSlot(int groupId, int nameText, int typeIndex, short[] attr, int wearer, int value) {
        this.groupId = groupId;
        this.nameText = nameText;
        this.typeIndex = typeIndex;
        this.kind = (byte) attr[0];
        this.owner = attr[1];
        this.count = attr[2];
        // Clamping negative counts keeps the count drawn in both panels at zero or above.
        if (this.count < 0) {
            this.count = 0;
        }
        if (this.owner == -1) {
            this.linkedIds[0] = -1;
            this.linkedIds[1] = -1;
            this.linkedIds[2] = -1;
        } else {
            this.linkedIds[0] = attr[3];
            this.linkedIds[1] = attr[4];
            this.linkedIds[2] = attr[5];
        }
        // The casts keep only the low byte, so attribute values outside -128..127 wrap.
        this.bonus1 = (byte) attr[6];
        this.attackBonus = (byte) attr[7];
        this.strengthBonus = (byte) attr[8];
        this.angerBonus = (byte) attr[9];
        this.angerFrames = (byte) attr[10];
        this.bonus4 = (byte) attr[11];
        this.bonus5 = (byte) attr[12];
        this.extra = (byte) attr[13];
        this.wearer = wearer;
        this.rect[0] = attr[14];
        this.rect[1] = attr[15];
        this.rect[2] = attr[16];
        this.rect[3] = attr[17];
        this.state = (byte) attr[18];
        // Worked mapping: state 3 gives stateIcon 119, and state 6 gives -1.
        if (this.state == 0) {
            stateIcon = 116;
        } else if (this.state == 1) {
            stateIcon = 117;
        } else if (this.state == 2) {
            stateIcon = 118;
        } else if (this.state == 3) {
            stateIcon = 119;
        } else if (this.state == 4) {
            stateIcon = 120;
        } else if (this.state == 5) {
            stateIcon = 121;
        } else {
            stateIcon = -1;
        }
        if (this.wearer != -1) {
            if (this.kind == 3) {
                mode = 0;
            } else if (this.kind == 1) {
                mode = Player2.SLOT_MAIN;
            } else if (this.kind == 0) {
                mode = Player2.SLOT_SUB;
            } else {
                mode = -1;
            }
            // The same 116 + n mapping as stateIcon, so wearer 2 gives wearerName 118.
            if (this.wearer == 0) {
                wearerName = 116;
            } else if (this.wearer == 1) {
                wearerName = 117;
            } else if (this.wearer == 2) {
                wearerName = 118;
            } else if (this.wearer == 3) {
                wearerName = 119;
            } else if (this.wearer == 4) {
                wearerName = 120;
            } else if (this.wearer == 5) {
                wearerName = 121;
            } else {
                wearerName = -1;
            }
        }
        if (this.kind == 0) {
            this.value = value;
        }
    }

    /**
     * Derived fields are recomputed rather than copied, and linkedIds gets its own array.
     */
    public UnitSlot(UnitSlot slot) {
        this.groupId = slot.groupId;
        this.nameText = slot.nameText;
        this.typeIndex = slot.typeIndex;
        this.kind = slot.kind;
        this.owner = slot.owner;
        this.count = slot.count;
        if (this.count < 0) {
            this.count = 0;
        }
        if (this.owner == -1) {
            this.linkedIds[0] = -1;
            this.linkedIds[1] = -1;
            this.linkedIds[2] = -1;
        } else {
            this.linkedIds[0] = slot.linkedIds[0];
            this.linkedIds[1] = slot.linkedIds[1];
            this.linkedIds[2] = slot.linkedIds[2];
        }
        this.bonus1 = slot.bonus1;
        this.attackBonus = slot.attackBonus;
        this.strengthBonus = slot.strengthBonus;
        this.angerBonus = slot.angerBonus;
        this.angerFrames = slot.angerFrames;
        this.bonus4 = slot.bonus4;
        this.bonus5 = slot.bonus5;
        // Reading through getExtra means a source extra of -1 is stored as 0 in both the source
        // and the copy.
        this.extra = (byte) slot.getExtra();
        this.wearer = slot.wearer;
        this.rect[0] = slot.rect[0];
        this.rect[1] = slot.rect[1];
        this.rect[2] = slot.rect[2];
        this.rect[3] = slot.rect[3];
        this.state = slot.state;
        if (this.state == 0) {
            stateIcon = 116;
        } else if (this.state == 1) {
            stateIcon = 117;
        } else if (this.state == 2) {
            stateIcon = 118;
        } else if (this.state == 3) {
            stateIcon = 119;
        } else if (this.state == 4) {
            stateIcon = 120;
        } else if (this.state == 5) {
            stateIcon = 121;
        } else {
            stateIcon = -1;
        }
        // Mode is rebuilt from kind and wearer, so a value the source received through setMode is
        // not carried over.
        if (this.wearer != -1) {
            if (this.kind == 3) {
                mode = 0;
            } else if (this.kind == 1) {
                mode = Player2.SLOT_MAIN;
            } else if (this.kind == 0) {
                mode = Player2.SLOT_SUB;
            } else {
                mode = -1;
            }
            if (this.wearer == 0) {
                wearerName = 116;
            } else if (this.wearer == 1) {
                wearerName = 117;
            } else if (this.wearer == 2) {
                wearerName = 118;
            } else if (this.wearer == 3) {
                wearerName = 119;
            } else if (this.wearer == 4) {
                wearerName = 120;
            } else if (this.wearer == 5) {
                wearerName = 121;
            } else {
                wearerName = -1;
            }
        }
        // The value is copied only for kind 0; other kinds keep the field default of -1, even if
        // setValue changed the source.
        if (this.kind == 0) {
            this.value = slot.value;
        }
    }

    /**
     * The icon is placed at the same (2, 3) inset as the frame's inner region, and only when a
     * wearer is set. The frame is always drawn with anchor 0.
     */
    public final void drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        drawFrame(x, y, 0);
        if (wearer != -1) {
            g.drawImage(icon, x + 2, y + 3, 0);
        }
    }

    /**
     * Draws the full itemFrameImage as the frame, then the rect region of propsWqImage (kind 3),
     * propsSpImage (kind 0) or propsKjImage (kind 1). Other kinds get the frame only.
     */
    public final void drawFrame(int x, int y, int anchor) {
        // The frame image is drawn whole at (x, y), and the item region goes at (x + 2, y + 3) so
        // it sits inside the frame's border.
        GameCanvas.drawImageRegion(GameCanvas.itemFrameImage, 0, 0, GameCanvas.itemFrameImage.getWidth(), GameCanvas.itemFrameImage.getHeight(), 0, x, y, anchor);
        if (kind == 3) {
            GameCanvas.drawImageRegion(GameCanvas.propsWqImage, rect[0], rect[1], rect[2], rect[3], 0, x + 2, y + 3, anchor);
        } else if (kind == 0) {
            GameCanvas.drawImageRegion(GameCanvas.propsSpImage, rect[0], rect[1], rect[2], rect[3], 0, x + 2, y + 3, anchor);
        } else if (kind == 1) {
            GameCanvas.drawImageRegion(GameCanvas.propsKjImage, rect[0], rect[1], rect[2], rect[3], 0, x + 2, y + 3, anchor);
        }
    }

    /**
     * Columns are fixed on screen and the layout moves down from y. With a 24 by 24 rect, the
     * outer fill is 28 by 28 at (47, y + 11), the inner fill is 26 by 26 at (48, y + 12), and the
     * frame is drawn at (49, y + 13).
     */
    public final int drawSummary(Graphics g, int[][] linked, UnitSlot[] slots, int x, int y, int flag, boolean enemy) {
        g.setColor(0x136745);
        g.fillRect(47, y - 2 + 13, rect[2] + 4, rect[3] + 4);
        g.setColor(0xa462e);
        g.fillRect(48, y - 1 + 13, rect[2] + 2, rect[3] + 2);
        drawFrame(49, y + 13, 0);

        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[nameText], g, 90, y + 14, 240, 0, 0xe271);

        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[132], g, 90, y + 28, 240, 0, 0xffd158);
        y += 28;
        // The number starts after the label at 12 pixels per glyph entry, so a 3-entry label puts
        // it at x 124.
        GameCanvas.drawNumber(count, g, 88 + GameCanvas.glyphTexts[132].length * 12, y, 0xffd158);

        // The count row has already moved y by 28, so this first divider sits at the starting y +
        // 53.
        y += 25;
        g.drawImage(GameCanvas.itemDividerImage, 123, y, Graphics.TOP | Graphics.HCENTER);
        y += 11;
        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[130], g, 59, y, 147, 0, 0x1766f5);
        y += 16;
        // continues below the last line of the wrapped type text
        y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[typeIndex], g, 51, y, 147, 0, 0xffd158);
        y += 16;
        g.drawImage(GameCanvas.itemDividerImage, 123, y, Graphics.TOP | Graphics.HCENTER);
        y += 13;
        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[129], g, 56, y, 240, 0, 0x1766f5);
        y += 16;
        // linked[i][0] is an index into slots, or -1 for none. It only lights up when that slot's
        // groupId equals linkedIds[i].
        if (linked[1][0] == -1 || slots[linked[1][0]].groupId != linkedIds[1]) {
            // The grey fallback picks animation (linked[i][1] - 1) * 2, so 1 gives 0, 2 gives 2
            // and 3 gives 4. linked[i][1] must be at least 1.
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[(linked[1][1] - 1) << 1], g, 56, y, 240, 0, 0x666666);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[138], g, 181, y, 240, 0, 0x666666);
        } else {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[slots[linked[1][0]].nameText], g, 56, y, 240, 0, 0xffffff);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[137], g, 181, y, 240, 0, 0xffffff);
        }
        y += 16;
        // The second linked entry follows the same active-or-grey rule. linked[0] and linkedIds[0]
        // are never read here.
        if (linked[2][0] == -1 || slots[linked[2][0]].groupId != linkedIds[2]) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[(linked[2][1] - 1) << 1], g, 56, y, 240, 0, 0x666666);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[138], g, 181, y, 240, 0, 0x666666);
        } else {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[slots[linked[2][0]].nameText], g, 56, y, 240, 0, 0xffffff);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[137], g, 181, y, 240, 0, 0xffffff);
        }
        y += 16;
        // The last row is always this slot's own name in white with text 137.
        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[nameText], g, 56, y, 240, 0, 0xffffff);
        return GameCanvas.drawGlyphText(GameCanvas.glyphTexts[137], g, 181, y, 240, 0, 0xffffff);
    }

    /**
     * The header is drawn like drawSummary's, with a background 5 pixels wider and 6 taller. Then
     * come one row per present bonus, the state section and the wrapped type text. Only y is used
     * for placement.
     */
    public final int drawInfo(Graphics g, int x, int y, int width, int selected) {
        g.setColor(0x136745);
        g.fillRect(47, y - 2 + 13, rect[2] + 4 + 5, rect[3] + 4 + 6);
        g.setColor(0xa462e);
        g.fillRect(48, y - 1 + 13, rect[2] + 2 + 5, rect[3] + 2 + 6);
        drawFrame(49, y + 13, 0);

        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[nameText], g, 90, y + 14, 240, 0, 0xe271);

        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[132], g, 90, y + 28, 240, 0, 0xffd158);
        // The count is drawn at y + 28 without moving y, so the first divider lands at the
        // starting y + 25 rather than y + 53 as in drawSummary.
        GameCanvas.drawNumber(count, g, 88 + GameCanvas.glyphTexts[132].length * 12, y + 28, 0xffd158);

        y += 25;
        g.drawImage(GameCanvas.itemDividerImage, 123, y, Graphics.TOP | Graphics.HCENTER);
        y += 11;
        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[133], g, 59, y, 240, 0, 0x1766f5);
        y += 16;
        // Each bonus row is drawn as label, then text 140 right after the label's glyph width,
        // then the number one 12-pixel step further on.
        if (attackBonus != -1) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[122], g, 59, y, 240, 0, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[140], g, 59 + GameCanvas.glyphTexts[122].length * 12, y, 240, 0, 0xff0000);
            GameCanvas.drawNumber(attackBonus, g, 59 + GameCanvas.glyphTexts[122].length * 12 + 12, y, 0xff0000);
            y += 16;
        }
        if (strengthBonus != -1) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[123], g, 59, y, 240, 0, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[140], g, 59 + GameCanvas.glyphTexts[123].length * 12, y, 240, 0, 0xff0000);
            GameCanvas.drawNumber(strengthBonus, g, 59 + GameCanvas.glyphTexts[123].length * 12 + 12, y, 0xff0000);
            y += 16;
        }
        if (angerBonus != -1) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[124], g, 59, y, 240, 0, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[141], g, 59 + GameCanvas.glyphTexts[124].length * 12, y, 240, 0, 0xff0000);
            // the frames shown as seconds (12 frames each) with one decimal place
            int add = GameCanvas.drawNumber(angerFrames / 12, g, 59 + GameCanvas.glyphTexts[124].length * 12 + 12, y, 0xff0000);
            // The value add returns from drawNumber is used as the next x. The decimal text 143 is
            // pulled 6 pixels back, and the tenths digit starts another 6 pixels further left plus
            // 143's width.
            add -= 6;
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[143], g, add, y, 240, 0, 0xff0000);
            add -= 6;
            // Worked example: angerFrames 30 gives 30 / 12 = 2 and (300 / 12) % 10 = 5, which is
            // shown as 2.5.
            add = GameCanvas.drawNumber((angerFrames * 10 / 12) % 10, g, add + GameCanvas.glyphTexts[143].length * 12, y, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[142], g, add, y, 240, 0, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[140], g, add + GameCanvas.glyphTexts[142].length * 12, y, 240, 0, 0xff0000);
            // The bonus number comes after texts 142 and 140, offset by their combined glyph width
            // from the end of the tenths digit.
            GameCanvas.drawNumber(angerBonus, g, add + (GameCanvas.glyphTexts[140].length + GameCanvas.glyphTexts[142].length) * 12, y, 0xff0000);
            y += 16;
            // A second line in a muted colour follows, so this bonus takes 32 pixels of height
            // instead of 16.
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[144], g, 59, y, 240, 0, 0x55577f);
            y += 16;
        }
        if (bonus4 != -1) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[125], g, 59, y, 240, 0, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[140], g, 59 + GameCanvas.glyphTexts[125].length * 12, y, 240, 0, 0xff0000);
            GameCanvas.drawNumber(bonus4, g, 59 + GameCanvas.glyphTexts[125].length * 12 + 12, y, 0xff0000);
            y += 16;
        }
        if (bonus5 != -1) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[126], g, 59, y, 240, 0, 0xff0000);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[140], g, 59 + GameCanvas.glyphTexts[126].length * 12, y, 240, 0, 0xff0000);
            GameCanvas.drawNumber(bonus5, g, 59 + GameCanvas.glyphTexts[126].length * 12 + 12, y, 0xff0000);
            y += 16;
        }
        g.drawImage(GameCanvas.itemDividerImage, 123, y, Graphics.TOP | Graphics.HCENTER);
        y += 10;
        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[134], g, 59, y, 240, 0, 0x1766f5);
        y += 16;
        // state must be -1 or 0..5. Any other value leaves stateIcon at -1, and indexing
        // glyphTexts with it throws.
        if (state != -1) {
            // A state equal to selected shows in white with text 136; any other state shows in
            // grey with text 135. A state of -1 shows only text 136 in white.
            if (state != selected) {
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[stateIcon], g, 59, y, 240, 0, 0x767575);
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[128], g, 59 + GameCanvas.glyphTexts[stateIcon].length * 12, y, 240, 0, 0x767575);
                y += 16;
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[135], g, 59, y, 240, 0, 0x767575);
                y += 16;
            } else {
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[stateIcon], g, 59, y, 240, 0, 0xffffff);
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[128], g, 59 + GameCanvas.glyphTexts[stateIcon].length * 12, y, 240, 0, 0xffffff);
                y += 16;
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[136], g, 59, y, 240, 0, 0xffffff);
                y += 16;
            }
        } else {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[136], g, 59, y, 240, 0, 0xffffff);
            y += 16;
        }
        g.drawImage(GameCanvas.itemDividerImage, 123, y, Graphics.TOP | Graphics.HCENTER);
        y += 10;
        GameCanvas.drawGlyphText(GameCanvas.glyphTexts[130], g, 59, y, 147, 0, 0x1766f5);
        y += 16;
        // The type text wraps at width 147, and its return value becomes this method's result.
        return GameCanvas.drawGlyphText(GameCanvas.glyphTexts[typeIndex], g, 51, y, 147, 0, 0xffd158);
    }


    public final byte getAngerBonus() {
        return angerBonus;
    }

    public final byte getAttackBonus() {
        return attackBonus;
    }

    public final byte getKind() {
        return kind;
    }

    public final byte getStrengthBonus() {
        return strengthBonus;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Raw frame count; drawInfo converts it to seconds by dividing by 12.
     */
    public final byte getAngerFrames() {
        return angerFrames;
    }

    public final int getTypeIndex() {
        return typeIndex;
    }

    public final int getNameText() {
        return nameText;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final int getWearer() {
        return wearer;
    }

    /**
     * Only wearerName is recomputed here, using the 116 + n mapping. The mode stays as it was, so
     * a slot built with wearer -1 keeps mode -1 until setMode is called.
     */
    public final void setWearer(int wearer) {
        this.wearer = wearer;
        if (this.wearer == 0) {
            wearerName = 116;
        } else if (this.wearer == 1) {
            wearerName = 117;
        } else if (this.wearer == 2) {
            wearerName = 118;
        } else if (this.wearer == 3) {
            wearerName = 119;
        } else if (this.wearer == 4) {
            wearerName = 120;
        } else if (this.wearer == 5) {
            wearerName = 121;
        } else {
            wearerName = -1;
        }
    }

    public final byte getMode() {
        return mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final byte getState() {
        return state;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Unlike the constructors, this stores the value for every kind.
     */
    public final void setValue(int value) {
        this.value = value;
    }

    public final int getWearerName() {
        return wearerName;
    }

    /**
     * The slot's own array is returned, so writes by the caller change the ids that drawSummary
     * compares.
     */
    public final int[] getLinkedIds() {
        return linkedIds;
    }

    /**
     * The first read of an extra of -1 stores 0, so this getter changes the slot, and later reads
     * return 0.
     */
    public final int getExtra() {
        if (extra == -1) {
            extra = 0;
        }
        return extra;
    }
}
