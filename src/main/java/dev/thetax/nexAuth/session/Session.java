package dev.thetax.nexAuth.session;

/**
 * One player's login, counted from the moment it was created.
 */
public class Session {
    private final long createdAt = System.currentTimeMillis();
    private boolean twofaComplete;

    public long getCreatedAt() {
        return createdAt;
    }

    public void setTwofaComplete(boolean twofaComplete) {
        this.twofaComplete = twofaComplete;
    }
}
