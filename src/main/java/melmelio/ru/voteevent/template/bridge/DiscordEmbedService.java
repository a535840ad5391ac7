/*
 * Builds and sends Discord messages and embeds through JDA, keeping buttons, select menus and
 * reactions queued between calls. Template actions add items to the three pending lists one at a
 * time. sendRichEmbed builds an embed from an option map, attaches the queued buttons and menus as
 * components, adds the queued reactions once the message exists, and empties all three lists.
 * sendSimpleEmbed drains only the buttons. parseOptions turns template arguments into the map that
 * sendRichEmbed reads. All sends are queued with JDA and finish asynchronously.
 */
package melmelio.ru.voteevent.template.bridge;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.ItemComponent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.selections.StringSelectMenu;

public class DiscordEmbedService {
    /**
     * These lists are shared by every caller of this instance, and entries stay until a send
     * drains them.
     */
    private final List<String> pendingReactions = new ArrayList<>();
    private final List<Button> pendingButtons = new ArrayList<>();
    private final List<StringSelectMenu> pendingMenus = new ArrayList<>();

    public void addReaction(String emoji) {
        pendingReactions.add(emoji);
    }

    public void addPendingButton(String style, String id, String label, String emoji, boolean disabled) {
        // Styles match case-insensitively and unknown ones fall back to secondary. For LINK,
        // Button.link takes the id argument as the URL.
        Button btn = switch (style.toUpperCase()) {
            case "PRIMARY" -> Button.primary(id, label);
            case "SECONDARY" -> Button.secondary(id, label);
            case "SUCCESS" -> Button.success(id, label);
            case "DANGER" -> Button.danger(id, label);
            case "LINK" -> Button.link(id, label);
            default -> Button.secondary(id, label);
        };
        // The literal text "null" is skipped as well as a real null.
        if (emoji != null && !emoji.equals("null")) btn = btn.withEmoji(Emoji.fromFormatted(emoji));
        if (disabled) btn = btn.asDisabled();
        pendingButtons.add(btn);
    }

    public void addPendingSelectMenu(String id, String placeholder, String actionUuid) {
        StringSelectMenu.Builder menu = StringSelectMenu.create(id);
        menu.setPlaceholder(placeholder);
        // Discord needs at least one option: the menu offers its action, labelled like the menu.
        menu.addOption(placeholder, actionUuid);
        pendingMenus.add(menu.build());
    }

    public void sendMessage(Guild guild, String channelId, String msg) {
        TextChannel channel = guild.getTextChannelById(channelId);
        // An unknown channel is skipped silently. queue() does not block and reports nothing back
        // to the caller.
        if (channel != null) channel.sendMessage(msg).queue();
    }

