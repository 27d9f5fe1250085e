/*
 * Runs the player character as a numeric state machine on a body box 24 wide and 47 tall, with
 * posX as its left edge and posY as its feet. handleKey turns a key press into a new state and
 * starting velocities. update steps the current state once per tick: movement goes through
 * world.moveEntity, and the code then reads back resultX, resultY, velX, velY and moveState.
 * render picks a sprite sheet and frame from state and frame, and renderHud and renderScore draw
 * health, energy and score. The grab and ultimate moves share GameResources.pressedKey and keyHeld
 * and world.waiting and phase with other code. Call reset before the first update, and fill the
 * spot arrays before update runs triggerSpot.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player2 {

    private GameCanvas canvas;
    private MapScene world;

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * A horizontal push set by key handling and used only by updateRun. update clears it at the
     * end of every tick, so one press pushes for one tick only.
     */
    private int accel;
    public byte facing;
    /**
     * The current state. update, handleKey and render all branch on it: 0 stand, 1 jump, 2 run, 5
     * attack, 6 climb, 7 drop, 8 special, 9 grab, 10 escape and 11 ultimate; 3 and 4 are short
     * timed poses.
     */
    public int state;
    /**
     * Ready when it is -1. startSpecial sets it to 25 and update counts it back down to -1;
     * changeHealth also sets it straight to -1.
     */
    private int cooldown;
    public int health;
    public int energy;
    public int frame;
    public int timer;
    /**
     * Counts run ticks since startRun. When a run ends on the ground after more than 20 ticks, the
     * player takes timed pose 4 instead of standing.
     */
    public int airTime;
    /**
     * update counts it down until it reaches -1, and reset sets it to -1.
     */
    public int hitTimer;

    /**
     * Where the escape water pillar is drawn. The 30-wide column is centred on targetX and its
     * bottom is drawn at targetY + 8, in camera terms.
     */
    public int targetX;
    public int targetY;
    /**
     * choice is the direction code (2, 4, 6 or 8) the grab prompt is waiting for, and attempts
     * counts correct presses. wait rises by one per grab tick and stops at 3.
     */
    public int choice;
    public int attempts;
    public int wait;
    public int score;
    /**
     * Rises by 2 per tick in the last ultimate phase and drives the side-to-side sway of the water
     * pillars.
     */
    public int spin;

    public static final int[] unitWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final int[] altWeights = {10, 13, 10, 5, 11, 10, 11, 13, 4, 10, 12};

    /**
     * Source rectangles in playerAttackImage for sheet 1, indexed by the chosen frame. Attack and
     * special use frames 0 to 2, and poses 3 and 4 use frames 5 to 7.
     */
    public static final int[] sheetX1 = {0, 38, 76, 106, 136, 174, 202, 230};
    public static final int[] sheetY1 = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] frameWidth1 = {38, 38, 38, 30, 30, 28, 28, 28};
    public static final int[] frameHeight1 = {43, 43, 43, 43, 43, 43, 43, 43};

    /**
     * Source rectangles in playerClimbImage for sheet 0. Only frame 0 is drawn, and its height of
     * 51 also sets posY when a climb begins.
     */
    public static final int[] sheetX0 = {0, 20, 20};
    public static final int[] sheetY0 = {0, 0, 34};
    public static final int[] frameWidth0 = {20, 42, 42};
    public static final int[] frameHeight0 = {51, 34, 17};

    /**
     * Source rectangles in playerRunImage for sheet 2. Frames 0 to 5 make the run cycle, and
     * frames 6 and 7 serve stand, grab and escape.
     */
    public static final int[] sheetX2 = {0, 33, 66, 99, 132, 165, 198, 222};
    public static final int[] sheetY2 = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] frameWidth2 = {33, 33, 33, 33, 33, 33, 24, 24};
    public static final int[] frameHeight2 = {42, 42, 42, 42, 42, 42, 42, 42};

    /**
     * Source rectangles in playerJumpImage for sheet 3. Frame 0 is rising and the late part of a
     * climb, frame 1 is falling and frame 2 is drop.
     */
    public static final int[] sheetX3 = {0, 30, 63};
    public static final int[] sheetY3 = {0, 0, 0};
    public static final int[] frameWidth3 = {30, 33, 23};
    public static final int[] frameHeight3 = {43, 43, 43};

    /**
     * Source rectangles in playerUltimateImage for sheet 4. Ultimate frames 0–1 draw frame 0, and
     * frames 2–3 draw frame 1.
     */
    public static final int[] sheetX4 = {0, 30};
    public static final int[] sheetY4 = {0, 0};
    public static final int[] frameWidth4 = {30, 30};
    public static final int[] frameHeight4 = {42, 42};

    /**
     * The single playerFishImage frame. It is drawn centred in the 176x208 area, not at the
     * player.
     */
    public static final int[] sheetX5 = {0};
    public static final int[] sheetY5 = {0};
    public static final int[] frameWidth5 = {92};
    public static final int[] frameHeight5 = {76};

    /**
     * Bubble effect entries 0 and 1 for renderEffect: the source rectangle in playerBubbleImage
     * and the offsets passed to drawSpriteAt.
     */
    public static final int[] srcX = {0, 37};
    public static final int[] srcY = {0, 7};
    public static final int[] drawWidth = {37, 40};
    public static final int[] drawHeight = {12, 5};
    public static final int[] offsetX = {35, 35};
    public static final int[] offsetY = {14, 14};

    /**
     * Parallel arrays of length at least spotCount that hold trigger spots. Each active spot fires
     * once: it opens the tip text at tipsTexts[spotTip[i]] and is then switched off.
     */
    public int spotCount;
    public int[] spotX;
    public int[] spotY;
    public int[] spotTip;
    public boolean[] spotActive;

    /**
     * Only stores the two references. Fields keep Java defaults until reset is called.
     */
    public Player2(GameCanvas canvas, MapScene world) {
        this.canvas = canvas;
        this.world = world;
    }

    /**
     * 200 health and 300 energy are the same caps that changeHealth and changeEnergy clamp to. A
     * cooldown of -1 makes the special ready at once.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accel = 0;
        facing = 1;
        state = 0;
        cooldown = -1;
        health = 200;
        energy = 300;
        frame = 0;
        timer = 0;
        airTime = 0;
        hitTimer = -1;
    }

    /**
     * Ignored unless world.running is set. Input only counts in stand, run and jump; other states
     * ignore it. x and y are the top-left corner of the body box, used to probe walls and ceiling
     * before a move is allowed.
     */
    public final void handleKey(int key) {
        if (!world.running) {
            return;
        }
        int x = posX;
        int y = posY - 47;
        if (state == 0) {
            switch (key) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (!world.checkCeiling(x, y, 24, 47)) {
                        startJump(true);
                        velX = 0;
                        velY = -40;
                        accel = 0;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    // From standing, the side-wall probe starts 2 pixels higher than the box used
                    // while running.
                    if (!world.checkLeftWall(x, y - 2, 24, 47)) {
                        startRun();
                        facing = 0;
                        velX = -20;
                        velY = 0;
                        accel = -6;
                    }
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (!world.checkRightWall(x, y - 2, 24, 47)) {
                        startRun();
                        facing = 1;
                        velX = 20;
                        velY = 0;
                        accel = 6;
                    }
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    startAttack();
                    break;
                case Canvas.KEY_NUM1:
                    // The non-short-circuit & runs both probes every time. A diagonal jump from
                    // standing starts at velX -10 or +10 with velY -40.
                    if (!world.checkCeiling(x, y, 24, 47) & !world.checkLeftWall(x, y, 24, 47)) {
                        facing = 0;
                        velX = -10;
                        startJump(true);
                        velY = -40;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (!world.checkCeiling(x, y, 24, 47) & !world.checkRightWall(x, y, 24, 47)) {
                        facing = 1;
                        velX = 10;
                        startJump(true);
                        velY = -40;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    tryStartWaterStrike();
                    break;
                case Canvas.KEY_NUM9:
                    startUltimate();
                    break;
                default:
                    break;
            }
            return;
        }
        if (state == 2) {
            switch (key) {
                // While running, a jump keeps the current velX, so the player carries speed into
                // the air.
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (!world.checkCeiling(x, y, 24, 47)) {
                        startJump(true);
                        velY = -40;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    // Only accel changes here. facing flips only when velX already has that sign,
                    // so pressing the other way first slows the player and turns them once velX
                    // crosses zero.
                    if (!world.checkLeftWall(x, y, 24, 47)) {
                        accel = -6;
                        if (velX < 0) {
                            facing = 0;
                        }
                    }
                    break;
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (!world.checkRightWall(x, y, 24, 47)) {
                        accel = 6;
                        if (velX > 0) {
                            facing = 1;
                        }
                    }
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    startAttack();
                    break;
                case Canvas.KEY_NUM7:
                    tryStartWaterStrike();
                    break;
                case Canvas.KEY_NUM9:
                    startUltimate();
                    break;
                default:
                    break;
            }
            return;
        }
        // In the air, direction keys do nothing. Fire tries the special, which only starts when
        // cooldown is -1.
        if (state == 1) {
            switch (key) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    return;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    startSpecial();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes randomInt(99) / 25 as a bucket. If that bucket matches the current direction, it moves
     * to the next bucket (mod 4), then maps buckets 0 to 3 to 2, 4, 6 and 8. For example, current
     * 4 is bucket 1; a roll of 30 gives bucket 1 again, which becomes 2, so 6 is returned. Passing
     * -1 excludes no direction.
     */
    public final int chooseDirection(int current) {
        int choice = canvas.randomInt(99) / 25;
        int index = -1;
        if (current == 2) {
            index = 0;
        } else if (current == 4) {
            index = 1;
        } else if (current == 6) {
            index = 2;
        } else if (current == 8) {
            index = 3;
        }
        if (choice == index) {
            choice = (choice + 1) % 4;
        }
        if (choice == 0) {
            choice = 2;
        } else if (choice == 1) {
            choice = 4;
        } else if (choice == 2) {
            choice = 6;
        } else if (choice == 3) {
            choice = 8;
        }
        return choice;
    }

    /**
     * Clamps health to 0–200 and calls world.failStage when it drops to 0 or below. Any change,
     * heal or hit, also makes the special ready again.
     */
    public final void changeHealth(int delta) {
        health += delta;
        if (health > 200) {
            health = 200;
        } else if (health <= 0) {
            health = 0;
            world.failStage();
        }
        cooldown = -1;
    }

    /**
     * Clamps energy to 0–300 without side effects.
     */
    public final void changeEnergy(int delta) {
        energy += delta;
        if (energy > 300) {
            energy = 300;
        } else if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * Count the timers down first, then step the state, clear accel and check trigger spots last.
     * State 3 lasts six ticks. State 4 stands once frame reaches 3. Attack lands its hit and
     * stands at frame 6. Special lands its hit at frame 4 and falls into a jump that keeps the
     * current velocity.
     */
    public final void update() {
        if (cooldown > -1) {
            cooldown--;
        }
        if (hitTimer > -1) {
            hitTimer--;
        }
        if (state == 0) { // STAND
            frame = (frame + 1) % 24;
            // Probes with zero velocity. moveState 2 starts a zero-velocity jump, so gravity in
            // updateJump takes over from the next tick.
            world.moveEntity(0, posX, posY - 47, 24, 47, 0, 0);
            if (world.moveState == 2) {
                startJump(true);
                velX = 0;
                velY = 0;
            }
        } else if (state == 2) { // RUN
            updateRun();
        } else if (state == 1) { // JUMP
            updateJump();
        } else if (state == 3) {
            frame++;
            if (frame >= 6) {
                frame = 0;
                state = 0;
            }
        } else if (state == 4) {
            // Stands on the tick where frame is 3, since stage is 3 >> 1 = 1 and (3 + 1) >> 1 = 2.
            int stage = frame >> 1;
            if (stage == 1 & (frame + 1 >> 1) > stage) {
                stand();
            }
            frame++;
        } else if (state == 5) { // ATTACK
            frame++;
            int stage = frame - 1 >> 1;
            if (stage == 2 & (frame >> 1) > stage) {
                checkOverhead();
                stand();
            }
        } else if (state == 8) { // SPECIAL
            frame++;
            int stage = frame - 1 >> 1;
            if (stage == 1 & (frame >> 1) > stage) {
                checkOverhead();
                startJump(false);
            }
        } else if (state == 6) { // CLIMB
            updateClimb();
        } else if (state == 7) { // DROP
            updateDrop();
        } else if (state == 9) { // GRAB
            updateGrab();
        } else if (state == 10) { // ESCAPE
            updateEscape();
        } else if (state == 11) { // ULTIMATE
            updateUltimate();
        }
        accel = 0;
        triggerSpot();
    }

    /**
     * Each prompt lasts 16 ticks: stageB passes stageA when frame goes from 15 to 16. The expected
     * codes equal Canvas.KEY_NUM2, 4, 6 and 8. pressedKey is set back to 100 after each handled
     * press, so the same press is not read again next tick.
     */
    private void updateGrab() {
        if (wait < 3) {
            wait++;
        }
        int stageA = frame / 16;
        int stageB = (frame + 1) / 16;
        int expectedKey = 0;
        if (choice == 2) {
            expectedKey = 50;
        } else if (choice == 4) {
            expectedKey = 52;
        } else if (choice == 6) {
            expectedKey = 54;
        } else if (choice == 8) {
            expectedKey = 56;
        }
        // attempts starts at 0, so presses 1 to 3 each start a new prompt with a different
        // direction, and the fourth correct press moves to escape.
        if (GameResources.pressedKey == expectedKey) {
            attempts++;
            if (attempts < 4) {
                world.enemies.cancelGrab();
                choice = chooseDirection(choice);
                state = 9; // GRAB
                frame = 0;
                GameResources.keyHeld = false;
                GameResources.pressedKey = 100;
            } else {
                state = 10; // ESCAPE
                frame = 0;
            }
        } else if (GameResources.pressedKey != 100 || stageB > stageA) {
            stand();
            world.waiting = false;
            world.enemies.releaseEnemy();
            GameResources.pressedKey = 100;
            GameResources.keyHeld = false;
        } else {
            frame++;
        }
    }

    /**
     * Runs 21 ticks; at frame 21 the enemy is thrown and the player stands again.
     */
    private void updateEscape() {
        frame++;
        if (frame > 20) {
            world.enemies.throwEnemy();
            world.waiting = false;
            stand();
        }
    }

    /**
     * Reuses jump physics by setting state 1 for the call. For the first five ticks, drop and its
     * frame count are put back whatever updateJump chose. On the sixth tick, when value is 6, the
     * state updateJump left stays.
     */
    private void updateDrop() {
        int value = frame + 1;
        state = 1; // JUMP
        updateJump();
        if (value < 6) {
            frame = value;
            state = 7; // DROP
        }
    }

    /**
     * At frame 2, posY moves by 43 - 51 = -8. Since render changes from the 51-high sheet 0 to the
     * 43-high sheet 3 on that tick, the drawn top edge stays put. Frames 3 to 5 lift 4 pixels
     * each.
     */
    private void updateClimb() {
        frame++;
        if (frame == 2) {
            posY = posY - frameHeight0[0] + frameHeight3[0];
        } else if (frame > 2 & frame < 6) {
            posY -= 4;
        } else if (frame == 6) {
            // Ends with a push off the ledge: ±40 >> 2 gives ±10, and -50 * 3 / 4 gives -37 by
            // integer division.
            velX = facing == 0 ? -40 : 40;
            velY = -50;
            velX >>= 2;
            velY = velY * 3 / 4;
            startJump(false);
        }
    }

    /**
     * Frame 0 waits for canvas.fadeStep to reach 0, after startUltimate began the fade. Frames 1
     * to 3 take one tick each. Frame 4 runs nine timer ticks (render blinks on odd ones), then
     * sets phase 2. Frame 5 spreads the pillars 2 pixels per tick.
     */
    private void updateUltimate() {
        if (frame == 0) {
            if (canvas.fadeStep == 0) {
                frame++;
                timer = 0;
            }
        } else if (frame < 4) {
            frame++;
        } else if (frame == 4) {
            timer++;
            if (timer > 8) {
                frame++;
                timer = 10;
                world.phase = 2;
            }
        } else if (frame == 5) {
            timer += 2;
            spin += 2;
            // Finishes once the pillars have passed both the left and right edges of the 176-pixel
            // view. With the player at view x 88, the timer must pass 88, so from 10 it takes 40
            // ticks to reach 90. Then it hits everything in the camera rectangle for 50 damage.
            if (getCenterX() - timer - world.cameraX < 0
                    & getCenterX() + timer - world.cameraX > 176) {
                world.phase = 0;
                world.waiting = false;
                stand();
                canvas.fadeStep = -2;
                world.enemies.checkPlayerHit(50, world.cameraX, world.cameraY, 176, 208, true);
            }
        }
    }

    /**
     * Energy refills by 1 per tick only while it is below 100. Friction takes 4 off the speed each
     * tick on top of accel, without crossing zero, and speed is capped at 40. For example, velX 20
     * with a right press becomes 22, and without one it becomes 16.
     */
    private void updateRun() {
        airTime++;
        frame = (frame + 1) % 24;
        if (energy < 100) {
            changeEnergy(1);
        }
        if (velX > 0) {
            velX += accel - 4;
            if (velX < 0) {
                velX = 0;
            }
            if (velX > 40) {
                velX = 40;
            }
        } else if (velX < 0) {
            velX += accel + 4;
            if (velX > 0) {
                velX = 0;
            }
            if (velX < -40) {
                velX = -40;
            }
        } else if (velX == 0) {
            if (accel > 0) {
                velX += accel - 4;
            } else if (accel < 0) {
                velX += accel + 4;
            }
        }
        // Adopts the position and velocity the world worked out. moveState 1 carries on running, 0
        // ends the run, and 2 or 3 turn it into a jump.
        world.moveEntity(1, posX, posY - 47, 24, 47, velX, 0);
        posX = world.resultX;
        posY = world.resultY + 47;
        velX = world.velX;
        velY = world.velY;
        if (world.moveState == 1) {
            return;
        }
        if (world.moveState == 0) {
            if (airTime > 20) {
                state = 4;
                frame = 0;
            } else {
                stand();
            }
        } else if (world.moveState == 2) {
            startJump(false);
        } else if (world.moveState == 3) {
            startJump(false);
        }
    }

    /**
     * Any downward velY from 1 to 19 is raised to 20 before gravity, so a fall never starts
     * slowly. While rising, a 16x16 box 8 pixels above the head (8 pixels further right when
     * facing right) is checked for a climb point. A hit places the feet 51 below climbY and starts
     * a climb.
     */
    private void updateJump() {
        frame++;
        if (velY > 0 & velY < 20) {
            velY = 20;
        }
        if (velY < 0) {
            int x = posX;
            if (facing != 0) {
                x += 8;
            }
            int y = posY - 47;
            y -= 8;
            int climbPoint = world.platforms.findClimbPointAt(x, y, 16, 16);
            if (climbPoint != -1) {
                frame = 0;
                posY = world.platforms.climbY[climbPoint] + frameHeight0[0];
                state = 6; // CLIMB
                return;
            }
        }
        // Gravity adds 3 per tick up to 50.
        velY += 3;
        if (velY > 50) {
            velY = 50;
        }
        world.moveEntity(2, posX, posY - 47, 24, 47, velX, velY);
        posX = world.resultX;
        posY = world.resultY + 47;
        velX = world.velX;
        velY = world.velY;
        if (world.moveState == 0) {
            stand();
        } else if (world.moveState == 1) {
            startRun();
        } else if (world.moveState == 2) {
        } else if (world.moveState == 3) {
            // moveState 3 fails the stage only when the whole body box lies outside the world;
            // otherwise the jump restarts at frame 0.
            if (posX + 24 < 0 || posX >= world.worldWidth || posY < 0 || posY - 47 >= world.worldHeight) {
                world.failStage();
            } else {
                startJump(false);
            }
        }
    }

    /**
     * The effect appears only if a 2x2 probe at the back edge of the feet finds ground. That edge
     * is the right edge when facing left and the left edge when facing right.
     */
    public final void startJump(boolean withEffect) {
        state = 1; // JUMP
        frame = 0;
        if (withEffect) {
            int x = facing == 0 ? posX + 24 : posX;
            int y = posY - 2;
            if (world.checkGround(x - 1, y, 2, 2, y)) {
                world.platforms.startEffect(facing, x, posY);
            }
        }
    }

    public final void startAttack() {
        state = 5; // ATTACK
        frame = 0;
    }

    /**
     * Probes the 24-pixel box one body width ahead in the facing direction. moveState 2 or 3 there
     * gives timed pose 3 instead of plain standing.
     */
    private void stand() {
        int x = posX;
        int dx = facing == 0 ? -24 : 24;
        world.moveEntity(0, x + dx, posY - 47, 24, 47, 0, 0);
        if (world.moveState == 2 | world.moveState == 3) {
            state = 3;
            frame = 0;
        } else {
            state = 0; // STAND
            frame = 0;
        }
    }

    private void startRun() {
        state = 2; // RUN
        frame = 0;
        airTime = 0;
    }

    /**
     * Costs 100 energy. It sets world.waiting and phase 1 and starts the fade that updateUltimate
     * waits on.
     */
    private void startUltimate() {
        if (energy >= 100) {
            changeEnergy(-100);
            state = 11; // ULTIMATE
            frame = 0;
            timer = 0;
            spin = 0;
            world.waiting = true;
            world.phase = 1;
            canvas.startFade(false);
        }
    }

    private void startSpecial() {
        if (cooldown == -1) {
            cooldown = 25;
            state = 8; // SPECIAL
            frame = 0;
        }
    }

    private void startDrop() {
        state = 7; // DROP
        frame = 0;
    }

    /**
     * Starts the grab only when world.enemies.tryGrabEnemy returns true. It passes -1 so the first
     * prompt can be any direction, and clears input so an earlier press cannot answer the prompt.
     */
    private boolean tryStartWaterStrike() {
        if (world.enemies.tryGrabEnemy()) {
            state = 9; // GRAB
            frame = 0;
            attempts = 0;
            choice = chooseDirection(-1);
            wait = 0;
            world.waiting = true;
            GameResources.pressedKey = 100;
            GameResources.keyHeld = false;
            return true;
        }
        return false;
    }

    /**
     * A 43x21 box from 5 below the head. It starts at the centre when facing right and ends at the
     * centre when facing left. It deals 20 damage and returns whatever checkPlayerHit reports.
     */
    public final boolean checkOverhead() {
        int centerX = getCenterX();
        int offset = 0;
        if (facing == 0) {
            offset = -43;
        } else {
            offset = 0;
        }
        int attackX = centerX + offset;
        int attackY = getTopY() + 5;
        return world.enemies.checkPlayerHit(20, attackX, attackY, 43, 21, false);
    }

    public final boolean collides(int x, int y, int w, int h) {
        if (world.rectsOverlap(x, y, w, h, posX, posY - 47, 24, 47)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the rectangle overlaps the body, even if the hit is fatal. A surviving
     * player is knocked into drop at velX ±20 (direction 0 means -20), with velY -30 only when
     * hasVelocity is set. facing ends up opposite the knockback direction.
     */
    public final boolean takeHit(int damage, int x, int y, int w, int h, boolean hasVelocity, byte direction) {
        if (collides(x, y, w, h)) {
            changeHealth(-damage);
            if (health > 0) {
                frame = 0;
                if (hasVelocity) {
                    startDrop();
                    velX = direction == 0 ? -20 : 20;
                    velY = -30;
                } else {
                    startDrop();
                    velX = direction == 0 ? -20 : 20;
                    velY = 0;
                }
                facing = direction == 0 ? (byte) 1 : (byte) 0;
            }
            GameResources.pressedKey = 100;
            GameResources.keyHeld = false;
            return true;
        }
        return false;
    }

    /**
     * Every sheet except 5 is drawn centred on getCenterX, with its bottom at posY + 8 in camera
     * terms, and mirrored when facing is 0. Stand and escape switch between frames 6 and 7 every 4
     * ticks. Run shows frames 0 to 5 for 4 ticks each, which fills the 24-tick frame cycle.
     */
    public final void render(Graphics g) {
        int selectedSheet = 2;
        int selectedFrame = 0;
        if (state == 0) { // STAND
            selectedSheet = 2;
            selectedFrame = 6 + (frame >> 2) % 2;
        } else if (state == 2) { // RUN
            selectedSheet = 2;
            selectedFrame = (frame >> 2) % 6;
        } else if (state == 1) { // JUMP
            selectedSheet = 3;
            selectedFrame = velY < 0 ? 0 : 1;
        } else if (state == 3) {
            selectedSheet = 1;
            selectedFrame = 5 + (frame >> 1);
        } else if (state == 4) {
            selectedSheet = 1;
            selectedFrame = 5 + (frame >> 1);
        } else if (state == 5) { // ATTACK
            selectedSheet = 1;
            int subFrame = frame >> 1;
            if (subFrame == 0) {
                selectedFrame = 0;
            } else {
                selectedFrame = 1;
            }
        } else if (state == 8) { // SPECIAL
            selectedSheet = 1;
            selectedFrame = 2;
        } else if (state == 6) { // CLIMB
            int subFrame = frame >> 1;
            if (subFrame == 0) {
                selectedSheet = 0;
                selectedFrame = 0;
            } else {
                selectedSheet = 3;
                selectedFrame = 0;
            }
        } else if (state == 7) { // DROP
            selectedSheet = 3;
            selectedFrame = 2;
        } else if (state == 9) { // GRAB
            selectedSheet = 2;
            if (frame < 2) {
                selectedFrame = 6;
            } else {
                selectedFrame = 7;
            }
        } else if (state == 10) { // ESCAPE
            selectedSheet = 2;
            selectedFrame = 6 + (frame >> 2) % 2;
        } else if (state == 11) { // ULTIMATE
            if (frame < 2) {
                selectedSheet = 4;
                selectedFrame = 0;
            } else if (frame < 4) {
                selectedSheet = 4;
                selectedFrame = 1;
            } else if (frame == 4) {
                if (timer % 2 == 1) {
                    return;
                }
                selectedSheet = 5;
                selectedFrame = 0;
            } else if (frame == 5) {
                selectedSheet = 5;
                selectedFrame = 0;
            }
        }

        if (selectedSheet == 1) {
            int width1 = frameWidth1[selectedFrame];
            int height1 = frameHeight1[selectedFrame];
            int srcX1 = sheetX1[selectedFrame];
            int srcY1 = sheetY1[selectedFrame];
            int loc = posX + 12 - (width1 >> 1) - world.cameraX;
            int posY2 = posY - height1 - world.cameraY + 8;
            canvas.drawImageFlip(g, GameResources.playerAttackImage, loc, posY2, width1, height1, srcX1, srcY1, facing == 0);

            int effectIndex;
            if (state == 5) { // ATTACK
                // In attack, frames 0 to 5 give effect indices -1, -1, 0, 0, 1, 1, and -1 draws no
                // effect. In special, frames 0 to 3 give 0, 0, 1, 1.
                effectIndex = (frame >> 1) - 1;
                if (effectIndex >= 0) {
                    renderEffect(g, effectIndex, loc, posY2, width1);
                }
            } else if (state == 8) { // SPECIAL
                effectIndex = frame >> 1;
                renderEffect(g, effectIndex, loc, posY2, width1);
            }
        } else if (selectedSheet == 0) {
            int width0 = frameWidth0[selectedFrame];
            int height0 = frameHeight0[selectedFrame];
            int srcX0 = sheetX0[selectedFrame];
            int srcY0 = sheetY0[selectedFrame];
            int loc = posX + 12 - (width0 >> 1) - world.cameraX;
            int posY2 = posY - height0 - world.cameraY + 8;
            canvas.drawImageFlip(g, GameResources.playerClimbImage, loc, posY2, width0, height0, srcX0, srcY0, facing == 0);
        } else if (selectedSheet == 2) {
            int width2 = frameWidth2[selectedFrame];
            int height2 = frameHeight2[selectedFrame];
            int srcX2 = sheetX2[selectedFrame];
            int srcY2 = sheetY2[selectedFrame];
            int loc = posX + 12 - (width2 >> 1) - world.cameraX;
            int posY2 = posY - height2 - world.cameraY + 8;
            canvas.drawImageFlip(g, GameResources.playerRunImage, loc, posY2, width2, height2, srcX2, srcY2, facing == 0);
        } else if (selectedSheet == 3) {
            int width3 = frameWidth3[selectedFrame];
            int height3 = frameHeight3[selectedFrame];
            int srcX3 = sheetX3[selectedFrame];
            int srcY3 = sheetY3[selectedFrame];
            int loc = posX + 12 - (width3 >> 1) - world.cameraX;
            int posY2 = posY - height3 - world.cameraY + 8;
            canvas.drawImageFlip(g, GameResources.playerJumpImage, loc, posY2, width3, height3, srcX3, srcY3, facing == 0);
        } else if (selectedSheet == 4) {
            int width4 = frameWidth4[selectedFrame];
            int height4 = frameHeight4[selectedFrame];
            int srcX4 = sheetX4[selectedFrame];
            int srcY4 = sheetY4[selectedFrame];
            int loc = posX + 12 - (width4 >> 1) - world.cameraX;
            int posY2 = posY - height4 - world.cameraY + 8;
            canvas.drawImageFlip(g, GameResources.playerUltimateImage, loc, posY2, width4, height4, srcX4, srcY4, facing == 0);
        } else if (selectedSheet == 5) {
            int width5 = frameWidth5[selectedFrame];
            int height5 = frameHeight5[selectedFrame];
            int srcX5 = sheetX5[selectedFrame];
            int srcY5 = sheetY5[selectedFrame];
            // Shift binds looser than minus, so this is (176 - 92) >> 1 = 42, and the y works out
            // as (208 - 76) >> 1 = 66. The mirror condition is the reverse of the other sheets.
            int centeredX = 176 - width5 >> 1;
            int centeredY = 208 - height5 >> 1;
            canvas.drawImageFlip(g, GameResources.playerFishImage, centeredX, centeredY, width5, height5, srcX5, srcY5, facing == 1);
        }

        if (state == 10) { // ESCAPE
            int cx = targetX - world.cameraX - 15;
            int cy = targetY - 88 - world.cameraY + 8;
            int frameIndex = frame >> 1;
            frameIndex %= 3;
            // The strip is drawn shifted left by frameIndex * 30 inside a 30-wide clip, so only
            // one animation cell shows.
            g.setClip(cx, cy, 30, 88);
            g.drawImage(GameResources.waterPillarImage, cx - frameIndex * 30, cy, Graphics.TOP | Graphics.LEFT);
        } else if (state == 11 & frame == 5) { // ULTIMATE
            // (208 + 76) / 2 - 88 = 54, which puts the pillar bottoms at 142, the fish's bottom
            // edge.
            int baseY = (208 + frameHeight5[0]) / 2 - 88;
            int spriteIndex = timer >> 1;
            spriteIndex %= 3;
            int wave = spin;
            // A triangle wave of spin: 0 to 19 rising, then 39 - x falling, minus 10, giving
            // offsets from -10 to 9. Two pillars move left of centre 88 and two move right, each
            // pair split apart by the wave. Their cells are offset so neighbours show different
            // frames.
            int waveAmp = wave % 40;
            if (waveAmp >= 20) {
                waveAmp = 39 - waveAmp;
            }
            waveAmp -= 10;
            canvas.drawImageClipped(g, GameResources.waterPillarImage, 88 - timer - waveAmp, baseY, 30, 88,
                    (spriteIndex + 0) % 3 * 30, 0);
            canvas.drawImageClipped(g, GameResources.waterPillarImage, 88 - timer + waveAmp, baseY, 30, 88,
                    (spriteIndex + 1) % 3 * 30, 0);
            canvas.drawImageClipped(g, GameResources.waterPillarImage, 88 + timer - waveAmp, baseY, 30, 88,
                    (spriteIndex + 2) % 3 * 30, 0);
            canvas.drawImageClipped(g, GameResources.waterPillarImage, 88 + timer + waveAmp, baseY, 30, 88,
                    (spriteIndex + 3) % 3 * 30, 0);
        }
    }

    /**
     * Health maps 200 to 48 pixels, so 100 health gives 24. Energy maps 300 to 49 pixels, so 100
     * energy gives 16. Clipping to each bar's width means a zero width draws nothing.
     */
    public final void renderHud(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(GameResources.playerStatusImage, 2, 2, Graphics.TOP | Graphics.LEFT);

        int barWidth = health * 48 / 200;
        g.setClip(33, 14, barWidth, 3);
        g.setColor(16711680);
        g.fillRect(33, 14, barWidth, 3);

        int energyBarWidth = energy * 49 / 300;
        g.setClip(32, 18, energyBarWidth, 3);
        g.setColor(16768103);
        g.fillRect(32, 18, energyBarWidth, 3);
    }

    /**
     * Draws digits right to left, starting 9 pixels left of x = 171. The strip holds 1 to 9 and
     * then 0, so digit 0 maps to cell 9. For example, 205 draws 5, 0 and 2 at x 162, 153 and 144
     * from cells 4, 9 and 1. The loop always draws at least one digit, so 0 shows "0", and the
     * conch sits 17 pixels left of the last digit.
     */
    public final void renderScore(Graphics g) {
        int x = 171;
        int digit = 0;
        int value = score;
        while (true) {
            digit = value % 10;
            x -= 9;
            int frameIndex = digit - 1;
            if (frameIndex == -1) {
                frameIndex = 9;
            }
            canvas.drawImageClipped(g, GameResources.scoreDigitsImage, x, 4, 9, 13, frameIndex * 9, 0);
            value = (value - digit) / 10;
            if (value > 0) {
            } else {
                break;
            }
        }

        canvas.drawImageClipped(g, GameResources.conchImage, x - 17, 4, 14, 14, 0, 0);
    }

    public final int getCenterX() {
        return posX + 12;
    }

    public final int getMidY() {
        // 23 is about half the 47-pixel body height above the feet.
        return posY - 23;
    }

    public final int getTopY() {
        return posY - 47;
    }

    /**
     * Passes the frame's drawn position and width and the mirror flag on to drawSpriteAt along
     * with the table entry.
     */
    public final void renderEffect(Graphics g, int effectIndex, int baseX, int baseY, int frameWidth) {
        canvas.drawSpriteAt(g, GameResources.playerBubbleImage, offsetX[effectIndex], offsetY[effectIndex], drawWidth[effectIndex], drawHeight[effectIndex], srcX[effectIndex], srcY[effectIndex], baseX, baseY, frameWidth, facing == 0);
    }

    /**
     * Returns the first active spot whose 32-wide x range [spotX, spotX + 32) holds posX and whose
     * y equals posY exactly. The && stops inactive spots before the range test.
     */
    private int findSpot() {
        for (int i = 0; i < spotCount; i++) {
            if (spotActive[i] && posX >= spotX[i] & posX < spotX[i] + 32 & posY == spotY[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks only while standing or running. The spot is switched off before the dialog starts, so
     * each tip shows once.
     */
    private void triggerSpot() {
        int i;
        if (state == 0 | state == 2) {
            i = findSpot();
            if (i == -1) {
                return;
            }
            spotActive[i] = false;
            world.startDialog(GameResources.tipsTexts[spotTip[i]]);
        }
    }
}
