/*
 * Reads and writes custom command definitions kept in a YAML file, turning each entry under
 * "commands" into a CustomCommand and back. It first copies bundled default files out of the
 * plugin jar, and never overwrites files that already exist. A template can come from an external
 * file, named either by a ".file" key or by a one-line template starting with "commands/" or
 * "file:". That path is resolved against the plugin data folder, and the inline template is used
 * when the file is missing or unreadable. saveCommands rewrites the whole "commands" section from
 * a map and keeps file references for templates that still match what they resolve to.
 */
package melmelio.ru.voteevent.customcommands;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class CommandLoader {

    private final Plugin plugin;
    /**
     * The YAML file that loadYaml reads and saveCommands writes.
     */
    private final File commandsFile;
    /**
     * The folder that default command files are copied into, and the parent of the "lp" subfolder.
     */
    private final File commandsDir;

    public CommandLoader(Plugin plugin, File commandsFile, File commandsDir) {
        this.plugin = plugin;
        this.commandsFile = commandsFile;
        this.commandsDir = commandsDir;
    }

    public void saveDefaultCommands() {
        // Each name is copied only if the jar bundles it under "commands/".
        String[] defaults = {"hello.yml", "online.yml", "check.yml", "test.yml", "report.yml", "pet.yml", "warn.yml", "lookup.yml", "heal.yml", "fly.yml", "info.yml"};
        for (String name : defaults) {
            saveIfAbsent("commands/" + name, new File(commandsDir, name));
        }
        // Pairs of subfolder and file name. The subfolder is created under commandsDir before the
        // copy.
        String[][] subdirs = {
            {"lp", "lp.yml"},
            {"lp", "another.yml"},
            {"lp", "papi_test.yml"},
            {"lp", "papi_target.yml"},
        };
        for (String[] pair : subdirs) {
            File sub = new File(commandsDir, pair[0]);
            // The folder is created even when no resource ends up being copied into it.
            sub.mkdirs();
            saveIfAbsent("commands/" + pair[0] + "/" + pair[1], new File(sub, pair[1]));
        }
    }

    private void saveIfAbsent(String resourcePath, File target) {
        // The resource check is needed because saveResource throws for a path the jar does not
        // contain. The class loader gives its address, which opens no stream that needs closing.
        if (!target.exists() && plugin.getClass().getClassLoader().getResource(resourcePath) != null) {
            // saveResource writes to the data folder at resourcePath and ignores target. The
            // existence check therefore only protects user edits when target is that same file,
            // which means commandsDir must be the data folder's "commands" folder.
            plugin.saveResource(resourcePath, false);
        }
    }

    public FileConfiguration loadYaml() {
        if (!commandsFile.exists()) {
            // Copies the bundled default on first run, so the loaded config starts from the
            // shipped commands.
            plugin.saveResource("custom_commands.yml", false);
        }
        return YamlConfiguration.loadConfiguration(commandsFile);
    }

    /**
     * Resolution order: a non-empty ".file" key, then a one-line template that names a file, then
     * the template text itself. Multi-line templates are never treated as paths.
     */
    public String resolveTemplate(String path, FileConfiguration config) {
        String filePath = config.getString(path + ".file");
        if (filePath != null && !filePath.isEmpty()) {
            String fileContent = readExternalFile(filePath);
            if (fileContent != null) return fileContent;
        }

        String template = config.getString(path + ".template", "");
        if (template != null && !template.isEmpty() && !template.contains("\n")) {
            String trimmed = template.trim();
            if (trimmed.startsWith("commands/") || trimmed.startsWith("file:")) {
                // "file: commands/hi.txt" becomes "commands/hi.txt", while "commands/hi.txt" is
                // used unchanged.
                String refPath = trimmed.startsWith("file:") ? trimmed.substring(5).trim() : trimmed;
                String ext = readExternalFile(refPath);
                if (ext != null) return ext;
            }
        }
        return template;
    }

    private String readExternalFile(String relPath) {
        // The path is relative to the plugin data folder, not to commandsDir.
        File extFile = new File(plugin.getDataFolder(), relPath);
        if (!extFile.exists()) {
            plugin.getLogger().warning("File not found: " + extFile.getPath() + " — using template from YAML");
            return null;
        }
        try {
            // The whole file is read as UTF-8 and returned untrimmed.
            return new String(Files.readAllBytes(extFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Error reading " + extFile.getPath() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns commands in file order, since LinkedHashMap keeps insertion order.
     */
    public Map<String, CustomCommand> loadCommands(FileConfiguration config) {
        Map<String, CustomCommand> result = new LinkedHashMap<>();
        // A missing "commands" section, or one that is not a section, gives an empty map.
        if (!config.isConfigurationSection("commands")) return result;

        for (String key : config.getConfigurationSection("commands").getKeys(false)) {
            String path = "commands." + key;
            String template = resolveTemplate(path, config);
            String description = config.getString(path + ".description", "");
            // Defaults when keys are absent: cooldown 0, enabled true, scope "all".
            int cooldown = config.getInt(path + ".cooldown", 0);
            List<String> aliases = config.getStringList(path + ".aliases");
            boolean enabled = config.getBoolean(path + ".enabled", true);
            String scope = config.getString(path + ".scope", "all");
            // These are null when absent, and the setters below are then skipped, so the
            // constructor's own values stay.
            String commandMc = config.getString(path + ".command_mc");
            String commandDs = config.getString(path + ".command_ds");
            List<String> aliasesMc = config.getStringList(path + ".aliases_mc");
            List<String> aliasesDs = config.getStringList(path + ".aliases_ds");
            String permission = config.getString(path + ".permission");
            String permMsg = config.getString(path + ".permission-message");
            List<String> discordRoles = config.getStringList(path + ".discord-roles");

            boolean slash = config.getBoolean(path + ".slash", false);
            List<CustomCommand.SlashOptionDef> slashOptions = new ArrayList<>();
            ConfigurationSection optsSection = config.getConfigurationSection(path + ".slash-options");
            if (optsSection != null) {
                // Each subkey becomes one option. The name defaults to the subkey, the type to
                // "STRING", and required to true.
                for (String optKey : optsSection.getKeys(false)) {
                    String optPath = path + ".slash-options." + optKey;
                    CustomCommand.SlashOptionDef def = new CustomCommand.SlashOptionDef();
                    def.setName(config.getString(optPath + ".name", optKey));
                    def.setDescription(config.getString(optPath + ".description", ""));
                    def.setType(config.getString(optPath + ".type", "STRING"));
                    def.setRequired(config.getBoolean(optPath + ".required", true));
                    slashOptions.add(def);
                }
            }

            CustomCommand cmd = new CustomCommand(key, template, description, cooldown, aliases);
            cmd.setEnabled(enabled);
            cmd.setScope(scope);
            if (commandMc != null) cmd.setCommandMc(commandMc);
            if (commandDs != null) cmd.setCommandDs(commandDs);
            // Empty lists also leave the constructor's values in place.
            if (!aliasesMc.isEmpty()) cmd.setAliasesMc(aliasesMc);
            if (!aliasesDs.isEmpty()) cmd.setAliasesDs(aliasesDs);
            if (permission != null) cmd.setPermission(permission);
            if (permMsg != null) cmd.setPermissionMessage(permMsg);
            if (!discordRoles.isEmpty()) cmd.setDiscordRoles(discordRoles);
            cmd.setSlash(slash);
            if (!slashOptions.isEmpty()) cmd.setSlashOptions(slashOptions);
            // The map key is lowercased but the command keeps the original key as its name. Two
            // entries that differ only in case collapse, and the later one replaces the earlier.
            result.put(key.toLowerCase(), cmd);
        }
        return result;
    }

    public void saveCommands(Map<String, CustomCommand> commands, FileConfiguration config) {
        // A command whose template is still what its entry resolves to keeps that entry's ".file"
        // key and template text, so a file reference stays one and later edits to the file apply.
        Map<String, String[]> sources = new HashMap<>();
        for (CustomCommand cmd : commands.values()) {
            String path = "commands." + cmd.getName();
            // Example: an entry with ".file: commands/a.txt" whose command template still equals
            // that file's text keeps the reference. Once the template is edited, it no longer
            // matches and is saved as inline text.
            if (config.contains(path) && resolveTemplate(path, config).equals(cmd.getTemplate())) {
                sources.put(cmd.getName(), new String[] {config.getString(path + ".file"), config.getString(path + ".template")});
            }
        }
        // Sources are collected before this clear because the clear removes the ".file" and
        // ".template" values that resolveTemplate reads.
        config.set("commands", null);
        for (CustomCommand cmd : commands.values()) {
            String path = "commands." + cmd.getName();
            String[] source = sources.get(cmd.getName());
            // source[0] is null when the entry had no ".file", and setting null leaves that key
            // unset.
            if (source != null) config.set(path + ".file", source[0]);
            config.set(path + ".template", source != null ? source[1] : cmd.getTemplate());
            config.set(path + ".description", cmd.getDescription());
            config.set(path + ".cooldown", cmd.getCooldown());
            config.set(path + ".aliases", cmd.getAliases());
            config.set(path + ".enabled", cmd.isEnabled());
            config.set(path + ".scope", cmd.getScope());
            // Written only when it differs from the name, and the comparison is case-sensitive.
            if (cmd.getCommandMc() != null && !cmd.getCommandMc().equals(cmd.getName()))
                config.set(path + ".command_mc", cmd.getCommandMc());
            if (cmd.getCommandDs() != null && !cmd.getCommandDs().equals(cmd.getName()))
                config.set(path + ".command_ds", cmd.getCommandDs());
            if (cmd.getAliasesMc() != null && !cmd.getAliasesMc().isEmpty())
                config.set(path + ".aliases_mc", cmd.getAliasesMc());
            if (cmd.getAliasesDs() != null && !cmd.getAliasesDs().isEmpty())
                config.set(path + ".aliases_ds", cmd.getAliasesDs());
            if (cmd.getPermission() != null)
                config.set(path + ".permission", cmd.getPermission());
            if (cmd.getPermissionMessage() != null)
                config.set(path + ".permission-message", cmd.getPermissionMessage());
            if (cmd.getDiscordRoles() != null && !cmd.getDiscordRoles().isEmpty())
                config.set(path + ".discord-roles", cmd.getDiscordRoles());
            config.set(path + ".slash", cmd.isSlash());
            List<CustomCommand.SlashOptionDef> opts = cmd.getSlashOptions();
            if (!opts.isEmpty()) {
                for (int i = 0; i < opts.size(); i++) {
                    CustomCommand.SlashOptionDef def = opts.get(i);
                    // Option keys are rewritten as opt0, opt1 and so on. The option name is saved
                    // explicitly, so loadCommands still gets the same name back.
                    String optPath = path + ".slash-options.opt" + i;
                    config.set(optPath + ".name", def.getName());
                    config.set(optPath + ".description", def.getDescription());
                    config.set(optPath + ".type", def.getType());
                    config.set(optPath + ".required", def.isRequired());
                }
            } else {
                config.set(path + ".slash-options", null);
            }
        }
        try {
            // A failed save is only logged, and the config object in memory already holds the new
            // values.
            config.save(commandsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save custom_commands.yml: " + e.getMessage());
        }
    }
}
