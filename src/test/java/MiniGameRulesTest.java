import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Each minigame's win and loss, started from the menu and played through Game's keys and
// update/paint by bots that read what render draws. The host's random numbers come from a seed
// (all 0 for the obstacle run), so each round plays the same every time.
public class MiniGameRulesTest {
    // A Graphics that records what is drawn: {kind, x, y, w, h, colour, clip x, y, w, h, line
    // number since the colour was set}; for images w and h are the image's size, and for texts
    // ('T') w is the index in texts.
    static class Eye extends Graphics {
        /**
         * Each record is {kind, x, y, w, h, colour, clip x, clip y, clip w, clip h, lines}, so
         * c[6] to c[9] are the clip and c[10] the line count.
         */
        ArrayList<int[]> seen = new ArrayList<int[]>();
        ArrayList<String> texts = new ArrayList<String>();
        int colour, cx, cy, cw, ch, lines;

        void add(char kind, int x, int y, int w, int h) {
            // The count starts at 1 for the first shape after setColor, which is how a cross's
            // first line (c[10] == 1) is told from its later lines.
            seen.add(new int[] {kind, x, y, w, h, colour, cx, cy, cw, ch, ++lines});
        }

        /**
         * A new colour restarts the count, so each colour's shapes are numbered on their own.
         */
        public void setColor(int c) { colour = c; lines = 0; }
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public void setFont(Font f) { }
        public void fillRect(int x, int y, int w, int h) { add('F', x, y, w, h); }
        public void drawRect(int x, int y, int w, int h) { add('R', x, y, w, h); }
        /**
         * w and h hold the line's extent, so the cross line (x+1, y)-(x+7, y+7) shows as w 6, h 7.
         */
        public void drawLine(int x1, int y1, int x2, int y2) { add('L', x1, y1, x2 - x1, y2 - y1); }
        public void drawImage(Image i, int x, int y, int a) { add('I', x, y, i.getWidth(), i.getHeight()); }
        public void drawString(String s, int x, int y, int a) {
            texts.add(s);
            // Texts do not advance the line count: a label drawn between lines leaves the shapes'
            // numbers unchanged.
            seen.add(new int[] {'T', x, y, texts.size() - 1, 0, colour, cx, cy, cw, ch, lines});
        }

        // The calls of one kind and size (0 = any), in drawing order.
        ArrayList<int[]> find(char kind, int w, int h) {
            ArrayList<int[]> list = new ArrayList<int[]>();
            for (int[] c : seen) {
                if (c[0] == kind && (w == 0 || c[3] == w) && (h == 0 || c[4] == h)) {
                    list.add(c);
                }
            }
            return list;
        }
    }

    Game game;
    Eye eye = new Eye();
    int steps;

