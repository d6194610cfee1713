/*
 * Tests the launcher end to end. Once per class, the setup builds Welredor.jar from
 * welredor/Welredor.java, starts a loopback HTTP server that records each requested path and
 * serves files from a temp folder, and starts the JavaFX toolkit. Before each test, the
 * working-folder files are deleted, the download URL property is pointed at the server, a fresh
 * list and program are served, and System.out is captured so the test can read what the started
 * program prints. launch() follows the application lifecycle: init() runs on the test thread and
 * start(stage) on the FX thread.
 */
package welredor.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javafx.application.Platform;
import javafx.application.Preloader.StateChangeNotification;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the launcher in the test's working folder against a download server on the loopback. */
class WelredorNetTest {
    /**
     * These are server paths. The leading slash is cut off to resolve them inside the served
     * folder. LIB and PROGRAM end up in the working folder as lib/extra.jar and Welredor.jar.
     */
    static final String LIST = "/dist/lib/native.properties", PROGRAM = "/dist/Welredor.jar", LIB = "/dist/lib/extra.jar";
    /**
     * Saved before any test, so restore() can put the default proxy selector back if a launch
     * replaces it.
     */
    static final ProxySelector systemProxies = ProxySelector.getDefault();
    static Path served, programJar;
    static HttpServer server;
    /**
     * The server's handler appends to this list, and tests compare it against the paths they
     * expect since it was last cleared.
     */
    static List<String> fetched = new ArrayList<>();
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PrintStream out = System.out;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        served = Files.createTempDirectory("server");
        Path classes = Files.createTempDirectory("classes");
        programJar = classes.resolve("Welredor.jar");
        // Compiles the program class, found under the folder named by the basedir system property,
        // into a temp classes folder, then packs that folder with the jar tool.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                System.getProperty("basedir") + "/stubs/welredor/Welredor.java");
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "--create", "--file", programJar.toString(), "-C", classes.toString(), "welredor");
        Files.createDirectories(served.resolve("dist/lib"));
        Files.writeString(served.resolve(LIB.substring(1)), "a jar for lib/");
        // Port 0 lets the system choose a free port, which is read back through getAddress() when
        // the download URL is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            byte[] body = Files.readAllBytes(served.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Turning off implicit exit keeps the toolkit alive after a test hides its last window, so
        // later tests can still use the FX thread.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void freshWorkingFolder() throws Exception {
        // Deleting these files makes each test a first start in the working folder.
        for (String f : new String[] {"native.properties", "Welredor.jar", "lib/extra.jar", "welredorType.properties"}) {
            Files.deleteIfExists(Path.of(f));
        }
        System.setProperty("welredor.net.downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The date=1 list is the baseline; tests serve date=2, or no date line, to force fresh
        // downloads.
        serve(Files.readAllBytes(programJar), "date=1");
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        ProxySelector.setDefault(systemProxies);
    }

    /**
     * The checksums are read from the served files, so the program jar must be written before the
     * list. For example, serve(bytes, "date=2") writes three lines: date=2, Welredor.jar=<hex>,
     * and extra.jar=<hex>.
     */
    static void serve(byte[] program, String dateLine) throws Exception {
        Files.write(served.resolve(PROGRAM.substring(1)), program);
        Files.writeString(served.resolve(LIST.substring(1)), dateLine + "\nWelredor.jar=" + sha1(PROGRAM)
                + "\nextra.jar=" + sha1(LIB) + "\n");
        fetched.clear();
    }

    static String sha1(String path) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(served.resolve(path.substring(1)))));
    }

    /**
     * get() blocks the test thread until the callable has run on the FX thread, and rethrows any
     * failure wrapped in an ExecutionException.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get();
    }

    /** The program's start: init() fetches and starts, start(stage) shows the error window if anything failed. */
    static Stage launch() throws Exception {
        WelredorNet app = new WelredorNet();
        app.init();
        return onFx(() -> {
            Stage stage = new Stage();
            app.start(stage);
            return stage;
        });
    }

    /**
     * The id is matched as a CSS id selector, and the matched node must be a TextArea.
     */
    static String text(Stage stage, String id) {
        return ((TextArea) stage.getScene().lookup("#" + id)).getText();
    }

    @Test
    void firstStartFetchesEverythingAndStartsTheProgram() throws Exception {
        Files.writeString(Path.of("welredorType.properties"), "welredor.type=school\n");
        Stage stage = launch();
        // Reverse sorting makes the check independent of download order, because native.properties
        // sorts above extra.jar, which sorts above Welredor.jar.
        assertEquals(List.of(LIST, LIB, PROGRAM), fetched.stream().sorted(Comparator.reverseOrder()).toList());
        assertTrue(Files.exists(Path.of("Welredor.jar")) && Files.exists(Path.of("lib/extra.jar")));
        assertTrue(printed.toString().contains("Welredor started with: Param1 Param2"), printed.toString());
        assertTrue(printed.toString().contains("welredor.type=school"));
        // A hidden stage means start(stage) had no failure to show.
        assertFalse(stage.isShowing());
    }

    @Test
    void secondStartFetchesOnlyTheListUntilTheDateIsNewer() throws Exception {
        launch();
        fetched.clear();
        launch();
        assertEquals(List.of(LIST), fetched);
        assertTrue(printed.toString().contains("asdf true"));
        // A newer date makes the launcher fetch the list and both jars again, which gives three
        // requests.
        serve(Files.readAllBytes(programJar), "date=2");
        launch();
        assertEquals(3, fetched.size());
    }

    @Test
    void jarsAreFetchedAgainForABadChecksumOrAListWithoutDate() throws Exception {
        launch();
        // Changing the local library breaks its checksum, so the next launch fetches the list plus
        // both jars and restores the served contents.
        Files.writeString(Path.of("lib/extra.jar"), "changed");
        fetched.clear();
        launch();
        assertEquals(3, fetched.size());
        assertEquals("a jar for lib/", Files.readString(Path.of("lib/extra.jar")));
        // A list whose first line is empty carries no date, which again causes three downloads.
        serve(Files.readAllBytes(programJar), "");
        launch();
        assertEquals(3, fetched.size());
    }

    @Test
    void stoppedServerShowsTheErrorWindow() throws Exception {
        // Binding a socket and then closing it leaves a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("welredor.net.downloadUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        Stage stage = launch();
        assertTrue(stage.isShowing());
        assertTrue(stage.getScene().lookup("#proxyErrorButton").isVisible());
        assertTrue(text(stage, "message").contains("in an alternative way"));
        assertTrue(text(stage, "errorMessage").contains("connect"));
        // With a local Welredor.jar present, the error message is expected to change from
        // suggesting an alternative way to saying the servers are down.
        Files.write(Path.of("Welredor.jar"), Files.readAllBytes(programJar));
        assertTrue(text(launch(), "message").contains("server are down"));
    }

    @Test
    void programThatCannotStartShowsTheErrorWindow() throws Exception {
        // Bytes that are not a jar let the download succeed but the program fail to load, so the
        // proxy button stays hidden.
        serve("no program here".getBytes(), "date=1");
        Stage stage = launch();
        assertTrue(stage.isShowing());
        assertFalse(stage.getScene().lookup("#proxyErrorButton").isVisible());
        assertTrue(text(stage, "errorMessage").contains("loadClass"), text(stage, "errorMessage"));
    }

    @Test
    void loadingDisplayShowsUntilTheProgramStarts() throws Exception {
        // The preloader is driven directly on the FX thread with a hand-made BEFORE_START
        // notification.
        LoadingDisplay preloader = new LoadingDisplay();
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            preloader.start(s);
            return s;
        });
        assertTrue(stage.isShowing());
        onFx(() -> {
            preloader.handleStateChangeNotification(new StateChangeNotification(StateChangeNotification.Type.BEFORE_START));
            return null;
        });
        assertFalse(stage.isShowing());
    }
}
