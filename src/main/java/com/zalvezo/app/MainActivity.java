package com.zalvezo.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Activité principale : une WebView plein écran charge le site, avec une barre
 * d'onglets native en dessous.
 */
public class MainActivity extends BridgeActivity {

    private static final String HOTE = "portail.example";
    private BarreOnglets barre;
    private ProgressBar chargement;
    // L'arrondi pour réactualiser.
    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout tirerPourActualiser;

    // Affiche la barre de chargement après un court délai.
    private final Runnable afficherChargement = () -> {
        if (chargement != null) chargement.setVisibility(View.VISIBLE);
    };
    /**
     * This is true from the first progress under 100 until 100 arrives, so the reset runs once per
     * page.
     */
    private boolean chargementEnCours = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Débogage web (chrome://inspect) en version de test ; inerte en prod.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebView webView = bridge.getWebView();
        webView.setBackgroundColor(fondSite());
        WebSettings reglages = webView.getSettings();
        reglages.setDomStorageEnabled(true);
        // Media waits for a user gesture before playing.
        reglages.setMediaPlaybackRequiresUserGesture(true);
        // Text zoom is fixed at 100 percent, so page text is not scaled.
        reglages.setTextZoom(100);

        // Rendu hors écran activé pour un affichage plus rapide.
        reglages.setOffscreenPreRaster(true);
        // Cookies activés, y compris tiers.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Présence application native : mode-application.js injecté au début de
        // chaque page.
        installerModeApplication(webView);

        // Barre d'onglets native, sous la WebView.
        barre = new BarreOnglets(this, webView);
        // Messages envoyés par le site, transmis à la barre d'onglets.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "ZalveZoApp",
                    Collections.singleton("https://portail.example"),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        if (message.getData() != null) barre.recevoir(message.getData());
                    });
        }

        // Tirer vers le bas pour actualiser.
        installerTirerPourActualiser(webView);

        // Barre de chargement native : suit la progression et l'affiche en haut
        // de la WebView.
        webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onProgressChanged(WebView view, int nouvelleProgression) {
                // Calling super keeps Capacitor's own progress handling.
                super.onProgressChanged(view, nouvelleProgression);
                montrerChargement(nouvelleProgression);
            }
        });

        // Masque la barre d'onglets quand le clavier est ouvert.
        surveillerClavier();

        // Téléchargements via le gestionnaire Android.
        installerTelechargements(webView);

        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            // Connexion Google : indisponible dans la WebView, on prévient l'utilisateur.
            @Override
            public boolean shouldOverrideUrlLoading(WebView vue, WebResourceRequest requete) {
                Uri uri = requete.getUrl();
                String serveur = uri.getHost() == null ? "" : uri.getHost();
                boolean googleAuth = serveur.equals("accounts.google.com")
                        || ((uri.getPath() != null && uri.getPath().startsWith("/login/google"))
                            && serveur.endsWith(HOTE));
                if (googleAuth) {
                    Toast.makeText(MainActivity.this, getString(R.string.google_indisponible),
                            Toast.LENGTH_LONG).show();
                    // Returning true cancels the navigation, so the current page stays.
                    return true; // on ne charge rien dans la WebView
                }
                return super.shouldOverrideUrlLoading(vue, requete);
            }

            // Nos domaines se chargent directement depuis le réseau ; le reste passe
            // par Capacitor.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView vue, WebResourceRequest requete) {
                String serveur = requete.getUrl().getHost();
                if (serveur != null && (serveur.equals(HOTE) || serveur.endsWith(".portail.example"))) {
                    // Null lets the WebView fetch the apex domain and any subdomain itself.
                    return null; // nos domaines : rien à intercepter
                }
                return super.shouldInterceptRequest(vue, requete);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                // Hors ligne ou page injoignable : afficher la page « Passage hors
                // ligne ». Pas sur les sous-ressources.
                if (!request.isForMainFrame()) return;
                int code = error.getErrorCode();
                if (code == WebViewClient.ERROR_HOST_LOOKUP
                    || code == WebViewClient.ERROR_CONNECT
                    || code == WebViewClient.ERROR_TIMEOUT
                    || code == WebViewClient.ERROR_IO
                    || code == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                    afficherHorsLigne(webView, request.getUrl().toString());
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Stops the pull-to-refresh spinner once the page is done.
                if (tirerPourActualiser != null) tirerPourActualiser.setRefreshing(false);
                // Enregistrer les cookies sur le disque pour ne pas perdre la session.
                CookieManager.getInstance().flush();
                // The tab bar is updated with the final URL of each page.
                if (barre != null) barre.rafraichir(url);
            }

            // Suivre les navigations en direct (liens internes, retour arrière).
            @Override
            public void doUpdateVisitedHistory(WebView vue, String url, boolean recharge) {
                super.doUpdateVisitedHistory(vue, url, recharge);
                // This also fires on in-page navigation and back, which onPageFinished can miss.
                if (barre != null) barre.selectionner(url);
            }
        });

        // Ouvrir un lien reçu au lancement.
        ouvrirLienRecu(getIntent());
    }

    /** Remplace la page cassée par la page « Passage hors ligne », dans le thème. */
    private void afficherHorsLigne(WebView webView, String urlRatee) {
        // If the offline page itself fails, it is not loaded again.
        if (urlRatee.contains("hors-ligne.html")) return; // ne pas boucler
        try (InputStream flux = getAssets().open("public/hors-ligne.html")) {
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            byte[] morceau = new byte[8192]; int n;
            while ((n = flux.read(morceau)) > 0) tampon.write(morceau, 0, n);
            String html = tampon.toString("UTF-8");
            // Base sur l'origine du site pour que ses ressources se chargent normalement.
            webView.loadDataWithBaseURL("https://portail.example/hors-ligne.html?retour="
                + Uri.encode(urlRatee), html, "text/html", "UTF-8", null);
        } catch (IOException e) {
            // If the asset cannot be read, only a toast is shown and the broken page stays.
            Toast.makeText(this, getString(R.string.pas_de_connexion), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pose mode-application.js comme tout premier script de chaque page (avant
     * que le site ne tourne), via DOCUMENT_START_SCRIPT d'androidx.webkit. Si la
     * fonction n'est pas prise en charge, on n'injecte rien.
     */
    private void installerModeApplication(WebView webView) {
        // Without DOCUMENT_START_SCRIPT the site runs with no injected script.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try (InputStream flux = getAssets().open("public/mode-application.js")) {
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            byte[] morceau = new byte[8192]; int n;
            while ((n = flux.read(morceau)) > 0) tampon.write(morceau, 0, n);
            WebViewCompat.addDocumentStartJavaScript(webView, tampon.toString("UTF-8"),
                    Collections.singleton("https://portail.example"));
        } catch (IOException e) {
            // source absente : rien à injecter.
        }
    }

    /** Le lien reçu (HTTPS associé) est ouvert dans la WebView courante. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ouvrirLienRecu(intent);
    }

    private void ouvrirLienRecu(Intent intent) {
        // Only ACTION_VIEW intents carrying an https link to the apex or www host are opened.
        // Other subdomains are ignored.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null || uri.getHost() == null) return;
        if (!"https".equals(uri.getScheme())) return;
        if (!uri.getHost().equals(HOTE) && !uri.getHost().equals("www.portail.example")) return;
        final String cible = uri.toString();
        // Posting to the WebView queues the load on the UI thread behind pending work.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(cible));
    }

    /** Vrai si le système est en thème sombre. */
    private boolean sombre() {
        // The mask isolates the night bits, because uiMode also holds the UI type.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Fond de page selon le thème, pour éviter un éclair clair avant le rendu. */
    private int fondSite() {
        // The dark background is used in night mode and opaque white otherwise.
        return sombre() ? Color.parseColor("#0e0f12") : Color.WHITE;
    }

    /**
     * Barre de chargement : elle n'apparaît qu'après 250 ms, puis disparaît en
     * fondu une fois la page chargée.
     */
    private void montrerChargement(int progression) {
        if (chargement == null) return;
        if (progression < 100) {
            if (!chargementEnCours) {
                chargementEnCours = true;
                // Chaque chargement de page repart de 0.
                chargement.setProgress(0);
                chargement.setAlpha(1f);
                // If the page reaches 100 within 250 ms, the callback is removed below and the bar
                // never shows.
                chargement.postDelayed(afficherChargement, 250);
            }
            // La barre n'apparaît qu'après ce bref délai, mais quand elle entre,
            // elle montre déjà la progression.
            chargement.setProgress(Math.max(progression, 8), true);
        } else {
            chargementEnCours = false;
            chargement.removeCallbacks(afficherChargement);
            // Fondu plutôt que masquage sec.
            if (chargement.getVisibility() == View.VISIBLE) {
                chargement.setProgress(100, true);
                chargement.animate()
                        .alpha(0f)
                        .setStartDelay(120)
                        .setDuration(200)
                        .withEndAction(() -> {
                            chargement.setVisibility(View.GONE);
                            // Opacity goes back to 1 after hiding, so the next load does not start
                            // transparent.
                            chargement.setAlpha(1f);
                        })
                        .start();
            }
        }
    }

    /** Place la WebView (déjà rendue par Capacitor) dans un SwipeRefreshLayout. */
    private void installerTirerPourActualiser(WebView webView) {
        android.view.ViewGroup racine = (android.view.ViewGroup) webView.getParent();
        // Without a parent nothing is wrapped. chargement and tirerPourActualiser then stay null,
        // and their callers already skip null.
        if (racine == null) return;
        int position = racine.indexOfChild(webView);
        android.view.ViewGroup.LayoutParams parametres = webView.getLayoutParams();

        // A view can have only one parent, so the WebView leaves its parent before going into the
        // SwipeRefreshLayout. Its index and layout params are read first so the wrapper can take
        // the same slot.
        racine.removeView(webView);
        tirerPourActualiser = new androidx.swiperefreshlayout.widget.SwipeRefreshLayout(this);
        tirerPourActualiser.setColorSchemeColors(Color.parseColor("#ff7a24"));
        tirerPourActualiser.setProgressBackgroundColorSchemeColor(Color.parseColor("#16181d"));
        tirerPourActualiser.addView(webView, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Le capteur de tirage recouvre toute la zone web. Le filet de chargement
        // (3 dp) se superpose au haut.
        android.widget.FrameLayout zoneWeb = new android.widget.FrameLayout(this);
        zoneWeb.addView(tirerPourActualiser, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // Barre de chargement fine, en haut de la zone web.
        chargement = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        chargement.setMax(100);
        chargement.setIndeterminate(false);
        chargement.setProgressTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#ff6300")));
        chargement.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        chargement.setVisibility(View.GONE);
        float densite = getResources().getDisplayMetrics().density;
        // 3 dp is converted to pixels and truncated. For example, a density of 2.75 gives 8.25,
        // which becomes 8 px.
        zoneWeb.addView(chargement, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (3f * densite),
                android.view.Gravity.TOP));

        // On range la WebView (hôte) puis la barre d'onglets native en dessous.
        android.widget.LinearLayout enveloppe = new android.widget.LinearLayout(this);
        enveloppe.setOrientation(android.widget.LinearLayout.VERTICAL);
        enveloppe.addView(zoneWeb, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // barre must already exist here. onCreate builds it before calling
        // installerTirerPourActualiser.
        enveloppe.addView(barre.vue(), new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        racine.addView(enveloppe, position, parametres);

        // Pas de reprise tant que la page est scrollée vers le bas.
        tirerPourActualiser.setOnChildScrollUpCallback((parent, child) -> webView.getScrollY() > 0);
        tirerPourActualiser.setOnRefreshListener(webView::reload);
    }

    /** Téléchargements normaux : passer au gestionnaire Android (fichiers, notif). */
    private void installerTelechargements(WebView webView) {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, longueur) -> {
            try {
                // The file name comes from the URL, Content-Disposition and MIME type. The file is
                // saved under that name in public Downloads.
                String nom = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request requete = new DownloadManager.Request(Uri.parse(url));
                // On recopie la session pour les fichiers protégés.
                String cookies = CookieManager.getInstance().getCookie(url);
                // DownloadManager makes its own request, so the session cookie and user agent are
                // passed explicitly.
                if (cookies != null) requete.addRequestHeader("Cookie", cookies);
                requete.addRequestHeader("User-Agent", userAgent);
                requete.setMimeType(mimetype);
                requete.setTitle(nom);
                requete.setDescription("Portail");
                requete.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                requete.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nom);
                DownloadManager gestionnaire = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                gestionnaire.enqueue(requete);
                Toast.makeText(this, getString(R.string.telechargement, nom), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // If the download cannot be queued for any reason, the URL is handed to another
                // app, if one can open it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (android.content.ActivityNotFoundException aucune) {
                    // Aucune appli pour ce lien (blob:, data:...) : rien à ouvrir.
                }
            }
        });
    }

    /** Masque les onglets quand le clavier est affiché (pas de chevauchement). */
    private void surveillerClavier() {
        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            android.graphics.Rect zone = new android.graphics.Rect();
            decor.getWindowVisibleDisplayFrame(zone);
            int hauteurEcran = decor.getRootView().getHeight();
            // Une zone visible nettement réduite signifie que le clavier occupe le bas.
            boolean clavier = hauteurEcran > 0 && (hauteurEcran - zone.bottom) > (hauteurEcran * 0.18);
            // This runs on every global layout, so clavier often receives the same value again.
            if (barre != null) barre.clavier(clavier);
        });
    }

    /** Changement de thème système : la barre et le fond suivent. */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (barre != null) barre.themeChange();
        // The background is recomputed because the night mode may have changed.
        bridge.getWebView().setBackgroundColor(fondSite());
    }

    /** Au retour, la barre se remet à jour sur la page courante et redémarre. */
    @Override
    public void onResume() {
        super.onResume();
        if (barre != null) {
            // getUrl may be null before the first page has loaded.
            barre.rafraichir(bridge.getWebView().getUrl());
            barre.demarrer();
        }
    }

    /** Arrête la barre d'onglets et enregistre les cookies. */
    @Override
    public void onPause() {
        super.onPause();
        if (barre != null) barre.arreter();
        // Filet supplémentaire derrière le flush au chargement de page : sortir de
        // l'appli persiste toujours l'état des cookies.
        CookieManager.getInstance().flush();
    }
}
