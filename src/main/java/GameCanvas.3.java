import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Image backgroundImage;
    public static SpriteSheet[] sprites;
    static SpriteAnimator[] frames;
    static byte[] byteData;
    static int[] intData;
    static short[] shortData;
    static Actor[] actionTable;
    static int activeHead;
    static int cursor;
    static int actorLimit;
    static int baseX;
    static int[] valueTable;
    static int palette;
    static int start;
    static int animStep;
    static Actor currentFighter;
    static Actor currentAction;
    private Image bgImage;
    public static int mode;
    static boolean running;
    private boolean firstRun2;
    private Image barFillImage;
    private Image barBackImage;      // 血条底框
    private Image barEndImage;
    private int barWidth;
    private Image smallBarImage;
    private int smallBarWidth;
    private Image bottomBarImage;
    private int bottomBarWidth;
    private static Image[] hudImages;  // [0] 普通数字图，[1] 闪烁时的数字图
    private Image num3Image;
    private Image comboDigitsImage;             // 数字0--9图片
    static Image bsxImage;
    static Image bsxImageB;
    private static Image bannerImage;
    private Image killImage;
    private int killImageHalfWidth;
    private int killImageHeight;
    private Image cropImage;
    
    static int animLeftBar;
    static int animRightBar;
    static boolean confirmed;
    static int charIndexA;
    static int charIndexB;
    
    private static short[] barX;               // [0] 左侧血条缓动起点 x，[1] 右侧血条缓动宽度
    private static int barLeftTick;
    private static int barRightTick;
    
    private int[] keyCodes;
    
    static boolean[] flags;                    // 数字闪烁标志，绘制一次后清除
   
    static int countdownTimer;    // 倒计时器
    
    private static short[] enemyY;
    private static short[] enemyX;
    private static int comboState;    // 连击归属：0 无，1 玩家，2 队友
    private static int comboStyle;    // 连击文字的动画帧
    private static int lastComboCount; // 上帧连击数
    static int maxCombo;
    
    private static int score;
    private static int bonusA;            // 连击得分
    private static int bonusB;            // 时间得分
    private static int bonusC;            // 生命得分
    static int cooldownBase;
    
    static boolean dirty;
    
    static int cursorPos;                // 回合结果，0~4
    
    static boolean[] readyFlags;
    static int fillR;
    static int fillG;
    static int fillB;
    static boolean fillActive;
    static boolean stepPending;
    static short[][] frameTable;
    static short[][] animFrames;
    private static int scriptIndex;
    private static int scriptSubStep;
    private static int scriptTick;
    private static boolean scriptDone;
    private static int lastTextX;                       // 上一次绘制数字结束处的 x 坐标
    static int animFrame;   // 幕布高度
    
    static boolean flagWide;
    
    static boolean[] animFlags;
    static int dataIndex;    // 当前stage
    
    private static int[] levels;
    
    static boolean bonusPending;           // frameTicks 达到 spriteStride 时置 true
    static int frameTicks;            // 子阶段滴答数
    
    private static Actor pendingAction;
    
    private static int inputFlags;
    
    static short[][] spawnTable;
    static int spriteStride;
    
    static int frameStep;
    
    static int counter;
    
    static Graphics graphics;
    
    private static int menuCursor;
    
    public static String[] stringTable;
    
    static byte[][][] animations;
    
    static ScoreManager actorManager;
    
    private static Image slashImage;
    
    private static Image smallDigitsImage;
    
    private static int unitIndex;
      
    private void updateCharSelect() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("选择人物", 0, 0, 0);
        graphics.drawString("server: " + charIndexA, 20, 100, 0);
        graphics.drawString("client: " + charIndexB, 20, 140, 0);
        if (firstRun2) {
            graphics.drawString("*", 0, 100, 0);
        } else {
            graphics.drawString("*", 0, 140, 0);
        }
        if (isKeyJustPressed(1)) {
            firstRun2 = true;
        } else if (isKeyJustPressed(2)) {
            firstRun2 = false;
        } else if (isKeyJustPressed(4)) {
            if (firstRun2) {
                charIndexA--;
                // Both character indexes are clamped to the range 0..5.
                if (charIndexA < 0) {
                    charIndexA = 0;
                }
            } else {
                charIndexB--;
                if (charIndexB < 0) {
                    charIndexB = 0;
                }
            }
        } else if (isKeyJustPressed(8)) {
            if (firstRun2) {
                charIndexA++;
                if (charIndexA >= 5) {
                    charIndexA = 5;
                }
            } else {
                charIndexB++;
                if (charIndexB >= 5) {
                    charIndexB = 5;
                }
            }
        } else if (isKeyJustPressed(1 << 20)) {
            // Confirming clears every flag and leaves only flag 4 set before the scene changes.
            inputFlags = 0;
            addFlag(4);
            setScene(53);
        }
    }
    
    
    
    /**
     * 释放所有图像资源
     */
    private void releaseImages() {
        releaseResources(true);
        barFillImage = null;
        barBackImage = null;
        barEndImage = null;
        smallBarImage = null;
        bottomBarImage = null;
        // The hudImages array itself is kept; only its entries are dropped.
        hudImages[0] = null;
        hudImages[1] = null;
        num3Image = null;
        comboDigitsImage = null;
        bsxImage = null;
        bsxImageB = null;
        bannerImage = null;
        killImage = null;
        cropImage = null;
        animations = null;
        bgImage = null;
        backgroundImage = null;
    }
    
    /**
     * 在右下角绘制上下跳动的提示图片。
     */
    private static void drawBanner() {
        int offset;
        // Frame parity shifts the banner by one pixel so it bobs.
        if (counter % 2 == 0) {
            offset = 1;
        } else {
            offset = 2;
        }
        graphics.drawImage(bannerImage, 240 - bannerImage.getWidth() - 1, 
            320 - bannerImage.getHeight() - 1 - offset, 0);
    }
    
    /**
     * 初始化血条的状态（每局开始前调用）
     */
    private void initBars() {
        frames[19].sheet = sprites[19];
        // Both trailing edges start at a full bar, so no damage trail shows at the start of a
        // round.
        barX[0] = 44;
        barX[1] = (short) barWidth;
    }
    
    private void drawStatusBars() {
        // confirmed is true only while this method is drawing.
        confirmed = true;
        if (hasFlag(8) || hasFlag(32)) {
            // nothing
        } else {
            frames[19].draw(0, 0, 120, 75, false, false);
            // The back image is clipped from the trailing edge barX[0], not from the current fill.
            // Lost health stays visible and shrinks away one pixel per frame below.
            graphics.setClip(barX[0], 33, barWidth, barBackImage.getHeight());
            graphics.drawImage(barBackImage, 44, 33, 0);
            // Widths scale with current over maximum. Example: barWidth 80 with 50 of 100 gives
            // fillWidth 40 and leftRight 84. The left bar empties from its outer side towards the
            // centre.
            int fillWidth = Actor.stats[0] * barWidth / Actor.paletteA;
            int leftRight = 44 + (barWidth - fillWidth);
            graphics.setClip(leftRight, 33, fillWidth, barFillImage.getHeight());
            // When the fill is narrower than the end piece, the two images alternate by frame
            // parity, so a nearly empty bar blinks.
            if (fillWidth < barEndImage.getWidth()) {
                if (counter % 2 == 0) {
                    // 血量少于一定比例时，闪烁显示高亮结尾段（barEndImage）
                    graphics.drawImage(barEndImage, leftRight, 33, 0);
                } else {
                    graphics.drawImage(barFillImage, 44, 33, 0);
                }
            } else {
                graphics.drawImage(barFillImage, 44, 33, 0);
            }
            
            if (barX[0] < leftRight) {
                barLeftTick++;
                if (barLeftTick >= 1) {
                    barX[0]++;
                    barLeftTick = 0;
                }
            } else {
                barX[0] = (short) leftRight;
                barLeftTick = 0;
            }
            
            // Transform 2 is the horizontal mirror, so the right bar is the left one flipped and
            // grows rightwards from x=137. barX[1] is its trailing width, narrowing one pixel per
            // frame towards rightFill.
            graphics.setClip(137, 33, barX[1], barBackImage.getHeight());
            graphics.drawRegion(barBackImage, 0, 0, barBackImage.getWidth(), 
                barBackImage.getHeight(), 2, 137, 33, 0);

            
            // 右侧血条(水平镜像翻转)
            int rightFill = Actor.stats[1] * barWidth 
                    / Actor.paletteA;
            graphics.setClip(137, 33, rightFill, barFillImage.getHeight());
            if (rightFill < barEndImage.getWidth()) {
                if (counter % 2 == 0) {
                    graphics.drawRegion(barEndImage, 0, 0, barEndImage.getWidth(), 
                        barEndImage.getHeight(), 2, 137, 33, 0);
                } else {
                    graphics.drawRegion(barFillImage, 0, 0, barFillImage.getWidth(), 
                        barFillImage.getHeight(), 2, 137, 33, 0);
                }
            } else {
                graphics.drawRegion(barFillImage, 0, 0, barFillImage.getWidth(), 
                    barFillImage.getHeight(), 2, 137, 33, 0);
            }
            if (barX[1] > rightFill) {
                barRightTick++;
                if (barRightTick >= 1) {
                    barX[1]--;
                    barRightTick = 0;
                }
            } else {
                barX[1] = (short) rightFill;
            }
            
            // 左侧能量条
            int leftEnergy = Actor.stats[13] * smallBarWidth 
                    / Actor.statCap;
            graphics.setClip(44 + (smallBarWidth - leftEnergy), 43, leftEnergy, smallBarImage.getHeight());
            graphics.drawImage(smallBarImage, 44, 43, 0);
        
            // 右侧能量条
            int rightEnergy = Actor.stats[14] * smallBarWidth 
                    / Actor.statCap;
            graphics.setClip(137, 43, rightEnergy, smallBarImage.getHeight());
            graphics.drawRegion(smallBarImage, 0, 0, smallBarImage.getWidth(), 
                    smallBarImage.getHeight(), 2, 137, 43, 0);
        }
        // 绘制剩余时间
        drawNumber(num3Image, Actor.stats[8] / 12, 122, 20, -4, 2, graphics);

        if (Actor.advanceAllowed) {
            // 底部进度条背景和边框
            frames[19].draw(0, 2, 120, 318, false, false);
            int leftBarWidth, rightBarWidth;
            leftBarWidth = rightBarWidth = Actor.stats[6] * bottomBarWidth / (Actor.threshold - 1);

            // 左侧进度条
            graphics.setClip(47, 303, leftBarWidth, bottomBarImage.getHeight());
            graphics.drawImage(bottomBarImage, 44, 303, 0);

            // 右侧进度条
            rightBarWidth = Actor.stats[7] * bottomBarWidth / (Actor.threshold - 2);
            graphics.setClip(132 + bottomBarWidth - rightBarWidth - 4, 303, rightBarWidth, bottomBarImage.getHeight());
            graphics.drawRegion(bottomBarImage, 0, 0, bottomBarImage.getWidth(), 
                bottomBarImage.getHeight(), 2, 128, 303, 0);
            
            graphics.setClip(0, 0, 240, 320);
            
            // 左侧填充逐帧增长
            if (animLeftBar < leftBarWidth) {
                // The bottom fills only grow here, one pixel per frame. This method never reduces
                // animLeftBar or animRightBar.
                animLeftBar++;
            }
            graphics.setClip(47, 303, animLeftBar, cropImage.getHeight());
            graphics.drawImage(cropImage, 44, 303, 0);


            // 右侧填充逐帧增长
            if (animRightBar < rightBarWidth) {
                animRightBar++;
            }
            graphics.setClip(132 + bottomBarWidth - animRightBar - 4, 303, animRightBar, cropImage.getHeight());
            graphics.drawRegion(cropImage, 0, 0, cropImage.getWidth(), cropImage.getHeight(), 2, 128, 303, 0);
            graphics.setClip(0, 0, 240, 320);


            drawImageRegion(killImage, 0, 0, killImageHalfWidth, killImageHeight, 0, keyCodes[0], 311, 33);
            drawImageRegion(killImage, 0, 0, killImageHalfWidth, killImageHeight, 0, keyCodes[1], 311, 33);
            int clipH;//裁切高度
            // Once stats[4] reaches zero, the second half of the kill image is clipped to its top
            // killImageHeight - clipH rows. A larger stats[6] therefore shows less of it.
            if (Actor.stats[4] <= 0) {
                clipH = (Actor.stats[6] * killImageHeight / Actor.threshold) - 1;
                graphics.setClip(keyCodes[0] - (killImageHalfWidth >> 1), 311 - killImageHeight,
                    killImageHalfWidth, killImageHeight - clipH);
                drawImageRegion(killImage, killImageHalfWidth, 0, killImageHalfWidth, killImageHeight, 0, keyCodes[0], 311, 33);
                graphics.setClip(0, 0, 240, 320);
            }
            if (Actor.stats[5] <= 0) {
                clipH = (Actor.stats[7] * killImageHeight / Actor.threshold) - 2;
                
                graphics.setClip(keyCodes[1] - (killImageHalfWidth >> 1), 311 - killImageHeight,
                    killImageHalfWidth, killImageHeight - clipH);
                
                drawImageRegion(killImage, killImageHalfWidth, 0, killImageHalfWidth, killImageHeight, 0, keyCodes[1], 311, 33);
                graphics.setClip(0, 0, 240, 320);
            }
            
            if (hasFlag(512)) {
                // 当前血量 / 分隔符 / 血量上限
                int digitHalfHeight = smallDigitsImage.getHeight() / 2;
                drawNumberClipped(smallDigitsImage, Actor.stats[0], digitHalfHeight, digitHalfHeight, 66, 37, 1, 1, graphics);
                drawImageRegion(slashImage, 19, 2, 5, 5, 0, 67, 37, 0);
                drawNumberClipped(smallDigitsImage, Actor.paletteA, digitHalfHeight, digitHalfHeight, 74, 37, 1, 0, graphics);
            }
            // enemyX and enemyY slots 0–1 hold stats[15] markers and slots 2–3 hold stats[16]
            // markers. Each count must stay at most 2 to keep the index in range.
            int i = 0;
            while (i < Actor.stats[15]) {
                frames[19].draw(0, 1, enemyX[i], enemyY[i], false, false);
                i++;
            }
            i = 0;
            while (i < Actor.stats[16]) {
                frames[19].draw(0, 1, enemyX[i + 2], enemyY[i + 2], false, false);
                i++;
             }
            // 绘制 stats[4] 和 stats[5], 点击闪烁
            Image img;
            // The flash image is used for one frame only; the flag is cleared once it has been
            // drawn.
            if (flags[0]) {
                img = hudImages[1];
                flags[0] = false;
            } else {
                img = hudImages[0];
            }
            drawNumber(img, Actor.stats[4], 50, 288, 0, 0, graphics);
            if (flags[1]) {
                img = hudImages[1];
                flags[1] = false;
            } else {
                img = hudImages[0];
            }
            drawNumber(img, Actor.stats[5], 184, 288, 0, 0, graphics);
        }

        // 绘制连击数
        if (Actor.stats[22] > 1) {
            // Must stay before the combo text draw, which is placed at the lastTextX this call
            // sets.
            drawNumber(comboDigitsImage, Actor.stats[22], 10, 75, 0, 0, graphics);
            // 连击文字紧跟在数字之后
            frames[19].draw(0, comboStyle, lastTextX, 70, false, false);
            // 同步连击状态
            if (lastComboCount != Actor.stats[22] && comboStyle != 4) {
                // Style 4 lasts one frame after the count changes, then style 3 holds until the
                // next change.
                comboStyle = 4;
            } else {
                comboStyle = 3;
            }
            lastComboCount = Actor.stats[22];
        }
        confirmed = false;
    }
    /**
     * 结束当前连击，重置连击计数和状态
     */
    static void endCombo() {
        Actor.stats[22] = 0;
        comboStyle = 4;
        // Only a combo owned by side 2 adds to bonusA, as the triangular number of its length. A
        // 4-hit combo adds 4×5/2 = 10. lastComboCount is used because stats[22] has just been
        // zeroed.
        if (comboState == 2) {
            bonusA += (lastComboCount + 1) * lastComboCount / 2;
        }
        lastComboCount = 0;
        comboState = 0;
    }
    /**
     * 登记一次连击（当玩家或队友交替攻击时累加连击数）
     * @param actor 参与连击的 Actor（玩家或队友）
     */
    static void registerHit(Actor actor) {
        // State 0 means no owner yet, so the first hit counts and claims the combo. A hit by the
        // owner adds to the count. A hit by the other side only takes over ownership without
        // adding, and the count carries on.
        if (comboState == 0) {
            Actor.stats[22]++;
            if (actor == Actor.player) {
                comboState = 1;
            } else {
                comboState = 2;
            }
        } else if (comboState == 1 && actor == Actor.player
            || comboState == 2 && actor == Actor.companion) {
            Actor.stats[22]++;
        } else {
            if (actor == Actor.player) {
                comboState = 1;
            } else {
                comboState = 2;
            }
        }
        // maxCombo follows the companion's combos only.
        if (actor == Actor.companion && Actor.stats[22] > maxCombo) {
            maxCombo = Actor.stats[22];
        }
    }
    
    /**
     * 重置各项得分
     */
    static void resetScores() {   
        bonusA = 0;           // 用来计算得分的连击值
        bonusB = 0;          // 用于计算得分中的时间值
        bonusC = 0;          // 用来计算得分中的生命值
    }
    private void drawStageClear() {
        paint2(graphics);
        drawStatusBars();
        graphics.drawImage(bsxImage, 30, 55, 0);
        frames[22].sheet = sprites[22];
        frames[22].draw(0, 3, 120, 278, false, false);
        // 绘制全部得分
        drawNumber(hudImages[0], maxCombo, 200, 186, 1, 1, graphics);
        drawNumber(hudImages[0], bonusB, 200, 206, 1, 1, graphics);
        drawNumber(hudImages[0], bonusC, 200, 226, 1, 1, graphics);
        drawNumber(hudImages[0], score, 200, 256, 1, 1, graphics);
        drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
        if (isKeyJustPressed((1 << 16)) || isKeyJustPressed((1 << 20))
            || isKeyJustPressed(512)) {
            // dataIndex 5 is the final stage. The score is saved only when flag 4 is set and the
            // score is positive.
            if (dataIndex == 5) {
                if (hasFlag(4) && score > 0) {
                   actorManager.addScore(score, charIndexA);
                }
                setScene(101);
                System.out.println("通关");
                return;
            } 
            
            dataIndex++;
            // Images are released before the next stage's scene loads its own.
            releaseImages();
            charIndexB = levels[dataIndex]; 
            setScene(9);
            System.out.println("进入下一关"); 
        }
    }
    
    private void updateBattle() {
        tickCountdown();
        // A round ends only when both sides are ready and no colour script is still running.
        if (readyFlags[0] && (readyFlags[1])
                && !stepPending) {
            endCombo();
            setScene(65);
            menuCursor = 0;
        }
        if (stepPending) {
            // Each frameTable entry is {subSteps, ticks}. A tick takes subSteps+1 frames, and
            // scriptDone is true only on the frame that closes a tick. Example {2,3}: three ticks
            // of three frames each, then one more frame to reach the next entry.
            if (scriptIndex < frameTable.length) {
                if (scriptTick < frameTable[scriptIndex][1]) {
                    if (scriptSubStep < frameTable[scriptIndex][0]) {
                        scriptSubStep++;
                        scriptDone = false;
                    } else {
                        scriptDone = true;
                        scriptSubStep = 0;
                        scriptTick++;
                    }
                } else {
                    scriptIndex++;
                    scriptSubStep = 0;
                    scriptTick = 0;
                    if (scriptIndex >= frameTable.length) {
                        stepPending = false;
                        scriptDone = true;
                    }
                }
            }
            // Checked again because the advance above can pass the last entry, and animFrames must
            // not be indexed after that.
            if (stepPending) {
                fillActive = true;
                fillR = animFrames[scriptIndex][0];
                fillG = animFrames[scriptIndex][1];
                fillB = animFrames[scriptIndex][2];
            }
        }
    }
    
     private static void updateMove() {
                // Each result waits until the named fighters are in the required state and have
                // finished their action. Only then does it spawn effect 17 and clear Actor.ready.
                switch (cursorPos) {
                case 0:
                    if ((Actor.isCaptured(Actor.player))
                            && (Actor.player.finished)) {
                        // This reads as (120 + baseX) << 8, since + binds tighter than <<.
                        // Positions are fixed point with 8 fraction bits, and 38400 is 150 << 8.
                        Actor.spawnEffect(17, 7, 
                            120 + baseX << 8, 38400, false);
                        Actor.ready = false;
                        // The time bonus is 500 minus 5 for each displayed unit used. Example:
                        // levelWidth 1188 and stats[8] 588 give 600/12 = 50 units, so the bonus is
                        // 250.
                        bonusB += 500 - (Actor.levelWidth - Actor.stats[8]) / 12 * 5;
                        bonusC += Actor.stats[0];
                        playTrack(2, 1);
                        return;
                    }
                    break;
                case 1:
                    if ((Actor.isCaptured(Actor.companion))
                            && (Actor.companion.finished)) {
                        Actor.spawnEffect(17, 9, 
                            120 + baseX << 8, 38400, false);
                        Actor.ready = false;
                            playTrack(3, 1);
                        return;
                        }
                    break;
                case 2:
                    if ((Actor.isDown(Actor.companion))
                            && (Actor.companion.finished)
                            && (Actor.isDown(Actor.player)) && (Actor.player.finished)) {
                        Actor.spawnEffect(17, 8, 120 + baseX << 8, 38400, false);
                        Actor.ready = false;
                        return;
                    }   
                    break;
                case 3:
                    if ((Actor.isCaptured(Actor.player))
                            && (Actor.player.finished)) {
                        Actor.spawnEffect(17, 7, 120 + baseX << 8, 38400, false);
                        Actor.ready = false;
                        return;
                    }
                    break;
                case 4:
                    if ((Actor.isDown(Actor.player))
                            && (Actor.player.finished)) {
                        Actor.spawnEffect(17, 9, 120 + baseX << 8, 38400, false);
                        Actor.ready = false;
                    } 
                    break;
                default:
                    break;
                }
    }
    
    private static void tickCountdown() {
        // Flags 8 and 32 hold the timer at its full value, cooldownBase × 12.
        if (hasFlag(8)) {
            countdownTimer = cooldownBase * 12;
            return;
        }
        if (hasFlag(32)) {
            countdownTimer = cooldownBase * 12;
            return;
        }
        // The timer counts only while frameStep is 10 and flag 2, flag 64 and dirty are all clear.
        if (hasFlag(2) || dirty || hasFlag(64) ||  
            frameStep != 10) {
            return;
        }
        if (--countdownTimer <= 0) {
            countdownTimer = 0;
            // Equal health is a draw (cursorPos 2). Otherwise the side with more health wins and
            // gains a round marker.
            if (Actor.stats[0] == Actor.stats[1]) {
                flagWide = true; 
                cursorPos = 2;
            } else if (Actor.stats[0] >= Actor.stats[1]) {
                cursorPos = 0;
                Actor.stats[15]++;
            } else if (Actor.stats[0] < Actor.stats[1]) {
                cursorPos = 1;
                Actor.stats[16]++;
            }
            // Setting dirty stops further counting until it is cleared.
            stepPending = false;
            dirty = true;
        }
    }
    
    static void startScript() {
        dirty = true;
        stepPending = true;
        scriptIndex = 0;
        scriptSubStep = 0;
        scriptTick = 0;
        // scriptDone starts true, so isScriptFinished reports finished before the first tick runs.
        scriptDone = true;
    }
    
    /**
     * Returns true whenever no script is pending.
     */
    static boolean isScriptFinished() {
        if (stepPending) {
            return scriptDone;
        }
        return true;   
    }
    
    /**
     * Draws value from a strip of ten equal-width digit glyphs, 0 to 9 from left to right. Each
     * glyph is shown by clipping a one-digit window and shifting the whole strip left by digit ×
     * digitWidth. alignThreshold is the extra gap between digits. alignMode 0, 1 and 2 treat x as
     * the left edge, the right edge and the centre. The clip is reset to the full 240×320 screen
     * on exit.
     */
    private static void drawNumber(Image digitImg, int value, int x, int y, int alignThreshold,
            int alignMode, Graphics g) {
        int digitWidth = digitImg.getWidth() / 10;
        int digitHeight = digitImg.getHeight();
        String numStr = Integer.toString(value);
        int i;

        if (alignMode == 0) {
            // 左对齐
            for (i = 0; i < numStr.length(); i++) {
                int digit = numStr.charAt(i) - 48;
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImg, x + -digit * digitWidth, y, 0);
                x += digitWidth + alignThreshold;
            }
        } else if (alignMode == 1) {
            // 右对齐
            for (i = numStr.length() - 1; i >= 0; i--) {
                x -= digitWidth;
                int digit = numStr.charAt(i) - 48;
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImg, x + -digit * digitWidth, y, 0);
                x -= alignThreshold;
            }
        } else if (alignMode == 2) {
            // 居中对齐
            x -= numStr.length() * digitWidth / 2;
            for (i = 0; i < numStr.length(); i++) {
                int digit = numStr.charAt(i) - 48;
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImg, x + -digit * digitWidth, y, 0);
                x += digitWidth + alignThreshold;
            }
        }
        
        // Records where the text ended so a caller can draw right after it. Example: a 100-pixel
        // strip gives 10-pixel digits. Drawing 42 left-aligned at x=10 with a gap of 0 puts digits
        // at 10 and 20 and leaves lastTextX at 30.
        lastTextX = x;
        g.setClip(0, 0, 240, 320);
    }
    
    private static void startCurtain() {
        // 160 is half of the 320-pixel height, so the two bars meet and cover the whole screen.
        animFrame = 160;
        animFlags = new boolean[2];
    }

    private static void updateCurtain() {
        if (animFrame <= 0) {
            setScene(62);
            return;
        }
        // The step grows with counter, so the opening speeds up. animFrame can go below zero, and
        // fillRect draws nothing for a negative height.
        animFrame -= 15 + (counter << 1);
    }
    
    private static void drawCurtain() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, animFrame);
        graphics.fillRect(0, 320 - animFrame, 240, animFrame);
    }
    
    /**
     * Returns false only when flags 8, 32 and 16 are all clear and stats[16] has reached 2.
     */
    private static boolean canContinue() {
        if (!hasFlag(8) && !hasFlag(32)
                && (Actor.stats[15] >= 2 || Actor.stats[16] >= 2)
                && !hasFlag(16) && Actor.stats[16] >= 2) {
            return false;
        }
        return true;
    }
    
    private void updateResult() {
        // The bars grow 15 pixels per frame. Once each reaches 320 it covers the screen, and only
        // then is the result processed.
        if (animFrame >= 320) {
            if (hasFlag(8) || hasFlag(32)) {
                if (cursorPos == 3) {
                    setScene(92);
                } else {
                    setScene(93);    
                }
                stopMusic();
                return;
            }
            if (flagWide == false) {
                Actor.stats[10]++;
            }
            // Two round markers end the match. With flag 16 only the win/loss record changes.
            // Otherwise only a left-side win moves on, and dataIndex 5 is the last stage.
            if (Actor.stats[15] >= 2 || Actor.stats[16] >= 2) {
                stopMusic();
                if (hasFlag(16)) {
                    if (Actor.stats[15] >= 2) {
                       actorManager.setWins(actorManager.getWins() + 1);
                    } else if (Actor.stats[16] >= 2) {
                        actorManager.setLosses(actorManager.getLosses() + 1);
                    }
                    actorManager.refreshText();
                } else if (Actor.stats[15] >= 2) {
                    if (dataIndex == 5) {
                        setScene(101);
                        System.out.println("通关");
                    } else {
                        dataIndex++;
                        releaseImages();
                        charIndexB = levels[dataIndex];
                        setScene(9);
                        System.out.println("进入下一关");
                    }
                }
                return;      
            } else {
                System.out.println(new StringBuffer("time_bonus=").append(Actor.stats[8] / 12).toString());
                System.out.println(new StringBuffer("hp_bonus=").append(Actor.stats[0]).toString());
                // Health below zero counts as zero for the record check.
                short newscore = Actor.stats[0] < 0 ? (short)0: Actor.stats[0];
                System.out.println(new StringBuffer("lianji_bonus=").append(maxCombo).toString());
                int[] params = new int[4];
                // stats[8] is kept in twelfths of a displayed unit, so it is divided by 12 before
                // the result is taken from 99.
                params[0] = 99 - Actor.stats[8] / 12;
                params[1] = newscore;
                params[2] = maxCombo;
                if (hasFlag(512)) {
                    if (cursorPos == 0 && actorManager.getUnits()[unitIndex].checkRecord(params)) {
                        setScene(92);
                    } else {
                        setScene(93);
                    }
                    stopMusic();
                } else {
                    // Otherwise the next round starts: input and actors are reset, the bars are
                    // refilled and the curtain opens again.
                    resetKeyState();
                    resetAll();
                    initBattle();
                    initBars();
                    startCurtain();;
                    setScene(61);
                }
            }
        } else {
            animFrame += 15;
        }
    }
    
     /**
     * 绘制过场时上下两条黑边（模拟电影效果）
     */
    private static void drawCurtainBars() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, animFrame);
        graphics.fillRect(0, 320 - animFrame, 240, animFrame);
    }
    
    static void placeRightFighter() {
        Actor.player.action = 39;
        switch (Actor.player.kind) {
        case 0:
            // Evaluates to (baseX + 350) << 8, past the right edge of the 240-wide view. Only kind
            // 0 gets a starting x; other kinds keep their current one.
            Actor.player.xPos = baseX + 240 + 110 << 8;
            Actor.player.facingLeft = true;
            break;
        case 1:
            Actor.player.facingLeft = false;
            break;
        case 2:
            Actor.player.facingLeft = false;
            break;
        case 3:
            Actor.player.facingLeft = false;
            break;
        case 4:
            Actor.player.facingLeft = false;
            break;
        case 5:
            Actor.player.facingLeft = false;
            break;
        }
        Actor.setIdleState(Actor.player);
    }
    
    static void placeLeftFighter() {
        Actor.companion.action = 39;
        switch (Actor.companion.kind) {
        case 0:
            // Evaluates to (baseX - 110) << 8, left of the view. Only kind 0 is moved.
            Actor.companion.xPos = baseX - 110 << 8;
            Actor.companion.facingLeft = false;
            break;
        case 1:
            Actor.companion.facingLeft = true;
            break;
        case 2:
            Actor.companion.facingLeft = true;
            break;
        case 3:
            Actor.companion.facingLeft = true;
            break;
        case 4:
            Actor.companion.facingLeft = true;
            break;
        case 5:
            Actor.companion.facingLeft = true;
            break;
        }
        Actor.setIdleState(Actor.companion);
    }
    
    /**
     * Replaces every flag with the given one, unlike addFlag, which keeps the others.
     */
    private static void setOnlyFlag(int flag) {
        inputFlags = 0;
        addFlag(flag);
    }
    
    /**
     * 设置指定标志位
     * @param flag 要设置的标志位
     */
    private static void addFlag(int flag) {
        inputFlags |= flag;
    }
    
    /**
     * 检查指定标志位是否设置
     * @param flag 要检查的标志位
     * @return 是否设置
     */
    static boolean hasFlag(int flag) {
        return (inputFlags & flag) != 0;
    }
    
     /**
     * 清除 flag 2 位
     */
    private static void clearFlagBit2(int flag) {
        inputFlags &= ~2;
    }
    
    /**
     * 清除所有标志
     */
    private static void clearFlags() {
        inputFlags = 0;
    }
    
    static void loadStageData() {
        // Throws NumberFormatException if string 238 is not an integer. The table holds
        // spriteStride entries for each actor type.
        spriteStride = Integer.parseInt(stringTable[238]);
        spawnTable = GameData.loadTable(239, spriteStride * Actor.typeCount);  
    }
    
    private static void advanceFrame() {
        frameTicks++;
        pendingAction.setSequence(17, true);
        // Once set, bonusPending stays true; this method never clears it.
        if (frameTicks >= spriteStride) {
            bonusPending = true;
        }
    }
}
