/*
 * Builds and maintains a bottom tab bar for an activity that hosts a WebView, driven by JSON state
 * the page sends back. A repeating main-thread loop, plus outside calls to rafraichir, asks the
 * page to fetch /app/etat; its reply reaches recevoir, which parses it and passes it to appliquer.
 * appliquer rebuilds the tab views only when the tab list's signature changes, and otherwise only
 * updates badge counts. selectionner maps the current URL to the tab with the longest matching
 * prefix and restyles every tab, while afficherSiPossible keeps the bar hidden until tabs arrive,
 * while the keyboard is open, and on full-screen paths.
 */
package com.zalvezo.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Barre d'onglets native : jusqu'à 5 onglets construits à partir d'un objet
 * `onglets` injecté par le site. Tant qu'aucun objet n'a été reçu, la vue
 * reste masquée.
 *
 * Mécanismes : relance périodique, précharge au toucher (speculationrules),
 * synchronisation sur /app/etat, masquage quand le clavier est ouvert.
 */
class BarreOnglets {

    /**
     * Used as a same-origin prefix test: tab URLs not starting with it are dropped, and
     * prefetching and JavaScript navigation only happen when both URLs start with SITE + "/".
     */
    static final String SITE = "https://portail.example";
    /** Période de relance. */
    private static final long RAFRAICHIR_MS = 45000;
    /** Orange de la pastille centrale. */
    private static final int ORANGE = Color.parseColor("#ff6300");

    private final Activity activite;
    private final WebView vue;
    /**
     * All view work is posted to this main-looper handler, so code posted from any thread touches
     * views only on the main thread.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final List<Onglet> onglets = new ArrayList<>();
    private final LinearLayout racine;
    private final View filet;
    private final LinearLayout barre;

    /**
     * Built from each accepted tab's id, label, icon, url and central flag, joined with '|' and
     * ending in ';'. Badge counts are not part of it, so a count change alone updates badges
     * without rebuilding the cells.
     */
    private String signature = "";
    private boolean clavierOuvert = false;
    /**
     * Set to true once a non-empty list of accepted tabs has been applied, and never set back to
     * false.
     */
    private boolean recu = false;
    /**
     * Path prefixes on which the bar is hidden; replaced on every snapshot that contains an
     * `onglets` key.
     */
    private final List<String> pleinEcran = new ArrayList<>();
    /**
     * Updated by selectionner; ouvrir reads it to detect a re-tap on the active tab, and
     * afficherSiPossible reads it for full-screen matching.
     */
    private String cheminCourant = "/";
    /**
     * elapsedRealtime of the last /app/etat request, used to throttle rafraichir.
     */
    private long dernierEtat = 0;

    /**
     * Reschedules itself after each run, so once demarrer has posted it, it keeps running every
     * RAFRAICHIR_MS until arreter removes it.
     */
    private final Runnable boucle = new Runnable() {
        @Override
        public void run() {
            rafraichir(vue.getUrl());
            principal.postDelayed(this, RAFRAICHIR_MS);
        }
    };

    /** @param vue la WebView dont la barre suit la navigation */
    BarreOnglets(Activity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;

        racine = new LinearLayout(activite);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setVisibility(View.GONE);

        filet = new View(activite);
        // The height of 1 is in raw pixels, not dp, so the divider stays one pixel thick at any
        // density.
        racine.addView(filet, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1));

