/*
 * Builds one selectable entry from a row of shorts and tracks whether it is unlocked and cleared.
 * The constructor turns the row into up to three item slots, one of which is picked at random,
 * plus a stage and up to four thresholds decoded by parseReq. updateUnlocked checks prerequisite
 * ids against the other entries in a shared Vector, and meetsReqs tests four result stats against
 * the thresholds. The draw methods render name, status, slot and sub-icon text through GameCanvas
 * glyph texts, reading nameText, iconId and the sub-icons, which only their setters fill in.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
    private byte type;
    /**
     * maxTime, minHealth, minCombo and reqD are set by parseReq; left at zero, meetsReqs counts
     * that requirement as met.
     */
    private short maxTime;
    private short minHealth;
    private short minCombo;
    private short reqD;
    private int id;
    private int nameText;
    private int iconId;
    private byte subIconCount;
    /**
     * -1 means no prerequisite; updateUnlocked matches these against other units' ids.
     */
    private int prereqId;
    private int prereqId2;
    /**
     * Each sub-icon stays -1 until its setter runs, and drawSubIcons skips a row at -1.
     */
    private int subIcon1 = -1;
    private int subIcon2 = -1;
    private int subIcon3 = -1;
    private int subIcon4 = -1;
    private int cost = 0;
    /**
     * Null when data[6] to data[8] are all -1; otherwise one entry per present id.
     */
    private UnitSlot[] slots;
    private boolean unlocked;
    /**
     * Index into slots chosen by selectSlot; drawSlot, drawSlotInfo, drawSlotBig and currentSlot
     * all read it.
     */
    private int slotIndex = 0;
    private int stage;
    private int lastSlot;
    private boolean cleared;

    /**
     * Row layout: 0 type, 1 id, 2 sub-icon count, 3-4 prerequisite ids (-1 none), 5 cost, 6-8 one-based
     * slot ids (-1 none), 9 stage, 10-13 requirement codes.
     */
    public Unit(short[] data) {
        this.type = (byte) data[0];
        this.id = data[1];
        this.subIconCount = (byte) data[2];
        this.prereqId = data[3];
        this.prereqId2 = data[4];
        this.cost = data[5];
        // Only the number of present ids is kept; slot k then reads data[6 + k], so the present
        // ids are taken to come first.
        byte slotCount = 0;
        if (data[6] != -1) {
            ++slotCount;
        }

        if (data[7] != -1) {
            ++slotCount;
        }

        if (data[8] != -1) {
            ++slotCount;
        }

        if (slotCount > 0) {
            this.slots = new UnitSlot[slotCount];

            for (int slot = 0; slot < slotCount; ++slot) {
                if (slot == 0) {
                    // Slot ids are one-based: id 3 reads row 2 of Player2.itemTexts and
                    // Actor.itemData.
                    this.slots[slot] = new UnitSlot(data[6], Player2.itemTexts[data[6] - 1][0], Player2.itemTexts[data[6] - 1][1], Actor.itemData[data[6] - 1], -1, -1);
                } else if (slot == 1) {
                    this.slots[slot] = new UnitSlot(data[7], Player2.itemTexts[data[7] - 1][0], Player2.itemTexts[data[7] - 1][1], Actor.itemData[data[7] - 1], -1, -1);
                } else if (slot == 2) {
                    this.slots[slot] = new UnitSlot(data[8], Player2.itemTexts[data[8] - 1][0], Player2.itemTexts[data[8] - 1][1], Actor.itemData[data[8] - 1], -1, -1);
                }
            }

            // lastSlot must be set before selectSlot, which draws slotIndex from
            // GameData.random(0, lastSlot); one slot gives lastSlot 0.
            this.lastSlot = slotCount - 1;
            this.selectSlot();
        }

        this.stage = data[9];
        this.cleared = false;
        // Codes are applied in order, so a later code of the same kind overwrites an earlier one.
        this.parseReq(data[10]);
        this.parseReq(data[11]);
        this.parseReq(data[12]);
        this.parseReq(data[13]);
    }

    // The first digit selects the requirement, the remaining digits give its value.
    private int[] parseReq(int code) {
        // The returned pair is kind and amount, both left 0 when the code sets nothing.
        int[] parts = new int[2];
        // Codes of 9 or less set nothing. 250 gives kind 2 and amount 50, so minHealth becomes 50;
        // kinds above 4 are dropped.
        if (code > 9) {
            // 1120 splits into "1" and "120", giving kind 1, so maxTime becomes 120.
            String digits = String.valueOf(code);
            String kind = digits.substring(0, 1);
            String amount = digits.substring(1, digits.length());
            parts[0] = Integer.parseInt(kind);
            // The cast to short keeps the low 16 bits, so amounts above 32767 wrap.
            parts[1] = Integer.parseInt(amount);
            if (parts[0] == 1) {
                this.maxTime = (short) parts[1];
            } else if (parts[0] == 2) {
                this.minHealth = (short) parts[1];
            } else if (parts[0] == 3) {
                this.minCombo = (short) parts[1];
            } else if (parts[0] == 4) {
                this.reqD = (short) parts[1];
            }
        }

        return parts;
    }

    /**
     * maxTime is an upper bound and the others are lower bounds; a zero requirement always counts as
     * met. stats needs four entries, and a longer array can never pass.
     */
    public final boolean meetsReqs(int[] stats) {
        byte met = 0;
        // With maxTime 60, a stats[0] of 75 fails and adds nothing, since maxTime is not zero.
        if (stats[0] <= this.maxTime) {
            ++met;
        } else if (this.maxTime == 0) {
            ++met;
        }

        if (stats[1] >= this.minHealth) {
            ++met;
        } else if (this.minHealth == 0) {
            ++met;
        }

        if (stats[2] >= this.minCombo) {
            ++met;
        } else if (this.minCombo == 0) {
            ++met;
        }

        if (stats[3] >= this.reqD) {
            ++met;
        } else if (this.reqD == 0) {
            ++met;
        }

        if (met >= stats.length) {
            return true;
        } else {
            return false;
        }
    }

    public final void selectSlot() {
        // Called by the constructor once lastSlot is known; calling it again re-picks the slot
        // shown.
        slotIndex = GameData.random(0, lastSlot);
    }

    public final void updateUnlocked(Vector vector) {
        // Reset first, so the result depends only on the current contents of the Vector.
        unlocked = false;
        if (this.prereqId != -1) {
            for (int index = 0; index < vector.size(); ++index) {
                Unit other = (Unit) vector.elementAt(index);
                // A cleared unit whose id matches prereqId unlocks this one, unless prereqId2 is
                // also set.
                if (other.id == this.prereqId && other.cleared) {
                    unlocked = true;
                    if (this.prereqId2 != -1) {
                        unlocked = false;

                        // With a second prerequisite, unlocking also needs some cleared unit whose
                        // id is prereqId2, anywhere in the Vector.
                        for (int index2 = 0; index2 < vector.size(); ++index2) {
                            Unit other2 = (Unit) vector.elementAt(index2);
                            if (other2.id == this.prereqId2 && other2.cleared) {
                                unlocked = true;
                            }
                        }
                    }
                }
            }
        }

        // Only when both ids are -1 is the unit unlocked without checks; prereqId -1 with
        // prereqId2 set stays locked.
        if (prereqId == -1 && prereqId2 == -1) {
            unlocked = true;
        }
    }

    /**
     * The colour shows the state: cleared, unlocked or locked.
     */
    public final void drawCard(Graphics graphics, int x, int y) {
        // The status text sits 112 pixels right of the name: glyph text 150 when cleared, 151
        // otherwise.
        if (this.cleared) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[this.nameText], graphics, x, y, 240, 0, 16777215);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[150], graphics, x + 112, y, 240, 0, 16777215);
        } else if (this.unlocked) {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[this.nameText], graphics, x, y, 240, 0, 4169091);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[151], graphics, x + 112, y, 240, 0, 4169091);
        } else {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[this.nameText], graphics, x, y, 240, 0, 7039851);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[151], graphics, x + 112, y, 240, 0, 7039851);
        }
    }

    public final void drawSlot(int x, int y) {
        // Draws nothing when the unit has no slots.
        if (this.slots != null && this.slots[this.slotIndex] != null) {
            this.slots[this.slotIndex].drawFrame(x, y, 0);
        }
    }

    public final int drawSubIcons(Graphics graphics, int x, int y, int width) {
        // The y each drawGlyphText call returns becomes the start of the next row, and the last
        // one is the method's result.
        y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[iconId], graphics, x, y, width, 0, 12709295);
        if (this.subIcon1 != -1) {
            // Every present sub-icon adds a label row (texts 157 to 160) and its value row, each
            // 16 pixels below what precedes it.
            y += 16;
            int labelY = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[157], graphics, x, y, width, 0, 1533685);
            labelY += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[subIcon1], graphics, x, labelY, width, 0, 12709295);
        }

        if (this.subIcon2 != -1) {
            y += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[158], graphics, x, y, width, 0, 1533685);
            y += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[subIcon2], graphics, x, y, width, 0, 12709295);
        }

        if (this.subIcon3 != -1) {
            y += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[159], graphics, x, y, width, 0, 1533685);
            y += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[subIcon3], graphics, x, y, width, 0, 12709295);
        }

        if (this.subIcon4 != -1) {
            y += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[160], graphics, x, y, width, 0, 1533685);
            y += 16;
            y = GameCanvas.drawGlyphText(GameCanvas.glyphTexts[subIcon4], graphics, x, y, width, 0, 12709295);
        }

        return y;
    }

    public final int drawSlotInfo(Graphics graphics, int x, int y) {
        // Returns 0 when text 138 is drawn in place of a slot.
        int drawnWidth = 0;
        if (this.slots != null) {
            if (this.slots[this.slotIndex] != null) {
                // Widths are estimated at 12 pixels per glyph: a 5-glyph name puts the type at x +
                // 70, and with a 3-glyph type the result is 36 + 10 + 60 = 106.
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[this.slots[this.slotIndex].getNameText()], graphics, x, y, GameCanvas.glyphTexts[this.slots[this.slotIndex].getTypeIndex()].length * 12, 0, 16742400);
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[this.slots[this.slotIndex].getTypeIndex()], graphics, x + 10 + GameCanvas.glyphTexts[this.slots[this.slotIndex].getNameText()].length * 12, y, GameCanvas.glyphTexts[this.slots[this.slotIndex].getTypeIndex()].length * 12, 0, 7039851);
                drawnWidth = GameCanvas.glyphTexts[this.slots[this.slotIndex].getTypeIndex()].length * 12 + 10 + GameCanvas.glyphTexts[this.slots[this.slotIndex].getNameText()].length * 12;
            } else {
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[138], graphics, x, y, 240, 0, 7039851);
            }
        } else {
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[138], graphics, x, y, 240, 0, 7039851);
        }

        return drawnWidth;
    }

    public final int drawSlotBig(Graphics graphics, int x, int y, int width) {
        int drawnWidth = 0;
        if (this.slots != null) {
            if (this.slots[this.slotIndex] != null) {
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[this.slots[this.slotIndex].getTypeIndex()], graphics, x, y, width, 0, 0);
                // Returns the type text's width at 12 pixels per glyph, or 0 when text 138 is
                // drawn instead.
                drawnWidth = GameCanvas.glyphTexts[this.slots[this.slotIndex].getTypeIndex()].length * 12;
            } else {
                graphics.setColor(7039851);
                GameCanvas.drawGlyphText(GameCanvas.glyphTexts[138], graphics, x, y, 240, 0, 0);
            }
        } else {
            graphics.setColor(7039851);
            GameCanvas.drawGlyphText(GameCanvas.glyphTexts[138], graphics, x, y, 240, 0, 0);
        }

        return drawnWidth;
    }

    public final UnitSlot currentSlot() {
        // slots must be non-null, or this throws NullPointerException.
        return this.slots[this.slotIndex];
    }

    /**
     * From data[2]: the number of sub-icon rows.
     */
    public final int getSubIconCount() {
        return this.subIconCount;
    }

    public final int getStage() {
        // The stage read from data[9].
        return this.stage;
    }

    public final void setSubIcon1(int icon) {
        this.subIcon1 = icon;
    }

    public final void setSubIcon2(int icon) {
        this.subIcon2 = icon;
    }

    public final void setSubIcon3(int icon) {
        this.subIcon3 = icon;
    }

    public final void setSubIcon4(int icon) {
        this.subIcon4 = icon;
    }

    public final void setIconId(int icon) {
        this.iconId = icon;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * The name drawCard shows; its index is in glyphTexts.
     */
    public final int getNameText() {
        return this.nameText;
    }

    public final void setNameText(int text) {
        this.nameText = text;
    }

    public final byte getType() {
        // data[0] narrowed to a byte.
        return this.type;
    }

    public final int getRequireId() {
        return this.prereqId;
    }

    public final int getRequireId2() {
        return this.prereqId2;
    }

    public final int getCost() {
        // The cost read from data[5].
        return this.cost;
    }

    public final boolean isCleared() {
        return this.cleared;
    }

    public final void markCleared(boolean value) {
        this.cleared = true;
    }

    public final boolean isUnlocked() {
        // Reflects the last updateUnlocked call; false until one runs.
        return this.unlocked;
    }
}
