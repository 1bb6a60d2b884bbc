package com.bribetec.android.CrazyHippoPro.game;

public final class cGame extends BaseCanvas implements Callback, Runnable
{
	private static byte[] dataBuffer;
	private static byte[] textBuffer;
	private static byte[] readBuffer;
	private static byte[] packBuffer;
	private static byte[] fileBuffer;
	static int mode;
	static int state;

	public static int[] valueTable;
	private static int dialogDelay;
	private static int maxHp;
	static int frameDelta;
	private static int[] tempValues;
	private static int pointerIndex;
	public static int[][] frameTable;

	private static boolean[] clearedFlags;
	private static short[][][] cellData;
	private static short[][][] baseFrames;
	private static boolean[] alertFlags;
	private static int[][] objectPositions;
	private static int[] slotFlags;
	private static boolean[] fadeActive;
	private static int[] fadeTimers;
	public static boolean[] achievements;
	private static boolean[] extraLocked;
	static int[][] groupStats;
	static int[][] costLevels;
	private static String[] itemNames;
	private static int[][] laneRanges;

	public static int[][] animTable;
	public static Actor[] players = null;

	private static int itemIndexActive;
	public static boolean loaded;
	static int map;

	public static int playerCount;
	public static int levelCount;

	private static int pendingAction2;

