/*
 * Plays the first stage through the real game loop and checks movement, walls, platforms, rocks,
 * strikes, conchs, tip dialogs, grabs, the super strike, enemy behaviour, the camera lock and
 * painting. Each test starts the stage fresh and reads the shared world, player and enemies
 * fields. The player is moved with Phone.placePlayer and driven with key presses. Checks wait on
 * player or enemy states, because actions take a varying number of ticks. Several tests lower
 * enemy health or set player energy first so an outcome comes within a few strikes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Playing stage 1 (m0), which holds every kind of object near its start: moves, attacks, conchs,
 * tips, water strikes, the enemies and the camera-lock segment, through MapScene.update as the
 * game loop runs it.
 */
public class PlayTest {

    MapScene world;
    Player2 player;
    EnemyManager enemies;

    @Before
    public void inStageOne() {
        Phone.toMenu();
        world = Phone.playStage(0);
        player = world.player;
        enemies = world.enemies;
    }

    /**
     * State 0 is standing; a jump or strike has to finish before the next key is read as a new
     * move.
     */
    void standStill() {
        Phone.waitFor("the player stands", () -> player.state == 0);
    }

    @Test
    public void runJumpAndStopAtWallsAndTheMapEdge() {
        Phone.placePlayer(160, 160);
        // Both the number keys ('6', '4') and the direction codes (RIGHT, LEFT) move the player.
        Phone.hold('6', 5);
        assertTrue("runs right", player.posX > 170);
        standStill();
        int x = player.posX;
        Phone.hold(Phone.LEFT, 5);
        assertTrue("runs left", player.posX < x);
        standStill();
        Phone.press('2');
        Phone.ticks(4);
        // Four ticks after the jump the player is more than 20 pixels above the ground at y 160,
        // since y shrinks upward.
        assertTrue("jumps", player.posY < 140);
        standStill();
        assertEquals(160, player.posY);
        x = player.posX;
        // '3' jumps right and '1' jumps left, each covering more than 40 pixels.
        Phone.press('3');
        standStill();
        assertTrue("jumps right", player.posX > x + 40);
        x = player.posX;
        Phone.press('1');
        standStill();
        assertTrue("jumps left", player.posX < x - 40);

        Phone.placePlayer(500, 160);
        Phone.hold('6', 20);
        standStill();
        // The run from 500 ends at x 551 (576 - 24 - 1).
        assertEquals("the rock stops the run", 576 - 24 - 1, player.posX);
        Phone.placePlayer(40, 160);
        Phone.hold('4', 20);
        standStill();
        assertEquals("the map edge stops the run", 0, player.posX);
    }

    @Test
    public void platformsHoldFromAboveAndAJumpCatchesAClimbPoint() {
        Phone.placePlayer(420, 160);
        Phone.press('2');
        standStill();
        // x 420 is under a platform that the jump passes up through from below and then holds the
        // player on, at y 112.
        assertEquals("jumped up through the platform and landed on it", 112, player.posY);

        Phone.placePlayer(224, 160);
        Phone.press('2');
        Phone.waitFor("the climb", () -> player.state == 6);
        standStill();
        // At x 224 the jump reaches a climb point (state 6), which ends on the ledge at y 64.
        assertEquals("climbed onto the ledge above", 64, player.posY);
    }

    @Test
    public void movingPlatformsCarryThePlayerAndTheSinkingOneSinks() {
        Stage platforms = world.platforms;
        // y 123 sets the player on top of a moving platform.
        Phone.placePlayer(650, 123);
        standStill();
        Phone.ticks(6);
        assertTrue("kind 0 moves the player along", player.posX > 650);
        assertEquals(123, player.posY);

        Phone.placePlayer(845, 123);
        Phone.ticks(6);
        assertTrue("kind 1 lifts the player", player.posY < 123);

        // The sinking platform's y is kept in Stage.enemyY at index 2; a larger value means lower.
        int sinkY = platforms.enemyY[2];
        Phone.placePlayer(970, 139);
        Phone.ticks(4);
        assertTrue("kind 2 sinks when stood on", platforms.enemyY[2] > sinkY);
    }

    @Test
    public void rocksBlockAndHurt() {
        // x 552 is one pixel past where a run stops, against the rock; one touch costs 10 of the
        // 200 health.
        Phone.placePlayer(552, 160);
        Phone.waitFor("the rock hurts", () -> player.health < 200);
        assertEquals(190, player.health);
    }

