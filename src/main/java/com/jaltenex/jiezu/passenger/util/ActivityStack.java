package com.jaltenex.jiezu.passenger.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The app-wide stack of open screens, last pushed first popped. There is one instance; after
 * destroy() it is empty and can be pushed to again.
 */
public class ActivityStack {
	private static ActivityStack instance;

	private final Stack<Activity> activities = new Stack<Activity>();

	private ActivityStack() {
	}

	/**
	 * Synchronized so two threads calling this first never build two instances.
	 */
	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public synchronized void push(Activity activity) {
		activities.push(activity);
	}

	public synchronized boolean isEmpty() {
		return activities.isEmpty();
	}

	/**
	 * Removes and returns the screen pushed last, or null when the stack is empty.
	 */
	public synchronized Activity pop() {
		// Stack.pop() throws EmptyStackException on an empty stack; this guard turns that case
		// into null.
		if (activities.isEmpty()) {
			return null;
		}
		return activities.pop();
	}

	/**
	 * Drops every screen without finishing it.
	 */
	public synchronized void destroy() {
		activities.clear();
	}
}
