/*
 * Checks the main menu and each screen it opens by pressing keys and waiting for the scene id each
 * key should bring up. The rows depend on GameResources.gameStarted and gamePaused, so tests set
 * these flags and then rebuild the menu with reopenMenu. Stored values are checked by clearing
 * them in memory and loading them back from the record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens, driven by key presses in the headless emulator. */
public class MenuTest {

    // Rows without saved progress: New game, Help, About, Options, Exit.
    static final int NEW_GAME = 0, HELP = 1, ABOUT = 2, OPTIONS = 3;

    @Before
    public void atMainMenu() {
        // Clears both flags so the rebuilt menu lists only the five rows of a game without saved
        // progress.
        Phone.toMenu();
        GameResources.gameStarted = false;
        GameResources.gamePaused = false;
        Phone.reopenMenu();
        Phone.waitForScene(2);
    }

    @Test
    public void cursorWrapsAndSelectRunsTheRow() {
        // The cursor is first brought to row 0, so the next UP has to wrap to the last row, 4.
        while (GameScreen.cursor != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.UP);
        assertEquals(4, GameScreen.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.cursor);
        // About is row 2 and opens scene 5.
        Phone.chooseMenuRow(ABOUT);
        Phone.waitForScene(5);
    }

    @Test
    public void savedProgressAddsContinueAndAPauseAddsResume() {
        // Saved progress puts Continue at row 1, which opens the stage select, scene 7.
        GameResources.gameStarted = true;
        Phone.reopenMenu();
        Phone.chooseMenuRow(1);
        Phone.waitForScene(7);
        Phone.press(Phone.RIGHT_SOFT);
        // A pause adds Resume on top, making seven rows, so wrapping up from row 0 lands on 6.
        GameResources.gamePaused = true;
        Phone.reopenMenu();
        while (GameScreen.cursor != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.UP);
        assertEquals("Resume, New game, Continue, Help, About, Options, Exit", 6, GameScreen.cursor);
    }

    @Test
    public void newGameShowsTheStoryThenTheStageSelect() {
        // With no saved progress New game goes straight to the story, scene 9; the left soft key
        // moves on to the stage select.
        Phone.chooseMenuRow(NEW_GAME);
        Phone.waitForScene(9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(2);
    }

    @Test
    public void newGameOverSavedProgressAsksFirstAndClearsIt() {
        GameResources.gameStarted = true;
        GameResources.unlockedStage = 2;
        Phone.reopenMenu();
        Phone.chooseMenuRow(NEW_GAME);
        // Over saved progress New game first opens scene 8. The right soft key backs out and keeps
        // stage 2 unlocked; SELECT goes on to the story and clears the progress.
        Phone.waitForScene(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(2);
        assertEquals(2, GameResources.unlockedStage);

        Phone.chooseMenuRow(NEW_GAME);
        Phone.waitForScene(8);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(9);
        assertEquals(0, GameResources.unlockedStage);
        assertFalse(GameResources.gameStarted);
        // Reloads from the record store, so the check below reads the stored value, not the one
        // left in memory.
        Phone.canvas.loadSeaState();
        assertEquals("the cleared progress is stored", 0, GameResources.unlockedStage);
    }

    @Test
    public void continueListsTheUnlockedStages() {
        GameResources.gameStarted = true;
        // With stage index 1 unlocked, only the first two stages can be chosen.
        GameResources.unlockedStage = 1;
        GameResources.stageIndex = 0;
        Phone.reopenMenu();
        Phone.chooseMenuRow(1);
        Phone.waitForScene(7);
        int[] first = Phone.screen();
        Phone.press('8');
        // Whole frames are compared, since only the painted screen shows where the stage cursor
        // is.
        assertNotEquals("the cursor moves to stage 2", Arrays.hashCode(first), Arrays.hashCode(Phone.screen()));
        int[] second = Phone.screen();
        Phone.press('8');
        // An unchanged frame shows the cursor cannot go past the last unlocked stage.
        assertArrayEquals("stage 3 is locked", second, Phone.screen());
        Phone.press('2');
        assertArrayEquals(first, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(2);
    }

    @Test
    public void helpFitsTheScreenAndReturnsToTheMenu() {
        Phone.chooseMenuRow(HELP);
        Phone.waitForScene(4);
        int[] top = Phone.screen();
        Phone.press(Phone.DOWN);
        assertArrayEquals("all eleven lines show, so there is nothing to scroll to", top, Phone.screen());
        // '5' leaves Help for the menu.
        Phone.press('5');
        Phone.waitForScene(2);
    }

    @Test
    public void optionsToggleTheSoundAndStoreIt() {
        Phone.chooseMenuRow(OPTIONS);
        Phone.waitForScene(3);
        boolean before = Phone.canvas.music.enabled;
        int[] shown = Phone.screen();
        Phone.press(Phone.SELECT);
        assertEquals(!before, Phone.canvas.music.enabled);
        assertNotEquals("Sound: on/off changes", Arrays.hashCode(shown), Arrays.hashCode(Phone.screen()));
        // The in-memory value is set back before loadSound, so the toggled value can only come
        // from the store.
        Phone.canvas.music.enabled = before;
        Phone.canvas.loadSound();
        assertEquals("the next start reads the stored value", !before, Phone.canvas.music.enabled);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(2);
    }
}
