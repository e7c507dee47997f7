// Stand-in for the Flutter engine's ActivityPluginBinding: the attached activity, and the
// activity results it delivers to the listeners that were added.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.remove(listener);
    }

    /** The engine's side: hands an activity result to every listener; true when one took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(listeners)) {
            handled = l.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
