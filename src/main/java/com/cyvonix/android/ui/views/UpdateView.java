/*
 * Renders one activity-feed update as a horizontal row: the owner's avatar, a description made of
 * the bold owner name plus an action string, a relative timestamp, a clickable "target" panel
 * whose contents depend on the update type, and an optional comment. update() rebinds the row and
 * ends in updateTarget, which builds the panel and records every view registered for a context
 * menu. Images come from a shared ImageCache through listeners: the view itself listens for the
 * owner avatar, and each source icon has its own listener kept in iconListeners. Both update() and
 * onDetachedFromWindow unregister the old context-menu views and pending icon listeners. Detaching
 * also clears savedContext, which stops any later panel building.
 */
package com.cyvonix.android.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonix.android.ui.ImageCache;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.RecentActivityActivity;
import com.cyvonix.android.utils.HumanTime;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.data.User;
import com.cyvonix.common.data.update.AddSongToLibrary;
import com.cyvonix.common.data.update.AddSongToPlaylist;
import com.cyvonix.common.data.update.ReviewedItem;
import com.cyvonix.common.data.update.Update;
import com.cyvonix.common.data.update.UpdateType;
import com.cyvonix.common.data.update.UserFollowed;
import com.cyvonix.common.utils.Log;

import java.util.Date;
import java.util.LinkedList;

public class UpdateView extends LinearLayout implements ImageCache.Listener {

	private static final String TAG = "UpdateView";

	/**
	 * These placeholder drawables are static and shared by all instances; the first constructor to
	 * find one null decodes it, with filtering and dithering off.
	 */
	private static BitmapDrawable defaultAvatar;
	private static BitmapDrawable defaultIcon;
	private static BitmapDrawable albumShadow;
	private static final int AVATAR_DIMENSION = 40;
	private static final int ICON_DIMENSION = 56;

	private ImageCache imageCache;
	private Update update;
	private BitmapDrawable ownerDrawable;
	private TextView description;
	private TextView timestamp;
	private LinearLayout meta;
	private LinearLayout target;
	private ImageView ownerPhoto;
	private TextView comment;
	private Context savedContext;
	private RecentActivityActivity activityParent;
	/**
	 * Views registered for the activity's context menu, kept so they can be unregistered on the
	 * next update or on detach.
	 */
	private LinkedList<View> contextMenuViews = null;
	/**
	 * Icon listeners still waiting for their image; each removes itself once its URL loads.
	 */
	private LinkedList<ImageCache.Listener> iconListeners = new LinkedList<ImageCache.Listener>();
	/**
	 * True while this view is registered with the cache for the owner avatar, so detaching removes
	 * it only if it is still registered.
	 */
	private boolean listeningForImageLoad;

	private final int avatarDimensions;
	private final int iconDimensions;