	private static void layoutResultPage()
	{
		resetSlot(14);
		updateHudIcons();

		if(focusIndex == 0)
		{
			setSpriteFlag(14, 12, false);

			if(groupStats[1][0] == 0)
			{
				setSpriteFlag(14, 10, false);
				// with tile 10 hidden, tile 9 is centred between the current heights of both: 100
				// and 140 give 120
				setTileValue(14, 9, 3, (cellData[14][9][3] + cellData[14][10][3]) >> 1);
				setTileValue(14, 13, 3, labelX + baseFrames[14][13][3]);
				setTileValue(14, 11, 3, labelX + baseFrames[14][11][3]);
				// counts are written as 256 + n here and throughout this file
				setTileValue(14, 11, 6, 256 + splitLevelCounts(0, true)[0]);
			}
			else
			{
				setSpriteFlag(14, 10, true);
				setTileValue(14, 10, 6, 150);
				setTileValue(14, 11, 6, 256 + splitLevelCounts(0, true)[0]);
			}
		}
		else
		{

			if(groupStats[1][0] == 0)
			{
				setTileValue(14, 10, 6, 151 + (focusIndex << 1));
			}

			setTileValue(14, 10, 6, 151 + (focusIndex << 1));
			setSpriteFlag(14, 10, true);
			setTileValue(14, 9, 3, baseFrames[14][9][3]);

			setTileValue(14, 11, 6, 256 + splitLevelCounts(0, true)[0]);
			setTileValue(14, 12, 6, 256 + splitLevelCounts(focusIndex, true)[0]);
		}

		setStringEntry(14, 19, "" + priceTotal(0, focusIndex));
		setStringEntry(14, 20, "" + measure(0, focusIndex));
		setStringEntry(14, 21, "" + getCostOffset(0, focusIndex) + "%");
		setStringEntry(14, 22, getString(561));

		for(int iX = 25; iX < 31; iX++)
		{
			setSpriteFlag(14, iX, false);
		}

		int i = 0;

		// cleared items are packed into consecutive tiles from 25 upward; i ends as their count
		// and is used below as the spacing divisor and to pick the empty layout
		for(int iX = 0; iX < clearedFlags.length; iX++)
		{
			if(clearedFlags[iX] == true)
			{
				setTileValue(14, i + 25, 6, FrameData.frameRows[itemIds[iX]][0]);
				setSpriteFlag(14, i + 25, true);
				i++;
			}
		}

		int k = 0;

		// spread the visible item icons evenly between the left edge and the screen width
		for(int iX = 25; iX < 30; iX++)
		{
			if(cellData[14][iX][10] == 1)
			{
				short left = baseFrames[14][8][2];
				// left 40, width 480 and three visible icons give x values of 150, 260 and 370
				setTileValue(14, iX, 2, left + (screenWidth - left) * (k + 1) / (i + 1));

				k++;
			}
		}

		setSpriteFlag(14, 23, i != 0);

		if(i == 0)
		{
			// with no icons, rows 31 onward move up by the gap between row 23 and row 31; the
			// shift starts from baseFrames, so laying the page out again does not move them
			// further
			int delta = (baseFrames[14][31][3] - baseFrames[14][23][3]);

			setStringEntry(14, 31, getString(562));

			for(int iX = 31; iX < laneRanges[14][3] + 1; iX++)
			{
				setTileValue(14, iX, 3, baseFrames[14][iX][3] - delta);
			}
		}

		setStringEntry(14, 33, getString(550));

		// entry 0 is never changed, so the first group always shows type 0
		int[] skill_baseIds = {0, 0, 0};
		skill_baseIds[1] = sizeForType(focusIndex)[0];
		skill_baseIds[2] = sizeForType(focusIndex)[1];
		skill_baseIds[1] = mapOpcode(skill_baseIds[1]);
		skill_baseIds[2] = mapOpcode(skill_baseIds[2]);

		// each type owns three frames starting at 165 + 3 * type; the first is used when its field
		// 2 is above 75, otherwise the second; type 2 with 80 gives 171
		int icon_id = (costLevels[0][2] > 75 ? 0 : 1) + 165;
		setTileValue(14, 39, 6, icon_id);
		setTileValue(14, 46, 6, 256 + splitLevelCounts(skill_baseIds[0], false)[0]);
		icon_id = 165 + 3 * (skill_baseIds[1]) + (costLevels[skill_baseIds[1]][2] > 75 ? 0 : 1);
		setTileValue(14, 40, 6, icon_id);
		setTileValue(14, 47, 6, 256 + splitLevelCounts(skill_baseIds[1], false)[0]);

		// level 0 shows frame 94; otherwise the frame is a per-type base plus the level minus 1,
		// so type 2 at level 3 gives 82
		if(splitLevelCounts(skill_baseIds[1], false)[0] == 0)
		{
			setTileValue(14, 42, 6, (short) (94));
		}
		else
		{
			icon_id = ((skill_baseIds[1]) == 1 ? 62
				: ((skill_baseIds[1]) == 2 ? 80 : 71));
			setTileValue(14, 42, 6, (icon_id - 1) + splitLevelCounts(skill_baseIds[1], false)[0]);
		}

		// when both mapped ids are the same type, the second group is hidden so that type is not
		// shown twice
		if(skill_baseIds[1] == skill_baseIds[2])
		{
			setSpriteFlag(14, 43, false);
			setSpriteFlag(14, 44, false);
			setSpriteFlag(14, 45, false);
			setSpriteFlag(14, 48, false);
		}
		else
		{
			setSpriteFlag(14, 43, true);
			setSpriteFlag(14, 44, true);
			setSpriteFlag(14, 45, true);
			setSpriteFlag(14, 48, true);
			icon_id = 165 + 3 * (skill_baseIds[2]) + (costLevels[skill_baseIds[2]][2] > 75 ? 0 : 1);
			setTileValue(14, 43, 6, icon_id);
			setTileValue(14, 48, 6, 256 + splitLevelCounts(skill_baseIds[2], false)[0]);

			if(splitLevelCounts(skill_baseIds[2], false)[0] == 0)
			{
				setTileValue(14, 45, 6, (short) (94));
			}
			else
			{
				icon_id = ((skill_baseIds[2]) == 1 ? 62
					: ((skill_baseIds[2]) == 2 ? 80 : 71));
				setTileValue(14, 45, 6, (icon_id - 1) + splitLevelCounts(skill_baseIds[2], false)[0]);
			}
		}

		setStringEntry(14, 34, getString(639));

		if(focusIndex != 0)
		{
			setSpriteFlag(14, 54, true);
			setSpriteFlag(14, 55, true);
			setSpriteFlag(14, 56, true);
			setSpriteFlag(14, 60, true);
			setSpriteFlag(14, 61, true);
			setSpriteFlag(14, 62, true);
			// these frames are the stage ids shifted down by 24
			setTileValue(14, 54, 6, StageData.ids[focusIndex][1] - 24);
			setTileValue(14, 55, 6, StageData.ids[focusIndex][2] - 24);
			setTileValue(14, 56, 6, StageData.ids[focusIndex][3] - 24);
		}
		else
		{
			setSpriteFlag(14, 54, false);
			setSpriteFlag(14, 55, false);
			setSpriteFlag(14, 56, false);
			setSpriteFlag(14, 60, false);
			setSpriteFlag(14, 61, false);
			setSpriteFlag(14, 62, false);
		}
		setTileValue(14, 57, 6, 256 + groupStats[0][2]);
		setTileValue(14, 58, 6, 256 + groupStats[0][3]);
		setTileValue(14, 59, 6, 256 + groupStats[0][4]);

		setTileValue(14, 60, 6, 256 + groupStats[focusIndex][2]);
		setTileValue(14, 61, 6, 256 + groupStats[focusIndex][3]);
		setTileValue(14, 62, 6, 256 + groupStats[focusIndex][4]);
	}

