/*
 * Stand-in for the push-message library's Application base class. It registers for nothing and
 * receives no messages; it only lets AndromoApplication extend it.
 */
package com.bratalia.djtakbrnfbloans;

import android.app.Application;

public class AirBopApplication extends Application {
}
