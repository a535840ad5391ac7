/*
 * Removes the Discord link of the player who runs the command, after the link manager confirms
 * that one exists.
 */
package melmelio.ru.voteevent;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ZUnlinkCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;

    public ZUnlinkCommand(VoteEventPlugin plugin, LinkManager linkManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players have no UUID to unlink.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zunlink.only-players"));
            return true;
        }

        Player player = (Player) sender;
        UUID playerUuid = player.getUniqueId();

        // Checking first gives the player a not-linked message instead of calling unlinkAccount
        // when there is nothing to remove.
        if (linkManager.getDiscordId(playerUuid) == null) {
            player.sendMessage(plugin.getLangManager().getMessage("minecraft.zunlink.not-linked"));
            return true;
        }

        linkManager.unlinkAccount(playerUuid);
        player.sendMessage(plugin.getLangManager().getMessage("minecraft.zunlink.success"));
        return true;
    }
}
