package com.bribetec.android.CrazyHippoPro.game;

public final class cGame extends BaseCanvas implements Callback, Runnable {
	static int globalCounter;
	static int stateCounter;
	private static byte[] resourceData;
	private static byte[] resourceBuffer;
	public static int[] valueTable;
	public static boolean statusFlag;
	public static boolean inBattle;
	public static int[] valueList;
	public static int selectedValue;
	public static boolean bonusMode;
	private static String statusText;
	public static int modeValue;
	static boolean enabledFlag;
	public static int[] indexTable;
	public static int[] offsetTable;
	public static int[] rowCounts;
	public static int[] bonusPoints;
	public static int lastScore;
	public static int pointerY;
	private static int dialogBase;
	private static int[][] pointCoords;
	private static int[][] effectStates;
	private static int hudX2;
	private static int hudY2;
	public static int phase;
	private static int hoverSlot;
	public static int nextState;
	private static int baseScroll;
	private static int frameCount3;
	public static int bonusRed;
	public static int bonusGreen;
	public static int bonusBlue;
	private static int gridLeft;
	private static int gridRight;
	private static int gridTop;
	private static int gridBottom;
	private static int[][] gateLimits;
	private static int[] gateWidths;
	private static int[] intScratch;
	public static int cursorValue;
	public static int[][] levelData;
	public static int[][] animTable;
	public static int[][] layout;
	public static int stepValue;
	public static int[][] gridCells;
	static int screenHeight = Settings.screenHeight;
	public static Actor[] fxSprites = null;
	public static Actor[] players = null;
	private static boolean[] clearedFlags;
	private static boolean[] extraLocked;
	private static short[][][] cellData;
	private static short[][][] baseFrames;
	private static int[] levelOf;
	static int[] limits;
	private static int menuSelectCounter;
	private static int[] killCounts;
	private static int countdown;
	private static int costsLeft;
	private static int[] effectQueue;
	private static int selectedItem;
	private static int[] itemIds;
	private static int baseUnitIndex;
	private static int cellIndex;
	public static boolean[] laneLocked;
	public static boolean[] acknowledged;
	public static int difficulty;
	public static int difficulty2;
	private static int bestScore;
	private static int[] freeSlots;
	public static int playerCount;
	public static boolean awaitingSelect;
	public static boolean musicReady;
	public static int pressCount;
	public static boolean resetFlag;
	public static int lastSlot;
	public static int currentLevel;
	public static int focusIndex;
	public static int[][] viewConfig;
	public static boolean[] achievements;
	private static boolean[] obtainedDrops;
	public static boolean[] unlockedTech;
	private static int gridX;
	private static int damage;
	public static int coinCount;
	public static int bonusPoints2;
	static int[][] costLevels;
	private static int[] bonusCounts2;
	private static boolean[] itemTaken;
	private static int[][] laneSlots;
	private static int menuPhase;
	private static boolean menuDone;
	public static boolean gameOver;
	private static String[] itemNames;
	private static int[][] anchors;
	private static int comboStep;
	private static boolean dragging;
	private static int dragStartX;
	private static int dragStartY;
	private static boolean comboActive;
	private static int comboPrev;
	private static int comboNext;
	private static int pendingAction2;
	private static int pendingMenu;
	private static int currentLevel2;
	private static int levelWidth;
	private static int laneLength;
	private static boolean lockedX;
	private static boolean hasLink;
	private static int comboKey;
	private static int[] startPointer;
	private static int[] endPointer;
	private static boolean animating2;
	private static int flingVelocity;
	private static int[][] laneRanges;
	private static int[] laneOffsets;
	private static int[] leftMarkers;
	private static int[] linkIds;
	private static boolean dragActive;

