/*
 * Checks that a launch with no saved session opens the scorer sign-in page, with the email and
 * password fields and the sign-in button shown.
 */
package com.cyrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends ScorerTestBase {
    @Test
    public void launchSignedOutShowsTheScorerSignInPage() {
        launch();
        assertEquals("Scorer sign in", ((TextView) activity.findViewById(R.id.account_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.account_email).isShown());
        assertTrue(activity.findViewById(R.id.account_password).isShown());
        assertTrue(activity.findViewById(R.id.account_sign_in).isShown());
        // The setup message stays hidden, so the online service counts as configured.
        assertFalse(activity.findViewById(R.id.account_setup_message).isShown());
    }
}
