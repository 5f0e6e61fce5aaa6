/*
 * Draws the home-screen player widget and keeps it in step with playback. onUpdate paints an idle
 * widget and broadcasts a request asking PlayerService for the current state, while performUpdate
 * reads track, artist and play state from a service and rebuilds the views. PROVIDERS and LAYOUTS
 * are parallel arrays: the provider class at an index uses the layout at the same index, in both
 * the per-id and the all-widgets update. Every build wires play/pause and next to RdioService and
 * the widget body to NowPlayingActivity.
 */
package com.cyvonix.android.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cyvonix.android.services.PlayerService;
import com.cyvonix.android.services.RdioService;
import com.cyvonix.common.utils.Log;

/**
 * Home-screen player widget in three sizes (the Small, Intermediate and Large subclasses, each
 * with its own layout). The framework creates an instance per broadcast; PlayerService pushes the
 * track and play state through the shared instance from getInstance(), so no state is kept here.
 */
public class RdioAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "RdioAppWidgetProvider";
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    private static final Class<?>[] PROVIDERS = { RdioAppWidgetProviderSmall.class,
                                                  RdioAppWidgetProviderIntermediate.class,
                                                  RdioAppWidgetProviderLarge.class };
    private static final int[] LAYOUTS = { R.layout.widget_small, R.layout.widget_intermediate, R.layout.widget_large };

    /**
     * Lazily created by getInstance and separate from the instances the framework makes per
     * broadcast.
     */
    private static RdioAppWidgetProvider instance;

    public static synchronized RdioAppWidgetProvider getInstance() {
        if (instance == null) {
            instance = new RdioAppWidgetProvider();
        }
        return instance;
    }

    /**
     * layoutFor(getClass().getName()) picks the subclass's layout, so each size paints its own
     * layout.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draw the idle widget first; PlayerService, if running, answers the broadcast with the track.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, layoutFor(getClass().getName()), null, null, false));

        Intent updateIntent = new Intent(PlayerService.SERVICECMD);
        updateIntent.putExtra(PlayerService.CMDNAME, CMDAPPWIDGETUPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The request reaches only receivers registered at runtime; if none is registered, nothing
        // answers and the widget stays idle.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    public void notifyChange(PlayerService service, String action) {
        Log.info(TAG, "notifyChange: " + action);
        // Null ids makes performUpdate redraw every widget of every size.
        performUpdate(service, null);
    }

    /**
     * Shows the service's track on the given widgets, or on every widget of all three sizes when
     * appWidgetIds is null.
     */
    public void performUpdate(PlayerService service, int[] appWidgetIds) {
        Context context = PlayerService.context();
        // Without a service context nothing can be drawn, so the update is dropped.
        if (context == null) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        String track = service.getTrackName();
        String artist = service.getArtistName();
        boolean playing = service.isPlaying();

        if (appWidgetIds == null) {
            for (int i = 0; i < PROVIDERS.length; i++) {
                // For each size the ids bound to that provider class are updated together with the
                // layout at the same index; sizes with no widgets placed are skipped.
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, PROVIDERS[i]));
                if (ids != null && ids.length > 0) {
                    manager.updateAppWidget(ids, buildViews(context, LAYOUTS[i], track, artist, playing));
                }
            }
        }
        else {
            for (int id : appWidgetIds) {
                AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
                // A widget whose info cannot be found gets a null class name, which layoutFor maps
                // to the small layout.
                String provider = info == null || info.provider == null ? null : info.provider.getClassName();
                manager.updateAppWidget(id, buildViews(context, layoutFor(provider), track, artist, playing));
            }
        }
    }

    /** The layout of the named provider class; the small one for any other. */
    private static int layoutFor(String provider) {
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (PROVIDERS[i].getName().equals(provider)) {
                return LAYOUTS[i];
            }
        }
        // A null or unknown class name, e.g. one from a missing provider info, falls through to
        // index 0, the small layout.
        return LAYOUTS[0];
    }

    private static RemoteViews buildViews(Context context, int layout, String track, String artist, boolean playing) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // Clearing the artist line keeps a previous artist from staying on screen beside the
        // placeholder.
        if (track == null) {
            views.setTextViewText(R.id.widget_track, context.getString(R.string.widget_nothing_playing));
            views.setTextViewText(R.id.widget_artist, "");
        }
        else {
            views.setTextViewText(R.id.widget_track, track);
            views.setTextViewText(R.id.widget_artist, artist);
        }
        views.setImageViewResource(R.id.widget_playpause, playing ? R.drawable.player_pause : R.drawable.player_play);

        ComponentName rdioService = new ComponentName(context, RdioService.class);
        Intent playPause = new Intent(PlayerService.PLAYPAUSE_ACTION).setComponent(rdioService);
        // Both service intents use request code 0 but differ by action, so the system keeps them
        // as separate PendingIntents.
        views.setOnClickPendingIntent(R.id.widget_playpause, PendingIntent.getService(context, 0, playPause, 0));
        Intent next = new Intent(PlayerService.NEXT_ACTION).setComponent(rdioService);
        views.setOnClickPendingIntent(R.id.widget_next, PendingIntent.getService(context, 0, next, 0));

        Intent body = NowPlayingActivity.getIntent(context);
        // An activity started from a widget has no calling task to join, so NEW_TASK is needed.
        body.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        body.putExtra(NowPlayingActivity.EXTRA_FROM_WIDGET, true);
        views.setOnClickPendingIntent(R.id.widget_body, PendingIntent.getActivity(context, 0, body, 0));
        return views;
    }
}
