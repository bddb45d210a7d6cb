package com.tordavan.blog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshInstallStartReachesLogin() {
        assertEquals(LoginActivity.class, Start.launch().getClass());
    }
}
