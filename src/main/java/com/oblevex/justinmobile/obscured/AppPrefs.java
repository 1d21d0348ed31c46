/*
 * Stores and reads app settings: the local-times choice, a first-run flag, terms-of-service
 * acceptance, an analytics flag, and a registration ID tied to the installed version code. Some
 * values go straight to the default SharedPreferences and others through PreferenceStore.
 * getRegistrationId returns an ID only while the version saved with it by saveRegistrationId still
 * matches the installed one. resetKeepingTos reads the terms flag before clearing and then writes
 * it back.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.oblevex.commons.TimeZones;

/**
 * Provides utilities to retrieve and modify application preferences.
 *
 */
public class AppPrefs
{
    private static AppLog log = AppLogFactory.getLogger(AppPrefs.class);

    public static final String PHONE_VERIFIED_KEY = "PHONE_VERIFIED";
    public static final String SIM_SERIAL_NUMBER_KEY = "SIM_SERIAL_NUMBER";
    public static final String TOS_ACCEPTED_KEY = "pref_tos_accepted";
    public static final String ANALYTICS_ENABLED_KEY = "pref_analytics_enabled";
    public static final String LOCAL_TIMES_KEY = "pref_local_times";
    private static final String APP_VERSION_KEY = "appVersion";
    private static final String REGISTRATION_ID_KEY = "registration_id";

    /**
     * Returns the device's default time zone when local times are enabled and a default
     * time zone is available; otherwise returns the common default time zone.
     *
     * @param context
     * @return
     */
    public static java.util.TimeZone getTimeZone(Context context)
    {
        java.util.TimeZone timezone = java.util.TimeZone.getDefault();

        // The device zone is used only when the user turned local times on; otherwise
        // TimeZones.DEFAULT applies.
        if (AppPrefs.isLocalTimesEnabled(context) && timezone != null)
            return timezone;

        return TimeZones.DEFAULT;
    }

    public static boolean isLocalTimesEnabled(Context context)
    {
        // An unset key reads as false, so local times stay off until set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOCAL_TIMES_KEY, false);
    }

    public static void setLocalTimesEnabled(Context context, boolean enabled)
    {
        // commit() writes synchronously; its success result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LOCAL_TIMES_KEY, enabled).commit();
    }

    public static int getAppVersion(Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception as unchecked, so getRegistrationId and
            // saveRegistrationId pass it on to their callers.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isFirstRun(Context context)
    {
        // Defaults to true, so a fresh install counts as a first run until setFirstRun(context,
        // false) is called.
        return PreferenceStore.getBoolean(context, "is_first_run", true);
    }

    public static void setFirstRun(Context context, boolean isFirstRun)
    {
        PreferenceStore.putBoolean(context, "is_first_run", isFirstRun);
    }

    public static Optional<String> getRegistrationId(Context context)
    {
        String registrationId = PreferenceStore.getString(context, REGISTRATION_ID_KEY, "");
        if (registrationId.isEmpty()) {
            log.info("Registration not found.");
            return Optional.absent();
        }
        // A stored registration ID is only returned for the app version it was saved with.
        int registeredVersion = PreferenceStore.getInt(context, APP_VERSION_KEY, Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, which differs from a positive
        // versionCode, so the ID is treated as absent.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            log.info("App version changed.");
            return Optional.absent();
        }

        return Optional.of(registrationId);
    }

    public static void saveRegistrationId(Context context, String regId)
    {
        int appVersion = getAppVersion(context);
        log.debug("Saving regId on app version " + appVersion);
        // The ID and the current version are saved together; for example, an ID saved at version
        // 12 reads as absent once version 13 is installed.
        PreferenceStore.putString(context, REGISTRATION_ID_KEY, regId);
        PreferenceStore.putInt(context, APP_VERSION_KEY, appVersion);
    }

    public static boolean isTosAccepted(Context context)
    {
        return PreferenceStore.getBoolean(context, TOS_ACCEPTED_KEY, false);
    }

    public static void setTosAccepted(Context context)
    {
        // Only a clear can undo acceptance; there is no setter for false.
        PreferenceStore.putBoolean(context, TOS_ACCEPTED_KEY, true);
    }

    public static boolean isAnalyticsEnabled(Context context)
    {
        // Analytics counts as enabled while the key is unset.
        return PreferenceStore.getBoolean(context, ANALYTICS_ENABLED_KEY, true);
    }

    /**
     * Clears all the preferences.
     *
     * @param context The application context.
     */
    public static void clearAll(Context context)
    {
        PreferenceStore.clear(context);
    }

    /**
     * Clears all the preferences and ensures that the stored ToS acceptance value is kept.
     *
     * @param context
     */
    public static void resetKeepingTos(Context context)
    {
        // Read before clearing, because clearAll erases the stored flag.
        boolean isTosAccepted = isTosAccepted(context);
        clearAll(context);
        if (isTosAccepted)
            setTosAccepted(context);
    }
}
