/*
 * Replacement for the notch library's INotchScreen (not served by any registry reachable here):
 * only the types LaunchActivity uses.
 */
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        public boolean hasNotch = false;
        public List<Rect> notchRects = new ArrayList<>();
    }
}
