package it.jalrofen.roma.asynctask;

import android.os.AsyncTask;

import it.jalrofen.roma.utility.Log;
import it.jalrofen.roma.utility.UnzipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the photo zip to zipLocation and extracts it into imagesDir. The listener is called
 * when the task ends, on failure as well (the photos already on disk are then kept as they are),
 * so that the caller can count the download as finished.
 */
public class DownloadZipAsyncTask extends AsyncTask<String, Void, Void> {

	/**
	 * Both timeouts are in milliseconds: 40 s to connect, 45 s between reads.
	 */
	private static final int CONN_TIMEOUT = 40000;
	private static final int READ_TIMEOUT = 45000;

	private File mZipLocation;
	private File mImagesDir;
	private DownloadZipAsyncTaskCallbacks mListener;

	public interface DownloadZipAsyncTaskCallbacks {
		void onDownloadZipAsyncTaskSuccess();
	}

	public DownloadZipAsyncTask(File zipLocation, File imagesDir, DownloadZipAsyncTaskCallbacks listener) {
		super();
		mZipLocation = zipLocation;
		mImagesDir = imagesDir;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try {
			Log.log("URL: " + params[0]);
			urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONN_TIMEOUT);
			// Any response other than 200 writes nothing and leaves the photos untouched; the
			// listener is still called.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = urlConnection.getInputStream();
				// Any zip left by an earlier download is overwritten.
				OutputStream out = new FileOutputStream(mZipLocation);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					// Both streams are closed before unzipping, so the whole file is on disk when
					// UnzipUtil reads it.
					out.close();
					in.close();
				}
				new UnzipUtil(new FileInputStream(mZipLocation), mImagesDir.getAbsolutePath()).unzip();
			}
		} catch (Exception e) {
			// Every failure is only logged; onPostExecute still runs and calls the listener.
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mListener != null) {
			mListener.onDownloadZipAsyncTaskSuccess();
		}
	}

}
