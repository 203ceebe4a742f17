package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * The template's access to the kiosk's content.
 */
public class KioskController {

    private static KioskController sInstance;

    private final Context _context;

    private KioskController(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized KioskController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KioskController(context);
        }
        return sInstance;
    }

    /**
     * Reloads the titles and their issues from the server.
     */
    public void updateIssues() {
        KioskKitController.getInstance(_context).requestAllTitles();
    }
}