	private static void refreshLaneItems() {
		for (int i=0; i<itemTaken.length; i++) {
			int bx = -1;
			int by = -1;
			switch(i) {
			case 0:
				bx = 15;
				by = 2;
				break;
			case 1:
				bx = 11;
				by = 4;
				break;
			case 2:
				bx = 12;
				by = 5;
				break;
			case 3:
				bx = 13;
				by = 6;
				break;
			default:
				break;
			}
			// Only lanes 0 to 3 have board tiles. Any further lane is skipped.
			if (bx == -1) {
				continue;
			}
			boolean isGone = true;
			for (int j=0; j<laneSlots[i].length; j++) {
				// A slot holding -1 is empty. Each filled slot's tile is bumped one frame past its
				// base.
				if (laneSlots[i][j] != -1) {
					setTileValue(levelOf[bx], laneSlots[i][j], 6, baseFrames[levelOf[bx]][laneSlots[i][j]][6]+1);
					isGone = false;
				}
			}
			// When every slot is empty, the lane's item flag clears and its tile returns to the
			// base frame.
			if (isGone) {
				itemTaken[i] = false;
				setTileValue(5, by, 6, baseFrames[5][by][6]);
			} else {
				setTileValue(5, by, 6, baseFrames[5][by][6]+1);
			}
		}
		
		// This runs once per refresh, after all lanes are done, not once per lane.
		decrementCounter();
	}

	private static void setIndicatorFrame(int frame) {
		setTileValue(18, 1, 8, frame);
	}

	
	private static void finishMenuTransition() {
		// A pending menu is applied only at rest (comboKey 0). It is cleared to -1 afterwards so
		// it runs once.
		if (comboKey == 0 && pendingMenu != -1) {
			updateSpriteFlags(pendingAction2, false, true);
			updateSpriteFlags(pendingMenu, true, true);
			switch (pendingMenu) {
				case 9:
					updateSpriteFlags(9, true, true);
					updateSpriteFlags(3, false, true);
					break;
				case 10:
					setLevel(pendingMenu);
					showItemDetail();
					setPendingFlag(1, true);
					applyStage(2, true);
					break;
				case 11:
					setLevel(pendingMenu);
					showEquipSlots();
					setPendingFlag(1, true);
					applyStage(3, true);
					break;
				case 12:
					setLevel(pendingMenu);
					showCharacterDetail();
					setPendingFlag(1, true);
					applyStage(2, true);
					break;
				case 13:
					setLevel(pendingMenu);
					showSkillDetail();
					setPendingFlag(1, true);
					applyStage(2, true);
					break;
				case 14:
					layoutResultPage();
					setLevel(pendingMenu);
					refreshRows(1);
					applyStage(1, false);
					break;
				case 15:
					setLevel(pendingMenu);
					if (difficulty2 == 2 && !extraLocked[currentLevel/6]) {
						setPendingFlag(3, true);
						applyStage(2, true);
					}
					break;
				default:
					break;
			}
			pendingMenu = -1;
		} else if (comboKey == 0) {
			switch (pendingAction2) {
				case 14:
					applyStage(1, false);
					refreshRows(1);
					break;
				case 15:
					if (difficulty2 == 2
						&& !extraLocked[cellIndex]) {
						// Stages are grouped six to a page, as currentLevel/6 above shows. The
						// previous page index is clamped at 0.
						layoutSlots(cellIndex-1<0? 0:cellIndex-1);
						setPendingFlag(1, false);
					} else {
						layoutSlots(cellIndex);
						setPendingFlag(1, false);
					}
					applyStage(6, false);
					break;
				default:
					updateSpriteFlags(pendingAction2, false, true);
					updateSpriteFlags(3, false, true);
					updateSpriteFlags(9, true, true);
					setLevel(9);
					break;
			}
		} else if (comboKey == 2) {
			
			// comboKey 2 means the slide in has finished, so the target page is already on screen.
			refreshRows(3);
			switch (pendingAction2) {
				case 14:
					updateSpriteFlags(15, true, true);
					updateSpriteFlags(pendingAction2, false, true);
					setLevel(15);
					break;
				case 15:
					updateSpriteFlags(pendingAction2, false, true);
					updateSpriteFlags(3, false, true);
					updateSpriteFlags(9, true, true);
					setLevel(9);
					break;
				default:
					applyStage(6, false);
					break;
			}
		}
	}
	private static void handleRewardEvent(int p2) {
		switch (p2) {
			case 22:
				if (menuSelectCounter == 1) {	
					// The first loop clears every entry's flag, so the second loop rolls a reward
					// for every entry. menuSelectCounter moves from 1 to 2 at the end, so a repeat
					// event does nothing.
					for (int i=0; i<effectStates.length; i++) {
						effectStates[i][2] = 0;
					}
					for (int i=0; i<effectStates.length; i++) {
						if (effectStates[i][2] == 0) {
							setSpriteFlag(10, i+3, true);
							setTileValue(10, i+3, 2, baseFrames[10][i+3][2]);
							setTileValue(10, i+3, 3, baseFrames[10][i+3][3] + randomInRange(-30, 30));
							effectStates[i][0] = baseFrames[10][i+3][2] + randomInRange(-200, 200);
							effectStates[i][1] = baseFrames[10][i+3][3] + randomInRange(80, 200);
							effectStates[i][2] = 1;
							int type = randomInRange(0, 100);
							int kind = FrameData.frameRows[freeSlots[0]][11];
							// a rare drop that is handed out only once
							if (FrameData.animRows[kind][4] != -1
								&& (costsLeft >0)) {
								int cid = FrameData.frameRows[FrameData.animRows[kind][4]][11];
								if (kind>=2 && kind<=7
									&& !obtainedDrops[cid]
									&& randomInRange(0, 1000) < FrameData.animRows[kind][5]) {
									effectStates[i][3] = 4;
									setTileValue(10, i+3, 6, 278);
									obtainedDrops[cid] = true;
									pushValue(1, cid+1-18);
									costsLeft--;
									// The text shows how many rare drops have been handed out,
									// taken as animRows[kind][6] minus costsLeft.
									setStringEntry(10, 21, new StringBuffer().append(""+(FrameData.animRows[kind][6]-costsLeft)).toString());
									setSpriteFlag(10, 15, true);
								}
							}
							// The sum of the three weights is the drop chance against the 0..100
							// roll. A miss gets state 0 and frame 325.
							if (type < (FrameData.animRows[kind][1] + FrameData.animRows[kind][2] + FrameData.animRows[kind][3])) {
								int ibeta = randomInRange(0, FrameData.animRows[kind][1] + FrameData.animRows[kind][2] + FrameData.animRows[kind][3]);
								if (ibeta < FrameData.animRows[kind][1]) {
									ibeta = 0;
								} else if (ibeta < FrameData.animRows[kind][2]) {
									ibeta = 1;
								} else {
									ibeta = 2;
								}
								effectStates[i][3] = ibeta + 1;
								setTileValue(10, i+3, 6, ibeta + 281);
								killCounts[ibeta]++;
							} else {
								effectStates[i][3] = 0;
								setTileValue(10, i+3, 6, 325);
							}
						effectStates[i][4] = 15;
						setStringEntry(10, 18, new StringBuffer().append("" + killCounts[0]).toString());
						setStringEntry(10, 19, new StringBuffer().append("" + killCounts[1]).toString());
						setStringEntry(10, 20, new StringBuffer().append("" + killCounts[2]).toString());	
						}
					}
					countdown = 5;
					menuSelectCounter = 2;
					setTileValue(10, 2, 7, 2);
				}
				break;
			default:
				break;
		}
	}
	
