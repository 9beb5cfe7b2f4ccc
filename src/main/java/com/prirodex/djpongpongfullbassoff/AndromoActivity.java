/*
 * Subclasses answer the abstract hooks (layout, toolbar, parent screens, analytics labels), and
 * the base calls them in a fixed order around the subclass's own onCreate. The toolbar field is
 * the only state kept: onCreate sets it and onPostCreate reads it to report colours. ThemeHelper
 * is a separate helper that matches a screen's manifest theme name against a tag, for subclasses
 * that tie behaviour to a design flavour.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the player screens. onCreate sets the screen's content view and installs the layout's
 * Toolbar (id toolbar) as the action bar before the screen's own onCreate body runs; once that
 * body has run, onToolbarSwatchReady() receives the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stays null when isToolbarEnabled() is false or the layout has no toolbar view; onPostCreate
     * then skips onToolbarSwatchReady.
     */
    private Toolbar toolbar;

    /**
     * Whether a parent screen can be navigated to.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the possible parent screens.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the layout's Toolbar is to be installed as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True for a detail screen, false for a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The screen's title as reported for screen views.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's kind as reported for screen views.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView() and before the subclass onCreate body, which starts only
        // after this super call returns.
        ConnectivityChecker.init(this);
        setContentView();

        if (isToolbarEnabled()) {
            // Looked up only after setContentView() has run, since the view comes from the
            // subclass layout.
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Runs after the subclass onCreate, so the swatch colours are applied after the screen's own
     * defaults. The ad load is posted, so it runs once the first layout pass is done.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            // The background colour comes from the activity theme's colorPrimary, the title colour
            // from the toolbar's own context theme, which can differ from the activity theme.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                                 ThemeUtils.getPrimaryColor(toolbar.getContext().getTheme()));
        }

        // Posting to the decor view queues the call behind the pending layout pass, so
        // onDelayedAdLoad runs after the first layout rather than inside onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
    }

    /**
     * Receives the toolbar's background colour and its title colour. Does nothing by default.
     */
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    }

    /**
     * Called once the screen is laid out, when ads may load. The base has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once the screen has filled the menu; the base adds
     * no items of its own, and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The result is true whatever addBaseItems is, so a subclass returning this call always
        // has its menu displayed.
        return true;
    }

    /**
     * Tells whether an activity's theme is of a given design flavour, by the theme's resource
     * name: hasTheme(activity, "material") is true for a theme named e.g. "AppTheme.Material".
     */
    static class ThemeHelper {

        boolean hasTheme(Activity activity, String tag) {
            try {
                // Reads the theme the manifest declares for this activity; 0 means it declares
                // none of its own, so there is no name to match.
                int themeResId = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                if (themeResId == 0) {
                    return false;
                }
                String name = activity.getResources().getResourceEntryName(themeResId);
                // Both sides are lowercased with Locale.US, so the match ignores case the same way
                // on every device locale.
                return name.toLowerCase(Locale.US).contains(tag.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the package manager cannot find counts as lacking the flavour.
                return false;
            }
        }
    }
}
