/*
 * Checks through MMAPI Player states that the background music starts in a stage with sound on,
 * keeps one looping player, is released when the menu opens, and does not start while sound is
 * off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

/** The background music plays in a stage with sound on, through MMAPI and a silent sound card. */
public class MusicTest {

    /**
     * Reads BackgroundMusic's private static player by reflection; null means no music is loaded.
     */
    static Player music() {
        return (Player) Phone.privateStatic(BackgroundMusic.class, "player");
    }

    @Test
    public void musicLoopsInPlayStopsInMenusAndStaysOffWithSoundOff() {
        Phone.toMenu();
        Phone.canvas.music.enabled = true;
        Phone.playStage(0);
        Phone.waitFor("the music plays", () -> music() != null && music().getState() == Player.STARTED);
        Player first = music();
        // 60 ticks is about three seconds, longer than the track, so a fresh player would show
        // here as a different instance.
        Phone.ticks(60);
        assertSame("the two-second track loops on the same player", first, music());
        assertEquals(Player.STARTED, music().getState());

        // The left soft key pauses the game and opens the menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(2);
        Phone.waitFor("the menu stops it", () -> music() == null);
        Phone.ticks(10);
        assertNull("and keeps it stopped", music());

        Phone.canvas.music.enabled = false;
        // After the pause row 0 is Resume, which brings back the play scene, 6.
        Phone.chooseMenuRow(0);
        Phone.waitForScene(6);
        Phone.ticks(10);
        assertNull("nothing plays with sound off", music());
    }
}
