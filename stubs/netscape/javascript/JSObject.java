/*
 * Stand-in for the browser Java Plug-in's LiveConnect class netscape.javascript.JSObject, the page's window.
 * Only what the applet calls: each script that the page would run is printed as one line, "[page] <script>".
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("[page] " + script);
        return null;
    }

    public Object call(String function, Object[] args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append(args[i]);
        }
        return eval(script.append(')').toString());
    }
}
