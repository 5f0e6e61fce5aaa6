package com.cyvonix.android.ui.views;

import android.content.Context;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.utils.StringHelper;

public class AlbumHeaderView extends
		SongListHeaderView<Album> {
	public AlbumHeaderView(Context context) {
		super(context);
		imageView = new AlbumIconView(context);
		imageView.setId(id++);
		layout(context);
	}

	@Override
	public void setModel(Album album) {
		super.setModel(album);
		// Must follow super.setModel, which sets modelKey from getKey. Offline-store events are
		// then matched against the plain key.
		modelKey = album.getPlainKey();
		AlbumIconView aiv = (AlbumIconView) imageView;
		aiv.setAlbum(album);
		firstLineText.setText(album.getName());
		secondLine.setText(album.getCreator());

		// Assumes the release date starts with the year. A missing date or one shorter than four
		// characters leaves the year blank.
		final String releaseDate = album.getReleaseDate();
		final String yearStr = releaseDate != null && releaseDate.length() >= 4
				? releaseDate.substring(0, 4) : "";
		thirdLine.setText(yearStr);
		thirdLineDetail.setText(" - " +
				StringHelper.pluralize(album.getLength(), "song"));
	}
}
