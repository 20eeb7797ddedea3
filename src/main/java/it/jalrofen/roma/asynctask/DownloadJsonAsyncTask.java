/*
 * Fetches a URL with an HTTP GET on a background thread, parses a 200 response body as JSON into
 * the Type given to the constructor, and hands the result to the listener on the UI thread. Any
 * other status or any exception leaves the result null, and the listener still receives that null
 * unless blockTask was called before onPostExecute runs.
 */
package it.jalrofen.roma.asynctask;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.jalrofen.roma.utility.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadJsonAsyncTask<O>  extends AsyncTask<String, String, O> {
	
	private DownloadAsyncTaskCallbacks listener;

	/**
	 * A Type rather than a Class, so a parameterized type can be passed; Gson builds the returned
	 * object from it, and that object is treated as O.
	 */
	private Type type;
	private boolean blocked;

	public DownloadJsonAsyncTask(DownloadAsyncTaskCallbacks listener, Type type) {
		super();
		this.listener = listener;
		this.type = type;
 		this.blocked = false;
	}
	 
	@Override
	protected O doInBackground(String... params) {
		O downloadedObject = null;
	    HttpClient httpclient = new DefaultHttpClient();
	    try {
	    	Log.log("URL: " + params[0]);
	        HttpResponse response = httpclient.execute(new HttpGet(params[0]));	        
	        StatusLine statusLine = response.getStatusLine();
	        // Only status 200 is parsed; for example, 204 or 404 just closes the body stream, and
	        // the task returns null.
	        if(statusLine.getStatusCode() == 200){

	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            BufferedReader bReader = new BufferedReader(new InputStreamReader(content));	            
	            
	            String dateFormatPattern = "yyyy-MM-dd";
	            
	            // Date fields must be year, month and day joined by hyphens; a mismatch makes Gson
	            // throw, and the catch blocks below turn that into a null result.
	            Gson gson = new GsonBuilder().setDateFormat(dateFormatPattern).create();	            
	            downloadedObject = gson.fromJson(bReader, type);
	            	            
	        } else{
	            //Closes the connection.
	            response.getEntity().getContent().close();
	        }
	    } catch (ClientProtocolException ex) {
	    	ex.printStackTrace();
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    } catch (Exception ex) {
	    } finally {
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
		return downloadedObject;
	}
	
	@Override
	protected void onPostExecute(O result) {
		if(listener != null && !blocked) {
			listener.onDownloadAsyncTaskSuccess(result);
		}
	}
	
	public interface DownloadAsyncTaskCallbacks<O> {
		void onDownloadAsyncTaskSuccess(O result);
	}

	public void blockTask() {
		this.blocked = true;
	}

}
