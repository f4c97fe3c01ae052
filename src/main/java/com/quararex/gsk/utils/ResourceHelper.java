/*
 * Turns a resource reference written as in code into the app's runtime id by looking it up by type
 * and entry name.
 */
package com.quararex.gsk.utils;

import android.content.Context;

public class ResourceHelper {

    /**
     * Returns the id of a resource of the app's own package, named as in code, such as
     * "R.drawable.youyun_point"; 0 when there is none.
     */
    public static int getId(Context context, String name) {
        String[] parts = name.split("\\.");
        // For "R.layout.install_dialog" the type is "layout" and the entry is "install_dialog";
        // the name needs at least three dot-separated parts.
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }
}
