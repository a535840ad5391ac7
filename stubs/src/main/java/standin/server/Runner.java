// Stand-in for the Paper server's launcher and console: loads plugins/*.jar and reads console lines from stdin.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * {@code java -cp voteevent-stubs-1.0-all.jar standin.server.Runner <serverDir> [--papi]}: loads
 * the jars in serverDir/plugins (a soft dependency first), then runs each stdin line as
 * StandInServer.runConsole does. "stop" or the end of input disables the plug-ins and exits.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: Runner <serverDir> [--papi]");
            System.exit(2);
        }
        File serverDir = new File(args[0]);
        StandInServer server = StandInServer.start(serverDir, Arrays.asList(args).contains("--papi"));
        for (File jar : orderedJars(new File(serverDir, "plugins"))) {
            try {
                server.loadJar(jar);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        server.getLogger().info("Done! Console ready; 'stop' ends the server.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.runConsole(line);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Console line failed: " + line, e);
            }
        }
        server.stop();
        // Plug-ins may leave non-daemon threads (JDA, pools) behind.
        System.exit(0);
    }

    /** Jars sorted by name, each moved behind the jars it soft-depends on. */
    private static List<File> orderedJars(File pluginsDir) throws IOException {
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return List.of();
        }
        Arrays.sort(jars);
        Map<File, String> names = new HashMap<>();
        Map<File, List<String>> softDepends = new HashMap<>();
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                ZipEntry entry = jf.getEntry("plugin.yml");
                Map<?, ?> yml = null;
                if (entry != null) {
                    try (InputStream is = jf.getInputStream(entry)) {
                        yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(is);
                    }
                }
                names.put(jar, yml == null ? jar.getName() : String.valueOf(yml.get("name")));
                List<String> deps = new ArrayList<>();
                // Only softdepend decides the order here. Paper also orders jars by their depend
                // and loadbefore lists, which this ordering ignores, so a plug-in with a hard
                // depend may load before the jar it needs.
                if (yml != null && yml.get("softdepend") instanceof List<?> l) {
                    l.forEach(d -> deps.add(String.valueOf(d)));
                }
                softDepends.put(jar, deps);
            }
        }
        List<File> pending = new ArrayList<>(Arrays.asList(jars));
        List<File> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            File next = pending.get(0);
            for (File candidate : pending) {
                boolean waits = pending.stream().anyMatch(o -> o != candidate && softDepends.get(candidate).contains(names.get(o)));
                if (!waits) {
                    next = candidate;
                    break;
                }
            }
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }
}
