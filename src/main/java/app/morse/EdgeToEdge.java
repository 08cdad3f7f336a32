/*
 * Lets a window's content extend behind the system bars.
 */
package app.morse;

import android.view.Window;

public abstract class EdgeToEdge {
    public static void setEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
