/*
 * Tracks which players are in limbo, keyed by UUID, with one LimboState each. enterLimbo replaces
 * any existing state with a fresh one, which resets its join time. exitLimbo and clearAllLimbo
 * drop entries. The map is a plain HashMap with no synchronisation.
 */
package dev.thetax.nexAuth.limbo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LimboManager {
    private final Map<UUID, LimboState> limboStates;

    public LimboManager() {
        this.limboStates = new HashMap<>();
    }

    public void enterLimbo(UUID uuid) {
        limboStates.put(uuid, new LimboState(uuid));
    }

    public boolean isInLimbo(UUID uuid) {
        return limboStates.containsKey(uuid);
    }

    public LimboState getLimboState(UUID uuid) {
        return limboStates.get(uuid);
    }

    public void exitLimbo(UUID uuid) {
        limboStates.remove(uuid);
    }

    public void clearAllLimbo() {
        limboStates.clear();
    }
}
