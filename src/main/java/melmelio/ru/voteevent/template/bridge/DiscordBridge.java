/*
 * Registers "discord." actions in a TemplateContext and forwards each one to an embed or role
 * service it owns. Every action does nothing when there is no JDA instance or it gets too few
 * arguments. Actions that post or change roles look up the guild by id at call time and skip when
 * it is missing. The reaction, button and select_menu actions only queue items in the shared embed
 * service, and those items go out with its next rich embed, such as one from discord.embed.
 */
package melmelio.ru.voteevent.template.bridge;

import java.util.Map;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;

import melmelio.ru.voteevent.template.TemplateContext;

public class DiscordBridge {
    private final JDA jda;
    private final String guildId;
    private final DiscordEmbedService embedService = new DiscordEmbedService();
    private final DiscordRoleService roleService = new DiscordRoleService();

    public DiscordBridge(JDA jda, String guildId) {
        this.jda = jda;
        this.guildId = guildId;
    }

    /**
     * registerActions does not check this; without JDA its actions are still registered but do
     * nothing.
     */
    public boolean isAvailable() {
        return jda != null;
    }

    public void registerActions(TemplateContext ctx) {
        // Arguments are the channel id and then the message text, both converted with
        // ctx.toString.
        ctx.registerAction("discord.send", args -> {
            if (jda != null && args.size() >= 2) {
                Guild g = jda.getGuildById(guildId);
                if (g != null) embedService.sendMessage(g, ctx.toString(args.get(0)), ctx.toString(args.get(1)));
            }
        });

        ctx.registerAction("discord.embed", args -> {
            if (jda != null && !args.isEmpty()) {
                Guild g = jda.getGuildById(guildId);
                if (g != null) {
                    // All arguments go to parseOptions, which reads a leading string as the
                    // channel id and key=value pairs as options.
                    Map<String, Object> opts = embedService.parseOptions(args);
                    embedService.sendRichEmbed(g, opts);
                }
            }
        });

        ctx.registerAction("discord.reaction", args -> {
            if (jda != null && !args.isEmpty()) {
                // Needs no guild, because the emoji only waits in the embed service.
                embedService.addReaction(ctx.toString(args.get(0)));
            }
        });

        ctx.registerAction("discord.button", args -> {
            if (jda != null && args.size() >= 3) {
                String style = ctx.toString(args.get(0));
                String id = ctx.toString(args.get(1));
                String label = ctx.toString(args.get(2));
                // Arguments are style, id, label, an optional emoji and an optional disabled flag;
                // the flag counts when ctx.isTruthy accepts it.
                String emoji = args.size() > 3 ? ctx.toString(args.get(3)) : null;
                boolean disabled = args.size() > 4 && ctx.isTruthy(args.get(4));
                embedService.addPendingButton(style, id, label, emoji, disabled);
            }
        });

        ctx.registerAction("discord.select_menu", args -> {
            if (jda != null && args.size() >= 4) {
                String embedId = ctx.toString(args.get(0));
                String menuId = ctx.toString(args.get(1));
                String placeholder = ctx.toString(args.get(2));
                String actionUuid = ctx.toString(args.get(3));
                // The second to fourth arguments become the menu id, the placeholder and the value
                // of its single option.
                embedService.addPendingSelectMenu(menuId, placeholder, actionUuid);
            }
        });

        ctx.registerAction("discord.role_add", args -> {
            if (jda != null && args.size() >= 2) {
                Guild g = jda.getGuildById(guildId);
                // The role argument is passed on unconverted, and discord.role_give does exactly
                // the same.
                if (g != null) roleService.addRoles(g, ctx.toString(args.get(0)), args.get(1));
            }
        });

        ctx.registerAction("discord.role_give", args -> {
            if (jda != null && args.size() >= 2) {
                Guild g = jda.getGuildById(guildId);
                if (g != null) roleService.addRoles(g, ctx.toString(args.get(0)), args.get(1));
            }
        });

        ctx.registerAction("discord.role_remove", args -> {
            if (jda != null && args.size() >= 2) {
                Guild g = jda.getGuildById(guildId);
                // discord.role_delete behaves the same as this action.
                if (g != null) roleService.removeRoles(g, ctx.toString(args.get(0)), args.get(1));
            }
        });

        ctx.registerAction("discord.role_delete", args -> {
            if (jda != null && args.size() >= 2) {
                Guild g = jda.getGuildById(guildId);
                if (g != null) roleService.removeRoles(g, ctx.toString(args.get(0)), args.get(1));
            }
        });
    }
}
