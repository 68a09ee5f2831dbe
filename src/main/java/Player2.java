/*
 * Keeps a player's save state: power, an item list of UnitSlot objects, a unit list, win and loss
 * counts and a ranking list of Record scores. load builds the item text pairs and the units, then
 * fills the items from GameData.saveFields, or from the same fields with power 100 when no save
 * data is read, and applyFlags marks cleared units. The equip, unequip, remove, sort and release
 * calls change itemList, and each then rebuilds the items array with refreshItems, which the bonus
 * getters read. refreshText flattens the state into comma-separated strings and hands this object
 * to a new SaveThread. addScore adds a dated Record, and saveRankings writes the top scores into
 * GameData.rankings before GameData.saveData.
 */
import java.util.Calendar;
import java.util.Vector;

public final class Player2 {
	/**
	 * Set to 100 when no save data is read. It grows by an item's count in removeItem and by a
	 * unit's cost in releaseUnit.
	 */
	private int power;
	/**
	 * The order of this list defines the indexes taken by removeItem, equipItem, unequipItem and
	 * mapSlots. sortItems reorders it, so indexes held from before a sort point at other items
	 * afterwards.
	 */
	private Vector itemList;
	private Vector unitList;
	/**
	 * addScore appends to this list and loadRankings replaces it with a new one.
	 */
	private Vector records = new Vector();
	/**
	 * ids, wearers and values are parallel arrays parsed from save fields 1, 2 and 3 and passed to
	 * addItem one index at a time.
	 */
	private short[] ids;
	private short[] wearers;
	private short[] values;
	/**
	 * Parsed from save field 4 and left null when that field is empty, in which case applyFlags
	 * marks no unit as cleared.
	 */
	private short[] clearedUnitIds;
	/**
	 * NO_SLOT (-1) marks an item with no wearer and no mode. The getters treat mode 0, SLOT_MAIN
	 * and SLOT_SUB as worn.
	 */
	static byte NO_SLOT = -1;
	static byte SLOT_NONE = 0;
	static byte SLOT_MAIN = 1;
	static byte SLOT_SUB = 2;
	/**
	 * Array copy of itemList; it stays null until the first refreshItems, which is why every
	 * getter checks it for null.
	 */
	private UnitSlot[] items;
	private Unit[] units;
	/**
	 * Filled by indexSpecial with the itemList indexes of kind 2 items.
	 */
	private int[] specialSlots;
	private int wins;
	private int losses;
	/**
	 * Cached by getWinRate each time it is called.
	 */
	private int winRate;
	/**
	 * Static, so every instance shares it, and each load call rebuilds it.
	 */
	public static int[][] itemTexts;
	/**
	 * The initializer runs while power is still 0, so this starts as "0" until refreshText runs.
	 */
	String powerText = String.valueOf(power);
	/**
	 * Comma-separated texts that refreshText rebuilds just before it starts a SaveThread.
	 */
	String itemIds = "";
	String itemWearers = "";
	String itemValues = "";
	String clearedIds = "";

	/**
	 * Builds one two-column row per item, each row two consecutive numbers from start. With start
	 * 0, row 0 is {0,1}, row 1 is {2,3} and row 2 is {4,5}.
	 */
	private static int[][] createPairs(int start, int count) {
		// A count of 0 gives an empty array. Offset grows by 2 per row, so no two rows share a
		// number.
		int[][] pairs = new int[count][2];
		int offset = 0;
		for (int row = 0; row < count; ++row) {
			pairs[row][0] = offset + start;
			pairs[row][1] = offset + start + 1;
			offset += 2;
		}
		return pairs;
	}

