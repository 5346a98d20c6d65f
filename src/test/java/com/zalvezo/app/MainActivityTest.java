/*
 * Checks MainActivity's behaviour from a fresh launch in each test. The tests call the callbacks
 * the shadow WebView captured (client, chrome client, download listener) directly. They then read
 * what Robolectric recorded: loaded URLs and data, downloads, toasts and started activities. The
 * client, requete and erreur helpers are static so BarreOngletsTest can drive the same client.
 */
package com.zalvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Les tâches de MainActivity, lancée comme Android la lance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MoteurWebView.Fonctions.class, MoteurWebView.Compat.class})
public class MainActivityTest {

    /** Job 1 : le lanceur ouvre le site, réglages et arbre des vues. */
    @Test
    public void demarrageOuvreLeSiteDansLArbreAttendu() {
        // A null intent makes Appareil build the launcher intent; the site origin is then loaded
        // without a trailing slash.
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();

        assertEquals("https://portail.example", shadowOf(vue).getLastLoadedUrl());
        assertEquals(0xFFFFFFFF, shadowOf(vue).getBackgroundColor());
        assertTrue(vue.getSettings().getDomStorageEnabled());
        assertEquals(100, vue.getSettings().getTextZoom());
        assertTrue(CookieManager.getInstance().acceptCookie());

        SwipeRefreshLayout tirer = (SwipeRefreshLayout) vue.getParent();
        FrameLayout zoneWeb = (FrameLayout) tirer.getParent();
        // The progress bar is the second child of the web-zone frame, pinned to the top and hidden
        // until a load is slow.
        ProgressBar chargement = (ProgressBar) zoneWeb.getChildAt(1);
        FrameLayout.LayoutParams haut = (FrameLayout.LayoutParams) chargement.getLayoutParams();
        float densite = activite.getResources().getDisplayMetrics().density;
        // The height is 3 dp truncated to pixels: at density 2.0 that is 6, and at 1.5 it is 4.
        assertEquals((int) (3 * densite), haut.height);
        assertEquals(Gravity.TOP, haut.gravity);
        assertEquals(View.GONE, chargement.getVisibility());

        LinearLayout enveloppe = (LinearLayout) zoneWeb.getParent();
        // The envelope holds exactly the web zone and the tab bar; the bar spans the full width
        // but stays hidden until site state arrives.
        assertEquals(2, enveloppe.getChildCount());
        View barre = enveloppe.getChildAt(1);
        assertEquals(View.GONE, barre.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, barre.getLayoutParams().width);
    }

