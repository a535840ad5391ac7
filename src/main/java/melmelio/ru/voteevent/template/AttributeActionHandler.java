/*
 * Runs one attribute-changing template action, such as member.getAttribute("coins").increment(5),
 * against a DataStore. execute first picks the scope from the prefix. It then resolves the key
 * expression inside the first parentheses and the value expression inside the method call, both
 * through the TemplateContext. Member and player actions next look up their id from the context
 * variables; when only the other one is set, LinkManager maps between a Discord id and a Minecraft
 * UUID. Bot actions need no id.
 */
package melmelio.ru.voteevent.template;

import java.util.UUID;

import melmelio.ru.voteevent.LinkManager;

public class AttributeActionHandler {

    private final DataStore dataStore;
    /**
     * May be null; then a member or player id comes only from its own context variable, with no
     * lookup across accounts.
     */
    private final LinkManager linkManager;
    private final TemplateContext context;

    public AttributeActionHandler(DataStore dataStore, LinkManager linkManager, TemplateContext context) {
        this.dataStore = dataStore;
        this.linkManager = linkManager;
        this.context = context;
    }

    /**
     * Malformed syntax or an unknown method throws RuntimeException. A member or player target
     * with no id instead returns silently, and because the method name is checked only after an id
     * is found, an unknown method with no id also returns silently.
     */
    public void execute(String actionStr) {
        String targetType;
        if (actionStr.startsWith("member.")) {
            targetType = "member";
        } else if (actionStr.startsWith("player.")) {
            targetType = "player";
        } else if (actionStr.startsWith("bot.")) {
            targetType = "bot";
        } else {
            // With no prefix the whole string is parsed, and the target is member when a Discord
            // member id is set and bot otherwise; player is never chosen this way.
            String memberId = context.toString(context.getVariable("_discord_member_id"));
            targetType = (memberId != null && !memberId.isEmpty()) ? "member" : "bot";
        }
        String prefix = actionStr.startsWith("member.") ? "member." :
                actionStr.startsWith("player.") ? "player." :
                actionStr.startsWith("bot.") ? "bot." : "";
        // The word before the first ( is never checked. Trace:
        // player.getAttribute("coins").increment(5) leaves s = getAttribute("coins").increment(5),
        // the key expression "coins" between the parentheses, and after = .increment(5).
        String s = actionStr.substring(prefix.length());
        int open = s.indexOf('(');
        int close = context.findMatchingParen(s, open);
        if (close < 0) throw new RuntimeException("Unclosed ( in: " + actionStr);
        Object key = context.resolveExpression(s.substring(open + 1, close).trim());
        String after = s.substring(close + 1).trim();
        if (!after.startsWith(".")) throw new RuntimeException("Expected . after getAttribute() in: " + actionStr);
        after = after.substring(1).trim();
        int methodOpen = after.indexOf('(');
        if (methodOpen < 0) throw new RuntimeException("Expected method call in: " + actionStr);
        // Lowercased, so Update or INCREMENT match the cases below.
        String method = after.substring(0, methodOpen).trim().toLowerCase();
        // The last character of the remainder is dropped as the method's closing parenthesis;
        // increment(5) leaves the value expression 5.
        String valueExpr = after.substring(methodOpen + 1, after.length() - 1).trim();
        Object value = context.resolveExpression(valueExpr);
        String keyStr = context.toString(key);

        switch (targetType) {
            case "member": {
                String memberId = context.toString(context.getVariable("_discord_member_id"));
                // Member id missing: look it up from the player UUID through the account link.
                if ((memberId == null || memberId.isEmpty()) && linkManager != null) {
                    String playerUuid = context.toString(context.getVariable("_player_uuid"));
                    if (playerUuid != null && !playerUuid.isEmpty()) {
                        try {
                            memberId = linkManager.getDiscordId(UUID.fromString(playerUuid));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                if (memberId == null || memberId.isEmpty()) return;
                switch (method) {
                    case "update":
                        dataStore.setMemberAttribute(memberId, keyStr, value);
                        break;
                    case "increment": {
                        // A value that does not resolve to a Number counts as 0; DataStore still
                        // rewrites the current value as a long.
                        long amount = value instanceof Number ? ((Number) value).longValue() : 0;
                        dataStore.incMemberAttribute(memberId, keyStr, amount);
                        break;
                    }
                    case "decrement": {
                        long amount = value instanceof Number ? ((Number) value).longValue() : 0;
                        dataStore.decMemberAttribute(memberId, keyStr, amount);
                        break;
                    }
                    default:
                        throw new RuntimeException("Unknown attribute method: " + method);
                }
                break;
            }
            case "player": {
                String playerUuid = context.toString(context.getVariable("_player_uuid"));
                if ((playerUuid == null || playerUuid.isEmpty()) && linkManager != null) {
                    String memberId = context.toString(context.getVariable("_discord_member_id"));
                    if (memberId != null && !memberId.isEmpty()) {
                        // Reverse lookup from Discord id to Minecraft UUID; no exception is caught
                        // on this path.
                        playerUuid = linkManager.getMinecraftUuid(memberId);
                    }
                }
                if (playerUuid == null || playerUuid.isEmpty()) return;
                switch (method) {
                    case "update":
                        dataStore.setPlayerAttribute(playerUuid, keyStr, value);
                        break;
                    case "increment": {
                        long amount = value instanceof Number ? ((Number) value).longValue() : 0;
                        dataStore.incPlayerAttribute(playerUuid, keyStr, amount);
                        break;
                    }
                    case "decrement": {
                        long amount = value instanceof Number ? ((Number) value).longValue() : 0;
                        dataStore.decPlayerAttribute(playerUuid, keyStr, amount);
                        break;
                    }
                    default:
                        throw new RuntimeException("Unknown attribute method: " + method);
                }
                break;
            }
            case "bot": {
                // Bot attributes have one global scope, so no id is looked up.
                switch (method) {
                    case "update":
                        dataStore.setBotAttribute(keyStr, value);
                        break;
                    case "increment": {
                        long amount = value instanceof Number ? ((Number) value).longValue() : 0;
                        dataStore.incBotAttribute(keyStr, amount);
                        break;
                    }
                    case "decrement": {
                        long amount = value instanceof Number ? ((Number) value).longValue() : 0;
                        dataStore.decBotAttribute(keyStr, amount);
                        break;
                    }
                    default:
                        throw new RuntimeException("Unknown attribute method: " + method);
                }
                break;
            }
        }
    }
}
