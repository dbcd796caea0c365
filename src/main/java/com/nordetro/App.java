package com.nordetro;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.nordetro.Common.PreferencesStore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class App extends Application {
    public static Context context;
    public static PreferencesStore preferences;
    public static boolean isDownloading = false;
    public static String imagePath = "";

    // Word list from api/word.php: key -> word in the chosen language
    private static Map<String, String> words = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        preferences = new PreferencesStore(this);
        // Java heap buffers and the Java transcoder: no native library is needed to show a picture.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
    }

    /**
     * The word for key. A missing word gives the key itself, so option lists that compare
     * labels (e.g. choose_from_gallery / cancel) still tell the entries apart.
     */
    public static String getLabel(String key) {
        String word = words.get(key);
        if (word != null) {
            return word;
        }
        return key == null ? "" : key;
    }

    /**
     * Parses a word.php reply {status:true, result:{key:"word",...}}. On success the reply is
     * stored as pref "words", the word map is replaced and true is returned. On any failure
     * (null, bad JSON, status false, no result object) nothing changes and false is returned.
     */
    public static boolean saveWords(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            if (!reply.getBoolean("status")) {
                return false;
            }
            JSONObject result = reply.getJSONObject("result");
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = result.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, result.optString(key));
            }
            preferences.putString2("words", json);
            words = map;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