	private static void checkPendingAlert(int pendingId)
	{
		// a stop of sound 0 is requested only while alertFlags[0] is set
		if(alertFlags[0])
		{
			SoundPlayer.requestStop(0);
		}
	}

	private static void showItemDetail()
	{
		// a cleared item uses the frame after its normal one
		setTileValue(11, 3, 6, FrameData.frameRows[itemIds[itemIndexActive]][0] + (clearedFlags[itemIndexActive] ? 1 : 0));

		// ids below dialogBase take their name from itemNames; the rest show a title and a
		// description string from frameRows
		if(itemIndexActive < dialogBase)
		{
			setStringEntry(11, 18, "\\0" + itemNames[itemIndexActive]);
		}
		else
		{
			setStringEntry(11, 18, "\\0" + getString(FrameData.frameRows[itemIds[itemIndexActive]][1]) + ":\n" + getString(FrameData.frameRows[itemIds[itemIndexActive]][2]));
		}

		setStringEntry(11, 22, "");
		setStringEntry(11, 23, "");
		setStringEntry(11, 24, "");

		setTileValue(11, 2, 6, baseFrames[11][2][6]);

		if(clearedFlags[itemIndexActive])
		{
			setSpriteFlag(11, 2, false);
			setTileFlag(11, 22, false);
			setTileFlag(11, 23, false);
			setTileFlag(11, 24, false);
			setTileVisible(11, 21, false);
		}
		else
		{
			setSpriteFlag(11, 2, true);
			setTileFlag(11, 22, true);
			setTileFlag(11, 23, true);
			setTileFlag(11, 24, true);
			setTileVisible(11, 21, true);
			int[] skill_baseIds = itemPrice(itemIndexActive);

			// the first value from itemPrice picks the layout: 0 shows one amount with frame 57, 1
			// shows no amounts, and anything else shows three
			if(skill_baseIds[0] == 0)
			{
				setStringEntry(11, 23, "" + skill_baseIds[1] + ".00");
				setTileValue(11, 2, 6, 57);
			}
			else if(skill_baseIds[0] == 1)
			{
			}
			else
			{
				setStringEntry(11, 22, "" + skill_baseIds[1]);
				setStringEntry(11, 23, "" + skill_baseIds[2]);
				setStringEntry(11, 24, "" + skill_baseIds[3]);
			}
		}
		return;
	}

	private static int flagBits;

	private static boolean hasFlag(int mask)
	{
		return (flagBits & mask) != 0;
	}

	/**
	 * fills 8 ids in the first group and 5 in the second, so dialogBase ends as 8 and itemSlotEnd
	 * as 13; itemIds needs at least 13 entries, and 0 marks an empty slot
	 */
	private static void initItemIds()
	{
		int i;
		for(i = 0; i < itemIds.length; i++)
		{
			itemIds[i] = 0;
		}

		int j = 0;
		itemIds[j] = 4;
		j++;
		itemIds[j] = 5;
		j++;
		itemIds[j] = 6;
		j++;
		itemIds[j] = 38;
		j++;
		itemIds[j] = 39;
		j++;
		itemIds[j] = 40;
		j++;
		itemIds[j] = 41;
		j++;
		itemIds[j] = 42;
		j++;

		dialogBase = j;

		itemIds[j] = 32;
		j++;

		itemIds[j] = 33;
		j++;

		itemIds[j] = 34;
		j++;

		itemIds[j] = 35;
		j++;

		itemIds[j] = 36;
		j++;

		itemSlotEnd = j;
	}