    public void sendRichEmbed(Guild guild, Map<String, Object> opts) {
        String channelId = (String) opts.getOrDefault("channel", "");
        TextChannel channel = guild.getTextChannelById(channelId);
        if (channel == null) return;

        EmbedBuilder eb = new EmbedBuilder();

        String content = (String) opts.get("content");
        String title = (String) opts.get("title");
        String titleUrl = (String) opts.get("titleUrl");
        String description = (String) opts.get("description");

        // Content goes out as a separate plain message ahead of the embed. With no title or
        // description the method stops here, and pending items stay queued.
        if (content != null && !content.isEmpty()) {
            channel.sendMessage(content).queue();
            if (title == null && description == null) return;
        }

        if (title != null) {
            if (titleUrl != null && !titleUrl.isEmpty()) {
                eb.setTitle(title, titleUrl);
            } else {
                eb.setTitle(title);
            }
        }

        String desc = (String) opts.get("description");
        // The appended text is used only when a description exists: "Votes" with appendDescription
        // ": 5" gives "Votes: 5".
        if (opts.containsKey("appendDescription") && desc != null) {
            desc = desc + opts.get("appendDescription");
        }
        if (desc != null) {
            eb.setDescription(desc);
        }

        if (opts.containsKey("color")) {
            try {
                // Color.decode reads forms such as "#FF8800" or "0xFF8800". Text it cannot decode
                // leaves the embed uncoloured.
                eb.setColor(Color.decode((String) opts.get("color")));
            } catch (Exception ignored) {}
        }

        if (opts.containsKey("timestamp")) {
            try {
                // Expects epoch milliseconds as a Long, which is how parseOptions stores it; any
                // other value is ignored.
                eb.setTimestamp(new Date((Long) opts.get("timestamp")).toInstant());
            } catch (Exception ignored) {}
        }

        if (opts.containsKey("thumbnail")) {
            eb.setThumbnail((String) opts.get("thumbnail"));
        }

        if (opts.containsKey("image")) {
            eb.setImage((String) opts.get("image"));
        }

        if (opts.containsKey("author")) {
            // With a URL the author name becomes a link and may also carry the icon. An icon alone
            // is set without a link, and otherwise only the name is shown.
            String authorIcon = (String) opts.getOrDefault("authorIcon", null);
            String authorUrl = (String) opts.getOrDefault("authorUrl", null);
            if (authorUrl != null) {
                eb.setAuthor((String) opts.get("author"), authorUrl, authorIcon);
            } else if (authorIcon != null) {
                eb.setAuthor((String) opts.get("author"), null, authorIcon);
            } else {
                eb.setAuthor((String) opts.get("author"));
            }
        }

        if (opts.containsKey("footer")) {
            String footerIcon = (String) opts.getOrDefault("footerIcon", null);
            if (footerIcon != null) {
                eb.setFooter((String) opts.get("footer"), footerIcon);
            } else {
                eb.setFooter((String) opts.get("footer"));
            }
        }

        List<List<String>> fieldsList = (List<List<String>>) opts.getOrDefault("fields", Collections.emptyList());
        // Each field is a list of name, value and an optional inline flag. Missing entries become
        // empty text, and only "true" in any case makes a field inline.
        for (List<String> f : fieldsList) {
            String name = f.size() > 0 ? f.get(0) : "";
            String value = f.size() > 1 ? f.get(1) : "";
            boolean inline = f.size() > 2 && "true".equalsIgnoreCase(f.get(2));
            eb.addField(name, value, inline);
        }

        // Built before the pending items are taken, so an embed JDA refuses leaves them queued.
        MessageEmbed embed = eb.build();

        List<ItemComponent> components = new ArrayList<>();

        List<List<String>> buttonsList = (List<List<String>>) opts.getOrDefault("buttons", Collections.emptyList());
        for (List<String> b : buttonsList) {
            // Buttons from the options need style, id and label, so shorter entries are dropped.
            if (b.size() >= 3) {
                components.add(buildButton(b));
            }
        }

        // Buttons from options come first, then pending buttons, then pending menus. Rows hold at
        // most five buttons, and a menu fills a row of its own.
        components.addAll(pendingButtons);
        pendingButtons.clear();

        components.addAll(pendingMenus);
        pendingMenus.clear();

        // The reactions are copied into a new list because the callback below runs after the send,
        // when pendingReactions has been cleared and may hold new entries.
        List<String> reactions = new ArrayList<>((List<String>) opts.getOrDefault("reactions", Collections.emptyList()));
        reactions.addAll(pendingReactions);
        pendingReactions.clear();

        if (!components.isEmpty()) {
            // Reactions are added inside the success callback, once the message exists, and each
            // one is a separate queued request.
            channel.sendMessageEmbeds(embed).setComponents(ActionRow.partitionOf(components)).queue(m -> {
                for (String r : reactions) m.addReaction(Emoji.fromFormatted(r)).queue();
            });
        } else {
            channel.sendMessageEmbeds(embed).queue(m -> {
                for (String r : reactions) m.addReaction(Emoji.fromFormatted(r)).queue();
            });
        }
    }

    /**
     * A smaller embed sender that takes fields as maps with name, value and inline keys. It
     * attaches and clears only pending buttons, so queued menus and reactions wait for the next
     * rich embed.
     */
    public void sendSimpleEmbed(Guild guild, Map<String, Object> opts) {
        String channelId = (String) opts.getOrDefault("channel", "");
        TextChannel channel = guild.getTextChannelById(channelId);
        if (channel == null) return;

        EmbedBuilder eb = new EmbedBuilder();

        if (opts.containsKey("title")) eb.setTitle((String) opts.get("title"));
        if (opts.containsKey("description")) eb.setDescription((String) opts.get("description"));
        if (opts.containsKey("color")) {
            try {
                eb.setColor(Color.decode((String) opts.get("color")));
            } catch (Exception ignored) {}
        }
        if (opts.containsKey("thumbnail")) eb.setThumbnail((String) opts.get("thumbnail"));
        if (opts.containsKey("image")) eb.setImage((String) opts.get("image"));

        List<Map<String, Object>> fieldsList = (List<Map<String, Object>>) opts.getOrDefault("fields", Collections.emptyList());
        for (Map<String, Object> field : fieldsList) {
            String name = (String) field.getOrDefault("name", "");
            String value = (String) field.getOrDefault("value", "");
            Object inlineVal = field.getOrDefault("inline", false);
            // Inline is accepted as a Boolean or as any value whose text is exactly "true".
            boolean inline = inlineVal instanceof Boolean ? (Boolean) inlineVal : "true".equals(String.valueOf(inlineVal));
            eb.addField(name, value, inline);
        }

        MessageEmbed embed = eb.build();
        List<Button> buttons = new ArrayList<>(pendingButtons);
        pendingButtons.clear();

        if (!buttons.isEmpty()) {
            channel.sendMessageEmbeds(embed).setComponents(ActionRow.partitionOf(buttons)).queue();
        } else {
            channel.sendMessageEmbeds(embed).queue();
        }
    }

