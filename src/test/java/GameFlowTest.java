/*
 * Drives a Game through its menu as a player would, using only key presses and emulated frames.
 * choose and setValue move the cursor and cycle values; race waits for loading, starts the race
 * and drives it with UP held. The tests cover a full race followed by a restart, a minigame
 * running out of time, and settings that change sound and auto-accelerate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The jobs, each from the menu as a player reaches it.
public class GameFlowTest {

    static void choose(Game game, int line) {
        // DOWN wraps, so any line can be reached; a line outside 0..10 never matches and the loop
        // does not end.
        while (game.selected != line) {
            Emulator.press(game, game.getKeyCode(Canvas.DOWN));
        }
    }

    static void setValue(Game game, int line, int value) {
        choose(game, line);
        // Values cycle mod the line's limit, so a value at or above the limit is never reached and
        // the loop does not end.
        while (game.menuValues[line] != value) {
            Emulator.press(game, game.getKeyCode(Canvas.RIGHT));
        }
    }

    // Loads the chosen race, starts it and drives with accelerate held until the race is over.
    static void race(Game game, int limit) {
        // Loading can take up to 20 frames.
        for (int i = 0; i < 20 && game.gameState != Game.RACE; i++) {
            Emulator.frame(game);
        }
        assertEquals(Game.RACE, game.gameState);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        // Pressed but not released, so the accelerate key stays held through every following
        // frame.
        game.keyPressed(game.getKeyCode(Canvas.UP));
        for (int i = 0; i < limit && game.gameState == Game.RACE; i++) {
            Emulator.frame(game);
        }
        game.keyReleased(game.getKeyCode(Canvas.UP));
    }

    @Test
    public void raceLoadsRunsEndsAndRestarts() throws Exception {
        Game game = Emulator.newGame();
        setValue(game, Game.MODE, 4);
        setValue(game, Game.TRACK, 1);
        setValue(game, Game.MIRROR, 1);
        choose(game, 0);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.LOADING, game.gameState);
        assertTrue(game.raceInfo != null);
        // 20000 frames is about 1000 seconds of loop time at 20 frames a second.
        race(game, 20000);
        assertEquals(Game.RACE_OVER, game.gameState);
        int p = game.raceInfo.getHudValue(0, 0);
        assertTrue(game.raceInfo.getHudValue(2, p) >= 1);
        // Restart the same race, then leave it for the menu.
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.LOADING, game.gameState);
        // 200 frames are not enough to finish, so the race is still running and HUD value 3 can be
        // checked.
        race(game, 200);
        assertEquals(Game.RACE, game.gameState);
        assertTrue(game.raceInfo.getHudValue(3, p) > 0);
    }

    @Test
    public void minigameRunsToItsEnd() throws Exception {
        Game game = Emulator.newGame();
        setValue(game, Game.MINI, 0);
        // setValue leaves the cursor on the MINI line, so FIRE starts the minigame.
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(50, game.gameState);
        // 2000 frames is about 100 seconds of loop time.
        for (int i = 0; i < 2000 && game.gameState == 50; i++) {
            Emulator.frame(game);
        }
        // Nothing pressed: the time runs out.
        assertEquals(Game.MINIGAME_OVER, game.gameState);
        // State 4 is the losing end, the one paint shows as LOST.
        assertEquals(4, game.miniGame.state);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.MENU, game.gameState);
    }

    @Test
    public void settingsReachTheRaceAndTheMinigames() throws Exception {
        Game game = Emulator.newGame();
        assertTrue(game.soundOn);
        // SOUND starts at 1, so one RIGHT press sets it to 0.
        setValue(game, Game.SOUND, 0);
        assertFalse(game.soundOn);
        assertEquals(0, game.getOption(11) & 2);
        setValue(game, Game.AUTO, 1);
        assertEquals(2, game.getOption(11) & 2);
        // With auto-accelerate the kart gathers speed with no key held.
        choose(game, 0);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < 20 && game.gameState != Game.RACE; i++) {
            Emulator.frame(game);
        }
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        // No key is held during these frames, so any speed comes from auto-accelerate alone.
        for (int i = 0; i < 100; i++) {
            Emulator.frame(game);
        }
        int p = game.raceInfo.getHudValue(0, 0);
        assertTrue(game.raceInfo.getHudValue(3, p) > 0);
    }
}
