/*
 * Runs every enemy in a level: a pool of small hovering sprites, two pools of ground walkers kept
 * in parallel arrays, one boss with its own projectile pool, and one UFO with a small pool of
 * ground waves. The owner calls update once per frame and render after it. Each enemy is an
 * integer state machine driven by a per-entity frame timer, and update does nothing while
 * game.waiting is set. Enemies reach the player through game.player (takeHit, collides, facing,
 * targetX/targetY) and the level through game collision queries and game.platforms effects. Player
 * attacks come in through checkPlayerHit, and the grab cycle runs tryGrabEnemy, then releaseEnemy,
 * throwEnemy or cancelGrab, which act on the first enemy they find in held state 7.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyManager {

    /**
     * Image drawing helpers, direction flipping and the random rolls used by the state machines
     * all go through renderer.
     */
    private GameCanvas renderer;

    /**
     * Scene access: camera position and limits, collision tests, game.player and the
     * game.platforms effect list.
     */
    private MapScene game;

    // ============================================================
    // SIMPLE SPRITE ENEMY POOL
    // ============================================================

    // Simple animated enemy sprites.
    public int enemyCount;

    public int scrollOffset;

    /**
     * xPos is the sprite's left edge in world pixels and yPos its bottom edge, so the 28x33 body
     * box spans yPos-33 to yPos.
     */
    public int[] xPos;

    public int[] yPos;

    /**
     * Animation counter of the current state: it wraps at 8 while hovering or chasing and counts
     * up in the other states.
     */
    public int[] frame;

    /**
     * velX and velY are the per-step movement planned by chasePlayer and applied every other frame
     * while chasing.
     */
    public int[] velX;

    public int[] velY;

    /**
     * Can fall below zero; the end of knockback checks it to decide between hover and dying.
     */
    public int[] health;

    /**
     * Sprite states: 0 waits for the camera, 1 hovers, 2 chases, 3 dashes and hits, 4 is
     * knockback, 5 is dying; hit tests also skip state 6.
     */
    public int[] state;

    /**
     * 0 faces and moves left, 1 right; drawing mirrors the image when it is 1.
     */
    public byte[] facing;

    /**
     * Frames spent hovering in state 1, or planned steps left in chase state 2.
     */
    public int[] subTimer;

    /**
     * Source rectangles in GameResources.fishImage, indexed by the image number drawSprites picks,
     * 0 to 5; the four tables below are read together by that index.
     */
    public static final int[] frameSrcX = new int[] {
       0, 28, 56, 84, 111, 138
    };

    public static final int[] frameSrcY = new int[] {
       0, 0, 0, 0, 0, 0
    };

    public static final int[] frameWidths = new int[] {
       28, 28, 28, 28, 27, 26
    };

    public static final int[] frameHeights = new int[] {
       33, 33, 33, 33, 33, 33
    };

    // ============================================================
    // CRAWLER POOL (multi-part walker)
    // ============================================================

    // Multi-part crawling enemies.
    public int crawlerCount;

    public int crawlerSpawnTimer;

    /**
     * crawlerX is the left edge and crawlerY the bottom of a 36x36 body box, so the box spans
     * crawlerY-36 to crawlerY.
     */
    public int[] crawlerX;

    public int[] crawlerY;

    public byte[] crawlerFacing;

    public int[] crawlerHealth;

    /**
     * Frame counter of the current state, cleared by each state change; in held state 7 it is
     * advanced inside drawCrawlers, not in updateCrawlers.
     */
    public int[] crawlerTimer;

    /**
     * Crawler states: 0 dormant, 1 idle, 2 walking, 3 attacking, 4 recoil, 5 dying, 7 held by the
     * player, 8 blocking; hit tests also skip state 6.
     */
    public int[] crawlerState;

    /**
     * Signed horizontal step, 2 pixels, used while walking and while recoiling.
     */
    public int[] crawlerVelX;

    /**
     * When true, removing the crawler calls game.platforms.tickLockCountdown.
     */
    public boolean[] crawlerAlive;

    /**
     * Source rectangles of the eight crawler pieces in GameResources.crabImage; piece 0 is the
     * base that composed frames draw first.
     */
    public static final int[] partSrcX = new int[] {
       0, 12, 36, 80, 121, 125, 141, 143
    };

    public static final int[] partSrcY = new int[] {
       0, 32, 0, 0, 0, 26, 0, 15
    };

    public static final int[] partWidths = new int[] {
       36, 17, 44, 41, 20, 16, 29, 26
    };

    public static final int[] partHeights = new int[] {
       31, 4, 36, 35, 23, 5, 13, 17
    };

    /**
     * Composite table, one column per entry: an entry whose partKeys value equals the frame number
     * adds piece partImages[i] at (partOffsetX[i], partOffsetY[i]) relative to piece 0. Frame 0,
     * for example, matches the first two entries and adds piece 5 at (13, 30) and piece 7 at (-13,
     * 20).
     */
    public static final int[] partKeys = new int[] {
       0, 0, 1, 1, 2, 2, 4, 4, 5, 5
    };

    public static final int[] partImages = new int[] {
       5, 7, 1, 7, 1, 4, 1, 6, 1, 6
    };

    public static final int[] partOffsetX = new int[] {
       13, -13, 11, -13, 11, -7, 11, -16, 11, -16
    };

    public static final int[] partOffsetY = new int[] {
       30, 20, 31, 19, 31, 11, 31, 24, 31, 25
    };

    // ============================================================
    // FLYER POOL
    // ============================================================

    public int flyerCount;

    public int flyerTotal;

    /**
     * Same layout as the crawler arrays with a 35x55 body box: flyerY is the bottom edge and the
     * box spans flyerY-55 to flyerY.
     */
    public int[] flyerX;

    public int[] flyerY;

    public byte[] flyerFacing;

    public int[] flyerHealth;

    public int[] flyerTimer;

    /**
     * Uses the crawler state numbers except 8, since a flyer has no block state.
     */
    public int[] flyerState;

    public int[] flyerVelX;

    public boolean[] flyerAlive;

    /**
     * Body rectangles in GameResources.beastImage for flyer images 0 to 7; images 5 and 6 share
     * one source rectangle.
     */
    public static final int[] bodySrcX = new int[] {
       0, 35, 70, 105, 142, 179, 179, 220
    };

    public static final int[] bodySrcY = new int[] {
       0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final int[] bodyWidths = new int[] {
       35, 35, 35, 37, 37, 41, 41, 36
    };

    public static final int[] bodyHeights = new int[] {
       51, 51, 51, 50, 49, 49, 49, 50
    };

    /**
     * Overlay rectangles in GameResources.beastClubImage, indexed by the same image number as the
     * body and placed at wingOffsetX/wingOffsetY relative to it through drawSpriteAt.
     */
    public static final int[] wingSrcX = new int[] {
       0, 0, 0, 0, 40, 80, 131, 0
    };

    public static final int[] wingSrcY = new int[] {
       0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final int[] wingWidths = new int[] {
       40, 40, 40, 40, 40, 51, 48, 40
    };

    public static final int[] wingHeights = new int[] {
       24, 24, 24, 24, 24, 25, 26, 24
    };

    public static final int[] wingOffsetX = new int[] {
       -18, -18, -18, -13, -12, -41, -38, -15
    };

    public static final int[] wingOffsetY = new int[] {
       14, 14, 14, 12, 26, 16, 16, 14
    };

    // ============================================================
    // BOSS DATA
    // ============================================================

    // Main boss state.
    public int bossActive;

    public int bossTotal;

    /**
     * bossX and bossY are the top-left of a 62x56 box, and bossX + 31 is the centre used for
     * screen tests; bossActive is nonzero while the boss takes part and is set to 0 at the end of
     * its death.
     */
    public int bossX;

    public int bossY;

    /**
     * Vertical flying range: a move that would leave bossMinY..bossMaxY reverses bossVelY instead
     * of moving.
     */
    public int bossMinY;

    public int bossMaxY;

    /**
     * Boss states: 0 waits off screen, 2 flies a pass, 9 flies out after a hit, 3 fires, 4
     * recoils, 5 dies, 7 is held.
     */
    public int bossState;

    public int bossTimer;

    public int bossHealth;

    public int bossVelX;

    public int bossVelY;

    /**
     * Shots left in the current pass; startBossPass sets it and a hit clears it.
     */
    public int bossShots;

    /**
     * 10 or 15: mode 10 stops and fires straight shots from its front, mode 15 keeps flying and
     * drops diagonal shots from its centre.
     */
    public int bossMode;

    /**
     * Nine boss pieces in GameResources.sharkImage; the shotKeys to shotOffsetY columns compose
     * boss frames 0 to 6 from them in drawBossFrame.
     */
    public static final int[] shotSrcX = new int[] {
       0, 62, 91, 91, 0, 28, 62, 87, 112
    };

    public static final int[] shotSrcY = new int[] {
       0, 10, 0, 31, 55, 55, 56, 63, 63
    };

    public static final int[] shotWidths = new int[] {
       62, 29, 42, 45, 28, 34, 25, 25, 26
    };

    public static final int[] shotHeights = new int[] {
       55, 45, 31, 31, 47, 47, 39, 39, 39
    };

    /**
     * Frame number each entry belongs to; shotPartIdx names that frame's base piece and shotParts
     * the piece this entry draws. Frame 0 draws base piece 4 directly, then pieces 5 and 6 at
     * offsets (28, 0) and (62, 6).
     */
    public static final int[] shotKeys = new int[] {
       0, 0, 0, 1, 1, 1, 2, 2, 2, 3,
       3, 3, 4, 4, 4, 5, 5, 5, 6, 6
    };

    public static final int[] shotParts = new int[] {
       4, 5, 6, 4, 5, 7, 4, 5, 8, 1,
       5, 6, 4, 5, 3, 4, 5, 2, 0, 7
    };

    public static final int[] shotPartIdx = new int[] {
       4, 4, 4, 4, 4, 4, 4, 4, 4, 1,
       1, 1, 4, 4, 4, 4, 4, 4, 0, 0
    };

    public static final int[] shotOffsetX = new int[] {
       0, 28, 62, 0, 28, 62, 0, 28, 62, 0,
       29, 63, 0, 28, 62, 0, 28, 62, 0, 62
    };

    public static final int[] shotOffsetY = new int[] {
       0, 0, 6, 0, 0, 12, 0, 0, 14, 0,
       -4, 2, 0, 0, 15, 0, 0, 15, 0, 6
    };

    /**
     * Projectile types 0 and 1 in GameResources.sharkWeaponImage: type 0 is 8x9 and type 1 is
     * 16x22.
     */
    public static final int[] projSrcX = new int[] {
       0, 8
    };

    public static final int[] projSrcY = new int[] {
       7, 0
    };

    public static final int[] projWidths = new int[] {
       8, 16
    };

    public static final int[] projHeights = new int[] {
       9, 22
    };

    /**
     * Damage passed to takeHit for each projectile type.
     */
    public static final int[] projIds = new int[] {
       10, 10
    };

    /**
     * Speed per frame: type 0 moves 8 sideways, type 1 moves 4 sideways and 4 down; the sign of
     * the x part follows bossVelX when the shot is fired.
     */
    public static final int[] projDeltaX = new int[] {
       8, 4
    };

    public static final int[] projDeltaY = new int[] {
       0, 4
    };

    // Shared projectile pool.
    private int projCount;

    /**
     * Live shots are indices 0 to projCount-1 of these arrays, which hold 6 entries.
     */
    private int[] projType;

    private int[] projX;

    private int[] projY;

    private int[] projVelX;

    private int[] projVelY;

    // ============================================================
    // UFO DATA
    // ============================================================

    // Single UFO encounter.
    public int ufoActive;

    public int ufoTotal;

    /**
     * ufoX is the left edge and ufoY the bottom of an 87x96 box; its centre is ufoX + 43.
     */
    public int ufoX;

    public int ufoY;

    /**
     * Patrol anchor: patrol drift is kept within 7 pixels of ufoTargetX and 5 of ufoTargetY, and a
     * dash climbs back up to ufoTargetY.
     */
    public int ufoTargetX;

    public int ufoTargetY;

    /**
     * UFO states: 0 waits, 1 idles, 2 patrols, 3 fires ground waves, 10 dives and climbs, 11 spins
     * across the screen, 4 recoils, 5 dies, 7 is held.
     */
    public int ufoState;

    public int ufoVelX;

    public int ufoVelY;

    public int ufoTimer;

    /**
     * During the spin, -1 means the contact box is live; after a hit it counts down from 5.
     */
    public int ufoCooldown;

    public int ufoHealth;

    public byte ufoFacing;

    /**
     * Waves left to fire in state 3, or wall bounces left in spin state 11.
     */
    public int ufoShots;

    /**
     * Four UFO pieces in GameResources.octopusImage; piece 0 is the base of every composed frame.
     */
    public static final int[] ufoSrcX = new int[] {
       0, 0, 64, 87
    };

    public static final int[] ufoSrcY = new int[] {
       0, 50, 10, 56
    };

    public static final int[] ufoWidths = new int[] {
       64, 87, 89, 79
    };

    public static final int[] ufoHeights = new int[] {
       50, 46, 40, 42
    };

    /**
     * Frames 0 to 2 each draw base piece 0 and one extra piece, 1, 2 or 3, hung 50 pixels lower at
     * a small left offset.
     */
    public static final int[] ufoKeys = new int[] {
       0, 0, 1, 1, 2, 2
    };

    public static final int[] ufoParts = new int[] {
       0, 1, 0, 2, 0, 3
    };

    public static final int[] ufoPartIdx = new int[] {
       0, 0, 0, 0, 0, 0
    };

    public static final int[] ufoOffsetX = new int[] {
       0, -10, 0, -12, 0, -7
    };

    public static final int[] ufoOffsetY = new int[] {
       0, 50, 0, 50, 0, 50
    };

    // ============================================================
    // PARTICLE DATA
    // ============================================================

    // Small pool for the ground waves the UFO fires.
    private int particleCount;

    /**
     * Live waves are indices 0 to particleCount-1; spawnParticle drops new ones once all 12 slots
     * are live.
     */
    private int[] particleX;

    private int[] particleY;

    /**
     * Horizontal step added to particleX each frame; its sign also sets the wave's hit direction
     * and mirroring.
     */
    private int[] particleVelY;

    /**
     * Frames spent at full height.
     */
    private int[] particleTimer;

    /**
     * Current height in pixels; the wave rises upward from a baseline at particleY + 56.
     */
    private int[] particleHeight;

    // ============================================================
    // INIT / RESET
    // ============================================================

    public EnemyManager(GameCanvas renderer, MapScene game) {
        this.renderer = renderer;
        this.game = game;

        // Pre-size the active lists once so frame updates do not allocate.
        projType = new int[6];
        projX = new int[6];
        projY = new int[6];
        projVelX = new int[6];
        projVelY = new int[6];
        particleX = new int[12];
        particleY = new int[12];
        particleVelY = new int[12];
        particleTimer = new int[12];
        particleHeight = new int[12];
    }

    /**
     * Empties only the projectile and wave pools; enemy counts and the boss and UFO fields keep
     * their values.
     */
    public final void reset() {
        projCount = 0;
        particleCount = 0;
    }

    // ============================================================
    // UPDATE / RENDER
    // ============================================================

    public final void update() {
        // While game.waiting is set, nothing moves, animates or deals damage.
        if (game.waiting) {
            return;
        }

        // Tick every active enemy subsystem and transient effect.
        updateSprites();
        updateCrawlers();
        updateFlyers();
        updateProjectiles();
        // The boss updates after the projectiles, so a shot it spawns this frame first moves on
        // the next frame.
        updateBoss();
        updateUfo();
        updateParticles();
    }

    public final void render(Graphics g) {
        // Each group draws over the ones before it, so waves end up on top and simple sprites
        // underneath.
        drawSprites(g);
        drawCrawlers(g);
        drawFlyers(g);
        drawProjectiles(g);
        drawBoss(g);
        drawUfo(g);
        drawParticles(g);
    }

    // ============================================================
    // PLAYER INTERACTION ENTRY POINTS
    // ============================================================

    public final boolean checkPlayerHit(int damage, int px, int py, int pw, int ph, boolean shot) {
        // Tests an attack box (px, py, pw, ph) against each target group in a fixed order and
        // damages what it overlaps. Without shot, the first group that reports a hit ends the
        // search, and within a group only the first overlapping enemy is hit. The boss and UFO
        // checks take no shot flag and hit at most one target each.
        boolean hit = false;

        // With shot set, checking goes on so one attack can damage several overlapping enemies.
        if (hitSprites(damage, px, py, pw, ph, shot)) {
            hit = true;

            if (!shot) {
                return true;
            }
        }

        if (hitCrawlers(damage, px, py, pw, ph, shot)) {
            hit = true;

            if (!shot) {
                return true;
            }
        }

        if (hitFlyers(damage, px, py, pw, ph, shot)) {
            hit = true;

            if (!shot) {
                return true;
            }
        }

        if (hitBoss(damage, px, py, pw, ph)) {
            hit = true;

            if (!shot) {
                return true;
            }
        }

        if (hitUfo(damage, px, py, pw, ph)) {
            hit = true;

            if (!shot) {
                return true;
            }
        }

        return hit;
    }

    public final boolean tryGrabEnemy() {
        // Crawlers are searched from the highest index, then flyers, then the boss and the UFO;
        // the first enemy in a grab window whose box passes game.overlapsView goes to held state 7
        // and sets the player's target to its anchor. Returns false when nothing qualifies.
        for (int i = crawlerCount - 1; i >= 0; i--) {
            if (game.overlapsView(crawlerX[i], crawlerY[i] - 36, 36, 36)) {
                // A crawler can be grabbed with 1 to 50 health, and not while recoiling in state
                // 4.
                if ((crawlerHealth[i] > 0 & crawlerHealth[i] <= 50) && crawlerState[i] != 4) {
                    crawlerState[i] = 7;
                    crawlerTimer[i] = 0;
                    // The anchor is the horizontal centre of the 36-pixel box, at its bottom edge.
                    game.player.targetX = crawlerX[i] + 18;
                    game.player.targetY = crawlerY[i];
                    return true;
                }
            }
        }

        for (int i = flyerCount - 1; i >= 0; i--) {
            if (game.overlapsView(flyerX[i], flyerY[i] - 55, 35, 55)) {
                if ((flyerHealth[i] > 0 & flyerHealth[i] <= 50) && flyerState[i] != 4) {
                    flyerState[i] = 7;
                    flyerTimer[i] = 0;
                    game.player.targetX = flyerX[i] + 17;
                    game.player.targetY = flyerY[i];
                    return true;
                }
            }
        }

        // For the boss only a 4-pixel strip through its centre, bossX+29 to bossX+33, is tested.
        if (bossActive > 0 && game.overlapsView(bossX + 31 - 2, bossY, 4, 56)) {
            boolean canGrabBoss = false;

            // Two windows: above 651 up to 700 health, and 1 to 50, so the boss can be grabbed
            // early in the fight as well as when nearly beaten.
            if ((bossHealth > 651 & bossHealth <= 700)) {
                canGrabBoss = true;
            } else if ((bossHealth > 0 & bossHealth <= 50)) {
                canGrabBoss = true;
            }

            if (canGrabBoss && bossState != 4) {
                bossState = 7;
                bossTimer = 0;
                // Anchor at the centre of the bottom edge of the 62x56 box.
                game.player.targetX = bossX + 31;
                game.player.targetY = bossY + 56;
                return true;
            }
        }

        // The UFO strip runs from ufoX+41 to ufoX+45 over the full 96-pixel height above ufoY.
        if (ufoActive > 0 && game.overlapsView(ufoX + 43 - 2, ufoY - 96, 4, 96)) {
            boolean canGrabUfo = false;

            if ((ufoHealth > 0 & ufoHealth <= 50)) {
                canGrabUfo = true;
            } else if ((ufoHealth > 450 & ufoHealth <= 500)) {
                canGrabUfo = true;
            } else if ((ufoHealth > 750 & ufoHealth <= 800)) {
                canGrabUfo = true;
            }

            // The UFO can only be taken while idling or patrolling; one in a health window while
            // firing or dashing is not grabbed.
            if (canGrabUfo && (ufoState == 1 || ufoState == 2)) {
                ufoState = 7;
                ufoTimer = 0;
                game.player.targetX = ufoX + 43;
                game.player.targetY = ufoY;
                return true;
            }
        }

        return false;
    }

    public final void releaseEnemy() {
        // Releasing a held enemy gives it 50 health back and returns it to its idle state.
        for (int i = crawlerCount - 1; i >= 0; i--) {
            if (crawlerState[i] == 7) {
                startCrawlerIdle(i);
                crawlerHealth[i] += 50;
                return;
            }
        }

        for (int i = flyerCount - 1; i >= 0; i--) {
            if (flyerState[i] == 7) {
                startFlyerIdle(i);
                flyerHealth[i] += 50;
                return;
            }
        }

        // The boss has no idle state; release sends it back into pass state 2 with its current
        // velocities.
        if (bossActive > 0 && bossState == 7) {
            bossState = 2;
            bossTimer = 0;
            bossHealth += 50;
            return;
        }

        if (ufoActive > 0 && ufoState == 7) {
            // startUfoPatrol anchors the patrol at the UFO's current x.
            startUfoPatrol();
            ufoHealth += 50;
            return;
        }
    }

    public final void throwEnemy() {
        // Throwing a held enemy deals 50 damage to it.
        for (int i = crawlerCount - 1; i >= 0; i--) {
            if (crawlerState[i] == 7) {
                // hurtCrawler runs its block roll here too, so a thrown crawler facing away from
                // the player's facing can end in block state 8 with its health unchanged.
                hurtCrawler(i, 50);
                return;
            }
        }

        for (int i = flyerCount - 1; i >= 0; i--) {
            if (flyerState[i] == 7) {
                hurtFlyer(i, 50);
                return;
            }
        }

        if (bossActive > 0 && bossState == 7) {
            // damageBoss puts the boss into recoil state 4, which ends the hold; hurtFlyer and
            // damageUfo do the same for their enemies.
            damageBoss(50);
            return;
        }

        if (ufoActive > 0 && ufoState == 7) {
            damageUfo(50);
            return;
        }
    }

    public final void cancelGrab() {
        // Cancelling a grab changes the player's energy by 20 and restarts the held enemy's timer.
        for (int i = crawlerCount - 1; i >= 0; i--) {
            if (crawlerState[i] == 7) {
                game.player.changeEnergy(20);
                // Resetting the timer replays the flash that drawCrawlers shows a held crawler for
                // timer values 0 to 2.
                crawlerTimer[i] = 0;
                return;
            }
        }

        for (int i = flyerCount - 1; i >= 0; i--) {
            if (flyerState[i] == 7) {
                game.player.changeEnergy(20);
                flyerTimer[i] = 0;
                return;
            }
        }

        if (bossActive > 0 && bossState == 7) {
            game.player.changeEnergy(20);
            bossTimer = 0;
            return;
        }

        if (ufoActive > 0 && ufoState == 7) {
            game.player.changeEnergy(20);
            ufoTimer = 0;
            return;
        }
    }

    // ============================================================
    // LOW-LEVEL CHECKS
    // ============================================================

    private boolean canMoveTo(int x, int y, int w, int h, int direction) {
        // Rejects a box (x, y, w, h) that would cross the level edge in its direction of travel,
        // touch either wall test, or lose ground under its centre. Only the sign of direction
        // matters, and 0 skips both edge tests. The right limit is maxCameraX + 176, the right
        // edge of the 176-pixel view with the camera at its maximum.
        if (direction > 0 & x + w >= game.maxCameraX + 176) {
            return false;
        }

        if (direction < 0 & x < game.minCameraX) {
            return false;
        }

        if (game.checkRightWall(x, y, w, h)) {
            return false;
        }

        if (game.checkLeftWall(x, y, w, h)) {
            return false;
        }

        // Ground is probed in a 4-pixel strip at the horizontal centre, so a walker can hang half
        // over an edge before it is stopped; for a 36-wide crawler at x = 100 the strip is 116 to
        // 120.
        if (!game.checkGround(x + w / 2 - 2, y, 4, h, y)) {
            return false;
        }

        return true;
    }

    // ============================================================
    // SIMPLE SPRITE ENEMIES
    // ============================================================

    private boolean hitSprites(int damage, int px, int py, int pw, int ph, boolean shot) {
        // Sprites in states 5 and 6 cannot be hit; the tested box is the 28x33 body above yPos.
        boolean hit = false;

        for (int i = 0; i < enemyCount; i++) {
            if (state[i] != 6 & state[i] != 5) {
                if (game.rectsOverlap(px, py, pw, ph, xPos[i], yPos[i] - 33, 28, 33)) {
                    damageSprite(i, damage);
                    hit = true;

                    if (!shot) {
                        return hit;
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Enters knockback state 4 facing renderer.oppositeDir of the player's facing; health may drop
     * below zero, which the end of knockback handles.
     */
    private void damageSprite(int index, int damage) {
        state[index] = 4;
        frame[index] = 0;
        facing[index] = renderer.oppositeDir(game.player.facing);
        health[index] -= damage;
    }

    /**
     * Moves the last sprite into index. The update loop walks from the highest index down, so the
     * moved sprite was already updated this frame and is not updated twice.
     */
    private void removeSprite(int index) {
        int nextCount;
        nextCount = --enemyCount;
        if (nextCount > 0) {
            xPos[index] = xPos[enemyCount];
            yPos[index] = yPos[enemyCount];
            frame[index] = frame[enemyCount];
            velX[index] = velX[enemyCount];
            velY[index] = velY[enemyCount];
            health[index] = health[enemyCount];
            state[index] = state[enemyCount];
            facing[index] = facing[enemyCount];
            subTimer[index] = subTimer[enemyCount];
        }
    }

    // ============================================================
    // SIMPLE SPRITE ENEMY AI
    // ============================================================

    private void chasePlayer(int index) {
        // Plans a straight flight to a point beside the player's centre and enters chase state 2,
        // with velX/velY as the step and subTimer as the number of steps.
        state[index] = 2;
        frame[index] = 0;

        int centerX = xPos[index] + 14;
        int centerY = yPos[index] - 16;
        int targetX = game.player.getCenterX();
        int targetY = game.player.getMidY();
        // The target sits 30 pixels short of the player, on the side the sprite approaches from.
        int offset = targetX > centerX ? -30 : 30;

        int dx = targetX + offset - centerX;
        int dy = targetY - centerY;
        int segments = 1;

        // Halve the step until it fits in 8 pixels, doubling the number of steps.
        while (renderer.abs(dx) > 8 || renderer.abs(dy) > 8) {
            // Example: dx = 40, dy = -10 becomes 20 and -5, then 10 and -2, then 5 and -1, giving
            // 8 steps; integer division truncates toward zero, so remainders are dropped.
            dx /= 2;
            dy /= 2;
            segments <<= 1;
        }

        velX[index] = dx;
        velY[index] = dy;
        subTimer[index] = segments;
    }

    private void faceTowardPlayer(int index) {
        int enemyCenter = xPos[index] + 14;
        int playerCenter = game.player.getCenterX();
        // Facing 0 (left) when the sprite's centre is right of the player's.
        facing[index] = enemyCenter > playerCenter ? (byte) 0 : (byte) 1;
    }

    private boolean crawlerTouchesPlayer(int index) {
        // Tests a 28x33 box shifted 32 pixels from the sprite's centre toward its facing: xPos-18
        // to xPos+10 when facing 0, xPos+46 to xPos+74 when facing 1.
        int boxX = xPos[index] + 14;
        int boxW = 28;
        int boxH = 33;
        if (facing[index] == 0) {
            boxX -= 32;
        } else {
            boxX += 32;
        }

        if (game.player.collides(boxX, yPos[index] - boxH, boxW, boxH)) {
            return true;
        }
        return false;
    }

    private void startDeath(int index) {
        // Enters state 3, which updateSprites plays as a 4-frame dash ending in a hit on the
        // player.
        state[index] = 3;
        frame[index] = 0;
    }

    private void startHover(int index) {
        // Enters hover state 1 with the hover counter cleared.
        state[index] = 1;
        frame[index] = 0;
        subTimer[index] = 0;
    }

    private void updateSprites() {
        for (int i = enemyCount - 1; i >= 0; i--) {
            // State 0 waits until the sprite's centre is within 30 pixels of the 176-pixel view on
            // either side, relX between -30 and 206.
            if (state[i] == 0) {
                int relX;
                relX = xPos[i] + 14 - game.cameraX;
                if (relX > -30 & relX < 206) {
                    chasePlayer(i);
                }
            } else if (state[i] == 1) {
                // Hover: the sprite turns toward the player; after 24 frames it chases again, and
                // from frame 17 on it dashes as soon as its reach box touches the player.
                frame[i] = (frame[i] + 1) % 8;
                faceTowardPlayer(i);
                subTimer[i]++;

                if (subTimer[i] > 24) {
                    chasePlayer(i);
                } else if (subTimer[i] > 16 && crawlerTouchesPlayer(i)) {
                    startDeath(i);
                }
            } else if (state[i] == 2) {
                frame[i] = (frame[i] + 1) % 8;

                // Moves only on even frames, so each planned step takes two frames.
                if (frame[i] % 2 == 0) {
                    xPos[i] = xPos[i] + velX[i];
                    yPos[i] = yPos[i] + velY[i];
                }

                subTimer[i]--;

                // Chasing ends in a dash when the reach box touches the player or the step count
                // runs out.
                if (crawlerTouchesPlayer(i)) {
                    startDeath(i);
                } else if (subTimer[i] <= 0) {
                    startDeath(i);
                }
            } else if (state[i] == 3) {
                // Dash: 4 pixels per frame toward the facing; on the fourth frame it hits a 6x18
                // box at its front for 10 damage and returns to hover.
                frame[i]++;
                xPos[i] += facing[i] == 0 ? -4 : 4;

                if (frame[i] >= 4) {
                    int hitX = xPos[i] + (facing[i] == 0 ? 0 : 12);
                    int hitY = yPos[i] - 33;
                    game.player.takeHit(10, hitX + 5, hitY + 5, 6, 18, false, facing[i]);
                    startHover(i);
                }
            } else if (state[i] == 4) {
                // Knockback: 4 pixels per frame against the facing that damageSprite set, for 6
                // frames; then hover, or dying state 5 when health is gone.
                xPos[i] += facing[i] == 0 ? 4 : -4;
                frame[i]++;

                if (frame[i] >= 6) {
                    if (health[i] > 0) {
                        startHover(i);
                    } else {
                        state[i] = 5;
                        frame[i] = 0;
                    }
                }
            } else if (state[i] == 5) {
                // Dying: at frame 8 it scatters 30 hazards over its box through
                // game.platforms.addHazardAt, and it is removed at frame 11.
                frame[i]++;

                if (frame[i] == 8) {
                    int baseX = xPos[i];
                    int baseY = yPos[i] - 33;

                    for (int p = 0; p < 30; p++) {
                        // One roll sets both offsets: a roll of 50 puts the hazard 50 % 28 = 22
                        // pixels across and 50 % 33 = 17 down.
                        int particleRandom = renderer.randomInt(100);
                        int particleX = baseX + particleRandom % 28;
                        int particleY = baseY + particleRandom % 33;
                        game.platforms.addHazardAt(particleX, particleY, particleRandom);
                    }
                } else if (frame[i] > 10) {
                    removeSprite(i);
                }
            }
        }
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < enemyCount; i++) {
            int img = -1;
            int drawX = xPos[i] - game.cameraX;

            // A sprite is drawn only if some part lies between 10 pixels left of the view and 10
            // pixels past its 176-pixel width.
            if (drawX <= 186 && drawX + 28 >= -10) {
                if (state[i] == 0) {
                    img = 0;
                } else if (state[i] == 2 || state[i] == 1) {
                    // Frames 0 to 7 map to images 0, 0, 1, 1, 2, 2, 1, 1: image 3 is replaced by 1
                    // so the flap returns through the middle image.
                    img = frame[i] >> 1;

                    if (img == 3) {
                        img = 1;
                    }
                } else if (state[i] == 3) {
                    // Dash frames 0 to 3 give images 3, 3, 4, 4.
                    img = 3 + (frame[i] >> 1);
                } else if (state[i] == 4) {
                    img = 5;
                } else if (state[i] == 5) {
                    // Dying sprites blink by skipping odd frames before 8.
                    if (frame[i] % 2 == 1 & frame[i] < 8) {
                        continue;
                    }

                    img = 5;
                }

                // Every draw in this class adds 8 to the screen y.
                int drawY = yPos[i] - 33 - game.cameraY + 8;
                int imgW = frameWidths[img];
                int imgH = frameHeights[img];
                renderer.drawImageFlip(g, GameResources.fishImage, drawX, drawY, imgW, imgH, frameSrcX[img], frameSrcY[img],
                   facing[i] == 1);
            }
        }
    }

    // ============================================================
    // CRAWLER ENEMIES
    // ============================================================

    private void removeCrawler(int index) {
        // Same swap removal as removeSprite, with game.platforms.tickLockCountdown called first
        // when crawlerAlive is set.
        if (crawlerAlive[index]) {
            game.platforms.tickLockCountdown();
        }

        int nextCount;
        nextCount = --crawlerCount;
        if (nextCount > 0) {
            crawlerX[index] = crawlerX[crawlerCount];
            crawlerY[index] = crawlerY[crawlerCount];
            crawlerFacing[index] = crawlerFacing[crawlerCount];
            crawlerHealth[index] = crawlerHealth[crawlerCount];
            crawlerTimer[index] = crawlerTimer[crawlerCount];
            crawlerState[index] = crawlerState[crawlerCount];
            crawlerVelX[index] = crawlerVelX[crawlerCount];
            crawlerAlive[index] = crawlerAlive[crawlerCount];
        }
    }

    /**
     * Same rule as hitSprites over the 36x36 crawler box.
     */
    private boolean hitCrawlers(int damage, int px, int py, int pw, int ph, boolean shot) {
        boolean hit = false;

        for (int i = 0; i < crawlerCount; i++) {
            if (crawlerState[i] != 6 & crawlerState[i] != 5) {
                if (game.rectsOverlap(px, py, pw, ph, crawlerX[i], crawlerY[i] - 36, 36, 36)) {
                    hurtCrawler(i, damage);
                    hit = true;

                    if (!shot) {
                        return hit;
                    }
                }
            }
        }

        return hit;
    }

    private void hurtCrawler(int index, int damage) {
        // A crawler facing away from the player's facing blocks a quarter of the hits.
        if (crawlerFacing[index] != game.player.facing & renderer.randomInt(100) < 25) {
            crawlerState[index] = 8;
            crawlerTimer[index] = 0;
            return;
        }

        crawlerState[index] = 4;
        crawlerTimer[index] = 0;
        // The enemy is turned by oppositeDir from the player's facing and knocked back 2 pixels per
        // frame. Health may go below zero; that is handled when the recoil ends.
        crawlerFacing[index] = renderer.oppositeDir(game.player.facing);
        crawlerHealth[index] -= damage;
        // Facing 0 recoils right at +2 and facing 1 left at -2, so the recoil always moves against
        // the new facing.
        crawlerVelX[index] = crawlerFacing[index] == 0 ? 2 : -2;
    }

    /**
     * Checks a 27x57 reach box beside the body, crawlerX-27 to crawlerX when facing 0 and
     * crawlerX+36 to crawlerX+63 when facing 1, from 57 pixels above crawlerY down to it;
     * crawlerStrike deals 10 damage over the same box.
     */
    private boolean crawlerCanStrike(int index) {
        int boxW = 27;
        int boxH = 57;
        int offsetX = crawlerFacing[index] == 0 ? -27 : 36;
        int boxX = crawlerX[index] + offsetX;
        int boxY = crawlerY[index] - boxH;

        if (game.player.collides(boxX, boxY, boxW, boxH)) {
            return true;
        }
        return false;
    }

    private void crawlerStrike(int index) {
        int attackW = 27;
        int attackH = 57;
        int attackX = crawlerX[index] + (crawlerFacing[index] == 0 ? -attackW : 36);
        int attackY = crawlerY[index] - attackH;
        game.player.takeHit(10, attackX, attackY, attackW, attackH, false, crawlerFacing[index]);
    }

    private void startCrawlerAttack(int index) {
        crawlerState[index] = 3;
        crawlerTimer[index] = 0;
    }

    private void startCrawlerIdle(int index) {
        crawlerState[index] = 1;
        crawlerTimer[index] = 0;
    }

    /**
     * Places a crawler on tile column c and row r with 16-pixel tiles: c = 10, r = 5 gives x = 160
     * and y = 96, the bottom of that row. It starts facing the player with 100 health in idle
     * state 1, written at index crawlerCount before the count is raised.
     */
    public final void spawnCrawler(int c, int r) {
        int i = crawlerCount;
        crawlerX[i] = c << 4;
        crawlerY[i] = (r << 4) + 16;
        crawlerFacing[i] = crawlerX[i] > game.player.getCenterX() ? (byte) 0 : (byte) 1;
        crawlerHealth[i] = 100;
        crawlerTimer[i] = 0;
        crawlerState[i] = 0;
        crawlerVelX[i] = 0;
        crawlerAlive[i] = true;
        startCrawlerIdle(i);
        crawlerCount++;
    }

    private void updateCrawlers() {
        for (int i = crawlerCount - 1; i >= 0; i--) {
            if (crawlerState[i] == 0) {
                // State 0 wakes the crawler once it is left of the view's right edge and its y
                // equals game.player.posY exactly.
                if (crawlerX[i] - game.cameraX < 176 & crawlerY[i] == game.player.posY) {
                    startCrawlerIdle(i);
                }
            } else if (crawlerState[i] == 1) {
                // Idle decides once every 10 frames, at timer 9: attack if the reach box already
                // touches the player, otherwise turn toward the player and start walking if the
                // first 2-pixel step is allowed.
                crawlerTimer[i] = (crawlerTimer[i] + 1) % 10;

                if (crawlerTimer[i] == 9) {
                    if (!crawlerCanStrike(i)) {
                        int delta = crawlerX[i] + 18 - game.player.getCenterX();
                        crawlerFacing[i] = delta > 0 ? (byte) 0 : (byte) 1;
                        crawlerVelX[i] = delta > 0 ? -2 : 2;

                        if (canMoveTo(crawlerX[i] + crawlerVelX[i], crawlerY[i] - 36, 36, 36, crawlerVelX[i])) {
                            crawlerState[i] = 2;
                            crawlerTimer[i] = 0;
                        }
                    } else {
                        startCrawlerAttack(i);
                    }
                }
            } else if (crawlerState[i] == 2) {
                // Walk: the timer counts 0 to 15 and a step happens only when it is odd, since
                // only then does (timer+1)/2 exceed timer/2; that gives 8 steps of 2 pixels per
                // cycle.
                int stepBefore = crawlerTimer[i] / 2;
                int stepAfter = (crawlerTimer[i] + 1) / 2;

                if (stepAfter > stepBefore) {
                    int nextX = crawlerX[i] + crawlerVelX[i];
                    int nextY = crawlerY[i] - 36;

                    if (!canMoveTo(nextX, nextY, 36, 36, crawlerVelX[i])) {
                        startCrawlerAttack(i);
                        continue;
                    }

                    // At timer 5 a roll below 10 out of 100 stops the walk for an attack.
                    if (stepBefore == 2 & renderer.randomInt(100) < 10) {
                        startCrawlerAttack(i);
                        continue;
                    }

                    crawlerX[i] = nextX;

                    // A step that brings the player into reach switches to attacking.
                    if (crawlerCanStrike(i)) {
                        startCrawlerAttack(i);
                    }
                }

                crawlerTimer[i] = (crawlerTimer[i] + 1) % 16;
            } else if (crawlerState[i] == 3) {
                // Attack: the strike lands at timer 5 and the crawler returns to idle at timer 7;
                // drawCrawlers shows images 2 to 5 over these frames.
                int stepBefore = crawlerTimer[i] >> 1;
                int stepAfter = crawlerTimer[i] + 1 >> 1;

                if (stepAfter > stepBefore) {
                    if (stepBefore == 2) {
                        crawlerStrike(i);
                    } else if (stepBefore == 3) {
                        startCrawlerIdle(i);
                        continue;
                    }
                }

                crawlerTimer[i]++;
            } else if (crawlerState[i] == 4) {
                // Recoil: 6 frames of 2-pixel slides, each skipped when canMoveTo refuses it, then
                // idle if health remains, else dying state 5.
                int nextX = crawlerX[i] + crawlerVelX[i];

                if (canMoveTo(nextX, crawlerY[i] - 36, 36, 36, crawlerVelX[i])) {
                    crawlerX[i] = nextX;
                }

                crawlerTimer[i]++;

                if (crawlerTimer[i] >= 6) {
                    if (crawlerHealth[i] > 0) {
                        startCrawlerIdle(i);
                    } else {
                        crawlerState[i] = 5;
                        crawlerTimer[i] = 0;
                    }
                }
            } else if (crawlerState[i] == 8) {
                // Block: holds for 5 frames, then counterattacks.
                crawlerTimer[i]++;

                if (crawlerTimer[i] >= 5) {
                    startCrawlerAttack(i);
                }
            } else if (crawlerState[i] == 5) {
                // Dying uses the sprite timing: 30 hazards at timer 8 over the 36x36 box, removal
                // at timer 11.
                crawlerTimer[i]++;

                if (crawlerTimer[i] == 8) {
                    int baseX = crawlerX[i];
                    int baseY = crawlerY[i] - 36;

                    for (int p = 0; p < 30; p++) {
                        int particleRandom = renderer.randomInt(100);
                        int particleX = baseX + particleRandom % 36;
                        int particleY = baseY + particleRandom % 36;
                        game.platforms.addHazardAt(particleX, particleY, particleRandom);
                    }
                } else if (crawlerTimer[i] > 10) {
                    removeCrawler(i);
                }
            }
        }
    }

    private void drawCrawlers(Graphics g) {
        for (int i = 0; i < crawlerCount; i++) {
            int img = -1;
            int drawX = crawlerX[i] - game.cameraX;

            if (drawX <= 186 && drawX + 36 >= -10) {
                int drawY = crawlerY[i] - 36 + 8 - game.cameraY;

                if (crawlerState[i] != 0 && crawlerState[i] != 1) {
                    if (crawlerState[i] == 2) {
                        // Walking alternates images 0 and 1 every two timer values.
                        img = (crawlerTimer[i] >> 1) % 2;
                    } else if (crawlerState[i] == 3) {
                        img = 2 + (crawlerTimer[i] >> 1);
                    } else if (crawlerState[i] == 4) {
                        img = 2;
                    } else if (crawlerState[i] == 8) {
                        img = 6;
                    } else if (crawlerState[i] == 5) {
                        if (crawlerTimer[i] % 2 == 1 & crawlerTimer[i] < 8) {
                            continue;
                        }

                        img = 0;
                    } else if (crawlerState[i] == 7) {
                        // A held crawler's timer advances here while drawing; it shows image 2 for
                        // timer 0 to 2 after a reset and image 0 otherwise, and always image 0
                        // while game.player.state is 9.
                        crawlerTimer[i] = (crawlerTimer[i] + 1) % 528;

                        if (game.player.state == 9) {
                            img = 0;
                        } else if (crawlerTimer[i] / 3 == 0) {
                            img = 2;
                        } else {
                            img = 0;
                        }
                    }
                } else {
                    img = 0;
                }

                if (img != -1) {
                    drawCrawler(g, img, i);
                }

                if (crawlerState[i] != 7) {
                    // Above a crawler in the grab window (1 to 50 health, not recoiling)
                    // game.drawAnimated draws a marker; a held crawler gets game.drawBoxFrame with
                    // game.player.choice instead, unless game.player.state is 10.
                    if (crawlerHealth[i] <= 50 & crawlerHealth[i] > 0 && crawlerState[i] != 4) {
                        int bobPhase;
                        bobPhase = crawlerTimer[i] / 2;
                        // timer / 2 % 3 - 1 cycles through -1, 0 and 1, so the marker bobs between
                        // three heights.
                        int ty = bobPhase % 3 - 1;
                        game.drawAnimated(g, 7, drawX + 18, drawY - 10 + ty);
                    }
                } else if (game.player.state != 10) {
                    int bobPhase;
                    bobPhase = crawlerTimer[i] / 2;
                    int ty = bobPhase % 3 - 1;
                    game.drawBoxFrame(g, game.player.choice, drawX + 18, drawY - 10 + ty);
                }
            }
        }
    }

    private void drawPart(Graphics g, int img, int drawX, int drawY, boolean flip) {
        int imgW = partWidths[img];
        int imgH = partHeights[img];
        renderer.drawImageFlip(g, GameResources.crabImage, drawX, drawY, imgW, imgH, partSrcX[img], partSrcY[img], flip);
    }

    /**
     * Draws one crawler frame from crabImage pieces, mirrored when facing right. Images 3 and 6
     * are single wide pieces pushed toward the facing by their width beyond 36, so piece 2, 44
     * wide, moves 8 pixels. Other images draw base piece 0 and then each partKeys entry matching
     * the image; image 4 also adds a strip from GameResources.crabAttackImage.
     */
    private void drawCrawler(Graphics g, int img, int crawler) {
        int drawX = crawlerX[crawler] - game.cameraX;
        int drawY = crawlerY[crawler] - 36 - game.cameraY + 8;
        boolean flip = crawlerFacing[crawler] == 1;

        if (img == 3) {
            int bodyW = partWidths[2];
            int offset = bodyW - 36;
            drawPart(g, 2, drawX + (crawlerFacing[crawler] == 0 ? -offset : offset), drawY, flip);
            return;
        }

        if (img == 6) {
            int bodyW = partWidths[3];
            int offset = bodyW - 36;
            drawPart(g, 3, drawX + (crawlerFacing[crawler] == 0 ? -offset : offset), drawY, flip);
            return;
        }

        int baseW = partWidths[0];
        drawPart(g, 0, drawX, drawY, flip);

        for (int i = 0; i < partOffsetY.length; i++) {
            if (img == partKeys[i]) {
                int part = partImages[i];
                int offsetX = partOffsetX[i];
                int offsetY = partOffsetY[i];
                int partW = partWidths[part];
                int partH = partHeights[part];
                int srcX = partSrcX[part];
                int srcY = partSrcY[part];
                renderer.drawSpriteAt(g, GameResources.crabImage, offsetX, offsetY, partW, partH, srcX, srcY,
                   drawX, drawY, baseW, flip);
            }
        }

        if (img == 4) {
            renderer.drawSpriteAt(g, GameResources.crabAttackImage, -24, -20, 11, 54, 0, 0, drawX, drawY, baseW, flip);
        }
    }

    // ============================================================
    // FLYER ENEMIES
    // ============================================================

    private void removeFlyer(int index) {
        // Same swap removal as removeCrawler for the flyer arrays.
        if (flyerAlive[index]) {
            game.platforms.tickLockCountdown();
        }

        int nextCount;
        nextCount = --flyerCount;
        if (nextCount > 0) {
            flyerX[index] = flyerX[flyerCount];
            flyerY[index] = flyerY[flyerCount];
            flyerFacing[index] = flyerFacing[flyerCount];
            flyerHealth[index] = flyerHealth[flyerCount];
            flyerTimer[index] = flyerTimer[flyerCount];
            flyerState[index] = flyerState[flyerCount];
            flyerVelX[index] = flyerVelX[flyerCount];
            flyerAlive[index] = flyerAlive[flyerCount];
        }
    }

    private boolean hitFlyers(int damage, int px, int py, int pw, int ph, boolean shot) {
        boolean hit = false;

        for (int i = 0; i < flyerCount; i++) {
            if (flyerState[i] != 6 & flyerState[i] != 5) {
                if (game.rectsOverlap(px, py, pw, ph, flyerX[i], flyerY[i] - 55, 35, 55)) {
                    hurtFlyer(i, damage);
                    hit = true;

                    if (!shot) {
                        return hit;
                    }
                }
            }
        }

        return hit;
    }

    private void hurtFlyer(int index, int damage) {
        // Unlike hurtCrawler there is no block roll, and the recoil moves 4 pixels per frame.
        flyerState[index] = 4;
        flyerTimer[index] = 0;
        flyerFacing[index] = renderer.oppositeDir(game.player.facing);
        flyerHealth[index] -= damage;
        flyerVelX[index] = flyerFacing[index] == 0 ? 4 : -4;
    }

    private boolean flyerCanStrike(int index) {
        // Same reach box as crawlerCanStrike, starting at the 35-pixel body's right edge when
        // facing right; flyerStrike deals 15 damage over it.
        int boxW = 27;
        int boxH = 57;
        int offsetX = flyerFacing[index] == 0 ? -27 : 35;
        int boxX = flyerX[index] + offsetX;
        int boxY = flyerY[index] - boxH;

        if (game.player.collides(boxX, boxY, boxW, boxH)) {
            return true;
        }
        return false;
    }

    private void flyerStrike(int index) {
        int attackW = 27;
        int attackH = 57;
        int attackX = flyerX[index] + (flyerFacing[index] == 0 ? -attackW : 35);
        int attackY = flyerY[index] - attackH;
        game.player.takeHit(15, attackX, attackY, attackW, attackH, false, flyerFacing[index]);
    }

    private void startFlyerAttack(int index) {
        flyerState[index] = 3;
        flyerTimer[index] = 0;
    }

    private void startFlyerIdle(int index) {
        flyerState[index] = 1;
        flyerTimer[index] = 0;
    }

    public final void spawnFlyer(int c, int r) {
        // Same tile placement as spawnCrawler, with 150 health.
        int i = flyerCount;
        flyerX[i] = c << 4;
        flyerY[i] = (r << 4) + 16;
        flyerFacing[i] = flyerX[i] > game.player.getCenterX() ? (byte) 0 : (byte) 1;
        flyerHealth[i] = 150;
        flyerTimer[i] = 0;
        flyerState[i] = 0;
        flyerVelX[i] = 0;
        flyerAlive[i] = true;
        startFlyerIdle(i);
        flyerCount++;
    }

    private void updateFlyers() {
        for (int i = flyerCount - 1; i >= 0; i--) {
            if (flyerState[i] == 0) {
                if (flyerX[i] - game.cameraX < 176 & flyerY[i] == game.player.posY) {
                    startFlyerIdle(i);
                }
            } else if (flyerState[i] == 1) {
                // Flyer idle decides every 12 frames, at timer 11, and walks in 4-pixel steps.
                flyerTimer[i] = (flyerTimer[i] + 1) % 12;

                if (flyerTimer[i] == 11) {
                    if (!flyerCanStrike(i)) {
                        int delta = flyerX[i] + 17 - game.player.getCenterX();
                        flyerFacing[i] = delta > 0 ? (byte) 0 : (byte) 1;
                        flyerVelX[i] = delta > 0 ? -4 : 4;

                        if (canMoveTo(flyerX[i] + flyerVelX[i], flyerY[i] - 55, 35, 55, flyerVelX[i])) {
                            flyerState[i] = 2;
                            flyerTimer[i] = 0;
                        }
                    } else {
                        startFlyerAttack(i);
                    }
                }
            } else if (flyerState[i] == 2) {
                // Same 16-value walk cycle as the crawler: 8 steps of 4 pixels.
                int stepBefore = flyerTimer[i] / 2;
                int stepAfter = (flyerTimer[i] + 1) / 2;

                if (stepAfter > stepBefore) {
                    int nextX = flyerX[i] + flyerVelX[i];
                    int nextY = flyerY[i] - 55;

                    if (!canMoveTo(nextX, nextY, 35, 55, flyerVelX[i])) {
                        startFlyerAttack(i);
                        continue;
                    }

                    if (stepBefore == 2 & renderer.randomInt(100) < 10) {
                        startFlyerAttack(i);
                        continue;
                    }

                    flyerX[i] = nextX;

                    if (flyerCanStrike(i)) {
                        startFlyerAttack(i);
                    }
                }

                flyerTimer[i] = (flyerTimer[i] + 1) % 16;
            } else if (flyerState[i] == 3) {
                // The flyer's attack is shorter: the strike lands at timer 3 and idle resumes at
                // timer 5.
                int stepBefore = flyerTimer[i] >> 1;
                int stepAfter = flyerTimer[i] + 1 >> 1;

                if (stepAfter > stepBefore) {
                    if (stepBefore == 1) {
                        flyerStrike(i);
                    } else if (stepBefore == 2) {
                        startFlyerIdle(i);
                        continue;
                    }
                }

                flyerTimer[i]++;
            } else if (flyerState[i] == 4) {
                int nextX = flyerX[i] + flyerVelX[i];

                if (canMoveTo(nextX, flyerY[i] - 55, 35, 55, flyerVelX[i])) {
                    flyerX[i] = nextX;
                }

                flyerTimer[i]++;

                if (flyerTimer[i] >= 6) {
                    if (flyerHealth[i] > 0) {
                        startFlyerIdle(i);
                    } else {
                        flyerState[i] = 5;
                        flyerTimer[i] = 0;
                    }
                }
            } else if (flyerState[i] == 5) {
                flyerTimer[i]++;

                if (flyerTimer[i] == 8) {
                    int baseX = flyerX[i];
                    int baseY = flyerY[i] - 55;

                    for (int p = 0; p < 30; p++) {
                        int particleRandom = renderer.randomInt(100);
                        int particleX = baseX + particleRandom % 35;
                        int particleY = baseY + particleRandom % 55;
                        game.platforms.addHazardAt(particleX, particleY, particleRandom);
                    }
                } else if (flyerTimer[i] > 10) {
                    removeFlyer(i);
                }
            }
        }
    }

    private void drawFlyers(Graphics g) {
        for (int i = 0; i < flyerCount; i++) {
            int img = -1;
            int drawX = flyerX[i] - game.cameraX;

            if (drawX <= 186 && drawX + 35 >= -10) {
                if (flyerState[i] == 0) {
                    img = 0;
                } else if (flyerState[i] == 1) {
                    // Idle cycles images 0 to 2, two frames each.
                    img = (flyerTimer[i] >> 1) % 3;
                } else if (flyerState[i] == 2) {
                    img = 3;
                } else if (flyerState[i] == 3) {
                    // Attack timer 0 to 5 gives images 4, 4, 5, 5, 6, 6.
                    img = 4 + (flyerTimer[i] >> 1);
                } else if (flyerState[i] == 4) {
                    img = 7;
                } else if (flyerState[i] == 5) {
                    if (flyerTimer[i] % 2 == 1 & flyerTimer[i] < 8) {
                        continue;
                    }

                    img = 0;
                } else if (flyerState[i] == 7) {
                    // Held flyers follow the held-crawler timing, flashing image 7.
                    flyerTimer[i] = (flyerTimer[i] + 1) % 528;

                    if (game.player.state == 9) {
                        img = 0;
                    } else if (flyerTimer[i] / 3 == 0) {
                        img = 7;
                    } else {
                        img = 0;
                    }
                }

                int imgW = bodyWidths[img];
                int imgH = bodyHeights[img];
                // Image 5 is 41 wide, so it starts at drawX + (35 - 41) / 2 = drawX - 3; integer
                // division truncates toward zero.
                int drawW = imgW;
                // Bodies of different widths are centred in the 35-pixel slot.
                int bodyX = drawX + (35 - drawW) / 2;
                int drawY = flyerY[i] - 55 + 8 - game.cameraY;
                int sx = bodySrcX[img];
                int sy = bodySrcY[img];
                boolean flip = flyerFacing[i] == 1;
                renderer.drawImageFlip(g, GameResources.beastImage, bodyX, drawY, imgW, imgH, sx, sy, flip);
                // The overlay is placed relative to the centred body and mirrored with it.
                renderer.drawSpriteAt(g, GameResources.beastClubImage, wingOffsetX[img], wingOffsetY[img], wingWidths[img],
                   wingHeights[img], wingSrcX[img], wingSrcY[img], bodyX, drawY, drawW, flip);

                // Marker rules match drawCrawlers, centred over the body.
                if (flyerState[i] == 7) {
                    if (game.player.state != 10) {
                        int bobPhase;
                        bobPhase = flyerTimer[i] / 2;
                        int ty = bobPhase % 3 - 1;
                        game.drawBoxFrame(g, game.player.choice, bodyX + drawW / 2, drawY - 10 + ty);
                    }
                } else if (flyerHealth[i] <= 50 & flyerHealth[i] > 0 && flyerState[i] != 4) {
                    int bobPhase;
                    bobPhase = flyerTimer[i] / 2;
                    int ty = bobPhase % 3 - 1;
                    game.drawAnimated(g, 7, bodyX + drawW / 2, drawY - 10 + ty);
                }
            }
        }
    }

    // ============================================================
    // BOSS ENCOUNTER
    // ============================================================

    public final void startBossPass() {
        // Starts a pass at 6 pixels per frame toward the far side: a boss whose centre is right of
        // screen x 88, half the view, flies left. It then rolls the mode and the shot count; below
        // 266 health each pass carries 3 shots, otherwise mode 10 rolls 1 or 3 and mode 15 rolls 1
        // + randomInt(3).
        if (bossActive == 0) {
            return;
        }

        int screenCenter = bossX + 31 - game.cameraX;
        bossState = 2;
        bossVelX = screenCenter > 88 ? -6 : 6;
        bossTimer = 0;
        bossMode = renderer.randomInt(100) > 50 ? 10 : 15;

        if (bossMode == 10) {
            bossShots = bossHealth < 266 ? 3 : renderer.randomInt(100) > 50 ? 1 : 3;
            return;
        }

        bossShots = bossHealth < 266 ? 3 : 1 + renderer.randomInt(3);
    }

    private boolean hitBoss(int damage, int px, int py, int pw, int ph) {
        boolean hit = false;

        // The boss cannot be hurt while recoiling (4), dying (5), flying out (9) or in state 6;
        // its box is 62x56 from its top-left.
        if (bossActive > 0 && (bossState != 6 & bossState != 5 & bossState != 4 & bossState != 9)
              && game.rectsOverlap(px, py, pw, ph, bossX, bossY, 62, 56)) {
            damageBoss(damage);
            hit = true;
        }

        return hit;
    }

    private void damageBoss(int damage) {
        bossState = 4;
        bossTimer = 0;
        bossHealth -= damage;
    }

    private void updateBoss() {
        if (bossActive == 0) {
            return;
        }

        if (bossState == 0) {
            // State 0 starts the first pass as soon as bossX is left of the view's right edge.
            if (bossX - game.cameraX < 176) {
                startBossPass();
                return;
            }
        } else if (bossState != 2 && bossState != 9) {
            if (bossState == 3) {
                // Firing: the timer wraps at 176. Mode 15 keeps flying and bouncing within
                // bossMinY..bossMaxY; mode 10 holds still.
                bossTimer = (bossTimer + 1) % 176;

                if (bossMode == 15) {
                    bossX += bossVelX;
                    int nextY = bossY + bossVelY;

                    if (nextY >= bossMinY && nextY <= bossMaxY) {
                        bossY = nextY;
                    } else {
                        bossVelY = -bossVelY;
                    }
                }

                if (bossShots > 0) {
                    // Mode 10 fires on each odd timer value, just ahead of its front edge (74 past
                    // bossX moving right, 12 before it moving left) and centred on the 8-pixel
                    // shot.
                    if (bossMode == 10 & bossTimer % 2 == 1) {
                        bossShots--;
                        spawnProjectile(0, bossX + (bossVelX > 0 ? 74 : -12) - projWidths[0] / 2, bossY + 31,
                           (bossVelX > 0 ? 1 : -1) * projDeltaX[0], projDeltaY[0]);
                        return;
                    }

                    // Mode 15 drops a shot from its centre when the timer is 3 mod 6, one shot
                    // every six frames.
                    if (bossMode == 15 & bossTimer % 6 == 3) {
                        bossShots--;
                        spawnProjectile(1, bossX + 31 - projWidths[1] / 2, bossY + 29,
                           (bossVelX > 0 ? 1 : -1) * projDeltaX[1], projDeltaY[1]);
                        return;
                    }
                } else if (bossShots == 0) {
                    // Out of shots, mode 10 resumes flying at once and mode 15 after timer 4.
                    if (bossMode == 10) {
                        bossState = 2;
                        bossTimer = 0;
                        return;
                    }

                    if (bossMode == 15 & bossTimer >= 4) {
                        bossState = 2;
                        bossTimer = 0;
                        return;
                    }
                }
            } else if (bossState == 4) {
                // Recoil lasts 4 frames; then the boss dies if its health is gone, or else turns
                // around, drops its remaining shots and flies out in state 9.
                bossTimer++;

                if (bossTimer > 3) {
                    if (bossHealth <= 0) {
                        bossState = 5;
                        bossTimer = 0;
                        return;
                    }

                    bossVelX = -bossVelX;
                    bossState = 9;
                    bossTimer = 0;
                    bossShots = 0;
                    return;
                }
            } else if (bossState == 5) {
                // Dying: 60 hazards over the 62x56 box at timer 8, deactivation at timer 11.
                bossTimer++;

                if (bossTimer == 8) {
                    int baseX = bossX;
                    int baseY = bossY;

                    for (int p = 0; p < 60; p++) {
                        int particleRandom = renderer.randomInt(100);
                        int particleX = baseX + particleRandom % 62;
                        int particleY = baseY + particleRandom % 56;
                        game.platforms.addHazardAt(particleX, particleY, particleRandom);
                    }
                } else if (bossTimer > 10) {
                    bossActive = 0;
                }
            }
        } else {
            // Passes, states 2 and 9: the timer cycles 0 to 5 for the flap, and y bounces within
            // bossMinY..bossMaxY.
            bossTimer = (bossTimer + 1) % 6;
            bossX += bossVelX;
            int nextY = bossY + bossVelY;

            if (nextY >= bossMinY && nextY <= bossMaxY) {
                bossY = nextY;
            } else {
                bossVelY = -bossVelY;
            }

            int screenCenter = bossX + 31 - game.cameraX;

            if (bossShots > 0) {
                // With shots left it stops to fire once its centre is a quarter of the view in
                // from the side it entered: past screen x 44 moving right, 132 moving left.
                if ((bossVelX > 0 & screenCenter > 44) || (bossVelX < 0 & screenCenter < 132)) {
                    bossState = 3;
                    bossTimer = 0;
                    return;
                }
            } else if (bossShots == 0
                  && ((bossVelX > 0 & screenCenter > 528) || (bossVelX < 0 & screenCenter < -352))) {
                // With no shots it flies on until its centre is past screen x 528 going right or
                // -352 going left, and the next pass turns it back.
                startBossPass();
                return;
            }
        }
    }

    private void drawBoss(Graphics g) {
        if (bossActive == 0) {
            return;
        }

        int img = -1;
        int drawX = bossX - game.cameraX;
        int drawY = bossY - game.cameraY + 8;
        // The boss image is mirrored while it moves right.
        boolean flip = bossVelX > 0;

        if (bossState == 0) {
            img = 0;
        } else if (bossState != 2 && bossState != 9) {
            if (bossState == 3) {
                if (bossMode == 10) {
                    img = 3;
                } else if (bossMode == 15) {
                    // Mode 15 alternates images 4 and 5 every two timer values; mode 10 holds
                    // image 3.
                    img = 4 + (bossTimer >> 1) % 2;
                }
            } else if (bossState == 4) {
                img = 6;
            } else if (bossState == 5) {
                if (bossTimer % 2 == 1 & bossTimer < 8) {
                    return;
                }

                img = 0;
            } else if (bossState == 7) {
                bossTimer = (bossTimer + 1) % 528;

                if (game.player.state == 9) {
                    img = 0;
                } else if (bossTimer / 3 == 0) {
                    img = 6;
                } else {
                    img = 0;
                }
            }
        } else {
            // Passes show images 0, 0, 1, 1, 2, 2 over the 6-value timer.
            img = (bossTimer >> 1) % 3;
        }

        if (img != -1) {
            drawBossFrame(g, img, drawX, drawY, flip);
        }

        if (bossState != 7) {
            // Same two health windows as tryGrabEnemy; the marker sits above the box's centre.
            if (((bossHealth > 651 & bossHealth <= 700) || (bossHealth > 0 & bossHealth <= 50)) && bossState != 4) {
                int bobPhase;
                bobPhase = bossTimer / 2;
                int ty = bobPhase % 3 - 1;
                game.drawAnimated(g, 7, drawX + 31, drawY - 10 + ty);
                return;
            }
        } else if (game.player.state != 10) {
            int bobPhase;
            bobPhase = bossTimer / 2;
            int ty = bobPhase % 3 - 1;
            game.drawBoxFrame(g, game.player.choice, drawX + 31, drawY - 10 + ty);
        }
    }

    private void drawBossFrame(Graphics g, int img, int drawX, int drawY, boolean flip) {
        // Composes a boss frame from sharkImage pieces: each table entry whose shotKeys value
        // equals img draws one piece. A piece equal to the base is drawn directly; others go
        // through drawSpriteAt relative to the base with the same flip.
        for (int i = 0; i < shotKeys.length; i++) {
            if (img == shotKeys[i]) {
                int base = shotPartIdx[i];
                int part = shotParts[i];
                int baseW = shotWidths[base];
                // Flipped frames are mirrored inside the 62-pixel boss box.
                int baseX = flip ? drawX + 62 - baseW : drawX;

                if (base == part) {
                    renderer.drawImageFlip(g, GameResources.sharkImage, baseX, drawY, shotWidths[base], shotHeights[base],
                       shotSrcX[base], shotSrcY[base], flip);
                } else {
                    int offsetX = shotOffsetX[i];
                    int offsetY = shotOffsetY[i];
                    int partW = shotWidths[part];
                    int partH = shotHeights[part];
                    int srcX = shotSrcX[part];
                    int srcY = shotSrcY[part];
                    renderer.drawSpriteAt(g, GameResources.sharkImage, offsetX, offsetY, partW, partH, srcX, srcY,
                       baseX, drawY, baseW, flip);
                }
            }
        }
    }

    // ============================================================
    // BOSS PROJECTILES
    // ============================================================

    private void spawnProjectile(int type, int x, int y, int vx, int vy) {
        // Appends a shot at index projCount with its type, position and per-frame velocity.
        projType[projCount] = type;
        projX[projCount] = x;
        projY[projCount] = y;
        projVelX[projCount] = vx;
        projVelY[projCount] = vy;
        projCount++;
    }

    private void removeProjectile(int index) {
        // Swap removal, as for the enemy pools; the backward loop in updateProjectiles keeps each
        // shot from being moved twice in a frame.
        projCount--;
        if (projCount > 0) {
            projType[index] = projType[projCount];
            projX[index] = projX[projCount];
            projY[index] = projY[projCount];
            projVelX[index] = projVelX[projCount];
            projVelY[index] = projVelY[projCount];
        }
    }

    private void updateProjectiles() {
        // A shot first tests the player, and a hit removes it, with type 1 leaving an effect at
        // its centre. A type 1 shot whose box, minus its bottom 10 pixels, meets game.checkSlope
        // also bursts. Otherwise it moves and is removed once fully outside the 176x208 screen.
        for (int i = projCount - 1; i >= 0; i--) {
            int type = projType[i];
            int damage = projIds[type];
            // The hit direction is 1 for a shot moving right, 0 otherwise.
            int direction = projVelX[i] > 0 ? 1 : 0;
            int w = projWidths[type];
            int h = projHeights[type];

            if (game.player.takeHit(damage, projX[i], projY[i], w, h, false, (byte) direction)) {
                if (type == 1) {
                    game.platforms.addEffect(projX[i] + w / 2, projY[i] + h / 2);
                }

                removeProjectile(i);
            } else if (type == 1 && game.checkSlope(projX[i], projY[i], w, h - 10)) {
                game.platforms.addEffect(projX[i] + w / 2, projY[i] + h / 2);
                removeProjectile(i);
            } else {
                projX[i] += projVelX[i];
                projY[i] += projVelY[i];
                int screenX = projX[i] - game.cameraX;
                int screenY = projY[i] - game.cameraY + 8;

                if (screenX + w < 0 || screenY + h < 0 || screenX > 176 || screenY > 208) {
                    removeProjectile(i);
                }
            }
        }
    }

    private void drawProjectiles(Graphics g) {
        for (int i = projCount - 1; i >= 0; i--) {
            int type = projType[i];
            int w = projWidths[type];
            int h = projHeights[type];
            int srcX = projSrcX[type];
            int srcY = projSrcY[type];
            int drawX = projX[i] - game.cameraX;
            int drawY = projY[i] - game.cameraY + 8;
            renderer.drawImageClipped(g, GameResources.sharkWeaponImage, drawX, drawY, w, h, srcX, srcY);
        }
    }

    // ============================================================
    // UFO ENCOUNTER
    // ============================================================

    private void startUfoPatrol() {
        // Anchors the patrol at the current x with a diagonal 1-pixel drift; ufoTargetY keeps its
        // value.
        ufoState = 2;
        ufoTimer = 0;
        ufoTargetX = ufoX;
        ufoVelX = 1;
        ufoVelY = -1;
    }

    private boolean hitUfo(int damage, int px, int py, int pw, int ph) {
        boolean hit = false;

        // The UFO can be hit only while idling, patrolling or firing waves; its 87x96 box rises
        // from ufoY.
        if (ufoActive > 0 && (ufoState == 2 || ufoState == 1 || ufoState == 3)
              && game.rectsOverlap(px, py, pw, ph, ufoX, ufoY - 96, 87, 96)) {
            damageUfo(damage);
            hit = true;
        }

        return hit;
    }

    private void damageUfo(int damage) {
        // Enters recoil facing away from the player's facing, with the spin cooldown cleared.
        ufoState = 4;
        ufoTimer = 0;
        ufoCooldown = 0;
        ufoHealth -= damage;
        ufoFacing = renderer.oppositeDir(game.player.facing);
    }

    private void startUfoDash() {
        // Starts the 4-pixel dive of state 10 and sets the number of spin passes: below 333 health
        // it is 2 plus randomInt(199)/100, otherwise 1 plus randomInt(299)/100, so a roll of 250
        // gives 1 + 2 = 3.
        ufoState = 10;
        ufoTimer = 0;
        ufoShots = ufoHealth < 333 ? 2 + renderer.randomInt(199) / 100 : 1 + renderer.randomInt(299) / 100;
        ufoVelY = 4;
    }

    private void updateUfo() {
        if (ufoActive == 0) {
            return;
        }

        if (ufoState == 0) {
            // State 0 wakes to idle once ufoX is left of the view's right edge; idle starts the
            // patrol after its timer passes 20.
            if (ufoX - game.cameraX < 176) {
                ufoState = 1;
                return;
            }
        } else if (ufoState == 1) {
            ufoTimer++;

            if (ufoTimer > 20) {
                startUfoPatrol();
                return;
            }
        } else if (ufoState == 2) {
            ufoTimer++;

            // Hover around the patrol point within a small box.
            if (ufoTimer % 2 == 0) {
                // Every other frame the UFO steps 1 pixel on each axis, and reverses an axis
                // instead of stepping when the step would leave 7 pixels of ufoTargetX or 5 of
                // ufoTargetY.
                int driftX = ufoX + ufoVelX - ufoTargetX;

                if (driftX >= -7 && driftX <= 7) {
                    ufoX += ufoVelX;
                } else {
                    ufoVelX = -ufoVelX;
                }

                int driftY = ufoY + ufoVelY - ufoTargetY;

                if (driftY >= -5 && driftY <= 5) {
                    ufoY += ufoVelY;
                } else {
                    ufoVelY = -ufoVelY;
                }
            }

            if (ufoTimer > 50) {
                // After 50 patrol frames, a roll of renderer.randomInt(300) is compared with 0 and
                // then 400 to choose idle state 1, wave state 3 or startUfoDash.
                int roll = renderer.randomInt(300);

                if (roll < 0) {
                    ufoState = 1;
                    ufoTimer = 0;
                    return;
                }

                if (roll < 400) {
                    ufoState = 3;
                    ufoTimer = 0;
                    // Waves are aimed by turning toward the player; below 333 health there are 3,
                    // otherwise 1 plus randomInt(299)/100.
                    ufoFacing = ufoX + 43 > game.player.getCenterX() ? (byte) 0 : (byte) 1;
                    ufoShots = ufoHealth < 333 ? 3 : 1 + renderer.randomInt(299) / 100;
                    return;
                }

                startUfoDash();
                return;
            }
        } else if (ufoState == 3) {
            ufoTimer++;

            // Waves leave at timer 3, 7, 11 and so on; when none are left the patrol restarts.
            if (ufoTimer > 2 & ufoTimer % 4 == 3) {
                if (ufoShots > 0) {
                    ufoShots--;
                    // Each wave starts just past the front edge, ufoX - 11 facing left or ufoX +
                    // 84 facing right, with its baseline at ufoY + 2, and moves 4 pixels per
                    // frame.
                    spawnParticle(ufoX + (ufoFacing == 0 ? -4 : 91) - 7, ufoY - 56 + 2, ufoFacing == 0 ? -4 : 4);
                    return;
                }

                startUfoPatrol();
                return;
            }
        } else if (ufoState == 10) {
            if (ufoVelY > 0) {
                // Diving: 4 pixels per frame until the top of the 96-pixel box reaches screen y
                // 186, then the dive reverses into a climb.
                int screenY = ufoY - 96 - game.cameraY + 8;

                if (screenY < 186) {
                    ufoY += 4;
                    return;
                }

                ufoVelY = -ufoVelY;
                return;
            }

            if (ufoVelY < 0) {
                // Climbing stops when the next step would go above ufoTargetY, then the UFO waits
                // 11 frames with ufoVelY at 0.
                int nextY = ufoY + ufoVelY;

                if (nextY < ufoTargetY) {
                    ufoVelY = 0;
                    ufoTimer = 0;
                    return;
                }

                ufoY += ufoVelY;
                return;
            }

            if (ufoVelY == 0) {
                ufoTimer++;

                if (ufoTimer > 10) {
                    // It snaps to ufoTargetY and starts spin state 11 toward the player at 5
                    // pixels per frame, with the contact box live.
                    ufoY = ufoTargetY;
                    ufoState = 11;
                    ufoTimer = 0;
                    ufoCooldown = -1;
                    ufoVelX = ufoX + 43 - game.player.getCenterX() > 0 ? -5 : 5;
                    return;
                }
            }
        } else if (ufoState == 11) {
            ufoTimer++;

            // A cooldown of -1 means the dash can hit the player again.
            if (ufoCooldown == -1) {
                // The 57x40 contact box starts at ufoX + 15, or ufoX + 35 when facing right, and
                // deals 15 damage; after a hit it is off for 5 frames.
                int hitX = ufoX + 43 - 31 + (ufoFacing == 1 ? 20 : 0);
                int hitY = ufoY - 46;

                if (game.player.takeHit(15, hitX + 3, hitY + 3, 57, 40, false, ufoFacing)) {
                    ufoCooldown = 5;
                }
            } else {
                ufoCooldown--;
            }

            // Screen x where the 63-pixel spin image starts after this frame's move.
            int screenX = ufoX + ufoVelX + 43 - 31 - game.cameraX;

            // At the right edge of the view the spin reverses, is pinned so the spin image spans
            // screen x 114 to 177, turns left and uses up one pass; the last pass returns to
            // patrol.
            if (screenX + 63 > 176 & ufoVelX > 0) {
                ufoVelX = -ufoVelX;
                ufoX = game.cameraX + 176 - 31 - 43;
                ufoFacing = 0;
                ufoShots--;

                if (ufoShots == 0) {
                    startUfoPatrol();
                    return;
                }
            } else {
                if (!(screenX < 0 & ufoVelX < 0)) {
                    ufoX += ufoVelX;
                    return;
                }

                ufoVelX = -ufoVelX;
                // At the left edge it is pinned so the spin image, drawn at ufoX + 12, starts at
                // screen x 0, then turns right.
                ufoX = game.cameraX + 31 - 43;
                ufoFacing = 1;
                ufoShots--;

                if (ufoShots == 0) {
                    startUfoPatrol();
                    return;
                }
            }
        } else {
            if (ufoState == 4) {
                // Recoil: slides 2 pixels per frame against its new facing for 4 frames, then dies
                // if health is gone or starts a dash.
                ufoTimer++;

                if (ufoTimer > 4) {
                    if (ufoHealth <= 0) {
                        ufoState = 5;
                        ufoTimer = 0;
                        return;
                    }

                    startUfoDash();
                    return;
                }

                ufoX += ufoFacing == 0 ? 2 : -2;
                return;
            }

            if (ufoState == 5) {
                // Dying: 90 hazards over the 87x96 box through game.platforms.addHazard at timer
                // 18, deactivation at timer 21.
                ufoTimer++;

                if (ufoTimer == 18) {
                    int baseX = ufoX;
                    int baseY = ufoY - 96;

                    for (int p = 0; p < 90; p++) {
                        int particleRandom = renderer.randomInt(100);
                        int particleX = baseX + particleRandom % 87;
                        int particleY = baseY + particleRandom % 96;
                        game.platforms.addHazard(particleX, particleY, particleRandom, 87, baseX);
                    }
                } else if (ufoTimer > 20) {
                    ufoActive = 0;
                }
            }
        }
    }

    private void drawUfo(Graphics g) {
        if (ufoActive == 0) {
            return;
        }

        // Pose 0 is the composed octopusImage frame, pose 1 the spin strip in octopusSpinImage,
        // and pose 2 the single hit image; each pose has its own anchor relative to ufoX and ufoY.
        boolean flip = ufoFacing == 1;
        int pose = -1;
        int frameIndex = -1;

        if (ufoState == 0) {
            pose = 0;
            frameIndex = 0;
        } else if (ufoState == 1) {
            pose = 0;
            frameIndex = 0;
        } else if (ufoState == 2) {
            pose = 0;
            frameIndex = (ufoTimer >> 1) % 3;
        } else if (ufoState == 3) {
            pose = 0;
            // Wave firing shows frame 1 from timer 2 on.
            frameIndex = ufoTimer < 2 ? 0 : 1;
        } else if (ufoState == 10) {
            pose = 0;
            frameIndex = 0;
        } else if (ufoState == 11) {
            pose = 1;
            frameIndex = (ufoTimer >> 1) % 3;
        } else if (ufoState == 4) {
            pose = 2;
        } else if (ufoState == 5) {
            if (ufoTimer % 2 == 1 & ufoTimer < 18) {
                return;
            }

            pose = 0;
            frameIndex = 0;
        } else if (ufoState == 7) {
            // Held UFOs follow the held-crawler timing, flashing the hit pose.
            ufoTimer = (ufoTimer + 1) % 528;

            if (game.player.state == 9) {
                pose = 0;
                frameIndex = 0;
            } else if (ufoTimer / 3 == 0) {
                pose = 2;
                frameIndex = 0;
            } else {
                pose = 0;
                frameIndex = 0;
            }
        }

        int drawX = -1;
        int drawY = -1;

        if (pose == 0) {
            drawX = ufoX - game.cameraX;
            drawY = ufoY - 96 - game.cameraY + 8;
            drawUfoFrame(g, frameIndex, drawX, drawY, flip);
        } else if (pose == 1) {
            drawX = ufoX + 12 - game.cameraX;
            drawY = ufoY - 46 - game.cameraY + 8;
            // Spin frames sit side by side 63 pixels apart, and the strip is mirrored the opposite
            // way from the other poses.
            renderer.drawImageFlip(g, GameResources.octopusSpinImage, drawX, drawY, 63, 46, 63 * frameIndex, 0, !flip);
        } else if (pose == 2) {
            drawX = ufoX + 4 - game.cameraX;
            drawY = ufoY - 93 - game.cameraY + 8;
            renderer.drawImageFlip(g, GameResources.octopusHitImage, drawX, drawY, 79, 93, 0, 0, flip);
        }

        if (ufoState != 7) {
            // Same three health windows and states as tryGrabEnemy; the marker sits above the
            // box's centre.
            if (((ufoHealth > 0 & ufoHealth <= 50) || (ufoHealth > 450 & ufoHealth <= 500)
                  || (ufoHealth > 750 & ufoHealth <= 800)) && (ufoState == 1 || ufoState == 2)) {
                int bobPhase;
                bobPhase = ufoTimer / 2;
                int ty = bobPhase % 3 - 1;
                game.drawAnimated(g, 7, drawX + 43, drawY - 10 + ty);
                return;
            }
        } else if (game.player.state != 10) {
            int bobPhase;
            bobPhase = ufoTimer / 2;
            int ty = bobPhase % 3 - 1;
            game.drawBoxFrame(g, game.player.choice, drawX + 43, drawY - 10 + ty);
        }
    }

    private void drawUfoFrame(Graphics g, int img, int drawX, int drawY, boolean flip) {
        // Same composition as drawBossFrame over the UFO tables.
        for (int i = 0; i < ufoKeys.length; i++) {
            if (img == ufoKeys[i]) {
                int base = ufoPartIdx[i];
                int part = ufoParts[i];
                int baseW = ufoWidths[base];
                // Flipped frames are mirrored inside the 87-pixel UFO box.
                int baseX = flip ? drawX + 87 - baseW : drawX;

                if (base == part) {
                    renderer.drawImageFlip(g, GameResources.octopusImage, baseX, drawY, ufoWidths[base], ufoHeights[base],
                       ufoSrcX[base], ufoSrcY[base], flip);
                } else {
                    int offsetX = ufoOffsetX[i];
                    int offsetY = ufoOffsetY[i];
                    int partW = ufoWidths[part];
                    int partH = ufoHeights[part];
                    int srcX = ufoSrcX[part];
                    int srcY = ufoSrcY[part];
                    renderer.drawSpriteAt(g, GameResources.octopusImage, offsetX, offsetY, partW, partH, srcX, srcY,
                       baseX, drawY, baseW, flip);
                }
            }
        }
    }

    // ============================================================
    // UFO GROUND WAVES
    // ============================================================

    private void spawnParticle(int x, int y, int vx) {
        // Adds a wave 4 pixels high with its timer cleared.
        if (particleCount < 12) {
            particleX[particleCount] = x;
            particleY[particleCount] = y;
            particleVelY[particleCount] = vx;
            particleTimer[particleCount] = 0;
            particleHeight[particleCount] = 4;
            particleCount++;
        }
    }

    private void removeParticle(int index) {
        // Swap removal for the wave arrays.
        particleCount--;
        if (particleCount > 0) {
            particleX[index] = particleX[particleCount];
            particleY[index] = particleY[particleCount];
            particleVelY[index] = particleVelY[particleCount];
            particleTimer[index] = particleTimer[particleCount];
            particleHeight[index] = particleHeight[particleCount];
        }
    }

    private void updateParticles() {
        // A wave tests the player over its current box, 15 wide and rising from particleY + 56,
        // and disappears on a hit. Heights go 4, 6, ... up to 56, reached after 26 frames, and the
        // wave is removed on the third frame after that.
        for (int i = particleCount - 1; i >= 0; i--) {
            if (game.player.takeHit(10, particleX[i], particleY[i] + 56 - particleHeight[i], 15, particleHeight[i], false,
                  particleVelY[i] < 0 ? (byte) 0 : (byte) 1)) {
                removeParticle(i);
            } else {
                particleX[i] += particleVelY[i];

                // The wave grows up to 56 pixels high, then lingers a few frames.
                if (particleHeight[i] < 56) {
                    particleHeight[i] += 2;

                    if (particleHeight[i] > 56) {
                        particleHeight[i] = 56;
                    }
                } else {
                    particleTimer[i]++;

                    if (particleTimer[i] > 2) {
                        removeParticle(i);
                    }
                }
            }
        }
    }

    private void drawParticles(Graphics g) {
        for (int i = particleCount - 1; i >= 0; i--) {
            int h = particleHeight[i];
            int drawX = particleX[i] - game.cameraX;
            int drawY = particleY[i] + 56 - h - game.cameraY + 8;
            // The wave image is the 15-pixel column at x 153 of octopusImage, cut to the current
            // height and mirrored for waves moving right.
            renderer.drawImageFlip(g, GameResources.octopusImage, drawX, drawY, 15, h, 153, 0, particleVelY[i] > 0);
        }
    }

    // ============================================================
    // HEALTH BAR
    // ============================================================

    public final void drawHealthBar(Graphics g) {
        // Shows the UFO's health while it is active and awake, otherwise the boss's; while an
        // active UFO is still in state 0, no bar is drawn even if the boss is active.
        int currentHealth = 0;

        if (ufoActive > 0) {
            if (ufoState != 0) {
                currentHealth = ufoHealth;
            }
        } else if (bossActive > 0 && bossState != 0) {
            currentHealth = bossHealth;
        }

        if (currentHealth > 0) {
            // 146 pixels stand for 400 health, and health beyond that is drawn as further layers
            // over the first in the next colour: 700 health gives 255 pixels, a full 146-pixel
            // layer and then 109 in the second colour; at most six layers are drawn.
            int healthWidth = currentHealth * 146 / 400;
            int[] segmentColors = {15859712, 16737792, 16750848, 16763904, 6736896, 6723840};
            // The clip limits bossHealthImage to its 150x7 frame; anchor 20 is Graphics.TOP |
            // Graphics.LEFT, and the clip is then restored to the whole 176x208 screen.
            g.setClip(13, 186, 150, 7);
            g.drawImage(GameResources.bossHealthImage, 13, 186, 20);
            g.setClip(0, 0, 176, 208);

            // Each full bar's worth of health is drawn over the previous one in the next colour.
            for (int segmentIndex = 0; segmentIndex < 6 & healthWidth > 0; segmentIndex++) {
                g.setColor(segmentColors[segmentIndex]);
                int healthPart = healthWidth > 146 ? 146 : healthWidth;
                healthWidth -= healthPart;
                g.fillRect(15, 188, healthPart, 3);
            }
        }
    }
}
