/*
 * Checks that a screen whose only listed parent class cannot be loaded shows no up arrow.
 * OrphanActivity supplies a layout, a parent class name that its own comment says does not exist,
 * and a reachability check through ActivityHelper; the test builds and sets it up with
 * Robolectric, then reads the support action bar.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen whose only parent is a class that does not exist. */
    public static class OrphanActivity extends AndromoActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[]{"com.fenvetor.radioadultcontemporary.NoSuchActivity"};
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().isReachable(this, "material");
        }
    }

    @Test
    public void noUpArrowWhenNoParentClassLoads() {
        OrphanActivity activity = Robolectric.buildActivity(OrphanActivity.class).setup().get();

        ActionBar actionBar = activity.getSupportActionBar();
        // Masking with DISPLAY_HOME_AS_UP isolates that one flag, so other display options set on
        // the bar cannot affect the result.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
