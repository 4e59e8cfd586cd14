/*
 * Common base for the app's screens. onCreate initialises NetworkUtils, lets the subclass set its
 * layout, then installs that layout's Toolbar as the action bar and shows Up as isParentReachable
 * decides. onOptionsItemSelected resolves Up: a detail screen finishes, and any other screen
 * starts the parent that ParentNavigator.findParent picks from the subclass's list of class names.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: sets the subclass's content view, installs its Toolbar as the action
 * bar and handles Up. A detail screen goes back to the screen that opened it; any other screen
 * goes to the first of getParentClassNamesArray() that is an activity.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    /** Colours taken from artwork; -1 for none. */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        // Must run before findViewById below, because the toolbar exists only once the subclass's
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves the screen with no support action bar, and
            // setToolbarTitle then falls back to the window title.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            // With no support action bar, the title goes to the activity window instead.
            setTitle(titleId);
        }
    }

    /** The subclass has inflated its menu; showMenu says whether it is displayed. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Class<?> parent = ParentNavigator.findParent(this);
            if (parent != null) {
                // CLEAR_TOP closes the screens above an existing parent in this task instead of
                // stacking another copy of the parent on top.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
        }
        // Reached when the item is not Up, or when no parent class could be found; the default
        // handling then applies.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether Up leads anywhere from a screen. The style names the look of the Up button;
     * the app has only the "material" one.
     */
    static class ParentNavigator {
        boolean isReachable(Context context, String style) {
            // The style argument does not change the result, and a context that is not a
            // MivorioActivity is never reachable.
            return context instanceof MivorioActivity && (((MivorioActivity) context).isDetailActivity()
                    || findParent((MivorioActivity) context) != null);
        }

        static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> c = Class.forName(name);
                    // The calling screen's own class is skipped, so a list that names it cannot
                    // make Up restart the same screen. The first match in array order wins:
                    // {"x.Missing", own class, "x.Home"} yields x.Home.
                    if (Activity.class.isAssignableFrom(c) && c != activity.getClass()) return c;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }
}
