/*
 * Holds one menu entry's title, resource id and click listener in public fields set by the
 * constructor.
 */
package com.belvodex.kktv.sharelibrary.library.model;

import android.view.View;

public class DetailMoreMenu {
    public int resID;
    public String title;
    public View.OnClickListener listener;

    public DetailMoreMenu(String title, int resID, View.OnClickListener listener) {
        this.title = title;
        this.resID = resID;
        this.listener = listener;
    }
}
