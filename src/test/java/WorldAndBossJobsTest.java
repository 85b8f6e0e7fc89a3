/*
 * Plays the game through the harness from the world map to the two boss fights and the ending,
 * checking scenes, dialog ids, the selected zone and the music players along the way. Stages are
 * entered through StageJobsTest.load, walked with walkRight and their bosses finished with
 * lastHit, all of which change shared static game state on the game's thread. Because that state
 * outlives each test, the @After method resets the scene once each test ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class WorldAndBossJobsTest {

    /** Holds right while in play, as a user walks to the stage's exit or its boss. */
    static void walkRight(int frames) throws Exception {
        // 10000 hp keeps the player alive however long the walk takes.
        GameHarness.run(() -> GameStage.player.hp = 10000);
        GameHarness.hold(-4);
        GameHarness.pass(frames, 7);
        GameHarness.release(-4);
    }

    /** The last hit: on the game's thread, the boss down to 1 hp takes a hit as hitEnemies gives it. */
    static void lastHit(PlayerSprite boss) {
        GameHarness.run(() -> {
            // With hp at 1, this single takeHit is enough to end the fight.
            boss.hp = 1;
            boss.takeHit(false);
        });
    }

    /** Leaves the game on the main menu, where the other test classes expect to find it. */
    @After
    public void backToTheMainMenu() throws Exception {
        GameHarness.run(() -> MainCanvas.setScene((byte) 2));
        // Two frames let the scene change run before the next test starts.
        GameHarness.frames(2);
    }

    @Test
    public void worldMapKeysMoveOverUnlockedZonesAndSelectLoadsTheZoneStage() throws Exception {
        GameStage stage = GameHarness.newGame();
        // Zone 0 is preset so that the map opens on it.
        GameHarness.run(() -> MainCanvas.instance.selectedZone = 0);
        StageJobsTest.load(stage, -1); // as the stage-1 exit: nextStage -1, zone 0
        GameHarness.pass(300, 1);
        assertEquals(32, MainCanvas.sceneId);
        assertEquals(0, MainCanvas.instance.selectedZone);
        GameHarness.hold(-4);
        GameHarness.frames(12);
        GameHarness.release(-4);
        // Twelve frames of -4 carry the cursor onto zone 8, which is locked, so selectedZone reads
        // -1.
        assertEquals("over zone 8, still locked", -1, MainCanvas.instance.selectedZone);
        GameHarness.key(-5);
        assertEquals("SELECT off the unlocked zones keeps the map", 32, MainCanvas.sceneId);
        // Fourteen frames of -3 bring the cursor over zone 1, which is unlocked.
        GameHarness.hold(-3);
        GameHarness.frames(14);
        GameHarness.release(-3);
        assertEquals(1, MainCanvas.instance.selectedZone);
        GameHarness.key(-5);
        // Selecting zone 1 goes through scenes 1 and 14 into stage 2.
        GameHarness.pass(300, 1, 14);
        assertEquals("zone 1 loads stage 2", 2, GameStage.stageId);
    }

    @Test
    public void stageFourExitChainsIntoStageFive() throws Exception {
        GameStage stage = GameHarness.newGame();
        StageJobsTest.load(stage, 4);
        // Stage 4's exit goes straight to the transition, scene 15, not to the world map.
        walkRight(600);
        assertEquals(15, MainCanvas.sceneId);
        GameHarness.pass(300, 15, 1, 14);
        assertEquals(5, GameStage.stageId);
        assertEquals(7, MainCanvas.sceneId);
    }

    @Test
    public void stageElevenBossStartsWithItsMusicFallsAndTheExitLeadsToTheWorldMap() throws Exception {
        GameStage stage = GameHarness.newGame();
        GameHarness.run(() -> stage.openDialog(24)); // the quest step that hands out stage 11
        GameHarness.pass(100, 10);
        StageJobsTest.load(stage, 11);
        GameHarness.run(() -> MainCanvas.musicOn = true);
        try {
            // The stage's player is kept so the test can show that the boss trigger replaces it.
            Player level = MainCanvas.midiPlayer.player;
            walkRight(400);
            assertTrue(stage.bossTriggered);
            assertEquals(25, MainCanvas.dialogId);
            assertNotSame(level, MainCanvas.midiPlayer.player);
            assertEquals(Player.STARTED, MainCanvas.midiPlayer.player.getState());
        } finally {
            GameHarness.run(() -> MainCanvas.musicOn = false);
        }
        // In stage 11 the boss is enemies[14]; dialog 25 and a stretch of play pass before it
        // appears with dialog 27.
        PlayerSprite boss = stage.enemies[14];
        GameHarness.pass(100, 10);
        GameHarness.pass(100, 7);
        assertEquals("the boss appears, then dialog 27", 27, MainCanvas.dialogId);
        GameHarness.pass(100, 10);
        lastHit(boss);
        GameHarness.pass(300, 7, 10);
        // State 19 is the fallen state checked for both bosses; here it also comes with flags[12]
        // set.
        assertEquals(19, boss.state);
        assertEquals("dialogs 28, 29 and 31 were read", 31, MainCanvas.dialogId);
        assertEquals(1, stage.flags[12]);
        GameHarness.hold(-4);
        // The exit passes through scene 19 to the world map, which opens on zone 5.
        GameHarness.pass(400, 7, 15, 1, 19);
        GameHarness.release(-4);
        assertEquals(32, MainCanvas.sceneId);
        assertEquals(5, MainCanvas.instance.selectedZone);
    }

    @Test
    public void stageSixteenBossStartsFallsAndHandsOnToTheEnding() throws Exception {
        GameStage stage = GameHarness.newGame();
        GameHarness.run(() -> stage.openDialog(34)); // the quest step that hands out stage 16
        GameHarness.pass(100, 10);
        StageJobsTest.load(stage, 16);
        walkRight(400);
        assertTrue(stage.bossTriggered);
        assertEquals(35, MainCanvas.dialogId);
        GameHarness.pass(100, 10);
        // In stage 16 the boss is enemies[0]; state 48 is the one it holds before it wakes.
        PlayerSprite boss = stage.enemies[0];
        GameHarness.frames(2);
        assertTrue("awake", boss.state != 48);
        lastHit(boss);
        GameHarness.pass(300, 7, 10);
        assertEquals(19, boss.state);
        // Dialog 37 leads to the transition instead of the world map, and that transition loads
        // stage 0 with the ending dialog 38.
        assertEquals("dialog 37, then the transition", 15, MainCanvas.sceneId);
        GameHarness.pass(300, 15, 1, 14);
        assertEquals(0, GameStage.stageId);
        assertEquals(10, MainCanvas.sceneId);
        assertEquals("the ending opens in stage 0", 38, MainCanvas.dialogId);
    }

    @Test
    public void endingShowsItsTextThenTheThanksScreenThenTheMainMenu() throws Exception {
        GameStage stage = GameHarness.newGame();
        StageJobsTest.load(stage, -2); // as dialog 37 after the last boss
        assertEquals(38, MainCanvas.dialogId);
        GameHarness.pass(600, 10, 7);
        // Once the ending text is read, scene 22 runs with endingFlag set, then gives way to the
        // thanks screen, scene 18, and then the main menu.
        assertEquals(22, MainCanvas.sceneId);
        assertTrue(MainCanvas.instance.endingFlag);
        GameHarness.pass(600, 22);
        assertEquals(18, MainCanvas.sceneId);
        GameHarness.pass(100, 18);
        assertEquals(2, MainCanvas.sceneId);
    }
}
