/*
 * Keeps the level's scenery, pickups, moving platforms and timed spawns as pools of parallel int
 * arrays, each pool with its own count, and advances and draws them once per frame. update() steps
 * every pool in a fixed order, and the three drawLayer methods render them relative to
 * world.cameraX/cameraY on a 176x208 screen, skipping objects fully off screen. The hazard, effect
 * and projectile pools remove entries by moving the last entry into the freed slot, so their loops
 * run from the top index down. Segments lock the camera when the player reaches the next segment's
 * start and run that segment's spawn timers, and tickLockCountdown, called from outside update(),
 * unlocks the camera again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no images of its own: all drawing goes through renderer, and camera, bounds, collision
 * tests and the player come from world.
 */
public final class Stage {
	private GameCanvas renderer;
	private MapScene world;

	public Stage(GameCanvas renderer, MapScene world) {
		this.renderer = renderer;
		this.world = world;

		// Pool sizes are fixed here, with 90 hazard slots and 5 effect slots; the add methods drop
		// new entries once a pool is full.
		this.hazardX = new int[90];
		this.hazardY = new int[90];
		this.hazardSpeed = new int[90];
		this.hazardTimer = new int[90];
		this.hazardKind = new int[90];
		this.hazardPeriod = new int[90];
		this.hazardOffset = new int[90];

		this.effectXs = new int[5];
		this.effectYs = new int[5];
		this.effectAges = new int[5];
	}

	/**
	 * Empties only the hazard and effect pools and stops the dust effect; every other pool keeps
	 * its count.
	 */
	public final void reset() {
		this.effectActive = false;
		this.hazardCount = 0;
		this.effectCount = 0;
	}

	/**
	 * startNextSegment runs before applyTimedEvents, so a segment that activates this frame spawns
	 * its zero-timer events in the same update.
	 */
	public final void update() {
		startNextSegment();
		applyTimedEvents();
		updateHazards();
		updateCoins();
		updateFlyers();
		updateBirds();
		updateSprites();
		updateEnemies();
		updateEffects();
		updateProjectiles();

	}

	/**
	 * Within each layer the calls paint in the order listed, so later groups cover earlier ones
	 * where they overlap.
	 */
	public final void drawLayerOne(Graphics g) {
		drawSprites(g);
		drawCloudPieces(g);
		drawHills(g);
	}

	public final void drawLayerTwo(Graphics g) {
		drawCoins(g);
		drawClouds(g);
		drawBirds(g);
	}

	public final void drawLayerThree(Graphics g) {
		drawEffect(g);
		drawEnemies(g);
		drawProjectiles(g);
	}

	/**
	 * A single dust effect that runs apart from the effect pool; starting a new one overwrites any
	 * that is still playing.
	 */
	private boolean effectActive;
	private int effectFrame;
	private byte effectFlag;
	private int effectX;
	private int effectY;
	/**
	 * Three frames, indexed by effectFrame >> 1.
	 */
	public static final int[] effectSrcX = new int[] { 0, 16, 48 };
	public static final int[] effectSrcY = new int[] { 0, 0, 0 };
	public static final int[] effectWidths = new int[] { 16, 32, 29 };
	public static final int[] effectHeights = new int[] { 20, 20, 20 };

	public final void startEffect(byte flag, int x, int y) {
		effectActive = true;
		effectX = x;
		effectY = y;
		effectFrame = 0;
		effectFlag = flag;
	}

	private void drawEffect(Graphics g) {
		if (effectActive) {
			// effectFrame advances on each draw rather than each update, so the dust plays for six
			// drawn frames: frames 0 to 5 map to anim 0,0,1,1,2,2, and the check after drawing
			// stops it before index 3.
			int anim = effectFrame >> 1;
			int w = effectWidths[anim];
			int h = effectHeights[anim];
			int srcX = effectSrcX[anim];
			int srcY = effectSrcY[anim];
			// Centred horizontally on effectX with its bottom 8 px below effectY; for example
			// effectX 100, cameraX 40 and frame 0 (width 16) give drawX 52.
			int drawX = effectX - w / 2 - world.cameraX;
			int drawY = effectY - h - world.cameraY + 8;

			// The flip argument is true when effectFlag is 0.
			renderer.drawImageFlip(g, GameResources.dustImage, drawX,
					drawY, w, h, srcX, srcY, effectFlag == 0);

			effectFrame++;
			if (effectFrame >= 6) {
				effectActive = false;
			}

		}
	}

	public int climbCount;
	public int[] climbX;
	public int[] climbY;

