/*
 * Stand-in for the Play Games SDK's SnapshotMetadata (not served): a saved game's name, description,
 * played time, progress and cover image.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * SnapshotMetadata is an interface in the Play Games SDK; here it is a class that any caller can
 * construct.
 */
public class SnapshotMetadata {
	private final String uniqueName;
	private final String description;
	private final long playedTime;
	private final long progressValue;
	private final Bitmap coverImage;

	public SnapshotMetadata(String uniqueName) {
		this(uniqueName, null, -1, -1, null);
	}

	private SnapshotMetadata(String uniqueName, String description, long playedTime, long progressValue, Bitmap coverImage) {
		this.uniqueName = uniqueName;
		this.description = description;
		this.playedTime = playedTime;
		this.progressValue = progressValue;
		this.coverImage = coverImage;
	}

	/* This metadata with what the change sets */
	public SnapshotMetadata changedBy(SnapshotMetadataChange change) {
		return new SnapshotMetadata(
			uniqueName,
			change.description != null ? change.description : description,
			change.playedTimeMillis != null ? change.playedTimeMillis : playedTime,
			change.progressValue != null ? change.progressValue : progressValue,
			change.coverImage != null ? change.coverImage : coverImage
		);
	}

	public String getUniqueName() { return uniqueName; }
	public String getDescription() { return description; }
	public long getPlayedTime() { return playedTime; }
	public long getProgressValue() { return progressValue; }
	/**
	 * The SDK gives the cover as a URI through getCoverImageUri, not as a Bitmap.
	 */
	public Bitmap getCoverImage() { return coverImage; }

	@Override
	public String toString() {
		return uniqueName + " (" + description + ", played " + playedTime + " ms, progress " + progressValue + ", cover " + (coverImage != null ? coverImage.getWidth() + "x" + coverImage.getHeight() : "none") + ")";
	}
}
