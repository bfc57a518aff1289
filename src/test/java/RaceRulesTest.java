import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// RaceScene's rules for the end of a race, the modes that change the outcome, and damage, in
// races loaded and run through RaceScreen as Game does. Only updates run: the rules are in
// update, and drawing would cost seconds a lap. The host's random numbers come from a seed.
public class RaceRulesTest {
    Game host;
    Game game;
    RaceScene scene;
    int frames;

    // A race on track 0 (theme 0, not mirrored), on `host` if set, loaded in RaceScreen's seven
    // steps as Game loads it, here with the given AI strength, damage factor, laps and kart types (the
    // player's last), then started and past the countdown.
    void start(int mode, int laps, int aiStrength, int damage, int[] karts) throws Exception {
        game = host != null ? host : MiniGameRulesTest.host(-1);
        game.soundOn = false;
        game.raceInfo = new RaceScreen(game);
        // loadStep does one step per call and returns true when loading is done; the player is the
        // last kart (index karts.length - 1).
        while (!game.raceInfo.loadStep(false, 0, false, aiStrength, damage, 3, laps, karts.length - 1, karts, 0, mode, game.screenWidth, game.screenHeight)) {
        }
        game.gameState = Game.RACE;
        scene = game.raceInfo.scene;
        // A single FIRE starts the countdown; the loop then runs until it ends (state 2).
        key(Canvas.FIRE, true);
        game.update();
        key(Canvas.FIRE, false);
        while (game.raceInfo.state != 2) {
            game.update();
        }
        frames = 0;
    }

    void start(int mode, int laps) throws Exception {
        start(mode, laps, 192, 64, new int[] {1, 2, 3, 4, 5, 0});
    }

    void key(int action, boolean down) {
        if (down) {
            game.keyPressed(game.getKeyCode(action));
        } else {
            game.keyReleased(game.getKeyCode(action));
        }
    }

    int stat(int query) {
        // Stat 0 gives the player's index, so stat(q) always asks about the player.
        return scene.getRacerStat(query, scene.getRacerStat(0, 0));
    }

    // One frame holding the speed near `speed` (km/h as the HUD shows it); with weave > 0 it
    // steers across the road and back, `weave` frames each way, changing every 500 frames so that
    // laps do not repeat one path. 80 km/h is under half the top speed: the edges cost no health.
    void drive(int speed, int weave) {
        key(Canvas.UP, stat(3) < speed);
        if (weave > 0) {
            // The half period grows by 9 every 500 frames and repeats every 2500: with weave 40 at
            // frame 1200 it is 40 + 2 * 9 = 58.
            boolean left = frames / (weave + frames / 500 % 5 * 9) % 2 == 0;
            key(Canvas.LEFT, left);
            key(Canvas.RIGHT, !left);
        }
        frames++;
        game.update();
    }

    // Until RaceScene ends the race (RaceScreen state 3 or 4).
    boolean racing() {
        return game.raceInfo.state == 2 && frames < 40000;
    }

    // How the race ended as Game reads it, once it has left the race.
    int result() {
        // Up to 100 updates for Game to leave the race.
        for (int i = 0; i < 100 && game.gameState == Game.RACE; i++) {
            game.update();
        }
        assertEquals(Game.RACE_OVER, game.gameState);
        return game.raceInfo.getHudValue(21, 0);
    }

    @Test
    public void theRaceIsFinishedAfterTheSetLapsAndRanksFollowTheLaps() throws Exception {
        start(0, 2);
        boolean crossed = false;
        while (racing()) {
            drive(80, 0);
            if (frames % 50 == 0) {
                // Six different ranks, and a racer a lap ahead ranks better.
                int seen = 0;
                for (int i = 0; i < 6; i++) {
                    seen |= 1 << scene.getRacerStat(2, i);
                    for (int j = 0; j < 6; j++) {
                        // Stat 1 is laps and stat 2 is rank, so more laps means a lower rank
                        // number.
                        assertTrue(scene.getRacerStat(1, i) <= scene.getRacerStat(1, j) || scene.getRacerStat(2, i) < scene.getRacerStat(2, j));
                    }
                }
                // Ranks 1 to 6 set bits 1 to 6: 2 + 4 + ... + 64 = 126.
                assertEquals(126, seen);
            }
            // The first crossing only counts a lap.
            if (stat(1) == 2 && !crossed) {
                crossed = true;
                assertEquals(2, game.raceInfo.state);
            }
        }
        assertTrue(crossed);
        // 4 is the finish; the other tests end out, with 3.
        assertEquals(4, result());
        assertEquals(2, stat(1));
        assertEquals(6, stat(20));
    }

