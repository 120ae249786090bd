package app.core;

import java.util.LinkedHashMap;

/**
 * Server configuration with permissive defaults, so a missing field leaves the feature on.
 */
public final class AppConfig {

    public long cacheTime;

    public boolean active = true;

    public String message = "";

    public String updateUrl = "";

    public boolean maintenance;

    public boolean blocked;

    public boolean outdated;

    public int minVersion = 1;

    public int timeoutSec = 300;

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

    public final LinkedHashMap features = new LinkedHashMap();

    public final String getStatusMessage() {
        // An unsupported version wins over every other state and always returns the outdated text.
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
                // blocked reuses the custom message if set, otherwise the maintenance text.
                if (this.blocked) {
                    if (this.message.isEmpty()) {
                        return "В приложении проводятся технические работы.";
                    }
                    return this.message;
                }
                // Empty string means no status to show, matching isAvailable() being true unless
                // outdated.
                return "";
            }
        }
        return "Эта версия приложения устарела. Установите обязательное обновление.";
    }

    public final boolean isAvailable() {
        // outdated and maintenance are not checked here.
        return this.active && !this.blocked && this.supported;
    }

    public final FeatureConfig getFeature(final String s) {
        String s2;
        // A null key is looked up as "" rather than passed to the map.
        if (s == null) {
            s2 = "";
        } else {
            s2 = s;
        }
        return (FeatureConfig)this.features.get(s2);
    }

    public final boolean isFeatureEnabled(final String s) {
        if (!this.isAvailable()) {
            return false;
        }
        if ("serf".equals(s)) {
            return this.serfEnabled;
        }
        if ("youtube".equals(s)) {
            return this.youtubeEnabled;
        }
        if ("rutube".equals(s)) {
            return this.rutubeEnabled;
        }
        if ("history".equals(s)) {
            return this.historyEnabled;
        }
        if ("profile".equals(s)) {
            return this.profileEnabled;
        }
        if ("wallets".equals(s)) {
            return this.walletsEnabled;
        }
        if ("withdraw".equals(s)) {
            return this.withdrawEnabled;
        }
        if ("moderation".equals(s)) {
            return this.moderationEnabled;
        }
        // Unknown names are always false.
        return "social_profiles".equals(s) && this.socialProfilesEnabled;
    }
}