	private static boolean isEnabled(int i)
	{
		// only bit 0 of the slot's flags counts
		return (slotFlags[i] & 1) != 0;
	}

	private static void layoutItemList()
	{
		initItemIds();

		// tiles 4 to 17 are hidden first so tiles from an earlier layout do not stay on screen
		for(int i = 4; i <= 17; i++)
		{
			setTileVisible(11, i, false);
		}

		int k = 0;

		for(int i = 0; i < dialogBase; i++)
		{
			if(itemIds[i] != 0)
			{
				setTileVisible(11, i + 4, true);
				// spacing divides by the group size, not by the ids actually shown, so a 0 id
				// leaves a gap; width 480 with a group of 8 gives steps of about 53
				setTileValue(11, i + 4, 2, (screenWidth * (k + 1)) / (dialogBase + 1));
				setTileValue(11, i + 4, 6, FrameData.frameRows[itemIds[i]][0]);
				setTileValue(11, i + 4, 8, FrameData.frameRows[itemIds[i]][0]);

				k++;
			}
		}

		k = 0;

		for(int i = dialogBase; i < itemSlotEnd; i++)
		{
			if(itemIds[i] != 0)
			{
				setTileVisible(11, i + 4, true);
				setTileValue(11, i + 4, 2, (screenWidth * (k + 1)) / (itemSlotEnd - dialogBase + 1));
				setTileValue(11, i + 4, 6, (FrameData.frameRows[itemIds[i]][0]) + (clearedFlags[i] ? 1 : 0));
				setTileValue(11, i + 4, 8, (FrameData.frameRows[itemIds[i]][0]) + (clearedFlags[i] ? 1 : 0));

				k++;
			}
		}
	}

	public static int focusIndex;
	private static int characterIndex;
	private static int selectedTier;
	private static int baseUnitIndex;

	public static int[] headerRecord;

	private static void resetSlot(int i)
	{
		// the slot's position offsets are cleared after its frames are copied
		copyFrames(levelOf[i]);
		objectPositions[i][0] = 0;
		objectPositions[i][1] = 0;
	}

	public static boolean paused;

	static int maxLevels[];
	static int limits[];

