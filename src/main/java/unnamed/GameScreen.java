/*
 * Drives the front-end screens of a 176x208 game: a timed logo intro, a blinking splash, an
 * animated main menu, a sound screen, a scrolling text list, a stage list and an auto-scrolling
 * story, with a pool of rising particles drawn over several of them. Each screen pairs an update
 * method, which reads and usually clears GameResources.pressedKey back to 100, with a paint
 * method. Screens change by asking the GameCanvas to unload one numbered scene and load another.
 * Text screens share the items Vector, which the canvas fills by wrapping a string and reads back
 * line by line. Menu options are chosen only in setupMenu, so they match gamePaused and
 * gameStarted as of its last call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quatarel.GameMIDlet;

public final class GameScreen extends GameResources {

    /**
     * Static, so the selected menu row survives new instances and setupMenu, which does not reset
     * it; it indexes options, not option values.
     */
    public static byte cursor = 0;

    private GameCanvas engine;

    /**
     * Only 0 is ever assigned here, and paintIntro draws only for phase 0.
     */
    private int introPhase;
    private int introTicks;
    private int animTick;

    /**
     * Top-left of the first menu item; setupMenu recomputes baseY to centre the items vertically.
     */
    private int baseX;
    private int baseY;
    /**
     * Moves between -4 and 4 by swayStep each menu tick and drives the per-item bob in paintMenu.
     */
    private int swayOffset;
    private int swayStep;

    /**
     * Option values 0 to 6; each is a row of menuImage, an index into itemWidths and a case in
     * dispatchAction.
     */
    private byte[] options;
    private int optionCount;
    /**
     * 0 waits for input; a confirm starts a count to 8 that blinks the chosen item, 8 spawns a
     * particle burst, and the action runs once the particles thin out.
     */
    private int phase;

    /**
     * The Short arrays leave out option 2 and are used before gameStarted; the Alt arrays add
     * option 0 and are used while gamePaused.
     */
    private static final byte[] optionsShortMain = {1, 3, 4, 5, 6};
    private static final byte[] optionsFullMain = {1, 2, 3, 4, 5, 6};
    private static final byte[] optionsShortAlt = {0, 1, 3, 4, 5, 6};
    private static final byte[] optionsFullAlt = {0, 1, 2, 3, 4, 5, 6};

    /**
     * Pixel width of each option's artwork, indexed by option value, used to place the conch left
     * of the item.
     */
    private static final int[] itemWidths = {72, 101, 75, 44, 62, 64, 40};

    /**
     * Wrapped text lines shared by every text screen, filled through engine.wrapText and read with
     * getLineCount and getLine.
     */
    private Vector items = new Vector();

    /**
     * processBackKey toggles sound only when this is 0, and paintTitle draws its marker on this
     * row.
     */
    public byte focusRow = 0;
    public int titleY;
    public int rowHeight;
    /**
     * First wrapped line shown by paintScrollList; scrollList keeps scrollTop + visibleRows within
     * the line count.
     */
    private byte scrollTop;
    private byte visibleRows;
    private short panelWidth;
    private short listHeight;
    private short textX;
    private short listTop;

    /**
     * Y of the first story line; starts at screenBottom and drops by one per handleScrollBack
     * tick.
     */
    public int scrollY;
    /**
     * Set by paintScrollView once the text has left the clip; handleScrollBack then leaves, so it
     * relies on a paint between ticks.
     */
    public boolean atEnd;
    public int clipBottom;
    public int screenBottom;

    /**
     * Selected stage, kept between 0 and GameResources.unlockedStage.
     */
    public int menuIndex;

    /**
     * Live particles sit in slots 0 to particleCount - 1 of the five parallel arrays, at most 20.
     */
    public int particleCount;
    public int[] particleX;
    public int[] particleY;
    public int[] particleSpeed;
    public int[] particleLife;
    public int[] particleKind;

    public GameScreen(GameCanvas canvas) {
        swayStep = 1;
        swayOffset = 0;
        baseX = 37;
        animTick = 0;
        introTicks = 0;
        introPhase = 0;
        engine = canvas;
        particleX = new int[20];
        particleY = new int[20];
        particleSpeed = new int[20];
        particleLife = new int[20];
        particleKind = new int[20];
        setupMenu();
        // With a font height of 12: rowHeight 14, titleY 90, visibleRows 208 / 14 - 3 = 11,
        // listHeight 154, listTop (208 - 154 + 14) >> 1 = 34.
        rowHeight = GameResources.uiFont.getHeight() + 2;
        titleY = 104 - rowHeight;
        visibleRows = (byte) (208 / rowHeight - 3);
        panelWidth = 132;
        listHeight = (short) (rowHeight * visibleRows);
        // Minus binds tighter than the shift, so this is (176 - 132) / 2 = 22, centring the panel.
        textX = (short) (176 - panelWidth >> 1);
        listTop = (short) (208 - listHeight + rowHeight >> 1);
        menuIndex = 0;
        screenBottom = 192;
        // 192 - 160 = 32, so the story scrolls inside the band from y 32 to 192.
        clipBottom = screenBottom - 160;
    }

    // ===== 启动图/片头 =====

    public final void paintIntro(Graphics g) {
        switch (introPhase) {
            // Phase 0 falls through into the default return after drawing.
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(GameResources.logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            default:
                return;
        }
    }

    public final void advanceIntro() {
        // Calls 1 to 24 only poll for a skip key through resetState; the 25th swaps scene 0 for
        // scene 1.
        introTicks++;
        if (introTicks < 25) {
            introPhase = 0;
            resetState();
        } else {
            engine.unloadScene((byte) 0);
            engine.loadScene((byte) 1);
        }
    }

    // ===== 闪屏 =====

    public final void tickAnimation() {
        // Cycles 0 to 199; paintSplash hides the prompt when animTick is a multiple of 12, so it
        // blinks off one frame in twelve.
        animTick = (animTick + 1) % 200;
        // Any value other than 100 counts as a key press.
        if (GameResources.pressedKey != 100) {
            engine.unloadScene((byte) 1);
            engine.loadScene((byte) 2);
        }
    }

    public final void paintSplash(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(GameResources.splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (animTick % 12 != 0) {
            g.setFont(GameResources.uiFont);
            g.setColor(16769024);
            g.drawString(GameResources.pressAnyKeyText, 88, 185, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Consumes the pending key and keyHeld; a pending key cuts the intro short.
     */
    private void resetState() {
        int key = GameResources.pressedKey;
        GameResources.pressedKey = 100;
        GameResources.keyHeld = false;
        if (key != 100) {
            engine.unloadScene((byte) 0);
            engine.loadScene((byte) 1);
        }
    }

    // ===== 主菜单 =====

    public final void setupMenu() {
        if (!GameResources.gamePaused) {
            options = !GameResources.gameStarted ? optionsShortMain : optionsFullMain;
        } else {
            options = !GameResources.gameStarted ? optionsShortAlt : optionsFullAlt;
        }
        optionCount = options.length;
        // 27 pixels per item: 5 options give (208 - 135) >> 1 = 36, 7 give (208 - 189) >> 1 = 9.
        baseY = 208 - 27 * optionCount >> 1;
        phase = 0;
        // A re-entered menu starts with no particles.
        resetParticles();
    }

    private void handleCursorKey() {
        // While the selection animation runs, input is ignored and the key stays pending.
        if (phase != 0) return;
        int key = GameResources.pressedKey;
        GameResources.pressedKey = 100;
        GameResources.keyHeld = false;
        // 8 and 53 are Canvas FIRE and KEY_NUM5, taken with -6 as confirm; 1 and 6 are Canvas UP
        // and DOWN.
        switch (key) {
            case -6:
            case 8:
            case 53:
                phase++;
                break;
            case 1:
                // Adding optionCount - 1 steps back with wrap-around: cursor 0 of 5 gives (0 + 4)
                // % 5 = 4.
                cursor = (byte) ((cursor + optionCount - 1) % optionCount);
                break;
            case 6:
                cursor = (byte) ((cursor + 1) % optionCount);
                break;
        }
    }

    /**
     * Maps an option value to its scene change; every case but 6 unloads scene 2 first.
     */
    private void dispatchAction(byte action) {
        switch (action) {
            case 0:
                engine.unloadScene((byte) 2);
                // Load progress is set to 5 while scene 6 resumes and to -1 afterwards.
                engine.setLoadProgress(5);
                engine.resumeScene((byte) 6);
                engine.setLoadProgress(-1);
                return;
            case 1:
                engine.unloadScene((byte) 2);
                // Before the game has started option 1 goes to scene 9, afterwards to scene 8.
                if (!GameResources.gameStarted) {
                    engine.unloadScene((byte) 2);
                    engine.loadScene((byte) 9);
                } else {
                    engine.loadScene((byte) 8);
                }
                return;
            case 2:
                engine.unloadScene((byte) 2);
                engine.loadScene((byte) 7);
                return;
            case 3:
                engine.unloadScene((byte) 2);
                engine.loadScene((byte) 4);
                return;
            case 4:
                engine.unloadScene((byte) 2);
                engine.loadScene((byte) 5);
                return;
            case 5:
                engine.unloadScene((byte) 2);
                engine.loadScene((byte) 3);
                return;
            case 6:
                GameMIDlet.shutdown();
                return;
            default:
                return;
        }
    }

    public final void updateMenu() {
        // Music is stopped on every menu tick.
        engine.music.stop();
        // Runs before the phase logic, so the count tested below already reflects this tick's
        // removals.
        updateParticles();
        if (phase == 0) {
            int next = swayOffset + swayStep;
            // At a bound the step reverses without moving, so the offset rests one tick at -4 or
            // 4.
            if (next >= -4 && next <= 4) {
                swayOffset = next;
            } else {
                swayStep = -swayStep;
            }
            handleCursorKey();
        } else if (phase < 8) {
            phase++;
            // Ten particles spawn over the chosen item's 101x24 area, shifted by a quarter of the
            // sway.
            if (phase == 8) {
                int offset = swayOffset / 4;
                int startX = baseX;
                int startY = offset + baseY + cursor * 27;
                for (int i = 0; i < 10; i++) {
                    int seed = engine.randomInt(100);
                    // One random value gives the x and y offsets and each particle's life, so
                    // they are correlated.
                    addParticle(startX + seed % 101, startY + seed % 24, seed);
                }
            }
        } else if (particleCount <= 10) {
            // updateParticles adds at most one particle per tick and only below 10, so this waits
            // for the burst particles to die or rise away.
            dispatchAction(options[cursor]);
        }
    }

    public final void paintMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(GameResources.menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        int bob;
        for (int i = 0; i < options.length; i++) {
            // A -1, 0 or 1 pixel shift phased by 13 per row: swayOffset 0, row 0 gives 4 / 4 % 3 -
            // 1 = 0; swayOffset 4 gives 8 / 4 % 3 - 1 = 1.
            bob = ((swayOffset + 4) + 13 * i) / 4 % 3 - 1;
            // Phase 0 draws all items; phases 1 to 7 draw only the chosen item on even phases, so
            // it blinks; from 8 on none are drawn.
            if (phase == 0 || ((phase < 8 ? 1 : 0) & (phase % 2 == 0 ? 1 : 0) & (cursor == i ? 1 : 0)) != 0) {
                paintItem(g, options[i], baseX, bob + baseY + i * 27, cursor == i ? 0 : 101);
            }
            if (((cursor == i ? 1 : 0) & (phase == 0 ? 1 : 0)) != 0) {
                // Puts the 14x14 conch 16 pixels left of the artwork centred at baseX + 50: option
                // 1, width 101, gives 37 + 50 - 50 - 16 = 21.
                int clipX = baseX + 50 - itemWidths[options[i]] / 2 - 8 - 8;
                int clipY = bob + baseY + i * 27 + 4;
                g.setClip(clipX, clipY, 14, 14);
                g.drawImage(GameResources.conchImage, clipX, clipY, Graphics.LEFT | Graphics.TOP);
            }
        }
        paintParticles(g);
        engine.paintEdges(g, 0, 4);
    }

    private void paintItem(Graphics g, int option, int x, int y, int offsetX) {
        // Clipping to one 101x24 cell shows only that cell of the sheet.
        g.setClip(x, y, 101, 24);
        // menuImage is a sheet of 24-pixel rows, one per option; offsetX 0 or 101 picks the
        // highlighted or plain column.
        g.drawImage(GameResources.menuImage, x - offsetX, y - option * 24, Graphics.LEFT | Graphics.TOP);
    }

    public final void handleBack() {
        processBackKey();
    }

    /**
     * Consumes the key; -7 returns from scene 3 to scene 2, and a confirm toggles sound only on
     * row 0.
     */
    private void processBackKey() {
        int key = GameResources.pressedKey;
        GameResources.pressedKey = 100;
        GameResources.keyHeld = false;
        switch (key) {
            case -7:
                engine.unloadScene((byte) 3);
                engine.loadScene((byte) 2);
                return;
            case -6:
            case 8:
            case 53:
                if (focusRow == 0) {
                    engine.toggleSound();
                }
                return;
            default:
                return;
        }
    }

    // ===== 设置 =====

    public final void paintTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(GameResources.menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.setFont(GameResources.uiFont);
        if (engine.music.enabled) {
            g.drawString(GameResources.soundOnLabel, 88, titleY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(GameResources.soundOffLabel, 88, titleY, Graphics.TOP | Graphics.HCENTER);
        }
        // Centres a run seven times that character's width, then steps 4 pixels left for the
        // marker.
        int x = (176 - GameResources.uiFont.charWidth('\u4f60') * 7 >> 1);
        // Vertical middle of the focused row: rowHeight 14 gives titleY + 5 for row 0.
        int y = titleY + rowHeight * focusRow + (rowHeight - 4 >> 1);
        x -= 4;
        g.setColor(16777215);
        g.drawLine(x + 0, y - 4, x + 0, y + 4);
        g.drawLine(x + 1, y - 3, x + 1, y + 3);
        g.drawLine(x + 2, y - 2, x + 2, y + 2);
        g.drawLine(x + 3, y - 1, x + 3, y + 1);
        engine.paintEdges(g, 3, 1);
    }

    public final void resetScroll() {
        scrollTop = 0;
    }

    public final void handleKeys() {
        handleScrollKey();
    }

    /**
     * -7, FIRE and 5 leave scene 4 for scene 2; up and down keys go to scrollList, which reads the
     * same pending key again.
     */
    private void handleScrollKey() {
        int key = GameResources.pressedKey;
        switch (key) {
            case -7:
            case 8:
            case 53:
                engine.unloadScene((byte) 4);
                engine.loadScene((byte) 2);
                return;
            case 1:
            case 6:
            case 50:
            case 56:
                scrollList();
            default:
                return;
        }
    }

    /**
     * Moves scrollTop by one per call; since a held key is kept, holding up or down scrolls one
     * line each call.
     */
    private void scrollList() {
        int key = GameResources.pressedKey;
        switch (key) {
            case 1:
            case 50:
                // With 20 lines and 11 visible rows, scrollTop ranges 0 to 9.
                if (scrollTop > 0) {
                    scrollTop--;
                }
                break;
            case 6:
            case 56:
                if (scrollTop + visibleRows < engine.getLineCount(items)) {
                    scrollTop++;
                }
                break;
            default:
                break;
        }
        // Clears the key only when keyHeld is false, otherwise it stays pending for the next
        // call.
        if (!GameResources.keyHeld) {
            GameResources.pressedKey = 100;
        }
    }

    public final void handleSelect() {
        handleConfirm();
    }

    /**
     * In scene 8, -7 returns to scene 2 and a confirm calls resetSea and loads scene 9; as in
     * scrollList, the key is cleared only when not held.
     */
    private void handleConfirm() {
        int key = GameResources.pressedKey;
        switch (key) {
            case -7:
                engine.unloadScene((byte) 8);
                engine.loadScene((byte) 2);
                break;
            case -6:
            case 8:
            case 53:
                engine.resetSea();
                engine.loadScene((byte) 9);
                break;
            default:
                break;
        }
        if (!GameResources.keyHeld) {
            GameResources.pressedKey = 100;
        }
    }

    // ===== 滚动列表 =====

    public final void paintList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(GameResources.menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.setFont(GameResources.uiFont);
        // Draws every line from y 84 down, without scrolling.
        int rowH = GameResources.uiFont.getHeight() + 2;
        int y = 84;
        for (int i = 0; i < engine.getLineCount(items); i++) {
            g.drawString(engine.getLine(items, i), 20, y, Graphics.TOP | Graphics.LEFT);
            y += rowH;
        }
        engine.paintEdges(g, 0, 1);
    }

    private void loadListItems() {
        String text = "";
        // Any other scene wraps an empty string.
        switch (GameCanvas.lastSceneId) {
            case 4:
                text = GameResources.controlsHelpText;
                break;
            case 5:
                text = GameResources.producerText;
                break;
        }
        engine.wrapText(items, text, panelWidth);
    }

    public final void paintListWithHeader(Graphics g) {
        paintScrollList(g);
        engine.paintEdges(g, 4, 1);
    }

    public final void paintScrollList(Graphics g) {
        // Items are added again on every paint, so how the list grows depends on wrapText.
        loadListItems();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (GameCanvas.sceneId != 7) {
            g.drawImage(GameResources.menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.setFont(GameResources.uiFont);
        switch (GameCanvas.lastSceneId) {
            case 4:
                // Centres the heading in the band above listTop: listTop 34 and font height 12
                // give (22 >> 1) + 2 = 13.
                g.drawString(GameResources.helpLabel, 88,
                        (listTop - GameResources.uiFont.getHeight() >> 1) + 2,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                g.drawString(GameResources.aboutLabel, 88,
                        (listTop - GameResources.uiFont.getHeight() >> 1) + 2,
                        Graphics.TOP | Graphics.HCENTER);
                break;
        }
        // Stops at visibleRows or at the last line, whichever comes first.
        for (int i = 0; i < visibleRows && (i + scrollTop < engine.getLineCount(items)); i++) {
            g.drawString(engine.getLine(items, scrollTop + i), textX, listTop + rowHeight * i,
                    Graphics.TOP | Graphics.LEFT);
        }
        // The scrollbar appears only when the text has more lines than fit.
        if (engine.getLineCount(items) > visibleRows) {
            short listHeight = this.listHeight;
            // With textX 22: 176 - 11 - 2 = 163.
            int scrollBarX = 176 - (textX >> 1) - 2;
            short top = this.listTop;
            // Scales the window to the track: 20 lines, scrollTop 9, listHeight 154, top 34 give
            // thumbTop 34 + 1386 / 20 = 103 and thumbH 34 + 154 - 103 = 85, ending at the track
            // bottom.
            int thumbTop = top + listHeight * scrollTop / engine.getLineCount(items);
            int thumbH = top + listHeight * (visibleRows + scrollTop) / engine.getLineCount(items) - thumbTop;
            g.drawRect(scrollBarX, top - 1, 4, listHeight + 1);
            g.fillRect(scrollBarX, thumbTop, 4, thumbH);
            g.setColor(0);
            // Black lines slightly wider than the track mark the thumb ends, with white lines one
            // pixel outside them.
            g.drawLine(scrollBarX - 1, thumbTop, scrollBarX + 4 + 2, thumbTop);
            g.drawLine(scrollBarX - 1, thumbTop + thumbH, scrollBarX + 4 + 2, thumbTop + thumbH);
            g.setColor(16777215);
            g.drawLine(scrollBarX, thumbTop - 1, scrollBarX + 4, thumbTop - 1);
            g.drawLine(scrollBarX, thumbTop + thumbH + 1, scrollBarX + 4, thumbTop + thumbH + 1);
        }
    }

    public final void handleSettings() {
        handleSettingsKey();
        updateParticles();
    }

    /**
     * Consumes the key; -7 returns to scene 2, a confirm starts the selected stage, and up/down
     * move menuIndex.
     */
    private void handleSettingsKey() {
        int key = GameResources.pressedKey;
        GameResources.pressedKey = 100;
        GameResources.keyHeld = false;
        switch (key) {
            case -7:
                engine.unloadScene((byte) 7);
                engine.loadScene((byte) 2);
                return;
            case -6:
            case 8:
            case 53:
                // The first start marks the game as started and calls saveSeaState; later starts
                // skip both.
                if (!GameResources.gameStarted) {
                    GameResources.gameStarted = true;
                    engine.saveSeaState();
                }
                // The chosen stage is stored before scene 7 is swapped for scene 6, with load
                // progress 5 set around the swap.
                GameResources.stageIndex = (byte) menuIndex;
                engine.setLoadProgress(5);
                engine.unloadScene((byte) 7);
                engine.loadScene((byte) 6);
                engine.setLoadProgress(-1);
                return;
            case 1:
            case 50:
                if (menuIndex > 0) {
                    menuIndex--;
                }
                return;
            case 6:
            case 56:
                // Allows menuIndex up to unlockedStage inclusive, matching the unlockedStage + 1 names
                // drawn.
                if (menuIndex < GameResources.unlockedStage) {
                    menuIndex++;
                }
                return;
            default:
                return;
        }
    }

    public final void loadSetting() {
        // Reopens the list on the last started stage.
        menuIndex = GameResources.stageIndex;
    }

    public final void paintSettings(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(GameResources.menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setFont(GameResources.uiFont);
        int count = GameResources.unlockedStage + 1;
        // 20 pixels per name: unlockedStage 2 gives 3 names starting at (208 - 60) >> 1 = 74.
        int startY = 208 - 20 * count >> 1;
        for (int i = 0; i < count; i++) {
            if (i <= GameResources.unlockedStage) {
                g.setColor(16777215);
            } else {
                g.setColor(8947848);
            }
            g.setClip(0, 0, 176, 208);
            // This choice sets the colour the name is drawn in: white when selected, gray
            // otherwise.
            if (menuIndex == i) {
                g.setColor(16777215);
            } else {
                g.setColor(10066329);
            }
            g.drawString(GameResources.stageNames[i], 88, startY + 20 * i,
                    Graphics.TOP | Graphics.HCENTER);
        }
        paintParticles(g);
        engine.paintEdges(g, 0, 1);
    }

    public final void showPanel() {
        // Wraps the warning into items at 136 pixels wide.
        engine.wrapText(items, GameResources.overwriteWarning, 136);
    }

    public final void enterScrollView() {
        // Starting at the clip's bottom edge makes the text scroll up into view.
        scrollY = screenBottom;
        atEnd = false;
        engine.wrapText(items, GameResources.storyText, 136);
    }

    public final void handleScrollBack() {
        // -6 is consumed and skips the story straight to scene 7.
        if (GameResources.pressedKey == -6) {
            GameResources.pressedKey = 100;
            GameResources.keyHeld = false;
            engine.unloadScene((byte) 9);
            engine.loadScene((byte) 7);
            return;
        }
        // Otherwise the text rises one pixel per tick.
        if (atEnd) {
            engine.unloadScene((byte) 9);
            engine.loadScene((byte) 7);
        } else {
            scrollY--;
        }
        updateParticles();
    }

    public final void paintScrollView(Graphics g) {
        engine.fillScreen(g, 0);
        g.drawImage(GameResources.menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setFont(GameResources.uiFont);
        g.setColor(16777215);
        int rowH = GameResources.uiFont.getHeight() + 2;
        int y = scrollY;
        // Clip band from y 32 to 192.
        g.setClip(0, clipBottom, 176, 160);
        for (int i = 0; i < engine.getLineCount(items); i++) {
            g.drawString(engine.getLine(items, i), 20, y, Graphics.TOP | Graphics.LEFT);
            y += rowH;
        }
        // After the loop y is the top of the row past the last line, so atEnd turns true once one
        // row below that is above clipBottom.
        if (y + rowH < clipBottom) {
            atEnd = true;
        }
        paintParticles(g);
        engine.paintEdges(g, 0, 4);
    }

    // ===== 粒子 =====

    public final void resetParticles() {
        particleCount = 0;
    }

    /**
     * The seed sets life in ticks, speed -4 - seed % 4 and frame seed % 3: seed 37 gives speed -5,
     * life 37, frame 1. When all 20 slots are full, the particle is dropped.
     */
    public final void addParticle(int x, int y, int kind) {
        if (particleCount < 20) {
            particleX[particleCount] = x;
            particleY[particleCount] = y;
            particleSpeed[particleCount] = -4 - kind % 4;
            particleLife[particleCount] = kind;
            particleKind[particleCount] = kind % 3;
            particleCount++;
        }
    }

    // Moves the last particle into the freed slot.
    public final void removeParticle(int index) {
        // When index was the last slot the copy is onto itself and has no effect.
        particleCount--;
        if (particleCount > 0) {
            particleX[index] = particleX[particleCount];
            particleY[index] = particleY[particleCount];
            particleSpeed[index] = particleSpeed[particleCount];
            particleLife[index] = particleLife[particleCount];
            particleKind[index] = particleKind[particleCount];
        }
    }

    public final void updateParticles() {
        // Walking from the end, a particle moved into slot i has already been updated this tick.
        for (int i = particleCount - 1; i >= 0; i--) {
            particleLife[i]--;
            // A particle with life 0 is removed on its first update; life 37 moves 37 times.
            if (particleLife[i] == -1) {
                removeParticle(i);
            } else {
                particleY[i] = particleY[i] + particleSpeed[i];
                // Removed too once it rises above y -10.
                if (particleY[i] < -10) {
                    removeParticle(i);
                }
            }
        }
        // Below 10 particles one is added per call, at seed % 176, seed % 208, so a non-negative
        // seed lands on screen.
        if (particleCount < 10) {
            int seed = engine.randomInt(800);
            addParticle(seed % 176, seed % 208, seed);
        }
    }

    public final void paintParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++) {
            int kind = particleKind[i];
            int px = particleX[i];
            int py = particleY[i];
            // Frame size and source position in bubbleImage come from Stage tables indexed by the
            // frame kind.
            int frameW = Stage.frameWidths[kind];
            int frameH = Stage.frameHeights[kind];
            int frameX = Stage.frameSrcX[kind];
            int frameY = Stage.frameSrcY[kind];
            engine.drawImageClipped(g, GameResources.bubbleImage, px, py, frameW, frameH, frameX, frameY);
        }
    }
}
