/*
 * Drives the HotDog MIDlet inside MicroEmulator's headless host and checks its behaviour through
 * what a player or the phone would see: screen pixels, the Sound and Vibra lines printed to
 * standard output, and the settings record in the record store. startMidlet captures standard
 * output and replaces GameTask.random before the emulator starts, so every game roll comes from
 * ROLLS. Tests act only through helpers that run key presses and commands on the display's event
 * thread, then poll with waitFor, because the game's timer thread changes state on its own. Most
 * tests reset progress and start a game through newGame; the z_ test ends the MIDlet, so the name
 * ordering must keep it last.
 */
package VelreNor.HotDog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.GameCanvas;
import unnamed.GameTask;
import unnamed.MenuScreen;
import unnamed.SettingsStore;

/**
 * Starts the real MIDlet once in MicroEmulator's headless host and plays it as a phone does: key
 * codes on the canvas, commands on the lists. The game ticks on its own timer; the dice it
 * throws come from ROLLS (199, which makes nothing happen, once the queue is empty). Exit ends
 * the MIDlet, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HotDogTest {
    /**
     * RGB values compared against pixel(), which masks off alpha, so these must stay 24-bit.
     */
    private static final int SCREEN = 0xc8aa6e, POINTER = 0xe61e1e, DIGIT = 0xffffff, ICON = 0x285ac8;
    /**
     * The exact lines printed by the Sound and DeviceControl classes; sounds are told apart only
     * by tone data length and loop count, so two sounds with equal length and loop would be
     * indistinguishable here.
     */
    private static final String LOOP_MELODY = "Sound 70 bytes, loop 0", TAP = "Sound 30 bytes, loop 1",
            SHOT = "Sound 19 bytes, loop 1", FAIL = "Sound 24 bytes, loop 1", ALERT = "Sound 24 bytes, loop 3",
            BUTTON = "Sound 28 bytes, loop 1", VIBRA = "Vibra 300 ms";
    /**
     * Shared by phone threads that append and the test thread that reads; tests take out.length()
     * as a mark and search only after it, so output from earlier steps can't satisfy a later
     * check.
     */
    private static final StringBuffer out = new StringBuffer();
    /**
     * Concurrent because the game's timer thread polls it while the test thread adds rolls.
     */
    private static final Queue<Integer> ROLLS = new ConcurrentLinkedQueue<>();
    private static HotDog midlet;
    private static GameCanvas game;
    private static boolean titleWhileStarting;
    private static long startMillis;
    /**
     * The settings record as read right after startup, before any test saves, checked by b4
     * against the default layout.
     */
    private static byte[] firstRecord;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Kept so every captured byte is still written to the real console.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.append((char) b);
                console.write(b);
            }
        }, true));
        // Only nextInt() is overridden, so only the game's nextInt() draws come from ROLLS; an
        // empty queue yields 199.
        GameTask.random = new Random() {
            public int nextInt() {
                Integer roll = ROLLS.poll();
                return roll == null ? 199 : roll;
            }
        };
        // Headless.main returns only once startup is over, so it runs on its own thread while this
        // one watches the title; "memory" keeps the record store in memory, and the system class
        // loader should make the MIDlet's static fields the same ones this test sets and reads.
        Thread phone = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                HotDog.class.getName()}));
        long start = System.currentTimeMillis();
        phone.start();
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof HotDog
                && ((HotDog) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof GameCanvas);
        midlet = (HotDog) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) midlet.display.getCurrent();
        waitFor("the title", () -> pixel(0, 0) == SCREEN);
        // True only if the title was on screen while Headless.main had not yet returned, and the
        // mode menu's pointer had not yet been drawn.
        titleWhileStarting = phone.isAlive() && pixel(50, 62) != POINTER;
        phone.join();
        // The whole startup time, which a01 requires to be at least 3000 ms.
        startMillis = System.currentTimeMillis() - start;
        SettingsStore.getSpeed();
        // record() opens the store without creating it, so it fails if the store does not exist
        // yet.
        firstRecord = record();
    }

    @Test
    public void a01_startShowsTheTitleThenTheModeMenuWithTheMelody() {
        assertTrue(titleWhileStarting);
        assertTrue(startMillis >= 3000);
        waitFor("the pointer", () -> pixel(50, 62) == POINTER);
        assertTrue(out.toString().contains(LOOP_MELODY));
    }

    @Test
    public void a02_modeMenuKeysPickTheModeOrOpenTheMenuList() {
        progress(0, 0, 0, 0);
        // Each row moves the pointer with two keys, then confirms with 5 or the left soft key; the
        // last move decides the mode, so 52 and -3 pick mode 1 and 54 and -4 pick mode 2, giving
        // modes 1, 2, 1, 2 as i % 2 + 1 expects.
        int[][] picks = {{54, 52, 53}, {52, 54, -6}, {-4, -3, 53}, {-3, -4, -6}};
        for (int i = 0; i < picks.length; i++) {
            onPhone(midlet::showMenu);
            press(picks[i]);
            assertEquals(1, GameTask.frameCount);
            assertEquals(i % 2 + 1, GameCanvas.gameMode);
        }
        onPhone(midlet::showMenu);
        press(-7);
        waitFor("the Menu list", () -> midlet.display.getCurrent() instanceof MenuScreen);
    }

    @Test
    public void a03_newGameFollowsTheModeAndItsStoredProgress() {
        // Speed 2 and best 1234 feed mode 1: level 3 with score base 1234; difficulty 1 and coins
        // 77 feed mode 2: level 2 with score base 77.
        progress(2, 1, 1234, 77);
        newGame(1);
        assertEquals(Arrays.asList(10, 5, 1, 3, 1234, 4),
                Arrays.asList(game.ammo, game.lives, game.bombs, GameCanvas.levelNumber, game.scoreBase, game.levelEnemyCount));
        newGame(2);
        assertEquals(Arrays.asList(10, 5, 1, 2, 77, 3),
                Arrays.asList(game.ammo, game.lives, game.bombs, GameCanvas.levelNumber, game.scoreBase, game.levelEnemyCount));
        // Mode 2's plain enemy shows as type 2, where mode 1's is type 1.
        spawn(0, 2);
    }

    @Test
    public void a04_gunStaysInTheLanesAndItsShotsHitAndScore() {
        progress(0, 0, 0, 0);
        newGame(1);
        // Three left presses leave the gun at lane 0 whatever lane it started in.
        press(52, 52, 52);
        assertEquals(0, game.playerLane);
        press(54, 54, 54, 54);
        assertEquals(game.levelEnemyCount - 2, game.playerLane);
        spawn(2, 1);
        fire();
        assertEquals(8, game.ammo);
        // The enemy's type goes from 1 to 17 when hit, then 33, then 0, and the clear is what adds
        // the 10 points.
        waitFor("hit", () -> game.enemyTypes[2] == 17);
        waitFor("grave", () -> game.enemyTypes[2] == 33);
        waitFor("cleared, 10 scored", () -> game.enemyTypes[2] == 0 && game.score == 10);
        fire();
        assertEquals(7, game.ammo);
        press(54);
        assertEquals(game.levelEnemyCount - 1, game.playerLane);
        // With one round left, the shot spends it without charging a miss at once; the next, empty
        // shot keeps ammo at 0 and takes the score from 10 to 9.
        game.ammo = 1;
        fire();
        assertEquals(0, game.misses);
        fire();
        assertEquals(0, game.ammo);
        waitFor("a point off", () -> game.score == 9);
    }

    @Test
    public void a05_aShotBoxShowsItsBonusForOneTick() {
        progress(0, 0, 0, 0);
        newGame(1);
        press(52);
        // Each row holds the roll that decides the box, the enemy type it then shows and the
        // printed bonus name; 199 leaves the box empty.
        Object[][] boxes = {{199, 0, "Empty"}, {60, 73, "Life++"}, {40, 74, "Ammo++"}, {20, 75, "Bomb++"}, {5, 76, "Gun++"}};
        for (Object[] box : boxes) {
            spawn(0, 64);
            awaitTick();
            // The second roll of the tick after the shot picks the bonus.
            ROLLS.addAll(Arrays.asList(199, (Integer) box[0]));
            int mark = out.length();
            press(49);
            // Read after the shot, so the shot's own ammo cost is left out of the gain; with the
            // gun at level 1 before[3] is 1, so Gun++ must reach 3 and any other box must leave it
            // at 1.
            int[] before = {game.lives, game.ammo, game.bombs, game.gunLevel > 1 ? game.gunLevel - 1 : 1};
            waitFor((String) box[2], () -> out.indexOf((String) box[2], mark) >= 0);
            assertEquals(box[1], game.enemyTypes[0]);
            int[] gain = {game.lives - before[0], game.ammo - before[1], game.bombs - before[2], game.gunLevel - before[3]};
            assertArrayEquals(new int[] {box[1].equals(73) ? 1 : 0, box[1].equals(74) ? 10 : 0,
                    box[1].equals(75) ? 1 : 0, box[1].equals(76) ? 2 : 0}, gain);
            waitFor("the bonus gone", () -> game.enemyTypes[0] == 0);
        }
    }

    @Test
    public void a06_aBombHitsEveryEnemyEvenOneAboutToShootWithTheFailSoundAndTheVibra() {
        progress(0, 0, 0, 0);
        newGame(1);
        spawn(0, 1);
        spawn(2, 1);
        // Six ticks let both enemies stand long enough to shoot, as a07 shows.
        for (int i = 0; i < 6; i++) {
            awaitTick();
        }
        // This 0 would let an enemy shoot on the next tick; the bomb must land first, which the
        // unchanged five lives confirm.
        ROLLS.add(0);
        int mark = out.length();
        press(51);
        assertEquals(0, game.bombs);
        assertTrue(out.indexOf(FAIL, mark) >= 0 && out.indexOf(VIBRA, mark) >= 0);
        waitFor("both hit", () -> game.enemyTypes[0] == 33 && game.enemyTypes[2] == 33);
        assertEquals(5, game.lives);
        // With no bombs left, a second 3 must not vibrate again.
        int after = out.length();
        press(51);
        assertEquals(0, game.bombs);
        assertEquals(-1, out.indexOf(VIBRA, after));
    }

    @Test
    public void a07_anEnemyThatStoodOverFiveTicksShoots() {
        // Best score 100 makes the starting score 100, so the 20-point charge shows as 80.
        progress(0, 0, 100, 0);
        newGame(1);
        spawn(1, 1);
        int mark = out.length();
        for (int i = 0; i < 5; i++) {
            // Five ticks' worth of draws, each led by a 0; after them, and one more tick, the
            // enemy still has not shot.
            ROLLS.addAll(Arrays.asList(0, 199, 199));
        }
        waitFor("five ticks", ROLLS::isEmpty);
        awaitTick();
        assertEquals(5, game.lives);
        // One more such tick makes the enemy shoot: a life is lost, the alert sound plays and 20
        // points come off.
        ROLLS.addAll(Arrays.asList(0, 199, 199));
        waitFor("a life lost", () -> game.lives == 4);
        assertTrue(out.indexOf(ALERT, mark) >= 0);
        waitFor("20 off the score", () -> game.score == 80);
    }

    @Test
    public void a08_zeroPausesAndResumesASoftKeyPausesIntoTheMenuList() throws Exception {
        newGame(1);
        press(48);
        assertTrue(game.paused);
        // The pause box is the only white drawn on row 32 here.
        waitFor("the pause box", () -> rowHas(32, DIGIT));
        int frozen = GameTask.tick;
        // Long enough for at least one tick if the timer were still running.
        Thread.sleep(1200);
        assertEquals(frozen, GameTask.tick);
        press(48);
        assertFalse(game.paused);
        waitFor("the game going on", () -> GameTask.tick > frozen && !rowHas(32, DIGIT));
        press(-7);
        assertTrue(game.paused);
        waitFor("the Menu list", () -> midlet.display.getCurrent() instanceof MenuScreen);
    }

    @Test
    public void a09_levelScoreSavesProgressAndTheLastLevelEndsTheGame() throws Exception {
        progress(0, 0, 0, 0);
        newGame(1);
        // Raising the score base past the level target makes the next tick finish level 1.
        game.scoreBase = 500;
        waitFor("level 2", () -> GameCanvas.levelNumber == 2 && game.levelEnemyCount == 4);
        // Mode 1's level-up stores speed 1 and the score as best; mode 2's below stores difficulty
        // and coins, leaving speed and best as they were.
        assertEquals(Arrays.asList(1, 500), Arrays.asList((int) SettingsStore.getSpeed(), SettingsStore.getBestScore()));
        newGame(2);
        game.scoreBase = 500;
        waitFor("level 2 of mode 2", () -> GameCanvas.levelNumber == 2);
        assertEquals(Arrays.asList(1, 1, 500, 500), Arrays.asList((int) SettingsStore.getSpeed(),
                (int) SettingsStore.getDifficulty(), SettingsStore.getBestScore(), SettingsStore.getCoins()));
        // Speed 4 starts mode 1 at level 5, the last one, so reaching its target ends the game.
        progress(4, 0, 0, 0);
        newGame(1);
        int mark = out.length();
        game.scoreBase = 2500;
        waitFor("the final screen", () -> GameTask.frameCount == 0 && out.indexOf(BUTTON, mark) >= 0);
        Thread.sleep(1200);
        // After the final screen the mode 1 progress is cleared back to 0 and the game stays
        // stopped.
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList((int) SettingsStore.getSpeed(), SettingsStore.getBestScore(), GameTask.frameCount));
    }

    @Test
    public void a10_gameOverWaitsForLeftSoftKeyOneOrFire() {
        // The left soft key, 1 and the device's code for the FIRE game action must each leave the
        // game-over screen.
        for (int key : new int[] {-6, 49, game.getKeyCode(Canvas.FIRE)}) {
            newGame(1);
            int mark = out.length();
            game.lives = 0;
            waitFor("the end screen", () -> GameTask.frameCount == 0 && out.indexOf(TAP, mark) >= 0);
            // 5 alone must not leave the end screen.
            press(53);
            assertEquals(0, game.lives);
            press(key);
            assertEquals(5, game.lives);
            // After the key, 5 starts play again: frameCount 1 is what a02 reads after a mode is
            // picked.
            press(53);
            assertEquals(1, GameTask.frameCount);
        }
    }

    @Test
    public void a11_statusLineDrawsLevelAmmoLivesBombAndScore() {
        // Level 5 and score 1234 give the status line several digits to check.
        progress(4, 0, 1234, 0);
        newGame(1);
        waitFor("the status line", () -> pixel(0, 3) == ICON && pixel(24, 3) == DIGIT && pixel(28, 3) == SCREEN
                && pixel(48, 3) == DIGIT && pixel(61, 3) == DIGIT && pixel(65, 3) == SCREEN && pixel(68, 3) == ICON
                && pixel(79, 3) == DIGIT && pixel(94, 3) == DIGIT && pixel(78, 3) == SCREEN);
        game.bombs = 0;
        game.scoreBase = 7;
        // With no bomb the bomb icon's spot shows background, and a one-digit score leaves x 90
        // empty.
        waitFor("no bomb, one digit", () -> pixel(70, 3) == SCREEN && pixel(91, 3) == DIGIT && pixel(90, 3) == SCREEN);
    }

    @Test
    public void a12_settingsStartFromTheStoreAndBackStoresThem() throws Exception {
        // Arguments after the four progress values are melody, sounds and vibrate, the order b4's
        // getters read back.
        SettingsStore.save(0, 0, 0, 0, true, false, true);
        openMenuList();
        select("Settings");
        waitFor("the Settings list", () -> "Settings".equals(midlet.display.getCurrent().getTitle()));
        List settings = (List) midlet.display.getCurrent();
        boolean[] flags = new boolean[3];
        settings.getSelectedFlags(flags);
        assertArrayEquals(new boolean[] {true, false, true}, flags);
        settings.setSelectedFlags(new boolean[] {false, true, false});
        command("Back");
        waitFor("the Menu list", () -> midlet.display.getCurrent() instanceof MenuScreen);
        // Bytes 10 to 12 hold the three flags, so Back must have written the new choices to the
        // store.
        assertArrayEquals(new byte[] {0, 1, 0}, Arrays.copyOfRange(record(), 10, 13));

        int mark = out.length();
        // With melody and vibrate off and sounds on, the game plays no melody and no vibra but
        // still plays the shot and bomb sounds.
        newGame(1);
        fire();
        press(51);
        assertEquals(-1, out.indexOf(LOOP_MELODY, mark));
        assertTrue(out.indexOf(SHOT, mark) >= 0 && out.indexOf(FAIL, mark) >= 0);
        assertEquals(-1, out.indexOf(VIBRA, mark));
        SettingsStore.save(0, 0, 0, 0, true, false, true);
        mark = out.length();
        newGame(1);
        fire();
        assertTrue(out.indexOf(LOOP_MELODY, mark) >= 0);
        assertEquals(-1, out.indexOf(SHOT, mark));
        SettingsStore.save(0, 0, 0, 0, true, true, true);
    }

    @Test
    public void b1_scoreIsBasePlusHitsLessShotsAndMissesFlooredAtZero() {
        progress(0, 0, 100, 0);
        newGame(1);
        game.hitBonus = 5;
        game.hitCount = 1;
        game.misses = 2;
        // Score base 100 yields 128, and 28 with base 0, so the base adds point for point.
        waitFor("128", () -> game.score == 128);
        game.scoreBase = 0;
        waitFor("28", () -> game.score == 28);
        game.hitCount = 3;
        // Where the sum would fall below zero the score holds at 0 and misses are cleared, so the
        // next check counts misses from zero again.
        waitFor("the floor", () -> game.score == 0 && game.misses == 0);
        game.hitCount = 2;
        waitFor("misses charged from zero again", () -> game.score == 10);
    }

    @Test
    public void b2_gameOverComesBeforeLevelComplete() {
        progress(0, 0, 0, 0);
        newGame(1);
        int mark = out.length();
        // Both fields change in one event-thread run, so the next tick sees the lost game and the
        // level score together.
        onPhone(() -> {
            game.score = 600;
            game.lives = 0;
        });
        waitFor("the end screen", () -> GameTask.frameCount == 0 && out.indexOf(TAP, mark) >= 0);
        assertEquals(-1, out.indexOf("Level++", mark));
        // The lost game must neither move to level 2 nor store a speed.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(GameCanvas.levelNumber, (int) SettingsStore.getSpeed()));
    }

    @Test
    public void b3_boxesLeaveAfterSixTicksAmmoEverySixtyBombEveryNinety() {
        progress(0, 0, 0, 0);
        newGame(1);
        spawn(0, 64);
        int shown = GameTask.tick;
        waitFor("the box gone", () -> game.enemyTypes[0] == 0);
        // The box is seen after a settle, so six to seven ticks span the box's six-tick stay.
        assertTrue(GameTask.tick - shown >= 6 && GameTask.tick - shown <= 7);
        int ammo = game.ammo, bombs = game.bombs, mark = out.length();
        // Jumping the counter to just before tick 60 brings the ammo refill and the printed line
        // "6" without waiting minutes.
        GameTask.tick = 58;
        waitFor("10 ammo and a greater enemy chance", () -> game.ammo == ammo + 10
                && Pattern.compile("(?m)^6$").matcher(out.substring(mark)).find());
        GameTask.tick = 88;
        waitFor("a bomb", () -> game.bombs == bombs + 1);
        assertEquals(ammo + 10, game.ammo);
    }

    @Test
    public void b4_settingsRecordKeepsItsFieldOrderAndTheGettersClamp() throws Exception {
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1}, firstRecord);
        SettingsStore.save(300, -5, 1234, 77, false, true, false);
        // 300 is stored in one byte as 300 & 0xff = 44, -5 as -5, 1234 as the big-endian int 0, 0,
        // 4, -46 (0x04D2), 77 as 0, 0, 0, 77, then the flags 0, 1, 0.
        assertArrayEquals(new byte[] {44, -5, 0, 0, 4, -46, 0, 0, 0, 77, 0, 1, 0}, record());
        // The getters clamp the stored bytes: 44 reads as speed 4 and -5 as difficulty 0.
        assertEquals(Arrays.asList(4, 0, 1234, 77), Arrays.asList((int) SettingsStore.getSpeed(),
                (int) SettingsStore.getDifficulty(), SettingsStore.getBestScore(), SettingsStore.getCoins()));
        assertArrayEquals(new boolean[] {false, true, false},
                new boolean[] {SettingsStore.isMelody(), SettingsStore.isSounds(), SettingsStore.isVibrate()});
        SettingsStore.save(0, 0, 0, 0, true, true, true);
    }

    @Test
    public void z_menuListStartsTheGameShowsHelpAndExits() {
        openMenuList();
        select("Help");
        waitFor("the help", () -> midlet.display.getCurrent() instanceof Form);
        Form help = (Form) midlet.display.getCurrent();
        assertTrue(((StringItem) help.get(0)).getText().contains("'4' - gun LEFT"));
        command("Back");
        waitFor("the Menu list", () -> midlet.display.getCurrent() instanceof MenuScreen);
        int mark = out.length();
        select("Start game");
        waitFor("the mode menu", () -> midlet.display.getCurrent() == game && out.indexOf(LOOP_MELODY, mark) >= 0);
        openMenuList();
        select("Exit");
        // Exit ends the MIDlet, so the host no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static void progress(int speed, int difficulty, int best, int coins) {
        // Every progress reset also turns melody, sounds and vibrate back on.
        SettingsStore.save(speed, difficulty, best, coins, true, true, true);
    }

    private static void newGame(int mode) {
        onPhone(midlet::showMenu);
        waitFor("the canvas", () -> midlet.display.getCurrent() == game);
        // 4 or 6 picks the mode, then 5 starts it.
        press(mode == 1 ? 52 : 54, 53);
        // Restarts the tick count for each game, so tick-driven events such as b3's refills count
        // from the same point whatever ran before.
        GameTask.tick = 1;
    }

    private static void openMenuList() {
        onPhone(midlet::showMenu);
        press(-7);
        waitFor("the Menu list", () -> midlet.display.getCurrent() instanceof MenuScreen);
    }

    /** Hands the keys to the canvas on the event thread, where the phone delivers them. */
    private static void press(int... keys) {
        onPhone(() -> {
            for (int key : keys) {
                game.keyPressed(key);
            }
        });
    }

    private static void onPhone(Runnable action) {
        // The latch makes the call synchronous: it returns only after the action has run on the
        // event thread, or fails after 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            action.run();
            done.countDown();
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses 1 well inside a tick, so the paint after a tick can't clear the shot first. */
    private static void fire() {
        awaitTick();
        press(49);
    }

    private static void spawn(int lane, int type) {
        awaitTick();
        // A box comes from a 0 in the third roll and a plain enemy from a 0 in the second; the
        // roll right after the 0 picks the lane, and the leading 199s draw nothing.
        ROLLS.addAll(type == 64 ? Arrays.asList(199, 199, 0, lane) : Arrays.asList(199, 0, lane, 199));
        waitFor("lane " + lane + " holding " + type, () -> game.enemyTypes[lane] == type);
        settle();
    }

    private static void awaitTick() {
        int tick = GameTask.tick;
        // Ends as soon as the counter changes, which is why settle follows before the next step.
        waitFor("a tick", () -> GameTask.tick != tick);
        settle();
    }

    /** Lets the tick under way and its paint finish. */
    private static void settle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void select(String item) {
        MenuScreen menu = (MenuScreen) midlet.display.getCurrent();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                // If no item matches, the selection is left as it was and Select acts on it.
                menu.setSelectedIndex(i, true);
            }
        }
        command("Select");
    }

    /** Runs the command a soft key shows, as the phone does when that key is pressed. */
    private static void command(String label) {
        Command[] found = new Command[1];
        // Polls until a soft key carries the label, since the new screen's commands may not be
        // assigned yet.
        waitFor("the " + label + " soft key", () -> {
            for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
                Command c = ((SoftButton) button).getCommand();
                if (c != null && c.getLabel().equals(label)) {
                    found[0] = c;
                }
            }
            return found[0] != null;
        });
        // Captured on the test thread, so the command goes to the screen that showed it.
        Displayable current = midlet.display.getCurrent();
        onPhone(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(found[0], current));
    }

    private static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        // Returns -1 before the display image exists, so waitFor keeps polling rather than
        // failing.
        return image == null ? -1 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    private static boolean rowHas(int y, int colour) {
        // Scans x from 0 to 95 across the row.
        for (int x = 0; x < 96; x++) {
            if (pixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    private static byte[] record() throws Exception {
        // Opens without creating and reads record 1, where the settings live; the store is closed
        // even if the read throws.
        RecordStore store = RecordStore.openRecordStore("AutoSlalomParams", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds and fails with "no " plus the description.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