	private static void resetGameState() {
		
		// currentLevel must be forced to 42 before difficulty is read from stageRules below.
		if (bonusMode) {
			currentLevel = 42;
		}
		
		menuDone = false;
		menuPhase = 0;
		gameOver = false;
		phase = 0;
		hoverSlot = 0;
		nextState = -1;
		laneLocked = new boolean[]{false, false};
		acknowledged = new boolean[]{false, false};
		bestScore = 0;
		for (int i=0; i<freeSlots.length; i++) {
			freeSlots[i] = -1;
		}
		
		playerCount = 0;
		
		
		awaitingSelect = false;
		musicReady = false;
		pressCount = 0;
		
		fxSprites = new Actor[7];
		
		levelData = new int[400][4];
		layout = new int[12][2];
		gridCells = new int[60][9];
		rowCounts = new int[gridCells.length];
		
		bonusRed = 0;
		bonusGreen = 0;
		bonusBlue = 0;
		
		bonusPoints = new int[2];

		limits = new int[]{2000, 2000};
		inBattle = false;
		
		animTable = new int[][]{{0, -1}, {0, -1}};
		
		effectQueue = new int[10];
		resetFlag = false;
		
		viewConfig[0][0] = GameConfig.comboTable[0][0];
		viewConfig[0][1] = GameConfig.comboTable[0][1];
		viewConfig[0][2] = GameConfig.comboTable[0][2];
		// Row 0 always takes combo entry 0. Row 1 follows focusIndex.
		viewConfig[1][0] = GameConfig.comboTable[focusIndex][0];
		viewConfig[1][1] = GameConfig.comboTable[focusIndex][1];
		viewConfig[1][2] = GameConfig.comboTable[focusIndex][2];
		
		lastSlot = -1;
		
		difficulty = StageLayout.stageRules[currentLevel][24];
		// On difficulty2 2, a stage marked 1 becomes 3. Because of this, only a stage that is
		// still 1 gets a third player slot.
		if (difficulty2 == 2
			&& difficulty == 1) {
			difficulty = 3;
		}
		
		if (difficulty == 1) {
			players = new Actor[3];
		} else {
			players = new Actor[2];
		}
		
		gridX = 0;
		
		damage = 0;
		
		coinCount = 0;
		bonusPoints2 = 0;
		
		hudX2 = 0;
		hudY2 = 0;
		
		unlockedTech = new boolean[24];
		
		frameCount3 = 4;
	}
	
