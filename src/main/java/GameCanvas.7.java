import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int CONFIG_VALUE;
	static GameObject[] gameObjects;
	static byte[] byteData;
	static short[] shortData;
	static Actor[] actors;
	static short[] shortTable;
	static int gameState;
	static int nextState;
	static int frameCounter;
	static int timer;
	static int cameraX;
	static int cameraY;
	static int level;
	static int score;
	static int selection;
	private static int[] selectedIndices;
	static short[][] shortGrid;
	static int counter;
	static Graphics graphics;
	static byte[][][] animations;
	private static byte[][][] digitFrames;
	private static Actor cursorSprite;
	private Image barImage;
	private Actor slotSprite;
	private Image headerImage;
	static Player2 actorManager;
	private Actor overlayMenu;
	private static Actor labelSprite;
	private static int currentMode;
	private Image slotFrameImage;
	private static Image numberImage;
	private Image slotMarkImage;
	private Image arrowImage;
	private int markWidth;
	private int markHeight;
	private Image iconImage;
	private Image badgeImage;
	private boolean returnToAltMode;
	private static byte[] bytesBuf;
	private static boolean[] firstBlinkOn;
	private static boolean[] secondBlinkOn;
	private static boolean[] firstPicked;
	private static boolean[] secondPicked;
	private static byte firstBlinkTimer;
	private static byte secondBlinkTimer;
	private static byte pickDelay;
	static byte dirCode;
	private static boolean picking;
	private static int page;
	private static byte cursorCol;
	private static byte cursorRow;
	private static boolean showOptionMenu;
	private static boolean showDiscardDialog;
	private static boolean showSlotChoice;
	private static byte slotChoice;
	private static boolean showEquippedWarning;
	private static boolean showDetails;
	private static byte optionIndex;
	private static int[][] detailSlots;
	private static int detailScroll;
	private static boolean measureDetails;
	private static int detailHeight;
	private static int scrollStart;
	private static int scrollGoal;
	private static int scrollSpeedDown;
	private static int scrollPos;
	private static int dialogX;
	private static int dialogY;
	private static int frameX;
	private static int frameY;
	private static int frameWidth;
	private static int frameHeight;
	private byte leftArrowTimer;
	private byte rightArrowTimer;
	private UnitSlot[] actorList;
	private int[][] equipSlotPositions;

	private void drawInventory(Graphics g) {
		cursorSprite.xPos = 30720;
		// The shift binds more loosely than the minus, so the whole scrolled row is converted to
		// the 8-bit fixed-point position, not just the scroll offset. 30720 above is 120 << 8.
		cursorSprite.yPos = 111 - (scrollStart - scrollPos) << 8;
		cursorSprite.draw(graphics);
		drawInventoryFrame(graphics, frameX, frameY - scrollStart + scrollPos, frameWidth, frameHeight);
		// eight items per page
		if (actorManager.getItems() != null) {
			// Pages hold eight items, rounded up and never fewer than one. For example, 17 items
			// give 2 + 1 = 3 pages, and no items still give one page.
			GameData.pageCount = actorManager.getItems().length / 8;
			if (actorManager.getItems().length % 8 != 0) {
				++GameData.pageCount;
			}

			if (GameData.pageCount <= 0) {
				GameData.pageCount = 1;
			}
		} else {
			GameData.pageCount = 1;
		}

		int x = frameX + 10;
		int y = frameY + 10;

		byte row;
		for (row = 0; row < 2; ++row) {
			for (byte col = 0; col < 4; ++col) {
				// Draws a 2 x 4 grid of empty cells, 39 px apart, for the visible page.
				graphics.drawImage(this.headerImage, x + col * 39, y + row * 39 - scrollStart + scrollPos, 0);
			}
		}

		// row has left the loop at 2, so the page indicator sits just under the second row (y +
		// 78).
		drawPageIndicator(graphics, x + 6, y + row * 39 - scrollStart + scrollPos, 141, page, GameData.pageCount, true);

		for (byte pageIdx = 0; pageIdx < GameData.pageCount; ++pageIdx) {
			for (byte cellRow = 0; cellRow < 2; ++cellRow) {
				for (byte cellCol = 0; cellCol < 4; ++cellCol) {
					// The item index is page * 8 + row * 4 + col. Only items on the current page
					// are drawn.
					if (actorManager.getItems() != null && (pageIdx << 3) + (cellRow << 2) + cellCol < actorManager.getItems().length && pageIdx == page) {
						// Because pageIdx equals page here, the two 156 px page offsets cancel and
						// items land in the same cells on every page.
						actorManager.getItems()[(pageIdx << 3) + (cellRow << 2) + cellCol].drawIcon(graphics, this.iconImage, x + pageIdx * 156 + cellCol * 39 - page * 156, y + cellRow * 39 - scrollStart + scrollPos, 0);
					}
				}
			}
		}

		if (!showSlotChoice) {
			// Positions are in 8-bit fixed point. The cursor frame is hidden while the slot-choice
			// dialog moves it onto a sub slot.
			overlayMenu.xPos = x + 2 + 1 + cursorCol * 39 << 8;
			overlayMenu.yPos = y + 32 + 1 + 1 + cursorRow * 39 - scrollStart + scrollPos << 8;
			overlayMenu.draw(g);
		}

		// Same layout formula as the grid. It can point past the last item, so each use checks it
		// against the item count first.
		int selected = (page << 3) + (cursorRow << 2) + cursorCol;
		graphics.drawImage(this.slotFrameImage, this.equipSlotPositions[0][0], this.equipSlotPositions[0][1] - (scrollStart - scrollPos), 0);
		graphics.drawImage(this.slotFrameImage, this.equipSlotPositions[1][0], this.equipSlotPositions[1][1] - (scrollStart - scrollPos), 0);
		graphics.drawImage(this.slotFrameImage, this.equipSlotPositions[2][0], this.equipSlotPositions[2][1] - (scrollStart - scrollPos), 0);
		graphics.drawImage(this.slotFrameImage, this.equipSlotPositions[3][0], this.equipSlotPositions[3][1] - (scrollStart - scrollPos), 0);
		// Slot 0 shows the current character, and its mode-0 item is drawn over the same spot.
		this.actorList[GameData.slotCharacters[dirCode]].drawFrame(this.equipSlotPositions[0][0], this.equipSlotPositions[0][1] - (scrollStart - scrollPos), 0);
		// items worn by the current character
		if (actorManager.getItems() != null) {
			for (int itemIdx = 0; itemIdx < actorManager.getItems().length; ++itemIdx) {
				// An item whose rank equals the current character is worn by that character. Its
				// mode picks the equip slot, and a SLOT_SUB item goes to slot 2 or slot 3
				// depending on getValue.
				if (GameData.slotCharacters[dirCode] == actorManager.getItems()[itemIdx].getRank()) {
					if (actorManager.getItems()[itemIdx].getMode() == 0) {
						actorManager.getItems()[itemIdx].drawFrame(this.equipSlotPositions[0][0], this.equipSlotPositions[0][1] - (scrollStart - scrollPos), 0);
					} else if (actorManager.getItems()[itemIdx].getMode() == Player2.SLOT_MAIN) {
						actorManager.getItems()[itemIdx].drawFrame(this.equipSlotPositions[1][0], this.equipSlotPositions[1][1] - (scrollStart - scrollPos), 0);
					} else if (actorManager.getItems()[itemIdx].getMode() == Player2.SLOT_SUB) {
						if (actorManager.getItems()[itemIdx].getValue() == 0) {
							actorManager.getItems()[itemIdx].drawFrame(this.equipSlotPositions[2][0], this.equipSlotPositions[2][1] - (scrollStart - scrollPos), 0);
						} else {
							actorManager.getItems()[itemIdx].drawFrame(this.equipSlotPositions[3][0], this.equipSlotPositions[3][1] - (scrollStart - scrollPos), 0);
						}
					}
				}
			}
		}

		if (actorManager.getItems() != null && selected < actorManager.getItems().length) {
			drawSpriteGrid(animations[actorManager.getItems()[selected].getIconIndex()], graphics, 120, 160 - scrollStart + scrollPos, 240, 2, 57969);
		}

		drawItem(graphics, (byte) 3, -scrollGoal + scrollSpeedDown);
		if (showDiscardDialog) {
			int left = dialogX;
			int top = dialogY - 4;
			drawPanel(graphics, left, top + 9, 195, 43);
			drawSpriteGrid(animations[105], graphics, left + 15, top + 20 + 2, 240, 0, 16777215);
			drawSpriteGrid(animations[actorManager.getItems()[selected].getIconIndex()], graphics, left + 15 + 12 + animations[105].length * 12, top + 20 + 2, 240, 0, 16765272);
			drawSpriteGrid(animations[111], graphics, left + 15, top + 20 + 2 + 15, 240, 0, 16777215);
			int countX = left + 15 + animations[111].length * 12 + 20;
			int countY = top + 20 + 2 + 15;
			drawNumber(numberImage, actorManager.getItems()[selected].getCount(), countX - 16, countY + 1, 2, 0, graphics);
			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown, 0);
			// Any of the three confirm codes removes the item and closes the option menu as well.
			// 131072 only closes this dialog.
			if (!isKeyJustPressed(1048576) && !isKeyJustPressed(512) && !isKeyJustPressed(65536)) {
				if (isKeyJustPressed(131072)) {
					showDiscardDialog = false;
				}
			} else {
				actorManager.removeItem(selected);
				showDiscardDialog = false;
				showOptionMenu = false;
			}

			// Clears the pressed keys so one press acts on just one dialog.
			resetKeyState();
		} else if (showSlotChoice) {
			int top = dialogY - 4;
			drawPanel(graphics, 23, top + 9, 195, 33);
			drawSpriteGrid(animations[112], graphics, 120, top + 20 + 6, 195, 2, 16777215);
			// slotChoice is 0 or 1 and selects equip slot 2 or 3, so the cursor frame moves there.
			overlayMenu.xPos = equipSlotPositions[2 + slotChoice][0] + 4 << 8;
			overlayMenu.yPos = equipSlotPositions[2 + slotChoice][1] + 31 + 4 << 8;
			overlayMenu.draw(g);
			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown, 0);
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
				// The item is worn in the sub slot picked with the left/right keys.
				actorManager.equipItem(GameData.slotCharacters[dirCode], actorManager.getItems()[selected].getKind(), selected, slotChoice);
				showSlotChoice = false;
			}

			resetKeyState();
		} else if (showEquippedWarning) {
			int top = dialogY - 4;
			int left = dialogX + 10;
			drawPanel(graphics, left, top + 9, 175, 42);
			drawSpriteGrid(animations[113], graphics, left + 17 + 3, top + 20 + 2, 175, 0, 16777215);
			drawSpriteGrid(animations[actorManager.getItems()[selected].getRankIcon()], graphics, left + 17 + 3 + 5 + animations[113].length * 12, top + 20 + 2, 175, 0, 16765272);
			drawSpriteGrid(animations[114], graphics, left + 3 + 17 + 10 + (animations[113].length + animations[actorManager.getItems()[selected].getRankIcon()].length) * 12, top + 20 + 2, 175, 0, 16777215);
			drawSpriteGrid(animations[115], graphics, left + 87, top + 20 + 2 + 15, 175, 2, 16711680);
			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown, 0);
			if (!isKeyJustPressed(65536) && !isKeyJustPressed(1048576) && !isKeyJustPressed(1048576)) {
				if (isKeyJustPressed(131072)) {
					showEquippedWarning = false;
				}
			} else {
				actorManager.unequipItem(selected);
				showEquippedWarning = false;
			}

			resetKeyState();
		} else if (showDetails) {
			drawPanel(graphics, 37, 42, 172, 241);
			graphics.setClip(47, 52, 152, 221);
			// the first pass also measures the text height
			if (actorManager.getItems()[selected].getKind() == 2) {
				if (measureDetails) {
					// The first frame after opening stores the full text height, which the scroll
					// limit below needs.
					detailHeight = actorManager.getItems()[selected].drawSummary(graphics, detailSlots, actorManager.getItems(), 51, 56 - detailScroll, 172, true);
					measureDetails = false;
				} else {
					actorManager.getItems()[selected].drawSummary(graphics, detailSlots, actorManager.getItems(), 51, 56 - detailScroll, 172, true);
				}
			} else if (measureDetails) {
				// The measuring pass ignores detailScroll, which was just reset to 0 when the
				// details opened.
				detailHeight = actorManager.getItems()[selected].drawInfo(graphics, 51, 56, 172, GameData.slotCharacters[dirCode]);
				measureDetails = false;
			} else {
				actorManager.getItems()[selected].drawInfo(graphics, 51, 56 - detailScroll, 172, GameData.slotCharacters[dirCode]);
			}

			graphics.setClip(0, 0, 240, 320);
			drawMarkerAt(graphics, (byte) -1, (byte) 2, scrollGoal - scrollSpeedDown, 0);
			if (isKeyJustPressed(131072)) {
				showDetails = false;
			} else if (!isKeyJustPressed(1) && !isKeyJustPressed(64)) {
				if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
					// The scroll limit is detailHeight - 42 - 221 + 15. For example, a height of
					// 300 allows 52, reached in steps 15, 30, 45, 52. Text that fits does not
					// scroll at all.
					if (detailHeight - 42 - 221 + 15 <= 0) {
						return;
					}

					detailScroll += 15;
					if (detailScroll > detailHeight - 42 - 221 + 15) {
						detailScroll = detailHeight - 42 - 221 + 15;
					}
				}
			} else {
				detailScroll -= 15;
				if (detailScroll < 0) {
					detailScroll = 0;
				}
			}

			resetKeyState();
		} else if (showOptionMenu) {
			// Height is 15 px per option plus 24, and the bottom sits 8 px above y 300. Four
			// options give a height of 84 and a top of 208.
			int menuHeight = GameData.menuOptions.length * 15 + 24;
			int menuTop = 300 - menuHeight - 8;
			drawPanel(graphics, 14, menuTop, 22, menuHeight);

			for (byte i = 0; i < GameData.menuOptions.length; ++i) {
				g.setColor(9868694);
				g.drawRect(6, menuTop + i * 18 + 12, 30, 18);
				if (optionIndex == i) {
					// Option codes double as indices into animations for their labels.
					drawSpriteGrid(animations[GameData.menuOptions[i]], graphics, 22, menuTop + i * 18 + 15, 240, 2, 3720662);
				} else {
					drawSpriteGrid(animations[GameData.menuOptions[i]], graphics, 22, menuTop + i * 18 + 15, 240, 2, 8947848);
				}
			}

			drawMarkerAt(graphics, (byte) 0, (byte) 2, scrollGoal - scrollSpeedDown, 0);
			if (!isKeyJustPressed(1048576) && !isKeyJustPressed(512)) {
				if (isKeyJustPressed(131072)) {
					showOptionMenu = false;
				} else if (!isKeyJustPressed(1) && !isKeyJustPressed(64)) {
					if (isKeyJustPressed(2) || isKeyJustPressed(256)) {
						// Unlike the item cursor, the option cursor stops at both ends instead of
						// wrapping.
						++optionIndex;
						if (optionIndex > GameData.menuOptions.length - 1) {
							optionIndex = (byte) (GameData.menuOptions.length - 1);
						}
					}
				} else {
					--optionIndex;
					if (optionIndex < 0) {
						optionIndex = 0;
					}
				}
			} else if (GameData.menuOptions[optionIndex] == 103) {
				// Kind 0 items must choose between two sub slots, so a dialog asks first. Other
				// kinds equip straight away with -1 as the slot.
				if (actorManager.getItems()[selected].getKind() == 0) {
					showSlotChoice = true;
				} else {
					actorManager.equipItem(GameData.slotCharacters[dirCode], actorManager.getItems()[selected].getKind(), selected, (byte) -1);
				}

				showOptionMenu = false;
			} else if (GameData.menuOptions[optionIndex] == 104) {
				// Items worn by the current character are taken off directly. Items worn by
				// someone else bring up the warning instead.
				if (actorManager.getItems()[selected].getRank() == GameData.slotCharacters[dirCode]) {
					actorManager.unequipItem(selected);
				} else {
					System.out.println("这个装备是:" + actorManager.getItems()[selected].getRank() + "装备上了");
					showEquippedWarning = true;
				}

				showOptionMenu = false;
			} else if (GameData.menuOptions[optionIndex] == 105) {
				// The option menu stays open beneath discard and details, so cancelling returns to
				// it.
				showDiscardDialog = true;
			} else if (GameData.menuOptions[optionIndex] == 108) {
				if (actorManager.getItems()[selected].getKind() == 2) {
					detailSlots = null;
					detailSlots = actorManager.mapSlots(actorManager.getItems()[selected].getStats());
				}

				showDetails = true;
				detailScroll = 0;
				measureDetails = true;
			} else if (GameData.menuOptions[optionIndex] == 106) {
				showOptionMenu = false;
			}

			resetKeyState();
		} else {
			drawMarkerAt(graphics, (byte) 1, (byte) 2, scrollGoal - scrollSpeedDown, 0);
			updateTransition(currentMode);
			// Input is handled only while no mode transition is running.
			if (isIdle()) {
				if (isKeyJustPressed(131072)) {
					// Backing out leaves for mode 13, or for mode 71 when the screen was entered
					// that way.
					if (!returnToAltMode) {
						requestMode(13);
					} else {
						requestMode(71);
					}

					actorManager.refreshText();
				} else if (isKeyJustPressed(65536) || isKeyJustPressed(1048576) || isKeyJustPressed(512)) {
					// An empty cell opens no menu.
					if (actorManager.getItems() == null) {
						return;
					} else if (selected > actorManager.getItems().length - 1) {
						return;
					} else {
						optionIndex = 0;
						showOptionMenu = true;
						GameData.menuOptions = null;
						// A worn item only offers unequip options. An unworn item gets equip
						// options if it belongs to the current character, or if it is kind 0 or 1
						// and free (state -1). Otherwise it gets plain item options.
						if (actorManager.getItems()[selected].getRank() == Player2.NO_SLOT) {
							if (actorManager.getItems()[selected].getState() == GameData.slotCharacters[dirCode]) {
								GameData.menuOptions = GameData.equipOptions;
							} else if ((actorManager.getItems()[selected].getKind() == 1 || actorManager.getItems()[selected].getKind() == 0)
									&& (actorManager.getItems()[selected].getState() == -1
											|| actorManager.getItems()[selected].getState() == GameData.slotCharacters[dirCode])) {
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
					// Paging clamps at the first and last page. The arrow flash starts only when
					// the page actually changed.
					--page;
					if (page < 0) {
						page = 0;
						return;
					}

					this.leftArrowTimer = 2;
				} else if (isKeyJustPressed(32768)) {
					++page;
					if (page > GameData.pageCount - 1) {
						page = GameData.pageCount - 1;
						return;
					}

					this.rightArrowTimer = 2;
				} else if (!isKeyJustPressed(4) && !isKeyJustPressed(256)) {
					if (!isKeyJustPressed(8) && !isKeyJustPressed(1024)) {
						if (!isKeyJustPressed(1) && !isKeyJustPressed(64)) {
							if (isKeyJustPressed(2) || isKeyJustPressed(4096)) {
								// The item cursor wraps: columns run 0..3 and rows 0..1.
								++cursorRow;
								if (cursorRow > 1) {
									cursorRow = 0;
								}
							}
						} else {
							--cursorRow;
							if (cursorRow < 0) {
								cursorRow = 1;
								return;
							}
						}
					} else {
						++cursorCol;
						if (cursorCol > 3) {
							cursorCol = 0;
							return;
						}
					}
				} else {
					--cursorCol;
					if (cursorCol < 0) {
						cursorCol = 3;
						return;
					}
				}
			}
		}

	}

	private void drawSlotImages(Graphics g, int slot, boolean firstSelected, boolean secondSelected) {
		slotSprite.xPos = GameData.slotPositions[slot][0] + 5 << 8;
		slotSprite.yPos = GameData.slotPositions[slot][1] - (scrollStart - scrollPos) - 22 << 8;
		slotSprite.setSequence(GameData.slotCharacters[slot + 0]);
		slotSprite.draw(g);
		if (firstSelected) {
			// The mark image holds two frames side by side, each markWidth wide. The first
			// selection uses the left frame and the second the right.
			drawImageRegion(this.slotMarkImage, 0, 0, this.markWidth, this.markHeight, 0, GameData.slotPositions[slot][0], GameData.slotPositions[slot][1] - (scrollStart - scrollPos), 3);
		}

		if (secondSelected) {
			drawImageRegion(this.slotMarkImage, this.markWidth, 0, this.markWidth, this.markHeight, 0, GameData.slotPositions[slot][0], GameData.slotPositions[slot][1] - (scrollStart - scrollPos), 3);
		}
	}

	private void drawSlotLabels(int slot, boolean firstSelected, boolean secondSelected) {
		if (firstSelected) {
			drawImageRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, GameData.slotPositions[slot][0] - 17, GameData.slotPositions[slot][1] + 23 - (scrollStart - scrollPos), 3);
		}

		if (secondSelected) {
			drawImageRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, GameData.slotPositions[slot][0] + 17, GameData.slotPositions[slot][1] + 23 - (scrollStart - scrollPos), 3);
		}

	}

	private static void updateLabelSequence() {
		labelSprite.setSequence(GameData.slotCharacters[dirCode]);
	}

	private static void drawCursorPanel() {
		labelSprite.xPos = 30720;
		// This panel moves opposite to the other scrolled parts, since scrollStart is added here
		// rather than subtracted.
		labelSprite.yPos = 300 + scrollStart - scrollPos << 8;
		labelSprite.draw(graphics);
	}

	private void drawBadge(int slot) {
		drawImageRegion(this.badgeImage, GameData.badgeRects[slot][0], GameData.badgeRects[slot][1], GameData.badgeRects[slot][2], GameData.badgeRects[slot][3], 0, 120, 211 - (scrollStart - scrollPos), 3);
	}

	private void drawBoard(Graphics g, int x, int y, int first, int second, int mode) {
		// Each slot's value rises 6 per frame up to 20 while it is one of the two chosen slots,
		// and falls back to 0 otherwise. For example, 0, 6, 12, 18, 20.
		for (byte idx = 0; idx < bytesBuf.length; ++idx) {
			if (first == idx || second == idx) {
				bytesBuf[idx] += 6;
				if (bytesBuf[idx] >= 20) {
					bytesBuf[idx] = 20;
				}
			} else {
				bytesBuf[idx] -= 6;
				if (bytesBuf[idx] <= 0) {
					bytesBuf[idx] = 0;
				}
			}
		}

		// blink the chosen slot until its timer runs out
		if (firstBlinkTimer > 0) {
			// The flag toggles with the timer's parity. Its last value is set at timer 1, so the
			// slot ends up visible.
			firstBlinkOn[first] = firstBlinkTimer % 2 != 0;
			--firstBlinkTimer;
			if (firstBlinkTimer == 0) {
				firstPicked[first] = true;
				// These four modes switch at once. Any other mode first waits out pickDelay of 20.
				if (mode == 13 || mode == 9 || mode == 86 || mode == 87) {
					requestMode(mode);
					picking = false;
				} else {
					pickDelay = 20;
				}
			}
		}

		if (secondBlinkTimer > 0) {
			secondBlinkOn[second] = secondBlinkTimer % 2 != 0;
			--secondBlinkTimer;
			if (secondBlinkTimer == 0) {
				selectedIndices[0] = GameData.slotCharacters[second];
				byte[] characters = GameData.slotCharacters;
				Vector v = new Vector();

				// Collects every index whose character differs from
				// slotCharacters[selectedIndices[0]]. At least five must remain, or the random
				// picks below run out.
				for (int i = 0; i < characters.length; ++i) {
					if (characters[i] != GameData.slotCharacters[selectedIndices[0]]) {
						v.addElement(new StringBuffer(String.valueOf(i)).toString());
					}
				}

				// fill the other entries with random remaining indices
				for (int i = 1; i < 6; ++i) {
					// Each pick is removed from the list, so entries 1..5 never repeat.
					byte pick = (byte) GameData.randomInt(0, v.size() - 1);
					String entry = (String) v.elementAt(pick);
					selectedIndices[i] = Integer.parseInt(entry);
					v.removeElementAt(pick);
				}

				requestMode(mode);
				picking = false;
				secondPicked[second] = true;
			}
		}

		// Slots 0-2 use cursor sequence 4 and the rest use sequence 3. Sequence 5 is then drawn
		// over the same spot.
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
		// A slot is drawn only while both blink flags are on, so either blink hides it.
		if (firstBlinkOn[0] && secondBlinkOn[0]) {
			this.drawSlotImages(g, 0, first == 0, second == 0);
		}

		if (firstBlinkOn[1] && secondBlinkOn[1]) {
			this.drawSlotImages(g, 1, first == 1, second == 1);
		}

		if (firstBlinkOn[2] && secondBlinkOn[2]) {
			this.drawSlotImages(g, 2, first == 2, second == 2);
		}

		if (firstBlinkOn[3] && secondBlinkOn[3]) {
			this.drawSlotImages(g, 3, first == 3, second == 3);
		}

		if (firstBlinkOn[4] && secondBlinkOn[4]) {
			this.drawSlotImages(g, 4, first == 4, second == 4);
		}

		if (firstBlinkOn[5] && secondBlinkOn[5]) {
			this.drawSlotImages(g, 5, first == 5, second == 5);
		}

		// Labels follow every slot image so the arrows stay on top of neighbouring slots.
		if (firstBlinkOn[0] && secondBlinkOn[0]) {
			this.drawSlotLabels(0, first == 0, second == 0);
		}

		if (firstBlinkOn[1] && secondBlinkOn[1]) {
			this.drawSlotLabels(1, first == 1, second == 1);
		}

		if (firstBlinkOn[2] && secondBlinkOn[2]) {
			this.drawSlotLabels(2, first == 2, second == 2);
		}

		if (firstBlinkOn[3] && secondBlinkOn[3]) {
			this.drawSlotLabels(3, first == 3, second == 3);
		}

		if (firstBlinkOn[4] && secondBlinkOn[4]) {
			this.drawSlotLabels(4, first == 4, second == 4);
		}

		if (firstBlinkOn[5] && secondBlinkOn[5]) {
			this.drawSlotLabels(5, first == 5, second == 5);
		}

	}

	private void drawProgressBar(Graphics g, int value) {
		// One 3 px segment per 2.941 units. For example, a value of 100 gives 34 segments, ending
		// at x 171.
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
		// Anchor 24 is TOP|RIGHT, so this cap ends at x 71, just left of the 100 px bar. A second
		// copy is drawn at its right end.
		g.drawImage(this.barImage, 71, 260, 24);
		drawImageRegion(this.barImage, 0, 0, this.barImage.getWidth(), this.barImage.getHeight(), 2, 169, 260, 20);
		int color = 11403008;
		drawSpriteGrid(digitFrames[13], graphics, 105, 287, 240, 2, color);
		// one glyph per decimal digit
		int digitX = 120;
		// value must be non-negative, since a minus sign would not parse as a digit. Glyphs
		// advance 6 px each.
		String digits = new StringBuffer(String.valueOf(value)).toString();
		for (int i = 0; i < digits.length(); i++) {
			drawSpriteGrid(digitFrames[0 + Integer.parseInt(digits.substring(i, i + 1))], g, digitX, 287, 240, 2, color);
			digitX += 6;
		}
		drawSpriteGrid(digitFrames[12], graphics, digitX, 287, 240, 2, color);
		drawSpriteGrid(digitFrames[13], graphics, digitX + 15, 287, 240, 2, color);
	}

}
