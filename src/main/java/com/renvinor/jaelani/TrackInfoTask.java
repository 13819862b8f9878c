package com.renvinor.jaelani;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows: DownloadHelper for a live
 * stream, AssetMetadataTask and HttpTrackInfoTask for a file's tags. A screen keeps the running
 * one in a single field, so that closing the please-wait dialog can cancel it. Each task hands its
 * result to its listener on the main thread, and a cancelled task hands on nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
