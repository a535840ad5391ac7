/*
 * Starts linking a player's Minecraft account to a Discord account by handing out a one-time code
 * from the session manager. A player who is already linked is only told the linked account. A
 * player with a pending code is shown that same code again instead of a new one. A new code is
 * dropped after 5 minutes unless it was used or removed first, which the delayed task detects by
 * looking the code up again.
 */
package melmelio.ru.voteevent;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ZLinkCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    private final LinkingSessionManager sessionManager;

    public ZLinkCommand(VoteEventPlugin plugin, LinkManager linkManager, LinkingSessionManager sessionManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
        this.sessionManager = sessionManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Codes are tied to a player UUID, so only players can ask for one.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.only-players"));
            return true;
        }

        Player player = (Player) sender;
        UUID playerUuid = player.getUniqueId();

        // 1. Проверяем, не привязан ли уже игрок
        String currentDiscordId = linkManager.getDiscordId(playerUuid);
        if (currentDiscordId != null) {
            // A server without the bot cannot fetch the tag, so it shows the raw id.
            if (!plugin.hasDiscordBot()) {
                player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.already-linked-id").replace("%discord_id%", currentDiscordId));
                return true;
            }
            // The lookup is asynchronous, so the reply comes from the JDA callback; a user Discord
            // cannot return falls back to the raw id.
            plugin.getJDA().retrieveUserById(currentDiscordId).queue(
                    user -> player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.already-linked-tag").replace("%discord_tag%", user.getAsTag())),
                    e -> {
                        // Если пользователь Discord не найден (был удален)
                        player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.already-linked-id").replace("%discord_id%", currentDiscordId));
                        plugin.getLogger().warning(String.format(plugin.getLangManager().getMessage("plugin.error.voice-status-check"), currentDiscordId, e.getMessage()));
                    }
            );
            return true;
        }

        // 2. Проверяем, не ожидает ли уже игрок привязки
        if (sessionManager.hasPendingLink(playerUuid)) {
            String existingCode = sessionManager.getCodeForPlayer(playerUuid);
            player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.already-pending").replace("%code%", existingCode));
            return true;
        }

        // 3. Генерируем и отправляем код
        String code = sessionManager.generateCode(playerUuid);
        player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.instructions").replace("%code%", code));
        player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.code-timeout"));

        // 4. Устанавливаем таймер на истечение кода (5 минут = 6000 тиков)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Проверяем, был ли код использован или удален
            if (sessionManager.getPlayerUuidByCode(code) != null && sessionManager.getPlayerUuidByCode(code).equals(playerUuid)) {
                sessionManager.removeCode(code);
                // The code is removed even if the player has left; only the chat notice needs them
                // online.
                if (player.isOnline()) {
                    player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.code-expired"));
                }
                plugin.getLogger().info(String.format(plugin.getLangManager().getMessage("plugin.error.link-code-expire-fail"), player.getName()));
            }
        }, 6000L);

        return true;
    }
}