	private static void showCharacterDetail()
	{
		int skill_id = splitLevelCounts(characterIndex, true)[0];
		int skill_ptr = splitLevelCounts(characterIndex, true)[1];

		setTileValue(8, 10, 6, characterIndex * 3 + 99);
		// character 0 reads row 0 of StageData.stages, and every other character shares row 1
		setStringEntry(8, 17, "+" + StageData.stages[(characterIndex == 0 ? 0 : 1)][(skill_id)][0] + "");
		setStringEntry(8, 18, "+" + StageData.stages[(characterIndex == 0 ? 0 : 1)][(skill_id)][1] + "");
		setStringEntry(8, 19, "+" + StageData.stages[(characterIndex == 0 ? 0 : 1)][(skill_id)][2] + "%");
		setStringEntry(8, 25, getString(639));

		// level 9 is treated as the cap, so the bar is drawn full at 84 and no threshold is looked
		// up
		if(skill_id >= 9)
		{
			setStringEntry(9, 20, "");
			setTileValue(8, 21, 6, 256 + 9);
			setTileValue(8, 49, 5, 84);
		}
		else
		{
			setStringEntry(9, 20, skill_ptr + "/" + StageData.thresholds[skill_id]);
			setTileValue(8, 21, 6, 256 + skill_id);
			// the bar width scales progress to 84: 30 of 120 gives 21
			setTileValue(8, 49, 5, skill_ptr * 84 / StageData.thresholds[skill_id]);
			setStringEntry(8, 20, "" + skill_ptr + "/" + StageData.thresholds[skill_id]);
		}

		for(int i = 0; i < 3; i++)
		{
			setTileValue(8, i + 27, 6, StageData.ids[characterIndex][i + 1] - 24);
			setTileValue(8, i + 30, 6, 256 + groupStats[characterIndex][2 + i]);

			int[] entry = GameConfig.rewardTable[characterIndex * 3 + i];
			StringBuffer sb;
			int amount;

			if(entry[2] == 1)
			{
				// value is in milliseconds: show seconds with one decimal
				amount = entry[0] + entry[1] * groupStats[characterIndex][i + 2];
				// amount is in milliseconds and only the tenths digit is kept: 2350 shows as 2.3s,
				// and 2000 shows as 2s with no decimal
				int sec = amount / 1000;
				int centis = (amount - sec * 1000) / 100;

				sb = (new StringBuffer().append(getString(StageData.ids[characterIndex][i + 4]))
					.append("\n").append(getString(StageData.ids[characterIndex][i + 4] + 1))
					.append("\\6").append(sec).append(centis == 0 ? "" : ("." + centis)).append("s"));
				setStringEntry(8, i + 33, sb.toString());
			}
			else
			{

				if(entry[2] == 2)
				{
					sb = (new StringBuffer().append(getString(StageData.ids[characterIndex][i + 4]))
						.append("\n").append(getString(StageData.ids[characterIndex][i + 4] + 1))
						.append("\\6").append(entry[0] + entry[1] * groupStats[characterIndex][i + 2]).append("%"));
				}
				else
				{
					sb = (new StringBuffer().append(getString(StageData.ids[characterIndex][i + 4]))
						.append("\n").append(getString(StageData.ids[characterIndex][i + 4] + 1))
						.append("\\6").append(entry[0] + entry[1] * groupStats[characterIndex][i + 2]));
				}
				setStringEntry(8, i + 33, sb.toString());
			}

			// at 9 or above the costs show 0 and upgradeCosts is not indexed with the level
			boolean show = groupStats[characterIndex][(i + 2)] >= 9;
			setStringEntry(8, i * 3 + 39, show ? "0" : StageData.upgradeCosts[characterIndex][groupStats[characterIndex][(i + 2)]][0] + "");
			setStringEntry(8, i * 3 + 40, show ? "0" : StageData.upgradeCosts[characterIndex][groupStats[characterIndex][(i + 2)]][1] + "");
			setStringEntry(8, i * 3 + 41, show ? "0" : StageData.upgradeCosts[characterIndex][groupStats[characterIndex][(i + 2)]][2] + "");
		}
	}

	private static void showStatusBar(int slotId)
	{
		if(slotId == 0)
		{
			// limits are in ten-thousandths of the full bar: depth 80 with limit 2500 gives 20
			setTileValue(2, 16, 5, bottleDepth * limits[slotId] / 10000);
			setStringEntry(2, 34, Actor.countUnits(false) + "-" + players[0].stats[14]);
		}
		else
		{
			// the second bar is moved instead of resized: at limit 10000 it sits at expBase, and
			// lower limits push it right by the missing share
			setTileValue(2, 22, 2, expBase + bottleDepth * (10000 - limits[slotId]) / 10000);
			setStringEntry(2, 37, Actor.countUnits(true) + "-" + players[1].stats[14]);
		}
	}

