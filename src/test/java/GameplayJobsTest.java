/*
 * Plays the game by keys after a new game. It walks, jumps and crouches against the map edge, the
 * floor and the camera. It fights an enemy to its death for exp, a level and a drop picked into
 * the bag. It lets enemies kill the player through the slow death animation to the continue
 * prompt. On stage 8 it has the NPC teach a skill, then switches skills and spends mp. Each step
 * goes through GameHarness, so state set in run() never changes under a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayJobsTest {

    /**
     * Loads the stage through StageJobsTest's helper, then pages away any dialog (scene 10) it
     * opens, for at most 100 frames.
     */
    static void loadStage(GameStage stage, int id) throws Exception {
        StageJobsTest.load(stage, id);
        GameHarness.pass(100, 10);
    }

    @Test
    public void moveJumpCrouchWithTheCameraFollowingAndTheFloorHolding() throws Exception {
        GameHarness.newGame();
        PlayerSprite p = GameStage.player;
        // Ten frames of holding left must leave posX within 0..10: the map's left edge stops the
        // walk.
        GameHarness.hold(-3);
        GameHarness.frames(10);
        GameHarness.release(-3);
        GameHarness.frames(2);
        assertTrue("the map's left edge holds", p.posX >= 0 && p.posX <= 10);
        GameHarness.hold(-4);
        // Sixty frames of holding right must carry the player past x 200, which moves the camera's
        // scrollX above 0 while the feet stay at y 167.
        GameHarness.frames(60);
        GameHarness.release(-4);
        GameHarness.frames(2);
        assertTrue("walked to " + p.posX + " state " + p.state, p.posX > 200);
        assertTrue("the camera follows", TileMap.scrollX > 0);
        assertEquals("the floor holds", 167, p.posY);
        // Up jumps: three frames later the state is 5 and y is above the floor, and 40 more frames
        // bring it back down to 167.
        GameHarness.key(-1);
        GameHarness.frames(3);
        assertEquals(5, p.state);
        assertTrue(p.posY < 167);
        GameHarness.frames(40);
        assertEquals(167, p.posY);
        // Holding down gives state 4 after two frames; releasing it gives state 9 two frames
        // later.
        GameHarness.hold(-2);
        GameHarness.frames(2);
        assertEquals("crouching", 4, p.state);
        GameHarness.release(-2);
        GameHarness.frames(2);
        assertEquals(9, p.state);
    }

    @Test
    public void attacksKillAnEnemyWhichGivesExpAndALevelThenTheDropGoesIntoTheBag() throws Exception {
        GameStage stage = GameHarness.newGame();
        PlayerSprite p = GameStage.player;
        PlayerSprite enemy = stage.enemies[0]; // level 2, on the first ledge
        boolean numbers = false;
        int swings = 0;
        // As a user plays: walk up to it, jump onto its ledge, face it and press 5 until it falls.
        for (int i = 0; i < 600 && enemy.hp > 0 && p.hp > 0; i++) {
            // dx is the enemy's x minus the player's; walk is the direction key toward it, -4
            // (right) when dx is positive and -3 otherwise.
            int dx = enemy.posX - p.posX;
            int walk = dx > 0 ? -4 : -3;
            // The enemy is more than 10 px higher and within 40 px, so the diagonal jump key on
            // its side (51 right, 49 left) carries the player up onto its ledge.
            if (enemy.posY < p.posY - 10 && Math.abs(dx) < 40) {
                GameHarness.key(dx > 0 ? 51 : 49);
            } else if (enemy.posY < p.posY - 10 || Math.abs(dx) > 30) {
                GameHarness.hold(walk);
                GameHarness.frames(1);
                GameHarness.release(walk);
            } else if (p.state == 9 || p.state == 21) {
                // facingLeft equal to (dx > 0) means the player faces away; a tap of the walk key
                // turns it, unless the enemy is within 4 px.
                if (p.facingLeft == dx > 0 && Math.abs(dx) > 4) {
                    GameHarness.key(walk);
                }
                GameHarness.key(53);
                swings++;
            }
            GameHarness.frames(1);
            // Any frame with pendingEffects not empty counts as damage numbers having been queued.
            numbers |= !GameStage.pendingEffects.isEmpty();
        }
        assertTrue("killed by keys, hp " + enemy.hp, enemy.hp <= 0 && p.hp > 0);
        // Twelve swings at most: a level 2 enemy is expected to fall in about ten hits.
        assertTrue("about ten swings, not " + swings, swings <= 12);
        assertTrue("damage numbers queued", numbers);
        // Forty frames let the enemy's death run to state 19 and the exp take the player to level
        // 2, whose level-up leaves hp equal to maxHp.
        GameHarness.frames(40);
        assertEquals("dead enemy", 19, enemy.state);
        assertEquals("exp 8 of level 1 reached: level 2", 2, p.level);
        assertEquals(p.maxHp, p.hp);
        int bag = MainCanvas.instance.countEntries(MainCanvas.instance.bagItems);
        // The drop is placed at the player's own position, so pressing 5 picks it up; pass pages
        // any dialog that follows, and the bag gains one entry.
        GameHarness.run(() -> GameStage.addDrop(p.posX, p.posY, 10, 1));
        GameHarness.frames(2);
        GameHarness.key(53);
        GameHarness.pass(50, 10);
        assertEquals(bag + 1, MainCanvas.instance.countEntries(MainCanvas.instance.bagItems));
        // A kill by the finisher (player state 41) gives exp too.
        PlayerSprite next = stage.enemies[1];
        int exp = p.exp;
        // hp 1 and one ranged hit kill the second enemy at once. The check also passes when the
        // exp gained reached a new level.
        GameHarness.run(() -> {
            next.hp = 1;
            next.receiveRangedHit();
        });
        assertTrue("exp " + p.exp, p.exp > exp || p.level > 2);
    }

    @Test
    public void enemiesHitBackAndAtZeroHpTheDeathAnimationLeadsToTheContinuePrompt() throws Exception {
        GameStage stage = GameHarness.newGame();
        PlayerSprite p = GameStage.player;
        // Places the player 20 px left of enemy 3 and presses nothing, so the enemy's attacks take
        // hp to 0 while play (7) lasts, for at most 600 frames.
        GameHarness.run(() -> p.posX = stage.enemies[3].posX - 20);
        boolean slow = false;
        for (int i = 0; i < 600 && MainCanvas.sceneId == 7; i++) {
            GameHarness.frames(1);
            // The death animation is seen through frameDelay being 300 on some frame.
            slow |= GameMIDlet.frameDelay == 300;
        }
        assertTrue("hit back to 0 hp", p.hp <= 0);
        assertTrue("death animation at 300 ms a frame", slow);
        // pass waits out scene 15 until the continue prompt (20) shows.
        GameHarness.pass(100, 15);
        assertEquals(20, MainCanvas.sceneId);
        // The death animation leaves frameDelay at the game's own 100, so it is set back to the
        // tests' 20.
        GameHarness.run(() -> GameMIDlet.frameDelay = 20);
        GameHarness.key(-1);
        // On this prompt sceneTimer holds the cursor; up puts it on continue (0).
        assertEquals("cursor on continue", 0, MainCanvas.sceneTimer);
        GameHarness.key(-5);
        // Continue passes loading (1, 14) and any dialog back into play on stage 0 with hp above
        // 0.
        GameHarness.pass(100, 1, 14, 10);
        assertEquals(7, MainCanvas.sceneId);
        assertEquals(0, GameStage.stageId);
        assertTrue(p.hp > 0);
    }

    @Test
    public void talkingToTheNpcOpensItsDialogWhoseEndTeachesASkillThenSkillsSwitchAndCostMp() throws Exception {
        GameStage stage = GameHarness.newGame();
        loadStage(stage, 8);
        PlayerSprite p = GameStage.player;
        // Flags 7 and 8 set, flag 9 clear, maxCycle 1, x 1740 and hp 10000: with this state, five
        // frames then key 5 open dialog 23.
        GameHarness.run(() -> {
            PlayerSprite.maxCycle = 1;
            stage.flags[7] = 1;
            stage.flags[8] = 1;
            stage.flags[9] = 0;
            p.posX = 1740;
            p.hp = 10000;
        });
        GameHarness.frames(5);
        GameHarness.key(53);
        assertEquals(10, MainCanvas.sceneId);
        assertEquals(23, MainCanvas.dialogId);
        GameHarness.pass(100, 10);
        assertEquals("the dialog's end teaches the third skill", 2, PlayerSprite.maxCycle);
        assertEquals(1, stage.flags[9]);

        // With maxCycle 2, key 7 steps skillIndex 0, 1, 2 and then wraps to 0, so three skills are
        // in the cycle.
        GameHarness.run(() -> p.skillIndex = 0);
        GameHarness.key(55);
        GameHarness.key(55);
        assertEquals(2, p.skillIndex);
        GameHarness.key(55);
        assertEquals("wraps", 0, p.skillIndex);
        GameHarness.run(() -> p.mp = 100);
        // Key 9 casts skill 0: state 11, and mp falls from 100 to 70, a cost of 30.
        GameHarness.key(57);
        GameHarness.frames(2);
        assertEquals(11, p.state);
        assertEquals(70, p.mp);
        GameHarness.frames(40);
        // Two presses of 7 reach skill 2, whose cast fills helperRows and also costs 30, from 70
        // to 40.
        GameHarness.key(55);
        GameHarness.key(55);
        GameHarness.key(57);
        GameHarness.frames(2);
        assertNotNull("helpers summoned", stage.helperRows);
        assertEquals(1, stage.helperRows[0][2]);
        assertEquals(40, p.mp);
        GameHarness.run(() -> {
            p.mp = 30;
            p.skillIndex = 0;
        });
        GameHarness.key(57);
        assertEquals("30 mp is not enough", 30, p.mp);
    }
}
