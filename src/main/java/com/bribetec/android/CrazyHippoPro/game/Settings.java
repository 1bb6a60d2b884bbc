/*
 * Keeps the program's switches, sizes, limits, indices and state codes as public static fields
 * with default initialisers. There are no methods, so code in this package reads and writes the
 * fields directly. No field is final, so none is a compile-time constant. Every read sees the
 * latest write, and a write by one class is seen by all others. Each field takes its initialiser
 * value when the class is first used, and nothing in this class stores or reloads values.
 */
package com.bribetec.android.CrazyHippoPro.game;

/**
 * The class is final, so it cannot be subclassed. It declares no constructor, so its default
 * constructor has package access like the class. No instance is needed to reach the static fields.
 */
final class Settings {

	/**
	 * The default screen size is 800 by 480. Width and height are separate fields, so changing one
	 * never adjusts the other or layoutHeight.
	 */
	public static int screenWidth = 800;
	public static int screenHeight = 480;
	
	public static boolean showSplash = true;
	public static int currentStage = 0;
	/**
	 * lives begins at 0 while startLives holds 4. Nothing in this class copies one into the other,
	 * so code that needs the starting count has to assign it itself.
	 */
	public static int lives = 0;
	public static boolean showHints = true;
	public static boolean debugOverlay = false;
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static boolean resumeOnLoad = false;
	public static boolean tutorialDone = false;
	public static boolean fullscreen = true;
	public static boolean adsEnabled = false;
	public static boolean rotationLocked = false;
	public static boolean cheatMode = false;
	public static int fpsLimit = 25;
	public static boolean touchControls = true;
	/**
	 * difficulty and hardMode are independent fields. Setting hardMode does not change difficulty
	 * from 1, and the reverse is also true.
	 */
	public static int difficulty = 1;
	public static boolean gravityOn = true;
	public static boolean slowMotion = false;
	public static boolean godMode = false;
	public static boolean autoSave = true;
	public static boolean hardMode = false;
	public static int spawnDelay = 3000;
	public static boolean netSync = false;
	public static boolean pixelSmoothing = false;
	public static boolean showFps = false;
	public static boolean invertY = false;
	public static boolean scrollLock = false;
	/**
	 * 64 is also gridSize's default. The tile rule described above gridSize needs gridSize to stay
	 * at least this value.
	 */
	public static int tileSize = 64;
	public static boolean shakeScreen = false;
	public static int playerCount = 1;
	/**
	 * -1 lies outside every array, so this value must be checked before it is used as an index.
	 * Used directly as an index, it throws ArrayIndexOutOfBoundsException. lastIndex and bestIndex
	 * also start at -1.
	 */
	public static int selectedIndex = -1;
    public static boolean wrapWorld = false;
    /**
     * scoreLimit and hitBonus both default to 1000 but are separate fields, so changing one leaves
     * the other at 1000.
     */
    public static int scoreLimit = 1000;
    public static int hitBonus = 1000;
    public static boolean bounceWalls = true;
    /**
     * stateRun and the state fields from here to stateQuit hold the eight distinct values -1
     * through -8. Because they are not final, they are not constant expressions and cannot be used
     * as switch case labels, so they can only be compared with ==. Reassigning one can make two of
     * them equal, so any code telling them apart relies on all eight staying distinct.
     */
    public static int stateRun = -6;
    public static int stateIdle = -7;
    public static int stateHurt = -5;
    public static int stateNone = -1;
    public static int stateDead = -2;
    public static int stateWin = -3;
    public static int stateLose = -4;
    public static int stateQuit = -8;
    public static boolean showTimer = true;
    public static boolean bonusRound = false;
    public static boolean lockCamera = false;
    public static boolean multiTouch = false;
    public static boolean recordReplay = false;
    public static int baseScore = 0;
    public static int comboCount = 0;
    public static int animSteps = 8;
    public static int stepSize = 8;
    public static boolean showMenu = true;
    public static boolean menuLocked = false;
    public static int edgeMargin = 50;
    public static boolean showIntro = true;
    public static boolean showHud = true;
    /**
     * cellCount and chunkCount both default to 32 and are set independently. Raising one leaves
     * the other at 32.
     */
    public static int cellCount = 32;
    /**
     * 10 is also the default of maxEntryBits. Used as the shift in chunk ids, it gives 1 << 10 =
     * 1024 ids per chunk.
     */
    public static int maxCombo = 10;
    public static boolean audioEnabled = true;
    public static int retryCount = 5;
    public static boolean soundThreaded = true;
    public static boolean pauseOnBlur = false;
    public static boolean loopMusic = true;
    public static boolean assistMode = false;
    public static boolean chainReaction = false;
    public static boolean hideCursor = false;
    public static boolean rewindOnPlay = true;
    public static boolean keepAwake = false;
    public static boolean localMulti = false;
    public static boolean showScores = true;
    public static boolean flashHit = false;
    public static boolean longPress = false;
    public static int shotCount = 0;
    public static boolean showBanner = false;
    public static boolean trailEffect = false;
    public static boolean jumpAssist = false;
    public static boolean autoFire = false;
    public static boolean mirrorMode = false;
    /**
     * This index starts at 7, while the other index fields start at -1.
     */
    public static int highlightIndex = 7;
    public static int bufferSize = 256;
    public static boolean pulseGlow = false;
    public static boolean hapticFeedback = true;
    public static boolean lowPowerMode = false;
    public static boolean stickyKeys = false;
    public static boolean swipeTurn = false;
    public static boolean dragDrop = false;
    public static boolean quickSave = false;
    public static int lastIndex = -1;
    public static boolean ghostPiece = false;
    public static int startLives = 4;
    public static boolean zoomEnabled = false;
    public static int stepCount = 6;
    public static boolean fogEnabled = false;
    public static boolean rainEffect = false;
    public static boolean snowEffect = false;
    public static boolean nightMode = false;
    public static boolean cloudShadows = false;
    public static boolean parallaxBg = false;
    /**
     * With 15 rows and 16 columns, a full grid holds 15 * 16 = 240 cells. Rows and columns differ,
     * so the two fields are not interchangeable.
     */
    public static int gridRows = 15;
    public static boolean reverseControls = false;
    public static int gridCols = 16;
    public static int shapeCount = 3;
    public static int timeLimit = 50000;
    public static int bestIndex = -1;
    /**
     * Width and height both default to 256, so a full area holds 256 * 256 = 65536 entries.
     */
    public static int atlasWidth = 256;
    public static int atlasHeight = 256;
    public static boolean showCredits = false;
    public static boolean iapEnabled = false;
    public static boolean adFree = false;
    public static boolean promoBanner = true;
    public static boolean dailyReward = false;
    public static boolean cloudSync = true;
    public static boolean leaderboardOn = false;
    public static boolean achievementsOn = false;
    public static boolean tutorialSkip = true;
    public static boolean introVideo = true;
    public static boolean analyticsOn = true;
    public static boolean crashReport = false;
    public static boolean betaBuild = false;
    public static boolean debugLog = false;
    public static boolean cheatMenu = false;
    public static boolean unlockAll = false;
    public static boolean devMode = false;
    public static int saveSlots = 1;
    public static boolean vibrationAlt = false;
    public static boolean soundFx = false;
    public static boolean musicFade = false;
    public static boolean voiceOver = false;
    public static boolean colorBlind = false;
    public static boolean largeText = false;
    public static boolean highContrast = false;
    public static boolean reduceMotion = false;
    public static boolean autoRotateHint = true;
    public static boolean legacyInput = false;
    public static boolean keyboardMap = false;
    public static boolean gamepadOn = true;
    public static boolean mouseOn = false;
    public static boolean tiltControl = false;
    public static boolean accelSmooth = false;
    public static boolean proximityOff = false;
    public static boolean wakeOnTouch = true;
    public static int particleCount = 16;
    public static boolean cameraShake = false;
    public static boolean snapToGrid = false;
    public static boolean magnetOn = false;
    public static boolean shieldOn = false;
    public static boolean jetpackOn = false;
    public static boolean ropeOn = false;
    public static boolean bombsOn = false;
    public static boolean coinsOn = true;
    public static boolean gemsOn = false;
    public static boolean powerupsOn = true;
    public static boolean combosOn = true;
    public static boolean bossOn = true;
    public static boolean endlessOn = false;
    public static boolean checkpoints = true;
    public static boolean respawnOn = true;
    public static boolean pauseMenuOn = true;
    public static boolean quitConfirm = true;
    public static boolean soundPrompt = true;
    public static boolean ratingPrompt = true;
    public static boolean shareButton = true;
    public static boolean socialLogin = false;
    public static boolean cloudBackup = false;
    public static boolean trialMode = false;
    public static boolean premiumOn = false;
    public static boolean weatherOn = true;
    public static boolean dayNightOn = false;
    public static boolean seasonsOn = false;
    public static boolean mapFog = false;
    public static boolean minimapOn = false;
    public static boolean compassOn = false;
    public static boolean helpHints = true;
    public static boolean idleAnim = true;
    public static boolean blinkEyes = true;
    public static boolean breathAnim = true;
    public static boolean waterSplash = false;
    public static boolean dustPuffs = false;
    public static boolean sparkTrail = false;
    public static boolean lightFlare = true;
    public static boolean glowOutline = false;
    public static boolean edgeBlur = false;
    public static boolean vignetteOn = false;
    public static boolean bloomOn = true;
    public static boolean motionBlur = false;
    public static boolean depthOfField = true;
    public static boolean lensFlare = false;
    public static boolean ambientSound = true;
    public static boolean echoOn = false;
    public static boolean reverbOn = false;
    public static boolean stereoOn = false;
    public static boolean surroundOn = false;
    public static boolean bassBoost = false;
    public static boolean clickSound = true;
    public static boolean hoverFx = false;
    public static boolean pressFx = false;
    public static boolean releaseFx = false;
    public static boolean confettiOn = true;
    public static boolean fireworksOn = false;
    public static boolean snowflakesOn = false;
    public static boolean leavesOn = false;
    public static boolean petalsOn = true;
    public static boolean smokeOn = false;
    public static boolean steamOn = false;
    public static boolean sparksOn = false;
    public static boolean emberOn = false;
    public static boolean ripplesOn = false;
    public static boolean wavesOn = false;
    public static boolean swayOn = false;
    public static boolean windOn = false;
    public static boolean rainDrops = false;
    public static boolean thunderOn = false;
    public static boolean lightningOn = false;
    public static boolean auroraOn = false;
    public static boolean rainbowOn = false;
    public static boolean starsOn = true;
    public static boolean moonOn = false;
    public static boolean sunOn = false;
    public static boolean cloudsOn = false;
    public static boolean birdsOn = false;
    public static boolean insectsOn = false;
    public static boolean fishOn = false;
    public static boolean frogsOn = false;
    public static boolean butterfliesOn = false;
    public static boolean crowdOn = false;
    public static boolean applauseOn = true;
    public static boolean cheerOn = false;
    public static boolean booEffect = false;
    public static boolean alarmOn = false;
    public static boolean bellOn = false;
    public static boolean sirenOn = false;
    public static boolean tickOn = true;
    public static boolean chimeOn = true;
    public static boolean whistleOn = true;
    public static boolean hornOn = true;
    public static boolean drumOn = false;
    public static boolean pianoOn = false;
    public static boolean guitarOn = false;
    public static boolean harpOn = false;
    public static boolean flutePlay = false;
    public static boolean violinOn = false;
    public static boolean cellosOn = false;
    public static boolean organOn = false;
    public static boolean synthOn = false;
    public static boolean drawWhenFinished = true;
    public static boolean haltOnZeroDuration = true;
    public static boolean padLine = false;
    public static boolean arpOn = false;
    public static boolean chordOn = false;
    public static boolean riffOn = false;
    public static boolean loopBeat = false;
    public static boolean metronome = true;
    public static boolean echoLoop = false;
    public static boolean delayOn = false;
    public static boolean chorusOn = false;
    public static boolean flangerOn = false;
    public static boolean phaserOn = false;
    public static boolean distortOn = false;
    public static boolean overdriveOn = false;
    public static boolean wahOn = false;
    public static boolean tremoloOn = false;
    public static boolean vibratoOn = false;
    public static boolean pitchShift = false;
    public static boolean mixerOn = true;
    public static boolean muteOn = false;
    public static boolean stereoPan = true;
    public static boolean monoOn = false;
    public static boolean normalizeOn = true;
    public static boolean limiterOn = false;
    public static boolean compressOn = false;
    public static boolean eqOn = false;
    public static boolean noiseGate = false;
    /**
     * 460 is 20 below screenHeight's default of 480. The two are set independently, so a new
     * screen height does not change this one.
     */
    public static int layoutHeight = 460;
    public static boolean debugDraw = false;
    public static boolean wireframe = false;
    public static int fadeSteps = 4;
    public static int blinkRate = 2;
    public static boolean gridSnapOn = false;
    public static boolean invertColors = false;
    public static boolean autoPlay = true;
    public static int playSpeed = 1;
    public static int maxSoundFx = 500;
    /**
     * shakeLevel defaults to 5 while shakeScreen and cameraShake default to false. The level is
     * stored independently of both switches.
     */
    public static int shakeLevel = 5;
    /**
     * 65280 is 0xFF00, so ANDing a value with it keeps bits 8 to 15 and clears all the others. For
     * example, 0x123456 & 0xFF00 = 0x3400.
     */
    public static int colorMask = 65280;
    public static int spawnOffset = 0;
    public static boolean pauseWhenHidden = true;
    public static boolean flushEachFrame = true;
    public static boolean useSleepHint = false;
    public static boolean useSleep = true;
    public static int pauseSleepMs = 100;
    public static boolean useKeyArrays = true;
    /**
     * The same switch and slot count as autoPlay and playSpeed, for the pointer mode tests.
     */
    public static boolean modesEnabled = true;
    public static int slotCount = 1;
    /**
     * Strings come in chunks, as showHud reads them: ids are (chunk << maxCombo) | i, so a chunk
     * holds at most 1 << maxEntryBits of them, and chunkCount covers the cellCount chunks that
     * decodeAllStrings and clearStrings walk.
     */
    public static boolean perChunkStrings = true;
    public static int chunkCount = 32;
    /**
     * With 10 bits, one chunk holds up to 1024 ids. Chunk 3, entry 5 gives (3 << 10) | 5 = 3077.
     * Across 32 chunks there are 32 * 1024 = 32768 ids in all.
     */
    public static int maxEntryBits = 10;
    public static boolean decodeStrings = true;
    /**
     * Pack chunks flagged as compressed are decompressed in memory; raw ones are read in place.
     */
    public static boolean packedResources = true;
    /**
     * Saves are written as records name0, name1, ... of at most recordSize bytes, and read back
     * the same way because chunkCount is above 0. Both stores (194 and 7 bytes) fit in name0.
     */
    public static int recordSize = 1000;
    public static boolean gcEnabled = false;
    /**
     * Colour tiles cached for translucent fills; a tile is gridSize squared, at least
     * tileSize squared, which is the most one drawRegion call covers.
     */
    public static int cacheSlots = 4;
    /**
     * At the defaults, gridSize and tileSize are both 64, so a tile covers 64 * 64 = 4096 entries
     * and four slots cover 16384. The at-least rule holds with no margin, so raising tileSize
     * alone breaks it.
     */
    public static int gridSize = 64;
    /**
     * Commands held per sound channel; there are six command codes.
     */
    public static int stride = 8;
    /**
     * Effects 9, 12 and 14 get their parameter arrays; 12 is written on every faded draw. With
     * darkBackground effect 14 paints in opaque black.
     */
    public static boolean hasEffect9 = true;
    public static boolean hasEffect12 = true;
    public static boolean hasEffect14 = true;
    public static boolean darkBackground = true;
    /**
     * Off by default, like debugDraw, wireframe and debugOverlay. Each of these is a separate
     * switch.
     */
    public static boolean debugOutlines = false;
}