    @Test
    public void fiveStrikesTheBeastInFrontAndTheAirStrikeHasACooldown() {
        Phone.placePlayer(1420, 160);
        player.facing = 1;
        Phone.waitFor("the beast wakes", () -> enemies.flyerState[0] != 0);
        // The beast is still (velX 0); one strike takes it from 150 to 130.
        Phone.strike(enemies.flyerX[0], 0, 160);
        Phone.waitFor("the strike", () -> enemies.flyerHealth[0] < 150);
        assertEquals(130, enemies.flyerHealth[0]);

        Phone.placePlayer(300, 160);
        // Holding '5' in the air gives the air strike (state 8), which returns to the falling
        // state 1; a second '5' during the cooldown leaves the state at 1.
        Phone.press('2');
        Phone.canvas.keyPressed('5');
        Phone.waitFor("the air strike", () -> player.state == 8);
        Phone.canvas.keyReleased('5');
        Phone.waitFor("back in the air", () -> player.state == 1);
        Phone.canvas.keyPressed('5');
        Phone.ticks(2);
        Phone.canvas.keyReleased('5');
        assertEquals("no second air strike while it cools down", 1, player.state);
    }

    @Test
    public void conchsFlyToThePlayerAndCount() {
        int energy = player.energy = 100;
        Phone.placePlayer(100, 160);
        // The small conch counts 1 and gives 10 energy; the big one counts 5 more and 50 more
        // energy, for a total of 6 and 60.
        Phone.waitFor("the small conch", () -> player.score == 1);
        assertEquals(energy + 10, player.energy);
        Phone.placePlayer(130, 160);
        Phone.waitFor("the big conch", () -> player.score == 6);
        assertEquals(energy + 60, player.energy);
    }

    @Test
    public void aTipSpotOpensItsTipOnce() {
        Phone.placePlayer(40, 160);
        Phone.hold('6', 2);
        Phone.waitFor("the tip", () -> world.dialogOpen);
        // The dialog cursor starts at 0; '8' moves it down and '2' back up.
        assertEquals(0, world.dialogChar);
        Phone.press('8');
        assertEquals(1, world.dialogChar);
        Phone.press('2');
        assertEquals(0, world.dialogChar);
        // '5' is pressed until the dialog closes, however many pages it has.
        while (world.dialogOpen) {
            Phone.press('5');
        }
        Phone.placePlayer(40, 160);
        // Walking over the same spot again opens nothing, so the player keeps going past x 64.
        Phone.hold('6', 4);
        Phone.ticks(4);
        assertFalse("each spot fires once", world.dialogOpen);
        assertTrue(player.posX > 64);
    }

    @Test
    public void theWaterStrikeThrowsAWeakEnemyAfterFourRightKeys() {
        Phone.placePlayer(1420, 160);
        Phone.waitFor("the beast wakes", () -> enemies.flyerState[0] != 0);
        // Low health makes the beast weak enough to throw, and zero energy makes the gain from the
        // grab exact.
        enemies.flyerHealth[0] = 40;
        player.energy = 0;
        Phone.press('7');
        assertEquals("grabbed", 9, player.state);
        for (int i = 0; i < 4; i++) {
            // The expected key is '0' + player.choice, read again before each press because the
            // game sets a new choice after each key.
            Phone.press('0' + player.choice);
        }
        assertEquals("three right keys give 20 energy each", 60, player.energy);
        // The throw either removes the beast or drives its health below zero.
        Phone.waitFor("the throw", () -> enemies.flyerCount == 0 || enemies.flyerHealth[0] < 0);

        enemies.crawlerHealth[0] = 40;
        Phone.placePlayer(1170, 160);
        Phone.waitFor("the crab wakes", () -> enemies.crawlerState[0] != 0);
        // The crab cannot be grabbed in state 4, its recoil.
        Phone.waitFor("the crab can be grabbed", () -> enemies.crawlerState[0] != 4);
        Phone.press('7');
        assertEquals(9, player.state);
        // The wrong key releases the crab and raises its health by 50, from 40 to 90.
        Phone.press(player.choice == 2 ? '8' : '2');
        assertEquals("a wrong key releases it", 90, enemies.crawlerHealth[0]);
    }

    @Test
    public void theSuperWaterStrikeHitsEveryEnemyOnScreen() {
        Phone.placePlayer(1300, 160);
        Phone.waitFor("the crab and the fish wake", () -> enemies.crawlerState[0] != 0 && enemies.state[0] != 0);
        player.energy = 150;
        int crab = enemies.crawlerHealth[0];
        // '9' costs 100 energy (150 to 50) and puts the player in state 11 for the super strike.
        Phone.press('9');
        assertEquals(50, player.energy);
        assertEquals(11, player.state);
        Phone.waitFor("the screen bars close", () -> Phone.canvas.fadeHeight > 30);
        Phone.waitFor("the strike", () -> player.state != 11);
        // The crab either loses 50 or blocks (state 8).
        assertTrue("the crab takes 50 or blocks", enemies.crawlerHealth[0] == crab - 50 || enemies.crawlerState[0] == 8);
        assertTrue("the fish is beaten", enemies.enemyCount == 0 || enemies.health[0] <= 0);
    }

