/*
 * Checks that the heavy-rotation wallpaper draws the signed-in user's album art and not the album
 * placeholder. The test adds one play to an account on the host's server, signs in, builds the
 * service under Robolectric and calls frame twice. Each call takes a fresh engine from the service
 * through create, surface, visible, hidden and destroy, and returns the text that LEGACY graphics
 * records for what the surface last drew. The play is removed in a finally block so the shared
 * account is left as it was found.
 */
package com.cyvonix.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.Account;

@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HeavyRotationWallpaperServiceTest {
    /** Album 102's art at the tile size of a 480 pixel wide wallpaper. */
    static final String ART = "http://m.imageserver.example/_is/?m=album/102/square-200.png&w=250&h=250";

    /** An engine the system gives a 480x800 surface and shows; returns what its surface last drew. */
    static String frame(HeavyRotationWallpaperService service) {
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Sets the engine's hidden drawing flag by reflection before any of the lifecycle calls
        // below run.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        Surface surface = holder.getSurface();
        String[] drawn = new String[1];
        // Each poll locks and posts the surface and reads the canvas's shadow description, the
        // text record of its draw calls under LEGACY graphics. The wait ends once that text is
        // non-empty, and the text is kept in a one-element array because a lambda cannot assign a
        // local.
        AppHost.waitFor("a wallpaper frame", () -> {
            Canvas c = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(c);
            drawn[0] = shadowOf(c).getDescription();
            return !drawn[0].isEmpty();
        });
        // Hides and then destroys the engine so no engine is left running, and the next call
        // starts from a new one.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        return drawn[0];
    }

    @Test
    public void drawsTheUsersHeavyRotationAlbumArt() throws Exception {
        AppHost.server().startFixedHosts();
        Account a = AppHost.server().account("listener@example.com");
        // A play timestamped now that points at album 102, the album whose art ART names.
        Account.Play listened = new Account.Play(1004, System.currentTimeMillis(), "a", 102);
        a.plays.add(listened);
        try {
            AppHost.signIn("listener@example.com", "listen-up");
            HeavyRotationWallpaperService service = Robolectric.buildService(HeavyRotationWallpaperService.class).create().get();

            String frame = frame(service);
            // The expected text is the cached art bitmap's description followed by the filter
            // suffix, because the frame must show the art drawn through a LightingColorFilter.
            String art = shadowOf(ImageCache.getInstance().get(ART, null, false).getBitmap()).getDescription() + " with LightingColorFilter";
            assertTrue(frame, frame.contains(art));
            String placeholder = shadowOf(BitmapFactory.decodeResource(service.getResources(), R.drawable.bkg_album_placeholder)).getDescription();
            assertFalse(frame, frame.contains(placeholder));
            frame = frame(service);
            assertTrue("the wallpaper set after its preview draws the art: " + frame, frame.contains(art));
        } finally {
            // Removing the play in finally keeps the shared server account unchanged even when an
            // assertion above fails.
            a.plays.remove(listened);
        }
    }
}
