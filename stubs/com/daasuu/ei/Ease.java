/* Stand-in for the EasingInterpolator library (com.daasuu, not served here), which ShineButton needs: its one easing. */
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
