/*
 * Mutable record of a scene's container and parent, visibility and suppression flags, and saved
 * size.
 */
package view.transition;

import android.view.ViewGroup;

public final class SceneState {
    public ViewGroup sceneContainer;
    public ViewGroup sceneParent;
    public boolean isVisible;
    public boolean isSuppressed;
    public int savedWidth;
    public int savedHeight;
}
