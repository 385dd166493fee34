package com.dordevia.laguenak;

final class Audio503354TrackInfoFallback implements Runnable {
	final Audio503354 outer;
	final AudioItem item;

	Audio503354TrackInfoFallback(Audio503354 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoRequest();
		// The dialog is reset before the fields are filled here. Only title and description carry
		// data; the rest are emptied.
		this.outer.resetTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
