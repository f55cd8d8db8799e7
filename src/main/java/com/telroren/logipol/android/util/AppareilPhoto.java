package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Prise de photo par l'application appareil photo du téléphone.
 */
public class AppareilPhoto {

    private Context context;

    public AppareilPhoto(AppCompatActivity activity) {
        // Le contexte de l'application suffit ici et ne retient pas l'activité.
        context = activity.getApplicationContext();
    }

    /**
     * Une application peut prendre une photo, ou le téléphone a un appareil photo.
     */
    public boolean estDisponible() {
        PackageManager packageManager = context.getPackageManager();
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Lance l'appareil photo pour écrire la photo dans path. Le résultat revient dans
     * onActivityResult de l'activité avec le code 1. Le fichier passe par le FileProvider de
     * l'application (autorité package + ".provider").
     */
    public void prendrePhoto(String path, Activity activity) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 1);
    }
}
