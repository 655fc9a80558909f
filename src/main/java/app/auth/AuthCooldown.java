/*
 * Process-wide timer that lets a successful authentication be reused for three minutes;
 * getInstance lazily creates the single shared object.
 */
package app.auth;

public class AuthCooldown {
    public static AuthCooldown instance;

    /**
     * Stays zero until startCooldown runs, so a new instance is never in cooldown.
     */
    public long expiresAt;

    public static AuthCooldown getInstance() {
        if (instance == null) {
            instance = new AuthCooldown();
        }
        return instance;
    }

    public boolean isInCooldown() {
        return System.currentTimeMillis() < expiresAt;
    }

    public void startCooldown() {
        expiresAt = System.currentTimeMillis() + 180000L;// 3 minutes
    }
}
