/*
 * Builds request paths for a score server, runs one HTTP GET per request on a worker thread, and
 * reports the result back to the game. Submit data is scrambled twice by encode, once with the
 * build key and once with the game key. The caller and the worker share the url, response, running
 * and stopped fields. startRequest sets url and restartRequest reuses it, so a restart only makes
 * sense after a start. The worker ends by calling game.handleResponse with the body or
 * game.handleFailure, unless cancel has already set stopped.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient extends Thread {
    private Game game;
    private Thread thread;
    private boolean stopped;
    private boolean running;
    private String response;
    private String url;

    public HttpClient(Game game) {
        this.game = game;
    }

    public String buildSubmitUrl(int aRun, int aPoints, String aDate, String aName, String aDiff) {
        // The score fields are joined as plain query pairs and nothing here escapes them; only the
        // encoded result below reaches the URL.
        String hs = "p=" + aPoints + "&n=" + aDate + "&pn=" + aName + "&t=" + aDiff;
        System.out.println("build name: " + game.buildName);
        System.out.println("hs link: " + hs);
        // Nested encoding: the payload is encoded with buildKey and prefixed by the build name,
        // then that whole string is encoded again with gameKey. Each pass doubles the length, so a
        // 30-character payload becomes 60 characters and then more than 120.
        hs = "b=" + game.buildName + "&d=" + encode(hs, game.buildKey);
        hs = "add.php?g=90&d=" + encode(hs, game.gameKey);
        return hs;
    }

    public String buildGetUrl(int aRun, int aLimit) {
        return "get.php?game_id=90&limit=" + aLimit;
    }

    // Each character is mixed with a key character and written out as two characters from fixed tables.
    private static String encode(String tekst, String jaKey) {
        String to = "";
        System.out.println("Koduje string = " + tekst);
        System.out.println("Dlugosc tekstu = " + tekst.length());
        System.out.println("Dlugosc key'a = " + jaKey.length());
        for (int i = 0; i < tekst.length(); i++) {
            // The key index depends on the position and on a key character; with a 4-character key
            // at i = 6, ile is first 2, and the mixing character is taken from index (6 + 2 +
            // key[2]) % 4.
            int ile = i % jaKey.length();
            ile = jaKey.charAt((i + ile + jaKey.charAt(ile)) % jaKey.length());
            int t = tekst.charAt(i) ^ ile;
            // Only the low byte of the XOR survives as two nibbles, low nibble first, so
            // characters above 255 lose their upper bits. For example, t = 0x5A writes table1[10]
            // and then table2[5].
            int lw = t & 15;
            int hw = t >> 4 & 15;
            to = to + "12aCfE4LmNo75Aw3".charAt(lw);
            to = to + "qWFa*_1247iIkDcE".charAt(hw);
        }
        System.out.println("Zakodowany string = " + to);
        return to;
    }

    /**
     * Each call creates a new Thread over this object, prefixes the fixed base URL, clears the
     * previous response and resets both flags before starting.
     */
    public void startRequest(String aPage) {
        thread = new Thread(this);
        url = "http://www.scores.example/online/" + aPage;
        System.out.println("http start connection: " + url);
        response = "";
        stopped = false;
        running = true;
        thread.start();
    }

    // Repeats the request with the last URL.
    public void restartRequest() {
        thread = new Thread(this);
        System.out.println("http start connection: " + url);
        response = "";
        stopped = false;
        running = true;
        thread.start();
    }

    public void cancel() {
        System.out.println("http stop connection");
        // Setting stopped makes the worker's finally block skip both callbacks; the failure is
        // reported here instead.
        stopped = true;
        destroyThread();
        onFailure();
    }

    private void destroyThread() {
        System.out.println("http destroy connection - thread");
        // This only yields and drops the reference; the worker thread keeps running until its
        // connection call returns.
        Thread.yield();
        thread = null;
    }

    public void run() {
        try {
            readResponse();
        } catch (Exception ex) {
            // The catch's return does not skip finally, so with running now false the finally
            // block calls onFailure. The response then holds the exception text in upper case.
            running = false;
            response = ex.toString().toUpperCase();
            return;
        } finally {
            if (!stopped) {
                if (running) {
                    onSuccess();
                } else {
                    onFailure();
                }
            }
            destroyThread();
        }
    }

    private void readResponse() throws IOException {
        response = "";
        System.out.println("http page: " + url);
        HttpConnection con = (HttpConnection) Connector.open(url);
        DataInputStream is = con.openDataInputStream();
        // HttpConnection.getLength returns -1 when the server sends no content length. That case,
        // and a length of 0, fall through to the byte-by-byte loop.
        int length = (int) con.getLength();
        if (length > 0) {
            byte[] data = new byte[length];
            is.readFully(data);
            // A known length is read exactly with readFully and decoded with the platform's
            // default charset. The loop below instead maps each byte straight to a char.
            response = new String(data);
        } else {
            int ch;
            while ((ch = is.read()) != -1) {
                response += (char) ch;
            }
        }
        is.close();
        con.close();
    }

    private void onSuccess() {
        System.out.println("http result: " + response);
        // This runs on the worker thread, not the caller's thread.
        game.handleResponse(response);
    }

    private void onFailure() {
        System.out.println("http error");
        game.handleFailure();
    }
}
