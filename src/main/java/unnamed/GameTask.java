/*
 * Advances the shooting game by one step each time the timer fires, working on the slot codes held
 * in the shared GameCanvas. Each run ages every slot, then applies a pending bomb and lets one
 * ready enemy fire. It then resolves the player's shot and may spawn one enemy and one box, before
 * handing input to the canvas and repainting. All counters, timers and the canvas reference are
 * static, so every instance shares the state that the constructor and resetState set up. The
 * constructor must run before resetState, which reads the canvas and the timer arrays.
 */
package unnamed;

import java.util.Random;
import java.util.TimerTask;

/**
 * Per-tick game logic. Slot codes in game.enemyTypes: 0 empty, 1-8 enemy, 9-16 enemy shooting,
 * 17-24 enemy hit, 33 being removed, 64 box, 73-76 bonus. game.occupiedLanes counts non-empty
 * slots.
 */
public class GameTask extends TimerTask {
    /**
     * Shared source for every roll. Each use takes nextInt() modulo 200 or modulo the slot count,
     * then negates a negative result, giving a value from 0 up to that bound minus one.
     */
    public static Random random = new Random();
    /**
     * While this is 0, run only repaints. run increments it only once it is non-zero, so after
     * resetState no play logic runs until it is set to a non-zero value.
     */
    public static int frameCount = 0;
    public static int phase = 2;
    private int enemyType;
    /**
     * Drives three rolls out of 200: an enemy spawns when roll < spawnChance, an enemy fires when
     * roll < 2*spawnChance, and a box spawns when roll < 50 - 2*spawnChance. It starts at 1 +
     * 2*level and rises every 60 ticks.
     */
    private static int spawnChance = 1;
    private static int difficultyStep = 2;
    /**
     * Per-slot count of ticks an enemy has spent in codes 1-8; above 5 it may fire. The array is
     * indexed by slot, so levelEnemyCount must not exceed 8.
     */
    private static int[] enemyTimers;
    private static int[] boxTimers;
    /**
     * Counts only the ticks that get past the pause and frameCount checks, and drives the 60- and
     * 90-tick rewards.
     */
    public   static  int tick = 0;
    public static int tickPeriod = 0;
    private static GameCanvas game;

    /**
     * Storing the canvas in a static field means the newest task's canvas is used by every
     * instance. The timer arrays are allocated here because resetState reads both.
     */
    public GameTask(GameCanvas game) {
        GameTask.game = game;
        enemyType = game.gameMode;
        tickPeriod = game.tickPeriod;
        phase = 3;
        enemyTimers = new int[8];
        boxTimers = new int[8];
        resetState();
    }

    /**
     * Rescales spawn pressure to the canvas's current level and zeroes all timers; for example,
     * level 2 gives spawnChance 5 and difficultyStep 4.
     */
    public static void resetState() {
        spawnChance = 1 + 2 * game.levelNumber;
        difficultyStep = 2 + game.levelNumber;
        frameCount = 0;
        for (int idx = 0; idx < 8; idx++) {
            enemyTimers[idx] = 0;
            boxTimers[idx] = 0;
        }
    }

