/*
 * Builds a MultiProcessPreferences over the context's default SharedPreferences. Each call makes a
 * new wrapper, and every wrapper shares that same store.
 */
package com.lorvovia.multiprocesspreferences;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PreferencesFactory
{
    /**
     * The preferences behind it are the default SharedPreferences that the settings screen saves.
     */
    public static MultiProcessPreferences getInstance(Context context)
    {
        return new MultiProcessPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
