package it.jalrofen.roma.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.apache.commons.lang3.time.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import it.jalrofen.roma.R;
import it.jalrofen.roma.application.IlJalrofenApplication;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Schedule;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.shiny.appAnalytics.AppAnalytics;

public class Utility {

	private static final String SHINYSTAT_USER = "YOUR_SHINYSTAT_USER";
	private static final String SHINYSTAT_APP = "roma";

	/** ShinyStat is started once per process, at the first tracked view. */
	private static boolean shinyStatStarted = false;

	public interface LoadImageCallback {
		void onLoadComplete(Bitmap bitmap);

		void onLoadFailed();
	}

	/**
	 * Formats with the app's language (session "EN" is English, anything else Italian), so month
	 * names follow the language chosen in the settings.
	 */
	public static String formatDate(Date date, String pattern) {
		Locale locale = "EN".equals(IlJalrofenSession.getInstance().getLanguage()) ? Locale.ENGLISH : Locale.ITALIAN;
		return new SimpleDateFormat(pattern, locale).format(date);
	}

	/**
	 * Same as formatDate; it is here for hour patterns such as HH:mm.
	 */
	public static String formatHour(Date date, String pattern) {
		return formatDate(date, pattern);
	}

	public static String getStringFromDate(Date date) {
		return formatDate(date, "dd/MM/yyyy");
	}

	/**
	 * A new Date at 00:00:00.000 of the same day; the given one is left as it is.
	 */
	public static Date setMidnight(Date date) {
		// Midnight is taken in the device's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Schedule hours come as "HH:mm:ss": only hours and minutes are shown ("08:30:00" gives
	 * "08:30"). A null hour gives "".
	 */
	public static String formatTime(String time) {
		if (time == null) {
			return "";
		}
		String[] parts = time.split(":");
		// A value with no colon is returned unchanged.
		if (parts.length < 2) {
			return time;
		}
		return parts[0] + ":" + parts[1];
	}

	/**
	 * The days of a schedule as text: runs of consecutive days become "first-last", the others are
	 * listed, Monday first ("lun-ven, dom"); all seven give "tutti i giorni".
	 */
	public static String intervalloGiorni(Schedule schedule, Resources resources) {
		// Index 0 is Monday. The names array must list the seven days in the same order.
		int[] giorni = {schedule.getMonday(), schedule.getTuesday(), schedule.getWednesday(), schedule.getThursday(),
				schedule.getFriday(), schedule.getSaturday(), schedule.getSunday()};
		String[] nomi = resources.getStringArray(R.array.utility_giorni_settimana);

		StringBuilder result = new StringBuilder();
		int aperti = 0;
		int i = 0;
		while (i < giorni.length) {
			// Any positive value counts as open; zero or negative counts as closed.
			if (giorni[i] > 0) {
				int fine = i;
				// A run stops at Sunday and does not wrap round the week: Sat, Sun and Mon open
				// gives "lun, sab-dom".
				while (fine + 1 < giorni.length && giorni[fine + 1] > 0) {
					fine++;
				}
				if (result.length() > 0) {
					result.append(", ");
				}
				result.append(nomi[i]);
				if (fine > i) {
					result.append("-").append(nomi[fine]);
				}
				// Counts the open days so that all seven become a single phrase; no open day gives
				// "".
				aperti += fine - i + 1;
				i = fine + 1;
			} else {
				i++;
			}
		}
		if (aperti == giorni.length) {
			return resources.getString(R.string.utility_tutti_i_giorni);
		}
		return result.toString();
	}

