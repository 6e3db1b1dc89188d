/*
 * Checks where the splash screen routes at start. With no stored user, the intro screen opens.
 * Once a user id is stored and the user state is set to registered before launch, the home screen
 * opens. Each case passes only if its expected view is found in the next activity.
 */
package com.apps.just4laughs;

import static org.junit.Assert.assertNotNull;

import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.IntroActivity;
import com.apps.just4laughs.activities.SplashActivity;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;

import org.junit.Test;

public class SplashRoutingTest extends AppTestBase {

    @Test
    public void newUserLandsOnIntro() {
        launch(SplashActivity.class);
        assertNotNull(nextActivity(IntroActivity.class).findViewById(R.id.activity_intro_continue));
    }

    @Test
    public void storedRegisteredUserLandsOnHome() {
        AppSharedPrefs.getInstance().setUserId("u1");
        AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
        launch(SplashActivity.class);
        assertNotNull(nextActivity(HomeActivity.class).findViewById(R.id.fragment_container));
    }
}
