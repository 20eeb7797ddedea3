/*
 * Static helpers for an Android analytics library: random identifiers, key/value parameter maps
 * for hits, a device and network description, a tablet check, and flags kept between runs. Several
 * flag methods open a DbHelper, check that the database and its system table exist, read or write
 * one key, then close; if either is missing they log and return false or an unchanged default.
 * Paired methods share keys: setEngineStart and isEngineStarted use APPSTATUS, setFirstHit and
 * isFirstHit use lastDayHit, lastWeekHit or lastMonthHit, setCrash and isCleanExit use CRASH, and
 * setOptOutMode and isOptOutMode use OPTOUT. The class holds no state of its own; persistence goes
 * through DbHelper.
 */
package it.shiny.appAnalytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.DONUT) 
public class Utils {

 

	/**
	 * The spaces are real members of the set, so they are drawn like any other character.
	 */
	private static final String charset =  "01 234 5678 9 abc defgh ijklm nop qrstu vwxyz";
	private static final String numset =  "0123456789";

	public static String getRandomString(int length, boolean onlyNumbers)
	{        
	    Random rand = new Random(System.currentTimeMillis());
	    StringBuffer sb = new StringBuffer();
	    String set;
	    if (onlyNumbers)
		    set = numset;
		else set = charset;
	    for (int i = 0; i < length; i++)
	    {
	        int pos = rand.nextInt(set.length());            
	        sb.append(set.charAt(pos));
        }
        // Because spaces can be drawn, trim can remove leading and trailing ones, so a call with
        // length 10 may return fewer than 10 characters, or an empty string if every drawn
        // character is a space; spaces inside the string stay.
        return sb.toString().trim();        
	}
	
	public static String getRandomString(int length)
	{
		return getRandomString(length, false);
	}
	
	/**
	 * The context is not used; each call returns "SS_" followed by a new random UUID, so no two
	 * calls share a value.
	 */
	public static synchronized String uuid(Context context) 
	    {        
	        String uniqueID = "SS"+"_" + UUID.randomUUID().toString();
	        return uniqueID;
	    }
	
	 public static String randomUuid()
    	{
		return UUID.randomUUID().toString();
    	}

 	public static String rand()
    	{
		// Math.abs leaves Integer.MIN_VALUE unchanged, so in that single case the string begins
		// with a minus sign; otherwise it is a non-negative decimal number.
		return Integer.toString(Math.abs(UUID.randomUUID().hashCode()));
	}

	/**
	 * Copies each key listed in v from hUser into h, keeping any other entries h already has. A
	 * missing key does not stop the loop: later keys are still copied, and the method returns
	 * false. With v = [USER, APP] and hUser holding only USER, h gains USER and the result is
	 * false.
	 */
	public static boolean appendHmap(Vector<String> v, HashMap<String, String> h, HashMap<String, String> hUser)
	{
		boolean isComplete = true;
		for (int i=0; i<v.size(); i++)
		{
			String key = v.get(i);
			if (hUser.containsKey(key))
				h.put(key, hUser.get(key));
			else {
				isComplete = false;
				Log.d("appendHmap: ", key+"key not found");
				}
		}
		return isComplete;
	}

	public static HashMap<String, String> defaultHmap(Context ctx)
	{
		String TAG = "defaultHmap";
		HashMap<String, String> systemData = new HashMap<String, String>();
		// Placeholder values, so the map always has GUID, USER and APP even when nothing is
		// stored; GUID is a fresh random UUID on every call.
		HashMap<String, String> hMap = new HashMap<String, String>()
            {
            
			private static final long serialVersionUID = 1L;
			{
                put("GUID", Utils.randomUuid());
                put("USER", "fakeUser");
				put("APP", "fakeApp");
            }
        };
		// Only stored system keys in this list are copied, overwriting the placeholders; SESSION,
		// OFFLINE and DEBUG appear in the result only when the database holds them.
		Vector<String> defaultTags = new Vector<String>(); //System values matching Vector
		defaultTags.add("GUID");
		defaultTags.add("USER");
		defaultTags.add("APP");
		defaultTags.add("SESSION");
		defaultTags.add("OFFLINE");
		defaultTags.add("DEBUG");
		
		DbHelper databaseHelper = new DbHelper(ctx);
        if (databaseHelper.existDB())
        {
        	if (databaseHelper.existSystemTable())
        	{
        		systemData = databaseHelper.getSystemData();
        		 for (Iterator<String> it = systemData.keySet().iterator() ; it.hasNext() ;) 
                 { 
                      String mapKey = it.next(); 
                      if (defaultTags.contains(mapKey))
                      {
					  	String mapValue = systemData.get(mapKey).toString();
					 	hMap.put(mapKey, mapValue);
                      }
                 } 
        		 	
        		
        	}
        	else 
        	{
        		Log.e(TAG, "STRANGE BEHAVIOR: db does not exists, generated a fake HashMap (did U init the shinystat engine?)");
        	}
        	databaseHelper.close();
        }
        else {
        		Log.e(TAG, "STRANGE BEHAVIOR: db does not exists, generated a fake HashMap (did U init the shinystat engine?)");
        }
        databaseHelper.close();
		return hMap;
	}
	
