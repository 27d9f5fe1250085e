package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeyOnTheSplashOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitForScene(1);
        Phone.press('5');
        Phone.waitForScene(2);

        // A save cut short leaves its store without a record; the next start reads no progress.
        RecordStore.openRecordStore("sea2", true).closeRecordStore();
        Phone.canvas.loadSeaState();
        // A store with no record reads as stage 0.
        assertEquals(0, GameResources.unlockedStage);
    }
}