    /** Job 2 : mode-application.js posé en début de document pour le site. */
    @Test
    public void scriptDeDebutDeDocumentPourLeSite() throws Exception {
        MainActivity activite = Appareil.lancer(null).get();
        // The asset's text must be the exact key recorded by MoteurWebView, and its origin set
        // must be the site origin alone.
        try (InputStream flux = activite.getAssets().open("public/mode-application.js")) {
            String script = new String(flux.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(Collections.singleton("https://portail.example"),
                MoteurWebView.scripts.get(script));
        }
    }

    /** Job 8 : tirer recharge la page ; la fin de page arrête l'arrondi. */
    @Test
    public void tirerPourActualiserRecharge() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        SwipeRefreshLayout tirer = (SwipeRefreshLayout) vue.getParent();

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tirer, "mListener"))
            .onRefresh();
        // SwipeRefreshLayout exposes no getter for its listener, so it is read reflectively; one
        // pull must cause exactly one reload.
        assertEquals(1, shadowOf(vue).getReloadInvocations());

        // The refreshing spinner is forced on so the test can check that page-finished clears it.
        tirer.setRefreshing(true);
        client(vue).onPageFinished(vue, "https://portail.example/");
        assertFalse(tirer.isRefreshing());
    }

    /** Job 9 : la barre de chargement n'apparaît qu'après 250 ms, puis s'efface à 100. */
    @Test
    public void barreDeChargementRetardeePuisEffacee() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        WebChromeClient chrome = shadowOf(vue).getWebChromeClient();
        ProgressBar chargement =
            (ProgressBar) ((ViewGroup) vue.getParent().getParent()).getChildAt(1);

        // Page rapide : 100 avant 250 ms, la barre ne se montre pas.
        chrome.onProgressChanged(vue, 40);
        // Reaching 40 and then 100 at the same instant cancels the delayed show, so a fast page
        // never flashes the bar.
        chrome.onProgressChanged(vue, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, chargement.getVisibility());

        chrome.onProgressChanged(vue, 30);
        // From progress 30, the bar is still hidden at 200 ms and visible at 260 ms with progress
        // 30, which brackets the 250 ms delay.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, chargement.getVisibility());
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, chargement.getVisibility());
        assertEquals(30, chargement.getProgress());

        // At 100 the bar ends hidden with alpha back at 1, so a later show does not start
        // transparent.
        chrome.onProgressChanged(vue, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, chargement.getVisibility());
        assertEquals(1f, chargement.getAlpha(), 0f);
    }

    /** Job 10 : le téléchargement part au gestionnaire Android, sinon à une autre appli. */
    @Test
    public void telechargementParLeGestionnaire() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        String url = "https://portail.example/fichiers/42";
        // The cookie is set so the test can check that it is copied into the download request's
        // headers.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The filename in Content-Disposition, releve.pdf, becomes both the request title and the
        // file name under Download.
        shadowOf(vue).getDownloadListener().onDownloadStart(url, "Agent/1",
            "attachment; filename=\"releve.pdf\"", "application/pdf", 10);

        ShadowDownloadManager gestionnaire =
            shadowOf((DownloadManager) activite.getSystemService(MainActivity.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest requete = shadowOf(gestionnaire.getRequest(0));
        assertEquals(Uri.parse(url), requete.getUri());
        assertTrue(requete.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(requete.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("releve.pdf", requete.getTitle().toString());
        assertTrue(requete.getDestination().toString().endsWith("/Download/releve.pdf"));
        // The toast text is the telechargement string formatted with the file name.
        assertEquals(activite.getString(R.string.telechargement, "releve.pdf"),
            ShadowToast.getTextOfLatestToast());

        // Un lien que DownloadManager refuse passe à ACTION_VIEW.
        String blob = "blob:https://portail.example/0f3c";
        // DownloadManager.Request only accepts http and https URIs, so a blob: link falls back to
        // an ACTION_VIEW intent on the same URI.
        shadowOf(vue).getDownloadListener().onDownloadStart(blob, "Agent/1", null, "text/plain", 3);
        Intent vers = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vers.getAction());
        assertEquals(Uri.parse(blob), vers.getData());

        // Et si aucune appli ne sait l'ouvrir, l'appli ne tombe pas.
        shadowOf(activite.getApplication()).checkActivities(true);
        // With checkActivities on, an unresolvable start throws in Robolectric; the test only
        // requires no crash and no started activity.
        shadowOf(vue).getDownloadListener().onDownloadStart(blob, "Agent/1", null, "text/plain", 3);
        assertNull(shadowOf(activite).getNextStartedActivity());
    }

    /** Job 11 : la connexion Google n'est pas chargée, un toast prévient. */
    @Test
    public void connexionGoogleNonChargee() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        WebViewClient client = client(vue);
        // Overridden with a toast: Google's OAuth host, and the site's /login/google path on both
        // the bare host and the www host, including one with a query.
        String[] google = {"https://accounts.google.com/o/oauth2/auth",
            "https://portail.example/login/google", "https://www.portail.example/login/google?r=1"};
        for (String url : google) {
            ShadowToast.reset();
            assertTrue(url, client.shouldOverrideUrlLoading(vue, requete(url, true)));
            assertEquals(activite.getString(R.string.google_indisponible),
                ShadowToast.getTextOfLatestToast());
        }
        // No toast: the plain login path, the same path on google.com, and another Google
        // subdomain, so both the host and the path matter; the return value is not checked here.
        String[] autres = {"https://portail.example/login", "https://google.com/login/google",
            "https://mail.google.com/"};
        for (String url : autres) {
            ShadowToast.reset();
            client.shouldOverrideUrlLoading(vue, requete(url, true));
            assertEquals(url, 0, ShadowToast.shownToastCount());
        }
    }

    /** Job 12 : une erreur réseau de la page principale montre la page hors ligne. */
    @Test
    public void pageHorsLigneSurErreurReseau() throws Exception {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        // The failed URL has a query, so the test also checks that it is encoded into the retour
        // parameter.
        String ratee = "https://portail.example/compte?onglet=2";

        // Expects a page loaded through loadDataWithBaseURL: the base URL is the offline page
        // carrying the failed URL, and the data is the asset's text.
        client(vue).onReceivedError(vue, requete(ratee, true), erreur(WebViewClient.ERROR_HOST_LOOKUP));

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(vue).getLastLoadDataWithBaseURL();
        assertEquals("https://portail.example/hors-ligne.html?retour=" + Uri.encode(ratee), page.baseUrl);
        try (InputStream flux = activite.getAssets().open("public/hors-ligne.html")) {
            assertEquals(new String(flux.readAllBytes(), StandardCharsets.UTF_8), page.data);
        }
    }

    /** Quelles erreurs mènent à la page hors ligne : codes, cadre principal, sans boucle. */
    @Test
    public void reglesDeLaPageHorsLigne() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        WebViewClient client = client(vue);
        String site = "https://portail.example/a";
        // Each of these five codes must produce a new loadDataWithBaseURL record, checked by
        // identity.
        int[] reseau = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO,
            WebViewClient.ERROR_PROXY_AUTHENTICATION};
        for (int code : reseau) {
            ShadowWebView.LoadDataWithBaseURL avant = shadowOf(vue).getLastLoadDataWithBaseURL();
            client.onReceivedError(vue, requete(site, true), erreur(code));
            assertNotSame("code " + code, avant, shadowOf(vue).getLastLoadDataWithBaseURL());
        }
        ShadowWebView.LoadDataWithBaseURL avant = shadowOf(vue).getLastLoadDataWithBaseURL();
        // Bad URL and unknown codes, a failed subresource and a failure of the offline page itself
        // must all leave the last record unchanged; the last case prevents an error loop.
        client.onReceivedError(vue, requete(site, true), erreur(WebViewClient.ERROR_BAD_URL));
        client.onReceivedError(vue, requete(site, true), erreur(WebViewClient.ERROR_UNKNOWN));
        client.onReceivedError(vue, requete(site + ".png", false), erreur(WebViewClient.ERROR_CONNECT));
        // avant.baseUrl is the offline page URL from the last network-code case.
        client.onReceivedError(vue, requete(avant.baseUrl, true), erreur(WebViewClient.ERROR_CONNECT));
        assertSame(avant, shadowOf(vue).getLastLoadDataWithBaseURL());
    }

    /** Job 13 : les liens https du site s'ouvrent au lancement et en cours de route. */
    @Test
    public void liensDuSiteOuvertsDansLaWebView() {
        // A link on the www host is loaded as is at launch.
        ActivityController<MainActivity> controleur = Appareil.lancer(
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portail.example/aide")));
        WebView vue = controleur.get().getBridge().getWebView();
        assertEquals("https://www.portail.example/aide", shadowOf(vue).getLastLoadedUrl());

        // newIntent on a running activity loads the link without a relaunch.
        controleur.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portail.example/compte?onglet=2")));
        ShadowLooper.idleMainLooper();
        assertEquals("https://portail.example/compte?onglet=2", shadowOf(vue).getLastLoadedUrl());

        // Plain http, another host, another subdomain and the intent: scheme are ignored, so the
        // last loaded URL stays the previous site link.
        String[] ignores = {"http://portail.example/a", "https://autre.example/a",
            "https://sous.portail.example/a", "intent://portail.example/a"};
        for (String lien : ignores) {
            controleur.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)));
            ShadowLooper.idleMainLooper();
            assertEquals(lien, "https://portail.example/compte?onglet=2",
                shadowOf(vue).getLastLoadedUrl());
        }
    }

    /** Le manifeste mène les liens https du site, et eux seuls, à MainActivity. */
    @Test
    public void manifesteRouteLesLiensDuSite() {
        MainActivity activite = Appareil.lancer(null).get();
        String[] hotes = {"https://portail.example/a", "https://www.portail.example/",
            "https://autre.example/a"};
        for (String lien : hotes) {
            Intent vue = new Intent(Intent.ACTION_VIEW, Uri.parse(lien))
                .addCategory(Intent.CATEGORY_BROWSABLE);
            // Uses BROWSABLE as a browser would; only the bare and www hosts must resolve to
            // MainActivity.
            boolean routee = activite.getPackageManager().queryIntentActivities(vue, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(MainActivity.class.getName()));
            // The expected result is derived from the link: only the one containing "autre" must
            // not be routed.
            assertEquals(lien, !lien.contains("autre"), routee);
        }
    }

    /** Job 14 : le mode nuit refait la barre et le fond, sans relancer l'activité. */
    @Test
    public void modeNuitSansRelance() {
        ActivityController<MainActivity> controleur = Appareil.lancer(null);
        MainActivity activite = controleur.get();
        WebView vue = activite.getBridge().getWebView();
        // Same path as racine in BarreOngletsTest: the envelope's second child is the tab bar.
        View barre = ((ViewGroup) vue.getParent().getParent().getParent()).getChildAt(1);

        Configuration nuit = new Configuration(activite.getResources().getConfiguration());
        nuit.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Only the night bit changes; assertSame then proves the activity was not recreated.
        controleur.configurationChange(nuit);

        assertSame(activite, controleur.get());
        // Both the WebView background and the bar background switch to their dark colours in
        // place.
        assertEquals(Color.parseColor("#0e0f12"), shadowOf(vue).getBackgroundColor());
        assertEquals(Color.parseColor("#16181d"), ((ColorDrawable) barre.getBackground()).getColor());
    }

    /** Job 15 : nos domaines sont chargés par la WebView elle-même. */
    @Test
    public void nosDomainesNonInterceptes() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        // Capacitor répondrait lui-même à ce chemin de fichier local.
        assertNull(client(vue).shouldInterceptRequest(vue,
            requete("https://portail.example/_capacitor_file_/data/a.txt", false)));
        // A subdomain asset also returns null, leaving the WebView to load it itself.
        assertNull(client(vue).shouldInterceptRequest(vue,
            requete("https://cdn.portail.example/app.js", false)));
    }

    // The client captured by the shadow WebView; calling it directly stands in for engine
    // callbacks.
    static WebViewClient client(WebView vue) {
        return shadowOf(vue).getWebViewClient();
    }

    // A minimal GET request with no redirect, no gesture and no headers; principale alone sets
    // whether it is for the main frame.
    static WebResourceRequest requete(String url, boolean principale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Only the code matters to the code under test; the description just echoes it.
    private static WebResourceError erreur(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "erreur " + code; }
        };
    }
}
