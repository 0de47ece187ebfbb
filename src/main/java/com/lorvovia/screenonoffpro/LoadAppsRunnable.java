/*
 * Runs on a worker thread started by MessageCallback. It rebuilds the fragment's shared appLabels
 * and appPackages lists only when either is null or empty, so later runs reuse the cached lists.
 * It then copies them into the except-list preference and closes the loading dialog that the
 * callback opened.
 */
package com.lorvovia.screenonoffpro;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the launchable apps into the except list in the background,
 * then dismisses the loading dialog.
 */
final class LoadAppsRunnable implements Runnable
{
    final SettingsFragment fragment;

    LoadAppsRunnable(SettingsFragment f)
    {
        this.fragment = f;
    }

    @Override
    public final void run()
    {
        // Both lists are recreated together so that their indices stay paired: label i belongs to
        // package i.
        if(fragment.appLabels == null || fragment.appLabels.isEmpty()
                || fragment.appPackages == null || fragment.appPackages.isEmpty())
        {
            fragment.appLabels = new ArrayList<>();
            fragment.appPackages = new ArrayList<>();

            PackageManager pm = MainActivity.appContext.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (int i = 0; i < packages.size(); i++)
            {
                PackageInfo p = packages.get(i);

                if (p != null)
                {
                    Intent launchIntent = pm.getLaunchIntentForPackage(p.packageName);

                    // Packages without a launch intent are left out.
                    if (launchIntent != null)
                    {
                        String name = p.applicationInfo.loadLabel(pm).toString();
                        // An app is skipped only when both its label and its package name are
                        // already present; for example, two apps that share a label but have
                        // different packages are both kept.
                        if(!fragment.appLabels.contains(name)
                                || !fragment.appPackages.contains(p.packageName))
                        {
                            fragment.appLabels.add(name);
                            fragment.appPackages.add(p.packageName);
                        }
                    }
                }
            }
        }
        if(fragment.exceptListPreference != null)
        {
            if (fragment.appLabels != null && fragment.appPackages != null)
            {
                // Entries are the visible labels and entry values are the package names, so the
                // stored selection holds package names.
                CharSequence[] entries = fragment.appLabels.toArray(new CharSequence[fragment.appLabels.size()]);
                CharSequence[] values = fragment.appPackages.toArray(new CharSequence[fragment.appPackages.size()]);

                fragment.exceptListPreference.setEntries(entries);
                fragment.exceptListPreference.setEntryValues(values);
            }
        }
        // Reached on every run, even when the preference is null.
        fragment.loadingDialog.dismiss();
    }
}
