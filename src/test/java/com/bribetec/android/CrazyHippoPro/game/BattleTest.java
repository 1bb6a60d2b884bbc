/*
 * Drives the whole game on an 800 × 480 Robolectric screen, as a player would. boot taps through
 * the sound prompt, the title and the mode menu. battle also marks the tutorials done, opens stage
 * 1-1 through the stage map's dispatch handler and its info page, and taps past the loading screen
 * and the guide. Tests then tap, or change state through sync, and wait on conditions. sync holds
 * the lock on the game thread's frame object, so changes land between frames. The damage tests
 * call Actor.computeDamage reflectively, with a Random whose nextInt hands out queued rolls.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.GameDriver.atRest;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.cell;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle as a player meets it: stage 1-1 started from its info page, cards, skills, the army
 * order, the fight, the end, the result panel and the chests; then the damage rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BattleTest {
    /**
     * Null until boot runs, which is why tearDown checks it before finishing.
     */
    private GameDriver game;

    @After
    public void tearDown() {
        if (game != null) {
            game.finish();
        }
    }

    /**
     * currentLevel 0 is stage 1-1. The enemy base's stats[10], the value that ends the battle at
     * 0, starts at levelCosts[1], and the enemy's units number stageRules[0][13].
     */
    @Test
    public void aStageStartsFromItsInfoPage() throws Exception {
        battle();
        assertEquals(0, get("currentLevel"));
        assertEquals(get("levelCosts", 1), cGame.players[1].stats[10]);
        assertEquals(StageLayout.stageRules[0][13], Actor.countUnits(false));
        assertTrue(shown(8));
    }

    @Test
    public void mergingTwoCardsSpawnsAUnit() throws Exception {
        battle();
        // Counted before the taps, so the wait needs exactly one more unit.
        int units = Actor.countUnits(false);
        game.tap(160, 470, 200);
        game.tap(280, 470, 300);
        game.waitUntil("the merged unit", 3000, () -> Actor.countUnits(false) == units + 1);
        assertEquals(1, cGame.fxSprites[1].stats[13]);
        assertEquals(1, cGame.fxSprites[2].stats[13]);
    }

    @Test
    public void aSkillCardShowsTheShortOfEnergyNoticeOrSpendsEnergy() throws Exception {
        battle();
        int cost = GameConfig.levelTable[0][15];
        // Makes slot 3, the card at x 400, the one whose stats[13] this test watches; each use is
        // a pair of taps.
        sync(() -> Actor.setUnitState(3, 3, 0, 1));
        game.tap(400, 470, 200);
        game.tap(400, 470, 200);
        game.waitUntil("the short of energy notice", 3000, () -> queued(5));
        assertEquals(0, cGame.fxSprites[3].stats[13]);
        // Energy of cost + 50 buys one cast and leaves 50, which is why it must end under 100
        // afterwards.
        sync(() -> cGame.players[0].stats[13] = cost + 50);
        game.tap(400, 470, 200);
        game.tap(400, 470, 200);
        game.waitUntil("the skill cast", 3000, () -> cGame.fxSprites[3].stats[13] == 1);
        assertTrue(cGame.players[0].stats[13] < 100);
    }

    @Test
    public void cancelRefundsTheSelectedCard() throws Exception {
        battle();
        game.tap(160, 470, 200);
        int energy = cGame.players[0].stats[13];
        game.tap(348, 162, 100);
        // The refund must bring back at least 2000 / 100 + 50 = 70 energy, with no selection left
        // in selectedSlots.
        game.waitUntil("the refund", 3000, () -> cGame.players[0].stats[13] - energy >= 2000 / 100 + 50);
        assertEquals(0, ((int[][]) get("selectedSlots"))[0][0]);
        assertEquals(1, cGame.fxSprites[1].stats[13]);
    }

    @Test
    public void theArmyOrderSwitchesBetweenAdvanceAndHold() throws Exception {
        battle();
        // The button at (444, 162) toggles laneLocked[0]. Its layout cell 2/28 shows frame 17
        // while advancing and 18 while holding.
        game.tap(444, 162, 200);
        game.waitUntil("advance", 3000, () -> ((boolean[]) get("laneLocked"))[0]);
        assertEquals(17, ((short[][][]) get("cellData"))[2][28][6]);
        game.tap(444, 162, 200);
        game.waitUntil("hold", 3000, () -> !((boolean[]) get("laneLocked"))[0]);
        assertEquals(18, ((short[][][]) get("cellData"))[2][28][6]);
    }

    @Test
    public void advancingUnitsFight() throws Exception {
        battle();
        game.tap(444, 162, 200);
        // The 30 s limit leaves time for units to walk into range. The loop counts a grid entry
        // with field 1 set and field 0 above 5 as wounded when its field 4 is below field 8.
        game.waitUntil("a wounded enemy unit", 30000, () -> {
            for (int[] cell : cGame.gridCells) {
                if (cell[1] != 0 && cell[0] > 5 && cell[4] < cell[8]) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theEnemyBaseDownWinsOpensTheNextStageAndIsSaved() throws Exception {
        battle();
        // Zeroing the enemy base's health wins the battle; one skill point is paid at once.
        sync(() -> cGame.players[1].stats[10] = 0);
        game.waitUntil("the win", 5000, () -> (int) get("modeZeroProgress") == 1);
        assertTrue((boolean) get("victory"));
        assertEquals("one skill point", 1, ((int[]) get("currencies"))[0]);
        game.waitUntil("the result buttons", 5000, GameDriver::resultShown);
        // The result panel's button at x 540 goes to the hub (scene 7); byte 67 of save record 1
        // then reads 1.
        game.tap(540, 184, 500);
        game.waitUntil("the hub", 10000, () -> cGame.sceneState == 7);
        assertEquals(1, saved()[67]);
    }

    @Test
    public void theOwnBaseDownLoses() throws Exception {
        battle();
        sync(() -> cGame.players[0].stats[10] = 0);
        // A loss sets phase 2 and pauses. runFor gives notice 2 time to be queued, and
        // modeZeroProgress stays 0.
        game.waitUntil("the loss", 5000, () -> (int) get("phase") == 2 && (boolean) get("paused"));
        game.runFor(500);
        assertFalse((boolean) get("victory"));
        assertTrue(queued(2));
        assertEquals(0, get("modeZeroProgress"));
    }

    @Test
    public void theResultPanelRetriesTheStage() throws Exception {
        battle();
        sync(() -> cGame.players[0].stats[10] = 0);
        game.waitUntil("the result buttons", 5000, GameDriver::resultShown);
        // The result panel's button at x 636 retries the stage: it reloads level 0, with the own
        // base back at levelCosts[0].
        game.tap(636, 184, 500);
        game.waitUntil("the loading", 5000, () -> cGame.sceneState == 4);
        enter();
        assertEquals(0, get("currentLevel"));
        assertEquals(get("levelCosts", 0), cGame.players[0].stats[10]);
    }

    @Test
    public void theOpeningBattleLendsEverySkillOnlyUntilItIsQuit() throws Exception {
        boot();
        // tutorialDone is left as it is here, so mode 0 leads into the opening battle instead of
        // the map.
        sync(() -> set("tutorialId", -1));
        modeZero();
        game.waitUntil("the loading", 10000, () -> cGame.sceneState == 4);
        enter();
        assertTrue(((boolean[]) get("learnedSkills"))[0]);
        // Opens the pause panel (screen 2 in mode 1); press(13, 7) quits to the hub. Quitting must
        // take back every lent skill and leave only the first basic card unlocked.
        game.press(2, 25);
        game.waitUntil("the pause panel", 5000, () -> shown(2) && ((int[]) get("screenMode"))[2] == 1);
        game.press(13, 7);
        game.waitUntil("the hub", 10000, () -> cGame.sceneState == 7);
        assertArrayEquals(new boolean[24], (boolean[]) get("learnedSkills"));
        assertArrayEquals(new boolean[]{true, false, false}, (boolean[]) get("unlockedBasicCards"));
    }

    @Test
    public void chestsPayOutStones() throws Exception {
        battle();
        // an enemy dark hero falls
        sync(() -> Actor.spawnByType(6, 0, 1, 0, 1, false, 700, 250));
        // The spawned unit is found by uid -100000 - cGame.bonusRed; clearing its stats[12] makes
        // it fall and drop a chest, counted in bestScore.
        sync(() -> unit(-100000 - cGame.bonusRed).stats[12] = 0);
        game.waitUntil("a chest", 10000, () -> (int) get("bestScore") == 1);
        // Cloned because currencies is read again after the payout, and the same array would
        // compare equal to itself.
        int[] before = ((int[]) get("currencies")).clone();
        sync(() -> cGame.players[1].stats[10] = 0);
        game.waitUntil("the chest in place", 10000, () -> shown(6)
                && ((int[]) get("screenMode"))[6] == 1 && (int) get("roundPhase") == 1);
        // every roll 30: a drop (30 < 75), and 30 of 0..75 falls in the second of three equal weights
        Random real = (Random) get("random");
        // Only nextInt() is fixed; other Random methods still draw from the real generator.
        sync(() -> set("random", new Random() {
            @Override
            public int nextInt() {
                return 30;
            }
        }));
        try {
            game.tap(636, 184, 500);
            game.waitUntil("the stones", 15000, () -> !shown(6));
        }
        finally {
            sync(() -> set("random", real));
        }
        int[] won = (int[]) get("killCounts");
        assertTrue("stones of the second kind", won[1] > 0);
        int[] after = (int[]) get("currencies");
        for (int i = 0; i < 3; i++) {
            // Currencies 1 to 3 are the three stones; each must grow by exactly the killCounts
            // entry the chest paid.
            assertEquals(before[i + 1] + won[i], after[i + 1]);
        }
    }

    // ----- computeDamage's rules (rolls fed in call order: critical, armor break, dodge, damage)

    @Test
    public void theElementTableSetsTheMultiplier() throws Exception {
        boot();
        // attack 200 on no defense, a roll of 100: damage is twice the multiplier
        // 1 on 0, 2 on 1 and 0 on 2 get the bonus; the reverse gets 90
        assertEquals(2 * (100 + cGame.getSpriteOffset(cGame.mapOpcode(1))), damage(1, 0, 50, 50, 50, 50));
        assertEquals(2 * 90, damage(0, 1, 50, 50, 50, 50));
        assertEquals(2 * 100, damage(2, 2, 50, 50, 50, 50));
        assertEquals(2 * 115, damage(3, 0, 50, 50, 50, 50));
        assertEquals(2 * 90, damage(0, 3, 50, 50, 50, 50));
    }

    @Test
    public void aCriticalHitRollsHigherAndADodgeTakesNothing() throws Exception {
        boot();
        // critical roll 0 (< 5), then a damage roll of 110 + 40
        assertEquals(2 * 100 * 150 / 100, damage(2, 2, 0, 50, 50, 40));
        // Only three rolls are queued, so computeDamage must stop at the dodge; a fourth draw
        // would unbox a null and throw.
        assertEquals(0, damage(2, 2, 50, 50, 0));
    }

    @Test
    public void perksAreTheirOwnSidesAndOnlyAPlainHitCountsDefense() throws Exception {
        boot();
        boolean[] own = cGame.learnedSkills;
        boolean[] enemy = cGame.enemySkills;
        // Both perk arrays are swapped for empty ones, so only the perks this test sets count; the
        // finally block puts the game's arrays back.
        sync(() -> {
            cGame.learnedSkills = new boolean[24];
            cGame.enemySkills = new boolean[24];
            cGame.enemySkills[2] = true;
        });
        try {
            // the enemy's dodge perk guards its type 2 unit: a dodge roll of 10 is under 15
            assertEquals(0, hit(2, 0, 2, 2, 2, 50, 50, 10, 50));
            // a flat armor break on defense 50 leaves 99 of each 100
            assertEquals(2 * 99, hit(2, 50, 2, 2, 2, 50, 0, 50, 50));
            // the own type 3 perk ignores defense 10: the whole 200, not a tenth of it
            cGame.learnedSkills[3] = true;
            assertEquals(2 * 100, hit(2, 10, 2, 3, 2, 50, 50, 50, 50));
        }
        finally {
            sync(() -> {
                cGame.learnedSkills = own;
                cGame.enemySkills = enemy;
            });
        }
    }

    @Test
    public void aTimedEmitterLeavesNoParticleOnceItIsGone() throws Exception {
        battle();
        // spawnEffect is private, so it is reached by reflection with its full ten-parameter
        // signature.
        Method spawn = Actor.class.getDeclaredMethod("spawnEffect", int.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, boolean.class, int.class);
        spawn.setAccessible(true);
        Field heads = Actor.class.getDeclaredField("actorHeads");
        Field next = Actor.class.getDeclaredField("next");
        Field slot = Actor.class.getDeclaredField("slot");
        Field uidField = Actor.class.getDeclaredField("uid");
        for (Field f : new Field[]{heads, next, slot, uidField}) {
            f.setAccessible(true);
        }
        Actor[] emitter = new Actor[1];
        // a timed emitter of no time left: the next frame removes it
        sync(() -> {
            java.util.Set<Actor> before = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            for (Actor a = ((Actor[]) heads.get(null))[0]; a != null; a = (Actor) next.get(a)) {
                before.add(a);
            }
            spawn.invoke(null, 0, 0, 400, 240, 0, 0, 400, 240, true, 0);
            for (Actor a = ((Actor[]) heads.get(null))[0]; a != null; a = (Actor) next.get(a)) {
                if (!before.contains(a)) {
                    emitter[0] = a;
                }
            }
        });
        // A slot of -1 marks the emitter as removed; after that, no row of animTable may still
        // carry its uid in field 0.
        game.waitUntil("the emitter removed", 5000, () -> {
            try {
                return (int) slot.get(emitter[0]) == -1;
            }
            catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        int uid = (int) uidField.get(emitter[0]);
        for (int[] particle : (int[][]) get("animTable")) {
            assertTrue(particle[0] != uid);
        }
    }

    /**
     * A plain hit: defense 0 and both unit types 2.
     */
    private int damage(int element, int defenderElement, int... rolls) throws Exception {
        return hit(element, 0, defenderElement, 2, 2, rolls);
    }

    /** computeDamage for side 0's attack 200 of a unit of type on one of defenderType. */
    private int hit(int element, int defense, int defenderElement, int type, int defenderType, int... rolls) throws Exception {
        // computeDamage draws rolls in order: critical, armor break, dodge, damage. Each nextInt
        // call takes the next queued roll.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int r : rolls) {
            queue.add(r);
        }
        Field random = cGame.class.getDeclaredField("random");
        random.setAccessible(true);
        Object real = random.get(null);
        Method m = Actor.class.getDeclaredMethod("computeDamage", int.class, int.class, int.class, int.class, int.class, int.class,
                boolean.class, int.class, int.class, int.class);
        m.setAccessible(true);
        // Holding the frame lock keeps the game thread from drawing from the swapped generator
        // while the call runs.
        synchronized (game.activity.game.frame()) {
            random.set(null, new Random() {
                @Override
                public int nextInt() {
                    return queue.poll();
                }
            });
            try {
                return (int) m.invoke(null, 200, element, defense, defenderElement, type, defenderType, true, 400, 240, 5);
            }
            finally {
                random.set(null, real);
            }
        }
    }

    // ----- the way there

    /** From the start to the mode menu. */
    private void boot() throws Exception {
        game = GameDriver.start();
        game.waitUntil("the sound prompt", 15000, () -> cGame.sceneState == 3);
        // Taps the sound prompt's button centred on (400, 300), then the title, and arrives at the
        // mode menu in scene 6.
        game.tap(400, 300, 500);
        game.waitUntil("the title", 5000, () -> cGame.sceneState == 5);
        game.tap(400, 240, 500);
        game.waitUntil("the mode menu", 5000, () -> cGame.sceneState == 6);
    }

    /**
     * Stage 1-1 from its info page with the hub's start button. The opening battle and the guided
     * tutorials count as done; the stage map's chapter and stage buttons are pressed by its own
     * handler (dispatch of tile set 17).
     */
    private void battle() throws Exception {
        boot();
        sync(() -> {
            // With tutorials marked done, the hub leads to the stage map instead of a guided step.
            cGame.bonusMode = false;
            set("tutorialId", -1);
            java.util.Arrays.fill((boolean[]) get("tutorialDone"), true);
        });
        modeZero();
        game.waitUntil("the stage map", 10000, () -> atRest(15));
        sync(() -> {
            // Presses the map's chapter and stage buttons through its own handler rather than by
            // tapping positions.
            call("dispatch", 17, 4, 1);
            call("dispatch", 17, 4, 13);
        });
        game.waitUntil("the stage info", 10000, () -> atRest(14));
        // The info page's start button; a guide may then show on screen 5, and its button at (636,
        // 142) closes it.
        game.tap(60, 75, 300);
        game.waitUntil("the loading", 10000, () -> cGame.sceneState == 4);
        enter();
        game.waitUntil("the guide or the fight", 5000, () -> shown(5) && ((int[]) get("screenMode"))[5] == 1 || (int) get("phase") == 1);
        if (shown(5)) {
            game.tap(636, 142, 300);
        }
        game.waitUntil("the fight", 5000, () -> (int) get("phase") == 1);
    }

    /** Mode 0's button, once the mode buttons are in. */
    private void modeZero() throws Exception {
        short[][][] layout = (short[][][]) get("baseFrames");
        // Field 3 is the button's y. The tap waits until the button has slid to within 1 of its
        // laid-out y, since it lands at (156, 100).
        game.waitUntil("the mode buttons", 10000, () -> cell(4, 1)[3] <= layout[4][1][3] + 1);
        game.tap(156, 100, 300);
    }

    /** Taps through the loading screen into the battle. */
    private void enter() throws Exception {
        // Both flags must be set before the centre tap is taken as entering the battle; players[0]
        // being non-null marks the battle as built.
        game.waitUntil("the level loaded", 10000, () -> (boolean) get("buttonDown") && (boolean) get("confirmPressed"));
        game.tap(400, 240, 300);
        game.waitUntil("the battle", 5000, () -> cGame.sceneState == 14 && cGame.players[0] != null);
    }

    private static boolean queued(int notice) {
        // A notice counts when it is showing now or is anywhere in the waiting queue.
        if ((int) get("activeEffect") == notice) {
            return true;
        }
        for (int id : (int[]) get("effectQueue")) {
            if (id == notice) {
                return true;
            }
        }
        return false;
    }

    private static Actor unit(int uid) throws Exception {
        Method m = Actor.class.getDeclaredMethod("findByUid", int.class);
        m.setAccessible(true);
        return (Actor) m.invoke(null, uid);
    }

    private static byte[] saved() throws Exception {
        // Record 1 of the save store ELE_GAMEDATA0, as written to storage.
        return RecordStorage.load("ELE_GAMEDATA0", false).getRecord(1);
    }

    /**
     * Unlike Runnable, Step lets a lambda throw checked exceptions, which reflective field and
     * method access needs.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs a step between two frames of the game thread. */
    private void sync(Step step) throws Exception {
        // Same lock as in hit, so the step runs between two frames.
        synchronized (game.activity.game.frame()) {
            step.run();
        }
    }

    private static Object get(String name) {
        try {
            Field f = cGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test with its cause.
            throw new AssertionError(e);
        }
    }

    private static int get(String name, int index) {
        return ((int[]) get(name))[index];
    }

    private static void set(String name, Object value) throws Exception {
        Field f = cGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Every argument is an int, so lookup uses int.class types; a method with other parameter
     * types is not found and the call throws.
     */
    private static void call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = cGame.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, values);
    }
}
