package it.shiny.appAnalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static entry point for the analytics engine. All state lives in static fields and in the system
 * table of the database, so every public call needs a Context to reopen the database.
 */
public class AppAnalytics {
	private static DbHelper databaseHelper;
	// URLs
	private static final String debugURL = "http://app.debug.shinystat.com/cgi-bin/";
	private static final String defaultURL = "http://app.shinystat.com/cgi-bin/";

	// script names
	private static final String debugScript = "appc.cgi";
	private static final String defaultScript = "shinystatm.cgi";

	// working variables
	private static long DELTA = 40000;
	private static long EPSILON = 500;
	private static String RELEASE = "3.2.1";
	private static String START = "STARTTS";
	private static String STOP = "STOPTS";
	private static String LAST = "LASTCHECK";

	private static Timer timerTimeout = null;
	private static Timer timerWeb = null;
	private static int TIMEOUTINTERVAL = 20000; // 20 sec
	private static int SWAPINTERVAL = 100000; // 100 sec between swaps

	// Firstrun flag
	private static boolean firstRun = false;

	// Holds all the global params
	private static HashMap<String, String> params = new HashMap<String, String>();
	
	// holds the engine status
	private static boolean isEngineStarted = false;

	// holds optout status
	private static boolean isOptOutMode = false;

	/**
	 * swap the DB to get sending queued actions
	 */
	private static void doSwapDB(Context ctx) {
		// No upload happens when the network is down or offline mode is set. Queued data stays
		// stored until a later run.
		if (
                (!Utils.isNwAvailable(ctx)) ||
			(WebHelper.isOFFLN(ctx)))
			{
				Log.d("swapDB: ", "offline mode: no swapping");
				return;
			}
				Log.d("swapDB: ", "start swapping DB");
				WebHelper.sendStoredData(ctx);
				Log.d("swapDB: ", "end swapping DB");

	}