	/**
	 * Returns true only when save data was read and every field parsed. It returns false after a
	 * parse failure and false on a fresh start. The fresh-start branch still reads saveFields 1 to
	 * 4, so those fields must hold the starting item lists even when readSaveData returns null.
	 */
	public final boolean load() {
		this.itemList = new Vector();
		// The itemTexts must exist before addItem, which reads itemTexts[id - 1]. Item ids are therefore
		// 1-based and must not exceed Actor.itemCount.
		itemTexts = createPairs(0, Actor.itemCount);
		// The units must exist before applyFlags, which walks unitList in both branches.
		this.initUnits();
		if (GameData.readSaveData() != null) {
			try {
				// A non-numeric field throws NumberFormatException, and the catch below handles
				// it.
				this.power = Integer.parseInt(GameData.saveFields[0]);
				String idsText = GameData.saveFields[1];
				String wearersText = GameData.saveFields[2];
				String valuesText = GameData.saveFields[3];
				String clearedText = GameData.saveFields[4];
				// Ids, wearers and values are parallel lists. Wearers and values need at least as many
				// entries as ids.
				if (!"".equals(idsText)) {
					this.ids = GameData.parseShorts(idsText);
					this.wearers = GameData.parseShorts(wearersText);
					this.values = GameData.parseShorts(valuesText);

					for (int index = 0; index < this.ids.length; ++index) {
						this.addItem(this.ids[index], this.wearers[index], this.values[index]);
					}

					// One rebuild after all the adds, so the items array matches itemList.
					this.refreshItems();
				}

				if (!"".equals(clearedText)) {
					this.clearedUnitIds = GameData.parseShorts(clearedText);
				}

				// An empty field leaves wins at 0, and the same holds for losses below.
				if (!"".equals(GameData.saveFields[5])) {
					this.wins = Integer.parseInt(GameData.saveFields[5]);
				}

				if (!"".equals(GameData.saveFields[6])) {
					this.losses = Integer.parseInt(GameData.saveFields[6]);
				}

				this.applyFlags();
				return true;
			} catch (Exception exception) {
				this.applyFlags();
				return false;
			}
		} else {
			String idsText = GameData.saveFields[1];
			String wearersText = GameData.saveFields[2];
			String valuesText = GameData.saveFields[3];
			String clearedText = GameData.saveFields[4];
			// No emptiness check here, unlike the restore path, so these fields are parsed as they
			// stand.
			this.ids = GameData.parseShorts(idsText);
			this.wearers = GameData.parseShorts(wearersText);
			this.values = GameData.parseShorts(valuesText);
			this.power = 100;

			for (int index = 0; index < this.ids.length; ++index) {
				this.addItem(this.ids[index], this.wearers[index], this.values[index]);
			}

			this.refreshItems();
			if (!"".equals(clearedText)) {
				this.clearedUnitIds = GameData.parseShorts(clearedText);
			}

			this.applyFlags();
			return false;
		}
	}

