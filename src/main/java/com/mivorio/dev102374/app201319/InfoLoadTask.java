package com.mivorio.dev102374.app201319;

import android.os.AsyncTask;

/**
 * The base of the track info fetches. The list screen keeps the running one in trackInfoTask and
 * stops it with cancel(true) when the progress dialog is cancelled or the screen goes; AsyncTask
 * then skips onPostExecute, so a cancelled fetch reports nothing.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    // Tells the user; runs on the main thread after the listener has heard of the failure.
    private final Runnable failureTask;

    InfoLoadTask(Runnable failureTask)
    {
        this.failureTask = failureTask;
    }

    // doInBackground returns null when the fetch failed.
    @Override
    protected final void onPostExecute(Result result)
    {
        if (result != null)
        {
            onLoaded(result);
        }
        else
        {
            onFailed();
            failureTask.run();
        }
    }

    // Hands the result to the listener.
    abstract void onLoaded(Result result);

    // Lets a task tell its listener why it failed; most listeners have no use for it.
    void onFailed()
    {
    }
}
