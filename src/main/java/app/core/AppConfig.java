/*
 * Holds the app's availability state, per-feature switches and a map of payment method settings,
 * with defaults that leave everything active, supported and enabled. getStatusMessage picks the
 * single text to show, and isAvailable combines active, maintenance and supported.
 * isFeatureEnabled first requires isAvailable and then maps a fixed feature key to its flag.
 * getFeature reads the payment method map.
 */
package app.core;

import java.util.LinkedHashMap;

public final class AppConfig {

    public long savedAt;

    public boolean active = true;

    public String message = "";

    public String announcement = "";

    public boolean stale;

    public boolean maintenance;

    public boolean outdated;

    public int minVersion = 1;

    public int cacheTtlSeconds = 300;

    public boolean supported = true;

    public boolean serfEnabled = true;

    public boolean youtubeEnabled = true;

    public boolean rutubeEnabled = true;

    public boolean historyEnabled = true;

    public boolean profileEnabled = true;

    public boolean walletsEnabled = true;

    public boolean withdrawEnabled = true;

    public boolean moderationEnabled = true;

    public boolean socialProfilesEnabled = true;

    /**
     * Values are read back as FeatureConfig by getFeature, so a value of any other type makes that
     * cast throw ClassCastException.
     */
    public final LinkedHashMap paymentMethods = new LinkedHashMap();

    public final String getStatusMessage() {
        // An unsupported or outdated version outranks an inactive app, which outranks maintenance;
        // for example supported=true, outdated=false, active=false and message "X" returns "X".
        if (this.supported) {
            if (this.outdated) {
                return "Эта версия приложения устарела. Установите обязательное обновление.";
            }
            if (!this.active) {
                if (this.message.isEmpty()) {
                    return "Мобильное приложение отключено администратором.";
                }
                return this.message;
            } else {
                // maintenance reuses the custom message if set, otherwise the maintenance text.
                if (this.maintenance) {
                    if (this.message.isEmpty()) {
                        return "В приложении проводятся технические работы.";
                    }
                    return this.message;
                }
                // The empty string means nothing to show; stale and announcement never change the
                // result.
                return "";
            }
        }
        return "Эта версия приложения устарела. Установите обязательное обновление.";
    }

    public final boolean isAvailable() {
        // outdated and stale are not checked here.
        return this.active && !this.maintenance && this.supported;
    }

    public final FeatureConfig getFeature(final String name) {
        String key;
        if (name == null) {
            key = "";
        } else {
            key = name;
        }
        // A null name becomes the empty key, so the lookup never uses null; an absent key returns
        // null.
        return (FeatureConfig)this.paymentMethods.get(key);
    }

    public final boolean isFeatureEnabled(final String name) {
        // An unavailable app reports every feature as off, whatever that feature's own flag says.
        if (!this.isAvailable()) {
            return false;
        }
        if ("serf".equals(name)) {
            return this.serfEnabled;
        }
        if ("youtube".equals(name)) {
            return this.youtubeEnabled;
        }
        if ("rutube".equals(name)) {
            return this.rutubeEnabled;
        }
        if ("history".equals(name)) {
            return this.historyEnabled;
        }
        if ("profile".equals(name)) {
            return this.profileEnabled;
        }
        if ("wallets".equals(name)) {
            return this.walletsEnabled;
        }
        if ("withdraw".equals(name)) {
            return this.withdrawEnabled;
        }
        if ("moderation".equals(name)) {
            return this.moderationEnabled;
        }
        // Any name not matched above, including null, yields false; null is harmless because
        // equals is called on the literal.
        return "social_profiles".equals(name) && this.socialProfilesEnabled;
    }
}
