/*
 * Drives stage 3 and stage 5 to their third maps and checks the boss on each. The first test
 * covers the boss's passes, shots, bombs, grab and end. The second covers the final enemy's
 * patrol, ground waves, knockback, dive and dash. thirdMapOf fills the shared world, player and
 * enemies fields that each test then reads. The real game loop runs between checks, so most steps
 * wait on game state rather than on a fixed count of ticks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The boss of stage 3 (m5) and the final enemy of stage 5 (m10). */
public class BossTest {

    /**
     * Set by thirdMapOf; they refer to the scene of the stage it last started.
     */
    MapScene world;
    Player2 player;
    EnemyManager enemies;

    @Before
    public void started() {
        Phone.toMenu();
    }

    /** Plays the stage and walks through the exits of its first two maps. */
    void thirdMapOf(int stage, int[] exits) {
        world = Phone.playStage(stage);
        player = world.player;
        enemies = world.enemies;
        // Exits come as x, y pairs, and each pair crosses into one more sub-map: i 0 waits for
        // sub-map 1 and i 2 for sub-map 2, the third map.
        for (int i = 0; i < exits.length; i += 2) {
            int next = i / 2 + 1;
            Phone.placePlayer(exits[i], exits[i + 1]);
            Phone.hold('6', 4);
            // Waiting for loadProgress -1 as well as the sub-map index keeps the test from reading
            // the fields of a map that is still loading.
            Phone.waitFor("the next map", () -> GameResources.subMap == next && Phone.canvas.loadProgress == -1);
        }
    }

    /** Keeps the player alive through a long wait under fire. */
    boolean healed() {
        // Called inside waitFor conditions, so the health is refilled on every poll and a wait of
        // up to 120 seconds under fire cannot end the game. It returns true so the rest of the
        // condition still decides.
        player.health = 200;
        return true;
    }

    @Test
    public void theBossPassesShootsBombsCanBeGrabbedAndEnds() {
        thirdMapOf(2, new int[] {2590, 80, 2590, 176});
        assertEquals(1, enemies.bossActive);
        int startX = enemies.bossX;
        Phone.placePlayer(200, 160);
        // bossState 2 alone is not enough: bossX must also have left its starting value, so the
        // boss is really moving.
        Phone.waitFor("the boss passes", () -> enemies.bossState == 2 && enemies.bossX != startX);
        int[] screen = Phone.screen();
        // Pixel index is row × 176 + column, here row 189 and column 15; the mask drops the alpha
        // byte.
        assertEquals("its health bar", 16737792, screen[189 * 176 + 15] & 0xFFFFFF);

        // Each pass takes about seven seconds and shoots or bombs at even odds.
        Phone.waitFor("a pass that shoots", 120, () -> healed() && enemies.bossState == 3 && enemies.bossMode == 10);
        Phone.waitFor("all its shots fired", () -> enemies.bossShots == 0);
        // The frame is painted only so the drawing of shots runs; its pixels go unchecked.
        Phone.screen();
        Phone.waitFor("a bomb that bursts on the ground", 120, () -> healed() && world.platforms.effectCount > 0);
        Phone.screen();

        // A wrong key while grabbed adds 50 health, as the crab shows in PlayTest (40 to 90), so
        // 690 must end at 740.
        enemies.bossHealth = 690;
        // The player has to stand (state 0) and the boss's band has to be on screen, or the grab
        // key is not taken.
        Phone.waitFor("the boss in view", () -> world.overlapsView(enemies.bossX + 29, enemies.bossY, 4, 56)
                && enemies.bossState == 2 && player.state == 0);
        Phone.press('7');
        assertEquals("grabbed in its band", 7, enemies.bossState);
        Phone.screen();
        // Presses a key that differs from the expected '0' + choice: '8' when choice is 2, '2'
        // otherwise.
        Phone.press(player.choice == 2 ? '8' : '2');
        assertEquals(740, enemies.bossHealth);

        // Low health ends the boss within a few strikes; the loop stops after 20 tries even if it
        // lives.
        enemies.bossHealth = 20;
        for (int i = 0; i < 20 && enemies.bossHealth > 0; i++) {
            Phone.waitFor("the boss can be hit", () -> enemies.bossState == 2 || enemies.bossState == 3);
            // Only a passing boss (state 2) moves, so only then is the strike aimed ahead by its
            // velocity.
            Phone.strike(enemies.bossX, enemies.bossState == 2 ? enemies.bossVelX : 0, 160);
            Phone.ticks(6);
        }
        Phone.screen();
        Phone.waitFor("the stage ends", () -> world.mode == 1);
        assertEquals(0, enemies.bossActive);
    }

    @Test
    public void theFinalEnemyPatrolsSendsWavesIsKnockedBackThenDivesAndDashes() {
        thirdMapOf(4, new int[] {2950, 64, 2780, 160});
        assertEquals(1, enemies.ufoActive);
        Phone.placePlayer(200, 192);
        Phone.waitFor("the patrol", () -> enemies.ufoState == 2);
        int[] screen = Phone.screen();
        assertEquals("its health bar, three bars long", 16750848, screen[189 * 176 + 15] & 0xFFFFFF);
        // The patrol has brought the enemy to within 7 pixels of its target x.
        assertTrue(Math.abs(enemies.ufoX - enemies.ufoTargetX) <= 7);

        // With full health any wave damage shows as a drop below 200.
        player.health = 200;
        Phone.waitFor("a ground wave", () -> enemies.ufoState == 3 && enemies.ufoShots == 0);
        Phone.screen();
        Phone.waitFor("the wave reaches the player", () -> player.health < 200);

        Phone.ticks(40);
        Phone.waitFor("the waves are gone and the patrol goes on", () -> enemies.ufoState == 2);
        int x = enemies.ufoX;
        int health = enemies.ufoHealth;
        Phone.strike(x, 0, 192);
        Phone.ticks(6);
        // A still strike (velX 0) lands one hit of 20.
        assertEquals("hit", health - 20, enemies.ufoHealth);
        Phone.waitFor("the dive", () -> enemies.ufoState == 10);
        // The strike comes from its left with the player facing right, so the knockback pushes it
        // to larger x.
        assertTrue("knocked back", enemies.ufoX > x);
        int y = enemies.ufoY;
        Phone.ticks(2);
        // Screen y grows downward, so a larger y means the dive descends.
        assertTrue(enemies.ufoY > y);
        Phone.waitFor("the dash", () -> enemies.ufoState == 11);
        Phone.screen();
        x = enemies.ufoX;
        Phone.ticks(2);
        assertTrue(enemies.ufoX != x);
    }
}