    @Test
    public void outsideTheSpeedWindowHealthDrainsUntilThePlayerIsOut() throws Exception {
        start(16, 3);
        game.menuValues[Game.AUTO] = 1;
        int low = RaceScene.getSpeedLimit(true, 0), high = RaceScene.getSpeedLimit(false, 0);
        // Standing: auto-accelerate is off in this mode, and 1 health goes every 4 frames.
        for (int i = 0; i < 60; i++) {
            drive(0, 0);
        }
        assertEquals(0, stat(3));
        assertEquals(1, stat(12));
        // 60 frames at 1 every 4 frames is 15 health gone, so 100 - 15 = 85, allowing 1.
        assertEquals(85, stat(6), 1);
        // Inside the window nothing is lost (counted while the speed stays inside: a bump into
        // a kart ahead can throw it out). 90 frames keep the player short of segment 10, where
        // pickups start.
        int inside = 0;
        for (int i = 0; i < 90; i++) {
            int before = stat(12), health = stat(6);
            drive(low + 8, 0);
            // Stat 12 is 1 exactly when the speed is outside the window.
            assertEquals(stat(3) < low || stat(3) > high ? 1 : 0, stat(12));
            if (before == 0 && stat(12) == 0) {
                inside++;
                assertEquals(health, stat(6));
            }
        }
        assertTrue(inside > 40);
        // Braking to a stop: the drain runs health down to 0, and that puts the player out.
        key(Canvas.UP, false);
        key(Canvas.DOWN, true);
        frames = 0;
        while (racing()) {
            drive(0, 0);
        }
        assertEquals(0, stat(6));
        assertEquals(3, result());
        assertTrue(frames < 400);
    }

    @Test
    public void inModeFourThePlayerLastAtTheLineIsOut() throws Exception {
        // The player waits until every AI kart has crossed the line once, then drives a lap: at
        // the line the player is the last kart, and out with laps still to go.
        start(4, 9);
        boolean waiting = true;
        while (waiting && racing()) {
            drive(0, 0);
            waiting = false;
            for (int i = 0; i < 5; i++) {
                // An AI kart is still waiting if it has not crossed the line and is not out.
                waiting |= scene.getRacerStat(1, i) < 2 && scene.getRacerStat(6, i) > 0;
            }
        }
        // Stat 20 is the number of karts, 6, so the player ranks last.
        assertEquals(stat(20), stat(2));
        while (racing()) {
            drive(80, 0);
        }
        assertEquals(3, result());
        assertEquals(1, stat(1));
        assertTrue(stat(6) > 0);
    }

    // Weaves to the end of the race; returns the last frame's changes of {score, items, powerups}.
    int[] weaveToTheEnd() {
        int[] before = new int[3];
        while (racing()) {
            // Read before the last drive, so the result holds only the final frame's changes.
            before = new int[] {stat(4), stat(8), stat(9)};
            drive(80, 40);
        }
        return new int[] {stat(4) - before[0], stat(8) - before[1], stat(9) - before[2]};
    }

    @Test
    public void inModesFiveAndSixTheForbiddenPickupPutsThePlayerOut() throws Exception {
        // Mode 5: a kind-1 pickup (+500 score, +1 item).
        start(5, 9);
        int[] last = weaveToTheEnd();
        assertEquals(3, result());
        assertEquals(500, last[0]);
        assertEquals(1, last[1]);
        assertTrue(stat(6) > 0);
        // Mode 6: a powerup box (+50 score, +1 powerup).
        start(6, 9);
        last = weaveToTheEnd();
        assertEquals(3, result());
        assertEquals(50, last[0]);
        assertEquals(1, last[2]);
        assertTrue(stat(6) > 0);
    }

