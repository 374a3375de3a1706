// Stand-in for Google Cast's com.google.android.gms.cast.framework.CastButtonFactory (Cast needs Play services on a device): finds the cast menu item.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        }
        // Only looks the item up; Cast also attaches its route selector to the item.
        return item;
    }
}