	private static void handleItemSelect(int index1) {
		// Taps are ignored while a lane or list is still animating.
		if (!animating2 ) {
			switch (index1) {
				case 21:
					int []ptools = getSlotInfo(selectedItem);
					if (ptools[0] == 0) {
						enterLevel(-1, 
							FrameData.frameRows[itemIds[selectedItem]][0], 
							FrameData.frameRows[itemIds[selectedItem]][1], 
							6, ptools, 0);
						// Items below dialogBase take their name from itemNames. Items from
						// dialogBase up build their text from two strings in their frame row.
						if (selectedItem < dialogBase) {
							setStringEntry(11, 18, new StringBuffer("\\0").append(itemNames[selectedItem]).toString());
						}	else {
							setStringEntry(11, 18, new StringBuffer()
								.append("\\0").append(getString(FrameData.frameRows[itemIds[selectedItem]][1]))
								.append(":\n").append(getString(FrameData.frameRows[itemIds[selectedItem]][2]))
								.toString());
						}
						break;
					}
					
					if (ptools[0] != 1) {
						if (clearedFlags[selectedItem]) {
							setBoundsRect(-1, 337, SoundIds.soundIds[2], 2);
						} else if (bonusCounts2[1]>=ptools[1]
							&& bonusCounts2[1]>=ptools[2]
							&& bonusCounts2[1]>=ptools[3]) {
							ptools[0] = 0;
							drawWithParams(-1, FrameData.frameRows[itemIds[selectedItem]][0], FrameData.frameRows[itemIds[selectedItem]][1], 6, ptools);
						} else {
							setBoundsRect(-1, 337, SoundIds.soundIds[0], 0);
						}
					}
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					// Buttons 4 to 17 select items 0 to 13.
					selectedItem = index1-4;
					showItemDetail();
					setPendingFlag(1, true);
					applyStage(2, true);
					break;
				default:
					break;
			}
		}
	}

	private static void resetScrollState() {
			anchors = new int[][]{{baseScroll, 0 }		,
				{costLevels[1][0], 1 },
				{bonusCounts2[0], 2 }};

		comboStep = 0;
		dragging = false;
		dragStartX = -1;
		dragStartY = -1;

		comboActive = false;
		comboPrev = 0;
		comboNext = 0;
	}
	
