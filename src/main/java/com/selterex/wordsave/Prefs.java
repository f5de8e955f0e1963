/*
 * Reads and writes three settings in one private SharedPreferences file: the model folder's tree
 * URI, the server URL and the shared secret. Each call fetches the preferences from the Context
 * again. Setters use apply(), which writes to disk in the background but updates the in-memory
 * values at once, so a getter called right after a setter already sees the new value.
 */
package com.selterex.wordsave;

import android.content.Context;
import android.net.Uri;

public class Prefs {
    private static final String SP = "wordsave_prefs";
    private static final String KEY_MODEL_TREE = "model_tree_uri";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_SHARED_SECRET = "shared_secret";

    /** The transcription server's address, used until another one is set. */
    private static final String DEFAULT_SERVER_URL = "https://transcribe-server.example";

    /** Sent in the X-WordSave-Secret header until another secret is set. */
    private static final String DEFAULT_SHARED_SECRET = "YOUR_SHARED_SECRET";

    /**
     * treeUri must not be null, since its toString() is stored.
     */
    public static void setModelTreeUri(Context c, Uri treeUri) {
        c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MODEL_TREE, treeUri.toString())
                .apply();
    }

    public static Uri getModelTreeUri(Context c) {
        String s = c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .getString(KEY_MODEL_TREE, null);
        // Returns null until a folder has been saved.
        return (s == null) ? null : Uri.parse(s);
    }

    public static void setServerUrl(Context c, String url) {
        c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SERVER_URL, url)
                .apply();
    }

    /**
     * Falls back to the default until a URL is stored. Storing null removes the key, so the
     * default is returned again.
     */
    public static String getServerUrl(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public static void setSharedSecret(Context c, String secret) {
        c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SHARED_SECRET, secret)
                .apply();
    }

    public static String getSharedSecret(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .getString(KEY_SHARED_SECRET, DEFAULT_SHARED_SECRET);
    }
}
