package melmelio.ru.voteevent.customcommands;

import java.util.ArrayList;
import java.util.List;

/**
 * One custom command as custom_commands.yml describes it: its template plus the names, scope and
 * access rules it runs under in game and in Discord.
 */
public class CustomCommand {

    private final String name;
    private final String template;
    private final String description;
    private final int cooldown;
    private final List<String> aliases;
    private boolean enabled = true;
    private String scope = "all";
    // Both side names default to the command's own name, as saveCommands expects.
    private String commandMc;
    private String commandDs;
    private List<String> aliasesMc;
    private List<String> aliasesDs;
    private String permission;
    private String permissionMessage;
    private List<String> discordRoles = new ArrayList<>();
    private boolean slash;
    private List<SlashOptionDef> slashOptions = new ArrayList<>();

    public CustomCommand(String name, String template, String description, int cooldown, List<String> aliases) {
        this.name = name;
        this.template = template;
        this.description = description;
        this.cooldown = cooldown;
        this.aliases = aliases;
        this.commandMc = name;
        this.commandDs = name;
        this.aliasesMc = aliases;
        this.aliasesDs = aliases;
    }

    public String getName() { return name; }
    public String getTemplate() { return template; }
    public String getDescription() { return description; }
    /** Seconds between two runs by the same sender. */
    public int getCooldown() { return cooldown; }
    public List<String> getAliases() { return aliases; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /** "all", "minecraft" or "discord". */
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getCommandMc() { return commandMc; }
    public void setCommandMc(String commandMc) { this.commandMc = commandMc; }
    public String getCommandDs() { return commandDs; }
    public void setCommandDs(String commandDs) { this.commandDs = commandDs; }
    public List<String> getAliasesMc() { return aliasesMc; }
    public void setAliasesMc(List<String> aliasesMc) { this.aliasesMc = aliasesMc; }
    public List<String> getAliasesDs() { return aliasesDs; }
    public void setAliasesDs(List<String> aliasesDs) { this.aliasesDs = aliasesDs; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermissionMessage() { return permissionMessage; }
    public void setPermissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; }
    public List<String> getDiscordRoles() { return discordRoles; }
    public void setDiscordRoles(List<String> discordRoles) { this.discordRoles = discordRoles; }
    public boolean isSlash() { return slash; }
    public void setSlash(boolean slash) { this.slash = slash; }
    public List<SlashOptionDef> getSlashOptions() { return slashOptions; }
    public void setSlashOptions(List<SlashOptionDef> slashOptions) { this.slashOptions = slashOptions; }

    /**
     * One option of the command's Discord slash form; its value is passed as a positional
     * argument.
     */
    public static class SlashOptionDef {
        private String name;
        private String description;
        private String type;
        private boolean required;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public boolean isRequired() { return required; }
        public void setRequired(boolean required) { this.required = required; }
    }
}
