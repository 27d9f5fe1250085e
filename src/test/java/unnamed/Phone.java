package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import quatarel.GameMIDlet;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator's headless mode and presses its keys as a player does. */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /**
     * One emulator and canvas per JVM; every test shares the game's static state.
     */
    static GameCanvas canvas;

    static GameCanvas start() {
        if (canvas == null) {
            // The system class loader lets the tests see the game's own statics; record stores are
            // kept in memory.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", GameMIDlet.class.getName()});
            waitFor("the game canvas is shown", () -> GameMIDlet.instance != null
                    && Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
        }
        return canvas;
    }

    /** Starts the game if it is not running and passes the splash to the main menu. */
    static void toMenu() {
        start();
        // Only the splash is passed; any later scene is left as it is.
        if (GameCanvas.sceneId <= 1) {
            waitForScene(1);
            press('5');
            waitForScene(2);
        }
    }

    /** Taps a key as a thumb does, held over a tick, then lets the game loop take it. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        ticks(1);
        canvas.keyReleased(keyCode);
        // pressedKey 100 marks the key as consumed by the game loop.
        waitFor("the key is taken", () -> GameResources.pressedKey == 100);
        ticks(2);
    }

    /** From the main menu: moves the cursor to the row and selects it. */
    static void chooseMenuRow(int row) {
        waitForScene(2);
        // Moves only down; the cursor wraps, so every row is reached.
        while (GameScreen.cursor != row) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Opens the main menu again after a test changed what it lists. */
    static void reopenMenu() {
        // Unloading then loading scene 2 rebuilds its rows from the current flags.
        canvas.unloadScene(GameCanvas.sceneId);
        canvas.loadScene((byte) 2);
    }

    /** Plays stage s (0-4) from the stage select, as Continue opens it. */
    static MapScene playStage(int stage) {
        GameResources.gameStarted = true;
        GameResources.gamePaused = false;
        // max keeps an unlock that is already higher.
        GameResources.unlockedStage = Math.max(GameResources.unlockedStage, stage);
        GameResources.stageIndex = stage;
        reopenMenu();
        // Row 1 is Continue, since gameStarted was just set; the stage select opens on stageIndex.
        chooseMenuRow(1);
        waitForScene(7);
        press(SELECT);
        waitForScene(6);
        waitFor("the stage is loaded", () -> canvas.loadProgress == -1);
        return world();
    }

    /** The play scene GameCanvas runs. */
    static MapScene world() {
        return (MapScene) privateStatic(GameCanvas.class, "playScene");
    }

    /** A private static field of the game that no accessor reaches. */
    static Object privateStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A static field is read with a null receiver.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the player at a spot of the map, standing, as if walked there. */
    static void placePlayer(int x, int y) {
        MapScene world = world();
        // velX is zeroed so an earlier run does not carry the player off the spot.
        world.player.velX = 0;
        world.player.posX = x;
        world.player.posY = y;
        // Two ticks let the game loop apply the new position.
        ticks(2);
    }

    /** Strikes at the target from right against where it will be when the strike lands, six ticks on. */
    static void strike(int targetX, int velX, int y) {
        Player2 player = world().player;
        player.health = 200;
        waitFor("the player stands", () -> player.state == 0);
        // Stands 12 px left of where the target will be. Example: targetX 300, velX -2 gives 300 -
        // 12 - 12 = 276; minCameraX keeps the spot in view.
        placePlayer(Math.max(targetX + 6 * velX - 12, world().minCameraX), y);
        player.facing = 1;
        press('5');
    }

    /** Holds a key for some ticks. */
    static void hold(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        ticks(count);
        canvas.keyReleased(keyCode);
        ticks(1);
    }

    /** What the screen shows now, as the game paints it. */
    static int[] screen() {
        // The game's screen is 176 by 208.
        Image image = Image.createImage(176, 208);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    static void ticks(int count) {
        try {
            // A tick is taken as 50 ms; the 10 ms margin lets at least count ticks pass.
            Thread.sleep(50L * count + 10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 30, condition);
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Checked before each wait, so a condition already true never times out.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            ticks(1);
        }
    }

    static void waitForScene(int id) {
        waitFor("scene " + id + " is shown (now " + GameCanvas.sceneId + ")", () -> GameCanvas.sceneId == id);
    }
}
