/*
 * Switch that records whether its latest check change was requested as programmatic, so a change
 * listener, which runs inside super.setChecked, can read the flag.
 */
package com.bosch.ebike.app.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class CustomSwitch extends Switch {

    public boolean programmatic;

    public CustomSwitch(final Context context) {
        super(context);
    }

    public CustomSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(final boolean checked) {
        this.programmatic = false;
        super.setChecked(checked);
    }

    /**
     * The flag is set before the state change, so it is already true when listeners are notified.
     */
    public void setProgrammaticallyChecked(final boolean checked) {
        this.programmatic = true;
        super.setChecked(checked);
    }
}
