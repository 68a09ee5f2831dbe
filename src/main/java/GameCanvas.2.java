import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private boolean awaitingSoftKey = false;
    /**
     * Shared by all instances as statics.
     */
    static int cursor = 0, curMapId = 0;
    static int counter = 0, scrollX = 0;

    static int frameCounter = 0;
    static int menuCursor = 0;
    // set to leave the main loop and close the application
    static boolean flagWide = false;

    private Image confirmBackground = null;
    private Font hudFont;
    private static long frameStartMillis;
    private static Image[] backgrounds;

    private boolean firstRun2 = true;
    static Image bsxImage;
    static Image bsxImageB;
    static int serverAnimationId;
    static int clientAnimationId;
    private int[] originPoint;
    static short[][] frameTable;
    static boolean[] visibleFlags;
    static int selectedIndex;
    static short[][] clipTable;
    private static int loadStep;
    static int frameStep;
    static int stateTicks;
    private int lastKeyCode;
    private int keyRepeat;
    /**
     * The scene that was active when hideNotify switched to scene 11.
     */
    private static int resumeState;
    private static Image[] splashImages;
    private static Actor titleMenu;
    private static Actor cursorSprite;
    static Player2 actorManager;
    private static int[] entryWidths;
    private static int[] entryOffsets;
    private static boolean[] selectedFlags;
    private static boolean inputLocked;
    private static int inputIndex;
    private static byte confirmChoice;
    private byte paintPhase;
    private static Image soundPromptImage;
    private static byte[] bytesBuf;
    private static boolean[] itemEnabled;
    private static boolean[] itemVisible;
    private static boolean[] itemPressed;
    private static boolean[] itemChecked;
    private static byte tabIndex;
    private static byte rowIndex;
    private static byte pageIndex;
    static byte dirCode;
    private static byte listOffset;
    private static boolean scrolling;
    private static int tickCount;
    private static byte blinkPhase;
    private static byte popupKind;
    private static boolean popupShown;
    private static boolean popupClosing;
    private static boolean toggleState;
    private static byte popupStep;
    private static boolean waitingReply;
    private static boolean replyReceived;
    private static boolean redrawAll;
    private static byte menuDepth;
    private static int[][] pathPoints;
    private static int pathLength;
    private static int scrollOffset;
    private static boolean canScroll;
    private static int inputTimer;
    private static int slideOffset;
    private static int selectedRow;
    private static int selectedColumn;
    private static int selectedPage;
    private static boolean messagePending;
    private static int messageTimer;
    private static int messageLine;
    private static boolean syncDone;
    static int hintIndex;
    private static int loadingTipCount;
    private static int loadingTipIndex;
    private static int scrollSpeed;
    private static int baseScrollSpeed;
    private static int inputBoxWidth;
    private static int inputBoxPadding;
    private static byte pendingState;
    private static Image logoImage;
    private static int updateStep;
    private static Image creditsImage;
    private static Image levelNumberImage;
    private static Image levelBadgeImage;
    private int bannerOffset;
    private int bannerX;
    private int bannerY;
    private byte[] columnOffsets;
    private static byte sceneStep;
    private short panelWidth;
    private short panelMargin;
    private short panelY;
    private short panelHeight;
    private boolean[] slotActive;
    private short[] slotX;
    private short[] slotY;
    private int[] slotTimer;
    private short[] slotBaseY;
    private byte slotCursor;
    /**
     * Each scene sets all five transition values before calling startTransition.
     */
    private static int transitionStart;
    private static int transitionEnd;
    private static int transitionEndX;
    private static int transitionStartX;
    private static int transitionSpeed;
    /**
     * Copy of one GameConstants.sceneLayouts row, written by setScene. Some scenes overwrite only
     * layout4 and layout5.
     */
    private static int layout0;
    private static int layout1;
    private static int layout2;
    private static int layout3;
    private static int layout4;
    private static int layout5;
    private static int layout6;
    private static int layout7;
    private static int layout8;
    private static int layout9;
    private static int layout10;
    private static int layout11;
    private Effect[] effects;
    private int[][] buttonPositions;
    private final int[][] pathNodes;
    private final int pathNodeCount;
    /**
     * Decremented by run's wait loop, not once per frame, and floored at 0.
     */
    private static int inputCooldown;

    public GameCanvas() {
        int[] sizes = {32, 128, 2048, 8192};
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        hudFont = Font.getFont(0, 0, 8);
        originPoint = new int[]{27, 214};
        lastKeyCode = -99;
        keyRepeat = 0;
        short[] curveX = {1, 33, 80, 146, 224, 245, 247};
        short[] curveStep = {1, 7, 18, 33, 42, 79, 136};
        short[] waveX = {30, 45, 62, 73, 75, 67, 42};
        short[] waveY = {75, 69, 58, 44, 30, 52, 72};
        paintPhase = 0;
        bannerOffset = 0;
        bannerX = -296;
        bannerY = -418;
        int[][] anchors = {{22, 39}, {83, 96}, {83, 184}, {22, 240}};
        byte[] rowOffsets = new byte[4];
        rowOffsets[1] = 2;
        rowOffsets[2] = 43;
        rowOffsets[3] = 84;
        columnOffsets = new byte[]{0, 17, 47, 71};
        panelWidth = 240;
        panelMargin = 10;
        panelY = -349;
        panelHeight = 200;
        slotActive = new boolean[4];
        slotX = new short[4];
        slotY = new short[4];
        slotTimer = new int[4];
        slotBaseY = new short[]{14, 53, 177, 240};
        slotCursor = 0;
        effects = new Effect[6];
        buttonPositions = new int[][]{{32, 63}, {170, 63}, {37, 103}, {165, 103}};
        pathNodes = new int[][]{{98, 247}, {80, 211}, {84, 173}, {100, 146}, {149, 149}, {166, 102}, {134, 74}};
        // Always equals the 7 nodes listed above.
        pathNodeCount = pathNodes.length;

        // Must run before setScene(0), which writes into splashImages.
        this.loadImages();

        GameCanvas.setScene(0);
        this.setFullScreenMode(true);

        if (confirmBackground == null) {
            try {
                // Loaded only while confirmBackground is still null. On failure it stays null and
                // the error is printed.
                this.confirmBackground = Image.createImage("/logo/last.png");
            } catch (IOException e) {
                IOException ex = e;
                e.printStackTrace();
                System.out.println("退出游戏url图片加载错误！");
            }
        }
    }

    /**
     * Resets loadStep, then starts run on a new thread; every call starts another loop.
     */
    final void startGame() {
        loadStep = 0;
        new Thread(this).start();
    }

    private static void exitApp() {
        Main.instance.destroyApp(true);
    }


    public final void run() {
        while (!flagWide) {
            // The start time is taken before painting, so paint time counts toward the 80 ms
            // frame. A 30 ms paint leaves about 50 ms of waiting. A 100 ms paint gets one pass
            // through the wait loop, and then the next frame starts.
            this.frameStartMillis = System.currentTimeMillis();
            this.repaint();//持续回调paint()函数
            // Blocks until the queued paint has run, so the timing below covers a finished frame.
            this.serviceRepaints();

            // wait until at least 80 ms have passed since the frame started
            do {
                // The loop also ends if the clock reads earlier than frameStartMillis, so a clock
                // set backwards cannot hold the frame.
                try {
                    // Scenes 55 and 56 sleep an extra 20 ms on every wait pass, not once per
                    // frame.
                    if (frameStep == 55 || frameStep == 56) {
                        Thread.sleep(20L);
                    }
                } catch (InterruptedException ex) {
                }

                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    InterruptedException ex = e;
                    e.printStackTrace();
                }

                Thread.yield();
                // inputCooldown drops by one on each wait pass. Each pass sleeps at least 1 ms, so
                // it counts passes, not frames. It never stays below 0.
                if (inputCooldown > 0) {
                    --inputCooldown;
                }

                if (inputCooldown < 0) {
                    inputCooldown = 0;
                }
            } while (System.currentTimeMillis() < this.frameStartMillis + 80L && System.currentTimeMillis() >= this.frameStartMillis);
        }

        // Runs only after flagWide ends the loop. The application is destroyed from this thread.
        Main.instance.destroyApp(true);
    }

    /**
     * awaitingSoftKey is set on every hide, whatever the scene.
     */
    protected final void hideNotify() {
        this.awaitingSoftKey = true;
        // && binds tighter than ||, so hasFlag(16) alone takes the early return. Otherwise only
        // scenes 10, 62-66 and 82 go on to switch scenes; every other scene just stops the music.
        if (frameStep != 10
                && frameStep != 62
                && frameStep != 63
                && frameStep != 64
                && frameStep != 65
                && frameStep != 66
                && frameStep != 82
                || hasFlag(16)) {
            stopMusic();
            return;
        }
        stopMusic();
        // remember the current scene before switching away from it
        resumeState = frameStep;
        // setScene overwrites frameStep, so resumeState has to be saved before this call.
        setScene(11);
    }


    /**
     * Nothing is undone on return. The scene switch and awaitingSoftKey set in hideNotify stay as
     * they are.
     */
    protected final void showNotify() {
    }


    // enters a scene: loads its layout row, sets up the transition and resets the shared state
    static void setScene(int sceneId) {
        // frameStep is set before the switch because some cases test it again to tell their shared
        // scene ids apart, e.g. 8 against 59.
        frameStep = sceneId;
        stateTicks = 0;
        sceneStep = 0;
        // The sceneLayouts row is picked per case and is not the scene id: scene 7 uses row 6,
        // scene 11 uses row 10. Cases that copy no row keep the previous scene's layout values.
        switch (frameStep) {
            case 0 -> {
                for (byte curLoadingCount = 0; curLoadingCount < 3; ++curLoadingCount) {
                    try {
                        // Loads /logo0.png to /logo2.png, so splashImages needs at least 3 slots.
                        // A failed load keeps the slot's old content.
                        splashImages[curLoadingCount] = Image.createImage("/logo" + curLoadingCount + ".png");
                    } catch (IOException e) {
                        IOException ex = e;
                        e.printStackTrace();
                    }

                }
            }
            case 7 -> {
                for (byte curLoadingCount = 0; curLoadingCount < 4; ++curLoadingCount) {
                    try {
                        // Loads /menu_00.png to /menu_03.png, so backgrounds needs at least 4
                        // slots.
                        backgrounds[curLoadingCount] = Image.createImage("/menu_0" + curLoadingCount + ".png");
                    } catch (IOException e) {
                        IOException ex = e;
                        e.printStackTrace();
                    }
                }
                menuCursor = 0;
                playTrack(1, -1);
                layout0 = GameConstants.sceneLayouts[6][0];
                layout1 = GameConstants.sceneLayouts[6][1];
                layout2 = GameConstants.sceneLayouts[6][2];
                layout3 = GameConstants.sceneLayouts[6][3];
                layout4 = GameConstants.sceneLayouts[6][4];
                layout5 = GameConstants.sceneLayouts[6][5];
                layout6 = GameConstants.sceneLayouts[6][6];
                layout7 = GameConstants.sceneLayouts[6][7];
                layout8 = GameConstants.sceneLayouts[6][8];
                layout9 = GameConstants.sceneLayouts[6][9];
                layout10 = GameConstants.sceneLayouts[6][10];
                layout11 = GameConstants.sceneLayouts[6][11];
                // Reads layout4, so it has to come after the row copy above.
                transitionStart = layout4;
                transitionStartX = 0;
                transitionSpeed = 15;
                transitionEnd = 0;
                transitionEndX = 0;
                startTransition();
                resetState();
                // Comes after resetState, so the sequence set here is not cleared by it.
                titleMenu.setSequence(2);
                showMainMenu();
            }
            case 6, 22, 89 -> {
                layout0 = GameConstants.sceneLayouts[8][0];
                layout1 = GameConstants.sceneLayouts[8][1];
                layout2 = GameConstants.sceneLayouts[8][2];
                layout3 = GameConstants.sceneLayouts[8][3];
                layout4 = GameConstants.sceneLayouts[8][4];
                layout5 = GameConstants.sceneLayouts[8][5];
                layout6 = GameConstants.sceneLayouts[8][6];
                layout7 = GameConstants.sceneLayouts[8][7];
                layout8 = GameConstants.sceneLayouts[8][8];
                layout9 = GameConstants.sceneLayouts[8][9];
                layout10 = GameConstants.sceneLayouts[8][10];
                layout11 = GameConstants.sceneLayouts[8][11];
                transitionStart = 290;
                transitionStartX = 0;
                transitionSpeed = 5;
                transitionEnd = 43;
                transitionEndX = 0;
                startTransition();
                resetState();
            }

            case 9 -> {
                loadStep = 0;
                levelNumberImage = loadImage("/showlevelnum.img");
                levelBadgeImage = loadImage("/diguan.img");
                System.out.println("server_animation_id=" + serverAnimationId);
                System.out.println("cleni_animation_id=" + clientAnimationId);

                // A new tip is picked only when there are at least two; otherwise loadingTipIndex
                // keeps its earlier value.
                if (loadingTipCount - 1 > 0) {
                    loadingTipIndex = GameConstants.randomInt(0, loadingTipCount - 1);
                }

                System.out.println("LODING_STR=" + loadingTipIndex);
            }
            case 11 -> {
                inputIndex = 0;
                // A new cursorSprite is created on every entry to this scene. Scenes 13, 67, 69,
                // 70, 80, 84, 85 and 74 call setSequence on it, so it must exist before they are
                // entered.
                cursorSprite = Actor.create(34, 2, 0, 0, false);
                layout0 = GameConstants.sceneLayouts[10][0];
                layout1 = GameConstants.sceneLayouts[10][1];
                layout2 = GameConstants.sceneLayouts[10][2];
                layout3 = GameConstants.sceneLayouts[10][3];
                layout4 = GameConstants.sceneLayouts[10][4];
                layout5 = GameConstants.sceneLayouts[10][5];
                layout6 = GameConstants.sceneLayouts[10][6];
                layout7 = GameConstants.sceneLayouts[10][7];
                layout8 = GameConstants.sceneLayouts[10][8];
                layout9 = GameConstants.sceneLayouts[10][9];
                layout10 = GameConstants.sceneLayouts[10][10];
                layout11 = GameConstants.sceneLayouts[10][11];
                listOffset = 0;
                // dirCode 5 is later used by scene 74 as an index into CHAR_TYPE_MAP_TAG.
                dirCode = 5;
                transitionStart = 261;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionEndX = 0;
                transitionSpeed = 1;
                startTransition();
                resetState();
                selectedRow = selectedColumn = selectedPage = 0;
                sceneStep = 0;
                cursorSprite.setSequence(7);
            }

            case 13, 71 -> {
                layout0 = GameConstants.sceneLayouts[7][0];
                layout1 = GameConstants.sceneLayouts[7][1];
                layout2 = GameConstants.sceneLayouts[7][2];
                layout3 = GameConstants.sceneLayouts[7][3];
                layout4 = GameConstants.sceneLayouts[7][4];
                layout5 = GameConstants.sceneLayouts[7][5];
                layout6 = GameConstants.sceneLayouts[7][6];
                layout7 = GameConstants.sceneLayouts[7][7];
                layout8 = GameConstants.sceneLayouts[7][8];
                layout9 = GameConstants.sceneLayouts[7][9];
                layout10 = GameConstants.sceneLayouts[7][10];
                layout11 = GameConstants.sceneLayouts[7][11];
                updateSelectedLabel();
                transitionStart = 285;
                transitionStartX = 0;
                transitionSpeed = 5;
                transitionEnd = 43;
                transitionEndX = 0;
                startTransition();
                cursorSprite.setSequence(7);
                resetState();
            }

            case 18, 88 -> {
                layout0 = GameConstants.sceneLayouts[2][0];
                layout1 = GameConstants.sceneLayouts[2][1];
                layout2 = GameConstants.sceneLayouts[2][2];
                layout3 = GameConstants.sceneLayouts[2][3];
                layout4 = GameConstants.sceneLayouts[2][4];
                layout5 = GameConstants.sceneLayouts[2][5];
                layout6 = GameConstants.sceneLayouts[2][6];
                layout7 = GameConstants.sceneLayouts[2][7];
                layout8 = GameConstants.sceneLayouts[2][8];
                layout9 = GameConstants.sceneLayouts[2][9];
                layout10 = GameConstants.sceneLayouts[2][10];
                layout11 = GameConstants.sceneLayouts[2][11];
                transitionStart = 0;
                transitionStartX = 0;
                transitionEnd = 43;

                transitionSpeed = 4;
                transitionEndX = 0;
                startTransition();
                resetState();
            }
            case 54, 55, 56, 57, 60, 79 -> {
                layout0 = GameConstants.sceneLayouts[9][0];
                layout1 = GameConstants.sceneLayouts[9][1];
                layout2 = GameConstants.sceneLayouts[9][2];
                layout3 = GameConstants.sceneLayouts[9][3];
                layout4 = GameConstants.sceneLayouts[9][4];
                layout5 = GameConstants.sceneLayouts[9][5];
                layout6 = GameConstants.sceneLayouts[9][6];
                layout7 = GameConstants.sceneLayouts[9][7];
                layout8 = GameConstants.sceneLayouts[9][8];
                layout9 = GameConstants.sceneLayouts[9][9];
                layout10 = GameConstants.sceneLayouts[9][10];
                layout11 = GameConstants.sceneLayouts[9][11];
                resetState();
            }
            // Only syncDone is cleared. Layout, transition and the rest of the shared state stay
            // as the previous scene left them.
            case 66 -> syncDone = false;
            case 67 -> {
                menuCursor = 0;
                layout0 = GameConstants.sceneLayouts[10][0];
                layout1 = GameConstants.sceneLayouts[10][1];
                layout2 = GameConstants.sceneLayouts[10][2];
                layout3 = GameConstants.sceneLayouts[10][3];
                layout4 = GameConstants.sceneLayouts[10][4];
                layout5 = GameConstants.sceneLayouts[10][5];
                layout6 = GameConstants.sceneLayouts[10][6];
                layout7 = GameConstants.sceneLayouts[10][7];
                layout8 = GameConstants.sceneLayouts[10][8];
                layout9 = GameConstants.sceneLayouts[10][9];
                layout10 = GameConstants.sceneLayouts[10][10];
                layout11 = GameConstants.sceneLayouts[10][11];
                listOffset = 0;
                dirCode = 5;
                transitionStart = 267;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionEndX = 0;
                transitionSpeed = 1;
                startTransition();
                resetState();
                selectedRow = selectedColumn = selectedPage = 0;
                cursorSprite.setSequence(7);
                confirmChoice = 0;
            }


            case 83 -> {
                layout0 = GameConstants.sceneLayouts[11][0];
                layout1 = GameConstants.sceneLayouts[11][1];
                layout2 = GameConstants.sceneLayouts[11][2];
                layout3 = GameConstants.sceneLayouts[11][3];
                layout4 = GameConstants.sceneLayouts[11][4];
                layout5 = GameConstants.sceneLayouts[11][5];
                layout6 = GameConstants.sceneLayouts[11][6];
                layout7 = GameConstants.sceneLayouts[11][7];
                layout8 = GameConstants.sceneLayouts[11][8];
                layout9 = GameConstants.sceneLayouts[11][9];
                layout10 = GameConstants.sceneLayouts[11][10];
                layout11 = GameConstants.sceneLayouts[11][11];
                transitionStart = 280;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionEndX = 0;
                transitionSpeed = 5;
                startTransition();
                resetState();
            }

            case 8, 59 -> {
                if (frameStep == 59) {
                    entryWidths = new int[((Vector) null).size()];
                    entryOffsets = new int[((Vector) null).size()];
                    System.out.println("获取服务器端个数:" + ((Vector) null).size());
                    for (int i = 0; i < ((Vector) null).size(); i++) {
                        String name = (String) ((Vector) null).elementAt(i);
                        int width = 0;
                        for (int j = 0; j < name.length(); j++) {
                            width += Font.getDefaultFont().charWidth(name.charAt(j));
                        }
                        entryWidths[i] = width + 5;
                    }
                    selectedRow = 0;
                    selectedColumn = 0;
                    selectedPage = 0;
                }
                layout0 = GameConstants.sceneLayouts[4][0];
                layout1 = GameConstants.sceneLayouts[4][1];
                layout2 = GameConstants.sceneLayouts[4][2];
                layout3 = GameConstants.sceneLayouts[4][3];
                layout4 = GameConstants.sceneLayouts[4][4];
                layout5 = GameConstants.sceneLayouts[4][5];
                layout6 = GameConstants.sceneLayouts[4][6];
                layout7 = GameConstants.sceneLayouts[4][7];
                layout8 = GameConstants.sceneLayouts[4][8];
                layout9 = GameConstants.sceneLayouts[4][9];
                layout10 = GameConstants.sceneLayouts[4][10];
                layout11 = GameConstants.sceneLayouts[4][11];
                transitionStart = 275;
                transitionStartX = 0;
                transitionSpeed = 8;
                transitionEnd = 43;
                transitionEndX = 0;
                startTransition();
                resetState();
            }
            case 77, 78 -> {
                inputIndex = 0;

                layout0 = GameConstants.sceneLayouts[10][0];
                layout1 = GameConstants.sceneLayouts[10][1];
                layout2 = GameConstants.sceneLayouts[10][2];
                layout3 = GameConstants.sceneLayouts[10][3];
                layout4 = GameConstants.sceneLayouts[10][4];
                layout5 = GameConstants.sceneLayouts[10][5];
                layout6 = GameConstants.sceneLayouts[10][6];
                layout7 = GameConstants.sceneLayouts[10][7];
                layout8 = GameConstants.sceneLayouts[10][8];
                layout9 = GameConstants.sceneLayouts[10][9];
                layout10 = GameConstants.sceneLayouts[10][10];
                layout11 = GameConstants.sceneLayouts[10][11];
                transitionStart = 267;
                stopMusic();
                transitionStartX = 0;
                transitionEnd = 43;
                transitionEndX = 0;
                transitionSpeed = 1;
                startTransition();
                resetState();
                selectedRow = selectedColumn = selectedPage = 0;
            }

            case 68 -> {
                layout0 = GameConstants.sceneLayouts[5][0];
                layout1 = GameConstants.sceneLayouts[5][1];
                layout2 = GameConstants.sceneLayouts[5][2];
                layout3 = GameConstants.sceneLayouts[5][3];
                layout4 = GameConstants.sceneLayouts[5][4];
                layout5 = GameConstants.sceneLayouts[5][5];
                layout6 = GameConstants.sceneLayouts[5][6];
                layout7 = GameConstants.sceneLayouts[5][7];
                layout8 = GameConstants.sceneLayouts[5][8];
                layout9 = GameConstants.sceneLayouts[5][9];
                layout10 = GameConstants.sceneLayouts[5][10];
                layout11 = GameConstants.sceneLayouts[5][11];
                transitionStart = 280;
                transitionStartX = 0;
                transitionSpeed = 4;
                transitionEnd = 43;
                transitionEndX = 0;
                startTransition();
                // Reads layout10, so it has to follow the row copy. The slide starts a full
                // layout10 to the left.
                slideOffset = -layout10;
                resetState();
            }

            case 94 -> {
                layout0 = GameConstants.sceneLayouts[12][0];
                layout1 = GameConstants.sceneLayouts[12][1];
                layout2 = GameConstants.sceneLayouts[12][2];
                layout3 = GameConstants.sceneLayouts[12][3];
                layout4 = GameConstants.sceneLayouts[12][4];
                layout5 = GameConstants.sceneLayouts[12][5];
                layout6 = GameConstants.sceneLayouts[12][6];
                layout7 = GameConstants.sceneLayouts[12][7];
                layout8 = GameConstants.sceneLayouts[12][8];
                layout9 = GameConstants.sceneLayouts[12][9];
                layout10 = GameConstants.sceneLayouts[12][10];
                layout11 = GameConstants.sceneLayouts[12][11];
                playTrack(1, -1);
                resetState();
            }

            case 95 -> playTrack(1, -1);
            case 73, 86 -> {
                layout0 = GameConstants.sceneLayouts[3][0];
                layout1 = GameConstants.sceneLayouts[3][1];
                layout2 = GameConstants.sceneLayouts[3][2];
                layout3 = GameConstants.sceneLayouts[3][3];
                layout4 = GameConstants.sceneLayouts[3][4];
                layout5 = GameConstants.sceneLayouts[3][5];
                layout6 = GameConstants.sceneLayouts[3][6];
                layout7 = GameConstants.sceneLayouts[3][7];
                layout8 = GameConstants.sceneLayouts[3][8];
                layout9 = GameConstants.sceneLayouts[3][9];
                layout10 = GameConstants.sceneLayouts[3][10];
                layout11 = GameConstants.sceneLayouts[3][11];
                menuCursor = 0;
                transitionStart = 260;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionSpeed = 1;
                transitionEndX = 0;
                // The byte counter limits selectedFlags to 127 entries.
                for (byte i = 0; i < selectedFlags.length; i++) {
                    selectedFlags[i] = false;
                }

                startTransition();
                resetState();

            }

            case 74 -> {
                layout0 = GameConstants.sceneLayouts[0][0];
                layout1 = GameConstants.sceneLayouts[0][1];
                layout2 = GameConstants.sceneLayouts[0][2];
                layout3 = GameConstants.sceneLayouts[0][3];
                layout4 = GameConstants.sceneLayouts[0][4];
                layout5 = GameConstants.sceneLayouts[0][5];
                layout6 = GameConstants.sceneLayouts[0][6];
                layout7 = GameConstants.sceneLayouts[0][7];
                layout8 = GameConstants.sceneLayouts[0][8];
                layout9 = GameConstants.sceneLayouts[0][9];
                layout10 = GameConstants.sceneLayouts[0][10];
                layout11 = GameConstants.sceneLayouts[0][11];
                // dirCode must be a valid index into CHAR_TYPE_MAP_TAG; scenes 11 and 67 set it to
                // 5.
                actorManager.sortItems(GameConstants.CHAR_TYPE_MAP_TAG[dirCode]);


                cursorSprite.setSequence(6);
                // Scene 74 collects garbage twice: here after sorting and again at the end of
                // setScene.
                System.gc();
                transitionStart = 285;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionSpeed = 4;
                transitionEndX = 0;
                startTransition();
                resetState();

            }

            case 75 -> {
                layout0 = GameConstants.sceneLayouts[1][0];
                layout1 = GameConstants.sceneLayouts[1][1];
                layout2 = GameConstants.sceneLayouts[1][2];
                layout3 = GameConstants.sceneLayouts[1][3];
                layout4 = GameConstants.sceneLayouts[1][4];
                layout5 = GameConstants.sceneLayouts[1][5];
                layout6 = GameConstants.sceneLayouts[1][6];
                layout7 = GameConstants.sceneLayouts[1][7];
                layout8 = GameConstants.sceneLayouts[1][8];
                layout9 = GameConstants.sceneLayouts[1][9];
                layout10 = GameConstants.sceneLayouts[1][10];
                layout11 = GameConstants.sceneLayouts[1][11];
                actorManager.indexSpecial();
                transitionStart = 285;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionSpeed = 4;
                transitionEndX = 0;
                startTransition();
                resetState();
            }

            case 98 -> {
                updateStep = 0;
            }
            case 101 -> {
                hintIndex = 0;
                if (loadingTipCount - 1 > 0) {
                    loadingTipIndex = GameConstants.randomInt(0, loadingTipCount - 1);
                }
                resetState();
                logoImage = loadImage("/overwin.img");
            }
            case 69, 70, 80, 84, 85 -> {
                if (frameStep == 70) {
                    listOffset = -1;
                }
                transitionStart = 200;
                transitionStartX = 0;
                transitionSpeed = 4;
                transitionEnd = 43;
                transitionEndX = 0;
                // No layout row is copied here. Only layout4 and layout5 are replaced (120, 130);
                // the other ten keep the previous scene's values.
                layout4 = 120;
                layout5 = 130;
                startTransition();
                updateSelectedLabel();
                cursorSprite.setSequence(3);
                resetState();
                confirmChoice = 0;
            }
            case 91 -> {
                // Drops the image that scene 101 loaded into logoImage.
                logoImage = null;
                layout0 = GameConstants.sceneLayouts[13][0];
                layout1 = GameConstants.sceneLayouts[13][1];
                layout2 = GameConstants.sceneLayouts[13][2];
                layout3 = GameConstants.sceneLayouts[13][3];
                layout4 = GameConstants.sceneLayouts[13][4];
                layout5 = GameConstants.sceneLayouts[13][5];
                layout6 = GameConstants.sceneLayouts[13][6];
                layout7 = GameConstants.sceneLayouts[13][7];
                layout8 = GameConstants.sceneLayouts[13][8];
                layout9 = GameConstants.sceneLayouts[13][9];
                layout10 = GameConstants.sceneLayouts[13][10];
                layout11 = GameConstants.sceneLayouts[13][11];
                resetState();
            }
            case 81, 90, 92, 93, 96 -> {
                if (frameStep == 96) {
                    stopMusic();
                }

                if (frameStep == 81) {
                    creditsImage = null;
                }

                hintIndex = 0;
                // Start and end are both 43, so the transition has no distance to cover.
                transitionStart = 43;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionEndX = 0;
                transitionSpeed = 1;
                if (loadingTipCount - 1 > 0) {
                    loadingTipIndex = GameConstants.randomInt(0, loadingTipCount - 1);
                }

                startTransition();
                resetState();
            }
            case 97 -> {
                layout0 = GameConstants.sceneLayouts[14][0];
                layout1 = GameConstants.sceneLayouts[14][1];
                layout2 = GameConstants.sceneLayouts[14][2];
                layout3 = GameConstants.sceneLayouts[14][3];
                layout4 = GameConstants.sceneLayouts[14][4];
                layout5 = GameConstants.sceneLayouts[14][5];
                layout6 = GameConstants.sceneLayouts[14][6];
                layout7 = GameConstants.sceneLayouts[14][7];
                layout8 = GameConstants.sceneLayouts[14][8];
                layout9 = GameConstants.sceneLayouts[14][9];
                layout10 = GameConstants.sceneLayouts[14][10];
                layout11 = GameConstants.sceneLayouts[14][11];

                actorManager.loadRankings();
                transitionStart = 280;
                transitionStartX = 0;
                transitionEnd = 43;
                transitionEndX = 0;
                transitionSpeed = 5;
                startTransition();
                resetState();
            }

            case 99 -> {
                // bsxImage and bsxImageB must both be loaded before scene 99 is entered. With
                // widths 150 and 170 the target becomes 170.
                int url_w = bsxImage.getWidth();
                int url_w_b = bsxImageB.getWidth();
                // the wider of the two images decides the target
                if (url_w > url_w_b) {
                    transitionEnd = url_w;
                } else {
                    transitionEnd = url_w_b;
                }
                inputBoxWidth = 160;
                inputBoxPadding = 10;
                transitionStart = 280;
                transitionStartX = 0;
                transitionEndX = 0;
                transitionSpeed = 5;
                startTransition();
                resetState();
            }

            case 100 -> {
                soundPromptImage = loadImage("/issound.img");
            }
            default -> {
            }
        }

        // Runs after every scene switch so images dropped by the old scene can be reclaimed.
        System.gc();
    }

    // clears the per-scene input, popup and scrolling state
    private static void resetState() {
        tickCount = 0;
        popupShown = false;
        popupClosing = false;
        menuDepth = 0;
        blinkPhase = 0;
        popupKind = 0;
        toggleState = false;
        popupStep = 0;
        waitingReply = false;
        replyReceived = false;
        // Clears any open dialog, so a popup never carries over into the next scene.
        GameConstants.activeDialog = null;
        pathPoints = null;
        pathLength = 0;
        inputLocked = false;
        scrollOffset = 0;
        canScroll = true;
        inputTimer = 0;


        // The same index walks itemEnabled, itemVisible, itemPressed and itemChecked, so each must
        // be at least as long as bytesBuf. The byte counter limits all of them to 127 entries.
        for (byte GS_i = 0; GS_i < bytesBuf.length; GS_i++) {

            bytesBuf[GS_i] = 0;
            itemEnabled[GS_i] = true;
            itemVisible[GS_i] = true;
            itemPressed[GS_i] = false;
            itemChecked[GS_i] = false;
        }

        pageIndex = 0;
        tabIndex = 0;
        rowIndex = 0;
        scrolling = false;
        messageTimer = 0;
        messageLine = 0;
        messagePending = false;
        // Undoes any speed change made during the last scene by going back to baseScrollSpeed.
        scrollSpeed = baseScrollSpeed;
        pendingState = 0;
        redrawAll = false;
    }
}
