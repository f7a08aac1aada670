/*
 * Builds and keeps, in static fields reached through one singleton, the emoji regex patterns and
 * the maps from emoji or shortcut text to drawable ids. Pictures are fetched from a plugin APK
 * file in external storage. The constructor runs EmojiTable.init, builds the four patterns, then
 * loads resource ids and builds the maps from them. reload repeats only that last step after
 * dropping cached ids and plugin resources, and downloadPlugin starts a download whose success
 * triggers reload.
 */
package com.nordelor.coolsms.emoji;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.download.DownloadCallback;
import com.nordelor.coolsms.download.EmojiPluginDownloader;
import com.nordelor.coolsms.modules.resource.ApkResourceLoader;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class EmojiManager {
	private Resources pluginResources = null;
	/**
	 * Set by downloadPlugin and cleared on every download callback, so no second download starts
	 * meanwhile.
	 */
	private boolean downloading = false;
	  
	public boolean isDownloading() {
		return downloading;
	}

	public static synchronized EmojiManager getInstance() {
		if (instance == null) instance = new EmojiManager();
		return instance;
    }
	
	private static Pattern emojiPattern =null;
	
	private static Pattern emptyPattern =null;
	
	private static Pattern faceIdPattern =null;
	
	private static Pattern shortcutPattern =null;
	
	private static HashMap textToGroupId = null;
	
	private static HashMap textToEmojiId = null;
	
	private static HashMap extraIdMap = null;
	
	private static int[] groupResIds;
	private static int[] placeholderIds;
	private static int[] emojiResIds;

    public Pattern getShortcutPattern() {
    	return shortcutPattern;
    }
    
    public Pattern getEmptyPattern() {
    	return emptyPattern;
    }
    
    /**
     * Lazily loads the plugin; if ApkResourceLoader returns null the field stays null and the next
     * call tries again.
     */
    public Resources getPluginResources() {
    	if (pluginResources == null) {
    		String path = Environment.getExternalStorageDirectory().getPath()
					+ "/COOLSMS/" + "plugin" + "/" + "emoji.plugin";
    		pluginResources = ApkResourceLoader.loadResources(MmsApp.getApplication(), path);
    	}
    	return pluginResources;
    }
    
    public Pattern getFaceIdPattern() {
    	return faceIdPattern;
    }

    public Pattern getEmojiPattern() {
    	return emojiPattern;
    }

    private static EmojiManager instance = null;

    /** The package of the emoji plug-in APK, under which its pictures are looked up. */
    public static final String PLUGIN_PACKAGE = "com.jb.zerosms.emoji";

    private EmojiManager() {
    	initialize();
    }

	private void initialize() {
		initPatterns();
	}
    
    /**
     * EmojiTable.init must run before any pattern is built, since every pattern reads the tables.
     */
    private final void initPatterns() {
    	EmojiTable.init();
    	emojiPattern = buildAllEmojiPattern(847);
		emptyPattern = buildEmptyPattern();
		faceIdPattern = buildFaceIdPattern();
		shortcutPattern = buildShortcutPattern();
		initMaps();
    }
    
    /**
     * loadResIds must come first, because both id maps copy values out of groupResIds and
     * emojiResIds.
     */
    private void initMaps() {
    	loadResIds();
    	
    	textToGroupId = buildGroupIdMap();
		extraIdMap = buildExtraMap();
		textToEmojiId = buildEmojiIdMap();
    }

	public int getCodeByIndex(int index) {
		return EmojiTable.getCodeByIndex(index);
	}
	
	public int getEmojiIndex(int code) {
		return EmojiTable.getEmojiIndex(code);
	}

	public final synchronized void reload() {
		clearCache();
		initMaps();
	}
	
    /**
     * Nulling emojiResIds makes loadResIds run again, and nulling pluginResources makes the next
     * lookup reopen the plugin file.
     */
    private void clearCache() {
    	emojiResIds = null;
    	pluginResources = null;
    }
	
	/**
	 * Flag 2 is Context.CONTEXT_IGNORE_SECURITY; any failure, such as the package being absent,
	 * yields null.
	 */
	private Context getPluginContext(Context context) {
		Context pluginContext = null;
		try {
			pluginContext = context.createPackageContext(PLUGIN_PACKAGE, 2);
		} catch (Exception ignored) {}
		return pluginContext;
	}
    
	/**
	 * Group ids come from column 0 of the first 17 shortcut rows and emoji ids from column 0 of
	 * the first 847 emoji rows. A name the plugin lacks, or no plugin at all, leaves 0.
	 */
	private final void loadResIds() {
    	if (emojiResIds == null) {
    		groupResIds = new int[17];
    		placeholderIds = new int[0];
    		emojiResIds = new int[847];
        	final String[][] emojiMap = EmojiTable.getEmojiTable();
        	Context ctx = MmsApp.getApplication();
        	Context pluginContext = getPluginContext(ctx);
            for (int i = 0; i < groupResIds.length; i++) {
            	final String resName = EmojiTable.getShortcutTable()[i][0];
            	if (ctx != null) {
            		groupResIds[i] = getDrawableIdByName(resName, pluginContext);
            	}
			}
            for (int i = 0; i < emojiResIds.length; i++) {
            	final String resName = emojiMap[i][0];
            	emojiResIds[i] = getDrawableIdByName(resName, pluginContext);
            }
    	}
    }
    
    public String getEmojiText(int faceId) {
    	String[][] emojiMap = EmojiTable.getEmojiTable();
		final String defaultValue = emojiMap[0][1];
		// An out-of-range faceId, such as -1, returns the text of row 0.
		return (faceId >= 0 && faceId < emojiMap.length) ? emojiMap[faceId][1] : defaultValue;
    }
    
    public int getDrawableIdByName(final String resName, final Context context) {
    	int resId = 0;
        if (resName != null) {
        	if (pluginResources == null) {
        		String path = Environment.getExternalStorageDirectory().getPath()
    					+ "/COOLSMS/" + "plugin" + "/" + "emoji.plugin";
        		pluginResources = ApkResourceLoader.loadResources(MmsApp.getApplication(), path);
        	}
        	// A null name, an unloaded plugin or a name without such a drawable all give 0.
        	resId = pluginResources != null ? pluginResources.getIdentifier(resName, "drawable", PLUGIN_PACKAGE) : 0;
        }
        return resId;
	}
	
	
	/**
	 * @param grpCount 表情数目
	 * @param strIndex 字符数
	 * @param defItem 表情文本
	 * @return Pattern 表情编译
	 */
	private final Pattern buildPattern(final int grpCount, final int strIndex, String[][] defItem) {
		// Quotes columns 1..strIndex of the first min(grpCount, rows) rows into one group of
		// alternatives; a row {x, "a", "b", "c"} with strIndex 3 gives (\Qa\E|\Qb\E|\Qc\E).
		int total = defItem.length > grpCount ? grpCount : defItem.length;
		StringBuilder sb = new StringBuilder(3 * 4 * total);
		sb.append('(');
		for (int i = 0; i < total; i++) {
			for (int j = 1; j <= strIndex; j++) {
				try {
					sb.append(Pattern.quote(defItem[i][j]));
				} catch (Exception ignored) {
				}
				sb.append('|');
			}
		}
		if (sb.length() > 1) {
			// '\001' is char value 1, so the trailing '|' is swapped for ')'.
			sb.replace(sb.length() - '\001', sb.length(), ")");
		} else {
			// With no rows the result is "()", which matches the empty string anywhere;
			// buildEmptyPattern always yields this.
			sb.append(")");
		}
		// Single-column input such as the shortcut table also swallows one optional whitespace
		// after the match.
		if (strIndex == 1) sb.append("\\s?");
		return Pattern.compile(sb.toString());
	}

	private final Pattern buildAllEmojiPattern(final int total) {
		return buildPattern(total, 3, EmojiTable.getEmojiTable());
	}

	private final Pattern buildEmptyPattern() {
		return buildPattern(0, 3, EmojiTable.getEmojiTable());
	}

	private final Pattern buildFaceIdPattern() {
		// Pattern row i is the table row at getEmojiIndex(i), so alternatives are tried in that
		// order and the first that matches wins.
		String[][] gif = new String[847][];
		String[][] emojiMap = EmojiTable.getEmojiTable();
		for (int i = 0; i < gif.length; i++) {
			gif[i] = emojiMap[getEmojiIndex(i)];
		}
		return buildPattern(847, 3, gif);
	}

	private final Pattern buildShortcutPattern() {
		final String[][] pair = EmojiTable.getShortcutTable();
		return buildPattern(pair.length, 1, pair);
    }
    
	/**
	 * code must be a column-1 shortcut text; a missing key fails with NullPointerException on
	 * unboxing.
	 */
	public int getGroupId(String code) {
        return (Integer) textToGroupId.get(code);
    }

    private HashMap buildGroupIdMap() {
    	String[][] pair = EmojiTable.getShortcutTable();
        HashMap textToId = new HashMap(pair.length);
        Integer resId;
        for (int i = 0; i < pair.length; i++) {
        	String text = pair[i][1];
        	// Indexing by row means the shortcut table must have no more than the 17 rows loaded
        	// into groupResIds.
        	resId = groupResIds[i];
		    textToId.put(text, resId);
		}
        return textToId;
    }

	public int getExtraId(String code) {
        Integer id = (Integer) extraIdMap.get(code);
        return id == null ? 0 : id.intValue();
    }

    private HashMap buildExtraMap() {
    	HashMap extraMap = new HashMap(0);
    	EmojiTable.getEmojiTable();
        return extraMap;
    }
	
	public Drawable getEmojiDrawable(String code) {
		// The same unboxing rule as getGroupId applies here; id 0 means the plugin has no picture
		// for this text.
		int id = (Integer)textToEmojiId.get(code);
        Drawable drawable = null;

		if (id == 0) {
			return null;
		}
		
		try {
			if (pluginResources == null) {	
				String path = Environment.getExternalStorageDirectory().getPath()
						+ "/COOLSMS/" + "plugin" + "/" + "emoji.plugin";
				pluginResources = ApkResourceLoader.loadResources(MmsApp.getApplication(), path);
				}
			drawable = pluginResources.getDrawable(id);
		} catch (Exception ignored) {
		}
        return drawable;
    }	
	
	public Drawable getDrawableById(int id) {
		Drawable drawable = null;
    	if (id != 0) {
    		// If the cached resources are missing or the lookup throws, the plugin file is
    		// reloaded once and the lookup retried; a second failure returns null.
    		try {
        		drawable = pluginResources.getDrawable(id);
			} catch (Exception e) {
				try {
					String path = Environment.getExternalStorageDirectory().getPath()
							+ "/COOLSMS/" + "plugin" + "/" + "emoji.plugin";
					pluginResources = ApkResourceLoader.loadResources(MmsApp.getApplication(),
							path);
					drawable = pluginResources.getDrawable(id);
				} catch (Exception ex) {
	        	}
			}
    	}
        return drawable;
	}

    public int getEmojiIdByText(String text) {
        return (Integer) textToEmojiId.get(text);
    }

    private HashMap buildEmojiIdMap() {
    	String[][] emojiMap = EmojiTable.getEmojiTable();
        HashMap emojiIdMap = new HashMap(emojiMap.length * 3);
        for (int i = 0; i < emojiMap.length; i++) {
        	for (int j = 1; j <= 3; j++) {
        		// All three texts of row i map to emojiResIds[i]; a text shared by several rows
        		// keeps the last row's id.
        		String emojiText = emojiMap[i][j];
    			int id = emojiResIds[i];
    	        emojiIdMap.put(emojiText, id);
			}
		}
        return emojiIdMap;
    }

	public boolean isPluginInstalled() {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/COOLSMS/" + "plugin" + "/" + "emoji.plugin";
		File file = new File(path);
		// Only the file's presence is checked, not whether it loads.
		return file.exists();
	}

	public void downloadPlugin() {
		if (downloading) return;
		downloading = true;
		EmojiPluginDownloader.start(new DownloadCallback() {
			@Override
			public void onTaskUpdate(int state, String downloadFilePath) {
				// State 1 rebuilds ids and maps from the new plugin; every callback clears the
				// flag and broadcasts the compose activity's face-download action.
				if (state == 1) {
					EmojiManager.getInstance().reload();
				}
				downloading = false;
				MmsApp.getApplication().sendBroadcast(
						new Intent(ComposeMessageActivity.sFaceDownloadAction));
			}
			});
		EmojiPluginDownloader.start();
	}
}