	/**
	 * USER, APP, GUID and VER are required; if any is absent from userHmap the result is null,
	 * even though the keys already found were copied. Missing optional keys are only logged, and
	 * the result then simply lacks them.
	 */
	public static HashMap<String, String> extendedHmap(HashMap<String, String> userHmap)
	{
		String TAG = "extendedHmap";
		Vector<String> params = new Vector<String>();
		Vector<String> optParams = new Vector<String>();
		params.add("USER");
		params.add("APP");
		params.add("GUID");
		params.add("VER");
		optParams.add("AGE");
		optParams.add("SEX");
		optParams.add("GEO");
		optParams.add("CUSTOM1");
		optParams.add("CUSTOM2");
		optParams.add("CUSTOM3");
		optParams.add("DEBUG");
		HashMap<String, String> hMap = new HashMap<String, String>();
		// The boolean returned by the optional pass is ignored, because optional keys may be
		// absent.
		if (appendHmap(params, hMap, userHmap) )
			appendHmap(optParams, hMap, userHmap);
		else 
			{
			Log.e(TAG, "Syntax error, missing parameter");
			return null;
			}
		return hMap;
		
	}

	/**
	 * Builds the DEV, MOD, FIR, OS and CARRIER entries. CARRIER is "N.A." when there is no active
	 * network, "3G" for any mobile network, and otherwise the type name the platform reports for
	 * the active network.
	 */
	public static HashMap<String, String> sysInfo(Context ctx)
	{
		HashMap<String, String> hMap = new HashMap<String, String>();

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is the case handled
		// below.
		NetworkInfo activeNW = connectivity.getActiveNetworkInfo();

		hMap.put("DEV", Build.DEVICE);
		hMap.put("MOD", Build.MODEL);
		hMap.put("FIR", Build.VERSION.RELEASE);
		hMap.put("OS", "Android");
		if (activeNW == null)
		{ 
			Log.d("sysInfo:", ">>> NO connection available <<<");
			hMap.put("CARRIER", "N.A.");
		}
		else 
		{
			String ntw =  activeNW.getTypeName();
			Log.d("sysInfo: ", "CARRIER >>>" + ntw + "<<<");
			if (ntw.equalsIgnoreCase("mobile"))
			{
				// try to get mobile details
				try 
				{
					// The operator name is only logged and never stored; the try block keeps a
					// failure here from stopping the CARRIER entry.
					Log.d("sysInfo: ", "OPERATOR >>>" + tm.getNetworkOperatorName() + "<<<");
				}
				catch (Exception e)
				{
					Log.e("sysInfo: ", "OPERATOR info not available");
				}
				ntw = "3G"; // normalize the mobile network type string
				Log.d("sysInfo: ", "Setting CARRIER to: \""+ntw+"\"");
			}
			hMap.put("CARRIER", ntw);
		}

		return hMap;
	}

	public static boolean isNwAvailable(Context ctx)
	{
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNW = connectivity.getActiveNetworkInfo();
		if (activeNW == null)
		{
			Log.d("checkNwStatus:", ">>> NO connection available <<<");
			return false;
		}
		else {
			Log.d("checkNwStatus: ", ">>>" + activeNW.getTypeName() + "<<<");
			return true;
		}
	}

