/*
 * Runs TrackInfoLoader.load on the AsyncTask worker thread and hands the outcome to the main
 * thread. The loader's synchronous callbacks only record the source, or the failed url and code,
 * into fields. onPostExecute then calls the real listener. On failure the listener hears first,
 * and onFailure runs after it.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * Looks up a live stream's station figures in the background. On the main thread the listener
 * gets the figures, or the failed URL and code followed by onFailure.
 */
final class StreamInfoTask extends TrackInfoTask<String, AudioSource> {
    private final TrackInfoLoader.TrackLoadListener listener;
    private final Runnable onFailure;
    private String badUrl;
    private int failure;

    StreamInfoTask(TrackInfoLoader.TrackLoadListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected AudioSource doInBackground(String... urls) {
        // A one-element array lets the anonymous listener pass the source out, because an inner
        // class cannot assign a local variable.
        final AudioSource[] loaded = new AudioSource[1];
        TrackInfoLoader.load(urls[0], new TrackInfoLoader.TrackLoadListener() {
            @Override
            public void onTrackLoaded(AudioSource source) {
                loaded[0] = source;
            }

            @Override
            public void onLoadFailed(String url, int extra) {
                // Written on the worker thread and read in onPostExecute; AsyncTask orders the two
                // steps, so no locking is needed.
                badUrl = url;
                failure = extra;
            }
        });
        return loaded[0];
    }

    @Override
    protected void onPostExecute(AudioSource source) {
        if (source != null) {
            listener.onTrackLoaded(source);
        } else {
            listener.onLoadFailed(badUrl, failure);
            onFailure.run();
        }
    }
}