        barre = new LinearLayout(activite);
        barre.setOrientation(LinearLayout.HORIZONTAL);
        barre.setGravity(Gravity.CENTER_VERTICAL);
        racine.addView(barre, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(66)));

        appliquerTheme();
    }

    /** Vue à insérer en bas de l'écran (cachée par défaut). */
    View vue() { return racine; }

    /* ============================== Thème ================================ */

    private boolean sombre() {
        // Reads the current configuration on every call, so each colour helper follows a theme
        // switch once the views are restyled.
        return (activite.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
    private int fond() { return sombre() ? Color.parseColor("#16181d") : Color.WHITE; }
    private int trait() { return Color.parseColor(sombre() ? "#262a31" : "#e7e8ec"); }
    private int inactif() { return Color.parseColor(sombre() ? "#8f96a3" : "#6b7180"); }
    private int encre() { return Color.parseColor(sombre() ? "#f2f3f5" : "#101114"); }
    private int actif() { return Color.parseColor(sombre() ? "#ff8a3d" : "#d65500"); }
    private int voile() {
        return sombre() ? Color.argb(46, 255, 122, 36) : Color.argb(34, 255, 99, 0);
    }

    private void appliquerTheme() {
        barre.setBackgroundColor(fond());
        racine.setBackgroundColor(fond());
        filet.setBackgroundColor(trait());
    }

    /**
     * The int cast truncates. For example, 66 dp at density 2.625 gives 173.25, which becomes 173
     * px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            activite.getResources().getDisplayMetrics());
    }

    /* ============================ Construction ============================ */

    private void construire() {
        // Discards every existing cell and creates one per tab, then rebinds the view references
        // stored in each Onglet, so earlier references no longer point at views in the bar.
        barre.removeAllViews();
        for (Onglet t : onglets) {
            LinearLayout cellule = new LinearLayout(activite);
            cellule.setOrientation(LinearLayout.VERTICAL);
            cellule.setGravity(Gravity.CENTER);
            cellule.setContentDescription(t.libelle);
            cellule.setClipChildren(false);

            FrameLayout pilule = new FrameLayout(activite);
            pilule.setClipChildren(false);
            GradientDrawable fondPilule = new GradientDrawable();
            fondPilule.setCornerRadius(dp(16));
            fondPilule.setColor(t.central ? ORANGE : Color.TRANSPARENT);
            pilule.setBackground(fondPilule);
            if (t.central) pilule.setElevation(dp(2));
            // Resolves the theme's borderless ripple and sets it as the foreground, so touch
            // feedback draws on top of the pill's own coloured background.
            TypedValue rv = new TypedValue();
            activite.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, rv, true);
            pilule.setForeground(activite.getDrawable(rv.resourceId));

            ImageView icone = new ImageView(activite);
            // The icon is looked up by the name "ic_onglet_" plus the received icon key; an
            // unknown key gives 0, which falls back to ic_onglet_accueil.
            int id = activite.getResources().getIdentifier(
                "ic_onglet_" + t.icone, "drawable", activite.getPackageName());
            if (id == 0) id = activite.getResources().getIdentifier(
                "ic_onglet_accueil", "drawable", activite.getPackageName());
            icone.setImageResource(id);
            int taille = t.central ? 26 : 24;
            pilule.addView(icone, new FrameLayout.LayoutParams(dp(taille), dp(taille),
                Gravity.CENTER));

            TextView badge = new TextView(activite);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setTextColor(Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setMinWidth(dp(17));
            badge.setIncludeFontPadding(false);
            GradientDrawable fondBadge = new GradientDrawable();
            fondBadge.setColor(Color.parseColor("#e5383b"));
            fondBadge.setCornerRadius(dp(9));
            // The stroke takes the background colour current at build time; themeChange rebuilds
            // the cells so it follows the new theme.
            fondBadge.setStroke(dp(2), fond());
            badge.setBackground(fondBadge);
            FrameLayout.LayoutParams lb = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(17), Gravity.START | Gravity.TOP);
            // Places the badge over the pill's upper-right area, 3 dp above its top edge;
            // setClipChildren(false) on the pill and the cell lets it draw outside the pill.
            lb.leftMargin = dp(32);
            lb.topMargin = -dp(3);
            pilule.addView(badge, lb);

            cellule.addView(pilule, new LinearLayout.LayoutParams(
                dp(t.central ? 60 : 58), dp(32)));

            TextView libelle = new TextView(activite);
            libelle.setText(t.libelle);
            libelle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            libelle.setGravity(Gravity.CENTER);
            libelle.setMaxLines(1);
            libelle.setIncludeFontPadding(false);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.topMargin = dp(5);
            cellule.addView(libelle, ll);

            /* Précharge au premier contact
               + micro-animation de la pastille */
            cellule.setOnTouchListener((v, ev) -> {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pilule.animate().scaleX(0.92f).scaleY(0.92f)
                            .setDuration(90).start();
                        precharger(t.url);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pilule.animate().scaleX(1f).scaleY(1f)
                            .setDuration(140).start();
                        break;
                }
                return false;
            });
            cellule.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                ouvrir(t);
            });

            t.vue = cellule;
            t.pilule = pilule;
            t.image = icone;
            t.texte = libelle;
            t.badge = badge;
            // New views start unstyled, so actif is cleared here; the selected styling is applied
            // when selectionner runs afterwards from appliquer or themeChange.
            t.actif = false;
            // A width of 0 with weight 1 splits the bar's width equally among the tabs.
            barre.addView(cellule, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        mettreAJourPastilles();
    }

    private void ouvrir(Onglet t) {
        Uri u = Uri.parse(t.url);
        String chemin = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
        // A re-tap only counts if the tab is active and the current path equals the tab URL's
        // path; the query string is ignored in this test.
        if (t.actif && chemin.equals(cheminCourant)) {
            /* Onglet actif re-tapé → remonter tout en haut */
            vue.evaluateJavascript(
                "window.scrollTo({top:0,behavior:'smooth'})", null);
            return;
        }
        // Highlights the tab at once, before the page loads; later selectionner calls recompute
        // the tab from the URL actually reached.
        selectionnerOnglet(t);
        /* Même origine → navigation par JS */
        String courante = vue.getUrl();
        if (courante != null && courante.startsWith(SITE + "/")) {
            // JSONObject.quote escapes quotes and backslashes, so the URL stays a single
            // JavaScript string literal.
            vue.evaluateJavascript("location.href=" + JSONObject.quote(t.url), null);
        } else {
            vue.loadUrl(t.url);
        }
    }

    /** Précharge anticipée via speculationrules (Chromium) si même site. */
    private void precharger(String url) {
        String courante = vue.getUrl();
        if (url == null || !url.startsWith(SITE + "/")
            || courante == null || !courante.startsWith(SITE + "/")) return;
        // The injected script returns without doing anything if speculationrules are not
        // supported, and swallows errors. Each touch appends another script element to the head.
        vue.evaluateJavascript(
            "(function(u){try{if(!HTMLScriptElement.supports||"
                + "!HTMLScriptElement.supports('speculationrules'))return;"
                + "var s=document.createElement('script');"
                + "s.type='speculationrules';"
                + "s.textContent=JSON.stringify({prefetch:[{source:'list',"
                + "urls:[u]}]});document.head.appendChild(s)"
                + "}catch(e){}})(" + JSONObject.quote(url) + ")", null);
    }

    private void mettreAJourPastilles() {
        for (Onglet t : onglets) {
            if (t.badge == null) continue;
            if (t.pastille > 0) {
                // Counts above 9 show "9+". For example, 12 displays "9+", while the content
                // description still reads "12 en attente".
                t.badge.setText(t.pastille > 9 ? "9+" : String.valueOf(t.pastille));
                t.badge.setVisibility(View.VISIBLE);
                t.vue.setContentDescription(t.libelle + ", " + t.pastille + " en attente");
            } else {
                t.badge.setVisibility(View.GONE);
                t.vue.setContentDescription(t.libelle);
            }
        }
    }

    /* ========================= Sélection/route ========================== */

    void selectionner(String url) {
        if (url == null) return;
        Uri u = Uri.parse(url);
        String chemin = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
        cheminCourant = chemin;
        afficherSiPossible();
        // The route keeps the query so that a prefix containing "?" can match. The loop also tests
        // the bare path.
        String route = chemin + (u.getQuery() != null ? "?" + u.getQuery() : "");
        /* La route la plus spécifique (préf. le plus long) gagne */
        Onglet gagnant = null;
        int meilleur = -1;
        for (Onglet t : onglets) {
            for (String p : t.prefixes) {
                // "/" only matches the root exactly, otherwise it would match every page. Example:
                // prefixes "/" and "/compte" against "/compte/profil": "/" fails, and "/compte"
                // matches with length 7. Because the test uses a strict >, the first tab seen
                // keeps a tie.
                boolean ok = p.equals("/") ? chemin.equals("/")
                    : (route.startsWith(p) || chemin.startsWith(p));
                if (ok && p.length() > meilleur) {
                    meilleur = p.length();
                    gagnant = t;
                }
            }
        }
        // When nothing matches, gagnant is null and every tab is deselected.
        selectionnerOnglet(gagnant);
    }

    private void selectionnerOnglet(Onglet cible) {
        for (Onglet t : onglets) {
            if (t.image == null) continue;
            boolean etait = t.actif;
            t.actif = t == cible;
            // Casts the background that construire set, which is always a GradientDrawable.
            GradientDrawable fp = (GradientDrawable) t.pilule.getBackground();
            // The central tab keeps its orange fill and a fixed icon tint; only its label colour
            // shows the selection.
            if (t.central) {
                t.image.setColorFilter(Color.parseColor("#14100c"));
                t.texte.setTextColor(t.actif ? actif() : encre());
            } else {
                int couleur = t.actif ? actif() : inactif();
                t.image.setColorFilter(couleur);
                t.texte.setTextColor(couleur);
                fp.setColor(t.actif ? voile() : Color.TRANSPARENT);
                // The pop animation runs only on a change from inactive to active, scaling the
                // width from 0.55 back to 1 over 180 ms.
                if (t.actif && !etait) {
                    t.pilule.setScaleX(0.55f);
                    t.pilule.animate().scaleX(1f).setDuration(180)
                        .setInterpolator(new DecelerateInterpolator()).start();
                }
            }
            t.texte.setTypeface(Typeface.create("sans-serif-medium",
                t.actif || t.central ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /**
     * Rafraîchit la sélection pour une URL donnée et, pour les pages du site,
     * relance /app/etat dont la réponse revient par l'interface ZalveZoApp.
     */
    void rafraichir(String url) {
        if (url != null && url.startsWith(SITE)) {
            /* /app/etat : au plus une fois toutes les 1,5 s */
            long maintenant = SystemClock.elapsedRealtime();
            // A call within 1500 ms of the last request only refreshes the selection. Example:
            // requests at 10000 ms and 11000 ms give a fetch and then a reselect only; a call at
            // 11600 fetches again.
            if (maintenant - dernierEtat < 1500) {
                principal.post(() -> selectionner(url));
                return;
            }
            dernierEtat = maintenant;
            // The page posts the body only for an ok response and only if the ZalveZoApp object
            // exists; network failures are caught and dropped.
            principal.post(() -> vue.evaluateJavascript(
                "(function(){try{fetch('/app/etat',{credentials:'same-origin',"
                    + "cache:'no-store',headers:{'Accept':'application/json'}})"
                    + ".then(function(r){return r.ok?r.text():null})"
                    + ".then(function(t){if(t&&window.ZalveZoApp)"
                    + "{ZalveZoApp.postMessage(t)}}).catch(function(){})"
                    + "}catch(e){}})();", null));
            selectionner(url);
            return;
        }
        principal.post(() -> selectionner(url));
    }

    /** JSON brut renvoyé par le site (état applicatif). */
    void recevoir(String json) {
        principal.post(() -> {
            JSONObject obj = null;
            // Invalid JSON leaves obj null. appliquer then skips the tab update but still
            // refreshes visibility and selection.
            try { obj = new JSONObject(json); } catch (Exception ignored) { }
            appliquer(obj, vue.getUrl());
        });
    }

    /** Applique l'instantané d'état : objet `onglets` + plein écran. */
    private void appliquer(JSONObject app, String urlCourante) {
        // A snapshot without an `onglets` key leaves the tabs and the full-screen list unchanged.
        if (app != null && app.has("onglets")) {
            try {
                /* Préfixes des écrans plein écran (sans barre) */
                JSONArray pe = app.optJSONArray("plein_ecran");
                // The full-screen list is replaced even when no tab in the snapshot is accepted.
                pleinEcran.clear();
                for (int i = 0; pe != null && i < pe.length(); i++) {
                    pleinEcran.add(pe.getString(i));
                }

                JSONArray tabs = app.getJSONArray("onglets");
                StringBuilder sb = new StringBuilder();
                List<Onglet> recus = new ArrayList<>();
                // Only the first five entries are read. Entries rejected below take no slot in the
                // result and do not count toward the signature, so fewer than five tabs may
                // remain.
                for (int i = 0; i < tabs.length() && i < 5; i++) {
                    JSONObject o = tabs.getJSONObject(i);
                    Onglet t = new Onglet();
                    t.id = o.optString("id");
                    t.libelle = o.optString("libelle");
                    t.icone = o.optString("icone");
                    t.url = o.optString("url");
                    // A missing count defaults to 0, which hides the badge.
                    t.pastille = o.optInt("pastille", 0);
                    t.central = o.optBoolean("central", false);
                    JSONArray pf = o.optJSONArray("prefixes");
                    t.prefixes = new String[pf == null ? 0 : pf.length()];
                    for (int j = 0; pf != null && j < pf.length(); j++) {
                        t.prefixes[j] = pf.getString(j);
                    }
                    if (!t.url.startsWith(SITE)) continue; // garde même site
                    recus.add(t);
                    sb.append(t.id).append('|').append(t.libelle).append('|')
                        .append(t.icone).append('|').append(t.url).append('|')
                        .append(t.central).append(';');
                }
                // An empty accepted list keeps the previous tabs and leaves recu unchanged.
                if (!recus.isEmpty()) {
                    if (!sb.toString().equals(signature)) {
                        onglets.clear();
                        onglets.addAll(recus);
                        signature = sb.toString();
                        construire();
                    } else {
                        // An equal signature means the same tabs in the same order, so the indexes
                        // of recus and onglets pair up.
                        for (int i = 0; i < recus.size(); i++) {
                            onglets.get(i).pastille = recus.get(i).pastille;
                        }
                        mettreAJourPastilles();
                    }
                    recu = true;
                }
            } catch (Exception ignore) { }
        }
        // Visibility is checked here with the old path; selectionner stores the new path and
        // checks again.
        afficherSiPossible();
        selectionner(urlCourante == null ? vue.getUrl() : urlCourante);
    }

    void clavier(boolean ouvert) {
        clavierOuvert = ouvert;
        afficherSiPossible();
    }

    /** N'affiche la barre que si onglets reçus, page normale, clavier fermé.
       Les écrans plein écran l'excluent selon la liste `plein_ecran` reçue. */
    private void afficherSiPossible() {
        boolean pleinEcranCourant = false;
        for (String pe : pleinEcran) {
            // Full-screen matching uses the path only. For example, an entry "/lecteur" hides the
            // bar on "/lecteur/12".
            if (cheminCourant.startsWith(pe)) { pleinEcranCourant = true; break; }
        }
        racine.setVisibility(!recu || clavierOuvert || pleinEcranCourant
            || onglets.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Colours are fixed into the cells and badge strokes when they are built, so the views are
     * rebuilt and then reselected to restore the active styling.
     */
    void themeChange() {
        appliquerTheme();
        if (!onglets.isEmpty()) {
            construire();
            selectionner(vue.getUrl());
        }
    }

    void demarrer() {
        // Removing the callback first stops a second demarrer call from starting a second loop.
        // The first run comes after one full period, not at once.
        principal.removeCallbacks(boucle);
        principal.postDelayed(boucle, RAFRAICHIR_MS);
    }

    void arreter() {
        principal.removeCallbacks(boucle);
    }

    /**
     * Holds the received tab data plus the views that construire attaches. The views stay null
     * until the first build, which is why the loops skip tabs without a badge or image.
     */
    private static class Onglet {
        String id, libelle, icone, url;
        String[] prefixes;
        int pastille;
        boolean central, actif;
        View vue;
        FrameLayout pilule;
        ImageView image;
        TextView texte;
        TextView badge;
    }
}
