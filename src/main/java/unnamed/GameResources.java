/*
 * Keeps the game's shared state in public static fields, so any class can read or write it without
 * an instance. The fields cover key input, the pause and start flags, stage progress, the image
 * slots and the fixed text shown by menus and help screens. The font and every image start as null
 * and must be assigned before they are drawn. The numbers, flags, strings and arrays start with
 * the values given here.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every member is a public static field, so there is only one copy of this state for the whole
 * program, and creating an instance adds nothing.
 */
public class GameResources {
    /**
     * The last key pressed, as GameCanvas.mapKey gives it; 100 means no key is pending.
     */
    public static int pressedKey = 100;
    /**
     * Starts false, and nothing in this class changes it.
     */
    public static boolean keyHeld = false;
    // pause flag
    public static boolean gamePaused = false;
    // UI font
    public static javax.microedition.lcdui.Font uiFont = null;


    /**
     * Starts at 0; because mapsPerStage and stageNames each have five entries, indexing either of
     * them needs a value from 0 to 4.
     */
    public static int stageIndex = 0;
    public static int subMap = 0;
    /**
     * Starts at 0, so code must set it before play if lives are counted down from it.
     */
    public static int lives = 0;
    /**
     * Starts at 0, the first entry of stageNames, so only the first stage counts as unlocked until
     * this value is raised.
     */
    public static int unlockedStage = 0;
    /**
     * How many maps each of the five stages has; MapScene.loadLevel numbers the map files by it.
     */
    public static final int[] mapsPerStage = {1, 2, 3, 2, 3};
    public static boolean gameStarted = false;

    /**
     * tileImages is declared as an array among the single Image fields; it stays null until code
     * assigns it.
     */
    public static Image blankImage, buttonImage, dialogImage, continueMarkImage, loadBarImage, logoImage, splashImage, menuBackgroundImage, menuImage, conchImage, tileImages[];
    /**
     * Like the images above, these stay null until assigned, so drawing one earlier would hit a
     * null reference.
     */
    public static Image playerClimbImage, playerAttackImage, playerRunImage, playerJumpImage, playerUltimateImage, playerFishImage, playerBubbleImage, playerStatusImage, dustImage, backgroundImage, fishImage, bubbleImage, numberImage, crabImage, crabAttackImage, beastImage, beastClubImage, waterPillarImage, scoreDigitsImage, rockImage;
    public static Image smallFishImage, tinyFishImage, turtleImage, sharkImage, sharkWeaponImage, explosionImage, octopusImage, octopusSpinImage, octopusHitImage, boatImage;
    public static Image palaceImage, playerIconImage, sparkleImage, seaweedImage, bossHealthImage;
    
    /**
     * This label and the next are a pair, one for each sound state.
     */
    public static String soundOnLabel = "Sound: on";
    public static String soundOffLabel = "Sound: off";
    public static String pressAnyKeyText = "Press any key";
    public static String overwriteWarning = "This will overwrite the former record. Do you wanna continue?";

    public static String emptyText = "";

    // UI menu labels / titles
    public static String loadingText = "Loading...";
    public static String helpLabel = "Help";
    public static String aboutLabel = "About";
    public static String pauseTitle = "Game Pause";
    public static String reviveMessage = "Failed!~revive or not?(cost 20 conchs)~press right soft key to go back to menu.";
    public static String gameFailMessage = "Game fail! Press any key to return.";
    public static String victoryMessage = "Congratulations!~Thanks for play";
    
    /**
     * Holds five names, the same count as mapsPerStage, so one stage index selects both a name and
     * a map count.
     */
    public static String[] stageNames = {"Stage 1", "Stage 2", "Stage 3", "Stage 4", "Stage 5"};
    
    // Credits / help texts
    public static String creditsText = "ATLANTIS mermaid~~~~~~~~~~Programmer~Tom Berg~~~Graphic~Mia Ross~~~Designer~Sam Hart";
    public static String producerText = "Produced by Coralfin Studio";
    public static String controlsHelpText = "4,6 move left/right~2 jump~1,3 jump left/right~5 attack~7 begin summon water strike~9 super water strike~following hint,use left or right soft key to operate menu";
    public static String storyText = "Atlantis, the lost land. At ancient time, this mystic place is a kingdom which had super civilization and fortune. But most surprisingly, maybe because of the rage of god, maybe power of nature, Atlantis suddenly sank into the ocean.~Descendants of Atlantis settled down at deep seabed. They create a new but developed civilization. But one day, the sea begin howling, fishes turns berserk, the beautiful underwater kingdom seem to be destroyed…is it the predestined fate of Atlantis? Or an evil intrigue?";
    
    // Help texts
    public static final String[] tipsTexts = {
        "Press 4 or 6 to move left or right, press 2 to jump, press 8 to squat, press 1 or 3 to jumo left or right.",
        "Gain those magic seashell to increse your magic power.And cumulate them to revive when you are fail.",
        "Press 5 to attack.~Sometimes you will find a 'water strike' hint when you hurt enemies,you can press 7 to begin water strike,and then operate follow hints.At somewhere you may have to  eliminate all enemies appeared to move on.",
    };
}
