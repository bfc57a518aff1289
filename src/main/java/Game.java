/*
 * Runs a 20-per-second loop on its own thread in which update advances a state machine held in
 * gameState (menu, loading, race, results, minigame, network wait, reply, failure) and paint draws
 * whichever screen that state shows. Key events come in on the UI thread: they set one flag per
 * key, fold those flags into the race keys, and store the last pressed key, which update turns
 * into at most one menu action per frame. Network outcomes come in on HttpClient's thread through
 * the synchronized handlers, and update collects them under the same lock. raceInfo is created
 * when the menu starts a race, and the LOADING, RACE and RACE_OVER screens use it. The class also
 * serves the other game code with jar images, .bin data, strings.txt text, text drawing, a sine
 * table, random numbers, tones and a ring of boost particles.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

// The game's canvas and hub: the frame loop, keys, resources, text and sound that the race and the
// minigames use, and the screens that start them and the online scores.
public class Game extends Canvas implements Runnable, CommandListener {
    // gameState values; 50 is the one MiniGame reads.
    static final int MENU = 0, LOADING = 1, RACE = 2, RACE_OVER = 3, MINIGAME_OVER = 4, WAITING = 5, REPLY = 6, FAILED = 7, MINIGAME = 50;
    /**
     * Indexed like MENU_LIMITS, menuValues and the line constants below; paint appends each line's
     * value text, hence the trailing spaces.
     */
    static final String[] MENU_ITEMS = {"RACE", "MODE ", "TRACK ", "MIRROR ", "KART ", "MINIGAME ", "LEVEL ", "AUTO-ACCEL ", "SOUND ", "SCORES", "EXIT"};
    // How many values each menu line has; 0 = an action.
    static final int[] MENU_LIMITS = {0, 17, 4, 2, 8, 7, 2, 2, 2, 0, 0};
    // Menu lines; line 0 starts a race.
    static final int MODE = 1, TRACK = 2, MIRROR = 3, KART = 4, MINI = 5, LEVEL = 6, AUTO = 7, SOUND = 8, SCORES = 9, EXIT = 10;
    /**
     * Order matches choice in update: 0 restarts, 1 asks for a name and submits, 2 returns to the
     * menu.
     */
    static final String[] RESULT_ITEMS = {"RESTART", "SUBMIT SCORE", "MENU"};
    /**
     * Sets the length of raceOrder; loadStep also receives RACERS - 1.
     */
    static final int RACERS = 6;

    public static int[] kartIds = {1, 2, 3, 4, 5, 6, 7, 8};
    // Per kart: speed in twelfths, grip, mass and damage in sixths.
    public static int[] speedScale = {12, 14, 10, 13, 11, 15, 9, 12};
    public static int[] gripScale = {6, 5, 8, 6, 7, 4, 8, 7};
    public static int[] massScale = {6, 7, 5, 6, 8, 5, 7, 4};
    public static int[] powerScale = {6, 5, 7, 8, 4, 6, 5, 7};
    /**
     * Sine of each whole degree times 256, rounded to the nearest integer: 30 gives 128 and 90
     * gives 256.
     */
    private static int[] sinTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Adding 0.5 before floor rounds to nearest, so sin 45 times 256, about 181.02, is
            // stored as 181.
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    public String buildName = "kart10", buildKey = "KartBuildKey10", gameKey = "KartGameKey90";
    public int screenWidth, screenHeight;
    public int gameState;
    /**
     * key0..key9 follow the keypad digits; key10..key14 follow the LEFT, RIGHT, UP, DOWN and FIRE
     * game actions. setKey writes them on the UI thread.
     */
    public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, key10, key11, key12, key13, key14;
    public boolean keyStart, keyFire, keyAccelerate, keyBrake, keyJump, keyLeft, keyRight;
    public boolean soundOn = true;
    public int soundMode = 2;
    /**
     * Each pair is a MIDI note number and a length in milliseconds for Manager.playTone.
     */
    public Tone successSound = new Tone(84, 200), failSound = new Tone(48, 300), sfxCrash = new Tone(40, 150), sfxBump = new Tone(55, 60), sfxPickup = new Tone(79, 80), sfxPowerup = new Tone(67, 120);
    /**
     * fontHeight is the height of the big heading font; messageHeight is the height of a
     * small-font line below the heading.
     */
    public int fontHeight, messageHeight;
    public RaceScreen raceInfo;
    /**
     * Grows by one on each update, so 20 counts are one second of loop time.
     */
    public int animTick;
    /**
     * keyPressed sets this for the star key during a race; nothing in this class clears it.
     */
    public boolean debugPowerupRequested;

    private KartMIDlet midlet;
    private Thread thread;
    private Random rnd = new Random();
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Stays null until the first getString call fills it.
     */
    private Hashtable strings;
    // Boost particles, 5 ints each: x and y in 1/16 px, their steps, and the updates left.
    private int[] effects = new int[5 * 16];
    /**
     * Slot where the next particle is written; it is always a multiple of 5, so after 16 particles
     * the oldest is overwritten.
     */
    private int nextEffect;
    /**
     * One value per menu line. SOUND starts at 1, which matches soundOn starting true.
     */
    int[] menuValues = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
    int selected, choice;
    /**
     * Last key code from keyPressed. update consumes it once per frame and resets it to 0, so if
     * two keys are pressed within one frame only the later one acts.
     */
    private int pressedKey;
    /**
     * Kart index for each grid slot, filled when a race starts and reused on restart.
     */
    private int[] raceOrder = new int[RACERS];
    private boolean restarting;
    /**
     * HUD value 21 from the last race frame; 3 or 4 ends the race, and 4 is shown as FINISHED.
     */
    private int raceResult;
    MiniGame miniGame = new MiniGame(this);
    HttpClient http = new HttpClient(this);
    TextBox nameBox;
    private Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * replyState is 0 for nothing pending, 1 for a reply, 2 for a failure; it is shared with
     * HttpClient's thread under this object's lock. backState is the screen a key returns to
     * afterwards.
     */
    private int replyState, backState;
    String reply;

    public Game(KartMIDlet midlet) {
        this.midlet = midlet;
        // sizeChanged is called directly so screenWidth and screenHeight hold the full-screen size
        // from construction on.
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        fontHeight = bigFont.getHeight();
        messageHeight = smallFont.getHeight();
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Each call starts a new thread; run's identity check ends any earlier loop.
     */
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * No interrupt is sent; the running loop exits at its next check, after finishing its current
     * frame and sleep.
     */
    public void stop() {
        thread = null;
    }

    // 20 updates a second, each followed by a repaint.
    public void run() {
        // The loop runs only while the field still names this thread, so stop() or a later start()
        // ends it.
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // If update and paint took 30 ms, the loop sleeps 20 ms; past 50 ms it starts the next
            // frame at once.
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    void update() {
        animTick++;
        // Maps the stored key code to UP, DOWN, LEFT, RIGHT or FIRE; 0 means no key this frame.
        int action = pressedKey == 0 ? 0 : getGameAction(pressedKey);
        pressedKey = 0;
        if (gameState == MENU) {
            updateMenu(action);
        } else if (gameState == LOADING) {
            // Called once per frame until it returns true, so loading is spread over several
            // frames. EASY passes 192 and 64, HARD passes 256 and 192.
            if (raceInfo.loadStep(restarting, menuValues[TRACK], menuValues[MIRROR] == 1, menuValues[LEVEL] == 0 ? 192 : 256, menuValues[LEVEL] == 0 ? 64 : 192, 3, 3, RACERS - 1, raceOrder, menuValues[TRACK], menuValues[MODE], screenWidth, screenHeight)) {
                gameState = RACE;
            }
        } else if (gameState == RACE) {
            raceInfo.update();
            raceResult = raceInfo.getHudValue(21, 0);
            if (raceResult == 3 || raceResult == 4) {
                gameState = RACE_OVER;
                choice = 0;
            }
        } else if (gameState == RACE_OVER) {
            // Adding 2 is one step back mod 3, so UP from 0 lands on 2 (MENU).
            choice = (choice + (action == DOWN ? 1 : action == UP ? 2 : 0)) % 3;
            if (action == FIRE) {
                if (choice == 0) {
                    // Reloads with the same raceInfo and raceOrder.
                    restarting = true;
                    gameState = LOADING;
                } else if (choice == 1) {
                    // The text box takes at most 12 characters and replaces the canvas; gameState
                    // stays RACE_OVER until commandAction runs.
                    nameBox = new TextBox("NAME", "", 12, TextField.ANY);
                    nameBox.addCommand(okCommand);
                    nameBox.setCommandListener(this);
                    show(nameBox);
                } else {
                    // The next race from the menu builds a fresh RaceScreen.
                    raceInfo.unload();
                    gameState = MENU;
                }
            }
        } else if (gameState == MINIGAME) {
            if (!miniGame.update()) {
                clearInput();
            }
            // States 2 and 4 end the minigame; paint shows 2 as WON and anything else as LOST.
            if (miniGame.state == 2 || miniGame.state == 4) {
                gameState = MINIGAME_OVER;
            }
        } else if (gameState == MINIGAME_OVER) {
            if (action == FIRE) {
                miniGame.releaseImages();
                gameState = MENU;
            }
        } else if (gameState == WAITING) {
            // Locks against handleResponse and handleFailure so replyState is read and reset
            // together.
            synchronized (this) {
                if (replyState != 0) {
                    gameState = replyState == 1 ? REPLY : FAILED;
                    replyState = 0;
                } else if (action != 0) {
                    // Any key asks for a cancel; the state stays WAITING until a reply or a
                    // failure is reported.
                    http.cancel();
                }
            }
        } else if (action == FIRE && gameState == FAILED) {
            gameState = WAITING;
            http.restartRequest();
        } else if (action != 0) {
            gameState = backState;
        }
    }

    private void updateMenu(int action) {
        int limit = MENU_LIMITS[selected];
        if (action == UP || action == DOWN) {
            selected = (selected + (action == UP ? MENU_ITEMS.length - 1 : 1)) % MENU_ITEMS.length;
        } else if ((action == LEFT || action == RIGHT) && limit > 0) {
            // Only lines with a limit cycle. For example, TRACK has limit 4: RIGHT from 3 gives 0
            // and LEFT from 0 gives 3. soundOn is recomputed on every change, so it always follows
            // the SOUND line.
            menuValues[selected] = (menuValues[selected] + (action == LEFT ? limit - 1 : 1)) % limit;
            soundOn = menuValues[SOUND] == 1;
        } else if (action == FIRE) {
            if (selected == 0) {
                // The player starts at the back of the grid (the last slot) in the chosen kart; the AI
                // takes the others.
                for (int i = 0; i < RACERS; i++) {
                    // With KART 0: (0 + i + 3) % 8 gives 3, 4, 5, 6, 7, 0. The last slot, i = 5,
                    // always gets KART + 8 mod 8, which is the chosen kart.
                    raceOrder[i] = (menuValues[KART] + i + 9 - RACERS) % 8;
                }
                raceInfo = new RaceScreen(this);
                restarting = false;
                gameState = LOADING;
            } else if (selected == MINI && MiniGame.isValidType(menuValues[MINI])) {
                miniGame.start(menuValues[MINI], menuValues[LEVEL]);
                clearInput();
                gameState = MINIGAME;
            } else if (selected == SCORES) {
                request(http.buildGetUrl(0, 10), MENU);
            } else if (selected == EXIT) {
                stop();
                midlet.notifyDestroyed();
            }
        }
    }

    // The name box's OK: sends the race's score under that name with today's date.
    public void commandAction(Command c, Displayable d) {
        // Puts the canvas back before the name is read and the request sent.
        show(this);
        Calendar now = Calendar.getInstance();
        // Builds the date as a YYYYMMDD integer; Calendar months count from 0, hence the + 1.
        int day = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        // The score is HUD value 4 for the player index given by HUD value 0; afterwards a key
        // returns to the results screen.
        request(http.buildSubmitUrl(0, raceInfo.getHudValue(4, raceInfo.getHudValue(0, 0)), Integer.toString(day), nameBox.getString(), menuValues[LEVEL] == 0 ? "EASY" : "HARD"), RACE_OVER);
    }

    /**
     * backState must be set before the request starts, since the reply screen returns to it.
     */
    private void request(String page, int back) {
        backState = back;
        gameState = WAITING;
        http.startRequest(page);
    }

    private void show(Displayable d) {
        // The midlet is null when Game is built without one, as the emulator tests do; then
        // nothing is shown.
        if (midlet != null) {
            Display.getDisplay(midlet).setCurrent(d);
        }
    }

    // Both come on HttpClient's thread; update() takes them over.
    public synchronized void handleResponse(String response) {
        // Both fields are written under the lock, so update sees the reply together with
        // replyState 1.
        reply = response;
        replyState = 1;
    }

    public synchronized void handleFailure() {
        replyState = 2;
    }

    /**
     * The final else draws the REPLY screen.
     */
    protected void paint(Graphics g) {
        if (gameState == RACE) {
            raceInfo.paint(g);
        } else if (gameState == MINIGAME) {
            miniGame.render(g);
        } else if (gameState == MENU) {
            // The speed line appears only for MODE value 16, the last of its 17 values.
            String speed = menuValues[MODE] == 16 ? "SPEED " + RaceScene.getSpeedLimit(true, menuValues[KART]) + "-" + RaceScene.getSpeedLimit(false, menuValues[KART]) + " KM/H" : "";
            String[] lines = new String[MENU_ITEMS.length + 2];
            lines[0] = "KART";
            for (int i = 0; i < MENU_ITEMS.length; i++) {
                int v = menuValues[i];
                // LEVEL shows EASY or HARD; MIRROR, AUTO and SOUND show OFF or ON; other lines
                // with a limit show their number; action lines show nothing.
                lines[i + 1] = MENU_ITEMS[i] + (i == LEVEL ? (v == 0 ? "EASY" : "HARD") : i == MIRROR || i >= AUTO && i <= SOUND ? (v == 0 ? "OFF" : "ON") : MENU_LIMITS[i] > 0 ? Integer.toString(v) : "");
            }
            lines[lines.length - 1] = speed;
            // lines[0] is the heading, so menu line i sits at index i + 1.
            drawLines(g, lines, selected + 1);
        } else if (gameState == LOADING) {
            drawText(g, "LOADING");
        } else if (gameState == RACE_OVER) {
            int p = raceInfo.getHudValue(0, 0);
            // Seconds and centiseconds are padded to two digits, so 1, 5 and 7 print as 1:05:07.
            // The result items start at index 4, hence choice + 4.
            drawLines(g, new String[] {raceResult == 4 ? "FINISHED" : "OUT", "RANK " + raceInfo.getHudValue(2, p), "TIME " + raceInfo.minutes + (raceInfo.seconds < 10 ? ":0" : ":") + raceInfo.seconds + (raceInfo.centiseconds < 10 ? ":0" : ":") + raceInfo.centiseconds, "SCORE " + raceInfo.getHudValue(4, p), RESULT_ITEMS[0], RESULT_ITEMS[1], RESULT_ITEMS[2]}, choice + 4);
        } else if (gameState == MINIGAME_OVER) {
            int type = menuValues[MINI];
            // Only types 1, 2 and 5 show a score line; mark 2 highlights MENU.
            drawLines(g, new String[] {miniGame.state == 2 ? "WON" : "LOST", type == 1 || type == 2 || type == 5 ? "SCORE " + miniGame.score + "/" + miniGame.targetCount : "", "MENU"}, 2);
        } else if (gameState == WAITING) {
            drawText(g, "CONNECTING");
        } else if (gameState == FAILED) {
            // Mark -1 matches no line, so nothing is highlighted.
            drawLines(g, new String[] {"NO CONNECTION", "FIRE: RETRY", "OTHER KEY: BACK"}, -1);
        } else {
            drawLines(g, replyLines(), -1);
        }
    }

    // The submit's answer "OK <rank>", or the list: a line "points;name;date;level" per entry, best first.
    private String[] replyLines() {
        if (reply.startsWith("OK ")) {
            return new String[] {"SCORE SENT", "RANK " + reply.substring(3).trim()};
        }
        // Room for the heading and at most 11 entries; any further lines of the reply are dropped.
        String[] lines = new String[12];
        lines[0] = "SCORES";
        int n = 1;
        // Each pass takes one line and numbers it with n; the last line may lack a newline. A
        // trailing newline leaves start equal to the length, so no empty entry is added. For
        // example, "10;A;d;EASY\n5;B;d;HARD" gives "1. 10 A d EASY" and "2. 5 B d HARD".
        for (int start = 0; start < reply.length() && n < lines.length; n++) {
            int end = reply.indexOf('\n', start);
            end = end < 0 ? reply.length() : end;
            lines[n] = n + ". " + reply.substring(start, end).replace(';', ' ');
            start = end + 1;
        }
        String[] list = new String[n];
        System.arraycopy(lines, 0, list, 0, n);
        return list;
    }

    private void drawLines(Graphics g, String[] lines, int mark) {
        drawText(g, lines[0]);
        for (int i = 1; i < lines.length; i++) {
            String s = i == mark ? "> " + lines[i] + " <" : lines[i];
            // Lines start below the heading and are messageHeight + 1 apart; slack is measured on
            // the marked string, so the arrows stay centred with it, and the marked line is drawn
            // in colour 4.
            drawText(g, s, 0, fontHeight + 4 + (i - 1) * (messageHeight + 1), 0, i == mark ? 4 : 0, 1, screenWidth - measureText(s, 0, false));
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
        pressedKey = keyCode;
        if (gameState == RACE && keyCode == KEY_STAR) {
            debugPowerupRequested = true;
        }
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        // Digit keys skip getGameAction, so keypad 2, 4, 6 and 8 set only their digit flags, not
        // the arrow flags.
        int action = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0 : getGameAction(keyCode);
        switch (keyCode) {
            case KEY_NUM0: key0 = down; break;
            case KEY_NUM1: key1 = down; break;
            case KEY_NUM2: key2 = down; break;
            case KEY_NUM3: key3 = down; break;
            case KEY_NUM4: key4 = down; break;
            case KEY_NUM5: key5 = down; break;
            case KEY_NUM6: key6 = down; break;
            case KEY_NUM7: key7 = down; break;
            case KEY_NUM8: key8 = down; break;
            case KEY_NUM9: key9 = down; break;
            default:
                // Each arrow flag changes only when this key's action matches it; the others keep
                // their values.
                key10 = action == LEFT ? down : key10;
                key11 = action == RIGHT ? down : key11;
                key12 = action == UP ? down : key12;
                key13 = action == DOWN ? down : key13;
                key14 = action == FIRE ? down : key14;
        }
        setRaceKeys();
    }

    // The race keys follow the arrows and fire, or the keypad's 2, 4, 6, 8 and 5; 0 jumps.
    private void setRaceKeys() {
        keyLeft = key10 | key4;
        keyRight = key11 | key6;
        keyAccelerate = key12 | key2;
        keyBrake = key13 | key8;
        keyFire = key14 | key5;
        keyStart = keyFire;
        keyJump = key0;
    }

    /**
     * pressedKey is left alone, so a key pressed this frame can still act as a menu action.
     */
    public void clearInput() {
        key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
        key10 = key11 = key12 = key13 = key14 = false;
        setRaceKeys();
    }

    // 0..n-1, and 0 for n <= 0.
    public int random(int n) {
        // The unsigned shift makes the value non-negative before %; for n = 6 the result is always
        // 0..5.
        return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
    }

    public int randomInt(int n) {
        return random(n);
    }

    // Whole degrees, any int; 256 = 1.0.
    public static int sin(int deg) {
        // Java's % keeps the sign: -30 stays -30, is shifted to 330, and gives -128.
        deg %= 360;
        return sinTable[deg < 0 ? deg + 360 : deg];
    }

    // An image of the jar, or null when there is none.
    public Image loadImage(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name + ".png");
        try {
            // null when the PNG is missing or cannot be decoded.
            return in == null ? null : Image.createImage(in);
        } catch (IOException e) {
            return null;
        }
    }

    public Image loadOptionalImage(String name) {
        return loadImage(name);
    }

    public Image openResource(String name) {
        return loadImage(name);
    }

    /**
     * tag is ignored; the result is a blank mutable image of w by h pixels.
     */
    public Image createImage(int w, int h, String tag) {
        return Image.createImage(w, h);
    }

    public DataReader openData(String name) {
        // DataReader reads the whole file into memory; the result is null when the file is missing
        // or the read fails.
        InputStream in = getClass().getResourceAsStream("/" + name + ".bin");
        try {
            return in == null ? null : new DataReader(in);
        } catch (IOException e) {
            return null;
        }
    }

    // Ids from the jar's strings.txt, a line "id=text" each.
    public String getString(int id) {
        // Loaded once; after an IOException the partly filled table is kept and no later call
        // reloads it.
        if (strings == null) {
            strings = new Hashtable();
            try {
                DataReader data = new DataReader(getClass().getResourceAsStream("/strings.txt"));
                StringBuffer line = new StringBuffer();
                while (data.position() < data.length()) {
                    // Each byte becomes one char from 0 to 255, so a multi-byte character in the
                    // file turns into several chars.
                    char c = (char) data.readCount();
                    if (c != '\n') {
                        line.append(c);
                    }
                    // The last line ends at the end of the file even without a newline; a carriage
                    // return stays in the text.
                    if (c == '\n' || data.position() == data.length()) {
                        String s = line.toString();
                        int eq = s.indexOf('=');
                        strings.put(new Integer(Integer.parseInt(s.substring(0, eq))), s.substring(eq + 1));
                        line.setLength(0);
                    }
                }
            } catch (IOException e) {
            }
        }
        String s = (String) strings.get(new Integer(id));
        // Unknown ids give the empty string.
        return s == null ? "" : s;
    }

    /**
     * 0 selects the small font; any other value, including the -1 used for headings, selects the
     * big one.
     */
    private Font font(int font) {
        return font == 0 ? smallFont : bigFont;
    }

    /**
     * The boolean argument is ignored.
     */
    public int measureText(String s, int font, boolean flag) {
        return font(font).stringWidth(s);
    }

    // Text with its top-left at (x, y); align 1 centres it in a box that leaves `slack` pixels free.
    public void drawText(Graphics g, String s, int x, int y, int font, int colour, int align, int slack) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font(font));
        g.setColor(colour == 4 ? 0xFF4040 : 0xFFFFFF);
        // With align 1 the text starts at x + slack / 2: on a 240-pixel screen, text 100 pixels
        // wide at x 0 starts at 70. Other align values draw at x.
        g.drawString(s, align == 1 ? x + slack / 2 : x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Clears the screen and writes s centred at the top as a heading.
    public void drawText(Graphics g, String s) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x202040);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Font -1 selects the big font; the heading sits 2 pixels from the top.
        drawText(g, s, 0, 2, -1, 0, 1, screenWidth - measureText(s, -1, true));
    }

    public int getOption(int n) {
        // Only option 11 has a value: bit 1 (value 2) is set when AUTO is on; every other option
        // is 0.
        return n == 11 ? menuValues[AUTO] << 1 : 0;
    }

    public void onPlayerJump() {
        if (midlet != null) {
            // Vibrates for 200 ms; there is no MIDlet to ask when Game was built without one.
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    // A boost particle at (x, y): a gives the sideways spread, b the speed down the screen.
    public void addBoostEffect(int x, int y, int a, int b) {
        int i = nextEffect;
        // Advances by one 5-int slot and wraps after 16.
        nextEffect = (nextEffect + 5) % effects.length;
        effects[i] = x << 4;
        effects[i + 1] = y << 4;
        // The sideways step lies around zero: for a = 1024 it is random(16) - 8, that is -8..7
        // sixteenths of a pixel per update.
        effects[i + 2] = random(a >> 6) - (a >> 7);
        effects[i + 3] = b >> 6;
        // A particle lasts 10 updates.
        effects[i + 4] = 10;
    }

    /**
     * Moves each live particle by its steps and counts down its remaining updates; particles at 0
     * stay where they are and are no longer drawn.
     */
    public void updateEffects() {
        for (int i = 0; i < effects.length; i += 5) {
            if (effects[i + 4] > 0) {
                effects[i] += effects[i + 2];
                effects[i + 1] += effects[i + 3];
                effects[i + 4]--;
            }
        }
    }

    /**
     * layer is ignored. Particles are drawn yellow while more than 5 updates remain, then orange,
     * as 3 by 3 squares at their position divided by 16.
     */
    public void drawOverlay(Graphics g, int layer) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < effects.length; i += 5) {
            if (effects[i + 4] > 0) {
                g.setColor(effects[i + 4] > 5 ? 0xFFFF80 : 0xFF8000);
                g.fillRect(effects[i] >> 4, effects[i + 1] >> 4, 3, 3);
            }
        }
    }

    // A sound effect: one tone through the phone's media API; a phone without sound plays nothing.
    public static class Tone {
        private int note, duration;

        Tone(int note, int duration) {
            this.note = note;
            this.duration = duration;
        }

        public void play() {
            try {
                // Volume 80 on the 0..100 scale.
                Manager.playTone(note, duration, 80);
            } catch (Exception e) {
            }
        }
    }
}
