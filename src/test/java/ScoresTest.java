/*
 * Drives Game through Emulator key presses against the in-memory ScoreServer, which is started
 * once for the class and reached by pointing the JVM's http.proxyHost and http.proxyPort at it.
 * After a request the game sits in WAITING, and waitForReply advances frames until it leaves that
 * state for REPLY, holding the server's text, or FAILED. All tests share the one server and its
 * entries. The failure test stops the server and restarts it on the same port, and the two-packet
 * test redirects the proxy port to its own server and restores it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Online scores through HttpClient and Game, against the stand-in in stubs/ reached as a proxy.
public class ScoresTest {
    static ScoreServer server = new ScoreServer();
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port; it is kept so the server can be restarted on it and the
        // proxy setting restored.
        port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void waitForReply(Game game) throws InterruptedException {
        // Up to 500 frames 10 ms apart, about five seconds; on timeout the state stays WAITING,
        // and the caller's assertion reports it.
        for (int i = 0; i < 500 && game.gameState == Game.WAITING; i++) {
            Thread.sleep(10);
            Emulator.frame(game);
        }
    }

    static void submit(Game game, String name) throws InterruptedException {
        // Steps the cursor down until choice is 1 before FIRE; the name is then set in nameBox and
        // passed to commandAction as if confirmed.
        while (game.choice != 1) {
            Emulator.press(game, game.getKeyCode(Canvas.DOWN));
        }
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        game.nameBox.setString(name);
        game.commandAction(null, game.nameBox);
        waitForReply(game);
        assertEquals(Game.REPLY, game.gameState);
        assertTrue(game.reply, game.reply.startsWith("OK "));
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.RACE_OVER, game.gameState);
    }

    @Test
    public void submittedScoresComeBackInTheList() throws Exception {
        Game game = Emulator.newGame();
        GameFlowTest.setValue(game, Game.MODE, 4);
        GameFlowTest.choose(game, 0);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        GameFlowTest.race(game, 20000);
        int score = game.raceInfo.getHudValue(4, game.raceInfo.getHudValue(0, 0));
        submit(game, "ANN");
        // The same score goes in twice; ScoreServer inserts after entries with equal or more
        // points, so ANN lists first and BOB on a later line.
        submit(game, "BOB");
        Emulator.press(game, game.getKeyCode(Canvas.DOWN));
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.MENU, game.gameState);
        GameFlowTest.choose(game, Game.SCORES);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        waitForReply(game);
        assertEquals(Game.REPLY, game.gameState);
        assertTrue(game.reply, game.reply.startsWith(score + ";ANN;"));
        assertTrue(game.reply, game.reply.indexOf("\n" + score + ";BOB;") > 0);
    }

    @Test
    public void aFailureShowsAndRetryReachesTheServer() throws Exception {
        Game game = Emulator.newGame();
        // With the server stopped the request fails, giving FAILED; restarting on the saved port
        // keeps the proxy setting valid, and FIRE then retries.
        server.stop();
        GameFlowTest.choose(game, Game.SCORES);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        waitForReply(game);
        assertEquals(Game.FAILED, game.gameState);
        server.start(port);
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        waitForReply(game);
        assertEquals(Game.REPLY, game.gameState);
    }

    @Test
    public void aReplyWithItsLengthThatComesInTwoPacketsIsReadWhole() throws Exception {
        // 44 characters; the first write of 22 is exactly the first line, so a reader that stops
        // after one read would keep only that line.
        final String list = "100;ANN;20261213;EASY\n90;BOB;20261213;HARD\n";
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    exchange.sendResponseHeaders(200, list.length());
                    OutputStream out = exchange.getResponseBody();
                    out.write(list.substring(0, 22).getBytes());
                    out.flush();
                    Thread.sleep(300);
                    out.write(list.substring(22).getBytes());
                    out.close();
                } catch (Exception e) {
                }
            }
        });
        slow.start();
        System.setProperty("http.proxyPort", Integer.toString(slow.getAddress().getPort()));
        try {
            Game game = Emulator.newGame();
            GameFlowTest.choose(game, Game.SCORES);
            Emulator.press(game, game.getKeyCode(Canvas.FIRE));
            waitForReply(game);
            assertEquals(list, game.reply);
        } finally {
            // Restores the shared server's port even when an assertion fails, so later tests still
            // reach it.
            System.setProperty("http.proxyPort", Integer.toString(port));
            slow.stop(0);
        }
    }
}
