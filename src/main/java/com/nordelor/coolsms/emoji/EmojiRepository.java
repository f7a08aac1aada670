/*
 * Holds the five emoji categories as index ranges keyed by name, and builds the matching tab list
 * for the face panel. The static groups map is filled only when the holder class first creates the
 * singleton through getInstance, so reading groups before that finds it empty.
 */
package com.nordelor.coolsms.emoji;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.compose.face.FaceTab;
import com.nordelor.coolsms.ui.composemessage.SmilePanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmojiRepository {
	/**
	 * The nested holder defers construction until getInstance first touches it, and class
	 * initialisation makes that creation happen once.
	 */
	private static class InstanceHolder {
	    final static EmojiRepository INSTANCE = new EmojiRepository();
	}
	
	public class EmojiGroup {
		public String name;
		public int start;
		public int end;
		public int resId;
		
		public EmojiGroup(String name, int start, int end, int resId) {
			this.name = name;
			this.start = start;
			this.end = end;
			this.resId = resId;
		} 
		/**
		 * Returns end minus start, e.g. 304 - 189 = 115 for weather.
		 */
		public int count() {
			return end - start;
		}
	}
	
	public static EmojiRepository getInstance() {
	    return InstanceHolder.INSTANCE;
	}
	
	public static HashMap groups = new HashMap();

	private EmojiRepository() {
		groups.put("facehand", new EmojiGroup("facehand", 0, 188, R.drawable.emoji_face_selector));
		groups.put("weather", new EmojiGroup("weather", 189, 304, R.drawable.emoji_weather_selector));
		groups.put("bell", new EmojiGroup("bell", 305, 534, R.drawable.emoji_bell_selector));
		groups.put("traffic", new EmojiGroup("traffic", 535, 636, R.drawable.emoji_traffic_selector));
		groups.put("mathsign", new EmojiGroup("mathsign", 637, 846, R.drawable.emoji_mathsign_selector));
	}
	
	/**
	 * Returns null for a name that is not one of the five keys.
	 */
	public EmojiGroup getGroup(String category){
		return (EmojiGroup) groups.get(category);
	}
	
	/**
	 * Builds a fresh list on each call, with the same names in the same order as the groups map.
	 */
	public List getFaceGroups(){
		List faceTabs = new ArrayList();
		faceTabs.add(new FaceTab(SmilePanel.FACE_TAB_TYPE, "facehand", 7, R.drawable.emoji_face_selector, true));
		faceTabs.add(new FaceTab(SmilePanel.FACE_TAB_TYPE, "weather", 7, R.drawable.emoji_weather_selector, true));
		faceTabs.add(new FaceTab(SmilePanel.FACE_TAB_TYPE, "bell", 7, R.drawable.emoji_bell_selector, true));
		faceTabs.add(new FaceTab(SmilePanel.FACE_TAB_TYPE, "traffic", 7, R.drawable.emoji_traffic_selector, true));
		faceTabs.add(new FaceTab(SmilePanel.FACE_TAB_TYPE, "mathsign", 7, R.drawable.emoji_mathsign_selector, true));
		return faceTabs;
	}
}
