/*
 * Callbacks for a switch into landscape or portrait screen orientation.
 */
package com.zenvarex.player;

public interface IOrientationChanged {

	void onLandscapeOrientation();

	void onPortraitOrientation();
}
