/*
 * Stand-in for the Play Games SDK's SnapshotsClient (not served): keeps the signed-in player's saved
 * games by name in memory. An opened snapshot is a copy, which commitAndClose stores; it stays open,
 * and can't be opened again, until commitAndClose or discardAndClose closes it. It can be told to
 * fail the next opens with the service's transient saved-games error.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SnapshotsClient {
	public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
	public static final int RESOLUTION_POLICY_HIGHEST_PROGRESS = 4;

	private static final Map<String, Snapshot> saved = new TreeMap<>();
	private static final Set<String> opened = new HashSet<>();
	private static int failingOpens;

	static void reset() {
		saved.clear();
		opened.clear();
		failingOpens = 0;
	}

	/* A setting of the stand-in: the next count opens fail with the transient saved-games error */
	public static void failNextOpens(int count) {
		failingOpens = count;
	}

	public static Map<String, SnapshotMetadata> recordedSnapshots() {
		Map<String, SnapshotMetadata> metadata = new TreeMap<>();
		saved.forEach((name, snapshot) -> metadata.put(name, snapshot.getMetadata()));
		return Collections.unmodifiableMap(metadata);
	}

	public static class DataOrConflict<T> {
		private final T data;

		DataOrConflict(T data) {
			this.data = data;
		}

		public T getData() {
			return data;
		}
	}

	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		if (failingOpens > 0) {
			failingOpens--;
			return Task.forException(new IllegalStateException("Cannot use snapshots without enabling the Saved Games feature"));
		}
		Exception error = GamesSignInClient.signInRequired();
		if (error != null) return Task.forException(error);

		Snapshot snapshot = saved.get(fileName);
		if (snapshot == null && !createIfNotFound) return Task.forException(new IllegalStateException("Snapshot not found: " + fileName));
		if (!opened.add(fileName)) return Task.forException(new IllegalStateException("Snapshot already open: " + fileName));
		if (snapshot == null) snapshot = new Snapshot(new SnapshotMetadata(fileName), new SnapshotContents(new byte[0]));
		return Task.forResult(new DataOrConflict<>(new Snapshot(snapshot.getMetadata(), new SnapshotContents(snapshot.getSnapshotContents().readFully()))));
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		SnapshotMetadata metadata = snapshot.getMetadata().changedBy(metadataChange);
		saved.put(metadata.getUniqueName(), new Snapshot(metadata, snapshot.getSnapshotContents()));
		opened.remove(metadata.getUniqueName());
		return Task.forResult(metadata);
	}

	public Task<Void> discardAndClose(Snapshot snapshot) {
		opened.remove(snapshot.getMetadata().getUniqueName());
		return Task.forResult(null);
	}

	public Task<String> delete(SnapshotMetadata metadata) {
		if (saved.remove(metadata.getUniqueName()) == null) return Task.forException(new IllegalStateException("Snapshot not found: " + metadata.getUniqueName()));
		return Task.forResult(metadata.getUniqueName());
	}
}
