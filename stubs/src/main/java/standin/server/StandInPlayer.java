// Stand-in for a connected Minecraft client (the Paper API's Player): prints what it is sent into the server output.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.entity.Player;

/**
 * A player with an offline-mode UUID. Ops hold every permission, others none. Messages show in
 * the output as "[name] text"; a chat component's link as " &lt;click: URL&gt;".
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private volatile boolean online;

    StandInPlayer(StandInServer server, String name, boolean op, boolean online) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
        this.op = op;
        this.online = online;
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] ", message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                String url = clickUrl(components);
                String text = BaseComponent.toPlainText(components);
                StandInPlayer.this.sendMessage(url == null ? text : text + " <click: " + url + ">");
            }
        };
    }

    private static String clickUrl(BaseComponent[] components) {
        for (BaseComponent c : components) {
            ClickEvent click = c.getClickEvent();
            if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL) {
                return click.getValue();
            }
            if (c.getExtra() != null) {
                String inner = clickUrl(c.getExtra().toArray(new BaseComponent[0]));
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