	private static void layoutSlots(int p2) {
		{
			// All four markers are parked at x -100 first, so only the ones placed by a stage on
			// this page show.
			setTileValue(17, 19, 2, -100);
			
			setTileValue(17, 20, 2, -100);
			setTileValue(17, 21, 2, -100);
			setTileValue(17, 22, 2, -100);
			setTileValue(17, 23, 2, -100);
		}
		{
			setTileValue(17, 10, 6, p2 + 308);
			setTileValue(17, 11, 6, cellData[17][p2+1][8]);
		}
		for (int i=13; i<=18; i++) {
			// Page p2 shows stages p2*6 to p2*6+5 on tiles 13 to 18; page 2 shows stages 12 to 17.
			// A stage is enabled only up to currentScroll().
			int mainIdx = p2*6+(i-13);
			setTileBit(17, i, (mainIdx<=currentScroll()));
			if (mainIdx == currentScroll()) {
				setTileValue(17, 19, 2, pointCoords[mainIdx][0]);
				setTileValue(17, 19, 3, pointCoords[mainIdx][1]);
			}
			// The frame is picked by stage type. Type 1 gives frames 192 and 199.
			setTileValue(17, i, 6, StageLayout.stageRules[mainIdx][0]-1 + 192);
			setTileValue(17, i, 8, StageLayout.stageRules[mainIdx][0]-1 + 192);
			setTileValue(17, i, 13, StageLayout.stageRules[mainIdx][0]-1 + 199);
			setTileValue(17, i, 2, pointCoords[mainIdx][0]);
			setTileValue(17, i, 3, pointCoords[mainIdx][1]);
			if (difficulty2 == 0
				|| difficulty2 == 3
				|| difficulty2 == 1) {
				short oposX = cellData[17][i][2];
				short oposY = cellData[17][i][3];
				// Stage types 1 to 4 each move their own marker, 20 to 23, onto the stage's tile.
				// Other types leave every marker parked.
				switch (StageLayout.stageRules[mainIdx][24]) {
					case 1:
						setTileValue(17, 20, 2, oposX);
						setTileValue(17, 20, 3, oposY);
						break;
					case 2:
						setTileValue(17, 21, 2, oposX);
						setTileValue(17, 21, 3, oposY);
						break;
					case 3:
						setTileValue(17, 22, 2, oposX);
						setTileValue(17, 22, 3, oposY);
						break;
					case 4:
						setTileValue(17, 23, 2, oposX);
						setTileValue(17, 23, 3, oposY);
						break;
				}
			}
		}
	}

	private static void updateScroll() {
		switch(comboKey) {
			case 0:
				// comboKey 0 and 2 are the resting states that take drag input: 0 scrolls a lane
				// sideways and 2 scrolls a list up and down. States 1 and 3 are slide animations
				// that end in 2 and 0.
				handleDrag();
				break;
			case 1:
				// slide the page in, halving the distance every step
				int dy = baseFrames[currentLevel2][1][3] - screenHeight - cellData[currentLevel2][1][3];
				dy = dy>>1;
				for (int i=1; i<levelWidth; i++) {
					setTileValue(currentLevel2, i, 3, cellData[currentLevel2][i][3]+dy);
				}
				if (dy == 0) {
					comboKey = 2;
					animating2 = false;
				}
				break;
			case 2:
				handleDrag();
				break;
			case 3:
				// This slides back to the baseFrames position by the same halving. It returns to
				// state 0 with animating2 set, so the next handleDrag call snaps the lane into
				// place.
				dy = baseFrames[currentLevel2][1][3] - cellData[currentLevel2][1][3];
				dy = dy>>1;
				for (int i=1; i<levelWidth; i++) {
					setTileValue(currentLevel2, i, 3, cellData[currentLevel2][i][3]+dy);
				}
				if (dy == 0) {
					comboKey = 0;
					animating2 = true;
				}
				break;
			default:
				break;
		}
	}
	
