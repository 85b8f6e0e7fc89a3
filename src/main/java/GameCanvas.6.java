import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	
	public static int screenWidth;
 
    public static int screenHeight;

	protected static final byte MAX_SLOT_LEVEL = 18;

	Game game;
	
	boolean hasPending;

	private static final String[] UI_TEXTS;

    public static final byte ALIGN_TOP = 1;

	static byte[][] equipment;

	short[][] enemyData;

	static int[] counters;

	byte[][] itemTable;

	int defBonus;

	int magicBonus;

	int atkBonus;

	int spdBonus;

	int critBonus;

	int elapsedFrames;

	int introTimer;

	int evadeBonus;

	int luckBonus;

	int dropBonus;

	int expBonus;

	int potionCount;

	int scrollCount;
	
	RecordStore recordStore;

	static byte[][] blueprintTable;

	Calendar calendar;

	String[] labels;

	byte[] flags;

	int pendingChoice;

	short[][] bagStats;

	short[][] positionTable;

	byte menuState;

	public void useSlot(int i) {
		// Ids above 49 are consumables: 50 raises potionCount and any other raises scrollCount.
		// Ids 0 to 49 are equipment in slot id / 10, e.g. 23 goes to slot 2.
		if (itemTable[i][1] > 49) {
			if (itemTable[i][1] == 50) {
				potionCount++;
			} else {
				scrollCount++;
			}
			removeItem(i, itemTable);
			return;
		}
		int j = itemTable[i][1] / 10;
		if (equipment[j][0] == 0) {
			setEntry(j, equipment, itemTable[i][1], itemTable[i][2]);
			removeItem(i, itemTable);
		} else {
			// swap: the previously equipped item goes back into the bag
			byte l = equipment[j][1];
			byte k = equipment[j][2];
			setEntry(j, equipment, itemTable[i][1], itemTable[i][2]);
			removeItem(i, itemTable);
			// After removeItem the bag is packed, so countFilled gives the first free row. The old
			// item merges into a matching row if there is one.
			stackItem(countFilled(itemTable), itemTable, l, k);
		}
	}

	/**
	 * Stops at the first empty row, because filled rows are kept packed at the front.
	 */
	public boolean containsItem(int i) {
		for (int j = 0; j < itemTable.length; j++) {
			if (itemTable[j][0] < 1)
				return false;
			if (itemTable[j][1] == i)
				return true;
		}

		return false;
	}

	public int indexOfItem(int i) {
		for (int j = 0; j < itemTable.length; j++) {
			if (itemTable[j][0] < 1)
				return -1;
			if (itemTable[j][1] == i)
				return j;
		}

		return -1;
	}

	/**
	 * Increments the count rather than setting it to 1.
	 */
	public static void setEntry(int itemID, byte[][] items, byte seed,
			byte exp) {
		items[itemID][0]++;
		items[itemID][1] = seed;
		items[itemID][2] = exp;
	}

	/**
	 * Merges into a filled row among the first i that has the same id and variant; otherwise
	 * writes at row i, which must lie inside the table.
	 */
	public void stackItem(int i, byte[][] items, byte seed, byte exp) {
        for (int j = 0; j < i && items[j][1] != 51; j++) {
        }
        
        boolean stacked = false;
        for (int j = 0; j < i; j++) {
            if (items[j][1] == seed && items[j][2] == exp && items[j][0] > 0) {
                items[j][0]++;
                stacked = true;
                break;
            }
        }
        
        if (stacked) return;
        
        items[i][0]++;
        items[i][1] = seed;
        items[i][2] = exp;
    }

	public static void removeItem(int itemIndex, byte[][] items) {
        byte filledSlots = countFilled(items);
        
        if (filledSlots < 1) return;
        if (itemIndex == 0 && filledSlots == 1) {
        	items[itemIndex][0]--; return;
        }
        // A stacked row loses one from its count; the row itself goes away only when its count is
        // 1.
        if (items[itemIndex][0] > 1) {
        	items[itemIndex][0]--; return;
        }
        
        if (filledSlots == items.length) {
           
            // When the table is full there is no row past the end to copy from, so the rows are
            // shifted and the last row is cleared by hand. This assumes exactly 20 rows.
            for (int i = itemIndex; i < filledSlots - 1; i++) {
                items[i][0] = items[i + 1][0];
                items[i][1] = items[i + 1][1];
                items[i][2] = items[i + 1][2];
            }
    
            items[19][0] = 0;
            return;
        }
        
        // When the table is not full, copying up to filledSlots also pulls the first empty row
        // (count 0) into the freed place, so filled rows stay packed at the front.
        for (int i = itemIndex; i < filledSlots; i++) {
            items[i][0] = items[i + 1][0];
            items[i][1] = items[i + 1][1];
            items[i][2] = items[i + 1][2];
        }
    }

	/**
	 * Counts the leading rows with a count of at least 1. Callers rely on filled rows being
	 * contiguous from index 0; a gap ends the count early.
	 */
	public static byte countFilled(byte[][] items) {
		byte i = 0;
		for (int j = 0; j < items.length && items[j][0] >= 1; j++) {
			i++;
		}

		return i;
	}

	/**
	 * Digits are taken least significant first and drawn in reverse, e.g. 305 gives 5, 0, 3 and
	 * draws 3, 0, 5. Each digit is clipped from the strip at digit * digitWidth. The do-while
	 * makes 0 draw a single "0", and 10 slots hold any int.
	 */
	public static void drawNumber(byte frameIndex, int number, int x, int y,
			int digitWidth, int layer, int anchor) {
		int digitHeight = 19;
		int spacing = digitWidth;

		int digitCount = 0;
		int[] digits = new int[10];

		do {
			digits[digitCount] = number % 10;
			number /= 10;
			digitCount++;
		} while (number > 0);

		for (int i = 0; i < digitCount; i++) {
			Painter.drawClip(frameIndex, x + i * spacing, y,
					digits[digitCount - 1 - i] * digitWidth, 0, digitWidth,
					digitHeight, layer, (byte) 0, anchor);
		}

	}

	public void recalcStats() {
		defBonus = 0;
		magicBonus = 0;
		atkBonus = 0;
		spdBonus = 0;
		critBonus = 0;
		elapsedFrames = 0;
		introTimer = 0;
		evadeBonus = 0;
		luckBonus = 0;
		dropBonus = 0;
		expBonus = 0;

		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i][0] >= 1) {
				byte oldSlot = equipment[i][1];
				int newSlot = oldSlot / 10;
				byte l = equipment[i][2];

				switch (newSlot) {
				case 0:
					elapsedFrames += enemyData[oldSlot][9];
					// A variant of 1 adds one extra column and 2 adds two; any other value adds
					// only the base column.
					switch (l) {
					case 1:
						introTimer += enemyData[oldSlot][10];
						break;

					case 2:
						introTimer += enemyData[oldSlot][10];
						critBonus += enemyData[oldSlot][8];
						break;
					}
					break;

				case 1:
					evadeBonus += enemyData[oldSlot][11];
					switch (l) {
					case 1:
						luckBonus += enemyData[oldSlot][12];
						break;

					case 2:
						luckBonus += enemyData[oldSlot][12];
						expBonus += enemyData[oldSlot][14];
						break;
					}
					break;

				case 2:
					defBonus += enemyData[oldSlot][4];
					magicBonus += enemyData[oldSlot][5];
					switch (l) {
					case 1:
						atkBonus += enemyData[oldSlot][6];
						break;

					case 2:
						atkBonus += enemyData[oldSlot][6];
						spdBonus += enemyData[oldSlot][7];
						break;
					}
					break;

				case 3:
					elapsedFrames += enemyData[oldSlot][9];
					switch (l) {
					case 1:
						introTimer += enemyData[oldSlot][10];
						break;

					case 2:
						introTimer += enemyData[oldSlot][10];
						dropBonus += enemyData[oldSlot][13];
						break;
					}
					break;

				case 4:
					elapsedFrames += enemyData[oldSlot][9];

					switch (l) {
					case 1:
						introTimer += enemyData[oldSlot][10];
					    break;
				
					case 2:
						introTimer += enemyData[oldSlot][10];
						dropBonus += enemyData[oldSlot][13];
						break;
					}
					break;
				}
			}
		}
		Game.hero.attackBonus = atkBonus;
		// Runs after attackBonus is set and before the += lines below, which add onto the values
		// it leaves.
		Game.hero.applyLevel(Game.hero.level);
		Game.hero.maxHp += dropBonus;
		Game.hero.expRate += expBonus;
		Game.hero.attack = Game.hero.baseStat + defBonus + atkBonus + potionCount;
		Game.hero.defense = Game.hero.baseStat + magicBonus + atkBonus + potionCount;
		Game.hero.agility += elapsedFrames + introTimer + scrollCount;
		Game.hero.critical += critBonus;
		Game.hero.evasion += evadeBonus + luckBonus;
		// A change of equipment that lowers maxHp must not leave hp above it.
		if (Game.hero.hp > Game.hero.maxHp) {
			Game.hero.hp = Game.hero.maxHp;
		}
	}

	private void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("kbz", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveRecord(int slot) {
		openStore();
		calendar = Calendar.getInstance();
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(stream);
			// slot header: year, month, day, hour, minute, second, level
			blueprintTable[slot][0] = (byte) (calendar.get(1) % 100);
			blueprintTable[slot][1] = (byte) (calendar.get(2) + 1);
			blueprintTable[slot][2] = (byte) calendar.get(5);
			blueprintTable[slot][3] = (byte) calendar.get(11);
			blueprintTable[slot][4] = (byte) calendar.get(12);
			blueprintTable[slot][5] = (byte) calendar.get(13);
			blueprintTable[slot][6] = (byte) Game.hero.level;

			// The write order here must match the read order in loadRecord field for field; adding
			// or moving a field breaks every existing save.
			dos.write(blueprintTable[slot]);
			dos.write(game.itemSlots);
			dos.write(game.stageStates);
			dos.write(flags);

			dos.writeInt(Game.hero.level);
			dos.writeInt(potionCount);
			dos.writeInt(scrollCount);

			dos.write(itemTable[0]);
			dos.write(itemTable[1]);
			dos.write(itemTable[2]);
			dos.write(itemTable[3]);
			dos.write(itemTable[4]);
			dos.write(itemTable[5]);
			dos.write(itemTable[6]);
			dos.write(itemTable[7]);
			dos.write(itemTable[8]);
			dos.write(itemTable[9]);

			dos.write(itemTable[10]);
			dos.write(itemTable[11]);
			dos.write(itemTable[12]);
			dos.write(itemTable[13]);
			dos.write(itemTable[14]);
			dos.write(itemTable[15]);
			dos.write(itemTable[16]);
			dos.write(itemTable[17]);
			dos.write(itemTable[18]);
			dos.write(itemTable[19]);

			for (int i = 0; i < equipment.length; i++) {
				dos.write(equipment[i]);
			}

			dos.writeByte(Game.progress);

			dos.writeInt(pendingChoice);
			
			dos.writeBoolean(Game.eventFlag);    
            dos.writeByte(Creature.mode);
			
			byte[] bt = stream.toByteArray();
			stream.close();
			dos.close();

			try {
				// Record store IDs start at 1, so slot n is stored in record n + 1.
				recordStore.setRecord(slot + 1, bt, 0, bt.length);
			} catch (Exception e) {
				// setRecord throws when the record does not exist yet; the same data is then
				// appended four times, creating one record per save slot.
				recordStore.addRecord(bt, 0, bt.length);
				recordStore.addRecord(bt, 0, bt.length);
				recordStore.addRecord(bt, 0, bt.length);
				recordStore.addRecord(bt, 0, bt.length);
			}
			recordStore.closeRecordStore();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public boolean loadRecord(int slot, boolean refresh) {
		openStore();
		try {
			// A fresh store gets four 5-byte placeholder records so that record IDs 1 to 4 exist
			// for later setRecord calls.
			if (recordStore.getNumRecords() < 1) {
				byte[] bt = { 0, 1, 2, 3, 4 };
				recordStore.addRecord(bt, 0, bt.length);
				recordStore.addRecord(bt, 0, bt.length);
				recordStore.addRecord(bt, 0, bt.length);
				recordStore.addRecord(bt, 0, bt.length);
				resetGame();
				recordStore.closeRecordStore();
				return true;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(recordStore
					.getRecord(slot + 1));
			DataInputStream dis = new DataInputStream(stream);
			dis.read(blueprintTable[slot]);

			// Without refresh only the header is read, which is enough for the slot list in
			// drawSaveSlots.
			if (refresh) {
				// A level byte of -1 marks an empty slot; drawSaveSlots shows it as "空".
				if (blueprintTable[slot][6] == -1) {
					resetGame();
					stream.close();
					dis.close();
					recordStore.closeRecordStore();
					return true;
				}

				dis.read(game.itemSlots);
				
				dis.read(game.stageStates);

				dis.read(flags);

				Game.hero.level = dis.readInt();
				potionCount = dis.readInt();
				scrollCount = dis.readInt();

				dis.read(itemTable[0]);
				dis.read(itemTable[1]);
				dis.read(itemTable[2]);
				dis.read(itemTable[3]);
				dis.read(itemTable[4]);
				dis.read(itemTable[5]);
				dis.read(itemTable[6]);
				dis.read(itemTable[7]);
				dis.read(itemTable[8]);
				dis.read(itemTable[9]);
				dis.read(itemTable[10]);
				dis.read(itemTable[11]);
				dis.read(itemTable[12]);
				dis.read(itemTable[13]);
				dis.read(itemTable[14]);
				dis.read(itemTable[15]);
				dis.read(itemTable[16]);
				dis.read(itemTable[17]);
				dis.read(itemTable[18]);
				dis.read(itemTable[19]);

				for (int i = 0; i < equipment.length; i++) {
					dis.read(equipment[i]);
				}

				Game.progress = dis.readByte();

				pendingChoice = dis.readInt();

				// currentStage becomes the first stage whose state is not 1; if every stage is 1
				// it keeps its old value. firstFreeSlot below follows the same rule, using the
				// first zero slot.
				for (int i = 0; i < game.stageStates.length; i++) {
					if (game.stageStates[i] != 1) {
						game.currentStage = i;
						break;
					}
				    
				}
				
				for (int i = 0; i < game.itemSlots.length; i++) {
					if (game.itemSlots[i] == 0) {
						game.firstFreeSlot = i;
						break;
					}
				    
				}
				// These two fields come last in the record, after the scans above, matching the
				// order in saveRecord.
				Game.eventFlag = dis.readBoolean();
				Creature.mode = dis.readByte();
				
			}
			stream.close();
			dis.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void drawSaveSlots(int x, int y, int w) {
        drawPanel(x, y, 160, 170, w, 0xddba76);
        Painter.drawString((byte)4, "游戏存档", x + 25 + 5+40+1, y + 8, 17, 0, w);
        String[] menus = {"存档1","存档2","存档3","存档4"};
        // counters[6] is the selected slot; it is drawn in another colour and one pixel lower.
        for (int i = 0; i < menus.length; i++)  Painter.drawString((byte)4, menus[i], x+10+20+1, counters[6] == i ? y+40+i*22+2 :y+40+i*22+1, 17, counters[6] == i ? 0x7D06F7 : 0, w);
       // Only the year gets a leading zero, e.g. 5 becomes "05"; the other fields print unpadded.
       String[] info = {"存档于",(blueprintTable[counters[6]][0] < 10 ? "0" : "") + blueprintTable[counters[6]][0] + "年" + blueprintTable[counters[6]][1] + "月",blueprintTable[counters[6]][2] + "日" + blueprintTable[counters[6]][3] + "时",blueprintTable[counters[6]][4] + "分" + blueprintTable[counters[6]][5] + "秒","等级" + blueprintTable[counters[6]][6]};
       if ( !(blueprintTable[counters[6]][6] == -1)) for (int i = 0; i < info.length; i++) drawSlotText(x+60, y + 43 + 20*i, info[i], w+2);
       else  drawSlotText(x+60, y + 43 + 20, "空", w+2);
 }
public void drawSlotText(int x, int y, String text, int w) {
        int x2 = x, y2 = y + 1;
        Painter.drawString((byte) 4, text, x2, y2, 20, 0xffffff, w+1);
 }
public void drawMenu(int x, int y) {
	 Game.hero.busy = false;
     Camera.setPosition(0,0);
     
     Painter.drawImage(3,0,0,20, (byte) 0,0);
     Painter.drawImage(62, x + 32, y + 56, 20, (byte) 0, 10);
     menuState = -1;
     for (int i = 0; i < positionTable.length; i++) {
        // The hit test uses a 10-pixel band at the hero's feet. Only entries with flags[i] == 1
        // count, and the last match wins.
        if (Painter.intersects(Game.hero.posX, Game.hero.posY + 10, Game.hero.width, 10, positionTable[i][0]+32,positionTable[i][1]+56, bagStats[i][2], bagStats[i][3]) && flags[i] == 1) {
         menuState = (byte) i;
        }
     }
     if (menuState > -1) {
    	 // bagStats rows hold source x, source y, width and height; the highlight is drawn with
    	 // its bottom edge at the entry's y.
    	 Painter.drawImageRegion(101, positionTable[menuState][0]+32, (positionTable[menuState][1] - bagStats[menuState][3]) + 56, bagStats[menuState][0], bagStats[menuState][1], bagStats[menuState][2], bagStats[menuState][3], 20, (byte) 0, 10);
     }
     if (menuState > -1) {
	    	 drawLabelButton(Camera.offsetX + 32 , Camera.offsetY+screenHeight-30  - 56+12, screenWidth - 64, 30, 200, true, labels[menuState], 0xffffff);
	 } else {
	    	 drawLabelButton(Camera.offsetX + 32 , Camera.offsetY+screenHeight-30 - 56+12, screenWidth - 64, 30, 200, true, "", 0xffffff);
	 }
     Game.hero.update();
     Game.hero.render();
}
public void drawFrame(int x, int y, int w, int h, int c1, int c2, int c3, int layer, int anchor) {
     Painter.drawRoundRect((byte) 0, x, y, w, h,  5,5, false, 36, c3, anchor);
     Painter.drawRoundRect((byte) 0, x+1, y, w-2, h,  5,5, false, 36, c3, anchor-1);
	 Painter.drawRoundRect((byte) 0, x+1, y-1, w-2, h-2, 5,5, false, 36, c1, anchor+1);
	 Painter.drawRoundRect((byte) 0, x+2, y-1, w-4, h-2, 5,5, false, 36, c1, anchor+1);
     Painter.drawRoundRect((byte) 0, x+2, y-2, w-4, h-4, 5,5, false, 36, c2, anchor+2);
     Painter.drawRoundRect((byte) 0, x+2, y-2, w-2, h-4, 5,5, true, 36, layer, anchor-2);
}
public void drawMusicPrompt(Graphics g) {
        fillBackground(g, 0);
        // "是" sits at the bottom left and "否" at the bottom right.
        Painter.drawString((byte)4, "是否开启音乐", screenWidth >>> 1, screenHeight >>> 1, 33, 0xffffff, 50);
        Painter.drawString((byte)4, "是",10,screenHeight-15,33, 0xffffff, 50);
        Painter.drawString((byte)4, "否",screenWidth-10,screenHeight-15,33, 0xffffff, 50);
 }
}