    int clock() {
        // In hundredths: 2:40 is 16000.
        return game.raceInfo.minutes * 6000 + game.raceInfo.seconds * 100 + game.raceInfo.centiseconds;
    }

    @Test
    public void inModeNineEachMissedPickupCostsSevenSeconds() throws Exception {
        // Driving straight down the middle misses most kind-6 pickups; the penalties run the
        // clock (2:40 on track 0) out before the lap is done.
        start(9, 9);
        int penalties = 0, clock = clock();
        while (racing()) {
            drive(80, 0);
            int step = clock - clock();
            clock = clock();
            // The frame that reaches 0 is skipped, since the clock cannot fall below it.
            if (clock > 0) {
                // The countdown's own step is 5 hundredths (1 from a whole second).
                assertTrue(step + "", step % 100 == 5 || step % 100 == 1);
                assertTrue(step + "", step / 100 == 0 || step / 100 == 7);
                // A penalty frame falls by 705, and 705 / 700 = 1; a normal frame gives 0.
                penalties += step / 700;
            }
        }
        assertTrue(penalties > 3);
        assertEquals(0, clock);
        assertEquals(3, result());
        assertEquals(1, stat(1));
    }

    @Test
    public void inModeTenLosingAPlacePutsThePlayerOut() throws Exception {
        // The player starts two segments ahead and stands: the first kart past puts the player out.
        start(10, 9);
        drive(0, 0);
        assertEquals(1, stat(2));
        while (racing()) {
            drive(0, 0);
        }
        assertEquals(3, result());
        assertTrue(stat(2) > 1);
        assertEquals(100, stat(6));
    }

    @Test
    public void aHeavyHitIsScaledByTheDamageSettingAndTheKartsPower() throws Exception {
        // Mode 12 has only kind-4 obstacles: 30 damage and a stop. Kart 3 (power 8/6) on the hard
        // damage setting (192): factor 63*8/6 = 84, resistance 255-84 = 171, 30*171/256 = 20.
        start(12, 9, 192, 192, new int[] {1, 2, 4, 5, 6, 3});
        int health = stat(6);
        // Losses of 2 or less in a frame are passed over, so the loop stops on the heavy hit.
        while (racing() && health - stat(6) <= 2) {
            health = stat(6);
            drive(80, 40);
        }
        assertEquals(20, health - stat(6));
        assertEquals(0, stat(3));
    }

    @Test
    public void theRoadRisesAndFallsWithTheTracksHeights() throws Exception {
        // Track 0 with its heights on a sine wave, one hill and one dip a lap.
        Emulator.newGame();
        host = new Game(null) {
            public DataReader openData(String name) {
                DataReader in = super.openData(name);
                if (!name.equals("TRACKS")) {
                    return in;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                try {
                    // The first count is dropped; the copy holds one track with all its points.
                    in.readCount();
                    int n = in.readCount();
                    out.writeByte(1);
                    out.writeByte(n);
                    for (int i = 0; i < n; i++) {
                        out.writeInt(in.readValue());
                        out.writeInt(in.readValue());
                        in.readValue();
                        // The third value becomes the height: a quarter of the way round it is
                        // 400, at three quarters -400.
                        out.writeInt((int) (400 * Math.sin(i * 2 * Math.PI / n)));
                    }
                    return new DataReader(new ByteArrayInputStream(bytes.toByteArray()));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        start(0, 1);
        int low = 0, high = 0;
        while (racing()) {
            drive(80, 0);
            low = Math.min(low, scene.cameraY);
            high = Math.max(high, scene.cameraY);
        }
        // The camera has to go both above and below 0.
        assertTrue(low < 0 && high > 0);
    }
}
