package com.bribetec.android.CrazyHippoPro.game;
import java.lang.reflect.Array;

/**
 * Almost all state is static, so every instance shares it. The constructor points both instance
 * and self at the newest one.
 */
public final class cGame extends BaseCanvas implements GameConstants, Runnable {
    public static int[][] gridData;
    private static byte[] slotFlags;
    public static int activeCount;
    private static String textBuffer;
    private static byte[] dataBytes;
    public static int stateValue;
    private static cGame self;
    private static int stateTimer;
    private static int nextState;
    private static int pendingX;
    private static int pendingY;
    private static boolean blinkOn;
    static int pendingKey;
    private static GameDisplay display;
    private static boolean running;
    private static GameApp app;
    static int blinkMode;
    private static long startTime;
    private static int[] intBuffer;
    static cGame instance;
    private static int menuIndex;
    private static int currentState;
    private static int[] keyStates;
    private static int selectedSlot;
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
    private static boolean[] soundFlags;
    static int offsetX;
    static int offsetY;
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
    static int playerCount;
    static int timeLimit;
    static int timeLeft;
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
    private static int[] levelScores;
    private static int levelIndex;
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
    private static int waveNumber;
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
    public static int selectedHero;
    public static int heroLevel;
    private static int heroExp;
    public static int heroRank;
    public static int[][] stones;
    public static int[] dialogButtons;
    public static boolean[] unlocked;
    private static boolean[] seen;
    public static boolean[] owned;
    public static boolean[] tabEnabled;
    private static int tabIndex;
    private static int scrollY;
    private static int scrollMax;
    public static int shopIndex;
    public static int shopPage;
    static int[][] upgradeLevels;
    static int[][] elementCounts;
    private static int[] questProgress;
    private static boolean[] questDone;
    private static int[][] questTargets;
    private static boolean soundOn;
    public static boolean musicOn;
    private static boolean vibrateOn;
    private static int messageCount;
    private static String[] messages;
    private static int[] messageTimes;
    private static int messageIndex;
    private static boolean messageShown;
    public static boolean loaded;
    private static int purchaseIndex;
    private static int[] itemPrices;
    private static String[] itemDescriptions;
    private static String[] payCodes;
    private static int[][] tutorialCounts;
    private static boolean[] tutorialDone;
    private static int tutorialRepeat;
    private static int tutorialStep;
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

