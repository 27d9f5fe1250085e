/*
 * Choosing Exit, the fifth main-menu row, must destroy the MIDlet and clear its static instance.
 */
package unnamed;

import org.junit.Test;

import quatarel.GameMIDlet;

public class ExitTest {

    @Test
    public void exitClosesTheMidlet() {
        Phone.toMenu();
        Phone.chooseMenuRow(4);
        Phone.waitFor("the MIDlet is destroyed", () -> GameMIDlet.instance == null);
    }
}