	private static void showSkillDetail()
	{
		int skill_wave = splitLevelCounts(selectedTier, false)[0];
		int progress = splitLevelCounts(selectedTier, false)[1];
		int def_value = costLevels[selectedTier][2];

		setTileValue(9, 7, 6, selectedTier * 3 + 120);

		setSpriteFlag(9, 18, true);
		setTileVisible(9, 17, true);
		setStringEntry(9, 19, "");
		setStringEntry(9, 20, "");
		setStringEntry(9, 21, "");

		if((skill_wave) >= 9)
		{
			setStringEntry(9, 22, "");
			setTileValue(9, 45, 5, 84);
			setSpriteFlag(9, 18, false);
			setTileVisible(9, 17, false);
			setTileValue(9, 16, 6, (short) (256 + 9));
		}
		else
		{
			setStringEntry(9, 22, "" + progress + "/" + StageData.costs[(skill_wave)]);
			setTileValue(9, 16, 6, 256 + skill_wave);
			setTileValue(9, 45, 5, progress * 84 / StageData.costs[(skill_wave)]);

			// remaining cost, paid in units of 50 rounded up
			int pay = (StageData.costs[(skill_wave)] - progress) / 50;

			if(((StageData.costs[(skill_wave)] - progress) % 50) != 0)
			{
				pay++;
			}

			switch(selectedTier)
			{
			default:
				break;

			case 0:
				// pay is split into three parts that add up to pay, with the first taking the
				// remainder: pay 7 gives 3, 2 and 2
				setStringEntry(9, 19, "" + (pay - ((pay / 3) << 1)));
				setStringEntry(9, 20, "" + (pay / 3));
				setStringEntry(9, 21, "" + (pay / 3));
				break;

			case 1:
				setStringEntry(9, 19, "" + pay);
				setStringEntry(9, 20, "" + "0");
				setStringEntry(9, 21, "" + "0");
				break;

			case 2:
				setStringEntry(9, 19, "" + "0");
				setStringEntry(9, 20, "" + pay);
				setStringEntry(9, 21, "" + "0");
				break;

			case 3:
				setStringEntry(9, 19, "" + "0");
				setStringEntry(9, 20, "" + "0");
				setStringEntry(9, 21, "" + pay);
				break;
			}
		}

		setTileValue(9, 11, 6, 0x42 + selectedTier);
		setStringEntry(9, 13, "+" + getSpriteOffset(selectedTier) + (selectedTier == 0 ? "" : "%"));
		setStringEntry(9, 14, "" + def_value);

		// field 2 is capped at 100 and scales the wave down: 150 with wave 6 gives 6, and 50 with
		// wave 5 gives 2
		int total_gain = (((def_value > 100 ? 100 : def_value)) * skill_wave) / 100;

		if(selectedTier == 0)
		{
			setTileValue(9, 30, 6, 38);
			setTileValue(9, 32, 6, (short) 38);
			setTileValue(9, 34, 6, (short) (38));
		}
		else
		{
			int base_id = 62;

			if(selectedTier == 3)
			{
				base_id = 71;
			}
			else if(selectedTier == 2)
			{
				base_id = 80;
			}

			setTileValue(9, 30, 6, (skill_wave == 0 ? 94 : (base_id + skill_wave - 1)));
			setTileValue(9, 32, 6, (skill_wave == 0 ? 94 : (total_gain == 0 ? 94 : (base_id + total_gain - 1))));
			setTileValue(9, 34, 6, (skill_wave == 0 ? 94 : (base_id + skill_wave - 1)));
		}

		setTileValue(9, 35, 6, 256 + skill_wave);
		setTileValue(9, 36, 6, 256 + total_gain);
		setTileValue(9, 37, 6, 256 + skill_wave);

		setStringEntry(9, 38, "" + getString(StageData.pairs[selectedTier][0]) + "\\6" + getSpriteOffset(selectedTier) + (selectedTier == 0 ? "" : "%"));
		setStringEntry(9, 39, "" + getString(StageData.pairs[selectedTier][0])
			+ "\\1" + getString(StageData.pairs[selectedTier][1])
			+ "LV" + (def_value * skill_wave) / 100 + " - LV" + skill_wave);

		switch(selectedTier)
		{
		default:
			break;

		case 0:
			setStringEntry(9, 41, "" + 1);
			setStringEntry(9, 42, "" + 1);
			setStringEntry(9, 43, "" + 1);
			break;

		case 1:
			setStringEntry(9, 41, "" + 1);
			setStringEntry(9, 42, "" + 0);
			setStringEntry(9, 43, "" + 0);
			break;

		case 2:
			setStringEntry(9, 41, "" + 0);
			setStringEntry(9, 42, "" + 1);
			setStringEntry(9, 43, "" + 0);
			break;

		case 3:
			setStringEntry(9, 41, "" + 0);
			setStringEntry(9, 42, "" + 0);
			setStringEntry(9, 43, "" + 1);
			break;
		}
	}

