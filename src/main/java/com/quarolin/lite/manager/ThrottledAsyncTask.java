package com.quarolin.lite.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.events.BusEvent;
import com.quarolin.lite.events.TaskCancelledEvent;
import com.quarolin.lite.events.TaskThrottledEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * AsyncTask that will 'throttle' tasks from being executed multiple times if they are launched more than once
 * @param <T>
 */
public abstract class ThrottledAsyncTask<T extends BusEvent> extends AsyncTask<Void, Void, T> {

    /**
     * Shared by all subclasses and keyed by request event. Lookups use equals(), so BusEvent
     * equality decides what counts as a duplicate.
     */
    static Map<BusEvent, ThrottledAsyncTask> ongoingTasks = new HashMap<>();
    /**
     * Nothing here adds entries. A finished task whose request is listed here has that request run
     * again.
     */
    static Map<BusEvent, ThrottledAsyncTask> futureTasks = new HashMap<>();

    public static final String TAG = "com.quarolin.lite.manager.ThrottledAsyncTask";

    protected BusEvent requestEvent;

    /**
     * This static method is how async tasks must be launched. Should request be throttled it will post a BusEvent
     * to notify the UI
     *
     * @param clazz Task to execute
     * @param event Original request
     */
    public static void doTask(Class<? extends ThrottledAsyncTask> clazz, BusEvent event) {

        // Check if we have a task in the queue already
        for (BusEvent request : futureTasks.keySet() ) {
            // A request equal to a queued or running one is dropped, and the UI gets a
            // TaskThrottledEvent instead.
            if (request.equals(event)) {
                Log.d(TAG, "Already having a future task " + clazz + ", throttling");
                App.getInstance().getBus().post(new TaskThrottledEvent(event));
                return;
            }
        }

        // Check if we have a running task
        for (BusEvent request : ongoingTasks.keySet() ) {
            if (request.equals(event)) {
                Log.d(TAG, "Already having an ongoing task " + clazz + ", throttling");
                App.getInstance().getBus().post(new TaskThrottledEvent(event));
                return;
            }
        }

        // It's safe to execute the task
        try {
            Log.d(TAG, "Executing a " + clazz + " task");
            // Subclasses need a public constructor taking a BusEvent. Otherwise reflection fails
            // and a TaskCancelledEvent is posted.
            ThrottledAsyncTask task = clazz.getConstructor(BusEvent.class).newInstance(event);
            // Registered before execution starts, so an identical request arriving right after is
            // throttled.
            ongoingTasks.put(event, task);
            task.executeOnExecutor(task.getExecutor());
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached only when creating the task failed.
        App.getInstance().getBus().post(new TaskCancelledEvent(event));
    }

    public ThrottledAsyncTask(BusEvent event) {
        setRequestEvent(event);
    }

    private void setRequestEvent(BusEvent event) {
        requestEvent = event;
    }

    /**
     * Override to run on another executor. The default shared pool lets tasks run in parallel.
     */
    protected Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    public void execute() {
        super.execute();
    }

    public void executeOnExecutor(Executor executor) {
        super.executeOnExecutor(executor);
    }

    @Override
    protected void onPostExecute(T event) {
        super.onPostExecute(event);

        // A null result posts nothing, but the task is still deregistered below.
        if (event != null) {
            App.getInstance().getBus().post(event);
        }

        for (BusEvent request : ongoingTasks.keySet() )
        {
            if (request.equals(requestEvent)) {
                // Removing and then breaking at once keeps the keySet iteration from failing after
                // the map changes.
                ongoingTasks.remove(request);
                break;
            }
        }

        for (BusEvent request : futureTasks.keySet() )
        {
            if (request.equals(requestEvent)) {
                // Both entries are gone before doTask() runs, so the re-run is not throttled
                // against itself.
                futureTasks.remove(request);
                doTask(this.getClass(), request);
                break;
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Both cancellation callbacks end in the same single post.
        onCancelled(null);
    }

    @Override
    protected void onCancelled(T event) {
        ongoingTasks.remove(requestEvent);
        App.getInstance().getBus().post(new TaskCancelledEvent(requestEvent));
    }

}