	/**
	 * Fire the swap thread
	 */
	private static void startSwapThread(final Context ctx) {
		// Only one swap timer per process. It first fires at once and then every SWAPINTERVAL (100
		// s).
		if (timerWeb == null) {
			Log.d("Swap thread", "STARTING SWAP THREAD");
			timerWeb = new Timer();
			timerWeb.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					doSwapDB(ctx);
				}
			}, 0, SWAPINTERVAL);
		} else
			Log.d("Swap thread", "TIMER IS ALREADY RUNNING");

	}

	/**
	 * set app and user
	 */

	public static void start(Context ctx, String USER, String APP) {
		AppAnalytics.start(ctx, USER, APP, null, null, null);
	}

	public static void start(Context ctx, String USER, String APP, String GUID) {
        AppAnalytics.start(ctx, USER, APP, GUID, null, null, null);
    }

	public static void start(Context ctx, String USER, String APP, String AGE, String SEX, String GEO) {
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("USER", USER);
		userMap.put("APP", APP);

		if (AGE != null)
			userMap.put("AGE", AGE);
		if (SEX != null)
			userMap.put("SEX", SEX);
		if (GEO != null)
			userMap.put("GEO", GEO);

		AppAnalytics.start(ctx, userMap);
	}
	
	/**
	 * GUID is stored even when null. AGE, SEX and GEO are added only when non-null.
	 */
	public static void start(Context ctx, String USER, String APP, String GUID, String AGE, String SEX, String GEO) {
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("USER", USER);
		userMap.put("APP", APP);
        userMap.put("GUID", GUID);

		if (AGE != null)
			userMap.put("AGE", AGE);
		if (SEX != null)
			userMap.put("SEX", SEX);
		if (GEO != null)
			userMap.put("GEO", GEO);

		AppAnalytics.start(ctx, userMap);
	}

    public static void start(Context ctx, HashMap<String, String> _userMap) {
        AppAnalytics.start(ctx, _userMap, true);
    }

    /**
     * Opens the database and creates any missing table. A missing table counts as a first run, so
     * start then generates a new GUID and resends the first-start data.
     */
    private static void checkDB(Context ctx) {
        String TAG = "checkDB";
        
        // open the DB
        databaseHelper = new DbHelper(ctx);              
        
        // check existence of required tables and initialization if needed
        if (!databaseHelper.existDB()) {          
        	databaseHelper.initSystemTable();
        	databaseHelper.initLogTable();
        	databaseHelper.initWebTable();
			Log.d(TAG, " FIRST RUN");
			firstRun = true;
		} else {
			Log.d(TAG, " NOT THE FIRST RUN");
            if (!databaseHelper.existSystemTable()) {
                databaseHelper.initSystemTable();
                Log.w(TAG, " Something went wrong: Recreating System table");
                firstRun = true;
            }
            if (!databaseHelper.existLogTable()) {
                databaseHelper.initLogTable();
                Log.w(TAG, " Something went wrong: Recreating Data table");
                firstRun = true;
            }
            if (!databaseHelper.existWebTable()) {
                databaseHelper.initWebTable();
                Log.w(TAG, " Something went wrong: Recreating Data table");
                firstRun = true;
            }
		}
        databaseHelper.close();
    }

	/**
	 * Start the analytics engine with the passed userMap
	 */
	public static void startSession(Context ctx, HashMap<String, String> userMap) {
		String TAG = "startSession";

		HashMap<String, String> hMap = new HashMap<String, String>();
        
		// open the DB
		databaseHelper = new DbHelper(ctx);

        // extend the supplied userMap 
        if (Utils.extendedHmap(userMap) == null) {
        	Log.e("onStart: ", "Syntax error, missing params");
        	Toast.makeText(ctx, "Syntax error, missing params", Toast.LENGTH_SHORT).show();
        	try {
				Thread.sleep(10000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        	System.exit(-1);  	
        } else {
            params.putAll(Utils.extendedHmap(userMap));
        }

		// populate the necessary start values
        params.put("SESSION", databaseHelper.getSystemValue("SESSION"));

        // creating a new map with all the data to be sent        
		hMap.putAll(params);
        
        // adding system info to the map		
		hMap.putAll(Utils.sysInfo(ctx));
		
        // First hit update hMap = safe wrapping in try catch
        String[] uniques = {
        		"day",
        		"week",
        		"month" };
        
        // Each period is checked on its own. A failure is only logged, so the remaining periods
        // are still processed.
        for (String u : uniques) {
			try {
				if (Utils.isFirstHit(ctx, u)) {
					Log.d(TAG, "first " + u + "ly HIT, updating DB");
					Utils.setFirstHit(ctx, u);
					if (u.equals("day"))
						hMap.put("FD", "1");
					else if (u.equals("week"))
						hMap.put("FW", "1");
					else
						hMap.put("FM", "1");
				} else
					Log.d(TAG, "Sorry, NOT THE first " + u + "ly HIT");
			} catch (Exception e) {
				Log.d(TAG, "attempt failed " + e.toString());
			}
        }
        
		// Checking for a crash end and update viewHit if not a clean exit
		if (!Utils.isCleanExit(ctx)) {
			hMap.put("CRASH", databaseHelper.getSystemValue("CRASH"));
			// if crash -> reset EngineStarted
			Utils.setEngineStart(ctx, false);
        }

		// Set EngineStart flag in cache for later use
		if (Utils.isEngineStarted(ctx)) {
			Log.e(TAG, "session is already open, RESETTING sessionID");
		} else {
			Utils.setEngineStart(ctx, true);
		}

		// Send Fire & Forget openSession info
		WebHelper.openSession(hMap, ctx);

		// Set Crash flag to TRUE in cache for later use
		Utils.setCrash(ctx, true);

        databaseHelper.close();

	}

	/**
	 * Start the analytics engine with the passed userMap
	 * 
	 * @param _userMap
	 *            user parameters
	 */
	public static void start(Context ctx,
			HashMap<String, String> _userMap, boolean isThread) {
		String TAG = "start";

		HashMap<String, String> userMap = new HashMap<String, String>();
		// Works on a copy so the suffix and URL edits below never change the caller's map.
		userMap.putAll(_userMap);

		String ANDROIDSUFFIX = "-android";
		String TABSUFFIX = "-tab";

		String APPNAME = "N.A.";

        // Must run first: it assigns databaseHelper, which every later step in this method uses,
        // and it sets firstRun, which decides below whether a new GUID and default params are
        // generated.
        checkDB(ctx);
        String Prefix = "Device in use: ";
		String outMsg = "Android Platform";
		boolean isTablet = false;
		boolean debugMode = false;

		// check here for the presence of a tablet
		try {
			isTablet = Utils.isTabletDevice(ctx);
			if (isTablet) {
				outMsg = " TABLET";
			} else {
				outMsg = " SMARTPHONE";
			}
		} catch (Exception e) {
			Log.d(TAG, "isTabletDevice: ERROR");
		}

		// check for debug mode
		if (userMap.containsKey("DEBUG")) {
			String DEBUGVALUE = userMap.get("DEBUG").toString();
			if (DEBUGVALUE.equalsIgnoreCase("TRUE")
					|| DEBUGVALUE.equalsIgnoreCase("1")) {

				debugMode = true;
				// storing debug status
                databaseHelper.insertSystemRow("DEBUG", "1");

            }
		} else {
			// setting default debug status
			debugMode = false;
			Log.d(TAG, "OPTIONAL - removing dirty debug status");
            databaseHelper.removeSystemRow("DEBUG");
        }

		if (userMap.containsKey("APP")) {
			Log.i(TAG, "a \"APP\" tag has been specified, checking suffix:");
			APPNAME = userMap.get("APP").toString();
			// The check uses contains, so the suffix counts wherever it appears in the name. For
			// example "news" becomes "news-android", and on a tablet "news-android-tab". A name
			// already holding "-android" is left as is.
			if (APPNAME.contains(ANDROIDSUFFIX)) {
				Log.i(TAG, "The suffix \"" + ANDROIDSUFFIX
						+ "\" has been found, Going on...");

			} else {
				Log.i(TAG, "\"" + ANDROIDSUFFIX + "\"not found, Appending...");
				userMap.remove("APP");
				APPNAME = APPNAME + ANDROIDSUFFIX;
				userMap.put("APP", APPNAME);
			}

			// add tablet if possible
			if (isTablet) {
				Log.i(TAG,
						"This is a tablet, let's tell it to the system");
				// Re-read from the map because APPNAME may have just gained the Android suffix.
				APPNAME = userMap.get("APP").toString();
				if (APPNAME.contains(TABSUFFIX)) {
					Log.i(TAG, "The suffix \"" + TABSUFFIX
							+ "\" has been found, Going on...");

				} else {
					userMap.remove("APP");
					APPNAME = APPNAME + TABSUFFIX;
					userMap.put("APP", APPNAME);
				}
			}
		} else {
			Log.e(TAG, "APPNAME not found");
		}

		// check debug mode status
		if (debugMode) {
			// Debug mode replaces any CUSTOMURL or CUSTOMSCRIPT the caller passed. The defaults
			// below apply only when those keys are absent.
			Log.i(TAG, "Debug Mode active, using debug URL: \"" + debugURL
					+ "\" and debug script: \"" + debugScript + "\"");
			userMap.put("CUSTOMURL", debugURL);
			userMap.put("CUSTOMSCRIPT", debugScript);
		} else {
			// add Default values if not passed
			switch (userMap.containsKey("CUSTOMURL") ? 1 : 0) {
			case 1:
				Log.i(TAG, "a \"CUSTOMURL\" has been specified, using URL: \""
						+ userMap.get("CUSTOMURL") + "\"");
				break;
			case 0:
				Log.i(TAG,
						"no \"CUSTOMURL\" specified, using default URL: \""
								+ defaultURL + "\"");
				userMap.put("CUSTOMURL", defaultURL);
			}

			switch (userMap.containsKey("CUSTOMSCRIPT") ? 1 : 0) {
			case 1:
				Log.i(TAG,
						"a \"CUSTOMSCRIPT\" has been specified, using script: \""
								+ userMap.get("CUSTOMSCRIPT") + "\"");
				break;
			case 0:
				Log.i(TAG,
						"no \"CUSTOMSCRIPT\" specified, using default script: \""
								+ defaultScript + "\"");
				userMap.put("CUSTOMSCRIPT", defaultScript);
			}
		}

        // storing PREFIX and SESSION
        String prefix = userMap.get("CUSTOMURL") + userMap.get("CUSTOMSCRIPT") + "?";
        databaseHelper.insertSystemRow("PREFIX", prefix );
        // A fresh session id on every start. startSession reads it back from the database, so this
        // insert must come before that call.
        String sessID = Utils.randomUuid();
        databaseHelper.insertSystemRow("SESSION", sessID );

        // storing initialization values
        String[] key = {
                "USER",
                "APP"
                 };
        for (int i = 0; i < key.length; i++) {
            if (userMap.containsKey(key[i])) {
                databaseHelper.insertSystemRow(key[i], userMap.get(key[i]) );
            }
        }

        // manage first run
        if (firstRun) {
            // Generating GUID
            databaseHelper.insertSystemRow("GUID", Utils.randomUuid());

           params =  Utils.defaultHmap(ctx);
            params.put("OFFLINE", "0");
            params.put("LV",RELEASE);
            // sending the first start
            WebHelper.firstStart(params, ctx);

            //populating DB
            for (Map.Entry<String,String> entry : params.entrySet()) {
                databaseHelper.insertSystemRow(entry.getKey().toString(), entry.getValue().toString());
                Log.d("OnStart", "firstRun: populating DB, " + entry.getKey().toString() + "--" + entry.getValue().toString());
            }
			firstRun = false;

		}
		// adding GUID parameter: the caller's one is stored and kept
        if (userMap.get("GUID") != null) {
            databaseHelper.insertSystemRow("GUID", userMap.get("GUID"));
        }
        userMap.put("GUID", databaseHelper.getSystemValue("GUID"));

		Log.i(TAG,
				"=====================================================================");
		Log.i(TAG, "Shinystat AppAnalytics Android Async library - rel. " + RELEASE);
		Log.i(TAG, "Copyright (c) 2014 by ShinyStat");
		Log.i(TAG, "support@vendor.example\n");
		Log.i(TAG, "");
		Log.i(TAG, "Server name: " + userMap.get("CUSTOMURL"));
		Log.i(TAG, "Script name: " + userMap.get("CUSTOMSCRIPT"));
		Log.i(TAG, "");
		Log.i(TAG, "User name: " + userMap.get("USER"));
		Log.i(TAG, "customer's APP TAG: " + APPNAME);
		Log.i(TAG, "derived APP name: " + userMap.get("APP"));
        Log.i(TAG, Prefix + outMsg);
        if (debugMode) {
            Log.i(TAG, "DEBUG MODE ACTIVE");
            Log.i(TAG, "GUID: " + userMap.get("GUID"));
            Log.i(TAG, "SESSION: " + sessID);
        }
		Log.i(TAG,
				"=====================================================================");

        HashMap<String, String> hMap = new HashMap<String, String>();
        hMap.putAll(userMap);
        Utils.getAppInfo(ctx, hMap);
	 	 
		// Check and remove if present NEW app flag
		if (hMap.containsKey("NEW")) {
			hMap.remove("NEW");
        };
		
        // opening the session
		startSession(ctx, hMap);

		// update start time for SessionTS calculations
        databaseHelper.insertSystemRow(START, "" + System.currentTimeMillis());

		// and the general most recent TS for the watchdog
        databaseHelper.insertSystemRow("lastTS", Long.toString(System.currentTimeMillis()));
		Log.d(START, "" + System.currentTimeMillis());

		// set a start flag in the lastViewPage
        databaseHelper.insertSystemRow("OV", "START");
        databaseHelper.insertSystemRow("OP", "START");
        databaseHelper.insertSystemRow("OC", "START");

        // protecting the DB
        databaseHelper.close();

        // optout mode status initialization
		Utils.setOptOutMode(ctx, false);
	}
	
	
    // rebuild DB if needed
    @SuppressLint("NewApi")
	private static void testDB(Context ctx){

	// open the DB
	databaseHelper = new DbHelper(ctx);

	boolean isGood = false;
		
    	// dummy insert to check if DB is good:
    	if (databaseHelper.insertSystemRow("TEST", "TEST0"))
    		if (databaseHelper.getSystemValue("TEST0")!=null)
    			isGood = true;
    	
    	if (!isGood) {
            Log.e("WTF!!!","REMOVING CORRUPTED DB");
            try {
    		ctx.deleteDatabase(databaseHelper.getDatabaseName());
            } catch (Exception e) {
                Log.e("WTF!!!", "DB not present");
            }

			checkDB(ctx);
    	}
            databaseHelper.close();
	}
	    
	
	/**
	 * Stop the session with appropriate engagement tracking
	 */
	public static void stop(Context ctx, boolean isThread) {
		String TAG = "stop";

		if (Utils.isEngineStarted(ctx)) {
			//Open the database
            databaseHelper = new DbHelper(ctx);

			// update log table
            databaseHelper.insertLogRow("Event STOP invoked");

			// send the close session
			WebHelper.closeSession(ctx);

			// set cleanExit to true
			Utils.setCrash(ctx, false);

			// The main execution marker
			Utils.setEngineStart(ctx, false);

			// update stop time for SessionTS calculations
            databaseHelper.insertSystemRow(STOP, "" + System.currentTimeMillis());

			Log.d(STOP, "" + System.currentTimeMillis());
            databaseHelper.close();
		} else {
			Log.w(TAG,
					" Nothing to do: the Shinystat Engine has already been stopped");
		}
	}
	
	/**
	 * Stop the session with appropriate engagement tracking DEFAULT CALL WITH
	 * CTX CAPABILITIES
	 */
	public static void stop(Context ctx) {
		boolean isThread = true;
		stop(ctx, isThread);
	}
	
	/**
	 * logEvent function
	 */
	public static void logEvent(Context ctx, String EVENT, String VALUE) {
		sendEvent(ctx, EVENT, VALUE);
	}
	
	/**
	 * sendEvent function
	 */
	public static void sendEvent(Context ctx, String EVENT, String VALUE) {
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("EVENT", EVENT);
		userMap.put("VALUE", VALUE);
		
		sendEvent(ctx, userMap);
	}
	
	/**
	 * logEvent function
	 */
	public static void logEvent(Context ctx, HashMap<String, String> hMap) {
		sendEvent(ctx, hMap);
	}
	
	/**
	 * Advimpression function
	 */
	public static void sendAdvImpression(Context ctx, String advImpressionTag, String campaignTag) {
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("ADV_IMP", advImpressionTag);
		userMap.put("CAMPAIGN", campaignTag);
		
		sendAdvImpression(ctx, userMap);
	}

	/**
	 * sendAdvclick function
	 */
	public static void sendAdvclick(Context ctx, String advClickTag, String campaignTag) {
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("ADV_CLICK", advClickTag);
		userMap.put("CAMPAIGN", campaignTag);
		
		sendAdvClick(ctx, userMap);
	}
	

	/**
	 * Major Event Log call
	 * Use the current session and extended user maps for user information
	 */

	public static void sendEvent(Context ctx, HashMap<String, String> hMap) {
		String TAG = "logEvent";

		// Events need a started engine and no opt-out. Otherwise the event is dropped with a
		// warning and not queued.
		if (Utils.isEngineStarted(ctx)) {
			// Is the user able to send new events?
			if (!Utils.isOptOutMode(ctx)) {
				WebHelper.logEvent(hMap, ctx);
			} else {
				Log.w(TAG,
						" Nothing to do: the Shinystat Engine is in OPT-OUT mode");
			}
		} else {
			Log.w(TAG, " Nothing to do: the Shinystat Engine is stopped");
		}
	}

	/**
	 * AdvImpressionLog call
	 */

	public static void sendAdvImpression(Context ctx, HashMap<String, String> hMap) {
		String TAG = "sendAdvImpression";

		if (Utils.isEngineStarted(ctx)) {
			// Is the user able to send new events?
			if (!Utils.isOptOutMode(ctx)) {
				WebHelper.sendAdvImpression(hMap, ctx);
			} else {
				Log.w(TAG, " Nothing to do: the Shinystat Engine is in OPT-OUT mode");
			}
		} else {
			Log.w(TAG, " Nothing to do: the Shinystat Engine is stopped");
		}
	}

	/**
	 * AdvClickLog call
	 */
	
	public static void sendAdvClick(Context ctx, HashMap<String, String> hMap) {
		String TAG = "sendAdvImpression";

		if (Utils.isEngineStarted(ctx)) {
			// Is the user able to send new events?
			if (!Utils.isOptOutMode(ctx)) {
				WebHelper.sendAdvClick(hMap, ctx);
			} else {
				Log.w(TAG, " Nothing to do: the Shinystat Engine is in OPT-OUT mode");
			}
		} else {
			Log.w(TAG, " Nothing to do: the Shinystat Engine is stopped");
		}
	}

	/**
	 * viewPage function
	 */

	public static void viewPage(Context ctx, String VIEW, String CAT, String PAG) {
		sendView(ctx, VIEW, CAT, PAG);
	}

	public static void sendView(Context ctx, String VIEW, String CAT, String PAG) {
		HashMap<String, String> userMap = new HashMap<String, String>();
		userMap.put("VIEW", VIEW);
		userMap.put("CAT", CAT);
		userMap.put("PAG", PAG);

		sendView(ctx, userMap);
	}
	
	/**
	 * viewPage function
	 */

	public static void viewPage(Context ctx, HashMap<String, String> hMap) {
		sendView(ctx, hMap);
	}

	public static void sendView(Context ctx, HashMap<String, String> hMap) {

		String TAG = "viewPage";

		if (Utils.isEngineStarted(ctx)) {
			// Is the user able to send new views?
			if (!Utils.isOptOutMode(ctx)) {
				databaseHelper = new DbHelper(ctx);

				// The previous view, category and page are sent with this hit and only then
				// overwritten with the current ones. The first view after start therefore carries
				// "START".
				hMap.put("OV",databaseHelper.getSystemValue("OV"));
                hMap.put("OC", databaseHelper.getSystemValue("OC"));
                hMap.put("OP", databaseHelper.getSystemValue("OP"));
                hMap.put("DT", Utils.getDT(ctx));

				// Send viewHit to the server

				WebHelper.viewPage(hMap, ctx);
                databaseHelper.insertSystemRow("OV", hMap.get("VIEW"));
                databaseHelper.insertSystemRow("OC", hMap.get("CAT"));
                databaseHelper.insertSystemRow("OP", hMap.get("PAG"));
                databaseHelper.close();
			} else {
				Log.w(TAG,
						" Nothing to do: the Shinystat Engine is in OPT-OUT mode");
			}
		}
		else {
			Log.w(TAG, " Nothing to do: the Shinystat Engine is stopped");
		}
	}


	/**
	 * Set the server to offline mode
	 * 
	 * @param isOffline
	 *            offline mode to be set
	 */
	public static void setOffline(Context ctx, boolean isOffline) {
		WebHelper.setOffline(isOffline, ctx);
	}

	/**
	 * Set the OPT-OUT mode
	 * 
	 * @param isOptOut OPT-OUT mode to be set
	 */
	public static void setOptOutMode(Context ctx, boolean isOptOut) {

		String TAG = "setOptOutMode";

		if (Utils.isEngineStarted(ctx)) {
			// Is the current setting different from the requested one?
			if (isOptOut == Utils.isOptOutMode(ctx)) {
				Log.w(TAG, " Nothing to do: the OPT-OUT mode is already set to "
						+ isOptOut);
			} else {

				HashMap<String, String> hMap = new HashMap<String, String>();

				if (isOptOut == true) {
					hMap.put("OPT-OUT", "1");
				} else {
					hMap.put("OPT-OUT", "0");
				}

				Utils.setOptOutMode(ctx, isOptOut);

				WebHelper.sendOptOut(hMap, ctx);
			}
		} else {
			Log.w(TAG, " Nothing to do: the Shinystat Engine is stopped");
		}

	}


	// ------ Public Stub section -------

	// possible NULL pointed return str
	public static String getSessionID(Context ctx) {
		String sessID = "N.A.";

		if (Utils.isEngineStarted(ctx)) {
            databaseHelper = new DbHelper(ctx);
            sessID = databaseHelper.getSystemValue("SESSION");
            databaseHelper.close();
        }
		return sessID;
	}

	/**
	 * @return appName for the current session
	 */
	public static String getAppName(Context ctx) {
		String appName = "N.A.";
		if (Utils.isEngineStarted(ctx)) {
            databaseHelper = new DbHelper(ctx);
            appName = databaseHelper.getSystemValue("APP");
            databaseHelper.close();
        }
		return appName;
	}

	/**
	 * @return UUID stored for this installation
	 */
	public static String getUUID(Context ctx) {
        databaseHelper = new DbHelper(ctx);
        String UUID = databaseHelper.getSystemValue("GUID");
        databaseHelper.close();
		return UUID;
	}

	public static void printStructure(Context ctx) {
		String TAG = "copyrightNotice";
		Log.i(TAG,
				"=====================================================================");
		Log.i(TAG, "Shinystat AppAnalytics Android Async library - rel. "
				+ RELEASE);
		Log.i(TAG, "Copyright (c) 2013 by ShinyStat");
		Log.i(TAG, "support@vendor.example\n");
		Log.i(TAG, "");
		Log.i(TAG, "UUID: " + getUUID(ctx));
		Log.i(TAG, "SessID: " + getSessionID(ctx));
		Log.i(TAG, "Opt Out mode: " + Utils.isOptOutMode(ctx));
		Log.i(TAG,
				"=====================================================================");
	}

}
