/*
 * Holds what the server says about the app version needed for one bundle identifier and platform.
 * Only the required version and the message to show have getters, so only those two values can be
 * read back.
 */
package dorlaren.android.customer.map.shared;

/**
 * The app version the server requires for a bundle identifier.
 */
public class RequiredVersion {
    private String bundleIdentifier;
    /**
     * Kept as text, so comparing it with the installed version is left to the caller.
     */
    private String requiredVersion;
    private String platform;
    private String requiredMessage;
    private String currentVersion;

    public void setBundleIdentifier(String bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }

    public String getRequiredVersion() {
        return requiredVersion;
    }

    public void setRequiredVersion(String requiredVersion) {
        this.requiredVersion = requiredVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getRequiredMessage() {
        return requiredMessage;
    }

    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
