// Stand-in for the Skobbler map SDK's SKAnimationSettings (not served by any registry): how an overlay appears; the stand-in shows none.
package com.skobbler.ngx.map;

public class SKAnimationSettings {
    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
