// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): real YAML through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written as YAML; nested maps become sections. */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super();
    }

    /**
     * Only the values are written; Bukkit's YamlConfiguration keeps comments and the header, which
     * this stub neither reads nor writes.
     */
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        String dump = new Yaml(new Representer(options), options).dump(toPlainMap());
        return dump.equals("{}\n") ? "" : dump;
    }

    private void load(Reader reader) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> m)) {
            // This stub throws IllegalArgumentException where Bukkit throws
            // InvalidConfigurationException; both loaders below log it and return an empty
            // configuration either way.
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        fill(this, m);
    }

    private static void fill(org.bukkit.configuration.ConfigurationSection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> sub) {
                fill(section.createSection(key), sub);
            } else {
                section.set(key, e.getValue());
            }
        }
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and also empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (FileNotFoundException ignored) {
            // Same as the real server: a file that is not there yet is simply empty.
        } catch (Exception ex) {
            log().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            config.load(reader);
        } catch (Exception ex) {
            log().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private static Logger log() {
        return Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("YamlConfiguration");
    }
}
