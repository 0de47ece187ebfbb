/*
 * Stand-in for a support library's notification builder subclass, kept under the obfuscated name
 * that MyServiceProcess calls; no package registry here serves it. All of its work is in ax.
 */
package android.support.v7.a;

import android.content.Context;
import android.support.v4.a.ax;

public class ai extends ax
{
    public ai(Context context)
    {
        super(context);
    }
}
