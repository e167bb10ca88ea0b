/*
 * Runs subclass work in three steps: onPreExecute on the caller's thread, doInBackground on a new
 * single worker thread, then onPostExecute on the main thread with the Boolean result.
 */
package by.brivenor.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;

public abstract class Executor
{
    public void execute()
    {
        onPreExecute();

        final java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() ->
        {
            final Boolean result = doInBackground();
            handler.post(() -> onPostExecute(result));
        });
        // Shutdown lets the already submitted task finish, then lets the worker thread end.
        executor.shutdown();
    }

    protected void onPreExecute()
    {
    }

    protected abstract Boolean doInBackground();

    protected void onPostExecute(final Boolean result)
    {
    }
}
