/*
 * Lazily builds one Picasso on the application context; the synchronized getter stops two
 * concurrent first calls from building two, so all callers share one instance.
 */
package com.evdedex.infra.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The SDK's one Picasso instance.
 */
public class PicassoUtils {

    private static Picasso sPicasso;

    public static synchronized Picasso get(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sPicasso;
    }
}
