/*
 * Tests the tab bar by launching MainActivity from a view intent on the site root and then acting
 * as the site and the engine. Site state is sent as JSON to the listener the app registered under
 * ZalveZoApp. Route changes are made by calling the captured WebViewClient directly. The helpers
 * read the bar by fixed child positions: each cell is a FrameLayout holding the icon and the
 * badge, followed by a label. The active tab is found only by label colour, so these tests depend
 * on that layout and that colour.
 */
package com.zalvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

/** Les tâches de la barre d'onglets, depuis MainActivity lancée comme Android la lance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MoteurWebView.Fonctions.class, MoteurWebView.Compat.class})
public class BarreOngletsTest {

    // Label colour that marks the active tab; actif() compares each label's exact colour int
    // against it.
    private static final String ACTIF = "#d65500";
    /** Accueil, Compte, Réglages, Messages (sur requête) ; le site donne les onglets. */
    private static final String ETAT = ("{'plein_ecran':['/lecteur'],'onglets':["
        + "{'id':'a','libelle':'Accueil','icone':'accueil','url':'https://portail.example/','prefixes':['/']},"
        + "{'id':'c','libelle':'Compte','icone':'compte','url':'https://portail.example/compte','prefixes':['/compte']},"
        + "{'id':'r','libelle':'Réglages','icone':'liste','url':'https://portail.example/compte/reglages','prefixes':['/compte/reglages']},"
        + "{'id':'m','libelle':'Messages','icone':'messages','url':'https://portail.example/boite','prefixes':['/boite?dossier=recus']}"
        + "]}").replace('\'', '"');

    // Set afresh in the @Before method for each test, so no test sees another's bar or listener.
    private ActivityController<MainActivity> controleur;
    private WebView vue;
    private ViewGroup racine;

    // Appareil.lancer clears the recorded listeners first, so the ZalveZoApp entry used by envoyer
    // is the one from this launch.
    @Before
    public void lancer() {
        controleur = Appareil.lancer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portail.example/")));
        vue = controleur.get().getBridge().getWebView();
        // The WebView sits in a SwipeRefreshLayout, then the web-zone FrameLayout, then the
        // LinearLayout envelope; the envelope's second child is the bar container, and its own
        // second child holds the cells.
        racine = (ViewGroup) ((ViewGroup) vue.getParent().getParent().getParent()).getChildAt(1);
    }

    /** Le site parle par l'écouteur ZalveZoApp que l'application a posé. */
    private void envoyer(String json) {
        // Calls the recorded listener as the engine would, with the site origin and the main-frame
        // flag true; idling the main looper afterwards lets posted UI updates land before any
        // assertion.
        MoteurWebView.ecouteurs.get("ZalveZoApp").onPostMessage(vue, new WebMessageCompat(json),
            Uri.parse("https://portail.example"), true, null);
        ShadowLooper.idleMainLooper();
    }

    private ViewGroup cellule(int i) {
        // Cells appear in the order the bar shows them, so index i is the i-th visible tab, not
        // the i-th JSON entry.
        return (ViewGroup) ((ViewGroup) racine.getChildAt(1)).getChildAt(i);
    }

    private TextView badge(int i) {
        // The badge is the second child of the cell's icon frame, drawn over the icon at index 0.
        return (TextView) ((FrameLayout) cellule(i).getChildAt(0)).getChildAt(1);
    }

    private int icone(int i) {
        ImageView image = (ImageView) ((FrameLayout) cellule(i).getChildAt(0)).getChildAt(0);
        // Robolectric records the resource id a drawable was created from, so icons are compared
        // with R.drawable ids rather than pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Indice de l'onglet actif, -1 sans onglet actif. */
    private int actif() {
        // Starts at -1 for "no active tab"; the loop keeps the last match, so if two labels had
        // the active colour the higher index would win.
        int trouve = -1;
        for (int i = 0; i < ((ViewGroup) racine.getChildAt(1)).getChildCount(); i++) {
            TextView libelle = (TextView) cellule(i).getChildAt(1);
            if (libelle.getCurrentTextColor() == Color.parseColor(ACTIF)) trouve = i;
        }
        return trouve;
    }

    /** Job 3 : l'état du site construit la barre : 5 entrées lues, hors site écarté. */
    @Test
    public void etatDuSiteConstruitLesOnglets() {
        // Six entries: 'x' points to another host and is dropped, leaving five; only four cells
        // are expected, so 'g', the fifth kept entry, is cut.
        envoyer(("{'onglets':["
            + "{'id':'a','libelle':'Accueil','icone':'accueil','url':'https://portail.example/'},"
            + "{'id':'x','libelle':'Ailleurs','icone':'aide','url':'https://autre.example/'},"
            + "{'id':'n','libelle':'Nouveau','icone':'plus','url':'https://portail.example/n','central':true},"
            + "{'id':'m','libelle':'Messages','icone':'messages','url':'https://portail.example/m','pastille':3},"
            + "{'id':'c','libelle':'Compte','icone':'inconnue','url':'https://portail.example/c','pastille':12},"
            + "{'id':'g','libelle':'Groupe','icone':'groupe','url':'https://portail.example/g'}"
            + "]}").replace('\'', '"'));

        assertEquals(View.VISIBLE, racine.getVisibility());
        ViewGroup barre = (ViewGroup) racine.getChildAt(1);
        assertEquals(4, barre.getChildCount());
        String[] libelles = {"Accueil", "Nouveau", "Messages", "Compte"};
        // Compte declares the icon 'inconnue', and the fourth expectation shows it falls back to
        // the home drawable.
        int[] icones = {R.drawable.ic_onglet_accueil, R.drawable.ic_onglet_plus,
            R.drawable.ic_onglet_messages, R.drawable.ic_onglet_accueil};
        for (int i = 0; i < 4; i++) {
            assertEquals(libelles[i], ((TextView) cellule(i).getChildAt(1)).getText().toString());
            assertEquals(libelles[i], icones[i], icone(i));
        }
        // The entry marked central gets a pill background of #ff6300 on its icon frame.
        GradientDrawable pilule = (GradientDrawable) cellule(1).getChildAt(0).getBackground();
        assertEquals(Color.parseColor("#ff6300"), pilule.getColor().getDefaultColor());
        // No pastille hides the badge; 3 shows "3"; 12 shows "9+", so counts above nine are
        // capped.
        assertEquals(View.GONE, badge(0).getVisibility());
        assertEquals("3", badge(2).getText().toString());
        assertEquals("9+", badge(3).getText().toString());
    }

    /** Mêmes onglets, autres nombres : pastilles seules ; JSON illisible : rien ne change. */
    @Test
    public void pastillesSeulesPuisJsonIllisible() {
        envoyer(ETAT);
        // Keeps a reference to the Compte cell to check later that it is reused rather than
        // rebuilt.
        View avant = cellule(1);
        // Same tabs with only a pastille of 5 added to 'c'; assertSame proves that only the badges
        // were updated.
        envoyer(ETAT.replace("\"id\":\"c\",", "\"id\":\"c\",\"pastille\":5,"));
        assertSame(avant, cellule(1));
        assertEquals("5", badge(1).getText().toString());

        // Truncated JSON that cannot be parsed must leave the cell, the badge and the visibility
        // untouched.
        envoyer("{\"onglets\":[{\"id\":");
        assertSame(avant, cellule(1));
        assertEquals("5", badge(1).getText().toString());
        assertEquals(View.VISIBLE, racine.getVisibility());
    }

    /** Job 4 : le préfixe le plus long gagne, « / » ne vaut que pour la racine. */
    @Test
    public void routeSelectionneLOngletLePlusPrecis() {
        envoyer(ETAT);
        // Launched on the site root, so Accueil with prefix '/' starts active.
        assertEquals(0, actif());
        WebViewClient client = MainActivityTest.client(vue);
        String[] chemins = {"/compte/reglages/mot-de-passe", "/compte", "/boite?dossier=recus",
            "/boite", "/autre"};
        // Traced: "/compte/reglages/mot-de-passe" matches '/compte' and '/compte/reglages', and
        // the longer one wins (2); "/compte" gives 1; "/boite?dossier=recus" gives 3 because the
        // query is part of the match; "/boite" misses that prefix and "/autre" only fits '/',
        // which is limited to the root, so both give -1.
        int[] attendus = {2, 1, 3, -1, -1};
        for (int i = 0; i < chemins.length; i++) {
            client.doUpdateVisitedHistory(vue, "https://portail.example" + chemins[i], false);
            assertEquals(chemins[i], attendus[i], actif());
        }
        // Page-finished also updates the active tab, not only history updates.
        client.onPageFinished(vue, "https://portail.example/compte");
        ShadowLooper.idleMainLooper();
        assertEquals(1, actif());
    }

    /** Job 5 : toucher précharge, taper navigue, retaper l'onglet actif remonte en haut. */
    @Test
    public void toucherUnOnglet() {
        envoyer(ETAT);
        // A touch down alone evaluates a speculation-rules script naming the tab's URL, quoted as
        // a JSON string.
        cellule(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        String js = shadowOf(vue).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("speculationrules")
            && js.contains(JSONObject.quote("https://portail.example/compte")));

        // A tap on a tab while on the site navigates in the page with location.href, not loadUrl,
        // and marks the tab active before any route update arrives.
        cellule(1).performClick();
        assertEquals("location.href=" + JSONObject.quote("https://portail.example/compte"),
            shadowOf(vue).getLastEvaluatedJavascript());
        assertEquals(1, actif());

        MainActivityTest.client(vue).doUpdateVisitedHistory(vue, "https://portail.example/compte", false);
        // Once the route matches the tab, tapping it again only scrolls to the top.
        cellule(1).performClick();
        assertEquals("window.scrollTo({top:0,behavior:'smooth'})",
            shadowOf(vue).getLastEvaluatedJavascript());

        // Hors du site, la WebView charge l'onglet.
        vue.loadUrl("https://autre.example/");
        cellule(0).performClick();
        // The off-site path is told apart by getLastLoadedUrl, since the in-page path only leaves
        // evaluated JavaScript.
        assertEquals("https://portail.example/", shadowOf(vue).getLastLoadedUrl());
    }

    /** Job 6 : barre masquée avec le clavier et sous un préfixe plein_ecran. */
    @Test
    public void barreMasqueeClavierEtPleinEcran() {
        // Before any state arrives the bar stays hidden.
        assertEquals(View.GONE, racine.getVisibility());
        envoyer(ETAT);
        assertEquals(View.VISIBLE, racine.getVisibility());

        View decor = controleur.get().getWindow().getDecorView();
        // The keyboard is simulated by halving the display height and dispatching a global layout;
        // restoring the height brings the bar back.
        int hauteur = ShadowDisplay.getDefaultDisplay().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(hauteur / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, racine.getVisibility());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(hauteur);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, racine.getVisibility());

        WebViewClient client = MainActivityTest.client(vue);
        // "/lecteur/12" starts with the plein_ecran prefix '/lecteur', so the bar hides there.
        client.doUpdateVisitedHistory(vue, "https://portail.example/lecteur/12", false);
        assertEquals(View.GONE, racine.getVisibility());
        client.doUpdateVisitedHistory(vue, "https://portail.example/compte", false);
        assertEquals(View.VISIBLE, racine.getVisibility());
    }

    /** Job 7 : /app/etat au plus toutes les 1,5 s, toutes les 45 s, arrêté par la pause. */
    @Test
    public void etatRafraichiEnBoucle() {
        // onResume l'a demandé au lancement ; la réponse revient par ZalveZoApp.
        String etat = shadowOf(vue).getLastEvaluatedJavascript();
        // The state request sent on resume fetches /app/etat and posts the text back through
        // ZalveZoApp only when it is non-empty.
        assertTrue(etat, etat.contains("fetch('/app/etat'")
            && etat.contains("if(t&&window.ZalveZoApp){ZalveZoApp.postMessage(t)}"));

        WebViewClient client = MainActivityTest.client(vue);
        // "marque" is a sentinel: if it is still the last evaluated script, no state request went
        // out.
        vue.evaluateJavascript("marque", null);
        // A page finishing right after the launch request is inside the 1.5 s window, so no fetch.
        client.onPageFinished(vue, "https://portail.example/");
        ShadowLooper.idleMainLooper();
        assertEquals("marque", shadowOf(vue).getLastEvaluatedJavascript());
        // After 1600 ms the window has passed and the next page finish sends the same request
        // again.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        client.onPageFinished(vue, "https://portail.example/");
        ShadowLooper.idleMainLooper();
        assertEquals(etat, shadowOf(vue).getLastEvaluatedJavascript());

        vue.evaluateJavascript("marque", null);
        // The 45 s timer sends the request with no page event.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertEquals(etat, shadowOf(vue).getLastEvaluatedJavascript());

        // After pause, 90 s (two periods) pass with no request, so pausing stops the loop.
        controleur.pause();
        ShadowLooper.idleMainLooper();
        vue.evaluateJavascript("marque", null);
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("marque", shadowOf(vue).getLastEvaluatedJavascript());
    }
}
