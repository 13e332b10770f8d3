/*
 * Checks the running JRE against a page-supplied minimum, then downloads, unpacks and installs a
 * native media player component for the host OS, reporting progress and the outcome to page
 * JavaScript. Control runs from start through loadMediaPlayerLib, which picks an OS branch, builds
 * a versioned install name and calls addLibrary only when that name is absent. addLibrary chains
 * downloadURL, extractZip and copyAndDelete. The jsObject window handle is set at the top of start
 * and is then used by progress reports and every callback, so start must run before any of them.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import netscape.javascript.JSObject;

public class MediaPlayerLoader extends Applet {

    /**
     * Page window handle, null until start runs; downloadURL and invokeJSFunc both call through
     * it.
     */
    private JSObject jsObject = null;

    /**
     * Name of the page function that receives an integer download percentage; when the ON_PROGRESS
     * parameter is absent it stays null and progress calls are skipped.
     */
    private String jsOnProgress = null;

    @Override
    public void start() {
        // Obtained first because every callback below, including the failure report for an old
        // JRE, goes through this handle.
        jsObject = JSObject.getWindow(this);

        jsOnProgress = getParameter("ON_PROGRESS");

        String jVersion = System.getProperty("java.version");

        // Example: running "1.6.0_20" against minimum "1.5" splits into [1,6,0,20] and [1,5]; 1
        // equals 1, then 6 beats 5, so the result is positive and loading continues.
        String jMinVersion = getParameter("MIN_JAVA_VERSION");

        // Verify that the installed JRE is not older than the required version
        if (jMinVersion != null && jMinVersion.length() > 0
                && compareVersions(jVersion, jMinVersion) < 0) {
            invokeCompleteCallback(false, "SKM requires Java Runtime Environment version " + jMinVersion
                    + " or higher. The version of JRE installed on this computer is " + jVersion
                    + ". Please download latest JRE from http://www.sun.com");
            // Returning here skips both the init callback and the download.
            return;
        }

        // Called with no arguments before the download starts, so the page learns the applet is
        // alive even if loading later fails.
        String onInitCompleted = getParameter("ON_INIT_COMPLETED");
        if (onInitCompleted != null) {
            invokeJSFunc(onInitCompleted + "()");
        }

        try {
            loadMediaPlayerLib();

            // On success the page callback gets an empty error string.
            invokeCompleteCallback(true, "");
        } catch (Exception e) {
            // Falls back to toString when the exception carries no message, so the page never
            // receives a bare "null" reason.
            String errorMsg = "Error loading Video Player components: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage());
            log(errorMsg);
            e.printStackTrace(System.out);
            invokeCompleteCallback(false, errorMsg);
        }
    }

    /**
     * Downloads and installs the media player library for the current platform
     * if it is not installed yet.
     */
    protected void loadMediaPlayerLib() throws Exception {
        // get extensions version
        String player_version = getParameter("PLAYER_VERSION");
        // Required, because the Linux install name embeds this value.
        if (player_version == null) {
            throw new Exception("Please specify \"PLAYER_VERSION\" param");
        }

        String tempDir = System.getProperty("java.io.tmpdir");
        // temporary directory for extracted zip archive
        String tempDirForExtractedFiles = tempDir + File.separator + Math.random();

        String os = System.getProperty("os.name").toLowerCase();
        // Folder name for storing media player
        String folderName = "videoNEXT";

        // get URL of extensions .zip
        String source = getParameter("SOURCE");
        // File names are appended directly to this base, so a SOURCE parameter is expected to end
        // with a slash.
        if (source == null) {
            source = getCodeBase().toString();
        }

        File dir = new File(tempDirForExtractedFiles);
        // The result is kept so that cleanup at the end removes the directory only when this call
        // created it.
        boolean mkdir = dir.mkdir();
        log("create temp dir for extracted files " + dir.getAbsolutePath() + " is " + mkdir);

        log("Add MPlayer plugin dll");

        // Branches are tried in order: Linux, then runtimes that set mrj.version, then Windows;
        // any other OS installs nothing and reports no error.
        if (os == null) {
            throw new Exception("Unable to identify your operation system");
        } else if (os.startsWith("linux")) {
            String textFileName = "libMediaPlayer.so";

            // On Linux the library is extracted and installed straight into the system temp
            // directory, not the random subdirectory; PLAYER_VERSION "2.1" gives
            // libMediaPlayer2.1.so.
            String installDir = tempDir;
            String fileNameInDirFromSourceForLinux = "libMediaPlayer" + player_version + ".so";

            File textFile = new File(installDir + File.separator + fileNameInDirFromSourceForLinux);

            log("Looking for " + textFile.getAbsolutePath());
            log("exist is " + textFile.exists());

            // A present but unreadable file is downloaded again.
            if (!(textFile.exists() && textFile.canRead())) {
                boolean isLibraryAdded = addLibrary(source + "MediaPlayer.linux.jar", textFileName,
                        tempDir, installDir, fileNameInDirFromSourceForLinux, player_version);
                if (!isLibraryAdded) {
                    throw new Exception("Library was not added");
                }
            }
        } else if (System.getProperty("mrj.version") != null) {
            String textFileName = "vnMPlayer.plugin";

            String installDir = System.getProperty("user.home") + File.separator + "Library"
                    + File.separator + "Internet Plug-Ins";
            // The installed version is the text of vnMPlayer.plugin.mime from SOURCE; slashes
            // become dashes so it can sit in a file name, e.g. "1/2" gives vnMPlayer.plugin.1-2.
            String version = getURLText(source + textFileName + ".mime");
            version = version.replace("/", "-");

            String fileNameInDirFromSourceForMac = textFileName + "." + version;
            File textFileWhichExists = new File(installDir + File.separator
                    + fileNameInDirFromSourceForMac);

            log("Looking for downloaded file: " + textFileWhichExists.getAbsolutePath());
            log("exist is " + textFileWhichExists.exists());

            if (!textFileWhichExists.exists()) {
                log("try to add");
                boolean isLibraryAdded = addLibrary(source + textFileName + ".zip", textFileName,
                        tempDirForExtractedFiles, installDir, fileNameInDirFromSourceForMac, version);
                if (!isLibraryAdded) {
                    throw new Exception("Library was not added");
                } else {
                    // Copying through byte streams writes plain files, so the bundle's executable
                    // has its execute bit set afterwards.
                    File execFile = new File(textFileWhichExists, "Contents" + File.separator
                            + "MacOS" + File.separator + "vnMPlayer");
                    boolean isExeced = execFile.setExecutable(true);
                    log("Execed " + execFile.getAbsolutePath() + " is " + isExeced);
                }
            }
        } else if (os.startsWith("windows")) {
            String textFileName = "vnMPlayer.win32.plugin";
            String appData = "Application Data";
            String pathToDir = System.getProperty("user.home") + File.separator + appData
                    + File.separator + folderName;

            // Dropping "win32." makes Windows read the same vnMPlayer.plugin.mime as the other
            // branch; backslashes are also replaced, since they are path separators here.
            String version = getURLText(source + textFileName.replace("win32.", "") + ".mime");
            version = version.replace("/", "-").replace("\\", "-");

            String fileNameInDirFromSourceForWin = textFileName + "." + version;

            // mkdir creates only the last level, so the Application Data folder under the user
            // home must already exist.
            File pluginDir = new File(pathToDir);
            if (!pluginDir.exists()) {
                boolean isCreated = pluginDir.mkdir();
                log("create " + pathToDir + " directory for plugin on Windows is " + isCreated);
            }

            File textFileWhichExists = new File(pathToDir + File.separator
                    + fileNameInDirFromSourceForWin);

            log("Looking for downloaded file: " + textFileWhichExists.getAbsolutePath());
            log("exist is " + textFileWhichExists.exists());

            if (!textFileWhichExists.exists()) {
                log("try to add");
                boolean isLibraryAdded = addLibrary(source + textFileName + ".zip", textFileName,
                        tempDirForExtractedFiles, pathToDir, fileNameInDirFromSourceForWin, version);
                if (!isLibraryAdded) {
                    throw new Exception("Library was not added");
                }
            }
        }

        // Reached only when no branch threw, so a failed install leaves the random directory
        // behind.
        if (mkdir) {
            boolean deleted = deleteDirectory(dir);
            log("delete of " + dir.getAbsolutePath() + " is " + deleted);
        }
    }

    /**
     * Downloads source to tempDir as textFileName.version.zip, extracts it into tempDir, deletes
     * the zip, then moves the extracted item named textFileName to
     * installDir/fileNameInDirFromSource. It returns false when the download or extraction fails
     * or the extracted item is missing; a failed copy is only logged.
     */
    private boolean addLibrary(String source, String textFileName, String tempDir, String installDir,
            String fileNameInDirFromSource, String version) {
        String os = System.getProperty("os.name").toLowerCase();

        boolean isSuccess = true;
        String textFileNameForDownload = textFileName + "." + version + ".zip";
        String fileWhichDownload = tempDir + File.separator + textFileNameForDownload;

        log("Download " + source + " to " + fileWhichDownload);

        try {

            // An IOException here is recorded, not thrown, and the finally block still attempts
            // extraction and cleanup.
            downloadURL(source, fileWhichDownload);

        } catch (IOException e) {

            e.printStackTrace();
            isSuccess = false;
        } finally {

            log("Extract " + fileWhichDownload + " to " + tempDir);

            // extractZip is on the left of the && so it always runs, and an earlier download
            // failure still makes the result false.
            isSuccess = extractZip(fileWhichDownload, tempDir) && isSuccess;

            File downloadedTextFile = new File(fileWhichDownload);
            // The archive is removed whether or not extraction worked.
            boolean deleted = downloadedTextFile.delete();
            log("Delete of " + downloadedTextFile.getAbsolutePath() + " is " + deleted);

            if (System.getProperty("mrj.version") != null || os.startsWith("linux")) {

                // file which available for copying
                File textFile = new File(tempDir + File.separator + textFileName);

                log("Looking for " + textFile.getAbsolutePath());

                if (!isSuccess || !textFile.exists()) {
                    isSuccess = false;
                } else {

                    // The copyAndDelete result is not checked, so isSuccess can stay true even if
                    // the copy failed.
                    copyAndDelete(textFile, new File(installDir + File.separator + fileNameInDirFromSource));
                }

            } else if (os.startsWith("windows")) {
                // Names containing "plugin" are treated as a plugin folder that must exist and may
                // carry a DLL to register; other names are copied only if present and never change
                // the result.
                if (textFileName.indexOf("plugin") != -1) {
                    // file which available for copying
                    File textFile = new File(tempDir + File.separator
                            + textFileName);

                    log("Looking for extracted file: " + textFile.getAbsolutePath());

                    if (!isSuccess || !textFile.exists()) {
                        isSuccess = false;
                    } else {
                        File dirTo = new File(installDir + File.separator + fileNameInDirFromSource);

                        // An existing destination is kept as is, and registration below is still
                        // attempted against it.
                        if (!dirTo.exists()) {
                            copyAndDelete(textFile, dirTo);
                        } else {
                            log("File " + dirTo.getAbsolutePath() + " already exists");
                        }

                        // The DLL is expected at the top of the installed folder; a missing file
                        // or failed registration is only logged and does not change the return
                        // value.
                        File dllFile = new File(dirTo.getAbsolutePath() + File.separator
                                + "npvnMPlayer.dll");
                        if (dllFile.exists()) {
                            boolean isRegistered = registerLibraryForWindows(dllFile.getAbsolutePath());
                            if (!isRegistered) {
                                log("File " + dllFile.getAbsolutePath() + " not registered");
                            }
                        } else {
                            log("File " + dllFile.getAbsolutePath() + " not exists");
                        }
                    }
                } else {
                    // file which available for copying
                    File textFile = new File(tempDir + File.separator
                            + textFileName);

                    log("Looking for extracted file: " + textFile.getAbsolutePath());

                    if (textFile.exists()) {
                        File dirTo = new File(installDir + File.separator + fileNameInDirFromSource);
                        if (!dirTo.exists()) {
                            copyAndDelete(textFile, dirTo);
                        } else {
                            log("File " + dirTo.getAbsolutePath() + " already exists");
                        }
                    }
                }
            }

        }
        return isSuccess;
    }

    private void downloadURL(String source, String fileWhichDownload) throws MalformedURLException,
            IOException {
        URLConnection urlConnection = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Downloads are copied in 64 KiB reads.
            byte data[] = new byte[65536];
            urlConnection = new URL(source).openConnection();
            urlConnection.setUseCaches(false);
            bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
            fileOutputStream = new FileOutputStream(fileWhichDownload);

            int currentSize = 0;
            int lastPercent = 0;
            int chunk;
            // The server-declared length is the denominator for progress percentages.
            int totalSize = urlConnection.getContentLength();
            Object callArgs[] = new Object[1];
            while ((chunk = bufferedInputStream.read(data, 0, data.length)) != -1) {
                fileOutputStream.write(data, 0, chunk);
                currentSize += chunk;
                // 100.0 forces floating-point math, so large byte counts do not overflow int.
                // Example: with 1,000,000 bytes and 65,536-byte reads, the first read gives 6 and
                // the second 13.
                int percent = (int) Math.floor((100.0 * currentSize) / totalSize);
                // A percentage is sent only when it has moved at least 3 points since the last one
                // sent, which limits the number of calls into the page.
                if (jsOnProgress != null && Math.abs(percent - lastPercent) >= 3) {
                    lastPercent = percent;
                    callArgs[0] = percent;
                    // The page function receives a single boxed Integer argument.
                    jsObject.call(jsOnProgress, callArgs);
                }
            }
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Joins every line of the response with no separator, so "1.2\n" becomes "1.2" and an empty
     * body yields "". Bytes are decoded with the platform default charset.
     */
    private String getURLText(String source) throws MalformedURLException, IOException {
        BufferedReader in = null;
        String version = "";
        try {
            URLConnection con = new URL(source).openConnection();
            con.setUseCaches(false);
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;

            while ((line = in.readLine()) != null) {
                version += line;
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return version;
    }

    /**
     * Unpacks every entry into pathToDir and returns false on the first IOException. Entries
     * written before the failure stay on disk.
     */
    private boolean extractZip(String fileWhichDownload, String pathToDir) {
        boolean isExtracted = true;
        try {
            ZipFile zipFile = new ZipFile(fileWhichDownload);
            // Canonicalising the base once lets isInsideDirectory compare plain path strings.
            File baseDir = new File(pathToDir).getCanonicalFile();

            for (Enumeration en = zipFile.entries(); en.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) en.nextElement();
                String name = entry.getName();
                long size = entry.getSize();
                long compressedSize = entry.getCompressedSize();
                // Logs each entry's name and sizes to standard output; sizes can be -1 when the
                // archive does not record them.
                System.out.printf("name: %-20s | size: %6d | compressed size: %6d\n", name, size,
                        compressedSize);

                File file = new File(pathToDir + File.separator + name);
                // Entries whose resolved path leaves the target directory, such as "../x", are
                // skipped rather than written.
                if (!isInsideDirectory(baseDir, file)) {
                    log("Skipping entry " + name + " outside of " + baseDir.getAbsolutePath());
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {

                    // Parent directories are created because an archive may list a file before, or
                    // without, its directory entry.
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    InputStream is = zipFile.getInputStream(entry);
                    FileOutputStream fos = new FileOutputStream(file);

                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                    is.close();
                    fos.close();

                }
            }
            zipFile.close();

        } catch (IOException e) {
            e.printStackTrace();
            isExtracted = false;
        }
        return isExtracted;
    }

    /**
     * True when file's canonical path equals baseDir or lies under it. The separator is appended
     * before the prefix test, so base "/tmp/0.5" does not accept "/tmp/0.5x/f".
     */
    private boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String base = baseDir.getPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Depth-first: children are deleted first and their results ignored. The returned value is
     * only whether path itself was removed, which fails if any child remained.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Byte-stream copy that reports any open, read or write error as false.
     */
    private boolean copyFile(File from, File to) {

        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Fails when the target already exists, because mkdir then returns false. It stops at the
     * first failed child and leaves a partial copy.
     */
    private boolean copyDirectory(File from, File to) {
        if (!from.exists()) {
            return false;
        }
        boolean isCreatedDir = to.mkdir();
        if (!isCreatedDir) {
            return false;
        }

        File[] fileList = from.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                boolean isCopied = copyDirectory(file, new File(to, file.getName()));
                if (!isCopied) {
                    return false;
                }
            } else {
                boolean isCopied = copyFile(file, new File(to, file.getName()));
                if (!isCopied) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks a tree copy or a single-file copy. The source is deleted whatever the copy result, and
     * true is returned only when both the copy and the delete succeeded.
     */
    private boolean copyAndDelete(File from, File to) {
        boolean isCopied = false;
        boolean isDeleted = false;
        if (from.isDirectory()) {
            isCopied = copyDirectory(from, to);
            log("Coping " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + " is " + isCopied);
            isDeleted = deleteDirectory(from);
            log("Deleting " + from.getAbsolutePath() + " is " + isDeleted);
        } else {
            isCopied = copyFile(from, to);
            log("Coping " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + " is " + isCopied);
            isDeleted = from.delete();
            log("Delete of " + from.getAbsolutePath() + " is " + isDeleted);
        }

        return isDeleted && isCopied;
    }

    private void log(String message) {
        System.out.println("[MediaPlayerLoader] " + message);
    }

    /**
     * Builds a call such as done(false,"msg") and runs it only when ON_LOAD_COMPLETED is set.
     */
    private void invokeCompleteCallback(boolean isSuccess, String error) {
        String callback = getParameter("ON_LOAD_COMPLETED");
        if (callback != null) {
            // escape the message so it stays a single JavaScript string literal
            String escapedError = error == null ? null : error.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String funcCall = callback + "(" + (isSuccess ? "true" : "false") + ","
                    + "\"" + escapedError + "\"" + ")";
            invokeJSFunc(funcCall);
        }
    }

    /**
     * Tries direct evaluation first and falls back to a javascript: URL through the applet
     * context. Only a malformed URL is caught in the fallback.
     */
    private void invokeJSFunc(String func) {
        try {
            jsObject.eval(func);
        } catch (Exception e) {
            log("JSObject call failed (" + e + "). Trying javascript URL");
            try {
                getAppletContext().showDocument(new URL("javascript:" + func));
            } catch (MalformedURLException ex) {
                log("Error: unable to call function" + func);
            }
        }
    }

    /**
     * Compares numeric components left to right and returns the first nonzero comparison, whose
     * sign gives the order. Missing components count as zero, so "1.6" equals "1.6.0".
     */
    private int compareVersions(String version1, String version2) {
        Iterator i1 = split(version1).iterator();
        Iterator i2 = split(version2).iterator();
        Integer n1, n2;
        final Integer zero = new Integer(0);
        int result;
        do {
            if (!i1.hasNext() && !i2.hasNext()) {
                return 0;
            }

            n1 = i1.hasNext() ? (Integer) i1.next() : zero;
            n2 = i2.hasNext() ? (Integer) i2.next() : zero;

            result = n1.compareTo(n2);
        } while (result == 0);

        return result;
    }

    /**
     * Splits at every non-digit character and keeps the runs of digits: "1.6.0_20" gives
     * [1,6,0,20], "1.7.0-ea" gives [1,7,0], and null gives an empty list.
     */
    private List split(String version) {
        List result = new ArrayList(4);
        if (version != null) {
            int off = 0;
            int i;

            for (i = 0; i < version.length(); i++) {
                try {
                    char ch = version.charAt(i);
                    if (Character.isDigit(ch)) {
                        // The final run has no separator after it to flush it, so it is added when
                        // the last character is a digit.
                        if (i == version.length() - 1) {
                            if (i >= off) {
                                result.add(new Integer(version.substring(off, i + 1)));
                            }
                        }
                    } else {
                        // Consecutive separators leave an empty run, and the test skips it.
                        if (i > off) {
                            result.add(new Integer(version.substring(off, i)));
                        }
                        off = i + 1;
                    }
                } catch (NumberFormatException nfe) {
                    // A run too long for an int is stored as Integer.MIN_VALUE, so it compares
                    // below every real component.
                    result.add(new Integer(Integer.MIN_VALUE));
                }
            }
        }
        return result;
    }

    /**
     * Runs regsvr32 in silent mode on the given DLL and waits for it to finish. Exit code 0 counts
     * as registered; any other code, an IOException or an interruption yields false.
     */
    private boolean registerLibraryForWindows(String file) {
        boolean isSuccessful = true;

        Process p;
        try {
            String command = "regsvr32 /s \"" + file + "\"";
            p = Runtime.getRuntime().exec(command);
            int pVal = p.waitFor();
            if (pVal == 0) {
                log("Library " + file + " registered");
            } else {
                log("Library " + file + " registration failed with code " + pVal);
                isSuccessful = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccessful = false;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            isSuccessful = false;
        }

        return isSuccessful;
    }
}