	private static void showLevelStat(int slotId)
	{
		if(slotId == 0)
		{
			// maxLevels[slotId] must not be zero; the second slot again moves its bar right by the
			// missing share instead of shrinking it
			setTileValue(2, 14, 5, bottleHeight * players[0].stats[13] / maxLevels[slotId]);
			setStringEntry(2, 33, "" + players[0].stats[13] + "");
		}
		else
		{
			setTileValue(2, 20, 2, goldBase + (bottleHeight * (maxLevels[slotId] - players[1].stats[13])) / maxLevels[slotId]);
			setStringEntry(2, 36, "" + players[1].stats[13] + "");
		}
	}

	private static void showEquipSlots()
	{
		setTileValue(7, 10, 6, baseUnitIndex * 3 + 132);
		setStringEntry(7, 17, getString(640));

		if(achievements[(0 + (baseUnitIndex << 1))])
		{
			setTileVisible(7, 35, false);
			setSpriteFlag(7, 31, false);
			setStringEntry(7, 39, "");
			setStringEntry(7, 40, "");
			setStringEntry(7, 41, "");
		}
		else
		{
			setTileVisible(7, 35, true);
			setSpriteFlag(7, 31, true);
			drawUnitInfo(0 + (baseUnitIndex), 31, 39, 40, 41);
		}

		setStringEntry(7, 27, "\\6" + getString((baseUnitIndex) + 425) + "\n\\0" + getString((baseUnitIndex) + 449));
		// the frame drops by 24 when that achievement flag is set, and the other equip frames
		// follow the same rule
		setTileValue(7, 23, 6, baseUnitIndex + 230 + (achievements[(0 + baseUnitIndex)] ? -24 : 0));
		setStringEntry(7, 18, getString(641));

		if(achievements[(6 + (baseUnitIndex << 1))])
		{
			setTileVisible(7, 36, false);
			setSpriteFlag(7, 32, false);
			setStringEntry(7, 42, "");
			setStringEntry(7, 43, "");
			setStringEntry(7, 44, "");
		}
		else
		{
			setTileVisible(7, 36, true);
			setSpriteFlag(7, 32, true);
			drawUnitInfo(6 + (baseUnitIndex << 1), 32, 42, 43, 44);
		}

		setStringEntry(7, 28, "\\6" + getString((baseUnitIndex << 1) + 431) + "\n\\0" + getString((baseUnitIndex << 1) + 455));
		setTileValue(7, 24, 6, (baseUnitIndex << 1) + 236 + (achievements[(6 + (baseUnitIndex << 1))] ? -24 : 0));

		if(achievements[(7 + (baseUnitIndex << 1))])
		{
			setTileVisible(7, 37, false);
			setSpriteFlag(7, 33, false);
			setStringEntry(7, 45, "");
			setStringEntry(7, 46, "");
			setStringEntry(7, 47, "");
		}
		else
		{
			setTileVisible(7, 37, true);
			setSpriteFlag(7, 33, true);
			drawUnitInfo(7 + (baseUnitIndex << 1), 33, 45, 46, 47);
		}

		setStringEntry(7, 29, "\\6" + getString((baseUnitIndex << 1) + 432) + "\n\\0" + getString((baseUnitIndex << 1) + 456));
		setTileValue(7, 25, 6, (baseUnitIndex << 1) + 237 + (achievements[(7 + (baseUnitIndex << 1))] ? -24 : 0));

		setStringEntry(7, 19, getString(642));
		setTileValue(7, 38, 6, 32);
		setTileValue(7, 38, 8, 32);

		// when the flag for this unit is set, its info is drawn; otherwise the entry shows the
		// fixed frames 254 and 34 and no costs
		if(extraLocked[(17 + 1 + baseUnitIndex)])
		{
			setStringEntry(7, 30, "\\6" + getString(443 + baseUnitIndex) + "\n\\0" + getString(467 + baseUnitIndex));
			setTileValue(7, 26, 6, 248 + baseUnitIndex + (achievements[(17 + 1 + baseUnitIndex)] ? -24 : 0));
			drawUnitInfo((17 + 1 + baseUnitIndex), 34, 48, 49, 50);

			if(achievements[(17 + 1 + baseUnitIndex)])
			{
				setTileVisible(7, 38, false);
				setSpriteFlag(7, 34, false);
				setStringEntry(7, 48, "");
				setStringEntry(7, 49, "");
				setStringEntry(7, 50, "");
			}
			else
			{
				setTileVisible(7, 38, true);
				setSpriteFlag(7, 34, true);
			}
		}
		else
		{
			setStringEntry(7, 30, "\\6" + getString(443 + baseUnitIndex) + "\n\\0" + getString(473));
			setTileValue(7, 26, 6, 254);
			setTileValue(7, 38, 6, 34);
			setTileValue(7, 38, 8, 34);
			setTileVisible(7, 38, true);
			setSpriteFlag(7, 34, false);
			setStringEntry(7, 48, "");
			setStringEntry(7, 49, "");
			setStringEntry(7, 50, "");
		}
	}

