/*
 * Drives the game through a harness to check the new-game start, stage exits, the loading of each
 * stage id and the music changes. Each test starts from GameHarness.newGame or the main menu and
 * changes shared static state (the scene, GameStage.player, the stage's enemies) through
 * GameHarness.run. It then feeds keys and lets frames pass until the expected scene is reached.
 * WorldAndBossJobsTest also calls the static load helper, so it is how stages are entered in both
 * classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StageJobsTest {

    /** Loads a stage the way the stage exits do: nextStage, then the transition (scene 15). */
    static void load(GameStage stage, int id) throws Exception {
        GameHarness.run(() -> {
            // Refilling hp first keeps a stage from being entered with a dead or weakened player
            // left over from an earlier test.
            GameStage.player.hp = GameStage.player.maxHp;
            stage.nextStage = (byte) id;
            MainCanvas.setScene((byte) 15);
        });
        // The transition runs through scenes 15, 1 and 14, ending in play or in the stage's
        // opening dialog.
        GameHarness.pass(300, 15, 1, 14);
    }

    @Test
    public void newGameOpensTheDialogThenStageZeroWithPlayerOnTheGroundAndEnemies() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.run(() -> MainCanvas.menuCursor = 0);
        GameHarness.key(-5);
        assertEquals(10, MainCanvas.sceneId);
        assertEquals(12, MainCanvas.dialogId);
        GameHarness.pass(300, 10, 1, 14, 15);
        assertEquals(7, MainCanvas.sceneId);
        assertEquals(0, GameStage.stageId);
        GameHarness.frames(10);
        // The assert text gives the floor top as 168, so a posY of 167 means the player rests just
        // above it after ten frames.
        assertEquals("standing on the floor (top at y 168)", 167, GameStage.player.posY);
        assertEquals(GameStage.player.maxHp, GameStage.player.hp);
        assertEquals(7, MainCanvas.instance.stage.enemies.length);
    }

    @Test
    public void stageZeroWithItsEnemiesDefeatedLeadsToStageOneThenTheWorldMap() throws Exception {
        GameStage stage = GameHarness.newGame();
        GameHarness.hold(-4);
        GameHarness.pass(400, 7);
        // With enemies alive, walking right for up to 400 frames opens dialog 11 instead of
        // leaving the stage.
        assertEquals("the exit is closed while enemies live", 10, MainCanvas.sceneId);
        assertEquals(11, MainCanvas.dialogId);
        GameHarness.pass(50, 10);
        GameHarness.run(() -> {
            for (int i = 0; i < stage.enemies.length; i++) {
                stage.enemies[i].hp = 0;
            }
        });
        GameHarness.pass(400, 7, 15, 1, 14);
        GameHarness.release(-4);
        assertEquals(1, GameStage.stageId);
        GameHarness.run(() -> {
            for (int i = 0; i < stage.enemies.length; i++) {
                stage.enemies[i].hp = 0;
            }
        });
        GameHarness.hold(-4);
        GameHarness.pass(400, 7);
        assertEquals("all defeated: dialog 0, then the exit opens", 0, MainCanvas.dialogId);
        GameHarness.release(-4);
        GameHarness.pass(50, 10);
        GameHarness.hold(-4);
        // After dialog 0, the exit leads through scene 19 to the world map, scene 32, rather than
        // to another stage.
        GameHarness.pass(400, 7, 15, 1, 14, 19);
        GameHarness.release(-4);
        assertEquals(32, MainCanvas.sceneId);
    }

    @Test
    public void everyStageLoads() throws Exception {
        GameStage stage = GameHarness.newGame();
        for (int id = 0; id <= 16; id++) {
            load(stage, id);
            assertEquals(id, GameStage.stageId);
            assertTrue("in play or its opening dialog", MainCanvas.sceneId == 7 || MainCanvas.sceneId == 10);
            // Of ids 0 to 16, only stage 3 has no enemy array.
            assertEquals(id == 3, stage.enemies == null);
            GameHarness.frames(3);
        }
    }

    @Test
    public void musicStartsForTheMenuTheStageAndTheBoss() throws Exception {
        GameStage stage = GameHarness.newGame();
        GameHarness.run(() -> MainCanvas.musicOn = true);
        try {
            GameHarness.key(-6);
            assertEquals(3, MainCanvas.sceneId);
            GameHarness.run(() -> MainCanvas.menuCursor = 1);
            GameHarness.key(-5); // pause menu: return to the main menu
            assertEquals(2, MainCanvas.sceneId);
            Player menu = MainCanvas.midiPlayer.player;
            assertEquals(Player.STARTED, menu.getState());
            load(stage, 16);
            Player level = MainCanvas.midiPlayer.player;
            // Loading stage 16 puts in a new Player object for the stage music in place of the
            // menu's.
            assertNotSame(menu, level);
            assertEquals(Player.STARTED, level.getState());
            GameHarness.run(() -> {
                GameStage.player.hp = 10000;
                // Map width in pixels (mapSize[0] times tileWidth) minus one view width puts the
                // player on the last screen of the map, where the boss is triggered; the 10000 hp
                // keeps it alive meanwhile.
                GameStage.player.posX = TileMap.mapSize[0] * TileMap.tileWidth - TileMap.viewWidth;
            });
            GameHarness.pass(100, 7);
            assertTrue(stage.bossTriggered);
            assertNotSame(level, MainCanvas.midiPlayer.player);
            assertEquals(Player.STARTED, MainCanvas.midiPlayer.player.getState());
        } finally {
            // Music goes back off in finally, so later tests run silent even when an assert fails.
            GameHarness.run(() -> MainCanvas.musicOn = false);
        }
    }
}
