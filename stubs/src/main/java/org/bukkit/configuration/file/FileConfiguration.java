// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration): only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/** The root of a configuration tree that is written to a file, with optional defaults. */
public abstract class FileConfiguration extends ConfigurationSection {

    private final Options options = new Options();
    private FileConfiguration defaults;

    protected FileConfiguration() {
        super();
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public FileConfiguration getDefaults() {
        return defaults;
    }

    public Options options() {
        return options;
    }

    /** Options of a configuration; copyDefaults makes reads of keys and saves include the defaults. */
    public static class Options {
        private boolean copyDefaults;

        public boolean copyDefaults() {
            return copyDefaults;
        }

        public Options copyDefaults(boolean value) {
            this.copyDefaults = value;
            return this;
        }
    }
}
