/*
 * Fills the track information fields of Audio503354 when metadata for an item arrives, removing
 * dialog 3 and then showing dialog 2. Title and description always come from the AudioItem.
 * Artist, album and year come from the metadata and become empty strings when it is null.
 * resetTrackInfoDialog runs only after every field is filled.
 */
package com.dordevia.laguenak;

final class Audio503354TrackInfoLoadedListener implements MetadataListener {
	final Audio503354 outer;
	final AudioItem item;

	Audio503354TrackInfoLoadedListener(Audio503354 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoRequest();
		this.outer.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.outer.trackInfoArtist = trackMetadata.artist;
			this.outer.trackInfoAlbum = trackMetadata.album;
			this.outer.trackInfoYear = trackMetadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.resetTrackInfoDialog();
		this.outer.showDialog(2);
	}

}
