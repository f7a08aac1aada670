/*
 * Wraps an emoji plugin check and text conversion behind an app-wide singleton, alongside static
 * flags and a listener registry. getInstance builds the instance lazily under the class lock.
 * While the plugin is still missing, each later call re-runs init, so support is picked up once
 * the plugin is installed. processEmoji converts text through EmojiExternalUtil only when support
 * was detected, and otherwise returns the input untouched. The code type is read from shared
 * preferences by loadCodeType.
 */
package com.nordelor.coolsms.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.emoji.EmojiExternalUtil;

import java.util.HashSet;

public class EmojiManager {
    public interface EmojiListener{
        
    }
    
    /**
     * Every add and remove is guarded by lock, and the HashSet keeps each listener only once.
     */
    private final static HashSet listenerSet = new HashSet(1);
    private final static Object lock = new Object();

    public static boolean enabled = true;
    public static int emojiCodeType = 1;

    public static EmojiManager instance = null;
    /**
     * Set before taking the class lock and cleared after this thread builds the instance; volatile
     * so other threads see it without locking.
     */
    private static volatile boolean initializing = false;
    public static boolean autoConvert = true;
    public static boolean legacyMode = false;
    private boolean initialized = false;
    boolean emojiSupported = false;

    public static void addListener(EmojiListener listener){
        synchronized (lock){
            listenerSet.add(listener);
        }
    }

    public static void removeListener(EmojiListener listener){
        synchronized (lock){
            listenerSet.remove(listener);
        }
    }

    private EmojiManager(Context context){
        init(context);
    }

    public static boolean isEmojiSupported(){
        return com.nordelor.coolsms.emoji.EmojiManager.getInstance().isPluginInstalled();

    }

    public static void attachKeyboard(Context context,EditText input){
        AppUtil.showKeyboard(context, input);
    }

    public static void loadCodeType(Context context){
        try{
            // The preference is stored as a string. A non-numeric value throws, and the previous
            // emojiCodeType, initially 1, is kept.
            emojiCodeType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_emoji_codetype",
                    String.valueOf(1)));
        }catch(Exception e){

        }
    }
    public static EmojiManager getInstance(Context context){
        if(instance == null){
            initializing = true;
            synchronized (EmojiManager.class){
                if(instance == null){
                    instance = new EmojiManager(context);
                    initializing = false;
                }
            }

        }else if(!instance.initialized){
            // An instance whose plugin check failed, or which had no context, is re-initialised
            // here.
            instance.init(context);
        }
        return instance;
    }

    public static boolean isInitializing(){
        return initializing;
    }

    private void init(Context context){
        if(context == null){
            initialized = false;
        } else{
            emojiSupported = com.nordelor.coolsms.emoji.EmojiManager.getInstance().isPluginInstalled();
            // initialized stays false while the plugin is unsupported, so getInstance keeps
            // retrying the check.
            if(emojiSupported){
                initialized = true;
            }
        }
    }
    public CharSequence processEmoji(CharSequence input,int emojiTxtSize) {
        return emojiSupported ? EmojiExternalUtil.getInstance(MmsApp.getApplication()).analysisEmoji(input,emojiTxtSize) : input;
    }
}
