/*
 * Gives the application's label in two steps: resolve(Context) returns an int key, and
 * resolve(Context, int) turns a key into text. It reads the string resource when there is one and
 * otherwise loads the manifest label through the package manager.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name, the label of its manifest's application, for texts such as "Listening to ...".
 */
public class AppNameResolver {

    /**
     * The key of the name: the string resource of the label, or 0 when the label is written out
     * in the manifest.
     */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name for a key from resolve(Context). Any key that is not a string resource (0, or -1
     * for one not resolved yet) reads the label from the manifest.
     */
    public static String resolve(Context context, int key) {
        // Resource ids are positive, so 0 and every negative key take the loadLabel path.
        if (key > 0) {
            return context.getString(key);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
