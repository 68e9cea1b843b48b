/*
 * Application class that, on startup, creates the app-open manager, initializes view utilities,
 * starts ads and the analytics session, and then configures the dispatch framework.
 */
package com.garralia.lionpro.primary;

import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import dispatch.Dispatcher;

import queue.UiQueue;

import app.util.ViewUtils;

public class Mainly extends MultiDexApplication{
	public static boolean isInitialized;
	public static AppOpenManager appOpenManager;
	/**
	 * Sets the dispatcher to view mode with logging, a UI queue, automatic engine choice and no
	 * thread release after each run.
	 */
	public void initFramework(){
		Dispatcher.init(this);
		Dispatcher.mode = Dispatcher.Mode.VIEW;
		Dispatcher.logDispatch = true;
		Dispatcher.uiQueue = new UiQueue();
		Dispatcher.engine = Dispatcher.Engine.AUTO;
		Dispatcher.releaseThreadAfterRun = false;
	}
	public Mainly(){
		new WindowManager.LayoutParams();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		
		appOpenManager = new AppOpenManager(this);
		ViewUtils.init(getApplicationContext());

		AdManager.initAds(getApplicationContext());
		AdManager.startFlurrySession(getApplicationContext());

		initFramework();

	}
}
