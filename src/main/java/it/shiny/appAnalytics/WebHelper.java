/*
 * Builds analytics messages as query strings and either sends them with an asynchronous HTTP GET
 * or queues them in the local database. Each public event method fills a map, starting from the
 * first-start input or Utils.defaultHmap, and sets CODE to the service type plus a two-digit
 * suffix. composeMessage then turns the map into a URL behind the stored PREFIX, and the
 * two-argument sendEvent routes the URL. A message is queued when the stored OFFLINE flag is "1"
 * or no network is available. Otherwise it is sent at once, and the queued rows are then replayed
 * through sendStoredData.
 */
package it.shiny.appAnalytics;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class WebHelper {
	
	
	static final String TAG="WebHelper:";
	/**
	 * Parsing into URL only checks the syntax. On a malformed URL the exception text is returned,
	 * but the GET is still issued. A valid URL returns null, and the response body is only logged.
	 */
	public static String connectURL(String httpUrl){
		String Error=null;
		try {
			Log.i("WebHelper::connectURL","Checking URL compliance");
			//its only to test the compliance
			URL url = new URL(httpUrl);
		} catch (MalformedURLException e) {
			Error=e.toString();
			Log.e("WebHelper::connectURL", "MalformedURLException");
		}
		
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(httpUrl, new AsyncHttpResponseHandler(){
			
			public void onSuccess(String response){
				Log.i("WebHelper::connectURL",response);
			}

			});
		
		return Error;
	}
	
	
	@SuppressWarnings("rawtypes")
	public static String composeMessage(HashMap<String,String> hmap, Context ctx){
		DbHelper dBh=new DbHelper(ctx);
		String suffix="TIME="+Long.toString(System.currentTimeMillis())+"&RND="+Utils.rand();
		String s="";
		// The prefix is read before the helper is closed on the next line.
		String url=dBh.getSystemValue("PREFIX");
		dBh.close();
		// These removals change the caller's map, so routing keys never appear among the
		// parameters.
		if (hmap.containsKey("CUSTOMURL")) hmap.remove("CUSTOMURL");
		if (hmap.containsKey("CUSTOMSCRIPT")) hmap.remove("CUSTOMSCRIPT");
		if (hmap.containsKey("PREFIX")) hmap.remove("PREFIX");
		
		Iterator it = hmap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        // Every value must be non-null, because toString() is called on it.
	        s+=pairs.getKey()+"="+URLEncoder.encode(pairs.getValue().toString())+"&";
	    }
	    String output=url+s+suffix;
	    return output;
	}

	
	/**
	 * Copies the input map so the caller's map stays unchanged, then marks it NEW=1 with code
	 * suffix "00".
	 */
	public static void firstStart(HashMap<String,String> hmapSS, Context ctx){
		String TAG="WebHelper:firstStart";
		HashMap<String,String> hmap=new HashMap<String,String>();
		hmap.putAll(hmapSS);
		hmap.put("NEW", Integer.toString(1));
		hmap.put("CODE", Utils.getServiceType()+"00");
		if (!Utils.isDebugMode(ctx)) hmap.remove("DEBUG");
		
		String webCmd=composeMessage(hmap,ctx);
		Log.d(TAG, webCmd);
		
		sendEvent(webCmd, ctx);
	}
	
	
	/**
	 * Unlike firstStart, this writes CODE (suffix "01") straight into the caller's map.
	 */
	public static void openSession(HashMap<String,String> hmap, Context ctx){
		
		hmap.put("CODE", Utils.getServiceType()+"01");
		if (!Utils.isDebugMode(ctx)) hmap.remove("DEBUG");
		String webCmd=composeMessage(hmap,ctx);
		
		sendEvent(webCmd,ctx);
	}
	
	/**
	 * Returns false and sends nothing when the database does not exist. Otherwise it adds END=1,
	 * code "05", and the stored OV/OC/OP values.
	 */
	public static boolean closeSession(Context ctx){
			
		String TAG="WebHelper:closeSession";
		boolean Exists;
		DbHelper dBh=new DbHelper(ctx);
		if (dBh.existDB() ){
			HashMap<String,String> hmap=Utils.defaultHmap(ctx);
			hmap.put("END", Integer.toString(1));
			hmap.put("CODE", Utils.getServiceType()+"05");
			hmap.put("OV", dBh.getSystemValue("OV"));
			hmap.put("OC", dBh.getSystemValue("OC"));
			hmap.put("OP", dBh.getSystemValue("OP"));
			hmap.put("DT", Utils.getDT(ctx));
			hmap.put("ST", Utils.getST(ctx));
	        if (!Utils.isDebugMode(ctx)) hmap.remove("DEBUG");
	        
	        String webCmd=composeMessage(hmap,ctx);
			// Composing a second time for the log produces new TIME and RND values, so the logged
			// line can differ from the one sent.
			Log.d(TAG, composeMessage(hmap,ctx));
			sendEvent(webCmd,ctx);
			Exists=true;
		}else{
			Log.d(TAG,"DB does not exists, are you sure of what you do?");
			Exists=false;
		}
		return Exists;
	}
		   
	/**
	 * The pos list names the keys handed to Utils.appendHmap along with the user map. When it
	 * returns false, nothing is sent and false is returned.
	 */
	public static boolean viewPage( HashMap<String,String> hUser,
            						Context ctx) {

		String TAG="WebHelper:viewPage";
		Vector<String> pos=new Vector<String>();
		pos.add("CAT");
		pos.add("PAG");
		pos.add("VIEW");
		pos.add("OV");
		pos.add("OC");
		pos.add("OP");
		pos.add("DT");
		
		boolean sucs=true;

		HashMap<String,String> hMap=Utils.defaultHmap(ctx);
		hMap.put("CODE", Utils.getServiceType()+"02");
		// Outside debug mode, GUID and DEBUG are dropped from the default parameters.
		if (!Utils.isDebugMode(ctx)){
			hMap.remove("GUID");
			hMap.remove("DEBUG");
		}
		
		if (Utils.appendHmap(pos, hMap, hUser) ){
			String webCmd=composeMessage(hMap,ctx);
			Log.d(TAG, composeMessage(hMap,ctx));
			sendEvent(webCmd,ctx);
		}else{
			sucs=false;
			Log.d(TAG,"viewPage: SYNTAX ERROR, message not generated");
		}
		
		return sucs;
	}
	

	/**
	 * Same flow as viewPage with EVENT/VALUE and code suffix "04".
	 */
	public static boolean logEvent(HashMap<String,String> hUser, Context ctx){

		String TAG="WebHelper:acquireEvent";
		Vector<String> pos=new Vector<String>();
		pos.add("EVENT");
		pos.add("VALUE");
		boolean sucs=true;
			
		HashMap<String,String> hMap=Utils.defaultHmap(ctx);
		hMap.put("CODE", Utils.getServiceType()+"04");
		if (!Utils.isDebugMode(ctx)){
			hMap.remove("GUID");
			hMap.remove("DEBUG");
		}
				
		if (Utils.appendHmap(pos,hMap,hUser)){
			String webCmd=composeMessage(hMap,ctx);
			Log.d(TAG, webCmd);
			sendEvent(webCmd,ctx);
		}else{
			sucs=false;
			Log.d(TAG,"SYNTAX ERROR, message not generated");
		}
		
		return sucs;
	}
			
	/**
	 * Same flow with ADV_IMP/CAMPAIGN and code suffix "08".
	 */
	public static boolean sendAdvImpression(HashMap<String,String> hUser, 
			Context ctx){
		
		String TAG="WebHelper:sendAdvImpression";
		Vector<String> pos=new Vector<String>();
		pos.add("ADV_IMP");
		pos.add("CAMPAIGN");
		boolean sucs=true;
			
		HashMap<String,String> hMap=Utils.defaultHmap(ctx);
		hMap.put("CODE", Utils.getServiceType()+"08");
		if (!Utils.isDebugMode(ctx)){
			hMap.remove("GUID");
			hMap.remove("DEBUG");
		}
		
		if (Utils.appendHmap(pos,hMap,hUser)){
			String webCmd=composeMessage(hMap,ctx);
			Log.d(TAG, webCmd);
			sendEvent(webCmd,ctx);
		}else{
			sucs=false;
			Log.d(TAG,"SYNTAX ERROR, message not generated");
		}
		
		return sucs;
	}
		
	/**
	 * Same flow with ADV_CLICK/CAMPAIGN and code suffix "09".
	 */
	public static boolean sendAdvClick(HashMap<String,String> hUser, 
			Context ctx){
		
		String TAG="WebHelper:sendAdvClick";
		Vector<String> pos=new Vector<String>();
		pos.add("ADV_CLICK");
		pos.add("CAMPAIGN");
		boolean sucs=true;
			
		HashMap<String,String> hMap=Utils.defaultHmap(ctx);
		hMap.put("CODE", Utils.getServiceType()+"09");
		if (!Utils.isDebugMode(ctx)){
			hMap.remove("GUID");
			hMap.remove("DEBUG");
		}
		
		if (Utils.appendHmap(pos,hMap,hUser)) {
			String webCmd=composeMessage(hMap,ctx);
			Log.d(TAG, webCmd);
			sendEvent(webCmd,ctx);
		}else{
			sucs=false;
			Log.d(TAG,"SYNTAX ERROR, message not generated");
		}
		
		return sucs;
	}
		
	/**
	 * Same flow with the single OPT-OUT key and code suffix "10".
	 */
	public static boolean sendOptOut(HashMap<String,String> hUser, 
			Context ctx){
		
		String TAG="WebHelper:sendOptOut";
		Vector<String> pos=new Vector<String>();
		pos.add("OPT-OUT");	
		
		boolean sucs=true;
		
		HashMap<String,String> hMap=Utils.defaultHmap(ctx);
		hMap.put("CODE", Utils.getServiceType()+"10");
		if (!Utils.isDebugMode(ctx)){
			hMap.remove("GUID");
			hMap.remove("DEBUG");
		}
		
		if (Utils.appendHmap(pos,hMap,hUser)){
			String webCmd=composeMessage(hMap,ctx);
			Log.d(TAG,webCmd );
			sendEvent(webCmd,ctx);
		}else{
			sucs=false;
			Log.d(TAG,"SYNTAX ERROR, message not generated");
		}
		return sucs;
	}
	
		
	/**
	 * Every online send also triggers a replay of the queued rows, so the queue is flushed as soon
	 * as any event goes out while connected.
	 */
	private static void sendEvent(String webCmd,Context ctx){
		String TAG="WebHelper:sendEvent";
		if (isOFFLN(ctx) || !Utils.isNwAvailable(ctx)){
			DbHelper dBh=new DbHelper(ctx);
			if ( !dBh.insertWebRow(webCmd) ){
				Log.e(TAG,"Table TB_Webdoes not exists");
			}
			Log.d(TAG,"Offline mode, putting a row into db \n ROW: " + webCmd);
			dBh.close();
		}else{
			connectURL(webCmd);
			Log.d(TAG,"Online mode, Sending a web connect request \n REQUEST: " + webCmd);
			Log.d("swapDB: ","start swapping DB");
			sendStoredData(ctx);
			Log.d("swapDB: ","end swapping DB");
		}
	}
	
	/**
	 * Sends without the offline check or the replay. sendStoredData uses this overload, so
	 * replaying a row does not start another replay.
	 */
	private static void sendEvent(String webCmd){
		connectURL(webCmd);
	}
	
	/**
	 * Stores the flag as "1" or "0" in the system table, which isOFFLN reads.
	 */
	public static void setOffline(boolean b, Context ctx){
		String TAG="WebHelper:setOffline";
		DbHelper dBh=new DbHelper(ctx);
		if (b) dBh.insertSystemRow("OFFLINE", "1");
			else dBh.insertSystemRow("OFFLINE", "0");
		Log.d(TAG, "putting OFFLINE to " + b);
		dBh.close();
	}
	
	/**
	 * Reports false when the system table or the OFFLINE row is missing. Only the exact value "1"
	 * counts as offline.
	 */
	public static boolean isOFFLN(Context ctx){
		Log.d("WebHelper:isOFFLN","retrieving OFFLINE status from DB");
		boolean isOFFLN=false;
		DbHelper mDbh=new DbHelper(ctx);
		if (mDbh.existSystemTable()){
			String offline=mDbh.getSystemValue("OFFLINE");
			if (offline!=null) 
				isOFFLN= (offline.equals("1")?true:false);
		}
		mDbh.close();
		return isOFFLN;
	}
	
	/**
	 * Takes a snapshot map of row key to stored URL and replays the rows one by one. It stops at
	 * the first failed removal or when the OFFLINE flag turns on, and it does not recheck the
	 * network.
	 */
	public static Integer sendStoredData(Context ctx){
		String TAG="WebHelper:sendStoredData";
		Integer counter=0,out;
		DbHelper dBh=new DbHelper(ctx);
		String valueWeb;
		HashMap<String,String> hmap=new HashMap<String,String>();
		hmap=dBh.getWebData();
	    for ( String key : hmap.keySet() ) {
	    	if (isOFFLN(ctx)){
				Log.d(TAG,"troubles with the connection");
				break;
			}
	    	valueWeb=hmap.get(key).toString();
			// Each row is removed before it is sent. Because connectURL is asynchronous, delivery
			// is never confirmed.
			if ( dBh.removeWebRow(key)){
				sendEvent(valueWeb);
				counter++;
			}else {
				Log.d(TAG,"troubles in removing a row");
				break;
			}
	    }
		
		// Adds the number of rows sent to the number of rows read. For example, three rows all
		// sent gives 3+3=6, and a stop after one of three gives 1+3=4.
		out=counter+hmap.size();
		
		return out;
	}
}
