// Stand-in for the Skobbler map SDK's SKMapSurfaceView (not served by any registry): the map view; draws nothing.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

public class SKMapSurfaceView extends View {
    /** Whether the GL context is kept while the view is paused. */
    public static boolean preserveGLContext = true;

    public SKMapSurfaceView(Context context) {
        super(context);
    }
}
