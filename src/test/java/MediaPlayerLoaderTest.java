import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the applet through its stand-in page, as a user does, and reads what it prints. */
class MediaPlayerLoaderTest {

    private static final String LOADED = "[page] onLoad(true,\"\")";

    @TempDir
    Path dir;

    /**
     * Where the loader writes extracted libraries, because java.io.tmpdir points here; tests
     * assert on file names inside it.
     */
    private Path tmp;

    /**
     * Serves as the SOURCE or codebase URL, so every archive the loader fetches is written here.
     */
    private Path site;

    /**
     * JUnit creates a new instance for each test method by default, so this snapshot is taken
     * before every test.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @BeforeEach
    void setUp() throws Exception {
        tmp = Files.createDirectories(dir.resolve("tmp"));
        site = Files.createDirectories(dir.resolve("site"));
        // Isolates extracted files per test, which lets a test assert that a refused start left
        // this directory empty.
        System.setProperty("java.io.tmpdir", tmp.toString());
    }

    @AfterEach
    void restore() {
        // These four keys are the only properties the tests change, and restoring them keeps a
        // faked OS from leaking into later tests in the same JVM.
        for (String key : new String[] {"os.name", "mrj.version", "user.home", "java.io.tmpdir"}) {
            // A key that was absent must be cleared, because setProperty rejects a null value.
            if (saved.getProperty(key) == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, saved.getProperty(key));
            }
        }
    }

    private String start(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            AppletPage.main(args);
        } finally {
            // Restored in finally, so a throwing main does not leave System.out captured for the
            // rest of the run.
            System.setOut(stdout);
        }
        return out.toString();
    }

    private String startFromSite(String... more) throws Exception {
        // Extra arguments go after these, and AppletPage stores parameters in a map, so a repeated
        // name replaces the earlier value; for example, MIN_JAVA_VERSION=99 overrides 1.6.
        String[] args = {"PLAYER_VERSION=1.0", "SOURCE=" + site.toUri(), "MIN_JAVA_VERSION=1.6",
                "ON_INIT_COMPLETED=onInit", "ON_PROGRESS=onProgress", "ON_LOAD_COMPLETED=onLoad"};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return start(all);
    }

    /** Writes a zip of entry names and their text contents. */
    private void zip(String name, String... entries) throws Exception {
        try (OutputStream file = Files.newOutputStream(site.resolve(name));
                ZipOutputStream zip = new ZipOutputStream(file)) {
            // Entries alternate name then content, so an odd count would throw on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
    }

    @Test
    void installsOnLinuxOnceThenFindsIt() throws Exception {
        zip("MediaPlayer.linux.jar", "libMediaPlayer.so", "native library");

        String out = startFromSite();
        // The PLAYER_VERSION value goes before the extension: libMediaPlayer.so with 1.0 becomes
        // libMediaPlayer1.0.so.
        assertArrayEquals("native library".getBytes(), Files.readAllBytes(tmp.resolve("libMediaPlayer1.0.so")));
        assertTrue(out.contains("[page] onInit()"), out);
        assertTrue(out.contains("[page] onProgress(100)"), out);
        assertTrue(out.contains(LOADED), out);

        // The second run finds the installed file, so no download progress is reported.
        out = startFromSite();
        assertFalse(out.contains("onProgress"), out);
        assertTrue(out.contains(LOADED), out);

        // After deletion, a run with only the required parameters must install the library again.
        Files.delete(tmp.resolve("libMediaPlayer1.0.so"));
        out = start("PLAYER_VERSION=1.0", "SOURCE=" + site.toUri(), "ON_LOAD_COMPLETED=onLoad");
        assertTrue(out.contains(LOADED), out);
    }

    @Test
    void downloadsFromTheCodebaseWithoutSource() throws Exception {
        zip("MediaPlayer.linux.jar", "libMediaPlayer.so", "native library");

        // With no SOURCE given, the archive must come from the codebase URL.
        String out = start("PLAYER_VERSION=2.0", "codebase=" + site.toUri(), "ON_PROGRESS=onProgress",
                "ON_LOAD_COMPLETED=onLoad");
        assertTrue(Files.exists(tmp.resolve("libMediaPlayer2.0.so")), out);
        assertTrue(out.contains(LOADED), out);
    }

    @Test
    void refusesAnOlderJreAndAcceptsTheSameVersion() throws Exception {
        zip("MediaPlayer.linux.jar", "libMediaPlayer.so", "native library");

        String out = startFromSite("MIN_JAVA_VERSION=99");
        assertTrue(out.contains("[page] onLoad(false,\""), out);
        assertTrue(out.contains("requires Java Runtime Environment version 99 or higher"), out);
        assertFalse(out.contains("onInit"), out);
        // The version check must reject the start before anything is written.
        assertEquals(0, tmp.toFile().list().length);

        // The running JVM's own version must pass, so the minimum is inclusive.
        out = startFromSite("MIN_JAVA_VERSION=" + System.getProperty("java.version"));
        assertTrue(out.contains(LOADED), out);
    }

    @Test
    void reportsErrorsToThePage() throws Exception {
        String out = start("ON_LOAD_COMPLETED=onLoad");
        assertTrue(out.contains("[page] onLoad(false,\"Error loading Video Player components: "
                + "Please specify \\\"PLAYER_VERSION\\\" param\")"), out);

        out = startFromSite();
        assertTrue(out.contains("[page] onLoad(false,\"Error loading Video Player components: "
                + "Library was not added\")"), out);

        // An entry whose path climbs out of the target must be reported and skipped while the rest
        // installs.
        zip("MediaPlayer.linux.jar", "../outside", "escaped", "libMediaPlayer.so", "native library");
        out = startFromSite();
        assertFalse(Files.exists(dir.resolve("outside")), out);
        assertTrue(out.contains("Skipping entry ../outside"), out);
        assertTrue(out.contains(LOADED), out);
    }

    @Test
    void installsThePluginBundleOnMacOs() throws Exception {
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("Library/Internet Plug-Ins"));
        // The mime file's "5.0/12" becomes the bundle suffix "5.0-12", with the slash replaced by
        // a dash.
        Files.write(site.resolve("vnMPlayer.plugin.mime"), "5.0/12\n".getBytes());
        zip("vnMPlayer.plugin.zip", "vnMPlayer.plugin/Contents/MacOS/vnMPlayer", "executable",
                "vnMPlayer.plugin/Contents/Info.plist", "plist");
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("mrj.version", "1070.1.6.0_65-451");
        System.setProperty("user.home", home.toString());

        String out = startFromSite();
        Path bundle = home.resolve("Library/Internet Plug-Ins/vnMPlayer.plugin.5.0-12");
        assertTrue(Files.isExecutable(bundle.resolve("Contents/MacOS/vnMPlayer")), out);
        assertTrue(Files.exists(bundle.resolve("Contents/Info.plist")), out);
        assertTrue(out.contains(LOADED), out);
    }

    @Test
    void installsAndRegistersThePluginOnWindows() throws Exception {
        Path appData = Files.createDirectories(dir.resolve("home/Application Data"));
        Files.write(site.resolve("vnMPlayer.plugin.mime"), "5.0/12".getBytes());
        zip("vnMPlayer.win32.plugin.zip", "vnMPlayer.win32.plugin/npvnMPlayer.dll", "dll");
        // a JDK on Linux refuses to start processes once os.name names Windows, unless ProcessImpl loaded before
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows XP");
        System.clearProperty("mrj.version");
        System.setProperty("user.home", appData.getParent().toString());

        String out = startFromSite();
        // Files.walk keeps directories open until closed, hence try-with-resources; the test
        // searches because it asserts only that the file lies somewhere under appData.
        try (java.util.stream.Stream<Path> files = Files.walk(appData)) {
            assertTrue(files.anyMatch(path -> path.endsWith("vnMPlayer.win32.plugin.5.0-12/npvnMPlayer.dll")), out);
        }
        // The (?s) flag lets .* cross line breaks in the captured output.
        assertTrue(out.matches("(?s).*Library .*npvnMPlayer.dll registered.*"), out);
        assertTrue(out.contains(LOADED), out);
    }
}
