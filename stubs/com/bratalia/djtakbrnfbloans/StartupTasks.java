/*
 * Stand-in for the analytics and ads start-up tasks: nothing to start here.
 */
package com.bratalia.djtakbrnfbloans;

public final class StartupTasks {

	private StartupTasks() {
	}

	public static void run() {
	}
}
