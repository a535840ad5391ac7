/*
 * A PlaceholderAPI expansion that answers %nexorvane_in_vc% with a configured text telling whether
 * the player's linked Discord account is in a voice channel of the configured guild. It gets the
 * Discord ID from LinkManager, fetches the member from Discord and reads its voice state. Built-in
 * texts are used when a config message is missing.
 */
package melmelio.ru.voteevent;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.UserSnowflake;

import org.bukkit.OfflinePlayer;

public class VoiceChannelPlaceholder extends PlaceholderExpansion {

    private final VoteEventPlugin plugin;
    private final JDA jda;
    private final LinkManager linkManager;

    public VoiceChannelPlaceholder(VoteEventPlugin plugin, JDA jda, LinkManager linkManager) {
        this.plugin = plugin;
        this.jda = jda;
        this.linkManager = linkManager;
    }

    @Override
    public String getIdentifier() {
        return "nexorvane"; // Идентификатор под которым будет работать плейсхолдер: %nexorvane_in_vc%
    }

    @Override
    public String getAuthor() {
        return "nexorvane";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean persist() {
        return true; // Расширение должно оставаться зарегистрированным при перезагрузке PlaceholderAPI
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Without a player there is no account to look up, so there is no answer.
        if (player == null) {
            return null;
        }

        // Any other parameter falls through to the null at the end.
        if (params.equals("in_vc")) {
            // Получаем Discord ID для данного игрока Minecraft
            String discordId = linkManager.getDiscordId(player.getUniqueId());

            // An empty stored ID also counts as not linked.
            if (discordId == null || discordId.isEmpty()) {
                return plugin.getConfig().getString("placeholder-messages.not-linked", "Не привязан");
            }

            // Получаем гильдию по ID
            Guild guild = jda.getGuildById(plugin.getConfig().getString("guild-id"));
            if (guild == null) {
                plugin.getLogger().warning("Could not find Discord guild with ID: " + plugin.getConfig().getString("guild-id") + " for placeholder request from " + player.getName());
                return plugin.getConfig().getString("placeholder-messages.guild-not-found", "Ошибка сервера");
            }

            // Получаем участника гильдии по его Discord ID
            try {
                // complete() waits on the calling thread for Discord's reply, so every request
                // makes its own lookup. An unknown member or a failed request lands in the catch
                // below.
                Member member = guild.retrieveMember(UserSnowflake.fromId(discordId)).complete();

                // A member with no voice state is reported as not in a voice channel.
                if (member != null && member.getVoiceState() != null && member.getVoiceState().inAudioChannel()) {
                    return plugin.getConfig().getString("placeholder-messages.in-vc", "В голосовом канале");
                } else {
                    return plugin.getConfig().getString("placeholder-messages.not-in-vc", "Не в голосовом канале");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Ошибка при проверке статуса голосового канала для " + player.getName() + " (Discord ID: " + discordId + "): " + e.getMessage());
                return plugin.getConfig().getString("placeholder-messages.error", "Ошибка");
            }
        }

        return null;
    }
}
