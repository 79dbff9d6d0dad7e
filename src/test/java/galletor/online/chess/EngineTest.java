/*
 * Runs EnginePlugin's sendUCICommand against the stockfish program at /usr/games/stockfish. The
 * program is linked where the app looks for an engine: a temporary folder set as the native
 * library dir, or the files dir. Each send gets a callback whose first result is NO_RESULT with
 * keepCallback, and later engine output is awaited on the callback of the first command. Because
 * Native.engines is static, teardown sends quit and restores the default engine name.
 */
package galletor.online.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galletor.plugins.engine.Native;
import com.galletor.plugins.engine.UCIEngine;
import com.galletor.plugins.engine.UCIEngineBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EnginePlugin sendUCICommand with Debian's stockfish as the engine program. */
public class EngineTest extends AppTestCase {

    private static final String STOCKFISH = "/usr/games/stockfish";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File nativeLibraryDir;

    /** Does what Android's installer does for an executable packaged with the app. */
    @Before
    public void installEngine() throws Exception {
        nativeLibraryDir = folder.newFolder("lib");
        // The link is named libstockfish.so, the name getEngine builds from the "default" entry
        // when it uses a packaged engine.
        Files.createSymbolicLink(new File(nativeLibraryDir, "libstockfish.so").toPath(), Paths.get(STOCKFISH));
        activity.getApplicationContext().getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getPath();
    }

    @After
    public void quitEngine() throws Exception {
        send("quit");
        // Restores the shared map so a test that renamed the default engine cannot affect later
        // tests.
        Native.engines.put("default", "stockfish");
    }

    private Callback send(String... args) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String arg : args) {
            // Args are quoted but not escaped, so they must not contain quotes or backslashes;
            // ("uci", "stockfish") becomes ["uci","stockfish"].
            json.append(json.length() > 1 ? "," : "").append('"').append(arg).append('"');
        }
        Callback callback = call("EnginePlugin", "sendUCICommand", json.append(']').toString());
        PluginResult first = callback.results.get(0);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), first.getStatus());
        assertTrue(first.getKeepCallback());
        return callback;
    }

    private static boolean engineRunning() {
        // Scans this JVM's child processes for a command containing "stockfish".
        return ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").contains("stockfish"));
    }

    @Test
    public void playsAGameOverUci() throws Exception {
        Callback engine = send("uci");
        engine.await("uciok");
        for (PluginResult line : engine.results) {
            // The id and option lines from the engine's reply to uci are expected not to reach the
            // callback.
            assertFalse(line.getStrMessage(), line.getStrMessage().startsWith("id") || line.getStrMessage().startsWith("option"));
        }

        send("isready");
        engine.await("readyok");
        send("position startpos moves e2e4");
        send("go depth 6");
        String bestmove = engine.await("bestmove").getStrMessage();
        assertTrue(engine.find("info depth") != null);
        // Black moves: the piece starts on rank 7 or 8.
        char fromRank = bestmove.split(" ")[1].charAt(1);
        assertTrue(bestmove, fromRank == '7' || fromRank == '8');

        send("quit");
        // After quit, the child process must actually exit, not just stop answering.
        idleUntil("the engine to end", () -> !engineRunning());
    }

    @Test
    public void commandsWithNoEngineRunningAreDropped() throws Exception {
        Callback engine = send("uci");
        engine.await("uciok");
        send("quit");
        // After quit, isready must produce no new result. The sleep and idle give any late output
        // time to arrive first.
        int seen = engine.results.size();
        send("isready");
        Thread.sleep(300);
        idle();
        assertEquals(seen, engine.results.size());
    }

    @Test
    public void thePageNamesTheEngine() throws Exception {
        Native.engines.put("default", "another");
        // The second argument names the engine, and the test expects it to replace "another" in
        // Native.engines.
        send("uci", "stockfish").await("uciok");
        assertEquals("stockfish", Native.engines.get("default"));
    }

    @Test
    public void uciPlayStartsTheEngineInTheFilesDir() throws Exception {
        // The native library dir is empty, so the only program available is the files-dir link
        // that "uci play" is expected to start.
        activity.getApplicationContext().getApplicationInfo().nativeLibraryDir = folder.newFolder("empty").getPath();
        Files.createSymbolicLink(new File(activity.getFilesDir(), "stockfish").toPath(), Paths.get(STOCKFISH));
        send("uci play").await("uciok");
    }

    @Test
    public void aMissingEngineIsReportedNotACrash() throws Exception {
        List<String> errors = new ArrayList<>();
        Native.engines.put("default", "missing");
        // No program exists at libmissing.so, so initialize reports exactly one error. The write
        // is ignored because no process started, and the read returns null at once. The plugin's
        // callback afterwards holds only its first NO_RESULT.
        UCIEngine engine = UCIEngineBase.getEngine(activity, true, null, errors::add);
        engine.initialize();
        engine.writeLineToEngine("uci");
        assertNull(engine.readLineFromEngine(50));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("libmissing.so"));

        Callback plugin = send("uci");
        Thread.sleep(300);
        idle();
        assertEquals(1, plugin.results.size());
    }
}
