/*
 * Keeps the app's session settings in one shared SessionData object and saves it as JSON in
 * private SharedPreferences under the key "session". init must run first: it loads the saved JSON
 * or builds defaults, and until then the getters have no data to read. Every setter changes one
 * field and then calls storeSession, which rewrites the whole object, so the stored copy follows
 * each change. The notification and abs values are one-shot: reading one clears it and saves.
 */
package it.jalrofen.roma.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import it.jalrofen.roma.gcm.Notification;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class IlJalrofenSession
{
    private Context mContext;
    private SessionData mSessionData;
    private SharedPreferences mPrefs;

    /**
     * Set lazily by getInstance; every caller shares this object and its SessionData.
     */
    private static IlJalrofenSession instance;

    private IlJalrofenSession()
    {

    }

    public static IlJalrofenSession getInstance()
    {
        if (instance == null)
            instance = new IlJalrofenSession();

        return instance;
    }

    public void init (Context context)
    {
        mContext = context;

        // Both reading and writing use this file name and the "session" key, so changing either
        // leaves earlier saved data unreachable.
        mPrefs = mContext.getSharedPreferences
                (
                        "it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES",
                        Context.MODE_PRIVATE
                );

        try
        {
            if (mPrefs.contains("session"))
            {
                String jsonSessionData = mPrefs.getString("session", null);
                Gson gson = new Gson();

                mSessionData = gson.fromJson(jsonSessionData, SessionData.class);
            }

            else
            {
                mSessionData = new SessionData();

                // Any default locale language other than "en" falls back to "IT", for example "fr"
                // gives "IT".
                if ( Locale.getDefault().getLanguage().equals("en") )
                    mSessionData.mLanguage = "EN";
                else
                    mSessionData.mLanguage = "IT";

                mSessionData.mConnection = true;
                Calendar calendar = Calendar.getInstance();
                // Both update dates start from this fixed point.
                calendar.set(2014, Calendar.DECEMBER, 1, 17, 20, 0);
                mSessionData.dataLastUpdate = calendar;
                mSessionData.galleryLastUpdate = calendar;

                // Saves the defaults at once, so the next init takes the contains branch instead.
                storeSession();
            }
        }
        catch (Exception ex)
        {
            // After a read or parse failure the fresh SessionData is not saved, and language and
            // dates stay null and the flags false until a setter stores it.
            mSessionData = new SessionData();
        }
    }

    public String getLanguage()
    {
        return mSessionData.mLanguage;
    }

    public void setLanguage(String language)
    {
        mSessionData.mLanguage = language;
        storeSession();
    }

    public boolean getConnection()
    {
        return mSessionData.mConnection;
    }

    public void setConnection(boolean connection)
    {
        mSessionData.mConnection = connection;
        storeSession();
    }

    public LatLng getCurrentLocation()
    {
        return mSessionData.mCurrentLocation;
    }

    public void setCurrentLocation(LatLng currentLocation)
    {
        mSessionData.mCurrentLocation = currentLocation;
        storeSession();
    }

    public boolean isAggiornamentoInCorso()
    {
        boolean result = false;

        // If the flag is null, get() throws; the catch puts a false flag in place, saves it, and
        // the method returns false.
        try
        {
            result = mSessionData.aggiornamentoInCorso.get();
        }
        catch(Exception ex)
        {
            mSessionData.aggiornamentoInCorso = new AtomicBoolean(false);
            storeSession();
        }

        return result;
    }

    public void setAggiornamentoInCorso(boolean value)
    {
        // A null flag is replaced first so the set call below cannot throw.
        if (mSessionData.aggiornamentoInCorso == null)
        {
            mSessionData.aggiornamentoInCorso = new AtomicBoolean(value);
        }

        mSessionData.aggiornamentoInCorso.set(value);

        storeSession();
    }

    public Calendar getDataLastUpdate()
    {
        return mSessionData.dataLastUpdate;
    }

    public void setDataLastUpdate(Calendar calendar)
    {
        mSessionData.dataLastUpdate = calendar;
        storeSession();
    }

    public Calendar getGalleryLastUpdate()
    {
        return mSessionData.galleryLastUpdate;
    }

    public void setGalleryLastUpdate(Calendar calendar)
    {
        mSessionData.galleryLastUpdate = calendar;
        storeSession();
    }

    public boolean getShowEnableGPSAlert()
    {
        return mSessionData.showEnableGPSAlert;
    }

    public void setShowEnableGPSAlert(boolean showEnableGPSAlert)
    {
        mSessionData.showEnableGPSAlert = showEnableGPSAlert;
        storeSession();
    }

    public boolean getShowGooglePlayServicesAlert()
    {
        return mSessionData.showGooglePlayServicesAlert;
    }

    public void setShowGooglePlayServicesAlert(boolean showGooglePlayServicesAlert)
    {
        mSessionData.showGooglePlayServicesAlert = showGooglePlayServicesAlert;
        storeSession();
    }

    // Returns the pending notification and clears it from the session
    public Notification getNotification() {
        Notification result = mSessionData.notification;
        mSessionData.notification = null;
        // Saving the cleared state keeps a later init from bringing the same notification back.
        storeSession();
        return result;
    }

    public void setNotification(Notification notification) {
        mSessionData.notification = notification;
        storeSession();
    }

    // Returns the stored value and clears it from the session
    public String getAbs() {
        String result = mSessionData.abs;
        mSessionData.abs = null;
        // Same one-shot rule as getNotification: a second call returns null until setAbs runs
        // again.
        storeSession();
        return result;
    }

    public void setAbs(String abs) {
        mSessionData.abs = abs;
        storeSession();
    }

    /**
     * Serializes the whole SessionData with Gson and writes it with commit, which blocks until the
     * write finishes; before init mPrefs is null, so nothing is saved although the in-memory
     * change stays.
     */
    private void storeSession()
    {
        if (mPrefs != null)
        {
            Gson gson = new Gson();
            String jsonSessionData = gson.toJson(mSessionData);

            mPrefs.edit()
                    .putString("session", jsonSessionData)
                    .commit();
        }
    }

    /**
     * Replaces the in-memory data with the last saved JSON; it does nothing before init or when
     * nothing was saved, and unsaved values from init's fallback path are lost.
     */
    public void restoreSession()
    {
        if (mPrefs != null && mPrefs.contains("session"))
        {
            String jsonSessionData = mPrefs.getString("session", null);
            Gson gson = new Gson();

            mSessionData = gson.fromJson(jsonSessionData, SessionData.class);
        }
    }

    /**
     * Gson writes and reads these public fields by name, so renaming one makes its saved value
     * load as unset.
     */
    public class SessionData
    {
        public String mLanguage;
        public boolean mConnection;
        public LatLng mCurrentLocation;
        public AtomicBoolean aggiornamentoInCorso = new AtomicBoolean(false);
        public Calendar dataLastUpdate;
        public Calendar galleryLastUpdate;
        public boolean showEnableGPSAlert;
        public boolean showGooglePlayServicesAlert;
        public Notification notification;
        public String abs;
    }
}
