/*
 * Keeps bot, member and player attributes in three YAML files in the plugin's data folder, each
 * loaded once at construction and kept in memory. Reads come from memory. Every setter changes the
 * in-memory configuration and then writes that whole file at once. Member and player values sit
 * under a section named by the id, so each id's keys can be listed.
 */
package melmelio.ru.voteevent.template;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class YamlDataStorage implements DataStorage {
    private final Plugin plugin;
    private final File botFile, memberFile, playerFile;
    private YamlConfiguration botConfig, memberConfig, playerConfig;

    public YamlDataStorage(Plugin plugin) {
        this.plugin = plugin;
        this.botFile = new File(plugin.getDataFolder(), "bot_attributes.yml");
        this.memberFile = new File(plugin.getDataFolder(), "member_attributes.yml");
        this.playerFile = new File(plugin.getDataFolder(), "player_attributes.yml");
        // Bukkit returns an empty configuration for a file that does not exist yet, so a first run
        // starts with no attributes.
        this.botConfig = YamlConfiguration.loadConfiguration(botFile);
        this.memberConfig = YamlConfiguration.loadConfiguration(memberFile);
        this.playerConfig = YamlConfiguration.loadConfiguration(playerFile);
    }

    @Override public Object getBotAttribute(String key) { return botConfig.get(key); }
    @Override public void setBotAttribute(String key, Object value) {
        botConfig.set(key, value); save(botConfig, botFile);
    }
    @Override public Set<String> getBotAttributeKeys() { return botConfig.getKeys(false); }

    @Override public Object getMemberAttribute(String memberId, String key) {
        // The dot is Bukkit's path separator. Member "42" with key "score" uses path "42.score",
        // which getMemberAttributeKeys("42") then lists as "score".
        return memberConfig.get(memberId + "." + key);
    }
    @Override public void setMemberAttribute(String memberId, String key, Object value) {
        // Setting null removes the entry, following Bukkit's set rules.
        memberConfig.set(memberId + "." + key, value); save(memberConfig, memberFile);
    }
    @Override public Set<String> getMemberAttributeKeys(String memberId) {
        ConfigurationSection sec = memberConfig.getConfigurationSection(memberId);
        return sec != null ? sec.getKeys(false) : Collections.emptySet();
    }

    @Override public Object getPlayerAttribute(String uuid, String key) {
        return playerConfig.get(uuid + "." + key);
    }
    @Override public void setPlayerAttribute(String uuid, String key, Object value) {
        playerConfig.set(uuid + "." + key, value); save(playerConfig, playerFile);
    }
    @Override public Set<String> getPlayerAttributeKeys(String uuid) {
        ConfigurationSection sec = playerConfig.getConfigurationSection(uuid);
        return sec != null ? sec.getKeys(false) : Collections.emptySet();
    }
    @Override public Set<String> getAllPlayerKeys() {
        Set<String> keys = playerConfig.getKeys(false);
        return keys != null ? keys : Collections.emptySet();
    }

    /**
     * There is nothing to release, because each setter has already written its file.
     */
    @Override public void close() {}

    private void save(YamlConfiguration config, File file) {
        // A failed write is only logged, so the change exists only in memory until a later save of
        // that file succeeds.
        try { config.save(file); }
        catch (IOException e) { plugin.getLogger().warning("Failed to save " + file.getName() + ": " + e.getMessage()); }
    }
}
