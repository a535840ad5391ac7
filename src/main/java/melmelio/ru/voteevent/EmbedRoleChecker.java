package melmelio.ru.voteevent;

import java.util.List;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

/**
 * Decides whether a guild member may use the creator features (!embed, its button and modal,
 * /zevent and /zcc in Discord): the member must hold a role listed in embed-creator-role-ids.
 */
public final class EmbedRoleChecker {

    private EmbedRoleChecker() {
    }

    public static boolean hasEmbedCreatorRole(Member member, VoteEventPlugin plugin) {
        // Read from config on every call, so a reloaded config applies at once. An empty list
        // lets no member pass.
        List<String> allowedRoleIds = plugin.getConfig().getStringList("embed-creator-role-ids");
        for (Role role : member.getRoles()) {
            if (allowedRoleIds.contains(role.getId())) {
                return true;
            }
        }
        return false;
    }
}
