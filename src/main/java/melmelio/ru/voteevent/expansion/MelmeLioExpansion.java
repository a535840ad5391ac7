/*
 * Provides a PlaceholderAPI placeholder, "in_vc", that reports whether a player's linked Discord
 * account is in a voice channel of the configured guild. On each request it first checks a
 * per-player cache. On a miss, it resolves the Discord id through LinkManager, finds the guild
 * through JDA, starts an asynchronous member lookup and returns the "checking" message at once.
 * The lookup callback stores the localized outcome in the cache, so a later request returns it. A
 * repeating asynchronous task empties the cache, which forces fresh lookups.
 */
package melmelio.ru.voteevent.expansion;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.dv8tion.jda.api.entities.Guild;

import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitRunnable;

import melmelio.ru.voteevent.LinkManager;
import melmelio.ru.voteevent.VoteEventPlugin;

public class MelmeLioExpansion extends PlaceholderExpansion {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    /**
     * Holds already-localized text per player UUID. It is concurrent because JDA callbacks write
     * to it, the timer task clears it, and placeholder requests read it, each on its own thread.
     */
    private final ConcurrentHashMap<UUID, String> cachedStates = new ConcurrentHashMap<>();

    public MelmeLioExpansion(VoteEventPlugin plugin, LinkManager linkManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;

        // The first clear happens after 1200 ticks, then again every 1200 ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                cachedStates.clear();
            }
        }.runTaskTimerAsynchronously(plugin, 1200L, 1200L); // 1 минута
    }

    @Override
    public String getIdentifier() {
        return "melmelio";
    }

    @Override
    public String getAuthor() {
        return "VoteEventDev";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) {
            return plugin.getLangManager().getMessage("placeholder-messages.error");
        }

        // Only "in_vc" is handled, case-insensitively; any other parameter reaches the final null,
        // which PlaceholderAPI treats as an unknown placeholder.
        if (params.equalsIgnoreCase("in_vc")) {
            String cachedState = cachedStates.get(player.getUniqueId());
            if (cachedState != null) {
                return cachedState;
            }

            // The not-linked and guild-missing answers are returned without caching, so every
            // request repeats these checks.
            String discordId = linkManager.getDiscordId(player.getUniqueId());
            if (discordId == null) {
                return plugin.getLangManager().getMessage("placeholder-messages.not-linked");
            }

            String guildId = plugin.getConfig().getString("main-discord-guild-id");
            if (guildId == null || guildId.isEmpty()) {
                return plugin.getLangManager().getMessage("placeholder-messages.guild-not-found");
            }

            Guild guild = plugin.getJDA().getGuildById(guildId);
            if (guild == null) {
                return plugin.getLangManager().getMessage("placeholder-messages.guild-not-found");
            }

            // Until the callback fills the cache, each repeat request for this player starts
            // another lookup.
            guild.retrieveMemberById(discordId).queue(
                    member -> {
                        String result;
                        // A member with no voice state, or one outside any audio channel, counts
                        // as not in voice.
                        if (member != null && member.getVoiceState() != null && member.getVoiceState().inAudioChannel()) {
                            result = plugin.getLangManager().getMessage("placeholder-messages.in-vc");
                        } else {
                            result = plugin.getLangManager().getMessage("placeholder-messages.not-in-vc");
                        }
                        cachedStates.put(player.getUniqueId(), result);
                    },
                    failure -> {
                        plugin.getLogger().severe(String.format(plugin.getLangManager().getMessage("plugin.error.voice-status-check"), player.getName(), discordId, failure.getMessage()));
                        // Caching the error text shows it until the next periodic clear, instead
                        // of retrying on every request.
                        cachedStates.put(player.getUniqueId(), plugin.getLangManager().getMessage("placeholder-messages.error"));
                    }
            );

            return plugin.getLangManager().getMessage("placeholder-messages.checking");
        }

        return null;
    }
}
