/*
 * Keeps six-digit link codes tied to player UUIDs, in the given storage or, when none is given, in
 * an in-memory map. Lookups always go to just one of the two. It also tracks voice-event sessions
 * in memory, from startEventSession until endEventSession removes them.
 */
package melmelio.ru.voteevent;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LinkingSessionManager {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Code -> player UUID. Used only when storage is null.
     */
    private final Map<String, UUID> pendingLinks;
    private final Map<String, EventSessionData> activeEventSessions;
    // With MySQL the codes live in the shared table, so the bot on the main server finds a code
    // made on another server. Null keeps them in pendingLinks.
    private final LinkingSessionStorage storage;

    public LinkingSessionManager(LinkingSessionStorage storage) {
        this.storage = storage;
        this.pendingLinks = new ConcurrentHashMap<>();
        this.activeEventSessions = new ConcurrentHashMap<>();
    }

    public String generateCode(UUID playerUuid) {
        String code;
        do {
            // Draws 0..999999 and pads it to six digits, so 42 becomes "000042". The loop retries
            // while the code already maps to a player in the active backend.
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (getPlayerUuidByCode(code) != null);

        // Only storage keeps a creation time with the code; the map keeps none.
        if (storage != null) storage.saveCode(code, playerUuid, System.currentTimeMillis());
        else pendingLinks.put(code, playerUuid);
        return code;
    }

    public UUID getPlayerUuidByCode(String code) {
        if (storage != null) return storage.getPlayerUuidByCode(code);
        return pendingLinks.get(code);
    }

    public void removeCode(String code) {
        if (storage != null) storage.removeCode(code);
        // The map is cleared in both modes. With storage it never receives codes, so this line
        // does nothing there.
        pendingLinks.remove(code);
    }

    public boolean hasPendingLink(UUID playerUuid) {
        if (storage != null) return storage.hasPendingLink(playerUuid);
        return pendingLinks.containsValue(playerUuid);
    }

    public String getCodeForPlayer(UUID playerUuid) {
        if (storage != null) return storage.getCodeForPlayer(playerUuid);
        // Linear scan. If a player holds several codes, the first one the map yields is returned;
        // null means the player has none.
        for (Map.Entry<String, UUID> entry : pendingLinks.entrySet()) {
            if (entry.getValue().equals(playerUuid)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * One voice event: command, voice channel and end time fixed at start, plus a concurrent
     * participant map that can change while the session runs.
     */
    public static class EventSessionData {
        private final String command;
        private final String voiceChannelId;
        private final long endTimeMillis;
        private final Map<String, Long> participants; // Discord User ID, Time joined (millis)

        public EventSessionData(String command, String voiceChannelId, long endTimeMillis) {
            this.command = command;
            this.voiceChannelId = voiceChannelId;
            this.endTimeMillis = endTimeMillis;
            this.participants = new ConcurrentHashMap<>();
        }

        public String getCommand() {
            return command;
        }

        public String getVoiceChannelId() {
            return voiceChannelId;
        }

        public long getEndTimeMillis() {
            return endTimeMillis;
        }

        public Map<String, Long> getParticipants() {
            // Read-only view. Callers see later joins and leaves, but only the add and remove
            // methods change it.
            return Collections.unmodifiableMap(participants);
        }

        public void addParticipant(String discordUserId) {
            // putIfAbsent keeps the first join time, so a repeated join does not reset it; only a
            // removal followed by a new join does.
            participants.putIfAbsent(discordUserId, System.currentTimeMillis());
        }

        public void removeParticipant(String discordUserId) {
            participants.remove(discordUserId);
        }

        public boolean isParticipant(String discordUserId) {
            return participants.containsKey(discordUserId);
        }
    }

    public void startEventSession(String eventId, String command, String voiceChannelId, long endTimeMillis) {
        // Starting with an event id already in use replaces the old session and its participants.
        activeEventSessions.put(eventId, new EventSessionData(command, voiceChannelId, endTimeMillis));
    }

    public int getParticipantsCount(String eventId) {
        EventSessionData data = activeEventSessions.get(eventId);
        // An unknown or already ended event counts as zero participants.
        return data != null ? data.getParticipants().size() : 0;
    }

    public EventSessionData endEventSession(String eventId) {
        // Returns the finished session so the caller can read its participants, or null if none
        // was active.
        return activeEventSessions.remove(eventId);
    }

    public Map<String, EventSessionData> getActiveEventSessions() {
        return Collections.unmodifiableMap(activeEventSessions);
    }
}