    public void run() {
        // While paused, input is still handled and the screen redrawn so the player can unpause,
        // but no slot or timer changes.
        if (game.paused) {
            game.handleGameInput();
            game.repaint();
            return;
        }
        if (frameCount == 0) {
            game.repaint();
            return;
        }
        frameCount += 1;

        int roll = 0;
        // The checks below run in sequence on the same slot, so a code can pass through several
        // stages in one tick: a shooting enemy (9-16) drops back to 1-8 and then has its timer
        // counted.
        for (int idx = 0; idx < game.levelEnemyCount; idx++) {

            // Object cleanup
            if (game.enemyTypes[idx] == 33) {
                // This is checked before the hit test below, so a slot turned to 33 this tick
                // stays 33 for one full tick before it is freed.
                game.enemyTypes[idx] = 0;
                game.occupiedLanes--;
            }

            // Hit enemy
            if (game.enemyTypes[idx] > 16 && game.enemyTypes[idx] < 25) {
                // A hit shows as 17-24 for one tick, turns to 33 here, and is cleared on the next
                // tick; each kill adds one to hitBonus.
                game.enemyTypes[idx] = 33;
                enemyTimers[idx] = 0;
                game.hitBonus += 1;
            }

            // Enemy shot done
            if (game.enemyTypes[idx] > 8 && game.enemyTypes[idx] < 17) {
                game.enemyTypes[idx] -= 8;
            }

            // Enemy
            if (game.enemyTypes[idx] > 0 && game.enemyTypes[idx] < 9) {
                enemyTimers[idx]++;
            }

            // Box exiting scene
            if (game.enemyTypes[idx] == 64 && boxTimers[idx] == 6) {
                // A box starts with timer 0 and is counted after this check, so it leaves on the
                // seventh tick after it appears.
                boxTimers[idx] = 0;
                game.enemyTypes[idx] = 0;
                game.occupiedLanes--;
            }

            // Box timer
            if (game.enemyTypes[idx] == 64) {
                boxTimers[idx]++;
            }

            // Bonus
            if (game.enemyTypes[idx] > 72 && game.enemyTypes[idx] < 80) {
                // Bonus codes 73-76 are shown for a single tick, then the slot is freed and its
                // box timer reset.
                game.enemyTypes[idx] = 0;
                boxTimers[idx] = 0;
                game.occupiedLanes--;
            }
        }

        // Bomb hits all enemies
        if (game.bombUsed) {
            // Only plain enemies (1-8) are hit; adding 16 moves them into the hit range, so
            // shooting enemies and boxes are spared. The flag is then cleared so one bomb acts
            // only once.
            for (int idx = 0; idx < game.levelEnemyCount; idx++) {
                if (game.enemyTypes[idx] > 0 && game.enemyTypes[idx] < 9) {
                    game.enemyTypes[idx] += 16;
                    enemyTimers[idx] = 0;
                }
            }
            game.bombUsed = false;
        }

        // Random combat check
        roll = random.nextInt() % 200;
        if (roll < 0) {
            roll = -roll;
        }
        // With spawnChance 1 this fires on 2 of 200 ticks. Only the first slot whose enemy has
        // waited more than 5 ticks shoots, costing a life and putting its code in 9-16 for one
        // tick.
        if (roll < spawnChance * 2) {
            for (int idx = 0; idx < game.levelEnemyCount; idx++) {
                if (enemyTimers[idx] > 5) {
                    game.lives--;
                    game.hitCount++;
                    game.enemyTypes[idx] += 8;
                    enemyTimers[idx] = 0;
                    if (game.sound != null) {
                        game.sound.playAlert();
                    }
                    break;
                }
            }
        }

        // Shot
        if (game.shotFlash) {
            // A gunLevel above 1 means the double gun. Each shot spends one, and a gun bonus
            // adds 2.
            if (game.gunLevel > 1) {
                // The code is read before any change. Codes 1-8 become hit codes, while empty
                // slots, shooting or hit enemies, boxes and bonuses are left alone by the +16
                // step.
                int enemyId = game.enemyTypes[game.secondShotLane];
                if (!(enemyId == 0 || enemyId >= 9)) {
                    game.enemyTypes[game.secondShotLane] += 16;
                }

                // Shot box gives a random bonus
                if (enemyId == 64) {
                    roll = random.nextInt() % 200;
                    if (roll < 0) {
                        roll = -roll;
                    }

                    // The roll runs 0..199. 71-199 empties the box, 56-70 gives a life, 26-55
                    // gives ten ammo, 11-25 a bomb, 1-10 two gun levels, and 0 leaves the box in
                    // place.
                    if (roll > 70) {
                        game.enemyTypes[game.secondShotLane] = 0;
                        System.out.println("Empty");
                        game.occupiedLanes--;
                    } else if (roll > 55) {
                        game.enemyTypes[game.secondShotLane] = 73;
                        game.lives++;
                        System.out.println("Life++");
                    } else if (roll > 25) {
                        game.enemyTypes[game.secondShotLane] = 74;
                        game.ammo += 10;
                        System.out.println("Ammo++");
                    } else if (roll > 10) {
                        game.enemyTypes[game.secondShotLane] = 75;
                        game.bombs++;
                        System.out.println("Bomb++");
                    } else if (roll > 0) {
                        game.enemyTypes[game.secondShotLane] = 76;
                        game.gunLevel += 2;
                        System.out.println("Gun++");
                    }
                }
                // Spends one double-gun level per shot, after any gun bonus has added 2.
                game.gunLevel--;
            }

            // The main shot resolves after the second one, with the same rules and bonus table; a
            // gun bonus here also sets playerLane to 1.
            int enemyId = game.enemyTypes[game.shotLane];
            if (!(enemyId == 0 || enemyId >= 9)) {
                game.enemyTypes[game.shotLane] += 16;
            }
            if (enemyId == 64) {
                roll = random.nextInt() % 200;
                if (roll < 0) {
                    roll = -roll;
                }

                if (roll > 70) {
                    game.enemyTypes[game.shotLane] = 0;
                    System.out.println("Empty");
                    game.occupiedLanes--;
                } else if (roll > 55) {
                    game.enemyTypes[game.shotLane] = 73;
                    game.lives++;
                    System.out.println("Life++");
                } else if (roll > 25) {
                    game.enemyTypes[game.shotLane] = 74;
                    game.ammo += 10;
                    System.out.println("Ammo++");
                } else if (roll > 10) {
                    game.enemyTypes[game.shotLane] = 75;
                    game.bombs++;
                    System.out.println("Bomb++");
                } else if (roll > 0) {
                    game.enemyTypes[game.shotLane] = 76;
                    game.gunLevel += 2;
                    game.playerLane = 1;
                    System.out.println("Gun++");
                }
            }
        }

        // Enemy creation check
        roll = random.nextInt() % 200;
        if (roll < 0) {
            roll = -roll;
        }

        // occupiedLanes below levelEnemyCount guarantees a free slot, so the search loop ends. Every
        // slot cleared above decrements occupiedLanes to keep this true.
        if ((roll < spawnChance)
                    && (game.occupiedLanes < game.levelEnemyCount) && !game.isLevelComplete()) {
            roll = random.nextInt() % game.levelEnemyCount;
            if (roll < 0) {
                roll = -roll;
            }
            while (game.enemyTypes[roll] != 0) {
                roll = random.nextInt() % game.levelEnemyCount;
                if (roll < 0) {
                    roll = -roll;
                }
            }
            // The new enemy's slot code is game.gameMode, and its fire timer starts at 0.
            game.enemyTypes[roll] = game.gameMode;
            enemyTimers[roll] = 0;
            game.occupiedLanes++;
            System.out.println("Enemy " + roll);
        }

        // Box creation check
        roll = random.nextInt() % 200;
        if (roll < 0) {
            roll = -roll;
        }

        // Box chance falls as spawnChance rises: at spawnChance 1 the test is roll < 48, so 48 of
        // 200 ticks, and from spawnChance 25 on no box spawns.
        if ((roll < (50 - (spawnChance * 2))) && (game.occupiedLanes < game.levelEnemyCount) && !game.isLevelComplete()) {
            roll = random.nextInt() % game.levelEnemyCount;
            if (roll < 0) {
                roll = -roll;
            }
            while (game.enemyTypes[roll] != 0) {
                roll = random.nextInt() % game.levelEnemyCount;
                if (roll < 0) {
                    roll = -roll;
                }
            }
            game.enemyTypes[roll] = 64;
            boxTimers[roll] = 0;
            game.occupiedLanes++;
            System.out.println("Box");
        }

        game.handleGameInput();
        tick++;
        if (tick % 60 == 0) {
            // The print also post-increments spawnChance, so every 60 ticks it rises by
            // difficultyStep + 1; from 1 with step 2 it becomes 4.
            spawnChance += difficultyStep;
            game.ammo += 10;
            System.out.println(spawnChance++);
        }

        if (tick % 90 == 0) {
            game.bombs += 1;
        }
        game.repaint();
    }
}