	/**
	 * Returns false and leaves records empty when hasRankingData is false. Otherwise it builds one
	 * Record per ranking entry whose text is not "-1".
	 */
	public final boolean loadRankings() {
		records = new Vector();
		if (GameData.hasRankingData()) {
			for (byte index = 0; index < GameData.rankings.length; ++index) {
				if (!"-1".equals(GameData.rankings[index])) {
					System.out.println("Common.TDRESTOPLIST[i]=" + GameData.rankings[index]);
					// Record takes the same int layout that addScore builds: year, month, day,
					// hour, minute, score, detail.
					int[] values = GameData.parseInts(GameData.rankings[index]);
					records.addElement(new Record(values));
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scores are gathered, and selectTop is asked for at most 10 of them. Records whose score
	 * equals each top value are then moved into ranked, in the order selectTop returns the values.
	 * The text of the first ten ranked records goes into GameData.rankings before the save.
	 */
	private void saveRankings() {
		if (records != null) {
			int[] keys = new int[records.size()];

			for (byte index = 0; index < records.size(); ++index) {
				keys[index] = ((Record) records.elementAt(index)).getScore();
			}

			int[] top = GameData.selectTop(keys, 10);
			Vector ranked = new Vector();

			for (byte index = 0; index < top.length; ++index) {
				for (byte index2 = 0; index2 < records.size(); ++index2) {
					Record record = (Record) records.elementAt(index2);
					if (record.getScore() == top[index]) {
						ranked.addElement(record);
						// Removing a matched record means a later equal value in top cannot match
						// it a second time.
						records.removeElementAt(index2);
					}
				}
			}

			for (byte index = 0; index < ranked.size(); ++index) {
				Record record = (Record) ranked.elementAt(index);
				// The index check keeps writes within the first ten entries. A record whose text
				// is null leaves that ranking entry as it was.
				if (record.toText() != null && index < 10) {
					GameData.rankings[index] = record.toText();
				}
			}

			// The ranking loop moved the ranked records out of records, so they are put back for
			// the next score.
			records = ranked;
		}

		// The save runs even when records is null.
		GameData.saveData();
	}

	/**
	 * Scores of zero or less return at once, so nothing is recorded or saved. For example,
	 * addScore(1500, 3) stores the current date and time followed by 1500 and 3.
	 */
	public final void addScore(int score, int detail) {
		if (score <= 0) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		// The month is zero-based, hence the +1.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int[] values = new int[7];
		values[0] = year;
		values[1] = month;
		values[2] = day;
		values[3] = hour;
		values[4] = minute;
		values[5] = score;
		values[6] = detail;
		this.records.addElement(new Record(values));
		System.out.println("保存的分数=" + values[5]);
		// Each accepted score is ranked and saved at once.
		this.saveRankings();
	}

	/**
	 * Every change to itemList must be followed by this call, or getItems and the bonus getters
	 * keep reading the old array.
	 */
	private void refreshItems() {
		this.items = null;
		this.items = new UnitSlot[this.itemList.size()];

		for (int index = 0; index < this.items.length; ++index) {
			this.items[index] = (UnitSlot) this.itemList.elementAt(index);
		}

		System.gc();
	}

	/**
	 * Item ids are 1-based: id 1 reads itemTexts[0], which is {0,1}, and Actor.itemData[0]. An id
	 * of 0 would throw ArrayIndexOutOfBoundsException.
	 */
	private void addItem(int id, int wearer, int value) {
		this.itemList.addElement(new UnitSlot(id, itemTexts[id - 1][0], itemTexts[id - 1][1], Actor.itemData[id - 1], wearer, value));
	}

	/**
	 * The item's count is refunded to power, so power 100 and a count of 5 give 105. Items after
	 * index shift down by one.
	 */
	public final void removeItem(int index) {
		UnitSlot item = (UnitSlot) this.itemList.elementAt(index);
		this.power += item.getCount();
		this.itemList.removeElementAt(index);
		this.refreshItems();
	}

	/**
	 * First frees the item of the same kind that this wearer already has on. For kind 0 that must
	 * also be the same value. Then the item at index slot is put on.
	 */
	public final void equipItem(int id, byte style, int slot, byte value) {
		// Because of the break statements, at most one already-worn item is freed.
		for (int index = 0; index < this.itemList.size(); ++index) {
			UnitSlot item = (UnitSlot) this.itemList.elementAt(index);
			if (item.getWearer() == id && item.getKind() == style) {
				// For kinds other than 0, any worn item of that kind is freed. For kind 0 only one
				// with the same value is freed, so a wearer can hold several kind 0 items with
				// different values.
				if (style != 0) {
					item.setWearer(NO_SLOT);
					item.setMode(NO_SLOT);
					break;
				}

				if (item.getValue() == value) {
					item.setWearer(NO_SLOT);
					item.setMode(NO_SLOT);
					break;
				}
			}
		}

		// slot is an itemList index. Kind 3 gets mode 0, kind 1 gets SLOT_MAIN and kind 0 gets
		// SLOT_SUB plus the value. Any other kind is only freed above and not put on.
		UnitSlot item = (UnitSlot) this.itemList.elementAt(slot);
		if (style == 3) {
			item.setWearer(id);
			item.setMode((byte) 0);
		} else if (style == 1) {
			item.setWearer(id);
			item.setMode(SLOT_MAIN);
		} else if (style == 0) {
			item.setWearer(id);
			item.setValue(value);
			item.setMode(SLOT_SUB);
		} else {
			System.out.println("装备卷轴？");
		}

		this.refreshItems();
	}

	/**
	 * Returns the item to the unassigned state: no wearer, no mode, value -1.
	 */
	public final void unequipItem(int index) {
		UnitSlot item = (UnitSlot) this.itemList.elementAt(index);
		item.setWearer(NO_SLOT);
		item.setMode(NO_SLOT);
		// Setting the value to -1 clears the value that equipItem sets for kind 0 items.
		item.setValue(-1);
		this.refreshItems();
	}

	/**
	 * Returns the array itself, which is null before the first refreshItems.
	 */
	public final UnitSlot[] getItems() {
		return this.items;
	}

	/**
	 * Looks only at items whose wearer is slotCharacters[id], with mode 0 and kind 3. The last such
	 * item wins, and the result is 0 when none match.
	 */
	public final int getEquipStyle(int id) {
		int style = 0;
		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				// id indexes GameData.slotCharacters, and the byte found there is compared with
				// each item's wearer.
				byte code = GameData.slotCharacters[id];
				if (code == this.items[index].getWearer()) {
					if (this.items[index].getMode() == 0) {
						if (this.items[index].getKind() == 3) {
							style = this.items[index].getExtra();
						}
					}
				}
			}
		}

		System.out.println("装备样式=" + style);
		return style;
	}

	/**
	 * Sums the attack bonus of every item worn by slotCharacters[id] in mode 0, main or sub. A
	 * bonus of -1 means none and is not added. Items in other modes are ignored.
	 */
	public final int getAttackBonus(int id) {
		int bonus = 0;
		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				byte code = GameData.slotCharacters[id];
				if (code == this.items[index].getWearer()) {
					if (this.items[index].getMode() == 0) {
						// Every worn mode adds the bonus the same way. For example, bonuses 5 and
						// -1 on two matching items give 5.
						if (this.items[index].getAttackBonus() != -1) {
							bonus += this.items[index].getAttackBonus();
						}
					} else {
						if (this.items[index].getMode() == SLOT_MAIN) {
							if (this.items[index].getAttackBonus() != -1) {
								bonus += this.items[index].getAttackBonus();
							}
						} else {
							// A sub item's value of 0 or non-zero leads to the same addition.
							if (this.items[index].getMode() == SLOT_SUB) {
								if (this.items[index].getValue() == 0) {
									if (this.items[index].getAttackBonus() != -1) {
										bonus += this.items[index].getAttackBonus();
									}
								} else {
									if (this.items[index].getAttackBonus() != -1) {
										bonus += this.items[index].getAttackBonus();
									}
								}
							}
						}
					}
				}
			}
		}

		System.out.println("攻击加成：" + bonus);
		return bonus;
	}

