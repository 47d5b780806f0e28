/*
 * Application subclass that builds one TileDatabase in onCreate and hands it out through
 * getTileDatabase; fromContext casts a context to this class.
 */
package com.zenrotro.quicktask.core;

import android.app.Application;
import android.content.Context;

public class QuickTask extends Application {

    private TileDatabase tileDatabase;

    /**
     * The context must be this Application instance; if the cast fails, the process is killed.
     */
    public static QuickTask fromContext(final Context context) {
        QuickTask quickTask = null;
        try {
            quickTask = (QuickTask)(context);
        } catch(final ClassCastException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return quickTask;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.tileDatabase == null) {
            this.tileDatabase = new TileDatabase(this.getApplicationContext());
        }
    }

    public TileDatabase getTileDatabase() {
        return this.tileDatabase;
    }
}
