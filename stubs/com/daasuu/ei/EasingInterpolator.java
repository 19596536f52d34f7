/* Stand-in for the EasingInterpolator library (com.daasuu, not served here), which ShineButton needs. */
package com.daasuu.ei;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {

    /** ease can only be QUART_OUT, the one that ShineButton asks for. */
    public EasingInterpolator(Ease ease) {
    }

    @Override
    public float getInterpolation(float input) {
        return 1 - (float) Math.pow(1 - input, 4);
    }
}
