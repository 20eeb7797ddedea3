/*
 * Sends a GET to a fixed service endpoint with the caller's string appended as the r query
 * parameter, and delivers the status code, body text and headers to a callback on the UI thread.
 * httpRequest reads the normal stream or, when that is unavailable, the error stream, so bodies of
 * error statuses are still returned. A failure before a response is built gives a null result,
 * which the callback receives as is; exceptions the callback throws are caught and printed.
 */
package it.jalrofen.roma.asynctask;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class JsonGet extends AsyncTask<String, Void, JsonGet.HttpResponse> {
	private static final int CONN_TIMEOUT = 40000;
	private static final int READ_TIMEOUT = 45000;
	
	public static class HttpResponse {
		private int mResponseCode;
		private String mResponse;
		private Map<String,List<String>> mResponseHeader;
		
		public int getResponseCode() { return mResponseCode; }
		public void setResponseCode(int response_code) { mResponseCode = response_code; }

		public String getResponse() { return mResponse; }
		public void setResponse(String response) { mResponse = response; }

		public Map<String,List<String>> getResponseHeader() { return mResponseHeader; }
		public void setResponseHeader(Map<String,List<String>> responseHeader) { mResponseHeader = responseHeader; }
		
		public HttpResponse(int mResponseCode, String mResponse,
				Map<String, List<String>> mResponseHeader) {
			this.mResponseCode = mResponseCode;
			this.mResponse = mResponse;
			this.mResponseHeader = mResponseHeader;
		}
		
		public HttpResponse(int mResponseCode, String mResponse) {
			this(mResponseCode, mResponse, null);
		}
	}
	
	public interface JsonGetCallback {
		void run(HttpResponse res);
	}
	
	private JsonGetCallback mJsonGetCallback;	
	
	public JsonGet(JsonGetCallback callback) {
		super();
		mJsonGetCallback = callback;
	}

	@Override
	protected HttpResponse doInBackground(String... params) {		
		// The string is appended to the query without encoding, so callers must pass an already
		// URL-encoded value.
		return httpRequest(params[0]);
		
	}
	
	@Override
	protected void onPostExecute(HttpResponse result) {
		if(mJsonGetCallback != null) {
			try {
				mJsonGetCallback.run(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static HttpResponse httpRequest(String relativeUrl) {
		int response_code = -1;
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		String response = "";
		// On API levels below 8, this turns off connection reuse for the whole process.
		if (Build.VERSION.SDK_INT < 8)
		    System.setProperty("http.keepAlive", "false");

		try {
			URL requestUrl = new URL("https://www.mobile-service.example/mobileapplication.php/json/execute?r=" + relativeUrl);

			urlConnection = (HttpURLConnection) requestUrl.openConnection();
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONN_TIMEOUT);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			response_code = urlConnection.getResponseCode();
			InputStream in = null;
			// getInputStream throws for status 400 and above; the stream then stays null, and the
			// body is read from the error stream instead.
			try {
				in =  urlConnection.getInputStream();
			} catch (Exception e) { e.printStackTrace(); }

			if(in != null) {
				reader = new BufferedReader(new InputStreamReader(in));
				response = read(reader);
			} else {
				in =  urlConnection.getErrorStream();
				if(in != null) {
					reader = new BufferedReader(new InputStreamReader(in));
					response = read(reader);
				}						
			}

			Map<String,List<String>> responseHeader = null;
			try {
				responseHeader = urlConnection.getHeaderFields();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return new HttpResponse(response_code, response, responseHeader);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the return value at the end of the try block is built, so closing here
			// cannot affect the body that was already read.
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Reached only when an exception was caught above.
		return null;
	}	

	/**
	 * Line terminators are dropped, so the lines "{", "\"a\":1" and "}" become {"a":1}; JSON stays
	 * valid because newlines inside its strings are escaped.
	 */
	static String read(BufferedReader reader) throws IOException {
		StringBuilder res = new StringBuilder();
		String line;
		while((line = reader.readLine()) != null) {
			res.append(line);
		}
		return res.toString();
	}
}