    void start(Game g, int type) {
        game = g;
        game.soundOn = false;
        GameFlowTest.setValue(game, Game.MINI, type);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.MINIGAME, game.gameState);
        steps = 0;
    }

    void start(int type) throws Exception {
        start(host(-1), type);
    }

    // A Game whose random(n) gives `value` (at most n-1), or, with value < 0, numbers from a
    // fixed seed: a round or race then plays the same every time.
    static Game host(final int value) throws Exception {
        Emulator.newGame();
        final Random seeded = new Random(7);
        return new Game(null) {
            public int random(int n) {
                // n <= 0 gives 0 instead of calling nextInt, which throws for a bound that is not
                // positive.
                return n <= 0 ? 0 : value >= 0 ? Math.min(value, n - 1) : seeded.nextInt(n);
            }
        };
    }

    // One update and render with these keys held (key codes), then released.
    void step(int... keys) {
        for (int k : keys) {
            game.keyPressed(k);
        }
        game.update();
        // Cleared between update and paint, so the bots read only what this step drew.
        eye.seen.clear();
        eye.texts.clear();
        game.paint(eye);
        for (int k : keys) {
            game.keyReleased(k);
        }
        steps++;
    }

    boolean playing() {
        // The step cap ends a round that never finishes, so a failing rule shows as a failed
        // assertion and not a hung test.
        return game.gameState == Game.MINIGAME && steps < 5000;
    }

    int digit(int d) {
        return Canvas.KEY_NUM0 + d;
    }

    int action(int a) {
        return game.getKeyCode(a);
    }

    static final int[] NONE = {};

    // Connect the dots: the digit to press is the one drawn beside the right marker of the
    // blinking pair, i.e. the last digit drawn before the 0x404040 selection box.
    int dotsTarget() {
        int digit = -1;
        for (int[] c : eye.seen) {
            // Only the dot labels are one character long, so the last one before the box is the
            // target.
            if (c[0] == 'T' && eye.texts.get(c[3]).length() == 1) {
                digit = eye.texts.get(c[3]).charAt(0) - '0';
            }
            if (c[0] == 'R' && c[5] == 0x404040) {
                return digit;
            }
        }
        return -1;
    }

    @Test
    public void connectTheDotsIsWonByEveryPairAndLostSoonerByWrongDigits() throws Exception {
        start(0);
        step();
        int pressed = 0;
        while (playing()) {
            int d = dotsTarget();
            pressed += d < 0 ? 0 : 1;
            step(d < 0 ? NONE : new int[] {digit(d)});
        }
        // Won with the tenth pair.
        assertEquals(2, game.miniGame.state);
        assertEquals(10, pressed);
        // Each wrong digit costs 40 of the 1100 steps: 20 of them end the round by step 400.
        start(0);
        step();
        for (int wrong = 0; wrong < 20 && playing(); ) {
            int d = dotsTarget();
            if (d >= 0) {
                wrong++;
            }
            // (d + 1) % 10 is always wrong: 9 becomes 0.
            step(d < 0 ? NONE : new int[] {digit((d + 1) % 10)});
        }
        while (playing()) {
            step();
        }
        assertEquals(4, game.miniGame.state);
        assertTrue(steps < 400);
    }

    // Switch-on: plays the bars, pressing the digit the bubble shows ("7!") right for the first
    // `right` bars and one off for the rest; returns the final state.
    int switchOn(int right) throws Exception {
        start(1);
        step();
        int bar = 0;
        while (playing()) {
            int d = -1;
            for (String s : eye.texts) {
                // The bubble is exactly a digit and "!", so longer texts ending in "!" are
                // skipped.
                if (s.endsWith("!") && s.length() == 2) {
                    d = s.charAt(0) - '0';
                }
            }
            if (d >= 0) {
                // Bars are counted only when a bubble shows, so the first `right` bubbles get the
                // shown digit.
                step(digit(bar++ < right ? d : (d + 1) % 10));
            } else {
                step();
            }
        }
        return game.miniGame.state;
    }

    @Test
    public void switchOnNeedsHalfTheBarsPlusTwo() throws Exception {
        // Six bars on easy: 5 hit is a win, 4 a loss.
        assertEquals(2, switchOn(5));
        assertEquals(5, game.miniGame.score);
        assertEquals(4, switchOn(4));
        assertEquals(4, game.miniGame.score);
    }

    // Whack-a-mole: the hole of each mole drawn (its back image is drawn inside the hole's clip)
    // and the mole's height; a mole at the same height as last step is up and waiting.
    int[] moleY = new int[9], moleSeen = new int[9];

    int moleToHit() {
        int hit = -1;
        int[] y = new int[9];
        // Row and column come from the back image's clip: row is (clip y - top) over the row pitch
        // 2 * gridH, rounded to the nearest, and column is clip x over a third of the screen
        // width, e.g. clip x 160 on a 240 px screen is column 2.
        int top = game.miniGame.headerHeight * 3 / 2;
        for (int[] c : eye.find('I', 56, 0)) {
            int gridH = c[9] * 5 / 9;
            int cell = (c[7] - top + gridH) / (2 * gridH) * 3 + c[6] * 3 / game.screenWidth;
            y[cell] = c[2];
            moleSeen[cell] = steps;
            // An unchanged y means the mole has stopped moving and can be hit.
            if (moleY[cell] == c[2]) {
                hit = cell;
            }
        }
        // A fresh array, so a hole not drawn this step reads 0 next step and cannot look still.
        moleY = y;
        return hit;
    }

    @Test
    public void whackAMoleIsWonAtItsTargetAndAMissCostsAPoint() throws Exception {
        start(5);
        step();
        boolean missed = false;
        while (playing()) {
            int cell = moleToHit();
            // Only one miss, and only at score 3, so it never takes the score below zero.
            if (!missed && game.miniGame.score == 3) {
                // A key on an empty hole, the one drawn least recently (a mole blinks out for at
                // most two steps), costs a point.
                int empty = 0;
                for (int i = 0; i < 9; i++) {
                    // Ties keep the lowest hole.
                    empty = moleSeen[i] < moleSeen[empty] ? i : empty;
                }
                assertTrue(steps - moleSeen[empty] > 2);
                step(digit(empty + 1));
                step();
                assertEquals(2, game.miniGame.score);
                missed = true;
            } else {
                step(cell < 0 ? NONE : new int[] {digit(cell + 1)});
            }
        }
        // Won on reaching 12, before the 950 steps are up.
        assertEquals(2, game.miniGame.state);
        assertEquals(12, game.miniGame.score);
        assertTrue(steps < 950);
        // Nothing hit: the time runs out below the target.
        start(5);
        while (playing()) {
            step();
        }
        assertEquals(4, game.miniGame.state);
    }

    // Push: the rule from its text; the pieces (squares are 8x8 fills, crosses begin with the
    // coloured line (x+1, y)-(x+7, y+7)), each {x, bottom, speed, wanted}; and the figure. A
    // piece is caught when its left or right edge is 9..29 px across the figure and its bottom
    // 27..32 px down.
    static final int[] COLOURS = {0xffff00, 0xff0000, 0x0000ff};
    static final String[] NAMES = {"YELLOW", "RED", "BLUE"};
    String rule = "";
    int shipX, shipV;
    ArrayList<int[]> pieces = new ArrayList<int[]>();

    // Keys for this step: continue on the rule; otherwise the first key of the plan (hold left or
    // right for n steps, then let go) that catches the next piece `wanted` accepts soonest and no
    // other piece within 60 steps. The figure is followed as update moves it: 2 quarter px per
    // step per step either way, the same to slow down, half back off a wall, no move while the
    // rule shows.
    int[] push(boolean wanted) {
        for (String t : eye.texts) {
            if (t.startsWith("CATCH ONLY:")) {
                rule = t;
                // While the rule shows the figure does not move, so the prediction made last step
                // is undone.
                shipX = lastX;
                shipV = lastV;
                return new int[] {digit(5)};
            }
        }
        ArrayList<int[]> ships = eye.find('I', 40, 80);
        if (game.miniGame.state != 0 || ships.isEmpty()) {
            return NONE;
        }
        int sx = ships.get(0)[1], sy = ships.get(0)[2];
        // The quarter-px estimate is kept only while it agrees with the drawn pixel; otherwise it
        // restarts from the drawing.
        if (shipX >> 2 != sx) {
            shipX = sx * 4;
        }
        ArrayList<int[]> now = new ArrayList<int[]>();
        for (int[] c : eye.seen) {
            int kind = -1;
            for (int k = 0; k < 3; k++) {
                kind = c[5] == COLOURS[k] ? k : kind;
            }
            boolean square = c[0] == 'F' && c[3] == 8 && c[4] == 8, cross = c[0] == 'L' && c[10] == 1 && c[3] == 6 && c[4] == 7;
            if (kind >= 0 && (square || cross)) {
                // Speed in 1/16 px per step, averaged since the piece was first seen.
                int x = square ? c[1] : c[1] - 1, bottom = c[2] + 7, speed = 80, first = bottom, since = steps;
                for (int[] p : pieces) {
                    // The same piece last step: same x, bottom 1 to 5 px higher.
                    if (p[0] == x && p[1] < bottom && p[1] + 5 >= bottom) {
                        first = p[4];
                        since = p[5];
                        // E.g. 20 px lower over 4 steps gives 20 * 16 / 4 = 80.
                        speed = (bottom - first) * 16 / (steps - since);
                    }
                }
                // Each missing name gives -1, so the sum is -3 only when the rule names no colour.
                boolean anyColour = rule.indexOf("YELLOW") + rule.indexOf("RED") + rule.indexOf("BLUE") == -3;
                // The name is never at index 0, because the rule begins "CATCH ONLY:".
                boolean match = (rule.indexOf("SQUARES") < 0 || square) && (rule.indexOf("CROSSES") < 0 || cross) && (anyColour || rule.indexOf(NAMES[kind]) > 0);
                // With wanted false the flag is inverted, so the bot chases pieces the rule
                // forbids.
                now.add(new int[] {x, bottom, speed, match == wanted ? 1 : 0, first, since});
            }
        }
        pieces = now;
        int bestKey = 0, bestScore = Integer.MIN_VALUE;
        // Plans run from 20 steps left to 20 steps right; 0 holds no key.
        for (int plan = -20; plan <= 20; plan++) {
            int[] ship = {shipX, shipV};
            // Safe plans score by how soon they catch and the gap they keep to pieces to avoid (up
            // to 12 px); unsafe ones by how late they would catch a piece to avoid.
            int collide = 0, caught = 0, gap = 12;
            for (int j = 1; j <= 60 && collide == 0; j++) {
                int left = ship[0] >> 2;
                for (int[] p : pieces) {
                    int bottom = p[1] + p[2] * (j - 1) / 16;
                    // The band for pieces to avoid (22..37) is wider than the catch band, as a
                    // margin.
                    if (p[3] == 0 && bottom >= sy + 22 && bottom <= sy + 37) {
                        int clear = Math.max(left - 1 - p[0], p[0] - left - 32);
                        collide = clear <= 0 ? j : collide;
                        gap = Math.min(gap, clear);
                    } else if (p[3] == 1 && caught == 0 && bottom >= sy + 28 && bottom <= sy + 31 && p[0] >= left + 3 && p[0] <= left + 27) {
                        // Sooner catches score higher: caught at j = 1 scores 60, at j = 60 scores
                        // 1.
                        caught = 61 - j;
                    }
                }
                move(ship, j <= Math.abs(plan) ? Integer.signum(plan) : 0);
            }
            // Any collision scores below -99900, under every safe plan. E.g. a catch at j = 10,
            // gap 12, plan 3: 51 * 100 + 600 - 3 = 5697.
            int score = collide > 0 ? -100000 + collide : caught * 100 + gap * 50 - Math.abs(plan);
            if (score > bestScore) {
                bestScore = score;
                bestKey = plan;
            }
        }
        lastX = shipX;
        lastV = shipV;
        int[] ship = {shipX, shipV};
        // Only the plan's first step is taken; the plan is chosen again next step.
        move(ship, Integer.signum(bestKey));
        shipX = ship[0];
        shipV = ship[1];
        return bestKey == 0 ? NONE : new int[] {action(bestKey < 0 ? Canvas.LEFT : Canvas.RIGHT)};
    }

    // One update's move of the figure {x, speed} in quarter px, with key -1, 0 or 1.
    void move(int[] ship, int key) {
        int v = ship[1];
        // E.g. speed 6 with no key becomes 4, then 2, then 0.
        v = key != 0 ? v + 2 * key : v > 0 ? v - 2 : v < 0 ? v + 2 : 0;
        ship[0] += v;
        // 160 quarter px is the figure's 40 px width.
        if (ship[0] < 0 || ship[0] + 160 > game.screenWidth * 4) {
            ship[0] = ship[0] < 0 ? 0 : game.screenWidth * 4 - 160;
            // The shift rounds down: speed 10 comes back as -5, and -5 as 3.
            v = -(v >> 1);
        }
        // A leftover speed of 1 or -1 is dropped, so the figure comes to rest.
        ship[1] = v < 2 && v > -2 ? 0 : v;
    }

    int lastX, lastV;

    @Test
    public void pushIsWonByTwelveRightCatchesAndLostByOneWrong() throws Exception {
        start(2);
        step();
        while (playing()) {
            step(push(true));
        }
        assertEquals(2, game.miniGame.state);
        assertTrue(game.miniGame.score >= 12);
        start(2);
        step();
        while (playing()) {
            step(push(false));
        }
        // Lost at the first catch, long before the 2400 steps are up.
        assertEquals(4, game.miniGame.state);
        assertEquals(0, game.miniGame.score);
        assertTrue(steps < 1000);
    }

    // GoB: items (F, 16x16) fly at the figure (FH, 40x80) along eight lanes; a lane's key swings
    // the arm from the pivot (figure + 19, + 29). Swing at the nearest item once its leading
    // corner is within reach of the pivot, unless the arm (red lines) is out.
    int[] gob() {
        ArrayList<int[]> figure = eye.find('I', 40, 80);
        for (int[] c : eye.find('L', 0, 0)) {
            if (c[5] == 0xff0000) {
                // A red line means the arm is still out, and a key now would not swing it.
                return NONE;
            }
        }
        if (game.miniGame.state != 0 || figure.isEmpty()) {
            return NONE;
        }
        int px = figure.get(0)[1] + 19, py = figure.get(0)[2] + 29, key = 0, nearest = Integer.MAX_VALUE;
        for (int[] c : eye.find('I', 16, 16)) {
            int cx = c[1] + 8 - px, cy = c[2] + 8 - py;
            // Lanes are the 3x3 cells around the pivot, split 20 px either side of it.
            int col = cx < -20 ? 0 : cx > 20 ? 2 : 1, row = cy < -20 ? 0 : cy > 20 ? 2 : 1;
            // For items left of or above the pivot the near edge is 15 px further on.
            int x = c[1] + (col == 0 ? 15 : 0) - px, y = c[2] + (row == 0 ? 15 : 0) - py;
            // The arm reaches 59 px across and 65 down, half as far again along the straight lanes.
            int reachX = row == 1 ? 74 : 55, reachY = col == 1 ? 82 : 61;
            // Cell 4 is the pivot itself and has no lane; keys 1 to 9 match cells 0 to 8.
            if (row * 3 + col != 4 && Math.abs(x) < reachX && Math.abs(y) < reachY && Math.abs(x) + Math.abs(y) < nearest) {
                nearest = Math.abs(x) + Math.abs(y);
                key = digit(row * 3 + col + 1);
            }
        }
        return key == 0 ? NONE : new int[] {key};
    }

    @Test
    public void gobIsWonBySurvivingItsTimeAndLostWhenAnItemGetsThrough() throws Exception {
        start(4);
        step();
        while (playing()) {
            step(gob());
        }
        assertEquals(2, game.miniGame.state);
        assertTrue(steps > 1600);
        start(4);
        while (playing()) {
            step();
        }
        assertEquals(4, game.miniGame.state);
    }

    // Nail game: steer the frame (PH, 48x48, its box 48x50) over the figure (FH, whose inner box
    // is 24x26 px from +3, +3) and fire when it is inside and the hazard (DR, 20x20) is not on
    // the frame. The frame gains 0.5 px per step per step and loses 0.25 px per step without a key.
    int[] last = new int[4];

    int[] nail() {
        ArrayList<int[]> fig = eye.find('I', 40, 80), frame = eye.find('I', 48, 48), hazard = eye.find('I', 20, 20);
        if (game.miniGame.state != 0 || fig.isEmpty() || frame.isEmpty()) {
            return NONE;
        }
        int[] f = fig.get(0), p = frame.get(0), h = hazard.get(0);
        int[] keys = new int[3];
        int n = 0;
        boolean inside = true;
        for (int axis = 1; axis <= 2; axis++) {
            // The frame is on the figure from 21 px left of it to 3 px right, and from 19 px above
            // to 3 px below: aim at the middle, with the figure's own speed.
            int v = p[axis] - last[axis - 1], error = f[axis] + (axis == 1 ? -9 : -8) - p[axis];
            // The wanted speed is the figure's speed plus a quarter of the distance to the target.
            int want = f[axis] - last[axis + 1] + error / 4;
            last[axis - 1] = p[axis];
            last[axis + 1] = f[axis];
            inside &= error >= -7 && error <= 7;
            if (want > v) {
                keys[n++] = action(axis == 1 ? Canvas.RIGHT : Canvas.DOWN);
            } else if (want < v) {
                keys[n++] = action(axis == 1 ? Canvas.LEFT : Canvas.UP);
            }
        }
        // The hazard counts with 2 px of each side left out.
        boolean hit = h[1] + 18 > p[1] && h[1] + 2 < p[1] + 48 && h[2] + 18 > p[2] && h[2] + 2 < p[2] + 50;
        boolean full = false;
        for (int[] c : eye.find('F', 0, 2)) {
            full |= c[5] == 0xff00;
        }
        if (inside && !hit && full) {
            keys[n++] = digit(5);
        }
        int[] out = new int[n];
        System.arraycopy(keys, 0, out, 0, n);
        return out;
    }

    @Test
    public void nailGameIsWonBySurvivingItsTimeAndLostWhenTheEnergyRunsOut() throws Exception {
        start(6);
        step();
        while (playing()) {
            step(nail());
        }
        assertEquals(2, game.miniGame.state);
        assertTrue(steps > 1000);
        start(6);
        while (playing()) {
            step();
        }
        assertEquals(4, game.miniGame.state);
    }

    // Obstacle run with every random number 0: each rock bounces no higher than 18 px, at 1.5 px
    // per step, one every 70 steps. The figure (FH, its box 31x34 px) jumps when a rock is within
    // 12 px on its left and runs at it for 7 steps, so it is across within the jump; otherwise it
    // keeps 42 px behind the rock it passed.
    int[] run() {
        ArrayList<int[]> fig = eye.find('I', 40, 80);
        if (game.miniGame.state != 0 || fig.isEmpty()) {
            return NONE;
        }
        int fx = fig.get(0)[1], v = fx - figX, target = 130;
        boolean near = false;
        figX = fx;
        for (int[] c : eye.find('I', 16, 16)) {
            // A rock counts from 12 px left of the figure up to its right edge.
            near |= c[1] + 16 > fx - 12 && c[1] <= fx + 31;
            // Only rocks wholly to the right set the position to keep; 130 applies when there are
            // none.
            target = c[1] > fx + 31 ? Math.min(target, c[1] - 42) : target;
        }
        if (jump > 0 || near) {
            // A jump lasts 23 steps: up and left at 22, left alone from 21 to 15, then no key to
            // 0, and no new jump starts meanwhile.
            jump = jump > 0 ? jump - 1 : 22;
            return jump < 15 ? NONE : jump == 22 ? new int[] {action(Canvas.LEFT), action(Canvas.UP)} : new int[] {action(Canvas.LEFT)};
        }
        // As with the frame, the wanted speed is a quarter of the distance.
        int want = (target - fx) / 4;
        return want > v ? new int[] {action(Canvas.RIGHT)} : want < v ? new int[] {action(Canvas.LEFT)} : NONE;
    }

    int jump;
    int figX;

    @Test
    public void obstacleRunIsWonBySurvivingItsTimeAndLostToARock() throws Exception {
        start(host(0), 3);
        step();
        while (playing()) {
            step(run());
        }
        assertEquals(2, game.miniGame.state);
        assertTrue(steps > 1000);
        start(host(0), 3);
        while (playing()) {
            step();
        }
        assertEquals(4, game.miniGame.state);
    }

    // Without the rock (R) and item (F) images the obstacle run and the catch game draw their
    // rocks and items as 10x10 boxes and play to the end.
    @Test
    public void obstacleRunAndCatchGamePlayWithoutTheirImages() throws Exception {
        for (int type = 3; type <= 4; type++) {
            // newGame comes before the Game is made, as host does.
            Emulator.newGame();
            start(new Game(null) {
                public Image loadImage(String name) {
                    return name.equals("R") || name.equals("F") ? null : super.loadImage(name);
                }
            }, type);
            boolean boxes = false;
            while (playing()) {
                step();
                for (int[] c : eye.find('F', 10, 10)) {
                    // Only boxes in the fallback colour count, so other 10x10 fills are ignored.
                    boxes |= c[5] == 0xaa22cc;
                }
            }
            assertTrue(boxes);
            // Either end state is accepted; the check is that the round ends.
            assertTrue(game.miniGame.state == 2 || game.miniGame.state == 4);
        }
    }
}