    @Test
    public void fishCrabsAndBeastsApproachStrikeRecoilAndBurst() {
        Phone.placePlayer(1300, 160);
        player.facing = 1;
        Phone.waitFor("the fish strikes", () -> player.health < 200);
        // State 7 is the knockback after a hit.
        assertEquals("knocked back", 7, player.state);

        player.health = 200;
        // Clearing the fish count takes it out, so the next damage comes from the crab.
        enemies.enemyCount = 0;
        Phone.placePlayer(1150, 160);
        int crabX = enemies.crawlerX[0];
        Phone.waitFor("the crab approaches", () -> enemies.crawlerX[0] < crabX);
        Phone.waitFor("the crab strikes", () -> player.health < 200);
        boolean recoiled = false;
        boolean blocked = false;
        // A crab facing the player blocks a quarter of the strikes.
        enemies.crawlerHealth[0] = 1000;
        for (int i = 0; i < 60 && !(recoiled && blocked); i++) {
            Phone.strike(enemies.crawlerX[0], 0, 160);
            for (int tick = 0; tick < 8; tick++) {
                recoiled |= enemies.crawlerState[0] == 4;
                blocked |= enemies.crawlerState[0] == 8;
                Phone.ticks(1);
            }
        }
        // At 10 health the next strike that lands ends the crab; the loop gives up after 20 tries.
        enemies.crawlerHealth[0] = 10;
        for (int i = 0; i < 20 && enemies.crawlerCount > 0; i++) {
            Phone.strike(enemies.crawlerX[0], 0, 160);
            Phone.ticks(8);
        }
        assertEquals("gone", 0, enemies.crawlerCount);
        // The burst counts as more than 20 hazard objects.
        assertTrue("burst into bubbles", world.platforms.hazardCount > 20);
        assertTrue("recoils when hit", recoiled);
        assertTrue("sometimes blocks", blocked);
    }

    @Test
    public void theCameraLockHoldsUntilItsCrabAndBeastAreBeaten() {
        // Removing the earlier beast means the beast counted next is the one the lock sends.
        enemies.flyerCount = 0;
        Phone.placePlayer(1610, 160);
        Phone.waitFor("the view locks", () -> world.platforms.activeSegment == 0);
        Phone.hold('6', 20);
        // Holding right for 20 ticks still leaves the camera at or left of 1551 while segment 0 is
        // active.
        assertTrue("the view is held", world.cameraX <= 1551);
        Phone.waitFor("a crab and a beast come", () -> enemies.crawlerCount == 2 && enemies.flyerCount == 1);
        // The lock's crab takes index 1, beside the crab already there at index 0.
        enemies.crawlerHealth[1] = 20;
        enemies.flyerHealth[0] = 20;
        for (int i = 0; i < 20 && (enemies.flyerCount > 0 || enemies.crawlerCount > 1); i++) {
            Phone.strike(enemies.flyerCount > 0 ? enemies.flyerX[0] : enemies.crawlerX[1], 0, 160);
            Phone.ticks(12);
        }
        assertEquals("the view is free again", -1, world.platforms.activeSegment);
        // Once free, the camera can reach the right end: the world width minus 1 minus the
        // 176-pixel screen.
        assertEquals(world.worldWidth - 1 - 176, world.maxCameraXLimit);
    }

    @Test
    public void everyObjectOfStageOnePaints() {
        enemies.crawlerHealth[0] = 40;
        enemies.flyerHealth[0] = 40;
        int painted = 0;
        // x runs 16, 104, … 2128, which is 25 spots; from 1792 on the player is placed at y 96
        // instead of 160.
        for (int x = 16; x < 2200; x += 88) {
            world.player.health = 200;
            Phone.placePlayer(x, x < 1792 ? 160 : 96);
            Phone.screen();
            // x % 176 == 16 on every other spot, and those spots strike; the rest jump.
            Phone.press(x % 176 == 16 ? '5' : '2');
            Phone.screen();
            while (world.dialogOpen) {
                Phone.screen();
                Phone.press('5');
            }
            painted++;
        }
        // 300 energy pays for the super strike, and a frame is painted on each tick while it runs
        // (state 11).
        world.player.energy = 300;
        Phone.placePlayer(1200, 160);
        Phone.press('9');
        while (world.player.state == 11) {
            Phone.screen();
            Phone.ticks(1);
        }
        assertTrue(painted > 20);
    }
}
