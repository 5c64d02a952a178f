package com.quarolin.lite;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Bus wrapper that always posts events on the main thread and ignores
 * errors from registering or unregistering the same object twice.
 *
 */
public class MainThreadBus extends Bus {

	/**
	 * Every call is forwarded to this wrapped bus. The Bus state that this class inherits is never
	 * used.
	 */
	private final Bus mBus;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public MainThreadBus(Bus bus) {
		if (bus == null) {
			throw new NullPointerException("bus must not be null");
		}
		mBus = bus;
	}

	/**
	 * Otto throws IllegalArgumentException on some repeated register or unregister calls. Here it
	 * is only printed, so lifecycle callbacks can call these freely.
	 */
	public void register(Object object) {
		try {
			mBus.register(object);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void unregister(Object object) {
		try {
			mBus.unregister(object);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void post(final Object event) {
		// Events posted on the main thread are delivered straight away. Events from any other
		// thread are queued to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mBus.post(event);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mBus.post(event);
				}
			});
		}
	}
}
