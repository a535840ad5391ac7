/*
 * Holds a script as inline text or a directory; both null means none.
 */
package melmelio.ru.voteevent;

import java.io.File;

public class ScriptRef {
    final String inline;
    final File dir;

    ScriptRef(String inline, File dir) {
        this.inline = inline;
        this.dir = dir;
    }

    boolean isDir() { return dir != null; }
}