	public UpdateView(Context context) {
		super(context);
		listeningForImageLoad = false;
		imageCache = ImageCache.getInstance(this.getResources());
		savedContext = context;
		// The context must be a RecentActivityActivity or this cast throws; clicks on the target
		// and on album buttons go to its modelSelected.
		activityParent = (RecentActivityActivity)context;
		ownerPhoto = new ImageView(context);
		// Sizes are converted from dip to pixels once: 40dp for the avatar and 56dp for source
		// icons.
		avatarDimensions = UIUtils.dipToPixel(AVATAR_DIMENSION);
		ownerPhoto.setLayoutParams(new LinearLayout.LayoutParams(avatarDimensions, avatarDimensions));
		ownerPhoto.setMaxWidth(avatarDimensions);
		ownerPhoto.setMaxHeight(avatarDimensions);
		ownerPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconDimensions = UIUtils.dipToPixel(ICON_DIMENSION);
		description = new TextView(context);
		description.setTextAppearance(context, R.style.RecentActivityPrimary);
		timestamp = new TextView(context);
		timestamp.setTextAppearance(context, R.style.RecentActivitySecondary);
		UIUtils.setDIPPadding(this, 15, 15, 15, 15);
		setOrientation(HORIZONTAL);
		addView(ownerPhoto);
		contextMenuViews = new LinkedList<View>();

		// Setup the meta data area
		meta = new LinearLayout(context);
		meta.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		meta.setOrientation(VERTICAL);
		UIUtils.setDIPPadding(meta, 15, 0, 0, 0);
		addView(meta);

		// Setup target region focusable/clickable
		target = new LinearLayout(context);
		target.setBackgroundResource(R.drawable.activity_insettable);
		target.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// The panel starts hidden; updateTarget shows it only for update types that have a target.
		target.setVisibility(View.GONE);
		target.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The model is resolved at click time from whatever update is currently bound, so
				// a recycled row opens its current target.
				SongSourceModel model = getTargetModel();
				activityParent.modelSelected(model);
			}
		});
		comment = new TextView(context);
		comment.setTextAppearance(context, R.style.RecentActivityComment);
		comment.setVisibility(View.GONE);
		meta.addView(description);
		meta.addView(timestamp);
		meta.addView(target);
		meta.addView(comment);
		if (defaultAvatar == null) {
			defaultAvatar = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_default_user));
			defaultAvatar.setFilterBitmap(false);
			defaultAvatar.setDither(false);
		}
		if (defaultIcon == null) {
			defaultIcon = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.icn_album_placeholder));
			defaultIcon.setFilterBitmap(false);
			defaultIcon.setDither(false);
		}

		if(albumShadow == null) {
			albumShadow = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.generic_shadow));
		}
	}

	/**
	 * Registering before the lookup means a load that finishes after get still reaches
	 * onImageCacheUpdated, which then swaps in the real avatar.
	 */
	public synchronized void update(Update update) {
		this.update = update;
		listeningForImageLoad = true;
		imageCache.addListener(this);
		String url = update.getOwner().getIconURL();
		ownerDrawable = imageCache.get(url, defaultAvatar);
		ownerPhoto.setImageDrawable(ownerDrawable);
		ownerPhoto.setBackgroundDrawable(albumShadow);
		UIUtils.setDIPPadding(ownerPhoto, 1, 1, 1, 1);

		// fill out description and timestamp
		String text = "<b>" + update.getOwner().getName() + "</b> ";
		text += getActionText(update);
		description.setText(Html.fromHtml(text));
		Date now = new Date();
		// The age is in milliseconds; for example, an update dated 90 seconds ago gives 90000,
		// which HumanTime.approximately turns into text followed by " ago".
		long interval = now.getTime() - update.getDate().getTime();
		timestamp.setText(HumanTime.approximately(interval) + " ago");

		// Unregister all the previously created listeners
		while (!contextMenuViews.isEmpty()) {
			View el = contextMenuViews.removeFirst();
			((Activity)savedContext).unregisterForContextMenu(el);
		}
		while (!iconListeners.isEmpty()) {
			imageCache.removeListener(iconListeners.removeFirst());
		}
		updateTarget(update);
	}

	public void onImageCacheUpdated(String url) {
		// Only the owner's avatar URL matters here; after the first matching load the view stops
		// listening and shows the cached drawable.
		if (update.getOwner().getIconURL().equals(url)) {
			imageCache.removeListener(this);
			listeningForImageLoad = false;
			ownerDrawable = imageCache.get(url, defaultAvatar);
			ownerPhoto.setImageDrawable(ownerDrawable);
		}
	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears savedContext last, so any later makeSourceIcon or updateTarget call returns early
		// instead of building views for a gone activity.
		if (listeningForImageLoad)
			imageCache.removeListener(this);
		while (!contextMenuViews.isEmpty()) {
			View el = contextMenuViews.removeFirst();
			((Activity)savedContext).unregisterForContextMenu(el);
		}
		while (!iconListeners.isEmpty()) {
			imageCache.removeListener(iconListeners.removeFirst());
		}
		savedContext = null;
	}

	/**
	 * Maps each update type to the model it points at. Playlist and review types return their item
	 * directly. The library and offline types return the album only when exactly one exists; for
	 * example, three albums give null, because each album then has its own button. Any other type
	 * returns null.
	 */
	public SongSourceModel getTargetModel() {
		SongSourceModel target;
		switch (update.getUpdateType()) {
		case UpdateType.ADD_SONG_TO_PLAYLIST:
			target = ((AddSongToPlaylist)update).getPlaylist();
			break;
		case UpdateType.REVIEWED_SONG:
		case UpdateType.REVIEWED_ALBUM:
		case UpdateType.REVIEWED_ARTIST:
			target = ((ReviewedItem)update).getReviewedItem();
			break;
		case UpdateType.ADD_SONG_TO_LIBRARY:
		case UpdateType.ADD_SONG_TO_LIBRARY_FROM_MATCH_COLLECTION:
		case UpdateType.ADD_SONG_TO_OFFLINE:
			ListModel albums = ((AddSongToLibrary)update).getAlbums();
			if (albums.list.size() == 1) {
				target = (Album)albums.list.firstElement();
			} else {
				target = null;
			}
			break;
		case UpdateType.REVIEWED_PLAYLIST:
			target = ((ReviewedItem)update).getReviewedItem();
			break;
		default:
			target = null;
			break;
		}
		return target;
	}

	/**
	 * Chooses the string that follows the owner's name. Gender "m" selects the male variant, and
	 * any other value selects the female one. A follow update appends the followed names, so Ann
	 * and Bob give the base string plus " Ann, Bob". An add to someone else's playlist formats
	 * that playlist owner's name into its string. Unknown types return null.
	 */
	private String getActionText(Update update) {
		int strID;
		String text;
		switch (update.getUpdateType()) {
		case UpdateType.USER_SUBSCRIBED:
			strID = R.string.update_UserSubscribed;
			break;
		case UpdateType.USER_FOLLOWED:
			text = this.getResources().getString(R.string.update_UserFollowed);
			ListModel following = ((UserFollowed)update).getPeople();
			boolean first = true;
			for (Object person : following.list) {
				User user = (User)person;
				if (first) {
					text += " " + user.getName();
					first = false;
				} else {
					text += ", " + user.getName();
				}
			}
			return text;
		case UpdateType.REVIEWED_SONG:
			strID = R.string.update_ReviewedSong;
			break;
		case UpdateType.REVIEWED_ALBUM:
			strID = R.string.update_ReviewedAlbum;
			break;
		case UpdateType.REVIEWED_ARTIST:
			strID = R.string.update_ReviewedArtist;
			break;
		case UpdateType.ADD_SONG_TO_LIBRARY:
			if (update.getOwner().getGender().equals("m")) {
				strID = R.string.update_AddSongToLibraryMale;
			} else {
				strID = R.string.update_AddSongToLibraryFemale;
			}
			break;
		case UpdateType.ADD_SONG_TO_LIBRARY_FROM_MATCH_COLLECTION:
			if (update.getOwner().getGender().equals("m")) {
				strID = R.string.update_AddSongToLibraryFromCollectionMale;
			} else {
				strID = R.string.update_AddSongToLibraryFromCollectionFemale;
			}
			break;
		case UpdateType.ADD_SONG_TO_OFFLINE:
			if (update.getOwner().getGender().equals("m")) {
				strID = R.string.update_AddSongToOfflineMale;
			} else {
				strID = R.string.update_AddSongToOfflineFemale;
			}
			break;
		case UpdateType.ADD_SONG_TO_PLAYLIST:
			// Compares the update owner's ID with the playlist owner's ID to tell adding to one's
			// own playlist from adding to another user's.
			if (update.getOwner().getID() == ((AddSongToPlaylist)update).getOwnerId()) {
				if (update.getOwner().getGender().equals("m")) {
					strID = R.string.update_AddSongToPlaylistMale;
				} else {
					strID = R.string.update_AddSongToPlaylistFemale;
				}
			} else {
				String owner = ((AddSongToPlaylist)update).getOwnerName();
				text = this.getResources().getString(R.string.update_AddSongToUsersPlaylist);
				return String.format(text, owner);
			}
			break;
		case UpdateType.REVIEWED_PLAYLIST:
			strID = R.string.update_ReviewedPlaylist;
			break;
		default:
			return null;
		}
		return this.getResources().getString(strID);
	}

	/**
	 * Returns null once detached, and callers then stop building. Each icon adds its own cache
	 * listener, which removes itself after its URL loads; update and onDetachedFromWindow remove
	 * any still pending.
	 */
	private synchronized ImageView makeSourceIcon(final SongSourceModel model, boolean asButton) {
		if (savedContext == null) {
			Log.warning(TAG, "null savedContext, probably went out of scope");
			return null;
		}
		final ImageView view;
		if (asButton) {
			view = new ImageButton(savedContext);
		} else {
			view = new ImageView(savedContext);
		}

		view.setLayoutParams(new LinearLayout.LayoutParams(iconDimensions, iconDimensions, 0));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The URL is captured once so this icon's listener reacts only to its own image, even
		// though every listener hears every cache update.
		final String iconURL = imageCache.urlForModel(model, iconDimensions, iconDimensions);
		final ImageCache.Listener listener = new ImageCache.Listener() {
			public void onImageCacheUpdated(String url) {
				if (iconURL.equals(url)) {
					// Removal happens under the view's lock, and iconListeners.remove returns
					// false when update or detach already drained the list, so the cache is told
					// to remove a listener only while it is still pending.
					synchronized (UpdateView.this) {
						if (iconListeners.remove(this)) {
							UpdateView.this.imageCache.removeListener(this);
						}
					}
					BitmapDrawable iconDrawable = UpdateView.this.imageCache.get(url, defaultIcon);
					view.setImageDrawable(iconDrawable);
				}
			}
		};
		// Both registrations happen inside this synchronized method, so a callback's synchronized
		// block cannot run until the listener is in iconListeners.
		imageCache.addListener(listener);
		iconListeners.add(listener);
		BitmapDrawable iconDrawable = this.imageCache.get(iconURL, defaultIcon);
		view.setImageDrawable(iconDrawable);
		return (ImageView) view;

	}

	/**
	 * Clears the panel before the savedContext check, so a detached view is left with an empty
	 * panel rather than stale children. Focusable defaults to true and is applied at the end; the
	 * multi-album layout turns it off.
	 */
	private synchronized void updateTarget(final Update update) {
		boolean focusable = true;
		target.removeAllViews();
		if (savedContext == null) {
			return;
		}
		switch (update.getUpdateType()) {
		case UpdateType.ADD_SONG_TO_PLAYLIST:
			// fall through
		case UpdateType.REVIEWED_PLAYLIST:
			target.setOrientation(VERTICAL);
			UIUtils.setDIPPadding(target, 15, 15, 15, 15);
			Playlist p;
			String reviewText = null;
			if (update.getUpdateType() == UpdateType.ADD_SONG_TO_PLAYLIST) {
				p = ((AddSongToPlaylist)update).getPlaylist();
				// An add-to-playlist update shows the playlist's description as the comment, and a
				// reviewed playlist shows the review comment; a null value hides the comment.
				reviewText = p.getDescription();
			} else {
				p = (Playlist)((ReviewedItem)update).getReviewedItem();
				reviewText = ((ReviewedItem)update).getReviewComment();
			}

			// summary text
			TextView title = new TextView(savedContext);
			title.setText(p.getName());
			title.setTextAppearance(savedContext, R.style.RecentActivityPrimary);
			TextView summary = new TextView(savedContext);
			int songCount = p.getLength();
			// Singular only for exactly one: 1 gives "1 song", while 0 and 2 give "0 songs" and "2
			// songs".
			summary.setText(songCount + (songCount != 1 ? " songs" : " song"));
			summary.setTextAppearance(savedContext, R.style.RecentActivitySecondary);
			// A 15px bottom gap separates the timestamp from a visible panel; the follow and
			// subscribe types reset it to 0 since no panel is shown.
			timestamp.setPadding(0, 0, 0, 15);
			target.addView(title);
			target.addView(summary);

			// make clickable
			target.setVisibility(View.VISIBLE);
			target.setTag(p);
			((Activity)savedContext).registerForContextMenu(target);
			contextMenuViews.add(target);

			// Show comment if we have it
			if (reviewText == null) {
				comment.setVisibility(View.GONE);
			} else {
				comment.setPadding(0, 8, 0, 0);
				comment.setText(reviewText);
				comment.setVisibility(View.VISIBLE);
			}
			break;
		case UpdateType.USER_SUBSCRIBED:
			// fall through
		case UpdateType.USER_FOLLOWED:
			timestamp.setPadding(0, 0, 0, 0);
			target.setVisibility(View.GONE);
			comment.setVisibility(View.GONE);
			break;
		case UpdateType.ADD_SONG_TO_LIBRARY:
			// fall through
		case UpdateType.ADD_SONG_TO_LIBRARY_FROM_MATCH_COLLECTION:
			// fall through
		case UpdateType.ADD_SONG_TO_OFFLINE:
			target.setOrientation(HORIZONTAL);
			timestamp.setPadding(0, 0, 0, 15);
			target.setGravity(Gravity.CENTER_VERTICAL);
			ListModel albums = ((AddSongToLibrary)update).getAlbums();
			// Any count other than one, including zero, takes the multi-album path; an empty list
			// adds no buttons but still shows the panel.
			boolean multipleAlbumView = albums.list.size() != 1;
			if (multipleAlbumView) {
				focusable = false;
				UIUtils.setDIPPadding(target, 0, 0, 0, 0);
				for (final Object el : albums.list) {
					final Album a = (Album)el;
					LinearLayout wrapper = new LinearLayout(savedContext);
					// Weight 1 on each wrapper splits the width evenly, so three albums each get a
					// third.
					wrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
					wrapper.setGravity(Gravity.CENTER);
					UIUtils.setDIPPadding(wrapper, 1, 5, 1, 0);

					// The cast holds because asButton true makes makeSourceIcon create an
					// ImageButton; a null result means the view was detached, so building stops.
					ImageButton icon = (ImageButton)makeSourceIcon(a, true);
					if (icon == null) {
						return;
					}
					icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.album_button_activity_bg));
					UIUtils.setDIPPadding(icon, 6, 0, 6, 4);

					icon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							activityParent.modelSelected(a);
						}
					});

					wrapper.addView(icon);
					target.addView(wrapper);
					icon.setTag(a);
					((Activity)savedContext).registerForContextMenu(icon);
					contextMenuViews.add(icon);

					// Hack to allow the divider to span the vertical area of
					// the parent linear layout.
					if (!el.equals(albums.list.lastElement())) {
						View divider = new View(savedContext);
						// The divider is 1 pixel wide with weight 0 and fills the parent's height.
						divider.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT, 0));
						divider.setBackgroundColor(0xffd9dadb);
						target.addView(divider);
					}
				}
				target.setGravity(Gravity.CENTER);
			} else {
				UIUtils.setDIPPadding(target, 10, 10, 10, 10);
				Album a = (Album)albums.list.elementAt(0);
				ImageView icon = makeSourceIcon(a, false);
				if (icon == null) {
					return;
				}
				target.addView(icon);

				LinearLayout col = new LinearLayout(savedContext);
				// setPadding takes raw pixels, unlike the dip-based UIUtils calls around it, so
				// this gap is 10px.
				col.setPadding(10, 0, 0, 0);
				col.setOrientation(VERTICAL);
					
				// summary text
				TextView single_title = new TextView(savedContext);
				single_title.setTextAppearance(savedContext, R.style.RecentActivityPrimary);
				single_title.setText(a.getName());
				col.addView(single_title);
				TextView single_summary = new TextView(savedContext);
				single_summary.setTextAppearance(savedContext, R.style.RecentActivitySecondary);
				single_summary.setText(a.getCreator());
				col.addView(single_summary);
				target.addView(col);

				// make clickable
				target.setTag(a);
				((Activity)savedContext).registerForContextMenu(target);
				contextMenuViews.add(target);
			}

			// make clickable
			target.setVisibility(View.VISIBLE);
			comment.setVisibility(View.GONE);
			break;

		// Single reviewed songs, albums and artists show the item's icon, name and creator, and
		// always show the comment view with the review text.
		case UpdateType.REVIEWED_SONG:
			// fall through
		case UpdateType.REVIEWED_ALBUM:
			// fall through
		case UpdateType.REVIEWED_ARTIST:
			UIUtils.setDIPPadding(target, 10, 10, 10, 10);
			target.setOrientation(HORIZONTAL);
			target.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			timestamp.setPadding(0, 0, 0, 15);
			ReviewedItem reviewedItem = (ReviewedItem)update;
			SongSourceModel model = reviewedItem.getReviewedItem();
			ImageView icon = makeSourceIcon(model, false);
			if (icon == null) {
				return;
			}
			target.addView(icon);

			LinearLayout col = new LinearLayout(savedContext);
			col.setPadding(10, 0, 0, 0);
			col.setOrientation(VERTICAL);

			// summary text
			TextView single_title = new TextView(savedContext);
			single_title.setTextAppearance(savedContext, R.style.RecentActivityPrimary);
			single_title.setText(model.getName());
			col.addView(single_title);
			TextView single_summary = new TextView(savedContext);
			single_summary.setTextAppearance(savedContext, R.style.RecentActivitySecondary);
			single_summary.setText(model.getCreator());
			col.addView(single_summary);
			target.addView(col);

			// make clickable
			target.setTag(model);
			((Activity)savedContext).registerForContextMenu(target);
			contextMenuViews.add(target);

			// Show the comment on this item
			comment.setPadding(0, 8, 0, 0);
			comment.setText(((ReviewedItem)update).getReviewComment());

			// make clickable
			timestamp.setPadding(0, 0, 0, 15);
			target.setVisibility(View.VISIBLE);
			comment.setVisibility(View.VISIBLE);
			break;
		}
		// Early returns on a null icon skip this line, so focusable is left as it was before the
		// call.
		target.setFocusable(focusable);
	}
}
