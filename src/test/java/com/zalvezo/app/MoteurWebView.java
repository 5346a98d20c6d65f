package com.zalvezo.app;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * La part du moteur de la WebView qu'androidx.webkit interroge et que Robolectric
 * n'a pas : toutes les fonctions se disent prises en charge, et ce que l'application
 * leur confie est noté (scripts de début de document, écouteurs de messages).
 */
public final class MoteurWebView {

    /** Script de début de document → origines autorisées. */
    static final Map<String, Set<String>> scripts = new HashMap<>();
    /** Nom de l'objet JavaScript → écouteur. */
    static final Map<String, WebViewCompat.WebMessageListener> ecouteurs = new HashMap<>();

    @Implements(WebViewFeature.class)
    public static class Fonctions {
        @Implementation
        public static boolean isFeatureSupported(String fonction) {
            return true;
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView vue, String script,
                Set<String> origines) {
            scripts.put(script, origines);
            return null;
        }

        @Implementation
        public static void addWebMessageListener(WebView vue, String nom, Set<String> origines,
                WebViewCompat.WebMessageListener ecouteur) {
            ecouteurs.put(nom, ecouteur);
        }
    }
}