	/**
	 * Searches from the highest index down, so the last-added point that falls in the rectangle
	 * wins; returns -1 when none does or climbCount is 0.
	 */
	public final int findClimbPointAt(int x, int y, int w, int h) {
		for (int i = climbCount - 1; i >= 0; i--) {
			if (world.pointInRect(climbX[i], climbY[i], x, y, w, h)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A period of -1 means drawHazards draws no wrapped second copy.
	 */
	public final void addHazardAt(int ox, int oy, int srand) {
		addHazard(ox, oy, srand, -1, -1);
	}

	/**
	 * Derives speed, lifetime and look from srand: for srand 437, the speed is -1 - 437 % 4 = -2
	 * (rising), the lifetime is 437 updates and the kind is 437 % 3 = 2.
	 */
	public final void addHazard(int ox, int oy, int srand, int a4, int a5) {
		if (this.hazardCount < 90) {
			this.hazardX[this.hazardCount] = ox;
			this.hazardY[this.hazardCount] = oy;
			this.hazardSpeed[this.hazardCount] = -1 - srand % 4;
			this.hazardTimer[this.hazardCount] = srand;
			this.hazardKind[this.hazardCount] = srand % 3;
			this.hazardPeriod[this.hazardCount] = a4;
			this.hazardOffset[this.hazardCount] = a5;
			this.hazardCount++;
		}
	}

	/**
	 * Moves the last entry into skipIdx, so order is not kept; callers loop downward so the moved
	 * entry was already visited this pass.
	 */
	public final void removeHazard(int skipIdx) {
		this.hazardCount--;
		if (this.hazardCount > 0) {
			this.hazardX[skipIdx] = this.hazardX[this.hazardCount];
			this.hazardY[skipIdx] = this.hazardY[this.hazardCount];
			this.hazardSpeed[skipIdx] = this.hazardSpeed[this.hazardCount];
			this.hazardTimer[skipIdx] = this.hazardTimer[this.hazardCount];
			this.hazardKind[skipIdx] = this.hazardKind[this.hazardCount];
			this.hazardPeriod[skipIdx] = this.hazardPeriod[this.hazardCount];
			this.hazardOffset[skipIdx] = this.hazardOffset[this.hazardCount];
		}
	}

	public final void updateHazards() {
		for (int i = this.hazardCount - 1; i >= 0; i--) {
			// The timer is decremented before the test, so a hazard added with timer n is removed
			// on update n+1, and one with timer 0 goes on its first update.
			this.hazardTimer[i] = this.hazardTimer[i] - 1;
			if (this.hazardTimer[i] == -1) {
				removeHazard(i);
			} else {
				this.hazardY[i] = this.hazardY[i] + this.hazardSpeed[i];
				// Also removed once it has risen more than 10 px above the top of the screen.
				if (this.hazardY[i] - world.cameraY + 8 < -10) {
					removeHazard(i);
				}
			}
		}
		// Adds at most one hazard per update while fewer than 10 exist. For srand 437, ox = 85 and
		// oy = 21, placing it at cameraX + 85, cameraY + 13.
		if (this.hazardCount < 10) {
			int srand = renderer.randomInt(800);
			int ox = srand % 176;
			int oy = srand % 208;
			addHazardAt(world.cameraX + ox, world.cameraY - 8 + oy, srand);
		}
	}

	public int hazardCount;
	public int[] hazardX;
	public int[] hazardY;
	public int[] hazardSpeed;
	public int[] hazardTimer;
	public int[] hazardKind;
	public int[] hazardPeriod;
	public int[] hazardOffset;
	/**
	 * Bubble frame tables indexed by hazardKind, 0 to 2.
	 */
	public static final int[] frameSrcX = new int[] { 0, 3, 7 };
	public static final int[] frameSrcY = new int[] { 0, 0, 0 };
	public static final int[] frameWidths = new int[] { 3, 4, 6 };
	public static final int[] frameHeights = new int[] { 6, 6, 6 };

	public final void drawHazards(Graphics g) {
		for (int i = 0; i < this.hazardCount; i++) {
			int anim = this.hazardKind[i];
			int drawX = this.hazardX[i] - world.cameraX;
			int drawY = this.hazardY[i] - world.cameraY + 8;
			int w = frameWidths[anim];
			int h = frameHeights[anim];
			int srcX = frameSrcX[anim];
			int srcY = frameSrcY[anim];
			renderer.drawImageClipped(g, GameResources.bubbleImage, drawX,
					drawY, w, h, srcX, srcY);

			// a second copy wrapped within the hazard's period
			if (this.hazardPeriod[i] != -1) {
				// The copy sits at hazardOffset plus (2c mod period) in screen terms. For x 130,
				// offset 100 and period 50, c is 30 and the copy lands 10 px right of the offset.
				// When x is left of the offset, c is negative and Java's % keeps the sign.
				int c = this.hazardX[i] - this.hazardOffset[i];
				drawX -= c;
				drawX += (c * 2) % this.hazardPeriod[i];
				renderer.drawImageClipped(g, GameResources.bubbleImage, drawX,
						drawY, w, h, srcX, srcY);
			}
		}
	}

	public int coinCount;
	public int bonusCount;
	public int[] coinX;
	public int[] coinY;
	public int[] coinFrame;
	public int[] coinAnim;

	/**
	 * coinAnim cycles 0 to 11; drawCoins turns it into three frames with >> 2.
	 */
	private void updateCoins() {
		for (int i = 0; i < coinCount; i++) {
			coinAnim[i] = (coinAnim[i] + 1) % 12;
		}
	}

	private void drawCoins(Graphics g) {
		for (int i = 0; i < coinCount; i++) {
			int drawX = coinX[i] - world.cameraX;
			// Coins are anchored at the bottom: the 48 px image sits above coinY.
			int drawY = coinY[i] - 48 - world.cameraY;

			// Culls only when the 16x48 cell lies entirely off the 176x208 screen.
			if (((drawX + 16 >= 0) & (drawY + 48 >= 0))
					& ((drawX < 176) & (drawY < 208))) {
				// Each coinFrame owns three 16 px columns in the strip; coinFrame 1 with coinAnim
				// 9 gives column 5, so the image is shifted 80 px left and the clip shows only
				// that column.
				int offset = coinFrame[i] * 3 + (coinAnim[i] >> 2);

				g.setClip(drawX, drawY, 16, 48);
				// 4 | 16 is Graphics.LEFT | TOP.
				g.drawImage(GameResources.seaweedImage, drawX
						- offset * 16, drawY, 4 | 16);
			}
		}
	}

	public int flyerCount;
	public int spinnerCount;
	public int[] flyerX;
	public int[] flyerY;
	public int[] flyerAnim;
	public int[] flyerCooldown;

	/**
	 * flyerCooldown of -1 means ready; after a landed hit it is set to 20 and counts down to -1,
	 * so a flyer can hit again only 21 updates later.
	 */
	private void updateFlyers() {
		for (int i = 0; i < flyerCount; i++) {
			if (flyerCooldown[i] > -1) {
				flyerCooldown[i]--;
			}
			// A 60-update cycle; c = anim >> 2 runs 0 to 14, and damage applies only for c 1 to 3,
			// that is anim 4 to 15.
			flyerAnim[i] = (flyerAnim[i] + 1) % 60;
			int c = flyerAnim[i] >> 2;
			if (((c >= 1) & (c <= 3)) & (flyerCooldown[i] == -1)) {
				int ox = flyerX[i];
				// The hit box is 32x64 with its top 64 px above flyerY, since -25 - 48 + 9 = -64.
				int oy = flyerY[i] - 25 - 48 + 9;
				// Passes the opposite of the player's current facing.
				byte sa7 = renderer.oppositeDir(world.player.facing);
				if (world.player.takeHit(10, ox, oy, 32, 64, false, sa7)) {
					// The cooldown starts only when takeHit reports the hit was taken.
					flyerCooldown[i] = 20;
				}
			}
		}
	}

	public static final int[] cloudSrcX = new int[] { 64, 64 };
	public static final int[] cloudSrcY = new int[] { 0, 32 };
	public static final int[] cloudWidths = new int[] { 32, 32 };
	public static final int[] cloudHeights = new int[] { 16, 16 };

	/**
	 * Draws the flyers: a 32x48 base cell, then a top piece chosen by the same anim >> 2 phase
	 * that updateFlyers uses for damage.
	 */
	private void drawClouds(Graphics g) {
		for (int i = 0; i < flyerCount; i++) {
			int drawX = flyerX[i] - world.cameraX;
			int drawY = flyerY[i] - 25 - 48 - world.cameraY;
			// The visibility test covers the 73 px above the base cell.
			if (((drawX + 32 >= 0) & (drawY + 25 + 48 >= 0))
					& ((drawX < 176) & (drawY < 208))) {
				drawY = drawY + 25;
				g.setClip(drawX, drawY, 32, 48);
				g.drawImage(GameResources.rockImage, drawX, drawY,
						4 | 16);
				// drawY becomes flyerY - 64 - cameraY, the top of the hit box in updateFlyers.
				drawY = drawY - 25 + 9;
				int c = flyerAnim[i] >> 2;
				// Phase 0 stacks two 32x16 pieces, rising from 32 to 48 px above flyerY.
				if (c == 0) {
					drawY = drawY + 48 - 16;
					renderer.drawImageClipped(g, GameResources.rockImage,
							drawX, drawY, cloudWidths[1], cloudHeights[1],
							cloudSrcX[1], cloudSrcY[1]);

					drawY -= 16;
					renderer.drawImageClipped(g, GameResources.rockImage,
							drawX, drawY, cloudWidths[0], cloudHeights[0],
							cloudSrcX[0], cloudSrcY[0]);
				} else if (c < 4) {
					// Phases 1 to 3 are the damaging ones and show strip columns 2 to 4; phases 4
					// and above draw only the base.
					g.setClip(drawX, drawY, 32, 48);
					g.drawImage(GameResources.rockImage, drawX
							- (1 + c) * 32, drawY, 4 | 16);
				}
			}
		}
	}

	public int birdCount;
	public int batCount;
	public int[] birdX;
	public int[] birdY;
	public int[] birdKind;
	public int[] birdMinX;
	public int[] birdMaxX;
	public int[] birdMinY;
	public int[] birdMaxY;
	public int[] birdSpeedX;
	public int[] birdSpeedY;
	public int[] birdFrame;
	public static final int[] birdBodySrcX = new int[] { 18, 18 };
	public static final int[] birdBodySrcY = new int[] { 0, 8 };
	public static final int[] birdBodyW = new int[] { 5, 5 };
	public static final int[] birdBodyH = new int[] { 8, 8 };
	public static final int[] birdBodyOffX = new int[] { 18, 18 };
	public static final int[] birdBodyOffY = new int[] { 3, 1 };
	public static final int[] birdWingSrcX = new int[] { 50, 50 };
	public static final int[] birdWingSrcY = new int[] { 2, 11 };
	public static final int[] birdWingW = new int[] { 4, 4 };
	public static final int[] birdWingH = new int[] { 7, 7 };
	public static final int[] birdWingOffX = new int[] { 19, 19 };
	public static final int[] birdWingOffY = new int[] { 7, 5 };

	/**
	 * Bounces inside each bird's bounds: when the next step would leave the range, the speed is
	 * reversed and the bird holds still for that update. Vertical steps happen only on even
	 * birdFrame values (0 and 2 of the 0 to 3 cycle), so vertical motion runs at half rate.
	 */
	private void updateBirds() {
		for (int i = 0; i < birdCount; i++) {
			int na = birdX[i] + birdSpeedX[i];
			if ((na >= birdMinX[i]) & (na <= birdMaxX[i])) {
				birdX[i] = na;
			} else {
				birdSpeedX[i] = -birdSpeedX[i];
			}
			if (birdFrame[i] % 2 == 0) {
				na = birdY[i] + birdSpeedY[i];
				if ((na >= birdMinY[i]) & (na <= birdMaxY[i])) {
					birdY[i] = na;
				} else {
					birdSpeedY[i] = -birdSpeedY[i];
				}
			}
			birdFrame[i] = (birdFrame[i] + 1) % 4;
		}
	}

	public int hillCount;
	public int[] hillX;
	public int[] hillY;

	/**
	 * One 163x203 image per entry, culled against the screen.
	 */
	public final void drawHills(Graphics g) {
		for (int i = 0; i < hillCount; i++) {
			int drawX = hillX[i] - world.cameraX;
			int drawY = hillY[i] - world.cameraY;
			if (((drawX < 176) & (drawY < 208)) & ((drawX + 163 >= 0) & (drawY + 203 >= 0))) {
				renderer.drawImageClipped(g, GameResources.palaceImage,
						drawX, drawY, 163, 203, 0, 0);

			}
		}
	}

	/**
	 * Kind 0 draws an 18x15 body with an animated 5x8 overlay, kind 1 a 27x18 body at source x 23
	 * with a 4x7 overlay, and other kinds are not drawn. Both are anchored at the bottom, flipped
	 * when moving right, and culled with a 10 px margin on the left and right.
	 */
	private void drawBirds(Graphics g) {
		for (int i = 0; i < birdCount; i++) {
			int drawX = birdX[i] - world.cameraX;
			int drawY = birdY[i] - world.cameraY;
			if (birdKind[i] == 0) {
				int w = 18;
				int h = 15;
				int p = 0;
				int flyFace = 0;
				drawY -= h;
				if (((drawX + w > -10) & (drawY + h >= 0))
						& ((drawX < 186) & (drawY < 208))) {

					renderer.drawImageFlip(g, GameResources.smallFishImage,
							drawX, drawY, w, h, p, flyFace,
							birdSpeedX[i] > 0);

					// birdFrame 0 to 3 gives overlay frame 0 or 1.
					int anim = birdFrame[i] >> 1;

					renderer.drawSpriteAt(g, GameResources.smallFishImage,
							birdBodyOffX[anim], birdBodyOffY[anim],
							birdBodyW[anim], birdBodyH[anim],
							birdBodySrcX[anim], birdBodySrcY[anim], drawX,
							drawY, w, birdSpeedX[i] > 0);
				}
			} else if (birdKind[i] == 1) {
				int w = 27;
				int h = 18;
				int p = 23;
				int flyFace = 0;
				drawY -= h;

				if (((drawX + w > -10) & (drawY + h >= 0))
						& ((drawX < 186) & (drawY < 208))) {

					renderer.drawImageFlip(g, GameResources.smallFishImage,
							drawX, drawY, w, h, p, flyFace,
							birdSpeedX[i] > 0);
					int anim = birdFrame[i] >> 1;
					renderer.drawSpriteAt(g, GameResources.smallFishImage,
							birdWingOffX[anim], birdWingOffY[anim],
							birdWingW[anim], birdWingH[anim], birdWingSrcX[anim],
							birdWingSrcY[anim], drawX, drawY, w, birdSpeedX[i] > 0);
				}
			}
		}
	}

	public int spriteCount;
	public int stompCount;
	public int[] spriteX;
	public int[] spriteY;
	public int[] spriteFrame;
	public int[] spriteMinX;
	public int[] spriteMaxX;
	public int[] spriteMinY;
	public int[] spriteMaxY;
	public int[] spriteVelX;
	public int[] spriteVelY;
	public int[] spriteAnim;
	public static final int[] sprSrcX = new int[] { 0, 15, 33, 48, };
	public static final int[] sprSrcY = new int[] { 0, 0, 0, 0, };
	public static final int[] sprWidths = new int[] { 15, 18, 15, 19 };
	public static final int[] sprHeights = new int[] { 12, 12, 12, 12 };

	/**
	 * Same bounce rule as the birds, but both axes step every update.
	 */
	private void updateSprites() {
		for (int i = 0; i < spriteCount; i++) {
			int nx = spriteX[i] + spriteVelX[i];
			int ny = spriteY[i] + spriteVelY[i];
			if ((nx >= spriteMinX[i]) & (nx <= spriteMaxX[i])) {
				spriteX[i] = nx;
			} else {
				spriteVelX[i] = -spriteVelX[i];
			}

			if ((ny >= spriteMinY[i]) & (ny <= spriteMaxY[i])) {
				spriteY[i] = ny;
			} else {
				spriteVelY[i] = -spriteVelY[i];
			}

			spriteAnim[i] = (spriteAnim[i] + 1) % 4;
		}
	}

	private void drawSprites(Graphics g) {
		for (int i = 0; i < spriteCount; i++) {
			int anim = spriteFrame[i];
			// A spriteFrame past the table end is clamped to the last frame.
			if (anim >= sprWidths.length) {
				anim = sprWidths.length - 1;
			}

			int w = sprWidths[anim];
			int h = sprHeights[anim];
			int drawX = spriteX[i] - world.cameraX;
			int drawY = spriteY[i] - world.cameraY;
			if (((drawX + w >= 0) & (drawY + h >= 0))
					& ((drawX < 176) & (drawY < 208))) {
				// Flipped when moving left.
				renderer.drawImageFlip(g, GameResources.tinyFishImage,
						drawX, drawY, w, h, sprSrcX[anim], sprSrcY[anim],
						spriteVelX[i] < 0);
			}
		}
	}

	public int enemyCount;
	public int sentryCount;
	public int[] enemyX;
	public int[] enemyY;
	public int[] enemyKind;
	public int[] enemyAnim;
	public int[] enemyVelX;
	public int[] enemyVelY;
	public int[] enemyMinX;
	public int[] enemyMaxX;
	public int[] enemyMinY;
	public int[] enemyMaxY;
	public static final int[] enemySrcOffX = new int[] { 0, 0 };
	public static final int[] enemySrcOffY = new int[] { 0, 21 };
	public static final int[] enemyBoxW = new int[] { 57, 57 };
	public static final int[] enemyBoxH = new int[] { 21, 27 };
	public static final int[] enemyBodySrcX = new int[] { 57, 57, 57, 57 };
	public static final int[] enemyBodySrcY = new int[] { 0, 12, 24, 36 };
	public static final int[] enemyBodyW = new int[] { 45, 39, 45, 39 };
	public static final int[] enemyBodyH = new int[] { 12, 12, 12, 12 };
	public static final int[] enemyBodyOffX = new int[] { 14, 14, 15, 15 };
	public static final int[] enemyBodyOffY = new int[] { 21, 21, 22, 22 };

	/**
	 * Kind 0 moves sideways and kind 1 up and down, each only while the player overlaps it, and
	 * each carries the player by the same step. Kind 2 starts falling once touched, then keeps
	 * moving whether touched or not.
	 */
	private void updateEnemies() {
		for (int i = 0; i < enemyCount; i++) {
			// Overlap is computed once before moving, so the carry uses the pre-move position.
			boolean touching = touchesPlayer(i);
			if (enemyKind[i] == 0) {
				if (touching) {
					enemyAnim[i] = (enemyAnim[i] + 1) % 4;
					int na = enemyX[i] + enemyVelX[i];
					if ((na >= enemyMinX[i]) & (na <= enemyMaxX[i])) {
						enemyX[i] = na;
						// The player is carried only when the platform actually moved; a bounce
						// update moves neither.
						world.player.posX += enemyVelX[i];
					} else {
						enemyVelX[i] = -enemyVelX[i];
					}
				}
			} else if (enemyKind[i] == 1) {
				if (touching) {
					enemyAnim[i] = (enemyAnim[i] + 1) % 4;
					int na = enemyY[i] + enemyVelY[i];
					if ((na >= enemyMinY[i]) & (na <= enemyMaxY[i])) {
						enemyY[i] = na;
						world.player.posY += enemyVelY[i];
					} else {
						enemyVelY[i] = -enemyVelY[i];
					}
				}
			} else if (enemyKind[i] == 2) {
				if (enemyVelY[i] != 0) {
					enemyAnim[i] = (enemyAnim[i] + 1) % 4;
					int na = enemyY[i] + enemyVelY[i];
					// Kind 2 falls 4 px per update until the next step would pass worldHeight +
					// 40, then rises until the next step would pass enemyMinY. There velocity
					// becomes 0 and it waits at its last position, which may sit a few pixels
					// below enemyMinY.
					if (na > world.worldHeight + 40) {
						enemyVelY[i] = -enemyVelY[i];
					} else if (na < enemyMinY[i]) {
						enemyVelY[i] = 0;
					} else {
						enemyY[i] = na;
						if (touching) {
							world.player.posY += enemyVelY[i];
						}
					}
				} else if (enemyVelY[i] == 0 & touching) {
					// A resting kind 2 begins descending at 4 px per update on touch.
					enemyVelY[i] = 4;
				}
			}
		}
	}

	private void drawEnemies(Graphics g) {
		for (int i = 0; i < enemyCount; i++) {
			// Kind 2 uses the second box tables (57x27, source y 21); kinds 0 and 1 share the
			// first.
			int kind = (enemyKind[i] == 2 ? 1 : 0);
			int w = enemyBoxW[kind];
			int h = enemyBoxH[kind];
			int drawX = enemyX[i] - world.cameraX;
			int drawY = enemyY[i] - 21 - world.cameraY;
			// Allows a 10 px margin above the screen.
			if (((drawX + w >= 0) & (drawY + h >= -10))
					& ((drawX < 176) & (drawY < 208))) {
				boolean flipH = enemyVelX[i] > 0;

				renderer.drawImageFlip(g, GameResources.turtleImage,
						drawX, drawY, w, h, enemySrcOffX[kind],
						enemySrcOffY[kind], flipH);
				// Body frame index: kinds 0 and 1 use entries 0 to 1 and kind 2 uses 2 to 3,
				// chosen by enemyAnim >> 1.
				int idx = kind * 2 + (enemyAnim[i] >> 1);
				renderer.drawSpriteAt(g, GameResources.turtleImage,
						enemyBodyOffX[idx], enemyBodyOffY[idx],
						enemyBodyW[idx], enemyBodyH[idx],
						enemyBodySrcX[idx], enemyBodySrcY[idx], drawX, drawY,
						w, flipH);
			}
		}
	}

	/**
	 * Returns the first match in index order, or -1, testing the 57x21 box whose bottom edge is
	 * enemyY.
	 */
	public final int findEnemyAt(int px, int py) {
		for (int i = 0; i < enemyCount; i++) {
			if (world.pointInRect(px, py, enemyX[i], enemyY[i] - 21,
					57, 21)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The player box is 24x47 from getTopY, and the enemy box is the same 57x21 box for every
	 * kind.
	 */
	public final boolean touchesPlayer(int idx) {
		int px = world.player.posX;
		int py = world.player.getTopY();
		int pw = 24;
		int ph = 47;
		int ex = enemyX[idx];
		int ey = enemyY[idx] - 21;
		int ew = 57;
		int eh = 21;
		return world.rectsOverlap(px, py, pw, ph, ex, ey, ew, eh);
	}

	/**
	 * Explosion pool: at most 5 entries, each living 8 updates.
	 */
	public int effectCount;
	public int[] effectXs;
	public int[] effectYs;
	public int[] effectAges;

	public final void addEffect(int ox, int oy) {
		if (this.effectCount < 5) {
			this.effectXs[this.effectCount] = ox;
			this.effectYs[this.effectCount] = oy;
			this.effectAges[this.effectCount] = 0;
			this.effectCount++;
		}
	}

	private void removeEffect(int idx) {
		this.effectCount--;
		if (this.effectCount > 0) {
			this.effectXs[idx] = this.effectXs[this.effectCount];
			this.effectYs[idx] = this.effectYs[this.effectCount];
			this.effectAges[idx] = this.effectAges[this.effectCount];
		}
	}

	/**
	 * Each update ages every entry by one and removes it at age 8, so ages 0 to 7 draw as frames 0
	 * to 3 via >> 1.
	 */
	private void updateEffects() {
		for (int i = this.effectCount - 1; i >= 0; i--) {
			this.effectAges[i] = this.effectAges[i] + 1;
			if (this.effectAges[i] >= 8) {
				removeEffect(i);
			}
		}
	}

	public final void drawEffects(Graphics g) {
		for (int i = this.effectCount - 1; i >= 0; i--) {
			int anim = this.effectAges[i] >> 1;
			// Centred on the x position in a 30 px cell; frame n is taken from source x 30 * n.
			int drawX = this.effectXs[i] - world.cameraX - 15;
			int drawY = this.effectYs[i] - world.cameraY - 21 + 8;

			renderer.drawImageClipped(g, GameResources.explosionImage, drawX,
					drawY, 30, 42, 30 * anim, 0);

		}
	}

	public int cloudPieceCount;
	public int[] cloudPieceX;
	public int[] cloudPieceY;

	/**
	 * One 160x128 image per entry, culled against the screen.
	 */
	public final void drawCloudPieces(Graphics g) {
		for (int i = 0; i < cloudPieceCount; i++) {
			int drawX = cloudPieceX[i] - world.cameraX;
			int drawY = cloudPieceY[i] - world.cameraY;
			if (((drawX < 176) & (drawY < 208)) & ((drawX + 160 >= 0) & (drawY + 128 >= 0))) {
				renderer.drawImageClipped(g, GameResources.boatImage,
						drawX, drawY, 160, 128, 0, 0);
			}
		}
	}

	public int projectileCount;
	public int[] projX;
	public int[] projY;
	public int[] projKind;
	public int[] projState;
	public int[] projStateTime;
	public int[] projVelX;
	public int[] projWobble;
	public int[] projAnim;
	public static final int[] projSrcX = new int[] { 14, 0 };
	public static final int[] projSrcY = new int[] { 6, 0 };
	public static final int[] projW = new int[] { 8, 14 };
	public static final int[] projH = new int[] { 8, 14 };

	/**
	 * These entries act as pickups. State 0 bobs in place and waits for the player; state 1 flies
	 * to the player over three updates, and the fourth credits it and frees the slot.
	 */
	private void updateProjectiles() {
		for (int i = this.projectileCount - 1; i >= 0; i--) {
			if (this.projState[i] == 0) {
				this.projAnim[i] = (this.projAnim[i] + 1) % 6;
				// projWobble swings within -4..4 and reverses at the ends; drawing uses wobble /
				// 4, so the bob is at most 1 px.
				int nv = this.projWobble[i] + this.projVelX[i];
				if ((nv >= -4) & (nv <= 4)) {
					this.projWobble[i] = nv;
				} else {
					this.projVelX[i] = -this.projVelX[i];
				}
				// Tests the player's 24x47 box, whose bottom is posY.
				boolean hit = touchesPickup(i, world.player.posX,
						world.player.posY - 47, 24, 47);
				if (hit) {
					this.projState[i] = 1;
					this.projStateTime[i] = 0;
				}
			} else if (this.projState[i] == 1) {
				// collected: moves toward the player over three steps, then is credited
				int t0 = this.projStateTime[i];
				int t1 = this.projStateTime[i] + 1;
				// The target is the player's centre. The pickup centre uses an offset of 4 for
				// kind 0 and 12 for kind 1.
				int px = world.player.posX + 12;
				int py = world.player.posY - 23;
				int cx = this.projX[i]
						+ (this.projKind[i] == 0 ? 4 : 12);
				int cy = this.projY[i]
						+ (this.projKind[i] == 0 ? 4 : 12);
				if (((t0 == 0) & (t1 > t0))) {
					// The three steps close a third, then half, then all of the remaining gap. For
					// a still player 30 px away that is 10, 10 and 10, so the last step always
					// lands exactly.
					int a7 = (px - cx) / 3;
					int a8 = (py - cy) / 3;
					this.projX[i] += a7;
					this.projY[i] += a8;
				} else if (((t0 == 1) & (t1 > t0))) {
					int a7 = (px - cx) / 2;
					int a8 = (py - cy) / 2;
					this.projX[i] += a7;
					this.projY[i] += a8;
				} else if (((t0 == 2) & (t1 > t0))) {
					int a7 = (px - cx) / 1;
					int a8 = (py - cy) / 1;
					this.projX[i] += a7;
					this.projY[i] += a8;
				} else if (((t0 == 3) & (t1 > t0))) {
					// Kind 0 gives 1 point and 10 energy; kind 1 gives 5 points and 50 energy.
					if (this.projKind[i] == 0) {
						world.player.score++;
						world.player.changeEnergy(10);
					} else if (this.projKind[i] == 1) {
						world.player.score += 5;
						world.player.changeEnergy(50);
					}
					removeProjectile(i);
					// continue skips the time increment, because slot i now holds the former last
					// entry, which this downward loop has already handled.
					continue;
				}
				this.projStateTime[i]++;
			}
		}

	}

	public final void drawProjectiles(Graphics g) {
		for (int i = this.projectileCount - 1; i >= 0; i--) {
			int kind = this.projKind[i];
			int drawX = this.projX[i] - world.cameraX;
			int drawY = this.projY[i] + this.projWobble[i] / 4 - world.cameraY + 8;
			int srcX = projSrcX[kind];
			int srcY = projSrcY[kind];
			int w = projW[kind];
			int h = projH[kind];
			renderer.drawImageClipped(g, GameResources.conchImage, drawX,
					drawY, w, h, srcX, srcY);

			// The sparkle shows while projAnim is 0 or 1, two of every six updates.
			if (this.projAnim[i] >> 1 == 0) {
				renderer.drawImageClipped(g, GameResources.sparkleImage,
						drawX + w / 2 + 1, drawY + h / 2 - 6, 6, 5,
						0, 0);

			}
		}
	}

	/**
	 * Segments lock the camera one at a time in index order. activeSegment is -1 when none is
	 * active, and nextSegment is the only one that can start.
	 */
	public int segmentCount;
	public int segmentCountdown;
	public int activeSegment;
	public int nextSegment;
	public int[] segmentStartX;
	public int[] segmentEndX;
	public int[] segmentTrigger;
	public int[] segmentScroll;
	public int[] segmentTargetX;

	public int eventCount;
	public int[] eventX;
	public int[] eventY;
	public int[] eventTrigger;
	public int[] eventKind;
	public int[] eventTimer;

	/**
	 * Unlocks only on the call that brings the counter to exactly zero, then restores the full
	 * camera range from 0 to worldWidth - 177.
	 */
	public final void tickLockCountdown() {
		if (activeSegment != -1) {
			segmentCountdown--;
			if (segmentCountdown == 0) {
				activeSegment = -1;
				world.minCameraX = 0;
				world.maxCameraXLimit = world.worldWidth - 1 - 176;
			}
		}
	}

	private void startNextSegment() {
		if ((((activeSegment == -1) & (nextSegment < segmentCount)) & (nextSegment != -1))) {
			// Starts when the player's centre is within 31 px of the segment's start.
			if (renderer.abs(segmentStartX[nextSegment] - world.player.getCenterX()) < 32) {
				activeSegment = nextSegment;
				nextSegment++;
				world.minCameraX = segmentScroll[activeSegment];
				// The right camera bound puts the screen's right edge 1 px left of segmentTargetX.
				world.setWorldRightBound(segmentTargetX[activeSegment] - 176 - 1);
				int segTrigger = segmentTrigger[activeSegment];
				// Adds one to the countdown for each event sharing this segment's trigger, on top
				// of any count left over; three such events add 3.
				for (int i = 0; i < eventCount; i++) {
					if (eventTrigger[i] == segTrigger) {
						segmentCountdown++;
					}
				}
			}
		}
	}

	/**
	 * Each event of the active segment with timer at least 0 ticks down once per update. It spawns
	 * on the update its timer reads 0 (kind 0 a crawler, kind 1 a flyer, other kinds nothing) and
	 * then drops to -1, after which it is skipped. A timer of 2 spawns on the third update.
	 */
	private void applyTimedEvents() {
		if (activeSegment != -1) {
			for (int i = 0; i < eventCount; i++) {
				if (((eventTrigger[i] == segmentTrigger[activeSegment]) & (eventTimer[i] > -1))) {
					if (eventTimer[i] == 0) {
						if (eventKind[i] == 0) {
							world.enemies.spawnCrawler(eventX[i], eventY[i]);
						} else if (eventKind[i] == 1) {
							world.enemies.spawnFlyer(eventX[i], eventY[i]);
						}
					}
					eventTimer[i]--;
				}
			}
		}
	}

	/**
	 * Both kinds test the same box: the pickup grown by 16 px on every side. A kind 1 pickup at
	 * (100, 50) gives a 46x46 box from (84, 34).
	 */
	private boolean touchesPickup(int idx, int ox, int oy, int ow, int oh) {
		int kind = this.projKind[idx];
		int w = projW[kind];
		int h = projH[kind];
		if (this.projKind[idx] == 0) {
			if (world.rectsOverlap(ox, oy, ow, oh,
					this.projX[idx] - 16, this.projY[idx] - 16,
					w + 32, h + 32)) {
				return true;
			}
		} else if (this.projKind[idx] == 1) {
			if (world.rectsOverlap(ox, oy, ow, oh,
					this.projX[idx] - 16, this.projY[idx] - 16,
					w + 32, h + 32)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the last entry into idx, so order is not kept; updateProjectiles relies on its
	 * downward loop for this.
	 */
	private void removeProjectile(int idx) {
		this.projectileCount--;
		if (this.projectileCount > 0) {
			this.projX[idx] = this.projX[this.projectileCount];
			this.projY[idx] = this.projY[this.projectileCount];
			this.projKind[idx] = this.projKind[this.projectileCount];
			this.projState[idx] = this.projState[this.projectileCount];
			this.projStateTime[idx] = this.projStateTime[this.projectileCount];
			this.projVelX[idx] = this.projVelX[this.projectileCount];
			this.projWobble[idx] = this.projWobble[this.projectileCount];
			this.projAnim[idx] = this.projAnim[this.projectileCount];
		}
	}

}
