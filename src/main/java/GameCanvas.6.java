import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
    private static String[] resourceNames;
    public static Screen2[] sprites;
    public static Screen2 currentScreen;
    static Actor2[] frames;
    static byte[] buffer;
    static int[] entryOffsets;
    static short[] nextLinks;
    static int frameTick;
    static int stateTimer;
    private static short[] groupIds;
    private static byte[] groupSizes;
    private static short[][] groupFrames;
    static byte[][][] frameParts;
    static int curMapId;
    static int counter;
    static int levelStage;
    private static int pendingLevelId;
    private static Actor currentMenu;
    private static boolean menuOpen;
    static int sceneTimer;
    private static short[] actionCounters;
    static int[] levels;
    private static int levelIndex;
    private static short[] recordScores;
    private static int groupCount;
    private static Image[] backgrounds;
    static int charIndexA;
    static int charIndexB;
    static int menuIndex;
    static short[][] particles;
    static int particleCount;
    static boolean paused;
    static boolean[] unlocked;
    static int selectedItem;
    static boolean soundOn;
    static int volume;
    static int currentMode;
    static byte[][][] animations;
    private static byte[][][] digitFrames;
    private static Actor titleMenu;
    private static Actor[] subMenus;
    private static Actor arrowSprite;
    private static Actor cursorSprite;
    private Image background;
    private Image scratchImage;
    private Image barImage;
    private Actor bannerSprite;
    private Image bannerImage;
    static SaveData saveData;
    private Actor labelSprite;
    private static Actor bottomMenu;
    private static boolean scrollOpening;
    private static boolean scrollWidening;
    private static boolean scrollClosing;
    private static int pendingMode;
    private Image topImage;
    private int topWidth;
    private int topHeight;
    private Image headTitleImage;
    private Image commandTextImage;
    private Image commandBackImage;
    private byte commandBackWidth;
    private byte commandBackHeight;
    private Image goldBoxImage;
    private Image grayBoxImage;
    private int grayBoxWidth;
    private int grayBoxHeight;
    private static Image propsCommandImage;
    private Image statusPanel;
    private static Image smallNumberImage;
    private static Image hintImage;
    private static Image statusIcons;
    private static Image statusFrame;
    private Image optionBoxImage;
    private Image optionVoiceImage;
    private byte voiceFrameWidth;
    private byte voiceFrameHeight;
    static Image tabImage;
    static Image tabSelectedImage;
    static Image arrowImage;
    static Image pointerImage;
    static Image frameImage;
    private Image iconsImage;
    private Image headerImage;
    private Image footerImage;
    private Image slotImage;
    private Image selectImage;
    private static int shakeCount;
    private Image titleImage;
    private Image cloudImage;
    private Image logoImage;
    private Image listImage;
    private static int listItemWidth;
    private static int listItemHeight;
    private static boolean hintSliding;
    private static short hintOffset;
    private boolean panelActive;
    private boolean panelWasActive;
    private int bgScrollX;
    private int cloudTopX;
    private int cloudBottomX;
    private byte[] revealWidths;
    private static byte revealStep;
    private Image scrollImage;
    private Image dividerImage;
    private Image dividerShadowImage;
    private short[] alphaValues;
    private static int scrollMaxHeight;
    private static int scrollMaxWidth;
    private static int scrollWidth;
    private static int scrollHeight;
    private static int scrollSpeed;

    /**
     * Level data is dropped and collected before sprites, frame data and the buffer are released.
     * Frame 23 keeps its data. actionCounters must hold at least 4 entries.
     */
    private static void releaseResources(boolean keep) {
        levels = null;
        recordScores = null;
        groupIds = null;
        groupSizes = null;
        groupFrames = null;
        frameParts = null;
        curMapId = -1;
        counter = -1;
        pendingLevelId = -1;
        menuOpen = false;
        Actor.player = null;
        Actor.companion = null;
        clearLevelData();
        clearEffects();
        clearEnemies();
        groupCount = 0;
        curMapId = -1;
        counter = -1;
        pendingLevelId = -1;
        currentMenu = null;
        menuOpen = false;
        clearScripts();
        actionCounters[0] = 0;
        actionCounters[1] = 0;
        actionCounters[2] = 0;
        actionCounters[3] = 0;
        System.gc();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < frames.length; i++) {
            if (i != 23) {
                frames[i].data = null;
            }
        }
        currentScreen = null;
        buffer = null;
        System.gc();
    }

    private static void loadSprite(int index, boolean byIndex) {
        if (byIndex) {
            // Enemy kinds load only when they are one of the two selected characters. Anything
            // else by index always loads.
            if (Actor.isEnemyKind(index) && charIndexA != index && charIndexB != index) {
                return;
            }
            // Sprites already loaded are kept, not reloaded.
            if (sprites[index] == null) {
                sprites[index] = new Screen2();
                sprites[index].load(resourceNames[index]);
                sprites[index].setOrigin(0, 0);
                sprites[index].build();
            }
        } else {
            // A sprite loads only if its flag word has the bit for levelIndex. Level 3 tests mask
            // 8. Long shifts use only the low 6 bits of levelIndex.
            long mask = 1L << levelIndex;
            if ((Actor2.flagMasks[index] & mask) == 0) {
                return;
            }
            if (sprites[index] == null) {
                sprites[index] = new Screen2();
                sprites[index].load(resourceNames[index]);
                sprites[index].setOrigin(0, 0);
                sprites[index].build();
            }
        }
    }

    /**
     * Reads length bytes as a big-endian unsigned value, e.g. {0x01, 0xFF} with length 2 gives
     * 511. With length 4 the top bit lands in the int sign.
     */
    static int readUnsigned(byte[] data, int offset, int length) {
        int rs = 0;
        for (int i = 0; i < length; i++) {
            rs <<= 8;
            rs |= data[offset + i] & 0xFF;
        }
        return rs;
    }

    /**
     * Only low is masked, so the sign of high is kept. high 0xFF, low 0x10 gives 0xFF10, which is
     * -240.
     */
    static short combineBytes(byte high, byte low) {
        return (short) (high << 8 | (low) & 0xFF);
    }

    //初始化加载固定的图片
    private void loadImages() {
        DataInputStream in = null;
        try {
            digitFrames = null;
            in = new DataInputStream("/loadingfont.bin".getClass().getResourceAsStream("/loadingfont.bin"));
            // File layout is a short entry count, then per entry one row-count byte followed by
            // that many 18-byte rows. On IOException reading stops silently and entries not yet
            // read stay null.
            digitFrames = new byte[in.readShort()][][];
            for (int i = 0; i < digitFrames.length; i++) {
                byte hight = in.readByte();
                digitFrames[i] = new byte[hight][18];
                for (int y = 0; y < hight; y++) {
                    in.read(digitFrames[i][y], 0, digitFrames[i][y].length);
                }
            }
        } catch (IOException e) {
        }

        Image bg = loadImage("/menubackground.img");
        // The tile is repeated into a fixed 240x320 image. The extra +1 column and row cover a
        // partial tile, e.g. a 64-pixel tile gives 4 columns covering 256 pixels.
        background = Image.createImage(240, 320);
        Graphics bg_g = background.getGraphics();
        for (byte i = 0; i < 240 / bg.getWidth() + 1; i++) {
            for (byte j = 0; j < 320 / bg.getHeight() + 1; j++) {
                bg_g.drawImage(bg, 0 + i * bg.getWidth(), 0 + j * bg.getHeight(), 0);
            }
        }
        barImage = loadImage("/Loginbar.img");
        topImage = loadImage("/BackgTOP.img");
        topWidth = topImage.getWidth();
        topHeight = topImage.getHeight();
        headTitleImage = loadImage("/BackgHeadStr.img");
        commandTextImage = loadImage("/CommdStr.img");
        commandBackImage = loadImage("/CommdBack.img");
        commandBackWidth = (byte) commandBackImage.getWidth();
        commandBackHeight = (byte) commandBackImage.getHeight();
        propsCommandImage = loadImage("/PropsCommd.img");
        if (optionBoxImage == null) {
            optionBoxImage = loadImage("/optionbox.img");
        }
        optionBoxImage.getWidth();
        optionBoxImage.getHeight();
        if (optionVoiceImage == null) {
            optionVoiceImage = loadImage("/optionvoice.img");
        }
        // The voice image holds 8 frames side by side, so one frame is a quarter of half its
        // width.
        voiceFrameWidth = (byte) (optionVoiceImage.getWidth() / 8);
        voiceFrameHeight = (byte) optionVoiceImage.getHeight();
        if (goldBoxImage == null) {
            goldBoxImage = loadImage("/BOX_Gold_brink.img");
        }
        goldBoxImage.getWidth();
        goldBoxImage.getHeight();
        if (grayBoxImage == null) {
            grayBoxImage = loadImage("/MenuGrayBox.img");
        }
        grayBoxWidth = grayBoxImage.getWidth();
        grayBoxHeight = grayBoxImage.getHeight();
        smallNumberImage = loadImage("/Smallnumber.img");
        // alphaValues must already be allocated before this runs.
        for (byte i = 0; i < alphaValues.length; i++) {
            alphaValues[i] = 245;
        }
    }

    private static void initSaveData() {
        // Runs only once. init() is called whether or not load() found a usable record; failure is
        // only logged.
        if (saveData == null) {
            if (!(saveData = new SaveData()).load()) {
                System.out.println("\u8bb0\u5f55\u635f\u574f\u6216\u7a7a\u8bb0\u5f55");
            }
            saveData.init();
        }
    }

    private void releaseMenuImages() {
        if (bottomMenu != null) {
            freeImages(bottomMenu.imageData);
        }
        bottomMenu = null;
        if (labelSprite != null) {
            freeImages(labelSprite.imageData);
        }
        labelSprite = null;
        // Frames 20 and 21 lose their data here. The menu actors themselves stay referenced; only
        // their image data is freed.
        frames[20].data = null;
        frames[21].data = null;
        headerImage = null;
        footerImage = null;
        selectImage = null;
        tabImage = null;
        tabSelectedImage = null;
        arrowImage = null;
        pointerImage = null;
        slotImage = null;
        iconsImage = null;
        frameImage = null;
        statusPanel = null;
        statusIcons = null;
        statusFrame = null;
        if (titleMenu != null) {
            freeImages(titleMenu.imageData);
        }
        if (subMenus != null) {
            // Every subMenus entry must be non-null whenever the array is.
            for (byte i = 0; i < subMenus.length; i++) {
                freeImages(subMenus[i].imageData);
            }
        }
        if (cursorSprite != null) {
            freeImages(cursorSprite.imageData);
        }
        if (bannerSprite != null) {
            freeImages(bannerSprite.imageData);
        }
        if (arrowSprite != null) {
            freeImages(arrowSprite.imageData);
        }
        bannerImage = null;
        dividerImage = null;
        dividerShadowImage = null;
        titleImage = null;
        cloudImage = null;
        logoImage = null;
        listImage = null;
        scratchImage = null;
        hintImage = null;
        System.gc();
        System.out.println("\u91ca\u653e\u8d44\u6e90");
    }

    private static void startTransition() {
        // Opening always starts with the height phase. Widening stays false until height reaches
        // its maximum.
        scrollOpening = true;
        scrollWidening = false;
    }

    private static void requestMode(int mode) {
        pendingMode = mode;
        scrollClosing = true;
    }

    /**
     * True only when no opening, widening or closing phase is in progress.
     */
    private static boolean isIdle() {
        return !(scrollOpening || scrollWidening || scrollClosing);
    }

    // Opens the scroll panel (height, then width) or closes it and switches to the target mode
    private static void updateTransition(int target) {
        // Each pending shake moves height by +1 or -1 depending on parity. Starting from an even
        // count the steps cancel out, so height ends unchanged.
        if (shakeCount > 0) {
            scrollHeight += (shakeCount % 2 == 0 ? 1 : -1);
            shakeCount--;
        }
        if (scrollWidening) {
            // Width grows geometrically: it doubles and adds 2 each tick (0, 2, 6, 14, 30, 62…).
            // Once it passes scrollMaxWidth it is clamped, and all three phase flags are cleared,
            // which ends the transition.
            scrollWidth += scrollWidth + 2;
            if (scrollWidth > scrollMaxWidth) {
                scrollWidth = scrollMaxWidth;
                scrollOpening = false;
                scrollWidening = false;
                scrollClosing = false;
            }
        } else if (scrollOpening) {
            // Height also doubles each tick, plus scrollSpeed. With speed 4 and a start at 0 it
            // goes 4, 12, 28, 60. On overshoot it is clamped and the width phase starts.
            scrollHeight += (scrollHeight + scrollSpeed);
            if (scrollHeight > scrollMaxHeight) {
                scrollHeight = scrollMaxHeight;
                scrollOpening = false;
                scrollWidening = true;
            }
        } else if (scrollClosing) {
            // Closing runs in the reverse order of opening: width drops 20 per tick to 0 first.
            // Only then does height shrink by 40 per tick.
            scrollWidth -= 20;
            if (scrollWidth <= 0) {
                scrollWidth = 0;
            }
            if (scrollWidth == 0) {
                scrollHeight -= 40;
                // The switch to the target scene happens only once height reaches -20, after the
                // panel has fully collapsed.
                if (scrollHeight <= -20) {
                    scrollHeight = -20;
                    System.out.println("gotomode=" + target);
                    setScene(target);
                }
            }
        }
    }

    private static int getScrollRemaining() {
        // Zero once the scroll is fully open.
        return scrollMaxHeight - scrollHeight;
    }

    private void drawTitleScene(Graphics g, int selectedIndex) {
        // The background wraps horizontally. When fewer than 240 pixels remain after bgScrollX,
        // the tail is drawn and the image start is placed right after it. For width 400 and
        // bgScrollX 200, the tail is 200 pixels and the start is drawn at x 200.
        if (bgScrollX <= backgrounds[0].getWidth() - 240) {
            g.drawRegion(backgrounds[0], bgScrollX, 0, 240, backgrounds[0].getHeight(), 0, 0, 0, 0);
        } else {
            g.drawRegion(backgrounds[0], bgScrollX, 0, backgrounds[0].getWidth() - bgScrollX, backgrounds[0].getHeight(), 0, 0, 0, 0);
            g.drawRegion(backgrounds[0], 0, 0, 240, 320, 0, backgrounds[0].getWidth() - bgScrollX, 0, 0);
        }
        bgScrollX += 8;

        if (bgScrollX >= (backgrounds[0].getWidth())) {
            bgScrollX = 0;
        }

        g.drawImage(backgrounds[3], 120, 200, Graphics.TOP | Graphics.HCENTER);

        // Clips to three rows: previous, selected at y 235, next. The first item shows the last
        // one above it, and the last item shows the first below it.
        g.setClip(120 - listImage.getWidth() / 2, 235 - listItemHeight, listItemWidth, 3 * listItemHeight);
        if (selectedIndex == 0) {
            drawImageRegion(listImage, 0, (GameData.menuItems.length - 1) * listItemHeight, listItemWidth, listItemHeight, 0, 120 - listImage.getWidth() / 2, 235 - listItemHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(listImage, 0, (selectedIndex - 1) * listItemHeight, listItemWidth, listItemHeight, 0, 120 - listImage.getWidth() / 2, 235 - listItemHeight, Graphics.TOP | Graphics.LEFT);

        }
        drawImageRegion(listImage, 0, selectedIndex * listItemHeight, listItemWidth, listItemHeight, 0, 120 - listImage.getWidth() / 2, 235, Graphics.TOP | Graphics.LEFT);
        if (selectedIndex == GameData.menuItems.length - 1) {
            drawImageRegion(listImage, 0, 0, listItemWidth, listItemHeight, 0, 120 - listImage.getWidth() / 2, 235 + listItemHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(listImage, 0, (selectedIndex + 1) * listItemHeight, listItemWidth, listItemHeight, 0, 120 - listImage.getWidth() / 2, 235 + listItemHeight, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);
        // Two copies of the cloud strip, the second flipped, sit side by side and move 12 pixels
        // per frame. Past the right limit they restart at minus twice the strip width.
        g.drawRegion(backgrounds[1], 0, 0, backgrounds[1].getWidth(), backgrounds[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, cloudTopX, 0, 0);
        g.drawRegion(backgrounds[1], 0, 0, backgrounds[1].getWidth(), backgrounds[1].getHeight(), Sprite.TRANS_ROT180, cloudTopX + backgrounds[1].getWidth(), 0, 0);
        cloudTopX += 12;
        if (cloudTopX > 2 * backgrounds[1].getWidth() - 240) {
            cloudTopX = -2 * backgrounds[1].getWidth();
        }

        g.drawImage(backgrounds[1], cloudBottomX, 320 - backgrounds[1].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backgrounds[1], 0, 0, backgrounds[1].getWidth(), backgrounds[1].getHeight(), Sprite.TRANS_MIRROR, cloudBottomX + backgrounds[1].getWidth(), 320 - backgrounds[1].getHeight(), 0);

        cloudBottomX += 12;
        if (cloudBottomX > 2 * backgrounds[1].getWidth() - 240) {
            cloudBottomX = -2 * backgrounds[1].getWidth();
        }

        g.drawRegion(backgrounds[2], 0, 0, backgrounds[2].getWidth(), backgrounds[2].getHeight(), 0, 120 - backgrounds[2].getWidth() / 2, 65, 0);
    }

    private static void showMainMenu() {
        titleMenu.restart();
        for (byte i = 0; i < subMenus.length; i++) {
            subMenus[i].restart();
        }
        hintSliding = true;
        hintOffset = 0;
    }

    private static void showOptionsMenu(boolean isFirstLevel) {
        revealStep = 0;
        cursorSprite.restart();
        cursorSprite.setSequence((isFirstLevel ? 2 : 8));
        hintSliding = true;
        hintOffset = 0;
    }

    private void drawSideMenu(Graphics g, int x, int y, byte selectedIndex) {
        if (isIdle()) {
            panelActive = true;
            // Detects the first idle frame after a transition, so the cursor sequence and the
            // hidden hint position are reset once, not every frame.
            if (panelWasActive != panelActive) {
                cursorSprite.setSequence(2);
                hintOffset = 55;
            }
            panelWasActive = panelActive;

            // Actor positions are 8.8 fixed point, so x 100 becomes 25600.
            cursorSprite.xPos = (x) << 8;
            cursorSprite.yPos = (y) << 8;
            cursorSprite.draw(g);
            cursorSprite.nextFrame();
            // The clip is centred on the widest reveal step, so the icon opens from the middle
            // outward. With widths 60 final and 20 current, the clip starts at 83 + 30 - 10 = 103
            // and is 20 wide.
            g.setClip(83 + (revealWidths[revealWidths.length - 1] >> 1) - (revealWidths[revealStep] >> 1), 229, revealWidths[revealStep], GameData.iconBounds[selectedIndex][3]);
            drawIcon(selectedIndex, 83, 229, 0, true);
            g.setClip(0, 0, 240, 320);
            if (cursorSprite.isNearEnd(3)) {
                revealStep++;
            }
            if (currentMode != 71 && currentMode != 13 && currentMode != 11) {
                if (animations != null && scratchImage != null) {
                    g.drawImage(scratchImage, 1, 265 + hintOffset, 0);
                    drawSpriteGrid(animations[selectedIndex + 197], g, 8, 276 + hintOffset, scratchImage.getWidth() - 14, 0, 0xffffff);
                    // A larger hintOffset pushes the hint lower. Sliding moves it down by 30 to
                    // 55, then it returns by 20 per frame to 0: 0, 30, 55, 35, 15, 0.
                    if (hintSliding) {
                        hintOffset += 30;
                        if (hintOffset >= 55) {
                            hintOffset = 55;
                            hintSliding = false;
                        }
                    } else {
                        hintOffset -= 20;
                        if (hintOffset <= 0) {
                            hintOffset = 0;
                        }
                    }
                }
            }
        } else {
            cursorSprite.xPos = x << 8;
            cursorSprite.yPos = y << 8;
            cursorSprite.draw(g);
            panelActive = false;
            panelWasActive = false;
        }
    }

    private void drawScrollList(Graphics g, int i) {
        // The scroll slides in from above by the part of its height not yet opened. i is the body
        // height between the two caps.
        if (currentMode == 91) {
            g.drawImage(scrollImage, 120, 8 - (scrollMaxHeight - scrollHeight) + 75 + 8, 1 | 16);
            int o = 8 + scrollImage.getHeight() - (scrollMaxHeight - scrollHeight);
            g.setColor(255 << 16);
            // The body is filled from the 55-pixel strip starting at row 84 of the scroll image,
            // clipped to i minus both caps.
            g.setClip(120 - (scrollImage.getWidth() >> 1), o, scrollImage.getWidth(), i - (scrollImage.getHeight() << 1));
            for (byte row = 0; row < (i - (scrollImage.getHeight() << 1)) / 55 + 1; row++) {
                drawImageRegion(scrollImage, 0, 84, scrollImage.getWidth(), 55, 0, 120, o, 1 | 16);
            }
            g.setClip(0, 0, 240, 320);
            // The bottom cap is the top cap drawn with transform 1 and anchored by its bottom
            // edge.
            drawImageRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), 1, 120, i + 8 - (scrollMaxHeight - scrollHeight) + 68, 32 | 1);
        } else {
            g.drawImage(scrollImage, 120, 8 - (scrollMaxHeight - scrollHeight), 1 | 16);
            int top = 8 + scrollImage.getHeight() - (scrollMaxHeight - scrollHeight);
            g.setColor(255 << 16);
            g.setClip(120 - (scrollImage.getWidth() >> 1), top, scrollImage.getWidth(), i - (scrollImage.getHeight() << 1));
            for (byte row = 0; row < (i - (scrollImage.getHeight() << 1)) / 55 + 1; row++) {
                drawImageRegion(scrollImage, 0, 84, scrollImage.getWidth(), 55, 0, 120, top, 1 | 16);
            }
            g.setClip(0, 0, 240, 320);
            drawImageRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), 1, 120, i + 8 - (scrollMaxHeight - scrollHeight), 32 | 1);
        }
    }

    private void drawDivider(Graphics g, int x, int y, boolean g3) {
        // Each half of the divider image is drawn once plain and once mirrored, giving a symmetric
        // bar. True uses the left half plus a shadow anchored bottom-right; false uses the right
        // half.
        if (g3) {
            g.drawImage(dividerShadowImage, x + 1, y + dividerImage.getHeight(), 32 | 8);
            drawImageRegion(dividerImage, 0, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(dividerImage, 0, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), 2, x + (dividerImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(dividerImage, dividerImage.getWidth() >> 1, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), 2, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(dividerImage, dividerImage.getWidth() >> 1, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), 0, x + (dividerImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
        }
    }

}
