/*
 * Plays whole stages to check how they start, how exits load the next map, what clearing a stage
 * or the last stage does to saved progress, how failing ends, and how pausing works. Progress
 * flags are set before playStage, and stored values are checked by clearing them in memory and
 * reloading them with loadSeaState. A map is told apart by its worldWidth, and the scene's mode
 * tells play from the end and fail screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Playing the stages: start, sub-map exits, clears, failing and pausing. */
public class StageTest {

    @Before
    public void started() {
        Phone.toMenu();
    }

    @Test
    public void choosingAStageStartsItAtTheMapStartAndSavesTheProgress() {
        // Resets to no progress, so the path is New game, the story (scene 9), the left soft key
        // to the stage select, then SELECT on stage 0.
        GameResources.gameStarted = false;
        GameResources.gamePaused = false;
        GameResources.unlockedStage = 0;
        GameResources.stageIndex = 0;
        Phone.reopenMenu();
        Phone.chooseMenuRow(0);
        Phone.waitForScene(9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(7);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(6);
        MapScene world = Phone.world();
        assertEquals(0, world.mode);
        // Each stage starts at x 16, y 160.
        assertEquals(16, world.player.posX);
        assertEquals(160, world.player.posY);
        // The flag is cleared in memory, so only the stored value can set it again.
        GameResources.gameStarted = false;
        Phone.canvas.loadSeaState();
        assertTrue("the started game is stored", GameResources.gameStarted);
        int[] screen = Phone.screen();
        // Pixels are read at row × 176 + column with the alpha byte masked off: the health bar at
        // row 14 and the energy bar at row 18.
        assertEquals("health bar", 0xFF0000, screen[14 * 176 + 33] & 0xFFFFFF);
        assertEquals("energy bar", 16768103, screen[18 * 176 + 32] & 0xFFFFFF);
    }

    @Test
    public void exitsLoadTheNextMapThenClearTheStageAndUnlockTheNext() {
        // A fixed value of 1 makes the raise to 2 on clearing this stage visible, whatever earlier
        // tests left.
        GameResources.unlockedStage = 1;
        MapScene world = Phone.playStage(1);
        // The first map of stage 2 is 2656 wide and the second 2640.
        assertEquals(2656, world.worldWidth);
        Phone.placePlayer(2590, 176);
        Phone.hold(Phone.RIGHT, 6);
        Phone.waitFor("the second map of stage 2", () -> world.worldWidth == 2640 && Phone.canvas.loadProgress == -1);
        assertTrue("at the start of the map", world.player.posX < 64);
        Phone.placePlayer(2580, 80);
        Phone.hold(Phone.RIGHT, 6);
        Phone.waitFor("Congratulations", () -> world.mode == 1);
        // Clearing stage index 1 unlocks index 2 and selects it.
        assertEquals(2, GameResources.unlockedStage);
        assertEquals(2, GameResources.stageIndex);
        Phone.press('5');
        Phone.waitForScene(7);
        // The in-memory progress is zeroed, so reading 2 back proves it was stored.
        GameResources.unlockedStage = 0;
        Phone.canvas.loadSeaState();
        assertEquals("a restart offers stage 3", 2, GameResources.unlockedStage);
    }

    @Test
    public void clearingTheLastStageShowsTheStoryAndResetsTheProgress() {
        GameResources.unlockedStage = 4;
        MapScene world = Phone.playStage(4);
        Phone.placePlayer(2950, 64);
        Phone.hold(Phone.RIGHT, 6);
        Phone.waitFor("the second map", () -> world.worldWidth == 2832 && Phone.canvas.loadProgress == -1);
        Phone.placePlayer(2780, 160);
        Phone.hold(Phone.RIGHT, 6);
        Phone.waitFor("the final enemy's map", () -> world.enemies.ufoActive > 0 && Phone.canvas.loadProgress == -1);
        // One strike of 20 ends the final enemy.
        world.enemies.ufoHealth = 20;
        Phone.placePlayer(200, 192);
        Phone.waitFor("the final enemy wakes", () -> world.enemies.ufoState == 1);
        Phone.strike(world.enemies.ufoX, 0, 192);
        Phone.waitFor("the stage ends", () -> world.mode == 1);
        assertEquals(0, world.enemies.ufoActive);
        Phone.press('5');
        // After the last stage, '5' turns the end screen into the story (mode 2) and resets the
        // unlocked stage to 0.
        assertEquals("the story", 2, world.mode);
        assertEquals(0, GameResources.unlockedStage);
        Phone.waitFor("the menu after the story", () -> GameCanvas.sceneId == 2);
        Phone.canvas.loadSeaState();
        assertEquals(0, GameResources.unlockedStage);
        assertFalse(GameResources.gameStarted);
    }

    @Test
    public void fallingOutWithTwentyConchsRevivesOrGoesBackToTheMenu() {
        MapScene world = Phone.playStage(0);
        // At (1000, 120) the player falls out of the map and the fail screen (mode 3) opens. The
        // left soft key revives for 20 conchs, leaving 5 of 25, with full health at the map start.
        world.player.score = 25;
        Phone.placePlayer(1000, 120);
        Phone.waitFor("the fail screen", () -> world.mode == 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the map reloaded", () -> world.mode == 0 && Phone.canvas.loadProgress == -1);
        assertEquals(5, world.player.score);
        assertEquals(200, world.player.health);
        assertEquals(16, world.player.posX);

        world.player.score = 20;
        Phone.placePlayer(1000, 120);
        Phone.waitFor("the fail screen", () -> world.mode == 3);
        // The right soft key leaves for the menu instead of reviving.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(2);
    }

    @Test
    public void losingAllHealthWithFewConchsReturnsToTheMenuOnAnyKey() {
        MapScene world = Phone.playStage(0);
        // With 3 conchs there is nothing to revive with. A rock touch costs 10, so 10 health drops
        // to 0 and the fail screen opens.
        world.player.score = 3;
        world.player.health = 10;
        Phone.placePlayer(560, 160);
        Phone.waitFor("the rock hits", () -> world.mode == 3);
        assertEquals(0, world.player.health);
        Phone.press('4');
        Phone.waitForScene(2);
    }

    @Test
    public void pausingOpensTheMenuAndResumeReturnsToTheSamePlace() {
        MapScene world = Phone.playStage(0);
        Phone.placePlayer(300, 160);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(2);
        // Pausing sets gamePaused, so the menu's row 0 is Resume, which brings back the same map
        // and position.
        assertTrue(GameResources.gamePaused);
        Phone.chooseMenuRow(0);
        Phone.waitForScene(6);
        assertEquals(300, world.player.posX);

        // hideNotify raises quitRequested. The right soft key clears it and play goes on at the
        // same place; after a second hideNotify the left soft key goes to the menu instead.
        Phone.canvas.hideNotify();
        assertTrue("Game Pause", world.quitRequested);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(world.quitRequested);
        assertEquals(300, world.player.posX);
        Phone.canvas.hideNotify();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(2);
    }
}
