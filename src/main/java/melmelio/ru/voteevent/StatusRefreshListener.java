/*
 * Re-applies the bot status on every player join and quit.
 */
package melmelio.ru.voteevent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class StatusRefreshListener implements Listener {

    private final BotStatusManager botStatusManager;

    public StatusRefreshListener(BotStatusManager botStatusManager) {
        this.botStatusManager = botStatusManager;
    }

    /**
     * MONITOR priority runs after all other handlers, so the status is recomputed once the event's
     * outcome is final.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        botStatusManager.apply();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        botStatusManager.apply();
    }
}
