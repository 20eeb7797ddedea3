/*
 * Shows the user's list of taxi trips and handles the actions taken on them. onCreate adds or
 * restores ElencoViaggiFragment and starts a download. Each request is built from shared
 * preferences and the session language, sent through JsonGet behind one shared spinner, and its
 * reply is parsed with Gson. The list fragment's callbacks come back here: cancelling asks for
 * confirmation and reloads the list on success, the detail action shows a summary dialog, and
 * explore opens PrenotaTaxiActivity. In landscape layouts, a map fragment is added next to the
 * list.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.jalrofen.roma.R;
import it.jalrofen.roma.asynctask.JsonGet;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.ElencoViaggiFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OnlineMapFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.Taxi;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Receives callbacks from the navigation drawer, the trip list fragment and the map fragment. The
 * map callbacks are empty at the end of the class.
 */
public class ElencoViaggiActivity extends RoboActionBarActivity 
								   implements NavigationDrawerFragment.NavigationDrawerCallbacks, ElencoViaggiFragment.ElencoViaggiCallback,
								   OnlineMapFragment.MapCallbacks {

	private DatabaseAccess mDatabaseAccess;
	
	/**
	 * Read in onCreate for the connection flag; genJson calls IlJalrofenSession.getInstance()
	 * again for the language instead of using this field.
	 */
	private IlJalrofenSession session = IlJalrofenSession.getInstance();
	
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private ActionBar mActionBar;
	private DrawerLayout mDrawerLayout;
	private ElencoViaggiFragment mElencoViaggiFragment;
	
	@InjectView(R.id.activity_elenco_viaggi_headerttext)
	private TextView mHeaderTextView;
	/**
	 * One dialog is shared by the list, cancel and detail requests. Each request shows it and its
	 * callback dismisses it, so if two requests overlap, the first reply hides the spinner of
	 * both.
	 */
	private ProgressDialog mSpinnerProgressDialog;
	
	/**
	 * Tab index taken from the launching intent, or 0 when that extra is absent. It is applied to
	 * the navigation tab on every resume and forwarded when opening PrenotaTaxiActivity.
	 */
	private int mTabPosition;

	/**
	 * Order matters here: the spinner must exist before downloadElencoViaggi shows it, and
	 * mElencoViaggiFragment must be assigned before the download's callback calls refreshList on
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elenco_viaggi);

		Intent intent = getIntent();
		if ( intent != null) {
			Bundle extras = intent.getExtras();
			if ( extras != null) {
				// A message passed under "abs" is shown at once in an OK-only dialog, with no
				// follow-up action.
				if ( extras.containsKey("abs")) {
					showInfoDialog(extras.getString("abs"), null);
				}
			}
			if(intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION")) {
				mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
			}
		}
		
		mDatabaseAccess = DatabaseAccess.getInstance(this);
	
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
		// Only layouts that contain the drawer root get a drawer. It is set up but locked closed,
		// so it cannot be swiped open on this screen.
		if(mDrawerLayout!=null){
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
			mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);

			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = inflater.inflate(R.layout.actionbar, null);
		ImageView homeButton = (ImageView) actionBarView.findViewById(R.id.action_bar_image);
		if(homeButton != null){
			// FLAG_ACTIVITY_CLEAR_TOP makes an existing HomeActivity come to the front with the
			// activities above it finished, instead of stacking a new copy.
			homeButton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Intent homeIntent = new Intent(ElencoViaggiActivity.this, HomeActivity.class);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(homeIntent);
				}
			});
		}

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		mActionBar.setCustomView(actionBarView, layoutParams);
		mActionBar.setIcon(R.drawable.arrow_back);
		Utility.centerAppIcon(actionBarView,this);
		
		mHeaderTextView.setText(R.string.elenco_viaggi);
		
		// The spinner cannot be dismissed by the back key or an outside touch, so it stays until a
		// request callback closes it.
		mSpinnerProgressDialog = new ProgressDialog(this);
		mSpinnerProgressDialog.setIndeterminate(false);
		mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
		mSpinnerProgressDialog.setCancelable(false);
		
		
		// The list fragment is added only on a fresh start; after a recreation the saved fragment
		// manager restores it, empty, so it is looked up and the trips are downloaded again.
		if (savedInstanceState == null) {
			mElencoViaggiFragment = ElencoViaggiFragment.newInstance();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, mElencoViaggiFragment).commit();
		} else
			mElencoViaggiFragment = (ElencoViaggiFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		// Runs on every creation, rotations included, so a recreated activity always downloads the
		// list again.
		downloadElencoViaggi();
		// In landscape layouts the map is added only when the session reports a connection;
		// otherwise the map container stays empty. A recreation keeps the restored one.
		if (getResources().getBoolean(R.bool.landscape)){
			if(session.getConnection() && getSupportFragmentManager().findFragmentById(R.id.map) == null){
				OnlineMapFragment mMapFragment = OnlineMapFragment.newInstance(null, true);
				getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
			}
		}
		String actionName = getResources().getString(R.string.tracking_elenco_viaggi);
		Utility.trackForGoogleAnalytics(this, actionName);
		Utility.trackForShinyStat(this, actionName, actionName, actionName);
	}

	@Override
	public void onResume(){
		super.onResume();

		// Looked up on every resume so the selected tab is set again after returning from another
		// screen; this assumes the layout always contains navigation_tab.
		NavigationTabFragment navigationTabFragment =(NavigationTabFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
		navigationTabFragment.setCurrentTab(mTabPosition);
	}
	
	@Override
	protected void onDestroy() {
		// a request still running leaves no spinner behind
		stopProgressDialog();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.elenco_viaggi, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home acts as back. Refresh starts a new download and then falls through into default, so
		// the superclass result is returned.
		switch(item.getItemId()){
		
		case android.R.id.home:
			onBackPressed();
			return true;
			
		case R.id.elenco_viaggi_aggiorna:{
			downloadElencoViaggi();
		}
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	private void startProgressDialog() {
		mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
		mSpinnerProgressDialog.show();
	}
	
	private void stopProgressDialog() {
		mSpinnerProgressDialog.dismiss();
	}
	
	/**
	 * Builds the query for the trip list (tipo "viaggi"). The session language "EN" maps to "en";
	 * "IT", null and any other value map to "it". Missing preferences become empty strings, so the
	 * username can be a single space. On a JSONException it returns "", which is still sent.
	 */
	private String genJson() {
		
		SharedPreferences shPref = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
		String mittente = shPref.getString("NUM_TEL","");
		String nome  = shPref.getString("NOME","");
		String cognome  = shPref.getString("COGNOME","");
		String language = "it";
		String lang = IlJalrofenSession.getInstance().getLanguage();
		if(lang!= null) {
			if(lang.equals("IT"))
				language = "it";
			else if(lang.equals("EN"))
				language = "en";
			else
				language = "it";
		}
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", Utility.getId(this));
			json.put("ver", "1.0");
			json.put("lang", language);
			json.put("mittente", mittente);
			json.put("username", nome+" "+cognome);
			json.put("oauth", "YOUR_OAUTH_TOKEN");
			json.put("tipo", "viaggi");
		}
		catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		String result = "";
		// The replacement runs on the whole serialized JSON, not only on values: a username "A B"
		// is sent as "A%20B", and an empty name " " becomes "%20".
		if ( json != null)
			result = json.toString().replace(" ", "%20");

		return result;
	}
	
	/**
	 * The query is built before the spinner appears. The callback dismisses the spinner before
	 * handling the reply, so any error dialog is not shown underneath it.
	 */
	private void downloadElencoViaggi() {
		
		String json = genJson();
		
		startProgressDialog();
		
		JsonGet jsonGet = new JsonGet(new JsonGet.JsonGetCallback() {
			
			@Override
			public void run(JsonGet.HttpResponse httpResponse) {
				
				stopProgressDialog();
				onDownloadElencoViaggiFinish(httpResponse);
			}
		});
		jsonGet.execute(json);
	}
	
	/**
	 * Every failure path ends in the same generic error dialog: a null response, a non-200 code, a
	 * body that does not begin exactly with {"esito" (even leading whitespace fails this), or
	 * esito false. Unlike the other reply handlers, this one also catches exceptions such as a
	 * Gson parse error or a null body.
	 */
	private void onDownloadElencoViaggiFinish(JsonGet.HttpResponse httpResponse) {
		
		try {
			
			if ( null == httpResponse)
				showDownloadError();
			else {
				if ( httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					String json = httpResponse.getResponse();
					
					if ( json.startsWith("{\"esito\"")) {
						Gson gson = new GsonBuilder().create();
						Taxi.Viaggi response = gson.fromJson(json, Taxi.Viaggi.class);
						
						if ( response.isEsito())
							mElencoViaggiFragment.refreshList(response.getParametri());
						else showDownloadError();
					}
					else showDownloadError();
				}
				else showDownloadError();
			}
		}
		catch( Exception e) {
			e.printStackTrace();
			showDownloadError();
		}
	}
	
	
	private void showDownloadError() {
		
		showDialog(getString(R.string.errore_generico), null);
	}
	
	/**
	 * Show a simple dialog with Ok-button at the bottom, so that the user can just press the Ok button and the dialog is dismissed
	 * @param msg the text to display
	 * @param runnable the runnable to execute or null if no runnable
	 */
	private void showDialog(String msg, final Runnable runnable) {
		
		// Shown with the tag "dialog", like the info and question dialogs. It has only a positive
		// button, and the runnable runs before the dialog is dismissed.
		final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
		dialog.setText(msg);
		dialog.setPositiveButton(this.getResources().getString(R.string.ok));
		dialog.setCallback(new YesNoDialogFragment.Callback() {
			
			@Override
			public void onPositiveButtonClick() {
				
				if ( null != runnable)
					runnable.run();
				
				dialog.dismiss();
			}
			
			@Override
			public void onNegativeButtonClick() {}
		});
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onAnnullaOrdine(final String json) {
		
		showQuestionDialog(getString(R.string.elenco_viaggi_conferma_eliminazione), new Runnable() {
			
			@Override
			public void run() {

				annullaOrdine(json);
			}
		}, null);
	}
	
	/**
	 * Unlike the list and detail requests, no query is built here; the string received from the
	 * fragment is what JsonGet executes.
	 */
	private void annullaOrdine( String json) {
		
		startProgressDialog();
		
		JsonGet jsonGet = new JsonGet(new JsonGet.JsonGetCallback() {
			
			@Override
			public void run(JsonGet.HttpResponse httpResponse) {
				
				stopProgressDialog();
				onAnnullaOrdineFinish(httpResponse);
			}
		});
		jsonGet.execute(json);
	}
	
	/**
	 * The reply is checked like the list reply but parsed as Taxi.Response. On success, the
	 * confirmation dialog's OK reloads the whole list. This handler has no catch, so a malformed
	 * body or a null response text throws.
	 */
	private void onAnnullaOrdineFinish(JsonGet.HttpResponse httpResponse) {
		
		if ( null == httpResponse)
			showDownloadError();
		else {
			if ( httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				String json = httpResponse.getResponse();
				
				if ( json.startsWith("{\"esito\"")) {
					Gson gson = new GsonBuilder().create();
					Taxi.Response response = gson.fromJson(json, Taxi.Response.class);
					if ( response.isEsito())
						showInfoDialog(getString(R.string.elenco_viaggi_ordine_annullato), new Runnable() {
							
							@Override
							public void run() {
								
								downloadElencoViaggi();
							}
						});
					else showDownloadError();
				}
				else showDownloadError();
			}
			else showDownloadError();
		}
	}
	
	/**
	 * Same fields, language mapping and %20 replacement as genJson(), but with tipo
	 * "dettaglioCorsa" and the trip's abs value added. Spaces inside abs are replaced too.
	 */
	private String genJson(String abs) {
		
		SharedPreferences shPref = getSharedPreferences("it.jalrofen.roma.IlJalrofen.SHARED_PREFERENCES", MODE_PRIVATE);
		String mittente = shPref.getString("NUM_TEL","");
		String nome  = shPref.getString("NOME","");
		String cognome  = shPref.getString("COGNOME","");
		String language = "it";
		String lang = IlJalrofenSession.getInstance().getLanguage();
		if(lang!= null) {
			if(lang.equals("IT"))
				language = "it";
			else if(lang.equals("EN"))
				language = "en";
			else
				language = "it";
		}
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", Utility.getId(this));
			json.put("ver", "1.0");
			json.put("lang", language);
			json.put("mittente", mittente);
			json.put("username", nome+" "+cognome);
			json.put("oauth", "YOUR_OAUTH_TOKEN");
			json.put("tipo", "dettaglioCorsa");
			json.put("abs", abs);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		String result = "";
		if ( json != null)
			result = json.toString().replace(" ", "%20");

		return result;
	}

	/**
	 * Runs the detail request through the same spinner and JsonGet flow as the list download.
	 */
	@Override
	public void onDettaglioOrdine(final String abs) {
		
		String json = genJson(abs);
		
		startProgressDialog();
		
		JsonGet jsonGet = new JsonGet(new JsonGet.JsonGetCallback() {
			
			@Override
			public void run(JsonGet.HttpResponse httpResponse) {
				
				stopProgressDialog();
				onDettaglioOrdineFinish(httpResponse);
			}
		});
		jsonGet.execute(json);
	}
	
	/**
	 * Passes the current tab on so the booking screen can select the same one.
	 */
	@Override
	public void onEsplora() {
		
		Intent i = new Intent(this, PrenotaTaxiActivity.class);
		i.putExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", mTabPosition);
		startActivity(i);
	}

	/**
	 * The failure paths match onAnnullaOrdineFinish, again with no catch. On success, title,
	 * indirizzo, localita and stato are joined one per line, and a null field appears as the text
	 * "null".
	 */
	private void onDettaglioOrdineFinish( JsonGet.HttpResponse httpResponse) {
		
		if ( null == httpResponse)
			showDownloadError();
		else {
			if ( httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				String json = httpResponse.getResponse();
				
				if ( json.startsWith("{\"esito\"")) {
					
					Gson gson = new GsonBuilder().create();
					Taxi.DettaglioCorsa response = gson.fromJson(json, Taxi.DettaglioCorsa.class);
					
					if ( response.isEsito()) {
						
						String msg = response.getParametri().getTitle() + "\n" + 
								response.getParametri().getIndirizzo() + "\n" +  
								response.getParametri().getLocalita() + "\n" +  
								response.getParametri().getStato();
								
						showInfoDialog(msg, null);
					}
					else showDownloadError();
				}
				else showDownloadError();
			}
			else showDownloadError();
		}
	}
	
	/**
	 * OK-only dialog used for the "abs" message, the cancel confirmation and the trip detail. The
	 * runnable, if any, runs before the dismiss.
	 */
	private void showInfoDialog(String msg, final Runnable runnable) {
		
		final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
		dialog.setText(msg);
		dialog.setPositiveButton(this.getResources().getString(R.string.ok));
		dialog.setCallback(new YesNoDialogFragment.Callback() {
			
			@Override
			public void onPositiveButtonClick() {
				
				if ( null != runnable)
					runnable.run();
				
				dialog.dismiss();
			}
			
			@Override
			public void onNegativeButtonClick() {}
		});
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * Two-button dialog whose labels are the cancel-confirmation yes/no strings. Either runnable
	 * may be null, and both buttons dismiss the dialog after running theirs.
	 */
	private void showQuestionDialog( String msg, final Runnable positiveRunnale, final Runnable negativeRunnale) {
		
		final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
		dialog.setText(msg);
		dialog.setPositiveButton(this.getResources().getString(R.string.elenco_viaggi_conferma_eliminazione_yes));
		dialog.setNegativeButton(this.getResources().getString(R.string.elenco_viaggi_conferma_eliminazione_no));
		dialog.setCallback(new YesNoDialogFragment.Callback() {
			
			@Override
			public void onPositiveButtonClick() {
				
				if ( null != positiveRunnale)
					positiveRunnale.run();
				
				dialog.dismiss();
			}
			
			@Override
			public void onNegativeButtonClick() {
				
				if ( null != negativeRunnale)
					negativeRunnale.run();
				
				dialog.dismiss();
			}
		});
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * The map here is display only: clicks on info windows and map updates are ignored.
	 */
	@Override
	public void onInfoWindowClick(Entity entity) {}
	
	@Override
	public void onMapUpdate(LatLng mLatLng) {}
}
