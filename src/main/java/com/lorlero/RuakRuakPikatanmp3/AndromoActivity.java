/*
 * Shared base for the app's screens. onCreate colors the status bar if asked, has the subclass
 * inflate its layout through the no-argument setContentView hook, and then makes R.id.toolbar the
 * support action bar. onPostCreate reports the toolbar's colors to onToolbarSwatchReady and posts
 * onDelayedAdLoad to the decor view. The toolbar field is set only in onCreate and is read by
 * those later steps and by menu tinting, which all skip their work when it is null. Up navigation
 * and ParentChecker both depend on findParent, which checks getParentClassNamesArray against the
 * package manager.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through the setContentView()
 * hook and then makes the layout's toolbar (R.id.toolbar) the action bar. Up navigation is offered
 * only when one of the screen's parents is an activity of this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stays null when isToolbarEnabled() is false or the layout has no R.id.toolbar view, so every
     * later reader must test it first.
     */
    private Toolbar toolbar;

    /**
     * Tells whether a screen's parents are reachable, that is whether one of the class names of
     * its getParentClassNamesArray() is an activity declared in this app's manifest.
     */
    public static class ParentChecker {

        /**
         * manifestFlavor names the manifest the screen was written for. This app has one
         * manifest, so the lookup reads it whatever the flavor.
         */
        public boolean isReachable(Context context, String manifestFlavor) {
            // Any Context that is not an AndromoActivity, such as the application context, gives
            // false. Otherwise the answer is exactly whether findParent() finds something, which
            // is the same check Up makes in onOptionsItemSelected.
            return context instanceof AndromoActivity && ((AndromoActivity) context).findParent() != null;
        }
    }

    /** Name of the screen for analytics. Nothing in this app reports it. */
    protected abstract String getActivityTitleForAnalytics();

    /** Kind of the screen for analytics. Nothing in this app reports it. */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the status bar takes the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up may lead to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen that shows one item rather than a list, for analytics. */
    protected abstract boolean isDetailActivity();

    /** True when Up navigation is offered. */
    protected abstract boolean isParentReachable();

    /** True when the layout has a toolbar to use as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called after the screen's onCreate, with the toolbar's background color (-1 when it is not a
     * plain color) and its text color.
     */
    protected abstract void onToolbarSwatchReady(int titleColor, int bodyTextColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's default
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Must come before findViewById below, because the toolbar can only be found once the
        // subclass has inflated its layout.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() cannot be null here, because setSupportActionBar has just
                // installed the toolbar. The arrow follows isParentReachable(), but pressing it
                // still resolves the parent through findParent in onOptionsItemSelected.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screen's own onCreate has run, so its views exist when the swatch hook and the delayed
     * ad load reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a ColorDrawable has a single ARGB color, for example 0xFF3F51B5. A gradient or
            // image background gives -1 as the first argument.
            int titleColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // textColorPrimary is resolved against the toolbar's own context, so any theme set on
            // the toolbar is used instead of the activity's.
            onToolbarSwatchReady(titleColor, ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary));
        }

        // Ads wait for the first frame.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may be finishing by the time the posted runnable runs, and in that
                // case no ad is loaded.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Called after the first frame. The base has no ad of its own; screens load theirs here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu. With tintIcons, the icons of the menu items take the
     * toolbar's text color.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Only items already in the menu are tinted, so the caller must inflate the menu before
        // calling this.
        if (tintIcons && toolbar != null) {
            int color = ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this item its own drawable state, so the filter does not
                    // reach other users of the same resource. SRC_IN keeps the icon's shape and
                    // replaces its colors.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the first reachable parent, clearing the screens above it, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent();
            if (parent != null) {
                // The explicit component can only be an activity that findParent has just found in
                // the manifest.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // If no parent is declared, or the item is not Up, the framework's handling decides the
        // result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Before an action bar is installed, for example when the toolbar is disabled or missing,
     * setTitle sets the window title instead, so the title is not lost.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * The first of getParentClassNamesArray() that the manifest declares as an activity, or null.
     */
    private ComponentName findParent() {
        String[] names = getParentClassNamesArray();
        // A null array is treated the same as an empty one: there is no parent.
        if (names == null) {
            return null;
        }
        for (String name : names) {
            // ComponentName(this, name) uses this app's package, so a name can only match a class
            // declared in this app.
            ComponentName component = new ComponentName(this, name);
            try {
                // getActivityInfo throws NameNotFoundException for a component the manifest does
                // not declare. Reaching the return means the activity exists. Flags 0 asks for no
                // extra data.
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException notDeclared) {
                // Not an activity of this app: try the next one.
            }
        }
        // Reached when the array is empty or no name matches. For example, {"A", "B"} with neither
        // A nor B declared gives null.
        return null;
    }
}
