/*
 * The contract for adding custom commands to a platform and removing them.
 */
package melmelio.ru.voteevent.customcommands;

public interface CommandRegistry {

    void registerCommands();
    void unregisterCommands();
}
