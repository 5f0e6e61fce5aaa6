/*
 * An image button that shows a song source's offline-sync state: a state string is looked up in
 * the current theme's table to pick a drawable, and update also decides whether the button is
 * shown. setDownloadingNow swaps in the syncing image and starts its animation when the drawable's
 * current state is an AnimationDrawable. Subclasses change behaviour by overriding
 * resourceForState and shouldBeVisible. The nested listener reads the model's state from
 * OfflineStore when the button is clicked, then runs the offline add/remove command, either
 * directly or after a confirmation dialog.
 */
package com.cyvonix.android.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.ui.BaseListActivity;
import com.cyvonix.android.ui.DashboardActivityGroup;
import com.cyvonix.android.ui.R;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.ui.MenuCommand;
import com.cyvonix.common.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class OfflineIndicatorView extends ImageButton {
    private static final String TAG = "OfflineIndicatorView";
    /**
     * Extra state key, unlike the single-letter store codes, that update sends to
     * setDownloadingNow instead of a plain image lookup; both themes map it to the same drawable
     * as "p".
     */
    private static final String STATE_DOWNLOADING_NOW = "OfflineIndicatorView.downloadingNow";
    
    public static enum Theme {
        LIGHT, DARK
    }
    
    /**
     * Shared by every instance; keys are state strings and values are drawable resource ids, and
     * any key missing here makes resourceForState return -1.
     */
    private static Map<String, Integer> lightTheme = new HashMap<String, Integer>();
    static {
        lightTheme.put("x", R.drawable.toggle_download);
        lightTheme.put("d", R.drawable.toggle_download_pressed);
        lightTheme.put("c", R.drawable.toggle_synced);
        lightTheme.put("p", R.drawable.toggle_syncing);
        lightTheme.put(STATE_DOWNLOADING_NOW, R.drawable.toggle_syncing);
    }
    
    private static Map<String, Integer> darkTheme = new HashMap<String, Integer>();
    static {
        darkTheme.put("x", R.drawable.toggle_download_dark);
        darkTheme.put("d", R.drawable.toggle_download_pressed_dark);
        darkTheme.put("c", R.drawable.toggle_synced_dark);
        darkTheme.put("p", R.drawable.toggle_syncing_dark);
        darkTheme.put(STATE_DOWNLOADING_NOW, R.drawable.toggle_syncing_dark);
    }
    
    /**
     * Points at one of the two static tables rather than a copy, and stays null until setTheme
     * runs, so resourceForState must not be reached before then.
     */
    private Map<String, Integer> themeMap;
    
	public OfflineIndicatorView(Context context) {
	    super(context);
	    setBackgroundColor(Color.TRANSPARENT);
		// Must come before resourceForState below, which reads themeMap and would throw a
		// NullPointerException on the unset field.
		setTheme(Theme.LIGHT);
		int resource = resourceForState("x");
		if (resource != -1) {
		    setImageResource(resource);
		} else {
		    setImageDrawable(null);
		}
		setPadding(0, 0, 0, 0);
        setFocusable(false);
	}
	
	/**
	 * Only swaps the lookup table; the image already shown keeps the old theme until the next
	 * update or setDownloadingNow, and a null theme throws in the switch.
	 */
	public void setTheme(Theme theme) {
	    switch (theme) {
	        case LIGHT:
	            themeMap = lightTheme;
	            break;
            case DARK:
                themeMap = darkTheme;
                break;
	    }
	}
	

	public void update(SongSourceModel model) {
		// The state is read fresh from the OfflineStore singleton on each call; update(String)
		// calls contentEquals on it, so a null state would throw.
		String state = OfflineStore.getInstance().getSourceState(model);
		update(state);
	}
	
	public void setDownloadingNow() {
	    // If the theme lacks this key the previous drawable stays, but the animation check below
	    // still runs on it.
	    int resource = resourceForState(STATE_DOWNLOADING_NOW);
	    if (resource != -1) {
	        setImageResource(resource);
	    }

	    // Only a StateListDrawable whose current state is an AnimationDrawable gets started; any
	    // other drawable stays static.
	    if (getDrawable() instanceof StateListDrawable && getDrawable().getCurrent() instanceof AnimationDrawable) {
	        AnimationDrawable anim = (AnimationDrawable) getDrawable().getCurrent();
	        anim.start();
	    }
	}
	
	public void update(String state){
        //make sure the visible state is correct, based on other things.
        boolean visible = (getVisibility() == View.VISIBLE);
        boolean shouldBeVisible = shouldBeVisible(state);
        
        // Visibility only flips when it disagrees with shouldBeVisible: VISIBLE goes to GONE, and
        // GONE or INVISIBLE goes to VISIBLE. For example, INVISIBLE with shouldBeVisible false is
        // left INVISIBLE, because both booleans are false.
        if (visible != shouldBeVisible) {
            setVisibility(visible ? View.GONE : View.VISIBLE);
        }
		
		if (state.contentEquals(STATE_DOWNLOADING_NOW)) {
			setDownloadingNow();
   
        } else {
			// An unknown state gives -1, and the current image is kept instead of being cleared.
			int imageResource = resourceForState(state);
			if (imageResource != -1) {
	            setImageResource(imageResource); 
	        }
		}
	}

	protected boolean shouldBeVisible(String state) {
	    // The base version ignores the state, so every state is shown while the session is online.
	    return !Session.getInstance().isOffline();
	}

	protected int resourceForState(String state) {
	    if (themeMap.containsKey(state)) {
	        return themeMap.get(state);
	    } else {
	        // For example, a state "q" that is missing from both tables gives -1, which callers
	        // treat as "leave the image alone".
	        return -1;
	    }
	}

    /**
     * Handles a click on an offline indicator. Removing a synced item, or a scheduled one when
     * confirmOnPendingRemoval is set, asks for confirmation first; anything else runs directly.
     */
    public static class OnClickListener implements View.OnClickListener{
        private ModelView view; // Since all the Views we might be associated with implement ModelView.

        // If set, ask the user before removing pending and scheduled downloads.
        private boolean confirmOnPendingRemoval;

        /**
         * Without the flag, clicks in state "d" skip the dialog and run the command at once.
         */
        public OnClickListener(ModelView view){
            this.view = view;
            confirmOnPendingRemoval = false;
        }

        public OnClickListener(ModelView view, boolean confirmOnPendingRemoval) {
            this.view = view;
            this.confirmOnPendingRemoval = confirmOnPendingRemoval;
        }

        private void runCommand() {
            // The model is passed as both arguments. The command runs on the calling thread, and a
            // toast appears only when the completion message is non-null and non-empty.
            MenuCommand command = MenuCommand.getOfflineCollectionAddRemoveItem(view.getModel(), view.getModel(), null /* handler */);
            if (command != null) {
                command.run();
                String msg = command.getCompleteMessage();
                if (msg != null && !"".equals(msg)) {
                    Toast.makeText(RDIOApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.warning(TAG, "command was null");
            }
        }

        /**
         * The positive button runs runCommand and the negative button does nothing; the dialog is
         * shown before it is registered with its activity.
         */
        private void confirm(String title, String message, String positiveString, String negativeString) {

            Context context = ((View)view).getContext();

            /*
             * Queue items (other than sync items) attach their dialogs to the parent activity.
             */
            if(view instanceof QueueItemView && !(view instanceof SyncItemView)){
                // The row's context must be an Activity or this cast throws ClassCastException;
                // the dialog is then built on that activity's parent.
                Activity parent = (Activity)((QueueItemView)view).getContext(); 
                context = parent.getParent();
            }

            Dialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveString, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int whichButton) {
                    runCommand();
                }
            })
            .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { /* nop */ }
            })
            .create();

            dialog.show();

            // Track this dialog with its owning activity.
            if (context instanceof BaseListActivity) {
                ((BaseListActivity)context).trackDialog(53, dialog);
            }else if(context instanceof DashboardActivityGroup){
                ((DashboardActivityGroup)context).trackDialog(53, dialog);
            }else{
                // Reached after dialog.show(), so the dialog is already on screen here; the branch
                // only logs.
                Log.error(TAG, "couldn't popup confirmation dialog, contex is: "+context.getClass().getName() );
            }
        }

        /**
         * Picks a string resource by the runtime type of the source, with the generic item string
         * for anything else; for example, an Album gives R.string.album's text lowercased for use
         * inside the message formats.
         */
        private static String typeForSource(Context context, SongSourceModel src) {
            int resId;

            if (src instanceof Album) {
                resId = R.string.album;
            } else if (src instanceof com.cyvonix.common.data.Song) {
                resId = R.string.song;
            } else if (src instanceof Playlist) {
                resId = R.string.playlist;
            } else {
                resId = R.string.item;
            }

            // toLowerCase() with no argument uses the default locale.
            return context.getString(resId).toLowerCase();
        }

        public void onClick(View v) {
            SongSourceModel src = view.getModel();
            // The branch follows the store's state at click time, not the image the button last
            // showed.
            String state = OfflineStore.getInstance().getSourceState(src);

            if (state.equals("c")) {
                Context c = v.getContext();

                String title = c.getString(R.string.syncRemoveConfirm_Title);
                String message;

                // Playlists get a dedicated message with no type placeholder; every other type
                // fills the format with typeForSource.
                if (src instanceof Playlist) {
                    message = c.getString(R.string.syncRemoveConfirm_Message_Playlist);
                } else {
                    message = String.format(c.getString(R.string.syncRemoveConfirm_Message_Fmt), typeForSource(c, src));
                }

                String positiveString = c.getString(R.string.syncRemoveConfirm_RemoveButton);
                String negativeString = c.getString(R.string.syncRemoveConfirm_CancelButton);

                confirm(title, message, positiveString, negativeString);

            } else if (state.equals("d") && confirmOnPendingRemoval) {
                Context c = v.getContext();
                String type = typeForSource(c, src);

                String title = c.getString(R.string.syncingConfirm_Title);
                String message = String.format(c.getString(R.string.syncingConfirm_Message_Fmt), type);
                String positiveString =  String.format(c.getString(R.string.syncingConfirm_RemoveButton_Fmt), type);
                String negativeString = c.getString(R.string.syncingConfirm_CancelButton);

                confirm(title, message, positiveString, negativeString);
            } else {
                runCommand();
            }
        }
    }
}
