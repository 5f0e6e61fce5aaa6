/*
 * Shows and controls the shared player's current track. onCreate wires the views, the seek bar and
 * the button listeners, then registers the activity as a player listener; player callbacks then
 * refresh the header texts, album art, times and progress. onResume handles an "autoplay" intent
 * that carries an id and a type code, logging in first when needed, and startPlayback loads the
 * matching source and hands it to the player once it has loaded. Art comes through the shared
 * image cache: updateImage asks for a URL, and onImageCacheUpdated fills it in when the cache
 * later reports that URL. The fromCreate, firstDisplay and trackWillPlay flags carry state between
 * the lifecycle calls and the callbacks, so the first art appears without animation and the screen
 * stays open while a requested track is still pending.
 */
package com.cyvonix.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonix.android.services.PlayerService;
import com.cyvonix.android.ui.views.AlbumArtContainer;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Radio;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.data.User;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StringHelper;

public class NowPlayingActivity extends RDIOActivity implements RDIOPlayer.Listener, Model.Listener, ImageCache.Listener, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "NowPlayingActivity";
    /**
     * Only the presence of this extra is checked, in onCreate and only while the player is in
     * state 3 (stopped); it lets the activity try to restore a persisted track.
     */
    public static final String EXTRA_FROM_WIDGET = "com.cyvonix.android.ui.NowPlayingActivity.from_widget";
	
    private ImageCache imageCache;
    private RDIOPlayer player;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar progress;
    /**
     * Set in onCreate and cleared by the next onResume, so the art refresh in onResume runs only
     * on resumes that do not directly follow creation.
     */
    private boolean fromCreate;
    private AlbumArtContainer iconView;
	private TextView titlePrimaryText;
	private TextView titleSecondaryText;
    private TextView artistText;
    private TextView titleText;
    private ImageButton prevButton;
	private ImageButton detailButton;
    private ImageButton nextButton;
    private ImageButton pauseButton;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;
    /**
     * URL of the art last requested; updateImage skips repeat requests for it, and
     * onImageCacheUpdated applies only cache updates for it.
     */
    private String currentImageURL;
    /**
     * True until updateImage first runs; while it is true, art is set without animation and
     * onResume does not force an art reload.
     */
    private boolean firstDisplay;
	/**
	 * Set when a persisted track was restored or an autoplay intent arrived; playerSongChanged
	 * then keeps the screen open while there is no song yet.
	 */
	private boolean trackWillPlay;
    
    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing instance of this screen are
     * cleared from the task instead of another copy being stacked on top.
     */
    public static Intent getIntent(Context context) {
        Intent i = new Intent(context, NowPlayingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set first, so the onResume that follows onCreate can tell that it is the
        // first resume.
        fromCreate = true;
        firstDisplay = true;
        
        // turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The requestWindowFeature call above must run before setContentView, because Android
        // rejects window features once content has been set.
        setContentView(R.layout.now_playing);
        super.onCreate(savedInstanceState);

        player = RDIOPlayer.getPlayer();
        trackWillPlay = false;
        // In state 3 (stopped) there is nothing to show unless a widget launch can restore the
        // persisted track; trackWillPlay records a successful restore so that playerSongChanged
        // does not finish the screen.
        if (player.getState() == 3) {
        	/* if we are coming from the widget we may be able to restore the persisted track */
        	if (getIntent().hasExtra(EXTRA_FROM_WIDGET)) {
        		if (loadPausedTrack()) {
                    Log.warning(TAG, "Restoring persisted track.");
                    trackWillPlay = true;
        		}
        		else {
                    Log.warning(TAG, "No persisted track found.");
        		}
        	}
        	else {
        		Log.warning(TAG, "No point in going to Now Playing screen while player is stopped.");
        	}
        }
        imageCache = ImageCache.getInstance();
        currentTime = (TextView)findViewById(R.id.currenttime);
        totalTime = (TextView)findViewById(R.id.totaltime);
        progress = (SeekBar)findViewById(android.R.id.progress);
        iconView = (AlbumArtContainer)findViewById(R.id.icon);
        titlePrimaryText = (TextView)findViewById(R.id.titlePrimaryText);
        titleSecondaryText = (TextView)findViewById(R.id.titleSecondaryText);
		detailButton = (ImageButton)findViewById(R.id.detailButton);
        artistText = (TextView)findViewById(R.id.artistname);
        titleText = (TextView)findViewById(R.id.trackname);
        prevButton = (ImageButton)findViewById(R.id.prev);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        nextButton = (ImageButton)findViewById(R.id.next);
        repeatButton = (ImageButton)findViewById(R.id.repeatButton);
        shuffleButton = (ImageButton)findViewById(R.id.shuffleButton);
        
        // The button images start from the player's current shuffle and repeat settings, before
        // any click can change them.
        updateShuffleButton();
        updateRepeatButton();

        // The touch listeners only add haptic feedback and return false, so the click listeners
        // below still receive the clicks.
        repeatButton.setOnTouchListener(this);
        shuffleButton.setOnTouchListener(this);
        prevButton.setOnTouchListener(this);
        pauseButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
		detailButton.setOnClickListener(this);
        
        /* easter egg for one particular user */
        SharedPreferences prefs = getPreferences(0);
        User user = Session.getInstance().getCurrentUser();
        // For this one account id the dialog flag stays on until the dialog's checkbox has stored
        // the seen preference.
        if (user != null && user.getID() == 152) {
        	showPvhEasterEgg = !prefs.getBoolean("com.cyvonix.android.ui.NowPlayingActivity.pvhEasterEgg.seen", false);
        }
        
        // Progress is kept as a percentage from 0 to 100, matching percentComplete and
        // percentLoaded from playbackProgressChanged and the pct used when seeking.
        progress.setMax(100);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last percentage the user chose, stored while dragging and turned into a seek time
            // when the touch ends.
            private int pct;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser) {
            		/* ignore seeking while the player is stopped */
            		if (RDIOPlayer.getPlayer().getState() != 3) { 
            			// on eclair or older, cap seeking at the end of the buffered section
            			if (Build.VERSION.SDK_INT < 8) {
                            Log.warning(TAG, "Eclair or lower device found... capping seeking to buffered amount");
            				// The thumb is held at the buffered (secondary) amount: with 40
            				// buffered, a drag to 70 is set back to 40, and pct becomes 40.
            				int max = NowPlayingActivity.this.progress.getSecondaryProgress();
            				if (progress > max) {
            					progress = max; // cap at current buffered amount
            				}
                            seekBar.setProgress(progress);
            			}
            			pct = progress;
            		}
            	}
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (RDIOPlayer.getPlayer() != null) {
                    Song s = RDIOPlayer.getPlayer().getCurrentSong();
                    if (s != null) {
                        // Example: pct 25 on a song whose duration is 200000 gives 0.25 × 200000 =
                        // 50000, which is passed to seekTo in the same unit that getDuration uses.
                        float pctF = ((float)pct) / 100.0f;
                        int time = (int) (s.getDuration() * pctF);
                        RDIOPlayer.getPlayer().seekTo(time);
                        // After the seek, a player in state 2 is told to play, so releasing the
                        // thumb starts playback.
                        if (RDIOPlayer.getPlayer().getState() == 2) {
                        	RDIOPlayer.getPlayer().play();
                        }
                    }
                }
            }
        });
        
        // Progress and times stay empty until the first playbackProgressChanged update.
        progress.setProgress(0);
        progress.setSecondaryProgress(0);
        currentTime.setText("");
        totalTime.setText("");
        
        // Registered last, after every view field is set, because the callbacks use those fields.
        player.addListener(this);
    }
    
    @Override
    protected void onDestroy() {
        // Both listeners are dropped so that the shared player and the image cache stop calling
        // this activity once it is destroyed.
        player.removeListener(this);
        imageCache.removeListener(this);
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        // updateImage adds the cache listener back when art is next requested; clearing the art
        // view here is why onResume forces an art reload later.
        imageCache.removeListener(this);
        iconView.setImageDrawableNoAnimate(null);
        super.onPause();
    }
    
    /**
     * Called if this activity is already running, launched by android with
     * FLAG_ACTIVITY_CLEAR_TOP
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Only the stored intent is replaced; onResume, which runs afterwards, reads it and starts
        // any autoplay request it carries.
        setIntent(intent);
    }
    
    /**
     * Maps the type code to a source: "al" uses the user's collection album when logged in and
     * online, and otherwise the plain album with that id; "a" and "p" look up an album or playlist
     * by id; "r" builds artist radio and is refused when offline; any other code shows a toast and
     * closes the screen. Playback starts only in the listener's onModelLoaded, and on error
     * nothing plays.
     */
    private void startPlayback(final long id, final String type) {
    	SongSourceModel s;
        if ("al".equals(type)) {
            if (Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) {
                s = Session.getInstance().getCurrentUser().getCollection().getAlbum(id);
            }
            else {
                s = Album.albumWithID(id);
            }

            Log.info(TAG, "Album source: " + s);
            s.load();
        }
        else if ("a".equals(type)) {
            s = Album.albumWithID(id);
            Log.info(TAG, "Album source: " + s);
            s.load();
        }
        else if ("p".equals(type)) {
            s = Playlist.playlistWithID(id);
            Log.info(TAG, "Playlist source: " + s);
            s.load();
        }
        else if ("r".equals(type)) {
            if (Session.getInstance().isOffline()) {
                Toast.makeText(this, "Unable to play artist radio when offline.  " +
                        "Please start Rdio and make sure you are online first.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            s = Radio.artistRadio(id, false);
            Log.info(TAG, "Artist source: " + s);
        }
        else {
            Toast.makeText(this, "Unable to load Rdio source.", Toast.LENGTH_LONG).show();
            s = null;
            finish();
            return;
        }
        
        // A final copy is needed because the anonymous listener below refers to the source.
        final SongSourceModel loadedSource = s;
        s.addListener(new Model.Listener() {
            
            public void onModelStartedLoading(Model model) {
                Log.info(TAG, "Source loading...");
            }
            
            public void onModelLoaded(Model model) {
                // The listener removes itself first, so a later reload of the same model does not
                // start playback a second time.
                loadedSource.removeListener(this);
                Log.info(TAG, "Source loaded, playing");
                player.play(loadedSource);
            }
            
            public void onModelError(Model model) {
                // On error the listener is removed and nothing plays.
                loadedSource.removeListener(this);
                Log.info(TAG, "Source failed to load");
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // check to see if we've been launched with autoplay
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // Every extra key and the intent flags are logged for diagnosis.
        if (b != null) {
            for (String k : b.keySet()) {
                Log.error(TAG, "has extra: " + k);
            }
            Log.error(TAG, "flags: " + i.getFlags());
        }
        // The autoplay request is handled once: removing the extra means a later resume with the
        // same intent does not start playback again.
        if (i != null && i.hasExtra("autoplay") && i.getBooleanExtra("autoplay", false)) {
            final long id = i.getLongExtra("id", -1);
            final String type = i.getStringExtra("type");
            i.removeExtra("autoplay");
            trackWillPlay = true;
            // -1 is the default passed to getLongExtra, so it means the intent carried no id.
            if (id == -1) {
                Toast.makeText(this, "Invalid/corrupted shortcut, please delete and recreate.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            // Playback goes ahead when logged in and online, or when the offline store holds the
            // key made of type plus id; for example, "p" and 42 give "p42".
            if ((Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) || OfflineStore.getInstance().has(type + id)) {
                startPlayback(id, type);
            }
            else if (!Session.getInstance().isLoggedIn()) {
                // When not logged in, the saved credentials are used and playback waits for the
                // session listener, which removes itself on success or error so that it runs once.
                Toast.makeText(this, "Logging in... please wait", Toast.LENGTH_LONG).show();
                Log.info(TAG, "Not logged in, logging in now...");
                String email = SettingsStore.getUserName();
                String password = SettingsStore.getPassword();
                
                Session.getInstance().addListener(new Session.SessionListener() {
                    public void onSessionConnecting() {
                    }
                    
                    public void onSessionReady() {
                        startPlayback(id, type);
                        // Removed on success here, and on error below.
                        Session.getInstance().removeListener(this);
                    }
                    
                    public void onSessionError(Exception e) {
                        Session.getInstance().removeListener(this);
                        Toast.makeText(NowPlayingActivity.this, "Unable to login.  Are you connected to a network?", Toast.LENGTH_LONG).show();
                    }
                });
                Session.getInstance().logIn(email, password);
            }
            else {
                // Reached when logged in but offline and the source is not held in the offline
                // store.
                Log.error(TAG, "We're logged in, session state offline? " + Session.getInstance().isOffline());
                Log.error(TAG, "Don't know what to do, so I'll attempt to playback the source anyway.");
                startPlayback(id, type);
            }
        }
        // The art refresh is skipped on the resume right after onCreate and while firstDisplay is
        // still true, because updateInfo requests the art then; later resumes force a reload of
        // the art that onPause cleared.
        if (fromCreate) {
            fromCreate = false;
        } else {
            Song s = player.getCurrentSong();
            if (s != null) {
                if (!firstDisplay) {
                    updateImage(imageCache.urlForModel(s, 320, 320), true);
                }
            }
        }
    }
    
    /* easter egg for one particular user */
    private boolean showPvhEasterEgg = false;
    
    /**
     * When the song object is itself the player's source, the header shows the song's album,
     * looked up by album id and filled in once it loads; otherwise the header shows the source's
     * name and creator and links to its song list. A null song clears every text and shows the
     * placeholder art.
     */
    private void updateInfo(final Song s) {
        if (s != null) {
            try {
                artistText.setText(s.getArtist());
                titleText.setText(s.getName());
                // A reference comparison: it is true only when the player's source is this same
                // Song object.
                if (player.getCurrentSongSource() == s) {
                    final Album album = Album.albumWithID(s.getAlbumID());
					// The header texts are cleared first so that old values do not remain while
					// the album loads.
					titlePrimaryText.setText("");
					titleSecondaryText.setText("");
					album.addListener(new Model.Listener() {
						
						public void onModelStartedLoading(Model model) {
						}
						
						public void onModelLoaded(Model model) {
							album.removeListener(this);
							// The album may finish loading after the track has changed; the update
							// is dropped then, so the header does not show another song's album.
							if (player.getCurrentSong() != s) {
								return;
							}
							titlePrimaryText.setText(album.getName());
							titlePrimaryText.setOnClickListener(
			                		new View.OnClickListener() {
			                			public void onClick(View v) {
			                				final Intent intent = SongListActivity.getActivityForModel(NowPlayingActivity.this, album);
			                				startActivityForResult(intent, REQUEST_GENERIC);
			                			}
									});
							titleSecondaryText.setText(album.getCreator());
							// Artist id 62 gets no artist link.
							if (album.getArtistID() != 62L) {
								titleSecondaryText.setOnClickListener(
										new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(NowPlayingActivity.this, ArtistDetailView.class);
												intent.putExtra("id", album.getArtistID());
												intent.putExtra("allAlbums", true);
												startActivityForResult(intent, REQUEST_GENERIC);
											}
										});
							}
						}
						
						public void onModelError(Model model) {
							album.removeListener(this);
						}
					});
                } else {
                	final SongSourceModel source = player.getCurrentSongSource();
					titlePrimaryText.setText(source.getName());
					titlePrimaryText.setOnClickListener(
		                		new View.OnClickListener() {
		                			public void onClick(View v) {
		                				final Intent intent = SongListActivity.getActivityForModel(NowPlayingActivity.this, source);
		                				startActivityForResult(intent, REQUEST_GENERIC);
		                			}
								});
					titleSecondaryText.setText(source.getCreator());
					// Only Album sources carry an artist id, so other sources get no artist link.
					if (source instanceof Album) {
						if (((Album)source).getArtistID() != 62L) {
							titleSecondaryText.setOnClickListener(
									new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(NowPlayingActivity.this, ArtistDetailView.class);
											intent.putExtra("id", ((Album)source).getArtistID());
											intent.putExtra("allAlbums", true);
											startActivityForResult(intent, REQUEST_GENERIC);
										}
									});
						}
					}
                }
                // Not forced, so the art is requested again only when the URL differs from the
                // current one.
                updateImage(imageCache.urlForModel(s, 320, 320), false);
                
            } catch (Exception e) {
                // Any exception while filling the header is logged here and does not reach the
                // caller of the callback.
                e.printStackTrace();
                Log.error(TAG, "Unable to update now playing", e);
            }
        }
        else {
            artistText.setText("");
            titleText.setText("");
            titlePrimaryText.setText("");
            titleSecondaryText.setText("");
            updateImage(null, false);
        }
    }

    /**
     * Returns early when the URL matches the current one and force is not set; the == test also
     * covers both values being null. A cached image is shown at once; otherwise the listener stays
     * registered and onImageCacheUpdated shows the image later. A null URL shows the placeholder.
     */
    private void updateImage(String url, boolean force) {
        if (!force && (url == currentImageURL || (url != null && url.equals(currentImageURL)))) {
            /* already showing the right image */
            return; 
        }
        currentImageURL = url;
        if (currentImageURL != null) {
            // Registered before the lookup, so the cache can report this URL if the image arrives
            // later.
            imageCache.addListener(this);
            Drawable albumArt = imageCache.get(currentImageURL, null);
            if (albumArt != null) {
                // The first image is set without animation; later changes use the animated setter.
                if (firstDisplay) {
                    iconView.setImageDrawableNoAnimate(albumArt);
                } else {
                    iconView.setImageDrawable(albumArt);
                }
            }
        } else {
            iconView.setImageResource(R.drawable.bkg_album_placeholder);
        }
        // Cleared even when no image was found, so any later image animates in.
        firstDisplay = false;
    }
    
    private void updateShuffleButton() {
        if (player.isShuffling()) {
            shuffleButton.setImageResource(R.drawable.player_toggle_shuffleon);
        } else {
            shuffleButton.setImageResource(R.drawable.player_toggle_shuffleoff);
        }
    }
    
    private void updateRepeatButton() {
        // Modes 0, 1 and 2 map to the off, all and one images; any other value leaves the image
        // unchanged.
        switch (player.getRepeatMode()) {
        case 0:
            repeatButton.setImageResource(R.drawable.player_toggle_repeatoff);
            break;
        case 1:
            repeatButton.setImageResource(R.drawable.player_toggle_repeatall);
            break;
        case 2:
            repeatButton.setImageResource(R.drawable.player_toggle_repeatone);
            break;
        }
    }
    
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // FLAG_IGNORE_VIEW_SETTING makes the view vibrate even when its own haptic setting is
            // turned off.
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        return false;
    }
    
    
    public void onClick(View v) {
        if (v.equals(repeatButton)) {
            // cycle through off, all, one
            int mode = player.getRepeatMode() + 1;
            if (mode > 2) {
                mode = 0;
            }
            player.setRepeatMode(mode);
            updateRepeatButton();
        }
        else if (v.equals(shuffleButton)) {
            player.setShuffle(!player.isShuffling());
            updateShuffleButton();
        }
        else if (v.equals(prevButton)) {
            player.previousOrRewindSong();
        }
        else if (v.equals(nextButton)) {
            player.nextSong();
        }
        else if (v.equals(pauseButton)) {
            // In state 1 the button calls PlayerService.rememberPausedTrack before pausing; in
            // every other state it calls play.
            if (player.getState() == 1) {
            	PlayerService.rememberPausedTrack();
                player.pause();
            }
            else {
            	player.play();
            }
        }
        else if (v.equals(detailButton)) {
        	final SongSourceModel playingSourceModel = player.getCurrentSongSource();
        	// Nothing opens when the player has no source.
        	if (playingSourceModel != null) {
        	    Intent intent = NowPlayingDetailActivity.getActivityForModel(v.getContext(), playingSourceModel, true);
                startActivityForResult(intent, REQUEST_GENERIC);
        	}
        }
    }

    /**
     * Called when a specific dialog should be created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds one custom dialog and passes every other id to the superclass. When Okay is
        // pressed with the checkbox ticked, it stores the seen preference and clears
        // showPvhEasterEgg, so the dialog is not shown again.
        Dialog dialog;
        
        LayoutInflater factory = LayoutInflater.from(this);
        final float scale = getResources().getDisplayMetrics().density;
        
        switch (id) {
        case DIALOG_PVH:
            /* easter egg dialog using alertdialog_checkbox layout */
        	SharedPreferences prefs = getPreferences(0);
        	View checkBoxView = factory.inflate(R.layout.alertdialog_checkbox, null);
        	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        	
        	alertDialog.setTitle("OHAI AXL");
        	alertDialog.setView(checkBoxView);
        	TextView tv = (TextView) checkBoxView.findViewById(R.id.message);
        	tv.setText("hi alex. we're buffering. like giving it our all.  100%. just for you. have you thought about trying MOG?");
        	final CheckBox checkbox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        	// Adds 10 dp of left padding, converted to pixels with the display density and
        	// rounded: at density 1.5, 10 × 1.5 + 0.5 = 15.5, which the cast turns into 15.
        	checkbox.setPadding(checkbox.getPaddingLeft() + (int)(10.0f * scale + 0.5f), 
        			checkbox.getPaddingTop(), checkbox.getPaddingRight(), checkbox.getPaddingBottom());
        	alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        			if (checkbox.isChecked()) {
        				SharedPreferences.Editor editor = prefs.edit();
        				editor.putBoolean("com.cyvonix.android.ui.NowPlayingActivity.pvhEasterEgg.seen", true);
        				editor.commit();
        				showPvhEasterEgg = false;
        			}
        		}
        	});
        	dialog = alertDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /*
     * =================================================================
     * MARK: - RDIOPlayer.Listener
     * =================================================================
     */
    public void playerSourceChanged(SongSourceModel songSourceModel) {
    }
    
    private static final int DIALOG_PVH = 0x008e;
    
    public void playerIsBuffering(boolean isBuffering) {
    	/* easter egg for one particular user */
        if (isBuffering && showPvhEasterEgg) {
        	// Runs each time buffering starts while the flag is set; showDialog creates the dialog
        	// once through onCreateDialog and reuses it after that.
        	Log.error(TAG, "showing dialog");
        	showDialog(DIALOG_PVH);
        }
    }
    
    /**
     * Resets the progress display and then shows the new song. A song without details is loaded
     * with this activity as its listener, and onModelLoaded runs updateInfo again once they
     * arrive.
     */
    public void playerSongChanged(Song currentSong) {
        progress.setProgress(0);
        progress.setSecondaryProgress(0);
        currentTime.setText("");
        totalTime.setText("");
        updateInfo(currentSong);
        if (currentSong != null && !currentSong.hasLoadedDetails() && !currentSong.isLoading()) {
            currentSong.setLoadDetails(true);
            currentSong.addListener(this);
            currentSong.load();
        }
        else if (currentSong == null && player.getState() == 3) {
        	// does this intent have a requested item to play? return if so
        	Intent i = getIntent();
            // With no song and the player in state 3, the screen stays open only while an autoplay
            // extra is still set or trackWillPlay is true; otherwise it closes.
            if ((i != null && i.hasExtra("autoplay") && i.getBooleanExtra("autoplay", false)) || trackWillPlay) {
            	return;
            }
        	
            // otherwise we don't know what to play... finish
            Log.warning(TAG, "NowPlaying started but no playing source, and no autoplay source requested... finishing");
            finish();
        }
    }
    
    /**
     * State 1 shows the pause image and every other state shows the play image; any exception here
     * is ignored.
     */
    public void playerStateChanged(int state) {
        try {
            switch(state) {
            case 1:
                pauseButton.setImageResource(R.drawable.player_pause);
                break;
            default:
                pauseButton.setImageResource(R.drawable.player_play);
            }
        } catch (Exception e) {
        }
    }

        
    public void playbackProgressChanged(int position, int duration, int percentComplete, int percentLoaded) {
        // Updates are shown only in state 1; in other states the last values stay on screen.
        if (player.getState() == 1) {
            currentTime.setText(StringHelper.getTimeAsString(position));
            totalTime.setText(StringHelper.getTimeAsString(duration));
            progress.setProgress(percentComplete);
            progress.setSecondaryProgress(percentLoaded);
        }
    }

    public void playerPlayingElsewhere(boolean logout) {
    }
    
    /* =================================================================
     * END: - RDIOPlayer.Listener
     * =================================================================
     */

    /*
     * =================================================================
     * MARK: - Model.Listener
     * =================================================================
     */
    public void onModelStartedLoading(Model model) {
    }

    public void onModelError(Model model) {
        Log.error(TAG, "failed to load song model info");
        // The listener is removed on error too, so a failed song stops calling back into this
        // activity.
        model.removeListener(this);
    }

    public void onModelLoaded(Model model) {
        model.removeListener(this);
        // An identity check, so details that arrive after the track has changed do not overwrite
        // the screen.
        if (model == player.getCurrentSong()) {
            updateInfo((Song)model);
        }
    }
    /* =================================================================
     * END: - Model.Listener
     * =================================================================
     */

    public void onImageCacheUpdated(String url) {
        // Only an update for the URL that is currently wanted is applied. The listener is then
        // removed, because no other art is awaited until updateImage asks again.
        Song s = player.getCurrentSong();
        if (s != null && currentImageURL != null && currentImageURL.equals(url)) {
            Drawable albumArt = imageCache.get(url, null);
            if (albumArt != null) {
                iconView.setImageDrawable(albumArt);
                imageCache.removeListener(this);
            }
        }
    }
}
