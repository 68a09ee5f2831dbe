import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A Canvas whose paint() runs one frame of a state machine keyed on frameStep. Each frame draws,
 * reads keys and may change scene, using fixed 240x320 coordinates.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * While true, paint only draws the return prompt and no scene advances.
	 */
	private boolean awaitingSoftKey = false;
	public static Screen2[] sprites;
	static Actor2[] frames;
	static byte[] buffer;
	static int[] entryOffsets;
	static short[] entryParams;
	static short[] nextLinks;
	static int activeHead;
	static int cursor;
	static int curMapId;
	static int counter;
	static int frameTick;
	static int baseX;
	static int lastKey;
	static int[] levels;
	static int scrollX;
	static int menuCursor;
	static int difficulty;
	static Actor currentFighter;
	static Actor currentAction;
	public static int screenWidth;
	static boolean flagWide;
	private Image confirmBackground;
	private Font hudFont;
	private Image num3Image;
	static Image bsxImage;
	static Image bsxImageB;
	static int animLeftBar;
	static int animRightBar;
	static boolean confirmed;
	static int charIndexA;
	static int charIndexB;
	static boolean[] flags;
	static int countdownTimer;
	static int cursorX;
	static boolean dirty;
	static int cursorPos;
	static boolean[] keyStates;
	static int fillR;
	static int fillG;
	static int fillB;
	static short[][] frameTable;
	static int animFrame;
	static boolean animOn;
	static boolean[] animFlags;
	static int animIndex;
	static boolean sceneFlag;
	static int bonusPending;
	private static int score;
	private static int bonusA;
	private static int bonusB;
	private static int bonusC;
	static short[][] spawnTable;
	static int spriteStride;
	private static int loadStep;
	static int frameStep;
	static int dataIndex;
	static Graphics graphics; // 画布
	private int lastGameStatus;
	private int splashTimer;
	private static int resultState;
	private static int lastScene;
	private static Image[] bgImages;
	static boolean ready;
	public static String[] stringTable;
	static byte[][][] animations;
	private static byte[][][] digitFrames;
	private static Actor titleMenu;
	private static Actor[] subMenus;
	private static Actor bottomMenu;
	private static Actor cursorSprite;
	private Image iconSheet; // lowermenustr
	private Image scratchImage;
	private Actor nameSprite;
	private Image headerImage;
	static Player2 actorManager;
	private Actor overlayMenu;
	private static Actor labelSprite;
	private static Actor previewSprite;
	private static int[] textWidths;
	private static int[] textOffsets;
	private static byte optionCursor;
	private static boolean[] optionToggles;
	private static boolean curtainClosing;
	private static int transitionStep;
	private static int pauseCursor;
	private Image userPropsBox;
	private static Image smallNumberImage;
	private static Image num1Image;
	private static Image moneyImage;
	private static byte moneyWidth;
	private static Image bigNumberImage;
	private static byte optionIndex;
	private byte upgradeIndex;
	static Image iconImage1;
	static Image iconImage2;
	static Image iconImage3;
	static Image iconImage4;
	static Image iconImage5;
	private Image goldBrinkImage;
	private Image userIconImage;
	private Image userCloudImage;
	private int userIconHalfWidth; // 图像宽的一半
	private int userIconHeight;
	private Image gridImage;
	private Image playerNameImage;
	private static Image manualImage;
	private boolean dualSelect;
	private static byte confirmDelay;
	private static byte settleDelay;
	private static byte rollTicks;
	static byte dirCode;
	private static byte opponentIndex;
	private static boolean rolling;
	private static boolean showRequirements;
	private static boolean showUnlockDetail;
	/**
	 * Remaining frames of screen shake, counted down once per painted frame.
	 */
	static int bonusCount;
	private static int introWait;
	private static int detailScroll;
	private static boolean measureText;
	private static int contentHeight;
	private static int marqueeOffset;
	private static int selectedUnit;
	private static int cursorPage;
	private static int cursorRow;
	private static int mainMenuIndex; // 菜单索引
	private static boolean confirmExit;
	private static int helpPage;
	private static int textScroll;
	private static boolean showRetry;
	static int hintIndex;
	private static int parsedSetting;
	private static int highlightTimer;
	private static int highlightDuration;
	private static int curtainGap;
	private static int countdown;
	private static Image frameImage;
	private static byte listIndex;
	private static Image logoImage;
	private Image titleImage;
	private static int titleWidth;
	private static int titleHeight;
	private Image cloudImage;
	private Image frameImageB;
	private Image titleMenuImage; // titlemenu.img
	private Image listImage;
	private static int menuStrWidth; // 图像宽
	private static int menuStrHeight;
	private Image fadeImage;
	private static int fadeStep;
	private static Image pressKeyImage;
	private static byte blinkTimer;
	private static Image roundMarkImage;
	private static Image roundFrameImage;
	private Image levelBackImage;
	private Image taskImage1;
	private Image taskImage2;
	private static int scrollMax;
	private static int scrollGoal;
	private static int scrollSpeedDown;
	private static int scrollPos;
	private static int panelX;
	private static int panelY;
	private static int panelWidth; // 宽
	private static int panelHeight; // 高
	private static int listX; // x
	private static int listY; // y
	private static int listWidth;
	private static int listHeight;
	private byte pageLeftFlash;
	private byte pageRightFlash;
	private FighterSlot[] actorList;
	/**
	 * The upper bound for menuIndex in scenes 18 and 88.
	 */
	private final int mapPointCount;
	public static Player bgmPlayer;
	static int menuIndex;

	protected final void paint(Graphics canvas) {
		if (awaitingSoftKey) {
			canvas.setColor(0);
			canvas.drawRect(0, 0, 240, 320);
			canvas.fillRect(0, 0, 240, 320);
			canvas.setColor(0xFFFFFF);
			canvas.drawString("按#键返回游戏", 120, 160, 0x11);
			return;
		}
		// Only the first Graphics ever passed in is stored. Scene code that draws through graphics
		// uses that stored object, while branches that draw through canvas use the one passed to
		// this call.
		if (graphics == null) {
			graphics = canvas;
		}
		try {
			// 屏幕震动偏移
			if (bonusCount > 0) {
				switch (bonusCount) {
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
				bonusCount--;
			} else {
				graphics.translate(0, 0);
			}
			if (highlightTimer > 0) {
				highlightTimer--;
			}
			// Key state is refreshed before any scene reads it.
			updateKeyState();
			// Leaving scene 78, 77 or 11 frees the cursor sprite. It restarts track 4+charIndexB
			// unless the new scene is 88, 89 or 81, and stops music when the new scene is 89.
			if (lastGameStatus != frameStep) {
				if (lastGameStatus == 78 || lastGameStatus == 77 || lastGameStatus == 11) {
					release(cursorSprite.slot);
					if (frameStep != 88 && frameStep != 89 && frameStep != 81) {
						playTrack(4 + charIndexB, -1);
					}
					if (lastGameStatus == 88 || frameStep == 89) {
						stopMusic();
					}
				}
				System.out.println("s_gameStatus=" + frameStep);
			}
			// Stored every frame, so the change hook above fires once per scene change.
			lastGameStatus = frameStep;
			switch (frameStep) {
			case -1000:
				updateCharSelect();
				break;
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				// Each splash image shows for 30 frames. At 90 the scene moves to 100, the images
				// are freed, and the timer restarts for any later visit.
				splashTimer++;
				if (splashTimer < 30) {
					graphics.drawImage(bgImages[0], 120, 160, 3);
				} else if (splashTimer < 60) {
					graphics.drawImage(bgImages[1], 120, 160, 3);
				} else if (splashTimer < 90) {
					graphics.drawImage(bgImages[2], 120, 160, 3);
				} else {
					setScene(100);
					releaseBackgroundImages();
					splashTimer = 0;
				}
				break;
			case 1:
				graphics.setColor(0XFFFFFF);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.drawString("任意键开始", 120, 160, 0x11);
				if (anyKeyJustPressed()) {
					setScene(7);
				} // 开始游戏
				break;
			case 5:
				if (isKeyJustPressed(1048576)) {
					stopMusic();
					exitApp();
				}
				break;
			case 6:
				drawPillars(graphics);
				drawScrollList(graphics, 275);
				graphics.setClip(listX, (listY - scrollMax) + scrollPos - 8, listWidth, listHeight);
				if (!measureText) {
					canvas.setColor(0xffffff);
					for (int row = 0; row < aboutLines.length; row++) {
						canvas.setFont(hudFont);
						canvas.drawString(aboutLines[row], listX + 88,
								(listY + row * 25) - textScroll - scrollMax + scrollPos - 8, 0x11);
					}
				} else {
					// On the first frame after entering, nothing is drawn and the content height
					// is fixed at 360.
					contentHeight = 360;
					measureText = false;
				}
				graphics.setClip(0, 0, 240, 320);
				int maxScroll = 0;
				if ((contentHeight - listY) - listHeight > 0) {
					int overflow = (contentHeight - listY) - listHeight;
					// The step count is the overflow divided by 15, plus one. For example, 110
					// pixels of overflow gives 8 steps. The marker gets one more position than
					// that.
					maxScroll = overflow / 15 + 1;
					drawScrollMarker(graphics, listX + listWidth, listY - scrollMax + scrollPos, listHeight - 15, listIndex, maxScroll + 1);
				}
				drawItem(graphics, (byte) 5, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						requestMode(7);
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						// The text offset moves in 15-pixel steps within 0 to the overflow. The
						// marker index is clamped to 0 to maxScroll on its own, so the two are
						// tracked separately.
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
				// update, the menu input, dataIndex and the key step after the try.
				if (Main.exitPrompt) {
					canvas.setColor(0x000000);
					canvas.fillRect(0, 0, 240, 320);
					canvas.drawImage(confirmBackground, 120, 160, 3);
					canvas.setColor(0xffffff);
					canvas.setFont(hudFont);
					canvas.drawString("确定", 5, 320 - hudFont.getHeight() - 5, 0x14);
					canvas.drawString("退出", 235, 320 - hudFont.getHeight() - 5, 0x18);
					if (isKeyJustPressed(65536)) {
						Main.exitPrompt = false;
						StartThread startThread = new StartThread(this);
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
					canvas.drawString("是", 5, 320 - hudFont.getHeight() - 5, 0x14);
					canvas.drawString("否", 235, 320 - hudFont.getHeight() - 5, 0x18);
					// 131072 only closes the box. The other keys raise Main.exitPrompt, which
					// takes over from the next frame.
					if (isKeyJustPressed(131072)) {
						confirmExit = false;
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(65536)) {
						confirmExit = false;
						Main.exitPrompt = true;
						stopMusic();
					}
					// Key state is reset before the menu handling further down in this frame reads
					// it.
					resetKeyState();
				} else {
					drawMarkerPair(graphics, (byte) 0, (byte) 3, 0);
				}
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(1) || isKeyJustPressed(256)) {
						// The cursor wraps at both ends of Global.sceneIds. An entry whose id is
						// 800 opens the exit confirmation instead of changing mode.
						mainMenuIndex--;
						if (mainMenuIndex < 0) {
							mainMenuIndex = Global.sceneIds.length - 1;
						}
						showMainMenu();
					} else if (isKeyJustPressed(2) || isKeyJustPressed(1024)) {
						mainMenuIndex++;
						if (mainMenuIndex > Global.sceneIds.length - 1) {
							mainMenuIndex = 0;
						}
						showMainMenu();
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						if (Global.sceneIds[mainMenuIndex] == 800) {
							confirmExit = true;
						} else {
							requestMode(Global.sceneIds[mainMenuIndex]);
						}
					} else if (isKeyJustPressed(131072)) {
						confirmExit = true;
					}
				}
				break;

			case 8:
				drawPillars(graphics);
				drawScrollList(graphics, 293);
				drawSpriteGrid(animations[147], graphics, listX + 22, (listY + 4) - scrollMax + scrollPos, 240, 0, 0x3F9D83);
				drawSpriteGrid(animations[149], graphics, listX + 119, (listY + 4) - scrollMax + scrollPos, 240, 0, 0x3F9D83);
				// rows rounds the unit count up to whole pages of 9, and cols is the count on the
				// last page. For example, 20 units give 3 pages with 2 on the last. At an exact
				// multiple, cols stays 9.
				int rows = this.actorManager.getUnits().length / 9;
				int cols = 9;
				if (this.actorManager.getUnits().length % 9 != 0) {
					rows++;
					cols = this.actorManager.getUnits().length % 9;
				}
				// For example, page 1, row 4 selects unit 13.
				selectedUnit = cursorRow + (cursorPage * 9);
				for (int slot = 0; slot < 9; slot++) {
					if (slot + (cursorPage * 9) < this.actorManager.getUnits().length) {
						drawDivider(graphics, (listX + 3) + 4 - 10, listY + 19 + slot * 18 - scrollMax + scrollPos, false);// 边框
						this.actorManager.getUnits()[slot + (cursorPage * 9)].drawAt(graphics, (listX + 3) + 4,
								((listY + 3) + 19 + slot * 18) - scrollMax + scrollPos);
					}
					if (slot == cursorRow) {
						drawDivider(graphics, (listX + 3) + 4 - 10, listY + 19 + slot * 18 - scrollMax + scrollPos, true);// 边框
					}
				}
				drawSelector(graphics, (listX - 2), (listY + listHeight + 19 + 9) - scrollMax + scrollPos, 158, cursorPage, rows, true); // 分页
				drawItem(graphics, (byte) 9, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				if (showRequirements) {
					// The box loses 12 pixels when there is no second prerequisite. lines counts
					// drawn rows, so the closing text sits at 140, 155 or 170.
					int boxH = 79;
					int lines = 1;
					if (this.actorManager.getUnits()[selectedUnit].getPrereqB() == -1) {
						boxH -= 12;
					}
					drawPanel(graphics, 23, 114, 195, boxH);
					drawSpriteGrid(animations[161], graphics, 37, 125, 240, 0, 0xffffff);
					if (this.actorManager.getUnits()[selectedUnit].getPrereqA() != -1) {
						for (int idx = 0; idx < this.actorManager.getUnits().length; idx++) {
							if (this.actorManager.getUnits()[idx].getId() == this.actorManager.getUnits()[selectedUnit]
									.getPrereqA()) {
								drawSpriteGrid(
										animations[this.actorManager.getUnits()[idx].getIconIndex()],
										graphics, 37,
										140, 240,
										0, 0xFF0000);
								lines++;
							}

						}
					}
					if (this.actorManager.getUnits()[selectedUnit].getPrereqB() != -1) {
						for (int idx = 0; idx < this.actorManager.getUnits().length; idx++) {
							if (this.actorManager.getUnits()[idx].getId() == this.actorManager.getUnits()[selectedUnit]
									.getPrereqB()) {
								drawSpriteGrid(
										animations[this.actorManager.getUnits()[idx].getIconIndex()],
										graphics, 37,
										155, 240,
										0, 0xFF0000);
								lines++;
							}

						}
					}
					drawSpriteGrid(animations[162], graphics, 37,
							125 + 15 * lines, 240, 0, 0xffffff);
					if (isKeyJustPressed(131072)) {
						showRequirements = false;
					}
					resetKeyState();
				} else if (showUnlockDetail) { // 确认解锁
					// 确认选框
					int bx = Global.layout[5][4],
					by = Global.layout[5][5],
					bw = Global.layout[5][6],
					bh = Global.layout[5][7];
					int px = Global.layout[5][8],
						py = Global.layout[5][9] - 8,
						pw = Global.layout[5][10],
						ph = Global.layout[5][11] + 16;
					drawPanelWide(graphics, bx, by - 10, bw, bh + 10);
					drawFrameBorder(graphics, px, py, pw, ph);
					drawSpriteGrid(animations[163], graphics, px + 6, py + 8, 240, 0, 0xffffff);
					drawTiledArea(graphics, px + 4, py + 23, pw - 8, 104);
					graphics.setClip(px + 4 + 2, py + 23 + 2, pw - 8 - 4, 100);
					if (measureText) {
						measureText = false;
						// Only the first frame after opening keeps drawDetail's return as the
						// content height.
						contentHeight = this.actorManager.getUnits()[selectedUnit].drawDetail(graphics, px + 4 + 4, py + 23 + 4 - detailScroll, pw - 8 - 6);
					} else {
						this.actorManager.getUnits()[selectedUnit].drawDetail(graphics, px + 4 + 4, py + 23 + 4 - detailScroll, pw - 8 - 6);
					}
					graphics.setClip(0, 0, 240, 320);// 恢复剪辑
					int maxScroll2 = 0;
					// The scroll range is the content below the top of the text window, less the
					// window's 80 pixels.
					if ((contentHeight - (py + 23 + 2)) - 80 > 0) {
						int overflowPx = (contentHeight - (py + 23 + 2)) - 80;
						maxScroll2 = overflowPx / 15 + 1;
						drawScrollMarker(graphics, ((px + 4 + 2) + pw - 8) - 8, py + 23 + 2, 96, listIndex, maxScroll2 + 1);
					}
					drawSpriteGrid(animations[165], graphics, (px + 4) + 10, (py + 42 + 64) + 39, 240, 0, 0xffffff);
					drawTiledArea(graphics, (px + 4) + 91, (py + 42 + 64) + 29, 34, 34);
					this.actorManager.getUnits()[selectedUnit].drawPortrait((px + 4) + 91, (py + 42 + 64) + 29 - 2); // 头像绘制
					drawTiledArea(graphics, px, py + ph + 6, pw, 20);
					graphics.setClip(px + 2, py + ph + 6, pw - 3, 20);
					int textWidth = this.actorManager.getUnits()[selectedUnit].drawStatLine(graphics, (px + 3) - marqueeOffset,
							((py + ph) + 6) + 4);
					graphics.setClip(0, 0, 240, 320);
					// Text wider than the panel scrolls 4 pixels per frame. After its full width
					// has passed, it restarts at -pw and comes back in from the right.
					if (textWidth > pw) {
						marqueeOffset += 4;
						if (marqueeOffset > textWidth) {
							marqueeOffset = -pw;
						}
					} else {
						marqueeOffset = 0;
					}

					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						charIndexB = -1;
						if (this.actorManager.getUnits()[selectedUnit].getTier() != 1
								&& this.actorManager.getUnits()[selectedUnit].getTier() == 2) {
							setOnlyFlag(32);
						} else {
							setOnlyFlag(8);
						}
						clearFlags();
						setOnlyFlag(512);
						// Ids from 11 up map to id-11, lower ids to id-1. For example, 13 gives 2
						// and 4 gives 3.
						if(this.actorManager.getUnits()[selectedUnit].getId() >= 11) {
						Actor.stageIndex = this.actorManager.getUnits()[selectedUnit].getId() - 11;
						} else {
							Actor.stageIndex = this.actorManager.getUnits()[selectedUnit].getId() - 1;
						}
						System.out.println("CActor.cur_single_stage_id="+Actor.stageIndex);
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
						// without resetKeyState, the transition update or dataIndex++.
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
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						if (this.actorManager.getUnits()[selectedUnit].isUnlockable()) {
							showUnlockDetail = true;
							marqueeOffset = -Global.layout[5][10];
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
						// On the last page the row stops at the last unit. On other pages it stops
						// at row 8.
						if (cursorPage == rows - 1) {
							if (cursorRow > cols - 1) {
								cursorRow = cols - 1;
							}
						} else if (cursorRow > 8) {
							cursorRow = 8;
						}
					} else if (isKeyJustPressed(16384)) {
						cursorPage--;
						if (cursorPage < 0) {
							cursorPage = 0;
						} else {
							// The arrow flashes only when the page actually changed.
							pageLeftFlash = 2;
						}
					} else if (isKeyJustPressed(32768)) {
						cursorPage++;
						// Moving onto the last page resets the row to 0, so it cannot point past
						// the last unit.
						if (cursorPage == rows - 1) {
							cursorRow = 0;
						}
						if (cursorPage > rows - 1) {
							cursorPage = rows - 1;
						} else {
							pageRightFlash = 2;
						}
					} else if (isKeyJustPressed(131072)) {
						requestMode(67);
					}
				}
				break;
			case 9:
				// The first loading step unloads images and stops music before anything loads.
				if (loadStep == 0) {
					unloadImages();
					stopMusic();
				}
				advanceLoading();
				drawBackdrop(graphics);
				drawProgressBar(graphics, loadStep);
				if (hasFlag(4)) {
					drawImageRegion(roundFrameImage, 0, 0, 27, 37, 0, 73, 45, 0);
					// animIndex picks a 33-pixel-wide cell from the round mark sheet.
					drawImageRegion(roundMarkImage, 0 + animIndex * 33, 0, 33, 30, 0, 102, 47, 0);
					drawImageRegion(roundFrameImage, 27, 0, 27, 37, 0, 137, 45, 0);
				}
				drawFrame();
				break;
			case 10:
				updateBattle();
				if (isReady()) {
					if (isScriptFinished()) {
						update();
					}
					Actor.syncStats();
				}
				paint2(canvas);
				tickCountdown();
				drawStatusBars();
				drawBanner();
				break;
			case 11:
				paintBackdrop(graphics);
				// Entry 0 resumes the scene that was paused, and 800 opens the exit confirmation.
				// yOffsets gives the backdrop tile for each entry.
				int[] targets = { lastScene, 88, 89, 800 };
				byte[] yOffsets = { 8, 4, 5, 3 };
				drawBackdropTiles(graphics, panelX, panelY - getScrollRemaining(), yOffsets[pauseCursor]);
				drawItem(graphics, (byte) 17, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				if (confirmExit) {// 显示确认退出
					drawPanel(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7]);
					drawSpriteGrid(digitFrames[59], graphics, 120, Global.layout[9][5] + 19, Global.layout[9][6], 2, 0xffffff);
					if (isKeyJustPressed(131072)) {
						confirmExit = false;
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(512) || isKeyJustPressed(65536)) {
						stopMusic();
						confirmExit = false;
						// A positive score is added only under flag 4, before leaving for scene
						// 81.
						if (hasFlag(4) && score > 0) {
							this.actorManager.addScore(score, charIndexA);
						}
						requestMode(81);
					}
					resetKeyState();
				}
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						// Resuming restarts the track of charIndexB under flag 4, otherwise that
						// of charIndexA under flag 1, 32 or 8.
						if (hasFlag(4)) {
							playTrack(4 + charIndexB, -1);
						} else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
							playTrack(4 + charIndexA, -1);
						}
						release(cursorSprite.slot);
						setScene(lastScene);
					} else if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						pauseCursor--;
						// Wrapping around sets no highlight. The highlight timer restarts only on
						// moves that stay in range.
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
			case 13:
				drawPillars(graphics);
				int[] scNext = { 9, 74 };
				byte[] scenePos = { 6, 7 };
				drawBackdropTiles(graphics, panelX, panelY - getScrollRemaining(), scenePos[optionIndex]);
				drawItem(graphics, (byte) 2, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = (byte) (scNext.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						optionIndex++;
						if (optionIndex > scNext.length - 1) {
							optionIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						dualSelect = false;
						// Before scene 9 is entered, the equip style for dirCode is stored in
						// menuCursor.
						if (scNext[optionIndex] == 9) {
							menuCursor = this.actorManager.getEquipStyle(dirCode);
						}
						requestMode(scNext[optionIndex]);
					} else if (isKeyJustPressed(131072)) {
						requestMode(69);
					}
				}
				break;
			case 18:
			case 88:
				// Scene 88 is reached from the pause menu, and back returns there. Scene 18
				// returns to 7 and is the only one that calls setVolume.
				if (frameStep == 88) {
					paintBackdrop(graphics);
				} else {
					drawBackdrop(graphics);
				}
				drawBackdropTiles(graphics, panelX - scrollMax + scrollPos, panelY, menuIndex);
				drawItem(graphics, (byte) 7, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						if (frameStep == 88) {
							requestMode(11);
							resetKeyState();
						} else {
							requestMode(7);
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = 0;
						}
						if (frameStep != 88) {
							setVolume(menuIndex);
						}
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						// Both branches keep menuIndex within 0 to mapPointCount. The first one
						// also sets ready.
						if (!ready) {
							ready = true;
							menuIndex++;
							if (frameStep == 18) {
								playTrack(1, -1);
							}
							if (menuIndex > mapPointCount) {
								menuIndex = mapPointCount;
							}
							if (frameStep != 88) {
								setVolume(menuIndex);
							}
						} else {
							menuIndex++;
							if (frameStep == 18) {
								playTrack(1, -1);
							}
							if (menuIndex > mapPointCount) {
								menuIndex = mapPointCount;
							}
							if (frameStep != 88) {
								setVolume(menuIndex);
							}
						}
					}
				}
				break;
			case 22:
			case 89:
				if (frameStep == 89) {
					paintBackdrop(graphics);
				} else {
					drawPillars(graphics);
				}
				drawScrollList(graphics, 293);
				// Page 2 reuses the title of page 1. Pages 0, 1 and 2 use frames 18, 19 and 19.
				if (helpPage == 2) {
					drawSpriteGrid(digitFrames[18 + helpPage - 1], graphics, listX + (listWidth >> 1), panelY + 9 - scrollMax + scrollPos, listWidth, 2, 0xFF0000);
				} else {
					drawSpriteGrid(digitFrames[18 + helpPage], graphics, listX + (listWidth >> 1), panelY + 9 - scrollMax + scrollPos, listWidth, 2, 0xFF0000);
				}
				graphics.setClip(listX, listY - scrollMax + scrollPos, listWidth, listHeight);
				if (measureText) {
					// This pass draws 240 pixels to the right of the list, outside the clip set
					// just above, so drawHelpText only measures the height and nothing shows.
					// Later frames draw at the real x.
					contentHeight = drawHelpText(listX + 4 + 240, listY + 2 - textScroll, helpPage, listWidth - 8 - 8);
					measureText = false;
				} else {
					drawHelpText(listX + 4, listY + 2 - textScroll - scrollMax + scrollPos, helpPage, listWidth - 8 - 8);
				}
				graphics.setClip(0, 0, 240, 320);
				int rows2 = 0;// 上下滚动，索引
				if ((contentHeight - listY) - listHeight > 0) {
					int overflow = (contentHeight - listY) - listHeight;
					rows2 = overflow / 15 + 1;
					if (helpPage == 0) {
						drawScrollMarker(graphics, (listX + listWidth) - 8, listY - scrollMax + scrollPos, listHeight, listIndex, rows2 + 1);
					} else {
						drawScrollMarker(graphics, (listX + listWidth) - 8, listY - scrollMax + scrollPos, listHeight - 4, listIndex, rows2 + 1);
					}
				}
				drawSelector(graphics, (listX + (listWidth >> 1)) - (listWidth - 30 >> 1), (listY + listHeight + 5) - scrollMax + scrollPos, listWidth - 30, helpPage, 3, false);
				drawItem(graphics, (byte) 6, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						if (frameStep == 89) {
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
						if (listIndex > rows2) {
							listIndex = (byte) rows2;
						}
					} else if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						// Changing page resets the scroll and marker. It sets measureText so the
						// next frame measures the new page.
						helpPage--;
						if (helpPage < 0) {
							helpPage = 0;
						} else {
							measureText = true;
							textScroll = 0;
							listIndex = 0;
							pageLeftFlash = 2;
						}
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						helpPage++;
						if (helpPage > 2) {
							helpPage = 2;
						} else {
							measureText = true;
							textScroll = 0;
							listIndex = 0;
							pageRightFlash = 2;
						}
					}
				}
				break;
			case 46:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.drawString("移动LOGO", 120, 160, 0x11);
				// This waits until more than 40 frames have been counted by dataIndex.
				if (dataIndex > 40) {
					setScene(0);
				}
				break;
			case 52:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (isKeyJustPressed(131072)) {
					setScene(98);
				}
				return;
			case 53:
				canvas.setColor(0x000000);
				canvas.fillRect(0, 0, 240, 320);
				canvas.setColor(0xffffff);
				canvas.drawString("1.服务器", 0, 0, 0);
				canvas.drawString("3.客户端", 0, 20, 0);
				canvas.drawString("7.单机", 0, 40, 0);
				canvas.drawString("9.无敌", 0, 60, 0);
				canvas.drawString("按左右调整ai难度0-2", 0, 80, 0);
				canvas.drawString("ai级别" + Actor.variant, 0, 100, 0);
				canvas.drawString("0.教学模式", 0, 120, 0);
				canvas.drawString("2.木桶关", 0, 140, 0);
				canvas.drawString("8.黄金贼关", 0, 160, 0);
				canvas.drawString("返回", 0, 300, 0);
				if (hasFlag(2)) {
					canvas.drawString("GOD mod", 80, 300, 0);
				}
				// Each key here returns at once, so only one is acted on per frame.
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
					// Actor.variant cycles through 0, 1 and 2 in both directions.
					Actor.variant--;
					if (Actor.variant < 0) {
						Actor.variant = 2;
					}
				} else if (isKeyJustPressed(8)) {
					Actor.variant++;
					if (Actor.variant == 3) {
						Actor.variant = 0;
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

			case 54:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawSpriteGrid(animations[177], graphics, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1) - 6, panelWidth, 2, 0xffffff);
				drawItem(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
				if (anyKeyJustPressed()) {
					setScene(55);
				}
				break;

			case 55:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				// Cycles through three frames, one per counted frame. For example, dataIndex 7
				// draws 179.
				drawSpriteGrid(animations[178 + (dataIndex % 3)], graphics, panelX + (panelWidth >> 1) - 24, panelY + (panelHeight >> 1) - 6,
						panelWidth, 0, 0xffffff);
				drawItem(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, 0);
				if (isKeyJustPressed(131072)) {
					setScene(73);
				}
				break;
			case 56:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawSpriteGrid(animations[178 + (dataIndex % 3)], graphics, panelX + (panelWidth >> 1) - 24, panelY + (panelHeight >> 1) - 6,
						panelWidth, 0, 0xffffff);
				drawItem(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, 0);
				if (isKeyJustPressed(131072)) {
					setScene(73);
				}
				break;
			case 57:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawSpriteGrid(animations[177], graphics, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1) - 6, panelWidth, 2, 0xffffff);
				drawItem(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) 2, (byte) 2, 0);
				if (anyKeyJustPressed()) {
					setScene(60);
				}
				break;
			case 58:
				drawPillars(graphics);
				drawPanelWide(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7]);
				drawSpriteGrid(digitFrames[16], graphics, 120, Global.layout[9][5] + 14, Global.layout[9][6], 2, 0xffffff);
				drawItem(graphics, (byte) 15, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) 0, 0);
				if (anyKeyJustPressed()) {
					setScene(73);
				}
				break;
			case 59:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY - scrollMax + scrollPos, panelWidth, panelHeight);
				drawFrameBorder(graphics, listX, listY - scrollMax + scrollPos, listWidth, listHeight);
				int rows3 = ((Vector) null).size() / 4;
				if (((Vector) null).size() % 4 != 0) {
					rows3++;
					((Vector) null).size();
				}
				selectedUnit = cursorRow + (cursorPage << 2);
				int n = Font.getDefaultFont().getHeight() + 2;
				for (int row = 0; row < 4; row++) {
					if (row == cursorRow) {
						drawTiledArea(graphics, listX + 4, listY + 19 + row * n - scrollMax + scrollPos, listWidth - 8, n);
						if (textWidths[row] > (listWidth - 8) - 4) {
							textOffsets[row] += 3;
							if (textOffsets[row] > textWidths[row]) {
								textOffsets[row] = -listWidth - 8 - 4;
							}
						}
					}
					canvas.setColor(0xBFD600);
					if (row + (cursorPage << 2) < ((Vector) null).size()) {
						graphics.setClip(listX + 4 + 2, ((listY + 2) + 19) + row * n - scrollMax + scrollPos, (listWidth - 8) - 4,
								n - 4);
						String text = (String) ((Vector) null).elementAt(row + (cursorPage << 2));
						graphics.drawString(text, (listX + 3) + 4 - textOffsets[row], ((listY + 3) + 19) + row * n - scrollMax + scrollPos, 0);
						graphics.setClip(0, 0, 240, 320);
					}
				}
				drawSelector(graphics, (listX - 2), (listY + listHeight + 9) - scrollMax + scrollPos, 158, cursorPage, rows3, true);
				drawItem(graphics, (byte) 16, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, 0);
				updateTransition(transitionStep);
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
							pageLeftFlash = 2;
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
						if (cursorPage == rows3 - 1) {
							cursorRow = 0;
						}
						if (cursorPage > rows3 - 1) {
							cursorPage = rows3 - 1;
						} else {
							pageRightFlash = 2;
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
				drawSpriteGrid(animations[178 + (dataIndex % 3)], graphics, panelX + (panelWidth >> 1) - 24, panelY + (panelHeight >> 1) - 6,
						panelWidth, 0, 0xffffff);
				drawItem(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) -1, 0);
				break;

			case 61:
				// The frame image is dropped as the intro starts.
				frameImage = null;
				updateBattle();
				playTrack(4 + charIndexB, -1);
				paint2(canvas);
				drawStatusBars();
				if (isReady()) {
					updateIntro();
				}
				drawIntro();
				Actor.syncStats();
				break;
			case 62:
				updateBattle();
				paint2(canvas);
				if (isReady()) {
					update();
				}
				drawStatusBars();
				drawBanner();
				// Once both flags are set, flag 4 with stats[10] at 0 and no pending animOn goes
				// through scene 63 first. Otherwise the variant is stats[10]*2, plus 1 when animOn
				// is consumed; for example, 2 gives 4 or 5.
				if (animFlags[0] && animFlags[1]) {
					if (hasFlag(4) && Actor.stats[10] == 0 && !animOn) {
						// x is shifted left 8 bits, so a baseX of 0 places it at 30720.
						Actor.createActor(22, 0, (baseX + 120) << 8, 38400, false);
						setScene(63);
					} else {
						int soundId = 0 + (Actor.stats[10] << 1);
						if (animOn) {
							animOn = false;
							soundId++;
						}
						Actor.createActor(17, soundId, (baseX + 120) << 8, 38400, false);
						setScene(64);
					}
				}
				Actor.syncStats();
				break;
			case 63:
				paint2(canvas);
				update();
				drawStatusBars();
				if (Actor.ready) {
					Actor.createActor(17, 0 + (Actor.stats[10] << 1), (baseX + 120) << 8, 38400, false);
					setScene(64);
				}
				break;
			case 64:
				updateBattle();
				paint2(canvas);
				if (isReady()) {
					update();
				}
				drawStatusBars();
				updateRoundIntro();
				drawBanner();
				Actor.syncStats();
				break;
			case 65:
				updateBattle();
				if (isReady()) {
					update();
				}
				paint2(canvas);
				drawStatusBars();
				if (isReady()) {
					resultState++;
					if (Actor.roundOver) {
						drawWinner();
					}
					// Moves on after 60 ready frames.
					if (resultState / 60 > 0) {
						animFrame = 0;
						if (hasFlag(4)) {
							// With at least 2 in stats[15], all three bonuses are added before the
							// tally scene.
							if (Actor.stats[15] >= 2) {
								score += bonusA + bonusB + bonusC;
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
				paint2(canvas);
				drawStatusBars();
				if (isReady()) {
					if (hasNextRound()) {
						startNextRound();
					} else {
						showRetry = true;
					}
				}
				if (showRetry) {
					drawPanelWide(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7] + 15);
					drawSpriteGrid(animations[168], graphics, 120, Global.layout[9][5] + 20, Global.layout[9][6], 2, 0xffffff);
					drawSpriteGrid(animations[169], graphics, 120, Global.layout[9][5] + 20 + 15, Global.layout[9][6], 2, 0xffffff);
					drawMarkerPair(graphics, (byte) 0, (byte) 2, 0);
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						// The retry rebuilds the level, battle and bars, starts the curtain and
						// clears the score before the intro scene.
						resetAll();
						Actor.initLevel();
						initBattle();
						initBars();
						startCurtain();
						score = 0;
						setScene(61);
					} else if (isKeyJustPressed(131072)) {
						if (hasFlag(4) && score > 0) {
							this.actorManager.addScore(score, charIndexA);
						}
						setScene(81);
					}
				}
				updateResult();
				Actor.syncStats();
				break;
			case 67:
				drawPillars(graphics);
				byte[] offsets = { 0, 1, 2 };
				drawBackdropTiles(graphics, panelX, panelY - getScrollRemaining(), offsets[optionIndex]);
				drawItem(graphics, (byte) 0, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(4) || isKeyJustPressed(64)) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = (byte) (offsets.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(4096)) {
						optionIndex++;
						if (optionIndex > offsets.length - 1) {
							optionIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						if (offsets[optionIndex] == 2) {
							requestMode(8);
						} else if (offsets[optionIndex] == 1) {
							requestMode(70);
						} else if (offsets[optionIndex] == 0) {
							requestMode(80);
						}
					} else if (isKeyJustPressed(131072)) {
						requestMode(7);
					}
				}
				break;

			case 68:
			case 69:
			case 80:
			case 84:
			case 85:
				drawPillars(graphics);
				opponentIndex = -1;
				if (dirCode != -1) {
					charIndexA = Global.levelIds[dirCode];
				}
				// Scene 80 sets flag 1 and makes the opponent the player's own character. Scene 85
				// takes the opponent from the same slot.
				if (frameStep == 80) {
					setOnlyFlag(1);
					charIndexB = charIndexA;
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), dirCode, opponentIndex, 9);
				} else if (frameStep == 84) {
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), dirCode, opponentIndex, 86);
				} else if (frameStep == 85) {
					charIndexB = Global.levelIds[dirCode];
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), dirCode, opponentIndex, 87);
				} else {
					if (hasFlag(512)) {
						charIndexB = Global.randomInRange(0, 5);
					}
					drawBoard(graphics, panelX, panelY - getScrollRemaining(), dirCode, opponentIndex, 13);
				}
				getFrameGroup();
				setSequenceFor(Global.levelIds[dirCode]);
				drawItem(graphics, (byte) 1, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				// While rolling, a new random opponent is picked every other tick. When the ticks
				// run out, settleDelay starts at 8.
				if (rolling && rollTicks > 0) {
					if (rollTicks % 2 == 0) {
						opponentIndex = (byte) Global.randomInRange(0, 5);
					}
					rollTicks--;
					if (rollTicks == 0) {
						settleDelay = 8;
					}
				}
				updateTransition(transitionStep);
				if (isIdle() && !rolling) {
					if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						confirmDelay = 8;
						rolling = true;
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64) || isKeyJustPressed(4)
							|| isKeyJustPressed(256)) {
						// dirCode cycles through 0 to 5 in both directions.
						dirCode++;
						if (dirCode > 5) {
							dirCode = 0;
						}
						updateSelectedLabel();
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096) || isKeyJustPressed(8)
							|| isKeyJustPressed(1024)) {
						dirCode--;
						if (dirCode < 0) {
							dirCode = 5;
						}
						updateSelectedLabel();
					} else if (isKeyJustPressed(131072)) {
						if (frameStep == 80) {
							requestMode(67);
						} else if (frameStep == 84) {
							requestMode(73);
						} else if (frameStep == 85) {
							requestMode(73);
						} else {
							System.out.println();
							requestMode(8);
						}
					}
				}
				break;

			case 70:
				drawPillars(graphics);
				drawBoard(graphics, panelX, panelY - getScrollRemaining(), dirCode, opponentIndex, 71);
				if (dirCode != -1) {
					charIndexA = Global.levelIds[dirCode];
				}
				if (opponentIndex != -1) {
					charIndexB = Global.levelIds[opponentIndex];
				}
				getFrameGroup();
				setSequenceFor(Global.levelIds[dirCode]);
				drawItem(graphics, (byte) 1, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				if (rolling && rollTicks > 0) {
					if (rollTicks % 2 == 0) {
						opponentIndex = (byte) Global.randomInRange(0, 5);
					}
					rollTicks--;
					if (rollTicks == 0) {
						settleDelay = 8;
					}
				}
				updateTransition(transitionStep);
				if (isIdle() && !rolling) {
					if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						confirmDelay = 8;
						rolling = true;
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64) || isKeyJustPressed(4)
							|| isKeyJustPressed(256)) {
						dirCode++;
						if (dirCode > 5) {
							dirCode = 0;
						}
						updateSelectedLabel();
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096) || isKeyJustPressed(8)
							|| isKeyJustPressed(1024)) {
						dirCode--;
						if (dirCode < 0) {
							dirCode = 5;
						}
						updateSelectedLabel();
					} else if (isKeyJustPressed(131072)) {
						requestMode(67);
					}
				}
				break;

			case 71:
				drawPillars(graphics);
				int[] Nodes = { 9, 74 };
				byte[] gridOffsets = { 6, 7 };
				drawBackdropTiles(graphics, panelX, panelY - getScrollRemaining(), gridOffsets[optionIndex]);
				drawItem(graphics, (byte) 2, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = (byte) (Nodes.length - 1);
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(true);
					} else if (isKeyJustPressed(8) || isKeyJustPressed(1024)) {
						optionIndex++;
						if (optionIndex > Nodes.length - 1) {
							optionIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
						showOptionsMenu(false);
					} else if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
						dualSelect = true;
						if (Nodes[optionIndex] == 9) {
							setOnlyFlag(4);
							menuCursor = this.actorManager.getEquipStyle(dirCode);
						}
						requestMode(Nodes[optionIndex]);
					} else if (isKeyJustPressed(131072)) {
						requestMode(70);
					}
				}
				break;
			case 73:
				drawPillars(graphics);
				byte[] unlockOptions = { 0, 1, 2 };
				// The three boxes are panelHeight+20 pixels apart.
				for (byte k = 0; k < unlockOptions.length; k++) {
					drawBox(graphics, panelX, (panelY + k * (panelHeight + 20)) - scrollMax + scrollPos, panelWidth, panelHeight, upgradeIndex == k);
					drawIcon(unlockOptions[k], panelX + (panelWidth >> 1), ((panelY + (panelHeight >> 1)) - 9 + k * (panelHeight + 20)) - scrollMax + scrollPos, 17, upgradeIndex == k);
				}
				drawItem(graphics, (byte) 11, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(1048576) || isKeyJustPressed(1048576) || isKeyJustPressed(65536)) {
						if (upgradeIndex == 0) {
							requestMode(84);
						} else if (upgradeIndex == 1) {
							requestMode(85);
						} else if (upgradeIndex == 2) {
							requestMode(83);
						}
					} else if (isKeyJustPressed(1) || isKeyJustPressed(64)) {
						upgradeIndex--;
						if (upgradeIndex < 0) {
							upgradeIndex = 0;
						} else {
							highlightTimer = highlightDuration;
						}
					} else if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
						upgradeIndex++;
						if (upgradeIndex > unlockOptions.length - 1) {
							upgradeIndex = (byte) (unlockOptions.length - 1);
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
				drawSubMenu(canvas);
				break;

			case 76:
				showBonusTally();
				break;

			case 77:
				drawPillars(graphics);
				drawPanelWide(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7]);
				drawSpriteGrid(digitFrames[14], graphics, 120, Global.layout[9][5] + 19,
						Global.layout[9][6], 2, 0xffffff);
				break;

			case 78:
				drawPillars(graphics);
				drawPanelWide(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7]);
				drawSpriteGrid(digitFrames[14], graphics, 120, Global.layout[9][5] + 19,
						Global.layout[9][6], 2, 0xffffff);
				if (isHeld(Actor.companion, 131072)) {
					setScene(lastScene);
				}
				break;

			case 79:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawSpriteGrid(animations[181], graphics, panelX + (panelWidth >> 1), panelY + (panelHeight >> 1) - 6, panelWidth, 2, 0xffffff);
				drawItem(graphics, (byte) 14, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) -1, 0);
				break;

			case 81:
			case 92:
			case 93:
			case 96:
				drawBackdrop(graphics);
				drawProgressBar(graphics, hintIndex);
				if (frameStep != 96) {
					drawFrame();
				}
				updateTransition(transitionStep);
				if (isIdle()) {
					// hintIndex advances only on idle frames. Each loading job sits on its own
					// step so the progress bar is redrawn between loads. Steps not listed only
					// move the bar. Every load is guarded by a null check, so entering again keeps
					// what is already loaded.
					hintIndex++;
					switch (hintIndex) {
					case 25:
						if (cursorSprite != null) {
							release(cursorSprite.slot);
						}
						animIndex = 0;
						score = 0;
						break;
					case 26:
						releaseImages();
						if (bsxImage != null) {
							bsxImage = null;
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
						// Width and height are read again even when the image was already loaded,
						// so the title sizes are reset from this image each time.
						titleWidth = titleImage.getWidth();
						titleHeight = titleImage.getHeight();
						if (cloudImage == null) {
							cloudImage = loadImage("/Title_Cloud.img");
						}
						if (frameImageB == null) {
							frameImageB = loadImage("/Title_guang.img");
						}
						if (listImage == null) {
							listImage = loadImage("/mainmenustr.img");
						}
						menuStrWidth = listImage.getWidth();
						// The menu string sheet holds one equal-height row per sceneIds entry. For
						// example, a 150-pixel sheet with 5 entries gives 30-pixel rows.
						menuStrHeight = listImage.getHeight() / Global.sceneIds.length;
						break;
					case 28:
						if (animations == null) {
							loadAnimations("/menufont.bin");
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
						if (iconImage1 == null) {
							iconImage1 = loadImage("/Props_back.img");
						}
						if (iconImage2 == null) {
							iconImage2 = loadImage("/Props_KJ.img");
						}
						if (iconImage3 == null) {
							iconImage3 = loadImage("/Props_SP.img");
						}
						if (iconImage4 == null) {
							iconImage4 = loadImage("/Props_WQ.img");
						}
						if (gridImage == null) {
							gridImage = loadImage("/wangge.img");
						}
						break;
					case 43:
						if (goldBrinkImage == null) {
							goldBrinkImage = loadImage("/soft_Gold_brink.img");
						}
						break;
					case 44:
						if (iconImage5 == null) {
							iconImage5 = loadImage("/kookpropsline.img");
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
						if (levelBackImage == null) {
							levelBackImage = loadImage("/ChooseLevelBack.img");
						}
						if (taskImage1 == null) {
							taskImage1 = loadImage("/choosetask1.img");
						}
						if (taskImage2 == null) {
							taskImage2 = loadImage("/choosetask2.img");
						}
						if (scratchImage == null) {
							scratchImage = loadImage("/Menushuoming.img");
						}
						break;
					case 54:
						if (iconSheet == null) {
							iconSheet = loadImage("/LowerMenuStr.img");
						}
						if (headerImage == null) {
							headerImage = loadImage("/AllPropsBox.img");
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
							Exception err = ex;
							err.printStackTrace();
						}
						break;
					case 62:
						// Binds the sprites loaded at step 61 to their frames. This must happen
						// before createActor below uses them, and the steps run strictly in order.
						frames[20].screen = sprites[20];
						frames[21].screen = sprites[21];
						frames[33].screen = sprites[33];
						frames[34].screen = sprites[34];
						frames[24].screen = sprites[24];
						overlayMenu = Actor.createActor(20, 0, 0, 0, false);
						titleMenu = Actor.createActor(33, 1, 0, 0, false);
						if (subMenus == null) {
							subMenus = new Actor[4];
						}
						// The sub-menus use variants 3 to 6, and the bottom menu uses variant 7.
						for (byte idx = 0; idx < subMenus.length; idx++) {
							subMenus[idx] = Actor.createActor(33, idx + 3, 0, 0, false);
						}
						bottomMenu = Actor.createActor(33, 7, 0, 0, false);
						cursorSprite = Actor.createActor(34, 2, 0, 0, false);
						nameSprite = Actor.createActor(24, 2, 0, 0, false);
						break;
					case 63:
						labelSprite = Actor.createActor(21, 0, 0, 0, false);
						break;
					case 71:
						loadSaveRecord();
						// Slot order differs from id order. Each slot's id is one more than its
						// Player2.table and sceneTable row; for example, slot 0 holds id 10 from
						// row 9.
						actorList[1] = new FighterSlot(16, Player2.table[15][0], Player2.table[15][1], Actor.sceneTable[15], 3,
								-1);
						actorList[0] = new FighterSlot(10, Player2.table[9][0], Player2.table[9][1], Actor.sceneTable[9], 4, -1);
						actorList[3] = new FighterSlot(1, Player2.table[0][0], Player2.table[0][1], Actor.sceneTable[0], 2, -1);
						actorList[2] = new FighterSlot(7, Player2.table[6][0], Player2.table[6][1], Actor.sceneTable[6], 0, -1);
						actorList[4] = new FighterSlot(4, Player2.table[3][0], Player2.table[3][1], Actor.sceneTable[3], 5, -1);
						actorList[5] = new FighterSlot(13, Player2.table[12][0], Player2.table[12][1], Actor.sceneTable[12], 1,
								-1);
						break;
					case 100:
						if (frameStep == 92) {
							requestMode(94);
						} else if (frameStep == 93) {
							requestMode(95);
						} else if (frameStep == 96) {
							setScene(7);
						} else {
							requestMode(7);
						}
						break;
					default:
						break;
					}
					// Scene 96 also loads the title assets at steps 1, 3 and 5, and runs
					// loadResourceStep on every idle step.
					if (frameStep == 96) {
						if (hintIndex == 1) {
							initPool();
							if (titleMenuImage == null) {
								titleMenuImage = loadImage("/titlemenu.img");
								titleWidth = titleMenuImage.getWidth();
								titleHeight = titleMenuImage.getHeight();
							}
						} else if (hintIndex == 3) {
							pressKeyImage = loadImage("/renyijian.img");
						} else if (hintIndex == 5) {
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
			case 82:
				if (isReady()) {
					update();
				}
				paint2(canvas);
				drawStatusBars();
				canvas.setColor(0);
				drawPanelWide(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7]);
				drawSpriteGrid(animations[171], graphics, 120, Global.layout[9][5] + 19,
						Global.layout[9][6], 2, 0xffffff);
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
			case 83:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY - scrollMax + scrollPos, panelWidth, panelHeight);
				drawSpriteGrid(animations[183], graphics, panelX + 17, ((panelY + 13) - scrollMax) + scrollPos, panelWidth, 0, 0xffffff);
				// drawNumber returns its end x, where the suffix goes. The number starts 12 pixels
				// per label glyph after the label; a 4-glyph label gives 48.
				int endX1 = drawNumber(this.actorManager.getWins(), graphics, (panelX + 17) + animations[183].length * 12,(panelY + 13) - scrollMax + scrollPos, 0xFF0000);
				drawSpriteGrid(animations[185], graphics, endX1, (panelY + 13) - scrollMax + scrollPos, panelWidth, 0, 0xffffff);
				drawPanelWide(graphics, panelX, ((panelY + panelHeight) + 30) - scrollMax + scrollPos, panelWidth, panelHeight);
				int baseY2 = (panelY + panelHeight + 30) + 13 - scrollMax + scrollPos;
				drawSpriteGrid(animations[184], graphics, panelX + 17, baseY2, panelWidth, 0, 0xffffff);
				int endX2 = drawNumber(this.actorManager.getLosses(), graphics, (panelX + 17) + animations[184].length * 12, baseY2, 0xFF0000);
				drawSpriteGrid(animations[185], graphics, endX2, baseY2, panelWidth, 0, 0xffffff);
				drawPanelWide(graphics, panelX, ((panelY + 2 * panelHeight) + 60) - scrollMax + scrollPos, panelWidth, panelHeight);
				int baseY3 = (panelY + 2 * panelHeight + 60) + 13 - scrollMax + scrollPos;
				drawSpriteGrid(animations[186], graphics, panelX + 17, baseY3, panelWidth, 0, 0xffffff);
				int endX3 = drawNumber(this.actorManager.getWinRate(), graphics, (panelX + 17) + animations[186].length * 12, baseY3, 0xFF0000);
				drawSpriteGrid(animations[139], graphics, endX3, baseY3, panelWidth, 0, 0xffffff);
				drawItem(graphics, (byte) 12, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle() && isKeyJustPressed(131072)) {
					requestMode(73);
				}
				break;
			case 86:
				drawPillars(graphics);
				int[] iconIds = { 187, 188, 189 };
				for (byte idx = 0; idx < iconIds.length; idx++) {
					drawBox(graphics, panelX, (panelY + idx * (panelHeight + 20)) - scrollMax + scrollPos, panelWidth, panelHeight, optionCursor == idx);
					drawSpriteGrid(animations[iconIds[idx]], graphics, panelX + 12,(panelY + idx * (panelHeight + 20)) - scrollMax + scrollPos + 14, panelWidth, 0, 0xffffff);
					// The selected state is drawn red: frame 190 when the toggle is on, 191 when
					// it is off.
					drawSpriteGrid(animations[190], graphics, (panelX + 12) + 68, (panelY + idx * (panelHeight + 20)) - scrollMax + scrollPos + 14, panelWidth, 0, optionToggles[idx] ? 0xFF0000 : 0xffffff);
					drawSpriteGrid(animations[191], graphics, (panelX + 12) + 98, ((panelY + idx * (panelHeight + 20)) - scrollMax + scrollPos) + 14, panelWidth, 0, optionToggles[idx] ? 0xffffff : 0xFF0000);
				}
				drawItem(graphics, (byte) 13, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
						// Flags are rebuilt from 16, plus 128, 256 and 64 for each toggle that is
						// on.
						setOnlyFlag(16);
						if (optionToggles[0]) {
							addFlag(128);
						}
						if (optionToggles[1]) {
							addFlag(256);
						}
						if (optionToggles[2]) {
							addFlag(64);
						}
						requestMode(54);
					} else if (isKeyJustPressed(4) || isKeyJustPressed(256)) {
						// 4 and 256 switch the current option on, and 8 switches it off.
						optionToggles[optionCursor] = true;
					} else if (isKeyJustPressed(8)) {
						optionToggles[optionCursor] = false;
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

			case 87:
				setOnlyFlag(16);
				setScene(56);
				break;

			case 90:
				drawBackdrop(graphics);
				drawProgressBar(graphics, hintIndex);
				updateTransition(transitionStep);
				if (isIdle()) {
					hintIndex++;
					switch (hintIndex) {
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
					// Jumps straight to 99, so the next idle frame lands on step 100.
					case 90:
						hintIndex = 99;
						break;
					case 100:
						// Integer.parseInt throws NumberFormatException on non-numeric text. The
						// outer catch then prints it and setScene(98) is not reached, and
						// hintIndex is already 100.
						parsedSetting = Integer.parseInt(stringTable[237]);
						setScene(98);
						break;
					default:
						break;
					}
					loadResourceStep();
				}
				break;

			case 91:
				scrollPos = 200;
				drawBackdrop(graphics);
				drawScrollList(graphics, 293);
				graphics.setClip(43, 56, 56, 200);
				graphics.drawImage(bsxImage, 43, 267, 36);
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

			case 94:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY, panelWidth, panelHeight);
				drawSpriteGrid(animations[166], graphics, 120, listY + 8, 240, 2, 0xFF0000);
				drawSpriteGrid(animations[165], graphics, listX + 4, (listY + 39) + 18, 240, 0, 0xffffff);
				this.actorManager.getUnits()[selectedUnit].drawPortrait((listX + 4) + 91, (listY + 29) + 18);
				drawSpriteGrid(animations[this.actorManager.getUnits()[selectedUnit].getInfo().getIconIndex()], graphics,
						120, listY + 29 + 2 + 36 + 18 + 1, 240, 2, 0x40AFAF);
				this.actorManager.getUnits()[selectedUnit].drawDescription(graphics, listX + 3, listY + 29 + 2 + 36 + 18 + 17, listWidth);
				drawItem(graphics, (byte) 18, 0);
				drawMarkerPair(graphics, (byte) 0, (byte) -1, 0);
				if (isKeyJustPressed(1048576) || isKeyJustPressed(65536) || isKeyJustPressed(512)) {
					// The unit is released by id before returning to the list.
					this.actorManager.releaseUnit(this.actorManager.getUnits()[selectedUnit].getId());
					setScene(8);
				}
				break;

			case 95:
				drawPillars(graphics);
				drawPanelWide(graphics, Global.layout[9][4], Global.layout[9][5], Global.layout[9][6], Global.layout[9][7]);
				drawSpriteGrid(animations[167], graphics, 120, 156, Global.layout[9][6], 2, 0xFF0000);
				drawItem(graphics, (byte) 19, 0);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, 0);
				if (isKeyJustPressed(1048576) || isKeyJustPressed(131072) || isKeyJustPressed(512)) {
					setScene(8);
				}
				break;

			case 97:
				drawPillars(graphics);
				drawPanelWide(graphics, panelX, panelY - scrollMax + scrollPos, panelWidth, panelHeight);
				for (byte idx = 0; idx < this.actorManager.getRecords().size(); idx++) {
					this.actorManager.getRecords().elementAt(idx);
				}
				// Ranks 1 to 10 are drawn 18 pixels apart.
				for (byte idx = 0; idx < 10; idx++) {
					drawDigits(smallNumberImage, idx + 1, smallNumberImage.getHeight() / 2, smallNumberImage.getHeight() / 2, panelX + 10,
							(panelY + 24 + 2) + idx * 18 - scrollMax + scrollPos, 1, 0, canvas);
				}
				drawItem(graphics, (byte) 8, -scrollGoal + scrollSpeedDown);
				drawMarkerPair(graphics, (byte) -1, (byte) 2, scrollGoal - scrollSpeedDown);
				updateTransition(transitionStep);
				if (isIdle()) {
					if (isKeyJustPressed(131072)) {
						requestMode(7);
					}
				}
				break;

			case 98:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// One tinted copy is built per frame for fadeStep 0 to 4, at levels 20, 40, 60, 80
				// and 100. Each one replaces the last, and gc runs after it. From fadeStep 5 on,
				// the last copy keeps being drawn.
				int[] pixels = new int[titleWidth * titleHeight];
				if (fadeStep == 0) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTintedImage(pixels, titleWidth, titleHeight, 20);
					System.gc();
				} else if (fadeStep == 1) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTintedImage(pixels, titleWidth, titleHeight, 40);
					System.gc();
				} else if (fadeStep == 2) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTintedImage(pixels, titleWidth, titleHeight, 60);
					System.gc();
				} else if (fadeStep == 3) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTintedImage(pixels, titleWidth, titleHeight, 80);
					System.gc();
				} else if (fadeStep == 4) {
					fadeImage = null;
					titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
					fadeImage = Actor.makeTintedImage(pixels, titleWidth, titleHeight, 100);
					System.gc();
				}
				graphics.drawImage(fadeImage, 120, 160, 3);
				scrollSky();
				if (fadeStep > 5) {
					blinkTimer++;
					// blinkTimer counts 1 to 7 and then resets, so the prompt shows on 4 of every
					// 7 frames (values 4 to 7).
					if (blinkTimer > 3) {
						drawImageRegion(pressKeyImage, 0, 0, pressKeyImage.getWidth(), pressKeyImage.getHeight(), 0, 120, 280, 17);
					}
					if (blinkTimer > 6) {
						blinkTimer = 0;
					}
					if (anyKeyJustPressed()) {
						// titleMenuImage is dropped on leaving. Scenes 90 and 96 reload it only
						// when it is null.
						fadeImage = null; // 释放
						titleMenuImage = null;
						setScene(7);
					}
				}
				fadeStep++;
				// The cap keeps fadeStep from growing for as long as the title stays up.
				if (fadeStep > 100) {
					fadeStep = 100;
				}
				break;

			case 99:
				paintBackdrop(graphics);
				if (hasFlag(4)) {
					drawImageRegion(roundFrameImage, 0, 0, 27, 37, 0, 73, 45, 0);
					drawImageRegion(roundMarkImage, 0 + animIndex * 33, 0, 33, 30, 0, 102, 47, 0);
					drawImageRegion(roundFrameImage, 27, 0, 27, 37, 0, 137, 45, 0);
				}
				drawImageRegion(bsxImage, 0, 0, bsxImage.getWidth(), bsxImage.getHeight(), 0, 0 - scrollGoal + scrollSpeedDown, 320, 36);
				drawImageRegion(bsxImageB, 0, 0, bsxImageB.getWidth(), bsxImageB.getHeight(), 2, (240 - bsxImageB.getWidth()) + scrollGoal - scrollSpeedDown, 320, 36);
				canvas.drawImage(frameImage, 120, 201 - scrollMax + scrollPos, 17);
				if (curtainClosing) {
					canvas.setColor(0);
					// The curtain closes 15 pixels per frame from the centre line. An opening of
					// 160 takes 11 frames to reach 0.
					curtainGap -= 15;
					if (curtainGap < 0) {
						curtainGap = 0;
					}
					canvas.fillRect(0, 0, 240, 160 - curtainGap);
					canvas.fillRect(0, 160 + curtainGap, 240, 160);
				}
				updateTransition(transitionStep);
				if (isIdle()) {
					// The countdown runs only while idle and introWait is 0. Once it reaches 0,
					// scene 61 is requested.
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
				drawImageRegion(manualImage, 0, 0, manualImage.getWidth(), 26, 0, 120, Global.layout[9][5], 3);
				drawImageRegion(manualImage, 0, 26, 23, 25, 0, 0, 295, 20);
				drawImageRegion(manualImage, 23, 26, 19, 25, 0, 240, 295, 24);
				if (isKeyJustPressed(65536)) {
					// 65536 continues with menuIndex 2. 131072 sets menuIndex 0, drops the player
					// reference and stops music. Both go to scene 96 and free the manual image.
					menuIndex = 2;
					ready = true;
					setScene(96);
					manualImage = null;
				} else if (isKeyJustPressed(131072)) {
					menuIndex = 0;
					if (bgmPlayer != null) {
						bgmPlayer = null;
					}
					ready = false;
					stopMusic();
					setScene(96);
					manualImage = null;
				}
				break;

			case 101:
				drawBackdrop(graphics);
				drawProgressBar(graphics, hintIndex);
				graphics.drawImage(logoImage, 120, 48, 17);
				hintIndex++;
				// Unlike scenes 81 and 90, this loader advances every frame and does not wait for
				// isIdle(). The jumps 6→30, 31→60 and 61→90 leave loading work only at steps 2, 3,
				// 4, 6 and 31. The switch to scene 91 comes at step 100.
				switch (hintIndex) {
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
					// charIndexA picks the file, so it must be 0 to 5. Any other value throws
					// inside the try and skips this load.
					bsxImage = loadImage(names[charIndexA]);
					break;
				case 6:
					loadSprite(25, true);
					frames[25].screen = sprites[25];
					previewSprite = Actor.createActor(25, 0, 0, 0, false);
					hintIndex = 30;
					break;
				case 31:
					if (levelBackImage == null) {
						levelBackImage = loadImage("/ChooseLevelBack.img");
					}
					hintIndex = 60;
					break;
				case 61:
					hintIndex = 90;
					break;
				case 100:
					setScene(91);
					break;
				default:
					break;
				}
				break;

			case 10000:
				ExitThread exitThread = new ExitThread(this);
				exitThread.start();
				exitApp();
				break;
			default:
				break;
			}
			// dataIndex counts frames that reach the end of the switch. Branches that return early
			// (52, 53, the exit prompt, the fitted detail scroll) skip both this and the key step
			// after the try. Scene 46 and the frame cycles in 55, 56 and 60 depend on it.
			dataIndex++;
		} catch (Exception ex) {
			Exception err = ex;
			err.printStackTrace();
		}
		// After the frame, a just-pressed 65536 or 131072 is passed on as keyReleased(-6) or
		// keyReleased(-7).
		if (isKeyJustPressed(65536)) {
			keyReleased(-6);
		} else if (isKeyJustPressed(131072)) {
			keyReleased(-7);
		}
		// The colour is left white when paint returns.
		canvas.setColor(0xffffff);
	}
}