	private static void tryUpgrade(int pid2) {
		if (achievements[pid2]) {
			setBoundsRect(-1, 337, SoundIds.soundIds[3], 3);
			return;
		}
		// Checks run in a fixed order, and the first failure decides which message appears:
		// already owned, then missing prerequisites, then too little bonusCounts2[0], then too few
		// of the other three.
		int[] preLevel;
		// Ids below 6 need nothing first. Ids 6 to 17 need baseUnitIndex. Ids from 18 up also need
		// baseUnitIndex+6 and +7.
		if (pid2 < 6) {
			preLevel = new int[]{-1, -1, -1};
		} else if (pid2>=6 && pid2<18) {
			preLevel = new int[]{baseUnitIndex, -1, -1};
		} else {
			preLevel = new int[]{baseUnitIndex, baseUnitIndex + 6, baseUnitIndex + 7};
		}
		boolean isOK = true;
		if (preLevel[0] != -1
			&& !achievements[preLevel[0]]) {
			isOK = false;
		}
		if (preLevel[1] != -1
			&& !achievements[preLevel[1]]) {
			isOK = false;
		}
		if (preLevel[2] != -1
			&& !achievements[preLevel[2]]) {
			isOK = false;
		}
		if (!isOK) {
			setBoundsRect(-1, 337, SoundIds.soundIds[4], 4);
			return;
		}
		if (bonusCounts2[0] < UpgradeTable.shapes[pid2][0]) {
			setBoundsRect(-1, 337, SoundIds.soundIds[1], 1);
			return;
		}
		if ((bonusCounts2[1] < UpgradeTable.shapes[pid2][1])
			|| (bonusCounts2[2] < UpgradeTable.shapes[pid2][2])
			|| (bonusCounts2[3] < UpgradeTable.shapes[pid2][3])) {
			setBoundsRect(-1, 337, SoundIds.soundIds[0], 0);
			return;
		}
		if (isOK) {
			// Title and text ids are offset from pid2; for pid2 7 they are 237 and 432.
			drawWithParams(-1, pid2+200+30, pid2+375+50, 7, UpgradeTable.shapes[pid2]);
		}
	}

