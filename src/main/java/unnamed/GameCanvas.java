/*
 * Runs a J2ME full-screen game canvas: a background thread ticks the active scene about every 50
 * ms and repaints, while paint draws either a loading screen or the active scene. Which scene runs
 * is chosen by the static sceneId, dispatched to the shared GameScreen for every id except 6,
 * which goes to MapScene. Scene changes go through unloadScene, which swaps that scene's images
 * for the blank image, then loadScene, which loads the new images before setting sceneId. Sound
 * and sea progress live in SaveData records that are read in the constructor and rewritten on each
 * change. Drawing helpers (clipped sprites, dialog borders, fades, text wrapping) all work by
 * narrowing the clip, so painters reset it as needed.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   private boolean running;
   /**
    * Static and created lazily by loadScene; ids 8 and 9 use it without a null check, so an
    * earlier id must have created it.
    */
   private static GameScreen scene;
   private static MapScene playScene;
   /**
    * Set to -1 by unloadScene; no case matches -1, so the loop and paint do nothing until
    * loadScene or resumeScene sets a real id.
    */
   public static byte sceneId;
   public static byte lastSceneId;
   /**
    * -1 means no load in progress; any other value is a percentage shown as the loading bar, and
    * key presses are ignored while it is set.
    */
   public int loadProgress = -1;

   /**
    * Loading-animation counter, kept in 0..11 by advanceFrame.
    */
   public int frame = 0;
   public long lastFrameTime = System.currentTimeMillis();
   private Random random = new Random();
   public SaveData saveData = new SaveData();
   public BackgroundMusic music = new BackgroundMusic();
   /**
    * Height in pixels of the black bars paintFade draws at the top and bottom edges; changed by
    * fadeStep on each paintFade call.
    */
   public int fadeHeight;
   public int fadeStep;

   /**
    * Saved settings are read first, and blankImage is loaded before any scene image so unloadScene
    * always has a placeholder to assign. loadProgress is still -1 here, so loadImageWithProgress
    * does not repaint. Starting the loop comes last, after scene 0 exists.
    */
   public GameCanvas() {
      this.loadSound();
      this.loadSeaState();
      // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
      GameResources.uiFont = Font.getFont(0, 0, 8);
      Font.getFont(0, 0, 0);
      Font.getFont(0, 0, 16);
      GameResources.blankImage = loadImage("n");
      GameResources.buttonImage = loadImage("button");
      GameResources.dialogImage = loadImage("dialog");
      GameResources.continueMarkImage = loadImage("ard");
      GameResources.playerRunImage = this.loadImageWithProgress("playerrun");
      GameResources.loadBarImage = this.loadImageWithProgress("load");
      GameResources.bubbleImage = this.loadImageWithProgress("bubble");
      this.loadScene((byte)0);
      this.startLoop();
   }

   /**
    * The clock is checked on every pass, and work runs only once 50 ms have passed, giving about
    * 20 ticks a second. After stopLoop the current pass finishes, but no repaint is made.
    */
   public final void run() {
      long lastTick = 0L;
      long interval = 50L;

      do {
         if ((System.currentTimeMillis() - lastTick) >= interval) {
            lastTick = System.currentTimeMillis();
            switch (GameCanvas.sceneId) {
               case 0:
                  GameCanvas.scene.advanceIntro();
                  break;
               case 1:
                  GameCanvas.scene.tickAnimation();
                  break;
               case 2:
                  GameCanvas.scene.updateMenu();
                  break;
               case 3:
                  GameCanvas.scene.handleBack();
                  break;
               case 4:
               case 5:
                  GameCanvas.scene.handleKeys();
                  break;
               case 6:
                  GameCanvas.playScene.update();
                  break;
               case 7:
                  GameCanvas.scene.handleSettings();
                  break;
               case 8:
                  GameCanvas.scene.handleSelect();
                  break;
               case 9:
                  GameCanvas.scene.handleScrollBack();
                  break;
            }

            if (this.running) {
               this.repaint();
               this.serviceRepaints();
            }
         }
      } while (this.running);

   }

   public final void startLoop() {
      this.running = true;
      new Thread(this).start();
   }

   public final void stopLoop() {
      this.running = false;
   }

   /**
    * Soft keys (-6, -7), '#', '*', the digit keys and 100 come back unchanged, so '2' stays 50
    * rather than becoming UP. All other codes are turned into game actions by getGameAction.
    */
   public final int mapKey(int keyCode) {
      switch (keyCode) {
         case -7:
         case -6:
         case 35:
         case 42:
         case 48:
         case 52:
         case 53:
         case 54:
         case 100:
            return keyCode;
         case 49:
            return 49;
         case 50:
            return 50;
         case 51:
            return 51;
         case 55:
            return 55;
         case 56:
            return 56;
         case 57:
            return 57;
         default:
            return this.getGameAction(keyCode);
      }
   }

   /**
    * pressedKey is set to 100 so that a key pressed in the previous scene is not seen by the new
    * one. sceneId is assigned last so the loop thread does not tick or paint the scene before its
    * images are loaded.
    */
   public final void loadScene(byte id) {
      lastSceneId = id;
      GameResources.pressedKey = 100;
      switch (id) {
         case 0:
            GameResources.logoImage = this.loadImageWithProgress("logo");
            this.loadImageWithProgress("logosp");
            if (scene == null) {
               scene = new GameScreen(this);
            }
            break;
         case 1:
            GameResources.splashImage = this.loadImageWithProgress("begin");
            this.loadImageWithProgress("copyright2006_bw");
            if (scene == null) {
               scene = new GameScreen(this);
            }
            break;
         case 2:
            this.loadImageWithProgress("stone");
            GameResources.menuImage = this.loadImageWithProgress("menu");
            GameResources.menuBackgroundImage = this.loadImageWithProgress("menubg");
            GameResources.conchImage = this.loadImageWithProgress("conch");
            if (scene == null) {
               scene = new GameScreen(this);
            } else {
               scene.setupMenu();
            }
            break;
         case 3:
            GameResources.menuBackgroundImage = this.loadImageWithProgress("menubg");
            if (scene == null) {
               scene = new GameScreen(this);
            }
            break;
         case 4:
         case 5:
            GameResources.menuBackgroundImage = this.loadImageWithProgress("menubg");
            if (scene == null) {
               scene = new GameScreen(this);
            } else {
               scene.resetScroll();
            }
            break;
         case 6:
            if (playScene == null) {
               playScene = new MapScene(this);
            } else {
               playScene.resetLevel();
            }
            break;
         case 7:
            GameResources.menuBackgroundImage = this.loadImageWithProgress("menubg");
            if (scene == null) {
               scene = new GameScreen(this);
            }
            scene.loadSetting();
            break;
         case 8:
            GameResources.menuBackgroundImage = this.loadImageWithProgress("menubg");
            scene.showPanel();
            break;
         case 9:
            scene.enterScrollView();
            GameResources.menuBackgroundImage = this.loadImageWithProgress("menubg");
            break;
      }

      sceneId = id;
   }


   /**
    * Re-enters a scene without loading images. Case 6 falls through to the default, so sceneId is
    * set for every id, and id 6 requires playScene to exist already.
    */
   public final void resumeScene(byte id) {
      lastSceneId = id;
      GameResources.pressedKey = 100;
      switch (id) {
         case 6:
            playScene.resume();
         default:
            sceneId = id;
            break;
      }
   }

   /**
    * Images are not freed here: their fields point to blankImage instead, so painters never meet
    * null. Id 6 releases nothing.
    */
   public final void unloadScene(byte id) {
      sceneId = -1;
      GameResources.pressedKey = 100;
      GameResources.keyHeld = false;
      switch (id) {
         case 0:
            GameResources.logoImage = GameResources.blankImage;
            break;
         case 1:
            GameResources.splashImage = GameResources.blankImage;
            break;
         case 2:
            GameResources.menuImage = GameResources.blankImage;
            GameResources.menuBackgroundImage = GameResources.blankImage;
            GameResources.conchImage = GameResources.blankImage;
            break;
         case 3:
            GameResources.menuBackgroundImage = GameResources.blankImage;
            break;
         case 4:
         case 5:
            GameResources.menuBackgroundImage = GameResources.blankImage;
            break;
         case 6:
            break;
         case 7:
            GameResources.menuBackgroundImage = GameResources.blankImage;
            break;
         case 8:
            GameResources.menuBackgroundImage = GameResources.blankImage;
            break;
         case 9:
            GameResources.menuBackgroundImage = GameResources.blankImage;
            break;
      }
   }


   public final void keyPressed(int keyCode) {
      if (this.loadProgress == -1) {
         GameResources.pressedKey = this.mapKey(keyCode);
         GameResources.keyHeld = true;
      }
   }

   /**
    * Only the held flag is cleared; pressedKey keeps the last mapped key until a scene or
    * loadScene changes it.
    */
   public final void keyReleased(int keyCode) {
      GameResources.keyHeld = false;
   }

   public final void paint(Graphics g) {
      if (this.loadProgress != -1) {
         this.paintLoading(g);
      } else {
         switch (sceneId) {
            case 0:
               scene.paintIntro(g);
               break;
            case 1:
               scene.paintSplash(g);
               break;
            case 2:
               scene.paintMenu(g);
               break;
            case 3:
               scene.paintTitle(g);
               break;
            case 4:
            case 5:
               scene.paintListWithHeader(g);
               break;
            case 6:
               playScene.paintScene(g);
               break;
            case 7:
               scene.paintSettings(g);
               break;
            case 8:
               scene.paintList(g);
               break;
            case 9:
               scene.paintScrollView(g);
               break;
         }
      }

   }

   /**
    * Shown on a 176x208 screen. frame>>1 keeps each of the six runner frames for two frame steps;
    * for example, frame 7 gives step 3 and index 3. The runner is bottom-aligned at y 206, and the
    * bar is 44 px wide at 100 percent, so 50 gives 22 px. Edge 4 matches no branch in paintEdge,
    * so no button cell is drawn.
    */
   public final void paintLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(0xFFFFFF);
      g.setFont(GameResources.uiFont);
      g.drawString(GameResources.loadingText, 2, 2, 20);
      int step = this.frame >> 1;
      int frameIndex = step % 6;
      int width = Player2.frameWidth2[frameIndex];
      int height = Player2.frameHeight2[frameIndex];
      int srcX = Player2.sheetX2[frameIndex];
      int srcY = Player2.sheetY2[frameIndex];
      this.drawImageClipped(g, GameResources.playerRunImage, 137, 206 - height, width, height, srcX, srcY);
      g.setClip(0, 0, 176, 208);
      g.drawImage(GameResources.loadBarImage, 75, 191, 20);
      int barWidth = this.loadProgress * 44 / 100;
      g.setColor(708329);
      g.fillRect(77, 193, barWidth, 5);
      this.paintEdges(g, 4, 4);
   }

   public final void paintEdges(Graphics g, int first, int second) {
      this.paintEdge(g, first);
      this.paintEdge(g, second);
   }

   /**
    * Edges other than 0 to 3 draw nothing. The clip is left narrowed for the caller to reset.
    */
   private void paintEdge(Graphics g, int edge) {
      if (edge == 0 || edge == 3) {
         // The 14 px clip selects one cell of buttonImage: drawing at -12 from x 2 shows source x
         // 14..27; edge 1 shows 28..41; edge 2 shows 0..13.
         g.setClip(2, 191, 14, 14);
         g.drawImage(GameResources.buttonImage, -12, 191, 20);
      } else if (edge == 1) {
         g.setClip(159, 191, 14, 14);
         g.drawImage(GameResources.buttonImage, 131, 191, 20);
      } else if (edge == 2) {
         g.setClip(2, 191, 14, 14);
         g.drawImage(GameResources.buttonImage, 2, 191, 20);
      }

   }

   /**
    * Called when the canvas loses the display; only the play scene is asked to exit.
    */
   public final void hideNotify() {
      if (sceneId == 6) {
         playScene.requestExit();
      }
   }

   /**
    * The clip window is width x height at (x, y). Unflipped, the image is shifted so source point
    * (srcX, srcY) lands at (x, y). Flipped, source column c moves to getWidth()-1-c. For example,
    * with an image width of 100, srcX 10 and width 20, drawing at x-70 puts source columns 29 down
    * to 10 in the window.
    */
   public final void drawImageFlip(Graphics g, Image img, int x, int y, int width, int height, int srcX, int srcY, boolean flip) {
      g.setClip(x, y, width, height);
      if (!flip) {
         g.drawImage(img, x - srcX, y - srcY, 20);
      } else {
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         // Flip the image by adjusting x coordinate for mirroring effect
         dg.drawImage(img, x - (img.getWidth() - width - srcX), y - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
      }

   }

   public final void drawImageClipped(Graphics g, Image img, int x, int y, int width, int height, int srcX, int srcY) {
      g.setClip(x, y, width, height);
      g.drawImage(img, x - srcX, y - srcY, 20);
   }

   /**
    * x is measured inside an area of areaWidth starting at originX. When flip is set, x is
    * mirrored within that area, so origin 0, area 176, x 10 and width 20 give drawX 146.
    */
   public final void drawSpriteAt(Graphics g, Image img, int x, int y, int width, int height, int srcX, int srcY, int originX, int originY, int areaWidth, boolean flip) {
      int drawX;
      int drawY;
      if (flip) {
         drawX = originX + areaWidth - x - width;
         drawY = y + originY;
      } else {
         drawX = x + originX;
         drawY = y + originY;
      }

      this.drawImageFlip(g, img, drawX, drawY, width, height, srcX, srcY, flip);
   }

   /**
    * Returns 0..bound inclusive. nextInt can be negative and Java's % keeps the sign, so bound+1
    * is added and the result taken mod bound+1 again. For bound 5, -7 gives -1, then 5, then 5. A
    * bound of -1 divides by zero.
    */
   public final int randomInt(int bound) {
      return (this.random.nextInt() % (bound + 1) + (bound + 1)) % (bound + 1);
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   public final int abs(int value) {
      return value < 0 ? -value : value;
   }

   public final int max(int first, int second) {
      return first > second ? first : second;
   }

   public final int min(int first, int second) {
      return first > second ? second : first;
   }

   /**
    * Pairs 0 with 1 and 2 with 3; any other value gives -1.
    */
   public final byte oppositeDir(byte dir) {
      return (byte)(dir == 0 ? 1 : (dir == 1 ? 0 : (dir == 2 ? 3 : (dir == 3 ? 2 : -1))));
   }

   /**
    * While loading, each image load also repaints and waits for the paint, so the bar and runner
    * move between loads.
    */
   public final Image loadImageWithProgress(String name) {
      Image image = loadImageOrFallback(name);
      if (this.loadProgress != -1) {
         this.advanceFrame();
         this.repaint();
         this.serviceRepaints();
      }

      return image;
   }

   public static final Image loadImage(String name) {
      return loadImageOrFallback(name);
   }

   public static final Image getPlaceholderImage() {
      return GameResources.blankImage;
   }

   /**
    * If the named file fails, /n.png (the same file as blankImage) is tried, and null is returned
    * only if that fails too.
    */
   public static final Image loadImageOrFallback(String name) {
      try {
         // "logo" gives "/logo.png".
         return Image.createImage("/" + name + ".png");
      } catch (Exception e) {
         try {
            return Image.createImage("/n.png");
         } catch (Exception e2) {
            return null;
         }
      }
   }

   /**
    * Setting -1 ends the loading screen without repainting; the next repaint from the loop draws
    * the scene.
    */
   public final void setLoadProgress(int progress) {
      this.loadProgress = progress;
      if (progress != -1) {
         this.advanceFrame();
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * frame moves at most one step per 50 ms of real time, however often this is called, so the
    * runner's speed does not depend on how fast images load.
    */
   private void advanceFrame() {
      long now;
      if ((now = System.currentTimeMillis()) - this.lastFrameTime > 50L) {
         this.lastFrameTime = now;
         this.frame = (this.frame + 1) % 12;
      }

   }

   /**
    * Tiles 16 px pieces and trims the last one to endX; startX 10 and endX 50 give pieces at 10,
    * 26 and 42, with widths 16, 16 and 8.
    */
   public final void paintHorizontalBand(Graphics g, int startX, int endX, int y) {
      for(int x = startX; x < endX; x += 16) {
         int width = (x + 16 > endX) ? (endX - x) : 16;
         g.setClip(x, y, width, 4);
         // Offset by 64 so the clip shows source x 64 of dialogImage; the other bands use 96/12,
         // 0/12 and 44/12.
         g.drawImage(GameResources.dialogImage, x - 64, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void paintBottomBand(Graphics g, int startX, int endX, int y) {
      for(int x = startX; x < endX; x += 16) {
         int width = (x + 16 > endX) ? (endX - x) : 16;
         g.setClip(x, y, width, 4);
         g.drawImage(GameResources.dialogImage, x - 96, y - (4 + 8), Graphics.TOP | Graphics.LEFT);
      }
   }


   /**
    * Tiles 4 px tall pieces down from startY and trims the last one to endY; it draws with no
    * horizontal offset.
    */
   public final void paintLeftBand(Graphics g, int x, int startY, int endY) {
      for(int y = startY; y < endY; y += 4) {
         int height = (y + 4 > endY) ? (endY - y) : 4;
         g.setClip(x, y, 4, height);
         g.drawImage(GameResources.dialogImage, x, y - (4 + 8), Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Same tiling as paintLeftBand, but from source x 44.
    */
   public final void paintRightBand(Graphics g, int x, int startY, int endY) {
      for(int y = startY; y < endY; y += 4) {
         int height = (y + 4 > endY) ? (endY - y) : 4;
         g.setClip(x, y, 4, height);
         g.drawImage(GameResources.dialogImage, x - (28 + 16), y - (4 + 8), Graphics.TOP | Graphics.LEFT);
      }
   }


   // Splits text into lines no wider than maxWidth; '~' forces a line break.
   public final void wrapText(Vector lines, String text, int maxWidth) {
      // Any earlier contents of lines are discarded.
      lines.removeAllElements();
      int pos = 0;

      int length = text.length();
      while (pos < length) {
         int start = pos;
         int width = 0;

         // The loop stops once width reaches maxWidth, so the last character added may overflow;
         // the line below removes it. An exact fit keeps it.
         while (width < maxWidth && pos < length && text.charAt(pos) != '~') {
            width += GameResources.uiFont.charWidth(text.charAt(pos++));
         }

         if (width > maxWidth) {
            --pos;
         }

         // Example with 5 px characters and maxWidth 12: for "ab cd", pos stops at 3 with width
         // 15, backs to 2, and cut stays at 2 because ' ' is not alphanumeric, so the line is "ab"
         // and the next line starts with " cd". For "abcdef", cut walks back to 0, and the hard
         // break "ab" is kept.
         int cut = pos;

         // step back so a word is not split across lines
         while(((cut > 0) & cut < length) && this.isAlphanumeric(text.charAt(cut - 1)) & this.isAlphanumeric(text.charAt(cut))) {
            --cut;
         }

         // If stepping back reaches the line start, the word is longer than a line, so it is split
         // mid-word instead.
         if (cut > start) {
            pos = cut;
         }

         lines.addElement(text.substring(start, pos));
         // The '~' itself is consumed, so "a~~b" gives "a", "" and "b".
         if (pos < length && text.charAt(pos) == '~') {
            ++pos;
         }
      }

   }

   public final int getLineCount(Vector lines) {
      return lines.size();
   }

   public final String getLine(Vector lines, int index) {
      return (String)lines.elementAt(index);
   }

   /**
    * Only ASCII letters and digits count; punctuation, spaces and other characters all allow a
    * line break.
    */
   private boolean isAlphanumeric(char c) {
      if ((c >= 'a') & (c <= 'z')) {
         return true;
      } else if ((c >= 'A') & (c <= 'Z')) {
         return true;
      } else {
         return (c >= '0') & (c <= '9');
      }
   }

   public final void saveSound() {
      if (this.saveData.open("sound", true)) {
         this.saveData.writeBoolean(this.music.enabled);
         this.saveData.close();
      }
   }

   /**
    * If the record cannot be opened, music.enabled keeps its current value.
    */
   public final void loadSound() {
      if (this.saveData.open("sound", false)) {
         this.music.enabled = this.saveData.readBoolean();
         this.saveData.close();
      }
   }

   public final void toggleSound() {
      this.music.enabled = !this.music.enabled;
      this.saveSound();
   }

   /**
    * The field order (lives, unlockedStage, gameStarted) must match the read order in
    * loadSeaState.
    */
   public final void saveSeaState() {
      if (this.saveData.open("sea2", true)) {
         this.saveData.writeInt(GameResources.lives);
         this.saveData.writeInt(GameResources.unlockedStage);
         this.saveData.writeBoolean(GameResources.gameStarted);
         this.saveData.close();
      }
   }

   public final void loadSeaState() {
      if (this.saveData.open("sea2", false)) {
         GameResources.lives = this.saveData.readInt();
         GameResources.unlockedStage = this.saveData.readInt();
         GameResources.gameStarted = this.saveData.readBoolean();
         this.saveData.close();
         // Resuming starts stageIndex at the saved unlockedStage.
         GameResources.stageIndex = GameResources.unlockedStage;
      }
   }

   /**
    * Beating the newest unlocked stage unlocks the next one, up to 4. For example, stageIndex 2
    * with unlocked 2 gives unlocked 3 (saved) and stageIndex 3. stageIndex 4 with unlocked 4 gives
    * stageIndex 5, which calls resetSea. The count argument is not read.
    */
   public final void advanceStage(int count) {
      if (GameResources.stageIndex == GameResources.unlockedStage && GameResources.unlockedStage < 4) {
         ++GameResources.unlockedStage;
         this.saveSeaState();
      }

      ++GameResources.stageIndex;
      // Once stageIndex passes unlockedStage, the whole sea state is cleared and saved.
      if (GameResources.stageIndex > GameResources.unlockedStage) {
         this.resetSea();
      }

   }

   /**
    * lives is not reset but is saved as it stands.
    */
   public final void resetSea() {
      GameResources.stageIndex = 0;
      GameResources.unlockedStage = 0;
      GameResources.gameStarted = false;
      this.saveSeaState();
   }

   /**
    * The clip is reset first because the drawing helpers leave it narrowed.
    */
   public final void fillScreen(Graphics g, int color) {
      g.setClip(0, 0, 176, 208);
      g.setColor(color);
      g.fillRect(0, 0, 176, 208);
   }

   /**
    * Opening grows the bars by 2 per paintFade: 0, 2, up to 36, where it passes 34 and stops.
    * Closing from 0 reaches -2 on the first call and stops, so no bars are drawn.
    */
   public final void startFade(boolean closing) {
      this.fadeHeight = 0;
      this.fadeStep = closing ? -2 : 2;
   }

   /**
    * Same as startFade(true).
    */
   public final void startFadeOut() {
      this.fadeHeight = 0;
      this.fadeStep = -2;
   }

   /**
    * The bars are drawn before fadeHeight changes, so each frame shows the previous height. The
    * clip is left on the bottom bar.
    */
   public final void paintFade(Graphics g) {
      if (this.fadeHeight > 0) {
         g.setClip(0, 0, 176, this.fadeHeight);
         g.setColor(0);
         g.fillRect(0, 0, 176, this.fadeHeight);
         g.setClip(0, 208 - this.fadeHeight, 176, this.fadeHeight);
         g.fillRect(0, 208 - this.fadeHeight, 176, this.fadeHeight);
      }

      if (this.fadeStep < 0) {
         this.fadeHeight += this.fadeStep;
         if (this.fadeHeight < 0) {
            this.fadeStep = 0;
         }

      } else {
         if (this.fadeStep > 0) {
            this.fadeHeight += this.fadeStep;
            if (this.fadeHeight > 34) {
               this.fadeStep = 0;
            }
         }

      }
   }

}
