/*
 * Makes the Activity shadow's showDialog, dismissDialog and removeDialog call straight into the
 * real Activity methods, so the framework's own managed-dialog code runs in every test. Each
 * override passes the real activity to a reflector over Framework, and its @Direct methods reach
 * the original implementation instead of coming back through this shadow.
 */
package com.prirodex.djpongpongfullbassoff;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs (showDialog, dismissDialog, removeDialog) for every test
 * (robolectric.properties names this shadow). Robolectric's ShadowActivity keeps them apart from the activity: it
 * prepares a dialog only when it creates it and saves none with the activity's state, where
 * Android prepares it on every showDialog and restores a showing one after a rotation.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow belongs to.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
