/*
 * Runs a lane-based shooting game on a full-screen canvas. A menu screen picks one of two game
 * modes, and a game screen shows a row of lanes with enemy sprites above one or two pistols that
 * the player moves along. Key events only change fields such as lane, ammo, bombs, pause and the
 * shot and bomb flags, while a GameTask scheduled from the constructor runs on a timer and shares
 * static state such as frameCount; paint turns the current fields into a frame. The static screen
 * value selects which handler and painter run, and level progress and score are read from and
 * written back to SettingsStore, one pair of slots per mode. The call order is startGame, then a
 * menu choice that calls prepareGame and loadLevel, with drawGameScreen calling loadLevel again
 * after each won level.
 */
package unnamed;

import VelreNor.HotDog.HotDog;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

    public Random random = new Random();
    /**
     * Current screen: 1 is the menu, 2 is play and 3 sends the next key press back to the menu. It
     * is static and starts at 1 from the static initializer.
     */
    private static int screen;
    private boolean startFlag;
    private boolean active;
    /**
     * Menu pointer position: 0 draws the upper pointer and picks mode 1, 1 draws the lower pointer
     * and picks mode 2.
     */
    private int menuSelection;
    /**
     * Mode chosen on the menu as menuSelection + 1. prepareGame maps 1 and 2 onto gameMode and
     * leaves gameMode unchanged for any other value.
     */
    private int mode;
    public static int gameMode;
    public static int levelNumber;
    public int tickPeriod;
    public int lives;
    public int ammo;
    public int bombs;
    /**
     * Most recent key code; the handlers overwrite it with KEY_NUM9 once a press has been acted
     * on.
     */
    private int lastKey;
    public int score;
    public int scoreBase;
    public int misses;
    public int shots;
    public int hitCount;
    public int weaponLevel;
    public int hitBonus;
    public boolean paused;
    private HotDog midlet;
    private Display display;
    private CommandListener commandListener;
    private Image pauseImage;
    private Image pointerUpImage;
    private Image pointerDownImage;
    private Image menuImage;
    private Image pistolImage;
    private Image pistolFiredImage;
    private Image titleImage;
    private Image levelImage;
    private Image bonus1Image;
    private Image bonus3Image;
    private Image bonus2Image;
    private Image bonus4Image;
    private Image enemyImages[];
    private Image deadImage;
    private Image digitImages[];
    private Image boxImage;
    private Image levelIconImage;
    private Image heartImage;
    private Image bombImage;
    private Image ammoImage;
    private Image endImage;
    private Image coolEndImage;
    private TimerTask tickTask;
    private Timer timer;
    public static final int ANCHOR_TOP_LEFT = 20;
    public SoundManager sound;
    private Font font;
    public static final int FONT_STYLE_PLAIN = 0;
    public static final int WHITE = 0xffffff;
    /**
     * Per lane, the x and y pixel position of that lane's sprite. There are eight rows, and
     * loadLevel fills the first levelEnemyCount of them; pistols are drawn at the lane's x plus 6.
     */
    private int enemyPositions[][];
    public int levelEnemyCount;
    public int occupiedLanes;
    public boolean shotFlash;
    public boolean bombUsed;
    public int shotLane;
    public int secondShotLane;
    /**
     * Per lane, a sprite code read by drawGameScreen: 0 draws nothing, values below 30 index
     * enemyImages, 33 selects the dead sprite, 64 the box and 73 to 76 the bonus sprites.
     */
    public int enemyTypes[];
    public int screenHeight;
    public int screenWidth;
    public int menuDelay;
    public int spawnDelay;
    public int playerLane;
    /**
     * 1 means a single pistol and a single shot per press; any value above 1 means two pistols in
     * neighbouring lanes.
     */
    public int gunLevel;
    /**
     * 0 during play; set to 1 once a death or final-win image has been shown, after which the fire
     * keys restart the game.
     */
    private int endPhase;
    /**
     * True until the first startGame finishes its three-second wait; while true, paint draws only
     * the title image.
     */
    private boolean splashShowing;
    public static int textColor;
    private static int panelColor;
    public static int alertColor;
    public static int accentColor;

    /**
     * Loads the menu, HUD and digit images, then starts the timer, so the GameTask first runs 200
     * ms after construction and every 500 ms after that, before startGame has set midlet or the
     * screen size. Changing tickPeriod later does not change this schedule. An IOException stops
     * loading at the failing image and leaves it and all later images null.
     */
    public GameCanvas(HotDog hotdog) {
        startFlag = true;
        active = true;
        menuSelection = 1;
        tickPeriod = 500;
        lives = 5;
        ammo = 10;
        bombs = 0;
        score = 0;
        paused = false;
        splashShowing = true;
        display = Display.getDisplay(hotdog);
        sound = new SoundManager();
        enemyPositions = new int[8][2];
        enemyTypes = new int[8];
        enemyImages = new Image[30];
        digitImages = new Image[10];
        try {
            pointerUpImage = Image.createImage("/pointer1.png");
            pointerDownImage = Image.createImage("/pointer2.png");
            menuImage = Image.createImage("/menu.png");
            // Loading /0.png to /9.png in order makes digitImages[d] the picture of digit d, which
            // drawNumber relies on.
            for (int i = 0; i < 10; i++)
                digitImages[i] = Image.createImage("/" + i + ".png");

            levelIconImage = Image.createImage("/level.png");
            heartImage = Image.createImage("/heart.png");
            bombImage = Image.createImage("/bomb.png");
            ammoImage = Image.createImage("/ammo.png");
            coolEndImage = Image.createImage("/coolend.png");
            titleImage = Image.createImage("/stlogo.png");
        } catch (IOException ex) {
            System.out.println("Major error");
        }
        tickTask = new GameTask(this);
        timer = new Timer();
        timer.schedule(tickTask, 200L, tickPeriod);
        // The pause box is rendered once here and only copied onto the screen afterwards.
        createPauseImage();
    }

    /**
     * Resets the counters and the GameTask state, shows the menu screen and starts the looping
     * sound. It is also the restart path from the end screen, so the player always returns to the
     * menu before a new game.
     */
    public void startGame(HotDog hotdog) {
        midlet = hotdog;
        // Fixed screen size in pixels, used to centre the menu pointer and the pause box.
        screenHeight = 65;
        screenWidth = 96;
        System.out.println(screenHeight + " " + screenWidth);
        menuDelay = 7;
        spawnDelay = 16;
        screen = 1;
        menuSelection = 0;
        gameMode = 1;
        ammo = 10;
        lives = 5;
        bombs = 1;
        shots = 0;
        hitCount = 0;
        hitBonus = 0;
        startFlag = true;
        paused = false;
        GameTask.resetState();
        repaint();
        sound.playLoop();
        // Only the first call waits: the calling thread sleeps three seconds with splashShowing
        // still true, so any paint in that time draws the title, and the flag is cleared
        // afterwards.
        if (splashShowing)
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException ex) {
            }
        splashShowing = false;
    }

    /**
     * Records the key and routes it by screen; on screen 3 any key returns to the menu, and on
     * other screens only lastKey changes.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        switch (screen) {
            default:
                break;

            case 1:
                handleMenuInput();
                break;

            case 2:
                handleGameInput();
                break;

            case 3:
                returnToMenu();
                break;
        }
    }

    /**
     * A held key only updates lastKey; no input handler runs from here.
     */
    public void keyRepeated(int keyCode) {
        lastKey = keyCode;
    }

    public void keyReleased(int keyCode) {
    }

    public void handleMenuInput() {
        // The game action is computed but discarded, so the menu answers only to raw key codes:
        // each action has a number key and a negative device key code.
        getGameAction(lastKey);
        switch (lastKey) {
            // Key code -7 stops the music and hands control back to the midlet's menu list without
            // starting a game.
            case -7:
                sound.stopLoop();
                midlet.showMenuList();
                break;

            case KEY_NUM5:
            case -6:
                sound.stopLoop();
                // Example: the pointer at 0 gives mode 1 and the pointer at 1 gives mode 2; screen
                // is set to 2 before prepareGame loads the level.
                mode = menuSelection + 1;
                menuSelection = 1;
                screen = 2;
                prepareGame();
                break;

            case KEY_NUM4:
            case -3:
                menuSelection = 0;
                break;

            case KEY_NUM6:
            case -4:
                menuSelection = 1;
                break;

            default:
                break;
        }
        // KEY_NUM9 has no case in either input handler, so storing it marks the key as consumed.
        lastKey = KEY_NUM9;
    }

    /**
     * Handles one key during play. On the end screen only -6, '1' or the FIRE game action do
     * anything, and each restarts through startGame, which puts the menu back.
     */
    public void handleGameInput() {
        int action = getGameAction(lastKey);
        if (endPhase == 1) {
            if (lastKey == -6 || lastKey == KEY_NUM1 || action == FIRE) {
                endPhase = 0;
                startGame(midlet);
                lastKey = KEY_NUM9;
            }
            return;
        }
        // Either soft key pauses and hands control to the midlet. Once paused, every key but '0'
        // is ignored, and only '0' unpauses.
        if (!paused && (lastKey == -6 || lastKey == -7)) {
            paused = true;
            midlet.showMenuList();
            return;
        }
        if (paused && lastKey != KEY_NUM0)
            return;
        switch (lastKey) {
            default:
                break;

            case KEY_NUM4:
                // Lane moves are clamped to 0 .. levelEnemyCount - 1, or levelEnemyCount - 2 while
                // the second pistol needs the next lane; a press at either edge does nothing.
                playerLane -= playerLane != 0 ? 1 : 0;
                lastKey = KEY_NUM9;
                break;

            case KEY_NUM6:
                // Example: with 4 lanes and gunLevel 2 the player stops at lane 2, so the second
                // pistol in lane 3 stays inside the level; with gunLevel 1 the limit is lane 3.
                playerLane += playerLane != levelEnemyCount - (gunLevel > 1 ? 2 : 1) ? 1 : 0;
                lastKey = KEY_NUM9;
                break;

            case KEY_NUM1:
                // Gun level 1 fires one shot in the player's lane. Higher levels fire into
                // playerLane and playerLane + 1 and cost two ammo and two shots.
                if (gunLevel == 1) {
                    ammo--;
                    shots++;
                    shotFlash = true;
                    shotLane = playerLane;
                    lastKey = KEY_NUM9;
                } else if (gunLevel > 1) {
                    ammo--;
                    ammo--;
                    shots++;
                    shots++;
                    shotFlash = true;
                    shotLane = playerLane;
                    secondShotLane = playerLane + 1;
                    lastKey = KEY_NUM9;
                }
                // The sound plays on every press of '1', including a press made with no ammo left.
                sound.playScore();
                // Shooting without ammo costs score; the spent ammo is given back
                if (ammo < 0) {
                    // Example: gunLevel 2 with 1 ammo takes ammo to -1, so misses rises by one and
                    // ammo goes back to 1. shots and shotFlash have already been set and stay set,
                    // and drawGameScreen subtracts each miss from the score.
                    misses++;
                    if (gunLevel == 1)
                        ammo++;
                    else if (gunLevel > 1) {
                        ammo++;
                        ammo++;
                    }
                }
                break;

            case KEY_NUM3:
                // With no bombs the press is ignored and the key code is left in lastKey instead
                // of being replaced by KEY_NUM9.
                if (bombs == 0)
                    break;
                bombs--;
                if (bombs < 0) {
                    bombs = 0;
                }
                // bombUsed is set here and no method of this class clears it.
                bombUsed = true;
                lastKey = KEY_NUM9;
                sound.playFail();
                break;

            // Reached while paused because the check above lets '0' through, so the same key both
            // pauses and unpauses.
            case KEY_NUM0:
                if (paused)
                    paused = false;
                else
                    paused = true;
                lastKey = KEY_NUM9;
                break;
        }
    }

    public void returnToMenu() {
        screen = 1;
    }

    /**
     * Keeps its own reference to the listener in addition to registering it with the superclass.
     */
    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        commandListener = listener;
    }

    /**
     * Resets the per-game counters, loads the gameplay sprites, sets gameMode from mode, and then
     * reads the starting level and score base from that mode's stored slots. Example: mode 2 with
     * a stored difficulty of 2 starts at level 3, with scoreBase taken from the stored coins
     * value.
     */
    private void prepareGame() {
        score = 0;
        shots = 0;
        weaponLevel = 1;
        lives = 5;
        hitCount = 0;
        ammo = 10;
        lastKey = KEY_NUM9;
        try {
            pistolImage = Image.createImage("/pistol.png");
            pistolFiredImage = Image.createImage("/pistols.png");
            bonus1Image = Image.createImage("/bonus1.png");
            bonus2Image = Image.createImage("/bonus2.png");
            bonus3Image = Image.createImage("/bonus3.png");
            bonus4Image = Image.createImage("/bonus4.png");
            boxImage = Image.createImage("/box.png");
        } catch (IOException ex) {
            System.out.println("Major error");
        }
        // Both cases set the same values apart from gameMode.
        switch (mode) {
            case 1:
                gameMode = 1;
                gunLevel = 1;
                GameTask.frameCount = 1;
                playerLane = 1;
                startFlag = true;
                bombs = 1;
                break;

            case 2:
                gameMode = 2;
                gunLevel = 1;
                GameTask.frameCount = 1;
                playerLane = 1;
                startFlag = true;
                bombs = 1;
                break;
        }
        // The stored level is zero-based: a stored value of 0 starts level 1.
        if (gameMode == 1) {
            levelNumber = SettingsStore.getSpeed() + 1;
            scoreBase = SettingsStore.getBestScore();
        }
        if (gameMode == 2) {
            levelNumber = SettingsStore.getDifficulty() + 1;
            scoreBase = SettingsStore.getCoins();
        }
        misses = 0;
        // gunLevel was set to 1 in the switch above, and loadLevel raises it.
        loadLevel(levelNumber);
        repaint();
    }

    /**
     * Sets the lane count, sprite positions and level images for the given level and mode, and
     * resets the GameTask state and frame count. A level outside 1 to 5, or a gameMode other than
     * 1 or 2, leaves all of these as the previous level set them; the lane codes and player lane
     * are reset either way.
     */
    private void loadLevel(int level) {
        endPhase = 0;
        // This is incremented on every load, and prepareGame sets gunLevel to 1 just before
        // calling here. So the first level of a game already runs at gun level 2 (two pistols, two
        // shots per press), and each later level adds one.
        gunLevel++;
        // All eight codes are cleared, not just levelEnemyCount of them, so lanes from a wider
        // earlier level cannot carry codes over.
        for (int j = 0; j < 8; j++)
            enemyTypes[j] = 0;

        // Lane 1 exists in every level defined here, since each has at least three lanes.
        playerLane = 1;
        active = true;
        startFlag = true;
        // Mode 1 levels load their enemy sprites into slots 1, 9 and 17 together with the bad end
        // image; mode 2 levels use slots 2, 10 and 18 and the good end image.
        if (gameMode == 1)
            switch (level) {
                case 1:
                    try {
                        levelImage = Image.createImage("/s2.png");
                        enemyImages[1] = Image.createImage("/e1.png");
                        enemyImages[9] = Image.createImage("/e1f.png");
                        enemyImages[17] = Image.createImage("/e1d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/badend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    // Rows beyond levelEnemyCount keep older values, but neither the sprite loop
                    // nor the clamped pistol lanes read them.
                    levelEnemyCount = 3;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 5;
                    enemyPositions[0][1] = 19;
                    enemyPositions[1][0] = 38;
                    enemyPositions[1][1] = 34;
                    enemyPositions[2][0] = 71;
                    enemyPositions[2][1] = 19;
                    // Each level case ends the same way, resetting GameTask and setting its frame
                    // count to 1, as prepareGame does.
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 2:
                    try {
                        levelImage = Image.createImage("/s9.png");
                        enemyImages[1] = Image.createImage("/e1.png");
                        enemyImages[9] = Image.createImage("/e1f.png");
                        enemyImages[17] = Image.createImage("/e1d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/badend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 4;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 0;
                    enemyPositions[0][1] = 25;
                    enemyPositions[1][0] = 22;
                    enemyPositions[1][1] = 25;
                    enemyPositions[2][0] = 56;
                    enemyPositions[2][1] = 25;
                    enemyPositions[3][0] = 78;
                    enemyPositions[3][1] = 25;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 3:
                    try {
                        levelImage = Image.createImage("/s5.png");
                        enemyImages[1] = Image.createImage("/e1.png");
                        enemyImages[9] = Image.createImage("/e1f.png");
                        enemyImages[17] = Image.createImage("/e1d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/badend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 4;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 1;
                    enemyPositions[0][1] = 25;
                    enemyPositions[1][0] = 19;
                    enemyPositions[1][1] = 25;
                    enemyPositions[2][0] = 54;
                    enemyPositions[2][1] = 25;
                    enemyPositions[3][0] = 74;
                    enemyPositions[3][1] = 25;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 4:
                    try {
                        levelImage = Image.createImage("/s7.png");
                        enemyImages[1] = Image.createImage("/e1.png");
                        enemyImages[9] = Image.createImage("/e1f.png");
                        enemyImages[17] = Image.createImage("/e1d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/badend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 3;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 7;
                    enemyPositions[0][1] = 35;
                    enemyPositions[1][0] = 41;
                    enemyPositions[1][1] = 31;
                    enemyPositions[2][0] = 72;
                    enemyPositions[2][1] = 33;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 5:
                    try {
                        levelImage = Image.createImage("/s3.png");
                        enemyImages[1] = Image.createImage("/e1.png");
                        enemyImages[9] = Image.createImage("/e1f.png");
                        enemyImages[17] = Image.createImage("/e1d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/badend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 3;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 9;
                    enemyPositions[0][1] = 25;
                    enemyPositions[1][0] = 39;
                    enemyPositions[1][1] = 22;
                    enemyPositions[2][0] = 62;
                    enemyPositions[2][1] = 27;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;
            }
        if (gameMode == 2)
            switch (level) {
                case 1:
                    try {
                        levelImage = Image.createImage("/s10.png");
                        enemyImages[2] = Image.createImage("/e2.png");
                        enemyImages[10] = Image.createImage("/e2f.png");
                        enemyImages[18] = Image.createImage("/e2d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/goodend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 3;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 5;
                    enemyPositions[0][1] = 32;
                    enemyPositions[1][0] = 36;
                    enemyPositions[1][1] = 27;
                    enemyPositions[2][0] = 70;
                    enemyPositions[2][1] = 31;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 2:
                    try {
                        levelImage = Image.createImage("/s6.png");
                        enemyImages[2] = Image.createImage("/e2.png");
                        enemyImages[10] = Image.createImage("/e2f.png");
                        enemyImages[18] = Image.createImage("/e2d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/goodend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 3;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 18;
                    enemyPositions[0][1] = 23;
                    enemyPositions[1][0] = 41;
                    enemyPositions[1][1] = 24;
                    enemyPositions[2][0] = 65;
                    enemyPositions[2][1] = 23;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 3:
                    try {
                        levelImage = Image.createImage("/s8.png");
                        enemyImages[2] = Image.createImage("/e2.png");
                        enemyImages[10] = Image.createImage("/e2f.png");
                        enemyImages[18] = Image.createImage("/e2d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/goodend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 5;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 1;
                    enemyPositions[0][1] = 29;
                    enemyPositions[1][0] = 20;
                    enemyPositions[1][1] = 29;
                    enemyPositions[2][0] = 40;
                    enemyPositions[2][1] = 29;
                    enemyPositions[3][0] = 59;
                    enemyPositions[3][1] = 30;
                    enemyPositions[4][0] = 79;
                    enemyPositions[4][1] = 30;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 4:
                    try {
                        levelImage = Image.createImage("/s1.png");
                        enemyImages[2] = Image.createImage("/e2.png");
                        enemyImages[10] = Image.createImage("/e2f.png");
                        enemyImages[18] = Image.createImage("/e2d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/goodend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 5;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 5;
                    enemyPositions[0][1] = 11;
                    enemyPositions[1][0] = 23;
                    enemyPositions[1][1] = 11;
                    enemyPositions[2][0] = 41;
                    enemyPositions[2][1] = 11;
                    enemyPositions[3][0] = 58;
                    enemyPositions[3][1] = 11;
                    enemyPositions[4][0] = 75;
                    enemyPositions[4][1] = 11;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;

                case 5:
                    try {
                        levelImage = Image.createImage("/s4.png");
                        enemyImages[2] = Image.createImage("/e2.png");
                        enemyImages[10] = Image.createImage("/e2f.png");
                        enemyImages[18] = Image.createImage("/e2d.png");
                        deadImage = Image.createImage("/rip.png");
                        endImage = Image.createImage("/goodend.png");
                    } catch (IOException ex) {
                        System.out.println("Major error on level def");
                    }
                    levelEnemyCount = 4;
                    occupiedLanes = 0;
                    enemyPositions[0][0] = 3;
                    enemyPositions[0][1] = 22;
                    enemyPositions[1][0] = 27;
                    enemyPositions[1][1] = 22;
                    enemyPositions[2][0] = 51;
                    enemyPositions[2][1] = 22;
                    enemyPositions[3][0] = 75;
                    enemyPositions[3][1] = 22;
                    GameTask.resetState();
                    GameTask.frameCount = 1;
                    break;
            }
    }

    private boolean isDead() {
        // The game ends only when lives is exactly 0.
        return lives == 0;
    }

    public boolean isLevelComplete() {
        // The target scales with the level: level 3 needs a score of 1500. The score used is the
        // one last computed in drawGameScreen.
        return score >= 500 * levelNumber;
    }

    // Draws up to four digits; align 1 draws left-aligned from x, -1 right-aligned ending at x
    private void drawNumber(int x, int y, int value, Graphics g, int align) {
        // Right alignment uses a TOP | RIGHT anchor with fixed offsets -12, -8, -4 and 0, four
        // 4-pixel columns ending at x: 57 at x 95 draws the 5 ending at 91 and the 7 at 95. Left
        // alignment moves 4 pixels per drawn digit: 57 at x 41 puts the 5 at 41 and the 7 at 45.
        int anchor = 0;
        int offset = 0;
        if (align == 1) {
            anchor = ANCHOR_TOP_LEFT;
            offset = 0;
        }
        if (align == -1) {
            anchor = Graphics.TOP | Graphics.RIGHT;
            offset = -12;
        }
        // Splits value into ones, tens, hundreds and thousands: 1234 gives 4, 3, 2, 1 and 105
        // gives 5, 0, 1, 0. Digits above the thousands are dropped by the % 10.
        int ones = value % 10;
        // For a negative value % 10 is negative, so the ones digit is clamped to 0.
        if (ones < 0)
            ones = 0;
        int tens = ((value - ones) / 10) % 10;
        int hundreds = (((value - ones) - 10 * tens) / 100) % 10;
        int thousands = ((((value - ones) - 10 * tens) - 100 * hundreds) / 1000) % 10;
        if (thousands > 0) {
            g.drawImage(digitImages[thousands], x + offset, y, anchor);
            offset += 4;
        }
        if (align == -1)
            offset = -8;
        // Leading zeros are skipped: a digit is drawn only when it or a higher digit is nonzero,
        // while the ones digit is always drawn.
        if (thousands > 0 || hundreds > 0) {
            g.drawImage(digitImages[hundreds], x + offset, y, anchor);
            offset += 4;
        }
        if (align == -1)
            offset = -4;
        if (thousands > 0 || hundreds > 0 || tens > 0) {
            g.drawImage(digitImages[tens], x + offset, y, anchor);
            offset += 4;
        }
        if (align == -1)
            offset = 0;
        g.drawImage(digitImages[ones], x + offset, y, anchor);
    }

    public void paint(Graphics g) {
        // The title image covers every screen while splashShowing is set; screen 3 draws nothing.
        if (splashShowing) {
            g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);
            return;
        }
        switch (screen) {
            default:
                break;

            case 1:
                drawMenu(g);
                break;

            case 2:
                drawGameScreen(g);
                break;
        }
    }

    public void drawMenu(Graphics g) {
        // The pointer is centred horizontally and rests on the bottom edge, using the size fixed
        // in startGame.
        g.drawImage(menuImage, 0, 0, ANCHOR_TOP_LEFT);
        if (menuSelection == 0)
            g.drawImage(pointerUpImage, (screenWidth - pointerUpImage.getWidth()) / 2, screenHeight - pointerUpImage.getHeight(), ANCHOR_TOP_LEFT);
        if (menuSelection == 1)
            g.drawImage(pointerDownImage, (screenWidth - pointerDownImage.getWidth()) / 2, screenHeight - pointerDownImage.getHeight(), ANCHOR_TOP_LEFT);
    }

    public void createPauseImage() {
        // Draws the label once into a mutable image: a white fill, a one-pixel black border, and
        // the text inset by 2 across and 4 down, which is why the image is 4 wider and 5 taller
        // than the text.
        font = Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLE_PLAIN, 8);
        pauseImage = Image.createImage(4 + font.stringWidth(" P A U S E "), 5 + font.getHeight());
        Graphics g = pauseImage.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, pauseImage.getWidth(), pauseImage.getHeight());
        g.setFont(font);
        g.setColor(0);
        g.drawRect(0, 0, pauseImage.getWidth() - 1, pauseImage.getHeight() - 1);
        g.drawString(" P A U S E ", 2, 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Checks death first, then a won level, and otherwise draws a play frame. Both end branches
     * draw their image and play their sound only while endPhase is 0, then set endPhase to 1 and
     * GameTask.frameCount to 0, so later paints in that phase draw nothing.
     */
    public void drawGameScreen(Graphics g) {
        if (isDead()) {
            if (endPhase == 0) {
                g.drawImage(endImage, 0, 0, ANCHOR_TOP_LEFT);
                drawNumber(95, 1, score, g, -1);
                sound.playTap();
            }
            endPhase = 1;
            GameTask.frameCount = 0;
            return;
        }
        if (isLevelComplete()) {
            System.out.println("Level++");
            // A win below level 5 saves the finished level as the mode's zero-based level, so the
            // next game starts one higher, along with the current score. Example: mode 1 with
            // stored speed 1 plays level 2; the win saves speed 2, levelNumber becomes 3 and level
            // 3 loads.
            if (levelNumber < 5) {
                if (gameMode == 1) {
                    // The level is re-read from the store rather than from the field, keeping the
                    // saved value and the loaded level in step.
                    levelNumber = SettingsStore.getSpeed() + 1;
                    SettingsStore.save(levelNumber, SettingsStore.getDifficulty(), score, SettingsStore.getCoins(), SettingsStore.isMelody(), SettingsStore.isSounds(), SettingsStore.isVibrate());
                    levelNumber++;
                }
                if (gameMode == 2) {
                    levelNumber = SettingsStore.getDifficulty() + 1;
                    SettingsStore.save(SettingsStore.getSpeed(), levelNumber, SettingsStore.getBestScore(), score, SettingsStore.isMelody(), SettingsStore.isSounds(), SettingsStore.isVibrate());
                    levelNumber++;
                }
                sound.playButton();
                loadLevel(levelNumber);
                return;
            }
            // Winning level 5 resets the mode's stored level and score to 0, so the next game in
            // that mode starts at level 1.
            if (endPhase == 0) {
                if (gameMode == 1) {
                    SettingsStore.save(0, SettingsStore.getDifficulty(), 0, SettingsStore.getCoins(), SettingsStore.isMelody(), SettingsStore.isSounds(), SettingsStore.isVibrate());
                }
                if (gameMode == 2) {
                    SettingsStore.save(SettingsStore.getSpeed(), 0, SettingsStore.getBestScore(), 0, SettingsStore.isMelody(), SettingsStore.isSounds(), SettingsStore.isVibrate());
                }
                g.drawImage(coolEndImage, 0, 0, ANCHOR_TOP_LEFT);
                drawNumber(95, 1, score, g, -1);
                sound.playButton();
            }
            endPhase = 1;
            GameTask.frameCount = 0;
            return;
        }
        // The score is rebuilt on every frame from the counters. Example: scoreBase 100, hitBonus
        // 12, hitCount 2 and misses 3 give 100 + 120 - 40 - 3 = 177. A negative result zeroes both
        // score and misses and leaves the other counters as they are.
        score = scoreBase + (10 * hitBonus - 20 * hitCount) - misses;
        if (score < 0) {
            score = 0;
            misses = 0;
        }
        g.drawImage(levelImage, 0, 0, ANCHOR_TOP_LEFT);
        active = false;
        // The fired sprite lasts a single frame because shotFlash is cleared right after it is
        // drawn; the second pistol's lane playerLane + 1 is kept in range by the lane clamp in
        // handleGameInput.
        if (!shotFlash) {
            if (gunLevel == 1)
                g.drawImage(pistolImage, enemyPositions[playerLane][0] + 6, 57, ANCHOR_TOP_LEFT);
            if (gunLevel > 1) {
                g.drawImage(pistolImage, enemyPositions[playerLane][0] + 6, 57, ANCHOR_TOP_LEFT);
                g.drawImage(pistolImage, enemyPositions[playerLane + 1][0] + 6, 57, ANCHOR_TOP_LEFT);
            }
        } else {
            if (gunLevel == 1)
                g.drawImage(pistolFiredImage, enemyPositions[playerLane][0] + 6, 57, ANCHOR_TOP_LEFT);
            if (gunLevel > 1) {
                g.drawImage(pistolFiredImage, enemyPositions[playerLane][0] + 6, 57, ANCHOR_TOP_LEFT);
                g.drawImage(pistolFiredImage, enemyPositions[playerLane + 1][0] + 6, 57, ANCHOR_TOP_LEFT);
            }
            shotFlash = false;
        }
        // HUD row along the top: level, ammo and lives left-aligned after their icons, a bomb icon
        // only while bombs remain, and the score right-aligned at x 95.
        g.drawImage(levelIconImage, 0, 0, ANCHOR_TOP_LEFT);
        drawNumber(24, 1, levelNumber, g, 1);
        g.drawImage(ammoImage, 35, 0, ANCHOR_TOP_LEFT);
        drawNumber(41, 1, ammo, g, 1);
        g.drawImage(heartImage, 53, 0, ANCHOR_TOP_LEFT);
        drawNumber(61, 1, lives, g, 1);
        if (bombs > 0)
            g.drawImage(bombImage, 68, 0, ANCHOR_TOP_LEFT);
        drawNumber(95, 1, score, g, -1);
        // Only the first levelEnemyCount lanes are drawn. Code 0 draws nothing because slot 0 of
        // enemyImages is never loaded.
        for (int i = 0; i < levelEnemyCount; i++) {
            if (enemyTypes[i] == 33) {
                g.drawImage(deadImage, enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                continue;
            }
            if (enemyTypes[i] < 30 && enemyImages[enemyTypes[i]] != null) {
                g.drawImage(enemyImages[enemyTypes[i]], enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                continue;
            }
            if (enemyTypes[i] == 64) {
                g.drawImage(boxImage, enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                continue;
            }
            if (enemyTypes[i] == 73) {
                // Bonus sprites are shifted 2 pixels right, and their sound plays on every frame
                // for as long as the lane keeps the code.
                g.drawImage(bonus1Image, 2 + enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                sound.playWin();
                continue;
            }
            if (enemyTypes[i] == 74) {
                g.drawImage(bonus3Image, 2 + enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                sound.playWin();
                continue;
            }
            if (enemyTypes[i] == 75) {
                g.drawImage(bonus2Image, 2 + enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                sound.playWin();
                continue;
            }
            if (enemyTypes[i] == 76) {
                g.drawImage(bonus4Image, 2 + enemyPositions[i][0], enemyPositions[i][1], ANCHOR_TOP_LEFT);
                sound.playWin();
            }
        }

        // Drawn last so the pause box sits over the finished frame, centred on the fixed screen
        // size.
        if (paused)
            g.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, (screenHeight - pauseImage.getHeight()) / 2, ANCHOR_TOP_LEFT);
    }

    static {
        // The menu is the starting screen before any instance exists; the colours are static
        // fields shared by all instances.
        screen = 1;
        textColor = WHITE;
        alertColor = 0xff0000;
        accentColor = 255;
        panelColor = 0x6a6a6a;
    }
}
