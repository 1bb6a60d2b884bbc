package com.bribetec.android.CrazyHippoPro.game;
import java.lang.reflect.Array;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Hashtable;
import java.io.ByteArrayInputStream;

/**
 * Almost all state is static, so every instance shares it. The constructor points both instance
 * and self at the newest one.
 */
public final class cGame extends BaseCanvas implements Callback, Runnable {
    public static int[][] gridData;
    static byte[] spriteFlags;
    public static int activeCount;
    private static String textBuffer;
    private static byte[] dataBytes;
    public static int stateValue;
    private static cGame self;
    private static int sceneTimeMs;
    private static int stage;
    private static int pendingX;
    private static int pendingY;
    private static boolean blinkOn;
    static int pendingKey;
    private static GameHost host;
    private static boolean running;
    private static GameActivity activity;
    static int blinkMode;
    private static long startTime;
    private static int[] intBuffer;
    static cGame instance;
    private static int[] keyStates;
    private static int[][] positions;
    private static int[] menuItems;
    private static int[] mainMenuIds;
    private static int[] pauseMenuIds;
    private static int[] shopMenuIds;
    private static int[] fullMenuIds;
    private static int[] extraIds;
    private static int[] rowValues;
    public static int[] scores;
    private static int[][] playerScores;
    private static boolean[] levelFlags;
    private static boolean[] heroFlags;
    private static final int levelFlagBase;
    private static final int heroFlagBase;
    private static final int flagEnd;
    private static short[][][] frameData;
    private static short[][][] moduleData;
    private static int[] imageIds;
    private static short[][] animData;
    private static String[][] textTables;
    private static int loadedText;
    private static int loadedLevel;
    private static int frameDelay;
    private static int[] msgX;
    private static int[] msgY;
    private static String[] msgText;
    private static int[] msgTime;
    private static int[] msgColor;
    private static int[] msgType;
    private static boolean[] alertFlags;
    private static long pauseTime;
    private static String[] resourceNames;
    private static int[] defaultIds;
    private static int[] tileTypes;
    private static int tileTypeCount;
    private static boolean[] tileActive;
    private static int[] tileStates;
    private static int[][] tilePositions;
    private static int[] tileFlags;
    private static int tileCursor;
    private static GameSprite bgSprite;
    private static GameSprite uiSprite;
    private static GameSprite fontSprite;
    private static GameSprite effectSprite;
    private static GameSprite iconSprite;
    private static int[] fontColors;
    private static int fontColorIndex;
    static int[] energyMax;
    static int[] energyRegen;
    static int[] energy;
    static int timeLimit;
    static int[] cooldowns;
    private static boolean[] playerReady;
    private static int[] playerStates;
    private static int[][] explosions;
    private static boolean explosionsActive;
    private static int explosionCount;
    private static int explosionTimer;
    private static int[][] particles;
    private static int particleCount;
    private static int particleTimer;
    private static int[][] popups;
    private static boolean popupsActive;
    private static int popupCount;
    private static int popupTimer;
    private static int dragFrom;
    private static int dragTo;
    private static int[] dragRect;
    private static int chainCount;
    private static int[][] chains;
    private static boolean chainEnabled;
    private static int comboTimeout;
    private static int comboTimer;
    private static int[] comboCounts;
    private static int comboLevel;
    private static int comboScore;
    private static int[][] unitGroups;
    private static int[][] unitGroupIndices;
    private static int[][] unitGroupTextIds;
    private static int[][] unitStats;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int fadeTarget;
    private static boolean fading;
    private static int effectCount;
    private static int[] effectIds;
    private static int[][] effectPositions;
    private static int[][] effectFrames;
    private static int effectTimer;
    private static int levelScoreIndex;
    private static int[][] bullets;
    private static int bulletCount;
    private static int bulletTimer;
    private static int[][] enemies;
    private static int enemyCount;
    private static int[][] heroes;
    private static int heroCount;
    private static int[][] drops;
    private static int dropCount;
    private static int dropTimer;
    private static int[][] hits;
    private static int hitCount;
    private static int waveTimer;
    private static int[][] spawns;
    private static int spawnCount;
    private static int[][] rankTable;
    private static String[] rankNames;
    public static boolean[] keyPressed;
    public static boolean[] keyReleased;
    public static int pointerX;
    public static int pointerY;
    private static int pointerState;
    private static int[] inventory;
    public static int inventoryCount;
    public static boolean paused;
    public static boolean muted;
    public static int gold;
    public static int gems;
    public static boolean gameOver;
    public static int baseUnitIndex;
    public static int heroLevel;
    private static int heroExp;
    public static int heroRank;
    public static int[][] stones;
    public static boolean[] unlocked;
    private static boolean[] seen;
    public static boolean[] owned;
    public static boolean[] tabEnabled;
    private static int tabIndex;
    private static int scrollY;
    private static int scrollMax;
    public static int shopIndex;
    static int[][] upgradeLevels;
    static int[][] elementCounts;
    private static int[] questProgress;
    private static boolean[] questDone;
    private static int[][] questTargets;
    private static boolean soundOn;
    public static boolean musicOn;
    private static boolean vibrateOn;
    private static int messageCount;
    private static int[] messageTimers;
    private static int messageIndex;
    private static boolean messageShown;
    public static boolean loaded;
    private static int pendingPurchase;
    private static int[] itemPrices;
    private static String[] itemDescriptions;
    private static String[] payCodes;
    private static int[][] tutorialCounts;
    private static boolean[] tutorialDone;
    private static int tutorialRepeat;
    private static int tutorialStep;
    // The step of the guided tutorial processTiles runs (tutorialStep is the mode menu's slide).
    private static int guideStep;
    private static boolean tutorialHintShown;
    private static int hintTile;
    private static int hintTarget;
    private static boolean tutorialDialog;
    private static int lastTutorialText;
    private static int tutorialText;
    private static int hintFrames;
    private static int hintIndex;
    private static int hintTimer;
    private static int hintX;
    private static int hintY;
    private static boolean hintVisible;
    private static boolean hintBlink;
    private static int tutorialAction;
    private static int[] hintFrom;
    private static int[] hintTo;
    private static boolean inputLocked;
    private static boolean bossActive;
    private static int bossTimer;
    private static int[][] bossPatterns;
    private static int[] bossHits;
    private static int[] bossSkills;
    private static int[] bossSummons;
    private static boolean bossDead;
    private static int gridColumns;
    private static int gridRows;
    private static boolean gridDirty;
    private long lastFrameTime;

  /**
   * Order is tied to screenSizeIndex: 0, 1, 2 map to these folders in turn.
   */
  private static String[] resourceFolders = { "/480_800",
      "/240_320", "/320_480" };
    static {
        String[] fontTags = {"FLSC", "FLSC", "FLSC"};
        menuIndex = 0;
        // Starts at -1 so that the first setStage call is never ignored as a repeat of the
        // current state, whatever state it asks for.
        sceneState = -1;
        keyStates = new int[8];
        // Same as new int[128][2]: all 128 rows are allocated, each holding two zeros.
        int[] positionDims = {128, 2};
        positions = (int[][]) Array.newInstance(int.class, positionDims);
        menuItems = null;
        mainMenuIds = new int[]{35, 38, 37, 30, 1, 31, 0, 36, 5, 40, 0, 41, 42, 4, 140, 0, 39, 7, 141, 0};
        pauseMenuIds = new int[]{23, 5, 49, 0, 46, 4, 140, 0, 142, 50};
        int[] baseMenuIds = {22, 21, 20};
        shopMenuIds = new int[]{22, 21, 20, 42, 41, 4, 140, 0};
        fullMenuIds = new int[]{22, 21, 20, 42, 2, 45, 0, 3, 47, 48, 0, 5, 49, 0, 46, 4, 140, 0, 142, 50};
        extraIds = new int[]{8};
        rowValues = new int[4];
        scores = new int[]{0, 0, 0, 0, 0};
        playerScores = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        levelFlags = new boolean[13];
        heroFlags = new boolean[7];
        // Worked values: 13 + 178 = 191, so heroFlagBase is 192 and flagEnd is 192 + 7 = 199.
        // Changing the length of levelFlags or heroFlags shifts all three.
        levelFlagBase = levelFlags.length + 178;
        heroFlagBase = levelFlagBase + 1;
        flagEnd = heroFlagBase + heroFlags.length;
        frameData = null;
        moduleData = null;
        imageIds = null;
        animData = null;
        textTables = null;
        loadedText = -1;
        loadedLevel = -1;
        // Whole milliseconds per frame, truncated by integer division. For example, 20 fps gives
        // 50 and 30 fps gives 33. A Config.fps of zero throws during class initialization.
        frameDelay = 1000 / Config.fps;
        msgX = new int[10];
        msgY = new int[10];
        msgText = new String[10];
        msgTime = new int[10];
        msgColor = new int[10];
        msgType = new int[10];
        alertFlags = new boolean[5];
        int[] levelTypes = {1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2};
        offsetX = 0;
        offsetY = 0;
        pauseTime = 0L;
        resourceNames = new String[]{resourcePath("/6")};
        boolean[] defaultFlags = {true, true};
        defaultIds = new int[]{0};
        // processTiles indexes tileActive, tilePositions and tileFlags by position in this array.
        // Those arrays therefore need at least tileTypeCount (16) entries before it runs.
        // Positions 11, 12, 13 and 15 also serve as quest tiles.
        tileTypes = new int[]{18, 6, 13, 5, 12, 16, 10, 15, 2, 4, 11, 7, 8, 9, 14, 17};
        tileTypeCount = tileTypes.length;
        tileActive = null;
        tileStates = null;
        tilePositions = null;
        tileFlags = null;
        tileCursor = 0;
        bgSprite = null;
        uiSprite = null;
        fontSprite = null;
        effectSprite = null;
        iconSprite = null;
        int[] palette = {-1, -16777216, -9119, -12381171};
        fontColors = new int[]{-16777216, 16777215, -16777216, -12574453, 0, -12574453, -552162, 0, -552162, -7551425, 0,
                -7551425, -16711696, 0, -16711696, -1, 0, -1, -256, 0, -256, -65536, 0, -65536};
        int[] textColors = {-1, -16777216, -16777216, -1, -210171, -16777216};
        fontColorIndex = 0;
        energyMax = new int[]{20000, 20000};
        energyRegen = new int[]{1000, 1000};
        energy = new int[]{0, 0};
        playerCount = 2;
        timeLimit = 300000;
        timeLeft = 300000;
        cooldowns = new int[]{2000, 2000};
        playerReady = new boolean[2];
        playerStates = new int[2];
        explosions = new int[0][];
        explosionsActive = false;
        explosionCount = 0;
        explosionTimer = 0;
        particles = new int[0][];
        particleCount = 0;
        particleTimer = 0;
        popups = new int[0][];
        popupsActive = false;
        popupCount = 0;
        popupTimer = 0;
        dragFrom = -1;
        dragTo = -1;
        dragRect = new int[]{0, 0, 0, 0};
        chainCount = 0;
        chains = new int[0][];
        chainEnabled = true;
        comboTimeout = 3000;
        comboTimer = 0;
        comboCounts = new int[3];
        comboLevel = 0;
        comboScore = 0;
        unitGroups = new int[0][];
        // Group sizes 8, 4, 3, 6, 1, 1 and 1 add up to 24, matching the length of unlocked, seen
        // and owned. unitGroupTextIds must keep the same row lengths.
        unitGroupIndices = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14}, {15, 16, 17, 18, 19, 20}, {21}, {22},
                {23}};
        unitGroupTextIds = new int[][]{{393, 394, 395, 396, 399, 400, 397, 398}, {410, 411, 412, 413}, {401, 402, 403},
                {404, 405, 406, 407, 408, 409}, {414}, {415}, {416}};
        unitStats = new int[0][];
        fadeAlpha = 255;
        fadeStep = 0;
        fadeTarget = 0;
        fading = false;
        effectCount = 0;
        effectIds = new int[10];
        effectPositions = new int[0][];
        effectFrames = new int[0][];
        effectTimer = 0;
        // One score per level flag, so 13 entries.
        levelScores = new int[levelFlags.length];
        levelScoreIndex = 0;
        bullets = new int[0][];
        bulletCount = 0;
        bulletTimer = 0;
        enemies = new int[0][];
        enemyCount = 0;
        heroes = new int[0][];
        heroCount = 0;
        drops = new int[0][];
        dropCount = 0;
        dropTimer = 0;
        hits = new int[0][];
        hitCount = 0;
        waveNumber = 1;
        waveTimer = 0;
        spawns = new int[0][];
        spawnCount = 0;
        int[] rankDims = {30, 7};
        rankTable = (int[][]) Array.newInstance(int.class, rankDims);
        rankNames = new String[30];
        keyPressed = new boolean[]{false, false};
        keyReleased = new boolean[]{false, false};
        pointerX = 0;
        pointerY = 0;
        pointerState = 0;
        inventory = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        inventoryCount = 0;
        paused = false;
        muted = false;
        gold = 0;
        gems = 0;
        gameOver = false;
        baseUnitIndex = -1;
        heroLevel = 0;
        heroExp = 0;
        heroRank = 0;
        int[] stoneDims = {2, 3};
        stones = (int[][]) Array.newInstance(int.class, stoneDims);
        int[] emptyTriple = {0, 0, 0};
        dialogSide = new int[2];
        unlocked = new boolean[24];
        seen = new boolean[24];
        owned = new boolean[24];
        tabEnabled = new boolean[]{true, false, false};
        tabIndex = 0;
        scrollY = 0;
        scrollMax = 0;
        shopIndex = 0;
        int[] upgradeDims = {7, 5};
        upgradeLevels = (int[][]) Array.newInstance(int.class, upgradeDims);
        int[] elementDims = {4, 3};
        elementCounts = (int[][]) Array.newInstance(int.class, elementDims);
        questProgress = new int[4];
        questDone = new boolean[4];
        // processTiles clears a target by setting it to -1 and skips entries that are already -1.
        // A row of all -1 has nothing left to match.
        questTargets = new int[][]{{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
        soundOn = true;
        musicOn = true;
        vibrateOn = true;
        messageCount = 0;
        messageLines = new String[20];
        messageTimers = new int[20];
        messageIndex = 0;
        messageShown = false;
        loaded = false;
        pendingPurchase = -1;
        // Prices, names, descriptions and payCodes are parallel arrays of eight entries each,
        // indexed by shop item.
        itemPrices = new int[]{2, 6, 12, 6, 6, 6, 6, 6};
        itemNames = new String[]{"\u5143\u7d20\u77f3\u5305(\u5c0f)", "\u5143\u7d20\u77f3\u5305(\u4e2d)",
                "\u5143\u7d20\u77f3\u5305(\u5927)", "\u9ed1\u6697\u82f1\u96c4\uff1a\u51b0\u5ddd\u4e4b\u523a",
                "\u9ed1\u6697\u82f1\u96c4\uff1a\u751f\u547d\u4e4b\u5f13",
                "\u9ed1\u6697\u82f1\u96c4\uff1a\u7194\u5ca9\u6dec\u7ec3\u8005",
                "\u9ed1\u6697\u82f1\u96c4\uff1a\u9ed1\u6697\u9634\u5f71",
                "\u9ed1\u6697\u82f1\u96c4\uff1a\u5929\u5802\u4e4b\u5149"};
        itemDescriptions = new String[]{"\u5143\u7d20\u77f3\uff08\u571f\uff09\u00d7100\n\u5143\u7d20\u77f3\uff08\u6c34\uff09\u00d7100\n\u5143\u7d20\u77f3\uff08\u6c34\uff09\u00d7100\n\u76f4\u63a5\u6ee1\u8db3\u4f60\u5347\u7ea7\u8d2d\u7269\u9700\u6c42\u3002",
                "\u5143\u7d20\u77f3\uff08\u571f\uff09\u00d7450\n\u5143\u7d20\u77f3\uff08\u6c34\uff09\u00d7450\n\u5143\u7d20\u77f3\uff08\u6c34\uff09\u00d7450\n\u76f4\u63a5\u6ee1\u8db3\u4f60\u5347\u7ea7\u8d2d\u7269\u9700\u6c42\u3002",
                "\u5143\u7d20\u77f3\uff08\u571f\uff09\u00d71200\n\u5143\u7d20\u77f3\uff08\u6c34\uff09\u00d71200\n\u5143\u7d20\u77f3\uff08\u6c34\uff09\u00d71200\n\u76f4\u63a5\u6ee1\u8db3\u4f60\u5347\u7ea7\u8d2d\u7269\u9700\u6c42\u3002",
                "\u89e3\u9501\u957f\u77db\u624b\u82f1\u96c4\uff1a\n\u88ab\u51b0\u5ddd\u610f\u5fd7\u62a4\u4f51\u7684\u6df7\u6c8c\u957f\u77db\u624b\u51b0\u5ddd\u4e4b\u523a\uff0c\u5728\u6df7\u6c8c\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u5408\u6210\u957f\u77db\u624b\u53ef\u4ea7\u751f\u6b64\u82f1\u96c4\u3002",
                "\u89e3\u9501\u5f13\u7bad\u624b\u82f1\u96c4\uff1a\n\u88ab\u751f\u547d\u5973\u795e\u62a4\u4f51\u7684\u6df7\u6c8c\u5f13\u7bad\u624b\u751f\u547d\u4e4b\u5f13\uff0c\u5728\u6df7\u6c8c\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u5408\u6210\u5f13\u7bad\u624b\u53ef\u4ea7\u751f\u6b64\u82f1\u96c4\u3002",
                "\u89e3\u9501\u82e6\u884c\u8005\u82f1\u96c4\uff1a\n\u4ece\u7194\u5ca9\u706b\u5143\u7d20\u4e2d\u51dd\u805a\u7684\u6df7\u6c8c\u82e6\u884c\u8005\u7194\u5ca9\u6dec\u7ec3\u8005\uff0c\u5728\u6df7\u6c8c\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u5408\u6210\u82e6\u884c\u8005\u53ef\u4ea7\u751f\u6b64\u82f1\u96c4\u3002",
                "\u89e3\u9501\u5deb\u6cd5\u5e08\u82f1\u96c4\uff1a\n\u88ab\u9ed1\u6697\u6597\u84ec\u675f\u7f1a\u7684\u6df7\u6c8c\u5deb\u6cd5\u5e08\u9ed1\u6697\u9634\u5f71\uff0c\u5728\u6df7\u6c8c\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u5408\u6210\u5deb\u6cd5\u5e08\u53ef\u4ea7\u751f\u6b64\u82f1\u96c4\u3002",
                "\u89e3\u9501\u8428\u6ee1\u82f1\u96c4\uff1a\n\u751f\u547d\u5973\u795e\u6614\u65e5\u6218\u7532\u62a4\u4f51\u7684\u6df7\u6c8c\u8428\u6ee1\u5929\u5802\u4e4b\u5149\uff0c\u5728\u6df7\u6c8c\u503c\u6ee1\u7684\u60c5\u51b5\u4e0b\u5408\u6210\u8428\u6ee1\u53ef\u4ea7\u751f\u6b64\u82f1\u96c4\u3002"};
        // Billing codes of the payment service, one per shop item.
        payCodes = new String[]{"PAYCODE_PLACEHOLDER_1", "PAYCODE_PLACEHOLDER_2", "PAYCODE_PLACEHOLDER_3",
                "PAYCODE_PLACEHOLDER_4", "PAYCODE_PLACEHOLDER_5", "PAYCODE_PLACEHOLDER_6", "PAYCODE_PLACEHOLDER_7",
                "PAYCODE_PLACEHOLDER_8"};
        // The shop's item ids, one per owned-item flag; stage info shows owned items by them.
        itemIds = new int[13];
        initItemIds();
        int[] tutorialDims = {3, 2};
        tutorialCounts = (int[][]) Array.newInstance(int.class, tutorialDims);
        tutorialDone = new boolean[3];
        tutorialRepeat = 0;
        tutorialStep = 0;
        tutorialHintShown = false;
        hintTile = -1;
        hintTarget = -1;
        tutorialDialog = false;
        lastTutorialText = 0;
        tutorialText = 0;
        hintFrames = 9;
        hintIndex = -1;
        hintTimer = 0;
        hintX = 0;
        hintY = 0;
        hintVisible = true;
        hintBlink = false;
        tutorialAction = 0;
        hintFrom = new int[]{0, 0};
        hintTo = new int[]{0, 0};
        inputLocked = false;
        bossActive = false;
        bossTimer = 0;
        // bossPatterns, bossHits, bossSkills and bossSummons all have 16 rows indexed alike. Rows
        // 0 to 9 hold only -1 or 0 in every table.
        bossPatterns = new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
                {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
                {4, 11, -1, -1}, {1, 6, 13, 50}, {1, 7, 14, 54}, {1, 4, 11, 48}, {2, 7, 16, 64}, {1, 7, -1, -1}};
        bossHits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 3, 3, 3, 6, 3};
        bossSkills = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 20, 8, 9, 6, -1, 9};
        bossSummons = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, 12, 10, 15, -1};
        bossDead = false;
        gridColumns = 7;
        gridRows = 5;
        gridDirty = false;
    }

    cGame(Object appObject, Object displayObject) {
        instance = this;
        // -1 means no key is waiting.
        pendingKey = -1;
        running = true;
        activity = (GameActivity) appObject;
        host = (GameHost) displayObject;
        initCanvas();
        initGame();
        // Read after initGame, so time spent initializing is not counted. lastFrameTime starts
        // equal to it, so the first frame delta is measured from this point.
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        self = this;
        setOption(false, 50, 8);
        setOption(false, 52, 10);
        setOption(false, 54, 12);
        setOption(false, 56, 14);
        setOption(false, 53, 11);
        initMenus();
        // Always takes effect, because sceneState is still -1 here.
        setStage(1);
        pendingX = 0;
        pendingY = 0;
    }

    // The canvas: the layouts for the screen (800 on the long side picks the 800x480 set) and the
    // key maps, which the constructor then amends with setOption.
    private static void initCanvas() {
        setScreenSize(Settings.screenWidth);
        initKeyMaps();
    }

    // The game's tables: the loading scripts under the names the scenes read them by, the chunk
    // of the level pack and the default language (entry 0 of each), the floating texts, the hit
    // test buffer, the per-scene frame counters and the blink of the "ready" texts.
    private static void initGame() {
        menuScript = mainMenuIds;
        mainMenuScript = shopMenuIds;
        defaultFrames = fullMenuIds;
        priceTable = defaultIds;
        defaultLanguage = defaultIds;
        messages = new int[30][7];
        messageTexts = new String[30];
        rectBuffer = new int[4];
        slotCounters = new int[15][1];
        blinkMode = 1;
    }

    // The screens: one slot per entry of tileTypes, whose value is the tile set and the state
    // dispatch gets. processTiles, drawScene and updateSpriteFlags read the per-slot arrays under
    // their own names, and the "new" badges of the hub tabs are the quest targets processTiles
    // clears. No screen has a scrolling lane or list (laneRanges all 0, no link or marker cells).
    private static void initMenus() {
        flagCount = tileTypeCount;
        refreshScreen();
        tileActive = flagStates;
        tilePositions = objectPositions;
        tileFlags = slotFlags;
        levelOf = tileTypes;
        flagEvents = tileTypes;
        flagTimers = new int[flagCount];
        laneSlots = questTargets;
        itemTaken = questDone;
        laneRanges = new int[flagCount][4];
        laneOffsets = new int[flagCount];
        linkIds = new int[flagCount];
        leftMarkers = new int[flagCount];
        for (int i = 0; i < flagCount; i++) {
            linkIds[i] = -1;
            leftMarkers[i] = -1;
        }
        startPointer = new int[2];
        endPointer = new int[2];
    }

    // Returns the first slot from start on (below 44) whose low two flag bits are set, or -1.
    private static int findFlaggedIndex(int start) {
        // A start of 44 or more skips the loop and returns -1. spriteFlags needs at least 44
        // entries.
        for (; start < 44; start++) {
            if ((spriteFlags[start] & 3) != 0) {
                return start;
            }
        }
        start = -1;
        return start;
    }

    // Toggles about every 512 ms while blinking is enabled; the "ready" texts show while it is on.
    private static boolean isReady() {
        // When blinkMode is 0 the last value is returned unchanged, which freezes the blink in
        // whichever phase it was left.
        if (blinkMode != 0) {
            // Bit 9 of the clock flips every 512 ms, so a full on/off cycle takes 1024 ms.
            blinkOn = (System.currentTimeMillis() & 0x200L) != 0L;
        }
        return blinkOn;
    }

    static void setStage(int state) {
        // Requesting the current state again does nothing, so its timer keeps running instead of
        // restarting.
        if (state != sceneState) {
            sceneTimeMs = 0;
            cGame.stage = state;
            // The switch is not made here. Only the pending state and the change flag are set.
            redrawNeeded = true;
        }
    }

    // Applies each active tile; an unfinished tutorial only lets its expected tile through.
    private static boolean processTiles() {
        boolean found = false;
        // A tutorial step names the view its page must be in: 0 the list, 2 the detail.
        tutorialAction = comboKey;
        for (int index = 0; index < tileTypeCount; index++) {
            // Once one tile has produced a stopping result, later tiles are skipped. The stop bit
            // in tileFlags is still checked for them.
            if (!found) {
                int type = tileTypes[index];
                if (tileActive[index] && !isTileLocked(index)) {
                    int result = handleTileTouch(type, tilePositions[index][0], tilePositions[index][1], -1);
                    int handle;
                    if (!inputLocked) {
                        int tutorial = 0;
                        // Picks the first of the three tutorials not yet done, or -1 when all are
                        // done.
                        while (true) {
                            if (tutorial >= 3) {
                                tutorial = -1;
                                break;
                            }
                            if (!tutorialDone[tutorial]) {
                                break;
                            }
                            tutorial++;
                        }
                        if (tutorial == -1) {
                            handle = 1;
                        } else if (tutorialCounts[tutorial][0] < tutorialCounts[tutorial][1]) {
                            handle = 1;
                        } else {
                            int[] hint = {-1, -1};
                            // After the leading repeat count at index 0, each step takes four
                            // entries: tile slot, required action (-1 for any), target result and
                            // text id. For guideStep 2 the step starts at 2*4+1 = 9, its target
                            // is at 11 and its text id at 12.
                            int stepIndex = (guideStep << 2) + 1;
                            if (stepIndex + 1 < ScriptTable.sequenceTable[tutorial].length && tileActive[ScriptTable.sequenceTable[tutorial][stepIndex]]
                                    && (tutorialAction == ScriptTable.sequenceTable[tutorial][stepIndex + 1] || ScriptTable.sequenceTable[tutorial][stepIndex + 1] == -1)) {
                                if (!tutorialDialog) {
                                    lastTutorialText = tutorialText;
                                    tutorialText = stepIndex + 3;
                                    // The dialog opens only when this step's text position differs
                                    // from the last one shown, so a pending step never reopens it;
                                    // a step without a text (-1) opens none.
                                    if (lastTutorialText != tutorialText && ScriptTable.sequenceTable[tutorial][tutorialText] != -1) {
                                        tutorialDialog = true;
                                        dialogLine = 0;
                                        dialogTextId = ScriptTable.sequenceTable[tutorial][tutorialText];
                                        dialogSide = new int[]{2, 2};
                                        updateSpriteFlags(1, true, true);
                                    }
                                }
                                hint[0] = ScriptTable.sequenceTable[tutorial][stepIndex];
                                int[] steps = ScriptTable.sequenceTable[tutorial];
                                stepIndex += 2;
                                hint[1] = steps[stepIndex];
                                // While a step is pending, a tile is blocked by default. Only the
                                // expected tile type reaching the expected result sets handle back
                                // to 1 below.
                                handle = 0;
                            } else {
                                handle = 1;
                            }
                            if (hint[0] != -1) {
                                int hintSlot = hint[0];
                                if (type == tileTypes[hintSlot]) {
                                    tutorialHintShown = true;
                                    hintTile = hint[0];
                                    hintTarget = hint[1];
                                    if (result == hint[1]) {
                                        // The last step starts at length - 4 and its target sits
                                        // at length - 2. The array length must therefore be 4n +
                                        // 1.
                                        int lastIndex = ScriptTable.sequenceTable[tutorial][ScriptTable.sequenceTable[tutorial].length - 4];
                                        if (type == tileTypes[lastIndex] && result == ScriptTable.sequenceTable[tutorial][ScriptTable.sequenceTable[tutorial].length - 2]) {
                                            // Completing the last step counts one repeat. The
                                            // tutorial is marked done, closed and saved only after
                                            // steps[0] repeats.
                                            if (++tutorialRepeat >= ScriptTable.sequenceTable[tutorial][0]) {
                                                tutorialRepeat = 0;
                                                tutorialDone[tutorial] = true;
                                                closeTutorial();
                                                saveData();
                                            }
                                        } else {
                                            // Any earlier step that hits its target moves the
                                            // tutorial to the next group of four.
                                            guideStep++;
                                        }
                                        tutorialHintShown = false;
                                        handle = 1;
                                    }
                                }
                            }
                        }
                    } else {
                        // With input locked the tile is still matched and can still end the scan,
                        // but nothing is applied.
                        handle = 0;
                    }
                    if (handle != 0) {
                        dispatch(type, 4, result);
                        if (result != -1) {
                            // Quests 0 to 3 watch the tiles at positions 15, 11, 12 and 13 of
                            // tileTypes. A matching result clears every equal target in that
                            // quest's row.
                            int questTile = -1;
                            for (int quest = 0; quest < questDone.length; quest++) {
                                switch (quest) {
                                    case 0:
                                        questTile = 15;
                                        break;
                                    case 1:
                                        questTile = 11;
                                        break;
                                    case 2:
                                        questTile = 12;
                                        break;
                                    case 3:
                                        questTile = 13;
                                        break;
                                    default:
                                        break;
                                }
                                if (questTile != -1) {
                                    for (int slot = 0; slot < questTargets[quest].length; slot++) {
                                        if (questTargets[quest][slot] != -1 && type == tileTypes[questTile] && result == questTargets[quest][slot]) {
                                            questTargets[quest][slot] = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a non-negative result or -3 ends the scan. Other negative results let
                    // later tiles run.
                    if (result >= 0 || result == -3) {
                        found = true;
                    }
                }
            }
            // Flag bit 2 stops the scan after this tile, even when nothing was found.
            if ((tileFlags[index] & 2) != 0) {
                break;
            }
        }
        return found;
    }



    public static int[][] frameTable;
    public static int sharedCount;
    public static int sharedIndex;
    private static byte[] soundFlags;
    private static byte[] byteCache;
    private static byte[] byteData;
    static int loopCounter;
    static int tickCount;
    private static byte[] byteBuffer;
    public static boolean inBattle;
    public static boolean bonusMode;
    public static int activeIndex;
    private static short[] shortTable;
    public static int selectedItem;
    public static int[] flagMasks;
    public static int menuOffset;
    public static int[] frameOffsets;
    private static int languageIndex;
    public static Sprite[] sprites;
    public static boolean[] activeSlots;
    private static int phaseIndex;
    private static boolean debugDraw;
    public static int[] bonusPoints;
    public static int[] laneSpawns;              // the enemy's two preferred elements, as bonusPoints
    public static int[] bonusCounts;
    public static int currentValue;
    private static int cursor;
    private static boolean buttonDown;
    private static boolean confirmPressed;
    private static int idleFrames;
    private static int progressDivisor;
    private static int bannerX;
    private static int endBannerY;
    private static int bannerSpeed;
    private static int[][] effectStates;
    public static int attackPower;
    public static int defensePower;
    public static int targetBonus;
    public static int unitCount;
    public static int maxUnits;
    public static int cooldown;
    public static int stageId;
    public static int phase;
    private static int hoverSlot;
    public static int[][] unitTable;
    public static int rightRallyX;
    private static int[][] actorStates;
    private static int[] intScratch;
    public static int pageIndex;
    private static int[][][] cellGrid;
    public static int[][] selectedSlots;
    public static int[][] valueGrid;
    public static int[][] dataGrid;
    public static Graphics graphics = null;
    private static int sleepYieldHint = -1;
    private static String charset = "UTF-8";
    private static boolean firstRun = true;
    public static Actor[] fxSprites = null;
    public static Actor[] players = null;
    private static int[] menuScript;
    private static int[] mainMenuScript;
    private static boolean[] clearedFlags;
    private static String[][] cachedLabels;
    private static int flagCount;
    private static boolean[] flagStates;
    private static int[] screenMode;
    private static int[][] objectPositions;
    private static int idleTimer;
    static int[] levelCosts;
    static int[] captureProgress;
    static int frameCount;
    private static boolean scoreDirty;
    public static boolean[] laneLocked;
    public static int difficulty;
    public static int selectedMode;
    public static boolean resumeFlag;
    public static int currentLevel;
    public static int focusIndex;
    public static boolean[] enemySkills;
    public static boolean[] unlockedBasicCards;
    static int[][] costLevels;
    public static boolean toggleFlag;
    private static boolean hasTimers;
    private static boolean effectsEnabled;
    private static int actorCount;
    private static int cellsPerRow;

    private static void updateTriggers() {
        // hasTimers is rebuilt on every call. It is cleared here and set again only if some slot
        // is still sliding in mode 3 or 4 below.
        if (hasTimers) {
            hasTimers = false;
        }

        for (int n = 0; n < flagCount; n++) {
            // Mode 2 is checked before mode 4 in the same pass, so a slot that finishes sliding
            // out on this call has its sprite flags updated on the next call. Nothing here moves a
            // slot out of mode 2, so the update repeats every call.
            if (screenMode[n] == 2) {
                updateSpriteFlags(n, false, false);
            }

            if (screenMode[n] == 4) {
                hasTimers = true;
                // Slides out by 100 per call. Starting from 0 on a 480-wide screen, it reaches
                // mode 2 after five calls, since 500 > 479.
                objectPositions[n][0] += 100;
                if (objectPositions[n][0] > screenWidth - 1) {
                    screenMode[n] = 2;
                }
            }
            if (screenMode[n] == 3) {
                hasTimers = true;
                // Slides in by 100 per call from a negative offset and snaps to exactly 0 once
                // past 1. From -250 the values are -150, -50, then 50, which becomes 0, so the
                // last step never overshoots.
                objectPositions[n][0] += 100;
                if (objectPositions[n][0] > 1) {
                    objectPositions[n][0] = 0;
                    screenMode[n] = 1;
                }
            }

        }

        for (int n = 0; n < flagCount; n++) {
            if (flagStates[n]) {
                // Ticks the screen on every call while the flag is set and the slot is not
                // locked. Nothing in this method clears flagStates, so it repeats until one of the
                // two changes.
                if (!isTileLocked(n)) {
                    dispatch(levelOf[n], 1, 0);
                }
            }
        }

        if (effectsEnabled) {

            // emitters drift randomly and stay on screen
            for (int n = 0; n < actorCount; n++) {
                // The random walk is clamped to 0 through screenWidth and 0 through screenHeight,
                // inclusive of the upper bounds.
                actorStates[n][0] += randomInRange(-2, 3);
                if (actorStates[n][0] < 0) {
                    actorStates[n][0] = 0;
                } else if (actorStates[n][0] > screenWidth) {
                    actorStates[n][0] = screenWidth;
                }
                actorStates[n][1] += randomInRange(-2, 3);
                if (actorStates[n][1] < 0) {
                    actorStates[n][1] = 0;
                } else if (actorStates[n][1] > screenHeight) {
                    actorStates[n][1] = screenHeight;
                }
            }

            // particle movement and starting, based on emitter position
            boolean foundFree;
            // Per emitter, columns 3 and 4 are the x and y random spread, and 5 is the percent of
            // the gap to the emitter closed each frame. With emitter x 100, particle x 140 and
            // percent 25, the particle moves to 130, and integer division truncates toward zero.
            // Columns 6 and 7 are the x and y slopes, and 8 and 9 are the jitter and gain of the
            // particle's third field. That field is kept in 0 to 255, and 0 marks an idle
            // particle.
            for (int n = 0; n < actorCount; n++) {
                foundFree = false;
                for (int cell = 0; cell < cellsPerRow; cell++) {
                    if (cellGrid[n][cell][2] == 0) {

                        // only one idle particle is restarted per emitter and frame
                        if (foundFree == false) {
                            cellGrid[n][cell][0] = actorStates[n][0] + randomInRange(-actorStates[n][3], actorStates[n][3] + 1);
                            cellGrid[n][cell][1] = actorStates[n][1] + randomInRange(-actorStates[n][4], actorStates[n][4] + 1);
                            // This adds to a zero field, so it sets the starting value. A start of
                            // zero, below zero or above 255 ends as 0 below, and the particle
                            // stays idle.
                            cellGrid[n][cell][2] += actorStates[n][9] + randomInRange(-actorStates[n][8], actorStates[n][8] + 1);
                            foundFree = true;
                        }

                    } else {

                        // drift
                        cellGrid[n][cell][0] += (randomInRange(-actorStates[n][3], actorStates[n][3] + 1) + (actorStates[n][6] * cell) / (cellsPerRow - 1));
                        // particle convergence
                        cellGrid[n][cell][0] += ((actorStates[n][0] - cellGrid[n][cell][0]) * actorStates[n][5] / 100);
                        // As with x above, the slope term grows linearly with the cell index. With
                        // a slope of 30 and 4 cells the offsets are 0, 10, 20 and 30. cellsPerRow
                        // must be at least 2, or the division throws.
                        cellGrid[n][cell][1] += (randomInRange(-actorStates[n][4], actorStates[n][4] + 1) + (actorStates[n][7] * cell) / (cellsPerRow - 1));
                        // particle convergence
                        cellGrid[n][cell][1] += ((actorStates[n][1] - cellGrid[n][cell][1]) * actorStates[n][5] / 100);
                        cellGrid[n][cell][2] += (actorStates[n][9] + randomInRange(-actorStates[n][8], actorStates[n][8] + 1));

                    }

                    // Leaving 0 to 255 in either direction ends the particle by marking it idle.
                    // It can only be restarted on a later frame.
                    if (cellGrid[n][cell][2] < 0 || cellGrid[n][cell][2] > 255) {
                        cellGrid[n][cell][2] = 0;
                    }

                    // The lifetime in column 2 is decremented inside the per-particle loop, so an
                    // emitter loses cellsPerRow units per frame, not one. When it drops below zero
                    // the emitter jumps to a random screen point, and particles handled later in
                    // the same frame already converge on the new position.
                    actorStates[n][2]--;
                    if (actorStates[n][2] < 0) {
                        actorStates[n][0] = randomInRange(0, screenWidth);
                        actorStates[n][1] = randomInRange(0, screenHeight);
                        actorStates[n][2] = randomInRange(1000, 1255);
                    }

                }
            }
        }

    }

    /**
     * Runs one step of the current scene. In the bodies, step 0 sets a scene up, 1 updates it, 2
     * draws it and 3 releases what it holds, while 4, 5 and 6 are handled only by some scenes. Any
     * Exception thrown inside a step is swallowed, so the rest of that step is skipped with no
     * report.
     */
    private void onSceneEvent(int step) {
        try {
            switch (sceneState) {
                case 1:
                    if (step == 0) {
                        charset = "UTF-8";
                        sprites = new Sprite[44];
                        activeSlots = new boolean[44];
                        flagMasks = new int[44];
                        frameOffsets = new int[44];
                        spriteFlags = new byte[44];
                        shortTable = new short[44];
                        soundFlags = new byte[13];

                        // alertFlags must already hold at least five entries. Otherwise the index
                        // error is swallowed, and paused and languageIndex below stay unchanged.
                        for (int n = 0; n < 5; n++) {
                            alertFlags[n] = false;
                        }

                        paused = false;
                        languageIndex = 0;
                    }

                    if (step == 1) {
                        setStage(2);
                    }

                    if (step == 4) {
                        paused = false;
                    }
                    if (step == 5) {
                        paused = true;
                    }

                    break;
                case 2: {
                    if (step == 0) {
                        openFile(resourcePath("/5"));
                        sprites[0] = buildActor(0, 1, 0, 0, true, true, false);
                        releaseBuffers();
                        debugDraw = true;
                        activeFrames = menuScript;
                        resetQueue();
                    }

                    if (step == 1) {
                        runTask();
                        // The comparison is strict, so a sceneTimeMs of exactly 2000 still keeps
                        // the splash.
                        if (sceneTimeMs > 2000) {
                            consumeStateChange();
                        }
                    }

                    if (step == 2) {
                        graphics.setColor(0xFF514B4B);
                        fillArea(graphics, 0, 0, screenWidth, screenHeight);
                        sprites[0].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        debugDraw = false;
                    }

                    if (step == 3) {
                        sprites[0] = null;
                    }
                    break; }

                case 3: {
                    if (step == 0) {
                        phaseIndex = 1;
                        resetCounters();
                        resetCounters();
                        copyFrames(1);
                    }

                    if (step == 1) {
                        int result = handleTileTouch(1, 0, 0, -1);

                        // Button 1 turns sound on for this run, button 2 off (soundEnabled gates the
                        // music and the sound effects); both lead to the title, and any other
                        // result keeps this scene.
                        if (result == 1) {
                            soundEnabled = true;
                            setStage(5);
                        } else if (result == 2) {
                            soundEnabled = false;
                            setStage(5);
                        }

                    }

                    if (step == 2) {
                        graphics.setColor(0x000000);
                        fillArea(graphics, 0, 0, screenWidth, screenHeight);

                        updateLayer(1, 0, 0);
                    }

                    break; }

                case 4: {
                    if (step == 0) {
                        resetQueue();
                        // Paired with the restore in step 3 under the same Settings.gravityOn
                        // check, so the value is left alone when that setting is off.
                        if (Settings.gravityOn) {
                            sleepYieldHint = 1;
                        }
                        setTileFlag(3, 5, true);
                        setStringEntry(3, 5, getString(randomInRange(605, 631)));
                        idleTimer = 0;
                    }

                    if (step == 3) {
                        if (Settings.gravityOn) {
                            sleepYieldHint = -1;
                        }
                        activeFrames = null;
                    }

                    if (step == 1) {
                        // Leaving the loading scene needs both buttonDown and confirmPressed. It
                        // then proceeds at once for currentMode 6 or 7, as set when a battle is
                        // left from phase 2 in scene 14, and otherwise only once hasFlag(4) holds.
                        if (buttonDown && confirmPressed) {
                            if (isReady() == true) {
                                setStringEntry(3, 5, getString(23));
                                setTileFlag(3, 5, true);
                            } else {
                                setTileFlag(3, 5, false);
                            }
                            if ((currentMode == 6) || (currentMode == 7)) {
                                consumeStateChange();
                            } else if (hasFlag(4) == true) {
                                consumeStateChange();
                            }
                        } else {
                            runTask();
                            // idleTimer resets to 0 after each rotation, so any time past 5000 is
                            // dropped rather than carried.
                            idleTimer += frameDelta;
                            // pick a new random text every five seconds
                            if (idleTimer > 5000) {
                                setStringEntry(3, 5, getString(randomInRange(605, 631)));
                                idleTimer = 0;
                            }
                        }
                        int tempA = 0;
                        // progress bar width, interpolated between steps when sub-steps are known
                        int fullWidth = baseFrames[3][2][5];
                        if (dirty && (progressDivisor > 0)) {
                            // pipes is the next step's index, held at cursorEnd on the last step.
                            // With the numbers above, tempB is 100 and tempA is 150, so the
                            // sub-steps fill the 50 between them.
                            int pipes = (cursor + 2) < cursorEnd ? (cursor + 2) : cursorEnd;
                            int tempB = (fullWidth * (cursor + 1)) / cursorEnd;
                            tempA = (fullWidth * pipes) / cursorEnd;
                            // Shift binds looser than subtraction, so the gap (tempA - tempB) is
                            // shifted left by Settings.animSteps before dividing by progressDivisor.
                            // This keeps fractional precision in the per-sub-step increment, and
                            // roundShift is applied to its multiple.
                            int tempC = (tempA - tempB << Settings.animSteps) / progressDivisor;
                            int tempD = roundShift(tempC * (idleFrames + 1)) + ((fullWidth * (cursor + 1)) / cursorEnd);
                            // Keeps the interpolated width from running past the next step's
                            // width.
                            tempA = tempD <= tempA ? tempD : tempA;
                        } else {
                            tempA = ((fullWidth * (cursor + 1)) / cursorEnd);
                        }
                        tempA = tempA <= fullWidth ? tempA : fullWidth;
                        setTileValue(3, 2, 5, tempA);
                        updateAnimations(3);
                    }

                    if (step == 2) {
                        updateLayer(3, 0, 0);
                    }
                    break; }

                case 5: {
                    if (step == 0) {
                        resetCounters();
                        resetQueue();
                    }

                    if (step == 1) {
                        if (hasFlag(4) == true) {
                            checkPendingAlert(0);
                            setStage(6);
                        }
                    }

                    if (step == 2) {
                        graphics.setColor(0x000000);
                        fillArea(graphics, 0, 0, screenWidth, screenHeight);
                        drawTileSprite(graphics, 0, 0, 0, 0);

                        if (isReady()) {
                            drawSprite(cachedLabels[0][1], 0, 1, 0, 0);
                        }
                    }

                    if (step == 3) {
                        sprites[1] = null;
                    }

                    break; }

                case 6: {
                    if (step == 0) {
                        activeFrames = mainMenuScript;
                        resetCounters();
                        resetScrollState();
                        clearFlags(false);
                    }

                    if (step == 6) {
                        setLevel(9);
                        updateSpriteFlags(9, true, true);
                    }

                    if (step == 1) {
                        processTiles();
                        updateTriggers();
                    }

                    if (step == 2) {
                        graphics.setColor(0x111122);
                        fillArea(graphics, 0, 0, screenWidth, screenHeight);

                        drawScene();
                    }

                    break; }

                case 7: {
                    if (step == 0) {
                        activeFrames = mainMenuScript;
                        resetCounters();
                        resetScrollState();
                        clearFlags(false);
                    }

                    if (step == 6) {
                        updateSpriteFlags(0, true, true);
                        updateSpriteFlags(3, true, true);
                        updateSpriteFlags(15, true, true);
                        setLevel(15);

                    }

                    if (step == 1) {
                        processTiles();
                        updateTriggers();
                    }

                    if (step == 2) {
                        graphics.setColor(0x000000);
                        fillArea(graphics, 0, 0, screenWidth, screenHeight);
                        drawScene();
                    }

                    break; }

                case 14: {
                    if (step == 0) {

                        activeFrames = null;
                        clearFlags(false);
                        paused = false;

                        int levelId = currentLevel;
                        updateSpriteFlags(0, true, true);
                        initScreen(6);

                        int upperLimit = splitLevelCounts(0, true)[0];
                        stageId = StageLayout.stageRules[levelId][1];
                        heroLevel = StageLayout.stageRules[levelId][0];
                        cooldown = StageLayout.stageRules[levelId][23];
                        int baseA = StageLayout.stageRules[levelId][19];
                        int baseB = StageLayout.stageRules[levelId][21];
                        targetBonus = StageLayout.stageRules[levelId][8];

                        // selectedMode overrides the stage rules read above. Case 2 also forces
                        // difficulty to 3, so the difficulty 3 branch further down, with its timer
                        // and +10000 cost, always applies to it.
                        switch (selectedMode) {
                            case 0:
                                break;
                            case 1:
                                stageId = 9;
                                cooldown = 10;
                                baseA = baseA > 5 ? 5 : baseA;
                                targetBonus = -1;
                                baseB = 0;
                                break;
                            case 2:
                                difficulty = 3;
                                stageId = upperLimit;
                                cooldown = 8;
                                targetBonus = 0;
                                baseB = 0;
                                baseA = 1;
                                break;
                        }

                        // With baseA 15 and a combined value of 400, attackPower is 600. baseB 0,
                        // as forced by selectedMode 1 and 2, gives defensePower 0.
                        int baseHealthA1 = UpgradeTable.stages[0][stageId][0] + UpgradeTable.stages[1][stageId][0];
                        // forces are given in tenths
                        attackPower = (baseA * baseHealthA1) / 10;
                        defensePower = (baseB * baseHealthA1) / 10;
                        // Both counts start at the number of entries in the unit group chosen by
                        // rule 11. Difficulty 3 sizes its timer from maxUnits.
                        unitCount = maxUnits = StageLayout.tileSlots[StageLayout.stageRules[currentLevel][11]].length;

                        players[0].stats[10] = measure(0, focusIndex);
                        levelCosts[0] = measure(0, focusIndex);
                        players[0].stats[11] = getCostOffset(0, focusIndex);
                        bonusPoints = sizeForType(focusIndex);

                        frameTable = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
                        // Rows 0 to 3 take types 1, 3, 2 and 0 in that order, and the capped
                        // values below follow the same order. Keep the two mappings in step.
                        frameTable[0][0] = splitLevelCounts(1, false)[0];
                        frameTable[1][0] = splitLevelCounts(3, false)[0];
                        frameTable[2][0] = splitLevelCounts(2, false)[0];
                        frameTable[3][0] = splitLevelCounts(0, false)[0];

                        // capped at 100
                        frameTable[0][1] = costLevels[1][2] > 100 ? 100 : costLevels[1][2];
                        frameTable[1][1] = costLevels[3][2] > 100 ? 100 : costLevels[3][2];
                        frameTable[2][1] = costLevels[2][2] > 100 ? 100 : costLevels[2][2];
                        frameTable[3][1] = costLevels[0][2] > 100 ? 100 : costLevels[0][2];
                        sideUnits = new int[][]{frameTable[bonusPoints[0]], frameTable[bonusPoints[1]]};

                        players[0].stats[14] = priceTotal(0, focusIndex);
                        players[0].stats[13] = 0;

                        laneSpawns = sizeForType(heroLevel);
                        players[1].stats[10] = getCost(stageId);
                        levelCosts[1] = getCost(stageId);
                        players[1].stats[11] = UpgradeTable.stages[0][stageId][2] + UpgradeTable.stages[1][stageId][2] + 30;
                        players[1].stats[14] = baseHealthA1;
                        players[1].stats[13] = 0;

                        players[0].stats[6] = focusIndex * 3;
                        players[0].frame = players[0].stats[6];
                        players[0].spriteBody.playTrack(players[0].frame, -1);

                        // Each type uses three consecutive tracks, hence the * 3, and a positive
                        // rule 6 shifts the enemy down one type. Difficulty 2 instead switches the
                        // enemy to type heroLevel + 24 with a new Animator and starts its timer at
                        // 30000.
                        if (difficulty == 2) {
                            players[1].stats[5] = (heroLevel + 25) - 1;
                            players[1].typeId = (heroLevel + 25) - 1;
                            players[1].spriteBody = new SoundPlayer(sprites[players[1].typeId], players[1].screenX, players[1].screenY);
                            players[1].stats[6] = 0;
                            players[1].frame = players[1].stats[6];
                            players[1].spriteBody.playTrack(players[1].frame, -1);
                            players[1].timer = 30000;
                        } else if (StageLayout.stageRules[levelId][6] > 0) {
                            players[1].stats[6] = (heroLevel - 1) * 3;
                            players[1].frame = players[1].stats[6];
                            players[1].spriteBody.playTrack(players[1].frame, -1);
                        } else {
                            players[1].stats[6] = (heroLevel) * 3;
                            players[1].frame = players[1].stats[6];
                            players[1].spriteBody.playTrack(players[1].frame, -1);

                        }

                        // Difficulty 1 uses players[2], so players must hold at least three actors
                        // here.
                        if (difficulty == 1) {
                            players[2].stats[10] = levelCosts[1];
                            players[2].stats[11] = 75;
                            players[2].state = 0;
                            captureProgress = new int[]{0, 0};
                            frameCount = 2;
                        } else if (difficulty == 3) {
                            // The timer is (maxUnits + 1) * 60000, so 4 units give 300000.
                            timeLimit = timeLeft = (maxUnits + 1) * 60000;
                            players[1].stats[10] = getCost(stageId) + 10000;
                            levelCosts[1] = getCost(stageId) + 10000;
                            players[1].spriteOverlay = new SoundPlayer(sprites[players[1].typeId], players[1].screenX, players[1].screenY);
                            players[1].spriteOverlay.playTrack(31, -1);
                        } else if (difficulty == 4) {
                            laneLocked[0] = true;
                            laneLocked[1] = true;
                        }

                        // Bonus mode runs after the per-difficulty setup and the frameTable fill.
                        // Its values replace them: 9 and 70 in every row, and the enemy's stats
                        // copied to the player.
                        if (bonusMode) {
                            unlockedBasicCards = new boolean[]{true, true, true};
                            for (int n = 0; n < learnedSkills.length; n++) {
                                learnedSkills[n] = true;
                            }
                            players[0].stats[10] = players[1].stats[10];
                            levelCosts[0] = players[1].stats[10];
                            players[0].stats[11] = 0;

                            frameTable[0][0] = 9;
                            frameTable[1][0] = 9;
                            frameTable[2][0] = 9;
                            frameTable[3][0] = 9;

                            frameTable[0][1] = 70;
                            frameTable[1][1] = 70;
                            frameTable[2][1] = 70;
                            frameTable[3][1] = 70;
                            players[0].stats[14] = players[1].stats[14];
                        }

                        int[] dimensions = {6, 2};
                        unitTable = (int[][]) Array.newInstance(int.class, dimensions);
                        // Rows 3 to 5 repeat the three combos of rows 0 to 2, and all six rows use
                        // the same stageId.
                        unitTable[0][0] = GameConfig.comboTable[heroLevel][0];
                        unitTable[0][1] = stageId;
                        unitTable[1][0] = GameConfig.comboTable[heroLevel][1];
                        unitTable[1][1] = stageId;
                        unitTable[2][0] = GameConfig.comboTable[heroLevel][2];
                        unitTable[2][1] = stageId;
                        unitTable[3][0] = GameConfig.comboTable[heroLevel][0];
                        unitTable[3][1] = stageId;
                        unitTable[4][0] = GameConfig.comboTable[heroLevel][1];
                        unitTable[4][1] = stageId;
                        unitTable[5][0] = GameConfig.comboTable[heroLevel][2];
                        unitTable[5][1] = stageId;

                        enemySkills = new boolean[24];
                        // A negative rule 12 means nothing is unlocked. Every listed index must be
                        // below 24.
                        if (StageLayout.stageRules[currentLevel][12] >= 0) {
                            for (int n = 0; n < StageLayout.tileIndices[StageLayout.stageRules[currentLevel][12]].length; n++) {
                                enemySkills[StageLayout.tileIndices[StageLayout.stageRules[currentLevel][12]][n]] = true;
                            }
                        }

                        if (selectedMode == 2) {
                            Actor.spawnWave((priceTotal(0, focusIndex) >> 1), StageLayout.stageRules[currentLevel][14], true, false);
                            Actor.spawnFromTable(StageLayout.stageRules[currentLevel][9], true);
                        } else {
                            Actor.spawnWave(StageLayout.stageRules[currentLevel][13], StageLayout.stageRules[currentLevel][14], true, false);
                            Actor.spawnWave(StageLayout.stageRules[currentLevel][10], StageLayout.stageRules[currentLevel][9], false, false);
                        }

                        int stateTable = StageLayout.stageRules[currentLevel][25];
                        if (stateTable != -1) {
                            for (int m = 0; m < StageLayout.tileFlags[stateTable].length / 3; m++) {
                                Actor.setUnitState(m + 1, StageLayout.tileFlags[stateTable][3 * m], StageLayout.tileFlags[stateTable][3 * m + 1], StageLayout.tileFlags[stateTable][3 * m + 2]);
                            }
                        }

                        dialogLine = 0;

                        dialogSide = new int[]{2, 2};

                        // pendingAction queues the opening state consumed in step 1: 3 for a boss
                        // stage, 4 when rule 17 is set, and 0 otherwise. selectedMode 1 and 2
                        // always start at 0.
                        if (selectedMode != 1 && selectedMode != 2) {
                            if (StageLayout.stageRules[currentLevel][15] != -1) {
                                dialogId = StageLayout.stageRules[currentLevel][15];
                                inBattle = true;
                                pendingAction = 3;
                            } else if (StageLayout.stageRules[currentLevel][17] != -1) {
                                pendingAction = 4;
                            } else {
                                pendingAction = 0;
                            }
                        } else {
                            pendingAction = 0;
                        }
                    }

                    if (step == 6) {
                        resetCounters();
                        updateSpriteFlags(8, true, true);
                        flushPendingReload(0, true);
                    }

                    if (step == 1) {
                        processTiles();

                        // apply a queued state change once
                        if (pendingAction != -1) {
                            // hoverSlot keeps the applied state for the switches below.
                            // pendingAction returns to -1 so the same change is not applied again
                            // on the next update.
                            hoverSlot = pendingAction;
                            pendingAction = -1;
                            // The same state number means different things per phase. In phase 0,
                            // state 0 also advances phase to 1. In phase 2, state 1 saves, picks
                            // currentMode 6 or 7 from tutorialId and sends the game to loading
                            // stage 4.
                            if (phase == 0) {
                                switch (hoverSlot) {
                                    case 0: {
                                        inBattle = false;
                                        paused = false;
                                        phase = 1;
                                        queueEffect(3);
                                        break; }
                                    case 3: {
                                        inBattle = true;
                                        laneLocked[0] = false;
                                        laneLocked[1] = false;
                                        updateSpriteFlags(1, true, true);
                                        break; }
                                    case 4: {
                                        paused = true;
                                        updateSpriteFlags(5, true, true);
                                        break; }
                                    default: {
                                        break; }
                                }
                            } else if (phase == 1) {
                                switch (hoverSlot) {
                                    case 0: {
                                        inBattle = false;
                                        paused = false;
                                        break; }
                                    case 4: {
                                        paused = true;
                                        updateSpriteFlags(5, true, true);
                                        break; }
                                    case 5: {
                                        // In phase 1, state 5 only rewrites hoverSlot to 0,
                                        // without the unpause that case 0 does.
                                        hoverSlot = 0;
                                        break; }
                                }
                            } else if (phase == 2) {
                                switch (hoverSlot) {
                                    case 0: {
                                        inBattle = false;
                                        paused = false;
                                        break; }
                                    case 1: {
                                        for (int n = 0; n < clearedFlags.length; n++) {
                                            clearedFlags[n] = false;
                                        }
                                        // The hero and the companion (focusIndex 0 is none) gain
                                        // an experience point per enemy unit killed (enemyKills).
                                        groupStats[0][1] += enemyKills;
                                        if (focusIndex != 0) {
                                            groupStats[focusIndex][1] += enemyKills;
                                        }
                                        saveData();
                                        if (tutorialId != -1) {
                                            currentMode = 6;
                                        } else {
                                            currentMode = 7;
                                        }
                                        activeFrames = mainMenuScript;
                                        setStage(4);
                                        break; }
                                    case 2: {
                                        inBattle = true;
                                        laneLocked[0] = false;
                                        laneLocked[1] = false;
                                        scoreDirty = false;
                                        updateSpriteFlags(6, true, true);
                                        break; }
                                    case 3: {
                                        inBattle = true;
                                        laneLocked[0] = false;
                                        laneLocked[1] = false;
                                        updateSpriteFlags(1, true, true);
                                        break; }
                                    case 5: {
                                        // The battle is decided (the win or loss notice brings the
                                        // result buttons 21 and 22). A first win of the newest
                                        // stage moves the chosen mode's progress on, which opens
                                        // the next stage, and gives one skill point; chests won in
                                        // the battle open (state 2), and the chest screen asks for
                                        // 5 again when it is done.
                                        if (victory && currentScroll() == currentLevel) {
                                            currencies[0]++;
                                            if (selectedMode == 1) {
                                                modeOneProgress++;
                                            } else if (selectedMode == 2) {
                                                modeTwoProgress++;
                                            } else {
                                                modeZeroProgress++;
                                            }
                                        }
                                        if (victory && bestScore > 0) {
                                            pendingAction = 2;
                                        }
                                        break; }
                                }
                            }

                        }

                        // Actors, effect slots and waves advance only while not paused.
                        // updateTriggers below runs on every update, so slots in modes 3 and 4
                        // keep sliding and particles keep moving while paused.
                        if (paused == false) {
                            Actor.updateActors();

                            // selectedSlots row 0 drives fxSprites[0] and row 1 drives
                            // fxSprites[6]. Sub-state 0 waits for column 0 (the selected card) to
                            // reach 0 and the animation to finish before calling setSlotState.
                            // Sub-state 1 marks the actor done when its animation ends, and -1
                            // means idle.
                            if (selectedSlots[0][1] != -1) {
                                if (selectedSlots[0][1] == 0) {
                                    if ((selectedSlots[0][0] == 0) && (fxSprites[0].spriteBody.isDone())) {
                                        setSlotState(0, -1, false);
                                    }
                                } else if (selectedSlots[0][1] == 1) {
                                    if (fxSprites[0].spriteBody.isDone()) {
                                        fxSprites[0].done = true;
                                        selectedSlots[0][1] = -1;
                                    }
                                }
                            }

                            if (selectedSlots[1][1] != -1) {
                                if (selectedSlots[1][1] == 0) {
                                    if ((selectedSlots[1][0] == 0) && (fxSprites[6].spriteBody.isDone())) {
                                        setSlotState(6, -1, false);
                                    }
                                } else if (selectedSlots[1][1] == 1) {
                                    if (fxSprites[6].spriteBody.isDone()) {
                                        fxSprites[6].done = true;
                                        selectedSlots[1][1] = -1;
                                    }
                                }
                            }

                            Actor.adjustBudget(0);
                            Actor.adjustBudget(1);

                            if (!inBattle) {
                                Actor.updateWaves();
                            }

                            Actor.sortDrawList();
                        }

                        updateTriggers();
                    }

                    if (step == 3) {
                        checkPendingAlert(0);
                    }

                    if (step == 2) {

                        fillArea(graphics, 0, 0, screenWidth, screenHeight);

                        Actor.drawAll();
                        if (gameOver) {
                            sprites[4].drawFrame(graphics, 97, bannerX, endBannerY, 0, 0, 0);
                            // The game-over banner moves by bannerSpeed per draw step, not per
                            // update, so its speed follows the draw rate. The cleared banner below
                            // reuses the same position and does not move it.
                            bannerX += bannerSpeed;
                        }

                        if (clearedFlags[12]) {
                            sprites[4].drawFrame(graphics, 98, bannerX, endBannerY, 0, 0, 0);
                        }

                        drawScene();
                    }

                    if (step == 4) {
                        flushPendingReload(0, true);
                    }

                    // Step 5 pauses only a running game outside battle. Inside battle or when
                    // already paused it does nothing.
                    if ((step == 5) && (paused == false) && (inBattle == false)) {
                        paused = true;
                        updateSpriteFlags(2, true, true);
                    }

                    break; }
            }
        } catch (Exception e1) {
        }
    }


    /**
     * Moves each active effect tile (column 2 equal to 1) on layer 10, row n + 3, toward its
     * target in columns 0 and 1 while column 4 counts down, then hides it. baseFrames[10] needs at
     * least effectStates.length + 3 rows.
     */
    private static void updateEffects() {
        for (int n = 0; n < effectStates.length; n++) {
            if (effectStates[n][2] == 1) {
                short homeX = baseFrames[10][n + 3][2];
                short tileY = cellData[10][n + 3][3];
                short homeY = baseFrames[10][n + 3][3];

                // Above 7 the new y is tileY minus half of (target - 2 * homeY + tileY). With tileY 80, homeY 100
                // and target 160 that is 80 - 20 = 60, which first moves away from the target.
                if (effectStates[n][4] > 7) {
                    setTileValue(10, n + 3, 3, tileY - ((effectStates[n][1] - homeY - homeY + tileY) >> 1));
                } else {
                    // From 7 down to 0 this step closes (target - tileY) >> (count >> 1): an eighth
                    // at 7 and 6, a quarter at 5 and 4, a half at 3 and 2, and the full gap at 1
                    // and 0. At -1 the shift count is -1, which Java masks to 31, so the step
                    // becomes 0 or -1.
                    setTileValue(10, n + 3, 3, tileY + ((effectStates[n][1] - tileY) >> (effectStates[n][4] >> 1)));
                }

                // x follows only while the target y exceeds tileY by more than 5, as homeX + (target -
                // homeX) * (15 - count) / 15. With homeX 0, target 150 and count 10 that gives 50. Count
                // 15 leaves homeX, and 0 reaches the target.
                if ((effectStates[n][1] - tileY) > 5) {
                    setTileValue(10, n + 3, 2, homeX + (((effectStates[n][0] - homeX) * (15 - effectStates[n][4])) / 15));
                }

                // Checked before the decrement, so the frame that first sees -1 still applies the
                // move above. The count then ends at -2.
                if (effectStates[n][4] < 0) {

                    setSpriteFlag(10, n + 3, false);
                    effectStates[n][2] = 0;
                }

                effectStates[n][4]--;
            }
        }
    }


	private static byte[] readBuffer;
	private static byte[] packBuffer;
	private static byte[] fileBuffer;
	static int mode;
	static int state;

	public static int[] valueTable;
	private static int dialogDelay;
	private static int maxHp;
	private static int[] tempValues;
	private static int pointerIndex;
	private static int[] slotFlags;
	private static boolean[] fadeActive;
	private static int[] fadeTimers;
	private static boolean[] extraLocked;
	static int[][] groupStats;
	private static String[] itemNames;
	private static int[][] laneRanges;
	static int map;

	public static int playerCount;
	public static int levelCount;

	private static int activeScreen;

	private static void layoutResultPage()
	{
		initScreen(14);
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
		for(int iX = 25; iX < 31; iX++)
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
		setTileValue(11, 3, 6, FrameData.frameRows[itemIds[selectedItem]][0] + (clearedFlags[selectedItem] ? 1 : 0));

		// ids below dialogBase take their name from itemNames; the rest show a title and a
		// description string from frameRows
		if(selectedItem < dialogBase)
		{
			setStringEntry(11, 18, "\\0" + itemNames[selectedItem]);
		}
		else
		{
			setStringEntry(11, 18, "\\0" + getString(FrameData.frameRows[itemIds[selectedItem]][1]) + ":\n" + getString(FrameData.frameRows[itemIds[selectedItem]][2]));
		}

		setStringEntry(11, 22, "");
		setStringEntry(11, 23, "");
		setStringEntry(11, 24, "");

		setTileValue(11, 2, 6, baseFrames[11][2][6]);

		if(clearedFlags[selectedItem])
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
			int[] skill_baseIds = getSlotInfo(selectedItem);

			// the first value from getSlotInfo picks the layout: 0 shows one amount with frame 57, 1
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

	private static boolean isTileLocked(int i)
	{
		// only bit 0 of the slot's flags counts: a locked slot gets neither ticks nor taps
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
	private static int characterIndex;
	private static int selectedTier;

	public static int[] headerRecord;

	private static void initScreen(int i)
	{
		// the slot's position offsets are cleared after its frames are copied
		copyFrames(levelOf[i]);
		objectPositions[i][0] = 0;
		objectPositions[i][1] = 0;
	}

	// puts every cell of a tile set back to its layout values (baseFrames); flags and texts stay
	private static void copyFrames(int tile)
	{
		for(int i = 0; i < cellData[tile].length; i++)
		{
			System.arraycopy(baseFrames[tile][i], 0, cellData[tile][i], 0, baseFrames[tile][i].length);
		}
	}

	// the energy cap of each side's base (players[i].stats[13]); the dearest group card costs 400
	static int maxLevels[] = {1000, 1000};

	private static void showCharacterDetail()
	{
		int skill_id = splitLevelCounts(characterIndex, true)[0];
		int skill_ptr = splitLevelCounts(characterIndex, true)[1];

		setTileValue(8, 10, 6, characterIndex * 3 + 99);
		// character 0 reads row 0 of UpgradeTable.stages, and every other character shares row 1
		setStringEntry(8, 17, "+" + UpgradeTable.stages[(characterIndex == 0 ? 0 : 1)][(skill_id)][0] + "");
		setStringEntry(8, 18, "+" + UpgradeTable.stages[(characterIndex == 0 ? 0 : 1)][(skill_id)][1] + "");
		setStringEntry(8, 19, "+" + UpgradeTable.stages[(characterIndex == 0 ? 0 : 1)][(skill_id)][2] + "%");
		setStringEntry(8, 25, getString(639));

		// level 9 is treated as the cap, so the bar is drawn full at 84 and no threshold is looked
		// up
		if(skill_id >= 9)
		{
			setStringEntry(8, 20, "");
			setTileValue(8, 21, 6, 256 + 9);
			setTileValue(8, 49, 5, 84);
		}
		else
		{
			setStringEntry(8, 20, skill_ptr + "/" + UpgradeTable.thresholds[skill_id]);
			setTileValue(8, 21, 6, 256 + skill_id);
			// the bar width scales progress to 84: 30 of 120 gives 21
			setTileValue(8, 49, 5, skill_ptr * 84 / UpgradeTable.thresholds[skill_id]);
			setStringEntry(8, 20, "" + skill_ptr + "/" + UpgradeTable.thresholds[skill_id]);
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
			setStringEntry(8, i * 3 + 39, show ? "0" : UpgradeTable.offsets[characterIndex][groupStats[characterIndex][(i + 2)]][0] + "");
			setStringEntry(8, i * 3 + 40, show ? "0" : UpgradeTable.offsets[characterIndex][groupStats[characterIndex][(i + 2)]][1] + "");
			setStringEntry(8, i * 3 + 41, show ? "0" : UpgradeTable.offsets[characterIndex][groupStats[characterIndex][(i + 2)]][2] + "");
		}
	}

	private static void updateUnits(int slotId)
	{
		if(slotId == 0)
		{
			// bonusCounts are in ten-thousandths of the full bar: depth 80 with 2500 gives 20
			setTileValue(2, 16, 5, bottleDepth * bonusCounts[slotId] / 10000);
			setStringEntry(2, 34, Actor.countUnits(false) + "-" + players[0].stats[14]);
		}
		else
		{
			// the second bar is moved instead of resized: at limit 10000 it sits at expBase, and
			// lower limits push it right by the missing share
			setTileValue(2, 22, 2, expBase + bottleDepth * (10000 - bonusCounts[slotId]) / 10000);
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
			setStringEntry(9, 22, "" + progress + "/" + UpgradeTable.costs[(skill_wave)]);
			setTileValue(9, 16, 6, 256 + skill_wave);
			setTileValue(9, 45, 5, progress * 84 / UpgradeTable.costs[(skill_wave)]);

			// remaining cost, paid in units of 50 rounded up
			int pay = (UpgradeTable.costs[(skill_wave)] - progress) / 50;

			if(((UpgradeTable.costs[(skill_wave)] - progress) % 50) != 0)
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

	private static void updateTowers(int slotId)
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

		if(learnedSkills[(0 + baseUnitIndex)])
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
		// the frame drops by 24 when that skill is learned, and the other equip frames
		// follow the same rule
		setTileValue(7, 23, 6, baseUnitIndex + 230 + (learnedSkills[(0 + baseUnitIndex)] ? -24 : 0));
		setStringEntry(7, 18, getString(641));

		if(learnedSkills[(6 + (baseUnitIndex << 1))])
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
		setTileValue(7, 24, 6, (baseUnitIndex << 1) + 236 + (learnedSkills[(6 + (baseUnitIndex << 1))] ? -24 : 0));

		if(learnedSkills[(7 + (baseUnitIndex << 1))])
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
		setTileValue(7, 25, 6, (baseUnitIndex << 1) + 237 + (learnedSkills[(7 + (baseUnitIndex << 1))] ? -24 : 0));

		setStringEntry(7, 19, getString(642));
		setTileValue(7, 38, 6, 32);
		setTileValue(7, 38, 8, 32);

		// when the flag for this unit is set, its info is drawn; otherwise the entry shows the
		// fixed frames 254 and 34 and no costs
		if(extraLocked[(17 + 1 + baseUnitIndex)])
		{
			setStringEntry(7, 30, "\\6" + getString(443 + baseUnitIndex) + "\n\\0" + getString(467 + baseUnitIndex));
			setTileValue(7, 26, 6, 248 + baseUnitIndex + (learnedSkills[(17 + 1 + baseUnitIndex)] ? -24 : 0));
			drawUnitInfo((17 + 1 + baseUnitIndex), 34, 48, 49, 50);

			if(learnedSkills[(17 + 1 + baseUnitIndex)])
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
		switch(activeScreen)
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
	private static void updateEffects(int slotId)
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

	private static int goldBase;
	private static int expBase;
	private static int bottleHeight;
	private static int bottleDepth;

	private static int labelX;

	private static String statusText;


	static int globalCounter;
	static int stateCounter;
	private static byte[] resourceData;
	private static byte[] resourceBuffer;
	public static boolean statusFlag;
	public static int[] valueList;
	public static int selectedValue;
	public static int modeValue;
	static boolean enabledFlag;
	public static int[] indexTable;
	public static int[] offsetTable;
	public static int[] labelTimers;
	private static int[][] pointCoords;
	static int hudX2;
	static int hudY2;
	private static int modeZeroProgress;
	private static int messageIconSprite;
	public static int bonusRed;
	public static int bonusGreen;
	public static int bonusBlue;
	private static int gridLeft;
	private static int gridRight;
	private static int gridTop;
	private static int gridBottom;
	private static int[][] gateLimits;
	private static int[] gateWidths;
	public static int cursorValue;
	public static int[][] animTable;
	public static int[][] unitCounts;
	public static int stepValue;
	public static int[][] gridCells;
	static int screenHeight = Settings.screenHeight;
	private static int[] killCounts;
	private static int costsLeft;
	private static int[] effectQueue;
	private static int cellIndex;
	public static boolean[] acknowledged;
	private static int bestScore;
	private static int[] freeSlots;
	public static boolean awaitingSelect;
	public static boolean musicReady;
	public static int pressCount;
	public static boolean victory;
	public static int lastSlot;
	public static int[][] viewConfig;
	private static int gridX;
	private static int damage;
	public static int enemyKills;
	public static int playerUnitsLost;
	private static int[] currencies;
	private static boolean[] itemTaken;
	private static int[][] laneSlots;
	private static int menuPhase;
	private static boolean menuDone;
	private static int[][] anchors;
	private static int comboStep;
	private static boolean dragging;
	private static int dragStartX;
	private static int dragStartY;
	private static boolean comboActive;
	private static int comboPrev;
	private static int comboNext;
	private static int pendingMenu = -1;
	private static int currentTileSet;
	private static int levelWidth;
	private static int laneLength;
	private static boolean lockedX;
	private static boolean hasLink;
	private static int comboKey;
	private static int[] startPointer;
	private static int[] endPointer;
	private static boolean laneMoving;
	private static int flingVelocity;
	private static int[] laneOffsets;
	private static int[] leftMarkers;
	private static int[] linkIds;
	private static boolean dragActive;

	private static void refreshLanes() {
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
			updateSpriteFlags(activeScreen, false, true);
			updateSpriteFlags(pendingMenu, true, true);
			switch (pendingMenu) {
				case 9:
					setLevel(pendingMenu);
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
					if (selectedMode == 2 && !completedFlags[currentLevel/6]) {
						setPendingFlag(3, true);
						applyStage(2, true);
					}
					break;
				default:
					break;
			}
			pendingMenu = -1;
		} else if (comboKey == 0) {
			switch (activeScreen) {
				case 14:
					applyStage(1, false);
					refreshRows(1);
					break;
				case 15:
					if (selectedMode == 2
						&& !completedFlags[cellIndex]) {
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
					updateSpriteFlags(activeScreen, false, true);
					updateSpriteFlags(3, false, true);
					updateSpriteFlags(9, true, true);
					setLevel(9);
					break;
			}
		} else if (comboKey == 2) {
			
			// comboKey 2 means the slide in has finished, so the target page is already on screen.
			refreshRows(3);
			switch (activeScreen) {
				case 14:
					updateSpriteFlags(15, true, true);
					updateSpriteFlags(activeScreen, false, true);
					setLevel(15);
					break;
				case 15:
					updateSpriteFlags(activeScreen, false, true);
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
	private static void handleRewardEvent(int eventCode) {
		switch (eventCode) {
			case 22:
				if (roundPhase == 1) {	
					// The first loop clears every entry's flag, so the second loop rolls a reward
					// for every entry. roundPhase moves from 1 to 2 at the end, so a repeat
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
									&& !extraLocked[cid]
									&& randomInRange(0, 1000) < FrameData.animRows[kind][5]) {
									effectStates[i][3] = 4;
									setTileValue(10, i+3, 6, 278);
									extraLocked[cid] = true;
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
								} else if (ibeta < FrameData.animRows[kind][1] + FrameData.animRows[kind][2]) {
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
					shakeTimer = 5;
					roundPhase = 2;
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
		pendingAction = -1;
		laneLocked = new boolean[]{false, false};
		acknowledged = new boolean[]{false, false};
		bestScore = 0;
		freeSlots = new int[10];
		for (int i=0; i<freeSlots.length; i++) {
			freeSlots[i] = -1;
		}
		
		playerCount = 0;
		
		
		awaitingSelect = false;
		progress = 0;
		musicReady = false;
		pressCount = 0;
		
		fxSprites = new Actor[7];
		
		animTable = new int[400][4];
		unitCounts = new int[12][2];
		gridCells = new int[60][9];
		labelTimers = new int[gridCells.length];
		
		bonusRed = 0;
		bonusGreen = 0;
		bonusBlue = 0;
		
		bonusPoints = new int[2];

		bonusCounts = new int[]{2000, 2000};
		levelCosts = new int[2];
		fadeActive = new boolean[2];
		fadeTimers = new int[2];
		inBattle = false;
		
		selectedSlots = new int[][]{{0, -1}, {0, -1}};
		
		effectQueue = new int[10];
		victory = false;
		
		viewConfig = new int[2][3];
		viewConfig[0][0] = GameConfig.comboTable[0][0];
		viewConfig[0][1] = GameConfig.comboTable[0][1];
		viewConfig[0][2] = GameConfig.comboTable[0][2];
		// Row 0 always takes combo entry 0. Row 1 follows focusIndex.
		viewConfig[1][0] = GameConfig.comboTable[focusIndex][0];
		viewConfig[1][1] = GameConfig.comboTable[focusIndex][1];
		viewConfig[1][2] = GameConfig.comboTable[focusIndex][2];
		
		lastSlot = -1;
		
		difficulty = StageLayout.stageRules[currentLevel][24];
		// On selectedMode 2, a stage marked 1 becomes 3. Because of this, only a stage that is
		// still 1 gets a third player slot.
		if (selectedMode == 2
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
		
		enemyKills = 0;
		playerUnitsLost = 0;
		
		hudX2 = 0;
		hudY2 = 0;
		
		enemySkills = new boolean[24];
		
		messageIconSprite = 4;
	}
	
	private static void handleItemSelect(int index1) {
		// Taps are ignored while a lane or list is still animating.
		if (!laneMoving ) {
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
						} else if (currencies[1]>=ptools[1]
							&& currencies[2]>=ptools[2]
							&& currencies[3]>=ptools[3]) {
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
			// The guided tutorials' gates: tutorial t waits while [t][0] < [t][1] (processTiles).
			tutorialCounts = new int[][]{{modeZeroProgress, 0 }		,
				{costLevels[1][0], 1 },
				{currencies[0], 2 }};

		comboStep = 0;
		dragging = false;
		dragStartX = -1;
		dragStartY = -1;

		comboActive = false;
		comboPrev = 0;
		comboNext = 0;
	}
	
	private static void layoutSlots(int pageNumber) {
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
			setTileValue(17, 10, 6, pageNumber + 308);
			setTileValue(17, 11, 6, cellData[17][pageNumber+1][8]);
		}
		for (int i=13; i<=18; i++) {
			// Page pageNumber shows stages pageNumber*6 to pageNumber*6+5 on tiles 13 to 18; page 2 shows stages 12 to 17.
			// A stage is enabled only up to currentScroll().
			int mainIdx = pageNumber*6+(i-13);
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
			if (selectedMode == 0
				|| selectedMode == 3
				|| selectedMode == 1) {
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

	private static void animateScroll() {
		switch(comboKey) {
			case 0:
				// comboKey 0 and 2 are the resting states that take drag input: 0 scrolls a lane
				// sideways and 2 scrolls a list up and down. States 1 and 3 are slide animations
				// that end in 2 and 0.
				handleDrag();
				break;
			case 1:
				// slide the page in, halving the distance every step
				int dy = baseFrames[currentTileSet][1][3] - screenHeight - cellData[currentTileSet][1][3];
				dy = dy>>1;
				for (int i=1; i<levelWidth; i++) {
					setTileValue(currentTileSet, i, 3, cellData[currentTileSet][i][3]+dy);
				}
				if (dy == 0) {
					comboKey = 2;
					laneMoving = false;
				}
				break;
			case 2:
				handleDrag();
				break;
			case 3:
				// This slides back to the baseFrames position by the same halving. It returns to
				// state 0 with laneMoving set, so the next handleDrag call snaps the lane into
				// place.
				dy = baseFrames[currentTileSet][1][3] - cellData[currentTileSet][1][3];
				dy = dy>>1;
				for (int i=1; i<levelWidth; i++) {
					setTileValue(currentTileSet, i, 3, cellData[currentTileSet][i][3]+dy);
				}
				if (dy == 0) {
					comboKey = 0;
					laneMoving = true;
				}
				break;
			default:
				break;
		}
	}
	
	private static void tryUpgrade(int skillId) {
		if (learnedSkills[skillId]) {
			setBoundsRect(-1, 337, SoundIds.soundIds[3], 3);
			return;
		}
		// Checks run in a fixed order, and the first failure decides which message appears:
		// already owned, then missing prerequisites, then too little currencies[0], then too few
		// of the other three.
		int[] preLevel;
		// Ids below 6 need nothing first. Ids 6 to 17 need baseUnitIndex. Ids from 18 up also need
		// baseUnitIndex+6 and +7.
		if (skillId < 6) {
			preLevel = new int[]{-1, -1, -1};
		} else if (skillId>=6 && skillId<18) {
			preLevel = new int[]{baseUnitIndex, -1, -1};
		} else {
			preLevel = new int[]{baseUnitIndex, baseUnitIndex + 6, baseUnitIndex + 7};
		}
		boolean isOK = true;
		if (preLevel[0] != -1
			&& !learnedSkills[preLevel[0]]) {
			isOK = false;
		}
		if (preLevel[1] != -1
			&& !learnedSkills[preLevel[1]]) {
			isOK = false;
		}
		if (preLevel[2] != -1
			&& !learnedSkills[preLevel[2]]) {
			isOK = false;
		}
		if (!isOK) {
			setBoundsRect(-1, 337, SoundIds.soundIds[4], 4);
			return;
		}
		if (currencies[0] < UpgradeTable.shapes[skillId][0]) {
			setBoundsRect(-1, 337, SoundIds.soundIds[1], 1);
			return;
		}
		if ((currencies[1] < UpgradeTable.shapes[skillId][1])
			|| (currencies[2] < UpgradeTable.shapes[skillId][2])
			|| (currencies[3] < UpgradeTable.shapes[skillId][3])) {
			setBoundsRect(-1, 337, SoundIds.soundIds[0], 0);
			return;
		}
		if (isOK) {
			// Title and text ids are offset from skillId; for skillId 7 they are 237 and 432.
			drawWithParams(-1, skillId+200+30, skillId+375+50, 7, UpgradeTable.shapes[skillId]);
		}
	}

	private static void handleDrag() {
		if (isPlayerReady(0)) {
			startPointer[0] = pointerX;
			startPointer[1] = pointerY;
			endPointer[0] = pointerX;
			endPointer[1] = pointerY;
			fillPositions(pointerX, pointerY);
			dragActive = false;
		}
		if (isLevel3(0)) {
			dragActive = true;
			laneMoving = (comboKey == 2);
			endPointer[0] = pointerX;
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
			fillPositions(pointerX, pointerY);
		}
		if (comboKey == 0) {
			if (lockedX) {
				laneMoving = false;
			} else {
				for (int i=0; i<laneLength; i++) {
					int tt = endPointer[0] - startPointer[0];
					setTileValue(currentTileSet, laneRanges[activeScreen][0]+i, 2
						, cellData[currentTileSet][laneRanges[activeScreen][0]+i][2] + tt);
				}
				startPointer[0] = endPointer[0];
				// pull the lane back inside its limits, or snap it to the nearest slot
				int dx = 0;
				int xBoard = 0;
				if (cellData[currentTileSet][laneRanges[activeScreen][0]][2] > gateLimits[activeScreen][0]) {
					dx = gateLimits[activeScreen][0] - cellData[currentTileSet][laneRanges[activeScreen][0]][2];
				} else if (cellData[currentTileSet][laneRanges[activeScreen][1]][2] < gateLimits[activeScreen][1]) {
					xBoard = laneLength - laneOffsets[activeScreen];
					dx = gateLimits[activeScreen][1]
					- cellData[currentTileSet][laneRanges[activeScreen][1]][2];
				} else {
					for (int i=0; i<laneLength; i++) {
						if (Math.abs(gateLimits[activeScreen][0]
							-  cellData[currentTileSet][laneRanges[activeScreen][0]+i][2]) <=gateWidths[activeScreen]>>1) {
							dx = gateLimits[activeScreen][0]
							-  cellData[currentTileSet][laneRanges[activeScreen][0]+i][2];
							xBoard = i;
							break;
						}
					}
				}
				// Each frame moves half of the remaining correction. laneMoving stays set until
				// the halved step reaches 0.
				dx = dx>>1;
				if (laneMoving) {
					if (leftMarkers[activeScreen] != -1) {
						// This maps slot index onto the grid. With gridLeft 10, gridRight 110, 5
						// slots and xBoard 2, it gives 10 + 100*2/5 = 50. laneLength must exceed
						// laneOffsets for this lane, or this divides by zero.
						xBoard = (gridRight - gridLeft) * xBoard / (laneLength - laneOffsets[activeScreen]) + gridLeft;
						setTileValue(currentTileSet, leftMarkers[activeScreen], 2, 
							(xBoard + cellData[currentTileSet][leftMarkers[activeScreen]][2])>>1);
					}
					for (int i=0; i<laneLength; i++) {
						setTileValue(currentTileSet, laneRanges[activeScreen][0]+i, 2, 
							cellData[currentTileSet][laneRanges[activeScreen][0]+i][2] + dx);
					}
				}
				if (dx == 0) {
					laneMoving = false;
				} else {
					laneMoving = true;
				}
			}
		} else if (comboKey == 2) {
			if (!hasLink) {
				laneMoving = false;
			} else {
				for (int i=laneRanges[activeScreen][2]; i<laneRanges[activeScreen][3]+1; i++) {
					setTileValue(currentTileSet, i, 3, cellData[currentTileSet][i][3] + (endPointer[1] - startPointer[1]) );
				}
				startPointer[1] = endPointer[1];
				int dy;
				if (cellData[currentTileSet][laneRanges[activeScreen][2]][3] > gateLimits[activeScreen][2]) {
					dy = gateLimits[activeScreen][2] - cellData[currentTileSet][laneRanges[activeScreen][2]][3];
				} else if (cellData[currentTileSet][laneRanges[activeScreen][3]][3] < gateLimits[activeScreen][3]) {
					dy = gateLimits[activeScreen][3] - cellData[currentTileSet][laneRanges[activeScreen][3]][3];
				} else {
					dy = 0;
				}
				dy = dy>>1;
				
				// move the scroll marker in proportion to the list position
				int nowSize = cellData[currentTileSet][laneRanges[activeScreen][3]][3] + gateLimits[activeScreen][2]
									- (cellData[currentTileSet][laneRanges[activeScreen][2]][3] + gateLimits[activeScreen][3]);
				int newUp = gridTop;
				// The marker is placed in proportion to the list offset and then averaged with
				// where it is now, so it eases in. The result is clamped to gridTop..gridBottom.
				newUp += (gridBottom - gridTop) * (gateLimits[activeScreen][2] - cellData[currentTileSet][laneRanges[activeScreen][2]][3]) / nowSize;
				newUp += cellData[currentTileSet][linkIds[activeScreen]][3];
				newUp = newUp>>1;
				if (newUp < gridTop) {
					newUp = gridTop;
				} else if (newUp > gridBottom) {
					newUp = gridBottom;
				}
				setTileValue(currentTileSet, linkIds[activeScreen], 3, newUp);
				for (int i=laneRanges[activeScreen][2]; i<laneRanges[activeScreen][3]+1; i++) {
					// While a fling is running, it replaces the pull back inside the limits.
					// laneMoving still follows dy alone.
					if (flingVelocity != 0) {
						setTileValue(currentTileSet, i, 3, cellData[currentTileSet][i][3] + flingVelocity);
					} else {
						setTileValue(currentTileSet, i, 3, cellData[currentTileSet][i][3] + dy);
					}
				}
				// The fling decays to two thirds each frame; 30 goes 20, 13, 8, 5, 3, 2, 1, 0. On
				// the negative side, integer division would stop at -1, so -1 is forced to 0.
				flingVelocity = (flingVelocity<<1)/3;
				if (flingVelocity == -1) {
					flingVelocity = 0;	
				}
				if (dy == 0) {
					laneMoving = false;
				} else {
					laneMoving = true;
				}
			}
		}
	}
	
	private static void clearPortrait(int pid1) {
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


  public static int centerX;
  public static int centerY;
  static int frameTimer;
  static int cycle;
  static int frameCounter;
  public static int[] data;
  public static int type1Speed;
  public static int type2Speed;
  public static int type3Speed;
  public static int type5Speed;
  public static int coins;
  public static int buttonWidth;
  public static int buttonHeight;
  public static int itemCount;
  public static int specialSpeedBonus;
  public static int frameIndex;
  static int bannerY;
  static int fontSize;
  public static int cellWidth;
  public static int cellHeight;
  public static int cellGap;
  public static int boardHeight;
  private static int dataIndex;
  private static int barTop;
  private static int statRange;
  private static int iconY;
  private static int iconX;
  private static int iconBoxWidth;
  private static int iconGap;
  private static int iconBorder;
  static int offsetLeft;
  static int offsetTop;
  static int offsetNegativeX;
  static int offsetNegativeY;
  static int offsetPositiveY;
  static int offsetSmall;
  static int mergeMaxOffsetX;
  static int spawnTopY;
  static int panelBottomY;
  private static int barWidth;
  private static int barHeight;
  private static int barLeft;
  public static int leftX;
  public static int middleX;
  private static int modeOneProgress;
  private static int modeTwoProgress;
  private static int tileHeight;
  private static int tileWidth;
  private static boolean wideLayout;
  public static int topY;
  private static Random random;
  public static int bottomY;
  private static InputStream dataStream;
  private static int bytesRead;
  public static int type0Speed;
  public static int type4Speed;
  public static int cellPadX;
  public static int cellPadY;
  public static int cameraX;
  /**
   * Copied from Settings once when the class initialises; later writes to Settings are not seen
   * here, and loadLayout reads these copies.
   */
  static int screenWidth = Settings.screenWidth;
  private static int bytesConsumed = 0;
  private static int screenSizeIndex;
  static int startTimer;
  private static int[] boundsBuffer;
  private static int offset;
  private static int nextScene;

  private static void initActors() {
    // Effects stay off while the actor arrays are replaced.
    effectsEnabled = false;

    // Each actor row has ten ints; slots 0 and 1 start at a random point on screen.
    int[] dims = { actorCount, 10 };
    actorStates = (int[][]) Array.newInstance(int.class, dims);

    int[] dims3 = { actorCount, cellsPerRow, 3 };
    cellGrid = (int[][][]) Array.newInstance(int.class, dims3);

    {
      for (int i = 0; i < actorCount; ++i) {
        actorStates[i][0] = randomInRange(0, screenWidth);
        actorStates[i][1] = randomInRange(0, screenHeight);
        // For example, this range yields 1000 to 1254.
        actorStates[i][2] = randomInRange(1000, 1255);
        actorStates[i][3] = 1;
        actorStates[i][4] = 1;
        actorStates[i][5] = 0;
        actorStates[i][6] = 0;
        actorStates[i][7] = 0;
        actorStates[i][8] = 30;
        actorStates[i][9] = 20;
        for (int j = 0; j < cellsPerRow; ++j) {
          cellGrid[i][j][2] = 0;
        }
      }
    }

    // Effects come back on only for the wide layout, which only index 0 sets.
    effectsEnabled = wideLayout;
  }

  /**
   * Mode 0 uses tiles 4, 9 and 6; any other mode shifts each one along by one.
   */
  private static void setupButtons(int mode) {
    if (mode == 0) {
      setTileValue(6, 4, 10, 0);
      setTileValue(6, 9, 10, 0);
      setTileValue(6, 6, 18, 0);
    } else {
      setTileValue(6, 5, 10, 0);
      setTileValue(6, 10, 10, 0);
      setTileValue(6, 7, 18, 0);
    }
  }

  private static void handleCommand(int cmd) {
    // While hasTimers is set, every command is ignored.
    if (!hasTimers) {
      switch (cmd) {
        case 1:
          advanceTurn();
          confirmAction = -1;
          return;

        case 2:
          // Cases 2 to 6 share one pattern: skip if the target scene is already current, else hide
          // the current scene's sprites, show the target's, then set the level and apply stage 6.
          if (activeScreen != 15) {
            nextScene = -1;
            updateSpriteFlags(activeScreen, false, true);
            updateSpriteFlags(15, true, true);
            setLevel(15);
            applyStage(6, false);
          }
          return;

        case 3:
          if (activeScreen != 10) {
            nextScene = -1;
            updateSpriteFlags(activeScreen, false, true);
            updateSpriteFlags(10, true, true);
            setLevel(10);
            applyStage(6, false);
          }
          return;

        case 4:
          if (activeScreen != 11) {
            nextScene = -1;
            updateSpriteFlags(activeScreen, false, true);
            updateSpriteFlags(11, true, true);
            setLevel(11);
            applyStage(6, false);
          }
          return;

        case 5:
          if (activeScreen != 12) {
            nextScene = -1;
            updateSpriteFlags(activeScreen, false, true);
            updateSpriteFlags(12, true, true);
            setLevel(12);
            applyStage(6, false);
          }
          return;

        case 6:
          if (activeScreen != 13) {
            nextScene = -1;
            updateSpriteFlags(activeScreen, false, true);
            updateSpriteFlags(13, true, true);
            setLevel(13);
            applyStage(6, false);
          }
          return;

        case 7:
          // With confirmAction 0, the flag and type are cleared, then the command-3 scene switch and
          // select 4 are reused.
          if (confirmAction == 0) {
            confirmPending = false;
            confirmAction = -1;
            handleCommand(3);
            handleItemSelect(4);
          } else
            switch (activeScreen) {
              case 4:
                // confirmPending is set only when confirmAction is 6 or more.
                if (confirmAction >= 6) {
                  confirmPending = true;
                } else {
                  confirmPending = false;
                }

                advanceTurn();
                break;
              case 11:
                // Every one of the four counts must reach its entry in row 24; one short count
                // takes the first branch.
                if (currencies[0] < UpgradeTable.shapes[24][0]
                    || currencies[1] < UpgradeTable.shapes[24][1]
                    || currencies[2] < UpgradeTable.shapes[24][2]
                    || currencies[3] < UpgradeTable.shapes[24][3]) {
                  setBoundsRect(-1, 337, SoundIds.soundIds[0], 0);
                } else {
                  drawWithParams(-1, cellData[7][10][6], 474, 8,
                      UpgradeTable.shapes[24]);
                }
                break;
              case 14:
                // Six entries per cell index. For example, cellIndex 2 and offset 3 give level 15.
                currentLevel = cellIndex * 6 + offset;
                // Both state entries are set to 2 before resetGameState and enterState run.
                screenMode[14] = 2;
                updateSpriteFlags(14, false, false);
                screenMode[3] = 2;
                updateSpriteFlags(3, false, false);
                resetGameState();
                enterState(dataIndex, true);
            }
        default:

          break;
      }
    }
  }

  /**
   * Types outside 0 to 7 get {0, 0}, since a new int array starts zeroed.
   */
  private static int[] sizeForType(int type) {
    int[] size = new int[2];
    switch (type) {
      case 0:
        size[0] = 0;
        size[1] = 0;
        break;
      case 1:
        size[0] = 0;
        size[1] = 0;
        break;
      case 2:
        size[0] = 0;
        size[1] = 2;
        break;
      case 3:
        size[0] = 2;
        size[1] = 2;
        break;
      case 4:
        size[0] = 2;
        size[1] = 1;
        break;
      case 5:
        size[0] = 0;
        size[1] = 1;
        break;
      case 6:
        size[0] = 1;
        size[1] = 1;
        break;
      case 7:
        size[0] = 3;
        size[1] = 3;
    }

    return size;
  }

  /**
   * Difficulty 2 falls into the empty case 3, so the result is unchanged. Difficulty 3 and unknown
   * values keep modeZeroProgress.
   */
  static int currentScroll() {
    int var = modeZeroProgress;
    switch (selectedMode) {
      case 0:
        var = modeZeroProgress;
        break;
      case 1:
        var = modeOneProgress;
        break;
      case 2:
        var = modeTwoProgress;
      case 3:
    }

    return var;
  }

  // Any int, negative ones included.
  static int randomInt() {
    return random.nextInt();
  }

  /**
   * Returns a value from min up to max - 1. When min equals max, max comes back without drawing
   * from random.
   */
  static int randomInRange(int min, int max) {
    if (max != min) {
      int r = random.nextInt();
      if (r < 0) r = -r;
      max = r % (max - min) + min;
    }

    return max;
  }

  /**
   * The second argument is not used.
   */
  static final int getClipLeft(Graphics g, boolean ignored) {
    return g.getClipX();
  }

  private static int readByte(InputStream is) throws IOException {
    int b = is.read();
    // End of stream (-1) does not advance the consumed count.
    if (b >= 0) bytesConsumed++;
    return b;
  }

  // Reads until len bytes arrived or the stream fails; always reports len as read.
  private static int readFully(InputStream stream, byte[] buf, int off, int len) {
    int bytesRead = 0;
    int remaining = len;

    while (remaining > 0) {
      try {
        int bytesReadNow = stream.read(buf, bytesRead, remaining);
        remaining -= bytesReadNow;
        bytesRead += bytesReadNow;
        continue;
      } catch (Exception e) {
      }
      break;
    }

    bytesConsumed += len;
    return len;
  }

  /**
   * Same loop as readFully, but it reads dataStream and advances bytesRead, not bytesConsumed.
   */
  private static int readFullyFromResource(byte[] buf, int offset, int length) {
    int bytesRead2 = 0;
    int remaining = length;

    while (remaining > 0) {
      try {
        int bytesReadNow = dataStream.read(buf, bytesRead2, remaining);
        remaining -= bytesReadNow;
        bytesRead2 += bytesReadNow;
        continue;
      } catch (Exception e) {
      }
      break;
    }

    bytesRead += length;
    return length;
  }

  static final Image createPaletteImage(int[] pixels, int w, int h,
                                        boolean mutable) {
    return Image.create(pixels, w, h, mutable);
  }

  private static Sprite buildActor(int itemId, int flags, int layerIdA,
                                   int layerIdB, boolean outline, boolean flip, boolean active) {
    Sprite sprite = new Sprite();
    sprite.load(decompressBlock(itemId), 0);
    // active, not flip, decides whether the sprite is mirrored.
    if (active) {
      sprite.setFlipped(true);
    }

    // Walks bits until no set bit remains above i. For example, flags 0b101 adds layers 0 and 2.
    for (int i = 0; flags >> i != 0; i++) {
      // Layers are added only when outline is true.
      if ((flags >> i & 1) != 0 && outline) {
        sprite.addLayer(i, 0, -1, -1);
      }
    }

    // The outline needs both outline and flip.
    if (outline && flip) {
      sprite.setOutline(true);
    }

    return sprite;
  }

  /**
   * The class argument is not used; the lookup goes by path alone.
   */
  public static final InputStream loadResource(Class clazz, String path) {
    return ResourceLoader.getResourceAsStream(path);
  }

  private static String resourcePath(String filename) {
    // For example, index 2 with "/6" gives "/320_480/6".
    return resourceFolders[screenSizeIndex] + filename;
  }

  public static void loadLayout() {
    resourceNames = new String[] { resourcePath("/6") };
    if (screenSizeIndex == 0) {
      gridLeft = 248;
      gridRight = 466;
      // Relative to screenHeight, so the result depends on the height copy taken at class load.
      gridTop = 524 - screenHeight;
      gridBottom = 740 - screenHeight;
      // Sixteen rows, indexed the same as gateWidths. -1 marks a limit that is not used; rows 0 to
      // 9 have none.
      gateLimits = new int[][] {
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 105, 605, -1, -1 },
        { 150, 650, 100, 250 },
        { 150, 650, 100, 250 },
        { 150, 650, 100, 250 },
        { 68, 734, 100, 250 },
        { 150, 650, -1, -1 } 
      };
      // Must keep 16 entries in step with gateLimits in every branch.
      gateWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 250, 250, 250, 133, 250 };
      wideLayout = true;
      tileHeight = 74;
      tileWidth = 25;
    } else if (screenSizeIndex == 2) {
      gridLeft = 147;
      gridRight = 278;
      gridTop = 354 - screenHeight;
      gridBottom = 483 - screenHeight;
      gateLimits = new int[][] {
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 63, 363, -1, -1 },
        { 90, 390, 50, 200 },
        { 90, 390, 50, 200 },
        { 90, 390, 50, 200 },
        { 41, 440, 50, 200 },
        { 90, 390, -1, -1 } 
      };
      gateWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 150, 150, 150, 80, 150 };
      wideLayout = false;
      tileHeight = 44;
      tileWidth = 15;
    } else if (screenSizeIndex == 1) {
      gridLeft = 99;
      gridRight = 186;
      gridTop = 262 - screenHeight;
      gridBottom = 348 - screenHeight;
      gateLimits = new int[][] {
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 42, 242, -1, -1 },
        { 60, 260, 40, 100 },
        { 60, 260, 40, 100 },
        { 60, 260, 40, 100 },
        { 27, 293, 40, 100 },
        { 60, 260, -1, -1 } 
      };
      gateWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 100, 100, 100, 53, 100 };
      wideLayout = false;
      tileHeight = 29;
      tileWidth = 10;
    }

    if (screenSizeIndex == 0) {
      // Every branch must keep 42 pairs in the same order so an index names the same point at each
      // size.
      pointCoords = new int[][] { 
        { 449, 593 }, { 349, 656 }, 
        { 464, 721 }, { 545, 703 }, 
        { 670, 643 }, { 624, 583 }, 
        { 493, 766 }, { 296, 702 }, 
        { 417, 687 }, { 529, 627 }, 
        { 581, 752 }, { 667, 655 }, 
        { 337, 761 }, { 490, 784 }, 
        { 645, 756 }, { 540, 716 }, 
        { 437, 719 }, { 603, 611 }, 
        { 427, 774 }, { 594, 734 }, 
        { 519, 708 }, { 357, 687 }, 
        { 435, 674 }, { 660, 685 }, 
        { 325, 728 }, { 397, 783 }, 
        { 556, 778 }, { 623, 707 }, 
        { 529, 678 }, { 467, 721 }, 
        { 290, 756 }, { 399, 769 }, 
        { 472, 736 }, { 581, 759 }, 
        { 687, 721 }, { 604, 636 }, 
        { 403, 763 }, { 342, 714 }, 
        { 459, 696 }, { 537, 734 }, 
        { 636, 692 }, { 574, 772 }
      };
    } else if (screenSizeIndex == 1) {
      pointCoords = new int[][] { 
        { 179, 307 }, 
        { 139, 332 }, 
        { 185, 358 }, 
        { 218, 351 }, 
        { 268, 327 }, 
        { 249, 303 }, 
        { 197, 376 }, 
        { 118, 350 }, 
        { 166, 344 }, 
        { 211, 320 }, 
        { 232, 370 }, 
        { 266, 332 }, 
        { 134, 374 }, 
        { 196, 383 }, 
        { 258, 372 }, 
        { 216, 356 }, 
        { 174, 357 }, 
        { 241, 314 }, 
        { 170, 379 }, 
        { 237, 363 }, 
        { 207, 353 }, 
        { 142, 364 }, 
        { 174, 339 }, 
        { 264, 344 }, 
        { 130, 361 }, 
        { 158, 383 }, 
        { 222, 381 }, 
        { 249, 352 }, 
        { 211, 341 }, 
        { 186, 358 }, 
        { 116, 372 }, 
        { 159, 377 }, 
        { 188, 364 }, 
        { 232, 373 }, 
        { 274, 358 }, 
        { 241, 324 }, 
        { 161, 375 }, 
        { 136, 355 }, 
        { 183, 348 }, 
        { 214, 363 }, 
        { 254, 346 }, 
        { 229, 378 } 
      };
    } else if (screenSizeIndex == 2) {
      pointCoords = new int[][] { 
        { 269, 385 }, 
        { 209, 423 }, 
        { 278, 462 }, 
        { 327, 451 }, 
        { 402, 415 }, 
        { 374, 379 }, 
        { 295, 489 }, 
        { 177, 451 }, 
        { 250, 442 }, 
        { 317, 406 }, 
        { 348, 481 }, 
        { 400, 423 }, 
        { 202, 486 }, 
        { 294, 500 }, 
        { 387, 483 }, 
        { 324, 459 }, 
        { 262, 461 }, 
        { 361, 396 }, 
        { 256, 494 }, 
        { 356, 470 }, 
        { 311, 454 }, 
        { 214, 442 }, 
        { 261, 434 }, 
        { 396, 441 }, 
        { 195, 466 }, 
        { 238, 499 }, 
        { 333, 496 }, 
        { 373, 454 }, 
        { 317, 436 }, 
        { 280, 462 }, 
        { 174, 483 }, 
        { 239, 491 }, 
        { 283, 471 }, 
        { 348, 485 }, 
        { 412, 462 }, 
        { 362, 411 }, 
        { 241, 487 }, 
        { 205, 458 }, 
        { 275, 447 }, 
        { 322, 470 }, 
        { 381, 445 }, 
        { 344, 493 } 
      };
    }

    // Most smaller-layout values are scaled copies of index 0. For example, leftX 260 becomes 104
    // at 0.4 and 156 at 0.6. The battle (Actor) reads: leftX and rightRallyX the rally x of
    // sides 0 and 1, frameIndex its step per unit type; type0Speed to type5Speed the speeds
    // (fixed point) of types 0-5; cellPadX, cellPadY, coins, buttonWidth,
    // buttonHeight and itemCount their ranges; boardHeight the boss push-back. In the block after
    // this: iconX, iconBoxWidth, iconGap and iconBorder the chaos bar's y (empty, 1 %, 99 %, full),
    // offsetLeft/offsetTop the arrow's start and offsetNegativeX its end offset,
    // offsetNegativeY the height of effects on a unit, offsetPositiveY the spread of reinforcements
    // before their base, offsetSmall to mergeMaxOffsetX the x of a merged unit before the own base.
    if (screenSizeIndex == 0) {
      leftX = 260;
      middleX = 400;
      rightRallyX = 540;
      topY = 150;
      bottomY = screenHeight - 100;
      type0Speed = 352;
      type1Speed = 408;
      type2Speed = 384;
      type3Speed = 448;
      type4Speed = 320;
      type5Speed = 320;
      cellPadX = 72;
      cellPadY = 40;
      coins = 50;
      buttonWidth = 110;
      buttonHeight = 30;
      itemCount = 150;
      specialSpeedBonus = 100;
      frameIndex = 30;
      cameraX = 50;
      cameraY = 200;
      cellWidth = 80;
      cellHeight = 60;
      cellGap = 25;
      centerX = 90;
      centerY = 40;
      boardHeight = 300;
    } else if (screenSizeIndex == 1) {
      leftX = 104;
      middleX = 160;
      rightRallyX = 216;
      topY = 60;
      bottomY = screenHeight - 40;
      type0Speed = 140;
      type1Speed = 163;
      type2Speed = 153;
      type3Speed = 179;
      type4Speed = 128;
      type5Speed = 128;
      cellPadX = 28;
      cellPadY = 16;
      coins = 20;
      buttonWidth = 44;
      buttonHeight = 12;
      itemCount = 60;
      specialSpeedBonus = 40;
      frameIndex = 12;
      cameraX = 20;
      cameraY = 80;
      cellWidth = 32;
      cellHeight = 24;
      cellGap = 10;
      centerX = 36;
      centerY = 16;
      boardHeight = 120;
    } else if (screenSizeIndex == 2) {
      leftX = 156;
      middleX = 240;
      rightRallyX = 324;
      topY = 90;
      bottomY = screenHeight - 60;
      type0Speed = 211;
      type1Speed = 244;
      type2Speed = 230;
      type3Speed = 268;
      type4Speed = 192;
      type5Speed = 192;
      cellPadX = 43;
      cellPadY = 24;
      coins = 30;
      buttonWidth = 66;
      buttonHeight = 18;
      itemCount = 90;
      specialSpeedBonus = 60;
      frameIndex = 18;
      cameraX = 30;
      cameraY = 120;
      cellWidth = 48;
      cellHeight = 36;
      cellGap = 15;
      centerX = 54;
      centerY = 24;
      boardHeight = 180;
    }

    if (screenSizeIndex == 0) {
      barWidth = 85;
      bottleHeight = 85;
      bottleDepth = 85;
      barHeight = 240;
      barLeft = 584;
      goldBase = 584;
      expBase = 584;
      barTop = 285;
      bannerY = 20;
      frameTimer = 60;
      cycle = 36;
      fontSize = 2;
      frameCounter = -1;
      dialogDelay = 98;
      maxHp = 178;
      statRange = 360;
      iconY = 115;
      iconX = 102;
      iconBoxWidth = 91;
      iconGap = 15;
      iconBorder = 5;
      offsetLeft = -50;
      offsetTop = 20;
      offsetNegativeX = -80;
      offsetNegativeY = -30;
      offsetPositiveY = 30;
      offsetSmall = 10;
      mergeMaxOffsetX = 100;
      spawnTopY = 100;
      panelBottomY = screenHeight - 100;
      labelX = 140;
      bannerX = 155;
      endBannerY = 98;
      bannerSpeed = 50;
    } else if (screenSizeIndex == 1) {
      barWidth = 34;
      bottleHeight = 34;
      bottleDepth = 34;
      barHeight = 96;
      barLeft = 233;
      goldBase = 233;
      expBase = 233;
      barTop = 114;
      bannerY = 8;
      frameTimer = 24;
      cycle = 14;
      fontSize = 1;
      frameCounter = 0;
      dialogDelay = 39;
      maxHp = 71;
      statRange = 192;
      iconY = 46;
      iconX = 40;
      iconBoxWidth = 36;
      iconGap = 6;
      iconBorder = 2;
      offsetLeft = -20;
      offsetTop = 8;
      offsetNegativeX = -32;
      offsetNegativeY = -12;
      offsetPositiveY = 12;
      offsetSmall = 4;
      mergeMaxOffsetX = 40;
      spawnTopY = 40;
      panelBottomY = screenHeight - 40;
      labelX = 56;
      bannerX = 62;
      endBannerY = 39;
      bannerSpeed = 20;
    } else if (screenSizeIndex == 2) {
      barWidth = 50;
      bottleHeight = 50;
      bottleDepth = 50;
      barHeight = 144;
      barLeft = 350;
      goldBase = 350;
      expBase = 350;
      barTop = 171;
      bannerY = 12;
      frameTimer = 36;
      cycle = 22;
      fontSize = 0;
      frameCounter = 0;
      dialogDelay = 58;
      maxHp = 106;
      statRange = 247;
      iconY = 69;
      iconX = 61;
      iconBoxWidth = 54;
      iconGap = 9;
      iconBorder = 3;
      offsetLeft = -30;
      offsetTop = 12;
      offsetNegativeX = -48;
      offsetNegativeY = -18;
      offsetPositiveY = 18;
      offsetSmall = 6;
      mergeMaxOffsetX = 60;
      spawnTopY = 60;
      panelBottomY = screenHeight - 60;
      labelX = 86;
      bannerX = 93;
      endBannerY = 59;
      bannerSpeed = 30;
    }

  }

  /**
   * Heights of 800 and up pick index 0, 480 to 799 pick index 2, and anything lower picks index 1.
   */
  public static void setScreenSize(int height) {
    if (height >= 800) {
      screenSizeIndex = 0;
    } else if (height < 800 && height >= 480) {
      screenSizeIndex = 2;
    } else {
      screenSizeIndex = 1;
    }

    // The logical size is landscape: index 0 is 800x480, index 1 is 320x240, index 2 is 480x320.
    switch (screenSizeIndex) {
      case 0:
        Settings.screenWidth = 800;
        Settings.screenHeight = 480;
        break;
      case 1:
        Settings.screenWidth = 320;
        Settings.screenHeight = 240;
        break;
      case 2:
        Settings.screenWidth = 480;
        Settings.screenHeight = 320;
    }
    screenWidth = Settings.screenWidth;
    screenHeight = Settings.screenHeight;

    // Must run after screenSizeIndex is set, since every layout table is chosen by it.
    loadLayout();
  }

  private static void setMenuState(int index, byte value) {
    screenMode[index] = value;
  }

  private static void updateLayer(int layerIndex, int elapsed, int value) {
    // The clip is saved before the cell effects run, and graphics must already be set.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();

    // Every cell of the layer is visited; the clip is restored only if at least one reports a
    // change.
    boolean modified = false;
    for (int i = 0; i < cellData[layerIndex].length; i++) {
      boolean result = applyCellEffect(layerIndex, i, elapsed, value, false);
      modified |= result;
    }

    if (modified) {
      setClip(graphics, clipX, clipY, clipW, clipH);
    }

  }

  private static void requestSprite(int spriteIndex, int palette, int mode,
                                    int initValue) {
    // the debug messages below are built but never printed
    if (mode == 0) {
      StringBuffer sb = new StringBuffer();
      sb.append("Requesting load of sprite : ").append(spriteIndex);
      boolean newPaletteBits = false;
      // True when the request holds a palette bit the current mask lacks. For example, current
      // 0b0011 and request 0b0101 gives bit 2 as new.
      if ((~(buildItemMask(spriteIndex)) & palette) != 0) {
        newPaletteBits = true;
      }

      boolean newLoadFlags = false;
      // Same test for load flags, with the three mode bits masked off before comparing.
      if ((~(spriteFlags[spriteIndex] & ~7) & initValue) != 0) {
        newLoadFlags = true;
      }

      if (newPaletteBits) {
        new StringBuffer().append("old pal : ").append(buildItemMask(spriteIndex));
        new StringBuffer().append("request pal : ").append(palette);
      }

      if (newLoadFlags) {
        new StringBuffer().append("old load flags : ").append(spriteFlags[spriteIndex] & ~7);
        new StringBuffer().append("request load flags : ").append(initValue);
      }

      // A loaded sprite is kept unless the request adds new palette or load-flag bits.
      if (sprites[spriteIndex] != null && !newPaletteBits && !newLoadFlags) {
        return;
      }
    } else if (mode == 1) {
      // Bit 0 marks a pending mode-0 request; a mode-1 request drops it before anything is
      // recorded.
      if ((spriteFlags[spriteIndex] & 1) != 0) {
        spriteFlags[spriteIndex] = 0;
      }

      // With nothing loaded there is nothing to act on, so no request is recorded.
      if (sprites[spriteIndex] == null) {
        return;
      }
    }

    // Low three bits hold the mode bit and higher bits hold the load flags, so initValue should
    // leave bits 0 to 2 clear. For example, mode 1 with initValue 8 stores 2 | 8 = 10.
    spriteFlags[spriteIndex] = (byte) (1 << mode | initValue);
    shortTable[spriteIndex] = (short) palette;

    StringBuffer sb = new StringBuffer();
    sb.append("Request action: ").append(mode).append(" : for sprite : ")
        .append(spriteIndex);
  }

  private static void drawUnitInfo(int index, int tile, int firstCol, int secondCol, int thirdCol) {
    // All three entries are cleared first, so text from an earlier unit does not stay when fewer
    // values are shown.
    setStringEntry(7, firstCol, "");
    setStringEntry(7, secondCol, "");
    setStringEntry(7, thirdCol, "");
    setStringEntry(7, firstCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][0]).toString());
    // The tile value encodes which of entries 1 to 3 are nonzero: 51, 52 and 53 for one alone, 54
    // for 1 and 2, 55 for 1 and 3, 56 for 2 and 3.
    if (UpgradeTable.shapes[index][1] != 0) {
      if (UpgradeTable.shapes[index][2] != 0) {
        if (UpgradeTable.shapes[index][3] == 0) {
          setTileValue(7, tile, 6, 54);
          setStringEntry(7, secondCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][1]).toString());
          setStringEntry(7, thirdCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][2]).toString());
        }
      } else if (UpgradeTable.shapes[index][3] != 0) {
        setTileValue(7, tile, 6, 55);
        setStringEntry(7, secondCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][1]).toString());
        setStringEntry(7, thirdCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][3]).toString());
      } else {
        setTileValue(7, tile, 6, 51);
        setStringEntry(7, secondCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][1]).toString());
      }
    } else if (UpgradeTable.shapes[index][2] != 0) {
      if (UpgradeTable.shapes[index][3] != 0) {
        setTileValue(7, tile, 6, 56);
        setStringEntry(7, secondCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][2]).toString());
        setStringEntry(7, thirdCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][3]).toString());
      } else {
        setTileValue(7, tile, 6, 52);
        setStringEntry(7, secondCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][2]).toString());
      }
    } else if (UpgradeTable.shapes[index][3] != 0) {
      setTileValue(7, tile, 6, 53);
      setStringEntry(7, secondCol, new StringBuffer().append("").append(UpgradeTable.shapes[index][3]).toString());
    }

  }

  private static void drawWithParams(int mode, int id, int width, int height, int[] params) {
    // Keeps the caller's array itself, so later changes to params are seen through boundsBuffer.
    boundsBuffer = params;
    enterLevel(mode, id, width, height, boundsBuffer, 2);
  }



   public static int[][] cells;
   public static int gameStatus;
   private static byte[] configBytes;
   public static int[] tableRecord;
   public static int menuState;
   public static int[] eventRecord;
   private static int scrollX;
   private static int scrollTimer;
   private static int nextScreen;
   private static Hashtable intCache;
   private static int[] workBuffer;
   private static RecordStorage archive;
   public static int x;
   public static int y;
   static final boolean debugEnabled = Settings.mixerOn || Settings.stereoPan;
   private static int[] defaultFrames;
   private static int[] marqueeTime;
   private static int[] marqueeDelay;
   private static String[] marqueeText;
   private static int[] marqueeOffset;
   private static int[] marqueeWidth;
   private static int[] marqueeSpeed;
   private static int[] flagEvents;
   private static int[] flagTimers;
   private static Sprite currentView;
   private static Sprite fontDefault;
   private static int menuTimeout;
   private static int elapsedTicks;
   private static int confirmIcon;
   private static int confirmText;
   private static int confirmAction = -1;
   private static int confirmLayout;
   private static int[] cost;
   private static int costType;
   private static int[][] messages;
   private static String[] messageTexts;
   private static int previousScreen;

private static void enterLevel(int popupType, int popupX, int popupY, int popupKind, int[] popupData, int popupResult) {
  cGame.confirmIcon = popupX;
  cGame.confirmText = popupY;
  cGame.confirmAction = popupKind;
  cGame.confirmLayout = popupType;
  cGame.cost = popupData;
  cGame.costType = popupResult;
  // The current screen is saved before it is hidden so it can be returned to after the popup.
  previousScreen = activeScreen;
  updateSpriteFlags(activeScreen, false, true);
  updateSpriteFlags(4, true, true);
  setLevel(4);
  // Popup kinds 0, 6, 7, 8 and 11 pick their own stage; every other kind uses stage 2.
  switch(popupKind) {
  case 0:
    applyStage(8, true);
    break;
  case 6:
    applyStage(5, true);
    break;
  case 8:
  case 7:
    applyStage(4, true);
    break;
  case 11:
    applyStage(7, true);
    break;
  default:
    applyStage(2, true);
    break;
  }
}

// Closes the popup enterLevel opened and shows the page under it again; with detail, that page's
// detail view slides back in for the caller to fill.
private static void closeConfirm(boolean detail) {
  updateSpriteFlags(4, false, true);
  updateSpriteFlags(previousScreen, true, true);
  setLevel(previousScreen);
  if(detail) {
    setPendingFlag(1, true);
  }
}

// Hub button 1 and Back. A popup is cancelled back to the page under it (finishMenuTransition
// restores pendingMenu); an accepted one stays until the hub tick applies and closes it. On a
// page it is the page's own step back.
private static void advanceTurn() {
  if(activeScreen == 4) {
    if(confirmPending) {
      return;
    }
    pendingMenu = previousScreen;
  }
  finishMenuTransition();
}

private static void setStringEntry(int row, int col, String text) {
  cachedLabels[row][col] = text;
}

public static void addPopup(int posX, int posY, String string, int lifetime, int i2, int textPalette, int moveDirection, int iconFrame) {
  int slotIndex = 0;
  // Thirty slots; a slot counts as free while its third field is 0, so text given lifetime = 0 leaves
  // its slot reusable at once. When all slots are busy the text is dropped.
  while(slotIndex < 30) {
    if(messages[slotIndex][2] != 0) {
      // Shift down past an occupied slot that overlaps this position
      if(posX >= messages[slotIndex][0] && posX <= messages[slotIndex][0] + 40 && posY >= messages[slotIndex][1] && posY <= messages[slotIndex][1] + 10) {
        posY += 10;
      }
      slotIndex++;
      continue;
    }
    messages[slotIndex][0] = posX;
    messages[slotIndex][1] = posY;
    messages[slotIndex][2] = lifetime;
    messages[slotIndex][3] = 0;
    messages[slotIndex][4] = textPalette;
    messages[slotIndex][5] = moveDirection;
    messages[slotIndex][6] = iconFrame;
    messageTexts[slotIndex] = string;
    break;
  }
}

private static void setSpriteFlag(int tileIndex, int slotIndex, boolean b) {
  cellData[tileIndex][slotIndex][10] = (short) (b ? 1 : 0);
}

static void enterState(int nextScreen, boolean b) {
  cGame.nextScreen = nextScreen;
  // Stage 14 is queued for later while stage 4 is set at once.
  currentMode = 14;
  activeFrames = defaultFrames;
  refreshScreen();
  setStage(4);
}

private static void updateSpriteFlags(int index, boolean show, boolean notify) {
  flagTimers[index] = 0;
  // Hiding with notify leaves the stored state unchanged and only posts event 7; showing always
  // stores true and posts the event twice when notify is set.
  if(show || !show && !notify) {
    flagStates[index] = show;
  }
  if(show) {
    dispatch(flagEvents[index], 0, 0);
  }
  if(notify) {
    int event = flagEvents[index];
    if(show) {
      dispatch(event, 6, 0);
    }
    else {
      dispatch(event, 7, 0);
    }
  }
}

private static void writeInt(int value, byte[] buffer, int offset) {
    // Big-endian order; 0x01020304 is stored as 01 02 03 04. The cast keeps only the low 8 bits,
    // so >> and >>> give the same byte.
    buffer[offset] = (byte) (value >> 24);
    buffer[offset + 1] =  (byte) (value >>> 16);
    buffer[offset + 2] = (byte) (value >>> 8);
    buffer[offset + 3] = (byte) value;
}

private static void setRgbColor(Graphics graphics, int red, int green, int blue) {
      // Each component must lie in 0 to 255; a larger green, such as 256, spills into the red
      // bits.
      graphics.setColor(red << 16 | green << 8 | blue);
}

static void drawShadedRect(Graphics graphics, int posX, int posY, int rectWidth, int rectHeight, int lineColor) {
  // The top byte of lineColor is the alpha for all four edges and the low 24 bits the color.
  int lineAlpha = lineColor >>> 24;
  lineColor &= 0xFFFFFF;
  drawAlphaLine(graphics, posX + 1, posY, posX + rectWidth, posY, lineColor, lineAlpha, lineAlpha);
  drawAlphaLine(graphics, posX, posY, posX, posY + rectHeight, lineColor, lineAlpha, lineAlpha);
  drawAlphaLine(graphics, posX + rectWidth, posY + rectHeight, posX + rectWidth, posY, lineColor, lineAlpha, lineAlpha);
  drawAlphaLine(graphics, posX + rectWidth + 1, posY + rectHeight, posX, posY + rectHeight, lineColor, lineAlpha, lineAlpha);
}


static final void drawRectOutline(Graphics graphics, int x, int y, int w, int h, int aw, int ah) {
   graphics.drawRoundRect(x, y, w, h, aw, ah);
}


public static void drawGradientStrip(Graphics graphics, int i, int i0, int i1, int i2, int i3,
                                       int i4, int i5) {
  int i6 = i3 >> 16 & 0xFF;
  int i7 = i3 >> 8 & 0xFF;
  int i8 = i3 & 0xFF;
  int i9 = (i4 >> 16 & 0xFF) - i6;
  int i10 = (i4 >> 8 & 0xFF) - i7;
  int i11 = (i4 & 0xFF) - i8;
  int i12 = i1 + i - 1;
  int i13 = i2 + i0 - 1;
  // i3, i4 and i14 are reused as red, green and blue accumulators in 16.16 fixed point so the
  // per-line step keeps its fraction.
  i3 = i6 << 16;
  i4 = i7 << 16;
  int i14 = i8 << 16;
  // i5 selects the direction: 4 right-to-left, 8 left-to-right, 16 bottom-up, 32 top-down
  if(i5 == 4) {
     int i18 = Math.max(i12 - i, 1);
     // Example: red from 0 to 255 across 256 columns gives a step of (255 << 16) / 255 = 65536,
     // one level per column.
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i12; i19 >= i; --i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i19, i0, i19, i13);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
  else if(i5 == 8) {
     int i18 = Math.max(i12 - i, 1);
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i; i19 <= i12; ++i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i19, i0, i19, i13);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
  else if(i5 == 16) {
     int i18 = Math.max(i13 - i0, 1);
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i13; i19 >= i0; --i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i, i19, i12, i19);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
  else if(i5 == 32) {
     int i18 = Math.max(i13 - i0, 1);
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i0; i19 <= i13; ++i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i, i19, i12, i19);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
}

private static void drawImageSafe(Graphics graphics, Image image, int posX, int posY, int i1, boolean b) {
  try {
    graphics.drawImage(image, posX, posY, 20);
  }
  catch(Exception e) {}
}

private static void drawTextAligned(Graphics graphics, String string, int posX, int posY, int boxWidth, int boxHeight,
                                      int vAlign, int hAlign) {
  int textAnchor;
  // vAlign places the text vertically in a box of height boxHeight (0 top, 1 middle, 2 bottom) and hAlign
  // horizontally in width boxWidth; the two switch results are ORed into one anchor.
  switch(vAlign) {
  case 0:
    textAnchor = 16;
    break;
  case 1:
    posY += boxHeight >> 1;
    textAnchor = 2;
    break;
  case 2:
    posY += boxHeight;
    textAnchor = 32;
    break;
  default:
    posY = 0;
    textAnchor = 0;
    break;
  }
  int anchorX;
  switch(hAlign) {
  case 0:
    anchorX = posX;
    textAnchor |= 4;
    break;
  case 1:
    anchorX = (boxWidth >> 1) + posX;
    textAnchor |= 1;
    break;
  case 2:
    anchorX = posX + boxWidth;
    textAnchor |= 8;
    break;
  default:
    anchorX = 0;
    break;
  }
  // Scrolled text is centred vertically on posY instead of using the anchor.
  int marqueeY = posY - (currentView.getHeight() >> 1);
  currentView.measure(string, (String)null);
  // Text wider than its box scrolls inside one of ten marquee slots
  if(Sprite.measuredWidth > boxWidth) {
    int foundSlot = -1;
    for(int marqueeSlot = 0; marqueeSlot < 10; ++marqueeSlot) {
      if(marqueeText[marqueeSlot] != null && string.equals(marqueeText[marqueeSlot])) {
        foundSlot = marqueeSlot;
        break;
      }
    }
    // A string already in a slot keeps its offset; a new one starts at offset 0, and when all ten
    // slots are taken it is not drawn this frame.
    if(foundSlot == -1) {
      int marqueeSlot = -1;
      for(int freeIndex = 0; freeIndex < 10; ++freeIndex) {
        if(marqueeText[freeIndex] == null) {
          marqueeSlot = freeIndex;
          break;
        }
      }
      if(marqueeSlot != -1) {
        marqueeTime[marqueeSlot] = 0;
        marqueeDelay[marqueeSlot] = 0;
        marqueeText[marqueeSlot] = string;
        marqueeOffset[marqueeSlot] = 0;
        marqueeWidth[marqueeSlot] = boxWidth;
        marqueeSpeed[marqueeSlot] = 20;
        marqueeTime[marqueeSlot] += frameDelta;
        setClip(cGame.graphics, posX, 0, boxWidth, screenHeight);
        currentView.drawString(graphics, string, posX, marqueeY, 0);
        setClip(cGame.graphics, 0, 0, screenWidth, screenHeight);
      }
      return;
    }
    marqueeTime[foundSlot] += frameDelta;
    setClip(cGame.graphics, posX, 0, boxWidth, screenHeight);
    currentView.drawString(graphics, string, posX - marqueeOffset[foundSlot], marqueeY, 0);
    setClip(cGame.graphics, 0, 0, screenWidth, screenHeight);
    return;
  }
  // Draws statusText, not string, so a caller must set statusText first as drawTextEffect does.
  currentView.drawString(graphics, statusText, anchorX, posY, textAnchor);
}

/** Makes font view index (0 fontA, 1 fontB, 2 fontC) the one the text helpers draw with. */
static void switchView(int index) {
  currentView = index == 2 ? fontC : index == 1 ? fontB : fontA;
}

private static void drawTextEffect(Graphics graphics, String string, int posX, int posY, int boxWidth, int boxHeight,
                                     int vAlign, int hAlign, int fontIndex, int textPalette, int textMode, boolean outlined) {
  if(string != null) {
    int textAnchor = 0;
    int anchorY;
    switch(vAlign) {
    case 0:
      textAnchor = 16;
      anchorY = posY;
      break;
    case 1:
      textAnchor = 2;
      anchorY = (boxHeight >> 1) + posY;
      break;
    case 2:
      textAnchor = 32;
      anchorY = posY + boxHeight;
      break;
    default:
      anchorY = 0;
      break;
    }
    int anchorX;
    switch(hAlign) {
    case 0:
      anchorX = posX;
      textAnchor |= 4;
      break;
    case 1:
      anchorX = (boxWidth >> 1) + posX;
      textAnchor |= 1;
      break;
    case 2:
      anchorX = posX + boxWidth;
      textAnchor |= 8;
      break;
    default:
      anchorX = 0;
      break;
    }
    statusText = string;
    switchView(fontIndex);
    int savedPalette = currentView.getPalette();
    if(textPalette >= 0) currentView.setPalette(textPalette);
    if(textMode == 2) {
      int[] bounds = computeTextBounds(boxWidth, boxHeight);
      short[] wrappedLines = currentView.wrapText(statusText, boxWidth, true);
      if(outlined) {
        currentView.setPalette(1);
        currentView.drawWrapped(graphics, statusText, wrappedLines, anchorX, anchorY - 1, 0, -1, textAnchor, -1, false);
        currentView.setPalette(textPalette);
      }

      currentView.drawWrapped(graphics, statusText, wrappedLines, anchorX, anchorY, 0, -1, textAnchor, -1, false);
      for(int i14 = 0; i14 < bounds.length; i14 += 3) {
        if(bounds[i14 + 2] != -1) {
          currentView.advance(currentView.charWidth(65));
        }
      }
    }
    else if(textMode == 3) {
      if(outlined) {
        currentView.setPalette(1);
        drawTextAligned(graphics, statusText, posX - 1, posY, boxWidth, boxHeight, vAlign, hAlign);
        currentView.setPalette(textPalette);
      }

      drawTextAligned(graphics, statusText, posX, posY, boxWidth, boxHeight, vAlign, hAlign);
    }
    else if(textMode == 4) {
      // Vertically scrolling text that wraps around once it has passed
      short[] wrappedLines = currentView.wrapText(statusText, boxWidth, true);
      // wrappedLines[0] is taken as the line count; with 10 pixel lines, 2 pixel spacing, 4 lines and a 40
      // pixel box the loop length is 48 + 20 = 68.
      int i14 = (currentView.getLineHeight() + currentView.getLineSpacing()) * wrappedLines[0] + (boxHeight >> 1);
      setClip(cGame.graphics, posX, posY, boxWidth, boxHeight);
      if(outlined) {
        currentView.setPalette(1);
        currentView.drawWrapped(graphics, statusText, wrappedLines, anchorX - 1, anchorY - scrollX, 0, -1, textAnchor, -1, false);
        currentView.setPalette(textPalette);
      }

      currentView.drawWrapped(graphics, statusText, wrappedLines, anchorX, anchorY - scrollX, 0, -1, textAnchor, -1, false);
      // A second copy is drawn one loop length lower so the text wraps without a gap.
      if(scrollX < i14 && scrollX + boxHeight >= i14) {
        if(outlined) {
          currentView.setPalette(1);
          currentView.drawWrapped(graphics, statusText, wrappedLines, anchorX - 1, anchorY + i14 - scrollX, 0, -1, textAnchor, -1, false);
          currentView.setPalette(textPalette);
        }

        currentView.drawWrapped(graphics, statusText, wrappedLines, anchorX, anchorY + i14 - scrollX, 0, -1, textAnchor, -1, false);
      }

      if(scrollX + 3 >= i14) {
        scrollX = 0;
        scrollTimer = 0;
      }

      // The text holds still for 46 calls after each reset, then moves 3 pixels per call.
      if(scrollTimer > 45) {
        scrollX += 3;
      }
      else {
        ++scrollTimer;
      }

      setClip(cGame.graphics, 0, 0, screenWidth, screenHeight);
    }
    else {
      computeTextBounds(boxWidth, boxHeight);
      if(outlined) {
        // The outline comes from four diagonal copies in palette 0 under the main text.
        currentView.setPalette(0);
        currentView.drawString(graphics, statusText, anchorX - 1, anchorY + 1, textAnchor);
        currentView.drawString(graphics, statusText, anchorX + 1, anchorY + 1, textAnchor);
        currentView.drawString(graphics, statusText, anchorX - 1, anchorY - 1, textAnchor);
        currentView.drawString(graphics, statusText, anchorX + 1, anchorY - 1, textAnchor);
        currentView.setPalette(textPalette);
      }

      currentView.drawString(graphics, statusText, anchorX, anchorY, textAnchor);
    }

    // The palette and font are restored, so a view chosen through fontIndex lasts for this call only.
    currentView.setPalette(savedPalette);
    currentView = fontDefault;
  }

}


static final void drawIndexedImage(Graphics graphics, int[] ia, int rgbOffset, int i0, int posX, int posY, int i3,
                                     int i4, boolean processAlpha, boolean b0, int transformFlags, int i6, boolean b1) {
  int rgbHeight;
  int scanLength;
  int[] drawnPixels;
  if(transformFlags != 0) {
    if((transformFlags & 4) != 0) {
      scanLength = i4;
      rgbHeight = i3;
    }
    else {
      scanLength = i0;
      rgbHeight = 0;
      i0 = i4;
      i4 = i3;
    }
    drawnPixels = Sprite.transformRGB(ia, i4, i0, transformFlags, (int[])null);
    if((transformFlags & 4) == 0) rgbHeight = i0;
  }
  else {
    rgbHeight = i4;
    i4 = i3;
    scanLength = i0;
    drawnPixels = ia;
  }

  graphics.drawRGB(drawnPixels, rgbOffset, scanLength, posX, posY, i4, rgbHeight, processAlpha);
}


public static final void drawPixels(Image image, int[] ia, int rgbOffset, int scanLength, int srcX, int srcY, int areaWidth, int areaHeight) {
  image.getRGB(ia, rgbOffset, scanLength, srcX, srcY, areaWidth, areaHeight);
}

private static void showMessage(String string) {
   elapsedTicks = 0;
   // The message stays up for 3000 in the units that elapsedTicks counts.
   menuTimeout = 3000;
   setMusicFlag(true);
   setStringEntry(18, 1, string);
}

private static void drawSprite(String string, int tileIndex, int slotIndex, int shiftX, int shiftY) {
  Graphics graphics = cGame.graphics;
  if(string == null) return;
  short[] cellValues = cellData[tileIndex][slotIndex];
  drawTextEffect(graphics, string, cellValues[2] + shiftX, cellValues[3] + shiftY, cellValues[5], cellValues[6], cellValues[10], cellValues[9], cellValues[7], cellValues[8], cellValues[12], cellValues[19] == 1);
}

private static void writeRecord(String string, byte[] ba, int recordOffset, int recordLength, byte[] ba0) {
  try {
    loadFontFile(string);
    if(archive.getRecordCount() > 0)
      archive.setRecord(1, ba, recordOffset, recordLength);
    else
      archive.addRecord(ba, recordOffset, recordLength);
  }
  catch(StoreException e) {}

  closeResource();
}

private static void clearFlags(boolean flag) {
     for (int i = 0; i < flagCount; i++) {
        flagStates[i] = false;
     }
}

private static void setOption(boolean i, int k, int v) {
   Integer key = new Integer(k);
   Hashtable cache = intCache;
   if ((Integer) (cache.get(key)) != null) {
      cache.remove(key);
   }
   cache.put(key, new Integer(v));
}

private static void parseRecords(byte[] data) {
  int pos = 0;
  while(pos < data.length) {
    // Each record is a list of shorts; the fifth one holds the payload length
    int length = readShortLE(data, pos + 8) + 5;
    // Example: a length short of 3 gives 3 + 5 = 8 shorts, so pos moves 16 bytes; the loop expects
    // data to end on a whole record.
    int[] rec = new int[length];
    for(int k = 0; k < length; k++) {
      rec[k] = readShortLE(data, pos);
      pos += 2;
    }
    switch(rec[0]) {
    case 1000:
      headerRecord = rec;
      continue;
    case 1001:
      continue;
    case 1002:
      if(rec[5] == 5) {
        // A record of kind 5 fills two effect slots, 0 and 6, with separate actors.
        fxSprites[0] = Actor.create(rec);
        fxSprites[6] = Actor.create(rec);
        continue;
      }
      if(rec[5] == 14) {
        // Works on a copy so rec keeps the stored values; currentLevel 8 gives copy[5] = 8 / 6 + 15 =
        // 16 and copy[6] = 8 % 6 = 2, while bonus mode always uses 21 and 5.
        int[] copy = new int[rec.length];
        System.arraycopy(rec, 0, copy, 0, rec.length);
        if(bonusMode) {
          copy[5] = 21;
          copy[6] = 5;
        }
        else {
          copy[5] = currentLevel / 6 + 15;
          copy[6] = currentLevel % 6;
        }
        Actor.create(copy);
        continue;
      }
      if(rec[5] == 4) {
        Actor.create(rec);
        continue;
      }
      Actor.create(rec);
      continue;
    case 1003:
      // Player slot 2 is only filled in game mode 1; the break leaves the switch and the loop goes
      // on as with continue.
      if(rec[12] == 2) {
        if(difficulty == 1) {
          players[rec[12]] = Actor.create(rec);
        }
        break;
      }
      players[rec[12]] = Actor.create(rec);
      continue;
    case 1004:
      fxSprites[rec[15]] = Actor.create(rec);
      continue;
    case 1005:
      // kind 1005 is the particle actor spawnEffect builds; 1007 the timed effect of spawnUnit
      eventRecord = rec;
      continue;
    case 1006:
      Actor.create(rec);
      continue;
    case 1007:
      tableRecord = rec;
      continue;
    default:
      Actor.create(rec);
      break;
    }
  }
}

private static boolean consumeStateChange() {
  boolean applied;
  // Both flags are needed; only the request is cleared, so readiness carries over to the next
  // request.
  if(buttonDown && confirmPressed) {
    setStage(currentMode);
    buttonDown = false;
    currentMode = -1;
    applied = true;
  }
  else {
    applied = false;
  }
  return applied;
}

static final boolean isDirty(int bit) {
  // bit must lie in 0 to 31; Java uses only the low five bits of the shift count.
  return (dirtyMask & 1 << bit) != 0;
}

private static boolean inRect(int px, int py, int left, int top, int right, int bottom) {
  // All four edges count as inside.
  return px >= left && px <= right && py >= top && py <= bottom;
}



    static final boolean DEBUG = Settings.mixerOn || Settings.stereoPan;

    // ===== Viewport / core render flags =====
    static boolean pixelsDirty;

    // --- Animation / loop state ---
    public static int cameraY;

    static boolean destroyed;
    private static int clearLimit = 25;
    static int drawWidth, drawHeight;
    static int origWidth;
    static int origHeight;

    // ===== Stage-to-level mapping =====
    private static int[] levelOf;

    // ===== Core arrays =====
    private static boolean[] completedFlags;

    public static int gameState;
    public static int gameSubState;
    public static int[] gameValues;

    // ===== Key state =====
    private static int pressedKey;
    private static int releasedKey;
    private static int heldKey;
    private static int lastKey;
    private static int keyRepeat;
    private static int keyHoldTime;

    // ===== Resource data =====
    private static byte[] resourceBytes;
    private static short[] shortValues;
    private static short[] blockStarts;
    private static int blockIndex;
    private static int[] entryValues;

    /**
     * Draws one cell by the type code in cd[0]. Only type 107 returns true; every other path,
     * drawn or not, returns false.
     */
    private static boolean applyCellEffect(int levelIndex, int cellIndex, int originX, int originY, boolean nested) {
        short[] cd = cellData[levelIndex][cellIndex];
        switch (cd[0]) {
            case 101:
                if (cd[10] != 0) {
                    drawTileSprite(graphics, levelIndex, cellIndex, originX, originY);
                    return false;
                }
                break;
            case 103:
                drawTileTint(graphics, levelIndex, cellIndex, originX, originY);
                return false;
            case 104:
                if (cd[14] != 0) {
                    drawTileTint(graphics, levelIndex, cellIndex, originX, originY);
                    return false;
                }
                break;
            case 102:
                if (cachedLabels[levelIndex][cellIndex] != null && cd[18] != 0) {
                    drawSprite(cachedLabels[levelIndex][cellIndex], levelIndex, cellIndex, originX, originY);
                    return false;
                }
                break;
            case 105:
                if (cd[7] != 0) {
                    // gradient fill: 9..12 are the ARGB of the first colour, 13..16 of the second,
                    // 8 selects the direction of the gradient
                    int sx = cd[2] + originX;
                    int sy = cd[3] + originY;
                    short w = cd[5];
                    short h = cd[6];
                    int a1 = cd[9] & 255;
                    int r1 = cd[10] & 255;
                    int g1 = cd[11] & 255;
                    int b1 = cd[12] & 255;
                    int a2 = cd[13] & 255;
                    int r2 = cd[14] & 255;
                    int g2 = cd[15] & 255;
                    int b2 = cd[16] & 255;
                    int color1 = (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
                    int color2 = (a2 << 24) | (r2 << 16) | (g2 << 8) | b2;
                    int dir;
                    switch (cd[8]) {
                        case 0:
                            dir = 16;
                            break;
                        case 1:
                            dir = 32;
                            break;
                        case 2:
                            dir = 4;
                            break;
                        case 3:
                            dir = 8;
                            break;
                        default:
                            dir = 16;
                            break;
                    }

                    // fully opaque colours are filled directly, otherwise the gradient is built in a pixel buffer
                    if (a1 == 255 && a2 == 255) {
                        drawGradientStrip(graphics, sx, sy, w, h, color1, color2, dir);
                    } else {
                        int span;
                        int steps;
                        // For 16 and 32 the colour changes row by row down the height and the
                        // buffer is rowSize wide, tiled across the width. For 4 and 8 it changes
                        // column by column across the width and is tiled down the height.
                        if (dir != 16 && dir != 32) {
                            span = h;
                            steps = w;
                        } else {
                            span = w;
                            steps = h;
                        }
                        int endColor;
                        // For 8 and 32 the colours are swapped, so the gradient runs from the
                        // first colour to the second; for 4 and 16 it runs from the second to the
                        // first.
                        if (dir != 4 && dir != 16) {
                            endColor = color2;
                            color2 = color1;
                        } else {
                            endColor = color1;
                        }
                        // color2 now holds the start colour and advances along the gradient

                        int[] tempArray = Sprite.allocBuffer(null);
                        int rowSize;
                        // The buffer holds steps lines of rowSize pixels, so rowSize is capped to
                        // fit it. If the buffer held 4096 ints and steps were 64, rowSize would be
                        // at most 64, and a span of 200 would be drawn in chunks of 64, 64, 64 and
                        // 8.
                        if (span < tempArray.length / steps) {
                            rowSize = span;
                        } else {
                            rowSize = tempArray.length / steps;
                        }

                        // Alpha is read with >>> so an opaque 0xFF byte is not sign-extended into
                        // a negative start value.
                        int c1a = (color2 >>> 24);
                        int c1r = (color2 >> 16) & 0xFF;
                        int c1g = (color2 >> 8) & 0xFF;
                        int c1b = (color2 & 0xFF);

                        // a forward iterating fixed point linear interpolation.
                        int c2r = (endColor >> 16) & 0xFF;
                        int c2g = (endColor >> 8) & 0xFF;
                        int c2b = (endColor & 0xFF);

                        // One step is dropped so the deltas split the range into steps-1 intervals
                        // and the last written row lands exactly on the end colour. For 5 steps
                        // from red 0 to 200 the delta is (200 << 16) / 4, giving rows 0, 50, 100,
                        // 150, 200.
                        steps--;
                        int deltaA = (((endColor >>> 24) - c1a) << 16) / Math.max(steps, 1);
                        int deltaR = ((c2r - c1r) << 16) / Math.max(steps, 1);
                        int deltaG = ((c2g - c1g) << 16) / Math.max(steps, 1);
                        int deltaB = ((c2b - c1b) << 16) / Math.max(steps, 1);

                        int fixedA = (c1a << 16);
                        int fixedR = (c1r << 16);
                        int fixedG = (c1g << 16);
                        int fixedB = (c1b << 16);

                        int lineJump;
                        short pixelStride;
                        if (dir != 4 && dir != 8) {
                            pixelStride = 1;
                            lineJump = 0;
                        } else {
                            // After a column of rowSize pixels written with stride w, the position
                            // has moved w*rowSize ahead; this takes it back to the top row, one
                            // column right. With w 3 and rowSize 2, column 0 writes 0 and 3, ends
                            // at 6, and 6 - 6 + 1 = 1 starts column 1.
                            lineJump = -(w * rowSize) + 1;
                            pixelStride = w;
                        }
                        int gradientpos = 0;

                        // The colour for line i is written before it is advanced, so the first
                        // line gets the start colour exactly; the value computed after the last
                        // line is never used.
                        for (int i = 0; i < steps + 1; i++) {
                            for (int j = rowSize - 1; j >= 0; j--) {
                                tempArray[gradientpos] = color2;
                                gradientpos += pixelStride;
                            }
                            fixedA += deltaA;
                            fixedR += deltaR;
                            fixedG += deltaG;
                            fixedB += deltaB;
                            gradientpos += lineJump;

                            // Quantize to 8-bit here
                            int a_8bit = (fixedA << 8) & 0xFF000000;
                            int r_8bit = fixedR & 0x00FF0000;
                            int g_8bit = (fixedG >> 8) & 0x0000FF00;
                            int b_8bit = (fixedB >> 16) & 0x000000FF;

                            color2 = a_8bit | r_8bit | g_8bit | b_8bit;
                        }

                        if (dir == 4 || dir == 8) {
                            while (span > 0) {
                                drawIndexedImage(graphics, tempArray, 0, w, sx, sy,
                                        w, rowSize < span ? rowSize : span,
                                        true, true, 0, -1, true);
                                span -= rowSize;
                                sy += rowSize;
                            }
                        } else if (dir == 16 || dir == 32) {
                            while (span > 0) {
                                drawIndexedImage(graphics, tempArray, 0, rowSize,
                                        sx, sy,
                                        rowSize < span ? rowSize : span, h,
                                        true,
                                        true, 0, -1, true);
                                span -= rowSize;
                                sx += rowSize;
                            }
                        }
                    }
                }
                break;
            case 109:
                if (cd[8] == 0) return false;
                break;
            case 107:
                int rx = cd[2];
                int ry = cd[3];
                short rw = cd[5];
                short rh = cd[6];
                setClip(graphics, rx, ry, rw, rh);
                return true;
            case 106:
                if (cd[10] != 0) {
                    Graphics g = graphics;
                    // get cellData for cell
                    short[] data = cellData[levelIndex][cellIndex];
                    boolean shift = hasBit(cellFlags[levelIndex][cellIndex], 1);
                    boolean ctrl = hasBit(cellFlags[levelIndex][cellIndex], 2);
                    boolean alt = hasBit(cellFlags[levelIndex][cellIndex], 4);
                    boolean mirrorH = hasBit(cellFlags[levelIndex][cellIndex], 8);
                    boolean flipV = hasBit(cellFlags[levelIndex][cellIndex], 16);
                    boolean flipZ = hasBit(cellFlags[levelIndex][cellIndex], 32);

                    short itemspriteid = data[5];
                    short itemframe = shift ? data[9] : data[7];
                    // Top frame priority: bit 4 takes data[13], falling back to data[6] when it is
                    // -1 without trying the other bits; otherwise bit 2 takes data[12] unless it
                    // is -1; otherwise bit 1 takes data[8]; otherwise data[6].
                    short topframe = alt ? (data[13] != -1 ? data[13] : data[6]) : (ctrl && data[12] != -1) ? data[12] : (shift ? data[8] : data[6]);

                    Sprite sprite = sprites[itemspriteid];
                    if (sprite != null) {
                        int workFrame = 0;

                        // The shared sprite's frame is changed only when itemframe is positive and
                        // is restored after the draw, so other users see it unchanged.
                        if (itemframe > 0) {
                            workFrame = sprite.getFrame();
                            sprite.setFrame(itemframe);
                        }

                        if (mirrorH) {
                            markDirty(9, false);
                        }

                        if (flipV) {
                            markDirty(12, false);
                            effectParams[12][1] = 64;
                        }

                        // fades in step by step on each draw
                        if (flipZ) {
                            // If bits 16 and 32 are both set, this fade value replaces the 64 set
                            // above. Starting from 0, 17 draws of 15 reach 255. phaseIndex is one
                            // counter shared by every cell.
                            markDirty(12, false);
                            effectParams[12][1] = phaseIndex;
                            phaseIndex += 15;
                        }

                        sprite.draw(g, topframe, originX + data[2], originY + data[3], 0, 0, 0);

                        // With bit 32, effect 12 stays on through the label draw below so the text
                        // fades with the sprite; it is cleared after the label, or after the sprite
                        // when there is none.
                        if (flipV) clearFlag(12, false);
                        if (mirrorH) clearFlag(9, false);

                        if (itemframe > 0) sprite.setFrame(workFrame);

                        if (cachedLabels[levelIndex][cellIndex] != null) {
                            String text = cachedLabels[levelIndex][cellIndex];
                            switchView(data[14]);
                            short textframe = data[17];
                            int workFrame2 = 0;
                            if (textframe > 0) {
                                workFrame2 = currentView.getFrame();
                                currentView.setFrame(textframe);
                            }
                            int tX = originX + data[2];
                            currentView.draw(g, text, tX + data[15], originY + data[3] + data[16], 3);
                            if (textframe > 0) currentView.setFrame(workFrame2);
                        }

                        if (flipZ) {
                            clearFlag(12, false);
                            // fade finished: drop the fade-in bit
                            if (phaseIndex >= 255) {
                                cellFlags[levelIndex][cellIndex] = (short) (cellFlags[levelIndex][cellIndex] & ~0x20);
                            }
                        }
                    }
                    return false;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // =========================================================================
    // Rectangle hit test helper
    // =========================================================================
    public static boolean isInRect(int x, int y, int[] rect) {
        // rect is left, top, right, bottom, with the edges included, so {0,0,10,10} contains
        // (10,10). Any other length gives false.
        return rect.length != 4 ? false : x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    private static boolean hasBit(short value, int flag) {
        return (value & flag) != 0;
    }

    // 1 forces false, 2 forces true, anything else keeps the given flag
    private static final boolean resolveFlag(boolean flag, int override) {
        return override == 1 ? false : override == 2 ? true : flag;
    }

    private static byte[] readBytes(String file) {
        byte[] web = "".equals("") ? null : "".getBytes();
        return readSplitResource(file, web);
    }

    // reads a resource that may be stored in numbered chunks and joins them
    private static byte[] readSplitResource(String puri, byte[] puri0) {
        // With chunks, name+"0", name+"1" and so on are probed until one is empty or fails to
        // open, so a gap in the numbering ends the resource. The total is null when nothing was
        // summed.
        if (Settings.chunkCount > 0) {
            int len = 0, curchunk = 0;
            boolean endloop = false;
            while (!endloop) {
                try {
                    loadFontFile(puri + curchunk);
                    if (archive.getRecordCount() > 0) {
                        len += archive.readSize(1);
                        curchunk++;
                    } else {
                        endloop = true;
                    }
                    closeResource();
                } catch (Exception e) {
                    endloop = true;
                }
            }
            if (len > 0) {
                // The array is sized from the values summed in the first pass, so the chunks
                // loaded here must add up to no more than that, or System.arraycopy throws.
                byte[] orig = new byte[len];
                int len0 = 0;
                for (int ictr = 0; ictr < curchunk; ictr++) {
                    byte[] chunk = loadBytes(puri + ictr, puri0);
                    System.arraycopy(chunk, 0, orig, len0, chunk.length);
                    len0 += chunk.length;
                }
                return orig;
            }
            return null;
        }
        return loadBytes(puri, puri0);
    }

    static final int[] renderSprite(Graphics g, Image puri, int poffx, int poffy,
                                    int pclipwid, int pcliphei, int pflip, boolean preload, boolean pload) {
        final int[] buf = Sprite.allocBuffer(null);
        drawPixels(puri, buf, 0, pclipwid,
                0, 0, pclipwid, pcliphei);
        final int[] tempArr = renderPixels(g, buf, poffx, poffy, pclipwid, pcliphei,
                pflip, preload, pload, true);
        return tempArr;
    }

    static final int[] renderPixels(Graphics g, int[] prgb, int poffx, int poffy,
                                    int pclipwid, int pcliphei, int pflip, boolean preload, boolean pload, boolean paddGhost) {
        // pixelsDirty is reset to preload on every call and only the effects set it afterwards.
        pixelsDirty = preload;
        drawWidth = pclipwid;
        drawHeight = pcliphei;
        // origWidth and origHeight keep the size before a 90 degree turn swaps it.
        origWidth = drawWidth;
        origHeight = drawHeight;
        int[] orig;

        // transform first; a 90 degree turn swaps width and height
        if ((dirtyMask & 0x5600) != 0) {
            if ((pflip & 4) != 0) {
                drawWidth = pcliphei;
                drawHeight = pclipwid;
                pclipwid = drawWidth;
                pcliphei = drawHeight;
            }
            orig = Sprite.transform(prgb, pclipwid, pcliphei, pflip, null);
        } else {
            orig = prgb;
        }

        // The result of this call is the output array the effect below writes into.
        int[] original = Sprite.transform(orig, pclipwid, pcliphei);

        // Effect priority is 0x1000, then 0x200, then 0x4000, and none applies while 0x2000 or
        // 0x10000 is set. If 0x1000 is set but its Settings switch is off, the result is null
        // without trying the others.
        if ((dirtyMask & 0x2000) == 0 && (dirtyMask & 0x10000) == 0) {
            if ((dirtyMask & 0x1000) != 0) {
                if (Settings.stereoPan) {
                    boolean def = resolveFlag(pload, effectParams[12][0]);
                    return fadePixels(orig, original, pclipwid * pcliphei,
                            effectParams[12][1], preload, def);
                }
            } else if ((dirtyMask & 0x200) != 0) {
                if (Settings.mixerOn) {
                    boolean def = resolveFlag(pload, effectParams[9][0]);
                    return tintPixels(orig, original, pclipwid * pcliphei,
                            effectParams[9][2], effectParams[9][1],
                            preload, def);
                }
            } else if ((dirtyMask & 0x400) == 0 && (dirtyMask & 0x20) == 0 && (dirtyMask & 0x40) == 0
                    && (dirtyMask & 0x80) == 0 && (dirtyMask & 0x100) == 0 && (dirtyMask & 0x4000) != 0
                    && Settings.normalizeOn) {
                return applyBlend(orig, original, pcliphei * pclipwid,
                        effectParams[14][0]);
            }
        }
        return null;
    }

    private static final int[] applyBlend(int[] orig, int[] dest, int size, int c) {
        if (!Settings.normalizeOn) return null;
        while (size > 0) {
            size--;
            // Every pixel with any alpha becomes the flat colour c; fully transparent ones are
            // copied as they are.
            if ((orig[size] & 0xff000000) != 0) {
                dest[size] = c;
            } else {
                dest[size] = orig[size];
            }
        }
        // a colour that is not fully opaque needs blending
        if ((c & 0xff000000) != 0xff000000) pixelsDirty = true;
        return dest;
    }

    private static final int[] tintPixels(int[] orig,// an array of colour values to transform
                                          int[] dest,// an empty slot the size of orig
                                          int size,// how many pixels are in total
                                          int mixRatio,// how much of the original is mixed back into the grey, from 0 to 255
                                          int alpha,// alpha to apply, negative keeps the source alpha
                                          boolean original, boolean arded) {
        if (alpha < 0) {
            if (mixRatio <= 0) {
                while (size != 0) {
                    size--;
                    int pixel = orig[size];
                    // Red is used as the grey value for all three channels.
                    int rgb = (pixel >> 16) & 0xFF;
                    dest[size] = pixel & 0xffff0000 | (rgb << 8) | rgb;
                }
            } else if (mixRatio >= 255) {
                // At full mix the source array itself is returned and dest is left untouched.
                return orig;
            } else {
                while (size != 0) {
                    size--;
                    int pixel = orig[size];
                    int rgb = (pixel >> 16) & 0xFF;
                    dest[size] = pixel & 0xffff0000;
                    // Addition binds tighter than &, so the whole sum is masked. Green moves from
                    // red toward its own value by mixRatio/256; with red 100, green 200 and
                    // mixRatio 128 it becomes 150.
                    dest[size] = (((((pixel >> 8) & 0xFF) - rgb) * mixRatio >> 8) + rgb & 0xFF) << 8 | dest[size];
                    dest[size] = ((((pixel & 0xFF) - rgb) * mixRatio >> 8) + rgb & 0xFF) | dest[size];
                }
            }
        } else {
            pixelsDirty = true;
            if (arded) {// scales the source alpha instead of replacing it
                while (size != 0) {
                    size--;
                    int rgb = (orig[size] >> 16) & 0xFF;
                    // The source alpha is scaled by alpha/256; 255 scaled by 128 gives 127.
                    dest[size] = rgb | ((((orig[size] >>> 24) * alpha >> 8) & 0xFF) << 24 | (rgb << 16) | (rgb << 8));
                }
            } else if (original) {
                // alpha must stay within 0..255, since higher bits would be shifted out of the
                // word.
                int alphaBits = alpha << 24;
                while (size != 0) {
                    size--;
                    int pixel = orig[size];
                    // Any pixel whose red and blue are both 255, whatever its green, becomes fully
                    // transparent.
                    if ((pixel & 0xff00ff) != 0xff00ff) {
                        int rgb = (pixel >> 16) & 0xFF;
                        dest[size] = rgb | ((rgb << 16) | alphaBits | rgb << 8);
                    } else {
                        dest[size] = 0x00;
                    }
                }
            } else {
                int alphaBits = alpha << 24;
                while (size != 0) {
                    size--;
                    int rgb = (orig[size] >> 16) & 0xFF;
                    dest[size] = rgb | ((rgb << 16) | alphaBits | rgb << 8);
                }
            }
        }
        return dest;
    }

    private static final int[] fadePixels(int[] orig,// an array of colour values to transform
                                          int[] dest,// an empty slot the size of orig
                                          int size,// how many pixels are in total
                                          int fadeRatio,// the alpha, from 0 to 255
                                          boolean original, boolean arded) {

        fadeRatio = (fadeRatio < 0) ? 0 : (fadeRatio > 255) ? 255 : fadeRatio;// clamp to 0..255
        fadeRatio = fadeRatio & 0xFF;
        if (arded) {
            while (size > 0) {
                size--;
                int rgb = (orig[size] >>> 24);
                if (rgb != 0) {
                    // Scaling by fadeRatio/256 means even 255 lowers full alpha to 254. Fully
                    // transparent pixels stay zero.
                    rgb = rgb * fadeRatio;
                    rgb = (rgb >> 8) & 0xFF;
                    dest[size] = (rgb << 24) | (orig[size] & 0x00ffffff);
                } else {
                    dest[size] = 0x00;
                }
            }
        } else if (original) {
            fadeRatio = fadeRatio << 24;
            while (size > 0) {
                size--;
                if ((orig[size] & 0xff000000) != 0) {
                    dest[size] = fadeRatio | (orig[size] & 0x00ffffff);
                } else {
                    dest[size] = 0x00;
                }
            }
        } else {
            fadeRatio = fadeRatio << 24;
            // Here transparent pixels get the fade alpha too.
            while (size > 0) {
                size--;
                dest[size] = fadeRatio | (orig[size] & 0x00ffffff);
            }
        }
        pixelsDirty = true;
        return dest;
    }

    // =========================================================================
    // Layout transition helpers (per-stage slot/result/level layout)
    // =========================================================================
    private static void setLevel(int state) {
        cGame.activeScreen = state;
        cGame.currentTileSet = levelOf[activeScreen];
        levelWidth = cellData[currentTileSet].length;

        laneLength = laneRanges[activeScreen][1] - laneRanges[activeScreen][0] + 1;
        lockedX = laneLength <= 1;
        hasLink = linkIds[activeScreen] != -1;
        comboKey = 0;
        objectPositions[activeScreen][0] = -screenWidth;
        // move the lane entries one screen width to the right
        if (!lockedX) {
            for (int i = 0; i < laneLength; i++) {
                // The new x is taken from baseFrames, not the current cell data, so calling this
                // again does not push the entries further right. Lanes of one entry or less are
                // left in place.
                setTileValue(currentTileSet, laneRanges[activeScreen][0] + i, 2, baseFrames[currentTileSet][laneRanges[activeScreen][0] + i][2] + screenWidth);
            }
        }

        switch (state) {
            case 15:
                // On difficulty 2 an uncompleted cell steps back one, never below 0.
                if (selectedMode == 2 && !completedFlags[cellIndex]) {
                    cellIndex = (cellIndex - 1 < 0) ? 0 : cellIndex - 1;
                }
                layoutSlots(cellIndex);
                setPendingFlag(1, false);
                applyStage(0, false);
                // Moves cells 1 onward by one offset so cell 1 ends at its base y minus one screen
                // height, keeping the others' positions relative to it. With base y 100, current y
                // 40 and height 320, offx is -260 and cell 1 moves to -220. Cell 0 is not moved.
                // This reads the data after layoutSlots and applyStage have run.
                int offx = (baseFrames[currentTileSet][1][3] - screenHeight) - cellData[currentTileSet][1][3];
                for (int i = 1; i < levelWidth; i++) {
                    setTileValue(currentTileSet, i, 3,
                            cellData[currentTileSet][i][3] + offx);
                }
                break;
            case 14:
                layoutResultPage();
                applyStage(1, false);
                refreshRows(1);
                break;
        }
    }

    private static void refreshRows(int comparator) {
        // comparator is stored first, so the mode 3 test below sees the same value. Each call adds
        // another screen height to the current y, so repeated calls keep moving the rows down.
        comboKey = comparator;
        // modes 1 and 3 shift the linked rows down by one screen height
        if ((comparator == 1 || comboKey == 3) && hasLink) {
            // laneRanges entries 2 and 3 give an inclusive range of rows.
            for (int i = laneRanges[activeScreen][2]; i < laneRanges[activeScreen][3] + 1; i++) {
                int maxy = currentTileSet;
                int newVal = cellData[currentTileSet][i][3] + screenHeight;
                setTileValue(maxy, i, 3, newVal);
            }
        }
    }

    // =========================================================================
    // Key code mapping (device key codes -> internal key ids)
    // =========================================================================
    private static Hashtable altKeyCodeMap;

    /*
     * Initialize the hash tables with the known keycodes
     */
    protected static void initKeyMaps() {
        altKeyCodeMap = new Hashtable();
        intCache = new Hashtable();
        // digit, pound and star keys
        intCache.put(new Integer(48), new Integer(6));
        intCache.put(new Integer(49), new Integer(7));
        intCache.put(new Integer(50), new Integer(1));
        intCache.put(new Integer(51), new Integer(9));
        intCache.put(new Integer(52), new Integer(3));
        intCache.put(new Integer(53), new Integer(5));
        intCache.put(new Integer(54), new Integer(4));
        intCache.put(new Integer(55), new Integer(13));
        intCache.put(new Integer(56), new Integer(2));
        intCache.put(new Integer(57), new Integer(15));
        intCache.put(new Integer(35), new Integer(17));
        intCache.put(new Integer(42), new Integer(16));

        // bounceWalls swaps which of stateRun and stateIdle maps to 18 and which to 19.
        if (Settings.bounceWalls) {
            intCache.put(new Integer(Settings.stateRun), new Integer(18));
            intCache.put(new Integer(Settings.stateIdle), new Integer(19));
        } else {
            intCache.put(new Integer(Settings.stateRun), new Integer(19));
            intCache.put(new Integer(Settings.stateIdle), new Integer(18));
        }

        intCache.put(new Integer(Settings.stateQuit), new Integer(24));

        altKeyCodeMap.put(new Integer(Settings.stateHurt), new Integer(5));
        altKeyCodeMap.put(new Integer(Settings.stateNone), new Integer(1));

        altKeyCodeMap.put(new Integer(Settings.stateDead), new Integer(2));
        altKeyCodeMap.put(new Integer(Settings.stateWin), new Integer(3));

        altKeyCodeMap.put(new Integer(Settings.stateLose), new Integer(4));

    }

    // maps a device key code to an internal key id, 0 if unknown
    private static byte lookupKey(int actualKeyCode) {
        Integer ack = new Integer(actualKeyCode);
        byte interpretedKeyCode = 0;
        if (intCache == null) return 0;
        // intCache is checked before altKeyCodeMap, so a code present in both resolves through
        // intCache. Before initKeyMaps runs every code maps to 0.
        Integer val = (Integer) intCache.get(ack);
        if (val == null) {
            Integer val2 = (Integer) altKeyCodeMap.get(ack);
            interpretedKeyCode = (val2 != null) ? val2.byteValue() : (byte) 0;
        } else {
            interpretedKeyCode = val.byteValue();
        }
        return interpretedKeyCode;
    }

    private static void resetState() {
        if (Settings.useKeyArrays) {
            if (keyHoldCounts != null && frameKeyStates != null) {
                // Only the first clearLimit entries are cleared, so both arrays must hold at least
                // that many. When either is null nothing is cleared.
                for (int i = 0; i < clearLimit; i++) {
                    keyHoldCounts[i] = 0;
                    frameKeyStates[i] = 0;
                }
            }
        } else {
            pressedKey = 0;
            releasedKey = 0;
            heldKey = 0;
            lastKey = 0;
            keyRepeat = 0;
            keyHoldTime = 0;
        }
    }

    // reads the current entry as little-endian ints; the last entry runs up to headerCount
    private static void loadIntTable() {
        int count;
        if (blockIndex == blockCount - 1) {
            count = headerCount - blockStarts[blockIndex];
        } else {
            count = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
        }
        entryValues = new int[count + 1];
        // Reads count+1 ints from the current stream position, so the end offset is included. Each
        // is four little-endian bytes: 01 02 00 00 gives 513.
        for (int i = 0; i < count + 1; i++) {
            entryValues[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    // ===== Per-cell flags =====
    private static short[][] cellFlags;

    private static short headerCount;
    static int[][] effectParams = null;
    private static short blockCount;


    private static byte[] packData;
    private static byte[] clearFlag;
    private static byte[] bitmapData;
    private static byte[] lzmaOutput;
    public static boolean activeFlag;
    private static String pendingText;
    private static byte[] stringData;
    public static int stateIndex;
    public static int stateCount;
    public static int[] stateValues;
    public static int modeIndex;
    public static int[] modeValues;
    private static short[] probabilities;
    private static int buttonState;
    private static int dataSource;
    private static int flagBase;
    private static boolean cachedMode;
    private static byte[][] dataBlocks;
    private static int inLength;
    private static long rangeValue;
    private static long codeValue;
    private static int inPos;
    private static int stringCount;
    private static String[] stringCache;
    private static int[] chunkIds;
    private static byte[][] chunkBytes;
    private static int[] chunkCounts;
    private static int[][] chunkOffsets;
    private static String[][] chunkNames;
    private static int[] levels;
    private static int[][][] layerData;
    static final boolean audioDebug = Settings.mixerOn || Settings.stereoPan;

    private static int initialized = 0;
    private static int[][] coordTable;

    static int transition;
    static int[][] groupTable;
    private static boolean soundEnabled;

    // Reads a chunk; in compressed mode the chunk is LZMA-decoded into a new buffer.
    private static byte[] decompressBlock(int chunkIndex) {
        int dataSize = readChunk(chunkIndex);
        byte[] decompressed;
        // The stream is LZMA-decoded only when both the setting and cachedMode (set by
        // setFlagBase) are on; otherwise the chunk's bytes are read as they are.
        if (Settings.hapticFeedback && cachedMode) {
            decompressed = null;
            try {
                InputStream in = dataStream;
                if (Settings.hapticFeedback) {
                    // One byte larger than the input. The spare last byte is set to 0xFF below, so
                    // a range-decoder read just past the real data stays inside the array.
                    byte[] allData = new byte[dataSize + 1];
                    readFully(in, allData, 0, dataSize);
                    int outputSize = 0;
                    // Bytes 5..8 hold the low 32 bits of the little-endian unpacked size; the
                    // upper four size bytes are ignored.
                    for (int i = 0; i < 4; i++) {
                        outputSize += (allData[i + 5] & 0xFF) << (i << 3);
                    }
                    // The properties byte is (pb * 5 + lp) * 9 + lc. For example, 93 gives pb = 2,
                    // lp = 0, lc = 3, so the table has 768 << 3 plus 1846 = 7990 probabilities.
                    int props = allData[0] & 0xFF;
                    int pb = props / 45;
                    int leftover = props % 45;
                    int lp = leftover / 9;
                    int lc = leftover % 9;
                    int probCount = (768 << (lc + lp)) + 1846;
                    lzmaOutput = new byte[outputSize];
                    probabilities = new short[probCount];
                    int initCount = (768 << (lc + lp)) + 1846;
                    short[] probs = probabilities;
                    int posMask = (1 << pb) - 1;
                    int lpMask = (1 << lp) - 1;
                    if (probCount << 1 >= initCount << 1) {
                        for (int i = 0; i < initCount; i++) {
                            // Every probability starts at 1024, which is one half on the 11-bit
                            // scale.
                            probs[i] = 1024;
                        }
                        int length = allData.length;
                        bitmapData = allData;
                        inLength = length;
                        // The 13-byte header (1 byte of properties and 8 bytes of size) is
                        // followed by 5 bytes that prime the range decoder's code value.
                        inPos = 13;
                        codeValue = 0L;
                        rangeValue = 4294967295L;
                        allData[inLength - 1] = -1;
                        for (int i = 0; i < 5; i++) {
                            codeValue = codeValue << 8 | bitmapData[inPos++] & 0xFF;
                        }
                        int outPos = 0;
                        int rep3 = 1;
                        int rep2 = 1;
                        int rep1 = 1;
                        int state = 0;
                        int rep0 = 1;
                        int previousByte = 0;
                        int afterMatch = 0;
                        while (outPos < outputSize) {
                            // posState picks one of 1 << pb context sets based on the low bits of
                            // the output position.
                            int posState = outPos & posMask;
                            if (decodeBit((state << 4) + 0 + posState) == 0) {
                                //literal
                                int litBase = (((previousByte & 0xFF) >> (8 - lc)) + ((outPos & lpMask) << lc)) * 768 + 1846;
                                // After a literal the state steps back toward 0: states 0..3
                                // become 0, 4..9 lose 3, and 10..11 lose 6.
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                if (afterMatch != 0) {
                                    // matchByte
                                    byte matchByte = lzmaOutput[outPos - rep0];
                                    int symbol = 1;
                                    do {
                                        int matchBit = matchByte >> 7 & 1;
                                        matchByte <<= 1;
                                        int bit = decodeBit(((matchBit + 1) << 8) + litBase + symbol);
                                        symbol = symbol << 1 | bit;
                                        if (matchBit != bit) {
                                            for (; symbol < 256; symbol = decodeBit(symbol + litBase) | symbol << 1) {
                                            }
                                            break;
                                        }
                                    } while (symbol < 256);
                                    previousByte = symbol & 0xFF;
                                    afterMatch = 0;
                                } else {
                                    int symbol = 1;
                                    do {
                                        int shifted = symbol << 1;
                                        symbol = decodeBit(symbol + litBase) | shifted;
                                    } while (symbol < 256);
                                    previousByte = symbol & 0xFF;
                                }
                                lzmaOutput[outPos] = (byte) previousByte;
                                outPos++;
                                continue;
                            }
                            int matchLength;
                            // The rep branch reuses a recent distance. The branches below either
                            // copy one byte (short rep) or rotate rep1..rep3 to the front.
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    if (decodeBit((state << 4) + 240 + posState) == 0) {
                                        //shortRep
                                        state = state < 7 ? 9 : 11;
                                        previousByte = lzmaOutput[outPos - rep0] & 0xFF;
                                        lzmaOutput[outPos] = (byte) previousByte;
                                        outPos++;
                                        afterMatch = 1;
                                        continue;
                                    }
                                } else {
                                    if (decodeBit(state + 216) != 0) {
                                        if (decodeBit(state + 228) != 0) {
                                            int tmp = rep2;
                                            rep2 = rep3;
                                            rep3 = tmp;
                                        }
                                        int tmp = rep1;
                                        rep1 = rep2;
                                        rep2 = tmp;
                                    }
                                    int tmp = rep0;
                                    rep0 = rep1;
                                    rep1 = tmp;
                                }
                                // 1332 is the rep-match length coder; 818 below is the
                                // normal-match length coder.
                                matchLength = decodeLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                state = state < 7 ? 7 : 10;
                                matchLength = decodeLength(818, posState);
                                // The distance slot tree is chosen by the match length clamped to
                                // 0..3, which stands for lengths 2..5 once 2 is added.
                                int distance = decodeBits(((matchLength < 4 ? matchLength : 3) << 6) + 432, 6);
                                // Slots 0..3 are the distance itself. Higher slots add directBits
                                // of extra bits to a base. Slot 6 gives 2 bits on base 8; slot 7
                                // gives 2 bits on base 12.
                                if (distance >= 4) {
                                    int directBits = (distance >> 1) - 1;
                                    int base = (distance & 1 | 2) << directBits;
                                    // Slots below 14 read their extra bits from a reverse bit tree
                                    // at 688. Larger slots read fixed half-probability bits
                                    // inline, then 4 aligned bits from the tree at 802.
                                    if (distance < 14) {
                                        distance = decodeBitTree(base + 688 - distance - 1, directBits) + base;
                                    } else {
                                        long range = rangeValue;
                                        long code = codeValue;
                                        int direct = 0;
                                        for (int nBits = directBits - 4; nBits > 0; nBits--) {
                                            range >>= 1;
                                            direct <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                direct |= 1;
                                            }
                                            // Normalise once range drops below 2^24 by pulling in
                                            // the next input byte, the same way decodeBit does.
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | bitmapData[inPos++] & 0xFF;
                                            }
                                        }
                                        rangeValue = range;
                                        codeValue = code;
                                        distance = (direct << 4) + base + decodeBitTree(802, 4);
                                    }
                                }
                                // Distances are coded minus one, so rep0 is the true backward
                                // offset and is at least 1.
                                distance++;
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // The shortest match is 2 bytes, so the decoded length is biased by 2.
                            matchLength += 2;
                            int nextPos;
                            while (true) {
                                previousByte = lzmaOutput[outPos - rep0] & 0xFF;
                                byte[] output = lzmaOutput;
                                nextPos = outPos + 1;
                                output[outPos] = (byte) previousByte;
                                matchLength--;
                                // The copy stops at outputSize even if the match would run
                                // further, so the output array is never overrun.
                                if (matchLength <= 0 || nextPos >= outputSize) {
                                    break;
                                }
                                outPos = nextPos;
                            }
                            outPos = nextPos;
                            afterMatch = 1;
                        }
                    }
                    probabilities = null;
                    bitmapData = null;
                    if (Settings.gcEnabled) {
                        System.gc();
                    }
                }
                // bytesRead is advanced by the packed size read, not by the unpacked size.
                bytesRead = dataSize + bytesRead;
                decompressed = lzmaOutput;
                lzmaOutput = null;
            } catch (Exception xe) {
            }
        } else {
            decompressed = new byte[dataSize];
            readFullyFromResource(decompressed, 0, decompressed.length);
        }
        return decompressed;
    }

    private static void releaseBuffers() {
        closeStream();
        // The pack buffer is released only for source 3; other sources keep their data.
        if (dataSource == 3) {
            packData = null;
        }
        if (Settings.gcEnabled) {
            System.gc();
        }
    }

    private static void setFlagBase(int flagBase) {
        cGame.flagBase = flagBase;
        // Values of 127 and up mark compressed data and keep only the remainder; for example, 130
        // leaves flagBase 3 with cachedMode on. cachedMode is never cleared here.
        if (Settings.hapticFeedback && cGame.flagBase >= 127) {
            cGame.flagBase -= 127;
            cachedMode = true;
        }
    }

    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
        }
        // The read counter is reset even when no stream was open.
        bytesRead = 0;
    }

    private static void skipBytes(int n) {
        if (n != 0) {
            // The unbuffered path counts all n bytes up front. skip() may skip fewer bytes than
            // asked, so it loops on the remainder.
            if (Settings.bufferSize == 0 || dataSource == 3) {
                bytesRead += n;
                while (n > 0) {
                    long remaining = n;
                    try {
                        n = (int) (remaining - dataStream.skip(n));
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            }
            if (clearFlag == null) {
                clearFlag = new byte[Settings.bufferSize];
            }
            // The buffered path reads and discards in bufferSize pieces, reusing one scratch
            // array.
            for (; n > Settings.bufferSize; n -= Settings.bufferSize) {
                readFullyFromResource(clearFlag, 0, Settings.bufferSize);
            }
            if (n > 0) {
                readFullyFromResource(clearFlag, 0, n);
            }
        }
    }

    static String getRawString(int index) {
        // An index past the table yields an empty string rather than an exception.
        if (index >= dataBlocks.length) {
            return "";
        }
        String raw = "";
        try {
            raw = new String(dataBlocks[index], "UTF-8");
        } catch (Exception ignored) {
        }
        return raw;
    }

    private static void decodeAllStrings() {
        // In the chunked layout every chunk is turned into strings. In the flat layout all strings
        // are cached and the offsets and raw bytes are dropped, so later lookups depend on
        // stringCache.
        if (Settings.showHud) {
            for (int i = 0; i < Settings.cellCount; i++) {
                decodeChunk(i);
            }
        } else {
            String[] array = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                array[i] = getString(i);
            }
            stringCache = array;
            intScratch = null;
            stringData = null;
            if (Settings.gcEnabled) {
                System.gc();
            }
        }
    }

    private static String getString(int index) {
        if (!Settings.showHud) {
            if (!Settings.showMenu || stringCache == null) {
                String result = null;
                try {
                    // The offset table holds one more entry than there are strings. Each length is
                    // the gap to the next offset, and a zero length returns null.
                    int len = intScratch[index + 1] - intScratch[index];
                    if (len != 0) {
                        if (Settings.showIntro) {
                            result = !charset.equals("UTF-8")
                                    ? new String(stringData, intScratch[index], len, charset)
                                    : decodeUtf8(stringData, intScratch[index], len);
                        } else {
                            result = new String(stringData, intScratch[index], len, charset);
                        }
                    }
                } catch (Exception ignored) {
                }
                return result;
            }
            return stringCache[index];
        }

        // The high bits pick the chunk and the low maxCombo bits pick the string within it. With
        // maxCombo 4, index 37 is chunk 2, string 5.
        int chunkIndex = index >> Settings.maxCombo;
        int stringIndex = index & ((1 << Settings.maxCombo) - 1);

        if (!Settings.showMenu || chunkNames == null || chunkNames[chunkIndex] == null) {
            String result = null;
            try {
                int len = chunkOffsets[chunkIndex][stringIndex + 1] - chunkOffsets[chunkIndex][stringIndex];
                if (len == 0) {
                    result = null;
                } else if (Settings.showIntro) {
                    result = !charset.equals("UTF-8")
                            ? new String(chunkBytes[chunkIndex], chunkOffsets[chunkIndex][stringIndex], len, charset)
                            : decodeUtf8(chunkBytes[chunkIndex], chunkOffsets[chunkIndex][stringIndex], len);
                } else {
                    result = new String(chunkBytes[chunkIndex], chunkOffsets[chunkIndex][stringIndex], len, charset);
                }
            } catch (Exception ignored) {
            }
            return result;
        }
        return chunkNames[chunkIndex][stringIndex];

    }

    private static void clearStrings() {
        if (Settings.showHud) {
            for (int i = 0; i < Settings.cellCount; i++) {
                clearChunk(i);
            }
        } else {
            if (stringCache != null) {
                for (int i = 0; i < stringCount; i++) {
                    stringCache[i] = null;
                }
                stringCache = null;
            }
            intScratch = null;
            stringData = null;
            stringCount = 0;
        }
    }

    private static void closeResource() {
        if (archive != null) {
            try {
                if (false) {
                    throw (StoreException) null;
                }
                archive.release();
            } catch (StoreException ignored) {
            }
            archive = null;
        }
    }

    private static void decodeChunk(int chunkIndex) {
        if (!Settings.showHud || chunkCounts[chunkIndex] == 0) {
            return;
        }
        String[] names = new String[chunkCounts[chunkIndex]];
        for (int i = 0; i < chunkCounts[chunkIndex]; i++) {
            names[i] = getString((chunkIndex << Settings.maxCombo) + i);
        }
        // Once names are built, the chunk's offsets and bytes are released; chunkCounts is kept
        // for later clearing.
        chunkNames[chunkIndex] = names;
        chunkOffsets[chunkIndex] = null;
        chunkBytes[chunkIndex] = null;
        if (Settings.gcEnabled) {
            System.gc();
        }
    }

    private static void clearChunk(int chunkIndex) {
        int chunkSlot = 0;
        if (!Settings.showHud || chunkIds == null) {
            return;
        }
        // chunkIds maps a chunk index to its slot, and -1 marks an empty slot; the slot is reset
        // to -1 on exit.
        chunkSlot = chunkIds[chunkIndex];
        if (chunkSlot == -1) {
            return;
        }
        if (Settings.showMenu && chunkNames[chunkSlot] != null) {
            for (int i = 0; i < chunkCounts[chunkSlot]; i++) {
                chunkNames[chunkSlot][i] = null;
            }
            chunkNames[chunkSlot] = null;
        }
        chunkOffsets[chunkSlot] = null;
        chunkBytes[chunkSlot] = null;
        chunkCounts[chunkSlot] = 0;
        chunkIds[chunkIndex] = -1;
    }

    private static boolean isInitialized() {
        return initialized != 0;
    }

    /**
     * Only effects 9, 12 and 14 have reset values, and each is applied only when its setting is
     * on.
     */
    private static void initPalette(int effect) {
        switch (effect) {
            case 9:
                if (Settings.mixerOn) {
                    effectParams[9][1] = -1;
                    effectParams[9][0] = -1;
                    effectParams[9][2] = 0;
                }
                break;
            case 12:
                if (Settings.stereoPan) {
                    effectParams[12][1] = 255;
                    effectParams[12][0] = -1;
                }
                break;
            case 14:
                if (Settings.darkBackground) {
                    effectParams[14][0] = -16777216;
                }
                break;
            default:
                break;
        }
    }

    private static boolean isLevel2(int slot) {
        // With modes disabled the result is always false. With more than one slot each slot has
        // its own mode; otherwise the shared mode applies.
        return Settings.modesEnabled ? Settings.slotCount > 1 ? levels[slot] == 2 : buttonState == 2 : false;
    }

    private static boolean isLevel3(int slot) {
        return Settings.modesEnabled ? Settings.slotCount > 1 ? levels[slot] == 3 : buttonState == 3 : false;
    }

    private static int countFlags() {
        int tot = 0;
        // Only the first 44 entries are checked, counting those with bit 0 set.
        for (int i = 0; i < 44; i++) {
            if ((spriteFlags[i] & 1) != 0) {
                tot++;
            }
        }
        return tot;
    }

    private static int measure(int xp, int base) {
        int levelIndex = splitLevelCounts(xp, true)[0];
        int costIndex = splitLevelCounts(base, true)[0];
        // The second stage's value is added only when base is non-zero; 2000 is always added.
        return UpgradeTable.stages[0][levelIndex][1] + (base == 0 ? 0 : UpgradeTable.stages[1][costIndex][1]) + 2000;
    }

    static final int sizeOf(GameObject obj, boolean flag) {
        return obj.getSize();
    }

    private static int readInt(InputStream stream) throws IOException {
        // Little-endian, with bytes read in argument order: 01 02 03 04 gives 0x04030201.
        return (readByte(stream) & 0xFF) + ((readByte(stream) & 0xFF) << 8) + ((readByte(stream) & 0xFF) << 16) + ((readByte(stream) & 0xFF) << 24);
    }

    /**
     * Big-endian, unlike readInt: 01 02 03 04 gives 0x01020304.
     */
    private static int readIntAt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    private static String decodeUtf8(byte[] src, int srcPos, int srcLen) {
        // Each decoded sequence yields one char from at least one byte, so srcLen chars is always
        // enough.
        char[] buf = new char[srcLen];
        int outPos = 0;
        int srcEnd = srcPos + srcLen;
        while (srcPos < srcEnd) {
            if ((src[srcPos] & 0x80) == 0) {
                buf[outPos++] = (char) (src[srcPos] & 0xFF);
                srcPos++;
            } else if ((src[srcPos] & 0xE0) == 0xE0 && srcPos + 2 < srcEnd
                    && (src[srcPos + 1] & 0xC0) == 0x80 && (src[srcPos + 2] & 0xC0) == 0x80) {
                buf[outPos++] = (char) (((src[srcPos] & 0x0F) << 12) | ((src[srcPos + 1] & 0x3F) << 6) | (src[srcPos + 2] & 0x3F));
                srcPos += 3;
            } else if ((src[srcPos] & 0xC0) == 0xC0 && srcPos + 1 < srcEnd
                    && (src[srcPos + 1] & 0xC0) == 0x80) {
                buf[outPos++] = (char) (((src[srcPos] & 0x1F) << 6) | (src[srcPos + 1] & 0x3F));
                srcPos += 2;
            } else {
                return "";
            }
        }
        return new String(buf, 0, outPos);
    }

    static void showScore() {
        // A score of zero or below hides both the sprite and the tile instead of showing the
        // number.
        if (bestScore > 0) {
            setSpriteFlag(2, 38, true);
            setTileFlag(2, 39, true);
            setStringEntry(2, 39, "" + bestScore);
        } else {
            setSpriteFlag(2, 38, false);
            setTileFlag(2, 39, false);
        }

    }

    public static void refresh(int state) {
        // Sound channel 1 is played only while soundEnabled is set.
        if (soundEnabled) {
            playSoundChannel(1, state, false);
        }
    }



    ////////////////////////////////
    // Game data
    public static int[][] stageTable;
    private static byte[] saveBuffer;
    private static byte[] imageBuffer;
    private static byte[] fontBuffer;
    static int loadStep;
    private static byte[] mapBuffer;
    private static byte[] soundBuffer;
    public static int[] playerValues;
    public static int[] targetValues;
    public static int viewIndex;
    public static int bonusScore;
    public static int menuIndex;
    public static int[] levelScores;
    public static int dialogLine;
    public static int dialogId = -1;
    /** Text of a tutorial hint shown on the dialog screen, or -1. */
    private static int dialogTextId = -1;
    private static int mapPage;
    private static int mapSubPage;
    public static int pendingAction;
    private static int popupOffsetX;
    private static int popupOffsetY;
    static int touchedKey;
    static int frameDelta;                       // time of the last frame
    static cGame game;
    public static int touchX;
    public static int touchY;
    public static int[][] enemyTable;
    private static int[][][] waveData;
    public static int[][] pathTable;
    public static int[][] towerTable;
    public static int waveIndex;
    public static int[][] levelTable;
    static int FRAME_WIDTH = Settings.screenWidth;
    static int FRAME_HEIGHT = Settings.screenHeight;
    private static short[][][] cellData;        // current values [screen][tile][property]
    private static short[][][] baseFrames;     // layout values [screen][tile][property]
    static int frameTick;
    static int timeLeft;                         // countdown in ms
    private static boolean tutorialStarted;
    private static int fadeState;
    private static boolean confirmPending;
    private static boolean hasNextRound;
    /**
     * Counted down by frameDelta; each round starts at 3000.
     */
    private static int roundTimer;
    private static int roundPhase;
    private static int shakeTimer;
    /** Guide pictures: per page its sub-pages, as frames after the picture's (tile 1) layout frame. */
    private static int[][] mapPages = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}};
    private static int selectedSub;
    private static int selectedSkill;
    private static int dialogCloseMode = 1;
    private static int dialogMode;
    private static int tutorialValue;
    public static int progress;                  // percent
    public static boolean clockStopped;
    public static int waveNumber;
    public static int[] dialogSide;              // per side: 0 shown, 1 sliding in, 2 hidden, 3 sliding out
    /**
     * Per hero h the skills are h, 2h + 6, 2h + 7 and h + 18.
     */
    public static boolean[] learnedSkills;
    private static int playTime;
    private static int totalPlayTime;
    private static boolean vibrationOff;
    private static int tutorialId = -1;
    private static boolean backLocked;
    private static boolean dialogActive;

    ////////////////////////////////////////////////////////////
    // Handles the enter, tick, input, show and leave events of each screen
    private static void dispatch(int state, int command, int arg) {
        // The state number also names the tile set passed to setTileValue and setStringEntry.
        // updateSpriteFlags, flagStates and screenMode take a separate screen number: state 10 edits
        // tile set 10 but drives screenMode[6]. Commands are 0 enter, 1 tick, 2 (state 13 only),
        // 4 input with the button id in arg, 6 show and 7 leave. Any other state or command is
        // ignored.
        switch (state) {
            case 2:
                switch (command) {
                    case 0:
                        setMenuState(8, (byte) 0);
                        initScreen(8);
                        updateSpriteFlags(7, true, true);
                        break;
                    case 1:
                        // Key 19 opens the pause screen only while neither screen 2 nor screen 5
                        // is up and play is running, so a second press cannot stack it.
                        if (getLastKey() == 19 && !flagStates[2] && !flagStates[5] && !inBattle && !paused) {
                            updateSpriteFlags(2, true, true);
                        }
                        updateAnimations(2);
                        if (!inBattle) {
                            updateEvents();
                            updateUnits(0);
                            updateUnits(1);
                            updateTowers(0);
                            updateTowers(1);
                            if (difficulty == 3) {
                                // frameDelta is subtracted without clamping, so timeLeft can drop
                                // below zero. The next tick clamps it to 0, and only the tick
                                // after that sets players[1].stats[10] to 0, so expiry takes
                                // effect two ticks after the time runs out.
                                if (timeLeft < 0) {
                                    timeLeft = 0;
                                } else if (timeLeft == 0) {
                                    players[1].stats[10] = 0;
                                } else {
                                    // mm:ss
                                    setStringEntry(2, 31, new StringBuffer()
                                            .append(timeLeft / 60000 >= 10
                                            ? new StringBuffer().append(timeLeft / 60000).append("").toString()
                                            : new StringBuffer().append("0").append(timeLeft / 60000).toString()).append(":")
                                            .append(timeLeft % 60000 / 1000 >= 10
                                            ? new StringBuffer().append(timeLeft % 60000 / 1000).append("").toString()
                                            : new StringBuffer().append("0").append(timeLeft % 60000 / 1000).toString())
                                            .toString());
                                    // The display is written before the decrement, so it shows the
                                    // time at the start of this tick. Example: 125000 ms gives
                                    // 125000 / 60000 = 2 and 125000 % 60000 / 1000 = 5, shown as
                                    // "02:05". Minutes of 10 and more are printed unpadded.
                                    if (!inBattle && !paused) {
                                        timeLeft -= frameDelta;
                                    }
                                }
                            }
                            // Both counters run only while the game, the clock and pausing all
                            // allow it. They add the same frameDelta, so totalPlayTime grows by
                            // whatever playTime grows by.
                            if (!clockStopped && !paused) {
                                playTime += frameDelta;
                                totalPlayTime += frameDelta;
                            }
                        }
                        // Effects keep updating while inBattle is set, unlike the units and
                        // towers above.
                        updateEffects(0);
                        updateEffects(1);
                        // The bar has three bands (layout y values): at or below 0 it sits at
                        // iconX, from 1 to 99 it goes from iconBoxWidth to iconGap, and at 100 or
                        // more it sits at iconBorder and awaitingSelect is set; configureStats
                        // clears it with the next dark hero.
                        if (progress <= 0) {
                            setTileValue(2, 10, 3, iconX);
                            break;
                        }
                        if (progress > 0 && progress < 100) {
                            // Multiplying before dividing leaves the truncation to the final step.
                            // Example: 400 and 100 with progress 25 give 400 - 300 * 25 / 100 = 325.
                            setTileValue(2, 10, 3, iconBoxWidth - (iconBoxWidth - iconGap) * progress / 100);
                            break;
                        }
                        if (progress >= 100) {
                            setTileValue(2, 10, 3, iconBorder);
                            awaitingSelect = true;
                        }
                        break;
                    case 4:
                        // Buttons are ignored while the game is stopped or paused, and when screen
                        // 8 is not active.
                        if (!inBattle && !paused && flagStates[8]) {
                            switch (arg) {
                                case 25:
                                    updateSpriteFlags(2, true, true);
                                    break;
                                case 26:
                                    mapPage = 0;
                                    mapSubPage = 0;
                                    pendingAction = 4;
                                    break;
                                case 27:
                                    Actor.releaseSelection();
                                    break;
                                case 28:
                                    // Toggling option 0 swaps frames 17 and 18 between properties
                                    // 6 and 8 of tile 28, so the two always show opposite frames.
                                    if (laneLocked[0]) {
                                        laneLocked[0] = false;
                                        setTileValue(2, 28, 6, 18);
                                        setTileValue(2, 28, 8, 17);
                                        break;
                                    }
                                    laneLocked[0] = true;
                                    setTileValue(2, 28, 6, 17);
                                    setTileValue(2, 28, 8, 18);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        setMenuState(8, (byte) 1);
                        // Wave 0 shows frame 7, and wave n shows frame n - 1, so wave 3 shows
                        // frame 2.
                        if (waveNumber == 0) {
                            setTileValue(2, 29, 6, 7);
                        } else {
                            setTileValue(2, 29, 6, waveNumber + 0 - 1);
                        }
                        // A stage value of 0 shows frame 17, and any other value v shows frame v +
                        // 9, so 4 shows frame 13.
                        if (StageLayout.stageRules[currentLevel][0] == 0) {
                            setTileValue(2, 30, 6, 17);
                        } else {
                            setTileValue(2, 30, 6, StageLayout.stageRules[currentLevel][0] + 10 - 1);
                        }
                        updateValueLabel(0);
                        updateValueLabel(1);
                        hideSlotIcon(0);
                        hideSlotIcon(1);
                        if (difficulty == 1) {
                            setModeButtons(false);
                        } else {
                            setModeButtons(true);
                        }
                        if (difficulty == 3) {
                            setTimerButtons(false);
                        } else {
                            setTimerButtons(true);
                        }
                        // Tile 28 is the button whose input toggles laneLocked[0]. Its flag is
                        // off in mode 4 and on otherwise.
                        if (difficulty == 4) {
                            setTileFlag(2, 28, false);
                            break;
                        }
                        setTileFlag(2, 28, true);
                        break;
                    case 7:
                        setMenuState(8, (byte) 2);
                        updateSpriteFlags(8, false, false);
                        leaveGame();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (command) {
                    case 0:
                        setMenuState(9, (byte) 0);
                        initScreen(9);
                        loadTutorial();
                        break;
                    case 1:
                        {
                            // Key 19 acts only while screen 3 is not up. It advances, marks the
                            // tutorial started, swaps screen 9 for screen 3 and opens a confirm.
                            if (getLastKey() == 19 && !flagStates[3]) {
                                advance();
                                tutorialStarted = true;
                                updateSpriteFlags(3, true, true);
                                updateSpriteFlags(9, false, true);
                                setBoundsRect(-1, 337, SoundIds.soundIds[11], 11);
                            }
                            if (confirmPending) {
                                touchedKey = -1;
                            }
                            updateAnimations(4);
                            int tutorial = tutorialId;
                            if (tutorialId != -1) {
                                // fadeState 0 fades tile 9 out by 10 alpha per tick, 1 holds, and
                                // 2 (set by inputs 6 and 7) fades it back in. The tutorial moves
                                // to its next frame only at full alpha. From 255 the fade-out
                                // takes 26 ticks: 255 - 25 * 10 = 5, and the next step goes below
                                // 0 and is clamped.
                                if (fadeState == 0) {
                                    int alpha = cellData[4][9][7] - 10;
                                    if (alpha < 0) {
                                        setTileValue(4, 9, 7, 0);
                                        fadeState = 1;
                                        // tutorialStep -1 marks that the last frame was passed.
                                        // The fade-out that follows clears tutorialId, which ends
                                        // the frame sequence.
                                        if (tutorialStep == -1) {
                                            tutorialId = -1;
                                            tutorialStep = 0;
                                        }
                                        break;
                                    }
                                    setTileValue(4, 9, 7, alpha);
                                    break;
                                }
                                // Any fadeState other than 0 and 1 fades tile 9 in.
                                if (fadeState != 1) {
                                    int alpha = cellData[4][9][7] + 10;
                                    if (alpha > 255) {
                                        setTileValue(4, 9, 7, 255);
                                        fadeState = 0;
                                        // The frame and text change while tile 9 is fully opaque,
                                        // and fadeState 0 then fades it out again. Once the step
                                        // passes the last frame, the panel switches to its menu
                                        // layout instead.
                                        if (++tutorialStep < ClipData.clipRanges[tutorial].length) {
                                            setTileValue(4, 5, 7, ClipData.clipRanges[tutorial][tutorialStep]);
                                            setStringEntry(4, 8, getString(ClipData.clipFrames[tutorial][tutorialStep]));
                                        } else {
                                            tutorialStep = -1;
                                            setTileFlag(4, 1, true);
                                            setTileFlag(4, 2, true);
                                            setTileFlag(4, 3, true);
                                            resetTutorialPanel();
                                            setTileEnabled(4, 0, true);
                                            setTileFlag(4, 7, false);
                                            setTileFlag(4, 6, false);
                                            setTileEnabled(4, 5, false);
                                            setTileEnabled(4, 4, false);
                                            setStringEntry(4, 8, "");
                                            setTutorialPhase(5);
                                            setTitle(getString(23));
                                            // Tiles 1 to 3 are parked FRAME_HEIGHT + 1000 down, so
                                            // the slide at the end of the tick brings them in from
                                            // there.
                                            setTileValue(4, 1, 3, FRAME_HEIGHT + 1000);
                                            setTileValue(4, 2, 3, FRAME_HEIGHT + 1000);
                                            setTileValue(4, 3, 3, FRAME_HEIGHT + 1000);
                                        }
                                    } else {
                                        setTileValue(4, 9, 7, alpha);
                                    }
                                }
                                break;
                            }
                            // Nothing else in the tick runs until a tap (flag 4) ends the title.
                            // advance is called once, when tutorialStarted first becomes true.
                            if (!tutorialStarted) {
                                if (hasFlag(4)) {
                                    advance();
                                    // The mode buttons come in with their frames and locks.
                                    setButtonStates();
                                    tutorialStarted = true;
                                }
                                break;
                            }
                            // Tiles 1 to 3 all move to the midpoint between tile 1's position and
                            // tile 1's layout value; tiles 2 and 3 do not use their own values.
                            // The move stops once within 1 of the target and does not snap.
                            // Example: target 200 from 1000 goes 600, 400, 300, 250, 225, 212,
                            // 206, 203, 201, then phase 7 is set.
                            short current = cellData[4][1][3];
                            short target = baseFrames[4][1][3];
                            if (current > target + 1) {
                                setTileValue(4, 1, 3, target + current >> 1);
                                setTileValue(4, 2, 3, target + current >> 1);
                                setTileValue(4, 3, 3, current + target >> 1);
                                break;
                            }
                            setTutorialPhase(7);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 1:
                                // In tutorial mode, input 1 resets the game and enters the return
                                // screen instead of starting difficulty 0.
                                if (bonusMode) {
                                    tutorialId = -1;
                                    tutorialStep = 0;
                                    setMenuState(9, (byte) 2);
                                    updateSpriteFlags(9, false, false);
                                    resetGameState();
                                    enterState(nextScreen, true);
                                    break;
                                }
                                tutorialId = -1;
                                tutorialStep = 0;
                                // Inputs 1 to 3 start the same way, music included, and differ
                                // only in difficulty (0, 1 or 2).
                                selectedMode = 0;
                                tutorialValue = randomInt() / 6;
                                updateSpriteFlags(15, true, true);
                                updateSpriteFlags(9, false, true);
                                setLevel(15);
                                updateSpriteFlags(3, true, true);
                                flushPendingReload(6, false);
                                break;
                            case 2:
                                tutorialId = -1;
                                tutorialStep = 0;
                                selectedMode = 1;
                                tutorialValue = randomInt() / 6;
                                updateSpriteFlags(15, true, true);
                                updateSpriteFlags(9, false, true);
                                setLevel(15);
                                updateSpriteFlags(3, true, true);
                                flushPendingReload(6, false);
                                break;
                            case 3:
                                tutorialId = -1;
                                tutorialStep = 0;
                                selectedMode = 2;
                                tutorialValue = randomInt() / 6;
                                updateSpriteFlags(15, true, true);
                                updateSpriteFlags(9, false, true);
                                setLevel(15);
                                updateSpriteFlags(3, true, true);
                                flushPendingReload(0, false);
                                break;
                            case 6:
                                fadeState = 2;
                                break;
                            case 7:
                                fadeState = 2;
                                // Setting the step to the frame count makes the increment after
                                // the fade-in run past the last frame, which ends the sequence.
                                tutorialStep = ClipData.clipRanges[tutorialId].length;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        setMenuState(9, (byte) 3);
                        tutorialStarted = false;
                        resetTutorialPanel();
                        // With a tutorial pending, the panel opens on frame 0 with tile 9 opaque
                        // and fadeState 0, so the first tick starts fading it out.
                        if (tutorialId != -1) {
                            setTileFlag(4, 1, false);
                            setTileFlag(4, 2, false);
                            setTileFlag(4, 3, false);
                            setTileEnabled(4, 0, false);
                            setTileFlag(4, 7, true);
                            setTileFlag(4, 6, true);
                            setTileEnabled(4, 5, true);
                            setTileEnabled(4, 4, true);
                            setTileValue(4, 5, 7, ClipData.clipRanges[tutorialId][0]);
                            setStringEntry(4, 8, getString(ClipData.clipFrames[tutorialId][0]));
                            fadeState = 0;
                            setTileValue(4, 9, 7, 255);
                        } else {
                            setTutorialPhase(5);
                            setTitle(getString(23));
                            setTileValue(4, 1, 3, FRAME_HEIGHT + 1000);
                            setTileValue(4, 2, 3, FRAME_HEIGHT + 1000);
                            setTileValue(4, 3, 3, FRAME_HEIGHT + 1000);
                        }
                        if (!flagStates[0]) {
                            updateSpriteFlags(0, true, true);
                        }
                        break;
                    case 7:
                        setMenuState(9, (byte) 4);
                        setScreenVisible(9, false);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (command) {
                    case 0:
                        screenMode[3] = 0;
                        initScreen(3);
                        break;
                    case 1:
                        if (getLastKey() == 19 && !flagStates[1] && !backLocked) {
                            handleCommand(1);
                        }
                        // confirmPending is read every tick. Every handled page clears it and
                        // confirmAction, so each confirm is applied once; on an unhandled page under
                        // the popup (previousScreen) it stays set.
                        if (confirmPending) {
                            // An accepted exit question (action 11) ends the game loop in run().
                            if (confirmAction == 11) {
                                confirmPending = false;
                                confirmAction = -1;
                                exitCode = -1;
                            } else
                            switch (previousScreen) {
                                case 10:
                                    if (confirmAction == 6) {
                                        int[] result = getSlotInfo(selectedItem);
                                        // Result 0 shows the slot's message and remembers the
                                        // slot, 1 changes nothing, and any other value buys. Only
                                        // items whose field 10 is 1 are marked owned; other items
                                        // can be bought again.
                                        if (result[0] == 0) {
                                            int slot = selectedItem;
                                            instance.handleDialog(false, false, payCodes[slot]);
                                            pendingPurchase = slot;
                                        } else if (result[0] != 1) {
                                            if (FrameData.frameRows[itemIds[selectedItem]][10] == 1) {
                                                clearedFlags[selectedItem] = true;
                                            }
                                            currencies[0] -= cost[0];
                                            currencies[1] -= cost[1];
                                            currencies[2] -= cost[2];
                                            currencies[3] -= cost[3];
                                        }
                                    }
                                    // This closes, refreshes and saves even when confirmAction is
                                    // not 6, so any other action just dismisses the dialog.
                                    closeConfirm(true);
                                    refreshItems();
                                    saveData();
                                    confirmPending = false;
                                    confirmAction = -1;
                                    break;
                                case 11:
                                    if (confirmAction == 7) {
                                        learnedSkills[selectedSkill] = true;
                                        currencies[0] -= cost[0];
                                        currencies[1] -= cost[1];
                                        currencies[2] -= cost[2];
                                        currencies[3] -= cost[3];
                                    } else if (confirmAction == 8) {
                                        currencies[0] -= cost[0];
                                        currencies[1] -= cost[1];
                                        currencies[2] -= cost[2];
                                        currencies[3] -= cost[3];
                                        // Each nonzero entry of UpgradeTable.shapes[24] gets a "-n"
                                        // popup at tile i + 10. The popup takes x from tile set 5
                                        // and y from tile set 7 plus 15.
                                        for (int i = 0; i < UpgradeTable.shapes[24].length; i++) {
                                            if (UpgradeTable.shapes[24][i] != 0) {
                                                addPopup(cellData[5][i + 10][2], cellData[7][i + 10][3] + 15,
                                                        new StringBuffer().append("-").append(UpgradeTable.shapes[24][i]).toString(),
                                                        20, 0, 5, 1, -1);
                                            }
                                        }
                                        // a reset gives back the points of the hero's learned skills
                                        if (learnedSkills[baseUnitIndex + 0]) {
                                            currencies[0] += 2;
                                            learnedSkills[baseUnitIndex + 0] = false;
                                        }
                                        // Hero h owns skills h, 2h + 6, 2h + 7 and h + 18, the
                                        // same layout the skill buttons 35 to 38 use. For hero 2
                                        // these are 2, 10, 11 and 20, and a full reset returns 2 +
                                        // 3 + 3 + 4 = 12 points.
                                        if (learnedSkills[(baseUnitIndex << 1) + 6]) {
                                            currencies[0] += 3;
                                            learnedSkills[(baseUnitIndex << 1) + 6] = false;
                                        }
                                        if (learnedSkills[(baseUnitIndex << 1) + 7]) {
                                            currencies[0] += 3;
                                            learnedSkills[(baseUnitIndex << 1) + 7] = false;
                                        }
                                        if (learnedSkills[baseUnitIndex + 18]) {
                                            currencies[0] += 4;
                                            learnedSkills[baseUnitIndex + 18] = false;
                                        }
                                    }
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(true);
                                    refreshSkills();
                                    saveData();
                                    break;
                                case 12:
                                    if (confirmAction == 7) {
                                        // Upgrade levels start at column 2 of each row, so column
                                        // c is stored at index c + 2.
                                        groupStats[characterIndex][selectedSub + 2]++;
                                        currencies[0] -= cost[0];
                                        currencies[1] -= cost[1];
                                        currencies[2] -= cost[2];
                                        currencies[3] -= cost[3];
                                    }
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(true);
                                    refreshUpgradeList();
                                    saveData();
                                    break;
                                case 13:
                                    if (confirmAction == 7) {
                                        // cost[0] adds nothing to the building. Each unit of the
                                        // other three costs adds 50 to field 1 and 5 to field 2,
                                        // and field 2 is capped at 120. Example: costs 2, 1, 0 sum
                                        // to 3, adding 150 and 15.
                                        costLevels[selectedTier][1] += (cost[1] + cost[2] + cost[3]) * 50;
                                        costLevels[selectedTier][2] += (cost[1] + cost[2] + cost[3]) * 5;
                                        if (costLevels[selectedTier][2] > 120) {
                                            costLevels[selectedTier][2] = 120;
                                        }
                                        currencies[0] -= cost[0];
                                        currencies[1] -= cost[1];
                                        currencies[2] -= cost[2];
                                        currencies[3] -= cost[3];
                                    }
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(true);
                                    refreshBuildings();
                                    saveData();
                                    break;
                                case 15:
                                    // This page does not check confirmAction: its one confirm is a
                                    // chapter unlock, which pays the stones and opens the chapter.
                                    completedFlags[cellIndex] = true;
                                    currencies[0] -= cost[0];
                                    currencies[1] -= cost[1];
                                    currencies[2] -= cost[2];
                                    currencies[3] -= cost[3];
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(false);
                                    saveData();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 4:
                        handleCommand(arg);
                        break;
                    case 6:
                        screenMode[3] = 3;
                        flushPendingReload(0, false);
                        refreshLanes();
                        setScoreLabels(true);
                        break;
                    case 7:
                        screenMode[3] = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (command) {
                    case 0:
                        screenMode[1] = 0;
                        initScreen(1);
                        setScreenVisible(1, true);
                        setTileValue(6, 4, 6, 54);
                        // statRange and iconY are the layout's y and height of the dialog text.
                        setTileValue(6, 6, 3, statRange);
                        setTileValue(6, 6, 6, iconY);
                        break;
                    case 1:
                        {
                            if (dialogMode == 0) {
                                // Mode 0 slides the dialog bars in by halving the gap to their
                                // layout values, stopping once tile 0 is within 1. Any other mode
                                // moves them toward 130 past their layout positions, up for tile 0
                                // and down for tile 1. The screen is hidden once tile 0's y is
                                // -130 or less.
                                if (cellData[6][0][3] < baseFrames[6][0][3] - 1) {
                                    setTileValue(6, 0, 3, baseFrames[6][0][3] + cellData[6][0][3] >> 1);
                                    setTileValue(6, 1, 3, baseFrames[6][1][3] + cellData[6][1][3] >> 1);
                                }
                            } else if (cellData[6][0][3] > -130) {
                                setTileValue(6, 0, 3, cellData[6][0][3] + baseFrames[6][0][3] - 130 >> 1);
                                setTileValue(6, 1, 3, cellData[6][1][3] + baseFrames[6][1][3] + 130 >> 1);
                            } else {
                                updateSpriteFlags(1, false, true);
                            }
                            // A tutorial hint (dialogTextId) is one line spoken by portrait 0;
                            // otherwise the lines are dialog row dialogId. With neither the bars
                            // only close, and dialogMode takes the close mode on every tick.
                            int[] lines = dialogTextId != -1 ? new int[]{dialogTextId, 0}
                                    : dialogId != -1 ? StageData.dialogs[dialogId] : null;
                            if (lines == null) {
                                clearPortrait(0);
                                clearPortrait(1);
                                dialogSide[0] = 2;
                                dialogMode = dialogCloseMode;
                                break;
                            }
                            // dialogs[id][0] is the first text id, and each later entry is the
                            // portrait of one line. An array of length n therefore holds n - 1
                            // lines, and line k shows text [0] + k with portrait [k + 1]. Example:
                            // {40, 3, 30} has two lines, texts 40 and 41, and the second is spoken
                            // from the right side.
                            if (dialogLine + 1 >= lines.length) {
                                // a hint just closes over the page under it
                                if (dialogTextId != -1) {
                                    dialogMode = dialogCloseMode;
                                    break;
                                }
                                // After the last line the game stays stopped, and pendingAction
                                // picks what follows. The opening battle's end gives 5 with hint 2.
                                // When stage field 17 is not -1, phase 2 gives 0, phase 0 gives 4
                                // with map page field 17 and sub page field 18, and other
                                // phases leave pendingAction as it was. Without field 17 it is 0,
                                // and only that branch keeps the portraits.
                                inBattle = true;
                                if (bonusMode && phase == 2) {
                                    pendingAction = 5;
                                    queueEffect(2);
                                    clearPortrait(0);
                                    clearPortrait(1);
                                    dialogSide[0] = 2;
                                    dialogMode = dialogCloseMode;
                                    break;
                                }
                                if (StageLayout.stageRules[currentLevel][17] != -1) {
                                    if (phase == 2) {
                                        pendingAction = 0;
                                    } else if (phase == 0) {
                                        mapPage = StageLayout.stageRules[currentLevel][17];
                                        mapSubPage = StageLayout.stageRules[currentLevel][18];
                                        pendingAction = 4;
                                    }
                                    clearPortrait(0);
                                    clearPortrait(1);
                                    dialogSide[0] = 2;
                                    dialogMode = dialogCloseMode;
                                    break;
                                }
                                dialogMode = dialogCloseMode;
                                pendingAction = 0;
                                break;
                            }
                            // portraits above 28 speak from the right side
                            int speaker;
                            if (lines[dialogLine + 1] > 28) {
                                speaker = 1;
                            } else {
                                speaker = 0;
                            }
                            // A line starts only when its side is hidden. The portrait and text
                            // are placed off screen, at -288 and -231 on the left or 713 and 750
                            // on the right, and slide in from there. A side still up on the other
                            // edge is sent out.
                            if (dialogSide[speaker] == 2) {
                                int textId = lines[0] + dialogLine;
                                int portrait = lines[dialogLine + 1];
                                if (speaker == 0) {
                                    setTileValue(6, 9, 6, portrait);
                                    setTileValue(6, 4, 2, -288);
                                    setTileValue(6, 6, 2, -231);
                                    setStringEntry(6, 6, getString(textId));
                                    setTileValue(6, 4, 10, 1);
                                    setTileValue(6, 9, 10, 1);
                                    setTileValue(6, 6, 18, 1);
                                } else {
                                    setTileValue(6, 10, 6, portrait);
                                    setTileValue(6, 5, 2, 713);
                                    setTileValue(6, 7, 2, 750);
                                    setStringEntry(6, 7, getString(textId));
                                    setTileValue(6, 5, 10, 1);
                                    setTileValue(6, 10, 10, 1);
                                    setTileValue(6, 7, 18, 1);
                                }
                                dialogSide[speaker] = 1;
                                // Each finished slide-out advances dialogLine, so a side sent out
                                // here also moves the dialog on by one line.
                                if (dialogSide[speaker == 0 ? 1 : 0] != 2) {
                                    dialogSide[speaker == 0 ? 1 : 0] = 3;
                                }
                            }
                            if (dialogSide[0] == 1) {
                                short portraitX = cellData[6][4][2];
                                short portraitBaseX = baseFrames[6][4][2];
                                short textX = cellData[6][6][2];
                                short textBaseX = baseFrames[6][6][2];
                                // Each tick halves the gap to the layout x. The side counts as
                                // shown once the next midpoint would be within 3 of that x, so it
                                // can rest a few pixels short. Example with base 0: -288, -144,
                                // -72, -36, -18, -9, -5, then shown.
                                if (portraitBaseX + portraitX >> 1 < portraitBaseX - 3) {
                                    setTileValue(6, 4, 2, portraitX + portraitBaseX >> 1);
                                    setTileValue(6, 6, 2, textBaseX + textX >> 1);
                                } else {
                                    dialogSide[0] = 0;
                                }
                            }
                            if (dialogSide[1] == 1) {
                                short portraitX = cellData[6][5][2];
                                short portraitBaseX = baseFrames[6][5][2];
                                short textX = cellData[6][7][2];
                                short textBaseX = baseFrames[6][7][2];
                                // This mirrors the left side: the right portrait comes in from 713
                                // and counts as shown once the midpoint is within 3 of its layout
                                // x.
                                if (portraitBaseX + portraitX >> 1 > portraitBaseX + 3) {
                                    setTileValue(6, 5, 2, portraitX + portraitBaseX >> 1);
                                    setTileValue(6, 7, 2, textBaseX + textX >> 1);
                                } else {
                                    dialogSide[1] = 0;
                                }
                            }
                            if (dialogSide[0] == 3) {
                                short portraitX = cellData[6][4][2];
                                short textX = cellData[6][6][2];
                                // x / 2 - 288 heads toward -576, so a portrait at 0 passes -285
                                // after one step and is hidden on the next tick.
                                if (portraitX < -285) {
                                    dialogSide[0] = 2;
                                    clearPortrait(0);
                                    dialogLine++;
                                } else {
                                    setTileValue(6, 4, 2, (portraitX >> 1) - 288);
                                    setTileValue(6, 6, 2, (textX >> 1) - 231);
                                }
                            }
                            if (dialogSide[1] == 3) {
                                int portraitX = cellData[6][5][2];
                                int textX = cellData[6][7][2];
                                // (x + 713) / 2 heads toward 713, and the side is hidden once past
                                // 710. From 500 it takes 606, 659, 686, 699, 706, 709, 711.
                                if (portraitX > 710) {
                                    dialogSide[1] = 2;
                                    clearPortrait(1);
                                    dialogLine++;
                                } else {
                                    portraitX += 713;
                                    setTileValue(6, 5, 2, portraitX >> 1);
                                    textX += 750;
                                    setTileValue(6, 7, 2, textX >> 1);
                                }
                            }
                            // A touch is taken only once the speaking side is fully shown. It
                            // sends that side out, which in turn advances the line.
                            if (dialogSide[speaker] == 0 && isPlayerReady(0)) {
                                dialogSide[speaker] = 3;
                            }
                            break;
                        }
                    case 6:
                        screenMode[1] = 1;
                        setTileValue(6, 2, 10, 0);
                        setTileValue(6, 4, 10, 0);
                        setTileValue(6, 5, 10, 0);
                        setTileValue(6, 9, 10, 0);
                        setTileValue(6, 10, 10, 0);
                        setTileValue(6, 6, 18, 0);
                        setTileValue(6, 7, 18, 0);
                        dialogMode = 0;
                        // The bars start 130 outside the frame, tile 0 above and tile 1 below, and
                        // mode 0 slides them in.
                        setTileValue(6, 0, 3, -130);
                        setTileValue(6, 1, 3, FRAME_HEIGHT + 130);
                        break;
                    case 7:
                        dialogActive = false;
                        // The dialog shown is done; a tutorial step may open its next hint.
                        dialogId = -1;
                        dialogTextId = -1;
                        tutorialDialog = false;
                        setScreenVisible(1, false);
                        screenMode[1] = 2;
                        updateSpriteFlags(1, false, false);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (command) {
                    case 0:
                        setMenuState(11, (byte) 0);
                        initScreen(11);
                        break;
                    case 1:
                        updateAnimations(7);
                        animateScroll();
                        break;
                    case 4:
                        if (!inputLocked) {
                            switch (arg) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    // Inputs 1 to 6 select heroes 0 to 5.
                                    baseUnitIndex = arg - 1;
                                    refreshSkills();
                                    setPendingFlag(1, true);
                                    flushPendingReload(3, true);
                                    break;
                                case 35:
                                    // Buttons 35 to 38 pick the hero's skills h, 2h + 6, 2h + 7
                                    // and h + 18, the layout the reset refunds.
                                    tryUpgrade(selectedSkill = baseUnitIndex);
                                    break;
                                case 36:
                                    tryUpgrade(selectedSkill = (baseUnitIndex << 1) + 6);
                                    break;
                                case 37:
                                    tryUpgrade(selectedSkill = (baseUnitIndex << 1) + 7);
                                    break;
                                case 38:
                                    // The fourth skill is selected only when it is available.
                                    // Otherwise, for heroes other than 0, the item shop opens on
                                    // item h + 2, the hero's dark hero.
                                    selectedSkill = baseUnitIndex + 18;
                                    if (extraLocked[selectedSkill]) {
                                        tryUpgrade(selectedSkill);
                                        break;
                                    }
                                    if (baseUnitIndex != 0) {
                                        handleCommand(3);
                                        handleItemSelect(baseUnitIndex + 6);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        setMenuState(11, (byte) 3);
                        // Each hero tile follows unlockedBasicCards flags 0 to 2. Tiles 1, 3 and 6 take
                        // one flag each, and tiles 2, 4 and 5 need both flags of a pair.
                        setTileBit(7, 1, unlockedBasicCards[0]);
                        setTileBit(7, 2, unlockedBasicCards[0] && unlockedBasicCards[1]);
                        setTileBit(7, 3, unlockedBasicCards[1]);
                        setTileBit(7, 4, unlockedBasicCards[2] && unlockedBasicCards[0]);
                        setTileBit(7, 5, unlockedBasicCards[2] && unlockedBasicCards[1]);
                        setTileBit(7, 6, unlockedBasicCards[2]);
                        break;
                    case 7:
                        setMenuState(11, (byte) 4);
                        saveData();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                onMenuAction(command, arg);
                break;
            case 9:
                onUpgradeAction(command, arg);
                break;
            case 10:
                switch (command) {
                    case 0:
                        screenMode[6] = 0;
                        initScreen(6);
                        // With no chests left (bestScore) the screen closes at once. pendingAction 5
                        // is set only when no further batch follows.
                        if (bestScore <= 0) {
                            if (!hasNextRound) {
                                pendingAction = 5;
                            }
                            updateSpriteFlags(6, false, true);
                        }
                        break;
                    case 1:
                        // The vertical offset halves toward 0 and stops at -2 or above, so -64
                        // goes -32, -16, -8, -4, -2.
                        if (objectPositions[6][1] < -2) {
                            objectPositions[6][1] >>= 1;
                        }
                        updateAnimations(10);
                        updateEffects();
                        // roundPhase 1 has no case here, so the tick leaves it unchanged.
                        switch (roundPhase) {
                            case 0:
                                {
                                    // Phase 0 slides tile 2 in from x 0 by half the remaining gap,
                                    // then snaps it to the layout x.
                                    short x = cellData[10][2][2];
                                    short baseX = baseFrames[10][2][2];
                                    if (x < baseX - 1) {
                                        setTileValue(10, 2, 2, x + (baseX - x >> 1));
                                        break;
                                    }
                                    setTileValue(10, 2, 2, baseX);
                                    roundPhase = 1;
                                    setTileValue(10, 2, 7, 0);
                                    break;
                                }
                            case 2:
                                // shakeTimer counts ticks, not time. While it runs, tile 2 is
                                // offset from its layout position by randomInRange(0, 3) on both
                                // axes.
                                if (shakeTimer > 0) {
                                    shakeTimer--;
                                    setTileValue(10, 2, 2, baseFrames[10][2][2] + randomInRange(0, 3));
                                    setTileValue(10, 2, 3, baseFrames[10][2][3] + randomInRange(0, 3));
                                }
                                setStringEntry(10, 17, new StringBuffer().append("").append(bestScore).toString());
                                // roundTimer is in the units of frameDelta, and the round is
                                // resolved on the first tick it is 0 or less.
                                if (roundTimer > 0) {
                                    roundTimer -= frameDelta;
                                    break;
                                }
                                removeItem();
                                roundPhase = 3;
                                setTileValue(10, 2, 7, 1);
                                break;
                            case 3:
                                {
                                    short x = cellData[10][2][2];
                                    short baseX = baseFrames[10][2][2];
                                    if (x < FRAME_WIDTH) {
                                        // Phase 3 throws tile 2 out to the right in growing steps.
                                        // A gap d from the layout x becomes 3d + 2, so starting at
                                        // the layout x the gap goes 2, 8, 26, 80. The + 1 keeps it
                                        // moving when it starts exactly at the layout x.
                                        setTileValue(10, 2, 2, x + (x - baseX + 1 << 1));
                                        break;
                                    }
                                    roundPhase = 4;
                                    break;
                                }
                            case 4:
                                // The stones won (killCounts 0 to 2) go to resources 1 to 3 and are
                                // saved before the screen closes. Screen 10 is shown again when a
                                // further batch follows.
                                if (bestScore <= 0) {
                                    currencies[1] += killCounts[0];
                                    currencies[2] += killCounts[1];
                                    currencies[3] += killCounts[2];
                                    saveData();
                                    updateSpriteFlags(6, false, true);
                                    if (hasNextRound) {
                                        updateSpriteFlags(10, true, true);
                                        break;
                                    }
                                    pendingAction = 5;
                                    break;
                                }
                                // A new round waits 3000. Its rare drops (costsLeft) are field 6
                                // of the effect of the chest in freeSlots[0], taken only when that
                                // effect's field 4 is not -1. Tile 2 restarts from x 0 so phase 0
                                // can slide it in.
                                roundTimer = 3000;
                                costsLeft = 0;
                                if (freeSlots[0] != -1) {
                                    int effect = FrameData.frameRows[freeSlots[0]][11];
                                    if (FrameData.animRows[effect][4] != -1) {
                                        costsLeft = FrameData.animRows[effect][6];
                                    }
                                }
                                roundPhase = 0;
                                setTileValue(10, 2, 2, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        handleRewardEvent(arg);
                        break;
                    case 6:
                        screenMode[6] = 3;
                        startRounds();
                        break;
                    case 7:
                        screenMode[6] = 2;
                        updateSpriteFlags(6, false, false);
                        setScreenVisible(6, false);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (command) {
                    case 0:
                        setMenuState(10, (byte) 0);
                        initScreen(10);
                        break;
                    case 1:
                        animateScroll();
                        break;
                    case 4:
                        handleItemSelect(arg);
                        break;
                    case 6:
                        setMenuState(10, (byte) 3);
                        layoutItemList();
                        break;
                    case 7:
                        setMenuState(10, (byte) 4);
                        saveData();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (command) {
                    case 0:
                        screenMode[4] = 0;
                        initScreen(4);
                        break;
                    case 1:
                        updateAnimations(12);
                        break;
                    case 6:
                        screenMode[4] = 3;
                        // confirmLayout -1 keeps the tile's layout. Layout 5 also shifts the icon
                        // by popupOffsetX and popupOffsetY from its layout position.
                        if (confirmLayout != -1) {
                            setTileValue(12, 2, 5, confirmLayout);
                            if (confirmLayout == 5) {
                                setTileValue(12, 2, 3, baseFrames[12][2][3] + popupOffsetY);
                                setTileValue(12, 2, 2, baseFrames[12][2][2] + popupOffsetX);
                            }
                        }
                        if (confirmIcon == -1) {
                            setTileEnabled(12, 2, false);
                        } else {
                            setTileValue(12, 2, 6, confirmIcon);
                        }
                        if (confirmText == -1) {
                            setStringEntry(12, 3, "");
                        } else {
                            setStringEntry(12, 3, getString(confirmText));
                        }
                        if (confirmAction == -1) {
                            setStringEntry(12, 4, "");
                        } else {
                            setStringEntry(12, 4, getString(SoundIds.soundIds[confirmAction]));
                        }
                        // costType 0 shows cost[1] as a price ending in ".00", 2 lists the
                        // resource costs, and 3 hides the cost tile. Any other type leaves the
                        // cost tile as it was.
                        switch (costType) {
                            case 0:
                                setTileEnabled(12, 5, true);
                                setTileValue(12, 5, 6, 57);
                                setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).append(".00").toString());
                                break;
                            case 2:
                                setStringEntry(12, 6, "");
                                setStringEntry(12, 7, "");
                                setStringEntry(12, 8, "");
                                if (cost[0] == 0 && cost[1] == 0 && cost[2] == 0 && cost[3] == 0) {
                                    setTileEnabled(12, 5, false);
                                    break;
                                }
                                setTileEnabled(12, 5, true);
                                // With cost[0] set, entry 6 shows it, and the frame of tile 5
                                // tells which of cost[1] to cost[3] fill entries 7 and 8. Frames
                                // 51, 52 and 53 mean one of them alone; 54 means 1 and 2, 55 means
                                // 1 and 3, and 56 means 2 and 3.
                                if (cost[0] != 0) {
                                    setStringEntry(12, 6, new StringBuffer().append("").append(cost[0]).toString());
                                    if (cost[1] != 0) {
                                        if (cost[2] != 0) {
                                            if (cost[3] == 0) {
                                                setTileValue(12, 5, 6, 54);
                                                setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).toString());
                                                setStringEntry(12, 8, new StringBuffer().append("").append(cost[2]).toString());
                                            }
                                            break;
                                        }
                                        if (cost[3] != 0) {
                                            setTileValue(12, 5, 6, 55);
                                            setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).toString());
                                            setStringEntry(12, 8, new StringBuffer().append("").append(cost[3]).toString());
                                            break;
                                        }
                                        setTileValue(12, 5, 6, 51);
                                        setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).toString());
                                        break;
                                    }
                                    if (cost[2] != 0) {
                                        if (cost[3] != 0) {
                                            setTileValue(12, 5, 6, 56);
                                            setStringEntry(12, 7, new StringBuffer().append("").append(cost[2]).toString());
                                            setStringEntry(12, 8, new StringBuffer().append("").append(cost[3]).toString());
                                            break;
                                        }
                                        setTileValue(12, 5, 6, 52);
                                        setStringEntry(12, 7, new StringBuffer().append("").append(cost[2]).toString());
                                        break;
                                    }
                                    if (cost[3] != 0) {
                                        setTileValue(12, 5, 6, 53);
                                        setStringEntry(12, 7, new StringBuffer().append("").append(cost[3]).toString());
                                    }
                                    break;
                                }
                                // With cost[0] at 0, cost[1] to cost[3] fill entries 6 to 8 under
                                // frame 47, including any that are 0.
                                setStringEntry(12, 6, new StringBuffer().append("").append(cost[1]).toString());
                                setStringEntry(12, 7, new StringBuffer().append("").append(cost[2]).toString());
                                setStringEntry(12, 8, new StringBuffer().append("").append(cost[3]).toString());
                                setTileValue(12, 5, 6, 47);
                                break;
                            case 3:
                                setTileEnabled(12, 5, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        screenMode[4] = 4;
                        setScreenVisible(4, false);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (command) {
                    case 0:
                        screenMode[2] = 0;
                        initScreen(2);
                        setScreenVisible(2, true);
                        break;
                    case 1:
                        if (getLastKey() == 19) {
                            paused = false;
                            updateSpriteFlags(2, false, true);
                        }
                        break;
                    case 2:
                        if (flagStates[2]) {
                            updateOptions();
                        }
                        break;
                    case 4:
                        if (flagStates[2]) {
                            switch (arg) {
                                case 1:
                                    updateSpriteFlags(2, false, true);
                                    paused = false;
                                    break;
                                case 2:
                                case 7:
                                    // Quitting a tutorial ends it and saves it before phase 2 and
                                    // pendingAction 1 (leave the battle) are set.
                                    if (bonusMode) {
                                        endTutorial();
                                        bonusMode = false;
                                        saveData();
                                    }
                                    updateSpriteFlags(2, false, true);
                                    phase = 2;
                                    pendingAction = 1;
                                    break;
                                case 3:
                                    screenMode[2] = 2;
                                    updateSpriteFlags(2, false, false);
                                    resetGameState();
                                    enterState(nextScreen, true);
                                    break;
                                case 4:
                                    alertFlags[0] = !alertFlags[0];
                                    setCheckbox(13, 4, alertFlags[0]);
                                    saveSettings();
                                    // The flag always flips, but music is paused or resumed only
                                    // once its clip has been loaded.
                                    if (!alertFlags[0]) {
                                        if (SoundPlayer.hasData(0)) {
                                            SoundPlayer.requestPause(0);
                                        }
                                        break;
                                    }
                                    if (SoundPlayer.hasData(0)) {
                                        SoundPlayer.requestResume(0);
                                    }
                                    break;
                                case 5:
                                    alertFlags[1] = !alertFlags[1];
                                    setCheckbox(13, 5, alertFlags[1]);
                                    saveSettings();
                                    break;
                                case 6:
                                    vibrationOff = !vibrationOff;
                                    setCheckbox(13, 6, !vibrationOff);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        screenMode[2] = 3;
                        // The pause panel starts one frame width to the left of its place.
                        objectPositions[2][0] = -FRAME_WIDTH;
                        // paused is set on show, and this screen clears it only on key 19 and
                        // input 1.
                        paused = true;
                        updateOptions();
                        // Tutorial mode swaps buttons 2 and 3 for button 7.
                        if (bonusMode) {
                            setTileFlag(13, 2, false);
                            setTileFlag(13, 3, false);
                            setTileFlag(13, 7, true);
                            break;
                        }
                        setTileFlag(13, 2, true);
                        setTileFlag(13, 3, true);
                        setTileFlag(13, 7, false);
                        break;
                    case 7:
                        screenMode[2] = 4;
                        setScreenVisible(2, false);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                onScreenAction(command, arg);
                break;
            case 15:
                switch (command) {
                    case 0:
                        setMenuState(7, (byte) 0);
                        initScreen(7);
                        queueEffect(0);
                        break;
                    case 1:
                        updateTutorialScreen();
                        break;
                    case 4:
                        switch (arg) {
                            case 21:
                                // In tutorial mode, input 21 finishes the tutorial instead of
                                // setting pendingAction 1, and input 22 does nothing.
                                if (bonusMode) {
                                    finishTutorial();
                                    break;
                                }
                                pendingAction = 1;
                                break;
                            case 22:
                                if (!bonusMode) {
                                    setMenuState(7, (byte) 2);
                                    updateSpriteFlags(7, false, false);
                                    resetGameState();
                                    enterState(nextScreen, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        setMenuState(7, (byte) 1);
                        break;
                    case 7:
                        setMenuState(7, (byte) 2);
                        updateSpriteFlags(7, false, false);
                        setScreenVisible(7, false);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (command) {
                    case 0:
                        screenMode[5] = 0;
                        initScreen(5);
                        setScreenVisible(5, true);
                        // Opening the map stops the game, and leaving it only sets pendingAction
                        // 0.
                        inBattle = true;
                        break;
                    case 1:
                        if (getLastKey() == 19) {
                            updateSpriteFlags(5, false, true);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // Inputs 3 to 9 choose pages 0 to 6 at their first sub page.
                                // Inputs 12 and 13 step the sub page and wrap at both ends.
                                mapPage = arg - 3;
                                mapSubPage = 0;
                                refreshMap();
                                break;
                            case 12:
                                if (++mapSubPage >= mapPages[mapPage].length) {
                                    mapSubPage = 0;
                                }
                                refreshMap();
                                break;
                            case 13:
                                if (--mapSubPage < 0) {
                                    mapSubPage = mapPages[mapPage].length - 1;
                                }
                                refreshMap();
                                break;
                            case 14:
                                updateSpriteFlags(5, false, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        screenMode[5] = 3;
                        refreshMap();
                        break;
                    case 7:
                        screenMode[5] = 4;
                        setScreenVisible(5, false);
                        pendingAction = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                onMenuAction2(command, arg);
                break;
            case 18:
                switch (command) {
                    case 0:
                        screenMode[0] = 0;
                        initScreen(0);
                        advance();
                        break;
                    case 1:
                        switch (elapsedTicks) {
                            case 0:
                                // 10000 keeps the splash until it is left
                                if (menuTimeout > 0 && menuTimeout != 10000) {
                                    menuTimeout -= frameDelta;
                                }
                                break;
                            case 1:
                                // In mode 1 the timer is not counted down, so the splash advances
                                // only if menuTimeout is already 0 or less; the text blinks.
                                if (isReady()) {
                                    setTileFlag(18, 1, true);
                                    break;
                                }
                                setTileFlag(18, 1, false);
                                break;
                            default:
                                break;
                        }
                        if (menuTimeout <= 0) {
                            advance();
                        }
                        break;
                    case 6:
                        screenMode[0] = 3;
                        break;
                    case 7:
                        screenMode[0] = 4;
                        setScreenVisible(0, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


    // Tile and sprite drawing, chunked resource reading and UI flag handling.

    /**
     * The value is truncated to a short, so 70000 is stored as 4464.
     */
    private static void setTileValue(int tile, int slot, int field, int value) {
        cellData[tile][slot][field] = (short) value;
    }

    private static void setTileVisible(int tile, int slot, boolean visible) {
        cellData[tile][slot][10] = (short) (visible ? 1 : 0);
    }

    /** Plays the music (clip 0, looped) when sound is on; the arguments are not read. */
    private static void flushPendingReload(int index, boolean force) {
        if (soundEnabled) {
            playSoundChannel(0, 0, true);
        }
    }

    // One tick of a tile set's animated sprite cells (type 101 with an animation in cell[7]): the
    // frame in cell[6] steps on and wraps to the first frame after the last.
    private static void updateAnimations(int tile) {
        for (int i = 0; i < cellData[tile].length; i++) {
            short[] cell = cellData[tile][i];
            if (cell[0] == 101 && cell[7] >= 0 && sprites[cell[5]] != null) {
                cell[6] = (short) ((cell[6] + 1) % sprites[cell[5]].getFrameCount(cell[7] & ~0x600));
            }
        }
    }

    /**
     * Draws one sprite cell of a tile. cell[2] and cell[3] give the position, cell[5] the sprite,
     * cell[6] the frame, cell[7] the animation or a negative value for a plain frame, and cell[8]
     * a palette override when above zero. A missing sprite draws nothing.
     */
    private static void drawTileSprite(Graphics graphics, int tile, int slot, int offsetX, int offsetY) {
        short[] cell = cellData[tile][slot];
        int savedValue;
        // Flag bits 8, 16 and 64 switch on effect slots 9, 12 and 13, but only for the duration of
        // this draw.
        boolean hasOverlay = hasBit(cellFlags[tile][slot], 8);
        boolean hasBadge = hasBit(cellFlags[tile][slot], 16);
        boolean hasGlow = hasBit(cellFlags[tile][slot], 64);
        short spriteId = cell[5];
        short frame = cell[6];
        short flipMode = cell[7];
        Sprite sprite = sprites[spriteId];
        if (sprite != null) {
            savedValue = 0;
            // The sprite object is shared by every cell using the same id, so the palette swapped
            // in here is put back after drawing. A value of 0 or below keeps the current palette.
            if (cell[8] > 0) {
                savedValue = sprite.getPalette();
                sprite.setPalette(cell[8]);
            }
            if (hasOverlay) {
                markDirty(9, false);
            }
            if (hasBadge) {
                markDirty(12, false);
                effectParams[12][1] = 64;
            }
            if (hasGlow) {
                markDirty(13, false);
                short glowValue = cell[13];
                effectParams[13][1] = glowValue;
            }
            if (flipMode < 0) {
                sprite.paintFrame(graphics, frame, cell[2] + offsetX, cell[3]
                        + offsetY, 0, 0, 0);
            } else {
                // Bits 0x600 are masked off before the animation index is passed on, so 0x603
                // becomes 3.
                sprite.paintAnimationFrame(graphics, (flipMode & 0x600) != 0 ? flipMode & ~0x600
                                : flipMode, frame, cell[2] + offsetX, cell[3]
                        + offsetY, 0, 0, 0);
            }
            // Effects are cleared in the reverse order they were set, which leaves effect state as
            // it was before the call.
            if (hasGlow) {
                clearFlag(13, false);
            }
            if (hasBadge) {
                clearFlag(12, false);
            }
            if (hasOverlay) {
                clearFlag(9, false);
            }
            if (cell[8] > 0) {
                sprite.setPalette(savedValue);
            }
        }
    }

    static final void fillRect(Graphics graphics, int x, int y, int w, int h,
                               int rx, int ry) {
        graphics.fillRoundRect(x, y, w, h, rx, ry);
    }

    /**
     * Draws an anti-aliased line from (x1,y1) with intensity1 to (x2,y2) with intensity2,
     * stepping in 16.16 fixed point along the longer axis. The intensity becomes the alpha byte
     * and tint supplies the other bits. The last pixel on the major axis is not drawn.
     */
    private static void drawAlphaLine(Graphics graphics, int x1, int y1,
                                       int x2, int y2, int tint, int intensity1, int intensity2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Lines wider than tall step once per x column and the rest once per y row, so each step
        // moves at most one pixel on the minor axis.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            int startColor;
            int startX;
            int startY;
            // After this the left end is (startX, y2) with intensity2 and the right end is (x1,
            // startY) with intensity startColor, whichever way the caller ordered the points.
            if (x2 < x1) {
                startColor = intensity1;
                startX = x2;
                startY = y1;
            } else {
                startX = x1;
                startColor = intensity2;
                x1 = x2;
                startY = y2;
                intensity2 = intensity1;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = startY - y2;
            int slope;
            if (spanX != 0) {
                // In 16.16 fixed point a rise of 3 over 12 columns gives 0x4000, a quarter pixel
                // per column. spanX cannot be 0 here, because this branch requires |dx| > |dy| >=
                // 0.
                slope = (spanY << 16) / spanX;
            } else {
                slope = 0;
            }
            // The start is advanced by one slope step, so the first column is sampled one step
            // past the left end.
            int yFixed = (y2 << 16) + 0 + slope;
            int colorSlope;
            if (spanX != 0) {
                colorSlope = (startColor - intensity2 << 16) / spanX;
            } else {
                colorSlope = 0;
            }
            int[] line = Sprite.scratchBuffer((int[]) null);
            int colorFixed = intensity2 << 16;
            int xPos;
            // Columns left of the clip are skipped by advancing both accumulators by the skipped
            // count instead of looping over them. The right end is cut to the clip edge.
            if (startX > graphics.getClipX()) {
                xPos = startX;
            } else {
                xPos = graphics.getClipX();
            }
            if (x1 >= graphics.getClipX() + graphics.getClipWidth()) {
                x1 = graphics.getClipX() + graphics.getClipWidth();
            }
            int steps = xPos - startX;
            int yAcc = yFixed + slope * steps;
            int colorAcc = colorFixed + steps * colorSlope;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();
            int drawn = 0;
            while (xPos < x1) {
                int py = yAcc >> 16;
                if (py >= clipTop && py < clipBottom) {
                    drawn = 1;
                    // The fractional part of y splits the coverage between the two rows the line
                    // straddles. After the shift both weights are in 0..255.
                    int frac = 0xffff & yAcc;
                    // Only the top byte of the product is kept, and it becomes the alpha. Weight
                    // 255 times intensity 255 gives 65025, whose upper byte 254 (0xFE) lands in
                    // bits 24-31. Overflow into the sign bit does not matter.
                    line[0] = (65535 - frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    line[1] = (frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    drawIndexedImage(graphics, line, 0, 1, xPos, py,
                            1, 2, true, true, 0, -1, true);
                    yAcc += slope;
                    colorAcc += colorSlope;
                    ++xPos;
                } else {
                    yAcc += slope;
                    colorAcc += colorSlope;
                    ++xPos;
                    // The minor coordinate moves monotonically, so once a drawn line has left the
                    // clip band it cannot come back. The method stops instead of walking the
                    // remaining columns.
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        } else {
            int startColor;
            int startX;
            int startY;
            // This mirrors the horizontal case with x and y swapped. The top end is (startX, y2)
            // with intensity2 and the bottom end is (x1, startY) with intensity startColor.
            if (y2 < y1) {
                startColor = intensity1;
                startX = x2;
                startY = y1;
            } else {
                startX = x1;
                startColor = intensity2;
                x1 = x2;
                startY = y2;
                intensity2 = intensity1;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = startY - y2;
            int slope;
            // A zero-length line leaves spanY at 0. The slope then stays 0 and the loop below runs
            // zero times, so nothing is drawn.
            if (spanY != 0) {
                slope = (spanX << 16) / spanY;
            } else {
                slope = 0;
            }
            int xFixed = (startX << 16) + 0 + slope;
            int colorSlope;
            if (spanY != 0) {
                colorSlope = (startColor - intensity2 << 16) / spanY;
            } else {
                colorSlope = 0;
            }
            int colorFixed = intensity2 << 16;
            int[] column = Sprite.scratchPixels;
            int yPos;
            if (y2 > graphics.getClipY()) {
                yPos = y2;
            } else {
                yPos = graphics.getClipY();
            }
            if (startY >= graphics.getClipY() + graphics.getClipHeight()) {
                startY = graphics.getClipY() + graphics.getClipHeight();
            }
            int steps = yPos - y2;
            int xAcc = xFixed + slope * steps;
            int colorAcc = colorFixed + steps * colorSlope;
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            int clipLeft = graphics.getClipX();
            int drawn = 0;
            while (yPos < startY) {
                int px = xAcc >> 16;
                if (px >= clipLeft && px < clipRight) {
                    drawn = 1;
                    int frac = 0xffff & xAcc;
                    column[0] = (65535 - frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    column[1] = (frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    drawIndexedImage(graphics, column, 0, 2, px, yPos,
                            2, 1, true, true, 0, -1, true);
                    xAcc += slope;
                    colorAcc += colorSlope;
                    ++yPos;
                } else {
                    xAcc += slope;
                    colorAcc += colorSlope;
                    ++yPos;
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        }
    }

    // Shows text in the message strip (screen 18) until another message replaces it; it blinks.
    private static void setTitle(String text) {
        menuTimeout = 9000;
        elapsedTicks = 1;
        setStringEntry(18, 1, text);
        setMusicFlag(true);
    }

    /**
     * Loads string table index from path. With per-chunk strings each chunk keeps its own tables;
     * otherwise a single table replaces the previous one.
     */
    private static void loadChunk(String path, int index) {
        if (Settings.perChunkStrings) {
            clearChunk(index);
        } else {
            clearStrings();
        }
        openFile(path);
        readChunk(index);
        if (Settings.perChunkStrings) {
            // The tables are created on the first per-chunk load and reused afterwards. A chunkIds
            // entry of -1 marks a chunk not yet read.
            if (chunkIds == null) {
                chunkIds = new int[Settings.chunkCount];
                for (int j = 0; j < Settings.chunkCount; j++)
                    chunkIds[j] = -1;
                chunkBytes = new byte[Settings.chunkCount][];
                chunkOffsets = new int[Settings.chunkCount][];
                chunkCounts = new int[Settings.chunkCount];
                if (Settings.decodeStrings) {
                    chunkNames = new String[Settings.chunkCount][];
                }
            }
            // In cached mode packed data is decompressed to memory and read from there. Otherwise
            // the stream opened by openFile is read at its current position.
            if (Settings.packedResources && cachedMode) {
                byte[] compressed = decompressBlock(index);
                ByteArrayInputStream memStream = new ByteArrayInputStream(
                        compressed);
                // The stored id is the one read from the data's first byte. It decides where
                // readChunk put the tables and which id decodeChunk receives.
                chunkIds[index] = readChunk(memStream);
            } else {
                chunkIds[index] = readChunk(dataStream);
            }
            releaseBuffers();
            if (Settings.decodeStrings) {
                decodeChunk(chunkIds[index]);
            }
        } else {
            if (Settings.packedResources && cachedMode) {
                byte[] compressed = decompressBlock(index);
                readChunk(new ByteArrayInputStream(compressed));
            } else {
                readChunk(dataStream);
            }
            releaseBuffers();
            if (Settings.decodeStrings) {
                decodeAllStrings();
            }
        }
    }

    /**
     * Field 10 is the visibility field (see setTileVisible). Opening sets it to 0 for cells 5, 7
     * and 9 of tile 2, which handleTileTouch then ignores.
     */
    private static void setModeButtons(boolean open) {
        if (open) {
            setTileValue(2, 5, 10, 0);
            setTileValue(2, 7, 10, 0);
            setTileValue(2, 9, 10, 0);
        } else {
            setTileValue(2, 5, 10, 1);
            setTileValue(2, 7, 10, 1);
            setTileValue(2, 9, 10, 1);
        }
    }

    /**
     * Calls processSpriteRequest for each flagged index in ascending order and stops at the first
     * false result. It returns true only when a call returned false and another flagged index
     * follows that one. When every call succeeds the scan ends at -1 and the result is false.
     */
    private static boolean hasAvailableSlot() {
        int slot = findFlaggedIndex(0);
        boolean done = slot == -1 ? true : false;
        while (!done) {
            boolean skipped = !done && processSpriteRequest(slot) ? false
                    : true;
            slot = findFlaggedIndex(++slot);
            if (skipped | slot == -1) {
                done = true;
            } else {
                done = false;
            }
        }
        return slot >= 0;
    }

    static final boolean isCanvasReady(Graphics graphics) {
        return graphics != null;
    }

    /**
     * Returns the first record (id 1) of the store, or null when the store is empty or opening it
     * throws. The store is closed in both cases.
     */
    private static byte[] loadBytes(String path, byte[] fallback) {
        byte[] result = null;
        try {
            loadFontFile(path);
            result = archive.getRecordCount() > 0 ? archive.getRecord(1) : null;
        } catch (StoreException ex) {
        }
        closeResource();
        return result;
    }

    /**
     * soundFlags needs at least 13 entries, and only bit 0 of each is counted.
     */
    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 13; i++) {
            if ((soundFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * level is not read. The price is stage 0's entry plus, for a nonzero tier, stage 1's entry;
     * both indexes come from the first element splitLevelCounts returns.
     */
    private static int priceTotal(int level, int tier) {
        int baseIndex = splitLevelCounts(0, true)[0];
        int extraIndex = splitLevelCounts(tier, true)[0];
        return UpgradeTable.stages[0][baseIndex][0]
                + (tier == 0 ? 0 : UpgradeTable.stages[1][extraIndex][0]);
    }

    // Returns the index of the pressed cell, -3 when the pointer is inside a zone but nothing was
    // pressed, -2 when the tile has just lost focus, else -1.
    private static int handleTileTouch(int tile, int offsetX, int offsetY, int unused) {
        int cellCount = cellData[tile].length;
        int result;
        if (hasFlag(7)) {
            int hitAny = 0;
            result = -1;
            int blockedMask = 0;
            // Cells are scanned from last to first and the scan stops at the first activated cell.
            // A higher index therefore wins, and zones below it are not tested on that pass.
            for (int index = cellCount - 1; index >= 0 && result == -1; index--) {
                switch (cellData[tile][index][0]) {
                    case 106: {
                        int activated;
                        // A field 10 of zero (see setTileVisible) makes the button ignore the
                        // pointer completely and leaves its flags untouched.
                        if (cellData[tile][index][10] == 0) {
                            activated = 0;
                        } else {
                            int[] rects = rectBuffer;
                            boolean selected = hasBit(cellFlags[tile][index], 1);
                            boolean hovered = hasBit(cellFlags[tile][index], 2);
                            boolean pressed = hasBit(cellFlags[tile][index], 4);
                            short[] cell = cellData[tile][index];
                            short spriteId = cell[5];
                            Sprite sprite = sprites[spriteId];
                            if (sprite != null) {
                                // Hit bounds follow the frame currently shown. Bit 4 uses cell[13]
                                // and bit 2 uses cell[12], each falling back when -1; otherwise
                                // bit 1 picks cell[8] over cell[6].
                                sprite.getFrameBounds(rects, pressed ? (cell[13] != -1 ? cell[13]
                                                : cell[6])
                                                : hovered ? (cell[12] != -1 ? cell[12]
                                                : (selected ? cell[8]
                                                : cell[6]))
                                                : (selected ? cell[8]
                                                : cell[6]), cell[2] + offsetX,
                                        cell[3] + offsetY, 0, false);
                            }
                            if (sprite != null && inRect(pointerX, pointerY, rectBuffer[0],
                                    rectBuffer[1], rectBuffer[2], rectBuffer[3])) {
                                // A cell with bit 4 never activates. Under flag 4 it only shows a
                                // message chosen by tile and cell, and not while laneMoving is
                                // set.
                                if (hasBit(cellFlags[tile][index], 4)) {
                                    if (hasFlag(4) && !laneMoving) {
                                        switch (tile) {
                                            case 4:
                                                if (index == 2) {
                                                    showMessage(getString(632));
                                                    break;
                                                }
                                                if (index == 3) {
                                                    showMessage(getString(633));
                                                }
                                                break;
                                            case 7:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        showMessage(getString(637));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 8:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                        showMessage(getString(638));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 9:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                        showMessage(getString(636));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 14:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                        showMessage(getString(638));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 17:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                        showMessage(getString(634));
                                                        break;
                                                    case 13:
                                                    case 14:
                                                    case 15:
                                                    case 16:
                                                    case 17:
                                                    case 18:
                                                        showMessage(getString(635));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    activated = 0;
                                } else {
                                    // Bit 1 is set while flag 3 holds with the pointer inside, and
                                    // it is cleared on flag 4 or when the pointer leaves. Only
                                    // flag 4 inside the bounds activates the cell.
                                    int flagSet = 0;
                                    if (hasFlag(3)) {
                                        flagSet = 1;
                                        setTileEnabled(tile, index, true);
                                    }
                                    if (hasFlag(4)) {
                                        setTileEnabled(tile, index, false);
                                        flagSet = 1;
                                        activated = 1;
                                    } else {
                                        activated = 0;
                                    }
                                    if (flagSet != 0) {
                                        resetTimers();
                                    }
                                }
                            } else {
                                setTileEnabled(tile, index, false);
                                activated = 0;
                            }
                        }
                        if (activated != 0) {
                            result = index;
                        }
                        break;
                    }
                    case 110:
                        // Zones take part only when cell[7] is nonzero and flag 5 is set. Right
                        // and bottom are inclusive: left 10 with width 20 gives right 29.
                        if (cellData[tile][index][7] != 0 && hasFlag(5)) {
                            int left = cellData[tile][index][2]
                                    + offsetX;
                            int top = cellData[tile][index][3]
                                    + offsetY;
                            int right = cellData[tile][index][5]
                                    + left - 1;
                            int bottom = cellData[tile][index][6]
                                    + top - 1;
                            int inside;
                            if (inRect(pointerX, pointerY, left, top, right, bottom)) {
                                // Entering a zone of another tile moves focus here and records the
                                // tile that had it. That tile returns -2 on its next call.
                                if (tile != activeTarget) {
                                    previousTarget = activeTarget;
                                    activeTarget = tile;
                                }
                                inside = 1;
                            } else {
                                inside = 0;
                            }
                            blockedMask |= inside;
                            hitAny = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Zones were tested and none contains the pointer, so this tile loses focus and
            // reports -2 below.
            if (hitAny != 0 && blockedMask == 0 && tile == activeTarget) {
                previousTarget = activeTarget;
                activeTarget = -1;
            }
            if (tile == activeTarget) {
                resetTimers();
            }
            if (hitAny != 0 && blockedMask != 0 && result == -1) {
                return -3;
            }
        } else {
            result = -1;
        }
        // This check comes last so that a focus loss overrides any pressed index. previousTarget
        // is cleared so -2 is reported only once.
        if ((previousTarget == tile ? 1 : 0) != 0) {
            previousTarget = -1;
            result = -2;
        }
        return result;
    }

    static final int clipWidthOf(Graphics graphics, boolean ignored) {
        return graphics.getClipWidth();
    }

    /**
     * Per-chunk layout is an id byte, an entry count, then count end offsets. Slot 0 of the offset
     * table stays 0, so entry i spans offsets[i] up to offsets[i+1], and the last offset is the
     * byte length. The count is capped at 1 << maxEntryBits.
     */
    private static int readChunk(InputStream stream) {
        int chunk;
        if (Settings.perChunkStrings) {
            // A read error is swallowed. chunk stays 0 if even the id byte failed, and any tables
            // already assigned are kept.
            chunk = 0;
            try {
                chunk = readByte(stream);
                chunkCounts[chunk] = readInt(stream);
                if (chunkCounts[chunk] > 1 << Settings.maxEntryBits) {
                    chunkCounts[chunk] = 1 << Settings.maxEntryBits;
                }
                chunkOffsets[chunk] = new int[chunkCounts[chunk] + 1];
                for (int j = 1; j < chunkCounts[chunk] + 1; j++) {
                    chunkOffsets[chunk][j] = readInt(stream);
                }
                chunkBytes[chunk] = new byte[chunkOffsets[chunk][chunkCounts[chunk]]];
                readFully(stream, chunkBytes[chunk], 0,
                        chunkBytes[chunk].length);
            } catch (Exception e1) {
            }
        } else {
            try {
                intScratch = new int[(stringCount = readInt(stream)) + 1];
                for (int j = 1; j < stringCount + 1; j++) {
                    intScratch[j] = readInt(stream);
                }
                stringData = new byte[intScratch[stringCount]];
                readFully(stream, stringData, 0, stringData.length);
            } catch (Exception e1) {
            }
            // Without chunks the return value is the number of bytes consumed, counting the count
            // and each offset as four bytes. For example, 10 strings over 200 bytes give 200 + 44
            // = 244.
            chunk = stringData.length + (stringCount + 1 << 2);
        }
        return chunk;
    }

    /**
     * Reads little-endian, so bytes 0x34, 0x12 give 0x1234. Masking with 255 stops a negative low
     * byte from sign-extending over the high byte.
     */
    private static short readShortLE(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 255) << 8 | bytes[offset] & 255);
    }

    /**
     * Both counts are clamped to players[2].stats[10], which must be nonzero because it divides
     * below. From state 2, frameCount moves to 0 when the first count reaches the maximum, or to 1
     * when the second does (1 wins when both do). In state 0 or 1 a negative count is reset to 0
     * and the state returns to 2.
     */
    static void updateBars() {
        if (captureProgress[0] > players[2].stats[10]) {
            captureProgress[0] = players[2].stats[10];
        }
        if (captureProgress[1] > players[2].stats[10]) {
            captureProgress[1] = players[2].stats[10];
        }
        if (frameCount == 2) {
            if (captureProgress[0] == players[2].stats[10]) {
                frameCount = 0;
            }
            if (captureProgress[1] >= players[2].stats[10]) {
                frameCount = 1;
            }
        } else if (frameCount == 1) {
            if (captureProgress[1] < 0) {
                captureProgress[1] = 0;
                frameCount = 2;
            }
        } else if (frameCount == 0 && captureProgress[0] < 0) {
            captureProgress[0] = 0;
            frameCount = 2;
        }
        // Multiplying before dividing keeps precision: barHeight 100, maximum 50 and count 20 give
        // a height of 40.
        setTileValue(2, 6, 5, barHeight * captureProgress[0]
                / players[2].stats[10]);
        // The second bar stays anchored at the bottom by moving its top: barTop + 100 * (50 - 20)
        // / 50 = barTop + 60.
        setTileValue(2, 8, 2, barTop + barHeight
                * (players[2].stats[10] - captureProgress[1])
                / players[2].stats[10]);
    }

    /**
     * levelCosts[index] must be nonzero. Player 0's bar grows in width. The others keep their
     * width and move their left edge, so they fill from the right: barWidth 120, cost 40 and value
     * 10 give barLeft + 90.
     */
    static void updateValueLabel(int index) {
        if (index == 0) {
            setTileValue(2, 12, 5, barWidth
                    * players[index].stats[10] / levelCosts[index]);
            setStringEntry(2, 32, new StringBuffer().append(
                    players[index].stats[10]).append("").toString());
        } else {
            setTileValue(
                    2,
                    18,
                    2,
                    barLeft
                            + (levelCosts[index] - players[index].stats[10])
                            * barWidth / levelCosts[index]);
            setStringEntry(2, 35, new StringBuffer().append(
                    players[index].stats[10]).append("").toString());
        }
    }

    /**
     * Bit 1 is the same bit handleTileTouch reads as selected and uses to pick frame cell[8].
     */
    private static void setTileEnabled(int tile, int slot, boolean enabled) {
        if (enabled) {
            cellFlags[tile][slot] = (short) (cellFlags[tile][slot] | 1);
        } else {
            short[] row = cellFlags[tile];
            short value = cellFlags[tile][slot];
            int mask = ~1;
            row[slot] = (short) (value & ~1);
        }
    }

    private static void setScreenVisible(int slot, boolean locked) {
        if (locked) {
            slotFlags[slot] |= 2;
        } else {
            slotFlags[slot] &= ~2;
        }
    }

    /**
     * The colour comes from the low bytes of cell[7] (alpha), cell[8], cell[9] and cell[10]. Alpha
     * 0x80 with red 0xFF and no green or blue gives 0x80FF0000. Full alpha draws with a plain
     * colour, zero alpha draws nothing, and anything in between goes through cacheFrame.
     */
    private static void drawTileTint(Graphics graphics, int tile, int slot, int offsetX, int offsetY) {
        short[] cell = cellData[tile][slot];
        int drawX = cell[2] + offsetX;
        int drawY = cell[3] + offsetY;
        short spriteId = cell[5];
        short frame = cell[6];
        int red = cell[8] & 0xff;
        int green = cell[9] & 0xff;
        int blue = cell[10] & 0xff;
        int alpha = cell[7] & 0xff;
        int argb = red << 16 | alpha << 24 | green << 8 | blue;
        if (alpha == 255) {
            graphics.setColor(argb);
            drawFrame(graphics, drawX, drawY, spriteId, frame);
        } else if (alpha > 0) {
            cacheFrame(argb);
            drawRegion(graphics, drawX, drawY, spriteId, frame);
        }
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1,
                                   int x2, int y2, int x3, int y3) {
        if (Settings.debugOutlines) {
            drawLine(graphics, x1, y1, x2, y2);
            drawLine(graphics, x1, y1, x3, y3);
            drawLine(graphics, x3, y3, x2, y2);
        }
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * The file is reopened only when the path changes or either path is null. The same path keeps
     * the open stream, its position and the tables read from it. dataSource is set on every call.
     */
    private static void openFile(String path) {
        dataSource = 1;
        if (currentPath == null
                || path == null
                || path.compareTo(currentPath) != 0) {
            // Buffers belonging to the old file are released before the stream is replaced.
            releaseBuffers();
            currentPath = path;
            configBytes = null;
            dataOffset = 0;
            dataStream = openDataStream(currentPath);
            // The header is a short, a block count, then that many block-start shorts, read in
            // this order before loadIntTable.
            headerCount = (short) readShort();
            blockStarts = new short[blockCount = (short) readShort()];
            for (int j = 0; j < blockCount; j++) {
                blockStarts[j] = (short) readShort();
            }
            blockIndex = 0;
            loadIntTable();
        }
    }

    /**
     * Data is split into records named name plus a part number. 2500 bytes with recordSize 1000
     * write name0 and name1 at 1000 bytes each, then name2 at 500. Empty data writes no record in
     * chunked mode and one empty record otherwise.
     */
    private static void writeChunked(String name, byte[] data) {
        byte[] emptyBytes = null;
        if (!"".equals("") && "" != null) {
            emptyBytes = "".getBytes();
        }
        if (Settings.recordSize > 0) {
            int length = data.length;
            int offset = 0;
            int part = 0;
            while (length > 0) {
                writeRecord(new StringBuffer().append(name).append(part)
                                .toString(), data, offset,
                        Settings.recordSize < length ? Settings.recordSize : length,
                        emptyBytes);
                // offset and length move by a full record each pass; the last part is shortened by
                // the minimum above, and a length at or below zero ends the loop.
                offset += Settings.recordSize;
                length -= Settings.recordSize;
                part++;
            }
        } else {
            writeRecord(name, data, 0, data.length, emptyBytes);
        }
    }

    /**
     * Follows the same stopping rule as hasAvailableSlot, over findActiveSlot and updateSound.
     */
    private static boolean scanUnlockedSlots() {
        int slot = findActiveSlot(0);
        boolean done = slot == -1 ? true : false;
        while (!done) {
            boolean skipped = !done && updateSound(slot) ? false : true;
            slot = findActiveSlot(++slot);
            if (skipped | slot == -1) {
                done = true;
            } else {
                done = false;
            }
        }
        return slot >= 0;
    }

    /**
     * The sound twin of processSpriteRequest: a slot flagged for loading gets its clip's bytes
     * (chunk slot of the open pack "/2", content type 0) and its flag cleared. Always false.
     */
    private static boolean updateSound(int slot) {
        if ((soundFlags[slot] & 1) != 0) {
            SoundPlayer.loadData(decompressBlock(slot), 0, slot, false, 0);
            soundFlags[slot] = 0;
        }
        return false;
    }

    static final int clipHeightOf(Graphics graphics, boolean ignored) {
        return graphics.getClipHeight();
    }

    /**
     * Also reads little-endian, but the result is still a Java short, so 0xFF, 0xFF gives -1.
     */
    static short readShortUnsigned(byte[] bytes, int offset) {
        int low = bytes[offset] & 0xff;
        return (short) ((bytes[offset + 1] & 0xff) << 8 | low);
    }

    private static void resetQueue() {
        confirmPressed = false;
        buttonDown = true;
        cursor = 0;
        // activeFrames must already exist, since the cursor range covers all of it.
        cursorEnd = activeFrames.length;
        dirty = false;
    }

    static void logMessage(int index) {
        if (logEnabled) {
            showMessage(getString(index));
        }
    }

    private static void setBoundsRect(int unused, int left, int top, int right) {
        boundsBuffer = new int[] { 0, 0, 0, 0 };
        enterLevel(-1, left, top, right,
                boundsBuffer, 3);
    }

    /** The pause panel's checkboxes 4, 5 and 6 show the music, sound and vibration settings. */
    private static void updateOptions() {
        setCheckbox(13, 4, alertFlags[0]);
        setCheckbox(13, 5, alertFlags[1]);
        setCheckbox(13, 6, !vibrationOff);
    }

    /**
     * Bit 2 of tile 13's flags is the bit handleTileTouch reads as hovered.
     */
    private static void setCheckbox(int unused, int slot, boolean on) {
        if (on) {
            cellFlags[13][slot] = (short) (cellFlags[13][slot] | 2);
        } else {
            short[] row = cellFlags[13];
            short value = cellFlags[13][slot];
            int mask = ~2;
            row[slot] = (short) (value & ~2);
        }
    }

    public static int[][] layoutTable;
    static int sharedState;
    public static int selectionIndex;
    public static int valueLimit;
    private static String currentPath;
    private static int dataOffset;
    public static int[][] gridTable;
    private static int[] rectBuffer;
    private static int previousTarget;
    private static int activeTarget;
    private static boolean logEnabled;



    public static int[][] sharedTables;
    public static boolean pauseRequested;
    static boolean resumeRequested;
    private static short[] shortScratch;
    public static int scoreValue;
    /**
     * Step ids run by runTask; cursor indexes this array.
     */
    private static int[] activeFrames;
    /**
     * Loading ends when cursor reaches this value.
     */
    private static int cursorEnd;
    /**
     * True while the current loading step needs another frame.
     */
    private static boolean dirty;
    private static int bgIndex;
    private static int[] cacheKeys;
    private static int[][] bgTileSets;
    private static int viewWidth;
    private static int viewHeight;
    public static int[][] layoutTables;
    private static boolean hasMap = false;
    private static boolean mapReady = false;

    // dirty slot mask
    static int dirtyMask = 0;
    private static Image mapView = null;
    private static Graphics altGraphics = null;
    private static int busyCount = 0;
    private static boolean debugMode = false;
    private static int[] defaultLanguage;
    private static int[] priceTable;
    private static Sprite fontA;
    private static Sprite fontB;
    private static Sprite fontC;
    private static int[] fontData;
    static int stepCounter;
    private static int animTimer;
    private static int activeEffect;
    public static boolean sceneReady;

    private static void applyStage(int level, boolean full) {
        // Column 6 of rows 1 to 7 is first restored from baseFrames so values set for an earlier
        // stage do not carry over; the stage cases below then override them.
        setTileValue(5, 1, 6, baseFrames[5][1][6]);
        setTileValue(5, 2, 6, baseFrames[5][2][6]);
        setTileValue(5, 3, 6, baseFrames[5][3][6]);
        setTileValue(5, 4, 6, baseFrames[5][4][6]);
        setTileValue(5, 5, 6, baseFrames[5][5][6]);
        setTileValue(5, 6, 6, baseFrames[5][6][6]);
        setTileValue(5, 7, 6, baseFrames[5][7][6]);
        setTileValue(5, 1, 6, 19);
        setTileValue(5, 1, 8, 19);
        setTileValue(5, 0, 6, selectedMode + 35);
        decrementCounter();
        // A level outside 0 to 8 keeps the restored values and leaves visibility as it was.
        switch (level) {
            case 0:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, true);
                setTileVisible(5, 3, true);
                setTileVisible(5, 4, true);
                setTileVisible(5, 5, true);
                setTileVisible(5, 6, true);
                setTileVisible(5, 7, false);
                break;
            case 1:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                // Each stage that shows row 7 gives columns 6 and 8 the same value.
                setTileValue(5, 7, 6, 0);
                setTileValue(5, 7, 8, 0);
                break;
            case 2:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, false);
                break;
            case 3:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 17);
                setTileValue(5, 7, 8, 17);
                break;
            case 4:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 25);
                setTileValue(5, 7, 8, 25);
                break;
            case 5:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 24);
                setTileValue(5, 7, 8, 24);
                break;
            case 6:
                setTileVisible(5, 1, true);
                // Stage 6 replaces the 19 written to row 1 above.
                setTileValue(5, 1, 6, 20);
                setTileValue(5, 1, 8, 20);
                setTileVisible(5, 2, true);
                setTileVisible(5, 3, true);
                setTileVisible(5, 4, true);
                setTileVisible(5, 5, true);
                setTileVisible(5, 6, true);
                setTileVisible(5, 7, false);
                break;
            case 7:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 343);
                setTileValue(5, 7, 8, 343);
                break;
            case 8:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 342);
                setTileValue(5, 7, 8, 342);
                break;
            default:
                break;
        }

        // The frames restored above drop the tabs' "new" marks, so they are put back.
        refreshLanes();
        setScoreLabels(full);
    }

    static final void fillArea(Graphics g, int x, int y, int width, int height) {
        g.fillArea(x, y, width, height);
    }

    /** Replaces the clip; callers put the previous one (or the full screen) back the same way. */
    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    // Reads all length-prefixed data blocks once, restoring the previous stream afterwards.
    private static void loadBlocks(String name) {
        // Blocks are read only once; later calls do nothing. The stream in use is saved and put
        // back, so a read already in progress continues afterwards.
        if (dataBlocks == null) {
            InputStream previous = dataStream;
            dataStream = openDataStream(name);
            // Layout: a block count, then for each block its length followed by that many bytes.
            int count = readByte();
            dataBlocks = new byte[count][];

            for (int i = 0; i < count; ++i) {
                int length = readByte();
                dataBlocks[i] = new byte[length];
                readFullyFromResource(dataBlocks[i], 0, length);
            }

            // A failure on close is ignored; the blocks are already in memory.
            try {
                dataStream.close();
            } catch (Exception _ex) {
            }

            dataStream = previous;
        }

    }

    private static void setTimerButtons(boolean down) {
        if (down) {
            setTileValue(2, 4, 10, 0);
            setTileValue(2, 31, 18, 0);
        } else {
            setTileValue(2, 4, 10, 1);
            setTileValue(2, 31, 18, 1);
        }

    }

    // Runs the current loading step and advances to the next one once it has finished.
    private static void runTask() {
        // Any exception from a step is swallowed, and the step is then judged only by whatever
        // dirty holds at that point.
        try {
            switch (activeFrames[cursor]) {
                case 0:
                    releaseBuffers();
                    break;
                case 1:
                    openFile(resourcePath("/1"));
                    break;
                case 3:
                    openFile(resourceNames[dataIndex]);
                    break;
                case 4:
                    openFile(resourcePath("/5"));
                    break;
                case 5:
                    openFile(resourcePath("/4"));
                    break;
                case 7:
                    openFile("/2");
                    break;
                case 20:
                    for (int slot = 0; slot < 44; ++slot) {
                        // 0x44 is bits 2 and 6; only slots with neither bit set get a request.
                        if ((spriteFlags[slot] & 0x44) == 0) {
                            requestSprite(slot, 65535, 1, 0);
                        }
                    }

                    int flagged = findFlaggedIndex(0);

                    // Walks the flagged entries in order, each search starting from the previous
                    // hit, until findFlaggedIndex returns -1.
                    while (flagged != -1) {
                        processSpriteRequest(flagged);
                        flagged = findFlaggedIndex(flagged);
                    }
                    break;
                case 21:
                    SoundPlayer.noop(0);
                    SoundPlayer.noop(1);
                    break;
                case 22:
                    Actor.clearAll();
                    break;
                case 23:
                    requestSprite(1, 65535, 1, 0);
                    break;
                case 30: {
                    StringBuffer path = new StringBuffer().append("/");
                    String code;
                    switch (languageIndex) {
                        case 0:
                            code = "EN";
                            break;
                        case 1:
                            code = "DE";
                            break;
                        case 2:
                            code = "FR";
                            break;
                        case 3:
                            code = "IT";
                            break;
                        case 4:
                            code = "ES";
                            break;
                        case 5:
                            code = "BR";
                            break;
                        case 6:
                            code = "PT";
                            break;
                        case 7:
                            code = "JP";
                            break;
                        case 8:
                            code = "CN";
                            break;
                        case 9:
                            code = "KR";
                            break;
                        case 10:
                            code = "RU";
                            break;
                        case 11:
                            code = "TR";
                            break;
                        case 12:
                            code = "PL";
                            break;
                        case 13:
                            code = "CZ";
                            break;
                        case 14:
                            code = "NL";
                            break;
                        case 15:
                            code = "TH";
                            break;
                        case 16:
                            code = "VI";
                            break;
                        case 17:
                            code = "AR";
                            break;
                        default:
                            code = null;
                            break;
                    }

                    // An index outside 0 to 17 leaves code null, and StringBuffer appends it as
                    // the text "null".
                    loadChunk(resourcePath(path.append(code).toString()), 0);
                    break;
                }
                case 31:
                    // Runs once; a non-null currentView skips the font load on later passes.
                    if (currentView == null) {
                        fontA = new Sprite();
                        fontA.load(resourcePath("/FLSC"));
                        fontA.setCapacity(200);
                        if (fontA.palette == null) {
                            fontA.setPalette(fontData);
                        }

                        // All three font fields refer to the one Sprite, so the repeated setColor
                        // and setStyle calls act on the same object.
                        fontC = fontB = fontA;
                        fontA.setColor(0);
                        fontB.setColor(0);
                        fontC.setColor(0);
                        fontA.setStyle(0);
                        fontB.setStyle(0);
                        fontC.setStyle(0);
                        currentView = fontDefault = fontA;
                    }
                    break;
                case 36:
                    if (musicOn) {
                        currentMode = 6;
                    } else {
                        currentMode = 5;
                    }

                    // Without debugMode the mode chosen from musicOn is replaced by 3 and the
                    // alert flags keep their loaded values.
                    if (debugMode) {
                        for (int i = 0; i < 5; ++i) {
                            alertFlags[i] = true;
                        }
                    } else {
                        currentMode = 3;
                    }
                    break;
                case 38:
                    loadSettings();
                    loadGameData();
                    break;
                case 39:
                    loadBlocks("/0");
                    SoundPlayer.init(13);
                    SoundPlayer.setVolume(100);

                    for (int sound = 0; sound < 13; ++sound) {
                        new StringBuffer().append("Sound ").append(sound).append(" LOAD request...");
                        if (!SoundPlayer.hasData(sound)) {
                            soundFlags[sound] = 1;
                        }
                    }
                    break;
                case 40:
                    resetSpriteCaches();

                    for (int stage = 0; stage < 19; ++stage) {
                        loadStageFrames(stage);
                    }
                    break;
                case 41:
                    requestSprite(3, 1, 0, 24);
                    requestSprite(23, 1, 0, 24);
                    requestSprite(24, 1, 0, 24);
                    requestSprite(32, 1, 0, 88);
                    requestSprite(5, 1, 0, 0);
                    requestSprite(43, 1, 0, 0);
                    requestSprite(4, 1, 0, 0);
                    break;
                case 42:
                    requestSprite(2, 1, 0, 88);
                    requestSprite(1, 1, 0, 0);
                    break;
                case 46:
                    requestSprite(2, 1, 0, 24);

                    int slot;
                    for (slot = 7; slot <= 13; ++slot) {
                        activeSlots[slot] = true;

                        // Sets bits 0 to 3, so each mask for slots 7 to 13 gains 15 (0xF) on top
                        // of any bits it already had.
                        for (int bit = 0; bit < 4; ++bit) {
                            flagMasks[slot] |= 1 << bit;
                        }
                    }

                    // Every slot from 7 to 13 was just marked active, so this requests all seven.
                    for (slot = 7; slot <= 13; ++slot) {
                        if (activeSlots[slot]) {
                            requestSprite(slot, flagMasks[slot], 0, 24);
                        }
                    }

                    for (slot = 33; slot <= 39; ++slot) {
                        requestSprite(slot, 1, 0, 0);
                    }

                    requestSprite(14, 1, 0, 24);
                    break;
                case 48:
                    requestSprite(4, 1, 0, 24);
                    requestSprite(6, 1, 0, 24);
                    requestSprite(15, 1, 0, 24);
                    requestSprite(5, 1, 0, 24);
                    requestSprite(22, 1, 0, 24);
                    parseRecords(decompressBlock(priceTable[dataIndex]));
                    requestSprite(41, 1, 0, 0);
                    requestSprite(3, 1, 0, 0);
                    requestSprite(42, 1, 0, 0);
                    if (difficulty == 2) {
                        // Outside bonus mode the sprite follows the level group: level 13 gives 13
                        // / 6 + 25 = 27.
                        requestSprite(bonusMode ? 31 : currentLevel / 6 + 24 + 1, 1, 0, 24);
                    }

                    if (bonusMode) {
                        requestSprite(21, 1, 0, 24);
                    } else {
                        // One sprite per group of six levels: levels 0 to 5 use 15, levels 6 to 11
                        // use 16.
                        requestSprite(currentLevel / 6 + 15, 1, 0, 24);
                    }
                    break;
                case 50:
                    dirtyMask = 0;
                    viewWidth = screenWidth;
                    viewHeight = screenHeight;
                    // Seventeen entries, but only 9, 12 and 14 get arrays, and only when Settings
                    // enables them; the rest stay null.
                    effectParams = new int[17][];
                    if (Settings.hasEffect9) {
                        effectParams[9] = new int[3];
                        initPalette(9);
                    }

                    if (Settings.hasEffect12) {
                        effectParams[12] = new int[2];
                        initPalette(12);
                    }

                    if (Settings.hasEffect14) {
                        effectParams[14] = new int[1];
                        initPalette(14);
                    }

                    // The off-screen image and its Graphics exist only when hasMap is set.
                    if (hasMap) {
                        mapView = Image.create(viewWidth, viewHeight);
                        altGraphics = mapView.getGraphics();
                    }

                    busyCount = 0;
                    mapReady = true;
                    Actor.updateAll();
                    break;
                case 140:
                    if (!dirty) {
                        dirty = true;
                        progressDivisor = countFlags();
                        new StringBuffer().append("[0/").append(progressDivisor).append("] - EXECUTE SPRITE REQUESTS");
                    }

                    // The first call sets dirty and records the total used for progress; after
                    // that the step repeats for as long as hasAvailableSlot returns true.
                    dirty = hasAvailableSlot();
                    break;
                case 141:
                    if (!dirty) {
                        dirty = true;
                        progressDivisor = countUnlocked();
                        new StringBuffer().append("[0/").append(progressDivisor).append("] - EXECUTE SOUND REQUESTS");
                    }

                    // Same pattern as the sprite step: the total is taken once, then the step
                    // repeats while scanUnlockedSlots returns true.
                    dirty = scanUnlockedSlots();
                    break;
                default:
                    break;
            }
        } catch (Exception _ex) {
        }

        // A step that leaves dirty true runs again next frame while idleFrames counts the wait;
        // only a finished step moves cursor on, and reaching cursorEnd sets confirmPressed, after
        // which cursor and idleFrames stay where they are.
        if (!confirmPressed) {
            if (dirty) {
                ++idleFrames;
            } else {
                ++cursor;
                idleFrames = 0;
                if (cursor >= cursorEnd) {
                    confirmPressed = true;
                }
            }
        }

    }

    static void queueFreeSlot(int kind) {
        // bestScore ends as the 1-based position of the slot filled, or freeSlots.length when no
        // entry is -1. With {3, -1, -1} the kind goes to index 1 and bestScore is 2.
        bestScore = 0;
        for (int i = 0; i < freeSlots.length; ++i) {
            if (freeSlots[i] == -1) {
                freeSlots[i] = kind;
                ++bestScore;
                break;
            }
            ++bestScore;
        }

    }

    static void showNotice(int side, int value) {
        if (side == 0) {
            // Side 0 uses row 0 and any other value uses row 1; the timer starts at 5000.
            fadeActive[0] = true;
            fadeTimers[0] = 5000;
            setTileValue(2, 0, 3, dialogDelay);
            setTileValue(2, 0, 6, value);
            setTileValue(2, 0, 10, 1);
        } else {
            fadeActive[1] = true;
            fadeTimers[1] = 5000;
            setTileValue(2, 1, 3, dialogDelay);
            setTileValue(2, 1, 6, value);
            setTileValue(2, 1, 10, 1);
        }
    }

    private static void setTileBit(int row, int col, boolean clear) {
        if (clear) {
            // -5 is ~4: clear true clears bit 2, false sets it.
            cellFlags[row][col] &= -5;
        } else {
            cellFlags[row][col] = (short) (cellFlags[row][col] | 4);
        }

    }

    static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.drawFrame(x, y, width, height);
    }

    private static void loadFontFile(String name) {
        archive = RecordStorage.load(name, true);
    }

    private static void setMusicFlag(boolean on) {
        cellData[18][0][14] = (short) (on ? 1 : 0);
        setTileFlag(18, 1, on);
    }

    // Converts accumulated points into a level (capped at 9) and the points left over.
    private static int[] splitLevelCounts(int index, boolean rowA) {
        int[] result = new int[]{0, 0};
        int step;
        if (rowA) {
            result[1] = groupStats[index][1];

            // Each threshold that the remaining points cover is subtracted in turn. If thresholds
            // began 100, 200, 300, then 350 points give level 2 with 50 left over.
            for (step = 0; step < UpgradeTable.thresholds.length; ++step) {
                if (result[1] < UpgradeTable.thresholds[step]) {
                    break;
                }

                result[1] -= UpgradeTable.thresholds[step];
                result[0] = step + 1;
            }
        } else {
            result[1] = costLevels[index][1];

            for (step = 0; step < UpgradeTable.costs.length; ++step) {
                if (result[1] < UpgradeTable.costs[step]) {
                    break;
                }

                result[1] -= UpgradeTable.costs[step];
                result[0] = step + 1;
            }
        }

        // Points past the last table entry leave the level at the table length, so the cap at 9
        // only matters for tables longer than nine.
        if (result[0] > 9) {
            result[0] = 9;
        }

        return result;
    }

    private static int readShort() {
        // Little-endian: Java evaluates the left operand first, so the first byte read is the low
        // byte. Bytes 0x34 then 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static void saveSettings() {
        byte[] data = new byte[7];
        // Byte 0 is the marker loadSettings checks; bytes 5 and 6 stay zero but keep the record at
        // the seven bytes loadSettings requires.
        data[0] = 24;
        data[1] = (byte) languageIndex;
        data[2] = (byte) (alertFlags[0] ? 1 : 0);
        data[3] = (byte) (alertFlags[1] ? 1 : 0);
        data[4] = (byte) SoundPlayer.volume;
        writeChunked("GST_SYSTEM", data);
    }

    // Adds an effect to the queue (kept sorted by priority); id 0 resets the effect rows instead.
    static void queueEffect(int id) {
        if (id != 0) {
            int free = -1;
            for (int i = 0; i < effectQueue.length; ++i) {
                if (effectQueue[i] == 0 && free == -1) {
                    free = i;
                }
                // The whole queue is scanned before anything is stored; an id already queued or
                // currently active leaves the queue unchanged.
                if (effectQueue[i] == id || activeEffect == id) {
                    return;
                }
            }
            // When no entry is free the new id is dropped, but the sort below still runs.
            if (free != -1) {
                effectQueue[free] = id;
            }
            // Sorts in place by descending effectPriority; empty entries (0) are ranked by
            // effectPriority(0) like any other.
            for (int i = 0; i < effectQueue.length; ++i) {
                int priority = effectPriority(effectQueue[i]);
                for (int other = i; other < effectQueue.length; ++other) {
                    if (effectPriority(effectQueue[other]) > priority) {
                        int swap = effectQueue[other];
                        effectQueue[other] = effectQueue[i];
                        effectQueue[i] = swap;
                        priority = effectPriority(effectQueue[i]);
                    }
                }
            }
            return;
        }
        animTimer = 0;
        activeEffect = 0;
        // Resets column 3 of rows 0 to 22 in table 15 to -800.
        for (int i = 0; i < 23; ++i) {
            setTileValue(15, i, 3, -800);
        }
    }

    private void setPlayerY(int row, int y) {
        // sceneState is switched to row only for the onSceneEvent call, then restored.
        int previous = sceneState;
        sceneState = row;
        onSceneEvent(y);
        sceneState = previous;
    }

    private static void setTileFlag(int row, int col, boolean flag) {
        cellData[row][col][18] = (short) (flag ? 1 : 0);
    }

    private static void setPendingFlag(int row, boolean pending) {
        refreshRows(row);
        laneMoving = pending;
    }

    static final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.drawBox(x, y, width, height);
    }

    private static void setScoreLabels(boolean show) {
        if (show) {
            setSpriteFlag(5, 9, true);
            setTileFlag(5, 10, true);
            setTileFlag(5, 11, true);
            setTileFlag(5, 12, true);
            setTileFlag(5, 13, true);

            StringBuffer text = new StringBuffer();
            // Appending "" turns each count into its decimal text.
            setStringEntry(5, 10, text.append(currencies[0]).append("").toString());
            text = new StringBuffer();
            setStringEntry(5, 11, text.append(currencies[1]).append("").toString());
            text = new StringBuffer();
            setStringEntry(5, 12, text.append(currencies[2]).append("").toString());
            text = new StringBuffer();
            setStringEntry(5, 13, text.append(currencies[3]).append("").toString());
        } else {
            setSpriteFlag(5, 9, false);
            setTileFlag(5, 10, false);
            setTileFlag(5, 11, false);
            setTileFlag(5, 12, false);
            setTileFlag(5, 13, false);
        }

    }

    public static InputStream openResource(String name) {
        return loadResource("".getClass(), name);
    }

    private static void loadSettings() {
        byte[] data = readBytes("GST_SYSTEM");
        // A missing, short or unmarked record falls back to defaults, which are written back at
        // once.
        if (data != null && data.length >= 7 && data[0] == 24) {
            languageIndex = data[1];
            alertFlags[0] = data[2] == 1;
            alertFlags[1] = data[3] == 1;
            // An exception from setVolume is ignored so the other loaded settings still apply.
            try {
                SoundPlayer.setVolume(data[4]);
            } catch (Exception _ex) {
            }
        } else {
            alertFlags[0] = true;
            alertFlags[1] = true;
            saveSettings();
        }
    }

    // Selects the cache slot for the given key, filling a new slot with it when the key is not cached yet.
    public static void cacheFrame(int index) {
        if (cacheKeys == null) {
            cacheKeys = new int[Settings.cacheSlots];
            bgTileSets = new int[Settings.cacheSlots][];
        }

        int slot = 0;
        while (true) {
            if (slot >= cacheKeys.length) {
                slot = -1;
                break;
            }
            if (cacheKeys[slot] == index) {
                break;
            }
            ++slot;
        }

        // On a miss the slot after bgIndex is reused in rotation, replacing whatever key it held:
        // with 4 slots and bgIndex 3 the new slot is 0.
        if (slot == -1 || bgTileSets == null) {
            slot = ++bgIndex % Settings.cacheSlots;
            cacheKeys[slot] = index;
            if (bgTileSets[slot] == null) {
                bgTileSets[slot] = new int[Settings.gridSize * Settings.gridSize];
            }

            int remaining = Settings.gridSize * Settings.gridSize;
            // Fills every entry of the grid with the key itself.
            while (remaining > 0) {
                int[] tiles = bgTileSets[slot];
                --remaining;
                tiles[remaining] = index;
            }
        }

        // bgIndex ends on the chosen slot, so the next miss takes the slot after it.
        bgIndex = slot;
    }

    private static void playSoundChannel(int channel, int soundId, boolean loop) {
        // Channel 0 plays only when alertFlags[0] is set and channel 1 only when alertFlags[1] is;
        // other channel values are not gated.
        if ((channel != 0 || alertFlags[0]) && (channel != 1 || alertFlags[1])) {
            try {
                // A looping sound passes 0 as the loop count, a one-shot passes 1.
                int loops = !loop ? 1 : 0;
                if (channel == 0) {
                    checkPendingAlert(0);
                    SoundPlayer.playSound(0, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(1)) {
                    SoundPlayer.playSound(1, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(2)) {
                    SoundPlayer.playSound(2, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(3)) {
                    SoundPlayer.playSound(3, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(4)) {
                    SoundPlayer.playSound(4, soundId, loops, 100, 0);
                }
            } catch (Exception _ex) {
            }
        }
    }

    static final void markDirty(int slot, boolean active) {
        dirtyMask |= 1 << slot;
        // 2559 is 0x9FF, bits 0 to 8 and 11, and -2560 is its complement; without a map those bits
        // are cleared again, so marking them leaves no trace.
        if (!hasMap && (1 << slot & 2559) != 0) {
            dirtyMask &= -2560;
        }

        // Only slots 0 to 4 (mask 31) are also recorded in busyCount.
        if ((1 << slot & 31) != 0) {
            busyCount |= 1 << slot;
        }

    }

    static final void drawBorder(Graphics g, int x, int y, int width, int height) {
        g.drawBorder(x, y, width, height);
    }

    // Replaces each ^NN marker in the status text with padding and records marker id, line and x offset.
    private static int[] computeTextBounds(int layoutWidth, int lineOffset) {
        // Room for five markers, three entries each: marker id, line count from wrapText, and x
        // offset.
        int[] layout = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int position = 0;

        for (int i = 0; i < statusText.length(); ++i) {
            if (statusText.charAt(i) == '^') {
                int markerId = -1;
                try {
                    // A marker is ^ followed by two digits; digits that do not parse leave the id
                    // at -1.
                    markerId = Integer.parseInt(statusText.substring(i + 1, i + 3));
                } catch (NumberFormatException _ex) {
                }

                int textWidth = Callback.iconWidth;
                int fullChars = textWidth / currentView.getCharWidth();
                // Padding covers the text width plus two characters, three when it does not divide
                // evenly: text width 20 and char width 6 give 3 + 3 = 6 pads, 36 pixels.
                int padCount = (textWidth % currentView.getCharWidth() != 0 ? 3 : 2) + fullChars;
                int padWidth = currentView.getCharWidth() * padCount;
                String prefix = statusText.substring(0, i);

                for (int n = 0; n < padCount; ++n) {
                    prefix = new StringBuffer().append(prefix).append('\u00a0').toString();
                }

                short[] lines = currentView.wrapText(prefix, layoutWidth, false);
                layout[position] = markerId;
                layout[position + 1] = lines[0];
                // The offset is wrapText's entry at twice the line count, moved back by half the
                // pad width.
                layout[position + 2] = lines[lines[0] << 1] - (padWidth >> 1);
                // The three marker characters are dropped and the padding takes their place; the
                // scan continues over the rewritten text.
                statusText = new StringBuffer().append(prefix).append(statusText.substring(i + 3)).toString();
                position += 3;
            }
        }

        return layout;
    }

    public static int getCached(int index) {
        return toPixel(index);
    }

    private static InputStream openDataStream(String name) {
        InputStream stream = null;
        // Source 3 reads configBytes from dataOffset to the end and ignores name; source 1 opens
        // the named resource; any other source gives null.
        if (dataSource == 3) {
            stream = new ByteArrayInputStream(configBytes, dataOffset, configBytes.length - dataOffset);
        } else if (dataSource == 1) {
            stream = openResource(name);
        }

        return stream;
    }


  private static byte[] rawBytes;
  private static byte[] extraBytes;
  static int currentMode;
  private static byte[] spareBytes;
  private static byte[] cacheBytes;
  public static int viewState;
  private static String resourceName;
  public static int sceneState;
  public static int offsetX;
  public static int offsetY;
  private static int menuStep;
  private static int cursorRow;
  private static int cursorCol;
  private static int lastDownX;
  private static int lastDownY;
  private static int lastSelZ;
  private static int lastSelW;
  private static int deltaX;
  private static int deltaY;
  private static int framePointerX;
  private static int framePointerY;
  private static int frameDownX;
  private static int frameDownY;
  private static int frameUpX;
  private static int frameUpY;
  private static int bonusPoints3;
  private static int defaultIndex;
  private static int[] intValues;
  public static int lastValue;
  public static int[] highScores;
  private static int[][] colorTable;
  private static final int SAVE_SIZE = 194;
  private static int[] cachedIndex;
  private static int goldTotal;

  /**
   * Restores the saved state when the record has the expected size;
   * otherwise sets up the defaults and saves them.
   */
  private static void loadGameData() {
    final byte[] saveBytes = readBytes("ELE_GAMEDATA");
    // Fields are read back in exactly the order saveData writes them, so any change to one
    // method must be made to the other. The default arrays give a 194-byte layout, and a record
    // whose length differs from SAVE_SIZE falls through to the defaults.
    if (saveBytes != null && saveBytes.length == SAVE_SIZE) {
      // The arrays are made with the saved sizes, then filled.
      learnedSkills = new boolean[24];
      extraLocked = new boolean[24];
      highScores = new int[5];
      colorTable = new int[2][5];
      unlockedBasicCards = new boolean[3];
      groupStats = new int[7][5];
      costLevels = new int[4][3];
      currencies = new int[4];
      tutorialDone = new boolean[3];
      clearedFlags = new boolean[13];
      completedFlags = new boolean[7];
      int sindex = 0;
      for (int i = 0; i < learnedSkills.length; i++) {
        learnedSkills[i] = (saveBytes[sindex] & 0xFF) == 1;
        sindex++;
      }
      for (int i = 0; i < extraLocked.length; i++) {
        extraLocked[i] = (saveBytes[sindex] & 0xFF) == 1;
        sindex++;
      }

      // Each one-byte field is read unsigned, so only 0 to 255 comes back unchanged. A value of
      // 300 is written as 44 and read back as 44.
      for (int i = 0; i < highScores.length; i++) {
        highScores[i] = (int) saveBytes[sindex] & 0xFF;
        sindex++;
      }

      int rowIndex, colIndex;
      final int rowCount = colorTable.length;
      for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
        final int colCount = colorTable[rowIndex].length;
        for (colIndex = 0; colIndex < colCount; colIndex++) {
          colorTable[rowIndex][colIndex] = (int) saveBytes[sindex] & 0xFF;
          sindex++;
        }
      }

      // Four-byte fields go through readIntAt and writeInt, at the same positions in both methods.
      goldTotal = readIntAt(saveBytes, sindex);
      sindex += 4;
      modeZeroProgress = (int) saveBytes[sindex] & 0xFF;
      sindex++;
      modeOneProgress = (int) saveBytes[sindex] & 0xFF;
      sindex++;
      modeTwoProgress = (int) saveBytes[sindex] & 0xFF;
      sindex++;

      unlockedBasicCards[0] = (saveBytes[sindex] & 0xFF) == 1;
      sindex++;
      unlockedBasicCards[1] = (saveBytes[sindex] & 0xFF) == 1;
      sindex++;
      unlockedBasicCards[2] = (saveBytes[sindex] & 0xFF) == 1;
      sindex++;

      for (int i = 0; i < groupStats.length; i++) {
        groupStats[i][0] = saveBytes[sindex] & 0xFF;
        sindex++;
        groupStats[i][1] = readIntAt(saveBytes, sindex);
        sindex += 4;
        groupStats[i][2] = (int) saveBytes[sindex] & 0xFF;
        sindex++;
        groupStats[i][3] = (int) saveBytes[sindex] & 0xFF;
        sindex++;
        groupStats[i][4] = (int) saveBytes[sindex] & 0xFF;
        sindex++;
      }

      for (int i = 0; i < costLevels.length; i++) {
        costLevels[i][0] = saveBytes[sindex] & 0xFF;
        sindex++;
        costLevels[i][1] = readIntAt(saveBytes, sindex);
        sindex += 4;
        costLevels[i][2] = (int) saveBytes[sindex] & 0xFF;
        sindex++;
        // Clamps the third costLevels value read from the record to at most 120, the upgrades' cap.
        if (costLevels[i][2] > 120) {
          costLevels[i][2] = 120;
        }
        if (costLevels[i][2] < 0) {
          costLevels[i][2] = 0;
        }
      }

      currencies[0] = readIntAt(saveBytes, sindex);
      sindex += 4;
      currencies[1] = readIntAt(saveBytes, sindex);
      sindex += 4;
      currencies[2] = readIntAt(saveBytes, sindex);
      sindex += 4;
      currencies[3] = readIntAt(saveBytes, sindex);
      sindex += 4;
      bonusPoints3 = (int) saveBytes[sindex] & 0xFF;
      sindex++;

      for (int i = 0; i < tutorialDone.length; i++) {
        tutorialDone[i] = (saveBytes[sindex] & 0xFF) == 1;
        sindex++;
      }

      for (int i = 0; i < clearedFlags.length; i++) {
        clearedFlags[i] = (saveBytes[sindex] & 0xFF) == 1;
        sindex++;
      }

      bonusMode = (saveBytes[sindex] & 0xFF) == 1;
      sindex++;

      for (int i = 0; i < completedFlags.length; i++) {
        completedFlags[i] = (saveBytes[sindex] & 0xFF) == 1;
        sindex++;
      }
    } else {
      // Defaults: the first 19 of the 24 extraLocked entries start true and the last 5 false. Only
      // the first groupStats and costLevels rows start with their flag set.
      learnedSkills = new boolean[24];
      extraLocked = new boolean[24];
      for (int i = 0; i < extraLocked.length - 5; i++) {
        extraLocked[i] = true;
      }
      highScores = new int[5];
      colorTable = new int[2][5];
      goldTotal = 0;
      modeZeroProgress = 0;
      modeOneProgress = 0;
      modeTwoProgress = 0;
      unlockedBasicCards = new boolean[]{true, false, false};

      groupStats = new int[][] {
          {
          1, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          ,
      };

      costLevels = new int[][] {
          {
          1, 0, 2 * 60}
          , {
          0, 0, 2 * 60}
          , {
          0, 0, 2 * 60}
          , {
          0, 0, 2 * 60}
          ,
      };

      currencies = new int[] {
          0, 50, 50, 50};

      bonusPoints3 = 0;
      tutorialDone = new boolean[3];
      clearedFlags = new boolean[13];
      bonusMode = true;

      completedFlags = new boolean[7];
      completedFlags[0] = true;
      // Writes the defaults right away, so the next start finds a record of the saved size.
      saveData();
    }
  }

  public static void setSlotState(int slot, int soundIdx, boolean resetFrame) {
    final Actor[] sprites = fxSprites;
    sprites[slot].done = false;
    if (resetFrame) {
      // Slot 6 uses selectedSlots row 1, and every other slot uses row 0.
      selectedSlots[slot == 6 ? 1 : 0][1] = 0;
      // A soundIdx of 3 or more wins over the slot 0 case, so slot 0 with soundIdx 3 also starts
      // at frame 6.
      if (soundIdx >= 3) {
        sprites[slot].frame = 6;
        sprites[slot].spriteBody.playTrack(6, 1);
      } else if (slot == 0) {
        sprites[slot].frame = 0;
        sprites[slot].spriteBody.playTrack(0, 1);
      } else {
        sprites[slot].frame = 3;
        sprites[slot].spriteBody.playTrack(3, 1);
      }
    } else {
      selectedSlots[slot == 6 ? 1 : 0][1] = 1;
      // Plays the action two past the stored frame, and the stored frame is left unchanged.
      sprites[slot].spriteBody.playTrack(sprites[slot].frame + 2, 1);
    }
  }

  static final void clearFlag(int flag, boolean v) {
    dirtyMask &= ~ (1 << flag);
    // Shift binds tighter than &, so this tests (1 << flag) & 0x1F. Only flags 0 to 4 also clear
    // the matching bit of busyCount. Java uses only the low 5 bits of flag as the shift distance.
    if ( (1 << flag &0x001F) != 0) {
      busyCount &= ~ (1 << flag);
    }
  }

  /**
   * Fills the given rectangle, cut to the current clip, with the background tiles.
   * Small areas are drawn in one call, larger ones tile by tile.
   */
  public static void drawRegion(Graphics g, int x, int y, int width, int height) {
    int x0 = g.getClipX();
    int y0 = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Cuts the requested rectangle to the current clip. An empty intersection draws nothing and
    // leaves the clip unchanged.
    int x2 = (x > x0 ? x : x0);
    int y2 = (y > y0 ? y : y0);
    int x3 = (x + width < x0 + clipW ? x + width : x0 + clipW);
    int y3 = (y + height < y0 + clipH ? y + height : y0 + clipH);
    int x1 = x3 - x2;
    int y1 = y3 - y2;
    if (x1 <= 0 || y1 <= 0) {
      return;
    }
    setClip(g, x2, y2, x1, y1);
    // An area smaller than one tile is drawn in a single call. Larger areas step by whole tiles,
    // and the clip set above trims the last row and column. For example, with 16-pixel tiles a
    // 10x10 area (100 < 256) is one call.
    if (x1 * y1 < Settings.tileSize * Settings.tileSize) {
      drawIndexedImage(g, bgTileSets[bgIndex], 0, x1, x2, y2, x1, y1, true, true, 0, -1, true);
    } else {
      x3 = x1 + x2;
      y3 = y1 + y2;
      for (; x2 < x3; x2 += Settings.tileSize) {
        for (int ty = y2; ty < y3; ty += Settings.tileSize) {
          drawIndexedImage(g, bgTileSets[bgIndex], 0, Settings.tileSize, x2, ty, Settings.tileSize, Settings.tileSize, true, true, 0, -1, true);
        }
      }
    }
    // Puts back the clip the caller had.
    setClip(g, x0, y0, clipW, clipH);
  }

  /**
   * Bit i is set for each of the 16 channels that is active, or alternately
   * active when the sprite's flag 0x20 is set.
   */
  private static int buildItemMask(int idx) {
    int mask;
    if (sprites[idx] == null) {
      mask = 0;
    } else {
      mask = 0;
      for (int i = 0; i < 16; i++) {
        if (sprites[idx].isActive(i)
            || ((spriteFlags[idx] & 0x20) != 0 && sprites[idx].isAltActive(i))) {
          mask |= (1 << i);
        }
      }
    }
    return mask;
  }

  /**
   * Writes the state in the same layout that loadGameData reads.
   */
  private static void saveData() {
    // Every field is written at the same position loadGameData reads it from. Integers wider than
    // a byte keep only their low 8 bits here.
    final byte[] saveBytes = new byte[SAVE_SIZE];
    int sindex = 0;

    for (int i = 0; i < learnedSkills.length; i++) {
      saveBytes[sindex] = learnedSkills[i] ? (byte) 1 : 0;
      sindex++;
    }

    for (int i = 0; i < extraLocked.length; i++) {
      saveBytes[sindex] = extraLocked[i] ? (byte) 1 : 0;
      sindex++;
    }

    for (int i = 0; i < highScores.length; i++) {
      saveBytes[sindex] = (byte) highScores[i];
      sindex++;
    }

    int rowIndex, colIndex;
    final int rowCount = colorTable.length;
    for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
      final int colCount = colorTable[rowIndex].length;
      for (colIndex = 0; colIndex < colCount; colIndex++) {
        saveBytes[sindex] = (byte) colorTable[rowIndex][colIndex];
        sindex++;
      }
    }

    writeInt(goldTotal, saveBytes, sindex);
    sindex += 4;
    saveBytes[sindex] = (byte) modeZeroProgress;
    sindex++;
    saveBytes[sindex] = (byte) modeOneProgress;
    sindex++;
    saveBytes[sindex] = (byte) modeTwoProgress;
    sindex++;

    saveBytes[sindex] = unlockedBasicCards[0] ? (byte) 1 : 0;
    sindex++;
    saveBytes[sindex] = unlockedBasicCards[1] ? (byte) 1 : 0;
    sindex++;
    saveBytes[sindex] = unlockedBasicCards[2] ? (byte) 1 : 0;
    sindex++;

    for (int i = 0; i < groupStats.length; i++) {
      saveBytes[sindex] = (byte) groupStats[i][0];
      sindex++;
      writeInt(groupStats[i][1], saveBytes, sindex);
      sindex += 4;
      saveBytes[sindex] = (byte) groupStats[i][2];
      sindex++;
      saveBytes[sindex] = (byte) groupStats[i][3];
      sindex++;
      saveBytes[sindex] = (byte) groupStats[i][4];
      sindex++;
    }

    for (int i = 0; i < costLevels.length; i++) {
      saveBytes[sindex] = (byte) costLevels[i][0];
      sindex++;
      writeInt(costLevels[i][1], saveBytes, sindex);
      sindex += 4;
      saveBytes[sindex] = (byte) costLevels[i][2];
      sindex++;
    }

    writeInt(currencies[0], saveBytes, sindex);
    sindex += 4;
    writeInt(currencies[1], saveBytes, sindex);
    sindex += 4;
    writeInt(currencies[2], saveBytes, sindex);
    sindex += 4;
    writeInt(currencies[3], saveBytes, sindex);
    sindex += 4;
    saveBytes[sindex] = (byte) bonusPoints3;
    sindex++;

    for (int i = 0; i < tutorialDone.length; i++) {
      saveBytes[sindex] = tutorialDone[i] ? (byte) 1 : 0;
      sindex++;
    }

    for (int i = 0; i < clearedFlags.length; i++) {
      saveBytes[sindex] = clearedFlags[i] ? (byte) 1 : 0;
      sindex++;
    }

    saveBytes[sindex] = bonusMode ? (byte) 1 : 0;
    sindex++;

    for (int i = 0; i < completedFlags.length; i++) {
      saveBytes[sindex] = completedFlags[i] ? (byte) 1 : 0;
      sindex++;
    }
    writeChunked("ELE_GAMEDATA", saveBytes);
  }

  private static int findActiveSlot(int idx) {
    // Returns the first index from idx up to 12 whose soundFlags entry is nonzero, or -1 if there
    // is none, including when idx is 13 or more.
    for (int i = idx; i < 13; i++) {
      if (soundFlags[i] != 0) {
        return i;
      }
    }
    return ( -1);
  }

  private static void resetSpriteCaches() {
    cellData = new short[19][][];
    baseFrames = new short[19][][];
    cachedIndex = new int[19];
    cellFlags = new short[19][];
    cachedLabels = new String[19][];
    for (int i = 0; i < 19; i++) {
      cellData[i] = null;
      baseFrames[i] = null;
      cachedIndex[i] = defaultIndex - 1;
      cellFlags[i] = null;
      cachedLabels[i] = null;
    }
  }

  // Reads tile set t from chunk t of the open layout pack: a cell count, then 20 shorts per cell.
  // baseFrames keeps the layout; cellData is the working copy the screens change.
  private static void loadStageFrames(int t) {
    byte[] data = decompressBlock(t);
    int count = readShortLE(data, 0);
    baseFrames[t] = new short[count][20];
    cellData[t] = new short[count][20];
    cellFlags[t] = new short[count];
    cachedLabels[t] = new String[count];
    for (int i = 0; i < count; i++) {
      for (int f = 0; f < 20; f++) {
        baseFrames[t][i][f] = readShortLE(data, 2 + (i * 20 + f) * 2);
      }
    }
    copyFrames(t);
  }

  private static int effectPriority(int v) {
    // Values 1 and 2 give 2, 3 to 6 give 1, 7 to 18 give 3, and anything else gives 0.
    switch (v) {
      case 1:
      case 2:
        return 2;
      case 3:
      case 4:
      case 5:
      case 6:
        return 1;
      case 18:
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
        return 3;
    }
    return 0;
  }

  private static void resetCounters() {
    menuStep = 0;
    cursorRow = -1;
    cursorCol = -1;
    lastDownX = -1;
    lastDownY = -1;
    lastSelZ = -1;
    lastSelW = -1;
    deltaX = 0;
    deltaY = 0;
    pendingInputFlags = 0;
    flagBits = 0;
    framePointerX = pointerX;
    framePointerY = pointerY;
    frameDownX = -1;
    frameDownY = -1;
    frameUpX = -1;
    frameUpY = -1;
  }

  private static void onScreenAction(int action, int val) {
    switch (action) {
      case 0:
        screenMode[14] = 0;
        initScreen(14);
        break;
      case 1:
        animateScroll();
        break;
      case 4:
        // Taps are ignored while laneMoving is set. Values 1 to 7 select info pages 0 to 6.
        if (!laneMoving) {
          switch (val) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              focusIndex = val - 1;
              layoutResultPage();
              applyStage(1, false);
              refreshRows(1);
              return;
            case 13:
              refreshRows(3);
              applyStage(2, false);
              return;
            // Values 32, 50 and 64 open levels 10, 13 and 12, and each of them sets nextScene to
            // 14 first.
            case 32:
              nextScene = 14;
              updateSpriteFlags(activeScreen, false, true);
              updateSpriteFlags(10, true, true);
              setLevel(10);
              applyStage(0, false);
              return;
            case 50:
              nextScene = 14;
              updateSpriteFlags(activeScreen, false, true);
              updateSpriteFlags(13, true, true);
              setLevel(13);
              applyStage(0, false);
              return;
            case 64:
              nextScene = 14;
              updateSpriteFlags(activeScreen, false, true);
              updateSpriteFlags(12, true, true);
              setLevel(12);
              applyStage(0, false);
              return;
          }
        }
        break;
      case 6:
        screenMode[14] = 3;
        updateHudIcons();
        return;
      case 7:
        screenMode[14] = 4;
        setScreenVisible(14, false);
        return;
    }
  }

  private static int getCost(int a) {
    // Adds the second value of entry a from both UpgradeTable stages, plus 2000.
    return UpgradeTable.stages[0][a][1] + UpgradeTable.stages[1][a][1] + 2000;
  }

  private static void resetTimers() {
    menuStep = 0;
    pendingInputFlags = 0;
    flagBits = 0;
  }

  private static void onMenuAction(int action, int val) {
    switch (action) {
      case 0:
        screenMode[12] = 0;
        initScreen(12);
        break;
      case 1:
        animateScroll();
        updateAnimations(8);
        break;
      case 4:
        if (!laneMoving) {
          switch (val) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              characterIndex = val - 1;
              showCharacterDetail();
              setPendingFlag(1, true);
              applyStage(2, true);
              break;
            case 52:
            case 53:
            case 54:
              // Values 52 to 54 pick sub-stat 0 to 2, which is stored in groupStats column 2 to 4.
              selectedSub = val - 52;
              // At 9 or above, the message with soundIds[3] is shown. Below that, bonus counts 1
              // to 3 must each reach the UpgradeTable.offsets entry for the stat's current value.
              if (groupStats[characterIndex][selectedSub + 2] >= 9) {
                setBoundsRect( -1, 337, SoundIds.soundIds[3], 3);
              } else if (currencies[1] >=
                         UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][0] &&
                         currencies[2] >=
                         UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][1] &&
                         currencies[3] >=
                         UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][2]) {
                // Slot 0 is left at 0 because this upgrade costs nothing from currencies[0].
                int[] requiredCounts = new int[] {
                    0
                    , UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][0]
                    , UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][1]
                    , UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][2]};
                drawWithParams(5, cellData[8][selectedSub + 27][6], -1, 7, requiredCounts);
              } else {
                setBoundsRect( -1, 337, SoundIds.soundIds[0], 0);
              }
              break;
          }
        }
        break;
      case 6:
        screenMode[12] = 3;
        // Tile bit i + 1 reflects whether group i has its flag set.
        for (int i = 0; i < groupStats.length; i++) {
          setTileBit(8, i + 1, groupStats[i][0] == 1);
        }
        break;
      case 7:
        screenMode[12] = 4;
        break;
    }
  }

  private static int roundShift(int a) {
    // Adds half of 2^animSteps before the shift, so the result is rounded to nearest rather than
    // cut off. In the shift, the subtraction binds first. For example, with animSteps 4 and a =
    // 24: (8 + 24) >> 4 = 2.
    return ((1 << Settings.animSteps - 1) + a) >> Settings.animSteps;
  }

  private static void refreshScreen() {
    // Arrays are allocated only when null and are reused after that. The loop clears only the
    // first two objectPositions columns.
    if (flagStates == null) {
      flagStates = new boolean[flagCount];
    }
    if (slotFlags == null) {
      slotFlags = new int[flagCount];
    }
    if (screenMode == null) {
      screenMode = new int[flagCount];
    }
    if (objectPositions == null) {
      objectPositions = new int[flagCount][3];
    }
    for (int i = 0; i < flagCount; i++) {
      flagStates[i] = false;
      slotFlags[i] = 0;
      screenMode[i] = 0;
      objectPositions[i][0] = 0;
      objectPositions[i][1] = 0;
    }
    clearFlags(false);
  }

  private static void onUpgradeAction(int action, int val) {
    switch (action) {
      case 0:
        screenMode[13] = 0;
        initScreen(13);
        break;
      case 1:
        updateAnimations(9);
        animateScroll();
        break;
      case 4:
        if (!laneMoving) {
          switch (val) {
            case 1:
            case 2:
            case 3:
            case 4:
              selectedTier = val - 1;
              showSkillDetail();
              setPendingFlag(1, true);
              applyStage(2, true);
              break;
            case 17: {
              int ki = splitLevelCounts(selectedTier, false)[0];
              int kj = splitLevelCounts(selectedTier, false)[1];
              int[] requiredCounts = new int[] {
                  0, 0, 0, 0};

              // number of 50-point units still needed, rounded up
              int hj = (UpgradeTable.costs[ki] - kj) / 50;
              if ( (UpgradeTable.costs[ki] - kj) % 50 != 0) {
                hj++;
              }
              if (selectedTier == 0) {
                // Tier 0 splits the units over bonus counts 1 to 3, and slot 1 takes the
                // remainder. For example, 7 units become 3, 2 and 2.
                requiredCounts[1] = hj - (2 * (hj / 3));
                requiredCounts[2] = hj / 3;
                requiredCounts[3] = hj / 3;
              } else {
                requiredCounts[selectedTier] = hj;
              }
              // Tier level 9 and above always takes the first branch, whatever the counts are.
              if (splitLevelCounts(selectedTier, false)[0] >= 9) {
                setBoundsRect( -1, 337, SoundIds.soundIds[3], 3);
              } else if (currencies[0] >= requiredCounts[0] && currencies[1] >= requiredCounts[1] && currencies[2] >= requiredCounts[2] &&
                         currencies[3] >= requiredCounts[3]) {
                drawWithParams( -1, selectedTier * 3 + 165, 538, 7, requiredCounts);
              } else {
                setBoundsRect( -1, 337, SoundIds.soundIds[0], 0);
              }
              break;
            }
            case 48:
              // Tier 0 spends one of each of the three counts, so each must be above zero. Any
              // other tier needs its own count above zero.
              if (selectedTier == 0 && (currencies[1] <= 0 || currencies[2] <= 0 || currencies[3] <= 0) ||
                  selectedTier != 0 && currencies[selectedTier] <= 0) {
                setBoundsRect( -1, 337, SoundIds.soundIds[0], 0);
                break;
              }
              if (selectedTier == 0) {
                currencies[1]--;
                currencies[2]--;
                currencies[3]--;
                addPopup(cellData[5][11][2], cellData[5][11][3] + 15, "-1", 20, 0,
                         5, 1, -1);
                addPopup(cellData[5][12][2], cellData[5][12][3] + 15, "-1",
                         20, 0, 5, 1, -1);
                addPopup(cellData[5][13][2], cellData[5][13][3] + 15, "-1", 20, 0,
                         5, 1, -1);
              } else {
                currencies[selectedTier]--;
                addPopup(cellData[5][selectedTier + 10][2], cellData[5][selectedTier + 10][3] + 15, "-1", 20, 0, 5, 1, -1);
              }
              // Experience is added only below level 9, while the +5 to the third value is always
              // applied and capped at 120.
              if (splitLevelCounts(selectedTier, false)[0] < 9) {
                costLevels[selectedTier][1] += 50;
                addPopup(cellData[9][48][2], cellData[9][48][3] - 30, "  经验值+50", 15, 0, 6, 0, -1);
              }
              costLevels[selectedTier][2] += 5;
              if (costLevels[selectedTier][2] > 120) {
                costLevels[selectedTier][2] = 120;
              }
              addPopup(cellData[9][48][2] - 50, cellData[9][48][3] - 30, "心情+5", 15, 0, 6, 0, -1);
              showSkillDetail();
              setScoreLabels(true);
              break;
          }
        }
        break;
      case 6:
        screenMode[13] = 3;
        // Tile bits 1 to 4 reflect which of the four costLevels rows have their flag set.
        setTileBit(9, 1, costLevels[0][0] == 1);
        setTileBit(9, 2, costLevels[1][0] == 1);
        setTileBit(9, 3, costLevels[2][0] == 1);
        setTileBit(9, 4, costLevels[3][0] == 1);
        break;
      case 7:
        screenMode[13] = 4;
        break;
    }
  }

  /**
   * Moves the data stream to the given chunk, opening the block file that holds it,
   * and returns the chunk's size left after its first byte.
   */
  private static int readChunk(int pos) {
    // Finds the last block whose start index is not above pos, so chunk pos lives in block i and
    // its entry in entryValues is pos minus that block's start.
    int i = blockCount - 1;
    while (i >= 0 && blockStarts[i] > pos) {
      i--;
    }
    if (blockIndex != i) {
      blockIndex = i;
      releaseBuffers();
      if (blockIndex == 0) {
        String name = currentPath;
        currentPath = null;
        openFile(name);
      } else {
        dataStream = openDataStream(currentPath + "." + blockIndex);
        loadIntTable();
      }
    } else if (dataStream == null) {
      if (blockIndex == 0) {
        String name = currentPath;
        currentPath = null;
        openFile(name);
      } else {
        dataStream = openDataStream(currentPath + "." + blockIndex);
      }
    }
    pos -= blockStarts[blockIndex];
    int offset = entryValues[pos];
    // Chunk size comes from the next offset, so entryValues needs one more entry than there are
    // chunks. For example, offsets 100 and 130 give a size of 30.
    int size = entryValues[pos + 1] - entryValues[pos];
    // The stream only moves forward. If it is already past the chunk it is reopened and skipped
    // from the start; otherwise only the gap is skipped. For example, with bytesRead 40 and the
    // chunk at 100, 60 bytes are skipped.
    if (bytesRead != offset) {
      if (bytesRead > offset) {
        closeStream();
        if (blockIndex == 0) {
          dataStream = openDataStream(currentPath);
        } else {
          dataStream = openDataStream(currentPath + "." + blockIndex);
        }
      } else {
        offset -= bytesRead;
      }
      skipBytes(offset);
    }
    cachedMode = false;
    // The chunk's first byte goes to setFlagBase, so the caller gets the size left after it: 29 in
    // the example above. An empty chunk reads nothing and returns 0.
    if (size > 0) {
      setFlagBase(readByte() & 0xFF);
      size--;
    }
    return size;
  }


   // frameTable rows of the player's two elements (bonusPoints): the levels of item-summoned units
   public static int[][] sideUnits;
   private static int activeMask;
   static int exitCode = -1;
   private static int[] playerBestScores;
   private static int[] playerLastScores;
   private static int[] playerWins;
   private static int[] playerLosses;
   private static int[] playerCoins;
   private static int[] playerLevels;
   private static boolean[] playerAlive;
   private static boolean[] playerDone;
   public static int bonusCount;
   private static int spawnTimer;
   private static int selectedItem2;
   private static int eventCooldown;
   private static boolean noPendingEvents;

   /**
    * The two buffers exist only when gcFlag is set, as in startGame.
    */
   protected final void releaseResources() {
      if(Config.gcFlag) {
         frameKeyStates = null;
         keyHoldCounts = null;
      }

      dataBlocks = null;
      if(Config.gcOnRelease) {
         System.gc();
      }

   }

   @Override
   public final void pause() {
      stopAll();
      // Pointer state 4 (as while a key is down): a press in progress is not taken up again.
      setPlayerState(0, 4);
      if (!destroyed) {
         destroyed = true;
         SoundPlayer.updateAll();
      }
   }

   @Override
   protected final boolean CM_isSoundOpen() {
      return super.CM_isSoundOpen();
   }

   @Override
   protected final int GetMoneyPointers() {
      return super.GetMoneyPointers();
   }

   @Override
   protected final boolean SpendMoneyPointers(int amount) {
      return super.SpendMoneyPointers(amount);
   }

   @Override
   protected final boolean ShowMoneyAd() {
      return super.ShowMoneyAd();
   }

   @Override
   protected final boolean ShareGame() {
      return super.ShareGame();
   }

   @Override
   protected final boolean ScreenShot() {
      return super.ScreenShot();
   }

   @Override
   protected final boolean ExitGameTips() {
      return super.ExitGameTips();
   }

   @Override
   protected final boolean ZhiFuMoneyAd(int amount) {
      return super.ZhiFuMoneyAd(amount);
   }

   @Override
   protected final int GetSensorValue() {
      return super.GetSensorValue();
   }

   /**
    * A slot holding -1 is free, and the value goes into the first one. The loop repeats only
    * through continue, so every call ends in exactly one refresh.
    */
   static void pushValue(int lane, int value) {
      itemTaken[lane] = true;
      boolean full = true;
      int slot = 0;

      while(true) {
         if(slot < laneSlots[lane].length) {
            if(laneSlots[lane][slot] != -1) {
               ++slot;
               continue;
            }

            laneSlots[lane][slot] = value;
            full = false;
         }

         // no free slot: shift the last three values and put the new one in front
         if(full) {
            laneSlots[lane][2] = laneSlots[lane][1];
            laneSlots[lane][1] = laneSlots[lane][0];
            laneSlots[lane][0] = value;
         }

         refreshLanes();
         return;
      }
   }

   /**
    * info[0] is 0, 1 or 2. Column 8 of the frame row wins over column 9. Kind 1 leaves the other
    * three fields at 0.
    */
   private static int[] getSlotInfo(int slot) {
      int[] info = new int[]{0, 0, 0, 0};
      if(FrameData.frameRows[itemIds[slot]][8] != 0) {
         info[0] = 0;
         info[1] = itemPrices[slot];
      } else if(FrameData.frameRows[itemIds[slot]][9] != 0) {
         info[0] = 1;
      } else {
         info[0] = 2;
         info[1] = FrameData.frameRows[itemIds[slot]][5];
         info[2] = FrameData.frameRows[itemIds[slot]][6];
         info[3] = FrameData.frameRows[itemIds[slot]][7];
      }

      return info;
   }

   /**
    * Any code other than 0, 1 or 2 maps to 0.
    */
   public static int mapOpcode(int code) {
      int mapped = 0;
      switch(code) {
         case 0:
            mapped = 1;
            break;
         case 1:
            mapped = 3;
            break;
         case 2:
            mapped = 2;
      }

      return mapped;
   }

   private static void drawOverlay() {
      cacheFrame(2130706432);
      drawRegion(graphics, 0, 0, screenWidth, screenHeight);
   }

   /**
    * Drops entry 0 and shifts the rest left, filling the last slot with -1. The shown count is
    * decremented even if the array is empty.
    */
   private static void removeItem() {
      --bestScore;

      for(int slot = 0; slot < freeSlots.length; ++slot) {
         if(slot == freeSlots.length - 1) {
            freeSlots[slot] = -1;
         } else {
            freeSlots[slot] = freeSlots[slot + 1];
         }
      }

      setStringEntry(10, 17, "" + bestScore);
   }

   // range decoder: reads one bit with the adaptive probability at the given index
   private static int decodeBit(int index) {
      // Range decoder step. The probability is on an 11-bit scale (2048 means certain 0). A 0
      // shrinks the range to the bound and moves the probability 1/32 of the way toward 2048. A 1
      // keeps the upper part and moves it 1/32 toward 0. With p = 1024 a 0 gives 1056 and a 1
      // gives 992. Range and code are longs so 32-bit unsigned values never turn negative.
      long bound = (rangeValue >> 11) * probabilities[index];
      int bit;
      if(codeValue < bound) {
         rangeValue = bound;
         // Subtraction binds before the shift, so this adds (2048 - p) >> 5, not 2048 - (p >> 5).
         probabilities[index] += 2048 - probabilities[index] >> 5;
         bit = 0;
      } else {
         rangeValue -= bound;
         codeValue -= bound;
         probabilities[index] -= probabilities[index] >> 5;
         bit = 1;
      }

      // Once the range falls below 2^24, one more input byte is shifted in. bitmapData must hold
      // enough bytes past inPos for the whole stream.
      if(rangeValue < 16777216L) {
         codeValue = codeValue << 8 | (long)(bitmapData[inPos++] & 255);
         rangeValue <<= 8;
      }

      return bit;
   }

   private static void drawScene() {
      int index;
      // Objects are drawn from the last index to the first. Each screen gets command 2 just before
      // its layer is drawn and command 3 just after.
      for(index = flagCount - 1; index >= 0; --index) {
         if(flagStates[index]) {
            int layer = levelOf[index];
            dispatch(layer, 2, 0);
            updateLayer(layer, objectPositions[index][0], objectPositions[index][1]);
            dispatch(layer, 3, 0);
         }
      }

      if(dragging) {
         boolean showCursor = !comboActive;
         if(showCursor) {
            // The overlay goes down before the cursor so the cursor is drawn above it.
            drawOverlay();
            applyCellEffect(levelOf[dragStartX], dragStartY, 0, 0, false);
            Sprite cursor = sprites[3];
            short cellX = cellData[levelOf[dragStartX]][dragStartY][2];
            short cellY = cellData[levelOf[dragStartX]][dragStartY][3];
            // Wraps the cursor animation once spawnTimer reaches the frame count.
            if(spawnTimer >= cursor.getFrameCount(1)) {
               spawnTimer = 0;
            }

            // Within 50 pixels of the bottom, the anchor changes so the cursor stays on screen.
            int anchor = cellY < screenHeight - 50 ? 0 : 2;
            cursor.drawAnimFrame(graphics, 1, spawnTimer, cellX, cellY, anchor, 0, 0);
            ++spawnTimer;
         }
      }

      if(bonusMode) {
         if(fadeAlpha != 255) {
            // The top byte is 255 - fadeAlpha and the low 24 bits are all set. A value of 55
            // gives 200 in the top byte. 255 (its start value) would give 0 and is skipped.
            cacheFrame(255 - fadeAlpha << 24 | 16777215);
            drawRegion(graphics, 0, 0, screenWidth, screenHeight);
         }
      }

      for(index = 0; index < 30; ++index) {
         // Field 2 is the frames left, and each draw uses one.
         if(messages[index][2] != 0) {
            int offsetX = 0;
            int offsetY = 0;
            // Field 6 is an icon frame, and -1 means none. With an icon, the text moves 16 right
            // and 5 up.
            if(messages[index][6] != -1) {
               sprites[messageIconSprite].drawFrame(graphics, messages[index][6], messages[index][0], messages[index][1], 0, 0, 0);
               offsetX = 16;
               offsetY = 5;
            }

            drawTextEffect(graphics, messageTexts[index], offsetX + messages[index][0], messages[index][1] - offsetY, 12, 12, 0, 0, 0, messages[index][4], 0, true);
            --messages[index][2];
            // move the message one pixel in its direction
            switch(messages[index][5]) {
               case 0:
                  --messages[index][1];
                  break;
               case 1:
                  ++messages[index][1];
                  break;
               case 2:
                  --messages[index][0];
                  break;
               case 3:
                  ++messages[index][0];
                  break;
               case 4:
                  --messages[index][1];
                  --messages[index][0];
                  break;
               case 5:
                  ++messages[index][1];
                  ++messages[index][0];
                  break;
               case 6:
                  ++messages[index][1];
                  --messages[index][0];
                  break;
               case 7:
                  --messages[index][1];
                  ++messages[index][0];
            }
         }
      }

      if(effectsEnabled) {
         for(index = 0; index < actorCount; ++index) {
            for(int cell = cellsPerRow - 1; cell >= 0; --cell) {
               if(cellGrid[index][cell][2] != 0) {
                  Sprite effectSprite = sprites[3];
                  // Integer division: a value of 104 gives frame 331, and anything from 0 to 51
                  // gives 329.
                  int frame = 329 + cellGrid[index][cell][2] / 52;
                  int x = cellGrid[index][cell][0];
                  int y = cellGrid[index][cell][1];
                  effectSprite.drawFrame(graphics, frame, x, y, 0, 0, 0);
               }
            }
         }
      }

   }

   public static int getSpriteOffset(int level) {
      return StageData.counts[level][0] + StageData.counts[level][1] * splitLevelCounts(level, false)[0];
   }

   private static int getCostOffset(int level, int side) {
      int first = splitLevelCounts(0, true)[0];
      int second = splitLevelCounts(side, true)[0];
      // The sum is the stage 0 entry, plus the stage 1 entry unless side is 0, plus 30.
      return UpgradeTable.stages[0][first][2] + (side == 0 ? 0 : UpgradeTable.stages[1][second][2]) + 30;
   }

   /**
    * With one player the index is ignored and only buttonState is set. With several, player 0 also
    * mirrors into buttonState.
    */
   private static void setPlayerState(int player, int state) {
      if(Config.multiPlayer) {
         if(Config.players > 1) {
            levels[player] = state;
            if(player != 0) {
               return;
            }
         }

         buttonState = state;
      }

   }

   private static void fillPositions(int x, int y) {
      for(int actor = 0; actor < actorCount; ++actor) {
         actorStates[actor][0] = x;
         actorStates[actor][1] = y;
      }

   }

   /**
    * Decodes bitCount bits most significant first through a bit tree. value starts at 1 as a
    * sentinel and picks the probability at base + value, so indices base+1 to base+2^n-1 are used.
    * With 3 bits 1,0,1, value goes 1, 3, 6, 13, and 13 - 8 = 5.
    */
   private static int decodeBits(int base, int bitCount) {
      int value = 1;
      for(int remaining = bitCount; remaining > 0; --remaining) {
         value = decodeBit(value + base) + (value << 1);
      }

      return value - (1 << bitCount);
   }

   /**
    * Keeps the top 16 bits and copies bits 16-23 into both lower bytes. The input's own lower 16
    * bits are dropped: 0x12345678 gives 0x12343434.
    */
   static final int swapBytes(int value) {
      int high = value >> 16 & 255 & 255;
      int masked = value & -65536;
      return high | masked | high << 8;
   }

   // Ends the message of the strip (screen 18): hidden, and the timer parked at 10000.
   private static void advance() {
      elapsedTicks = 0;
      setMusicFlag(false);
      menuTimeout = 10000;
   }

   /**
    * Each shift step doubles the value. With a shift of 8, 3 becomes 768.
    */
   public static int toFixed(int value) {
      return value << Config.fixedShift;
   }

   // The inverse of toFixed: fixed-point units back to pixels, the fraction dropped (rounded down).
   static int toPixel(int value) {
      return value >> Config.fixedShift;
   }

   /**
    * Same tree walk, but the bits are placed least significant first. Bits 1,0,1 give 5, and bits
    * 1,1,0 give 3.
    */
   private static int decodeBitTree(int base, int bitCount) {
      int node = 1;
      int result = 0;

      for(int bit = 0; bit < bitCount; ++bit) {
         int decoded = decodeBit(base + node);
         node = (node << 1) + decoded;
         result |= decoded << bit;
      }

      return result;
   }

   /**
    * Two choice bits pick a band: 0-7, 8-15 or 16-271. The low and middle bands have 8
    * probabilities per posState (posState << 3). The high band is shared.
    */
   private static int decodeLength(int base, int posState) {
      int length;
      if(decodeBit(base) == 0) {
         length = decodeBits(base + 2 + (posState << 3), 3);
      } else if(decodeBit(base + 1) == 0) {
         length = 8 + decodeBits(base + 2 + 128 + (posState << 3), 3);
      } else {
         length = 16 + decodeBits(base + 2 + 256, 8);
      }

      return length;
   }

   // Opens the chest screen: fresh counts and pieces, then round phase 4, which deals the first
   // chest as it deals each later one.
   private static void startRounds() {
      initBuffers();
      roundPhase = 4;
   }

   private static void initBuffers() {
      roundTimer = 3000;
      killCounts = new int[3];
      int[] dimensions = new int[]{10, 5};
      // This builds a 10 by 5 int array. The loop then sets sprite flags for rows 3 to 12.
      effectStates = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      shakeTimer = 0;

      for(int row = 0; row < effectStates.length; ++row) {
         setSpriteFlag(10, row + 3, false);
      }

      roundPhase = 0;
      setTileValue(10, 2, 2, 0);
      setStringEntry(10, 17, "" + bestScore);
   }

   private static void setButtonStates() {
      // By the progress of mode 0: mode 1 (button 2) needs more than 35 stages, mode 2 (button 3)
      // 6 or more.
      boolean upEnabled = modeZeroProgress > 35;
      boolean downEnabled = modeZeroProgress >= 6;
      setTileValue(4, 1, 6, 26);
      setTileValue(4, 1, 8, 26);
      setTileValue(4, 2, 6, 28);
      setTileValue(4, 2, 8, 28);
      setTileValue(4, 3, 6, 30);
      setTileValue(4, 3, 8, 30);
      setTileBit(4, 2, upEnabled);
      setTileBit(4, 3, downEnabled);
   }

   private static void updateEvents() {
      // New events are looked at only while the cooldown is 0. The first set flag from index 8 up
      // ends the scan.
      if(eventCooldown == 0) {
         noPendingEvents = true;
         for(int event = 8; event < clearedFlags.length; ++event) {
            if(clearedFlags[event]) {
               noPendingEvents = false;
               switch(event) {
                  case 8: {
                     eventCooldown = 1;
                     clearedFlags[event] = false;
                     int type = -1;
                     for(int candidate = 0; candidate < 6; ++candidate) {
                        // The first unlocked type is taken. Each later unlocked type replaces it
                        // only if its random check passes.
                        if(learnedSkills[candidate + 18] && (type == -1 || randomInRange(0, 10) >= 5)) {
                           type = candidate;
                        }
                     }

                     if(type != -1) {
                        awaitingSelect = true;
                        Actor.spawnByType(type, bonusPoints[0], sideUnits[0][0], bonusPoints[1], sideUnits[1][0], true,
                              players[0].screenX + randomInRange(offsetSmall, mergeMaxOffsetX), randomInRange(spawnTopY, panelBottomY));
                     }

                     // The message shows even when no type was unlocked and nothing spawned.
                     addPopup(screenWidth >> 1, 100, "", 50, 0, 2, 0, 94);
                     break;
                  }
                  case 9:
                     eventCooldown = 1;
                     clearedFlags[event] = false;
                     for(int count = 0; count < 3; ++count) {
                        Actor.spawnByType(randomInRange(0, 6), bonusPoints[0], sideUnits[0][0], bonusPoints[1], sideUnits[1][0], true,
                              players[0].screenX + randomInRange(10, 100), randomInRange(100, Callback.FIELD_HEIGHT - 100));
                     }

                     addPopup(screenWidth >> 1, 100, "", 50, 0, 2, 0, 95);
                     break;
                  case 10:
                     eventCooldown = 1;
                     clearedFlags[event] = false;
                     for(int actor = 0; actor < 5; ++actor) {
                        Actor.initUnit(actor + 1);
                        Actor.spawnUnit(22, toPixel(fxSprites[actor + 1].worldX), toPixel(fxSprites[actor + 1].worldY), 1, 200, 24, true, 0, false);
                     }

                     addPopup(screenWidth >> 1, 100, "", 50, 0, 2, 0, 96);
                     break;
                  // This sets no cooldown, so a later flag can fire on the very next call.
                  case 11:
                     clearedFlags[event] = false;
                     gameOver = true;
                     break;
                  case 12:
                     // Until the main actor's stat 10 drops below half of levelCosts[0] (with stat
                     // 12 at 0), flag 12 stays set. Every flag above it waits as well.
                     if(players[0].stats[12] == 0 && players[0].stats[10] < levelCosts[0] >> 1) {
                        eventCooldown = 1;
                        clearedFlags[event] = false;
                        for(int count = 0; count < players[0].stats[14] >> 1; ++count) {
                           Actor.spawnByType(randomInRange(0, 6), bonusPoints[0], sideUnits[0][0], bonusPoints[1], sideUnits[1][0], true,
                                 players[0].screenX + randomInRange(10, 100), randomInRange(100, Callback.FIELD_HEIGHT - 100));
                        }

                        addPopup(screenWidth >> 1, screenHeight >> 1, "", 50, 0, 2, 0, 98);
                     }
                     break;
                  default:
                     break;
               }
            }

            if(!noPendingEvents) {
               return;
            }
         }

         return;
      }

      // Events 8, 9, 10 and 12 set the cooldown to 1. It then grows by frameDelta each call and
      // goes back to 0 once past 1500.
      if((eventCooldown += frameDelta) > 1500) {
         eventCooldown = 0;
      }
   }

   /**
    * Flag bits: 1 asks for a load, 2 for an unload, and 4 holds the request open. 8, 16 and 32 are
    * load options. Returns true while an unload was handled or bit 4 is set.
    */
   private static boolean processSpriteRequest(int spriteId) {
      boolean sharedDefault = true;
      new StringBuffer().append("Executing request : ").append(spriteId);
      if((spriteFlags[spriteId] & 1) != 0) {
         new StringBuffer().append("Processing request to load sprite : ").append(spriteId);
         if(sprites[spriteId] == null) {
            new StringBuffer().append("Loading sprite : ").append(spriteId);
            boolean flag8 = (spriteFlags[spriteId] & 8) != 0;
            boolean flag16 = (spriteFlags[spriteId] & 0x10) != 0;
            boolean flag32 = (spriteFlags[spriteId] & 0x20) == 0 ? false : sharedDefault;
            sprites[spriteId] = buildActor(spriteId, shortTable[spriteId], 0, 0, flag8, flag16, flag32);
            // Clears only the request bits and keeps the option bits for a later reload. If the
            // sprite is already present, the request bits stay untouched.
            spriteFlags[spriteId] &= ~7;
            return false;
         }
      } else {
         if((spriteFlags[spriteId] & 2) != 0) {
            new StringBuffer().append("Processing request to unload sprite : ").append(spriteId);
            // All 16 bits set means the whole sprite goes. Otherwise only the requested palettes
            // that are actually loaded are cleared, and the sprite stays.
            if((shortTable[spriteId] & 0xffff) == 65535) {
               new StringBuffer().append("Unloading sprite : ").append(spriteId);
               sprites[spriteId].release();
               sprites[spriteId] = null;
               spriteFlags[spriteId] = 0;
            } else {
               int loadedMask = buildItemMask(spriteId);
               for(int palette = 0; palette < 16; ++palette) {
                  if((shortTable[spriteId] & loadedMask & 1 << palette) != 0) {
                     new StringBuffer().append("Unloading palette : ").append(palette).append(" of sprite : ")
                           .append(spriteId);
                     sprites[spriteId].setPalette(palette, -1);
                  }
               }

               spriteFlags[spriteId] &= ~2;
            }

            shortTable[spriteId] = 0;
            return true;
         }

         if((spriteFlags[spriteId] & 4) != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the key released this frame (the highest index in 0 to clearLimit-1 that is active),
    * or -1. With gcFlag it looks for a negative byte in frameKeyStates; otherwise it looks for a set
    * bit in activeMask.
    */
   private static int getLastKey() {
      int channel;
      if(Config.gcFlag) {
         channel = clearLimit;
         do {
            if(--channel < 0) {
               return -1;
            }
         } while(frameKeyStates[channel] >= 0);
         return channel;
      }

      if(activeMask != 0) {
         channel = clearLimit;
         do {
            if(--channel < 0) {
               return -1;
            }
         } while((activeMask & 1 << channel) == 0);
         return channel;
      }

      return -1;
   }

   /**
    * This reads the same fields that setPlayerState writes. It is always false unless multiPlayer
    * is on.
    */
   public static final boolean isPlayerReady(int player) {
      return Config.multiPlayer ? Config.players > 1 ? levels[player] == 1 : buttonState == 1 : false;
   }

   /**
    * On an exception the result stays 0, and at end of stream read gives -1. bytesRead counts
    * every attempt either way.
    */
   private static int readByte() {
      int value = 0;
      try {
         value = dataStream.read();
      } catch(Exception ignored) {
      }

      bytesRead++;
      return value;
   }

   protected final void startGame() {
      // Runs only while exitCode is negative. Setting it to 0 before the thread starts keeps a
      // second call from starting another thread.
      if(exitCode < 0) {
         screenWidth = Config.screenWidth;
         screenHeight = Config.screenHeight;
         if(Config.gcFlag) {
            frameKeyStates = new byte[clearLimit];
            keyHoldCounts = new byte[clearLimit];
         }

         if(Config.multiPlayer) {
            if(Config.multiPlayer) {
               buttonState = 0;
               if(Config.players > 1) {
                  // Per-player arrays are allocated once. The levels are cleared on every start.
                  if(playerReady == null) {
                     playerBestScores = new int[Config.players];
                     playerLastScores = new int[Config.players];
                     playerWins = new int[Config.players];
                     playerLosses = new int[Config.players];
                     playerCoins = new int[Config.players];
                     playerLevels = new int[Config.players];
                     levels = new int[Config.players];
                     playerReady = new boolean[Config.players];
                     playerAlive = new boolean[Config.players];
                     playerDone = new boolean[Config.players];
                  }

                  for(int player = 0; player < Config.players; ++player) {
                     levels[player] = 0;
                  }
               }
            }
         }

         long now = System.currentTimeMillis();
         if(random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }

         exitCode = 0;
         (new Thread(this)).start();
      }

   }

   private static void onMenuAction2(int action, int item) {
      switch(action) {
         case 0:
            screenMode[15] = 0;
            initScreen(15);
            setPendingFlag(0, true);
            break;
         case 1:
            updateAnimations(17);
            animateScroll();
            break;
         case 4:
            if(!laneMoving) {
               switch(item) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     cellIndex = item - 1;
                     selectedItem2 = cellIndex;
                     // A locked cell under selectedMode 2 needs bonus counts 1 to 3 each at least
                     // its unlock cost. cost[0] stays 0.
                     if(selectedMode != 2 || completedFlags[cellIndex]) {
                        layoutSlots(cellIndex);
                        setPendingFlag(1, false);
                        applyStage(6, false);
                        break;
                     }

                     int[] cost = new int[4];
                     cost[1] = FrameData.frameOffsets[cellIndex];
                     cost[2] = FrameData.frameOffsets[cellIndex];
                     cost[3] = FrameData.frameOffsets[cellIndex];
                     if(currencies[1] < cost[1] || currencies[2] < cost[2] || currencies[3] < cost[3]) {
                        setBoundsRect(-1, 337, SoundIds.soundIds[0], 0);
                        break;
                     }

                     // Frame id is cellIndex * 4 + 71, so cell 2 gives 79.
                     drawWithParams(3, (cellIndex << 2) + 71, -1, 6, cost);
                     break;
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  default:
                     break;
                  case 12:
                     refreshRows(3);
                     applyStage(0, false);
                     break;
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                     // Items 13 to 18 map to offsets 0 to 5.
                     offset = item - 13;
                     updateSpriteFlags(activeScreen, false, true);
                     updateSpriteFlags(14, true, true);
                     setLevel(14);
               }
            }
            break;
         case 6:
            screenMode[15] = 3;
            messageIconSprite = 3;

            for(int slot = 0; slot < 7; ++slot) {
               // A slot is enabled when slot * 6 <= currentScroll(). A scroll of 12 enables slots
               // 0, 1 and 2.
               setTileBit(17, slot + 1, slot * 6 < currentScroll() + 1);
               if(selectedMode == 2 && !completedFlags[slot]) {
                  setTileValue(17, slot + 1, 6, (slot << 2) + 74);
                  setTileValue(17, slot + 1, 8, (slot << 2) + 74);
               }
            }
            break;
         case 7:
            screenMode[15] = 4;
      }

   }


	/** Key state snapshot taken at the start of each frame. */
	private static byte[] frameKeyStates;
	/** Per-key hold counters (positive while held, negative once released). */
	private static byte[] keyHoldCounts;
	public static boolean cachingEnabled;
	private static byte[] rawData;
	public static int lives;
	public static int[] animFrames;
	private static boolean cDebugProfile;
	/** Type of the last pointer event: 3 = down, 2 = drag, 4 = up. */
	private static int lastInputType;
	private static int lastMoveX;
	private static int lastMoveY;
	private static int curUpX;
	private static int curUpY;
	/** Pointer event bits collected since the last frame. */
	private static int pendingInputFlags;
	/** Pointer event bits of the current frame. */
	private static int flagBits;
	private static boolean redrawNeeded;
	private static int sceneTicks;
	private static int totalMs;
	private static int framesPainted;
	private static int framePressedKeys;
	private static int frameReleasedKeys;
	private static int frameHeldKeys;
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int cIdleMs;
	private static long now;
	/** Reentrance guard for paint(). */
	private static boolean painting;
	private static boolean wasRendered;
	private static long lastMillis;
	private static int prevTouchX;
	private static int prevTouchY;
	private static boolean touchPressed;
	private static boolean touchReleased;
	private static boolean touchDragged;
	public static int[][] backgrounds;
	private static Graphics lastGraphics = null;
	private static Graphics currentGraphics = null;
	private static int frameDelayMs = 1000 / Settings.fpsLimit; // ms per frame
	private static int overlayTimer = 0;
	private static int pendingSlot;
	private static int[][] slotCounters;

	/** Timestamp of the last pointer-down event in milliseconds. */
	private static long lastInputMillis;

	// Message line display data
	private static String[] messageLines;

	private static boolean levelStarted;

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
					frameKeyStates[i] = keyHoldCounts[i];
					if (keyHoldCounts[i] != 0) {
						if (keyHoldCounts[i] < 0) {
							keyHoldCounts[i] = 0;
						}
						else if (keyHoldCounts[i] < 126) {
							keyHoldCounts[i]++;
							if (i >= 18) {
								keyHoldCounts[i] = (byte) (-keyHoldCounts[i]);
							}
						}
					}
				}
			}
			else {
				framePressedKeys = pressedKeys;
				frameReleasedKeys = releasedKeys;
				frameHeldKeys = heldKeys;
				pressedKeys = 0;
				releasedKeys = 0;
			}

			if (cIdleMs > 0) {
				if ((Settings.showHints) && (cIdleMs != Integer.MAX_VALUE)) {
					cIdleMs -= frameDelta;
				}
				resetState();
			}

			if (Settings.autoPlay) {
				if (Settings.autoPlay) {
					switch (buttonState) {
						case 1:
							setPlayerState(0, 4);
							break;

						case 2:
							setPlayerState(0, 0);
							break;
					}
					if (Settings.playSpeed > 1) {
						for (int playerIndex = 0; playerIndex < Settings.playSpeed; playerIndex++) {
							switch (levels[playerIndex]) {
								case 1:
									setPlayerState(playerIndex, 4);
									break;

								case 2:
									setPlayerState(playerIndex, 0);
									break;
							}
							playerWins[playerIndex] = playerCoins[playerIndex];
							playerLosses[playerIndex] = playerLevels[playerIndex];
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
						for (int playerIndex = 0; playerIndex < Settings.playSpeed; playerIndex++) {
							if (playerReady[playerIndex]) {
								setPlayerState(playerIndex, 1);
								playerReady[playerIndex] = false;
							}
							else if (playerAlive[playerIndex]) {
								setPlayerState(playerIndex, 2);
								playerAlive[playerIndex] = false;
								playerDone[playerIndex] = false;
							}
							else if (playerDone[playerIndex]) {
								setPlayerState(playerIndex, 3);
								playerDone[playerIndex] = false;
							}
							playerCoins[playerIndex] = playerBestScores[playerIndex];
							playerLevels[playerIndex] = playerLastScores[playerIndex];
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
			framesPainted++;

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

				flagBits = pendingInputFlags;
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
					fillArea(graphics, 0, 0, screenWidth, screenHeight);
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
					drawImageSafe(currentGraphics, mapView, 0, 0, 20, true);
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
		pendingPurchase = -1;
		return false;
	}

	@Override
	protected final boolean handleDialog(boolean dialogType, boolean cleanupFlag, String callbackLabel1) {
		return super.handleDialog(dialogType, cleanupFlag, callbackLabel1);
	}

	protected final void resume() {
		if (destroyed) {
			// The scene's step 4 (shown again) is the counterpart of onHide's step 5.
			onSceneEvent(4);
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
			if (keyHoldCounts != null) {
				if (keyHoldCounts[keyCode] <= 0) {
					if (keyHoldCounts[keyCode] < 0) {
						keyHoldCounts[keyCode] = 0;
					}
					if (keyHoldCounts[keyCode] < 126) {
						keyHoldCounts[keyCode]++;
					}
				}
			}
		}
		else {
			int x = 1 << lookupKey(event);
			pressedKeys |= x;
			heldKeys |= x;
		}
	}

	@Override
	protected final void markLocked(int event) {
		if (Settings.showTimer) {
			byte keyCode = lookupKey(event);
			if ((keyHoldCounts != null) && (keyHoldCounts[keyCode] > 0)) {
				keyHoldCounts[keyCode] = (byte) (-keyHoldCounts[keyCode]);
			}
		}
		else {
			int x = 1 << lookupKey(event);
			releasedKeys |= x;
			heldKeys &= ~x;
		}
	}

	@Override
	protected final boolean onPurchaseComplete(String result) {
		switch (pendingPurchase) {
			case 0:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				currencies[0] = currencies[0];
				currencies[1] += 100;
				currencies[2] += 100;
				currencies[3] += 100;
				saveData();
				break;

			case 1:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				currencies[0] = currencies[0];
				currencies[1] += 450;
				currencies[2] += 450;
				currencies[3] += 450;
				saveData();
				break;

			case 2:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				currencies[0] = currencies[0];
				currencies[1] += 1200;
				currencies[2] += 1200;
				currencies[3] += 1200;
				saveData();
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				setBoundsRect(-1, 336, SoundIds.soundIds[10], 10);
				// Items 3 to 7 are the dark heroes of heroes 1 to 5, whose flags are extraLocked 19 to 23.
				extraLocked[pendingPurchase + 16] = true;
				saveData();
				break;

			default:
				break;
		}
		pendingPurchase = -1;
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
		releaseResources();
		activity.finish();
	}

	@Override
	public final void onHide() {
		pause();
		onSceneEvent(5);
	}

    // A guided tutorial is done: the next one starts at its first step, with no hint pending.
    private static void closeTutorial() {
        guideStep = 0;
        hintTile = -1;
        hintTarget = -1;
    }

    // The opening battle is over (finished or quit): resetGameState put its row 42 in
    // currentLevel, and the stage map starts again from stage 0. The skills and card kinds its
    // setup lent (all of them) go back to a new game's, the only one that plays it.
    private static void endTutorial() {
        currentLevel = 0;
        learnedSkills = new boolean[24];
        unlockedBasicCards = new boolean[]{true, false, false};
    }

    // Button 21 after the opening battle: it is not played again (saved), its slides 1 wait for
    // the next visit of the mode menu, and the battle is left.
    private static void finishTutorial() {
        endTutorial();
        bonusMode = false;
        tutorialId = 1;
        saveData();
        pendingAction = 1;
    }

    // The battle HUD (S2) leaves: the notice screen (slot 7) its enter showed goes with it.
    private static void leaveGame() {
        updateSpriteFlags(7, false, true);
    }

    // Mode menu: slides 0 come before the opening battle; slides 1 are left by finishTutorial.
    private static void loadTutorial() {
        if (bonusMode) {
            tutorialId = 0;
        }
        tutorialStep = 0;
    }

    // The element page's detail after a change, with the hub bar's back button.
    private static void refreshBuildings() {
        showSkillDetail();
        applyStage(2, true);
    }

    // The item shop's detail after a purchase, with the hub bar's back button.
    private static void refreshItems() {
        showItemDetail();
        applyStage(2, true);
    }

    // Guide: the picture of page mapPage, sub-page mapSubPage; the sub-page arrows only where a
    // page has more than one.
    private static void refreshMap() {
        setTileValue(16, 1, 6, baseFrames[16][1][6] + mapPages[mapPage][mapSubPage]);
        setTileVisible(16, 12, mapPages[mapPage].length > 1);
        setTileVisible(16, 13, mapPages[mapPage].length > 1);
    }

    // The hero page's skills of baseUnitIndex, with the hub bar's back and reset buttons.
    private static void refreshSkills() {
        showEquipSlots();
        applyStage(3, true);
    }

    // The character page's detail after a change, with the hub bar's back button.
    private static void refreshUpgradeList() {
        showCharacterDetail();
        applyStage(2, true);
    }

    // Mode menu: the slides' cover (tile 9) clear; the slides set it opaque when they start.
    private static void resetTutorialPanel() {
        setTileValue(4, 9, 7, 0);
    }

    // Mode menu: the title panel's (tile 0) animation, 5 while the mode buttons come in, 7 after.
    private static void setTutorialPhase(int phase) {
        setTileValue(4, 0, 7, phase);
    }

    // Stops every sound channel (the Activity is being hidden; pause() then lets them drain).
    static void stopAll() {
        for (int ch = 0; ch < Settings.retryCount; ch++) {
            SoundPlayer.requestStop(ch);
        }
    }

    // Stage info: a companion button is locked until that character is unlocked (text 638).
    private static void updateHudIcons() {
        for (int i = 0; i < groupStats.length; i++) {
            setTileBit(14, i + 1, groupStats[i][0] == 1);
        }
    }

    // Battle notices (S15 tick): the first queued notice (queueEffect sorts by priority) shows on
    // its row of tile set 15 and goes after 2 s; a win or a loss (1, 2) stays, with the continue
    // and retry buttons (rows 21, 22).
    private static void updateTutorialScreen() {
        if (activeEffect == 0) {
            if (effectQueue[0] != 0) {
                activeEffect = effectQueue[0];
                System.arraycopy(effectQueue, 1, effectQueue, 0, effectQueue.length - 1);
                effectQueue[effectQueue.length - 1] = 0;
                animTimer = 0;
                setTileValue(15, activeEffect, 3, baseFrames[15][activeEffect][3]);
                if (activeEffect <= 2) {
                    setTileValue(15, 21, 3, baseFrames[15][21][3]);
                    setTileValue(15, 22, 3, baseFrames[15][22][3]);
                }
            }
        } else if (activeEffect > 2 && (animTimer += frameDelta) > 2000) {
            setTileValue(15, activeEffect, 3, -800);
            activeEffect = 0;
        }
    }
}
