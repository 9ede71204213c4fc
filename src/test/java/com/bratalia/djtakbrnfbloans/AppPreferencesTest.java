/*
 * Attaches AndromoPreferencesFragment to a bare AppCompatActivity under Robolectric and checks
 * that its list view and preference manager exist once the transaction has run.
 */
package com.bratalia.djtakbrnfbloans;

import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The preferences fragment builds in the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void thePreferencesFragmentBuilds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction before returning, so the fragment's views exist by the
        // time the asserts read them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        assertNotNull(fragment.getPreferenceManager());
    }
}
