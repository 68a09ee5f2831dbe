import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static Actor2[] frames;
    static byte[] dataBytes;
    static int[] dataValues;
    static int dataIndex;
    private static int lastTextX;
    static int frameStep;
    static int entryIndex;
    static Graphics graphics;
    private static byte[][][] digitFrames;
    private Image iconSheet;
    private Image background;
    private Image itemBarImage;
    private int itemBarWidth;
    private int itemBarHeight;
    private Image itemImage;
    private Image markerIconImage;
    private Image markerImage;
    private byte markerSheetWidth;
    private byte markerSheetHeight;
    private Image lightPanelCorners;
    private Image tileImage;
    private int tileWidth;
    private int tileHeight;
    private static Image selectorImage;
    private static Image digitImage;
    private Image mapImage;
    private Image mapMarkerImage;
    private byte mapMarkerWidth;
    private byte mapMarkerHeight;
    private Image darkPanelCorners;
    private static int textSetIndex;
    private Image titleImage;
    private Image cloudImage;
    private Image frameImageB;
    private short cloudTopX;
    private short cloudTopY;
    private short cloudBottomX;
    private short cloudBottomY;
    private boolean[] pillarActive;
    private short[] pillarX;
    private short[] pillarY;
    private int[] pillarSpeed;
    private short[] pillarLanes;
    private byte currentItem;
    private byte leftArrowFlash;
    private byte rightArrowFlash;
    private final int[][] mapPoints;
    private final int mapPointCount;

    // Region: drawing helpers

    private void drawPillars(Graphics graphics)
    {
        // Anchor 3 is HCENTER|VCENTER, which centres the title on the 240x320 screen.
        graphics.drawImage(titleImage, 120, 160, 3);
        scrollSky();
        for (byte i = 0; i < 4; i++) {
            // Pillars are drawn before being moved, so each frame shows the previous frame's
            // positions. Strip row i of frameImageB starts at y = i*35.
            drawImageRegion(frameImageB, 0, 0 + i * 35, 192, 35, 0, pillarX[i], pillarY[i], 0);
        }
        for (byte i = 0; i < 4; i++) {
            if (!pillarActive[i]) {
                if (GameData.randomBetween(0, 10) == 1) {
                    pillarActive[i] = true;
                    pillarSpeed[i] = GameData.randomBetween(0, 3);
                }
            } else {
                // The speed index 0..n adds 4 pixels per step to the base 10 per frame. It also
                // selects the lane, so pillarLanes must have an entry for every value
                // randomBetween(0, 3) can return.
                pillarX[i] -= (10 + (pillarSpeed[i] << 2));
                pillarY[i] = pillarLanes[pillarSpeed[i]];
                // The pillar is fully off screen once its 192-pixel strip is past the left edge.
                // It restarts right of the 240-pixel screen and waits for another random roll of 1
                // before moving again.
                if (pillarX[i] < -192) {
                    pillarX[i] = 250;
                    pillarActive[i] = false;
                }
            }
        }
    }

    private void scrollSky()
    {
        drawImageRegion(cloudImage, 0, 0, 248, 101, 0, cloudTopX, cloudTopY, 0);
        drawImageRegion(cloudImage, 0, 101, 349, 132, 0, cloudBottomX, cloudBottomY, 0);
        cloudTopX -= 4;
        cloudBottomX += 5;
        // The top cloud is 248 wide and drifts left. It wraps to the right screen edge once wholly
        // off screen. The 349-wide bottom cloud drifts right and wraps the opposite way.
        if (cloudTopX < -248) {
            cloudTopX = 240;
        }
        if (cloudBottomX > 240) {
            cloudBottomX = -349;
        }
    }

    private void paintBackdrop(Graphics graphics)
    {
        drawBackdrop(graphics);
    }

    private void drawBackdrop(Graphics graphics)
    {
        graphics.drawImage(background, 0, 0, 0);
    }

    private static void drawFrameDigits()
    {
        // Colour 16763904 is 0xFFCC00. The frame drawn depends on textSetIndex counted from index
        // 60.
        drawSpriteGrid(digitFrames[60 + textSetIndex], graphics, 24, 150, 197, 0, 16763904);
    }

    private void drawItem(Graphics graphics, byte itemId, int y)
    {
        // An itemId of -1 means no item. In that case nothing is drawn and currentItem is left
        // unchanged.
        if (itemId == -1) {
            return;
        }
        currentItem = itemId;
        int width = GameData.itemRects[currentItem][2];
        // The bar is centred on x=120, half the screen width. Anchor 24 is TOP|RIGHT, so the left
        // cap ends where the fill begins.
        graphics.drawImage(itemBarImage, 120 - (width >> 1), y + 23, 24);
        graphics.setColor(4342338);
        graphics.fillRect(120 - (width >> 1), y + 23, width, itemBarHeight);
        graphics.setColor(1315860);
        // The second fill leaves a 1-pixel outer-colour line above and below, which gives the bar
        // its edge.
        graphics.fillRect(120 - (width >> 1), y + 23 + 1, width, itemBarHeight - 2);
        drawImageRegion(itemBarImage, 0, 0, itemBarWidth, itemBarHeight, 2, width + 120 - (width >> 1), y + 23, 20);
        drawImageRegion(itemImage, GameData.itemRects[currentItem][0], GameData.itemRects[currentItem][1], GameData.itemRects[currentItem][2], GameData.itemRects[currentItem][3], 0, 120, y + 23, 17);
    }

    private void drawIcon(byte iconId, int x, int y, int anchor, boolean left)
    {
        // The right-facing icon sits one icon width to the right of the left-facing one in the
        // sheet.
        drawImageRegion(iconSheet, GameData.iconRects[iconId][0] + (left ? 0 : GameData.iconRects[iconId][2]), GameData.iconRects[iconId][1], GameData.iconRects[iconId][2], GameData.iconRects[iconId][3], 0, x, y, anchor);
    }

    // Region: item drawing

    private void drawMarkerPair(Graphics graphics, byte leftIndex, byte rightIndex, int y)
    {
        drawMarkerPairAt(leftIndex, rightIndex, y, 0);
    }

    private void drawMarkerAt(Graphics graphics, byte leftIndex, byte rightIndex, int x, int y)
    {
        drawMarkerPairAt(leftIndex, (byte) 2, x, 0);
    }

    // Draws the text lines of the given page and returns the y below them
    private static int drawMenuItems(int x, int y, int flag, int anchor)
    {
        // Page 0 draws fifteen lines from digitFrames 22 to 36. Page 2 alternates cyan (0x00FFFF)
        // and white lines. Any other flag returns y unchanged.
        if (flag == 0) {
            for (byte i = 0; i < 15; i++) {
                y = drawSpriteGrid(digitFrames[i + 22], graphics, x, y, anchor, 0, 16777215);
                y += 15;
            }
            return y;
        }
        if (flag == 1) {
            y = drawSpriteGrid(digitFrames[37], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            drawSpriteGrid(digitFrames[38], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            drawSpriteGrid(digitFrames[39], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            drawSpriteGrid(digitFrames[40], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            drawSpriteGrid(digitFrames[41], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            drawSpriteGrid(digitFrames[42], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[43], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[44], graphics, x, y, anchor, 0, 16777215);
        } else if (flag == 100) {
            y = drawSpriteGrid(digitFrames[45], graphics, x, y, anchor, 0, 16777215);
            y += 15;
        } else if (flag == 2) {
            y = drawSpriteGrid(digitFrames[46], graphics, x, y, anchor, 0, 65535);
            y += 15;
            y = drawSpriteGrid(digitFrames[47], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[48], graphics, x, y, anchor, 0, 65535);
            y += 15;
            y = drawSpriteGrid(digitFrames[49], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[50], graphics, x, y, anchor, 0, 65535);
            y += 15;
            y = drawSpriteGrid(digitFrames[51], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[52], graphics, x, y, anchor, 0, 65535);
            y += 15;
            y = drawSpriteGrid(digitFrames[53], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[54], graphics, x, y, anchor, 0, 65535);
            y += 15;
            y = drawSpriteGrid(digitFrames[55], graphics, x, y, anchor, 0, 16777215);
            y += 15;
            y = drawSpriteGrid(digitFrames[56], graphics, x, y, anchor, 0, 65535);
            y += 15;
            y = drawSpriteGrid(digitFrames[57], graphics, x, y, anchor, 0, 16777215);
            y += 12;
        }
        return y;
    }

    private static void drawScrollMarker(Graphics graphics, int bar, int x, int y, int height, int step)
    {
        graphics.setColor(6842472);
        graphics.drawLine(bar, x, bar, x + y);
        graphics.setColor(7171704);
        graphics.drawLine(bar + 1, x, bar + 1, x + y);
        graphics.setColor(2404619);
        // The thumb length is y/height with integer division. For example, y=100, height=5 and
        // step=2 draw the thumb from x+40 to x+60. A height of zero throws ArithmeticException.
        graphics.drawLine(bar, x + step * (y / height), bar, x + step * (y / height) + y / height);
        graphics.setColor(2396177);
        graphics.drawLine(bar + 1, x + step * (y / height), bar + 1, x + step * (y / height) + y / height);
    }

    private void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(1644825);
        // The body starts 11 pixels down, below the bevel rows at y+5 to y+8. The bottom edge and
        // corners are shifted 6 pixels left, which gives the panel its slanted outline.
        graphics.fillRect(x, y + 11, width, height - 11);
        graphics.setColor(3289650);
        graphics.fillRect(x, y + 5, width, 1);
        graphics.setColor(9211020);
        graphics.fillRect(x, y + 6, width, 1);
        graphics.setColor(3092271);
        graphics.fillRect(x, y + 7, width, 1);
        graphics.setColor(5592405);
        graphics.fillRect(x, y + 8, width, 1);
        graphics.setColor(1644825);
        graphics.fillRect(x, y + 9, width, 2);
        graphics.setColor(1644825);
        graphics.fillRect(x - 6, y + height, width, 2);
        graphics.setColor(5592405);
        graphics.fillRect(x - 6, y + height + 2, width, 1);
        graphics.setColor(3092271);
        graphics.fillRect(x - 6, y + height + 3, width, 1);
        graphics.setColor(9211020);
        graphics.fillRect(x - 6, y + height + 4, width, 1);
        graphics.setColor(3289650);
        graphics.fillRect(x - 6, y + height + 5, width, 1);
        graphics.setColor(3289650);
        graphics.fillRect(x - 14, y + 11, 1, height - 11);
        graphics.setColor(9211020);
        graphics.fillRect(x - 13, y + 11, 1, height - 11);
        graphics.setColor(3092271);
        graphics.fillRect(x - 12, y + 11, 1, height - 11);
        graphics.setColor(5592405);
        graphics.fillRect(x - 11, y + 11, 1, height - 11);
        graphics.setColor(2039583);
        graphics.fillRect(x - 10, y + 11, 1, height - 11);
        graphics.setColor(1644825);
        graphics.fillRect(x - 9, y + 11, 9, height - 11);
        graphics.setColor(1644825);
        graphics.fillRect(x + width, y + 11, 3, height - 11);
        graphics.setColor(1776411);
        graphics.fillRect(x + width + 3, y + 11, 1, height - 11);
        graphics.setColor(5592405);
        graphics.fillRect(x + width + 4, y + 11, 1, height - 11);
        graphics.setColor(3092271);
        graphics.fillRect(x + width + 5, y + 11, 1, height - 11);
        graphics.setColor(9211020);
        graphics.fillRect(x + width + 6, y + 11, 1, height - 11);
        graphics.setColor(3289650);
        graphics.fillRect(x + width + 7, y + 11, 1, height - 11);
        // The 14x11 and 8x8 corner pieces are reused for the opposite corners with transform 3.
        drawImageRegion(darkPanelCorners, 0, 0, 14, 11, 0, x, y, 24);
        drawImageRegion(darkPanelCorners, 14, 0, 8, 8, 0, x + width, y + 5, 20);
        drawImageRegion(darkPanelCorners, 0, 0, 14, 11, 3, x + width - 6, y + height, 20);
        drawImageRegion(darkPanelCorners, 14, 0, 8, 8, 3, x - 6, y + height - 2, 24);
    }

    private void drawPanelWide(Graphics graphics, int x, int y, int width, int height)
    {
        // These offsets make the panel fill exactly the box passed in. The left bevel starts at
        // the new x-14, which is the old x. The last right column, new x+width+7, works out to old
        // x + old width - 1.
        x += 14;
        width -= 10;
        width -= 12;
        int color = 7697781;
        graphics.setColor(color);
        graphics.fillRect(x, y + 11, width, height - 11);
        graphics.setColor(3289650);
        graphics.fillRect(x, y + 5, width, 1);
        graphics.setColor(9211020);
        graphics.fillRect(x, y + 6, width, 1);
        graphics.setColor(3092271);
        graphics.fillRect(x, y + 7, width, 1);
        graphics.setColor(5592405);
        graphics.fillRect(x, y + 8, width, 1);
        graphics.setColor(color);
        graphics.fillRect(x, y + 9, width, 2);
        graphics.setColor(color);
        graphics.fillRect(x - 6, y + height, width, 2);
        graphics.setColor(5592405);
        graphics.fillRect(x - 6, y + height + 2, width, 1);
        graphics.setColor(3092271);
        graphics.fillRect(x - 6, y + height + 3, width, 1);
        graphics.setColor(9211020);
        graphics.fillRect(x - 6, y + height + 4, width, 1);
        graphics.setColor(3289650);
        graphics.fillRect(x - 6, y + height + 5, width, 1);
        graphics.setColor(3289650);
        graphics.fillRect(x - 14, y + 11, 1, height - 11);
        graphics.setColor(9211020);
        graphics.fillRect(x - 13, y + 11, 1, height - 11);
        graphics.setColor(3092271);
        graphics.fillRect(x - 12, y + 11, 1, height - 11);
        graphics.setColor(5592405);
        graphics.fillRect(x - 11, y + 11, 1, height - 11);
        graphics.setColor(color);
        graphics.fillRect(x - 10, y + 11, 1, height - 11);
        graphics.setColor(color);
        graphics.fillRect(x - 9, y + 11, 9, height - 11);
        graphics.setColor(color);
        graphics.fillRect(x + width, y + 11, 3, height - 11);
        graphics.setColor(color);
        graphics.fillRect(x + width + 3, y + 11, 1, height - 11);
        graphics.setColor(5592405);
        graphics.fillRect(x + width + 4, y + 11, 1, height - 11);
        graphics.setColor(3092271);
        graphics.fillRect(x + width + 5, y + 11, 1, height - 11);
        graphics.setColor(9211020);
        graphics.fillRect(x + width + 6, y + 11, 1, height - 11);
        graphics.setColor(3289650);
        graphics.fillRect(x + width + 7, y + 11, 1, height - 11);
        drawImageRegion(lightPanelCorners, 0, 0, 14, 11, 0, x, y, 24);
        drawImageRegion(lightPanelCorners, 14, 0, 8, 8, 0, x + width, y + 5, 20);
        drawImageRegion(lightPanelCorners, 0, 0, 14, 11, 3, x + width - 6, y + height, 20);
        drawImageRegion(lightPanelCorners, 14, 0, 8, 8, 3, x - 6, y + height - 2, 24);
    }

    private void drawTiledArea(Graphics graphics, int x, int y, int width, int height)
    {
        if (width <= tileWidth && height <= tileHeight) {
            drawImageRegion(tileImage, 0, 0, width, height, 0, x, y, 0);
        } else if (width <= tileWidth && height > tileHeight) {
            byte i;
            // These byte counters cap each direction at 127 whole tiles. For example, width 50
            // with tileWidth 16 gives tiles at x, x+16 and x+32, plus a 2-pixel strip at x+48.
            for (i = 0; i < height / tileHeight; i++) {
                drawImageRegion(tileImage, 0, 0, width, tileHeight, 0, x, y + i * tileHeight, 0);
            }
            if (height % tileHeight > 0) {
                drawImageRegion(tileImage, 0, 0, width, height % tileHeight, 0, x, y + i * tileHeight, 0);
            }
        } else if (width > tileWidth && height <= tileHeight) {
            byte i;
            for (i = 0; i < width / tileWidth; i++) {
                drawImageRegion(tileImage, 0, 0, tileWidth, height, 0, x + i * tileWidth, y, 0);
            }
            if (width % tileWidth > 0) {
                drawImageRegion(tileImage, 0, 0, width % tileWidth, height, 0, x + i * tileWidth, y, 0);
            }
        } else if (width > tileWidth && height > tileHeight) {
            byte i = 0;
            byte j = 0;
            for (j = 0; j < width / tileWidth; j++) {
                for (i = 0; i < height / tileHeight; i++) {
                    drawImageRegion(tileImage, 0, 0, tileWidth, tileHeight, 0, x + j * tileWidth, y + i * tileHeight, 0);
                }
            }
            // This relies on j and i still holding the full-tile counts left by the loops above.
            if (width % tileWidth > 0) {
                for (i = 0; i < height / tileHeight; i++) {
                    drawImageRegion(tileImage, 0, 0, width % tileWidth, tileHeight, 0, x + j * tileWidth, y + i * tileHeight, 0);
                }
                drawImageRegion(tileImage, 0, 0, width % tileWidth, height % tileHeight, 0, x + j * tileWidth, y + i * tileHeight, 0);
            }
            // This relies on i still holding height/tileHeight from the earlier loops, so the
            // remainder row sits below the last full row.
            if (height % tileHeight > 0) {
                byte j2;
                for (j2 = 0; j2 < width / tileWidth; j2++) {
                    drawImageRegion(tileImage, 0, 0, tileWidth, height % tileHeight, 0, x + j2 * tileWidth, y + i * tileHeight, 0);
                }
                drawImageRegion(tileImage, 0, 0, width % tileWidth, height % tileHeight, 0, x + j2 * tileWidth, y + i * tileHeight, 0);
            }
        }
        drawFrameBorder(graphics, x, y, width, height);
    }

    private static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(1776411);
        // drawRect covers width+1 by height+1 pixels. The lighter inner outline is inset by one
        // pixel on each side.
        graphics.drawRect(x, y, width, height);
        graphics.setColor(9868694);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    private void drawSelector(Graphics graphics, int x, int y, int width, int value, int baseX, boolean showMarkers)
    {
        graphics.setColor(3881527);
        graphics.fillRect(x + 30 - 1, y, width - 60 + 1, 15);
        graphics.setColor(4671303);
        graphics.fillRect(x + 30, y + 1, width - 60, 13);
        // Each flash counter drops by one per paint. Setting it to N highlights that arrow for N
        // frames using the sheet row at y=24 instead of y=9.
        if (leftArrowFlash > 0) {
            drawImageRegion(selectorImage, 0, 24, 30, 15, 0, x, y, 0);
            leftArrowFlash--;
        } else {
            drawImageRegion(selectorImage, 0, 9, 30, 15, 0, x, y, 0);
        }
        if (rightArrowFlash > 0) {
            drawImageRegion(selectorImage, 0, 24, 30, 15, 2, x + width, y, 24);
            rightArrowFlash--;
        } else {
            drawImageRegion(selectorImage, 0, 9, 30, 15, 2, x + width, y, 24);
        }
        if (showMarkers) {
            drawImageRegion(selectorImage, 0, 0, 10, 9, 0, x + 15, y + 3, 0);
            drawImageRegion(selectorImage, 10, 0, 9, 9, 0, x + width - 15, y + 3, 24);
        }
        // The value is shown one-based, right-aligned ending 3 pixels left of centre. The glyph
        // drawn next separates it from baseX, which is left-aligned 5 pixels right of centre.
        drawNumber(digitImage, value + 1, digitImage.getHeight() / 2, digitImage.getHeight() / 2, x + (width >> 1) - 3, y + 5, 1, 1, graphics);
        drawImageRegion(selectorImage, 19, 2, 5, 5, 0, x + (width >> 1) - 2, y + 5, 0);
        drawNumber(digitImage, baseX, digitImage.getHeight() / 2, digitImage.getHeight() / 2, x + (width >> 1) + 5, y + 5, 1, 0, graphics);
    }

    // Region: UI components

    // Draws value from a strip of ten digit glyphs, one clipped glyph at a time;
    // digitWidth selects left-aligned (0), right-aligned (1) or centred (2) output
    private static int drawNumber(Image image, int value, int digitHeight, int height, int x, int y, int glyphHeight, int digitWidth, Graphics graphics)
    {
        int gap = 1;
        // Each glyph is one tenth of the strip width, so the image must hold ten equal cells for
        // the digits 0 to 9, in that order.
        int i = image.getWidth() / 10;
        String text = Integer.toString(value);
        if (digitWidth == 0) {
            for (int j = 0; j < text.length(); j++) {
                int digit = text.charAt(j) - 48;
                graphics.setClip(x, y, i, height);
                // Shifting the strip left by digit cells puts that digit under the one-glyph clip.
                // Drawing it digitHeight higher shows the image rows from digitHeight downwards.
                // drawSelector passes half the image height, which shows the lower half.
                graphics.drawImage(image, x + -digit * i, y - digitHeight, 0);
                x += i + gap;
            }
        } else if (digitWidth == 1) {
            // In right alignment x is the right edge, and digits are drawn last to first while
            // moving left.
            for (int j = text.length() - 1; j >= 0; j--) {
                x -= i;
                int digit = text.charAt(j) - 48;
                graphics.setClip(x, y, i, height);
                graphics.drawImage(image, x + -digit * i, y - digitHeight, 0);
                x -= gap;
            }
        } else if (digitWidth == 2) {
            // Centring subtracts half the glyph widths but not the gaps. For example, 42 with
            // 10-pixel glyphs at x=120 starts at 110, draws at 110 and 121, and returns 132.
            x -= text.length() * i / 2;
            for (int j = 0; j < text.length(); j++) {
                int digit = text.charAt(j) - 48;
                graphics.setClip(x, y, i, height);
                graphics.drawImage(image, x + -digit * i, y - digitHeight, 0);
                x += i + gap;
            }
        }
        // The end x is kept in lastTextX as well as returned. With right alignment it is the left
        // edge of the leading digit minus one gap.
        lastTextX = x;
        // The clip is reset to the full 240x320 screen rather than restored, so any clip the
        // caller had set is gone afterwards.
        graphics.setClip(0, 0, 240, 320);
        return x;
    }

    private void drawMarker(int itemId, boolean selected, int markerY, int markerX)
    {
        if (itemId == -1) {
            return;
        }
        byte halfW = (byte) (markerSheetWidth >> 1);
        byte halfH = (byte) (markerSheetHeight >> 1);
        // The selected marker uses the left half of the sheet and sits at the left edge. The other
        // uses the right half and is placed from the right edge, 239 - halfW - markerX. A positive
        // markerY pushes both below the screen bottom.
        drawImageRegion(markerImage, selected ? 0 : (int) halfW, 0, halfW, halfH, 0, selected ? markerX + 1 : 239 - halfW - markerX, 319 - halfH + markerY, 0);
        // Anchor 3 centres the item icon inside the marker frame drawn just before it.
        drawImageRegion(markerIconImage, GameData.markerRects[itemId][0], GameData.markerRects[itemId][1], GameData.markerRects[itemId][2], GameData.markerRects[itemId][3], 0, selected ? markerX + 1 + (halfW >> 1) : 239 - (halfW >> 1) - markerX, 319 - (halfH >> 1) + markerY,
            3);
    }

    private void drawMarkerPairAt(byte leftIndex, byte rightIndex, int y, int x)
    {
        drawMarker(leftIndex, true, y, x);
        drawMarker(rightIndex, false, y, x);
    }

    private void drawBackdropTiles(Graphics graphics, int topX, int topY, int count)
    {
        graphics.drawImage(mapImage, topX, topY, 3);
        for (byte i = 0; i < mapPointCount; i++) {
            // Every point first gets the frame at column mapPoints.length, so the marker sheet
            // needs mapPoints.length + 1 frames.
            drawImageRegion(mapMarkerImage, mapMarkerWidth * mapPoints.length, 0, mapMarkerWidth, mapMarkerHeight, 0, mapPoints[i][0], mapPoints[i][1], 3);
        }
        // The first count points are then overdrawn with frames in reverse column order, so count
        // must not exceed mapPointCount or mapPoints.length.
        for (byte i = 0; i < count; i++) {
            drawImageRegion(mapMarkerImage, mapMarkerWidth * (mapPoints.length - 1 - i), 0, mapMarkerWidth, mapMarkerHeight, 0, mapPoints[i][0], mapPoints[i][1], 3);
        }
    }
}
