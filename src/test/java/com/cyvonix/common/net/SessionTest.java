package com.cyvonix.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvonix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvonix.host.HostTestRunner;

@RunWith(HostTestRunner.class)
public class SessionTest {

    @Test
    public void signInRegistersAUserKeyWithTheServer() {
        AppHost.signIn("listener@example.com", "listen-up");
        assertEquals("Lee", Session.getInstance().getCurrentUser().getFirstName());
        assertTrue(AppHost.server().account("listener@example.com").deviceKeys.size() > 0);
    }
}
