package it.jalrofen.roma.asynctask;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Performs a POST to the given url, with the argument (a "&key=value..." string, already encoded
 * by the caller) appended to it, and returns code and body, or null if the request itself failed.
 */
public class JsonPost extends AsyncTask<String, Void, JsonPost.HttpResponse> {
	private static final int CONN_TIMEOUT = 40000;
	private static final int READ_TIMEOUT = 45000;

	/**
	 * The body is an empty string when the connection gives no stream to read.
	 */
	public static class HttpResponse {
		private int mResponseCode;
		private String mResponse;

		public int getResponseCode() { return mResponseCode; }

		public String getResponse() { return mResponse; }

		public HttpResponse(int mResponseCode, String mResponse) {
			this.mResponseCode = mResponseCode;
			this.mResponse = mResponse;
		}
	}

	public interface JsonPostCallback {
		void run(HttpResponse response);
	}

	private JsonPostCallback mJsonPostCallback;
	private String mUrl;

	public JsonPost(JsonPostCallback callback, String url) {
		super();
		mJsonPostCallback = callback;
		mUrl = url;
	}

	@Override
	protected HttpResponse doInBackground(String... params) {
		// Only the first argument is used, appended to the url exactly as given.
		return httpRequest(mUrl + params[0]);
	}

	@Override
	protected void onPostExecute(HttpResponse result) {
		if(mJsonPostCallback != null) {
			try {
				// An exception thrown by the callback is caught and logged, so it does not
				// propagate on the main thread.
				mJsonPostCallback.run(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static HttpResponse httpRequest(String url) {
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		String response = "";
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONN_TIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			// The parameters travel in the url: the body is empty (Content-Length: 0).
			urlConnection.setDoOutput(true);
			// Closing the output stream straight away sends the request with an empty body.
			urlConnection.getOutputStream().close();

			// On 4xx/5xx the body is read from the error stream.
			int response_code = urlConnection.getResponseCode();
			// getInputStream throws for codes of 400 and above, so the body of an error has to
			// come from the error stream.
			InputStream in = response_code < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			// getErrorStream may return null when the server sent no body; the response text then
			// stays "".
			if(in != null) {
				reader = new BufferedReader(new InputStreamReader(in));
				response = JsonGet.read(reader);
			}
			return new HttpResponse(response_code, response);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
		// Reached only after an exception, so the callback receives null instead of a code.
		return null;
	}
}
