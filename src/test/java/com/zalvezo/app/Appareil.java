package com.zalvezo.app;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * La part de l'appareil que Robolectric ne joue pas : le paquet WebView installé,
 * que Capacitor lit avant de charger le site, et une horloge allumée depuis une
 * minute (celle de Robolectric part de zéro). Puis MainActivity est lancée comme
 * Android la lance (intention du lanceur, ou lien reçu).
 */
final class Appareil {

    private Appareil() {}

    static ActivityController<MainActivity> lancer(Intent intention) {
        PackageInfo paquet = new PackageInfo();
        paquet.packageName = "com.google.android.webview";
        paquet.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(paquet);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        MoteurWebView.scripts.clear();
        MoteurWebView.ecouteurs.clear();
        if (intention == null) {
            intention = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controleur =
            Robolectric.buildActivity(MainActivity.class, intention).setup();
        ShadowLooper.idleMainLooper();
        return controleur;
    }
}
