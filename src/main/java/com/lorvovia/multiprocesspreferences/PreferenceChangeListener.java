package com.lorvovia.multiprocesspreferences;

/**
 * Marks a service that registers with MultiProcessPreferences.
 */
public interface PreferenceChangeListener
{
}
