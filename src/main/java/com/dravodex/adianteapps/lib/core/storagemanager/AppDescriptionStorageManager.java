package com.dravodex.adianteapps.lib.core.storagemanager;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;
import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.AppDescriptionExtendedDbHelper;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/*
 * App description storage manager: the stored descriptions and their updates from the server.
 */
public class AppDescriptionStorageManager {
    private static AppDescriptionStorageManager _instance = new AppDescriptionStorageManager();
    /**
     * Listeners hear about every app code and are notified in registration order. Each report
     * walks a copy, so a listener may unregister itself when it hears the result.
     */
    private ArrayList<AppDescriptionStorageManagerListener> listeners = new ArrayList<AppDescriptionStorageManagerListener>();
    /**
     * App codes with an update running; only read or changed on the main thread.
     */
    private HashSet<Integer> updatingAppCodes = new HashSet<Integer>();
    /**
     * The one database helper of every call, so that two opens on a fresh install can't both
     * create the table; made on first use, once Configuration has its context.
     */
    private AppDescriptionExtendedDbHelper dbHelper = null;


    public static AppDescriptionStorageManager getInstance() {
        if (_instance == null)
            _instance = new AppDescriptionStorageManager();
        return _instance;
    }

    private AppDescriptionStorageManager() {
    }

    private synchronized AppDescriptionExtendedDbHelper getDbHelper() {
        if (dbHelper == null)
            dbHelper = new AppDescriptionExtendedDbHelper(Configuration.getContext());
        return dbHelper;
    }


    /**
     * The stored description of an app, or null when none is stored.
     */
    public AppDescription get(int appCode) {
        AppDescriptionExtended appDescriptionExtended = getDbHelper().find(appCode);
        return appDescriptionExtended == null ? null : appDescriptionExtended.getAppDescription();
    }

    /**
     * Downloads and stores the app's description. A call for an app code whose update is still
     * running does nothing.
     */
    public void startUpdateApp(int appCode) {
        if (updatingAppCodes.add(appCode)) {
            this.reportListenersUpdateStarted(appCode);
            new UpdateAppTask().executeAsync(appCode);
        }
    }


    public void registerListener(AppDescriptionStorageManagerListener listener) {
        this.listeners.add(listener);
    }

    public void unregisterListener(AppDescriptionStorageManagerListener listener) {
        this.listeners.remove(listener);
    }


    private void reportListenersUpdateStarted(int appCode) {
        Iterator<AppDescriptionStorageManagerListener> i = new ArrayList<AppDescriptionStorageManagerListener>(this.listeners).iterator();
        while (i.hasNext()) {
            i.next().onUpdateStarted(appCode);
        }
    }

    private void reportListenersUpdateFinished(int appCode) {
        Iterator<AppDescriptionStorageManagerListener> i = new ArrayList<AppDescriptionStorageManagerListener>(this.listeners).iterator();
        while (i.hasNext()) {
            i.next().onUpdateFinished(appCode);
        }
    }

    private void reportListenersUpdateError(int appCode) {
        Iterator<AppDescriptionStorageManagerListener> i = new ArrayList<AppDescriptionStorageManagerListener>(this.listeners).iterator();
        while (i.hasNext()) {
            i.next().onUpdateError(appCode);
        }
    }


    public interface AppDescriptionStorageManagerListener {
        public void onUpdateStarted(int appCode);
        public void onUpdateFinished(int appCode);
        public void onUpdateError(int appCode);
    }

    private class UpdateAppTask extends CustomAsyncTask<Integer, Void> {
        @Override
        protected Void executeInBackground(Integer appCode) throws Throwable {
            String serverUrl = Configuration.getConfigurationString("server_url", Configuration.getString(R.string.server_url));
            String jsonFileName = FileStorage.randomFileName(".json");
            FileStorage.put(jsonFileName, WebClient.getInstance().get(serverUrl + "/apps/" + appCode, null));

            AppDescription appDescription = AppDescription.safeParse(jsonFileName);
            if (appDescription == null) {
                FileStorage.delete(jsonFileName);
                throw new RuntimeException("AppDescriptionStorageManager: no valid app description for app " + appCode);
            }

            AppDescriptionExtendedDbHelper dbHelper = getDbHelper();
            AppDescriptionExtended oldAppDescriptionExtended = dbHelper.find(appCode);
            Date now = new Date();
            AppDescriptionExtended appDescriptionExtended = new AppDescriptionExtended(appCode, appDescription, now, 0, "updated", now);
            if (oldAppDescriptionExtended == null) {
                // find also gives null for a row whose file is gone; the insert then meets
                // that row's code, and the update below rewrites it.
                dbHelper.insert(appDescriptionExtended);
            }
            dbHelper.update(appDescriptionExtended);

            if (oldAppDescriptionExtended != null && oldAppDescriptionExtended.getAppDescription() != null) {
                FileStorage.delete(oldAppDescriptionExtended.getAppDescription().getJsonFileName());
            }
            return null;
        }

        @Override
        protected void onError(int token, Integer appCode, Throwable throwable) {
            updatingAppCodes.remove(appCode);
            reportListenersUpdateError(appCode);
        }

        @Override
        protected void onOk(int token, Integer appCode, Void output) {
            updatingAppCodes.remove(appCode);
            reportListenersUpdateFinished(appCode);
        }
    }

}