	/**
	 * Unlike the other bonuses this is not summed. The last matching item with an anger bonus other
	 * than -1 decides the value.
	 */
	public final int getAngerBonus(int id) {
		// Held as a byte and widened on return. Matching bonuses 3 then 7, in array order, give 7.
		byte bonus = 0;
		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				byte code = GameData.slotCharacters[id];
				if (code == this.items[index].getWearer()) {
					if (this.items[index].getMode() == 0) {
						if (this.items[index].getAngerBonus() != -1) {
							bonus = this.items[index].getAngerBonus();
						}
					} else {
						if (this.items[index].getMode() == SLOT_MAIN) {
							if (this.items[index].getAngerBonus() != -1) {
								bonus = this.items[index].getAngerBonus();
							}
						} else {
							if (this.items[index].getMode() == SLOT_SUB) {
								if (this.items[index].getValue() == 0) {
									if (this.items[index].getAngerBonus() != -1) {
										bonus = this.items[index].getAngerBonus();
									}
								} else {
									if (this.items[index].getAngerBonus() != -1) {
										bonus = this.items[index].getAngerBonus();
									}
								}
							}
						}
					}
				}
			}
		}

		System.out.println("怒气加成：" + bonus);
		return bonus;
	}

	/**
	 * Collects the anger frames of all matching items and returns the smallest one, or 0 when none
	 * match. Frames of -1 mean none.
	 */
	public final int getAngerFrames(int id) {
		int result = 0;
		// Frames are stored as strings and parsed back below before sorting.
		Vector frameTexts = new Vector();
		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				byte code = GameData.slotCharacters[id];
				if (code == this.items[index].getWearer()) {
					if (this.items[index].getMode() == 0) {
						if (this.items[index].getAngerFrames() != -1) {
							frameTexts.addElement(String.valueOf(this.items[index].getAngerFrames()));
						}
					} else {
						if (this.items[index].getMode() == SLOT_MAIN) {
							if (this.items[index].getAngerFrames() != -1) {
								frameTexts.addElement(String.valueOf(this.items[index].getAngerFrames()));
							}
						} else {
							if (this.items[index].getMode() == SLOT_SUB) {
								if (this.items[index].getValue() == 0) {
									if (this.items[index].getAngerFrames() != -1) {
										frameTexts.addElement(String.valueOf(this.items[index].getAngerFrames()));
									}
								} else {
									if (this.items[index].getAngerFrames() != -1) {
										frameTexts.addElement(String.valueOf(this.items[index].getAngerFrames()));
									}
								}
							}
						}
					}
				}
			}
		}

		// Matching frames 12, 8 and 20 sort to 8, 12, 20, and the result is 8.
		int[] frames = new int[frameTexts.size()];

		for (int index = 0; index < frameTexts.size(); ++index) {
			frames[index] = Integer.parseInt((String) frameTexts.elementAt(index));
		}

		// Bubble sort ascending so the smallest frame count comes first
		for (int index = 0; index < frames.length; ++index) {
			for (int index2 = 0; index2 < frames.length - index - 1; ++index2) {
				if (frames[index2] > frames[index2 + 1]) {
					int temp = frames[index2];
					frames[index2] = frames[index2 + 1];
					frames[index2 + 1] = temp;
				}
			}
		}

		if (frames.length > 0) {
			result = frames[0];
		}

		System.out.println("怒气帧数：" + result);
		return result;
	}

	/**
	 * Same matching as getAttackBonus, but sums getStrengthBonus.
	 */
	public final int getStrengthBonus(int id) {
		int bonus = 0;
		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				byte code = GameData.slotCharacters[id];
				if (code == this.items[index].getWearer()) {
					// The mode and value branches match getAttackBonus exactly, so any change
					// there should be made in both.
					if (this.items[index].getMode() == 0) {
						if (this.items[index].getStrengthBonus() != -1) {
							bonus += this.items[index].getStrengthBonus();
						}
					} else {
						if (this.items[index].getMode() == SLOT_MAIN) {
							if (this.items[index].getStrengthBonus() != -1) {
								bonus += this.items[index].getStrengthBonus();
							}
						} else {
							if (this.items[index].getMode() == SLOT_SUB) {
								if (this.items[index].getValue() == 0) {
									if (this.items[index].getStrengthBonus() != -1) {
										bonus += this.items[index].getStrengthBonus();
									}
								} else {
									if (this.items[index].getStrengthBonus() != -1) {
										bonus += this.items[index].getStrengthBonus();
									}
								}
							}
						}
					}
				}
			}
		}

		System.out.println("体力加成：" + bonus);
		return bonus;
	}

	/**
	 * Each call starts a new SaveThread, even when nothing changed. Trailing commas are cut, so
	 * items with group ids 4 and 9 give "4,9".
	 */
	public final void refreshText() {
		this.powerText = String.valueOf(this.power);
		this.itemIds = "";
		this.itemWearers = "";
		this.itemValues = "";
		this.clearedIds = "";
		// clearedIds is built only inside this block, so it stays "" when items is null, even if
		// some units are cleared.
		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				// The item's group id is what is written as its id here.
				this.itemIds += this.items[index].getGroupId() + ",";
				// itemWearers records each item's wearer, and itemValues records its value.
				this.itemWearers += this.items[index].getWearer() + ",";
				this.itemValues += this.items[index].getValue() + ",";
			}

			if (this.itemIds.length() > 0) {
				this.itemIds = this.itemIds.substring(0, this.itemIds.length() - 1);
			}

			if (this.itemWearers.length() > 0) {
				this.itemWearers = this.itemWearers.substring(0, this.itemWearers.length() - 1);
			}

			if (this.itemValues.length() > 0) {
				this.itemValues = this.itemValues.substring(0, this.itemValues.length() - 1);
			}

			if (this.units != null) {
				for (int unitIndex = 0; unitIndex < this.units.length; ++unitIndex) {
					// Only cleared units are written to clearedIds.
					if (this.units[unitIndex].isCleared()) {
						this.clearedIds += this.units[unitIndex].getId() + ",";
					}
				}
			}

			if (this.clearedIds.length() > 0) {
				this.clearedIds = this.clearedIds.substring(0, this.clearedIds.length() - 1);
			}
		}

		new SaveThread(this).start();
	}

	/**
	 * Forwards the arguments to GameData.handleArgs and prints a marker; no Player2 is built.
	 */
	public static void main(String[] args) {
		GameData.handleArgs(args);
		System.out.println("SaveUser");
	}

	/**
	 * For each group id it returns {row, groupId}, where row is the last itemList index holding
	 * that group id, or -1 if there is none. The result always has three rows, so groupIds must
	 * have at most three entries, and unused rows stay {0,0}. For example, {4,9} with group 4 at
	 * rows 1 and 3 and no 9 gives {{3,4},{-1,9},{0,0}}.
	 */
	public final int[][] mapSlots(int[] groupIds) {
		int[][] slots = new int[3][2];

		for (byte index = 0; index < groupIds.length; ++index) {
			slots[index][0] = -1;
			slots[index][1] = groupIds[index];

			for (int row = 0; row < this.itemList.size(); ++row) {
				UnitSlot item = (UnitSlot) this.itemList.elementAt(row);
				if (item.getGroupId() == groupIds[index]) {
					slots[index][0] = row;
				}
			}
		}

		return slots;
	}

	/**
	 * The first pass counts kind 2 items so the array has the exact size, and the second pass
	 * fills it. Kinds {2,0,2} give {0,2}.
	 */
	public final void indexSpecial() {
		int count = 0;

		for (int index = 0; index < this.itemList.size(); ++index) {
			UnitSlot item = (UnitSlot) this.itemList.elementAt(index);
			if (item.getKind() == 2) {
				++count;
			}
		}

		this.specialSlots = new int[count];
		int index = 0;

		for (int index2 = 0; index2 < this.itemList.size(); ++index2) {
			UnitSlot item = (UnitSlot) this.itemList.elementAt(index2);
			if (item.getKind() == 2) {
				this.specialSlots[index] = index2;
				++index;
			}
		}

	}

	/**
	 * Resulting order: worn items, then unworn items whose state equals state, then kinds 1, 0, 3,
	 * 2 and the rest. Kind 3 is collected before kind 1 but appended after kind 0. Each group
	 * keeps its earlier relative order.
	 */
	public final void sortItems(int state) {
		Vector ranked = new Vector();
		Vector stateMatch = new Vector();
		Vector kind3 = new Vector();
		Vector kind1 = new Vector();
		Vector kind0 = new Vector();
		Vector kind2 = new Vector();
		Vector other = new Vector();

		for (int index = 0; index < this.itemList.size(); ++index) {
			UnitSlot item = (UnitSlot) this.itemList.elementAt(index);
			if (item.getWearer() != -1) {
				ranked.addElement(item);
			} else if (item.getState() == state) {
				stateMatch.addElement(item);
			} else if (item.getKind() == 3) {
				kind3.addElement(item);
			} else if (item.getKind() == 1) {
				kind1.addElement(item);
			} else if (item.getKind() == 0) {
				kind0.addElement(item);
			} else if (item.getKind() == 2) {
				kind2.addElement(item);
			} else {
				other.addElement(item);
			}
		}

		// Earlier specialSlots and mapSlots indexes no longer point at the same items after this.
		this.itemList.removeAllElements();

		for (int index = 0; index < ranked.size(); ++index) {
			this.itemList.addElement(ranked.elementAt(index));
		}

		for (int index = 0; index < stateMatch.size(); ++index) {
			this.itemList.addElement(stateMatch.elementAt(index));
		}

		for (int index = 0; index < kind1.size(); ++index) {
			this.itemList.addElement(kind1.elementAt(index));
		}

		for (int index = 0; index < kind0.size(); ++index) {
			this.itemList.addElement(kind0.elementAt(index));
		}

		for (int index = 0; index < kind3.size(); ++index) {
			this.itemList.addElement(kind3.elementAt(index));
		}

		for (int index = 0; index < kind2.size(); ++index) {
			this.itemList.addElement(kind2.elementAt(index));
		}

		for (int index = 0; index < other.size(); ++index) {
			this.itemList.addElement(other.elementAt(index));
		}

		this.refreshItems();
	}

	/**
	 * Builds one Unit per Actor.unitData entry and hands out numbers from 58 upward.
	 */
	private void initUnits() {
		this.unitList = new Vector();

		for (int index = 0; index < Actor.unitCount; ++index) {
			this.unitList.addElement(new Unit(Actor.unitData[index]));
		}

		// Offsets are handed out consecutively, one per unit slot
		int offset = 57;

		for (int index = 0; index < this.unitList.size(); ++index) {
			Unit unit = (Unit) this.unitList.elementAt(index);
			// A first unit with two sub icons gets name 58, icon 59 and sub icons 60 and 61, and
			// the next unit's name gets 62. A sub icon count outside 1 to 4 uses no extra numbers.
			unit.setNameText(++offset);
			++offset;
			unit.setIconId(offset);
			if (unit.getSubIconCount() == 1) {
				++offset;
				unit.setSubIcon1(offset);
			} else if (unit.getSubIconCount() == 2) {
				++offset;
				unit.setSubIcon1(offset);
				++offset;
				unit.setSubIcon2(offset);
			} else if (unit.getSubIconCount() == 3) {
				++offset;
				unit.setSubIcon1(offset);
				++offset;
				unit.setSubIcon2(offset);
				++offset;
				unit.setSubIcon3(offset);
			} else if (unit.getSubIconCount() == 4) {
				++offset;
				unit.setSubIcon1(offset);
				++offset;
				unit.setSubIcon2(offset);
				++offset;
				unit.setSubIcon3(offset);
				++offset;
				unit.setSubIcon4(offset);
			}
		}

	}

	/**
	 * Every unit whose id is listed is marked, even duplicates. Unlocks are recomputed only after
	 * all marks are set, so each updateUnlocked call sees the full cleared set.
	 */
	private void applyFlags() {
		if (this.clearedUnitIds != null) {
			for (int index = 0; index < this.clearedUnitIds.length; ++index) {
				for (int index2 = 0; index2 < this.unitList.size(); ++index2) {
					Unit unit = (Unit) this.unitList.elementAt(index2);
					if (unit.getId() == this.clearedUnitIds[index]) {
						unit.markCleared(true);
					}
				}
			}
		}

		for (int index = 0; index < this.unitList.size(); ++index) {
			Unit unit = (Unit) this.unitList.elementAt(index);
			unit.updateUnlocked(this.unitList);
		}

		this.refreshUnits();
	}

	/**
	 * Like refreshItems, this rebuilds the array copy that getUnits returns.
	 */
	private void refreshUnits() {
		this.units = null;
		this.units = new Unit[this.unitList.size()];

		for (int index = 0; index < this.units.length; ++index) {
			this.units[index] = (Unit) this.unitList.elementAt(index);
		}

		System.gc();
	}

	/**
	 * Activates every unit with this id, adds a copy of its slot as an item, adds its cost to
	 * power and re-rolls its reward slot with selectSlot.
	 */
	public final void releaseUnit(int id) {
		for (int i = 0; i < this.unitList.size(); ++i) {
			Unit unit = (Unit) this.unitList.elementAt(i);
			if (unit.getId() == id) {
				unit.markCleared(true);
				UnitSlot slot = unit.currentSlot();
				// The slot is copied before selectSlot re-rolls it, so the new item keeps the
				// reward that was current at release.
				this.itemList.addElement(new UnitSlot(slot));
				this.refreshItems();
				this.power += unit.getCost();
				unit.selectSlot();
			}
		}

		for (int i = 0; i < this.unitList.size(); ++i) {
			Unit unit = (Unit) this.unitList.elementAt(i);
			unit.updateUnlocked(this.unitList);
		}

		this.refreshUnits();
		this.refreshItems();
		// Each release is saved at once through refreshText.
		this.refreshText();
	}

	public final Unit[] getUnits() {
		return this.units;
	}

	public final int getLosses() {
		return this.losses;
	}

	public final void setLosses(int value) {
		this.losses = value;
	}

	/**
	 * An integer percentage, truncated: 2 wins and 1 loss give 200 / 3 = 66. With no games the
	 * result is 0, avoiding a division by zero.
	 */
	public final int getWinRate() {
		if (this.wins + this.losses > 0) {
			this.winRate = this.wins * 100 / (this.wins + this.losses);
		} else {
			this.winRate = 0;
		}

		return this.winRate;
	}

	public final int getWins() {
		return this.wins;
	}

	public final void setWins(int value) {
		this.wins = value;
	}

	/**
	 * Returns the live list, so changes made by the caller affect the next saveRankings.
	 */
	public final Vector getRecords() {
		return this.records;
	}
}
