package com.zalvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1 : le lanceur ouvre le site, réglages et arbre des vues. */
    @Test
    public void demarrageOuvreLeSiteDansLArbreAttendu() {
        MainActivity activite = Appareil.lancer(null).get();
        WebView vue = activite.getBridge().getWebView();

        assertEquals("https://portail.example", shadowOf(vue).getLastLoadedUrl());
        assertEquals(0xFFFFFFFF, shadowOf(vue).getBackgroundColor());
        assertTrue(vue.getSettings().getDomStorageEnabled());
        assertEquals(100, vue.getSettings().getTextZoom());
        assertTrue(CookieManager.getInstance().acceptCookie());

        SwipeRefreshLayout tirer = (SwipeRefreshLayout) vue.getParent();
        FrameLayout zoneWeb = (FrameLayout) tirer.getParent();
        ProgressBar chargement = (ProgressBar) zoneWeb.getChildAt(1);
        FrameLayout.LayoutParams haut = (FrameLayout.LayoutParams) chargement.getLayoutParams();
        float densite = activite.getResources().getDisplayMetrics().density;
        assertEquals((int) (3 * densite), haut.height);
        assertEquals(Gravity.TOP, haut.gravity);
        assertEquals(View.GONE, chargement.getVisibility());

        LinearLayout enveloppe = (LinearLayout) zoneWeb.getParent();
        assertEquals(2, enveloppe.getChildCount());
        View barre = enveloppe.getChildAt(1);
        assertEquals(View.GONE, barre.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, barre.getLayoutParams().width);
    }
}
