#!/bin/bash
# Ressources Android, sans SDK ni Gradle : ouvre les AAR copiés par Maven (classes
# dans target/classes, res pour aapt), puis l'aapt de Debian fait les R des
# bibliothèques et l'apk de ressources et d'assets que lit Robolectric.
# R.java de l'application reste celui de src/main/java (public.xml fixe ses ids).
set -euo pipefail
capacitor=$1
cible=target
rm -rf $cible/aar-res $cible/generated-sources/r
mkdir -p $cible/aar-res $cible/classes $cible/generated-sources/r $cible/test-classes/com/android/tools
paquets=com.getcapacitor.android
ressources=(-S src/main/res -S "$capacitor/res")
for aar in $cible/aar/*.aar; do
    dossier=$cible/aar-res/$(basename "$aar" .aar)
    unzip -qq -o "$aar" -d "$dossier"
    if [ -f "$dossier/classes.jar" ]; then unzip -qq -o "$dossier/classes.jar" -d $cible/classes; fi
    paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -1)
    if [ -d "$dossier/res" ]; then
        # L'aapt v1 refuse <id name="..."/> là où il attend <item>.
        find "$dossier/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        ressources+=(-S "$dossier/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$paquets" \
    -M src/main/AndroidManifest.xml "${ressources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -A "$capacitor/assets" \
    -J $cible/generated-sources/r -F $cible/ressources.apk
# Le R de l'application est celui du dépôt.
rm $cible/generated-sources/r/com/zalvezo/app/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalvezo.app\n' \
    "$PWD/$cible/ressources.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $cible/test-classes/com/android/tools/test_config.properties
