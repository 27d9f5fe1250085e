package unnamed;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeyOnTheSplashOpensTheMainMenu() {
        Phone.start();
        Phone.waitForScene(1);
        Phone.press('5');
        Phone.waitForScene(2);
    }
}
