/*
 * Stand-in for a support library's notification builder, kept under the obfuscated name that
 * MyServiceProcess calls; no package registry here serves it. Written from that one caller, it
 * hands each step on to android.app.Notification.Builder.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ax
{
    private final Context context;
    private final Notification.Builder builder;

    /** Priority, read when the notification is built. */
    public int j;
    /** Visibility, read when the notification is built. */
    public int z;
    /** Content intent, read when the notification is built. */
    public PendingIntent d;

    public ax(Context context)
    {
        this.context = context;
        this.builder = new Notification.Builder(context);
    }

    /** Sets the notification's time. */
    public ax a(long when)
    {
        builder.setWhen(when);
        return this;
    }

    /** Sets the small icon to the app's icon. */
    public ax b()
    {
        builder.setSmallIcon(context.getApplicationInfo().icon);
        return this;
    }

    /** Makes the notification ongoing. */
    public ax c()
    {
        builder.setOngoing(true);
        return this;
    }

    /** Sets the title. */
    public ax a(CharSequence title)
    {
        builder.setContentTitle(title);
        return this;
    }

    /** Sets the text. */
    public ax b(CharSequence text)
    {
        builder.setContentText(text);
        return this;
    }

    /** Shows the time set with a(long). */
    public ax a()
    {
        builder.setShowWhen(true);
        return this;
    }

    /** Adds an action button. */
    public ax a(CharSequence title, PendingIntent intent)
    {
        builder.addAction(0, title, intent);
        return this;
    }

    /** Builds the notification. */
    public Notification d()
    {
        return builder.setPriority(j).setVisibility(z).setContentIntent(d).build();
    }
}
