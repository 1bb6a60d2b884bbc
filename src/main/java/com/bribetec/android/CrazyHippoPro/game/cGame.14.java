package com.bribetec.android.CrazyHippoPro.game;

public final class cGame extends BaseCanvas
		implements Callback, Runnable {

	public static int centerX;
	public static int centerY;
	/** Key state snapshot taken at the start of each frame. */
	private static byte[] dataBufferA;
	/** Per-key hold counters (positive while held, negative once released). */
	private static byte[] dataBuffer;
	static int cycle;
	public static boolean cachingEnabled;
	private static String statusText;
	public static int coins;
	static boolean destroyed;
	private static byte[] rawData;
	public static int lives;
	public static int[] animFrames;
	public static int lastScore;
	private static boolean cDebugProfile;
	public static int pointerX;
	/** Type of the last pointer event: 3 = down, 2 = drag, 4 = up. */
	private static int lastInputType;
	private static int lastDownX;
	private static int lastDownY;
	private static int lastMoveX;
	private static int lastMoveY;
	private static int curUpX;
	private static int curUpY;
	private static int deltaX;
	private static int deltaY;
	/** Pointer event bits collected since the last frame. */
	private static int pendingInputFlags;
	/** Pointer event bits of the current frame. */
	private static int frameInputFlags;
	private static int framePointerX;
	private static int stage;
	private static boolean redrawNeeded;
	private static int sceneTicks;
	private static int sceneTimeMs;
	public static int pointerY;
	private static int framePointerY;
	private static int frameDownX;
	private static int frameDownY;
	private static int frameUpX;
	private static int frameUpY;
	private static int totalMs;
	private static int frameCount;
	private static int counterA;
	private static int counterB;
	private static int counterC;
	private static int counterD;
	private static int counterE;
	private static int counterF;
	private static int cIdleMs;
	static int exitCode;
	private static long now;
	/** Reentrance guard for paint(). */
	private static boolean painting;
	private static boolean wasRendered;
	private static GameHost host;
	private static GameActivity activity;
	static int frameDelta;
	private static long lastMillis;
	private static int cKeyDown;
	private static int touchX;
	private static int touchY;
	private static int prevTouchX;
	private static int prevTouchY;
	private static boolean touchPressed;
	private static boolean touchReleased;
	private static boolean touchDragged;
	private static int pointerIndex;
	private static int[] playerBestScores;
	private static int[] playerLastScores;
	private static int[] playerWins;
	private static int[] playerLosses;
	private static int[] levels;
	private static int[] playerCoins;
	private static int[] playerLevels;
	private static boolean[] playerReady;
	private static boolean[] playerAlive;
	private static boolean[] playerDone;
	public static int[][] backgrounds;
	public static int[][] gridCells;

	public static Graphics graphics = null;
	private static Graphics lastGraphics = null;
	private static Graphics currentGraphics = null;
	static int screenWidth = Settings.screenWidth;
	static int screenHeight = Settings.screenHeight;
	private static int frameDelayMs = 1000 / Settings.fpsLimit; // ms per frame
	private static int sleepYieldHint = -1;
	private static int clearLimit = 25;

	private static boolean hasMap = false;
	private static boolean mapReady = false;
	private static Image mapView = null;
	private static Graphics altGraphics = null;
	private static int overlayTimer = 0;

	private static int sceneState;
	private static int pendingSlot;
	private static int[][] slotCounters;
	public static int[] bonusCounts;
	private static boolean[] purchasedItems;

	/** Timestamp of the last pointer-down event in milliseconds. */
	private static long lastInputMillis;

	public static int playerCount;
	public static boolean loaded;
	private static int[] coinCounts;
	public static boolean paused;

	// Message line display data
	private static String[] messageLines;
	private static int[] messageTimers;

	private static boolean levelStarted;
	private static int pendingAction3;

	private static final int TAP_END_MS = 500;

	private long lastFrameMillis;

	/**
	 * Render one frame: update key, pointer and timer state, then forward to {@link #onSceneEvent(int)}.
	 * <p>
	 * Rendering is reentrant-protected so a single instance can't be painted concurrently.
	 */
	@Override
	public final void paint(final Graphics g) {
		currentGraphics = g;
		if ((!destroyed) && (!painting)) {
			painting = true;
			if (Settings.showTimer) {
				for (int i = 0; i < clearLimit; i++) {
					dataBufferA[i] = dataBuffer[i];
					if (dataBuffer[i] != 0) {
						if (dataBuffer[i] < 0) {
							dataBuffer[i] = 0;
						}
						else if (dataBuffer[i] < 126) {
							dataBuffer[i]++;
							if (i >= 18) {
								dataBuffer[i] = (byte) (-dataBuffer[i]);
							}
						}
					}
				}
			}
			else {
				counterA = counterE;
				counterB = counterF;
				counterC = counterD;
				counterE = 0;
				counterF = 0;
			}

			if (cIdleMs > 0) {
				if ((Settings.showHints) && (cIdleMs != Integer.MAX_VALUE)) {
					cIdleMs -= frameDelta;
				}
				resetState();
			}

			if (Settings.autoPlay) {
				if (Settings.autoPlay) {
					switch (cKeyDown) {
						case 1:
							setPlayerState(0, 4);
							break;

						case 2:
							setPlayerState(0, 0);
							break;
					}
					if (Settings.playSpeed > 1) {
						for (int i1 = 0; i1 < Settings.playSpeed; i1++) {
							switch (levels[i1]) {
								case 1:
									setPlayerState(i1, 4);
									break;

								case 2:
									setPlayerState(i1, 0);
									break;
							}
							playerWins[i1] = playerCoins[i1];
							playerLosses[i1] = playerLevels[i1];
						}
					}
				}

				if (Settings.autoPlay) {
					if (touchPressed) {
						setPlayerState(0, 1);
						touchPressed = false;
					}
					else if (touchReleased) {
						setPlayerState(0, 2);
						touchReleased = false;
						touchDragged = false;
					}
					else if (touchDragged) {
						setPlayerState(0, 3);
						touchDragged = false;
					}
					prevTouchX = touchX;
					prevTouchY = touchY;
					if (Settings.playSpeed > 1) {
						for (int i2 = 0; i2 < Settings.playSpeed; i2++) {
							if (playerReady[i2]) {
								setPlayerState(i2, 1);
								playerReady[i2] = false;
							}
							else if (playerAlive[i2]) {
								setPlayerState(i2, 2);
								playerAlive[i2] = false;
								playerDone[i2] = false;
							}
							else if (playerDone[i2]) {
								setPlayerState(i2, 3);
								playerDone[i2] = false;
							}
							playerCoins[i2] = playerBestScores[i2];
							playerLevels[i2] = playerLastScores[i2];
						}
					}
				}
			}


			now = System.currentTimeMillis();
			if (Settings.showHints) {
				frameDelta = (int) (now - lastMillis);
				if (frameDelta < 0) {
					frameDelta = 0;
				}
				if (frameDelta > 1000) {
					frameDelta = 1000;
				}
				lastMillis = now;
				totalMs += frameDelta;
			}
			frameCount++;

			try {
				// Draw into the alternate buffer while the map overlay is active.
				if (hasMap && isBusy()) {
					graphics = lastGraphics = altGraphics;
				}
				else {
					lastGraphics = g;
					graphics = g;
				}

				if (redrawNeeded) {
					final int prevStage = stage;

					if (sceneState >= 0) {
						setPlayerY(sceneState, 7);
						setPlayerY(sceneState, 3);
					}

					while (pendingSlot > 0) {
						// wait
					}
					if (pendingSlot != 0) {
						pendingSlot = 0;
					}

					sceneState = prevStage;
					setPlayerY(sceneState, 0);
					setPlayerY(sceneState, 6);
					slotCounters[sceneState][0] = 0;

					redrawNeeded = false;
					sceneTicks = 0;
					sceneTimeMs = 0;
				}

				frameInputFlags = pendingInputFlags;
				pendingInputFlags = lastInputType & ~5;

				framePointerX = pointerX;
				framePointerY = pointerY;
				frameDownX = lastDownX;
				frameDownY = lastDownY;
				frameUpX = curUpX;
				frameUpY = curUpY;

				if (hasFlag(1)) {
					if (!processTiles()) {
						if (!cachingEnabled) {
							onSceneEvent(30);
						}
					}
				}

				if (hasFlag(2)) {
					if (!processTiles()) {
						if (!cachingEnabled) {
							onSceneEvent(31);
						}
					}
				}

				// A short release close to the press point counts as a tap.
				int tapTimeMs = (int) (System.currentTimeMillis() - lastInputMillis);
				int moveX = frameUpX - frameDownX;
				int moveY = frameUpY - frameDownY;
				boolean tapHit = ((Math.abs(moveX) < 10) && (Math.abs(moveY) < 10));
				if (tapHit && (tapTimeMs <= TAP_END_MS) && hasFlag(4)) {
					if (!processTiles()) {
						if (!cachingEnabled) {
							onSceneEvent(33);
						}
					}
				}

				if (hasFlag(4)) {
					if (!processTiles()) {
						if (!cachingEnabled) {
							onSceneEvent(32);
						}
					}
				}

				onSceneEvent(1);

				sceneTicks++;
				sceneTimeMs += frameDelta;

				SoundPlayer.resume();

				if (cDebugProfile || wasRendered) {
					graphics.setColor(0x9999AA); // 10066346
					drawBackdrop(graphics, 0, 0, screenWidth, screenHeight);
				}

				onSceneEvent(2);

				if (sceneState >= 0) {
					slotCounters[sceneState][0]++;
				}

				// Overlay message lines, if any are present.
				if (messageLines != null) {
					graphics.setColor(0xffffff);
					int pos = 0;
					for (int i = 0; i < messageLines.length; i++) {
						if (messageLines[i] != null) {
							graphics.drawString(messageLines[i], 50, (pos * 10) + 15, 20);
							pos++;
						}
						if (messageTimers[i] < 0) {
							messageLines[i] = null;
							for (int x = i; x < messageLines.length - 1; x++) {
								messageLines[x] = messageLines[x + 1];
								messageTimers[x] = messageTimers[x + 1];
							}
							messageLines[messageLines.length - 1] = null;
							messageTimers[messageLines.length - 1] = -1;
						}
						else {
							messageTimers[i] -= frameDelta;
						}
					}
				}

				if (hasMap && mapReady && isBusy()) {
					lastGraphics = currentGraphics;
					graphics = currentGraphics;
					drawImage(currentGraphics, mapView, 0, 0, 20, true);
					overlayTimer = 0;
				}
			}
			catch (Exception e) {
				exitCode = -1;
			}
			painting = false;
			currentGraphics = null;
		}
	}

	@Override
	protected final boolean handleMenuItem(String label, int enabled) {
		final int addr = SoundIds.soundIds[5];
		setBoundsRect(-1, 337, addr, 5);
		pendingAction3 = -1;
		return false;
	}

	@Override
	protected final boolean handleDialog(boolean dialogType, boolean cleanupFlag, String callbackLabel1) {
		return super.handleDialog(dialogType, cleanupFlag, callbackLabel1);
	}

	protected final void pause() {
		if (!destroyed) {
			destroyed = true;
			SoundPlayer.updateAll();
		}
	}

	protected final void resume() {
		if (destroyed) {
			now = System.currentTimeMillis();
			lastMillis = now;
			lastFrameMillis = now;
			destroyed = false;
			release();
			wasRendered = true;
			if ((Settings.pauseWhenHidden) && (!painting)) {
				updateFrame();
			}
			resetState();
		}
	}

	protected final void release() {
		setActive(true);
		if ((host != null) && (host.getOwner() != this)) {
			host.attach(this);
		}
	}

	@Override
	protected final void markUnlocked(int event) {
		if (Settings.showTimer) {
			byte keyCode = lookupKey(event);
			if (dataBuffer != null) {
				if (dataBuffer[keyCode] <= 0) {
					if (dataBuffer[keyCode] < 0) {
						dataBuffer[keyCode] = 0;
					}
					if (dataBuffer[keyCode] < 126) {
						dataBuffer[keyCode]++;
					}
				}
			}
		}
		else {
			int x = 1 << lookupKey(event);
			counterE |= x;
			counterD |= x;
		}
	}

	@Override
	protected final void markLocked(int event) {
		if (Settings.showTimer) {
			byte keyCode = lookupKey(event);
			if ((dataBuffer != null) && (dataBuffer[keyCode] > 0)) {
				dataBuffer[keyCode] = (byte) (-dataBuffer[keyCode]);
			}
		}
		else {
			int x = 1 << lookupKey(event);
			counterF |= x;
			counterD &= ~x;
		}
	}

	@Override
	protected final boolean onPurchaseComplete(String result) {
		switch (pendingAction3) {
			case 0:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				coinCounts[0] = coinCounts[0];
				coinCounts[1] += 100;
				coinCounts[2] += 100;
				coinCounts[3] += 100;
				saveGame();
				break;

			case 1:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				coinCounts[0] = coinCounts[0];
				coinCounts[1] += 450;
				coinCounts[2] += 450;
				coinCounts[3] += 450;
				saveGame();
				break;

			case 2:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				coinCounts[0] = coinCounts[0];
				coinCounts[1] += 1200;
				coinCounts[2] += 1200;
				coinCounts[3] += 1200;
				saveGame();
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				purchasedItems[pendingAction3] = true;
				saveGame();
				break;

			default:
				break;
		}
		pendingAction3 = -1;
		return false;
	}

	@Override
	public final void onPointerDown(int x, int y) {
		int index = pointerIndex;
		if (Settings.autoPlay) {
			if (Settings.playSpeed > 1) {
				if (index == 0) {
					touchX = x;
					touchY = y;
				}
				playerBestScores[index] = x;
				playerLastScores[index] = y;
				playerReady[index] = true;
				if (index == 0) {
					touchPressed = true;
				}
			}
			else {
				touchX = x;
				touchY = y;
				touchPressed = true;
			}
		}
		lastInputMillis = System.currentTimeMillis();
		pointerX = x;
		pointerY = y;
		lastDownX = x;
		lastDownY = y;
		lastMoveX = x;
		lastMoveY = y;
		lastInputType = 3;
		pendingInputFlags |= lastInputType;
	}

	@Override
	public final void onPointerDrag(int x, int y) {
		int index = pointerIndex;
		if (Settings.autoPlay) {
			if (Settings.playSpeed > 1) {
				if (index == 0) {
					touchX = x;
					touchY = y;
				}
				playerBestScores[index] = x;
				playerLastScores[index] = y;
				playerDone[index] = true;
				if (index == 0) {
					touchDragged = true;
				}
			}
			else {
				touchX = x;
				touchY = y;
				touchDragged = true;
			}
		}
		deltaX = x - pointerX;
		deltaY = y - pointerY;
		pointerX = x;
		pointerY = y;
		lastMoveX = x;
		lastMoveY = y;
		lastInputType = 2;
		pendingInputFlags |= lastInputType;
	}

	@Override
	public final void onPointerUp(int x, int y) {
		int index = pointerIndex;
		if (Settings.autoPlay) {
			if (Settings.playSpeed > 1) {
				if (index == 0) {
					touchX = x;
					touchY = y;
				}
				playerBestScores[index] = x;
				playerLastScores[index] = y;
				playerAlive[index] = true;
				if (index == 0) {
					touchReleased = true;
				}
			}
			else {
				touchX = x;
				touchY = y;
				touchReleased = true;
			}
		}
		deltaX = x - pointerX;
		deltaY = y - pointerY;
		pointerX = x;
		pointerY = y;
		curUpX = x;
		curUpY = y;
		lastInputType = 4;
		pendingInputFlags |= lastInputType;
	}

	@Override
	public final void onSizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/** Main loop: renders frames at the configured rate until the exit code turns negative. */
	@Override
	public final void run() {
		try {
			release();
			painting = false;
			while (exitCode >= 0) {
				if (!destroyed) {
					updateFrame();
					if (Settings.flushEachFrame) {
						flushFrame();
					}
					wasRendered = false;
					long currentTimeMillis = System.currentTimeMillis();
					lastFrameMillis = Math.min(lastFrameMillis, currentTimeMillis);
					if (Settings.useSleepHint && sleepYieldHint >= 0) {
						if (sleepYieldHint == 0) {
							Thread.yield();
						}
						else {
							Thread.sleep(sleepYieldHint);
						}
					}
					else if (Settings.useSleep) {
						Thread.sleep(Math.max(1L, frameDelayMs - (currentTimeMillis - lastFrameMillis)));
					}
					else {
						while (currentTimeMillis - lastFrameMillis < frameDelayMs) {
							Thread.yield();
							currentTimeMillis = System.currentTimeMillis();
							lastFrameMillis = Math.min(lastFrameMillis, currentTimeMillis);
						}
					}
					lastFrameMillis = System.currentTimeMillis();
					continue;
				}
				lastFrameMillis = Math.min(lastFrameMillis, System.currentTimeMillis());
				if (Settings.useSleep) {
					Thread.sleep(Settings.pauseSleepMs);
					continue;
				}
				Thread.yield();
			}
		}
		catch (Exception e) {
			exitCode = -1;
		}
		shutdown();
		activity.finish();
	}

	@Override
	public final void onHide() {
		pause();
		onSceneEvent(5);
	}
}
