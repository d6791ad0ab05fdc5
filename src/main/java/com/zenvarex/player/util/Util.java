package com.zenvarex.player.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * Device models on which the Android player is turned off (XVideoView.init). None is known, so
	 * the list is empty.
	 */
	public static List<String> getModelList() {
		return new ArrayList<>();
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}
}