	private static void hideSlotIcon(int slotId)
	{
		if(slotId == 0)
		{
			setTileValue(2, 0, 10, 0);
		}
		else
		{
			setTileValue(2, 1, 10, 0);
		}
		return;
	}

	private static int itemIds[];
	private static int dialogBase;
	private static int itemSlotEnd;

	/**
	 * the pointer count is taken from Settings.playSpeed
	 */
	protected static int Pointer_GetNumPointers()
	{
		return Settings.playSpeed;
	}

	/**
	 * the pointer index is recorded only in auto play with playSpeed above 1; otherwise it keeps
	 * its old value
	 */
	protected static void Pointer_SetCurrentPointer(int iPointer)
	{
		if(Settings.autoPlay == true)
		{
			if(Settings.playSpeed > 1)
			{
				pointerIndex = iPointer;
			}
		}
		return;
	}

	private static void decrementCounter()
	{
		// only values 10 to 13 and 15 change a tile; each writes its base frame minus one, so
		// repeated calls do not keep lowering it
		switch(pendingAction2)
		{
		case 10:
			setTileValue(5, 3, 6, baseFrames[5][3][6] - 1);
			break;

		case 11:
			setTileValue(5, 4, 6, baseFrames[5][4][6] - 1);
			break;

		case 12:
			setTileValue(5, 5, 6, baseFrames[5][5][6] - 1);
			break;

		case 13:
			setTileValue(5, 6, 6, baseFrames[5][6][6] - 1);
			break;

		case 15:
			setTileValue(5, 2, 6, baseFrames[5][2][6] - 1);
			break;
		}
		return;
	}

	// slides the slot icon down while its timer runs, then back up and hides it
	private static void updateFadeTimer(int slotId)
	{
		// any slotId other than 0 is handled as slot 1
		if(slotId == 0)
		{
			if(fadeActive[0])
			{
				// while the timer runs, the icon moves 10 per call until it reaches maxHp, so it
				// can pass maxHp by up to 9
				if(fadeTimers[0] > 0)
				{
					int cur = cellData[2][0][3];

					if(cur < maxHp)
					{
						cur += 10;
						setTileValue(2, 0, 3, cur);
					}
				}
				else
				{
					// after the timer ends, the icon steps back by 10 until it is at or below
					// dialogDelay; then it is hidden and the fade stops, and later calls do
					// nothing until fadeActive is set again
					short cur = cellData[2][0][3];

					if(cur > dialogDelay)
					{
						setTileValue(2, 0, 3, cur - 10);
					}
					else
					{
						hideSlotIcon(0);
						fadeActive[0] = false;
					}
				}

				// the timer keeps counting down below zero while the icon returns
				fadeTimers[0] -= frameDelta;
			}
		}
		else
		{
			if(fadeActive[1])
			{
				if(fadeTimers[1] > 0)
				{
					int cur = cellData[2][1][3];

					if(cur < maxHp)
					{
						cur += 10;
						setTileValue(2, 1, 3, cur);
					}
				}
				else
				{
					short cur = cellData[2][1][3];

					if(cur > dialogDelay)
					{
						setTileValue(2, 1, 3, cur - 10);
					}
					else
					{
						hideSlotIcon(1);
						fadeActive[1] = false;
					}
				}
				fadeTimers[1] -= frameDelta;
			}
			return;
		}
		return;
	}

	private static int levelOf[];
	static int screenWidth = Settings.screenWidth;

	private static int goldBase;
	private static int expBase;
	private static int bottleHeight;
	private static int bottleDepth;

	private static int labelX;

	private static String statusText;
}