	/**
	 * An event's period for the lists, as the detail page writes it: null without a start date;
	 * the start date alone for a one-day event or one without an end; otherwise from-to, the start
	 * without what it shares with the end ("Dal 03 al 09 marzo 2014", "Dal 28 febbraio al 03
	 * marzo 2014").
	 */
	public static String formatPeriod(Context context, Date dal, Date al) {
		if (dal == null) {
			return null;
		}
		if (al == null || DateUtils.isSameDay(dal, al)) {
			return context.getString(R.string.data_il, formatDate(dal, "dd MMMM yyyy"));
		}
		String patternDal;
		// Truncating at MONTH compares year and month, so the same month in different years falls
		// to the full pattern.
		if (DateUtils.truncatedCompareTo(dal, al, Calendar.MONTH) == 0) {
			patternDal = "dd";
		} else if (DateUtils.truncatedCompareTo(dal, al, Calendar.YEAR) == 0) {
			patternDal = "dd MMMM";
		} else {
			patternDal = "dd MMMM yyyy";
		}
		return context.getString(R.string.dal_al, formatDate(dal, patternDal), formatDate(al, "dd MMMM yyyy"));
	}

	/**
	 * Great-circle (haversine) distance in kilometres.
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
		// Mean Earth radius in km. One degree of latitude gives 6371 × π / 180 ≈ 111.2 km.
		double earthRadius = 6371;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return earthRadius * c;
	}

	public static double roundDoubleToDecimals(double value, int decimals) {
		// valueOf goes through the double's shortest decimal text, so 2.675 rounds to 2.68, where
		// Math.round(2.675 * 100) / 100.0 gives 2.67.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The words of the text filter, split on white space. Null when there are none, so that the
	 * query adds no empty word condition.
	 */
	public static List<String> stringTokenizer(String text) {
		List<String> words = new ArrayList<String>();
		// text must not be null: StringTokenizer throws NullPointerException on it.
		StringTokenizer tokenizer = new StringTokenizer(text);
		while (tokenizer.hasMoreTokens()) {
			words.add(tokenizer.nextToken());
		}
		return words.isEmpty() ? null : words;
	}

	/**
	 * files/images: the photos unzipped at the first start and by the photo update.
	 */
	public static File getInternalImagesDirectory(Context context) {
		return new File(context.getFilesDir(), "images");
	}

