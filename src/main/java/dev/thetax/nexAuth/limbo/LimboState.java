/*
 * Holds one player's limbo record: the player's UUID, a restricted flag that starts true and can
 * be toggled, and the millisecond wall-clock time of creation. That time has no setter and never
 * changes after construction.
 */
package dev.thetax.nexAuth.limbo;

import java.util.UUID;

public class LimboState {
    private final UUID uuid;
    private boolean restricted;
    private long joinTime;

    public LimboState(UUID uuid) {
        this.uuid = uuid;
        this.restricted = true;
        this.joinTime = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public long getJoinTime() {
        return joinTime;
    }
}
