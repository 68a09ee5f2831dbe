/*
 * Runs the whole game on one Canvas: a thread started by startGame repaints about every 80 ms, and
 * each paint reads one queued key state and then dispatches on currentScene to draw and update the
 * splash, menus, loaders, select boards, inventory and battle. setScene enters a scene by copying
 * its layout row, arming the scroll-panel slide and resetting shared per-scene state, while
 * requestMode first closes the slide and switches once updateTransition finishes. Battle actors
 * live in a fixed pool of 200 slots, threaded into a free list and an active list by index arrays;
 * update runs their logic and spawns level records that come into view, and drawBattleScene draws
 * them sorted by mode. Heavy resources load one step per frame (advanceLoading, loadResourceStep
 * and the loader scenes), so the progress bar redraws between loads, and music goes through a
 * single MMAPI Player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Lines of the about screen (scene 6), drawn centred one under another, 25 pixels apart, in
	 * hudFont and scrolled by textScroll.
	 */
	private static String[] aboutLines = { "开发商：", "示例游戏工作室", "出品", "为天降神兵", "之恶斗商纣", "游戏的软件著作权人", "客服电话：", "000-00000000", "客服邮箱：", "support@", "studio.example" };

	/**
	 * Set by hideNotify. While it is true, paint shows only a black screen with a prompt, and
	 * keyPressed ignores every key except '#', which clears it.
	 */
	private boolean awaitingPoundKey = false;

	/**
	 * Frame of the training tip box, loaded at loadStep 100 only under flag 1. drawBattleScene
	 * draws it twice, once plain and once mirrored, meeting at x 120.
	 */
	private static Image tipBoxImage;

	private static boolean soundOn;

	/**
	 * Sheet resource names indexed by sprite id. loadSprite builds sprites[index] from
	 * resourceNames[index], and altColorSheet reuses the entry at charIndexA.
	 */
	private static String[] resourceNames;

	/**
	 * For each character index, the sprite ids that belong to that character.
	 * isChosenCharacterSprite searches only the rows of charIndexA and charIndexB.
	 */
	private static byte[][] characterSprites;

	/**
	 * One more than resourceNames.length, so sprites has one slot past the last named resource;
	 * advanceLoading walks every slot, one per step.
	 */
	static final int resourceCount;

	/**
	 * Loaded sheets by sprite id. A frames entry draws with a sheet only after its renderer is
	 * pointed at the matching slot here, and releaseResources nulls every slot.
	 */
	public static Screen2[] sprites;

	/**
	 * Second copy of charIndexA's sheet, built with origin (1, 0); advanceLoading creates it only
	 * when both sides picked the same character.
	 */
	public static Screen2 altColorSheet;

	/**
	 * Frame data per entry of /a.bin, built by loadResourceStep. An entry whose share flag is set
	 * holds the same object as the earlier entry it names, so setting one renderer sets both.
	 */
	static Actor2[] frames;

	/**
	 * Bytes of the current level, cut out of /c.bin at loadStep 71 and parsed by initEntryTable;
	 * releaseResources drops it.
	 */
	static byte[] levelData;

	/**
	 * Byte offset in levelData at which each record's 6-byte header starts.
	 */
	static int[] entryOffsets;

	/**
	 * Four shorts per record at index record * 4, copied from record bytes 14 to 21. update loads
	 * them into Actor.collideA as the rectangle tested against viewRect.
	 */
	static short[] entryParams;

	private static int entryCount;

	/**
	 * Fixed pool of 200 actors reused for every round. nextLinks and prevIndex thread each slot
	 * into either the free list or the active list, never both.
	 */
	static Actor[] actorPool;

	/**
	 * Next slot in whichever list the slot belongs to; -1 ends the list.
	 */
	static short[] nextLinks;

	/**
	 * Previous slot in the same list; -1 marks the head.
	 */
	private static short[] prevIndex;

	/**
	 * First slot of the active list, or -1 when no actor is active. acquire pushes at the head, so
	 * walks from here visit the newest actor first.
	 */
	static int activeHead;

	/**
	 * First free slot. acquire returns null when it is -1, which happens once all 200 slots are in
	 * use.
	 */
	private static int freeHead;

	/**
	 * Draw-order links rebuilt by drawBattleScene on every call; they mean nothing outside that
	 * call.
	 */
	private static short[] drawNext;

	/**
	 * Walk cursor shared by update and drawBattleScene; each method sets it before reading it, so
	 * neither relies on the other's value.
	 */
	private static int drawCursor;

	/**
	 * Current handle of each slot for actors that have no record. The value changes on each
	 * release, so a stale handle stops matching in find.
	 */
	private static int[] slotIds;

	/**
	 * Number of active slots, raised by acquire and lowered by release; resetPool sets it back to
	 * 0.
	 */
	private static int activeCount;

	static int cursor;

	/**
	 * Number of script groups stored after the records in levelData. When it is 0, initEntryTable
	 * returns before allocating the group tables.
	 */
	private static int groupCount;

	/**
	 * Frames each script group runs before update calls clearSelection.
	 */
	private static short[] groupDurations;

	/**
	 * Member count of each script group; it is a signed byte read straight from levelData.
	 */
	private static byte[] groupSizes;

	/**
	 * Member ids of each group. find reads an id of 0 or more as a record index and a negative id
	 * as a slot handle.
	 */
	private static short[][] groupMembers;

	/**
	 * For each group member, the raw part data copied from levelData, 8 bytes per part.
	 */
	static byte[][][] frameParts;

	/**
	 * Group being played, or -1 for none. Setting it while scriptTick is -1 makes the next update
	 * start that group from its first frame.
	 */
	static int scriptGroup;

	/**
	 * Frames since the group started, or -1 before it starts; update compares it with
	 * groupDurations.
	 */
	static int scriptTick;

	/**
	 * Script clock, set to 3 after the start frame and raised by 3 on every later frame.
	 */
	static int scriptTime;

	/**
	 * Record whose actor clearSelection releases, after setting bit 0x40 in its recordFlags; -1
	 * for none.
	 */
	private static int scriptRecord;

	private static Actor cursorNode;

	/**
	 * True from the frame a group starts until clearSelection or a reset clears it.
	 */
	private static boolean scriptRunning;

	/**
	 * Camera left edge in world pixels. initBattle centres it on the stage: a 400-pixel background
	 * gives (400 - 240) >> 1 = 80. drawBattleScene draws the background at -baseX.
	 */
	static int baseX;

	static int baseY;

	/**
	 * Four shorts tested against each record's rectangle in update's spawn pass; resetAll and
	 * releaseResources zero them.
	 */
	private static short[] viewRect;

	/**
	 * Number of records in the loaded level; clearLevelData sets it to 0, which turns the spawn
	 * pass in update into a no-op.
	 */
	private static int recordCount;

	/**
	 * Flag bits per record, read by update's spawn pass: 0x10 counts the record as visible, 0x4
	 * and 0x400 block the spawn, and clearSelection sets 0x40.
	 */
	static int[] recordFlags;

	/**
	 * Level loaded from /c.bin, also used for the background file name bg_<levelIndex + 1>.img and
	 * as the bit loadSprite tests in Actor2.levelMasks.
	 */
	static int levelIndex;

	/**
	 * Pool slot of each record's actor, or -1 when it has none; it is allocated with recordCount
	 * entries at loadStep 99.
	 */
	private static short[] recordSlots;

	/**
	 * Number of update calls since the last resetAll or releaseResources.
	 */
	static int frameCount = 0;

	/**
	 * A record that may spawn while out of view or while its bit 0x4 is set, as long as bit 0x400
	 * is clear; -1 for none.
	 */
	private static int triggerRecord;

	/**
	 * World x of the left fighter's spawn point: baseX + 60, so 140 for baseX 80.
	 */
	static int leftSpawnX;

	private int leftSpawnY;

	/**
	 * World x of the right fighter's spawn point: baseX + 180, 60 pixels inside the right edge of
	 * the view.
	 */
	static int rightSpawnX;

	private int rightSpawnY;

	/**
	 * Equip style read from the profile for playerSlot when a stage is chosen from scene 13 or 71;
	 * several scenes reset it to 0.
	 */
	static int equipStyle = 0;

	/**
	 * Difficulty band of the stage. advanceLoading sets it from stageIndex in a stage run and to 2
	 * under flag 512.
	 */
	static int stageLevel;

	/**
	 * Actors of kind 24 that initBattle spawns for both sides when flags 8, 16 and 32 are all
	 * clear; clearLevelData drops them.
	 */
	static Actor markerA;

	static Actor markerB;

	/**
	 * Background of the current stage. Its width sets stageWidth, and it is drawn shifted by
	 * -baseX so the camera scrolls it.
	 */
	private Image bgImage;

	/**
	 * Width of the stage background; initBattle centres the camera with it.
	 */
	public static int stageWidth;

    // set to leave the main loop and close the application
	static boolean quitRequested = false;

	/**
	 * Image behind the exit screen of scene 7, loaded once by the constructor.
	 */
	private Image confirmBackground = null;

	/**
	 * Small system font used for the about text and the exit prompts.
	 */
	private Font hudFont;

	/**
	 * Start time of the current frame; run keeps waiting until 80 ms have passed from it.
	 */
	private static long frameStartMillis;

	/**
	 * Title layers /menu_00.png to /menu_03.png, loaded by setScene(7): 0 is the scrolling
	 * backdrop, 1 the cloud band, 2 is drawn at y 65 and 3 centred at y 200.
	 */
	private static Image[] backgrounds;

	/**
	 * Which side the debug character select (scene -1000) is editing: true for charIndexA, false
	 * for charIndexB.
	 */
	private boolean editingCharA = true;

	/**
	 * Health fill image; drawStatusBars clips it to a width proportional to each fighter's health.
	 */
	private Image barFillImage;

	private Image barBackImage; // 血条底框

	private Image barEndImage;

	/**
	 * Width of barBackImage, which is also the fill width at full health.
	 */
	private int barWidth;

	/**
	 * Guard bar image, clipped to roundState[13] or roundState[14] scaled against Actor.maxGuard.
	 */
	private Image smallBarImage;

	private int smallBarWidth;

	/**
	 * Power gauge image at the bottom of the HUD, clipped to roundState[6] or roundState[7].
	 */
	private Image bottomBarImage;

	private int bottomBarWidth;

	private static Image[] hudImages; // [0] 普通数字图，[1] 闪烁时的数字图

	/**
	 * Digit strip for the round timer, ten equal glyphs from 0 to 9.
	 */
	private Image num3Image;

	private Image comboDigitsImage; // 数字0--9图片

	/**
	 * Portrait of charIndexA. advanceLoading and scene 101 pick it from the six bsx paths; scene
	 * 99 slides it in from the left.
	 */
	static Image playerPortrait;

	/**
	 * Portrait of charIndexB, loaded only when flags 8 and 32 are clear; scene 99 draws it
	 * mirrored from the right.
	 */
	static Image opponentPortrait;

	private static Image bannerImage;

	/**
	 * Two frames side by side, each killImageHalfWidth wide. drawStatusBars draws the first, then
	 * the second over it through a clip that shrinks as the power gauge fills.
	 */
	private Image killImage;

	private int killImageHalfWidth;

	private int killImageHeight;

	/**
	 * Fill image animated over the bottom power gauges by animLeftBar and animRightBar.
	 */
	private Image cropImage;

	/**
	 * Drawn width of the left power fill. It grows one pixel per frame toward the real width and
	 * is never reduced by drawStatusBars.
	 */
	static int animLeftBar;

	static int animRightBar;

	/**
	 * True only while drawStatusBars runs; it is set on entry and cleared on exit.
	 */
	static boolean confirmed;

	/**
	 * Character of the left side, 0 to 5. It indexes the portrait paths, tipSteps (charIndexA *
	 * tipStride) and the fight track 4 + charIndexA.
	 */
	static int charIndexA;

	/**
	 * Character of the right side. The single-fighter modes (flags 8 and 32) set it to -1, and a
	 * stage run takes it from opponentOrder[stageIndex].
	 */
	static int charIndexB;

	private static short[] barX; // [0] 左侧血条缓动起点 x，[1] 右侧血条缓动宽度

	/**
	 * Step counters of the trailing health strips. With a threshold of 1 they step on every frame,
	 * so a strip moves one pixel per frame.
	 */
	private static int barLeftTick;

	private static int barRightTick;

	/**
	 * x centres of the left and right kill icons.
	 */
	private int[] killIconX;

	static boolean[] numberFlash; // 数字闪烁标志，绘制一次后清除

	static int countdownTimer; // 倒计时器

	/**
	 * y of the four win marks, paired with winMarkX: slots 0 and 1 for the left side, 2 and 3 for
	 * the right.
	 */
	private static short[] winMarkY;

	private static short[] winMarkX;

	private static int comboState; // 连击归属：0 无，1 玩家，2 队友

	private static int comboStyle; // 连击文字的动画帧

	private static int lastComboCount; // 上帧连击数

	/**
	 * Longest combo of the rival side since it was last reset. updateResult passes it in the
	 * requirement check as params[2].
	 */
	static int maxCombo;

	/**
	 * Score of the current stage run. Scene 65 adds the three bonuses to it after a won match, and
	 * it is saved only when it is positive.
	 */
	private static int score;

	private static int comboBonus; // 连击得分

	private static int timeBonus; // 时间得分

	private static int lifeBonus; // 生命得分

	/**
	 * Round length in displayed units; tickCountdown multiplies it by 12 when it pins the timer.
	 */
	static int cooldownBase;

	/**
	 * Stops the countdown and makes wasDoubleTapped, isJustPressed and isKeyDown return false for
	 * every actor.
	 */
	static boolean roundOver;

	static int roundResult; // 回合结果，0~4

	/**
	 * One flag per side. Scene 10 ends the round once both are set and no colour script is
	 * pending.
	 */
	static boolean[] readyFlags;

	/**
	 * Red part of the full-screen flash that drawBattleScene paints under the actors with mode
	 * above 10; updateBattle copies it from fillColors on each script frame.
	 */
	static int fillR;

	static int fillG;

	static int fillB;

	/**
	 * Cleared after one fill, so updateBattle has to set it again on every frame the flash should
	 * show.
	 */
	static boolean fillPending;

	/**
	 * True while the colour script started by startScript still has rows left; updateBattle clears
	 * it after the last row.
	 */
	static boolean stepPending;

	/**
	 * Rows of the colour script: column 0 is the sub-steps per tick and column 1 the ticks in the
	 * row.
	 */
	static short[][] frameTable;

	/**
	 * RGB colour of each colour script row, at the same index as frameTable.
	 */
	static short[][] fillColors;

	/**
	 * Current row of the colour script.
	 */
	private static int scriptIndex;

	private static int scriptSubStep;

	private static int fxTick;

	/**
	 * True on the frame that closes a tick of the colour script. isScriptFinished returns it, so
	 * scene 10 runs update only on those frames while a script is pending.
	 */
	private static boolean scriptDone;

	private static int lastTextX; // 上一次绘制数字结束处的 x 坐标

	static int curtainHeight; // 幕布高度

	/**
	 * Set when time runs out with equal health. Scene 62 consumes it to pick the odd banner
	 * sequence.
	 */
	static boolean roundDraw;

	/**
	 * One flag per side; scene 62 waits for both before showing the round banner. startCurtain
	 * replaces the array, which clears both.
	 */
	static boolean[] entranceDone;

	static int stageIndex; // 当前stage

	/**
	 * Opponents of a stage run, read as charIndexB at each stageIndex. drawBoard fills entry 0
	 * from the confirmed slot and entries 1 to 5 with random picks from the collected indices.
	 */
	private static int[] opponentOrder;

	static boolean tipHidden; // tipIndex 达到 tipStride 时置 true

	static int tipIndex; // 子阶段滴答数

	/**
	 * Actor of kind 16 created for the tutorial. While its animState is 17, the tip box is not
	 * drawn and no tip row is checked.
	 */
	private static Actor tipActor;

	/**
	 * Mode bits read with hasFlag. Bit 1 is set for the tutorial, 2 by the debug god toggle, 4 for
	 * the stage run from scene 71, 8 and 32 for the two single-fighter stages, 16 for the network
	 * entries, 64, 128 and 256 by the scene 86 options, and 512 for a unit challenge from scene 8.
	 */
	private static int inputFlags;

	/**
	 * Tutorial rows, tipStride rows for each character. update reads a row as [kind, value,
	 * sequence] and, for longer rows, a second value and sequence for the other side.
	 */
	static short[][] tipSteps;

	static int tipStride;

	/**
	 * Progress of advanceLoading from 0 to 100; each call moves it on by one step or jumps ahead.
	 */
	private static int loadStep;

	/**
	 * Scene that paint switches on. Change it through setScene, so the scene's setup runs and
	 * stateTicks restarts.
	 */
	static int currentScene;

	/**
	 * Frames counted in the current scene; setScene resets it to 0.
	 */
	static int stateTicks;

	static Graphics graphics; // 画布

	/**
	 * Scene seen by the previous paint. It starts at -99, so the first frame always counts as a
	 * change.
	 */
	private int lastGameStatus;

	/**
	 * Frames on the splash scene; each logo stays 30 frames.
	 */
	private int splashTimer;

	/**
	 * Frames counted in scene 65; the result moves on once it reaches 60.
	 */
	private static int resultTicks;

	/**
	 * Scene to return to from the pause menu (11) and from scenes 77 and 78.
	 */
	static int lastScene;

	/**
	 * The three splash logos. releaseBackgroundImages sets the array itself to null.
	 */
	private static Image[] bgImages;

	/**
	 * When false, playTrack and setVolume do nothing.
	 */
	static boolean soundEnabled;

	/**
	 * Key bits injected for actors other than Actor.player through addJustPressedMask; they stay
	 * until clearKeyMasks.
	 */
	private static int justPressedMask;

	private static int doubleTapMask;

	private static int downMask;

	/**
	 * Full key state at the last updateKeyState; isKeyDown reads it for Actor.player.
	 */
	private static int prevKeys;

	/**
	 * Keys that went from up to down at the last updateKeyState.
	 */
	private static int justPressedKeys;

	/**
	 * Keys recognised as a double tap at the last updateKeyState; cleared on the next update
	 * without a new press.
	 */
	private static int quickTapKeys;

	/**
	 * Last new press, kept while waiting to see whether the same key comes again soon enough to
	 * count as a double tap.
	 */
	private static int pendingKeys;

	/**
	 * Updates since pendingKeys was recorded.
	 */
	private static int tapTimer;

	/**
	 * Live key bits kept by keyPressed and keyReleased; updateKeyState falls back to it when the
	 * queue is empty.
	 */
	private static int keyState;

	/**
	 * Ring of six key-state snapshots written by enqueueKey and read by updateKeyState.
	 */
	private static int[] keyQueue;

	private static int queueTail;

	private static int queueHead;

	/**
	 * Four-byte end offset of each level in /c.bin, levelCount entries back to back.
	 */
	private static byte[] levelOffsets;

	private static int levelCount;

	/**
	 * Strings read from /s.bin. Entry 237 holds the loading tip count and 238 the tutorial row
	 * count per character.
	 */
	public static String[] stringTable;

	/**
	 * One byte per /a.bin entry: a set high bit marks an entry that shares the frame of the
	 * earlier entry named by the low seven bits.
	 */
	private static byte[] sharedFrameFlags;

	/**
	 * Texts as arrays of 12x12 one-bit glyphs, 18 bytes each. The array is replaced whenever
	 * loadGlyphTexts reads a font file, and releaseImages sets it to null.
	 */
	static byte[][][] glyphTexts;

	/**
	 * Texts from /loadingfont.bin, loaded once by loadImages. Entries 0 to 9 are used as the
	 * digits 0 to 9 by drawNumber and drawProgressBar.
	 */
	private static byte[][][] loadingGlyphTexts;

	/**
	 * Stream on /a.bin, left open between loading steps 6 and 10.
	 */
	private static DataInputStream resourceStream;

	private static Actor titleMenu;

	/**
	 * Four menu actors of kind 33, sequences 3 to 6, created at loading step 62 and restarted by
	 * showMainMenu.
	 */
	private static Actor[] subMenus;

	private static Actor bottomMenu;

	/**
	 * Actor of kind 34 used as the sliding panel and cursor of many menus. Leaving scene 11, 77 or
	 * 78 releases it back to the pool.
	 */
	private static Actor cursorSprite;

	private Image iconSheet; // lowermenustr

	/**
	 * 240x320 image tiled once from /menubackground.img in loadImages and drawn as the plain
	 * backdrop.
	 */
	private Image background;

	private Image hintBoxImage;

	private Image barImage;

	private Actor nameSprite;

	private Image itemBoxImage;

	/**
	 * Save data, created once by initSaveData at loading step 71 of the loader scenes.
	 */
	static Player2 profile;

	private Actor itemCursorSprite;

	private static Actor labelSprite;

	private static Actor previewSprite;

	private static int[] textWidths;

	private static int[] textOffsets;

	/**
	 * Highlighted row of scene 86, 0 to 2.
	 */
	private static byte optionCursor;

	/**
	 * On/off state of the three options of scene 86; confirm turns them into flags 128, 256 and
	 * 64.
	 */
	private static boolean[] selectedFlags;

	/**
	 * Vertical opening phase of the scroll transition. isIdle is true only when this and the two
	 * flags below are all clear.
	 */
	private static boolean scrollOpening;

	/**
	 * Horizontal opening phase, which starts once the height is fully open.
	 */
	private static boolean scrollWidening;

	/**
	 * Closing phase; when it completes, updateTransition enters pendingMode.
	 */
	private static boolean scrollClosing;

	/**
	 * Scene that updateTransition enters when the closing slide ends, set by requestMode.
	 */
	private static int pendingMode;

	/**
	 * Highlighted entry of the pause menu, 0 to 3, wrapping at both ends.
	 */
	private static int pauseCursor;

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

	/**
	 * Sheet of small controls: arrow cells at rows 9 (plain) and 24 (lit), the two end marks at
	 * row 0, and a 5x5 separator at (19, 2).
	 */
	private static Image selectorImage;

	private Image userPropsBox;

	/**
	 * Sheet of small digits. drawSelector and scene 97 pass half its height as both source y and
	 * height, so only its lower half shows.
	 */
	private static Image smallNumberImage;

	private static Image num1Image;

	private static Image moneyImage;

	private static byte moneyWidth;

	private static Image bigNumberImage;

	private Image volumeBoxImage;

	private Image volumeDotsImage;

	private byte volumeDotWidth;

	private byte volumeDotHeight;

	/**
	 * Highlighted option in scenes 13, 67 and 71.
	 */
	private static byte optionIndex;

	private byte netMenuIndex;

	static Image itemFrameImage;

	static Image propsKjImage;

	static Image propsSpImage;

	static Image propsWqImage;

	static Image itemDividerImage;

	private Image darkPanelCorners;

	private Image userIconImage;

	private Image userCloudImage;

	private int userIconHalfWidth; // 图像宽的一半

	private int userIconHeight;

	private Image gridImage;

	private Image playerNameImage;

	private static Image soundPromptImage;

	/**
	 * Whether the inventory was entered from scene 71 rather than 13; back from the inventory
	 * returns to the same one.
	 */
	private boolean dualSelect;

	/**
	 * Raise offset of each of the six slots on the select board, moved 6 pixels per frame between
	 * 0 and 20.
	 */
	private static byte[] slotRise;

	/**
	 * Blink state of the player's slot after confirm; a slot is drawn only while both this and
	 * itemVisible are true.
	 */
	private static boolean[] itemEnabled;

	/**
	 * Blink state of the opponent's slot while settleDelay runs.
	 */
	private static boolean[] itemVisible;

	private static boolean[] itemPressed;

	private static boolean[] itemChecked;

	/**
	 * Frames the player's slot still blinks after confirm.
	 */
	private static byte confirmDelay;

	/**
	 * Frames the opponent's slot still blinks after the roll ends.
	 */
	private static byte settleDelay;

	/**
	 * Frames left in the opponent roll; every even value picks a new random slot.
	 */
	private static byte rollTicks;

	/**
	 * Selected slot on the select board, 0 to 5. GameData.slotCharacters maps it to a character
	 * and also chooses the equip set in the inventory.
	 */
	static byte playerSlot;

	/**
	 * Slot of the opponent on the board, or -1 before one is rolled.
	 */
	private static byte opponentIndex;

	/**
	 * True from confirm until the board switches scenes; the board ignores keys meanwhile.
	 */
	private static boolean rolling;

	/**
	 * Current inventory page, 0 to GameData.pageCount - 1.
	 */
	private static int page;

	/**
	 * Inventory cursor column, 0 to 3, wrapping.
	 */
	private static byte itemCursorCol;

	/**
	 * Inventory cursor row, 0 or 1, wrapping.
	 */
	private static byte itemCursorRow;

	/**
	 * In scene 8 the requirements box of a locked unit; in the inventory the item action menu.
	 */
	private static boolean showRequirements;

	/**
	 * In scene 8 the detail box of an unlocked unit; in the inventory the remove confirmation.
	 */
	private static boolean showUnlockDetail;

	/**
	 * Inventory popup asking which of the two sub slots receives a kind-0 item.
	 */
	private static boolean showSlotChoice;

	/**
	 * Sub slot chosen in that popup, 0 or 1.
	 */
	private static byte slotChoice;

	/**
	 * Inventory popup shown when the item is worn by another character.
	 */
	private static boolean showEquippedWarning;

	/**
	 * Inventory popup with the item's details, scrolled by detailScroll.
	 */
	private static boolean showDetails;

	private static boolean redrawAll;

	/**
	 * Highlighted entry of the inventory action menu.
	 */
	private static byte menuDepth;

	/**
	 * Slot table built by profile.mapSlots for the details of a kind-2 item.
	 */
	private static int[][] detailSlots;

	/**
	 * Frames of shake left. paint offsets the canvas by a pattern for counts 1 to 8 and counts it
	 * down, and updateTransition also counts it down while jittering scrollHeight.
	 */
	static int shakeFrames;

	// The shake a move started (offsets x, y) while it lasts; Actor.syncStats copies them.
	static boolean shakeOn;

	static int shakeX;

	static int shakeY;

	// Sound a move asked for and nothing has played yet.
	static int pendingSound;

	// While set, a win pose waits for both fighters to stand idle, not for the loser to lie down.
	static boolean skipPose;

	/**
	 * Scene 99 counts down only while this is 0.
	 */
	private static int introWait;

	/**
	 * Scroll offset of a detail box, moved 15 pixels per key press.
	 */
	private static int detailScroll;

	/**
	 * When true, the next draw of a scrolled text stores its height in contentHeight and clears
	 * the flag.
	 */
	private static boolean measureText;

	/**
	 * Height of the scrolled content measured on the first frame; the scroll limits are derived
	 * from it.
	 */
	private static int contentHeight;

	/**
	 * Horizontal offset of scrolling text that is wider than its box.
	 */
	private static int marqueeOffset;

	/**
	 * Index of the highlighted unit: cursorRow + cursorPage * 9 in scene 8.
	 */
	private static int selectedUnit;

	private static int cursorPage;

	private static int cursorRow;

	private static int mainMenuIndex; // 菜单索引

	/**
	 * Whether the exit confirmation is showing in scene 7 or scene 11.
	 */
	private static boolean confirmExit;

	/**
	 * Help page, 0 to 2.
	 */
	private static int helpPage;

	/**
	 * Vertical offset of the about and help texts, moved 15 pixels per key press.
	 */
	private static int textScroll;

	/**
	 * Set in scene 66 when canContinue returns false; it shows the retry box.
	 */
	static boolean showRetry;

	/**
	 * Progress of the loader scenes, 0 to 100; idle frames raise it by one.
	 */
	static int loadProgress;

	/**
	 * Number of loading tips, parsed from stringTable[237] at the end of scene 90.
	 */
	private static int loadingTipCount;

	/**
	 * Tip drawn by drawLoadingTip, chosen at random when a loader scene starts.
	 */
	private static int loadingTipIndex;

	/**
	 * Counted down to 0 by paint on every frame; menus set it back to highlightDuration when the
	 * cursor moves.
	 */
	private static int highlightTimer;

	private static int highlightDuration;

	/**
	 * Half height of the gap between the closing bars of scene 99; it shrinks 15 pixels per frame.
	 */
	private static int curtainGap;

	/**
	 * Idle frames left in scene 99 before the fight opens.
	 */
	private static int countdown;

	/**
	 * Centre frame image of scene 99, loaded for a stage run and dropped by scene 61.
	 */
	private static Image frameImage;

	/**
	 * Position of the scroll marker thumb, moved with each 15-pixel scroll.
	 */
	private static byte listIndex;

	private static Image logoImage;

	private Image titleImage;

	/**
	 * Width of the title image currently in use; the scene 98 fade reads this many pixels per row.
	 */
	private static int titleWidth;

	private static int titleHeight;

	private Image cloudImage;

	private Image titleLightImage;

	private Image titleMenuImage; // titlemenu.img

	private Image listImage;

	private static int menuStrWidth; // 图像宽

	private static int menuStrHeight;

	/**
	 * Translucent copy of the title menu image built by scene 98.
	 */
	private Image fadeImage;

	/**
	 * Frames spent in scene 98, capped at 100.
	 */
	private static int fadeStep;

	private static Image pressKeyImage;

	/**
	 * Blink counter of the press-key prompt in scene 98.
	 */
	private static byte blinkTimer;

	private static Image roundMarkImage;

	private static Image roundFrameImage;

	/**
	 * True while the hint box of drawSideMenu is being pushed down before it rises again.
	 */
	private static boolean hintSliding;

	/**
	 * Downward offset of the hint box, 0 when fully shown and 55 when hidden.
	 */
	private static short hintOffset;

	/**
	 * Whether drawSideMenu ran while idle on this frame; compared with panelWasActive to spot the
	 * first idle frame.
	 */
	private boolean panelActive;

	private boolean panelWasActive;

	/**
	 * Horizontal scroll of the title backdrop, 8 pixels per frame, wrapping at the image width.
	 */
	private int bgScrollX;

	private int titleCloudTopX;

	private int titleCloudBottomX;

	/**
	 * Clip widths used as the selected icon is revealed; revealStep picks the entry.
	 */
	private byte[] revealWidths;

	private static byte revealStep;

	private Image scrollImage;

	private Image dividerImage;

	private Image dividerShadowImage;

	/**
	 * Position of the upper cloud band, moved left 4 pixels per frame.
	 */
	private short cloudTopX;

	private short cloudTopY;

	/**
	 * Position of the lower cloud band, moved right 5 pixels per frame.
	 */
	private short cloudBottomX;

	private short cloudBottomY;

	/**
	 * Whether each of the four light pillars is moving across the screen.
	 */
	private boolean[] pillarActive;

	private short[] pillarX;

	private short[] pillarY;

	private int[] pillarSpeed;

	/**
	 * y of each pillar lane, indexed by the pillar's speed.
	 */
	private short[] pillarLanes;

	/**
	 * Header last drawn by drawHeader.
	 */
	private byte currentHeader;

	/**
	 * Distance the panel slides vertically. Parts drawn at y - scrollMaxHeight + scrollHeight sit
	 * that far above their place when closed and at their place when open.
	 */
	private static int scrollMaxHeight;

	private static int scrollMaxWidth;

	/**
	 * Current horizontal slide of the header and soft-key markers, from 0 up to scrollMaxWidth.
	 */
	private static int scrollWidth;

	/**
	 * Current vertical slide, from 0 up to scrollMaxHeight; closing takes it down to -20.
	 */
	private static int scrollHeight;

	/**
	 * Added each opening frame together with the current height, so the vertical slide speeds up.
	 */
	private static int scrollSpeed;

    /**
     * Copy of one GameData.sceneLayouts row, written by setScene. Some scenes overwrite only
     * panelX and panelY.
     */
	private static int layout0;

	private static int layout1;

	private static int layout2;

	private static int layout3;

	/**
	 * Panel position from the layout row; scenes 69, 70, 80, 84 and 85 overwrite only this and
	 * panelY.
	 */
	private static int panelX;

	private static int panelY;

	private static int panelWidth; // 宽

	private static int panelHeight; // 高

	/**
	 * List area from the layout row, used by the scrolled lists and the inventory grid.
	 */
	private static int listX; // x

	private static int listY; // y

	private static int listWidth;

	private static int listHeight;

	/**
	 * Frames the left page arrow of drawSelector stays lit; counted down as it is drawn.
	 */
	private byte leftArrowFlash;

	private byte rightArrowFlash;

	/**
	 * Default item of each character slot, built at loading step 71 and drawn in the first equip
	 * box of the inventory.
	 */
	private UnitSlot[] characterItems;

	/**
	 * Top-left of the four equip boxes in the inventory: main, second, and the two sub slots.
	 */
	private int[][] equipSlotPositions;

	/**
	 * Screen position of each volume point, lowest level first.
	 */
	private final int[][] volumeDotPositions;

	/**
	 * The upper bound for volumeLevel in scenes 18 and 88.
	 */
	private final int maxVolume;

	/**
	 * Track now playing, or -1. playTrack returns early when asked for this same track.
	 */
	private static int currentTrack;

	/**
	 * The single music player; stopMusic closes it and sets it to null.
	 */
	public static Player audioPlayer;

	/**
	 * Music files without extension; playTrack appends ".mid". Tracks 4 to 9 are the fight tracks,
	 * picked as 4 + character index.
	 */
	private static String[] trackNames;

	/**
	 * Volume level, 0 to maxVolume; setVolume applies it times 14.
	 */
	static int volumeLevel;

	/**
	 * Counted down to 0 by the frame loop's wait.
	 */
	private static int inputCooldown;

	static {
		String[] musicNames = { "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
				"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2" };
		byte[] levelTypes = new byte[10];
		levelTypes[3] = 2;
		levelTypes[4] = 1;
		levelTypes[5] = 1;
		levelTypes[6] = 1;
		levelTypes[7] = 2;
		levelTypes[9] = 2;
		resourceNames = new String[] { "hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img",
				"hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img",
				"hero06_skill.img", "chibihuoheqizi.img", "niao2.img", "hudie.img", "tongquetaidonghua.img",
				"anniu.img", "word.img", "light.img", "/Ui01.img", "xuanzhongdaoju.img", "menuhero.img", "/duihua.img",
				"/huaban.img", "lian.img", "win_hero01.img", "chuanglian.img", "dabaoshi.img", "gongnv.img",
				"shiqiu.img", "yanjiang.img", "zhuhuo.img", "shandian.img", "menuindex.img", "lowermenu.img",
				"huoyanqiege.img", "xiaobing.img", "qizi1.img" };
		characterSprites = new byte[][] { { 6, 18 }, { 7, 18 }, { 8, 18 }, { 9, 18 }, { 10, 18 }, { 11, 18 } };
		// resourceNames has 38 names, so resourceCount is 39.
		resourceCount = resourceNames.length + 1;
		sprites = new Screen2[resourceCount];
		cursor = 0;
		viewRect = new short[4];
		triggerRecord = -1;
		equipStyle = 0;
		stageLevel = 0;
		backgrounds = new Image[4];
		hudImages = new Image[2];
		charIndexA = 0;
		charIndexB = 1;
		barX = new short[2];
		barLeftTick = 0;
		barRightTick = 0;
		numberFlash = new boolean[2];
		winMarkY = new short[] { 17, 10, 17, 10 };
		winMarkX = new short[] { 36, 44, 205, 197 };
		readyFlags = new boolean[2];
		stepPending = false;
		frameTable = new short[0][];
		fillColors = new short[0][];
		scriptDone = false;
		roundDraw = false;
		entranceDone = new boolean[2];
		stageIndex = 0;
		opponentOrder = new int[6];
		short[] hintColumns = { 20, 74, 166, 222 };
		short[] hintRows = { 60, 180 };
		loadStep = 0;
		stateTicks = 0;
		bgImages = new Image[3];
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		soundEnabled = true;
		String[] prompts = { "连接中，请稍后", "连接成功", "连接失败", "输入信息有误", "确定退出游戏？", " 是否开启声音？", "返回主菜单？" };
		keyQueue = new int[6];
		byte[] frameCounts = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
		selectedFlags = new boolean[3];
		scrollOpening = false;
		scrollWidening = false;
		scrollClosing = false;
		pauseCursor = 0;
		optionIndex = 0;
		slotRise = new byte[6];
		itemEnabled = new boolean[6];
		itemVisible = new boolean[6];
		itemPressed = new boolean[6];
		itemChecked = new boolean[6];
		confirmDelay = 0;
		settleDelay = 0;
		rollTicks = 0;
		playerSlot = 0;
		opponentIndex = -1;
		rolling = false;
		page = 0;
		itemCursorCol = 0;
		itemCursorRow = 0;
		showRequirements = false;
		showUnlockDetail = false;
		showSlotChoice = false;
		slotChoice = 0;
		showEquippedWarning = false;
		showDetails = false;
		redrawAll = false;
		menuDepth = 0;
		detailSlots = null;
		shakeFrames = 0;
		introWait = 0;
		detailScroll = 0;
		measureText = true;
		contentHeight = 0;
		marqueeOffset = -50;
		selectedUnit = 0;
		cursorPage = 0;
		cursorRow = 0;
		mainMenuIndex = 0;
		confirmExit = false;
		helpPage = 0;
		textScroll = 0;
		loadProgress = 0;
		loadingTipCount = 0;
		loadingTipIndex = 0;
		highlightTimer = 0;
		highlightDuration = 5;
		curtainGap = 0;
		countdown = 0;
		listIndex = 0;
		fadeStep = 0;
		blinkTimer = 0;
		revealStep = 0;
		currentTrack = -1;
		audioPlayer = null;
		trackNames = new String[] { "/game_cg", "/game_menu", "/game_win", "/game_lost", "/game_01", "/game_02", "/game_03",
				"/game_04", "/game_05", "/game_06" };
		volumeLevel = 2;
		String[] mimeTypes = { "audio/x-wav", "audio/mpeg" };
		String[] soundFiles = { "/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav" };
		inputCooldown = 0;
	}

	/**
	 * True only if id appears in the characterSprites row of one of the two chosen characters (charIndexA
	 * or charIndexB); rows of other characters are skipped.
	 */
	private static boolean isChosenCharacterSprite(final int id) {
		for (int i = 0; i < characterSprites.length; i++) {
			if (charIndexA != i && charIndexB != i) {
				continue;
			}
			for (int j = 0; j < characterSprites[i].length; ++j) {
				if (characterSprites[i][j] == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Allocates the pool and its link arrays and creates all 200 actors up front, then links every
	 * slot as free through resetPool.
	 */
	private static void initPool() {
		actorPool = new Actor[200];
		nextLinks = new short[200];
		prevIndex = new short[200];
		drawNext = new short[200];
		slotIds = new int[200];
		for (int i = 0; i < 200; i++) {
			actorPool[i] = new Actor();
		}
		resetPool();
	}

	/**
	 * Puts all 200 slots on the free list in index order (0, 1, ..., 199), empties the active list
	 * and gives each slot its first handle. recordSlots is not touched; resetAll clears it
	 * separately.
	 */
	private static void resetPool() {
		activeCount = 0;
		for (int i = 0; i < 200; i++) {
			nextLinks[i] = (short) (i + 1);
			prevIndex[i] = (short) (i - 1);
			actorPool[i].slot = -1;
			actorPool[i].clearState();
			// Handle for an actor not backed by a record. The low 8 bits hold the slot and each
			// release subtracts 256 from it. For slot 5 the handle is -261 at first, then -517, and
			// -261 & ... decodes as 261 & 255 = 5 in find.
			slotIds[i] = -i - 256;
		}
		// Close the free list after slot 199 and make slot 0 its head.
		nextLinks[199] = -1;
		prevIndex[0] = -1;
		freeHead = 0;
		activeHead = -1;
	}

	//激活单位
	static Actor acquire(int recordId, final boolean fromPool) {
		int slot = freeHead;
		if (slot < 0) {
			return null;
		}
		// 已有实例的记录不重复创建，除非强制
		if (recordId >= 0 && !fromPool && recordSlots[recordId] >= 0) {
			return null;
		}
		// A record-backed actor (recordId >= 0) is indexed through recordSlots. Any other actor gets
		// the slot's current handle as its recordIndex.
		if (actorPool[slot].attach(slot, recordId)) {
			if (recordId >= 0) {
				recordSlots[recordId] = (short) slot;
			} else {
				actorPool[slot].recordIndex = recordId = slotIds[slot];
			}
			// Pop the slot off the free list and push it on the active list, so the active list
			// runs newest first.
			freeHead = nextLinks[slot];
			if (freeHead >= 0) {
				prevIndex[freeHead] = -1;
			}
			nextLinks[slot] = (short) activeHead;
			if (activeHead >= 0) {
				prevIndex[activeHead] = (short) slot;
			}
			activeHead = slot;
			++activeCount;
			if (recordId >= 0) {
				actorPool[slot].enterState();
			}
			return actorPool[slot];
		}
		return null;
	}

	//删除单位
	static Actor release(final int idx) {
		try {
			if (actorPool[idx].detach()) {
				final int recordIdx = actorPool[idx].recordIndex;
				if (recordIdx >= 0) {
					recordSlots[recordIdx] = -1;
				} else {
					slotIds[idx] -= 256;
				}
				// Unlink from the active list, moving activeHead when the slot was first.
				if (prevIndex[idx] >= 0) {
					nextLinks[prevIndex[idx]] = nextLinks[idx];
				} else {
					activeHead = nextLinks[idx];
				}
				if (nextLinks[idx] >= 0) {
					prevIndex[nextLinks[idx]] = prevIndex[idx];
				}
				// Push onto the free list head, so the next acquire reuses this slot first.
				nextLinks[idx] = (short) freeHead;
				prevIndex[idx] = -1;
				if (freeHead >= 0) {
					prevIndex[freeHead] = (short) idx;
				}
				freeHead = idx;
				--activeCount;
				return actorPool[idx];
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * Resolves an id to its actor. A non-negative id is a record index looked up in recordSlots
	 * and spawned on demand with acquire(id, true); a negative id is a handle that matches only
	 * while the slot still carries it. For -261 the slot is 261 & 255 = 5, returned only if
	 * slotIds[5] is still -261.
	 */
	private static Actor find(final int id) {
		int slot;
		if (id >= 0) {
			slot = recordSlots[id];
		} else {
			final int index = -id & 0xff;
			slot = (id == slotIds[index]) ? index : -1;
		}
		if (slot < 0) {
			if (id >= 0) {
				return acquire(id, true);
			}
			return null;
		}
		return actorPool[slot];
	}

	/**
	 * Ends the running script group: the script record's actor is released after bit 0x40 is set
	 * on its record, and group, tick and trigger state are cleared so update starts nothing until
	 * scriptGroup is set again.
	 */
	private static void clearSelection() {
		scriptGroup = -1;
		scriptTick = -1;
		short slot;
		if (scriptRecord >= 0 && (slot = recordSlots[scriptRecord]) >= 0) {
			recordFlags[scriptRecord] |= 0x40;
			release(actorPool[slot].slot);
		}
		scriptRecord = -1;
		cursorNode = null;
		scriptRunning = false;
		soundOn = false;
		triggerRecord = -1;
	}

	private static void resetCounters() {
		baseX = 0;
		baseY = 0;
	}

	/**
	 * Empties the pool and forgets every record's actor, the script state, the camera base and the
	 * view rectangle before a level or round restart. recordSlots must hold recordCount entries.
	 */
	private static void resetAll() {
		resetPool();
		frameCount = 0;
		for (int i = 0; i < recordCount; i++) {
			recordSlots[i] = -1;
		}
		scriptGroup = -1;
		scriptTick = -1;
		scriptRecord = -1;
		cursorNode = null;
		scriptRunning = false;
		resetCounters();
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		System.gc();
	}

	/**
	 * One logic frame: checks the tutorial step, runs updateLogic on every active actor, steps the
	 * running script group, and spawns records whose rectangle comes into view. frameCount rises
	 * by one at the end.
	 */
	private static void update() {
		int i = activeHead;
		// 教学提示：满足当前步骤条件后进入下一步
		if (hasFlag(1) && !tipHidden) {
			// The row is chosen per character: tipIndex + charIndexA * tipStride. A row with
			// step[0] 0 waits for a key press while the player's action is 0: value 30 means the
			// 16384 key, 40 the 32768 key, and any other value v the key 1 << (4 + v), so v 2 asks
			// for 64.
			short[] step = tipSteps[tipIndex + charIndexA * tipStride];
			if (tipActor.animState != 17) {
				if (step[0] == 0) {
					if (Actor.player.action == 0) {
						if (step[1] == 30) {
							if (isJustPressed(Actor.player, 16384)) {
								advanceTip();
							}
						} else if (step[1] == 40) {
							if (isJustPressed(Actor.player, 32768)) {
								advanceTip();
							}
						} else if (isJustPressed(Actor.player, 1 << 4 + step[1])) {
							advanceTip();
						}
					}
				} else if (Actor.player.xPos < Actor.rival.xPos) {
					// Other rows wait for an animation state. With the player left of the rival,
					// step[1] is checked and step[2] shown; on the right a row longer than three
					// uses step[3] and step[4], and a short row falls back to step[1].
					tipActor.setSequence(step[2], false);
					if (Actor.player.animState == step[1]) {
						advanceTip();
					}
				} else if (step.length > 3) {
					tipActor.setSequence(step[4], false);
					if (Actor.player.animState == step[3]) {
						advanceTip();
					}
				} else if (Actor.player.animState == step[1]) {
					advanceTip();
				}
			}
		}
		// The next slot is read before each updateLogic call, so the walk carries on even if the
		// current actor is released during its own update.
		for (; i >= 0; i = drawCursor) {
			drawCursor = nextLinks[i];
			(actorPool[i]).updateLogic();
		}

		if (scriptGroup >= 0) {
			// First frame of a group: clear scriptIndex on every active actor, then give each
			// member its place in the group and run its script from step 0 while scriptTick is 0.
			if (scriptTick < 0) {
				for (int l = activeHead; l >= 0; l = nextLinks[l]) {
					actorPool[l].scriptIndex = -1;
				}
				scriptTick = 0;
				scriptTime = 0;
				for (int member = 0; member < groupSizes[scriptGroup]; ++member) {
					Actor actor = find(groupMembers[scriptGroup][member]);
					actor.scriptIndex = member;
					actor.scriptStep = 0;
					actor.delay = 0;
					actor.runScript();
				}
				scriptTick = 1;
				scriptTime = 3;
				scriptRunning = true;
				scriptRunning = true;
			} else {
				// Script time advances 3 units per frame. The group ends after
				// groupDurations[scriptGroup] ticks, and clearSelection then releases the script's
				// record actor.
				scriptTime += 3;
				if (++scriptTick >= groupDurations[scriptGroup]) {
					clearSelection();
				}
			}
		}

		// Spawn pass: a record without an actor is acquired when bit 0x10 is set or its rectangle
		// overlaps viewRect, unless bit 0x4 or 0x400 is set. triggerRecord overrides being out of
		// view and bit 0x4, but never bit 0x400.
		for (int j = 0; j < recordCount; ++j) {
			int recordFlag = recordFlags[j];
			if (recordSlots[j] < 0) {
				boolean visible = (recordFlag & 0x10) != 0;
				if (!visible) {
					// Actor.collideA serves as scratch space here, so whatever it held before is
					// overwritten.
					short[] rect = Actor.collideA;
					rect[0] = entryParams[j << 2];
					rect[1] = entryParams[(j << 2) + 1];
					rect[2] = entryParams[(j << 2) + 2];
					rect[3] = entryParams[(j << 2) + 3];
					visible = GameData.overlaps(viewRect, rect);
				}
				if (!visible || (recordFlag & 0x4) != 0 || (recordFlag & 0x400) != 0) {
					if (triggerRecord != j || (recordFlag & 0x400) != 0) {
						continue;
					}
				}
				acquire(j, false);
			}
		}
		++frameCount;
	}

	/**
	 * Places the camera and the fighters for a new round. Positions are fixed point in 1/256
	 * pixel, so leftSpawnX << 8 is the actor x; for a 400-pixel stage, baseX 80 puts the fighters
	 * at 140 and 260.
	 */
	private void initBattle() {
		baseX = stageWidth - 240 >> 1;
		baseY = 0;
		rightSpawnY = leftSpawnY = 280;
		leftSpawnX = baseX + 60;
		rightSpawnX = baseX + 240 - 60;
		Actor.initRound();
		// 角色A
		final Actor fighterA = Actor.create(charIndexA, 0,
				leftSpawnX << 8, leftSpawnY << 8, false);
		// 角色B
		final Actor fighterB;
		// With flag 8 or 32 set only one fighter spawns, and fighterB stays null. The later
		// rival call is guarded by the same test.
		if (!hasFlag(8) && !hasFlag(32)) {
			fighterB = Actor.create(charIndexB, 0,
					rightSpawnX << 8, rightSpawnY << 8, true);
			if (!hasFlag(16)) {
				// The markers use fixed fixed-point positions: x 3840 >> 8 = 15 and 57600 >> 8 =
				// 225, y 5376 >> 8 = 21.
				markerA = Actor.create(24, charIndexA, 3840, 5376, true);
				markerA.mode = 11;
				markerB = Actor.create(24, charIndexB, 57600, 5376, false);
				markerB.mode = 11;
			}
		} else {
			fighterB = null;
		}

		// Under flag 16, becomePlayer and becomeRival are not called here.
		if (!hasFlag(16)) {
			fighterA.becomePlayer();
			if (!hasFlag(8) && !hasFlag(32)) {
				fighterB.becomeRival();
			}
		}
		Actor.cleared = true;
	}

	/**
	 * Draws the stage background shifted by baseX, then every active actor with mode 0 or more in
	 * ascending mode order; negative modes are not drawn. The order is an insertion sort into
	 * drawNext: each actor goes before the first one whose mode is greater or equal, so among
	 * equal modes the one visited later draws first.
	 */
	private void drawBattleScene(final Graphics graphics) {
		// 画布裁剪
		graphics.setClip(0, 0, 240, 320);
		// 背景
		graphics.drawImage(bgImage, -baseX, 0, 0);
		// 按层级排序插入绘制链表
		int head = -1;
		for (int i = activeHead; i >= 0; i = nextLinks[i]) {
			int mode = actorPool[i].mode;
			if (mode >= 0) {
				int j = -1;
				int k = head;
				for (; k >= 0; ) {
					if (actorPool[k].mode >= mode) {
						break;
					}
					j = k;
					k = drawNext[k];
				}
				if (j < 0) {
					head = i;
				} else {
					drawNext[j] = (short) i;
				}
				drawNext[i] = (short) k;
			}
		}
		drawCursor = head;
		int fillDone = 0;
		int tipDrawn = 0;
		//绘制Sprites
		while (drawCursor >= 0) {
			graphics.setClip(0, 0, 240, 320);
			// The colour flash goes in once, just before the first actor with mode above 10, so it
			// covers the lower layers and leaves the higher ones on top; it also needs
			// roundState[19] to differ from -1.
			if (fillDone == 0 && actorPool[drawCursor].mode > 10) {
				fillDone = 1;
				if (Actor.roundState[19] != -1 && fillPending) {
					graphics.setColor(fillR, fillG, fillB);
					graphics.fillRect(0, 0, 240, 320);
					fillPending = false;
				}
			}
			// Actors of kind 34 are never drawn here, and no actor is drawn while scene 11, 77 or
			// 78 shows, leaving only the background.
			if (actorPool[drawCursor].actorKind != 34 &&
					currentScene != 11 && currentScene != 78 && currentScene != 77) {

				// In training the tip box is drawn once, just before the first actor whose kind is
				// one of the two chosen characters.
				if ((actorPool[drawCursor].actorKind == charIndexA || actorPool[drawCursor].actorKind == charIndexB) &&
						tipDrawn == 0 && hasFlag(1)) {//提示框
					if (tipActor.animState != 17) {
						drawImageRegion(tipBoxImage, 0, 0, tipBoxImage.getWidth(), tipBoxImage.getHeight(), 0, 120, 123, Graphics.TOP | Graphics.RIGHT);
						drawImageRegion(tipBoxImage, 0, 0, tipBoxImage.getWidth(), tipBoxImage.getHeight(), Sprite.TRANS_MIRROR, 120, 123, Graphics.TOP | Graphics.LEFT);
						if (!tipHidden) {
							drawGlyphText(glyphTexts[tipIndex], graphics, 120,
									(tipActor.yPos >> 8) + 10,
									144, 2,
									0xFFFF00);
						} else {
							drawGlyphText(glyphTexts[tipIndex], graphics, 120,
									(tipActor.yPos >> 8) + 10,
									144, 2,
									0xFFFF00);
						}
					}
					tipDrawn = 1;
				}
				actorPool[drawCursor].draw(graphics);
			}
			drawCursor = drawNext[drawCursor];
		}
		graphics.setClip(0, 0, 240, 320);
	}

    /**
     * Builds the canvas: layout tables first, then the loading font and resident menu images, then
     * scene 0 (the splash), full-screen mode and the exit-screen image.
     */
    public GameCanvas() {
        int[] sizes = {32, 128, 2048, 8192};
        hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        killIconX = new int[]{27, 214};
        lastGameStatus = -99;
        splashTimer = 0;
        short[] curveX = {1, 33, 80, 146, 224, 245, 247};
        short[] curveStep = {1, 7, 18, 33, 42, 79, 136};
        short[] waveX = {30, 45, 62, 73, 75, 67, 42};
        short[] waveY = {75, 69, 58, 44, 30, 52, 72};
        netMenuIndex = 0;
        bgScrollX = 0;
        titleCloudTopX = -296;
        titleCloudBottomX = -418;
        int[][] anchors = {{22, 39}, {83, 96}, {83, 184}, {22, 240}};
        byte[] rowOffsets = new byte[4];
        rowOffsets[1] = 2;
        rowOffsets[2] = 43;
        rowOffsets[3] = 84;
        revealWidths = new byte[]{0, 17, 47, 71};
        cloudTopX = 240;
        cloudTopY = 10;
        cloudBottomX = -349;
        cloudBottomY = 200;
        pillarActive = new boolean[4];
        pillarX = new short[4];
        pillarY = new short[4];
        pillarSpeed = new int[4];
        pillarLanes = new short[]{14, 53, 177, 240};
        currentHeader = 0;
        characterItems = new UnitSlot[6];
        equipSlotPositions = new int[][]{{32, 63}, {170, 63}, {37, 103}, {165, 103}};
        volumeDotPositions = new int[][]{{98, 247}, {80, 211}, {84, 173}, {100, 146}, {149, 149}, {166, 102}, {134, 74}};
        // maxVolume equals the number of volume points, 7.
        maxVolume = volumeDotPositions.length;

        // Must run before setScene(0), which writes into bgImages.
        this.loadImages();

        GameCanvas.setScene(0);
        this.setFullScreenMode(true);

        if (confirmBackground == null) {
            try {
                this.confirmBackground = Image.createImage("/logo/last.png");
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("退出游戏url图片加载错误！");
            }
        }
    }

    /**
     * Resets the level loading step and starts run on a new thread; each call starts another frame
     * loop.
     */
    final void startGame() {
        loadStep = 0;
        new Thread(this).start();
    }

    private static void exitApp() {
        Main.instance.destroyApp(true);
    }

    /**
     * Frame loop: each pass repaints and waits for the paint to finish, then waits until 80 ms
     * have passed since the frame began, so at most about 12 frames a second. The wait also ends
     * if the clock goes backwards, which the second test of the loop condition catches.
     */
    public final void run() {
        while (!quitRequested) {
            frameStartMillis = System.currentTimeMillis();
            this.repaint();//持续回调paint()函数
            this.serviceRepaints();

            // wait until at least 80 ms have passed since the frame started
            do {
                try {
                    // In scenes 55 and 56 each pass of the wait sleeps 20 ms more, so a frame
                    // there can run past 80 ms by up to about 20 ms.
                    if (currentScene == 55 || currentScene == 56) {
                        Thread.sleep(20L);
                    }
                } catch (InterruptedException ex) {
                }

                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Thread.yield();
                // Counted once per pass of the wait, not once per frame, so it can run down
                // several times within one frame.
                if (inputCooldown > 0) {
                    --inputCooldown;
                }

                if (inputCooldown < 0) {
                    inputCooldown = 0;
                }
            } while (System.currentTimeMillis() < frameStartMillis + 80L && System.currentTimeMillis() >= frameStartMillis);
        }

        // Runs only after quitRequested ends the loop. The application is destroyed from this thread.
        Main.instance.destroyApp(true);
    }

    /**
     * awaitingPoundKey is set on every hide, whatever the scene.
     */
    protected final void hideNotify() {
        this.awaitingPoundKey = true;
        // Only the battle and result scenes 10, 62 to 66 and 82 open the pause menu when hidden,
        // and only outside flag 16; every other case just stops the music.
        if (currentScene != 10
                && currentScene != 62
                && currentScene != 63
                && currentScene != 64
                && currentScene != 65
                && currentScene != 66
                && currentScene != 82
                || hasFlag(16)) {
            stopMusic();
            return;
        }
        stopMusic();
        // remember the current scene before switching away from it
        lastScene = currentScene;
        // setScene overwrites currentScene, so lastScene has to be saved before this call.
        setScene(11);
    }

    /**
     * Nothing is undone on return. The scene switch and awaitingPoundKey set in hideNotify stay as
     * they are.
     */
    protected final void showNotify() {
    }

    // enters a scene: loads its layout row, sets up the transition and resets the shared state
    static void setScene(int sceneId) {
        // currentScene is set before the switch because some cases test it again to tell their shared
        // scene ids apart, e.g. 8 against 59.
        currentScene = sceneId;
        stateTicks = 0;
        revealStep = 0;
        switch (currentScene) {
            // Splash: load the three logos that paint shows in scene 0.
            case 0 -> {
                for (byte curLoadingCount = 0; curLoadingCount < 3; ++curLoadingCount) {
                    try {
                        // Loads /logo0.png to /logo2.png, so bgImages needs at least 3 slots.
                        // A failed load keeps the slot's old content.
                        bgImages[curLoadingCount] = Image.createImage("/logo" + curLoadingCount + ".png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            // Main menu: loads the four title layers, starts the menu track, and opens with a
            // vertical slide only. titleMenu and subMenus must already exist; loading step 62
            // creates them.
            case 7 -> {
                for (byte curLoadingCount = 0; curLoadingCount < 4; ++curLoadingCount) {
                    try {
                        backgrounds[curLoadingCount] = Image.createImage("/menu_0" + curLoadingCount + ".png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                equipStyle = 0;
                playTrack(1, -1);
                layout0 = GameData.sceneLayouts[6][0];
                layout1 = GameData.sceneLayouts[6][1];
                layout2 = GameData.sceneLayouts[6][2];
                layout3 = GameData.sceneLayouts[6][3];
                panelX = GameData.sceneLayouts[6][4];
                panelY = GameData.sceneLayouts[6][5];
                panelWidth = GameData.sceneLayouts[6][6];
                panelHeight = GameData.sceneLayouts[6][7];
                listX = GameData.sceneLayouts[6][8];
                listY = GameData.sceneLayouts[6][9];
                listWidth = GameData.sceneLayouts[6][10];
                listHeight = GameData.sceneLayouts[6][11];
                // Reads panelX, so it has to come after the row copy above.
                scrollMaxHeight = panelX;
                scrollHeight = 0;
                scrollSpeed = 15;
                scrollMaxWidth = 0;
                scrollWidth = 0;
                startTransition();
                resetState();
                titleMenu.setSequence(2);
                showMainMenu();
            }
            // About (6), help (22) and in-game help (89) share layout row 8 and a slide of 290
            // pixels.
            case 6, 22, 89 -> {
                layout0 = GameData.sceneLayouts[8][0];
                layout1 = GameData.sceneLayouts[8][1];
                layout2 = GameData.sceneLayouts[8][2];
                layout3 = GameData.sceneLayouts[8][3];
                panelX = GameData.sceneLayouts[8][4];
                panelY = GameData.sceneLayouts[8][5];
                panelWidth = GameData.sceneLayouts[8][6];
                panelHeight = GameData.sceneLayouts[8][7];
                listX = GameData.sceneLayouts[8][8];
                listY = GameData.sceneLayouts[8][9];
                listWidth = GameData.sceneLayouts[8][10];
                listHeight = GameData.sceneLayouts[8][11];
                scrollMaxHeight = 290;
                scrollHeight = 0;
                scrollSpeed = 5;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                startTransition();
                resetState();
            }

            // Level loader: the round banner images load here, and paint then runs one
            // advanceLoading step per frame from loadStep 0.
            case 9 -> {
                loadStep = 0;
                roundMarkImage = loadImage("/showlevelnum.img");
                roundFrameImage = loadImage("/diguan.img");
                System.out.println("server_animation_id=" + charIndexA);
                System.out.println("cleni_animation_id=" + charIndexB);

                // GameData.random(0, loadingTipCount - 1) picks the tip; with a count of 1 or less
                // the previous index stays.
                if (loadingTipCount - 1 > 0) {
                    loadingTipIndex = GameData.random(0, loadingTipCount - 1);
                }

                System.out.println("LODING_STR=" + loadingTipIndex);
            }
            // Pause menu: a new cursor actor is created each time; paint releases it when the
            // scene changes away from 11.
            case 11 -> {
                pauseCursor = 0;
                cursorSprite = Actor.create(34, 2, 0, 0, false);
                layout0 = GameData.sceneLayouts[10][0];
                layout1 = GameData.sceneLayouts[10][1];
                layout2 = GameData.sceneLayouts[10][2];
                layout3 = GameData.sceneLayouts[10][3];
                panelX = GameData.sceneLayouts[10][4];
                panelY = GameData.sceneLayouts[10][5];
                panelWidth = GameData.sceneLayouts[10][6];
                panelHeight = GameData.sceneLayouts[10][7];
                listX = GameData.sceneLayouts[10][8];
                listY = GameData.sceneLayouts[10][9];
                listWidth = GameData.sceneLayouts[10][10];
                listHeight = GameData.sceneLayouts[10][11];
                opponentIndex = 0;
                // playerSlot 5 is later used by scene 74 as an index into GameData.slotCharacters.
                playerSlot = 5;
                scrollMaxHeight = 261;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                scrollSpeed = 1;
                startTransition();
                resetState();
                selectedUnit = cursorPage = cursorRow = 0;
                revealStep = 0;
                cursorSprite.setSequence(7);
            }

            // Single-player (13) and stage-run (71) menus share layout row 7; updateLabelSequence
            // reads playerSlot, so the label follows the slot picked on the board.
            case 13, 71 -> {
                layout0 = GameData.sceneLayouts[7][0];
                layout1 = GameData.sceneLayouts[7][1];
                layout2 = GameData.sceneLayouts[7][2];
                layout3 = GameData.sceneLayouts[7][3];
                panelX = GameData.sceneLayouts[7][4];
                panelY = GameData.sceneLayouts[7][5];
                panelWidth = GameData.sceneLayouts[7][6];
                panelHeight = GameData.sceneLayouts[7][7];
                listX = GameData.sceneLayouts[7][8];
                listY = GameData.sceneLayouts[7][9];
                listWidth = GameData.sceneLayouts[7][10];
                listHeight = GameData.sceneLayouts[7][11];
                updateLabelSequence();
                scrollMaxHeight = 285;
                scrollHeight = 0;
                scrollSpeed = 5;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                startTransition();
                cursorSprite.setSequence(7);
                resetState();
            }

            // Volume screens. With scrollMaxHeight 0 the first opening step already passes the
            // limit, so only the width slide is seen.
            case 18, 88 -> {
                layout0 = GameData.sceneLayouts[2][0];
                layout1 = GameData.sceneLayouts[2][1];
                layout2 = GameData.sceneLayouts[2][2];
                layout3 = GameData.sceneLayouts[2][3];
                panelX = GameData.sceneLayouts[2][4];
                panelY = GameData.sceneLayouts[2][5];
                panelWidth = GameData.sceneLayouts[2][6];
                panelHeight = GameData.sceneLayouts[2][7];
                listX = GameData.sceneLayouts[2][8];
                listY = GameData.sceneLayouts[2][9];
                listWidth = GameData.sceneLayouts[2][10];
                listHeight = GameData.sceneLayouts[2][11];
                scrollMaxHeight = 0;
                scrollHeight = 0;
                scrollMaxWidth = 43;

                scrollSpeed = 4;
                scrollWidth = 0;
                startTransition();
                resetState();
            }
            // Network waiting panels: layout row 9 and a state reset, with no slide.
            case 54, 55, 56, 57, 60, 79 -> {
                layout0 = GameData.sceneLayouts[9][0];
                layout1 = GameData.sceneLayouts[9][1];
                layout2 = GameData.sceneLayouts[9][2];
                layout3 = GameData.sceneLayouts[9][3];
                panelX = GameData.sceneLayouts[9][4];
                panelY = GameData.sceneLayouts[9][5];
                panelWidth = GameData.sceneLayouts[9][6];
                panelHeight = GameData.sceneLayouts[9][7];
                listX = GameData.sceneLayouts[9][8];
                listY = GameData.sceneLayouts[9][9];
                listWidth = GameData.sceneLayouts[9][10];
                listHeight = GameData.sceneLayouts[9][11];
                resetState();
            }
            // Only showRetry is cleared. Layout, transition and the rest of the shared state stay
            // as the previous scene left them.
            case 66 -> showRetry = false;
            // Mode select: row 10 like the pause menu, playerSlot reset to 5 and the option cursor
            // to the first entry.
            case 67 -> {
                equipStyle = 0;
                layout0 = GameData.sceneLayouts[10][0];
                layout1 = GameData.sceneLayouts[10][1];
                layout2 = GameData.sceneLayouts[10][2];
                layout3 = GameData.sceneLayouts[10][3];
                panelX = GameData.sceneLayouts[10][4];
                panelY = GameData.sceneLayouts[10][5];
                panelWidth = GameData.sceneLayouts[10][6];
                panelHeight = GameData.sceneLayouts[10][7];
                listX = GameData.sceneLayouts[10][8];
                listY = GameData.sceneLayouts[10][9];
                listWidth = GameData.sceneLayouts[10][10];
                listHeight = GameData.sceneLayouts[10][11];
                opponentIndex = 0;
                playerSlot = 5;
                scrollMaxHeight = 267;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                scrollSpeed = 1;
                startTransition();
                resetState();
                selectedUnit = cursorPage = cursorRow = 0;
                cursorSprite.setSequence(7);
                optionIndex = 0;
            }

            // Win/loss record screen on layout row 11.
            case 83 -> {
                layout0 = GameData.sceneLayouts[11][0];
                layout1 = GameData.sceneLayouts[11][1];
                layout2 = GameData.sceneLayouts[11][2];
                layout3 = GameData.sceneLayouts[11][3];
                panelX = GameData.sceneLayouts[11][4];
                panelY = GameData.sceneLayouts[11][5];
                panelWidth = GameData.sceneLayouts[11][6];
                panelHeight = GameData.sceneLayouts[11][7];
                listX = GameData.sceneLayouts[11][8];
                listY = GameData.sceneLayouts[11][9];
                listWidth = GameData.sceneLayouts[11][10];
                listHeight = GameData.sceneLayouts[11][11];
                scrollMaxHeight = 280;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                scrollSpeed = 5;
                startTransition();
                resetState();
            }

            case 8, 59 -> {
                if (currentScene == 59) {
                    textWidths = new int[((Vector) null).size()];
                    textOffsets = new int[((Vector) null).size()];
                    System.out.println("获取服务器端个数:" + ((Vector) null).size());
                    for (int i = 0; i < ((Vector) null).size(); i++) {
                        String name = (String) ((Vector) null).elementAt(i);
                        int width = 0;
                        for (int j = 0; j < name.length(); j++) {
                            width += Font.getDefaultFont().charWidth(name.charAt(j));
                        }
                        textWidths[i] = width + 5;
                    }
                    selectedUnit = 0;
                    cursorPage = 0;
                    cursorRow = 0;
                }
                // Unit list (8) and text list (59) share layout row 4 and a 275-pixel slide.
                layout0 = GameData.sceneLayouts[4][0];
                layout1 = GameData.sceneLayouts[4][1];
                layout2 = GameData.sceneLayouts[4][2];
                layout3 = GameData.sceneLayouts[4][3];
                panelX = GameData.sceneLayouts[4][4];
                panelY = GameData.sceneLayouts[4][5];
                panelWidth = GameData.sceneLayouts[4][6];
                panelHeight = GameData.sceneLayouts[4][7];
                listX = GameData.sceneLayouts[4][8];
                listY = GameData.sceneLayouts[4][9];
                listWidth = GameData.sceneLayouts[4][10];
                listHeight = GameData.sceneLayouts[4][11];
                scrollMaxHeight = 275;
                scrollHeight = 0;
                scrollSpeed = 8;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                startTransition();
                resetState();
            }
            // Network pause notices: same row as the pause menu, and the music stops.
            case 77, 78 -> {
                pauseCursor = 0;

                layout0 = GameData.sceneLayouts[10][0];
                layout1 = GameData.sceneLayouts[10][1];
                layout2 = GameData.sceneLayouts[10][2];
                layout3 = GameData.sceneLayouts[10][3];
                panelX = GameData.sceneLayouts[10][4];
                panelY = GameData.sceneLayouts[10][5];
                panelWidth = GameData.sceneLayouts[10][6];
                panelHeight = GameData.sceneLayouts[10][7];
                listX = GameData.sceneLayouts[10][8];
                listY = GameData.sceneLayouts[10][9];
                listWidth = GameData.sceneLayouts[10][10];
                listHeight = GameData.sceneLayouts[10][11];
                scrollMaxHeight = 267;
                stopMusic();
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                scrollSpeed = 1;
                startTransition();
                resetState();
                selectedUnit = cursorPage = cursorRow = 0;
            }

            // Layout row 5 with a 280-pixel slide.
            case 68 -> {
                layout0 = GameData.sceneLayouts[5][0];
                layout1 = GameData.sceneLayouts[5][1];
                layout2 = GameData.sceneLayouts[5][2];
                layout3 = GameData.sceneLayouts[5][3];
                panelX = GameData.sceneLayouts[5][4];
                panelY = GameData.sceneLayouts[5][5];
                panelWidth = GameData.sceneLayouts[5][6];
                panelHeight = GameData.sceneLayouts[5][7];
                listX = GameData.sceneLayouts[5][8];
                listY = GameData.sceneLayouts[5][9];
                listWidth = GameData.sceneLayouts[5][10];
                listHeight = GameData.sceneLayouts[5][11];
                scrollMaxHeight = 280;
                scrollHeight = 0;
                scrollSpeed = 4;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                startTransition();
                // Reads listWidth, so it has to follow the row copy. The slide starts a full
                // listWidth to the left.
                marqueeOffset = -listWidth;
                resetState();
            }

            // Unlock result on layout row 12, with the menu track; no slide.
            case 94 -> {
                layout0 = GameData.sceneLayouts[12][0];
                layout1 = GameData.sceneLayouts[12][1];
                layout2 = GameData.sceneLayouts[12][2];
                layout3 = GameData.sceneLayouts[12][3];
                panelX = GameData.sceneLayouts[12][4];
                panelY = GameData.sceneLayouts[12][5];
                panelWidth = GameData.sceneLayouts[12][6];
                panelHeight = GameData.sceneLayouts[12][7];
                listX = GameData.sceneLayouts[12][8];
                listY = GameData.sceneLayouts[12][9];
                listWidth = GameData.sceneLayouts[12][10];
                listHeight = GameData.sceneLayouts[12][11];
                playTrack(1, -1);
                resetState();
            }

            case 95 -> playTrack(1, -1);
            // Network menus (73 and 86) on layout row 3; the three scene 86 options are cleared
            // each time either is entered.
            case 73, 86 -> {
                layout0 = GameData.sceneLayouts[3][0];
                layout1 = GameData.sceneLayouts[3][1];
                layout2 = GameData.sceneLayouts[3][2];
                layout3 = GameData.sceneLayouts[3][3];
                panelX = GameData.sceneLayouts[3][4];
                panelY = GameData.sceneLayouts[3][5];
                panelWidth = GameData.sceneLayouts[3][6];
                panelHeight = GameData.sceneLayouts[3][7];
                listX = GameData.sceneLayouts[3][8];
                listY = GameData.sceneLayouts[3][9];
                listWidth = GameData.sceneLayouts[3][10];
                listHeight = GameData.sceneLayouts[3][11];
                equipStyle = 0;
                scrollMaxHeight = 260;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollSpeed = 1;
                scrollWidth = 0;
                for (byte i = 0; i < selectedFlags.length; i++) {
                    selectedFlags[i] = false;
                }

                startTransition();
                resetState();

            }

            case 74 -> {
                layout0 = GameData.sceneLayouts[0][0];
                layout1 = GameData.sceneLayouts[0][1];
                layout2 = GameData.sceneLayouts[0][2];
                layout3 = GameData.sceneLayouts[0][3];
                panelX = GameData.sceneLayouts[0][4];
                panelY = GameData.sceneLayouts[0][5];
                panelWidth = GameData.sceneLayouts[0][6];
                panelHeight = GameData.sceneLayouts[0][7];
                listX = GameData.sceneLayouts[0][8];
                listY = GameData.sceneLayouts[0][9];
                listWidth = GameData.sceneLayouts[0][10];
                listHeight = GameData.sceneLayouts[0][11];
                // playerSlot must be a valid index into GameData.slotCharacters; scenes 11 and 67 set it to
                // 5.
                profile.sortItems(GameData.slotCharacters[playerSlot]);

                cursorSprite.setSequence(6);
                System.gc();
                scrollMaxHeight = 285;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollSpeed = 4;
                scrollWidth = 0;
                startTransition();
                resetState();

            }

            // Layout row 1; the profile prepares its special list before the slide starts.
            case 75 -> {
                layout0 = GameData.sceneLayouts[1][0];
                layout1 = GameData.sceneLayouts[1][1];
                layout2 = GameData.sceneLayouts[1][2];
                layout3 = GameData.sceneLayouts[1][3];
                panelX = GameData.sceneLayouts[1][4];
                panelY = GameData.sceneLayouts[1][5];
                panelWidth = GameData.sceneLayouts[1][6];
                panelHeight = GameData.sceneLayouts[1][7];
                listX = GameData.sceneLayouts[1][8];
                listY = GameData.sceneLayouts[1][9];
                listWidth = GameData.sceneLayouts[1][10];
                listHeight = GameData.sceneLayouts[1][11];
                profile.indexSpecial();
                scrollMaxHeight = 285;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollSpeed = 4;
                scrollWidth = 0;
                startTransition();
                resetState();
            }

            case 98 -> {
                fadeStep = 0;
            }
            // Ending loader: progress restarts at 0 and the ending logo is loaded; paint drives
            // the steps.
            case 101 -> {
                loadProgress = 0;
                if (loadingTipCount - 1 > 0) {
                    loadingTipIndex = GameData.random(0, loadingTipCount - 1);
                }
                resetState();
                logoImage = loadImage("/overwin.img");
            }
            case 69, 70, 80, 84, 85 -> {
                if (currentScene == 70) {
                    opponentIndex = -1;
                }
                scrollMaxHeight = 200;
                scrollHeight = 0;
                scrollSpeed = 4;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                // No layout row is copied here. Only panelX and panelY are replaced (120, 130);
                // the other ten keep the previous scene's values.
                panelX = 120;
                panelY = 130;
                startTransition();
                updateLabelSequence();
                cursorSprite.setSequence(3);
                resetState();
                optionIndex = 0;
            }
            case 91 -> {
                logoImage = null;
                layout0 = GameData.sceneLayouts[13][0];
                layout1 = GameData.sceneLayouts[13][1];
                layout2 = GameData.sceneLayouts[13][2];
                layout3 = GameData.sceneLayouts[13][3];
                panelX = GameData.sceneLayouts[13][4];
                panelY = GameData.sceneLayouts[13][5];
                panelWidth = GameData.sceneLayouts[13][6];
                panelHeight = GameData.sceneLayouts[13][7];
                listX = GameData.sceneLayouts[13][8];
                listY = GameData.sceneLayouts[13][9];
                listWidth = GameData.sceneLayouts[13][10];
                listHeight = GameData.sceneLayouts[13][11];
                resetState();
            }
            // Loader scenes. scrollMaxHeight 43 with speed 1 opens in six frames: heights 1, 3, 7,
            // 15, 31, then 63, which is clamped to 43.
            case 81, 90, 92, 93, 96 -> {
                if (currentScene == 96) {
                    stopMusic();
                }

                if (currentScene == 81) {
                    pressKeyImage = null;
                }

                loadProgress = 0;
                scrollMaxHeight = 43;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                scrollSpeed = 1;
                if (loadingTipCount - 1 > 0) {
                    loadingTipIndex = GameData.random(0, loadingTipCount - 1);
                }

                startTransition();
                resetState();
            }
            // Ranking screen on layout row 14; the rankings are reloaded before the slide.
            case 97 -> {
                layout0 = GameData.sceneLayouts[14][0];
                layout1 = GameData.sceneLayouts[14][1];
                layout2 = GameData.sceneLayouts[14][2];
                layout3 = GameData.sceneLayouts[14][3];
                panelX = GameData.sceneLayouts[14][4];
                panelY = GameData.sceneLayouts[14][5];
                panelWidth = GameData.sceneLayouts[14][6];
                panelHeight = GameData.sceneLayouts[14][7];
                listX = GameData.sceneLayouts[14][8];
                listY = GameData.sceneLayouts[14][9];
                listWidth = GameData.sceneLayouts[14][10];
                listHeight = GameData.sceneLayouts[14][11];

                profile.loadRankings();
                scrollMaxHeight = 280;
                scrollHeight = 0;
                scrollMaxWidth = 43;
                scrollWidth = 0;
                scrollSpeed = 5;
                startTransition();
                resetState();
            }

            case 99 -> {
                // playerPortrait and opponentPortrait must both be loaded before scene 99 is entered. With
                // widths 150 and 170 the target becomes 170.
                int playerPortraitWidth = playerPortrait.getWidth();
                int opponentPortraitWidth = opponentPortrait.getWidth();
                // the wider of the two images decides the target
                if (playerPortraitWidth > opponentPortraitWidth) {
                    scrollMaxWidth = playerPortraitWidth;
                } else {
                    scrollMaxWidth = opponentPortraitWidth;
                }
                curtainGap = 160;
                countdown = 10;
                scrollMaxHeight = 280;
                scrollHeight = 0;
                scrollWidth = 0;
                scrollSpeed = 5;
                startTransition();
                resetState();
            }

            case 100 -> {
                soundPromptImage = loadImage("/issound.img");
            }
            default -> {
            }
        }

        // Every scene change ends with a garbage collection.
        System.gc();
    }

    // clears the per-scene input, popup and scrolling state
    private static void resetState() {
        page = 0;
        showRequirements = false;
        showUnlockDetail = false;
        menuDepth = 0;
        itemCursorCol = 0;
        itemCursorRow = 0;
        showSlotChoice = false;
        slotChoice = 0;
        showEquippedWarning = false;
        showDetails = false;
        GameData.activeDialog = null;
        detailSlots = null;
        shakeFrames = 0;
        scrollClosing = false;
        introWait = 0;
        measureText = true;
        contentHeight = 0;

        // The same index walks itemEnabled, itemVisible, itemPressed and itemChecked, so each must
        // be at least as long as slotRise. The byte counter limits all of them to 127 entries.
        for (byte i = 0; i < slotRise.length; i++) {

            slotRise[i] = 0;
            itemEnabled[i] = true;
            itemVisible[i] = true;
            itemPressed[i] = false;
            itemChecked[i] = false;
        }

        rollTicks = 0;
        confirmDelay = 0;
        settleDelay = 0;
        rolling = false;
        helpPage = 0;
        textScroll = 0;
        confirmExit = false;
        // Undoes any speed change made during the last scene by going back to highlightDuration.
        highlightTimer = highlightDuration;
        listIndex = 0;
        redrawAll = false;
    }

    
    /**
     * Debug character picker (scene -1000): up and down choose which side is edited, left and
     * right change it within 0 to 5, and fire keeps flag 4 alone and opens the debug launcher
     * (53).
     */
    private void updateCharSelect() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("选择人物", 0, 0, 0);
        graphics.drawString("server: " + charIndexA, 20, 100, 0);
        graphics.drawString("client: " + charIndexB, 20, 140, 0);
        if (editingCharA) {
            graphics.drawString("*", 0, 100, 0);
        } else {
            graphics.drawString("*", 0, 140, 0);
        }
        if (isKeyJustPressed(1)) {
            editingCharA = true;
        } else if (isKeyJustPressed(2)) {
            editingCharA = false;
        } else if (isKeyJustPressed(4)) {
            if (editingCharA) {
                charIndexA--;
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
            if (editingCharA) {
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
        hudImages[0] = null;
        hudImages[1] = null;
        num3Image = null;
        comboDigitsImage = null;
        playerPortrait = null;
        opponentPortrait = null;
        bannerImage = null;
        killImage = null;
        cropImage = null;
        glyphTexts = null;
        bgImage = null;
        tipBoxImage = null;
    }
    
    /**
     * 在右下角绘制上下跳动的提示图片。
     */
    private static void drawBanner() {
        int offset;
        // Even frames raise the banner 1 pixel from the bottom-right corner and odd frames 2.
        if (stateTicks % 2 == 0) {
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
        // Points frame 19 at its sheet and sets both trailing strips to full: the left one starts
        // at x 44 and the right one at barWidth.
        frames[19].renderer = sprites[19];
        barX[0] = 44;
        barX[1] = (short) barWidth;
    }
    
    /**
     * Draws the battle HUD: both health bars with their trailing strips, guard bars, timer, power
     * gauges with kill icons, win marks, stock numbers and the combo count. Each bar is a full
     * image clipped to a width proportional to its value; the left side is anchored at the right
     * end of its bar and the right side is drawn mirrored from x 137.
     */
    private void drawStatusBars() {
        confirmed = true;
        if (hasFlag(8) || hasFlag(32)) {
            // nothing
        } else {
            frames[19].draw(0, 0, 120, 75, false, false);
            graphics.setClip(barX[0], 33, barWidth, barBackImage.getHeight());
            graphics.drawImage(barBackImage, 44, 33, 0);
            // Fill width scales health to barWidth. For health 60 of maxHp 100 and barWidth 80 it
            // is 48, so the fill starts at 44 + 32 = 76 and ends at the bar's right end.
            int fillWidth = Actor.roundState[0] * barWidth / Actor.maxHp;
            int leftRight = 44 + (barWidth - fillWidth);
            graphics.setClip(leftRight, 33, fillWidth, barFillImage.getHeight());
            // Narrower than the end image, the bar alternates between the end image and the normal
            // fill on each counted frame.
            if (fillWidth < barEndImage.getWidth()) {
                if (stateTicks % 2 == 0) {
                    // 血量少于一定比例时，闪烁显示高亮结尾段（barEndImage）
                    graphics.drawImage(barEndImage, leftRight, 33, 0);
                } else {
                    graphics.drawImage(barFillImage, 44, 33, 0);
                }
            } else {
                graphics.drawImage(barFillImage, 44, 33, 0);
            }
            
            // barX[0] is where the trailing strip begins. When the fill shrinks, the strip follows
            // one pixel per frame; when the fill grows, it snaps to the fill edge.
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
            
            // TRANS_MIRROR is the horizontal mirror, so the right bar is the left one flipped and
            // grows rightwards from x=137. barX[1] is its trailing width, narrowing one pixel per
            // frame towards rightFill.
            graphics.setClip(137, 33, barX[1], barBackImage.getHeight());
            graphics.drawRegion(barBackImage, 0, 0, barBackImage.getWidth(), 
                barBackImage.getHeight(), Sprite.TRANS_MIRROR, 137, 33, 0);

            // 右侧血条(水平镜像翻转)
            int rightFill = Actor.roundState[1] * barWidth 
                    / Actor.maxHp;
            graphics.setClip(137, 33, rightFill, barFillImage.getHeight());
            if (rightFill < barEndImage.getWidth()) {
                if (stateTicks % 2 == 0) {
                    graphics.drawRegion(barEndImage, 0, 0, barEndImage.getWidth(), 
                        barEndImage.getHeight(), Sprite.TRANS_MIRROR, 137, 33, 0);
                } else {
                    graphics.drawRegion(barFillImage, 0, 0, barFillImage.getWidth(), 
                        barFillImage.getHeight(), Sprite.TRANS_MIRROR, 137, 33, 0);
                }
            } else {
                graphics.drawRegion(barFillImage, 0, 0, barFillImage.getWidth(), 
                    barFillImage.getHeight(), Sprite.TRANS_MIRROR, 137, 33, 0);
            }
            // The right strip narrows one pixel per frame toward rightFill and snaps when the fill
            // is wider.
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
            int leftEnergy = Actor.roundState[13] * smallBarWidth 
                    / Actor.maxGuard;
            graphics.setClip(44 + (smallBarWidth - leftEnergy), 43, leftEnergy, smallBarImage.getHeight());
            graphics.drawImage(smallBarImage, 44, 43, 0);
        
            // 右侧能量条
            int rightEnergy = Actor.roundState[14] * smallBarWidth 
                    / Actor.maxGuard;
            graphics.setClip(137, 43, rightEnergy, smallBarImage.getHeight());
            graphics.drawRegion(smallBarImage, 0, 0, smallBarImage.getWidth(), 
                    smallBarImage.getHeight(), Sprite.TRANS_MIRROR, 137, 43, 0);
        }
        // 绘制剩余时间
        drawNumber(num3Image, Actor.roundState[8] / 12, 122, 20, -4, 2, graphics);

        if (Actor.active) {
            // 底部进度条背景和边框
            frames[19].draw(0, 2, 120, 318, false, false);
            int leftBarWidth, rightBarWidth;
            // Both widths scale their gauge value to bottomBarWidth; the left divides by
            // powerGaugeMax - 1 and the right by powerGaugeMax - 2.
            leftBarWidth = rightBarWidth = Actor.roundState[6] * bottomBarWidth / (Actor.powerGaugeMax - 1);

            // 左侧进度条
            graphics.setClip(47, 303, leftBarWidth, bottomBarImage.getHeight());
            graphics.drawImage(bottomBarImage, 44, 303, 0);

            // 右侧进度条
            rightBarWidth = Actor.roundState[7] * bottomBarWidth / (Actor.powerGaugeMax - 2);
            graphics.setClip(132 + bottomBarWidth - rightBarWidth - 4, 303, rightBarWidth, bottomBarImage.getHeight());
            graphics.drawRegion(bottomBarImage, 0, 0, bottomBarImage.getWidth(), 
                bottomBarImage.getHeight(), Sprite.TRANS_MIRROR, 128, 303, 0);
            
            graphics.setClip(0, 0, 240, 320);
            
            // 左侧填充逐帧增长
            if (animLeftBar < leftBarWidth) {
                animLeftBar++;
            }
            graphics.setClip(47, 303, animLeftBar, cropImage.getHeight());
            graphics.drawImage(cropImage, 44, 303, 0);

            // 右侧填充逐帧增长
            if (animRightBar < rightBarWidth) {
                animRightBar++;
            }
            graphics.setClip(132 + bottomBarWidth - animRightBar - 4, 303, animRightBar, cropImage.getHeight());
            graphics.drawRegion(cropImage, 0, 0, cropImage.getWidth(), cropImage.getHeight(), Sprite.TRANS_MIRROR, 128, 303, 0);
            graphics.setClip(0, 0, 240, 320);

            drawImageRegion(killImage, 0, 0, killImageHalfWidth, killImageHeight, 0, killIconX[0], 311, Graphics.BOTTOM | Graphics.HCENTER);
            drawImageRegion(killImage, 0, 0, killImageHalfWidth, killImageHeight, 0, killIconX[1], 311, Graphics.BOTTOM | Graphics.HCENTER);
            int clipH;//裁切高度
            // Once roundState[4] reaches zero, the second half of the kill image is clipped to its top
            // killImageHeight - clipH rows. A larger roundState[6] therefore shows less of it.
            if (Actor.roundState[4] <= 0) {
                clipH = (Actor.roundState[6] * killImageHeight / Actor.powerGaugeMax) - 1;
                graphics.setClip(killIconX[0] - (killImageHalfWidth >> 1), 311 - killImageHeight,
                    killImageHalfWidth, killImageHeight - clipH);
                drawImageRegion(killImage, killImageHalfWidth, 0, killImageHalfWidth, killImageHeight, 0, killIconX[0], 311, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setClip(0, 0, 240, 320);
            }
            if (Actor.roundState[5] <= 0) {
                clipH = (Actor.roundState[7] * killImageHeight / Actor.powerGaugeMax) - 2;
                
                graphics.setClip(killIconX[1] - (killImageHalfWidth >> 1), 311 - killImageHeight,
                    killImageHalfWidth, killImageHeight - clipH);
                
                drawImageRegion(killImage, killImageHalfWidth, 0, killImageHalfWidth, killImageHeight, 0, killIconX[1], 311, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setClip(0, 0, 240, 320);
            }
            
            if (hasFlag(512)) {
                // 当前血量 / 分隔符 / 血量上限
                int digitHalfHeight = smallNumberImage.getHeight() / 2;
                drawNumber(smallNumberImage, Actor.roundState[0], digitHalfHeight, digitHalfHeight, 66, 37, 1, 1, graphics);
                drawImageRegion(selectorImage, 19, 2, 5, 5, 0, 67, 37, 0);
                drawNumber(smallNumberImage, Actor.maxHp, digitHalfHeight, digitHalfHeight, 74, 37, 1, 0, graphics);
            }
            // winMarkX and winMarkY slots 0–1 hold roundState[15] markers and slots 2–3 hold roundState[16]
            // markers. Each count must stay at most 2 to keep the index in range.
            int i = 0;
            while (i < Actor.roundState[15]) {
                frames[19].draw(0, 1, winMarkX[i], winMarkY[i], false, false);
                i++;
            }
            i = 0;
            while (i < Actor.roundState[16]) {
                frames[19].draw(0, 1, winMarkX[i + 2], winMarkY[i + 2], false, false);
                i++;
             }
            // 绘制 roundState[4] 和 roundState[5], 点击闪烁
            Image img;
            // The alternate digit image shows for one frame only; the flag is cleared as soon as
            // it is used.
            if (numberFlash[0]) {
                img = hudImages[1];
                numberFlash[0] = false;
            } else {
                img = hudImages[0];
            }
            drawNumber(img, Actor.roundState[4], 50, 288, 0, 0, graphics);
            if (numberFlash[1]) {
                img = hudImages[1];
                numberFlash[1] = false;
            } else {
                img = hudImages[0];
            }
            drawNumber(img, Actor.roundState[5], 184, 288, 0, 0, graphics);
        }

        // 绘制连击数
        if (Actor.roundState[22] > 1) {
            drawNumber(comboDigitsImage, Actor.roundState[22], 10, 75, 0, 0, graphics);
            // 连击文字紧跟在数字之后
            frames[19].draw(0, comboStyle, lastTextX, 70, false, false);
            // 同步连击状态
            if (lastComboCount != Actor.roundState[22] && comboStyle != 4) {
                comboStyle = 4;
            } else {
                comboStyle = 3;
            }
            lastComboCount = Actor.roundState[22];
        }
        confirmed = false;
    }
    /**
     * 结束当前连击，重置连击计数和状态
     */
    static void endCombo() {
        Actor.roundState[22] = 0;
        comboStyle = 4;
        // Only a combo owned by side 2 adds to comboBonus, as the triangular number of its length. A
        // 4-hit combo adds 4×5/2 = 10. lastComboCount is used because roundState[22] has just been
        // zeroed.
        if (comboState == 2) {
            comboBonus += (lastComboCount + 1) * lastComboCount / 2;
        }
        lastComboCount = 0;
        comboState = 0;
    }
    /**
     * 登记一次连击（当玩家或队友交替攻击时累加连击数）
     * @param actor 参与连击的 Actor（玩家或队友）
     */
    static void registerHit(Actor actor) {
        // A hit by the side that owns the combo extends it. A hit by the other side only takes
        // over ownership and leaves the count as it is.
        if (comboState == 0) {
            Actor.roundState[22]++;
            if (actor == Actor.player) {
                comboState = 1;
            } else {
                comboState = 2;
            }
        } else if (comboState == 1 && actor == Actor.player
            || comboState == 2 && actor == Actor.rival) {
            Actor.roundState[22]++;
        } else {
            if (actor == Actor.player) {
                comboState = 1;
            } else {
                comboState = 2;
            }
        }
        // maxCombo follows the rival's combos only.
        if (actor == Actor.rival && Actor.roundState[22] > maxCombo) {
            maxCombo = Actor.roundState[22];
        }
    }
    
    /**
     * 重置各项得分
     */
    static void resetScores() {   
        comboBonus = 0;           // 用来计算得分的连击值
        timeBonus = 0;          // 用于计算得分中的时间值
        lifeBonus = 0;          // 用来计算得分中的生命值
    }
    /**
     * Tally after a won match of a stage run (scene 76). A confirm key either saves and finishes
     * the run after stage 5, or frees the battle assets and loads the next stage with charIndexB
     * from opponentOrder.
     */
    private void drawStageClear() {
        drawBattleScene(graphics);
        drawStatusBars();
        graphics.drawImage(playerPortrait, 30, 55, 0);
        frames[22].renderer = sprites[22];
        frames[22].draw(0, 3, 120, 278, false, false);
        // 绘制全部得分
        drawNumber(hudImages[0], maxCombo, 200, 186, 1, 1, graphics);
        drawNumber(hudImages[0], timeBonus, 200, 206, 1, 1, graphics);
        drawNumber(hudImages[0], lifeBonus, 200, 226, 1, 1, graphics);
        drawNumber(hudImages[0], score, 200, 256, 1, 1, graphics);
        drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
        if (isKeyJustPressed((1 << 16)) || isKeyJustPressed((1 << 20))
            || isKeyJustPressed(512)) {
            // stageIndex 5 is the final stage. The score is saved only when flag 4 is set and the
            // score is positive.
            if (stageIndex == 5) {
                if (hasFlag(4) && score > 0) {
                   profile.addScore(score, charIndexA);
                }
                setScene(101);
                System.out.println("通关");
                return;
            } 
            
            stageIndex++;
            releaseImages();
            charIndexB = opponentOrder[stageIndex]; 
            setScene(9);
            System.out.println("进入下一关"); 
        }
    }
    
    private void updateBattle() {
        tickCountdown();
        // A round ends only when both sides are ready and no colour script is still running.
        // The ready flags stay set until the next round, so only the fight scene ends it; the result
        // scenes 61-66 that also call this would otherwise restart scene 65 on every frame.
        if (currentScene == 10 && readyFlags[0] && (readyFlags[1])
                && !stepPending) {
            endCombo();
            setScene(65);
            resultTicks = 0;
        }
        // Colour script step: each row runs frameTable[row][1] ticks of frameTable[row][0] + 1
        // frames, plus one frame to move to the next row, and scriptDone is true only on frames
        // that close a tick. A row {2, 3} therefore takes 10 frames.
        if (stepPending) {
            if (scriptIndex < frameTable.length) {
                if (fxTick < frameTable[scriptIndex][1]) {
                    if (scriptSubStep < frameTable[scriptIndex][0]) {
                        scriptSubStep++;
                        scriptDone = false;
                    } else {
                        scriptDone = true;
                        scriptSubStep = 0;
                        fxTick++;
                    }
                } else {
                    scriptIndex++;
                    scriptSubStep = 0;
                    fxTick = 0;
                    if (scriptIndex >= frameTable.length) {
                        stepPending = false;
                        scriptDone = true;
                    }
                }
            }
            // Checked again because the advance above can pass the last entry, and fillColors must
            // not be indexed after that.
            if (stepPending) {
                fillPending = true;
                fillR = fillColors[scriptIndex][0];
                fillG = fillColors[scriptIndex][1];
                fillB = fillColors[scriptIndex][2];
            }
        }
    }
    
     private static void updateRoundEnd() {
                // Each result waits until the named fighters are in the required state and have
                // finished their action. Only then does it spawn effect 17 and clear Actor.cleared.
                switch (roundResult) {
                case 0:
                    if ((Actor.isInWinPose(Actor.player))
                            && (Actor.player.seqEnd)) {
                        Actor.create(17, 7, 
                            120 + baseX << 8, 38400, false);
                        Actor.cleared = false;
                        // The time bonus is 500 minus 5 for each displayed unit used. Example:
                        // roundTime 1188 and roundState[8] 588 give 600/12 = 50 units, so the bonus is
                        // 250.
                        timeBonus += 500 - (Actor.roundTime - Actor.roundState[8]) / 12 * 5;
                        lifeBonus += Actor.roundState[0];
                        playTrack(2, 1);
                        return;
                    }
                    break;
                case 1:
                    if ((Actor.isInWinPose(Actor.rival))
                            && (Actor.rival.seqEnd)) {
                        Actor.create(17, 9, 
                            120 + baseX << 8, 38400, false);
                        Actor.cleared = false;
                            playTrack(3, 1);
                        return;
                        }
                    break;
                case 2:
                    if ((Actor.isInLosePose(Actor.rival))
                            && (Actor.rival.seqEnd)
                            && (Actor.isInLosePose(Actor.player)) && (Actor.player.seqEnd)) {
                        Actor.create(17, 8, 120 + baseX << 8, 38400, false);
                        Actor.cleared = false;
                        return;
                    }   
                    break;
                case 3:
                    if ((Actor.isInWinPose(Actor.player))
                            && (Actor.player.seqEnd)) {
                        Actor.create(17, 7, 120 + baseX << 8, 38400, false);
                        Actor.cleared = false;
                        return;
                    }
                    break;
                case 4:
                    if ((Actor.isInLosePose(Actor.player))
                            && (Actor.player.seqEnd)) {
                        Actor.create(17, 9, 120 + baseX << 8, 38400, false);
                        Actor.cleared = false;
                    } 
                    break;
                default:
                    break;
                }
    }
    
    private static void tickCountdown() {
        // Flags 8 and 32 pin the timer at its start value, cooldownBase * 12, so those modes never
        // run out of time.
        if (hasFlag(8)) {
            countdownTimer = cooldownBase * 12;
            return;
        }
        if (hasFlag(32)) {
            countdownTimer = cooldownBase * 12;
            return;
        }
        // The timer counts only while currentScene is 10 and flag 2, flag 64 and roundOver are all clear.
        if (hasFlag(2) || roundOver || hasFlag(64) ||  
            currentScene != 10) {
            return;
        }
        if (--countdownTimer <= 0) {
            countdownTimer = 0;
            // Equal health is a draw (roundResult 2). Otherwise the side with more health wins and
            // gains a round marker.
            if (Actor.roundState[0] == Actor.roundState[1]) {
                roundDraw = true; 
                roundResult = 2;
            } else if (Actor.roundState[0] >= Actor.roundState[1]) {
                roundResult = 0;
                Actor.roundState[15]++;
            } else if (Actor.roundState[0] < Actor.roundState[1]) {
                roundResult = 1;
                Actor.roundState[16]++;
            }
            // Setting roundOver stops further counting until it is cleared.
            stepPending = false;
            roundOver = true;
        }
    }
    
    /**
     * Starts the colour script at row 0. Setting roundOver as well stops the timer and makes every
     * fighter input query return false while the script runs.
     */
    static void startScript() {
        roundOver = true;
        stepPending = true;
        scriptIndex = 0;
        scriptSubStep = 0;
        fxTick = 0;
        scriptDone = true;
    }
    
    /**
     * True whenever no script is pending; while one is, only on frames that close a tick.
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
     * digitWidth. spacing is the extra gap between digits. alignMode 0, 1 and 2 treat x as
     * the left edge, the right edge and the centre. The clip is reset to the full 240×320 screen
     * on exit.
     */
    private static void drawNumber(Image digitImg, int value, int x, int y, int spacing,
            int alignMode, Graphics g) {
        int digitWidth = digitImg.getWidth() / 10;
        int digitHeight = digitImg.getHeight();
        String numStr = Integer.toString(value);
        int i;

        if (alignMode == 0) {
            // 左对齐
            for (i = 0; i < numStr.length(); i++) {
                // Character '7' minus 48 is 7, so the strip is shifted left by 7 glyph widths
                // under the clip.
                int digit = numStr.charAt(i) - 48;
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImg, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (alignMode == 1) {
            // 右对齐
            for (i = numStr.length() - 1; i >= 0; i--) {
                x -= digitWidth;
                int digit = numStr.charAt(i) - 48;
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImg, x + -digit * digitWidth, y, 0);
                x -= spacing;
            }
        } else if (alignMode == 2) {
            // 居中对齐
            x -= numStr.length() * digitWidth / 2;
            for (i = 0; i < numStr.length(); i++) {
                int digit = numStr.charAt(i) - 48;
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImg, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        
        // lastTextX is where text after the number should start; the combo label is placed with
        // it.
        lastTextX = x;
        g.setClip(0, 0, 240, 320);
    }
    
    /**
     * Closes both curtain halves (160 each covers the 320-pixel screen) and clears both entrance
     * flags by replacing the array.
     */
    private static void startCurtain() {
        curtainHeight = 160;
        entranceDone = new boolean[2];
    }

    private static void updateCurtain() {
        // Starting from 160 with stateTicks 0, 1, 2, ... the steps are 15, 17, 19 and so on; after
        // eight of them (176 pixels) the height is below zero, and the next frame enters scene 62.
        if (curtainHeight <= 0) {
            setScene(62);
            return;
        }
        // The step grows with stateTicks, so the opening speeds up. curtainHeight can go below zero, and
        // fillRect draws nothing for a negative height.
        curtainHeight -= 15 + (stateTicks << 1);
    }
    
    /**
     * Draws the two black halves, one from the top edge and one from the bottom edge.
     */
    private static void drawCurtain() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, curtainHeight);
        graphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
    }
    
    /**
     * Returns false only when flags 8, 32 and 16 are all clear and roundState[16] has reached 2.
     */
    private static boolean canContinue() {
        if (!hasFlag(8) && !hasFlag(32)
                && (Actor.roundState[15] >= 2 || Actor.roundState[16] >= 2)
                && !hasFlag(16) && Actor.roundState[16] >= 2) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs every frame of scene 66. The curtain closes 15 pixels per frame from 0, so it takes 22
     * frames to reach 320; then the round is settled: single-fighter modes leave for 92
     * (roundResult 3) or 93, a finished match updates records or stages, and otherwise a
     * requirement check or a new round follows.
     */
    private void updateResult() {
        if (curtainHeight >= 320) {
            if (hasFlag(8) || hasFlag(32)) {
                if (roundResult == 3) {
                    setScene(92);
                } else {
                    setScene(93);    
                }
                stopMusic();
                return;
            }
            // Any result except a draw raises roundState[10], which scene 62 uses to pick the
            // round banner.
            if (roundDraw == false) {
                Actor.roundState[10]++;
            }
            // Two round markers end the match. With flag 16 only the win/loss record changes.
            // Otherwise only a left-side win moves on, and stageIndex 5 is the last stage.
            if (Actor.roundState[15] >= 2 || Actor.roundState[16] >= 2) {
                stopMusic();
                if (hasFlag(16)) {
                    if (Actor.roundState[15] >= 2) {
                       profile.setWins(profile.getWins() + 1);
                    } else if (Actor.roundState[16] >= 2) {
                        profile.setLosses(profile.getLosses() + 1);
                    }
                    profile.refreshText();
                } else if (Actor.roundState[15] >= 2) {
                    if (stageIndex == 5) {
                        setScene(101);
                        System.out.println("通关");
                    } else {
                        stageIndex++;
                        releaseImages();
                        charIndexB = opponentOrder[stageIndex];
                        setScene(9);
                        System.out.println("进入下一关");
                    }
                }
                return;      
            } else {
                System.out.println("time_bonus=" + Actor.roundState[8] / 12);
                System.out.println("hp_bonus=" + Actor.roundState[0]);
                short hpLeft = Actor.roundState[0] < 0 ? 0 : Actor.roundState[0];
                System.out.println("lianji_bonus=" + maxCombo);
                // params holds [time used in displayed units, health left but not below 0, longest
                // rival combo, 0].
                int[] params = new int[4];
                // roundState[8] is kept in twelfths of a displayed unit, so it is divided by 12 before
                // the result is taken from 99.
                params[0] = 99 - Actor.roundState[8] / 12;
                params[1] = hpLeft;
                params[2] = maxCombo;
                if (hasFlag(512)) {
                    if (roundResult == 0 && profile.getUnits()[selectedUnit].meetsReqs(params)) {
                        setScene(92);
                    } else {
                        setScene(93);
                    }
                    stopMusic();
                } else {
                    // No side has two wins yet: rebuild the pool and the fighters for the next
                    // round and open the curtain through scene 61.
                    resetKeyState();
                    resetAll();
                    initBattle();
                    initBars();
                    startCurtain();;
                    setScene(61);
                }
            }
        } else {
            curtainHeight += 15;
        }
    }
    
     /**
     * 绘制过场时上下两条黑边（模拟电影效果）
     */
    private static void drawCurtainBars() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, curtainHeight);
        graphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
    }
    
    /**
     * Puts Actor.player into action 39 for its entrance. Only kind 0 moves: to 110 pixels past the
     * right edge of the view, (baseX + 350) << 8 in fixed point, with flipX true; the other kinds
     * only get flipX false.
     */
    static void placeRightFighter() {
        Actor.player.action = 39;
        switch (Actor.player.actorKind) {
        case 0:
            Actor.player.xPos = baseX + 240 + 110 << 8;
            Actor.player.flipX = true;
            break;
        case 1:
            Actor.player.flipX = false;
            break;
        case 2:
            Actor.player.flipX = false;
            break;
        case 3:
            Actor.player.flipX = false;
            break;
        case 4:
            Actor.player.flipX = false;
            break;
        case 5:
            Actor.player.flipX = false;
            break;
        }
        Actor.setEntranceState(Actor.player);
    }
    
    /**
     * The mirror of placeRightFighter for Actor.rival: kind 0 starts 110 pixels left of the view,
     * (baseX - 110) << 8, with flipX false, and the other kinds get flipX true.
     */
    static void placeLeftFighter() {
        Actor.rival.action = 39;
        switch (Actor.rival.actorKind) {
        case 0:
            Actor.rival.xPos = baseX - 110 << 8;
            Actor.rival.flipX = false;
            break;
        case 1:
            Actor.rival.flipX = true;
            break;
        case 2:
            Actor.rival.flipX = true;
            break;
        case 3:
            Actor.rival.flipX = true;
            break;
        case 4:
            Actor.rival.flipX = true;
            break;
        case 5:
            Actor.rival.flipX = true;
            break;
        }
        Actor.setEntranceState(Actor.rival);
    }
    
    /**
     * Replaces all mode flags with the one given.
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
    
    static void loadTips() {
        // Throws NumberFormatException if string 238 is not an integer. The table holds
        // tipStride entries for each actor type.
        tipStride = Integer.parseInt(stringTable[238]);
        tipSteps = GameData.loadTable(239, tipStride * Actor.fighterCount);  
    }
    
    private static void advanceTip() {
        tipIndex++;
        tipActor.setSequence(17, true);
        // Once set, tipHidden stays true; this method never clears it.
        if (tipIndex >= tipStride) {
            tipHidden = true;
        }
    }

	/**
	 * One frame. Unless waiting for '#', it resets the translation, applies the shake offset,
	 * reads one queued key state, handles the music when leaving a pause scene, then runs the
	 * current scene's drawing and logic. Afterwards it feeds a release for a soft key that was
	 * just pressed, so soft keys act as one-frame presses.
	 */
	protected final void paint(Graphics canvas) {
		if (awaitingPoundKey) {
			canvas.setColor(0);
			canvas.drawRect(0, 0, 240, 320);
			canvas.fillRect(0, 0, 240, 320);
			canvas.setColor(0xFFFFFF);
			canvas.drawString("按#键返回游戏", 120, 160, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// Scene code draws through graphics, so it takes the Graphics passed to this call.
		graphics = canvas;
		// The phone hands paint a Graphics at the origin; MicroEmulator keeps the last translation,
		// so the shake steps of earlier frames are undone first.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		try {
			// 屏幕震动偏移
			if (shakeFrames > 0) {
				// Counts 1 to 4 shift the canvas 1 pixel diagonally, counts 5 to 8 shift it 2
				// pixels, alternating direction; the reset above keeps offsets from adding up
				// across frames.
				switch (shakeFrames) {
				case 1:
					graphics.translate(-1, 1);
					break;
				case 2:
					graphics.translate(1, -1);
					break;
				case 3:
					graphics.translate(-1, 1);
					break;
				case 4:
					graphics.translate(1, -1);
					break;
				case 5:
					graphics.translate(2, 2);
					break;
				case 6:
					graphics.translate(-2, -2);
					break;
				case 7:
					graphics.translate(2, 2);
					break;
				case 8:
					graphics.translate(-2, -2);
					break;
				}
				shakeFrames--;
			} else {
				graphics.translate(0, 0);
			}
			if (highlightTimer > 0) {
				highlightTimer--;
			}
			updateKeyState();
			// On a scene change away from 11, 77 or 78 the cursor actor is released, and
			// charIndexB's fight track restarts unless the new scene is 81, 88 or 89.
			if (lastGameStatus != currentScene) {
				if (lastGameStatus == 78 || lastGameStatus == 77 || lastGameStatus == 11) {
					release(cursorSprite.slot);
					if (currentScene != 88 && currentScene != 89 && currentScene != 81) {
						playTrack(4 + charIndexB, -1);
					}
					if (lastGameStatus == 88 || currentScene == 89) {
						stopMusic();
					}
				}
				System.out.println("s_gameStatus=" + currentScene);
			}
			lastGameStatus = currentScene;
			switch (currentScene) {
			case -1000:
				updateCharSelect();
				break;
			// Splash: each logo stays 30 frames, about 2.4 s at 80 ms, then the sound prompt (100)
			// opens and the logos are freed.
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				splashTimer++;
				if (splashTimer < 30) {
					graphics.drawImage(bgImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				} else if (splashTimer < 60) {
					graphics.drawImage(bgImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				} else if (splashTimer < 90) {
					graphics.drawImage(bgImages[2], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					setScene(100);
					releaseBackgroundImages();
					splashTimer = 0;
				}
				break;
			// Press-any-key screen; any fresh press opens the main menu.
			case 1:
				graphics.setColor(0XFFFFFF);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.drawString("任意键开始", 120, 160, Graphics.TOP | Graphics.HCENTER);
				if (anyKeyJustPressed()) {
					setScene(7);
				} // 开始游戏
				break;
			// Fire leaves the application directly.
			case 5:
				if (isKeyJustPressed(1048576)) {
					stopMusic();
					exitApp();
				}
				break;
			case 6:
				drawPillars(graphics);
				drawScrollList(graphics, 275);
				graphics.setClip(listX, (listY - scrollMaxHeight) + scrollHeight - 8, listWidth, listHeight);
				if (!measureText) {
					canvas.setColor(0xffffff);
					for (int row = 0; row < aboutLines.length; row++) {
						canvas.setFont(hudFont);
						canvas.drawString(aboutLines[row], listX + 88,
								(listY + row * 25) - textScroll - scrollMaxHeight + scrollHeight - 8, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					contentHeight = 360;
					measureText = false;
				}
				graphics.setClip(0, 0, 240, 320);
				int maxScroll = 0;
				if ((contentHeight - listY) - listHeight > 0) {
					int overflow = (contentHeight - listY) - listHeight;
					maxScroll = overflow / 15 + 1;
					drawScrollMarker(graphics, listX + listWidth, listY - scrollMaxHeight + scrollHeight, listHeight - 15, listIndex, maxScroll + 1);
				}
				drawHeader(graphics, (byte) 5, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						requestMode(7);
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						textScroll -= 15;
						listIndex--;
						if (textScroll < 0) {
							textScroll = 0;
						}
						if (listIndex < 0) {
							listIndex = 0;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						textScroll += 15;
						listIndex++;
						if ((contentHeight - listY) - listHeight <= 0) {
							textScroll = 0;
						} else if (textScroll > (contentHeight - listY) - listHeight) {
							textScroll = (contentHeight - listY) - listHeight;
						}
						if (listIndex > maxScroll) {
							listIndex = (byte) maxScroll;
						}
					}
				}
				break;
			case 7:
				drawTitleScene(graphics, mainMenuIndex);
				// The exit prompt takes over the whole frame. The return skips the transition
				// update, the menu input, stateTicks and the key step after the try.
				if (Main.exitScreenShown) {
					canvas.setColor(0x000000);
					canvas.fillRect(0, 0, 240, 320);
					canvas.drawImage(confirmBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					canvas.setColor(0xffffff);
					canvas.setFont(hudFont);
					canvas.drawString("确定", 5, 320 - hudFont.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
					canvas.drawString("退出", 235, 320 - hudFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);
					if (isKeyJustPressed(65536)) {
						Main.exitScreenShown = false;
						// 65536 on the exit screen starts a LinkOpenerA thread before exiting; the
						// other three keys exit at once.
						LinkOpenerA startThread = new LinkOpenerA(this);
						startThread.start();
						exitApp();
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(131072)) {
						exitApp();
					}
					resetKeyState();
					return;
				} else if (confirmExit) {
					canvas.setColor(0x000000);
					canvas.fillRect(0, 0, 240, 320);
					canvas.setColor(0xffffff);
					canvas.setFont(hudFont);
					canvas.drawString("是否确认退出", 120 - (hudFont.stringWidth("是否确认退出") >> 1), 160, 0x0);
					canvas.drawString("是", 5, 320 - hudFont.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
					canvas.drawString("否", 235, 320 - hudFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);
					// 131072 only closes the box. The other keys raise Main.exitScreenShown, which
					// takes over from the next frame.
					if (isKeyJustPressed(131072)) {
						confirmExit = false;
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(65536)) {
						confirmExit = false;
						Main.exitScreenShown = true;
						stopMusic();
					}
					resetKeyState();
				} else {
					drawMarkerPair(graphics, (byte) 0, (byte) 3, 0);
				}
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(1) || isKeyJustPressed(256)) {
						// The cursor wraps at both ends of GameData.sceneIds. An entry whose id is
						// 800 opens the exit confirmation instead of changing mode.
						mainMenuIndex--;
						if (mainMenuIndex < 0) {
							mainMenuIndex = GameData.sceneIds.length - 1;
						}
						showMainMenu();
					} else if (isKeyJustPressed(2) || isKeyJustPressed(1024)) {
						mainMenuIndex++;
						if (mainMenuIndex > GameData.sceneIds.length - 1) {
							mainMenuIndex = 0;
						}
						showMainMenu();
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						if (GameData.sceneIds[mainMenuIndex] == 800) {
							confirmExit = true;
						} else {
							requestMode(GameData.sceneIds[mainMenuIndex]);
						}
					} else if (isKeyJustPressed(131072)) {
						confirmExit = true;
					}
				}
				break;

			case 8:
				drawPillars(graphics);
				drawScrollList(graphics, 293);
				drawGlyphText(glyphTexts[147], graphics, listX + 22, (listY + 4) - scrollMaxHeight + scrollHeight, 240, 0, 0x3F9D83);
				drawGlyphText(glyphTexts[149], graphics, listX + 119, (listY + 4) - scrollMaxHeight + scrollHeight, 240, 0, 0x3F9D83);
				// pageCount rounds the unit count up to whole pages of 9, and lastPageCount is the count on the
				// last page. For example, 20 units give 3 pages with 2 on the last. At an exact
				// multiple, lastPageCount stays 9.
				int pageCount = profile.getUnits().length / 9;
				int lastPageCount = 9;
				if (profile.getUnits().length % 9 != 0) {
					pageCount++;
					lastPageCount = profile.getUnits().length % 9;
				}
				selectedUnit = cursorRow + (cursorPage * 9);
				for (int slot = 0; slot < 9; slot++) {
					if (slot + (cursorPage * 9) < profile.getUnits().length) {
						drawDivider(graphics, (listX + 3) + 4 - 10, listY + 19 + slot * 18 - scrollMaxHeight + scrollHeight, false);// 边框
						profile.getUnits()[slot + (cursorPage * 9)].drawCard(graphics, (listX + 3) + 4,
								((listY + 3) + 19 + slot * 18) - scrollMaxHeight + scrollHeight);
					}
					if (slot == cursorRow) {
						drawDivider(graphics, (listX + 3) + 4 - 10, listY + 19 + slot * 18 - scrollMaxHeight + scrollHeight, true);// 边框
					}
				}
				drawSelector(graphics, (listX - 2), (listY + listHeight + 19 + 9) - scrollMaxHeight + scrollHeight, 158, cursorPage, pageCount, true); // 分页
				drawHeader(graphics, (byte) 9, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				// Locked unit: the prerequisite units are found by id and listed in red, and a
				// closing line follows 15 pixels below the last one. The box is 12 pixels shorter
				// when there is no second prerequisite.
				if (showRequirements) {
					int boxH = 79;
					int lines = 1;
					if (profile.getUnits()[selectedUnit].getRequireId2() == -1) {
						boxH -= 12;
					}
					drawPanel(graphics, 23, 114, 195, boxH);
					drawGlyphText(glyphTexts[161], graphics, 37, 125, 240, 0, 0xffffff);
					if (profile.getUnits()[selectedUnit].getRequireId() != -1) {
						for (int idx = 0; idx < profile.getUnits().length; idx++) {
							if (profile.getUnits()[idx].getId() == profile.getUnits()[selectedUnit]
									.getRequireId()) {
								drawGlyphText(
										glyphTexts[profile.getUnits()[idx].getNameText()],
										graphics, 37,
										140, 240,
										0, 0xFF0000);
								lines++;
							}

						}
					}
					if (profile.getUnits()[selectedUnit].getRequireId2() != -1) {
						for (int idx = 0; idx < profile.getUnits().length; idx++) {
							if (profile.getUnits()[idx].getId() == profile.getUnits()[selectedUnit]
									.getRequireId2()) {
								drawGlyphText(
										glyphTexts[profile.getUnits()[idx].getNameText()],
										graphics, 37,
										155, 240,
										0, 0xFF0000);
								lines++;
							}

						}
					}
					drawGlyphText(glyphTexts[162], graphics, 37,
							125 + 15 * lines, 240, 0, 0xffffff);
					if (isKeyJustPressed(131072)) {
						showRequirements = false;
					}
					resetKeyState();
				} else if (showUnlockDetail) { // 确认解锁
					// 确认选框
					int bx = GameData.sceneLayouts[5][4],
					by = GameData.sceneLayouts[5][5],
					bw = GameData.sceneLayouts[5][6],
					bh = GameData.sceneLayouts[5][7];
					int px = GameData.sceneLayouts[5][8],
						py = GameData.sceneLayouts[5][9] - 8,
						pw = GameData.sceneLayouts[5][10],
						ph = GameData.sceneLayouts[5][11] + 16;
					drawPanelWide(graphics, bx, by - 10, bw, bh + 10);
					drawFrameBorder(graphics, px, py, pw, ph);
					drawGlyphText(glyphTexts[163], graphics, px + 6, py + 8, 240, 0, 0xffffff);
					drawTiledArea(graphics, px + 4, py + 23, pw - 8, 104);
					graphics.setClip(px + 4 + 2, py + 23 + 2, pw - 8 - 4, 100);
					if (measureText) {
						measureText = false;
						// Only the first frame after opening keeps drawSubIcons's return as the
						// content height.
						contentHeight = profile.getUnits()[selectedUnit].drawSubIcons(graphics, px + 4 + 4, py + 23 + 4 - detailScroll, pw - 8 - 6);
					} else {
						profile.getUnits()[selectedUnit].drawSubIcons(graphics, px + 4 + 4, py + 23 + 4 - detailScroll, pw - 8 - 6);
					}
					graphics.setClip(0, 0, 240, 320);// 恢复剪辑
					int maxScroll2 = 0;
					if ((contentHeight - (py + 23 + 2)) - 80 > 0) {
						int overflowPx = (contentHeight - (py + 23 + 2)) - 80;
						maxScroll2 = overflowPx / 15 + 1;
						drawScrollMarker(graphics, ((px + 4 + 2) + pw - 8) - 8, py + 23 + 2, 96, listIndex, maxScroll2 + 1);
					}
					drawGlyphText(glyphTexts[165], graphics, (px + 4) + 10, (py + 42 + 64) + 39, 240, 0, 0xffffff);
					drawTiledArea(graphics, (px + 4) + 91, (py + 42 + 64) + 29, 34, 34);
					profile.getUnits()[selectedUnit].drawSlot((px + 4) + 91, (py + 42 + 64) + 29 - 2); // 头像绘制
					drawTiledArea(graphics, px, py + ph + 6, pw, 20);
					graphics.setClip(px + 2, py + ph + 6, pw - 3, 20);
					int textWidth = profile.getUnits()[selectedUnit].drawSlotInfo(graphics, (px + 3) - marqueeOffset,
							((py + ph) + 6) + 4);
					graphics.setClip(0, 0, 240, 320);
					// Text wider than the box slides left 4 pixels per frame and restarts from -pw
					// once it has passed completely.
					if (textWidth > pw) {
						marqueeOffset += 4;
						if (marqueeOffset > textWidth) {
							marqueeOffset = -pw;
						}
					} else {
						marqueeOffset = 0;
					}

					// Confirm starts the unit's challenge: clearFlags and setOnlyFlag leave 512 as
					// the only flag, and bonusIndex is the unit id minus 11 for ids of 11 or more,
					// otherwise the id minus 1.
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						charIndexB = -1;
						if (profile.getUnits()[selectedUnit].getType() != 1
								&& profile.getUnits()[selectedUnit].getType() == 2) {
							setOnlyFlag(32);
						} else {
							setOnlyFlag(8);
						}
						clearFlags();
						setOnlyFlag(512);
						if(profile.getUnits()[selectedUnit].getId() >= 11) {
						Actor.bonusIndex = profile.getUnits()[selectedUnit].getId() - 11;
						} else {
							Actor.bonusIndex = profile.getUnits()[selectedUnit].getId() - 1;
						}
						System.out.println("CActor.cur_single_stage_id="+Actor.bonusIndex);
						requestMode(69);
						showUnlockDetail = false;
					} else if (isKeyJustPressed(131072)) {
						showUnlockDetail = false;
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						detailScroll -= 15;
						listIndex--;
						if (detailScroll < 0) {
							detailScroll = 0;
						}
						if (listIndex < 0) {
							listIndex = 0;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						// When the detail text fits, this returns from paint. The frame ends here
						// without resetKeyState, the transition update or stateTicks++.
						if ((contentHeight - (py + 23 + 2)) - 80 <= 0) {
							return;
						}
						detailScroll += 15;
						if (detailScroll > (contentHeight - (py + 23 + 2)) - 80) {
							detailScroll = (contentHeight - (py + 23 + 2)) - 80;
						}
						listIndex++;
						if (listIndex > maxScroll2) {
							listIndex = (byte) maxScroll2;
						}
					}
					resetKeyState();
				}
				updateTransition(pendingMode);
				// Up and down move within the page, clamped to the last unit on the final page; *
				// and # change page, and a fresh press on # into the last page puts the cursor on
				// its first row.
				if (isIdle()) {
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						if (profile.getUnits()[selectedUnit].isUnlocked()) {
							showUnlockDetail = true;
							marqueeOffset = -GameData.sceneLayouts[5][10];
							detailScroll = 0;
							measureText = true;
							contentHeight = 0;
							listIndex = 0;
						} else {
							showRequirements = true;
						}
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						cursorRow--;
						if (cursorRow < 0) {
							cursorRow = 0;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						cursorRow++;
						if (cursorPage == pageCount - 1) {
							if (cursorRow > lastPageCount - 1) {
								cursorRow = lastPageCount - 1;
							}
						} else if (cursorRow > 8) {
							cursorRow = 8;
						}
					} else if (isKeyJustPressed(16384)) {
						cursorPage--;
						if (cursorPage < 0) {
							cursorPage = 0;
						} else {
							leftArrowFlash = 2;
						}
					} else if (isKeyJustPressed(32768)) {
						cursorPage++;
						if (cursorPage == pageCount - 1) {
							cursorRow = 0;
						}
						if (cursorPage > pageCount - 1) {
							cursorPage = pageCount - 1;
						} else {
							rightArrowFlash = 2;
						}
					} else if (isKeyJustPressed(131072)) {
						requestMode(67);
					}
				}
				break;
			// Level loader: the first frame frees the menu images and stops the music; every frame
			// then runs one advanceLoading step and redraws the bar.
			case 9:
				if (loadStep == 0) {
					releaseMenuImages();
					stopMusic();
				}
				advanceLoading();
				drawBackdrop(graphics);
				drawProgressBar(graphics, loadStep);
				if (hasFlag(4)) {
					drawImageRegion(roundFrameImage, 0, 0, 27, 37, 0, 73, 45, 0);
					// stageIndex picks a 33-pixel-wide cell from the round mark sheet.
					drawImageRegion(roundMarkImage, stageIndex * 33, 0, 33, 30, 0, 102, 47, 0);
					drawImageRegion(roundFrameImage, 27, 0, 27, 37, 0, 137, 45, 0);
				}
				drawLoadingTip();
				break;
			// Fight: world updates run only on frames where no colour script is mid-tick, while
			// Actor.syncStats runs on every ready frame.
			case 10:
				updateBattle();
				if (isReady()) {
					if (isScriptFinished()) {
						update();
					}
					Actor.syncStats();
				}
				drawBattleScene(canvas);
				drawStatusBars();
				// The banner is the right soft key's menu label; the key opens the pause menu.
				handleMenuInput();
				drawBanner();
				break;
			case 11:
				paintBackdrop(graphics);
				// Entry 0 resumes the scene that was paused, and 800 opens the exit confirmation.
				// pauseIcons gives the icon for each entry.
				int[] targets = { lastScene, 88, 89, 800 };
				byte[] pauseIcons = { 8, 4, 5, 3 };
				drawSideMenu(graphics, panelX, panelY - getScrollRemaining(), pauseIcons[pauseCursor]);
				drawHeader(graphics, (byte) 17, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				if (confirmExit) {// 显示确认退出
					drawPanel(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7]);
					drawGlyphText(loadingGlyphTexts[59], graphics, 120, GameData.sceneLayouts[9][5] + 19, GameData.sceneLayouts[9][6], 2, 0xffffff);
					if (isKeyJustPressed(131072)) {
						confirmExit = false;
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(65536)) {
						stopMusic();
						confirmExit = false;
						if (hasFlag(4) && score > 0) {
							profile.addScore(score, charIndexA);
						}
						requestMode(81);
					}
					resetKeyState();
				}
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						if (hasFlag(4)) {
							playTrack(4 + charIndexB, -1);
						} else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
							playTrack(4 + charIndexA, -1);
						}
						release(cursorSprite.slot);
						setScene(lastScene);
					} else if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						pauseCursor--;
						if (pauseCursor < 0) {
							pauseCursor = targets.length - 1;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						pauseCursor++;
						if (pauseCursor > targets.length - 1) {
							pauseCursor = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						if (targets[pauseCursor] == 800) {
							confirmExit = true;
						} else {
							if (targets[pauseCursor] == lastScene) {
								if (hasFlag(4)) {
									playTrack(4 + charIndexB, -1);
								} else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
									playTrack(4 + charIndexA, -1);
								}
							}
							release(cursorSprite.slot);
							setScene(targets[pauseCursor]);
						}
					}
				}
				break;
			// Single-player menu: entry 9 starts the stage loader, 74 opens the inventory, and
			// back returns to the board (69).
			case 13:
				drawPillars(graphics);
				int[] singleTargets = { 9, 74 };
				byte[] singleIcons = { 6, 7 };
				drawSideMenu(graphics, panelX, panelY - getScrollRemaining(), singleIcons[optionIndex]);
				drawHeader(graphics, (byte) 2, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = (byte) (singleTargets.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						optionIndex++;
						if (optionIndex > singleTargets.length - 1) {
							optionIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						dualSelect = false;
						// Before scene 9 is entered, the equip style for playerSlot is stored in
						// equipStyle.
						if (singleTargets[optionIndex] == 9) {
							equipStyle = profile.getEquipStyle(playerSlot);
						}
						requestMode(singleTargets[optionIndex]);
					} else if (isKeyJustPressed(131072)) {
						requestMode(69);
					}
				}
				break;
			// Volume screen: up raises and down lowers the level within 0 to maxVolume. In the
			// pause version (88) the level is stored but not applied to the player.
			case 18:
			case 88:
				if (currentScene == 88) {
					paintBackdrop(graphics);
				} else {
					drawBackdrop(graphics);
				}
				drawVolumeMeter(graphics, panelX - scrollMaxHeight + scrollHeight, panelY, volumeLevel);
				drawHeader(graphics, (byte) 7, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						if (currentScene == 88) {
							requestMode(11);
							resetKeyState();
						} else {
							requestMode(7);
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						volumeLevel--;
						if (volumeLevel < 0) {
							volumeLevel = 0;
						}
						if (currentScene != 88) {
							setVolume(volumeLevel);
						}
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						// Both branches keep volumeLevel within 0 to maxVolume. The first one
						// also sets soundEnabled.
						if (!soundEnabled) {
							soundEnabled = true;
							volumeLevel++;
							if (currentScene == 18) {
								playTrack(1, -1);
							}
							if (volumeLevel > maxVolume) {
								volumeLevel = maxVolume;
							}
							if (currentScene != 88) {
								setVolume(volumeLevel);
							}
						} else {
							volumeLevel++;
							if (currentScene == 18) {
								playTrack(1, -1);
							}
							if (volumeLevel > maxVolume) {
								volumeLevel = maxVolume;
							}
							if (currentScene != 88) {
								setVolume(volumeLevel);
							}
						}
					}
				}
				break;
			// Help pages 0 to 2: left and right change page, remeasure the text and reset the
			// scroll; up and down scroll 15 pixels.
			case 22:
			case 89:
				if (currentScene == 89) {
					paintBackdrop(graphics);
				} else {
					drawPillars(graphics);
				}
				drawScrollList(graphics, 293);
				if (helpPage == 2) {
					drawGlyphText(loadingGlyphTexts[18 + helpPage - 1], graphics, listX + (listWidth >> 1), panelY + 9 - scrollMaxHeight + scrollHeight, listWidth, 2, 0xFF0000);
				} else {
					drawGlyphText(loadingGlyphTexts[18 + helpPage], graphics, listX + (listWidth >> 1), panelY + 9 - scrollMaxHeight + scrollHeight, listWidth, 2, 0xFF0000);
				}
				graphics.setClip(listX, listY - scrollMaxHeight + scrollHeight, listWidth, listHeight);
				if (measureText) {
					// This pass draws 240 pixels to the right of the list, outside the clip set
					// just above, so drawMenuItems only measures the height and nothing shows.
					// Later frames draw at the real x.
					contentHeight = drawMenuItems(listX + 4 + 240, listY + 2 - textScroll, helpPage, listWidth - 8 - 8);
					measureText = false;
				} else {
					drawMenuItems(listX + 4, listY + 2 - textScroll - scrollMaxHeight + scrollHeight, helpPage, listWidth - 8 - 8);
				}
				graphics.setClip(0, 0, 240, 320);
				int helpMaxScroll = 0;// 上下滚动，索引
				if ((contentHeight - listY) - listHeight > 0) {
					int overflow = (contentHeight - listY) - listHeight;
					helpMaxScroll = overflow / 15 + 1;
					if (helpPage == 0) {
						drawScrollMarker(graphics, (listX + listWidth) - 8, listY - scrollMaxHeight + scrollHeight, listHeight, listIndex, helpMaxScroll + 1);
					} else {
						drawScrollMarker(graphics, (listX + listWidth) - 8, listY - scrollMaxHeight + scrollHeight, listHeight - 4, listIndex, helpMaxScroll + 1);
					}
				}
				drawSelector(graphics, (listX + (listWidth >> 1)) - (listWidth - 30 >> 1), (listY + listHeight + 5) - scrollMaxHeight + scrollHeight, listWidth - 30, helpPage, 3, false);
				drawHeader(graphics, (byte) 6, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						if (currentScene == 89) {
							requestMode(11);
							resetKeyState();
						} else {
							requestMode(7);
						}
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						textScroll -= 15;
						listIndex--;
						if (textScroll < 0) {
							textScroll = 0;
						}
						if (listIndex < 0) {
							listIndex = 0;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						textScroll += 15;
						listIndex++;
						if ((contentHeight - listY) - listHeight <= 0) {
							textScroll = 0;
						} else if (textScroll > (contentHeight - listY) - listHeight) {
							textScroll = (contentHeight - listY) - listHeight;
						}
						if (listIndex > helpMaxScroll) {
							listIndex = (byte) helpMaxScroll;
						}
					} else if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						helpPage--;
						if (helpPage < 0) {
							helpPage = 0;
						} else {
							measureText = true;
							textScroll = 0;
							listIndex = 0;
							leftArrowFlash = 2;
						}
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						helpPage++;
						if (helpPage > 2) {
							helpPage = 2;
						} else {
							measureText = true;
							textScroll = 0;
							listIndex = 0;
							rightArrowFlash = 2;
						}
					}
				}
				break;
			case 46:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.drawString("移动LOGO", 120, 160, Graphics.TOP | Graphics.HCENTER);
				// This waits until more than 40 frames have been counted by stateTicks.
				if (stateTicks > 40) {
					setScene(0);
				}
				break;
			// Black screen; back opens the title fade (98). The return skips stateTicks and the
			// soft-key release.
			case 52:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (isKeyJustPressed(131072)) {
					setScene(98);
				}
				return;
			// Debug launcher: 1 and 3 pick the two network waits with flag 16 alone, 7 loads with
			// the current flags, 9 toggles flag 2, left and right change Actor.aiLevel, 0 starts
			// training, 2 and 8 start the single-fighter stages with charIndexB -1, and the left
			// soft key goes to scene 52.
			case 53:
				canvas.setColor(0x000000);
				canvas.fillRect(0, 0, 240, 320);
				canvas.setColor(0xffffff);
				canvas.drawString("1.服务器", 0, 0, 0);
				canvas.drawString("3.客户端", 0, 20, 0);
				canvas.drawString("7.单机", 0, 40, 0);
				canvas.drawString("9.无敌", 0, 60, 0);
				canvas.drawString("按左右调整ai难度0-2", 0, 80, 0);
				canvas.drawString("ai级别" + Actor.aiLevel, 0, 100, 0);
				canvas.drawString("0.教学模式", 0, 120, 0);
				canvas.drawString("2.木桶关", 0, 140, 0);
				canvas.drawString("8.黄金贼关", 0, 160, 0);
				canvas.drawString("返回", 0, 300, 0);
				if (hasFlag(2)) {
					canvas.drawString("GOD mod", 80, 300, 0);
				}
				if (isKeyJustPressed(32)) {
					setOnlyFlag(16);
					setScene(54);
					return;
				}
				if (isKeyJustPressed(128)) {
					setOnlyFlag(16);
					setScene(56);
					return;
				}
				if (isKeyJustPressed(2048)) {
					setScene(9);
					return;
				}
				if (isKeyJustPressed(8192)) {
					// When flag 2 is set only that bit is cleared; otherwise setOnlyFlag makes 2
					// the sole flag.
					if (hasFlag(2)) {
						clearFlagBit2(2);
					} else {
						setOnlyFlag(2);
					}
					return;
				}
				if (isKeyJustPressed(65536)) {
					setScene(52);
				} else if (isKeyJustPressed(4)) {
					// Actor.aiLevel cycles through 0, 1 and 2 in both directions.
					Actor.aiLevel--;
					if (Actor.aiLevel < 0) {
						Actor.aiLevel = 2;
					}
				} else if (isKeyJustPressed(8)) {
					Actor.aiLevel++;
					if (Actor.aiLevel == 3) {
						Actor.aiLevel = 0;
					}
				} else {
					if (isKeyJustPressed(16)) {
						setOnlyFlag(1);
						setScene(9);
						return;
					}
					if (isKeyJustPressed(64)) {
						charIndexB = -1;
						setOnlyFlag(8);
						setScene(9);
						return;
					}
					if (isKeyJustPressed(4096)) {
						charIndexB = -1;
						setOnlyFlag(32);
						setScene(9);
						return;
					}
				}
				return;

			// Network wait: any key moves on to the animated wait of scene 55.
			case 54:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[177], graphics, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1) - 6, panelWidth, 2, 0xffffff);
				drawHeader(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
				if (anyKeyJustPressed()) {
					setScene(55);
				}
				break;

			case 55:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				// Cycles through three frames, one per counted frame. For example, stateTicks 7
				// draws 179.
				drawGlyphText(glyphTexts[178 + (stateTicks % 3)], graphics, panelX + (panelWidth >> 1) - 24, panelY + (panelHeight >> 1) - 6,
						panelWidth, 0, 0xffffff);
				drawHeader(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, 0);
				if (isKeyJustPressed(131072)) {
					setScene(73);
				}
				break;
			case 56:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[178 + (stateTicks % 3)], graphics, panelX + (panelWidth >> 1) - 24, panelY + (panelHeight >> 1) - 6,
						panelWidth, 0, 0xffffff);
				drawHeader(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, 0);
				if (isKeyJustPressed(131072)) {
					setScene(73);
				}
				break;
			case 57:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[177], graphics, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1) - 6, panelWidth, 2, 0xffffff);
				drawHeader(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) 2, (byte) 2, 0);
				if (anyKeyJustPressed()) {
					setScene(60);
				}
				break;
			case 58:
				drawPillars(graphics);
				drawPanelWide(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7]);
				drawGlyphText(loadingGlyphTexts[16], graphics, 120, GameData.sceneLayouts[9][5] + 14, GameData.sceneLayouts[9][6], 2, 0xffffff);
				drawHeader(graphics, (byte) 15, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) 0, 0);
				if (anyKeyJustPressed()) {
					setScene(73);
				}
				break;
			case 59:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY - scrollMaxHeight + scrollHeight, panelWidth, panelHeight);
				drawFrameBorder(graphics, listX, listY - scrollMaxHeight + scrollHeight, listWidth, listHeight);
				int textPageCount = ((Vector) null).size() / 4;
				if (((Vector) null).size() % 4 != 0) {
					textPageCount++;
					((Vector) null).size();
				}
				selectedUnit = cursorRow + (cursorPage << 2);
				int rowHeight = Font.getDefaultFont().getHeight() + 2;
				for (int row = 0; row < 4; row++) {
					if (row == cursorRow) {
						drawTiledArea(graphics, listX + 4, listY + 19 + row * rowHeight - scrollMaxHeight + scrollHeight, listWidth - 8, rowHeight);
						if (textWidths[row] > (listWidth - 8) - 4) {
							textOffsets[row] += 3;
							if (textOffsets[row] > textWidths[row]) {
								textOffsets[row] = -listWidth - 8 - 4;
							}
						}
					}
					canvas.setColor(0xBFD600);
					if (row + (cursorPage << 2) < ((Vector) null).size()) {
						graphics.setClip(listX + 4 + 2, ((listY + 2) + 19) + row * rowHeight - scrollMaxHeight + scrollHeight, (listWidth - 8) - 4,
								rowHeight - 4);
						String text = (String) ((Vector) null).elementAt(row + (cursorPage << 2));
						graphics.drawString(text, (listX + 3) + 4 - textOffsets[row], ((listY + 3) + 19) + row * rowHeight - scrollMaxHeight + scrollHeight, 0);
						graphics.setClip(0, 0, 240, 320);
					}
				}
				drawSelector(graphics, (listX - 2), (listY + listHeight + 9) - scrollMaxHeight + scrollHeight, 158, cursorPage, textPageCount, true);
				drawHeader(graphics, (byte) 16, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, 0);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						setScene(73);
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(65536)) {
						setScene(57);
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						cursorRow--;
						if (cursorRow < 0) {
							cursorRow = 0;
						}
						for (int k = 0; k < textWidths.length; k++) {
							textOffsets[k] = 0;
						}
						selectedUnit = cursorRow + (cursorPage << 2);
						if (textWidths[selectedUnit] > (listWidth - 8) - 4) {
							textOffsets[selectedUnit] = -listWidth - 8 - 4;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						cursorRow++;
						if (cursorRow > ((Vector) null).size() - 1) {
							cursorRow = (byte) (((Vector) null).size() - 1);
						}
						for (int k = 0; k < textWidths.length; k++) {
							textOffsets[k] = 0;
						}
						selectedUnit = cursorRow + (cursorPage << 2);
						if (textWidths[selectedUnit] > (listWidth - 8) - 4) {
							textOffsets[selectedUnit] = -listWidth - 8 - 4;
						}
					} else if (isKeyJustPressed(16384)) {
						cursorPage--;
						if (cursorPage < 0) {
							cursorPage = 0;
						} else {
							leftArrowFlash = 2;
						}
						for (int k = 0; k < textWidths.length; k++) {
							textOffsets[k] = 0;
						}
						selectedUnit = cursorRow + (cursorPage << 2);
						if (textWidths[selectedUnit] > (listWidth - 8) - 4) {
							textOffsets[selectedUnit] = -listWidth - 8 - 4;
						}
					} else if (isKeyJustPressed(32768)) {
						cursorPage++;
						if (cursorPage == textPageCount - 1) {
							cursorRow = 0;
						}
						if (cursorPage > textPageCount - 1) {
							cursorPage = textPageCount - 1;
						} else {
							rightArrowFlash = 2;
						}
						for (int k = 0; k < textWidths.length; k++) {
							textOffsets[k] = 0;
						}
						selectedUnit = cursorRow + (cursorPage << 2);
						if (textWidths[selectedUnit] > (listWidth - 8) - 4) {
							textOffsets[selectedUnit] = -listWidth - 8 - 4;
						}
					}
				}
				break;
			case 60:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[178 + (stateTicks % 3)], graphics, panelX + (panelWidth >> 1) - 24, panelY + (panelHeight >> 1) - 6,
						panelWidth, 0, 0xffffff);
				drawHeader(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) -1, 0);
				break;

			// Round intro: the battle stays drawn while the curtain opens. playTrack ignores a
			// request for the track already playing, so calling it every frame does not restart
			// it.
			case 61:
				frameImage = null;
				updateBattle();
				playTrack(4 + charIndexB, -1);
				drawBattleScene(canvas);
				drawStatusBars();
				if (isReady()) {
					updateCurtain();
				}
				drawCurtain();
				Actor.syncStats();
				break;
			case 62:
				updateBattle();
				drawBattleScene(canvas);
				if (isReady()) {
					update();
				}
				drawStatusBars();
				drawBanner();
				// Once both entrances are done, flag 4 with roundState[10] at 0 and no pending roundDraw goes
				// through scene 63 first. Otherwise the variant is roundState[10]*2, plus 1 when roundDraw
				// is consumed; for example, 2 gives 4 or 5.
				if (entranceDone[0] && entranceDone[1]) {
					if (hasFlag(4) && Actor.roundState[10] == 0 && !roundDraw) {
						Actor.create(22, 0, (baseX + 120) << 8, 38400, false);
						setScene(63);
					} else {
						int sequence = Actor.roundState[10] << 1;
						if (roundDraw) {
							roundDraw = false;
							sequence++;
						}
						Actor.create(17, sequence, (baseX + 120) << 8, 38400, false);
						setScene(64);
					}
				}
				Actor.syncStats();
				break;
			// Waits for Actor.cleared and then shows the round banner for roundState[10].
			case 63:
				drawBattleScene(canvas);
				update();
				drawStatusBars();
				if (Actor.cleared) {
					Actor.create(17, Actor.roundState[10] << 1, (baseX + 120) << 8, 38400, false);
					setScene(64);
				}
				break;
			// Fight after the banner. Unlike scene 10, the world updates on every ready frame
			// whether or not a colour script is mid-tick.
			case 64:
				updateBattle();
				drawBattleScene(canvas);
				if (isReady()) {
					update();
				}
				drawStatusBars();
				handleMenuInput();
				drawBanner();
				Actor.syncStats();
				break;
			// Result phase: after 60 ready frames, about 4.8 s, the curtain is reset to 0 and the
			// tally or result scene follows.
			case 65:
				updateBattle();
				if (isReady()) {
					update();
				}
				drawBattleScene(canvas);
				drawStatusBars();
				if (isReady()) {
					resultTicks++;
					if (Actor.cleared) {
						updateRoundEnd();
					}
					if (resultTicks / 60 > 0) {
						curtainHeight = 0;
						if (hasFlag(4)) {
							// With at least 2 in roundState[15], all three bonuses are added before the
							// tally scene.
							if (Actor.roundState[15] >= 2) {
								score += comboBonus + timeBonus + lifeBonus;
								setScene(76);
							} else {
								setScene(66);
							}
						} else {
							setScene(66);
						}
					}
				}
				Actor.syncStats();
				break;
			case 66:
				updateBattle();
				if (isReady()) {
					update();
				}
				drawBattleScene(canvas);
				drawStatusBars();
				if (isReady()) {
					if (canContinue()) {
						drawCurtainBars();
					} else {
						showRetry = true;
					}
				}
				if (showRetry) {
					drawPanelWide(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7] + 15);
					drawGlyphText(glyphTexts[168], graphics, 120, GameData.sceneLayouts[9][5] + 20, GameData.sceneLayouts[9][6], 2, 0xffffff);
					drawGlyphText(glyphTexts[169], graphics, 120, GameData.sceneLayouts[9][5] + 20 + 15, GameData.sceneLayouts[9][6], 2, 0xffffff);
					drawMarkerPair(graphics, (byte) 0, (byte) 2, 0);
					// Retry rebuilds the level and fighters and restarts with score 0; back saves
					// a positive stage score and returns to the menu loader (81).
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						resetAll();
						Actor.initLevel();
						initBattle();
						initBars();
						startCurtain();
						score = 0;
						setScene(61);
					} else if (isKeyJustPressed(131072)) {
						if (hasFlag(4) && score > 0) {
							profile.addScore(score, charIndexA);
						}
						setScene(81);
					}
				}
				updateResult();
				Actor.syncStats();
				break;
			// Mode select: icon 2 opens the unit list (8), icon 1 the versus board (70) and icon 0
			// the training board (80).
			case 67:
				drawPillars(graphics);
				byte[] modeIcons = { 0, 1, 2 };
				drawSideMenu(graphics, panelX, panelY - getScrollRemaining(), modeIcons[optionIndex]);
				drawHeader(graphics, (byte) 0, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(4) || isKeyJustPressed(64)) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = (byte) (modeIcons.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(4096)) {
						optionIndex++;
						if (optionIndex > modeIcons.length - 1) {
							optionIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						if (modeIcons[optionIndex] == 2) {
							requestMode(8);
						} else if (modeIcons[optionIndex] == 1) {
							requestMode(70);
						} else if (modeIcons[optionIndex] == 0) {
							requestMode(80);
						}
					} else if (isKeyJustPressed(131072)) {
						requestMode(7);
					}
				}
				break;

			// Select board shared by several modes. The last argument to drawBoard is where
			// confirm leads: 80 goes to 9 (training against the same character), 84 to 86, 85 to
			// 87 and the rest to 13. Confirm blinks the slot, and drawBoard then switches or rolls
			// an opponent first.
			case 68:
			case 69:
			case 80:
			case 84:
			case 85:
				drawPillars(graphics);
				opponentIndex = -1;
				if (playerSlot != -1) {
					charIndexA = GameData.slotCharacters[playerSlot];
				}
				if (currentScene == 80) {
					setOnlyFlag(1);
					charIndexB = charIndexA;
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), playerSlot, opponentIndex, 9);
				} else if (currentScene == 84) {
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), playerSlot, opponentIndex, 86);
				} else if (currentScene == 85) {
					charIndexB = GameData.slotCharacters[playerSlot];
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), playerSlot, opponentIndex, 87);
				} else {
					if (hasFlag(512)) {
						charIndexB = GameData.random(0, 5);
					}
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), playerSlot, opponentIndex, 13);
				}
				drawCursorPanel();
				drawBadge(GameData.slotCharacters[playerSlot]);
				drawHeader(graphics, (byte) 1, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				// During the roll a new random opponent slot is picked on every even count of 20;
				// when it ends the picked slot blinks for 8 frames.
				if (rolling && rollTicks > 0) {
					if (rollTicks % 2 == 0) {
						opponentIndex = (byte) GameData.random(0, 5);
					}
					rollTicks--;
					if (rollTicks == 0) {
						settleDelay = 8;
					}
				}
				updateTransition(pendingMode);
				if (isIdle() && !rolling) {
					if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						confirmDelay = 8;
						rolling = true;
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64) || isKeyJustPressed(4)
							|| isKeyJustPressed(256)) {
						// playerSlot cycles through 0 to 5 in both directions.
						playerSlot++;
						if (playerSlot > 5) {
							playerSlot = 0;
						}
						updateLabelSequence();
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096) || isKeyJustPressed(8)
							|| isKeyJustPressed(1024)) {
						playerSlot--;
						if (playerSlot < 0) {
							playerSlot = 5;
						}
						updateLabelSequence();
					} else if (isKeyJustPressed(131072)) {
						if (currentScene == 80) {
							requestMode(67);
						} else if (currentScene == 84) {
							requestMode(73);
						} else if (currentScene == 85) {
							requestMode(73);
						} else {
							System.out.println();
							requestMode(8);
						}
					}
				}
				break;

			// Versus board: like the select board, with charIndexB taken from the rolled slot;
			// drawBoard leads on to the stage-run menu (71).
			case 70:
				drawPillars(graphics);
				drawBoard(graphics, panelX, panelY - getScrollRemaining(), playerSlot, opponentIndex, 71);
				if (playerSlot != -1) {
					charIndexA = GameData.slotCharacters[playerSlot];
				}
				if (opponentIndex != -1) {
					charIndexB = GameData.slotCharacters[opponentIndex];
				}
				drawCursorPanel();
				drawBadge(GameData.slotCharacters[playerSlot]);
				drawHeader(graphics, (byte) 1, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				if (rolling && rollTicks > 0) {
					if (rollTicks % 2 == 0) {
						opponentIndex = (byte) GameData.random(0, 5);
					}
					rollTicks--;
					if (rollTicks == 0) {
						settleDelay = 8;
					}
				}
				updateTransition(pendingMode);
				if (isIdle() && !rolling) {
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						confirmDelay = 8;
						rolling = true;
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64) || isKeyJustPressed(4)
							|| isKeyJustPressed(256)) {
						playerSlot++;
						if (playerSlot > 5) {
							playerSlot = 0;
						}
						updateLabelSequence();
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096) || isKeyJustPressed(8)
							|| isKeyJustPressed(1024)) {
						playerSlot--;
						if (playerSlot < 0) {
							playerSlot = 5;
						}
						updateLabelSequence();
					} else if (isKeyJustPressed(131072)) {
						requestMode(67);
					}
				}
				break;

			// Stage-run menu: entry 9 keeps flag 4 alone and stores the equip style before
			// loading; entry 74 opens the inventory; back returns to 70.
			case 71:
				drawPillars(graphics);
				int[] dualTargets = { 9, 74 };
				byte[] dualIcons = { 6, 7 };
				drawSideMenu(graphics, panelX, panelY - getScrollRemaining(), dualIcons[optionIndex]);
				drawHeader(graphics, (byte) 2, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = (byte) (dualTargets.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						optionIndex++;
						if (optionIndex > dualTargets.length - 1) {
							optionIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						dualSelect = true;
						if (dualTargets[optionIndex] == 9) {
							setOnlyFlag(4);
							equipStyle = profile.getEquipStyle(playerSlot);
						}
						requestMode(dualTargets[optionIndex]);
					} else if (isKeyJustPressed(131072)) {
						requestMode(70);
					}
				}
				break;
			// Network menu with three boxes 20 pixels apart; the entries lead to 84, 85 and 83,
			// and the cursor stops at both ends.
			case 73:
				drawPillars(graphics);
				byte[] netMenuIcons = { 0, 1, 2 };
				for (byte k = 0; k < netMenuIcons.length; k++) {
					drawBox(graphics, panelX, (panelY + k * (panelHeight + 20)) - scrollMaxHeight + scrollHeight, panelWidth, panelHeight, netMenuIndex == k);
					drawIcon(netMenuIcons[k], panelX + (panelWidth >> 1), ((panelY + (panelHeight >> 1)) - 9 + k * (panelHeight + 20)) - scrollMaxHeight + scrollHeight, Graphics.TOP | Graphics.HCENTER, netMenuIndex == k);
				}
				drawHeader(graphics, (byte) 11, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(65536)) {
						if (netMenuIndex == 0) {
							requestMode(84);
						} else if (netMenuIndex == 1) {
							requestMode(85);
						} else if (netMenuIndex == 2) {
							requestMode(83);
						}
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						netMenuIndex--;
						if (netMenuIndex < 0) {
							netMenuIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						netMenuIndex++;
						if (netMenuIndex > netMenuIcons.length - 1) {
							netMenuIndex = (byte) (netMenuIcons.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
					} else if (isKeyJustPressed(131072)) {
						requestMode(67);
					}
				}
				break;

			case 74:
				drawPillars(graphics);
				drawInventory(canvas);
				break;

			case 76:
				drawStageClear();
				break;

			// Network pause notice.
			case 77:
				drawPillars(graphics);
				drawPanelWide(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7]);
				drawGlyphText(loadingGlyphTexts[14], graphics, 120, GameData.sceneLayouts[9][5] + 19,
						GameData.sceneLayouts[9][6], 2, 0xffffff);
				break;

			case 78:
				drawPillars(graphics);
				drawPanelWide(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7]);
				drawGlyphText(loadingGlyphTexts[14], graphics, 120, GameData.sceneLayouts[9][5] + 19,
						GameData.sceneLayouts[9][6], 2, 0xffffff);
				// Scene 78 returns to lastScene when the rival's pause key arrives.
				if (isJustPressed(Actor.rival, 131072)) {
					setScene(lastScene);
				}
				break;

			case 79:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[181], graphics, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1) - 6, panelWidth, 2, 0xffffff);
				drawHeader(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) -1, 0);
				break;

			// Loader scenes 81, 92, 93 and 96; the steps below rebuild the menu assets after a
			// battle.
			case 81:
			case 92:
			case 93:
			case 96:
				drawBackdrop(graphics);
				drawProgressBar(graphics, loadProgress);
				if (currentScene != 96) {
					drawLoadingTip();
				}
				updateTransition(pendingMode);
				if (isIdle()) {
					// loadProgress advances only on idle frames. Each loading job sits on its own
					// step so the progress bar is redrawn between loads. Steps not listed only
					// move the bar. Every load is guarded by a null check, so entering again keeps
					// what is already loaded.
					loadProgress++;
					switch (loadProgress) {
					case 25:
						if (cursorSprite != null) {
							release(cursorSprite.slot);
						}
						stageIndex = 0;
						score = 0;
						break;
					case 26:
						releaseImages();
						if (playerPortrait != null) {
							playerPortrait = null;
						}
						if (previewSprite != null && previewSprite.slot != -1) {
							release(previewSprite.slot);
						}
						previewSprite = null;
						break;
					case 27:
						if (titleImage == null) {
							titleImage = loadImage("/title.img");
						}
						titleWidth = titleImage.getWidth();
						titleHeight = titleImage.getHeight();
						if (cloudImage == null) {
							cloudImage = loadImage("/Title_Cloud.img");
						}
						if (titleLightImage == null) {
							titleLightImage = loadImage("/Title_guang.img");
						}
						if (listImage == null) {
							listImage = loadImage("/mainmenustr.img");
						}
						menuStrWidth = listImage.getWidth();
						menuStrHeight = listImage.getHeight() / GameData.sceneIds.length;
						break;
					case 28:
						if (glyphTexts == null) {
							loadGlyphTexts("/menufont.bin");
						}
						break;
					case 30:
						if (smallNumberImage == null) {
							smallNumberImage = loadImage("/Smallnumber.img");
						}
						if (num1Image == null) {
							num1Image = loadImage("/Num01.img");
						}
						break;
					case 41:
						if (itemFrameImage == null) {
							itemFrameImage = loadImage("/Props_back.img");
						}
						if (propsKjImage == null) {
							propsKjImage = loadImage("/Props_KJ.img");
						}
						if (propsSpImage == null) {
							propsSpImage = loadImage("/Props_SP.img");
						}
						if (propsWqImage == null) {
							propsWqImage = loadImage("/Props_WQ.img");
						}
						if (gridImage == null) {
							gridImage = loadImage("/wangge.img");
						}
						break;
					case 43:
						if (darkPanelCorners == null) {
							darkPanelCorners = loadImage("/soft_Gold_brink.img");
						}
						break;
					case 44:
						if (itemDividerImage == null) {
							itemDividerImage = loadImage("/kookpropsline.img");
						}
						break;
					case 45:
						if (userPropsBox == null) {
							userPropsBox = loadImage("/UserPropsBox.img");
						}
						break;
					case 46:
						if (moneyImage == null) {
							moneyImage = loadImage("/m_money.img");
						}
						moneyWidth = (byte) moneyImage.getWidth();
						bigNumberImage = loadImage("/bignumber.img");
						break;
					case 51:
						if (userIconImage == null) {
							userIconImage = loadImage("/chooseusericon.img");
						}
						userIconHalfWidth = userIconImage.getWidth() >> 1;
						userIconHeight = userIconImage.getHeight();
						if (userCloudImage == null) {
							userCloudImage = loadImage("/chooseusercloud.img");
						}
						if (playerNameImage == null) {
							playerNameImage = loadImage("/chooseplayname.img");
						}
						break;
					case 52:
						if (scrollImage == null) {
							scrollImage = loadImage("/ChooseLevelBack.img");
						}
						if (dividerImage == null) {
							dividerImage = loadImage("/choosetask1.img");
						}
						if (dividerShadowImage == null) {
							dividerShadowImage = loadImage("/choosetask2.img");
						}
						if (hintBoxImage == null) {
							hintBoxImage = loadImage("/Menushuoming.img");
						}
						break;
					case 54:
						if (iconSheet == null) {
							iconSheet = loadImage("/LowerMenuStr.img");
						}
						if (itemBoxImage == null) {
							itemBoxImage = loadImage("/AllPropsBox.img");
						}
						break;
					case 61:
						try {
							loadSprite(20, true);
							loadSprite(21, true);
							loadSprite(19, true);
							loadSprite(33, true);
							loadSprite(34, true);
							loadSprite(24, true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
					case 62:
						// Binds the sprites loaded at step 61 to their frames. This must happen
						// before Actor.create below uses them, and the steps run strictly in order.
						frames[20].renderer = sprites[20];
						frames[21].renderer = sprites[21];
						frames[33].renderer = sprites[33];
						frames[34].renderer = sprites[34];
						frames[24].renderer = sprites[24];
						itemCursorSprite = Actor.create(20, 0, 0, 0, false);
						titleMenu = Actor.create(33, 1, 0, 0, false);
						if (subMenus == null) {
							subMenus = new Actor[4];
						}
						for (byte idx = 0; idx < subMenus.length; idx++) {
							subMenus[idx] = Actor.create(33, idx + 3, 0, 0, false);
						}
						bottomMenu = Actor.create(33, 7, 0, 0, false);
						cursorSprite = Actor.create(34, 2, 0, 0, false);
						nameSprite = Actor.create(24, 2, 0, 0, false);
						break;
					case 63:
						labelSprite = Actor.create(21, 0, 0, 0, false);
						break;
					case 71:
						initSaveData();
						// Slot order differs from id order. Each slot's id is one more than its
						// Player2.itemTexts and Actor.itemData row; for example, slot 0 holds id 10 from
						// row 9.
						characterItems[1] = new UnitSlot(16, Player2.itemTexts[15][0], Player2.itemTexts[15][1], Actor.itemData[15], 3,
								-1);
						characterItems[0] = new UnitSlot(10, Player2.itemTexts[9][0], Player2.itemTexts[9][1], Actor.itemData[9], 4, -1);
						characterItems[3] = new UnitSlot(1, Player2.itemTexts[0][0], Player2.itemTexts[0][1], Actor.itemData[0], 2, -1);
						characterItems[2] = new UnitSlot(7, Player2.itemTexts[6][0], Player2.itemTexts[6][1], Actor.itemData[6], 0, -1);
						characterItems[4] = new UnitSlot(4, Player2.itemTexts[3][0], Player2.itemTexts[3][1], Actor.itemData[3], 5, -1);
						characterItems[5] = new UnitSlot(13, Player2.itemTexts[12][0], Player2.itemTexts[12][1], Actor.itemData[12], 1,
								-1);
						break;
					// At 100 the loader hands over: 92 to the unlock result 94, 93 to 95, 96
					// straight to the main menu, and the others through the closing slide to 7.
					case 100:
						if (currentScene == 92) {
							requestMode(94);
						} else if (currentScene == 93) {
							requestMode(95);
						} else if (currentScene == 96) {
							setScene(7);
						} else {
							requestMode(7);
						}
						break;
					default:
						break;
					}
					// Scene 96 also loads the core data: the pool at step 1, then the /a.bin
					// tables, strings and font at the even steps 6 to 16 through loadResourceStep.
					// Each of those steps leaves loadProgress odd, so the next idle increment
					// lands on the next even step.
					if (currentScene == 96) {
						if (loadProgress == 1) {
							initPool();
							if (titleMenuImage == null) {
								titleMenuImage = loadImage("/titlemenu.img");
								titleWidth = titleMenuImage.getWidth();
								titleHeight = titleMenuImage.getHeight();
							}
						} else if (loadProgress == 3) {
							pressKeyImage = loadImage("/renyijian.img");
						} else if (loadProgress == 5) {
							if (titleImage == null) {
								titleImage = loadImage("/title.img");
							}
							titleWidth = titleImage.getWidth();
							titleHeight = titleImage.getHeight();
						}
						loadResourceStep();
					}
				}
				break;
			// Network retry prompt shown over the battle: confirm restarts the level and back
			// returns to the menu loader.
			case 82:
				if (isReady()) {
					update();
				}
				drawBattleScene(canvas);
				drawStatusBars();
				canvas.setColor(0);
				drawPanelWide(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7]);
				drawGlyphText(glyphTexts[171], graphics, 120, GameData.sceneLayouts[9][5] + 19,
						GameData.sceneLayouts[9][6], 2, 0xffffff);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, 0);
				if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
					resetAll();
					Actor.initLevel();
					initBattle();
					initBars();
					startCurtain();
					setScene(61);
				} else if (isKeyJustPressed(131072)) {
					setScene(81);
				}
				Actor.syncStats();
				break;
			// Win/loss record: each number is drawn right after its label, 12 pixels per glyph,
			// and a closing text follows the number.
			case 83:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY - scrollMaxHeight + scrollHeight, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[183], graphics, panelX + 17, ((panelY + 13) - scrollMaxHeight) + scrollHeight, panelWidth, 0, 0xffffff);
				int endX1 = drawNumber(profile.getWins(), graphics, (panelX + 17) + glyphTexts[183].length * 12,(panelY + 13) - scrollMaxHeight + scrollHeight, 0xFF0000);
				drawGlyphText(glyphTexts[185], graphics, endX1, (panelY + 13) - scrollMaxHeight + scrollHeight, panelWidth, 0, 0xffffff);
				drawPanelWide(graphics, panelX, ((panelY + panelHeight) + 30) - scrollMaxHeight + scrollHeight, panelWidth, panelHeight);
				int baseY2 = (panelY + panelHeight + 30) + 13 - scrollMaxHeight + scrollHeight;
				drawGlyphText(glyphTexts[184], graphics, panelX + 17, baseY2, panelWidth, 0, 0xffffff);
				int endX2 = drawNumber(profile.getLosses(), graphics, (panelX + 17) + glyphTexts[184].length * 12, baseY2, 0xFF0000);
				drawGlyphText(glyphTexts[185], graphics, endX2, baseY2, panelWidth, 0, 0xffffff);
				drawPanelWide(graphics, panelX, ((panelY + 2 * panelHeight) + 60) - scrollMaxHeight + scrollHeight, panelWidth, panelHeight);
				int baseY3 = (panelY + 2 * panelHeight + 60) + 13 - scrollMaxHeight + scrollHeight;
				drawGlyphText(glyphTexts[186], graphics, panelX + 17, baseY3, panelWidth, 0, 0xffffff);
				int endX3 = drawNumber(profile.getWinRate(), graphics, (panelX + 17) + glyphTexts[186].length * 12, baseY3, 0xFF0000);
				drawGlyphText(glyphTexts[139], graphics, endX3, baseY3, panelWidth, 0, 0xffffff);
				drawHeader(graphics, (byte) 12, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle() && isKeyJustPressed(131072)) {
					requestMode(73);
				}
				break;
			// Network options: three yes/no rows. Left or 4 marks the row set and shows its first
			// choice in red, right clears it; confirm turns the marks into flags and starts the
			// wait.
			case 86:
				drawPillars(graphics);
				int[] iconIds = { 187, 188, 189 };
				for (byte idx = 0; idx < iconIds.length; idx++) {
					drawBox(graphics, panelX, (panelY + idx * (panelHeight + 20)) - scrollMaxHeight + scrollHeight, panelWidth, panelHeight, optionCursor == idx);
					drawGlyphText(glyphTexts[iconIds[idx]], graphics, panelX + 12,(panelY + idx * (panelHeight + 20)) - scrollMaxHeight + scrollHeight + 14, panelWidth, 0, 0xffffff);
					drawGlyphText(glyphTexts[190], graphics, (panelX + 12) + 68, (panelY + idx * (panelHeight + 20)) - scrollMaxHeight + scrollHeight + 14, panelWidth, 0, selectedFlags[idx] ? 0xFF0000 : 0xffffff);
					drawGlyphText(glyphTexts[191], graphics, (panelX + 12) + 98, ((panelY + idx * (panelHeight + 20)) - scrollMaxHeight + scrollHeight) + 14, panelWidth, 0, selectedFlags[idx] ? 0xffffff : 0xFF0000);
				}
				drawHeader(graphics, (byte) 13, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						setOnlyFlag(16);
						if (selectedFlags[0]) {
							addFlag(128);
						}
						if (selectedFlags[1]) {
							addFlag(256);
						}
						if (selectedFlags[2]) {
							addFlag(64);
						}
						requestMode(54);
					} else if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						selectedFlags[optionCursor] = true;
					} else if (isKeyJustPressed(8)) {
						selectedFlags[optionCursor] = false;
					} else if (isKeyJustPressed(1)) {
						optionCursor--;
						if (optionCursor < 0) {
							optionCursor = 0;
						} else {
							highlightTimer = highlightDuration;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(1024)) {
						optionCursor++;
						if (optionCursor > iconIds.length - 1) {
							optionCursor = (byte) (iconIds.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
					} else if (isKeyJustPressed(131072)) {
						requestMode(84);
					}
				}
				break;

			// Goes straight to scene 56 with flag 16 alone.
			case 87:
				setOnlyFlag(16);
				setScene(56);
				break;

			// Boot loader: the pool at 5, the title image at 70 and the prompt at 80, then 90
			// jumps to 99 so the next frame is 100, which reads the tip count and opens the title
			// fade.
			case 90:
				drawBackdrop(graphics);
				drawProgressBar(graphics, loadProgress);
				updateTransition(pendingMode);
				if (isIdle()) {
					loadProgress++;
					switch (loadProgress) {
					case 5:
						initPool();
						break;
					case 70:
						if (titleMenuImage == null) {
							titleMenuImage = loadImage("/titlemenu.img");
						}
						titleWidth = titleMenuImage.getWidth();
						titleHeight = titleMenuImage.getHeight();
						break;
					case 80:
						pressKeyImage = loadImage("/renyijian.img");
						break;
					case 90:
						loadProgress = 99;
						break;
					case 100:
						// Integer.parseInt throws NumberFormatException on non-numeric text. The
						// outer catch then prints it and setScene(98) is not reached, and
						// loadProgress is already 100.
						loadingTipCount = Integer.parseInt(stringTable[237]);
						setScene(98);
						break;
					default:
						break;
					}
					loadResourceStep();
				}
				break;

			// Ending screen: the portrait is clipped into the scroll and the preview actor drawn
			// beside it; confirm returns to the menu loader.
			case 91:
				scrollHeight = 200;
				drawBackdrop(graphics);
				drawScrollList(graphics, 293);
				graphics.setClip(43, 56, 56, 200);
				graphics.drawImage(playerPortrait, 43, 267, Graphics.BOTTOM | Graphics.LEFT);
				graphics.setClip(0, 0, 240, 320);
				previewSprite.xPos = 33280;
				previewSprite.yPos = 42752;
				previewSprite.draw(graphics);
				previewSprite.flags |= 0x10;
				drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
				if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
					setScene(81);
				}
				break;

			// Unlock result: shows the unit's slot and new name, and confirm releases the unit in
			// the profile and returns to the unit list.
			case 94:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawGlyphText(glyphTexts[166], graphics, 120, listY + 8, 240, 2, 0xFF0000);
				drawGlyphText(glyphTexts[165], graphics, listX + 4, (listY + 39) + 18, 240, 0, 0xffffff);
				profile.getUnits()[selectedUnit].drawSlot((listX + 4) + 91, (listY + 29) + 18);
				drawGlyphText(glyphTexts[profile.getUnits()[selectedUnit].currentSlot().getNameText()], graphics,
						120, listY + 29 + 2 + 36 + 18 + 1, 240, 2, 0x40AFAF);
				profile.getUnits()[selectedUnit].drawSlotBig(graphics, listX + 3, listY + 29 + 2 + 36 + 18 + 17, listWidth);
				drawHeader(graphics, (byte) 18, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
				if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
					profile.releaseUnit(profile.getUnits()[selectedUnit].getId());
					setScene(8);
				}
				break;

			case 95:
				drawPillars(graphics);
				drawPanelWide(graphics, GameData.sceneLayouts[9][4], GameData.sceneLayouts[9][5], GameData.sceneLayouts[9][6], GameData.sceneLayouts[9][7]);
				drawGlyphText(glyphTexts[167], graphics, 120, 156, GameData.sceneLayouts[9][6], 2, 0xFF0000);
				drawHeader(graphics, (byte) 19, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, 0);
				if (isKeyJustPressed(1048576) || isKeyJustPressed(131072) || isKeyJustPressed(512)) {
					setScene(8);
				}
				break;

			// Ranking: the rank numbers 1 to 10 are always drawn, the scores only for stored
			// records.
			case 97:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY - scrollMaxHeight + scrollHeight, panelWidth, panelHeight);
				// Each kept record's score stands right-aligned beside its rank.
				for (byte idx = 0; idx < profile.getRecords().size(); idx++) {
					drawNumber(smallNumberImage, ((Record) profile.getRecords().elementAt(idx)).getScore(), smallNumberImage.getHeight() / 2, smallNumberImage.getHeight() / 2, panelX + panelWidth - 10,
							(panelY + 24 + 2) + idx * 18 - scrollMaxHeight + scrollHeight, 1, 1, canvas);
				}
				for (byte idx = 0; idx < 10; idx++) {
					drawNumber(smallNumberImage, idx + 1, smallNumberImage.getHeight() / 2, smallNumberImage.getHeight() / 2, panelX + 10,
							(panelY + 24 + 2) + idx * 18 - scrollMaxHeight + scrollHeight, 1, 0, canvas);
				}
				drawHeader(graphics, (byte) 8, -scrollMaxWidth + scrollWidth);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollMaxWidth - scrollWidth);
				updateTransition(pendingMode);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						requestMode(7);
					}
				}
				break;

			case 98:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// One tinted copy is built per frame for fadeStep 0 to 4, at opacity 20, 40, 60, 80
				// and 100. Each one replaces the last, and gc runs after it. From fadeStep 5 on,
				// the last copy keeps being drawn.
				int[] pixels = new int[titleWidth * titleHeight];
				if (fadeStep == 0) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTranslucentImage(pixels, titleWidth, titleHeight, 20);
					System.gc();
				} else if (fadeStep == 1) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTranslucentImage(pixels, titleWidth, titleHeight, 40);
					System.gc();
				} else if (fadeStep == 2) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTranslucentImage(pixels, titleWidth, titleHeight, 60);
					System.gc();
				} else if (fadeStep == 3) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTranslucentImage(pixels, titleWidth, titleHeight, 80);
					System.gc();
				} else if (fadeStep == 4) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTranslucentImage(pixels, titleWidth, titleHeight, 100);
					System.gc();
				}
				graphics.drawImage(fadeImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				scrollSky();
				// From fadeStep 6 on, the prompt shows on 4 of every 7 frames (blinkTimer 4 to 7,
				// then back to 0).
				if (fadeStep > 5) {
					blinkTimer++;
					if (blinkTimer > 3) {
						drawImageRegion(pressKeyImage, 0, 0, pressKeyImage.getWidth(), pressKeyImage.getHeight(), 0, 120, 280, Graphics.TOP | Graphics.HCENTER);
					}
					if (blinkTimer > 6) {
						blinkTimer = 0;
					}
					if (anyKeyJustPressed()) {
						fadeImage = null; // 释放
						titleMenuImage = null;
						setScene(7);
					}
				}
				fadeStep++;
				if (fadeStep > 100) {
					fadeStep = 100;
				}
				break;

			case 99:
				paintBackdrop(graphics);
				if (hasFlag(4)) {
					drawImageRegion(roundFrameImage, 0, 0, 27, 37, 0, 73, 45, 0);
					drawImageRegion(roundMarkImage, stageIndex * 33, 0, 33, 30, 0, 102, 47, 0);
					drawImageRegion(roundFrameImage, 27, 0, 27, 37, 0, 137, 45, 0);
				}
				drawImageRegion(playerPortrait, 0, 0, playerPortrait.getWidth(), playerPortrait.getHeight(), 0, 0 - scrollMaxWidth + scrollWidth, 320, Graphics.BOTTOM | Graphics.LEFT);
				drawImageRegion(opponentPortrait, 0, 0, opponentPortrait.getWidth(), opponentPortrait.getHeight(), Sprite.TRANS_MIRROR, (240 - opponentPortrait.getWidth()) + scrollMaxWidth - scrollWidth, 320, Graphics.BOTTOM | Graphics.LEFT);
				canvas.drawImage(frameImage, 120, 201 - scrollMaxHeight + scrollHeight, Graphics.TOP | Graphics.HCENTER);
				if (scrollClosing) {
					canvas.setColor(0);
					curtainGap -= 15;
					if (curtainGap < 0) {
						curtainGap = 0;
					}
					canvas.fillRect(0, 0, 240, 160 - curtainGap);
					canvas.fillRect(0, 160 + curtainGap, 240, 160);
				}
				updateTransition(pendingMode);
				if (isIdle()) {
					// With countdown 10 the fight opens on the tenth idle frame.
					if (introWait == 0) {
						countdown--;
						if (countdown <= 0) {
							countdown = 0;
							requestMode(61);
						}
					}
				}
				break;

			case 100:
				canvas.setColor(0);
				canvas.fillRect(0, 0, 240, 320);
				drawImageRegion(soundPromptImage, 0, 0, soundPromptImage.getWidth(), 26, 0, 120, GameData.sceneLayouts[9][5], Graphics.HCENTER | Graphics.VCENTER);
				drawImageRegion(soundPromptImage, 0, 26, 23, 25, 0, 0, 295, Graphics.TOP | Graphics.LEFT);
				drawImageRegion(soundPromptImage, 23, 26, 19, 25, 0, 240, 295, Graphics.TOP | Graphics.RIGHT);
				if (isKeyJustPressed(65536)) {
					// 65536 continues with volumeLevel 2. 131072 sets volumeLevel 0, drops the player
					// reference and stops music. Both go to scene 96 and free the manual image.
					volumeLevel = 2;
					soundEnabled = true;
					setScene(96);
					soundPromptImage = null;
				} else if (isKeyJustPressed(131072)) {
					volumeLevel = 0;
					if (audioPlayer != null) {
						audioPlayer = null;
					}
					soundEnabled = false;
					stopMusic();
					setScene(96);
					soundPromptImage = null;
				}
				break;

			// Ending loader: the jumps 6 to 30, 31 to 60 and 61 to 90 make the bar move quickly,
			// and 100 opens the ending screen (91).
			case 101:
				drawBackdrop(graphics);
				drawProgressBar(graphics, loadProgress);
				graphics.drawImage(logoImage, 120, 48, Graphics.TOP | Graphics.HCENTER);
				loadProgress++;
				switch (loadProgress) {
				case 2:
					releaseImages();
					System.gc();
					break;
				case 3:
					num3Image = loadImage("/Num03.img");
					break;
				case 4:
					String[] names = new String[6];
					names[0] = "/bsx404.img";
					names[1] = "/bsx204.img";
					names[2] = "/bsx304.img";
					names[3] = "/bsx504.img";
					names[4] = "/bsx604.img";
					names[5] = "/bsx104.img";
					playerPortrait = loadImage(names[charIndexA]);
					break;
				case 6:
					loadSprite(25, true);
					frames[25].renderer = sprites[25];
					previewSprite = Actor.create(25, 0, 0, 0, false);
					loadProgress = 30;
					break;
				case 31:
					if (scrollImage == null) {
						scrollImage = loadImage("/ChooseLevelBack.img");
					}
					loadProgress = 60;
					break;
				case 61:
					loadProgress = 90;
					break;
				case 100:
					setScene(91);
					break;
				default:
					break;
				}
				break;

			// Leaves through a LinkOpenerB thread and then exits.
			case 10000:
				LinkOpenerB exitThread = new LinkOpenerB(this);
				exitThread.start();
				exitApp();
				break;
			default:
				break;
			}
			// stateTicks counts frames that reach the end of the switch. Branches that return early
			// (52, 53, the exit prompt, the fitted detail scroll) skip both this and the key step
			// after the try. Scene 46 and the frame cycles in 55, 56 and 60 depend on it.
			stateTicks++;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Soft keys never stay held: a fresh press is followed by a synthetic release, so the next
		// update sees them up again.
		if (isKeyJustPressed(65536)) {
			keyReleased(-6);
		} else if (isKeyJustPressed(131072)) {
			keyReleased(-7);
		}
		canvas.setColor(0xffffff);
	}

  private static boolean isReady() {
    if (hasFlag(16)) {
      return true;
    }
    return !hasFlag(16);
  }

  /**
   * lastScene records the scene to come back to. Under flag 16 a fresh press goes to 77, and a
   * press held by Actor.rival goes to 78.
   */
  private static void handleMenuInput() {
    if (isKeyJustPressed(131072) && !hasFlag(16)) {
      stopMusic();
      lastScene = currentScene;
      setScene(11);
    }
    if (hasFlag(16)) {
      if (isKeyJustPressed(131072)) {
        stopMusic();
        lastScene = currentScene;
        setScene(77);
      } else if (isJustPressed(Actor.rival, 131072)) {
        stopMusic();
        lastScene = currentScene;
        setScene(78);
      }
    }
  }

  private static void loadResourceStep() {
    try {
      // Each step runs only at an even loadProgress and leaves it odd, and this method never moves it
      // from odd to even. resourceStream stays open from step 6 until step 10 closes it.
      if (loadProgress == 6) {
        resourceStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/a.bin"));
        entryCount = resourceStream.readUnsignedShort();
        sharedFrameFlags = new byte[entryCount];
        Actor2.levelMasks = new long[entryCount];
        // Each entry of the /a.bin header is 9 bytes: a share byte and an 8-byte level mask.
        for (int i = 0; i < entryCount; i++) {
          sharedFrameFlags[i] = resourceStream.readByte();
          Actor2.levelMasks[i] = resourceStream.readLong();
        }
        frames = new Actor2[entryCount];
        Actor2.entryIds = new int[entryCount];
        loadProgress = 7;
      } else if (loadProgress == 8) {
        // Step 8: a shared entry reads only its 4-byte id; any other entry skips a 2-byte field
        // and then reads its own frame data.
        for (int i = 0; i < entryCount; i++) {
          // A set high bit marks an entry that shares the frame of an earlier one
          if ((sharedFrameFlags[i] & 128) != 0) {
            frames[i] = frames[sharedFrameFlags[i] & 127];
            Actor2.entryIds[i] = resourceStream.readInt();
          } else {
            resourceStream.readUnsignedShort();
            Actor2 a2 = new Actor2();
            frames[i] = a2;
            a2.read(resourceStream);
            Actor2.entryIds[i] = a2.id;
          }
        }
        loadProgress = 9;
      } else if (loadProgress == 10) {
        resourceStream.close();
        resourceStream = null;
        loadStrings();
        loadProgress = 11;
      } else if (loadProgress == 12) {
        loadGlyphTexts("/menufont.bin");
        loadProgress = 13;
      } else if (loadProgress == 14) {
        loadProgress = 15;
      } else if (loadProgress == 16) {
        loadProgress = 17;
      }
    } catch (Exception e1) {
      logException("CGame LoadingLogoRes", e1);
    }
  }

  /**
   * Frees the splash logos and sets bgImages itself to null.
   */
  static void releaseBackgroundImages() {
    if (bgImages != null) {
      for (int i = 0; i < 3; i++) {
        bgImages[i] = null;
      }
      bgImages = null;
    }
  }

  /**
   * Clears the injected key bits of non-player actors.
   */
  static void clearKeyMasks() {
    doubleTapMask = 0;
    justPressedMask = 0;
    downMask = 0;
  }

  /**
   * The mask builders OR bits in; they stay until clearKeyMasks.
   */
  static void addDoubleTapMask(int mask) {
    doubleTapMask |= mask;
  }

  static void addJustPressedMask(int mask) {
    justPressedMask |= mask;
  }

  static void addDownMask(int mask) {
    downMask |= mask;
  }

  /**
   * For Actor.player this reads the device keys as last seen by updateKeyState. For any other
   * actor it reads the masks built with the add*Mask methods. All three queries return false while
   * roundOver is set.
   */
  static boolean wasDoubleTapped(Actor a, int k) {
    if (roundOver) {
      return false;
    }
    if (a == Actor.player) {
      if ((quickTapKeys & k) != 0) {
        return true;
      }
      return false;
    }
    if ((doubleTapMask & k) != 0) {
      return true;
    }
    return false;
  }

  static boolean isJustPressed(Actor a, int k) {
    if (roundOver) {
      return false;
    }
    if (a == Actor.player) {
      if ((justPressedKeys & k) != 0) {
        return true;
      }
      return false;
    }
    if ((justPressedMask & k) != 0) {
      return true;
    }
    return false;
  }

  static boolean isKeyDown(Actor a, int k) {
    if (roundOver) {
      return false;
    }
    if (a == Actor.player) {
      if ((prevKeys & k) != 0) {
        return true;
      }
      return false;
    }
    if ((downMask & k) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Forgets every key: held bits, fresh presses, double-tap tracking and the queue. Checks later
   * in the same frame then see no press, which is how popups keep their keys from reaching the
   * screen below.
   */
  static void resetKeyState() {
    prevKeys = 0;
    justPressedKeys = 0;
    quickTapKeys = 0;
    pendingKeys = 0;
    tapTimer = 0;
    keyState = 0;
    for (int i = 0; i < 6; i++) {
      keyQueue[i] = 0;
    }
    queueHead = 0;
    queueTail = 0;
  }

  /**
   * A ring of six with one slot kept empty to tell full from empty, so it holds five states; when
   * full, the new state is dropped and false returned.
   */
  private static boolean enqueueKey(int k) {
    if (((queueTail + 1) % 6) == queueHead) {
      return false;
    }
    keyQueue[queueTail] = k;
    queueTail = (queueTail + 1) % 6;
    return true;
  }

  /**
   * Consumes at most one queued key state per call and falls back to the live keyState once the
   * queue is empty, so a press and release that both land between two updates are still seen one
   * after the other. justPressedKeys gets only the bits that went from up to down since the
   * previous update, while prevKeys keeps the full current state.
   */
  private static void updateKeyState() {
    int cur = (queueTail == queueHead) ? keyState : keyQueue[queueHead];
    if (queueTail != queueHead) {
      queueHead = (queueHead + 1) % 6;
    }
    justPressedKeys = ~prevKeys & cur;
    prevKeys = cur;
    tapTimer++;
    if (justPressedKeys != 0) {
      // The same key pressed again within a few updates counts as a double tap
      if (pendingKeys != 0 && tapTimer < 4 && pendingKeys == justPressedKeys) {
        quickTapKeys = justPressedKeys;
        pendingKeys = 0;
      } else {
        tapTimer = 0;
        quickTapKeys = 0;
        pendingKeys = justPressedKeys;
      }
    } else {
      if (quickTapKeys != 0) {
        quickTapKeys = 0;
      }
    }
  }

  private static boolean anyKeyJustPressed() {
    if (justPressedKeys != 0) {
      return true;
    }
    return false;
  }

  static boolean isKeyJustPressed(int k) {
    if ((justPressedKeys & k) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Each press adds its bit to keyState and queues the new full state, so presses arriving within
   * one frame are seen in order on later frames.
   */
  protected final void keyPressed(int keyCode) {
    if (awaitingPoundKey) {
      // '#' resumes the music that fits the current scene
      if (keyCode == Canvas.KEY_POUND) {
        awaitingPoundKey = false;
        if (currentScene == 52) {
          playTrack(0, -1);
        } else if (currentScene == 7 || currentScene == 95) {
          playTrack(1, -1);
        } else if (currentScene != 10 && currentScene != 11) {
          if (hasFlag(4)) {
            playTrack(4 + charIndexB, -1);
          } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
            playTrack(4 + charIndexA, -1);
          }
        }
      }
      return;
    }
    int k = keyCodeToMask(keyCode);
    keyState |= k;
    enqueueKey(keyState);
  }

  protected final void keyReleased(final int keyCode) {
    keyState &= ~keyCodeToMask(keyCode);
    enqueueKey(keyState);
  }

  /**
   * Touch acts as the soft keys: anywhere in scenes 1 and 9 is the right soft key; elsewhere the
   * bottom-left 40x20 corner is the left soft key and the bottom-right corner the right one. The
   * key state is cleared first.
   */
  public final void pointerPressed(int x, int y) {
    resetKeyState();
    if (currentScene == 1 || currentScene == 9) {
      keyPressed(-7);
    } else if (x > 0 && x < 40 && y > 300 && y < 320) {
      keyPressed(-6);
    } else if (x > 200 && x < 240 && y > 300 && y < 320) {
      keyPressed(-7);
    }
  }

  /**
   * Any touch release lets go of both soft keys.
   */
  public final void pointerReleased(int x, int y) {
    keyState &= ~(65536 | 131072);
    enqueueKey(keyState);
  }

  /**
   * Key code to bit: arrows give 1 up, 2 down, 4 left and 8 right; fire gives 1048576; the soft
   * keys 65536 (left) and 131072 (right); digit n gives 16 << n, so 5 gives 512; * gives 16384 and
   * # 32768. Other codes give 0.
   */
  private static int keyCodeToMask(int kc) {
    switch (kc) {
      case -22:
      case -7:
      case 22:
        return 131072;
      case -21:
      case -6:
      case 21:
        return 65536;
      case -5:
      case 20:
        return 1048576;
      case -4:
      case 5:
        return 8;
      case -3:
      case 2:
        return 4;
      case -2:
      case 6:
        return 2;
      case -1:
      case 1:
        return 1;
      case Canvas.KEY_POUND:
        return 32768;
      case Canvas.KEY_STAR:
        return 16384;
      case Canvas.KEY_NUM0:
        return 16;
      case Canvas.KEY_NUM1:
        return 32;
      case Canvas.KEY_NUM2:
        return 64;
      case Canvas.KEY_NUM3:
        return 128;
      case Canvas.KEY_NUM4:
        return 256;
      case Canvas.KEY_NUM5:
        return 512;
      case Canvas.KEY_NUM6:
        return 1024;
      case Canvas.KEY_NUM7:
        return 2048;
      case Canvas.KEY_NUM8:
        return 4096;
      case Canvas.KEY_NUM9:
        return 8192;
    }
    return 0;
  }

  /**
   * The level data starts with a 2-byte entry count. Each entry has a 6-byte header whose first
   * 2 bytes give the length of the data after it. A 4-byte value at +4 is kept truncated to a
   * short, and four shorts at +14..+21 go to entryParams, four slots per entry.
   */
  private static void initEntryTable() {
    int off = 0;

    recordCount = readUnsigned(levelData, off, 2);
    off += 2;

    entryOffsets = new int[recordCount];
    entryParams = new short[recordCount << 2];
    recordFlags = new int[recordCount];

    for (int i = 0; i < recordCount; ++i) {
      entryOffsets[i] = off;

      // The record header holds its length in bytes 0-1 and its flags in bytes 4-7; bytes 14 to 21
      // lie past the 6-byte header, inside the record's own data.
      recordFlags[i] = (short) readUnsigned(levelData, off + 4, 4);

      entryParams[i * 4 + 0] = (short) readUnsigned(levelData, off + 14, 2);
      entryParams[i * 4 + 1] = (short) readUnsigned(levelData, off + 16, 2);
      entryParams[i * 4 + 2] = (short) readUnsigned(levelData, off + 18, 2);
      entryParams[i * 4 + 3] = (short) readUnsigned(levelData, off + 20, 2);

      int len = readUnsigned(levelData, off, 2);

      off += 6;
      off += len;
    }

    // After the records come the script groups: a count byte, then per group a 2-byte duration and
    // a member count byte, and per member a 2-byte id, a part count and 8 bytes per part. A member
    // with 3 parts takes 2 + 1 + 24 = 27 bytes.
    groupCount = levelData[off++];
    if (groupCount == 0) {
      return;
    }

    groupDurations = new short[groupCount];
    groupSizes = new byte[groupCount];
    groupMembers = new short[groupCount][];
    frameParts = new byte[groupCount][][];

    for (int g = 0; g < groupCount; ++g) {
      groupDurations[g] = readShortAt(levelData, off);
      off += 2;

      groupSizes[g] = levelData[off++];
      groupMembers[g] = new short[groupSizes[g]];
      frameParts[g] = new byte[groupSizes[g]][];

      for (int f = 0; f < groupSizes[g]; ++f) {
        groupMembers[g][f] = readShortAt(levelData, off);
        off += 2;

        int parts = levelData[off++];

        frameParts[g][f] = new byte[parts << 3];

        System.arraycopy(
            levelData,
            off,
            frameParts[g][f],
            0,
            frameParts[g][f].length
        );

        off += frameParts[g][f].length;
      }
    }
  }

  /**
   * Big-endian signed short; the high byte keeps its sign, so bytes FF 00 give -256.
   */
  private static short readShortAt(byte[] a, int i) {
    return (short) ((a[i] << 8) + (a[i + 1] & 0xFF));
  }

  /**
   * Reads /s.bin as a count followed by that many readUTF strings, then lets Actor load its level
   * data. A failure is printed, and entries not yet read stay null.
   */
  private static void loadStrings() {
    try {
      DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));
      int count = in.readUnsignedShort();
      stringTable = new String[count];
      for (int i = 0; i < count; i++) {
        stringTable[i] = in.readUTF();
      }
      in.close();
      Actor.loadLevelData();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * One loading step per call, so scene 9 redraws the bar between steps: level choice, battle
   * font, background, one sprite slot per step (steps 3 to 41 for 39 slots), a second sheet for
   * same-character matches, HUD images, the level bytes, the record tables, and finally the round
   * setup and first battle scene. Returns the step reached.
   */
  private int advanceLoading() {
    try {
      if (loadStep < 1) {
        if (hasFlag(8) || hasFlag(32)) {
          levelIndex = charIndexA;
        } else {
          levelIndex = charIndexB;
        }
        loadStep = 1;
      } else if (loadStep < 2) {
        loadGlyphTexts("/gamefont.bin");
        releaseResources(true);
        loadStep = 2;
      } else if (loadStep < 3) {
        try {
          bgImage = Image.createImage("/bg_" + (levelIndex + 1) + ".img");
        } catch (IOException ignored) {
        }
        stageWidth = bgImage.getWidth();
        bgImage.getHeight();
        loadStep = 3;
      } else if (loadStep < 3 + sprites.length) {
        int index = loadStep - 3;
        // Fighter sheets load only for the chosen characters, which loadSprite enforces; sheets
        // 17, 19, 22 and 24 always load, sheet 16 loads in training, and any other sheet only when
        // its level mask has the bit for levelIndex.
        if (Actor.isFighterKind(index)) {
          loadSprite(index, true);
        } else if (isChosenCharacterSprite(index)) {
          loadSprite(index, true);
        } else if (index == 19 || index == 17 || index == 22 || index == 24) {
          loadSprite(index, true);
        } else if (index == 16 && hasFlag(1)) {
          loadSprite(index, true);
        } else if (hasFlag(8) || hasFlag(32)) {
          loadSprite(index, false);
        } else {
          loadSprite(index, false);
        }
        loadStep++;
      } else if (loadStep < 68) {
        if (charIndexA == charIndexB) {
          altColorSheet = new Screen2();
          altColorSheet.load(resourceNames[charIndexA]);
          altColorSheet.setOrigin(1, 0);
          altColorSheet.build();
        }
        loadStep = 68;
      } else if (loadStep == 68) {
        try {
          barFillImage = Image.createImage("/Hp01.img");
          barBackImage = Image.createImage("/Hp02.img");
          barEndImage = Image.createImage("/Hp03.img");
          barWidth = barBackImage.getWidth();
          smallBarImage = Image.createImage("/Sp.img");
          smallBarWidth = smallBarImage.getWidth();
          bottomBarImage = Image.createImage("/Tp.img");
          bottomBarWidth = bottomBarImage.getWidth();
          cropImage = Image.createImage("/Tp1.img");
          hudImages[0] = Image.createImage("/Num01.img");
          hudImages[1] = Image.createImage("/Num02.img");
          num3Image = Image.createImage("/Num03.img");
          comboDigitsImage = Image.createImage("/Num04.img");

          String[] bsxPaths = {"/bsx404.img", "/bsx204.img", "/bsx304.img", "/bsx504.img", "/bsx604.img", "/bsx104.img"};
          playerPortrait = Image.createImage(bsxPaths[charIndexA]);
          if (!hasFlag(8) && !hasFlag(32)) {
            opponentPortrait = Image.createImage(bsxPaths[charIndexB]);
          }
          bannerImage = Image.createImage("/menu.img");
          killImage = Image.createImage("/Killimg.img");
          killImageHalfWidth = killImage.getWidth() >> 1;
          killImageHeight = killImage.getHeight();
        } catch (IOException ignored) {
        }
        loadStep = 69;
      } else if (loadStep == 69) {
        loadStep = 70;
      } else if (loadStep == 70) {
        loadStep = 71;
      } else if (loadStep == 71) {
        // /c.bin holds a count, then one four-byte end offset per level, then the levels back to
        // back. Level n runs from the end of level n - 1 (0 for level 0) to its own end; ends 500
        // and 1200 make level 1 the 700 bytes after offset 500.
        int level = levelIndex;
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/c.bin"));
        levelCount = in.readUnsignedShort();
        levelOffsets = new byte[levelCount << 2];
        in.readFully(levelOffsets, 0, levelCount << 2);
        int start = 0;
        if (level > 0) {
          start = readUnsigned(levelOffsets, level - 1 << 2, 4);
        }
        // Skips the earlier levels by reading them into a throwaway buffer.
        in.readFully(new byte[start]);
        level = levelIndex;
        start = 0;
        if (level > 0) {
          start = readUnsigned(levelOffsets, level - 1 << 2, 4);
        }
        int end = readUnsigned(levelOffsets, level << 2, 4);
        levelData = new byte[end - start];
        in.readFully(levelData, 0, end - start);
        in.close();
        System.gc();
        loadStep = 72;
      } else if (loadStep == 72) {
        loadStep = 73;
      } else if (loadStep == 73) {
        loadStep = 80;
      } else if (loadStep == 80) {
        loadStep = 90;
      } else if (loadStep == 90) {
        loadStep++;
      } else if (loadStep < 99) {
        loadStep++;
      } else if (loadStep == 99) {
        initEntryTable();
        // Must come after initEntryTable, which sets recordCount.
        recordSlots = new short[recordCount];
        resetAll();
        loadStep++;
      } else if (loadStep == 100) {
        // Round setup in order: level data, fighters, bars, the cursor sheet, then the closed
        // curtain.
        Actor.initLevel();
        initBattle();
        initBars();
        loadSprite(34, true);
        frames[34].renderer = sprites[34];
        startCurtain();
        if (hasFlag(1)) {
          tipBoxImage = loadImage("/helpTrainingBack.img");
          stageLevel = 0;
          frames[16].renderer = sprites[16];
          tipIndex = 0;
          addFlag(2);
          tipHidden = false;
          // The tip actor starts with the sequence of the character's first tip row at y 120
          // (30720 >> 8).
          short[] spawn = tipSteps[tipIndex + charIndexA * tipStride];
          tipActor = Actor.create(16, spawn[2], 0, 30720, false);
          Actor.roundState[4] = (short) Actor.maxHp;
          Actor.roundState[5] = (short) Actor.maxHp;
        }
        if (hasFlag(4)) {
          // Stages 0-1, 2-3 and 4-5 give stageLevel 0, 1, 2 with Actor.aiLevel 2, 1, 0. Any other
          // stage leaves both unchanged.
          switch (stageIndex) {
            case 0:
              stageLevel = 0;
              Actor.aiLevel = 2;
              break;
            case 1:
              stageLevel = 0;
              Actor.aiLevel = 2;
              break;
            case 2:
              stageLevel = 1;
              Actor.aiLevel = 1;
              break;
            case 3:
              stageLevel = 1;
              Actor.aiLevel = 1;
              break;
            case 4:
              stageLevel = 2;
              Actor.aiLevel = 0;
              break;
            case 5:
              stageLevel = 2;
              Actor.aiLevel = 0;
              break;
          }
        } else if (hasFlag(512)) {
          stageLevel = 2;
          Actor.aiLevel = 0;
        }
        // Flag 128 sets both roundState[4] and roundState[5] to maxHp.
        if (hasFlag(128)) {
          Actor.roundState[4] = (short) Actor.maxHp;
          Actor.roundState[5] = (short) Actor.maxHp;
        }
        // One update spawns the records already in view before the first battle frame is drawn.
        update();
        if (hasFlag(1)) {
          playTrack(4 + charIndexA, -1);
          setScene(10);
        } else if (hasFlag(8)) {
          // The shift applies to the sum, so baseX 0 gives 30720, the same value used for the
          // training spawn.
          Actor.create(17, 6, 120 + baseX << 8, 38400, false);
          Actor.create(38, 0, 0, 0, false);
          playTrack(4 + charIndexA, -1);
          setScene(64);
        } else if (hasFlag(32)) {
          Actor.create(17, 6, 120 + baseX << 8, 38400, false);
          Actor.create(38, 1, 0, 0, false);
          playTrack(4 + charIndexA, -1);
          setScene(64);
        } else if (hasFlag(4)) {
          frameImage = loadImage("/rezhan.img");
          setScene(99);
        } else {
          setScene(61);
        }
      }
      System.gc();
    } catch (Exception e) {
      logException("CGame LoadLevel", e);
    }
    return loadStep;
  }

  /**
   * Font file: a short count, then for each text a glyph count byte followed by 18 bytes per glyph
   * (12x12 bits = 144 bits). An IO error leaves glyphTexts null or partly filled.
   */
  private static void loadGlyphTexts(String resourcePath) {
    try {
      glyphTexts = null;
      DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(resourcePath));
      final int count = in.readShort();
      glyphTexts = new byte[count][][];

      for (int i = 0; i < count; i++) {
        final int glyphCount = in.readByte();
        glyphTexts[i] = new byte[glyphCount][18];

        for (int j = 0; j < glyphCount; j++) {
          in.read(glyphTexts[i][j], 0, 18);
        }
      }
      in.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Expects a non-negative value, because each character is parsed as a digit used to index
   * loadingGlyphTexts. Digits are 12 px apart, and the return value is the x just past the last digit.
   */
  static int drawNumber(int number, Graphics g, int curX, int curY, int color) {
    int offsetX = curX;
    final String value = Integer.valueOf(number).toString();
    for (int i = 0; i < value.length(); ++i) {
      int digit = Integer.parseInt(value.substring(i, i + 1));
      drawGlyphText(loadingGlyphTexts[digit], g, offsetX, curY, -1, 0, color);
      offsetX += 12;
    }
    return offsetX;
  }

  /**
   * Draws a text of 12-pixel glyphs and returns the y of its last line. Align 0 starts at x and
   * moves down 15 pixels when the next glyph would pass width (width -1 never wraps); align 2
   * centres rows of width / 12 glyphs on x and needs width of at least 12. For width 144 and 30
   * glyphs: two full rows, then six glyphs starting 36 pixels left of x. Other align values draw
   * nothing.
   */
  static int drawGlyphText(byte[][] glyphs, Graphics g, int x, int y, int width, int align, int color) {
    int px = x;
    int py = y;
    int lineStart = px;
    int glyphSize = 12;

    if (align == 0) {
      for (int i = 0; i < glyphs.length; i++) {
        drawGlyph(glyphs[i], g, px, py, color);
        px += glyphSize;
        if (px - lineStart + glyphSize > width && width != -1) {
          py += 15;
          px = lineStart;
        }
      }
    } else if (align == 2) {
      int colCount = width / glyphSize;
      int rows = glyphs.length / colCount;
      int remainder = glyphs.length % colCount;

      int rowStartX = x - (width >> 1);

      for (int row = 0; row < rows; row++) {
        int curX = rowStartX;
        for (int col = 0; col < colCount; col++) {
          int idx = col + row * colCount;
          drawGlyph(glyphs[idx], g, curX, py, color);
          curX += glyphSize;
        }
        py += 15;
      }

      if (remainder != 0) {
        px = x - ((remainder * glyphSize) >> 1);

        for (int i = glyphs.length - remainder; i < glyphs.length; i++) {
          drawGlyph(glyphs[i], g, px, py, color);
          px += glyphSize;
        }
      }
    }

    return py;
  }

  /**
   * A glyph starting right of or below the screen is skipped; one that starts on screen is drawn
   * in full and clipped by the Graphics.
   */
  private static void drawGlyph(byte[] glyph, Graphics g, int x, int y, int color) {
    if (x >= 240) {
      return;
    }
    if (y >= 320) {
      return;
    }

    g.setColor(color);

    int curX = x;
    int curY = y;
    int bitPos = 7;
    int byteIndex = 0;

    // 12x12 one-bit glyph, most significant bit first
    for (int row = 0; row < 12; row++) {
      for (int col = 0; col < 12; col++) {
        final int v = glyph[byteIndex] & 0xFF;
        final int bit = (v & (1 << bitPos));
        bitPos--;
        if (bitPos < 0) {
          bitPos = 7;
          byteIndex++;
        }
        if (bit != 0) {
          g.drawLine(curX, curY, curX, curY);
        }
        curX++;
      }
      curY++;
      curX = x;
    }
  }

    /**
     * Level data is dropped and collected before sprites, frame data and levelData are released.
     * Frame 23 keeps its data. viewRect must hold at least 4 entries.
     */
    private static void releaseResources(boolean keep) {
        recordFlags = null;
        recordSlots = null;
        groupDurations = null;
        groupSizes = null;
        groupMembers = null;
        frameParts = null;
        scriptGroup = -1;
        scriptTick = -1;
        scriptRecord = -1;
        scriptRunning = false;
        Actor.player = null;
        Actor.rival = null;
        clearLevelData();
        clearEffects();
        resetPool();
        frameCount = 0;
        scriptGroup = -1;
        scriptTick = -1;
        scriptRecord = -1;
        cursorNode = null;
        scriptRunning = false;
        resetCounters();
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < frames.length; i++) {
            if (i != 23) {
                frames[i].renderer = null;
            }
        }
        altColorSheet = null;
        levelData = null;
        System.gc();
    }

    // The level's records and edge markers go with its levelData.
    private static void clearLevelData() {
        recordCount = 0;
        markerA = null;
        markerB = null;
    }

    // Stops the screen shake and the KO flash.
    private static void clearEffects() {
        shakeFrames = 0;
        stepPending = false;
        fillPending = false;
    }

    // Only the sheet of the actor's frame data is dropped; the actor stays referenced. An actor
    // already released back to the pool has no frame data left.
    private static void freeImages(Actor2 data) {
        if (data != null) {
            data.renderer = null;
        }
    }

    /**
     * Builds sprites[index] from its resource when the slot is still empty. With byIndex true it
     * loads everything except fighter sheets of unchosen characters; with false it loads only when
     * bit levelIndex of Actor2.levelMasks[index] is set, so levelIndex 3 tests mask bit 8.
     */
    private static void loadSprite(int index, boolean byIndex) {
        if (byIndex) {
            // Fighter kinds load only when they are one of the two selected characters. Anything
            // else by index always loads.
            if (Actor.isFighterKind(index) && charIndexA != index && charIndexB != index) {
                return;
            }
            if (sprites[index] == null) {
                sprites[index] = new Screen2();
                sprites[index].load(resourceNames[index]);
                sprites[index].setOrigin(0, 0);
                sprites[index].build();
            }
        } else {
            long mask = 1L << levelIndex;
            if ((Actor2.levelMasks[index] & mask) == 0) {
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
     * Big-endian unsigned value of length bytes: 01 02 gives 258. With length 4 and the top bit
     * set, the int comes out negative.
     */
    static int readUnsigned(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            result |= data[offset + i] & 0xFF;
        }
        return result;
    }

    /**
     * Big-endian short from two bytes, with its sign taken from the high byte.
     */
    static short combineBytes(byte high, byte low) {
        return (short) (high << 8 | (low) & 0xFF);
    }

    //初始化加载固定的图片
    private void loadImages() {
        DataInputStream in = null;
        try {
            loadingGlyphTexts = null;
            in = new DataInputStream(GameCanvas.class.getResourceAsStream("/loadingfont.bin"));
            loadingGlyphTexts = new byte[in.readShort()][][];
            for (int i = 0; i < loadingGlyphTexts.length; i++) {
                byte glyphCount = in.readByte();
                loadingGlyphTexts[i] = new byte[glyphCount][18];
                for (int j = 0; j < glyphCount; j++) {
                    in.read(loadingGlyphTexts[i][j], 0, loadingGlyphTexts[i][j].length);
                }
            }
        } catch (IOException e) {
        }

        Image bg = loadImage("/menubackground.img");
        background = Image.createImage(240, 320);
        Graphics backgroundGraphics = background.getGraphics();
        for (byte i = 0; i < 240 / bg.getWidth() + 1; i++) {
            for (byte j = 0; j < 320 / bg.getHeight() + 1; j++) {
                backgroundGraphics.drawImage(bg, i * bg.getWidth(), j * bg.getHeight(), 0);
            }
        }
        barImage = loadImage("/Loginbar.img");
        itemBarImage = loadImage("/BackgTOP.img");
        itemBarWidth = itemBarImage.getWidth();
        itemBarHeight = itemBarImage.getHeight();
        itemImage = loadImage("/BackgHeadStr.img");
        markerIconImage = loadImage("/CommdStr.img");
        markerImage = loadImage("/CommdBack.img");
        markerSheetWidth = (byte) markerImage.getWidth();
        markerSheetHeight = (byte) markerImage.getHeight();
        selectorImage = loadImage("/PropsCommd.img");
        if (volumeBoxImage == null) {
            volumeBoxImage = loadImage("/optionbox.img");
        }
        volumeBoxImage.getWidth();
        volumeBoxImage.getHeight();
        if (volumeDotsImage == null) {
            volumeDotsImage = loadImage("/optionvoice.img");
        }
        // The volume dot sheet holds 8 frames side by side.
        volumeDotWidth = (byte) (volumeDotsImage.getWidth() / 8);
        volumeDotHeight = (byte) volumeDotsImage.getHeight();
        if (lightPanelCorners == null) {
            lightPanelCorners = loadImage("/BOX_Gold_brink.img");
        }
        lightPanelCorners.getWidth();
        lightPanelCorners.getHeight();
        if (tileImage == null) {
            tileImage = loadImage("/MenuGrayBox.img");
        }
        tileWidth = tileImage.getWidth();
        tileHeight = tileImage.getHeight();
        smallNumberImage = loadImage("/Smallnumber.img");
        // pillarX must already be allocated before this runs.
        for (byte i = 0; i < pillarX.length; i++) {
            pillarX[i] = 245;
        }
    }

    private static void initSaveData() {
        // Runs only once. loadRankings() is called whether or not load() found a usable record; failure is
        // only logged.
        if (profile == null) {
            profile = new Player2();
            if (!profile.load()) {
                System.out.println("\u8bb0\u5f55\u635f\u574f\u6216\u7a7a\u8bb0\u5f55");
            }
            profile.loadRankings();
        }
    }

    /**
     * Frees the menu images before a level loads. Menu actors keep their objects but lose their
     * sheets, and frames 20 and 21 lose their renderer; the loader scenes reload whatever is null.
     */
    private void releaseMenuImages() {
        if (labelSprite != null) {
            freeImages(labelSprite.animData);
        }
        labelSprite = null;
        if (itemCursorSprite != null) {
            freeImages(itemCursorSprite.animData);
        }
        itemCursorSprite = null;
        frames[20].renderer = null;
        frames[21].renderer = null;
        userIconImage = null;
        userCloudImage = null;
        playerNameImage = null;
        itemFrameImage = null;
        propsKjImage = null;
        propsSpImage = null;
        propsWqImage = null;
        gridImage = null;
        darkPanelCorners = null;
        itemDividerImage = null;
        userPropsBox = null;
        moneyImage = null;
        bigNumberImage = null;
        if (titleMenu != null) {
            freeImages(titleMenu.animData);
        }
        if (subMenus != null) {
            for (byte i = 0; i < subMenus.length; i++) {
                freeImages(subMenus[i].animData);
            }
        }
        if (cursorSprite != null) {
            freeImages(cursorSprite.animData);
        }
        if (nameSprite != null) {
            freeImages(nameSprite.animData);
        }
        if (bottomMenu != null) {
            freeImages(bottomMenu.animData);
        }
        itemBoxImage = null;
        dividerImage = null;
        dividerShadowImage = null;
        titleImage = null;
        cloudImage = null;
        titleLightImage = null;
        listImage = null;
        hintBoxImage = null;
        num1Image = null;
        System.gc();
        System.out.println("\u91ca\u653e\u8d44\u6e90");
    }

    /**
     * Starts the opening slide, height first.
     */
    private static void startTransition() {
        scrollOpening = true;
        scrollWidening = false;
    }

    /**
     * Starts the closing slide. updateTransition calls setScene(mode) when it completes, so the
     * switch happens some frames later and only in scenes that keep calling updateTransition.
     */
    private static void requestMode(int mode) {
        pendingMode = mode;
        scrollClosing = true;
    }

    /**
     * True when no slide phase is running; menus read keys only then.
     */
    private static boolean isIdle() {
        return !(scrollOpening || scrollWidening || scrollClosing);
    }

    // Opens the scroll panel (height, then width) or closes it and switches to the target mode
    private static void updateTransition(int target) {
        if (shakeFrames > 0) {
            scrollHeight += (shakeFrames % 2 == 0 ? 1 : -1);
            shakeFrames--;
        }
        if (scrollWidening) {
            // Width grows by itself plus 2 each frame: 2, 6, 14, 30, then 62, which is clamped to
            // 43 on the fifth frame and ends the slide.
            scrollWidth += scrollWidth + 2;
            if (scrollWidth > scrollMaxWidth) {
                scrollWidth = scrollMaxWidth;
                scrollOpening = false;
                scrollWidening = false;
                scrollClosing = false;
            }
        } else if (scrollOpening) {
            scrollHeight += (scrollHeight + scrollSpeed);
            if (scrollHeight > scrollMaxHeight) {
                scrollHeight = scrollMaxHeight;
                scrollOpening = false;
                scrollWidening = true;
            }
        } else if (scrollClosing) {
            // Closing first shrinks the width by 20 per frame, then the height by 40 per frame,
            // and enters the target scene at -20. From 43 and 275: width 23, 3, then 0 while the
            // height starts falling, and eight height steps in all.
            scrollWidth -= 20;
            if (scrollWidth <= 0) {
                scrollWidth = 0;
            }
            if (scrollWidth == 0) {
                scrollHeight -= 40;
                if (scrollHeight <= -20) {
                    scrollHeight = -20;
                    System.out.println("gotomode=" + target);
                    setScene(target);
                }
            }
        }
    }

    /**
     * Part of the vertical slide still closed; panels subtract it from their y.
     */
    private static int getScrollRemaining() {
        return scrollMaxHeight - scrollHeight;
    }

    /**
     * Main menu: scrolls the backdrop 8 pixels per frame with wraparound, shows the previous,
     * current and next menu strings (wrapping at both ends), and moves two cloud bands right 12
     * pixels per frame. The string image holds one row of menuStrHeight per GameData.sceneIds
     * entry.
     */
    private void drawTitleScene(Graphics g, int selectedIndex) {
        if (bgScrollX <= backgrounds[0].getWidth() - 240) {
            g.drawRegion(backgrounds[0], bgScrollX, 0, 240, backgrounds[0].getHeight(), 0, 0, 0, 0);
        } else {
            // Near the end of the backdrop the view is split: its tail first, then the start of
            // the image after it.
            g.drawRegion(backgrounds[0], bgScrollX, 0, backgrounds[0].getWidth() - bgScrollX, backgrounds[0].getHeight(), 0, 0, 0, 0);
            g.drawRegion(backgrounds[0], 0, 0, 240, 320, 0, backgrounds[0].getWidth() - bgScrollX, 0, 0);
        }
        bgScrollX += 8;

        if (bgScrollX >= (backgrounds[0].getWidth())) {
            bgScrollX = 0;
        }

        g.drawImage(backgrounds[3], 120, 200, Graphics.TOP | Graphics.HCENTER);

        g.setClip(120 - listImage.getWidth() / 2, 235 - menuStrHeight, menuStrWidth, 3 * menuStrHeight);
        if (selectedIndex == 0) {
            drawImageRegion(listImage, 0, (GameData.sceneIds.length - 1) * menuStrHeight, menuStrWidth, menuStrHeight, 0, 120 - listImage.getWidth() / 2, 235 - menuStrHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(listImage, 0, (selectedIndex - 1) * menuStrHeight, menuStrWidth, menuStrHeight, 0, 120 - listImage.getWidth() / 2, 235 - menuStrHeight, Graphics.TOP | Graphics.LEFT);

        }
        drawImageRegion(listImage, 0, selectedIndex * menuStrHeight, menuStrWidth, menuStrHeight, 0, 120 - listImage.getWidth() / 2, 235, Graphics.TOP | Graphics.LEFT);
        if (selectedIndex == GameData.sceneIds.length - 1) {
            drawImageRegion(listImage, 0, 0, menuStrWidth, menuStrHeight, 0, 120 - listImage.getWidth() / 2, 235 + menuStrHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(listImage, 0, (selectedIndex + 1) * menuStrHeight, menuStrWidth, menuStrHeight, 0, 120 - listImage.getWidth() / 2, 235 + menuStrHeight, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);
        g.drawRegion(backgrounds[1], 0, 0, backgrounds[1].getWidth(), backgrounds[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, titleCloudTopX, 0, 0);
        g.drawRegion(backgrounds[1], 0, 0, backgrounds[1].getWidth(), backgrounds[1].getHeight(), Sprite.TRANS_ROT180, titleCloudTopX + backgrounds[1].getWidth(), 0, 0);
        titleCloudTopX += 12;
        if (titleCloudTopX > 2 * backgrounds[1].getWidth() - 240) {
            titleCloudTopX = -2 * backgrounds[1].getWidth();
        }

        g.drawImage(backgrounds[1], titleCloudBottomX, 320 - backgrounds[1].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backgrounds[1], 0, 0, backgrounds[1].getWidth(), backgrounds[1].getHeight(), Sprite.TRANS_MIRROR, titleCloudBottomX + backgrounds[1].getWidth(), 320 - backgrounds[1].getHeight(), 0);

        titleCloudBottomX += 12;
        if (titleCloudBottomX > 2 * backgrounds[1].getWidth() - 240) {
            titleCloudBottomX = -2 * backgrounds[1].getWidth();
        }

        g.drawRegion(backgrounds[2], 0, 0, backgrounds[2].getWidth(), backgrounds[2].getHeight(), 0, 120 - backgrounds[2].getWidth() / 2, 65, 0);
    }

    /**
     * Restarts the title and sub-menu animations and pushes the hint box down to slide in again.
     */
    private static void showMainMenu() {
        titleMenu.restart();
        for (byte i = 0; i < subMenus.length; i++) {
            subMenus[i].restart();
        }
        hintSliding = true;
        hintOffset = 0;
    }

    /**
     * Replays the cursor's turn animation, sequence 2 for a move left and 8 for a move right, and
     * restarts the icon reveal and the hint slide.
     */
    private static void showOptionsMenu(boolean movedLeft) {
        revealStep = 0;
        cursorSprite.restart();
        cursorSprite.setSequence((movedLeft ? 2 : 8));
        hintSliding = true;
        hintOffset = 0;
    }

    /**
     * Draws the option panel at the cursor actor. On the first idle frame the cursor sequence
     * restarts and the hint drops to 55; the selected icon appears through a centred clip that
     * widens through revealWidths as the cursor nears its last frame, and the hint box is pushed
     * to 55 and then rises 20 pixels per frame to 0.
     */
    private void drawSideMenu(Graphics g, int x, int y, byte selectedIndex) {
        if (isIdle()) {
            panelActive = true;
            if (panelWasActive != panelActive) {
                cursorSprite.setSequence(2);
                hintOffset = 55;
            }
            panelWasActive = panelActive;

            cursorSprite.xPos = (x) << 8;
            cursorSprite.yPos = (y) << 8;
            cursorSprite.draw(g);
            cursorSprite.holdLastFrame();
            // The clip is centred on x 83 + 35; at revealStep 1 it is 17 pixels wide and starts at
            // 83 + 35 - 8 = 110.
            g.setClip(83 + (revealWidths[revealWidths.length - 1] >> 1) - (revealWidths[revealStep] >> 1), 229, revealWidths[revealStep], GameData.iconRects[selectedIndex][3]);
            drawIcon(selectedIndex, 83, 229, 0, true);
            g.setClip(0, 0, 240, 320);
            if (cursorSprite.isNearEnd(3)) {
                revealStep++;
            }
            if (currentScene != 71 && currentScene != 13 && currentScene != 11) {
                if (glyphTexts != null && hintBoxImage != null) {
                    g.drawImage(hintBoxImage, 1, 265 + hintOffset, 0);
                    drawGlyphText(glyphTexts[selectedIndex + 197], g, 8, 276 + hintOffset, hintBoxImage.getWidth() - 14, 0, 0xffffff);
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

    private void drawScrollList(Graphics g, int height) {
        // The scroll slides in from above by the part of its height not yet opened. height is the body
        // height between the two caps.
        if (currentScene == 91) {
            g.drawImage(scrollImage, 120, 8 - (scrollMaxHeight - scrollHeight) + 75 + 8, Graphics.TOP | Graphics.HCENTER);
            int o = 8 + scrollImage.getHeight() - (scrollMaxHeight - scrollHeight);
            g.setColor(255 << 16);
            // The body is filled from the 55-pixel strip starting at row 84 of the scroll image,
            // clipped to height minus both caps.
            g.setClip(120 - (scrollImage.getWidth() >> 1), o, scrollImage.getWidth(), height - (scrollImage.getHeight() << 1));
            for (byte row = 0; row < (height - (scrollImage.getHeight() << 1)) / 55 + 1; row++) {
                drawImageRegion(scrollImage, 0, 84, scrollImage.getWidth(), 55, 0, 120, o, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, 240, 320);
            // The bottom cap is the top cap drawn with TRANS_MIRROR_ROT180 and anchored by its bottom
            // edge.
            drawImageRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 120, height + 8 - (scrollMaxHeight - scrollHeight) + 68, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage(scrollImage, 120, 8 - (scrollMaxHeight - scrollHeight), Graphics.TOP | Graphics.HCENTER);
            int top = 8 + scrollImage.getHeight() - (scrollMaxHeight - scrollHeight);
            g.setColor(255 << 16);
            g.setClip(120 - (scrollImage.getWidth() >> 1), top, scrollImage.getWidth(), height - (scrollImage.getHeight() << 1));
            for (byte row = 0; row < (height - (scrollImage.getHeight() << 1)) / 55 + 1; row++) {
                drawImageRegion(scrollImage, 0, 84, scrollImage.getWidth(), 55, 0, 120, top, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, 240, 320);
            drawImageRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 120, height + 8 - (scrollMaxHeight - scrollHeight), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Row frame built from two halves: selected uses the left half plus its mirror and a shadow;
     * unselected uses the right half, mirrored and then plain.
     */
    private void drawDivider(Graphics g, int x, int y, boolean selected) {
        if (selected) {
            g.drawImage(dividerShadowImage, x + 1, y + dividerImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            drawImageRegion(dividerImage, 0, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(dividerImage, 0, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), Sprite.TRANS_MIRROR, x + (dividerImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(dividerImage, dividerImage.getWidth() >> 1, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(dividerImage, dividerImage.getWidth() >> 1, 0, dividerImage.getWidth() >> 1, dividerImage.getHeight(), 0, x + (dividerImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
        }
    }

	/**
	 * Inventory (scene 74): a 2x4 grid of 39-pixel cells per page of 8 items, four equip boxes for
	 * the current character, and popups checked in order: remove, sub-slot choice, worn-by-another
	 * warning, details, action menu, and otherwise grid navigation. Every popup ends with
	 * resetKeyState, so its keys reach nothing else.
	 */
	private void drawInventory(Graphics g) {
		cursorSprite.xPos = 30720;
		cursorSprite.yPos = 111 - (scrollMaxHeight - scrollHeight) << 8;
		cursorSprite.draw(graphics);
		drawPanelWide(graphics, listX, listY - scrollMaxHeight + scrollHeight, listWidth, listHeight);
		// eight items per page
		if (profile.getItems() != null) {
			GameData.pageCount = profile.getItems().length / 8;
			if (profile.getItems().length % 8 != 0) {
				++GameData.pageCount;
			}

			if (GameData.pageCount <= 0) {
				GameData.pageCount = 1;
			}
		} else {
			GameData.pageCount = 1;
		}

		int x = listX + 10;
		int y = listY + 10;

		byte row;
		for (row = 0; row < 2; ++row) {
			for (byte col = 0; col < 4; ++col) {
				graphics.drawImage(this.itemBoxImage, x + col * 39, y + row * 39 - scrollMaxHeight + scrollHeight, 0);
			}
		}

		drawSelector(graphics, x + 6, y + row * 39 - scrollMaxHeight + scrollHeight, 141, page, GameData.pageCount, true);

		for (byte pageIdx = 0; pageIdx < GameData.pageCount; ++pageIdx) {
			for (byte cellRow = 0; cellRow < 2; ++cellRow) {
				for (byte cellCol = 0; cellCol < 4; ++cellCol) {
					// Only the current page's items are drawn, and for them pageIdx * 156 and page
					// * 156 cancel out.
					if (profile.getItems() != null && (pageIdx << 3) + (cellRow << 2) + cellCol < profile.getItems().length && pageIdx == page) {
						profile.getItems()[(pageIdx << 3) + (cellRow << 2) + cellCol].drawIcon(graphics, this.gridImage, x + pageIdx * 156 + cellCol * 39 - page * 156, y + cellRow * 39 - scrollMaxHeight + scrollHeight, 0);
					}
				}
			}
		}

		if (!showSlotChoice) {
			itemCursorSprite.xPos = x + 2 + 1 + itemCursorCol * 39 << 8;
			itemCursorSprite.yPos = y + 32 + 1 + 1 + itemCursorRow * 39 - scrollMaxHeight + scrollHeight << 8;
			itemCursorSprite.draw(g);
		}

		// Selected index is page * 8 + row * 4 + column; page 1, row 1, column 2 gives 14.
		int selected = (page << 3) + (itemCursorRow << 2) + itemCursorCol;
		graphics.drawImage(this.userPropsBox, this.equipSlotPositions[0][0], this.equipSlotPositions[0][1] - (scrollMaxHeight - scrollHeight), 0);
		graphics.drawImage(this.userPropsBox, this.equipSlotPositions[1][0], this.equipSlotPositions[1][1] - (scrollMaxHeight - scrollHeight), 0);
		graphics.drawImage(this.userPropsBox, this.equipSlotPositions[2][0], this.equipSlotPositions[2][1] - (scrollMaxHeight - scrollHeight), 0);
		graphics.drawImage(this.userPropsBox, this.equipSlotPositions[3][0], this.equipSlotPositions[3][1] - (scrollMaxHeight - scrollHeight), 0);
		this.characterItems[GameData.slotCharacters[playerSlot]].drawFrame(this.equipSlotPositions[0][0], this.equipSlotPositions[0][1] - (scrollMaxHeight - scrollHeight), 0);
		// items worn by the current character
		if (profile.getItems() != null) {
			for (int itemIdx = 0; itemIdx < profile.getItems().length; ++itemIdx) {
				// An item whose wearer is the current character is worn by that character. Its
				// mode picks the equip slot, and a SLOT_SUB item goes to slot 2 or slot 3
				// depending on getValue.
				if (GameData.slotCharacters[playerSlot] == profile.getItems()[itemIdx].getWearer()) {
					if (profile.getItems()[itemIdx].getMode() == 0) {
						profile.getItems()[itemIdx].drawFrame(this.equipSlotPositions[0][0], this.equipSlotPositions[0][1] - (scrollMaxHeight - scrollHeight), 0);
					} else if (profile.getItems()[itemIdx].getMode() == Player2.SLOT_MAIN) {
						profile.getItems()[itemIdx].drawFrame(this.equipSlotPositions[1][0], this.equipSlotPositions[1][1] - (scrollMaxHeight - scrollHeight), 0);
					} else if (profile.getItems()[itemIdx].getMode() == Player2.SLOT_SUB) {
						if (profile.getItems()[itemIdx].getValue() == 0) {
							profile.getItems()[itemIdx].drawFrame(this.equipSlotPositions[2][0], this.equipSlotPositions[2][1] - (scrollMaxHeight - scrollHeight), 0);
						} else {
							profile.getItems()[itemIdx].drawFrame(this.equipSlotPositions[3][0], this.equipSlotPositions[3][1] - (scrollMaxHeight - scrollHeight), 0);
						}
					}
				}
			}
		}

		if (profile.getItems() != null && selected < profile.getItems().length) {
			drawGlyphText(glyphTexts[profile.getItems()[selected].getNameText()], graphics, 120, 160 - scrollMaxHeight + scrollHeight, 240, 2, 57969);
		}

		drawHeader(graphics, (byte) 3, -scrollMaxWidth + scrollWidth);
		// Remove confirmation showing the item name and count; confirm removes the item from the
		// profile.
		if (showUnlockDetail) {
			int left = panelX;
			int top = panelY - 4;
			drawPanel(graphics, left, top + 9, 195, 43);
			drawGlyphText(glyphTexts[105], graphics, left + 15, top + 20 + 2, 240, 0, 16777215);
			drawGlyphText(glyphTexts[profile.getItems()[selected].getNameText()], graphics, left + 15 + 12 + glyphTexts[105].length * 12, top + 20 + 2, 240, 0, 16765272);
			drawGlyphText(glyphTexts[111], graphics, left + 15, top + 20 + 2 + 15, 240, 0, 16777215);
			int countX = left + 15 + glyphTexts[111].length * 12 + 20;
			int countY = top + 20 + 2 + 15;
			drawNumber(num1Image, profile.getItems()[selected].getCount(), countX - 16, countY + 1, 2, 0, graphics);
			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth, 0);
			if (!isKeyJustPressed(1048576) && !isKeyJustPressed(512) && !isKeyJustPressed(65536)) {
				if (isKeyJustPressed(131072)) {
					showUnlockDetail = false;
				}
			} else {
				profile.removeItem(selected);
				showUnlockDetail = false;
				showRequirements = false;
			}

			resetKeyState();
		} else if (showSlotChoice) {
			int top = panelY - 4;
			drawPanel(graphics, 23, top + 9, 195, 33);
			drawGlyphText(glyphTexts[112], graphics, 120, top + 20 + 6, 195, 2, 16777215);
			itemCursorSprite.xPos = equipSlotPositions[2 + slotChoice][0] + 4 << 8;
			itemCursorSprite.yPos = equipSlotPositions[2 + slotChoice][1] + 31 + 4 << 8;
			itemCursorSprite.draw(g);
			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth, 0);
			if (!isKeyJustPressed(1048576) && !isKeyJustPressed(512) && !isKeyJustPressed(65536)) {
				if (isKeyJustPressed(131072)) {
					showSlotChoice = false;
				} else if (!isKeyJustPressed(4) && !isKeyJustPressed(256)) {
					if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						slotChoice = 1;
					}
				} else {
					slotChoice = 0;
				}
			} else {
				profile.equipItem(GameData.slotCharacters[playerSlot], profile.getItems()[selected].getKind(), selected, slotChoice);
				showSlotChoice = false;
			}

			resetKeyState();
		} else if (showEquippedWarning) {
			int top = panelY - 4;
			int left = panelX + 10;
			drawPanel(graphics, left, top + 9, 175, 42);
			drawGlyphText(glyphTexts[113], graphics, left + 17 + 3, top + 20 + 2, 175, 0, 16777215);
			drawGlyphText(glyphTexts[profile.getItems()[selected].getWearerName()], graphics, left + 17 + 3 + 5 + glyphTexts[113].length * 12, top + 20 + 2, 175, 0, 16765272);
			drawGlyphText(glyphTexts[114], graphics, left + 3 + 17 + 10 + (glyphTexts[113].length + glyphTexts[profile.getItems()[selected].getWearerName()].length) * 12, top + 20 + 2, 175, 0, 16777215);
			drawGlyphText(glyphTexts[115], graphics, left + 87, top + 20 + 2 + 15, 175, 2, 16711680);
			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth, 0);
			if (!isKeyJustPressed(65536) && !isKeyJustPressed(1048576) && !isKeyJustPressed(1048576)) {
				if (isKeyJustPressed(131072)) {
					showEquippedWarning = false;
				}
			} else {
				profile.unequipItem(selected);
				showEquippedWarning = false;
			}

			resetKeyState();
		} else if (showDetails) {
			drawPanel(graphics, 37, 42, 172, 241);
			graphics.setClip(47, 52, 152, 221);
			// the first pass also measures the text height
			if (profile.getItems()[selected].getKind() == 2) {
				if (measureText) {
					contentHeight = profile.getItems()[selected].drawSummary(graphics, detailSlots, profile.getItems(), 51, 56 - detailScroll, 172, true);
					measureText = false;
				} else {
					profile.getItems()[selected].drawSummary(graphics, detailSlots, profile.getItems(), 51, 56 - detailScroll, 172, true);
				}
			} else if (measureText) {
				contentHeight = profile.getItems()[selected].drawInfo(graphics, 51, 56, 172, GameData.slotCharacters[playerSlot]);
				measureText = false;
			} else {
				profile.getItems()[selected].drawInfo(graphics, 51, 56 - detailScroll, 172, GameData.slotCharacters[playerSlot]);
			}

			graphics.setClip(0, 0, 240, 320);
			drawMarkerAt(graphics, (byte) -1, (byte) 2, scrollMaxWidth - scrollWidth, 0);
			if (isKeyJustPressed(131072)) {
				showDetails = false;
			} else if (!isKeyJustPressed(1) && !isKeyJustPressed(64)) {
				if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
					// The scroll limit is contentHeight - 42 - 221 + 15. For example, a height of
					// 300 allows 52, reached in steps 15, 30, 45, 52. Text that fits does not
					// scroll at all.
					if (contentHeight - 42 - 221 + 15 <= 0) {
						return;
					}

					detailScroll += 15;
					if (detailScroll > contentHeight - 42 - 221 + 15) {
						detailScroll = contentHeight - 42 - 221 + 15;
					}
				}
			} else {
				detailScroll -= 15;
				if (detailScroll < 0) {
					detailScroll = 0;
				}
			}

			resetKeyState();
		} else if (showRequirements) {
			// Height is 15 pixels per option plus 24, placed so that the box ends 8 pixels above y
			// 300.
			int menuHeight = GameData.menuOptions.length * 15 + 24;
			int menuTop = 300 - menuHeight - 8;
			drawPanel(graphics, 14, menuTop, 22, menuHeight);

			for (byte i = 0; i < GameData.menuOptions.length; ++i) {
				g.setColor(9868694);
				g.drawRect(6, menuTop + i * 18 + 12, 30, 18);
				if (menuDepth == i) {
					// Option codes double as indices into glyphTexts for their labels.
					drawGlyphText(glyphTexts[GameData.menuOptions[i]], graphics, 22, menuTop + i * 18 + 15, 240, 2, 3720662);
				} else {
					drawGlyphText(glyphTexts[GameData.menuOptions[i]], graphics, 22, menuTop + i * 18 + 15, 240, 2, 8947848);
				}
			}

			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollMaxWidth - scrollWidth, 0);
			if (!isKeyJustPressed(1048576) && !isKeyJustPressed(512)) {
				if (isKeyJustPressed(131072)) {
					showRequirements = false;
				} else if (!isKeyJustPressed(1) && !isKeyJustPressed(64)) {
					if (isKeyJustPressed(2) || isKeyJustPressed(256)) {
						++menuDepth;
						if (menuDepth > GameData.menuOptions.length - 1) {
							menuDepth = (byte) (GameData.menuOptions.length - 1);
						}
					}
				} else {
					--menuDepth;
					if (menuDepth < 0) {
						menuDepth = 0;
					}
				}
			} else if (GameData.menuOptions[menuDepth] == 103) {
				if (profile.getItems()[selected].getKind() == 0) {
					showSlotChoice = true;
				} else {
					profile.equipItem(GameData.slotCharacters[playerSlot], profile.getItems()[selected].getKind(), selected, (byte) -1);
				}

				showRequirements = false;
			} else if (GameData.menuOptions[menuDepth] == 104) {
				if (profile.getItems()[selected].getWearer() == GameData.slotCharacters[playerSlot]) {
					profile.unequipItem(selected);
				} else {
					System.out.println("这个装备是:" + profile.getItems()[selected].getWearer() + "装备上了");
					showEquippedWarning = true;
				}

				showRequirements = false;
			} else if (GameData.menuOptions[menuDepth] == 105) {
				showUnlockDetail = true;
			} else if (GameData.menuOptions[menuDepth] == 108) {
				if (profile.getItems()[selected].getKind() == 2) {
					detailSlots = null;
					detailSlots = profile.mapSlots(profile.getItems()[selected].getLinkedIds());
				}

				showDetails = true;
				detailScroll = 0;
				measureText = true;
			} else if (GameData.menuOptions[menuDepth] == 106) {
				showRequirements = false;
			}

			resetKeyState();
		} else {
			drawMarkerAt(graphics, (byte) 1, (byte) 2, scrollMaxWidth - scrollWidth, 0);
			updateTransition(pendingMode);
			// Grid navigation: back leaves to 13 or 71 and refreshes the profile text; confirm
			// opens the action menu for an existing item; * and # change page; arrows move the
			// cursor and wrap.
			if (isIdle()) {
				if (isKeyJustPressed(131072)) {
					if (!dualSelect) {
						requestMode(13);
					} else {
						requestMode(71);
					}

					profile.refreshText();
				} else if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
					if (profile.getItems() == null) {
						return;
					} else if (selected > profile.getItems().length - 1) {
						return;
					} else {
						menuDepth = 0;
						showRequirements = true;
						GameData.menuOptions = null;
						// An unworn item gets the equip options when it belongs to the current
						// character, or when it is of kind 0 or 1 and has no owner; otherwise the
						// plain item options. A worn item only offers take-off.
						if (profile.getItems()[selected].getWearer() == Player2.NO_SLOT) {
							if (profile.getItems()[selected].getState() == GameData.slotCharacters[playerSlot]) {
								GameData.menuOptions = GameData.equipOptions;
							} else if ((profile.getItems()[selected].getKind() == 1 || profile.getItems()[selected].getKind() == 0)
									&& (profile.getItems()[selected].getState() == -1
											|| profile.getItems()[selected].getState() == GameData.slotCharacters[playerSlot])) {
								GameData.menuOptions = GameData.equipOptions;
							} else {
								GameData.menuOptions = GameData.itemOptions;
							}
						} else {
							System.out.println("这个道具被装备上了,只可以卸下，取消");
							GameData.menuOptions = GameData.unequipOptions;
						}
					}
				} else if (isKeyJustPressed(16384)) {
					--page;
					if (page < 0) {
						page = 0;
						return;
					}

					this.leftArrowFlash = 2;
				} else if (isKeyJustPressed(32768)) {
					++page;
					if (page > GameData.pageCount - 1) {
						page = GameData.pageCount - 1;
						return;
					}

					this.rightArrowFlash = 2;
				} else if (!isKeyJustPressed(4) && !isKeyJustPressed(256)) {
					if (!isKeyJustPressed(8) && !isKeyJustPressed(1024)) {
						if (!isKeyJustPressed(1) && !isKeyJustPressed(64)) {
							if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
								++itemCursorRow;
								if (itemCursorRow > 1) {
									itemCursorRow = 0;
								}
							}
						} else {
							--itemCursorRow;
							if (itemCursorRow < 0) {
								itemCursorRow = 1;
								return;
							}
						}
					} else {
						++itemCursorCol;
						if (itemCursorCol > 3) {
							itemCursorCol = 0;
							return;
						}
					}
				} else {
					--itemCursorCol;
					if (itemCursorCol < 0) {
						itemCursorCol = 3;
						return;
					}
				}
			}
		}

	}

	/**
	 * Draws a slot's name sprite above it, then the left frame of the mark image for the player's
	 * pick and the right frame for the opponent's.
	 */
	private void drawSlotImages(Graphics g, int slot, boolean firstSelected, boolean secondSelected) {
		nameSprite.xPos = GameData.slotPositions[slot][0] + 5 << 8;
		nameSprite.yPos = GameData.slotPositions[slot][1] - (scrollMaxHeight - scrollHeight) - 22 << 8;
		nameSprite.setSequence(GameData.slotCharacters[slot]);
		nameSprite.draw(g);
		if (firstSelected) {
			// The mark image holds two frames side by side, each userIconHalfWidth wide. The first
			// selection uses the left frame and the second the right.
			drawImageRegion(this.userIconImage, 0, 0, this.userIconHalfWidth, this.userIconHeight, 0, GameData.slotPositions[slot][0], GameData.slotPositions[slot][1] - (scrollMaxHeight - scrollHeight), Graphics.HCENTER | Graphics.VCENTER);
		}

		if (secondSelected) {
			drawImageRegion(this.userIconImage, this.userIconHalfWidth, 0, this.userIconHalfWidth, this.userIconHeight, 0, GameData.slotPositions[slot][0], GameData.slotPositions[slot][1] - (scrollMaxHeight - scrollHeight), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Clouds beside a picked slot: the player's is mirrored, 17 pixels to the left, and the
	 * opponent's 17 pixels to the right.
	 */
	private void drawSlotLabels(int slot, boolean firstSelected, boolean secondSelected) {
		if (firstSelected) {
			drawImageRegion(this.userCloudImage, 0, 0, this.userCloudImage.getWidth(), this.userCloudImage.getHeight(), Sprite.TRANS_MIRROR, GameData.slotPositions[slot][0] - 17, GameData.slotPositions[slot][1] + 23 - (scrollMaxHeight - scrollHeight), Graphics.HCENTER | Graphics.VCENTER);
		}

		if (secondSelected) {
			drawImageRegion(this.userCloudImage, 0, 0, this.userCloudImage.getWidth(), this.userCloudImage.getHeight(), 0, GameData.slotPositions[slot][0] + 17, GameData.slotPositions[slot][1] + 23 - (scrollMaxHeight - scrollHeight), Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Shows the label of the character in playerSlot; labelSprite must already exist (loading step
	 * 63).
	 */
	private static void updateLabelSequence() {
		labelSprite.setSequence(GameData.slotCharacters[playerSlot]);
	}

	private static void drawCursorPanel() {
		labelSprite.xPos = 30720;
		// This panel moves opposite to the other scrolled parts, since scrollMaxHeight is added here
		// rather than subtracted.
		labelSprite.yPos = 300 + scrollMaxHeight - scrollHeight << 8;
		labelSprite.draw(graphics);
	}

	/**
	 * Name plate of the character, cut from playerNameImage by its GameData.badgeRects entry.
	 */
	private void drawBadge(int slot) {
		drawImageRegion(this.playerNameImage, GameData.badgeRects[slot][0], GameData.badgeRects[slot][1], GameData.badgeRects[slot][2], GameData.badgeRects[slot][3], 0, 120, 211 - (scrollMaxHeight - scrollHeight), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Select board of six slots. Picked slots rise to 20 and others sink to 0. After confirm the
	 * player's slot blinks for 8 frames; then modes 13, 9, 86 and 87 switch at once, while others
	 * roll an opponent for 20 frames and blink it for 8 before building opponentOrder and
	 * switching.
	 */
	private void drawBoard(Graphics g, int x, int y, int first, int second, int mode) {
		for (byte idx = 0; idx < slotRise.length; ++idx) {
			if (first == idx || second == idx) {
				slotRise[idx] += 6;
				if (slotRise[idx] >= 20) {
					slotRise[idx] = 20;
				}
			} else {
				slotRise[idx] -= 6;
				if (slotRise[idx] <= 0) {
					slotRise[idx] = 0;
				}
			}
		}

		// blink the chosen slot until its timer runs out
		if (confirmDelay > 0) {
			itemEnabled[first] = confirmDelay % 2 != 0;
			--confirmDelay;
			if (confirmDelay == 0) {
				itemPressed[first] = true;
				// These four modes switch at once. Any other mode first waits out rollTicks of 20.
				if (mode == 13 || mode == 9 || mode == 86 || mode == 87) {
					requestMode(mode);
					rolling = false;
				} else {
					rollTicks = 20;
				}
			}
		}

		if (settleDelay > 0) {
			itemVisible[second] = settleDelay % 2 != 0;
			--settleDelay;
			if (settleDelay == 0) {
				opponentOrder[0] = GameData.slotCharacters[second];
				Vector v = new Vector();

				// Collects every index whose character differs from
				// slotCharacters[opponentOrder[0]]. At least five must remain, or the random
				// picks below run out.
				for (int i = 0; i < GameData.slotCharacters.length; ++i) {
					if (GameData.slotCharacters[i] != GameData.slotCharacters[opponentOrder[0]]) {
						v.addElement(String.valueOf(i));
					}
				}

				// fill the other entries with random remaining indices
				for (int i = 1; i < 6; ++i) {
					byte pick = (byte) GameData.random(0, v.size() - 1);
					String entry = (String) v.elementAt(pick);
					opponentOrder[i] = Integer.parseInt(entry);
					v.removeElementAt(pick);
				}

				requestMode(mode);
				rolling = false;
				itemChecked[second] = true;
			}
		}

		// The panel uses sequence 4 for slots 0 to 2 and 3 for slots 3 to 5, then the overlay
		// sequence 5 at the same place.
		if (first < 3) {
			cursorSprite.setSequence(4);
		} else {
			cursorSprite.setSequence(3);
		}

		cursorSprite.xPos = x << 8;
		cursorSprite.yPos = y << 8;
		cursorSprite.draw(g);
		cursorSprite.setSequence(5);
		cursorSprite.xPos = x << 8;
		cursorSprite.yPos = y << 8;
		cursorSprite.draw(g);
		if (itemEnabled[0] && itemVisible[0]) {
			this.drawSlotImages(g, 0, first == 0, second == 0);
		}

		if (itemEnabled[1] && itemVisible[1]) {
			this.drawSlotImages(g, 1, first == 1, second == 1);
		}

		if (itemEnabled[2] && itemVisible[2]) {
			this.drawSlotImages(g, 2, first == 2, second == 2);
		}

		if (itemEnabled[3] && itemVisible[3]) {
			this.drawSlotImages(g, 3, first == 3, second == 3);
		}

		if (itemEnabled[4] && itemVisible[4]) {
			this.drawSlotImages(g, 4, first == 4, second == 4);
		}

		if (itemEnabled[5] && itemVisible[5]) {
			this.drawSlotImages(g, 5, first == 5, second == 5);
		}

		if (itemEnabled[0] && itemVisible[0]) {
			this.drawSlotLabels(0, first == 0, second == 0);
		}

		if (itemEnabled[1] && itemVisible[1]) {
			this.drawSlotLabels(1, first == 1, second == 1);
		}

		if (itemEnabled[2] && itemVisible[2]) {
			this.drawSlotLabels(2, first == 2, second == 2);
		}

		if (itemEnabled[3] && itemVisible[3]) {
			this.drawSlotLabels(3, first == 3, second == 3);
		}

		if (itemEnabled[4] && itemVisible[4]) {
			this.drawSlotLabels(4, first == 4, second == 4);
		}

		if (itemEnabled[5] && itemVisible[5]) {
			this.drawSlotLabels(5, first == 5, second == 5);
		}

	}

	/**
	 * Draws the loading bar and the percentage. segments = value * 1000 / 2941, so 100 gives 34
	 * segments 3 pixels apart from x 70, the last at 169, and 50 gives 17. Value 0 draws no
	 * segment.
	 */
	private void drawProgressBar(Graphics g, int value) {
		int segments = value == 0 ? 0 : value * 1000 / 2941;

		for (byte idx = 0; idx < segments; ++idx) {
			int segmentX = 70 + idx * 3;
			g.setColor(11009792);
			g.fillRect(segmentX, 267, 2, 4);
			g.setColor(8570624);
			g.fillRect(segmentX, 267 + 3, 2, 1);
		}

		g.setColor(2105376);
		g.fillRect(70, 264, 100, 1);
		g.fillRect(70, 273, 100, 1);
		g.setColor(1186112);
		g.fillRect(70, 265, 100, 1);
		g.fillRect(70, 272, 100, 1);
		g.setColor(5921370);
		g.fillRect(70, 266, 100, 1);
		g.fillRect(70, 271, 100, 1);
		// Anchored TOP | RIGHT, this cap ends at x 71, just left of the 100 px bar. A second
		// copy is drawn at its right end.
		g.drawImage(this.barImage, 71, 260, Graphics.TOP | Graphics.RIGHT);
		drawImageRegion(this.barImage, 0, 0, this.barImage.getWidth(), this.barImage.getHeight(), Sprite.TRANS_MIRROR, 169, 260, Graphics.TOP | Graphics.LEFT);
		int color = 11403008;
		drawGlyphText(loadingGlyphTexts[13], graphics, 105, 287, 240, 2, color);
		// one glyph per decimal digit
		int digitX = 120;
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++) {
			drawGlyphText(loadingGlyphTexts[Integer.parseInt(digits.substring(i, i + 1))], g, digitX, 287, 240, 2, color);
			digitX += 6;
		}
		drawGlyphText(loadingGlyphTexts[12], graphics, digitX, 287, 240, 2, color);
		drawGlyphText(loadingGlyphTexts[13], graphics, digitX + 15, 287, 240, 2, color);
	}

    private void drawPillars(Graphics graphics)
    {
        // HCENTER | VCENTER centres the title on the 240x320 screen.
        graphics.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        scrollSky();
        for (byte i = 0; i < 4; i++) {
            // Pillars are drawn before being moved, so each frame shows the previous frame's
            // positions. Strip row i of titleLightImage starts at y = i*35.
            drawImageRegion(titleLightImage, 0, i * 35, 192, 35, 0, pillarX[i], pillarY[i], 0);
        }
        for (byte i = 0; i < 4; i++) {
            if (!pillarActive[i]) {
                if (GameData.random(0, 10) == 1) {
                    pillarActive[i] = true;
                    pillarSpeed[i] = GameData.random(0, 3);
                }
            } else {
                // The speed index 0..n adds 4 pixels per step to the base 10 per frame. It also
                // selects the lane, so pillarLanes must have an entry for every value
                // GameData.random(0, 3) can return.
                pillarX[i] -= (10 + (pillarSpeed[i] << 2));
                pillarY[i] = pillarLanes[pillarSpeed[i]];
                if (pillarX[i] < -192) {
                    pillarX[i] = 250;
                    pillarActive[i] = false;
                }
            }
        }
    }

    /**
     * The upper cloud moves left 4 pixels and the lower one right 5 pixels per frame; each wraps
     * round to come in again from the other side.
     */
    private void scrollSky()
    {
        drawImageRegion(cloudImage, 0, 0, 248, 101, 0, cloudTopX, cloudTopY, 0);
        drawImageRegion(cloudImage, 0, 101, 349, 132, 0, cloudBottomX, cloudBottomY, 0);
        cloudTopX -= 4;
        cloudBottomX += 5;
        if (cloudTopX < -248) {
            cloudTopX = 240;
        }
        if (cloudBottomX > 240) {
            cloudBottomX = -349;
        }
    }

    /**
     * Same as drawBackdrop.
     */
    private void paintBackdrop(Graphics graphics)
    {
        drawBackdrop(graphics);
    }

    /**
     * Copies the tiled menu background over the whole screen.
     */
    private void drawBackdrop(Graphics graphics)
    {
        graphics.drawImage(background, 0, 0, 0);
    }

    private static void drawLoadingTip()
    {
        // Colour 16763904 is 0xFFCC00. The frame drawn depends on loadingTipIndex counted from index
        // 60.
        drawGlyphText(loadingGlyphTexts[60 + loadingTipIndex], graphics, 24, 150, 197, 0, 16763904);
    }

    private void drawHeader(Graphics graphics, byte itemId, int y)
    {
        // An itemId of -1 means no item. In that case nothing is drawn and currentHeader is left
        // unchanged.
        if (itemId == -1) {
            return;
        }
        currentHeader = itemId;
        int width = GameData.itemRects[currentHeader][2];
        // The bar is centred on x=120, half the screen width. Anchored TOP | RIGHT, the left
        // cap ends where the fill begins.
        graphics.drawImage(itemBarImage, 120 - (width >> 1), y + 23, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(4342338);
        graphics.fillRect(120 - (width >> 1), y + 23, width, itemBarHeight);
        graphics.setColor(1315860);
        graphics.fillRect(120 - (width >> 1), y + 23 + 1, width, itemBarHeight - 2);
        drawImageRegion(itemBarImage, 0, 0, itemBarWidth, itemBarHeight, Sprite.TRANS_MIRROR, width + 120 - (width >> 1), y + 23, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(itemImage, GameData.itemRects[currentHeader][0], GameData.itemRects[currentHeader][1], GameData.itemRects[currentHeader][2], GameData.itemRects[currentHeader][3], 0, 120, y + 23, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Each icon entry has two frames side by side; left true takes the first, false the one at x +
     * width.
     */
    private void drawIcon(byte iconId, int x, int y, int anchor, boolean left)
    {
        drawImageRegion(iconSheet, GameData.iconRects[iconId][0] + (left ? 0 : GameData.iconRects[iconId][2]), GameData.iconRects[iconId][1], GameData.iconRects[iconId][2], GameData.iconRects[iconId][3], 0, x, y, anchor);
    }

    /**
     * Draws both soft-key markers with no inward x offset; y is their vertical offset, and a
     * positive y pushes them down.
     */
    private void drawMarkerPair(Graphics graphics, byte leftIndex, byte rightIndex, int y)
    {
        drawMarkerPairAt(leftIndex, rightIndex, y, 0);
    }

    /**
     * Like drawMarkerPair, with x moving both markers inward from the screen edges.
     */
    private void drawMarkerAt(Graphics graphics, byte leftIndex, byte rightIndex, int x, int y)
    {
        drawMarkerPairAt(leftIndex, rightIndex, y, x);
    }

    // Draws the text lines of the given page and returns the y below them
    private static int drawMenuItems(int x, int y, int page, int width)
    {
        // Page 0 draws fifteen lines from loadingGlyphTexts 22 to 36. Page 2 alternates cyan (0x00FFFF)
        // and white lines. Any other page returns y unchanged.
        if (page == 0) {
            for (byte i = 0; i < 15; i++) {
                y = drawGlyphText(loadingGlyphTexts[i + 22], graphics, x, y, width, 0, 16777215);
                y += 15;
            }
            return y;
        }
        if (page == 1) {
            y = drawGlyphText(loadingGlyphTexts[37], graphics, x, y, width, 0, 16777215);
            y += 15;
            drawGlyphText(loadingGlyphTexts[38], graphics, x, y, width, 0, 16777215);
            y += 15;
            drawGlyphText(loadingGlyphTexts[39], graphics, x, y, width, 0, 16777215);
            y += 15;
            drawGlyphText(loadingGlyphTexts[40], graphics, x, y, width, 0, 16777215);
            y += 15;
            drawGlyphText(loadingGlyphTexts[41], graphics, x, y, width, 0, 16777215);
            y += 15;
            drawGlyphText(loadingGlyphTexts[42], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[43], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[44], graphics, x, y, width, 0, 16777215);
        } else if (page == 100) {
            y = drawGlyphText(loadingGlyphTexts[45], graphics, x, y, width, 0, 16777215);
            y += 15;
        } else if (page == 2) {
            y = drawGlyphText(loadingGlyphTexts[46], graphics, x, y, width, 0, 65535);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[47], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[48], graphics, x, y, width, 0, 65535);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[49], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[50], graphics, x, y, width, 0, 65535);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[51], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[52], graphics, x, y, width, 0, 65535);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[53], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[54], graphics, x, y, width, 0, 65535);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[55], graphics, x, y, width, 0, 16777215);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[56], graphics, x, y, width, 0, 65535);
            y += 15;
            y = drawGlyphText(loadingGlyphTexts[57], graphics, x, y, width, 0, 16777215);
            y += 12;
        }
        return y;
    }

    private static void drawScrollMarker(Graphics graphics, int lineX, int top, int length, int index, int count)
    {
        graphics.setColor(6842472);
        graphics.drawLine(lineX, top, lineX, top + length);
        graphics.setColor(7171704);
        graphics.drawLine(lineX + 1, top, lineX + 1, top + length);
        graphics.setColor(2404619);
        // The thumb length is length/count with integer division. For example, length=100, count=5 and
        // index=2 draw the thumb from top+40 to top+60. A count of zero throws ArithmeticException.
        graphics.drawLine(lineX, top + index * (length / count), lineX, top + index * (length / count) + length / count);
        graphics.setColor(2396177);
        graphics.drawLine(lineX + 1, top + index * (length / count), lineX + 1, top + index * (length / count) + length / count);
    }

    /**
     * Dark panel: body from y + 11, a four-line rim at y + 5 to y + 8 and below the bottom edge,
     * side rims reaching 14 pixels left and 7 pixels right, and the bottom rim shifted 6 pixels
     * left. Corners come from darkPanelCorners.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(1644825);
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
        // The 14x11 and 8x8 corner pieces are reused for the opposite corners with TRANS_ROT180.
        drawImageRegion(darkPanelCorners, 0, 0, 14, 11, 0, x, y, Graphics.TOP | Graphics.RIGHT);
        drawImageRegion(darkPanelCorners, 14, 0, 8, 8, 0, x + width, y + 5, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(darkPanelCorners, 0, 0, 14, 11, Sprite.TRANS_ROT180, x + width - 6, y + height, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(darkPanelCorners, 14, 0, 8, 8, Sprite.TRANS_ROT180, x - 6, y + height - 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Same layout as drawPanel in the lighter fill 7697781 with lightPanelCorners; x moves in by
     * 14 and width shrinks by 22, so the rims fit inside the given box.
     */
    private void drawPanelWide(Graphics graphics, int x, int y, int width, int height)
    {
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
        drawImageRegion(lightPanelCorners, 0, 0, 14, 11, 0, x, y, Graphics.TOP | Graphics.RIGHT);
        drawImageRegion(lightPanelCorners, 14, 0, 8, 8, 0, x + width, y + 5, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(lightPanelCorners, 0, 0, 14, 11, Sprite.TRANS_ROT180, x + width - 6, y + height, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(lightPanelCorners, 14, 0, 8, 8, Sprite.TRANS_ROT180, x - 6, y + height - 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Fills the area with tileImage, cutting partial tiles at the right and bottom edges, then
     * draws the double border. A 100x40 area with a 32x32 tile gets three full columns, a 4-pixel
     * strip on the right and an 8-pixel row at the bottom.
     */
    private void drawTiledArea(Graphics graphics, int x, int y, int width, int height)
    {
        if (width <= tileWidth && height <= tileHeight) {
            drawImageRegion(tileImage, 0, 0, width, height, 0, x, y, 0);
        } else if (width <= tileWidth && height > tileHeight) {
            byte i;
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
            if (width % tileWidth > 0) {
                for (i = 0; i < height / tileHeight; i++) {
                    drawImageRegion(tileImage, 0, 0, width % tileWidth, tileHeight, 0, x + j * tileWidth, y + i * tileHeight, 0);
                }
                drawImageRegion(tileImage, 0, 0, width % tileWidth, height % tileHeight, 0, x + j * tileWidth, y + i * tileHeight, 0);
            }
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

    /**
     * Dark outer rectangle, then a light one 1 pixel inside it.
     */
    private static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(1776411);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(9868694);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Page selector: a bar between two arrows that light for a few frames after a page change,
     * optional end marks, and "value + 1 / pageCount" in small digits at its centre.
     */
    private void drawSelector(Graphics graphics, int x, int y, int width, int value, int pageCount, boolean showMarkers)
    {
        graphics.setColor(3881527);
        graphics.fillRect(x + 30 - 1, y, width - 60 + 1, 15);
        graphics.setColor(4671303);
        graphics.fillRect(x + 30, y + 1, width - 60, 13);
        if (leftArrowFlash > 0) {
            drawImageRegion(selectorImage, 0, 24, 30, 15, 0, x, y, 0);
            leftArrowFlash--;
        } else {
            drawImageRegion(selectorImage, 0, 9, 30, 15, 0, x, y, 0);
        }
        if (rightArrowFlash > 0) {
            drawImageRegion(selectorImage, 0, 24, 30, 15, Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
            rightArrowFlash--;
        } else {
            drawImageRegion(selectorImage, 0, 9, 30, 15, Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (showMarkers) {
            drawImageRegion(selectorImage, 0, 0, 10, 9, 0, x + 15, y + 3, 0);
            drawImageRegion(selectorImage, 10, 0, 9, 9, 0, x + width - 15, y + 3, Graphics.TOP | Graphics.RIGHT);
        }
        // The value is shown one-based, right-aligned ending 3 pixels left of centre. The glyph
        // drawn next separates it from pageCount, which is left-aligned 5 pixels right of centre.
        drawNumber(smallNumberImage, value + 1, smallNumberImage.getHeight() / 2, smallNumberImage.getHeight() / 2, x + (width >> 1) - 3, y + 5, 1, 1, graphics);
        drawImageRegion(selectorImage, 19, 2, 5, 5, 0, x + (width >> 1) - 2, y + 5, 0);
        drawNumber(smallNumberImage, pageCount, smallNumberImage.getHeight() / 2, smallNumberImage.getHeight() / 2, x + (width >> 1) + 5, y + 5, 1, 0, graphics);
    }

    // Draws value from a strip of ten digit glyphs, one clipped glyph at a time;
    // alignMode selects left-aligned (0), right-aligned (1) or centred (2) output
    private static int drawNumber(Image image, int value, int srcY, int height, int x, int y, int unused, int alignMode, Graphics graphics)
    {
        int gap = 1;
        int glyphWidth = image.getWidth() / 10;
        String text = Integer.toString(value);
        if (alignMode == 0) {
            for (int j = 0; j < text.length(); j++) {
                int digit = text.charAt(j) - 48;
                graphics.setClip(x, y, glyphWidth, height);
                // Shifting the strip left by digit cells puts that digit under the one-glyph clip.
                // Drawing it srcY higher shows the image rows from srcY downwards.
                // drawSelector passes half the image height, which shows the lower half.
                graphics.drawImage(image, x + -digit * glyphWidth, y - srcY, 0);
                x += glyphWidth + gap;
            }
        } else if (alignMode == 1) {
            for (int j = text.length() - 1; j >= 0; j--) {
                x -= glyphWidth;
                int digit = text.charAt(j) - 48;
                graphics.setClip(x, y, glyphWidth, height);
                graphics.drawImage(image, x + -digit * glyphWidth, y - srcY, 0);
                x -= gap;
            }
        } else if (alignMode == 2) {
            x -= text.length() * glyphWidth / 2;
            for (int j = 0; j < text.length(); j++) {
                int digit = text.charAt(j) - 48;
                graphics.setClip(x, y, glyphWidth, height);
                graphics.drawImage(image, x + -digit * glyphWidth, y - srcY, 0);
                x += glyphWidth + gap;
            }
        }
        lastTextX = x;
        graphics.setClip(0, 0, 240, 320);
        return x;
    }

    private void drawMarker(int itemId, boolean left, int markerY, int markerX)
    {
        if (itemId == -1) {
            return;
        }
        byte halfW = (byte) (markerSheetWidth >> 1);
        byte halfH = (byte) (markerSheetHeight >> 1);
        // The left marker uses the left half of the sheet and sits at the left edge. The other
        // uses the right half and is placed from the right edge, 239 - halfW - markerX. A positive
        // markerY pushes both below the screen bottom.
        drawImageRegion(markerImage, left ? 0 : halfW, 0, halfW, halfH, 0, left ? markerX + 1 : 239 - halfW - markerX, 319 - halfH + markerY, 0);
        // HCENTER | VCENTER centres the item icon inside the marker frame drawn just before it.
        drawImageRegion(markerIconImage, GameData.markerRects[itemId][0], GameData.markerRects[itemId][1], GameData.markerRects[itemId][2], GameData.markerRects[itemId][3], 0, left ? markerX + 1 + (halfW >> 1) : 239 - (halfW >> 1) - markerX, 319 - (halfH >> 1) + markerY,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawMarkerPairAt(byte leftIndex, byte rightIndex, int y, int x)
    {
        drawMarker(leftIndex, true, y, x);
        drawMarker(rightIndex, false, y, x);
    }

    /**
     * centerX carries the transition slide, so the dial comes in with the panel.
     */
    private void drawVolumeMeter(Graphics graphics, int centerX, int centerY, int level)
    {
        graphics.drawImage(volumeBoxImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        for (byte i = 0; i < maxVolume; i++) {
            // Every point first gets the frame at column volumeDotPositions.length, so the marker sheet
            // needs volumeDotPositions.length + 1 frames.
            drawImageRegion(volumeDotsImage, volumeDotWidth * volumeDotPositions.length, 0, volumeDotWidth, volumeDotHeight, 0, volumeDotPositions[i][0], volumeDotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
        }
        // The first level points are then overdrawn with frames in reverse column order, so level
        // must not exceed maxVolume or volumeDotPositions.length.
        for (byte i = 0; i < level; i++) {
            drawImageRegion(volumeDotsImage, volumeDotWidth * (volumeDotPositions.length - 1 - i), 0, volumeDotWidth, volumeDotHeight, 0, volumeDotPositions[i][0], volumeDotPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

	private void drawBox(Graphics graphics, int posX, int posY, int width, int height, boolean selected)
	{
		// The inner frame is inset 4 pixels; the outline below is drawn only when selected is true.
		drawFrameBorder(graphics,posX+4,posY+4,width-7,height-7);
		
		if (selected)
		{
			graphics.setColor(0);
			graphics.drawRect(posX, posY, width, height);
			graphics.setColor(0xa88a2f);
			graphics.drawRect(posX + 1, posY + 1, width - 2, height - 2);
			graphics.setColor(0);
			graphics.drawLine(posX, posY + height - 2, posX + width, posY + height - 2);
		}
	}

	/**
	 * Maps level 0 to 7 onto VolumeControl 0 to 98 by multiplying by 14, so 2 gives 28. Nothing
	 * happens with sound off, and a failure is shown and printed through logException.
	 */
	private static void setVolume(int volume) {
		if (!GameCanvas.soundEnabled) {
			return;
		}
		volume *= 14;
		try {
			System.out.println("vol=" + volume);
			VolumeControl volumeControl = (VolumeControl) audioPlayer.getControl("VolumeControl");
			volumeControl.setLevel(volume);
		} catch (Exception e) {
			logException("setVolume=" + volume, e);
		}
	}
	
	/**
	 * Starts /trackNames[track].mid as MIDI with the given loop count, where -1 loops without end
	 * in MMAPI. A request for the track already playing returns early, so scenes can call it every
	 * frame without restarting it.
	 */
	static void playTrack(int track, int loopCount) {
	
		if (!GameCanvas.soundEnabled) {
			return;
		}
		if (track < 0) {
			return;
		}
		try {
			if (currentTrack == track) {
				return;
			}
			stopMusic();
			currentTrack = track;
			final String fileName = GameCanvas.trackNames[track] + ".mid";
			final InputStream resourceAsStream = GameCanvas.class.getResourceAsStream(fileName);
			GameCanvas.audioPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
			GameCanvas.audioPlayer.realize();
			currentTrack = track;
			setVolume(volumeLevel);
			GameCanvas.audioPlayer.setLoopCount(loopCount);
			GameCanvas.audioPlayer.start();
		
		} catch (Exception e) {
			logException("PlayerEXception=" + track, e);
		}
	}
	
	/**
	 * Forgets the current track even when there is no player, so the next playTrack starts it
	 * again; then closes and drops the player.
	 */
	public static void stopMusic() {
	
		currentTrack = -1;
		try {
			if (GameCanvas.audioPlayer == null) {
				return;
			}
			GameCanvas.audioPlayer.stop();
			GameCanvas.audioPlayer.close();
			GameCanvas.audioPlayer = null;
			System.gc();
		} 
	catch (Exception e) {
			logException("PlayerEXception=" + currentTrack, e);
		}
	}

	/**
	 * Signed byte from the stream; an IOException passes through rethrow unchecked.
	 */
	static byte readByte(final DataInputStream dataInputStream) { 
		try {
			return dataInputStream.readByte();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Byte from 0 to 255.
	 */
	static int readUnsignedByte(final DataInputStream dataInputStream) {
		try {
			return dataInputStream.readByte() & 0xFF;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Big-endian unsigned 16-bit value: bytes 01 02 give 258.
	 */
	static int readUnsignedShort(final DataInputStream dataInputStream) { 
		try {
			return ((dataInputStream.readByte() & 0xFF) << 8) | (dataInputStream.readByte() & 0xFF);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Big-endian signed 16-bit value: bytes FF FE give -2.
	 */
	static short readShort(final DataInputStream dataInputStream) { 
		try {
			return (short)((dataInputStream.readByte()<< 8) | (dataInputStream.readByte() & 0xFF));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Big-endian 32-bit value built from four bytes.
	 */
	static int readInt(final DataInputStream dataInputStream) { 
		try {
			return (dataInputStream.readByte() & 0xFF) << 24 | (dataInputStream.readByte() & 0xFF) << 16 | (dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	// Reads length bytes into the start of buffer; returns -1 on error or if the buffer is too small.
	static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length)
	{
		if (buffer == null)
		{
			return -1;
		}
		if (length > buffer.length)
		{
			return -1;
		}
		int i = 0;
		while (i < length)
		{
			try
			{
				buffer[i] = stream.readByte();
				i++;
			}
			catch (Exception ex)
			{
				return -1;
			}
		}
		return i;
	}
	
	/**
	 * Draws through the shared graphics field, not a Graphics passed by the caller. Any exception,
	 * such as a region outside the image or a null image, is swallowed and nothing is drawn.
	 */
	public static void drawImageRegion(Image image, int xSrc, int ySrc, int widthR, int heightR, int transform, int posX, int posY, int anchor)
	{
		try {
			graphics.drawRegion(image, xSrc, ySrc, widthR, heightR, transform, posX, posY, anchor);
		} catch (Exception ex){
		}
	}

	/**
	 * Draws the context and the exception text in red over the current frame and prints the stack
	 * trace.
	 */
	private static void logException(String context, Exception ex)
	{
		graphics.setColor(0xff0000);
		graphics.drawString(context, 10, 10, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(ex.toString(), 0, 50, Graphics.TOP | Graphics.LEFT);
		System.out.println("Catch Exception in: " + context);
		ex.printStackTrace();
	}
	
	/**
	 * Returns null when the image cannot be created.
	 */
	private static Image loadImage(String imgName)
	{
		Image img = null;
		try
		{
			img = Image.createImage(imgName);
		}
		catch (Exception e1)
		{
		}

		return img;
	}

	// Rethrows any throwable unchecked, so the stream readers need no throws clause.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
