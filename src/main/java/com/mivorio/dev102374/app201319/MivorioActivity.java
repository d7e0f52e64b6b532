package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets up the layout, the toolbar as action bar and the ad area
 * through hooks the screens override, and closes a screen whose licence check fails.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The policy check the screens pass their policy name to. This app needs no licence and shows
     * ads without conditions, so only the policy "none" is allowed and any other is refused.
     */
    public static class AppSettings {
        public final boolean isAllowed(Context context, String policy) {
            return "none".equals(policy);
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gate runs before the screen sets anything up; a screen without a licence closes.
        if (!isLicensed()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ScreenTracker.trackScreen(this, getActivityKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.endSession(this);
    }

    /**
     * Screens that need a licence answer this; the base screen needs none.
     */
    protected boolean isLicensed() {
        return true;
    }

    /**
     * Sets the screen's layout, makes its toolbar the action bar and shows the title. -1 for the
     * colours keeps the layout's own toolbar colour. The ad area is offered only when ads are on
     * and the ad policy allows them.
     */
    protected void initContentView() {
        setContentLayout();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && hasActionBar()) {
            setSupportActionBar(toolbar);
        }
        setTitle(getActivityTitle());

        applyColors(-1, -1);

        if (!isAdsDisabled() && isAdPolicyAllowed()) {
            onAdLayoutReady();
        }
    }

    /**
     * Ends onCreateOptionsMenu once the screen has inflated its own items.
     */
    protected boolean finishCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    protected abstract String getActivityKey();

    public abstract String[] getActivityClassNames();

    protected void setSavedPosition(int index, int scrollY) {
    }

    protected boolean hasActionBar() {
        return true;
    }

    protected void applyColors(int toolbarColor, int accentColor) {
    }

    protected boolean isAdsDisabled() {
        return false;
    }

    protected boolean isAdPolicyAllowed() {
        return true;
    }

    /**
     * Called from initContentView when the ad area may be filled.
     */
    public void onAdLayoutReady() {
    }
}
