/*
 * Stand-in for the browser page that embeds the applet, and for its Java Plug-in: the program's start here.
 * Takes the applet tag's parameters as NAME=VALUE arguments and its codebase attribute as codebase=URL
 * (default: the working directory), creates the applet, then calls init() and start() as the plug-in does.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletPage {

    public static void main(String[] args) throws Exception {
        final Map<String, String> parameters = new HashMap<String, String>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        String codebase = parameters.remove("codebase");
        final URL codeBase = codebase != null ? new URL(codebase)
                : new File(System.getProperty("user.dir")).toURI().toURL();

        MediaPlayerLoader applet = new MediaPlayerLoader();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return codeBase;
            }

            public URL getCodeBase() {
                return codeBase;
            }

            public String getParameter(String name) {
                return parameters.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();
        applet.start();
    }
}
