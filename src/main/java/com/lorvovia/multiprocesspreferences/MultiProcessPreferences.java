/*
 * Wraps a SharedPreferences handed to its constructor and passes every read and edit straight to
 * it, so callers see the same stored values as any other user of that object. Alongside it, it
 * keeps a set of registered PreferenceChangeListener objects.
 */
package com.lorvovia.multiprocesspreferences;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The services' view of the app's preferences.
 */
public final class MultiProcessPreferences
{
    private final SharedPreferences preferences;
    /**
     * A HashSet, so a listener registered twice is stored once, and unregistering one that was
     * never added does nothing.
     */
    private final Set<PreferenceChangeListener> listeners = new HashSet<>();

    /**
     * Package-private, so code outside this package gets an instance through PreferencesFactory.
     */
    MultiProcessPreferences(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue)
    {
        return preferences.getInt(key, defValue);
    }

    public String getString(String key, String defValue)
    {
        return preferences.getString(key, defValue);
    }

    /**
     * Changes made on the returned editor are stored only once the caller calls apply or commit on
     * it.
     */
    public SharedPreferences.Editor edit()
    {
        return preferences.edit();
    }

    public void registerPreferenceChangeListener(PreferenceChangeListener listener)
    {
        listeners.add(listener);
    }

    public void unregisterPreferenceChangeListener(PreferenceChangeListener listener)
    {
        listeners.remove(listener);
    }
}
