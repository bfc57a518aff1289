import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// HttpClient's URLs for the score server, the submit read back with the stand-in's decode.
public class ScoreUrlTest {

    @Test
    public void theSubmitUrlCarriesTheEntryUnderBothKeysAndTheGetUrlTheLimit() throws Exception {
        Game game = Emulator.newGame();
        // The arguments after the first come back below as p, n, pn and t, in that order.
        String url = game.http.buildSubmitUrl(0, 1234, "20240102", "ANN", "HARD");
        assertTrue(url, url.startsWith("add.php?g=90&d="));
        // The entry under the build's key, inside the build's name under the game's key; each
        // character becomes two from the tables, so nothing needs escaping.
        String outer = url.substring("add.php?g=90&d=".length());
        // Each first character of a pair comes only from the first table and each second only from
        // the second, so decode can split the text into pairs.
        assertTrue(outer, outer.matches("([12aCfE4LmNo75Aw3][qWFa*_1247iIkDcE])+"));
        String build = ScoreServer.decode(outer, game.gameKey);
        assertTrue(build, build.startsWith("b=" + game.buildName + "&d="));
        String inner = build.substring(("b=" + game.buildName + "&d=").length());
        assertEquals("p=1234&n=20240102&pn=ANN&t=HARD", ScoreServer.decode(inner, game.buildKey));
        assertEquals("get.php?game_id=90&limit=25", game.http.buildGetUrl(0, 25));
    }
}
