/*
 * Launches MainActivity under Robolectric for manual inspection, with no assertions. The launch
 * uses the lien system property as a view intent, or the launcher when that property is absent. It
 * then prints the URL the WebView loaded and the view tree under the content root.
 */
package com.zalvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Démarre l'application sous Robolectric (hors de la suite de tests) :
 *   mvn test -Dtest=Demarrage [-Dlien=https://portail.example/compte?onglet=2]
 * et affiche l'URL que charge la WebView et l'arbre des vues.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void lancer() {
        // With no property, null is passed and Appareil builds the launcher intent.
        String lien = System.getProperty("lien");
        MainActivity activite = Appareil.lancer(lien == null ? null
            : new Intent(Intent.ACTION_VIEW, Uri.parse(lien))).get();
        WebView vue = activite.getBridge().getWebView();
        System.out.println("URL chargée : " + shadowOf(vue).getLastLoadedUrl());
        afficher(activite.findViewById(android.R.id.content), "");
    }

    /**
     * Depth-first and recursive, indenting two spaces per level; the height is the raw
     * layout-params value, so MATCH_PARENT and WRAP_CONTENT print as negative numbers.
     */
    private static void afficher(View vue, String retrait) {
        System.out.println(retrait + vue.getClass().getSimpleName()
            + (vue.getVisibility() == View.VISIBLE ? "" : " (masquée)")
            + " hauteur=" + vue.getLayoutParams().height);
        if (!(vue instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
            afficher(((ViewGroup) vue).getChildAt(i), retrait + "  ");
        }
    }
}