	private static void handleDrag() {
		if (isPlayerReady(0)) {
			startPointer[0] = lastScore;
			startPointer[1] = pointerY;
			endPointer[0] = lastScore;
			endPointer[1] = pointerY;
			fillPositions(lastScore, pointerY);
			dragActive = false;
		}
		if (isLevel3(0)) {
			dragActive = true;
			animating2 = (comboKey == 2);
			endPointer[0] = lastScore;
			endPointer[1] = pointerY;
		}

		if (isLevel2(0)) {
			dragActive = false;
			// startPointer[1] is updated to the latest y every frame in state 2. So on release the
			// fling is twice the last frame's movement, not the whole drag.
			flingVelocity = pointerY - startPointer[1];
			flingVelocity = (flingVelocity<<1);
		}

		if (dragActive == true) {
			fillPositions(lastScore, pointerY);
		}
		if (comboKey == 0) {
			if (lockedX) {
				animating2 = false;
			} else {
				for (int i=0; i<laneLength; i++) {
					int tt = endPointer[0] - startPointer[0];
					setTileValue(currentLevel2, laneRanges[pendingAction2][0]+i, 2
						, cellData[currentLevel2][laneRanges[pendingAction2][0]+i][2] + tt);
				}
				startPointer[0] = endPointer[0];
				// pull the lane back inside its limits, or snap it to the nearest slot
				int dx = 0;
				int xBoard = 0;
				if (cellData[currentLevel2][laneRanges[pendingAction2][0]][2] > gateLimits[pendingAction2][0]) {
					dx = gateLimits[pendingAction2][0] - cellData[currentLevel2][laneRanges[pendingAction2][0]][2];
				} else if (cellData[currentLevel2][laneRanges[pendingAction2][1]][2] < gateLimits[pendingAction2][1]) {
					xBoard = laneLength - laneOffsets[pendingAction2];
					dx = gateLimits[pendingAction2][1]
					- cellData[currentLevel2][laneRanges[pendingAction2][1]][2];
				} else {
					for (int i=0; i<laneLength; i++) {
						if (Math.abs(gateLimits[pendingAction2][0]
							-  cellData[currentLevel2][laneRanges[pendingAction2][0]+i][2]) <=gateWidths[pendingAction2]>>1) {
							dx = gateLimits[pendingAction2][0]
							-  cellData[currentLevel2][laneRanges[pendingAction2][0]+i][2];
							xBoard = i;
							break;
						}
					}
				}
				// Each frame moves half of the remaining correction. animating2 stays set until
				// the halved step reaches 0.
				dx = dx>>1;
				if (animating2) {
					if (leftMarkers[pendingAction2] != -1) {
						// This maps slot index onto the grid. With gridLeft 10, gridRight 110, 5
						// slots and xBoard 2, it gives 10 + 100*2/5 = 50. laneLength must exceed
						// laneOffsets for this lane, or this divides by zero.
						xBoard = (gridRight - gridLeft) * xBoard / (laneLength - laneOffsets[pendingAction2]) + gridLeft;
						setTileValue(currentLevel2, leftMarkers[pendingAction2], 2, 
							(xBoard + cellData[currentLevel2][leftMarkers[pendingAction2]][2])>>1);
					}
					for (int i=0; i<laneLength; i++) {
						setTileValue(currentLevel2, laneRanges[pendingAction2][0]+i, 2, 
							cellData[currentLevel2][laneRanges[pendingAction2][0]+i][2] + dx);
					}
				}
				if (dx == 0) {
					animating2 = false;
				} else {
					animating2 = true;
				}
			}
		} else if (comboKey == 2) {
			if (!hasLink) {
				animating2 = false;
			} else {
				for (int i=laneRanges[pendingAction2][2]; i<laneRanges[pendingAction2][3]+1; i++) {
					setTileValue(currentLevel2, i, 3, cellData[currentLevel2][i][3] + (endPointer[1] - startPointer[1]) );
				}
				startPointer[1] = endPointer[1];
				int dy;
				if (cellData[currentLevel2][laneRanges[pendingAction2][2]][3] > gateLimits[pendingAction2][2]) {
					dy = gateLimits[pendingAction2][2] - cellData[currentLevel2][laneRanges[pendingAction2][2]][3];
				} else if (cellData[currentLevel2][laneRanges[pendingAction2][3]][3] < gateLimits[pendingAction2][3]) {
					dy = gateLimits[pendingAction2][3] - cellData[currentLevel2][laneRanges[pendingAction2][3]][3];
				} else {
					dy = 0;
				}
				dy = dy>>1;
				
				// move the scroll marker in proportion to the list position
				int nowSize = cellData[currentLevel2][laneRanges[pendingAction2][3]][3] + gateLimits[pendingAction2][2]
									- (cellData[currentLevel2][laneRanges[pendingAction2][2]][3] + gateLimits[pendingAction2][3]);
				int newUp = gridTop;
				// The marker is placed in proportion to the list offset and then averaged with
				// where it is now, so it eases in. The result is clamped to gridTop..gridBottom.
				newUp += (gridBottom - gridTop) * (gateLimits[pendingAction2][2] - cellData[currentLevel2][laneRanges[pendingAction2][2]][3]) / nowSize;
				newUp += cellData[currentLevel2][linkIds[pendingAction2]][3];
				newUp = newUp>>1;
				if (newUp < gridTop) {
					newUp = gridTop;
				} else if (newUp > gridBottom) {
					newUp = gridBottom;
				}
				setTileValue(currentLevel2, linkIds[pendingAction2], 3, newUp);
				for (int i=laneRanges[pendingAction2][2]; i<laneRanges[pendingAction2][3]+1; i++) {
					// While a fling is running, it replaces the pull back inside the limits.
					// animating2 still follows dy alone.
					if (flingVelocity != 0) {
						setTileValue(currentLevel2, i, 3, cellData[currentLevel2][i][3] + flingVelocity);
					} else {
						setTileValue(currentLevel2, i, 3, cellData[currentLevel2][i][3] + dy);
					}
				}
				// The fling decays to two thirds each frame; 30 goes 20, 13, 8, 5, 3, 2, 1, 0. On
				// the negative side, integer division would stop at -1, so -1 is forced to 0.
				flingVelocity = (flingVelocity<<1)/3;
				if (flingVelocity == -1) {
					flingVelocity = 0;	
				}
				if (dy == 0) {
					animating2 = false;
				} else {
					animating2 = true;
				}
			}
		}
	}
	
	private static void resetPanelFrames(int pid1) {
		// Player 0 uses tiles 4, 9 and 6. Any other value uses 5, 10 and 7.
		if (pid1 == 0) {
			setTileValue(6, 4, 10, 0);
			setTileValue(6, 9, 10, 0);
			setTileValue(6, 6, 18, 0);
		} else {
			setTileValue(6, 5, 10, 0);
			setTileValue(6, 10, 10, 0);
			setTileValue(6, 7, 18, 0);
		}
	}
}