    public Map<String, Object> parseOptions(List<Object> args) {
        Map<String, Object> opts = new HashMap<>();
        if (args.isEmpty()) return opts;

        // A leading String is taken as the channel id even when it has the form key=value, and in
        // that case it is also parsed below as an option.
        if (args.get(0) instanceof String) {
            opts.put("channel", args.get(0));
        }

        for (Object arg : args) {
            String s = String.valueOf(arg);
            int eqIdx = s.indexOf('=');
            // Arguments with no '=' are skipped, and so are ones beginning with '=', such as "=x"
            // where eqIdx is 0.
            if (eqIdx <= 0) continue;

            // Keys are lower-cased, so "Title=Vote" and "title=Vote" set the same option, and a
            // later duplicate replaces an earlier one.
            String key = s.substring(0, eqIdx).trim().toLowerCase();
            String val = s.substring(eqIdx + 1).trim();

            // One pair of matching outer quotes is removed: "title = 'Vote now'" gives key "title"
            // with value "Vote now".
            if ((val.startsWith("'") && val.endsWith("'")) || (val.startsWith("\"") && val.endsWith("\""))) {
                val = val.substring(1, val.length() - 1);
            }

            switch (key) {
                case "fields" -> opts.put("fields", parseFieldList(val));
                case "buttons" -> opts.put("buttons", parseButtonList(val));
                case "reactions" -> opts.put("reactions", parseReactionList(val));
                case "timestamp" -> {
                    // "now" becomes the current epoch milliseconds. Text that is not a whole
                    // number leaves no timestamp set.
                    if ("now".equalsIgnoreCase(val)) {
                        opts.put("timestamp", System.currentTimeMillis());
                    } else {
                        try {
                            opts.put("timestamp", Long.parseLong(val));
                        } catch (Exception ignored) {}
                    }
                }
                // These keys are mapped back to the camel-case names that sendRichEmbed reads,
                // because the key was lower-cased above.
                case "titleurl" -> opts.put("titleUrl", val);
                case "authoricon" -> opts.put("authorIcon", val);
                case "authorurl" -> opts.put("authorUrl", val);
                case "footericon" -> opts.put("footerIcon", val);
                case "appenddescription" -> opts.put("appendDescription", val);
                // Other keys, such as title, color, footer or author, are kept lower-cased.
                default -> opts.put(key, val);
            }
        }

        return opts;
    }

    /**
     * Entries are split by ';' and their parts by ',', so "Votes,12,true;Time,5m" gives [[Votes,
     * 12, true], [Time, 5m]]. Blank parts are dropped, so "a,,b" becomes [a, b] and the later
     * parts shift left.
     */
    private List<List<String>> parseFieldList(String val) {
        List<List<String>> list = new ArrayList<>();
        for (String part : val.split(";")) {
            List<String> f = new ArrayList<>();
            for (String p : part.split(",")) {
                String t = p.trim();
                if (!t.isEmpty()) f.add(t);
            }
            if (!f.isEmpty()) list.add(f);
        }
        return list;
    }

    /**
     * Uses the same format as fields: "primary,yes,Yes;danger,no,No" gives two buttons.
     */
    private List<List<String>> parseButtonList(String val) {
        List<List<String>> list = new ArrayList<>();
        for (String part : val.split(";")) {
            List<String> b = new ArrayList<>();
            for (String p : part.split(",")) {
                String t = p.trim();
                if (!t.isEmpty()) b.add(t);
            }
            if (!b.isEmpty()) list.add(b);
        }
        return list;
    }

    private List<String> parseReactionList(String val) {
        List<String> list = new ArrayList<>();
        for (String part : val.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) list.add(t);
        }
        return list;
    }

    /**
     * The caller guarantees at least three entries. Entry four is an emoji, and entry five
     * disables the button only when it is "true" in any case.
     */
    private Button buildButton(List<String> b) {
        String style = b.get(0);
        String id = b.get(1);
        String label = b.get(2);
        String emoji = b.size() > 3 ? b.get(3) : null;
        boolean disabled = b.size() > 4 && "true".equalsIgnoreCase(b.get(4));

        Button btn = switch (style.toUpperCase()) {
            case "PRIMARY" -> Button.primary(id, label);
            case "SECONDARY" -> Button.secondary(id, label);
            case "SUCCESS" -> Button.success(id, label);
            case "DANGER" -> Button.danger(id, label);
            case "LINK" -> Button.link(id, label);
            default -> Button.secondary(id, label);
        };

        // Empty emoji text is skipped here, whereas addPendingButton skips the text "null".
        if (emoji != null && !emoji.isEmpty()) btn = btn.withEmoji(Emoji.fromFormatted(emoji));
        if (disabled) btn = btn.asDisabled();
        return btn;
    }
}