    static {
        String[] fontTags = {"FLSC", "FLSC", "FLSC"};
        menuIndex = 0;
        // Starts at -1 so that the first setNextState call is never ignored as a repeat of the
        // current state, whatever state it asks for.
        currentState = -1;
        keyStates = new int[8];
        selectedSlot = -1;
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
        soundFlags = new boolean[5];
        int[] levelTypes = {1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2};
        offsetX = 0;
        offsetY = 0;
        pauseTime = 0L;
        resourceNames = new String[]{readString("/6")};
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
        levelIndex = 0;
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
        selectedHero = -1;
        heroLevel = 0;
        heroExp = 0;
        heroRank = 0;
        int[] stoneDims = {2, 3};
        stones = (int[][]) Array.newInstance(int.class, stoneDims);
        int[] emptyTriple = {0, 0, 0};
        dialogButtons = new int[2];
        unlocked = new boolean[24];
        seen = new boolean[24];
        owned = new boolean[24];
        tabEnabled = new boolean[]{true, false, false};
        tabIndex = 0;
        scrollY = 0;
        scrollMax = 0;
        shopIndex = 0;
        shopPage = 0;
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
        messages = new String[20];
        messageTimes = new int[20];
        messageIndex = 0;
        messageShown = false;
        loaded = false;
        purchaseIndex = -1;
        // Prices, names, descriptions and payCodes are parallel arrays of eight entries each,
        // indexed by shop item.
        itemPrices = new int[]{2, 6, 12, 6, 6, 6, 6, 6};
        String[] itemNames = {"\u5143\u7d20\u77f3\u5305(\u5c0f)", "\u5143\u7d20\u77f3\u5305(\u4e2d)",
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
        app = (GameApp) appObject;
        display = (GameDisplay) displayObject;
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
        // Always takes effect, because currentState is still -1 here.
        setNextState(1);
        pendingX = 0;
        pendingY = 0;
    }

    // Returns the first slot from start on (below 44) whose low two flag bits are set, or -1.
    private static int findFlaggedSlot(int start) {
        // A start of 44 or more skips the loop and returns -1. slotFlags needs at least 44
        // entries.
        for (; start < 44; start++) {
            if ((slotFlags[start] & 3) != 0) {
                return start;
            }
        }
        start = -1;
        return start;
    }

    // Toggles about every 512 ms while blinking is enabled.
    private static boolean isBlinkOn() {
        // When blinkMode is 0 the last value is returned unchanged, which freezes the blink in
        // whichever phase it was left.
        if (blinkMode != 0) {
            // Bit 9 of the clock flips every 512 ms, so a full on/off cycle takes 1024 ms.
            blinkOn = (System.currentTimeMillis() & 0x200L) != 0L;
        }
        return blinkOn;
    }

    private static void setNextState(int state) {
        // Requesting the current state again does nothing, so its timer keeps running instead of
        // restarting.
        if (state != currentState) {
            stateTimer = 0;
            cGame.nextState = state;
            // The switch is not made here. Only the pending state and the change flag are set.
            stateChanged = true;
        }
    }

    // Applies each active tile; an unfinished tutorial only lets its expected tile through.
    private static boolean processTiles() {
        boolean found = false;
        for (int index = 0; index < tileTypeCount; index++) {
            // Once one tile has produced a stopping result, later tiles are skipped. The stop bit
            // in tileFlags is still checked for them.
            if (!found) {
                int type = tileTypes[index];
                if (tileActive[index] && !isTileLocked(index)) {
                    int result = matchTile(type, tilePositions[index][0], tilePositions[index][1], -1);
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
                            // text id. For tutorialStep 2 the step starts at 2*4+1 = 9, its target
                            // is at 11 and its text id at 12.
                            int stepIndex = (tutorialStep << 2) + 1;
                            if (stepIndex + 1 < TutorialData.steps[tutorial].length && tileActive[TutorialData.steps[tutorial][stepIndex]]
                                    && (tutorialAction == TutorialData.steps[tutorial][stepIndex + 1] || TutorialData.steps[tutorial][stepIndex + 1] == -1)) {
                                if (!tutorialDialog) {
                                    lastTutorialText = tutorialText;
                                    tutorialText = stepIndex + 3;
                                    // The dialog opens only when this step's text position differs
                                    // from the last one shown, so a pending step never reopens it.
                                    if (lastTutorialText != tutorialText) {
                                        tutorialDialog = true;
                                        dialogType = 0;
                                        dialogTextId = TutorialData.steps[tutorial][tutorialText];
                                        dialogButtons = new int[]{2, 2};
                                        showDialog(1, true, true);
                                    }
                                }
                                hint[0] = TutorialData.steps[tutorial][stepIndex];
                                int[] steps = TutorialData.steps[tutorial];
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
                                        int lastIndex = TutorialData.steps[tutorial][TutorialData.steps[tutorial].length - 4];
                                        if (type == tileTypes[lastIndex] && result == TutorialData.steps[tutorial][TutorialData.steps[tutorial].length - 2]) {
                                            // Completing the last step counts one repeat. The
                                            // tutorial is marked done, closed and saved only after
                                            // steps[0] repeats.
                                            if (++tutorialRepeat >= TutorialData.steps[tutorial][0]) {
                                                tutorialRepeat = 0;
                                                tutorialDone[tutorial] = true;
                                                closeTutorial();
                                                saveProgress();
                                            }
                                        } else {
                                            // Any earlier step that hits its target moves the
                                            // tutorial to the next group of four.
                                            tutorialStep++;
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
                        applyTile(type, 4, result);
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
}
