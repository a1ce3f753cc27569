// Stand-in for the Skobbler map SDK's SKAnnotationView (not served by any registry): the view drawn for a marker.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {
    private View view;

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
