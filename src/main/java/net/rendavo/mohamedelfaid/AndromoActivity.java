/*
 * Shared lifecycle for the podcast screens. onCreate sets the layout through the subclass hook,
 * installs the Toolbar when asked and turns on the Up arrow when a parent is reachable.
 * onPostCreate passes -1 colours to onToolbarSwatchReady. The first onResume posts a single call
 * to onDelayedAdLoad through a main-thread Handler, guarded by adLoadDone. Home on a detail screen
 * finishes it and every other item goes to AppCompatActivity. AndromoActivityHelper derives
 * reachability from isDetailActivity, so subclasses only answer the abstract questions.
 */
package net.rendavo.mohamedelfaid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens. It drives the hooks the screens fill in: the layout is set through
 * setContentView() inside onCreate, so a screen's own onCreate finds its views right after
 * super.onCreate; the Toolbar becomes the action bar; the toolbar colours are handed over only once
 * the screen's onCreate is done (onPostCreate), when its view stubs are inflated; the ad slot is
 * filled once, after the first resume.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** No palette swatch: the screens then take their colours from the toolbar_theme attribute. */
    private static final int NO_SWATCH = -1;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main looper
     * and the posted work runs after the current lifecycle call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Per instance: set on the first onResume, so onDelayedAdLoad runs once per activity object. A
     * recreated activity, for example after a configuration change, starts with false and loads
     * once more.
     */
    private boolean adLoadDone;

    /**
     * Answers the navigation questions a screen asks about itself. Only the "material" mode
     * exists here: a detail screen sits on top of its list, so its parent is reachable with Up;
     * a list screen is a launcher entry and has no parent.
     */
    public static class AndromoActivityHelper
    {
        public AndromoActivityHelper()
        {
        }

        public boolean isReachable(Activity activity, String navMode)
        {
            // navMode plays no part. Any activity that is not an AndromoActivity counts as
            // unreachable.
            return (activity instanceof AndromoActivity) && ((AndromoActivity) activity).isDetailActivity();
        }
    }

    /** Sets the screen's layout; called from onCreate before it returns. */
    protected abstract void setContentView();

    /** True when the layout holds a Toolbar with id toolbar to use as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Toolbar colours for the screen, called once after its onCreate. Both are -1 here: no
     * palette is taken from artwork, so the screens fall back on toolbar_theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Fully qualified class names of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up leads back to a parent screen; the action bar then shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** A detail screen is opened from its list; Up finishes it to return there. */
    protected abstract boolean isDetailActivity();

    /** Window colouring hook; this build colours no window, so nothing reads it. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Screen title for analytics; this build has no analytics, so nothing reads it. */
    protected abstract String getActivityTitleForAnalytics();

    /** Screen type for analytics; this build has no analytics, so nothing reads it. */
    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, which searches the layout set here. Without a
        // layout the toolbar lookup finds nothing and no Toolbar is installed.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id is tolerated: whatever action bar the theme
            // supplies, if any, stays in place.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }

        // Read after setSupportActionBar, so it is the Toolbar-backed bar when one was installed.
        // It is null when neither a Toolbar nor the theme provides one, and then no Up arrow is
        // shown.
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has returned, so view lookups inside
        // onToolbarSwatchReady see the finished layout.
        onToolbarSwatchReady(NO_SWATCH, NO_SWATCH);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Posted, so it runs after the screen's own onResume has finished.
        if (!adLoadDone)
        {
            // Set before posting, so a further onResume on this instance cannot queue a second
            // load.
            adLoadDone = true;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Called once after the first onResume; screens load their ad slot here. */
    public void onDelayedAdLoad()
    {
    }

    /** Sets the action bar title (the window title when there is no action bar). */
    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
        else
        {
            setTitle(titleId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its own menu; the base adds no
     * items and returns the screen's answer on whether to show the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        // The subclass's own decision is passed straight through; false hides the menu.
        return show;
    }

    /**
     * Up on a detail screen finishes it: the screen was started with CLEAR_TOP on top of its
     * list, so the list comes back as it was.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only detail screens handle Home here. On a list screen the item falls through to
        // AppCompatActivity's handling, as do all other items.
        if ((item.getItemId() == android.R.id.home) && isDetailActivity())
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called before track-info dialogs are built. The app has no language setting of its own:
     * the resources follow the system locale, so there is nothing to apply.
     */
    protected void applyUiLanguage()
    {
    }
}
