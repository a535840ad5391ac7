package melmelio.ru.voteevent.template.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;

/**
 * Gives and takes guild roles for the discord.role_* template actions. The roles argument is one
 * role id or a list of them, as a template passes it.
 */
public class DiscordRoleService {

    public void addRoles(Guild guild, String memberId, Object roles) {
        for (Role role : resolveRoles(guild, roles)) {
            guild.addRoleToMember(UserSnowflake.fromId(memberId), role).queue();
        }
    }

    public void removeRoles(Guild guild, String memberId, Object roles) {
        for (Role role : resolveRoles(guild, roles)) {
            guild.removeRoleFromMember(UserSnowflake.fromId(memberId), role).queue();
        }
    }

    // Ids the guild does not know are skipped, so one stale id does not stop the others.
    private List<Role> resolveRoles(Guild guild, Object roles) {
        Collection<?> ids = roles instanceof Collection<?> list ? list : Collections.singletonList(roles);
        List<Role> found = new ArrayList<>();
        for (Object id : ids) {
            // Template numbers arrive as Double, whose text form ("3001.0") is no snowflake.
            String text = id instanceof Number n ? String.valueOf(n.longValue()) : String.valueOf(id);
            Role role = guild.getRoleById(text);
            if (role != null) found.add(role);
        }
        return found;
    }
}