	public static Bitmap getBitmapFromBase64(String base64) {
		// Base64.decode throws IllegalArgumentException on malformed input; decodeByteArray
		// returns null when the bytes are not an image.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * The icon scaled by the screen density, as a drawable of the base density would be.
	 */
	public static Bitmap getBitmapFromBase64(String base64, float density) {
		Bitmap bitmap = getBitmapFromBase64(base64);
		// A 32×40 icon at density 1.5 becomes 48×60. The string must decode to an image, as a null
		// bitmap throws here.
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * density), Math.round(bitmap.getHeight() * density), true);
	}

	public static String getPinBase64ByCategoryId(Context context, int categoryId) {
		Category category = DatabaseAccess.getInstance(context).getCategoryById(categoryId);
		// null when the category is not in the database.
		return category != null ? category.getPin_icon() : null;
	}

	public static String getPinSponsorBase64ByCategoryId(Context context, int categoryId) {
		Category category = DatabaseAccess.getInstance(context).getCategoryById(categoryId);
		return category != null ? category.getIcona_pin_sponsor() : null;
	}

	/**
	 * A failed load shows the placeholder.
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		// Cached in memory and on disk, so repeated loads of one URL can be served from the cache.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageOnFail(R.drawable.gallery_placeholder)
				.build();
	}

	/**
	 * Writes the bitmap as JPEG, creating the folder when missing. Errors are only printed.
	 */
	public static void saveFile(Bitmap bitmap, String path) {
		File file = new File(path);
		// getParentFile is null for a bare file name, so path must contain a folder.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 100 keeps no transparency.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void loadImage(String name, String localDir, String remoteUrlPrefix, ImageView imageView) {
		loadImage(name, localDir, remoteUrlPrefix, imageView, null);
	}

	/**
	 * Shows the photo from localDir when it is there, otherwise (or when the local file cannot be
	 * read) from remoteUrlPrefix + name. The callback runs on the main thread; an empty name fails
	 * at once.
	 */
	public static void loadImage(String name, String localDir, String remoteUrlPrefix, final ImageView imageView, final LoadImageCallback callback) {
		if (name == null || name.equals("")) {
			if (callback != null) {
				callback.onLoadFailed();
			}
			return;
		}
		File localFile = new File(localDir, name);
		final String remoteUrl = remoteUrlPrefix + name;
		String url = localFile.exists() ? "file://" + localFile.getAbsolutePath() : remoteUrl;

		ImageLoader.getInstance().displayImage(url, imageView, getDisplayImageOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (callback != null) {
					callback.onLoadComplete(loadedImage);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Only a local attempt is retried, once, with the remote URL; a failed remote load
				// goes to the callback, so this cannot loop.
				if (!remoteUrl.equals(imageUri)) {
					// Passing this same listener lets the second failure reach the callback.
					ImageLoader.getInstance().displayImage(remoteUrl, imageView, getDisplayImageOptions(), this);
				} else if (callback != null) {
					callback.onLoadFailed();
				}
			}
		});
	}

	public static boolean isNetworkOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Piazza Venezia, the centre of Rome.
	 */
	public static LatLng getDefaultCoordinates() {
		return new LatLng(41.8955, 12.4823);
	}

	/**
	 * Appends the app's info to a backend request: "&lang=it|en&ver=<versionName>&platform=Android".
	 */
	public static String getUrlWithInfo(Context context, String url) {
		// Any language other than EN is sent as it.
		String lang = "EN".equals(IlJalrofenSession.getInstance().getLanguage()) ? "en" : "it";
		String versione = "";
		try {
			// If the package cannot be read, ver is sent empty rather than left out.
			versione = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The parameters start with &, so url must already hold a query string.
		return url + "&lang=" + lang + "&ver=" + versione + "&platform=Android";
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Id of a taxi request: the device id and the time, so every request has its own.
	 */
	public static String getId(Context context) {
		return getDeviceId(context) + "_" + System.currentTimeMillis();
	}

	/**
	 * The custom action bar view starts after the home icon: the logo (action_bar_image) is moved
	 * so that it stands in the middle of the window.
	 */
	public static void centerAppIcon(View view, final Activity activity) {
		final View logo = view.findViewById(R.id.action_bar_image);
		if (logo == null) {
			return;
		}
		// The listener stays registered and runs at every layout, so each run must give the same
		// result.
		logo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View decorView = activity.getWindow().getDecorView();
				int[] decorLocation = new int[2];
				int[] logoLocation = new int[2];
				decorView.getLocationOnScreen(decorLocation);
				logo.getLocationOnScreen(logoLocation);
				// The current translation is removed first, so repeated layouts do not keep
				// shifting the logo.
				float left = logoLocation[0] - logo.getTranslationX();
				// Example: decor at x 0 and 1080 wide, a 200-wide logo laid out at 150: centre
				// 540, translation 540 − 100 − 150 = 290.
				float centre = decorLocation[0] + decorView.getWidth() / 2f;
				logo.setTranslationX(centre - logo.getWidth() / 2f - left);
			}
		});
	}

	public static void trackForShinyStat(Activity activity, String view, String cat, String pag) {
		Context context = activity.getApplicationContext();
		if (!shinyStatStarted) {
			AppAnalytics.start(context, SHINYSTAT_USER, SHINYSTAT_APP);
			shinyStatStarted = true;
		}
		AppAnalytics.sendView(context, view, cat, pag);
	}

	public static void trackForGoogleAnalytics(Activity activity, String screenName) {
		// The application must be an IlJalrofenApplication, or this cast throws.
		Tracker tracker = ((IlJalrofenApplication) activity.getApplication()).getTracker(IlJalrofenApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void trackForGoogleAnalyticsEvent(Activity activity, int category, int action, int label) {
		Tracker tracker = ((IlJalrofenApplication) activity.getApplication()).getTracker(IlJalrofenApplication.TrackerName.APP_TRACKER);
		// category, action and label are string resource ids, sent as their text in the current
		// locale.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(activity.getString(category))
				.setAction(activity.getString(action))
				.setLabel(activity.getString(label))
				.build());
	}
}
