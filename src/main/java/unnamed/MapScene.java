/*
 * Runs one side-scrolling map. It reads a level file into two tile layers, a collision grid and
 * the object arrays held by the player, enemy and stage helpers. Each frame, update() calls tick()
 * for input and updateView() for movement and camera, and paintScene() draws the current mode: 0
 * is play, 1 is set by finishStage, 2 scrolls story text and 3 is set by failStage. The collision
 * probes share the hit rectangle fields: getCollision fills them and the wall, ground, ceiling and
 * slope checks adjust them, so each caller must read them straight after its own check. moveEntity
 * reports through resultX, resultY, velX, velY and moveState rather than a return value. loadLevel
 * must run before loadImages, because the image flags and object counts that loadImages tests come
 * from the map file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends GameResources {
   private GameCanvas canvas;
   /**
    * Wrapped lines of the current dialog page; wrapText refills it whenever a page is opened or
    * painted.
    */
   private Vector dialogLines = new Vector();
   public Player2 player;
   public EnemyManager enemies;
   public Stage platforms;
   /**
    * Screen state read by tick, updateView, paintScene and both image loaders: 0 play, 1 set by
    * finishStage, 2 the story scroll, 3 set by failStage.
    */
   public byte mode;
   public boolean running;
   /**
    * Top y of the story text in mode 2; tick starts it at 208, the bottom of the view, and
    * decreaseScroll lowers it by 2 each update.
    */
   public int scrollY;
   public boolean dialogOpen;
   public boolean quitRequested;
   /**
    * Top-left corner of the 176-by-208 view in world pixels, set by updateCamera.
    */
   public int cameraX;
   public int cameraY;
   /**
    * minCameraX and maxCameraX bound both cameraX and horizontal movement in moveEntity.
    * maxCameraX grows each frame toward maxCameraXLimit, and in two boss sub-maps minCameraX
    * ratchets rightward.
    */
   public int minCameraX;
   public int maxCameraX;
   public int maxCameraXLimit;
   /**
    * Both tile layers are indexed [row][col] and hold a tile index minus 127. Adding 127 gives the
    * index into the tile tables, and a stored -128 gives -1, which marks an empty cell.
    */
   public byte[][] tileLayerA;
   public byte[][] tileLayerB;
   /**
    * Per cell, -1 means open space and any other value is a collision type. buildCollision writes
    * 1 for the listed solid tiles and 0 for the 2x2 blocks of stage flyer objects; the slope
    * checks also test types 2 and 3.
    */
   public byte[][] collisionMap;
   /**
    * Map size in 16-pixel cells; worldWidth and worldHeight give the same size in pixels.
    */
   public int mapCols;
   public int mapRows;
   public int worldWidth;
   public int worldHeight;
   /**
    * Player position at the last camera update; resetState sets both to -1 so the next
    * updateCamera always recomputes.
    */
   public int lastPlayerX;
   public int lastPlayerY;
   /**
    * Bob counter for drawAnimated, cycling 0 to 5.
    */
   private int scrollPhase;
   public boolean waiting;
   /**
    * Which of the 40 tile images the current map lists; loadImages loads, and releaseImages
    * replaces, only those.
    */
   public boolean[] imageLoaded;
   /**
    * Draw phase for drawWorld: 0 and 1 draw the full world, while 2 draws a white screen under the
    * player and HUD.
    */
   public int phase;
   /**
    * These five tables describe each tile index: the tile image it uses, its offset in cells
    * inside that image, and its size in 16-pixel cells. For example, tile 25 uses image 4 with
    * offset row 2 and size 4 by 1, so drawLayerB clips a 64-by-16 area and draws the image 32
    * pixels higher to show its third strip.
    */
   public static final int[] tileImageIndex = new int[]{
      0, 0, 1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8
   };
   public static final int[] tileOffsetX = new int[]{
      0, 0, 0, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 0, 0, 0, 0
   };
   public static final int[] tileOffsetY = new int[]{
      0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3
   };
   public static final int[] tileWidth = new int[]{
      2, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3
   };
   public static final int[] tileHeight = new int[]{
      2, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
   };
   /**
    * dialogLine is the current page in dialogPages; dialogChar is used as the index of the first
    * wrapped line shown on that page.
    */
   public byte dialogLine;
   public byte dialogChar;
   /**
    * Pixel height of one dialog text line: the font height plus 4.
    */
   private byte lineHeight;
   private int dialogWidth;
   private int dialogHeight;
   private byte blinkTimer;
   /**
    * Pages of dialog, each a pair whose element 1 is the text to wrap; startDialog puts emptyText
    * in element 0.
    */
   private String[][] dialogPages;
   /**
    * Hit rectangle of the last cell or platform found by getCollision. The checks below read it
    * and shift hitX or hitY to the position the caller should snap to.
    */
   private int hitX;
   private int hitY;
   private int hitW;
   private int hitH;
   /**
    * Outputs of moveEntity: the resolved position, the velocity left after blocking (set to 0 on a
    * stop), and moveState. moveState is 0 when resting or blocked, 1 while following ground or a
    * slope, 2 while unsupported, and 3 when the feet pass the bottom of the world.
    */
   public int resultX;
   public int resultY;
   public int velX;
   public int velY;
   public int moveState;

   /**
    * Builds the player, enemy and stage helpers with a back reference to this scene and
    * reallocates the shared tileImages array for 40 images. It ends with resetLevel, so the first
    * map and its images are loaded before the constructor returns.
    */
   public MapScene(GameCanvas canvas) {
      this.canvas = canvas;
      this.player = new Player2(canvas, this);
      this.enemies = new EnemyManager(canvas, this);
      this.platforms = new Stage(canvas, this);
      tileImages = new Image[40];
      this.imageLoaded = new boolean[40];
      this.scrollY = 0;
      this.lineHeight = (byte)(uiFont.getHeight() + 4);
      this.blinkTimer = 0;
      this.resetLevel();
   }

   /**
    * Bounds test against the world in pixels: x runs from 0 to worldWidth - 1 and y from 0 to
    * worldHeight - 1.
    */
   public final boolean inBounds(int x, int y) {
      boolean in = x >= 0 & y >= 0 & x < this.worldWidth & y < this.worldHeight;
      return in;
   }

   /**
    * True when the world rectangle touches the 176-by-208 view at the current camera. A right or
    * bottom edge lying exactly on the view's left or top still counts, because those tests use >=
    * 0.
    */
   public final boolean overlapsView(int x, int y, int w, int h) {
      boolean over = x - this.cameraX + w >= 0 & x - this.cameraX < 176 & y - this.cameraY + h >= 0 & y - this.cameraY < 208;
      return over;
   }

   // Returns -1 outside the map, otherwise the collision type at the point; platforms count as type 1.
   public final byte getCollision(int x, int y) {
      if (!this.inBounds(x, y)) {
         return -1;
      } else {
         // Pixel to cell. For example, x 37 gives column 2 and a hit rectangle starting at 32.
         int tileX = x >> 4;
         int tileY = y >> 4;
         byte tile = this.collisionMap[tileY][tileX];
         if (tile != -1) {
            this.hitX = tileX << 4;
            this.hitY = tileY << 4;
            this.hitW = 16;
            this.hitH = 16;
            return tile;
         } else {
            // Empty cells fall back to the stage's moving objects. A hit there reports a 57-by-21
            // box whose bottom is at that object's y, and returns type 1 so checkGround treats it
            // like other type 1 ground.
            int index = this.platforms.findEnemyAt(x, y);
            if (index != -1) {
               this.hitX = this.platforms.enemyX[index];
               this.hitY = this.platforms.enemyY[index] - 21;
               this.hitW = 57;
               this.hitH = 21;
               tile = 1;
            }

            return tile;
         }
      }
   }

   /**
    * Maps a tile index to a collision type: the listed indices set 1 and fall through to the
    * shared return, and every other index returns -1.
    */
   public final byte isSolidTile(int tile) {
      byte solid = -1;
      switch(tile) {
         case 5:
         case 6:
         case 7:
         case 12:
         case 13:
         case 30:
         case 31:
         case 32:
         case 37:
         case 38:
            solid = 1;
         default:
            return solid;
      }
   }

   /**
    * Probes the left edge x at four heights, bottom first, and reports the first type 0 hit; for h
    * 30 the probe rows are y+29, y+20, y+10 and y+1. On a hit, hitX becomes one pixel past the
    * obstacle's right side and hitY becomes y; moveEntity uses hitX as the new x when moving left.
    * Other types, including platforms, never block here.
    */
   public final boolean checkRightWall(int x, int y, int w, int h) {
      if (this.getCollision(x, y + h - 1) == 0) {
         this.hitX = this.hitX + this.hitW + 1;
         this.hitY = y;
         return true;
      } else if (this.getCollision(x, y + h * 2 / 3) == 0) {
         this.hitX = this.hitX + this.hitW + 1;
         this.hitY = y;
         return true;
      } else if (this.getCollision(x, y + h / 3) == 0) {
         this.hitX = this.hitX + this.hitW + 1;
         this.hitY = y;
         return true;
      } else if (this.getCollision(x, y + 1) == 0) {
         this.hitX = this.hitX + this.hitW + 1;
         this.hitY = y;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Mirror of checkRightWall on the right edge x + w. On a hit, hitX is one pixel left of the
    * obstacle, and moveEntity places the box at hitX - w.
    */
   public final boolean checkLeftWall(int x, int y, int w, int h) {
      if (this.getCollision(x + w, y + h - 1) == 0) {
         --this.hitX;
         this.hitY = y;
         return true;
      } else if (this.getCollision(x + w, y + h * 2 / 3) == 0) {
         --this.hitX;
         this.hitY = y;
         return true;
      } else if (this.getCollision(x + w, y + h / 3) == 0) {
         --this.hitX;
         this.hitY = y;
         return true;
      } else if (this.getCollision(x + w, y + 1) == 0) {
         --this.hitX;
         this.hitY = y;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Probes the row under the feet, y + h, at the left, middle and right. Any type 0 probe returns
    * true at once with hitY at that cell's top, which callers turn into y = hitY - h. Type 1
    * ground holds only if the feet crossed its top between prevY and y, so it can be passed from
    * below, and only the first probe that found type 1 is tested. For example, with h 20, a top at
    * 121, prevY 100 and y 103, 120 <= 121 and 123 >= 121, so the box lands.
    */
   public final boolean checkGround(int x, int y, int w, int h, int prevY) {
      int groundY1 = -1;
      int groundY2 = -1;
      int groundY3 = -1;
      byte tileLeft;
      if ((tileLeft = this.getCollision(x, y + h)) == 0) {
         this.hitX = x;
         this.hitY = this.hitY;
         return true;
      } else {
         if (tileLeft == 1) {
            groundY1 = this.hitY;
         }

         byte tileMid;
         if ((tileMid = this.getCollision(x + w / 2, y + h)) == 0) {
            this.hitX = x;
            this.hitY = this.hitY;
            return true;
         } else {
            if (tileMid == 1) {
               groundY2 = this.hitY;
            }

            byte tileRight;
            if ((tileRight = this.getCollision(x + w, y + h)) == 0) {
               this.hitX = x;
               this.hitY = this.hitY;
               return true;
            } else {
               if (tileRight == 1) {
                  groundY3 = this.hitY;
               }

               if (tileLeft == 1) {
                  if ((prevY + h <= groundY1) & (y + h >= groundY1)) {
                     return true;
                  }
               } else if (tileMid == 1) {
                  if ((prevY + h <= groundY2) & (y + h >= groundY2)) {
                     return true;
                  }
               } else if (tileRight == 1) {
                  if ((prevY + h <= groundY3) & (y + h >= groundY3)) {
                     return true;
                  }
               }

               return false;
            }
         }
      }
   }

   /**
    * True when any of the three foot probes finds type 0 or 1; -1 and other types move on to the
    * next probe, and the third probe decides alone.
    */
   public final boolean checkSlope(int x, int y, int w, int h) {
      byte tileLeft;
      if ((tileLeft = this.getCollision(x, y + h)) != 0 && tileLeft != 1) {
         byte tileMid;
         if ((tileMid = this.getCollision(x + w / 2, y + h)) != 0 && tileMid != 1) {
            byte tileRight;
            return (tileRight = this.getCollision(x + w, y + h)) == 0 || tileRight == 1;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Probes the top edge at four points inset one or two pixels from the sides. On a type 0 hit,
    * hitY moves to the obstacle's bottom, which moveEntity uses as the new y.
    */
   public final boolean checkCeiling(int x, int y, int w, int h) {
      if (this.getCollision(x + 1, y) == 0) {
         this.hitX = x;
         this.hitY += this.hitH;
         return true;
      } else if (this.getCollision(x + w / 3, y) == 0) {
         this.hitX = x;
         this.hitY += this.hitH;
         return true;
      } else if (this.getCollision(x + 2 * w / 3, y) == 0) {
         this.hitX = x;
         this.hitY += this.hitH;
         return true;
      } else if (this.getCollision(x + w - 2, y) == 0) {
         this.hitX = x;
         this.hitY += this.hitH;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Type 2 slope: within its cell the surface lies offX pixels below the top, so it rises toward
    * the left. For example, x 37 gives offX 5; with the feet at y + h = 55 (row 3, offY 7) they
    * are at or below the surface at 53, so hitY is 53. With the feet at 50 (offY 2) they are above
    * the surface and the check fails.
    */
   public final boolean checkSlopeUpLeft(int x, int y, int w, int h) {
      byte tile;
      if ((tile = this.getCollision(x, y + h)) == 2) {
         int tileX = x >> 4;
         int tileY = y + h >> 4;
         int offX = x - (tileX << 4);
         int offY;
         if ((offY = y + h - (tileY << 4)) >= offX) {
            this.hitX = x;
            this.hitY = (tileY << 4) + offX;
            return true;
         }
      }

      return false;
   }

   /**
    * Type 3 slope, probed at the right foot x + w: the surface lies 15 - offX below the cell top,
    * so it rises toward the right. For example, x + w at 40 gives offX 8, a surface 7 pixels below
    * the top, and the check holds once offY is at least 7.
    */
   public final boolean checkSlopeUpRight(int x, int y, int w, int h) {
      byte tile;
      if ((tile = this.getCollision(x + w, y + h)) == 3) {
         int tileX = x + w >> 4;
         int tileY = y + h >> 4;
         int offX = x + w - (tileX << 4);
         int offY;
         if ((offY = y + h - (tileY << 4)) >= 15 - offX) {
            this.hitX = x + w;
            this.hitY = (tileY << 4) + (15 - offX);
            return true;
         }
      }

      return false;
   }

   /**
    * Resolves one movement for a box and reports it through the result fields. Type 0 only tests
    * whether the box is supported where it stands, type 1 walks along ground and slopes, and type
    * 2 moves through the air. Each sub-step moves roundQuarter of the velocity, so a velocity of 8
    * moves 2 pixels.
    */
   public final void moveEntity(int moveType, int x, int y, int w, int h, int velX, int velY) {
      this.velX = velX;
      this.velY = velY;
      int subSteps;
      int s;
      int offX;
      int newY;
      // Support from ground or from either slope keeps moveState 0; anything else gives 2.
      if (moveType == 0) {
         this.resultX = x;
         this.resultY = y;
         this.moveState = 0;
         if (!this.checkGround(x, y, w, h, y)) {
            if (this.checkSlopeUpLeft(x, y, w, h)) {
               return;
            }

            if (this.checkSlopeUpRight(x, y, w, h)) {
               return;
            }

            this.moveState = 2;
            return;
         }
      } else if (moveType == 1) {
         // Large speeds are halved and the step count doubled until the speed is within 16 either
         // way, keeping each sub-step to at most 4 pixels. For example, velX 40 becomes 20 and
         // then 10, giving 4 sub-steps of roundQuarter(10) = 3 pixels. Assigning subSteps to s
         // ends the loop early after a stop or a fall.
         subSteps = 1;

         while(velX > 16 | velX < -16) {
            velX >>= 1;
            subSteps <<= 1;
         }

         for(s = 0; s < subSteps; ++s) {
            // A slope found with the box one pixel shorter means the feet are sunk into it, so the
            // box is lifted one pixel before the real slope test.
            if (this.checkSlopeUpLeft(x, y, w, h - 1)) {
               --y;
            } else if (this.checkSlopeUpRight(x, y, w, h - 1)) {
               --y;
            }

            // On a type 2 slope the box moves diagonally: x follows the speed and y shifts by the
            // same amount from the surface height, so moving right goes down this slope and moving
            // left goes up. Each blocked case undoes the diagonal step and zeroes velX.
            if (this.checkSlopeUpLeft(x, y, w, h)) {
               offX = this.roundQuarter(velX);
               newY = this.hitY - h;
               x = this.hitX + offX;
               y = newY + offX;
               if (offX > 0) {
                  // Passing maxCameraX + 176, the right edge of the furthest allowed view, undoes
                  // the step just as a wall would.
                  if (x + w > this.maxCameraX + 176) {
                     x -= offX;
                     y -= offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else if (this.checkGround(x, y, w, h, y)) {
                     y = this.hitY - h;
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 1;
                  } else if (this.checkLeftWall(x, y, w, h)) {
                     x -= offX;
                     y -= offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else {
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 1;
                  }
               } else if (offX < 0) {
                  // Going left of minCameraX is undone in the same way.
                  if (x < this.minCameraX) {
                     x -= offX;
                     y -= offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else if (this.checkRightWall(x, y, w, h)) {
                     x -= offX;
                     y -= offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else {
                     // Leaving the slope while climbing left drops the feet to the start of the
                     // next cell row; for example, feet at 47 give ((47 >> 4) + 1) << 4 = 48.
                     if (!this.checkSlopeUpLeft(x, y, w, h)) {
                        y = ((y + h >> 4) + 1 << 4) - h;
                     }

                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 1;
                  }
               } else {
                  this.resultX = x;
                  this.resultY = y;
                  this.moveState = 0;
               }
            } else if (this.checkSlopeUpRight(x, y, w, h)) {
               offX = this.roundQuarter(velX);
               x += offX;
               y -= offX;
               if (offX > 0) {
                  if (x + w > this.maxCameraX + 176) {
                     x -= offX;
                     y += offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else if (this.checkLeftWall(x, y, w, h)) {
                     x -= offX;
                     y += offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else {
                     if (!this.checkSlopeUpRight(x, y, w, h)) {
                        y = ((y + h >> 4) + 1 << 4) - h;
                     }

                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 1;
                  }
               } else if (offX < 0) {
                  if (x < this.minCameraX) {
                     x -= offX;
                     y += offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else if (this.checkGround(x, y, w, h, y)) {
                     y = this.hitY - h;
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 1;
                  } else if (this.checkRightWall(x, y, w, h)) {
                     x -= offX;
                     y += offX;
                     this.resultX = x;
                     this.resultY = y;
                     this.velX = 0;
                     this.moveState = 0;
                  } else {
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 1;
                  }
               } else {
                  this.resultX = x;
                  this.resultY = y;
                  this.moveState = 0;
               }
            } else {
               // Flat movement. The box is clamped to minCameraX or to the right edge of the
               // furthest allowed view, or is stopped beside a wall; a wall hit also ends the
               // sub-step loop.
               x += this.roundQuarter(velX);
               if (velX < 0) {
                  if (x < this.minCameraX) {
                     x = this.minCameraX;
                     this.velX = 0;
                  } else if (this.checkRightWall(x, y, w, h)) {
                     x = this.hitX;
                     s = subSteps;
                     this.velX = 0;
                  }
               } else if (velX >= 0) {
                  if (x + w > this.maxCameraX + 176) {
                     x = this.maxCameraX + 176 - w;
                     this.velX = 0;
                  } else if (this.checkLeftWall(x, y, w, h)) {
                     x = this.hitX - w;
                     s = subSteps;
                     this.velX = 0;
                  }
               }

               // After the move, a zero speed rests and solid ground or a slope keeps walking. A
               // downhill slope up to 15 pixels below is followed by snapping down onto it, and
               // anything else starts a fall and ends the loop.
               if (this.velX == 0) {
                  this.moveState = 0;
               } else if (this.checkGround(x, y, w, h, y)) {
                  if (this.checkSlopeUpLeft(x, y, w, h)) {
                     y = this.hitY - h;
                  } else if (this.checkSlopeUpRight(x, y, w, h)) {
                     y = this.hitY - h;
                  }

                  this.moveState = 1;
               } else if (this.checkSlopeUpLeft(x, y + 15, w, h)) {
                  y = this.hitY - h;
                  this.moveState = 1;
               } else if (this.checkSlopeUpRight(x, y + 15, w, h)) {
                  y = this.hitY - h;
                  this.moveState = 1;
               } else {
                  this.moveState = 2;
                  s = subSteps;
               }

               this.resultX = x;
               this.resultY = y;
            }
         }

         return;
      } else if (moveType == 2) {
         // Airborne steps are split until both speeds are within 12 either way, halving both
         // together so the direction of travel is kept.
         subSteps = 1;

         while(velX > 12 | velX < -12 | velY > 12 | velY < -12) {
            velX >>= 1;
            velY >>= 1;
            subSteps <<= 1;
         }

         for(s = 0; s < subSteps; ++s) {
            // Horizontal movement comes first. A wall pushes the box back beside it, and the view
            // bounds are applied afterward, so a bound wins when both apply.
            x += this.roundQuarter(velX);
            if (velX < 0) {
               if (this.checkRightWall(x, y, w, h)) {
                  x = this.hitX;
               }

               if (x < this.minCameraX) {
                  x = this.minCameraX;
               }
            } else if (velX >= 0) {
               if (this.checkLeftWall(x, y, w, h)) {
                  x = this.hitX - w;
               }

               if (x + w > this.maxCameraX + 176) {
                  x = this.maxCameraX + 176 - w;
               }
            }

            // newY keeps the y from before this vertical step, so checkGround can tell whether the
            // feet crossed a type 1 top during it.
            newY = y;
            y += this.roundQuarter(velY);
            if (velY != 0) {
               if (velY < 0) {
                  // Rising stops at a ceiling or at the top of the view, which zeroes velY and
                  // ends the loop.
                  if (this.checkCeiling(x, y, w, h)) {
                     y = this.hitY;
                     s = subSteps;
                     this.velY = 0;
                  } else if (y < this.cameraY) {
                     y = this.cameraY;
                     s = subSteps;
                     this.velY = 0;
                  }

                  this.resultX = x;
                  this.resultY = y;
                  this.moveState = 2;
               } else if (velY > 0) {
                  // Feet past the last world row report state 3 before any ground test.
                  if (y + h > this.worldHeight - 1) {
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 3;
                  } else if (this.checkGround(x, y, w, h, newY)) {
                     y = this.hitY - h;
                     s = subSteps;
                     this.velY = 0;
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 0;
                  } else if (!this.checkSlopeUpLeft(x, y, w, h) && !this.checkSlopeUpRight(x, y, w, h)) {
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 2;
                  } else {
                     y = this.hitY - h;
                     s = subSteps;
                     this.velX = 0;
                     this.velY = 0;
                     this.resultX = x;
                     this.resultY = y;
                     this.moveState = 0;
                  }
               }
            } else if (velY == 0) {
               // With no vertical speed the box keeps state 2 after its horizontal move.
               this.resultX = x;
               this.resultY = y;
               this.moveState = 2;
            }
         }

         return;
      }
   }

   /**
    * Works with doubled centres to stay in integers: 2*(x1 - x2) + (w1 - w2) is twice the distance
    * between the centres. Boxes that only touch at an edge count as overlapping; for example,
    * width-10 boxes at x 0 and x 10 give |dx| 20 <= 20.
    */
   public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int dx = (x1 - x2) * 2 + (w1 - w2);
      int dy = (y1 - y2) * 2 + (h1 - h2);
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      boolean overlap = dx <= w1 + w2 & dy <= h1 + h2;
      return overlap;
   }

   /**
    * Half-open: the right and bottom edges are outside the rectangle.
    */
   public final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
      boolean inRect = px >= rx & px < rx + rw & py >= ry & py < ry + rh;
      return inRect;
   }

   /**
    * Shows the first page from its first line, with a wrap width of 92 pixels and a box one line
    * tall.
    */
   private void initDialog() {
      this.dialogOpen = true;
      this.dialogLine = 0;
      this.dialogChar = 0;
      this.dialogWidth = 92;
      this.dialogHeight = this.lineHeight * 1;
      this.canvas.wrapText(this.dialogLines, this.dialogPages[this.dialogLine][1], this.dialogWidth);
   }

   /**
    * Wraps a single text into a one-page dialog and opens it; tick then sends input to
    * advanceDialog instead of the player.
    */
   public final void startDialog(String text) {
      this.dialogPages = new String[1][2];
      this.dialogPages[0][0] = emptyText;
      this.dialogPages[0][1] = text;
      this.initDialog();
   }

   /**
    * Done when the last wrapped line is showing on the last page; paintDialog hides the continue
    * mark then.
    */
   public final boolean isDialogDone() {
      boolean done = false;
      if (this.dialogChar + 1 >= this.canvas.getLineCount(this.dialogLines) && this.dialogLine + 1 == this.dialogPages.length) {
         done = true;
      }

      return done;
   }

   /**
    * Consumes the pending key on every call, resetting pressedKey to 100 (the no-key value tested
    * throughout) and clearing keyHeld. Keys 1 and 50 scroll back one line. Keys 6, 56 and 53 step
    * forward one line, then to the next page, then close the dialog. Returns true only on the call
    * that closes it.
    */
   public final boolean advanceDialog() {
      int key = pressedKey;
      pressedKey = 100;
      keyHeld = false;
      if (key == 100) {
         return false;
      } else {
         if (key != 1 && key != 50) {
            if (key != 6 && key != 56 && key != 53) {
               return false;
            }

            if (this.dialogChar + 1 < this.canvas.getLineCount(this.dialogLines)) {
               ++this.dialogChar;
               return false;
            }

            if (this.dialogLine + 1 < this.dialogPages.length) {
               ++this.dialogLine;
               this.dialogChar = 0;
               this.canvas.wrapText(this.dialogLines, this.dialogPages[this.dialogLine][1], this.dialogWidth);
               return false;
            }

            this.dialogOpen = false;
            return true;
         }

         if (this.dialogChar >= 1) {
            --this.dialogChar;
         }

         return false;
      }
   }

   /**
    * Wraps the page again every frame, so dialogLines always matches the current page.
    */
   public final void paintDialog(Graphics g) {
      this.canvas.wrapText(this.dialogLines, this.dialogPages[this.dialogLine][1], this.dialogWidth);
      // blinkTimer cycles 0 to 9, and the continue mark shows on 5 to 9, half of each cycle.
      ++this.blinkTimer;
      if (this.blinkTimer > 9) {
         this.blinkTimer = 0;
      }

      // The box sits 4 pixels above the bottom of the view and is the text height plus 16 tall.
      // For a 12-pixel font, lineHeight is 16, which gives a box starting at y 172, 32 pixels
      // tall, with text at y 180.
      int startY = 208 - this.dialogHeight - 16 - 4;
      int frameHeight = this.dialogHeight + 16;
      g.setClip(11, startY, 154, frameHeight);
      g.setColor(13561082);
      g.fillRect(11, 208 - this.dialogHeight - 16 - 4, 154, this.dialogHeight + 16);
      this.drawFrame(g, 11, startY, 155, frameHeight + 1);
      // The mark is left out once isDialogDone reports nothing more to show.
      if (this.blinkTimer > 4 && !this.isDialogDone()) {
         g.setClip(0, 0, 176, 208);
         g.drawImage(continueMarkImage, 88, 201, 33);
      }

      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.setFont(uiFont);

      // Only one line fits, starting at wrapped line dialogChar.
      for(int line = 0; line < 1 && line + this.dialogChar < this.canvas.getLineCount(this.dialogLines); ++line) {
         int y = 208 - this.dialogHeight - 8 + line * this.lineHeight - 4;
         g.drawString(this.canvas.getLine(this.dialogLines, this.dialogChar + line), 69, y, 20);
      }

      g.setClip(0, 0, 176, 208);
      g.drawImage(playerIconImage, 8, 201, 36);
      this.canvas.paintEdges(g, 4, 4);
   }

   /**
    * The corners are four adjacent 16-pixel cells of dialogImage, each picked by clipping to a
    * 16-by-16 area and shifting the image left by 0, 16, 32 or 48. The canvas helpers then fill
    * the bands between the corners.
    */
   public final void drawFrame(Graphics g, int x, int y, int w, int h) {
      int x0 = x;
      int y0 = y;
      g.setClip(x0, y0, 16, 16);
      g.drawImage(dialogImage, x0, y0, 20);
      x0 = x;
      y0 = y + h - 16 - 1;
      g.setClip(x0, y0, 16, 16);
      g.drawImage(dialogImage, x0 - 16, y0, 20);
      x0 = x + w - 16 - 1;
      y0 = y;
      g.setClip(x0, y0, 16, 16);
      g.drawImage(dialogImage, x0 - 32, y0, 20);
      x0 = x + w - 16 - 1;
      y0 = y + h - 16 - 1;
      g.setClip(x0, y0, 16, 16);
      g.drawImage(dialogImage, x0 - 48, y0, 20);
      this.canvas.paintHorizontalBand(g, x + 16, x + w - 16, y);
      this.canvas.paintBottomBand(g, x + 16, x + w - 16, y + h - 4 - 1);
      this.canvas.paintLeftBand(g, x, y + 16, y + h - 16 - 1);
      this.canvas.paintRightBand(g, x + w - 4 - 1, y + 16, y + h - 16 - 1);
   }

   /**
    * Starts the current stage from its first sub-map. Flags are cleared, the score is zeroed and
    * the helpers are reset, then loadLevel refills their arrays from the file and loadImages loads
    * what that map needs. Both branches set subMap to 0.
    */
   public final void resetLevel() {
      this.dialogOpen = false;
      this.quitRequested = false;
      this.resetState();
      if (stageIndex != 2 && stageIndex != 4) {
         subMap = 0;
      } else {
         subMap = 0;
      }

      this.player.reset();
      this.player.score = 0;
      this.platforms.reset();
      this.enemies.reset();
      this.loadLevel();
      this.loadImages();
   }

   /**
    * Per-attempt state shared by a fresh level and a retry. Setting lastPlayerX and lastPlayerY to
    * -1 makes the next updateCamera recompute both axes.
    */
   public final void resetState() {
      this.waiting = false;
      this.running = true;
      this.lastPlayerX = -1;
      this.lastPlayerY = -1;
      this.scrollPhase = 0;
      this.phase = 0;
      this.canvas.startFadeOut();
   }

   /**
    * Reloads the images that releaseImages replaced when play paused.
    */
   public final void resume() {
      gamePaused = false;
      this.loadImages();
   }

   /**
    * Only the play screen can open the quit prompt; modes 1, 2 and 3 ignore the request.
    */
   public final void requestExit() {
      if (this.mode != 1 & this.mode != 3 & this.mode != 2) {
         this.quitRequested = true;
      }

   }

   public final void update() {
      this.tick();
      this.updateView();
   }

   /**
    * Input goes to one place per frame, in priority order: the quit prompt, then an open dialog,
    * then the current mode.
    */
   public final void tick() {
      if (this.quitRequested) {
         // Key -7 closes the prompt. Key -6 leaves: images are released and scene 6 is swapped for
         // scene 2.
         if (pressedKey == -7) {
            this.quitRequested = false;
         } else if (pressedKey == -6) {
            this.quitRequested = false;
            gamePaused = true;
            this.releaseImages();
            this.canvas.unloadScene((byte)6);
            this.canvas.loadScene((byte)2);
         }

      } else if (this.dialogOpen) {
         this.advanceDialog();
      } else if (this.mode == 0) {
         this.handlePlayInput();
      } else if (this.mode == 1) {
         // Any key leaves the victory screen. Stage 0 goes on to the story scroll, starting from
         // the bottom of the view; other stages load scene 7.
         if (pressedKey != 100) {
            pressedKey = 100;
            keyHeld = false;
            this.releaseImages();
            if (stageIndex == 0) {
               this.mode = 2;
               this.scrollY = 208;
            } else {
               this.canvas.loadScene((byte)7);
            }
         }

      } else if (this.mode == 3) {
         this.handleRespawn();
      }
   }

   /**
    * A retry costs 20 score. With at least 20, key -6 restores health 200, stops the player, pays
    * 20 and reloads the current sub-map, whose loadLevel sets mode back to 0; key -7 gives up.
    * Below 20, any key gives up and returns to scene 2.
    */
   private void handleRespawn() {
      if (this.player.score >= 20) {
         if (pressedKey == -6) {
            pressedKey = 100;
            this.canvas.setLoadProgress(5);
            this.phase = 0;
            this.canvas.startFadeOut();
            this.player.health = 200;
            this.player.velX = 0;
            this.player.velY = 0;
            this.player.state = 0;
            this.player.score -= 20;
            this.resetState();
            this.canvas.setLoadProgress(35);
            this.loadLevel();
            this.canvas.setLoadProgress(100);
            this.canvas.setLoadProgress(-1);
            return;
         }

         if (pressedKey == -7) {
            keyHeld = false;
            pressedKey = 100;
            GameScreen.cursor = 0;
            this.releaseImages();
            this.canvas.unloadScene((byte)6);
            this.canvas.loadScene((byte)2);
            return;
         }
      } else if (pressedKey != 100) {
         keyHeld = false;
         pressedKey = 100;
         GameScreen.cursor = 0;
         this.releaseImages();
         this.canvas.unloadScene((byte)6);
         this.canvas.loadScene((byte)2);
         return;
      }

   }

   /**
    * Key -6 pauses: gamePaused is set, images are released and scene 2 is loaded, and resume later
    * reloads the images. Other keys go to the player, and a held key stays in pressedKey so the
    * player sees it again on the next frame.
    */
   private void handlePlayInput() {
      if (pressedKey == -6) {
         gamePaused = true;
         pressedKey = 100;
         keyHeld = true;
         this.releaseImages();
         this.canvas.unloadScene((byte)6);
         this.canvas.loadScene((byte)2);
      } else {
         this.player.handleKey(pressedKey);
         if (!keyHeld) {
            pressedKey = 100;
         }

      }
   }

   /**
    * Nothing moves while a dialog or the quit prompt is open. Music plays outside modes 1 to 3 and
    * is stopped on those screens on every update.
    */
   private void updateView() {
      if (!this.dialogOpen && !this.quitRequested) {
         switch(this.mode) {
            case 1:
            case 2:
            case 3:
               this.canvas.music.stop();
               break;
            default:
               this.canvas.music.play();
         }

         // Only play advances the world; mode 2 only scrolls the story text.
         if (this.mode == 0) {
            this.updateAll();
         } else if (this.mode == 2) {
            this.decreaseScroll();
         }

      }
   }

   private void decreaseScroll() {
      this.scrollY -= 2;
   }

   /**
    * Each stage advances when the player passes a fixed point past the right and above a height,
    * or in some sub-maps when the boss is gone and fewer than 15 hazards remain. subMap selects the
    * sub-map, and incrementing it before loadLevel loads the next map of the stage.
    */
   private void checkTriggers() {
      if (stageIndex == 0) {
         if (this.player.posX >= 2180 & this.player.posY <= 96) {
            this.releaseImages();
            this.canvas.advanceStage(0);
            this.finishStage();
            return;
         }
      } else if (stageIndex == 1) {
         if (subMap == 0) {
            // Moving to the next sub-map releases the old images, reloads map and images in place
            // and stays in mode 0. A stage end goes through advanceStage and finishStage instead,
            // which switches to the victory screen.
            if (this.player.posX >= 2612 & this.player.posY <= 176) {
               this.canvas.setLoadProgress(5);
               this.releaseImages();
               ++subMap;
               this.loadLevel();
               this.loadImages();
               this.canvas.setLoadProgress(-1);
               return;
            }
         } else if (subMap == 1) {
            if (this.player.posX >= 2596 & this.player.posY <= 80) {
               this.releaseImages();
               this.canvas.advanceStage(0);
               this.finishStage();
               return;
            }
         }
      } else if (stageIndex == 2) {
         if (subMap == 0) {
            if (this.player.posX >= 2612 & this.player.posY <= 176) {
               this.canvas.setLoadProgress(5);
               this.releaseImages();
               ++subMap;
               this.loadLevel();
               this.loadImages();
               this.canvas.setLoadProgress(-1);
               return;
            }
         } else if (subMap == 1) {
            if (this.player.posX >= 2612 & this.player.posY <= 176) {
               this.canvas.setLoadProgress(5);
               this.releaseImages();
               ++subMap;
               this.loadLevel();
               this.loadImages();
               this.canvas.setLoadProgress(-1);
               return;
            }
         } else if (subMap == 2) {
            // The last sub-map of this stage ends on enemy state rather than position: no boss
            // left and fewer than 15 hazards.
            if (this.enemies.bossActive == 0 & this.platforms.hazardCount < 15) {
               this.releaseImages();
               this.canvas.advanceStage(0);
               this.finishStage();
               return;
            }
         }
      } else if (stageIndex == 3) {
         if (subMap == 0) {
            if (this.player.posX >= 2804 & this.player.posY <= 128) {
               this.canvas.setLoadProgress(5);
               this.releaseImages();
               ++subMap;
               this.loadLevel();
               this.loadImages();
               this.canvas.setLoadProgress(-1);
               return;
            }
         } else if (subMap == 1) {
            if (this.player.posX >= 2756 & this.player.posY <= 160) {
               this.releaseImages();
               this.canvas.advanceStage(0);
               this.finishStage();
               return;
            }
         }
      } else if (stageIndex == 4) {
         if (subMap == 0) {
            if (this.player.posX >= 2964 & this.player.posY <= 80) {
               this.canvas.setLoadProgress(5);
               this.releaseImages();
               ++subMap;
               this.loadLevel();
               this.loadImages();
               this.canvas.setLoadProgress(-1);
               return;
            }
         } else if (subMap == 1) {
            if (this.player.posX >= 2788 & this.player.posY <= 192) {
               this.canvas.setLoadProgress(5);
               this.releaseImages();
               ++subMap;
               this.loadLevel();
               this.loadImages();
               this.canvas.setLoadProgress(-1);
               return;
            }
         } else if (subMap == 2 && (this.enemies.ufoActive == 0 & this.platforms.hazardCount < 15)) {
            this.releaseImages();
            this.canvas.advanceStage(0);
            this.finishStage();
         }
      }
   }

   /**
    * The camera follows movement and triggers run last, so both see this frame's positions.
    */
   private void updateAll() {
      this.player.update();
      this.enemies.update();
      this.platforms.update();
      this.updateCamera();
      this.checkTriggers();
   }

   private void loadLevel() {
      // Image flags are cleared first; the file's image list then sets the ones this map uses.
      for(int i = 0; i < 40; ++i) {
         this.imageLoaded[i] = false;
      }

      int mapIndex = 0;

      // The map number is the sum of mapsPerStage over earlier stages plus subMap, which here
      // counts sub-maps within the current stage. For example, stage 2 with mapsPerStage starting
      // {1, 2} and subMap 1 gives 1 + 2 + 1 = 4.
      for(int i = 0; i <= stageIndex; ++i) {
         if (i < stageIndex) {
            mapIndex += mapsPerStage[i];
         } else if (i == stageIndex) {
            mapIndex += subMap;
         }
      }

      // The file is named after the map number, for example /m4.map for map 4. A missing file or
      // short read ends in the catch below, leaving the map partly loaded.
      InputStream inputStream = this.getClass().getResourceAsStream("/m" + mapIndex + ".map");
      DataInputStream reader = new DataInputStream(inputStream);

      try {
         // The file starts with the column and row counts, followed by one pair of bytes per cell
         // for layers A and B, stored column by column. Collision starts empty, and buildCollision
         // fills it once all objects are read.
         this.mapCols = reader.readInt();
         this.mapRows = reader.readInt();
         this.tileLayerA = new byte[this.mapRows][this.mapCols];
         this.tileLayerB = new byte[this.mapRows][this.mapCols];
         this.collisionMap = new byte[this.mapRows][this.mapCols];

         for(int col = 0; col < this.mapCols; ++col) {
            for(int row = 0; row < this.mapRows; ++row) {
               this.tileLayerA[row][col] = reader.readByte();
               this.tileLayerB[row][col] = reader.readByte();
               this.collisionMap[row][col] = -1;
            }
         }

         // Cells are 16 pixels. The right bound leaves the view's right edge on the last pixel
         // column; for example, 100 columns give 1600 - 1 - 176 = 1423.
         this.worldWidth = this.mapCols << 4;
         this.worldHeight = this.mapRows << 4;
         this.minCameraX = 0;
         this.setWorldRightBound(this.worldWidth - 1 - 176);

         int imageCount = reader.readInt();
         for(int ix = 0; ix < imageCount; ++ix) {
            int imageIndex = reader.readInt();
            // Each listed image index must be below 40, the size of imageLoaded and tileImages.
            this.imageLoaded[imageIndex] = true;
         }

         // Each object group is a count followed by that many records of ints. Positions are in
         // cells and are shifted by 4 into pixels, with most y values plus 16 so they refer to the
         // bottom of their cell. Each count is also copied into a second field that loadImages and
         // releaseImages test.
         this.platforms.coinCount = reader.readInt();
         this.platforms.bonusCount = this.platforms.coinCount;
         this.platforms.coinX = new int[this.platforms.coinCount];
         this.platforms.coinY = new int[this.platforms.coinCount];
         this.platforms.coinFrame = new int[this.platforms.coinCount];
         this.platforms.coinAnim = new int[this.platforms.coinCount];

         for(int ix = 0; ix < this.platforms.coinCount; ++ix) {
            this.platforms.coinX[ix] = reader.readInt() << 4;
            this.platforms.coinY[ix] = (reader.readInt() << 4) + 16;
            this.platforms.coinFrame[ix] = reader.readInt();
            this.platforms.coinAnim[ix] = 0;
         }

         this.platforms.birdCount = reader.readInt();
         this.platforms.batCount = this.platforms.birdCount;
         this.platforms.birdX = new int[this.platforms.birdCount];
         this.platforms.birdY = new int[this.platforms.birdCount];
         this.platforms.birdKind = new int[this.platforms.birdCount];
         this.platforms.birdMinX = new int[this.platforms.birdCount];
         this.platforms.birdMaxX = new int[this.platforms.birdCount];
         this.platforms.birdMinY = new int[this.platforms.birdCount];
         this.platforms.birdMaxY = new int[this.platforms.birdCount];
         this.platforms.birdSpeedX = new int[this.platforms.birdCount];
         this.platforms.birdSpeedY = new int[this.platforms.birdCount];
         this.platforms.birdFrame = new int[this.platforms.birdCount];

         for(int ix = 0; ix < this.platforms.birdCount; ++ix) {
            // The fourth value is the other end of the patrol, so min and max order the range
            // whichever side it lies on; vertical travel is 10 pixels each side of the start.
            int minX2 = reader.readInt() << 4;
            this.platforms.birdX[ix] = minX2;
            this.platforms.birdY[ix] = (reader.readInt() << 4) + 16;
            this.platforms.birdKind[ix] = reader.readInt();
            int rangeX = reader.readInt() << 4;
            this.platforms.birdFrame[ix] = 0;
            this.platforms.birdMinX[ix] = this.canvas.min(minX2, rangeX);
            this.platforms.birdMaxX[ix] = this.canvas.max(minX2, rangeX);
            this.platforms.birdMinY[ix] = this.platforms.birdY[ix] - 10;
            this.platforms.birdMaxY[ix] = this.platforms.birdY[ix] + 10;
            this.platforms.birdSpeedX[ix] = 2;
            this.platforms.birdSpeedY[ix] = 1;
         }

         this.platforms.spriteCount = reader.readInt();
         this.platforms.stompCount = this.platforms.spriteCount;
         this.platforms.spriteX = new int[this.platforms.spriteCount];
         this.platforms.spriteY = new int[this.platforms.spriteCount];
         this.platforms.spriteFrame = new int[this.platforms.spriteCount];
         this.platforms.spriteMinX = new int[this.platforms.spriteCount];
         this.platforms.spriteMaxX = new int[this.platforms.spriteCount];
         this.platforms.spriteMinY = new int[this.platforms.spriteCount];
         this.platforms.spriteMaxY = new int[this.platforms.spriteCount];
         this.platforms.spriteVelX = new int[this.platforms.spriteCount];
         this.platforms.spriteVelY = new int[this.platforms.spriteCount];
         this.platforms.spriteAnim = new int[this.platforms.spriteCount];

         for(int ix = 0; ix < this.platforms.spriteCount; ++ix) {
            int minX2 = reader.readInt() << 4;
            this.platforms.spriteX[ix] = minX2;
            this.platforms.spriteY[ix] = (reader.readInt() << 4) + 16;
            this.platforms.spriteFrame[ix] = reader.readInt();
            int rangeX = reader.readInt() << 4;
            this.platforms.spriteAnim[ix] = 0;
            this.platforms.spriteMinX[ix] = this.canvas.min(minX2, rangeX);
            this.platforms.spriteMaxX[ix] = this.canvas.max(minX2, rangeX);
            this.platforms.spriteMinY[ix] = this.platforms.spriteY[ix] - 10;
            this.platforms.spriteMaxY[ix] = this.platforms.spriteY[ix] + 10;
            this.platforms.spriteVelX[ix] = 1;
            this.platforms.spriteVelY[ix] = 1;
         }

         this.platforms.flyerCount = reader.readInt();
         this.platforms.spinnerCount = this.platforms.flyerCount;
         this.platforms.flyerX = new int[this.platforms.flyerCount];
         this.platforms.flyerY = new int[this.platforms.flyerCount];
         this.platforms.flyerAnim = new int[this.platforms.flyerCount];
         this.platforms.flyerCooldown = new int[this.platforms.flyerCount];

         for(int ix = 0; ix < this.platforms.flyerCount; ++ix) {
            this.platforms.flyerX[ix] = reader.readInt() << 4;
            this.platforms.flyerY[ix] = (reader.readInt() << 4) + 16;
            this.platforms.flyerAnim[ix] = 0;
            this.platforms.flyerCooldown[ix] = -1;
         }

         this.platforms.enemyCount = reader.readInt();
         this.platforms.sentryCount = this.platforms.enemyCount;
         this.platforms.enemyX = new int[this.platforms.enemyCount];
         this.platforms.enemyY = new int[this.platforms.enemyCount];
         this.platforms.enemyKind = new int[this.platforms.enemyCount];
         this.platforms.enemyAnim = new int[this.platforms.enemyCount];
         this.platforms.enemyVelX = new int[this.platforms.enemyCount];
         this.platforms.enemyVelY = new int[this.platforms.enemyCount];
         this.platforms.enemyMinX = new int[this.platforms.enemyCount];
         this.platforms.enemyMaxX = new int[this.platforms.enemyCount];
         this.platforms.enemyMinY = new int[this.platforms.enemyCount];
         this.platforms.enemyMaxY = new int[this.platforms.enemyCount];

         for(int ix = 0; ix < this.platforms.enemyCount; ++ix) {
            int startX = reader.readInt() << 4;
            int startY = (reader.readInt() << 4) + 16;
            int kind = reader.readInt();
            int endX = reader.readInt() << 4;
            int endY = (reader.readInt() << 4) + 16;
            this.platforms.enemyX[ix] = startX;
            this.platforms.enemyY[ix] = startY;
            this.platforms.enemyKind[ix] = kind;
            this.platforms.enemyAnim[ix] = 0;
            this.platforms.enemyVelX[ix] = 2;
            // Kind 2 gets a zero-size range and no vertical speed; other kinds move between the
            // start and end points read from the file.
            if (kind == 2) {
               this.platforms.enemyMinX[ix] = startX;
               this.platforms.enemyMaxX[ix] = startX;
               this.platforms.enemyMinY[ix] = startY;
               this.platforms.enemyMaxY[ix] = startY;
               this.platforms.enemyVelY[ix] = 0;
            } else {
               this.platforms.enemyMinX[ix] = this.canvas.min(startX, endX);
               this.platforms.enemyMaxX[ix] = this.canvas.max(startX, endX);
               this.platforms.enemyMinY[ix] = this.canvas.min(startY, endY);
               this.platforms.enemyMaxY[ix] = this.canvas.max(startY, endY);
               this.platforms.enemyVelY[ix] = 4;
            }
         }

         // For stages up to 2, only one int is read and ignored. Later stages read a second coin
         // group that replaces the one read above, and its count also replaces bonusCount.
         if (stageIndex <= 2) {
            reader.readInt();
         } else {
            this.platforms.coinCount = reader.readInt();
            this.platforms.bonusCount = this.platforms.coinCount;
            this.platforms.coinX = new int[this.platforms.coinCount];
            this.platforms.coinY = new int[this.platforms.coinCount];
            this.platforms.coinFrame = new int[this.platforms.coinCount];
            this.platforms.coinAnim = new int[this.platforms.coinCount];

            for(int ix = 0; ix < this.platforms.coinCount; ++ix) {
               this.platforms.coinX[ix] = reader.readInt() << 4;
               this.platforms.coinY[ix] = (reader.readInt() << 4) + 16;
               this.platforms.coinFrame[ix] = reader.readInt();
               this.platforms.coinAnim[ix] = 0;
            }
         }

         this.platforms.climbCount = reader.readInt();
         this.platforms.climbX = new int[this.platforms.climbCount];
         this.platforms.climbY = new int[this.platforms.climbCount];

         for(int ix = 0; ix < this.platforms.climbCount; ++ix) {
            this.platforms.climbX[ix] = reader.readInt() << 4;
            this.platforms.climbY[ix] = reader.readInt() << 4;
         }

         this.platforms.hillCount = reader.readInt();
         this.platforms.hillX = new int[this.platforms.hillCount];
         this.platforms.hillY = new int[this.platforms.hillCount];

         for(int ix = 0; ix < this.platforms.hillCount; ++ix) {
            this.platforms.hillX[ix] = reader.readInt() << 4;
            this.platforms.hillY[ix] = reader.readInt() << 4;
         }

         this.platforms.cloudPieceCount = reader.readInt();
         this.platforms.cloudPieceX = new int[this.platforms.cloudPieceCount];
         this.platforms.cloudPieceY = new int[this.platforms.cloudPieceCount];

         for(int ix = 0; ix < this.platforms.cloudPieceCount; ++ix) {
            this.platforms.cloudPieceX[ix] = reader.readInt() << 4;
            this.platforms.cloudPieceY[ix] = reader.readInt() << 4;
         }

         this.platforms.projectileCount = reader.readInt();
         // Projectile arrays get 20 slots beyond the file count; only the listed entries are
         // filled here.
         this.platforms.projX = new int[this.platforms.projectileCount + 20];
         this.platforms.projY = new int[this.platforms.projectileCount + 20];
         this.platforms.projKind = new int[this.platforms.projectileCount + 20];
         this.platforms.projState = new int[this.platforms.projectileCount + 20];
         this.platforms.projStateTime = new int[this.platforms.projectileCount + 20];
         this.platforms.projVelX = new int[this.platforms.projectileCount + 20];
         this.platforms.projWobble = new int[this.platforms.projectileCount + 20];
         this.platforms.projAnim = new int[this.platforms.projectileCount + 20];

         for(int ix = 0; ix < this.platforms.projectileCount; ++ix) {
            this.platforms.projX[ix] = reader.readInt() << 4;
            this.platforms.projY[ix] = reader.readInt() << 4;
            this.platforms.projKind[ix] = reader.readInt();
            this.platforms.projState[ix] = 0;
            this.platforms.projStateTime[ix] = 0;
            this.platforms.projVelX[ix] = 1;
            this.platforms.projWobble[ix] = 0;
            this.platforms.projAnim[ix] = 0;
         }

         this.enemies.crawlerCount = reader.readInt();
         this.enemies.crawlerSpawnTimer = this.enemies.crawlerCount;
         // Crawler arrays get 10 slots beyond the file count. Each listed crawler starts not
         // alive, with health 100 and all timers and speeds at 0.
         this.enemies.crawlerX = new int[this.enemies.crawlerCount + 10];
         this.enemies.crawlerY = new int[this.enemies.crawlerCount + 10];
         this.enemies.crawlerFacing = new byte[this.enemies.crawlerCount + 10];
         this.enemies.crawlerHealth = new int[this.enemies.crawlerCount + 10];
         this.enemies.crawlerTimer = new int[this.enemies.crawlerCount + 10];
         this.enemies.crawlerState = new int[this.enemies.crawlerCount + 10];
         this.enemies.crawlerVelX = new int[this.enemies.crawlerCount + 10];
         this.enemies.crawlerAlive = new boolean[this.enemies.crawlerCount + 10];

         for(int ix = 0; ix < this.enemies.crawlerCount; ++ix) {
            this.enemies.crawlerX[ix] = reader.readInt() << 4;
            this.enemies.crawlerY[ix] = (reader.readInt() << 4) + 16;
            this.enemies.crawlerFacing[ix] = 0;
            this.enemies.crawlerHealth[ix] = 100;
            this.enemies.crawlerTimer[ix] = 0;
            this.enemies.crawlerState[ix] = 0;
            this.enemies.crawlerVelX[ix] = 0;
            this.enemies.crawlerAlive[ix] = false;
         }

         this.enemies.enemyCount = reader.readInt();
         this.enemies.scrollOffset = this.enemies.enemyCount;
         this.enemies.xPos = new int[this.enemies.enemyCount];
         this.enemies.yPos = new int[this.enemies.enemyCount];
         this.enemies.frame = new int[this.enemies.enemyCount];
         this.enemies.velX = new int[this.enemies.enemyCount];
         this.enemies.velY = new int[this.enemies.enemyCount];
         this.enemies.health = new int[this.enemies.enemyCount];
         this.enemies.state = new int[this.enemies.enemyCount];
         this.enemies.facing = new byte[this.enemies.enemyCount];
         this.enemies.subTimer = new int[this.enemies.enemyCount];

         for(int ix = 0; ix < this.enemies.enemyCount; ++ix) {
            this.enemies.xPos[ix] = reader.readInt() << 4;
            this.enemies.yPos[ix] = (reader.readInt() << 4) + 16;
            this.enemies.frame[ix] = 0;
            this.enemies.velX[ix] = 0;
            this.enemies.velY[ix] = 0;
            this.enemies.health[ix] = 50;
            this.enemies.state[ix] = 0;
            this.enemies.facing[ix] = 0;
            this.enemies.subTimer[ix] = 0;
         }

         this.enemies.flyerCount = reader.readInt();
         this.enemies.flyerTotal = this.enemies.flyerCount;
         // The enemy helper's flyers likewise get 10 spare slots and start not alive, with health
         // 150.
         this.enemies.flyerX = new int[this.enemies.flyerCount + 10];
         this.enemies.flyerY = new int[this.enemies.flyerCount + 10];
         this.enemies.flyerFacing = new byte[this.enemies.flyerCount + 10];
         this.enemies.flyerHealth = new int[this.enemies.flyerCount + 10];
         this.enemies.flyerTimer = new int[this.enemies.flyerCount + 10];
         this.enemies.flyerState = new int[this.enemies.flyerCount + 10];
         this.enemies.flyerVelX = new int[this.enemies.flyerCount + 10];
         this.enemies.flyerAlive = new boolean[this.enemies.flyerCount + 10];

         for(int ix = 0; ix < this.enemies.flyerCount; ++ix) {
            this.enemies.flyerX[ix] = reader.readInt() << 4;
            this.enemies.flyerY[ix] = (reader.readInt() << 4) + 16;
            this.enemies.flyerFacing[ix] = 0;
            this.enemies.flyerHealth[ix] = 150;
            this.enemies.flyerTimer[ix] = 0;
            this.enemies.flyerState[ix] = 0;
            this.enemies.flyerVelX[ix] = 0;
            this.enemies.flyerAlive[ix] = false;
         }

         // The boss and ufo records follow their counts only when the count is positive. The
         // counts are copied to bossTotal and ufoTotal, which the image loaders test, while
         // checkTriggers waits for bossActive and ufoActive to reach 0.
         this.enemies.bossActive = reader.readInt();
         this.enemies.bossTotal = this.enemies.bossActive;
         if (this.enemies.bossActive > 0) {
            this.enemies.bossX = reader.readInt() << 4;
            this.enemies.bossY = reader.readInt() << 4;
            this.enemies.bossMinY = this.enemies.bossY - 8;
            this.enemies.bossMaxY = this.enemies.bossY + 8;
            this.enemies.bossVelY = 1;
            this.enemies.bossHealth = 800;
            this.enemies.bossTimer = 0;
            this.enemies.bossState = 0;
         }

         this.enemies.ufoActive = reader.readInt();
         this.enemies.ufoTotal = this.enemies.ufoActive;
         if (this.enemies.ufoActive > 0) {
            this.enemies.ufoX = reader.readInt() << 4;
            this.enemies.ufoY = (reader.readInt() << 4) + 16;
            this.enemies.ufoTargetX = this.enemies.ufoX;
            this.enemies.ufoTargetY = this.enemies.ufoY;
            this.enemies.ufoHealth = 1000;
            this.enemies.ufoTimer = 0;
            this.enemies.ufoCooldown = 0;
            this.enemies.ufoState = 0;
            this.enemies.ufoVelX = 0;
            this.enemies.ufoVelY = 0;
            this.enemies.ufoFacing = 0;
            this.enemies.ufoShots = 0;
         }

         this.platforms.segmentCount = reader.readInt();
         this.platforms.segmentCountdown = 0;
         this.platforms.activeSegment = -1;
         this.platforms.nextSegment = 0;
         this.platforms.segmentStartX = new int[this.platforms.segmentCount];
         this.platforms.segmentEndX = new int[this.platforms.segmentCount];
         this.platforms.segmentTrigger = new int[this.platforms.segmentCount];
         this.platforms.segmentScroll = new int[this.platforms.segmentCount];
         this.platforms.segmentTargetX = new int[this.platforms.segmentCount];

         for(int ix = 0; ix < this.platforms.segmentCount; ++ix) {
            this.platforms.segmentStartX[ix] = reader.readInt() << 4;
            this.platforms.segmentEndX[ix] = reader.readInt() << 4;
            this.platforms.segmentTrigger[ix] = reader.readInt();
            this.platforms.segmentScroll[ix] = reader.readInt() << 4;
            this.platforms.segmentTargetX[ix] = reader.readInt() << 4;
         }

         this.platforms.eventCount = reader.readInt();
         this.platforms.eventX = new int[this.platforms.eventCount];
         this.platforms.eventY = new int[this.platforms.eventCount];
         this.platforms.eventTrigger = new int[this.platforms.eventCount];
         this.platforms.eventKind = new int[this.platforms.eventCount];
         this.platforms.eventTimer = new int[this.platforms.eventCount];

         for(int ix = 0; ix < this.platforms.eventCount; ++ix) {
            // Event values are stored as read, with no shift into pixels.
            this.platforms.eventX[ix] = reader.readInt();
            this.platforms.eventY[ix] = reader.readInt();
            this.platforms.eventTrigger[ix] = reader.readInt();
            this.platforms.eventKind[ix] = reader.readInt();
            this.platforms.eventTimer[ix] = reader.readInt();
         }

         this.player.spotCount = reader.readInt();
         this.player.spotX = new int[this.player.spotCount];
         this.player.spotY = new int[this.player.spotCount];
         this.player.spotTip = new int[this.player.spotCount];
         this.player.spotActive = new boolean[this.player.spotCount];

         for(int ix = 0; ix < this.player.spotCount; ++ix) {
            this.player.spotX[ix] = reader.readInt() << 4;
            // Spot y adds 32 rather than 16, and every spot starts active.
            this.player.spotY[ix] = (reader.readInt() << 4) + 32;
            this.player.spotTip[ix] = reader.readInt();
            this.player.spotActive[ix] = true;
         }

         // Collision is built only after the stage flyers are read, because their cells are marked
         // solid. The player start comes from per-map tables indexed by the same map number, in
         // cells, and one updateCamera call frames the first frame on the player.
         this.buildCollision();
         this.player.posX = Player2.unitWeights[mapIndex] << 4;
         this.player.posY = Player2.altWeights[mapIndex] << 4;
         this.mode = 0;
         this.updateCamera();
      } catch (Exception e) {
         // Errors are printed and the load stops; the stream is closed below in either case.
         e.printStackTrace();
      }

      try {
         reader.close();
      } catch (Exception e) {
      }

   }

   /**
    * Skipped on the story, fail and victory screens. Progress from 10 to 100 is reported as groups
    * load, and each optional image is loaded only when the map has that object group, matching the
    * tests in releaseImages.
    */
   public final void loadImages() {
      if (this.mode != 2 && this.mode != 3) {
         if (this.mode == 1) {
            return;
         }

         this.canvas.setLoadProgress(10);

         for(int i = 0; i < 40; ++i) {
            if (this.imageLoaded[i]) {
               // Tile images are loaded using their index as the name.
               tileImages[i] = this.canvas.loadImage("" + i);
            }
         }

         this.canvas.setLoadProgress(20);
         playerClimbImage = this.canvas.loadImage("playerclimb");
         playerAttackImage = this.canvas.loadImage("playerattack");
         this.canvas.setLoadProgress(25);
         playerJumpImage = this.canvas.loadImage("playerjump");
         playerBubbleImage = this.canvas.loadImage("playerbubble");
         playerStatusImage = this.canvas.loadImage("playerstatus");
         dustImage = this.canvas.loadImage("dust");
         this.canvas.setLoadProgress(30);
         playerUltimateImage = this.canvas.loadImage("playerbaosha");
         playerFishImage = this.canvas.loadImage("playerfish");
         this.canvas.setLoadProgress(35);
         // Stages below 3 use one background and later stages use another.
         backgroundImage = this.canvas.loadImage(stageIndex < 3 ? "bg0" : "bg1");
         if (this.enemies.scrollOffset > 0) {
            fishImage = this.canvas.loadImage("fish");
         }

         this.canvas.setLoadProgress(40);
         numberImage = this.canvas.loadImage("number");
         if (this.platforms.bonusCount > 0) {
            seaweedImage = this.canvas.loadImage(stageIndex > 2 ? "shuicao1" : "shuicao");
         }

         this.canvas.setLoadProgress(50);
         if (this.enemies.crawlerSpawnTimer > 0) {
            crabImage = this.canvas.loadImage("xie");
            crabAttackImage = this.canvas.loadImage("xieattack");
         }

         if (this.enemies.flyerTotal > 0) {
            beastImage = this.canvas.loadImage("shou");
            beastClubImage = this.canvas.loadImage("shougun");
         }

         waterPillarImage = this.canvas.loadImage("shuizhu");
         this.canvas.setLoadProgress(60);
         if (this.platforms.batCount > 0) {
            smallFishImage = this.canvas.loadImage("ifish");
         }

         if (this.platforms.stompCount > 0) {
            tinyFishImage = this.canvas.loadImage("fish3");
         }

         if (this.enemies.bossTotal > 0 || this.enemies.ufoTotal > 0) {
            bossHealthImage = this.canvas.loadImage("bossblood");
         }

         this.canvas.setLoadProgress(70);
         if (this.platforms.spinnerCount > 0) {
            rockImage = this.canvas.loadImage("rock");
         }

         if (this.platforms.sentryCount > 0) {
            turtleImage = this.canvas.loadImage("gui");
         }

         this.canvas.setLoadProgress(80);
         if (this.enemies.bossTotal > 0) {
            sharkImage = this.canvas.loadImage("sha");
            sharkWeaponImage = this.canvas.loadImage("shaweapon");
         }

         explosionImage = this.canvas.loadImage("explosion");
         this.canvas.setLoadProgress(90);
         if (this.enemies.ufoTotal > 0) {
            octopusImage = this.canvas.loadImage("zhang");
            this.canvas.loadImage("zhangbubble");
            octopusSpinImage = this.canvas.loadImage("zhangxuan");
            octopusHitImage = this.canvas.loadImage("zhangbeattacked");
         }

         if (this.platforms.cloudPieceCount > 0) {
            boatImage = this.canvas.loadImage("boat");
         }

         if (this.platforms.hillCount > 0) {
            palaceImage = this.canvas.loadImage("gongdian");
         }

         scoreDigitsImage = this.canvas.loadImage("number1");
         this.canvas.setLoadProgress(100);
         playerIconImage = this.canvas.loadImage("iconplayer");
         conchImage = this.canvas.loadImage("conch");
         sparkleImage = this.canvas.loadImage("shanguang");
      }
   }

   /**
    * Music stops in every mode. Images are swapped for the canvas placeholder only in play mode,
    * under the same conditions loadImages uses, so the fields it set no longer hold the loaded
    * images.
    */
   public final void releaseImages() {
      this.canvas.music.stop();
      if (this.mode != 2 && this.mode != 3) {
         if (this.mode == 1) {
            return;
         }

         for(int i = 0; i < 40; ++i) {
            if (this.imageLoaded[i]) {
               tileImages[i] = GameCanvas.getPlaceholderImage();
            }
         }

         playerClimbImage = GameCanvas.getPlaceholderImage();
         playerAttackImage = GameCanvas.getPlaceholderImage();
         playerJumpImage = GameCanvas.getPlaceholderImage();
         playerBubbleImage = GameCanvas.getPlaceholderImage();
         playerStatusImage = GameCanvas.getPlaceholderImage();
         dustImage = GameCanvas.getPlaceholderImage();
         playerFishImage = GameCanvas.getPlaceholderImage();
         playerUltimateImage = GameCanvas.getPlaceholderImage();
         backgroundImage = GameCanvas.getPlaceholderImage();
         if (this.enemies.scrollOffset > 0) {
            fishImage = GameCanvas.getPlaceholderImage();
         }

         numberImage = GameCanvas.getPlaceholderImage();
         if (this.platforms.bonusCount > 0) {
            seaweedImage = GameCanvas.getPlaceholderImage();
         }

         if (this.enemies.crawlerSpawnTimer > 0) {
            crabImage = GameCanvas.getPlaceholderImage();
            crabAttackImage = GameCanvas.getPlaceholderImage();
         }

         if (this.enemies.flyerTotal > 0) {
            beastImage = GameCanvas.getPlaceholderImage();
            beastClubImage = GameCanvas.getPlaceholderImage();
         }

         waterPillarImage = GameCanvas.getPlaceholderImage();
         if (this.platforms.batCount > 0) {
            smallFishImage = GameCanvas.getPlaceholderImage();
         }

         if (this.platforms.stompCount > 0) {
            tinyFishImage = GameCanvas.getPlaceholderImage();
         }

         if (this.enemies.bossTotal > 0 || this.enemies.ufoTotal > 0) {
            bossHealthImage = GameCanvas.getPlaceholderImage();
         }

         if (this.platforms.spinnerCount > 0) {
            rockImage = GameCanvas.getPlaceholderImage();
         }

         if (this.platforms.sentryCount > 0) {
            turtleImage = GameCanvas.getPlaceholderImage();
         }

         if (this.enemies.bossTotal > 0) {
            sharkImage = GameCanvas.getPlaceholderImage();
            sharkWeaponImage = GameCanvas.getPlaceholderImage();
         }

         explosionImage = GameCanvas.getPlaceholderImage();
         if (this.enemies.ufoTotal > 0) {
            octopusImage = GameCanvas.getPlaceholderImage();
            octopusSpinImage = GameCanvas.getPlaceholderImage();
            octopusHitImage = GameCanvas.getPlaceholderImage();
         }

         if (this.platforms.cloudPieceCount > 0) {
            boatImage = GameCanvas.getPlaceholderImage();
         }

         if (this.platforms.hillCount > 0) {
            palaceImage = GameCanvas.getPlaceholderImage();
         }

         scoreDigitsImage = GameCanvas.getPlaceholderImage();
         playerIconImage = GameCanvas.getPlaceholderImage();
         conchImage = GameCanvas.getPlaceholderImage();
         sparkleImage = GameCanvas.getPlaceholderImage();
      }
   }

   /**
    * The quit prompt replaces the whole scene. Otherwise the mode screen is drawn, with an open
    * dialog on top.
    */
   public final void paintScene(Graphics g) {
      if (this.quitRequested) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         g.setColor(16777215);
         g.drawString(pauseTitle, 88, 104, 17);
         this.canvas.paintEdges(g, 0, 1);
      } else {
         if (this.mode == 0) {
            this.drawGame(g);
         } else if (this.mode == 3) {
            this.drawFailText(g);
         } else if (this.mode == 1) {
            this.drawVictoryText(g);
         } else if (this.mode == 2) {
            this.drawStoryText(g);
         }

         if (this.dialogOpen) {
            this.paintDialog(g);
         }

      }
   }

   /**
    * Lays out storyText by hand: '~' forces a new line, and a character that would pass x 164
    * wraps to x 16. Once the last line has scrolled above the top of the view, painting itself
    * leaves for scene 2.
    */
   private void drawStoryText(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);
      g.setClip(0, 0, 176, 208);
      g.setFont(uiFont);
      String text = storyText;
      int lineHeight = uiFont.getHeight() + 2;
      int x = 16;
      int y = this.scrollY;

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '~') {
            x = 16;
            y += lineHeight;
         } else {
            int charW = uiFont.charWidth(c);
            if (x + charW > 164) {
               x = 16;
               y += lineHeight;
            }

            g.drawChar(c, x, y, 20);
            x += charW;
         }
      }

      if (y + lineHeight < 0) {
         // The exit resets GameScreen.cursor to 0 before returning to scene 2, as the other exits
         // from this scene do.
         GameScreen.cursor = 0;
         this.releaseImages();
         this.canvas.unloadScene((byte)6);
         this.canvas.loadScene((byte)2);
      }

      this.canvas.paintEdges(g, 4, 4);
   }

   /**
    * Shows the retry message when the score covers the 20-point cost that handleRespawn charges,
    * otherwise the game-over message; the edge labels differ to match.
    */
   private void drawFailText(Graphics g) {
      String text = this.player.score >= 20 ? reviveMessage : gameFailMessage;
      this.canvas.fillScreen(g, 16777215);
      g.setColor(0);
      g.setFont(uiFont);
      int lineHeight = uiFont.getHeight() + 2;
      int x = 14;
      int y = 72;

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '~') {
            x = 14;
            y += lineHeight;
         } else {
            int charW = uiFont.charWidth(c);
            if (x + charW > 162) {
               x = 14;
               y += lineHeight;
            }

            g.drawChar(c, x, y, 20);
            x += charW;
         }
      }

      this.canvas.paintFade(g);
      this.player.renderScore(g);
      if (this.player.score >= 20) {
         this.canvas.paintEdges(g, 0, 1);
      } else {
         this.canvas.paintEdges(g, 4, 4);
      }

   }

   /**
    * Same hand layout as the fail screen, starting at x 14 and wrapping past 162.
    */
   private void drawVictoryText(Graphics g) {
      String text = victoryMessage;
      this.canvas.fillScreen(g, 16777215);
      g.setColor(0);
      g.setFont(uiFont);
      int lineHeight = uiFont.getHeight() + 2;
      int x = 14;
      int y = 72;

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '~') {
            x = 14;
            y += lineHeight;
         } else {
            int charW = uiFont.charWidth(c);
            if (x + charW > 162) {
               x = 14;
               y += lineHeight;
            }

            g.drawChar(c, x, y, 20);
            x += charW;
         }
      }

      this.canvas.paintFade(g);
      this.canvas.paintEdges(g, 4, 4);
   }

   /**
    * Draws back to front: background, stage layer one, tiles, stage layer two, enemies, the
    * player, then stage layers and effects in front of the player, with the HUD last. In phase 2
    * only the player, boss bar, fade and HUD are drawn over white.
    */
   private void drawWorld(Graphics g) {
      if (this.phase != 0 && this.phase != 1) {
         if (this.phase == 2) {
            this.canvas.fillScreen(g, 16777215);
         }
      } else {
         this.drawBackground(g);
         this.platforms.drawLayerOne(g);
         this.drawTiles(g);
         this.platforms.drawLayerTwo(g);
         this.enemies.render(g);
      }

      this.player.render(g);
      if (this.phase == 0 || this.phase == 1) {
         this.platforms.drawLayerThree(g);
         this.platforms.drawEffects(g);
         this.platforms.drawHazards(g);
      }

      this.enemies.drawHealthBar(g);
      this.canvas.paintFade(g);
      this.player.renderHud(g);
      this.player.renderScore(g);
   }

   /**
    * The edge labels are left out while a dialog is open.
    */
   private void drawGame(Graphics g) {
      this.drawWorld(g);
      if (!this.dialogOpen) {
         this.canvas.paintEdges(g, 2, 4);
      }

   }

   /**
    * The visible cell range has extra margin on the left and top, where tiles anchored outside the
    * view can still reach into it, since a tile may span up to 4 cells across. For example,
    * cameraX 300 gives columns 12 up to 30 exclusive (204 >> 4 and 492 >> 4).
    */
   private void drawTiles(Graphics g) {
      int startX = this.canvas.max(0, this.cameraX - 96) >> 4;
      int endX = this.canvas.min(this.worldWidth, this.cameraX + 176 + 16) >> 4;
      int startY = this.canvas.max(0, this.cameraY - 65) >> 4;
      int endY = this.canvas.min(this.worldHeight, this.cameraY + 208 + 16) >> 4;
      this.drawLayerB(g, startX, endX, startY, endY);
      this.drawLayerC(g, startX, endX, startY, endY);
   }

   /**
    * Draws two 9-by-11 cells of numberImage, the second raised by 6 and bobbing up to 2 more
    * pixels as scrollPhase cycles, then a box cell through drawBoxFrame. scrollPhase advances once
    * per call, so the bob speed depends on how often this is drawn.
    */
   public final void drawAnimated(Graphics g, int boxIndex, int x, int y) {
      x -= 5;
      y -= 7;
      g.setClip(x, y, 9, 11);
      g.drawImage(numberImage, x - 0, y - 0, 20);
      y -= 6;
      int bounceY = y - this.scrollPhase / 2;
      g.setClip(x, bounceY, 9, 11);
      g.drawImage(numberImage, x - 9, bounceY - 0, 20);
      x += 11;
      y += 3;
      this.scrollPhase = (this.scrollPhase + 1) % 6;
      x += 5;
      y += 5;
      this.drawBoxFrame(g, boxIndex, x, y);
   }

   /**
    * Picks cell boxIndex from a row of 9-pixel cells that starts 18 pixels into numberImage; for
    * example, boxIndex 2 shifts the image left by 36.
    */
   public final void drawBoxFrame(Graphics g, int boxIndex, int x, int y) {
      x -= 5;
      y -= 5;
      int offset = 18 + boxIndex * 9;
      g.setClip(x, y, 9, 11);
      g.drawImage(numberImage, x - offset, y, 20);
   }

   /**
    * Draws layer A. Each tile is anchored at its top-left cell, clipped to its full size and drawn
    * with the image shifted so the cell offset from the tables lands in the clip.
    */
   private void drawLayerB(Graphics g, int startX, int endX, int startY, int endY) {
      for(int col = startX; col < endX; ++col) {
         for(int row = startY; row < endY; ++row) {
            int tile;
            // A stored -128 becomes -1 and is skipped as empty.
            if ((tile = this.tileLayerA[row][col] + 127) != -1) {
               int imgIdx = tileImageIndex[tile];
               int drawX = (col << 4) - this.cameraX;
               int drawY = (row << 4) - this.cameraY;
               int tileW = tileWidth[tile] << 4;
               int tileH = tileHeight[tile] << 4;
               boolean onscreen = drawX < 176 & drawY < 208 & drawX + tileW >= 0 & drawY + tileH >= 0;
               if (onscreen) {
                  g.setClip(drawX, drawY, tileW, tileH);
                  drawX -= tileOffsetX[tile] << 4;
                  drawY -= tileOffsetY[tile] << 4;
                  g.drawImage(tileImages[imgIdx], drawX, drawY, 20);
               }
            }
         }
      }

   }

   /**
    * Same as drawLayerB but for layer B, drawn over layer A.
    */
   private void drawLayerC(Graphics g, int startX, int endX, int startY, int endY) {
      for(int col = startX; col < endX; ++col) {
         for(int row = startY; row < endY; ++row) {
            int tile;
            if ((tile = this.tileLayerB[row][col] + 127) != -1) {
               int imgIdx = tileImageIndex[tile];
               int drawX = (col << 4) - this.cameraX;
               int drawY = (row << 4) - this.cameraY;
               int tileW = tileWidth[tile] << 4;
               int tileH = tileHeight[tile] << 4;
               boolean onscreen = drawX < 176 & drawY < 208 & drawX + tileW >= 0 & drawY + tileH >= 0;
               if (onscreen) {
                  g.setClip(drawX, drawY, tileW, tileH);
                  drawX -= tileOffsetX[tile] << 4;
                  drawY -= tileOffsetY[tile] << 4;
                  g.drawImage(tileImages[imgIdx], drawX, drawY, 20);
               }
            }
         }
      }

   }

   /**
    * Repeats the 64-pixel-wide background across the view, starting left of 0 by cameraX mod 64;
    * for example, cameraX 150 draws copies at -22, 42, 106 and 170.
    */
   private void drawBackground(Graphics g) {
      int bgWidth = 64;
      int startX = -(this.cameraX % bgWidth);
      g.setClip(0, 0, 176, 208);

      for(int x = startX; x < 176; x += bgWidth) {
         g.drawImage(backgroundImage, x, 0, 20);
      }

   }

   // A quarter of the value, rounded away from zero.
   public final int roundQuarter(int value) {
      // For example, 5 gives (5 + 3) >> 2 = 2, and -5 gives -5 >> 2 = -2 because the shift rounds
      // down; 0 gives 0.
      int rounded = value + (value >= 0 ? 3 : 0) >> 2;
      return rounded;
   }

   /**
    * Every cell covered by a solid tile in either layer gets that tile's type, using the tile's
    * size in cells counted from its top-left cell.
    */
   private void buildCollision() {
      for(int col = 0; col < this.mapCols; ++col) {
         for(int row = 0; row < this.mapRows; ++row) {
            for(int layer = 0; layer < 2; ++layer) {
               int tileIdx = layer == 0 ? this.tileLayerA[row][col] : this.tileLayerB[row][col];
               tileIdx += 127;
               byte solidType;
               if ((solidType = this.isSolidTile(tileIdx)) != -1) {
                  int tw = tileWidth[tileIdx];
                  int th = tileHeight[tileIdx];

                  for(int dx = 0; dx < tw; ++dx) {
                     for(int dy = 0; dy < th; ++dy) {
                        this.collisionMap[row + dy][col + dx] = solidType;
                     }
                  }
               }
            }
         }
      }

      // Each stage flyer object claims a solid 2-by-2 block whose bottom row is the cell of its
      // stored y. For example, a record at cell (10, 5) is read as pixel y 96, giving rows 4 and 5
      // and columns 10 and 11.
      for(int i = 0; i < this.platforms.flyerCount; ++i) {
         int tileX = this.platforms.flyerX[i] >> 4;
         int tileY = (this.platforms.flyerY[i] >> 4) - 2;
         this.collisionMap[tileY][tileX] = 0;
         this.collisionMap[tileY + 1][tileX] = 0;
         this.collisionMap[tileY][tileX + 1] = 0;
         this.collisionMap[tileY + 1][tileX + 1] = 0;
      }

   }

   /**
    * The horizontal update runs when the player moved sideways or maxCameraX is still below its
    * limit. maxCameraX grows each frame by 3 plus any rightward player movement, capped at the
    * limit, and jumps straight to the limit when the view's right edge is already behind it.
    */
   public final void updateCamera() {
      if (this.lastPlayerX != this.player.posX || this.maxCameraX < this.maxCameraXLimit) {
         int speed = this.player.posX - this.lastPlayerX;
         if (speed < 0) {
            speed = 0;
         }

         this.maxCameraX += 3 + speed;
         if (this.maxCameraX > this.maxCameraXLimit) {
            this.maxCameraX = this.maxCameraXLimit;
         } else if (this.cameraX + 176 < this.maxCameraX) {
            this.maxCameraX = this.maxCameraXLimit;
         }

         this.lastPlayerX = this.player.posX;
         // Dead zone: the player's centre, posX + 8, is kept 84 to 92 pixels from the view's left.
         // For example, posX 300 with cameraX 200 puts the centre at 108, so cameraX becomes 300 +
         // 8 - 92 = 216.
         int posDiff = this.player.posX - this.cameraX;
         if (posDiff + 8 < 84) {
            this.cameraX = this.player.posX + 8 - 88 + 4;
         } else if (posDiff + 8 > 92) {
            this.cameraX = this.player.posX + 8 - 88 - 4;
         }

         // World bounds are applied first, then the min and max camera bounds, which win when the
         // two disagree.
         if (this.cameraX < 0) {
            this.cameraX = 0;
         } else if (this.cameraX + 176 > this.worldWidth - 1) {
            this.cameraX = this.worldWidth - 1 - 176;
         }

         if (this.cameraX < this.minCameraX) {
            this.cameraX = this.minCameraX;
         } else if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
         }
      }

      // In these two sub-maps minCameraX follows the camera rightward until it reaches 288 or 432,
      // so neither the view nor moveEntity can go back left of where the view has been.
      if (stageIndex == 2 & subMap == 2) {
         if (this.minCameraX < 288 & this.minCameraX < this.cameraX) {
            this.minCameraX = this.cameraX;
         }
      } else if (stageIndex == 4 & subMap == 2 && (this.minCameraX < 432 & this.minCameraX < this.cameraX)) {
         this.minCameraX = this.cameraX;
      }

      // The vertical update runs only when the player moved up or down. A world shorter than the
      // view gets a negative cameraY, so the map sits against the bottom of the view.
      if (this.lastPlayerY != this.player.posY) {
         this.lastPlayerY = this.player.posY;
         if (this.worldHeight < 208) {
            this.cameraY = this.worldHeight - 208;
            return;
         }

         // Dead zone: posY - 16 is kept 100 to 108 pixels below the view's top, then cameraY is
         // clamped to the world.
         int vertDiff = this.player.posY - this.cameraY;
         if (vertDiff - 16 < 100) {
            this.cameraY = this.player.posY - 16 - 104 + 4;
         } else if (vertDiff - 16 > 108) {
            this.cameraY = this.player.posY - 16 - 104 - 4;
         }

         if (this.cameraY < 0) {
            this.cameraY = 0;
            return;
         }

         if (this.cameraY + 208 > this.worldHeight - 1) {
            this.cameraY = this.worldHeight - 1 - 208;
         }
      }

   }

   /**
    * Clears input, switches to the fail screen and starts a fade; tick then routes keys to
    * handleRespawn.
    */
   public final void failStage() {
      pressedKey = 100;
      keyHeld = false;
      this.mode = 3;
      this.canvas.startFade(false);
   }

   /**
    * Clears input and switches to the victory screen, where the next key moves on.
    */
   private void finishStage() {
      pressedKey = 100;
      keyHeld = false;
      this.mode = 1;
      this.canvas.startFade(false);
   }

   /**
    * Sets the current right camera bound and its limit together, so maxCameraX starts at the limit
    * instead of growing toward it.
    */
   public final void setWorldRightBound(int rightBound) {
      this.maxCameraX = rightBound;
      this.maxCameraXLimit = rightBound;
   }
}