	/**
	 * Changes the caller's map: VER is always replaced by the installed version name, while APP is
	 * set to the package name only if the caller has not given one. On lookup failure the map is
	 * left unchanged and "(unknown)" is returned.
	 */
	public static String getAppInfo(Context ctx, HashMap<String, String> hMap)
	{
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			hMap.put("VER", pinfo.versionName);
			if (!hMap.containsKey("APP"))
				hMap.put("APP", pinfo.packageName);
			return "App: " + hMap.get("APP") + " - Ver:" + hMap.get("VER");
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.d("getAppInfo", "Ver not present");
			return "(unknown)";
		}
	}

    /**
     * period must not be null. "week" and "month" are matched in any case, and every other value
     * means day. Returns true only when a value is stored for the period key and differs from the
     * current period number; with no stored value, or no database, the result is false.
     */
    public static boolean isFirstHit(Context ctx, String period) 
    {
        String TAG = "isFirstHit";
		Calendar cal = Calendar.getInstance();
        String lastHit;
		int periodNumber;
		
		if ("week".equals(period.toLowerCase()))
		{
			lastHit = "lastWeekHit";
			periodNumber = cal.get(Calendar.WEEK_OF_YEAR);
		}
		else 
			if ("month".equals(period.toLowerCase()))
			{
				lastHit = "lastMonthHit";
				// Calendar.MONTH counts from 0, so January is stored as "0"; setFirstHit uses the
				// same numbering, so the comparison holds.
				periodNumber = cal.get(Calendar.MONTH);
			}
			else 
			{
				periodNumber = cal.get(Calendar.DAY_OF_YEAR);
				lastHit = "lastDayHit";
			}

		boolean isFirstHit = false;
        DbHelper databaseHelper = new DbHelper(ctx);
        if (databaseHelper.existDB())
        {
        	if (databaseHelper.existSystemTable())
        	{
           	if (databaseHelper.getSystemValue(lastHit) != null)
        		{
        			String lastPeriodNumber = databaseHelper.getSystemValue(lastHit);
        			// Only the number is compared, not the year. A value stored in week 12 still
        			// matches week 12 of the next year.
        			if (Integer.toString(periodNumber).equals(lastPeriodNumber))
        			{
        				Log.i(TAG, "THIS IS NOT THE FIRST "+period.toUpperCase()+"LY RUN: last HIT = "+ lastPeriodNumber);
        			}
        			else 
        			{
        				Log.i(TAG, "THIS IS THE VERY FIRST "+period.toUpperCase()+"LY RUN");
        				isFirstHit = true;
        			}
        		}
        		
        	}
        	else 
        	{
        		Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
        	}
        	databaseHelper.close();
        }
        else 
        {
        	Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
        }
	        databaseHelper.close();
		return isFirstHit;
	}

	/**
	 * Returns true only when APPSTATUS holds exactly "OPEN" (case-sensitive); a missing value,
	 * "CLOSE", or a missing database or table all give false.
	 */
	public static boolean isEngineStarted(Context ctx)
	{
		String TAG = "getAppStatus";
		String appStatusKey = "APPSTATUS";
		boolean isStarted = false;
		DbHelper databaseHelper = new DbHelper(ctx);
		if (databaseHelper.existDB())
		{
			if (databaseHelper.existSystemTable())
			{
				if (databaseHelper.getSystemValue(appStatusKey) != null)
				{
					String appStatusValue = databaseHelper.getSystemValue(appStatusKey);
					Log.i(TAG,"APP status:  "+appStatusValue);
					if (appStatusValue.equals("OPEN"))
						isStarted = true;
					else 
						isStarted = false;
				}
			}
			else 
			{
				Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			}
		databaseHelper.close();
        }
        else {
			Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			}
        databaseHelper.close();
		return isStarted;
	}

	/**
	 * Writes "OPEN" or "CLOSE" under APPSTATUS, the value isEngineStarted reads back. Returns true
	 * only when the database and system table exist and the write was issued.
	 */
	public static boolean setEngineStart(Context ctx, boolean isStarted)
	{
		boolean everythingFine = false;
		String TAG = "setEngineStart";
		String appStatusKey = "APPSTATUS";
		String appStatusValue = "CLOSE";
		if (isStarted)
			appStatusValue = "OPEN";
		DbHelper databaseHelper = new DbHelper(ctx);
		if (databaseHelper.existDB())
		{
			if (databaseHelper.existSystemTable())
			{
				databaseHelper.insertSystemRow(appStatusKey, appStatusValue);
				Log.i(TAG, "setting "+appStatusKey+" to "+appStatusValue);
				everythingFine = true;
			}
			else 
			{
				Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			}
			databaseHelper.close();
        }
        else {
			Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			}
        databaseHelper.close();
		return everythingFine;
	}

	/**
	 * Stores the current day-of-year, week-of-year or zero-based month number under the key that
	 * isFirstHit reads, chosen by the same period rules. After this call, isFirstHit for the same
	 * period returns false until the period number changes.
	 */
	public static void setFirstHit(Context ctx, String period) 
    {
        String TAG = "setFirstHit";
        Calendar cal = Calendar.getInstance();
		String lastHit;
		int periodNumber;
		
		if ("week".equals(period.toLowerCase()))
		{
			lastHit = "lastWeekHit";
			periodNumber = cal.get(Calendar.WEEK_OF_YEAR);
		}
		else 
			if ("month".equals(period.toLowerCase()))
			{
				lastHit = "lastMonthHit";
				periodNumber = cal.get(Calendar.MONTH);
			}
			else
			{
				periodNumber = cal.get(Calendar.DAY_OF_YEAR);
				lastHit = "lastDayHit";
			}

        DbHelper databaseHelper = new DbHelper(ctx);
        if (databaseHelper.existDB())
        {
        	if (databaseHelper.existSystemTable())
        	{
        		databaseHelper.insertSystemRow(lastHit, Integer.toString(periodNumber));
        	}
        	else 
        	{
        		Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
        	}
        	databaseHelper.close();
        }
        else 
        {
        	Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
        }
        databaseHelper.close();
	}

	/**
	 * A missing CRASH value or the value "-1" means a clean exit; any other value is taken as the
	 * session that crashed. With no database or table the result is false.
	 */
	public static boolean isCleanExit(Context ctx)
	{
		String TAG = "isCleanExit";
		boolean isCleanExit = false;
		DbHelper databaseHelper = new DbHelper(ctx);
		if (databaseHelper.existDB())
		{
			if (databaseHelper.existSystemTable())
			{
				String crashValue = databaseHelper.getSystemValue("CRASH");
				if (crashValue == null)
				{
					isCleanExit = true;
					Log.d(TAG, "We got a clean exit");
				}
				else  {
						if (crashValue.equals("-1"))
						{
							isCleanExit = true;
							Log.d(TAG, "We got a clean exit");
						}
						else
						{
							Log.i(TAG, "We got a CRASH for SESSION: " + crashValue);
						}
				}

			}
			else 
			{
				Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			}
			databaseHelper.close();
        }
        else 
        	{
				Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			}
		databaseHelper.close();
		return isCleanExit;
	}
	
	/**
	 * Passing true copies the current SESSION value into CRASH, so isCleanExit can later report
	 * that session; passing false removes CRASH if present. Returns false only when the database
	 * or system table is missing.
	 */
	public static boolean setCrash(Context ctx, boolean isCrash)
	{
		String TAG = "setCleanExit";
		DbHelper databaseHelper = new DbHelper(ctx);
		boolean isDone = true;
		if (databaseHelper.existDB())
		{
			if (databaseHelper.existSystemTable())
			{
				if (isCrash)
					databaseHelper.insertSystemRow("CRASH", databaseHelper.getSystemValue("SESSION"));
				else
				{
					String crashValue = databaseHelper.getSystemValue("CRASH");
					if (crashValue == null)
					{
						Log.i(TAG, "STRANGE BEHAVIOR: no CRASH VALUE ");
					}
					else
					{
						Log.i(TAG, "REMOVING CRASH TAG");
						databaseHelper.removeSystemRow("CRASH");
					}
				}
			}
			else
			{
				Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
				isDone = false;
			}
			databaseHelper.close();
        }
        else
        {
			Log.e(TAG, "STRANGE BEHAVIOR: db does not exists (did U init the shinystat engine?)");
			isDone = false;
		}
		databaseHelper.close();
		return isDone;
	}

	/**
	 * Runs three size checks and drops a check from the total if it throws. The result is true
	 * when at most one counted check fails and at least one passes. Example: 2 of 3 pass gives
	 * 3-2=1, so true; 1 of 3 gives false; if one check throws and 1 of the remaining 2 passes, the
	 * result is true.
	 */
	public static boolean isTabletDevice(Context activityContext) {

		boolean device_large = false;
		int count = 0;
		int total = 3;
		
		try 
		{
			if (isLayoutAtLeastXLarge(activityContext))
				count++;
		}
		catch (Exception e) { total--; }

		try 
			{
			if (isDiagonalAtLeastSixInches(activityContext))
				count++;
			}
		 catch (Exception e) { total--; }
	
		try 
			{
			if (isLayoutAtLeastLarge(activityContext))
				count++;
			}
		catch (Exception e) { total--; }
		
		if (count != 0)
		{
			if (count == total ) device_large = true;
			else if (total - count == 1) device_large = true;
		}
		return device_large;

	}

	
	private static boolean isLayoutAtLeastXLarge(Context activityContext){
	    // Verifies if the Generalized Size of the device is XLARGE to be
	    // considered a Tablet 
	    boolean xlarge = false;
	    // Below Honeycomb the method skips the check and returns false.
	    int sdk = android.os.Build.VERSION.SDK_INT;
	    if(sdk >= Build.VERSION_CODES.HONEYCOMB) 
	    	{

            	Configuration con = activityContext.getResources().getConfiguration();

            	// Just in case, using introspection to get isLayoutSizeAtLeast
            	// since there is no direct link to it in the SDK
            	try 
            	{
            		Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
            		// Reflection is used so the call compiles against the older SDK named in the
            		// class annotation; any failure is printed and leaves xlarge false.
            		Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con, 0x00000004); // Configuration.SCREENLAYOUT_SIZE_XLARGE is API = 9
            		xlarge = r;
            	} catch (Exception x) { x.printStackTrace(); }
	    }
	    return xlarge;
	}


	private static boolean isDiagonalAtLeastSixInches(Context activityContext)
	{
		String TAG = "isDiagonalAtLeastSixInches";
		try {
			DisplayMetrics dm = activityContext.getResources().getDisplayMetrics();

			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			// The size in inches comes from pixels divided by dots per inch on each axis. Example:
			// 720x1280 at 320 dpi gives 2.25 by 4 inches, a diagonal of about 4.59, so the result
			// is false.
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

			//Device is a 6inch device or bigger.
			if(size >= 6){
				return true;
			}else{
				return false;
			}
		} catch(Throwable t)
		{
			Log.e(TAG, "Failed to compute screen size", t);
			return false;
		}

	}


	private static boolean isLayoutAtLeastLarge(Context activityContext)
	{
	    // Masking keeps only the screen-size bits, so the comparison counts both large and xlarge
	    // layouts as large.
	    return (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}


	public static String getServiceType()
	{
		return "0";       

	}

	
	/**
	 * A missing DEBUG value gives false, because equalsIgnoreCase is called on the literal and not
	 * on the stored value.
	 */
	public static boolean isDebugMode(Context ctx)
	{
		DbHelper databaseHelper = new DbHelper(ctx);
		String debugMode = databaseHelper.getSystemValue("DEBUG");
		databaseHelper.close();
		return "1".equalsIgnoreCase(debugMode);
		
	}
	
	public static boolean isOptOutMode(Context ctx)
	{
		DbHelper databaseHelper = new DbHelper(ctx);
		String optOutMode = databaseHelper.getSystemValue("OPTOUT");
		databaseHelper.close();
		// The result is true only when the stored OPTOUT value is "TRUE" in any case.
		return optOutMode.equalsIgnoreCase("TRUE");
	}
	
	/**
	 * Writes "TRUE" or "FALSE" under OPTOUT without checking that the database exists; any
	 * exception is logged by its message and turns into false.
	 */
	public static boolean setOptOutMode(Context ctx, boolean isOptOut)
	{
		String TAG = "setOptOutMode";
		boolean out;
		String optOutKey = "OPTOUT";
		String optOutValue = "FALSE";
		if (isOptOut)
			optOutValue = "TRUE";
		try {
			DbHelper databaseHelper = new DbHelper(ctx);
			databaseHelper.insertSystemRow(optOutKey, optOutValue);
			Log.i(TAG, "setting "+optOutKey+" to "+optOutValue);
			databaseHelper.close();
			out = true;
		} catch (Exception e)
		{
			Log.i(TAG, e.getMessage());
			out = false;
		}
		
		return out;
	}
	
	/**
	 * Returns the milliseconds since the stored lastTS, or "-1" when the stored value is the "-1"
	 * marker, then stores the current time as the new lastTS. Example: stored 1000 and now 4000
	 * returns "3000".
	 */
	public static String getDT(Context ctx)
	{
		long curTS = System.currentTimeMillis();
		DbHelper databaseHelper = new DbHelper(ctx);
		String lastTS = databaseHelper.getSystemValue("lastTS");
		databaseHelper.close();
		long deltaT ;
		if (lastTS.equalsIgnoreCase("-1"))
			deltaT = -1;
		else 
		deltaT = (curTS - Long.valueOf(lastTS).longValue());

		//try to write updated timestamp in db
		databaseHelper.insertSystemRow("lastTS", Long.toString(System.currentTimeMillis()));
		return Long.toString(deltaT);
	}
	
	/**
	 * Like getDT but measured from STARTTS, which this method only reads and never updates, so
	 * successive calls return growing values.
	 */
	public static String getST(Context ctx)
	{
		long curTS = System.currentTimeMillis();
		DbHelper databaseHelper = new DbHelper(ctx);
		String startTS = databaseHelper.getSystemValue("STARTTS");
		databaseHelper.close();
		long deltaT ;
		if (startTS.equalsIgnoreCase("-1"))
			deltaT = -1;
		else 
		deltaT = (curTS - Long.valueOf(startTS).longValue());
		return Long.toString(deltaT);
		
	}

}
