/*
 * Stand-in for the support library's SearchView (an AAR, which Maven puts on no class path): the
 * platform SearchView, made by the menu as the search item's action view.
 */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }
}
