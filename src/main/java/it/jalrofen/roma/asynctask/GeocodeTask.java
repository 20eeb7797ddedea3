/*
 * Looks up a free-text address with the public geocoding web service over HTTPS and parses the
 * JSON reply into a GeocodeDetail with Gson. Callers chain setRestriction and setCallback, then
 * execute with the address as the first parameter; the session language picks the reply language.
 * onPostExecute reports a null result to the listener as an error and anything else as completion,
 * if a listener is set.
 */
package it.jalrofen.roma.asynctask;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.jalrofen.roma.model.GeocodeDetail;
import it.jalrofen.roma.session.IlJalrofenSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GeocodeTask extends  AsyncTask<String, Void, GeocodeDetail> {
	private final static int CONNECTION_TIMEOUT = 30000;
    
    private GeocodeDetailListener mGeocodeDetailListener;
    
    /**
     * Defaults to true, so lookups are limited to Rome unless setRestriction(false) is called
     * before execute.
     */
    private boolean mRestriction = true;
	 
    public GeocodeTask() {
        super();
    }
 
    @Override
    protected GeocodeDetail doInBackground(String... location) {
    	
    	GeocodeDetail result = null;
    	
    	String preAddress = "";
		try {
			// URLEncoder turns spaces into plus signs, so "Via Roma 1" becomes address=Via+Roma+1.
			preAddress = "address=" + URLEncoder.encode(location[0], "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	    
		String lang = "it";
    	String lingua = IlJalrofenSession.getInstance().getLanguage();
    	
		// Matching is case-sensitive: only "IT" and "EN" are recognised, so null, "en" or any
		// other value falls back to Italian.
		if(lingua != null) {
			if(lingua.equals("IT")) {
				lang = "it";
			} else if(lingua.equals("EN")) {
				lang = "en";
			} else {
				// default IT
				lang = "it";
			}
		}

		String preLanguage = "language="+ lang;
    	
    	// The restriction is to Rome, Italy, whatever the language.
    	String preRestriction = "components=administrative_area:RM|country:it";
    	
    	String parameters = "";
    	
    	// For "Via Roma 1" with EN and the restriction on, parameters reads
    	// address=Via+Roma+1&language=en&components=administrative_area:RM|country:it&sensor=false.
    	if( mRestriction ) {
    		parameters = preAddress + "&" + preLanguage + "&" + preRestriction + "&sensor=false";
    	} else {
    		parameters = preAddress + "&" + preLanguage + "&" + "sensor=false";
    	}
    	    	
    	String output = "json";
    	
		String url = "https://maps.googleapis.com/maps/api/geocode/" + output + "?" + parameters;
        
        /* collegamento al provider */
        try {
	        // If executeNetworkRequest returns null, building the reader throws; that failure,
	        // like a Gson parse error, is caught below, so result stays null and the error
	        // callback fires.
	        InputStream iStream = executeNetworkRequest(url);
	        BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));	          	     
	        Gson gson = new GsonBuilder().create();	            
	        result = gson.fromJson(bReader, GeocodeDetail.class);
        } catch (Exception e) {
        }
        
        return result;
    }
 
    /* PostExecute e' la chiamata dopo il DoInBackground */
    @Override
    protected void onPostExecute(GeocodeDetail result) {
        if(result == null) {
        	// callback in caso di errore
            if (mGeocodeDetailListener != null) {
            	mGeocodeDetailListener.onGeocodeDetailTaskError();
            }
        }
        
        else {
            /* callback di NOTIFICA AL PADRE */
            if (mGeocodeDetailListener != null) {
            	// callback in caso di successo
            	mGeocodeDetailListener.onGeocodeDetailTaskCompleted(result);
            }
        }
        
        super.onPostExecute(result);
    }
 
    /**
     * Returns this so calls chain, e.g. new
     * GeocodeTask().setRestriction(false).setCallback(listener).execute(address).
     */
    public GeocodeTask setRestriction(boolean restriction) {
    	this.mRestriction = restriction;
    	return this;
    }
    
    public GeocodeTask setCallback(GeocodeDetailListener callback) {
    	this.mGeocodeDetailListener = callback;
    	return this;
    }
    
    /**
     * Returns null instead of throwing on any failure; getInputStream throws for HTTP status 400
     * and above, so error replies also give null.
     */
    private static InputStream executeNetworkRequest(String strUrl) throws IOException {
        InputStream iStream = null;
        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communicate with url
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // connect
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                        
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iStream;

    }
 
    public interface GeocodeDetailListener {
        void onGeocodeDetailTaskCompleted(GeocodeDetail result);
        void onGeocodeDetailTaskError();
    }
}
