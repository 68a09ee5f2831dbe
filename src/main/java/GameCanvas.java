import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static String[] strings = { "开发商：", "示例游戏工作室", "出品", "为天降神兵", "之恶斗商纣", "游戏的软件著作权人", "客服电话：", "000-00000000", "客服邮箱：", "support@", "studio.example" };

	private boolean loaded = false;

	private static Image backgroundImage;

	private static boolean soundOn;

	private static String[] resourceNames;

	private static byte[][] slotTable;

	static final int resourceCount;

	public static Screen2[] sprites;

	public static Screen2 currentScreen;

	static Actor2[] frames;

	static byte[] buffer;

	static int[] entryOffsets;

	static short[] entryParams;

	private static int entryCount;

	static Actor[] actionTable;

	static short[] nextLinks;

	private static short[] prevIndex;

	static int activeHead;

	private static int freeHead;

	private static short[] drawNext;

	private static int drawCursor;

	private static int[] slotIds;

	private static int activeCount;

	static int cursor;

	private static int groupCount;

	private static short[] groupIds;

	private static byte[] groupSizes;

	private static short[][] groupFrames;

	static byte[][][] frameParts;

	static int scriptGroup;

	static int scriptTick;

	static int scriptTime;

	private static int scriptRecord;

	private static Actor cursorNode;

	private static boolean scriptRunning;

	static int baseX;

	static int baseY;

	private static short[] viewRect;

	private static int recordCount;

	static int[] recordFlags;

	private static int loadCursor;

	private static short[] recordSlots;

	private static int frameCount;

	private static int triggerRecord;

	static int leftSpawnX;

	private int leftSpawnY;

	static int rightSpawnX;

	private int rightSpawnY;

	static int menuCursor;

	static int difficulty;

	static Actor markerA;

	static Actor markerB;

	private Image bgImage;

	public static int screenWidth;

	static boolean flagWide;

	private Image confirmBackground;

	private Font hudFont;

	private static long frameStartMillis;

	private static Image[] backgrounds;

	private boolean firstPaint;

	private Image barFillImage;

	private Image barBackImage;

	private Image barEndImage;

	private int barWidth;

	private Image smallBarImage;

	private int smallBarWidth;

	private Image bottomBarImage;

	private int bottomBarWidth;

	private static Image[] hudImages;

	private Image num3Image;

	private Image comboDigitsImage;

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

	private static short[] barX;

	private static int barLeftTick;

	private static int barRightTick;

	private int[] keyCodes;

	static boolean[] flags;

	static int countdownTimer;

	private static short[] enemyY;

	private static short[] enemyX;

	private static int comboState;

	private static int comboStyle;

	private static int cooldownBase;

	static int cursorX;

	private static int idleTimer;

	private static int flashTimer;

	private static int shakeTimer;

	private static int pulseTimer;

	static int cursorPos;

	static boolean inputLocked;

	static int lastKeyCode;

	static boolean[] keyStates;

	static int fillR;

	static int fillG;

	static int fillB;

	static boolean fillPending;

	static boolean firstRun;

	static short[][] frameTable;

	static short[][] animFrames;

	private static int animFrame;

	private static int animOn;

	private static int animTick;

	private static boolean animLooping;

	private static int animDelay;

	static int waveIndex;

	static boolean paused;

	static boolean[] sideReady;

	static int roundIndex;

	private static int[] statBuffer;

	static boolean tipHidden;

	static int tipIndex;

	private static Actor tipActor;

	private static int tipState;

	static short[][] tipSteps;

	static int tipStride;

	private static int loadStep;

	static int gameState;

	static int nextState;

	static Graphics screenGraphics;

	private int pointerX;

	private int pointerY;

	private static int loadProgress;

	private static int loadTotal;

	private static Image[] loadingImages;

	static boolean ready;

	private static int menuX;

	private static int menuY;

	private static int menuWidth;

	private static int menuHeight;

	private static int menuRow;

	private static int menuCol;

	private static int menuTop;

	private static int menuScroll;

	private static int menuCount;

	private static int[] menuValues;

	private static int textOffset;

	private static int textLength;

	private static byte[] textBuffer;

	private static int textIndex;

	public static String[] stringTable;

	private static byte[] fontWidths;

	static byte[][][] animations;

	private static byte[][][] dialogTexts;

	private static DataInputStream input;

	private static Actor dialogActor;

	private static Actor[] dialogActors;

	private static Actor speakerLeft;

	private static Actor speakerRight;

	private Image menuImage;

	private Image menuCursorImage;

	private Image menuFrameImage;

	private Image menuTitleImage;

	private Actor menuActor;

	private Image logoImage;

	static Player2 actorManager;

	private Actor selectActor;

	private static Actor previewLeft;

	private static Actor previewRight;

	private static int[] previewX;

	private static int[] previewY;

	private static byte selectIndex;

	private static boolean[] pauseFlags;

	private static boolean confirmExit;

	private static boolean confirmSound;

	private static boolean confirmMenu;

	private static int dialogIndex;

	private static int dialogLine;

	private Image dialogBoxImage;

	private int dialogX;

	private int dialogY;

	private Image portraitImage;

	private Image nameplateImage;

	private Image arrowImage;

	private byte portraitLeft;

	private byte portraitRight;

	private Image winImage;

	private Image loseImage;

	private int resultX;

	private int resultY;

	private static Image curtainImage;

	private Image gemImage;

	private static Image sparkImage;

	private static Image flameImage;

	private static Image flashImage;

	private static byte effectFrame;

	private static Image lightningImage;

	private Image menuIndexImage;

	private Image lowerMenuImage;

	private byte menuRowIndex;

	private byte menuColIndex;

	private static byte menuPage;

	private byte menuDepth;

	static Image iconImage1;

	static Image iconImage2;

	static Image iconImage3;

	static Image iconImage4;

	static Image iconImage5;

	private Image heroFaceImage;

	private Image heroNameImage;

	private Image heroFrameImage;

	private int heroFaceX;

	private int heroFaceY;

	private Image skillIconImage;

	private Image skillNameImage;

	private static Image shadowImage;

	private boolean switchPending;

	private static byte[] bytesBuf;

	private static boolean[] heroUnlocked;

	private static boolean[] heroSelected;

	private static boolean[] heroUsed;

	private static boolean[] heroDefeated;

	private static byte stageIndex;

	private static byte stageRow;

	private static byte stageCol;

	static byte dirCode;

	private static byte selectedStage;

	private static boolean stageCleared;

	private static int stageTimer;

	private static byte winCount;

	private static byte loseCount;

	private static boolean winShown;

	private static boolean loseShown;

	private static boolean resultShown;

	private static byte resultStep;

	private static boolean saveDirty;

	private static boolean loadDone;

	private static boolean restartPending;

	private static byte saveSlot;

	private static int[][] saveData;

	static int bonusCount;

	private static int bonusX;

	private static int bonusY;

	private static boolean bonusVisible;

	private static int bannerX;

	private static int bannerY;

	private static int bannerSpeed;

	private static int bannerTicks;

	private static int bannerWidth;

	private static int bannerHeight;

	private static boolean bannerDone;

	private static int shakeX;

	private static int shakeY;

	private static boolean shaking;

	static int hintIndex;

	private static int hintTimer;

	private static int hintX;

	private static int hintY;

	private static int hintSpeed;

	private static int hintWidth;

	private static int hintHeight;

	private static Image hintImage;

	private static byte hintFrame;

	private static Image arrowLeftImage;

	private Image arrowRightImage;

	private static int arrowX;

	private static int arrowY;

	private Image pauseImage;

	private Image resumeImage;

	private Image helpImage;

	private Image quitImage;

	private static int pauseX;

	private static int pauseY;

	private Image helpPageImage;

	private static int helpPage;

	private static Image titleImage;

	private static byte titleFrame;

	private static Image pressKeyImage;

	private static Image copyrightImage;

	private static boolean soundPrompted;

	private static short promptBlink;

	private boolean creditsScrolling;

	private boolean creditsDone;

	private int creditsY;

	private int creditsSpeed;

	private int creditsHeight;

	private byte[] creditsData;

	private static byte creditsPage;

	private Image mapImage;

	private Image mapMarkImage;

	private Image mapPathImage;

	private short mapX;

	private short mapY;

	private short mapTargetX;

	private short mapTargetY;

	private boolean[] mapVisited;

	private short[] mapPointX;

	private short[] mapPointY;

	private int[] mapPointState;

	private short[] mapPointLevel;

	private byte mapCursor;

	private static int killCount;

	private static int hitCount;

	private static int comboCount;

	private static int maxCombo;

	private static int damageDealt;

	private static int damageTaken;

	private static int timeUsed;

	private static int scoreBase;

	private static int scoreBonus;

	private static int scoreTotal;

	private static int bestScore;

	private static int goldEarned;

	private static int expEarned;

	private static int itemCount;

	private static int rankIndex;

	private static int rankTimer;

	private static int resultTimer;

	private byte fadeStep;

	private byte fadeDir;

	private UnitSlot[] actorList;

	private int[][] mapPoints;

	private final int[][] routePoints;

	private final int mapPointCount;

	private static int currentMusic;

	public static Player musicPlayer;

	private static String[] musicFiles;

	static int soundLevel;

	private static int soundTimer;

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
		slotTable = new byte[][] { { 6, 18 }, { 7, 18 }, { 8, 18 }, { 9, 18 }, { 10, 18 }, { 11, 18 } };
		sprites = new Screen2[resourceCount = resourceNames.length + 1];
		cursor = 0;
		viewRect = new short[4];
		triggerRecord = -1;
		menuCursor = 0;
		difficulty = 0;
		backgrounds = new Image[4];
		hudImages = new Image[2];
		charIndexA = 0;
		charIndexB = 1;
		barX = new short[2];
		barLeftTick = 0;
		barRightTick = 0;
		flags = new boolean[2];
		enemyY = new short[] { 17, 10, 17, 10 };
		enemyX = new short[] { 36, 44, 205, 197 };
		keyStates = new boolean[2];
		firstRun = false;
		frameTable = new short[0][];
		animFrames = new short[0][];
		animLooping = false;
		paused = false;
		sideReady = new boolean[2];
		roundIndex = 0;
		statBuffer = new int[6];
		short[] hintColumns = { 20, 74, 166, 222 };
		short[] hintRows = { 60, 180 };
		loadStep = 0;
		nextState = 0;
		loadingImages = new Image[3];
		Font.getFont(0, 0, 8);
		Font.getFont(0, 1, 16);
		ready = true;
		String[] prompts = { "连接中，请稍后", "连接成功", "连接失败", "输入信息有误", "确定退出游戏？", " 是否开启声音？", "返回主菜单？" };
		menuValues = new int[6];
		byte[] frameCounts = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
		pauseFlags = new boolean[3];
		confirmExit = false;
		confirmSound = false;
		confirmMenu = false;
		dialogLine = 0;
		menuPage = 0;
		bytesBuf = new byte[6];
		heroUnlocked = new boolean[6];
		heroSelected = new boolean[6];
		heroUsed = new boolean[6];
		heroDefeated = new boolean[6];
		stageIndex = 0;
		stageRow = 0;
		stageCol = 0;
		dirCode = 0;
		selectedStage = -1;
		stageCleared = false;
		stageTimer = 0;
		winCount = 0;
		loseCount = 0;
		winShown = false;
		loseShown = false;
		resultShown = false;
		resultStep = 0;
		saveDirty = false;
		loadDone = false;
		restartPending = false;
		saveSlot = 0;
		saveData = null;
		bonusCount = 0;
		bonusX = 0;
		bonusY = 0;
		bonusVisible = true;
		bannerX = 0;
		bannerY = -50;
		bannerSpeed = 0;
		bannerTicks = 0;
		bannerWidth = 0;
		bannerHeight = 0;
		bannerDone = false;
		shakeX = 0;
		shakeY = 0;
		hintIndex = 0;
		hintTimer = 0;
		hintX = 0;
		hintY = 0;
		hintSpeed = 5;
		hintWidth = 0;
		hintHeight = 0;
		hintFrame = 0;
		helpPage = 0;
		titleFrame = 0;
		creditsPage = 0;
		currentMusic = -1;
		musicPlayer = null;
		musicFiles = new String[] { "/game_cg", "/game_menu", "/game_win", "/game_lost", "/game_01", "/game_02", "/game_03",
				"/game_04", "/game_05", "/game_06" };
		soundLevel = 2;
		String[] mimeTypes = { "audio/x-wav", "audio/mpeg" };
		String[] soundFiles = { "/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav" };
		soundTimer = 0;
	}

	/**
	 * True only if id appears in the slotTable row of one of the two chosen characters (charIndexA
	 * or charIndexB); rows of other characters are skipped.
	 */
	private static boolean hasSlot(final int id) {
		for (int i = 0; i < slotTable.length; i++) {
			if (charIndexA != i && charIndexB != i) {
				continue;
			}
			for (int j = 0; j < slotTable[i].length; ++j) {
				if (slotTable[i][j] == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fixed pool of 200 actors, all allocated up front. nextLinks and prevIndex form doubly linked
	 * lists in which each slot sits on exactly one list: the free list or the active list.
	 */
	private static void initPool() {
		actionTable = new Actor[200];
		nextLinks = new short[200];
		prevIndex = new short[200];
		drawNext = new short[200];
		slotIds = new int[200];
		for (int i = 0; i < 200; i++) {
			actionTable[i] = new Actor();
		}
		resetPool();
	}

	private static void resetPool() {
		activeCount = 0;
		for (int i = 0; i < 200; i++) {
			// At first the free list runs 0,1,...,199. The ends are cut with -1 after the loop,
			// and the active list starts empty.
			nextLinks[i] = (short) (i + 1);
			prevIndex[i] = (short) (i - 1);
			actionTable[i].slot = -1;
			actionTable[i].reset();
			// Handle for an actor not backed by a record. The low 6 bits hold the slot and each
			// release subtracts 64 from it. For slot 5 the handle is -69 at first, then -133, and
			// -69 & ... decodes as 69 & 63 = 5 in find.
			slotIds[i] = -i - 64;
		}
		nextLinks[199] = -1;
		prevIndex[0] = -1;
		freeHead = 0;
		activeHead = -1;
	}

	//激活单位
	static Actor acquire(int p_id, final boolean fromPool) {
		// Takes the head of the free list and pushes it onto the active list. Returns null when
		// the pool is exhausted or attach refuses.
		int slot;
		if ((slot = freeHead) < 0) {
			return null;
		}
		// 已有实例的记录不重复创建，除非强制
		if (p_id >= 0 && !fromPool && recordSlots[p_id] >= 0) {
			return null;
		}
		// A record-backed actor (p_id >= 0) is indexed through recordSlots. Any other actor gets
		// the slot's current handle as its recordIndex.
		if (actionTable[slot].attach((short) slot, p_id)) {
			if (p_id >= 0) {
				recordSlots[p_id] = (short) slot;
			} else {
				actionTable[slot].recordIndex = p_id = slotIds[slot];
			}
			// The slot is unlinked from the free list before it is linked to the active list,
			// because nextLinks[slot] is reused for the new list.
			if ((freeHead = nextLinks[slot]) >= 0) {
				prevIndex[freeHead] = -1;
			}
			nextLinks[slot] = (short) activeHead;
			if (activeHead >= 0) {
				prevIndex[activeHead] = (short) slot;
			}
			activeHead = slot;
			++activeCount;
			// enterState runs only for record-backed actors, after linking, so the actor is
			// already counted and reachable.
			if (p_id >= 0) {
				actionTable[slot].enterState();
			}
			return actionTable[slot];
		}
		return null;
	}

	//删除单位
	static Actor release(final int idx) {
		// Reverses acquire: unlinks the slot from the active list and pushes it onto the free
		// list. Any exception, such as a bad index, gives null and leaves the lists as they were.
		try {
			if (actionTable[idx].detach()) {
				final int recordIdx = actionTable[idx].recordIndex;
				if (recordIdx >= 0) {
					recordSlots[recordIdx] = -1;
				} else {
					// Moves the handle to a new generation, so handles kept from before no longer
					// match in find.
					slotIds[idx] -= 64;
				}
				// With no predecessor the slot was the active head, so the head moves on.
				if (prevIndex[idx] >= 0) {
					nextLinks[prevIndex[idx]] = nextLinks[idx];
				} else {
					activeHead = nextLinks[idx];
				}
				if (nextLinks[idx] >= 0) {
					prevIndex[nextLinks[idx]] = prevIndex[idx];
				}
				nextLinks[idx] = (short) freeHead;
				prevIndex[idx] = -1;
				if (freeHead >= 0) {
					prevIndex[freeHead] = (short) idx;
				}
				freeHead = idx;
				--activeCount;
				return actionTable[idx];
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * Looks up a live actor by record index or by handle. A record with no live actor is created
	 * on demand, even if an instance already exists. A negative handle resolves only if its
	 * generation still matches slotIds, otherwise the result is null.
	 */
	private static Actor find(final int id) {
		int slot;
		if (id >= 0) {
			slot = recordSlots[id];
		} else {
			final int index = -id & 0x3f;
			slot = (id == slotIds[index]) ? index : -1;
		}
		if (slot < 0) {
			if (id >= 0) {
				return acquire(id, true);
			}
			return null;
		}
		return actionTable[slot];
	}

	private static void clearSelection() {
		scriptGroup = -1;
		scriptTick = -1;
		short slot;
		if ((slot = recordSlots[scriptRecord]) >= 0) {
			// Flag 0x40 is set before the script actor is released, so the record stays marked
			// after its slot is freed.
			recordFlags[scriptRecord] |= 0x40;
			release(actionTable[slot].slot);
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

	private static void resetAll() {
		resetPool();
		frameCount = 0;
		// resetPool dropped every actor, so no record may still point at a slot.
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

	private static void update() {
		int i = activeHead;
		// 教学提示：满足当前步骤条件后进入下一步
		if (hasFlag(1) && !tipHidden) {
			// tipSteps holds tipStride steps per character, taken one after another. Character 1
			// with tipIndex 2 reads row tipStride + 2.
			short[] step = tipSteps[tipIndex + charIndexA * tipStride];
			if (tipActor.animState != 17) {
				if (step[0] == 0) {
					if (Actor.heroA.status == 0) {
						// Step values 30 and 40 use their own flag bits. Any other value v tests
						// bit 4 + v, so v = 2 tests 64.
						if (step[1] == 30) {
							if (hasActorFlag(Actor.heroA, 16384)) {
								advanceTip();
							}
						} else if (step[1] == 40) {
							if (hasActorFlag(Actor.heroA, 32768)) {
								advanceTip();
							}
						} else if (hasActorFlag(Actor.heroA, 1 << 4 + step[1])) {
							advanceTip();
						}
					}
				} else if (Actor.heroA.health < Actor.heroB.health) {
					tipActor.setAction(step[2], false);
					if (Actor.heroA.animState == step[1]) {
						advanceTip();
					}
				} else if (step.length > 3) {
					tipActor.setAction(step[4], false);
					if (Actor.heroA.animState == step[3]) {
						advanceTip();
					}
				} else if (Actor.heroA.animState == step[1]) {
					advanceTip();
				}
			}
		}
		for (; i >= 0; i = drawCursor) {
			// The next link is read before updateLogic, because updateLogic may release this
			// actor, and that would rewrite nextLinks[i] to point into the free list.
			drawCursor = nextLinks[i];
			(actionTable[i]).updateLogic();
		}

		if (scriptGroup >= 0) {
			// A negative scriptTick means a group was just selected. Old script indices on all
			// active actors are cleared, then each member is resolved through find, which may
			// spawn it, and started at step 0.
			if (scriptTick < 0) {
				for (int l = activeHead; l >= 0; l = nextLinks[l]) {
					actionTable[l].scriptIndex = -1;
				}
				scriptTick = 0;
				scriptTime = 0;
				for (int i2 = 0; i2 < groupSizes[scriptGroup]; ++i2) {
					Actor actor = find(groupFrames[scriptGroup][i2]);
					actor.scriptIndex = i2;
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
				// groupIds[scriptGroup] ticks, and clearSelection then releases the script's
				// record actor.
				scriptTime += 3;
				if (++scriptTick >= groupIds[scriptGroup]) {
					clearSelection();
				}
			}
		}

		for (int j = 0; j < recordCount; ++j) {
			int recordFlag = recordFlags[j];
			// Only records with no live actor are considered for spawning.
			if (recordSlots[j] < 0) {
				boolean visible = (recordFlag & 0x10) != 0;
				if (!visible) {
					short[] rect = Actor.tempRect;
					// entryParams stores four shorts per record, so record 3 reads indices 12 to
					// 15.
					rect[0] = entryParams[j << 2];
					rect[1] = entryParams[(j << 2) + 1];
					rect[2] = entryParams[(j << 2) + 2];
					rect[3] = entryParams[(j << 2) + 3];
					visible = GameData.overlaps(viewRect, rect);
				}
				// A record is skipped when it is off view, or flagged 0x4 or 0x400. Being the
				// triggerRecord overrides off-view and 0x4, but never 0x400.
				if (!visible || (recordFlag & 0x4) != 0 || (recordFlag & 0x400) != 0) {
					if (triggerRecord != j || (recordFlag & 0x400) != 0) {
						continue;
					}
				}
				// Passing false keeps a record from being spawned twice.
				acquire(j, false);
			}
		}
		++frameCount;
	}

	private void initBattle() {
		// Centers the 240-pixel play area horizontally. A 320-pixel-wide screen gives baseX 40.
		baseX = screenWidth - 240 >> 1;
		baseY = 0;
		rightSpawnY = leftSpawnY = 280;
		leftSpawnX = baseX + 60;
		rightSpawnX = baseX + 240 - 60;
		Actor.initRound();
		// 角色A
		final Actor spawn = Actor.spawn(0 + charIndexA, 0,
				leftSpawnX << 8, leftSpawnY << 8, false);
		// 角色B
		final Actor spawn2;
		// With flag 8 or 32 set only one fighter spawns, and spawn2 stays null. The later
		// companion call is guarded by the same test.
		if (!hasFlag(8) && !hasFlag(32)) {
			spawn2 = Actor.spawn(0 + charIndexB, 0,
					rightSpawnX << 8, rightSpawnY << 8, true);
			if (!hasFlag(16)) {
				// Marker positions are also 8.8: 3840 is x 15, 57600 is x 225, and 5376 is y 21.
				markerA = Actor.spawn(24, charIndexA, 3840, 5376, true);
				markerA.mode = 11;
				markerB = Actor.spawn(24, charIndexB, 57600, 5376, false);
				markerB.mode = 11;
			}
		} else {
			spawn2 = null;
		}

		if (!hasFlag(16)) {
			spawn.becomePlayer();
			if (!hasFlag(8) && !hasFlag(32)) {
				spawn2.becomeCompanion();
			}
		}
		// Set only after both fighters have their roles.
		Actor.ready = true;
	}

	private void paint2(final Graphics graphics) {
		// 画布裁剪
		graphics.setClip(0, 0, 240, 320);
		// 背景
		screenGraphics.drawImage(bgImage, -baseX, 0, 0);
		// 按层级排序插入绘制链表
		int head = -1;
		// Insertion sort of the active actors into drawNext by ascending mode. An actor with a
		// negative mode is never drawn.
		for (int i = activeHead; i >= 0; i = nextLinks[i]) {
			int mode;
			if ((mode = actionTable[i].mode) >= 0) {
				int j = -1;
				int k = head;
				for (; k >= 0; ) {
					// A new actor goes before existing ones of equal mode. The active list is
					// walked newest first, so among equal modes the oldest actor is drawn first.
					if (actionTable[k].mode >= mode) {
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
		int l = 0;
		int n5 = 0;
		//绘制Sprites
		while (drawCursor >= 0) {
			screenGraphics.setClip(0, 0, 240, 320);
			// The pending full-screen fill is done once, just before the first actor with mode
			// above 10. Lower layers end up covered and higher layers stay visible.
			if (l == 0 && actionTable[drawCursor].mode > 10) {
				l = 1;
				if (Actor.stats[19] != -1 && fillPending) {
					screenGraphics.setColor(fillR, fillG, fillB);
					screenGraphics.fillRect(0, 0, 240, 320);
					fillPending = false;
				}
			}
			if (actionTable[drawCursor].kind != 34 &&
					gameState != 11 && gameState != 78 && gameState != 77) {

				// The tip box is drawn at most once per frame, right before the first actor whose
				// kind matches a chosen character.
				if ((actionTable[drawCursor].kind == charIndexA || actionTable[drawCursor].kind == charIndexB) &&
						n5 == 0 && hasFlag(1)) {//提示框
					if (tipActor.animState != 17) {
						drawImageRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 120, 123, 24);
						drawImageRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 120, 123, 20);
						if (!tipHidden) {
							drawSpriteGrid(animations[0 + tipIndex], screenGraphics, 120,
									(tipActor.yPos >> 8) + 10,
									144, 2,
									0xFFFF00);
						} else {
							drawSpriteGrid(animations[0 + tipIndex], screenGraphics, 120,
									(tipActor.yPos >> 8) + 10,
									144, 2,
									0xFFFF00);
						}
					}
					n5 = 1;
				}
				actionTable[drawCursor].draw(graphics);
			}
			drawCursor = drawNext[drawCursor];
		}
		screenGraphics.setClip(0, 0, 240, 320);
	}
}
