/*
 * Runs the timetable screen. A search form sits in the container, a map is added in landscape, and
 * result fragments are pushed onto the back stack one after another. Each search callback starts a
 * worker thread that fetches a session token once, calls an XML-RPC service and unwraps its
 * "risposta" map into the shared mResult field. It then posts to the UI thread to either push the
 * next fragment through changeFragment or show a one-button dialog. mNumFragment counts the pushed
 * fragments so that back() and the home button can pop them and restore the header text. The
 * nested static classes read typed values out of the untyped maps the service returns.
 */
package it.jalrofen.roma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.fragment.DateTimePickerFragment;
import it.jalrofen.roma.fragment.DettaglioOrariFragment;
import it.jalrofen.roma.fragment.DettaglioPercorsoFragment;
import it.jalrofen.roma.fragment.NavigationDrawerFragment;
import it.jalrofen.roma.fragment.NavigationTabFragment;
import it.jalrofen.roma.fragment.OrariFragment;
import it.jalrofen.roma.fragment.OrariMapFragment;
import it.jalrofen.roma.fragment.RisultatiOrariFragment;
import it.jalrofen.roma.fragment.RisultatiPalineFragment;
import it.jalrofen.roma.fragment.RisultatiPercorsiFragment;
import it.jalrofen.roma.fragment.YesNoDialogFragment;
import it.jalrofen.roma.roboguice.RoboActionBarActivity;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import roboguice.inject.InjectView;

public class OrariActivity extends RoboActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        OrariFragment.OrariCallback, RisultatiPercorsiFragment.RisultatiPercorsiCallback,
        RisultatiPalineFragment.RisultatiPalineCallback, RisultatiOrariFragment.RisultatiOrariCallback,
        DettaglioPercorsoFragment.DettaglioPercorsoCallback, DateTimePickerFragment.DateTimePickerCallback {

    private DrawerLayout mDrawerLayout;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private ActionBar mActionBar;

    /**
     * Header title, switched between the search title and the results titles as fragments are
     * pushed and popped.
     */
    @InjectView(R.id.activity_orari_headerttext)
    private TextView mHeaderTextView;

    /**
     * Set to true in onCreate. While it is true, the home icon shows a back arrow and the drawer
     * stays locked closed even when only the search form is showing.
     */
    private boolean mEnableBack;
    private DatabaseAccess mDatabaseAccess;
    /**
     * Number of fragments pushed by changeFragment and not yet popped by back(); 0 means the
     * search form is showing.
     */
    private int mNumFragment;
    /**
     * Tab index taken from the launching intent and reapplied in onResume; it stays 0 when the
     * extra is absent.
     */
    private int mTabPosition;
    private ProgressDialog mSpinnerProgressDialog;
    /**
     * Session token from retriveToken. The first service call fetches it and later calls reuse it
     * for the life of this activity instance.
     */
    private String mToken;
    /**
     * Latest unwrapped service response. Worker threads write it, and the UI runnables they post
     * read it when building the next fragment. Each request resets it to an empty map before its
     * thread starts.
     */
    private HashMap<String, Object> mResult;
    private OrariFragment mOrariFragment;
    /**
     * Last predictions fragment created. It is kept so that a new predictions fetch can refresh
     * its list in place while it is still attached, instead of pushing a second copy.
     */
    private RisultatiOrariFragment risultatiOrariFragment;
    /**
     * Set only in landscape with a connection; otherwise it stays null.
     */
    private OrariMapFragment mMapFragment;

    /**
     * Shared session singleton that supplies the connection flag and the language used by the
     * service calls.
     */
    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orari);

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is optional; without it the tab index keeps its default of 0.
            if (intent.hasExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION"))
                mTabPosition = intent.getIntExtra("it.jalrofen.roma.IlJalrofen.TAB_POSITION", 0);
        }

        mEnableBack = true;

        mDatabaseAccess = DatabaseAccess.getInstance(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_menu_rootlayout);
        if (mDrawerLayout != null) {
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);

            mNavigationDrawerFragment.setUp(R.id.navigation_drawer_fragment, mDrawerLayout);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.actionbar, null);
        // The logo in the custom action bar view returns to HomeActivity. FLAG_ACTIVITY_CLEAR_TOP
        // closes the activities above it when it is already in the task.
        ImageView image = (ImageView) rootView.findViewById(R.id.action_bar_image);
        if (image != null)
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrariActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        // MATCH_PARENT in both directions lets the custom view fill the whole action bar, which is
        // what Utility.centerAppIcon then works on.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(rootView, params);

        // With the back mode on, the icon becomes an arrow and the drawer is locked so it cannot
        // be swiped open over the search form.
        if (mEnableBack) {
            mActionBar.setIcon(R.drawable.arrow_back);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        Utility.centerAppIcon(rootView, this);

        mHeaderTextView.setText(R.string.orari);

        // The spinner cannot be cancelled by touch or back press. The request threads are the only
        // way it closes, through stopProgressDialog.
        mSpinnerProgressDialog = new ProgressDialog(this);
        mSpinnerProgressDialog.setIndeterminate(false);
        mSpinnerProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerProgressDialog.setCanceledOnTouchOutside(false);
        mSpinnerProgressDialog.setCancelable(false);

        // On first creation the search form is added under the tag "orari". After recreation the
        // fragment manager has already restored it, so it is only looked up by that tag.
        if (savedInstanceState == null) {
            mOrariFragment = OrariFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mOrariFragment, "orari").commit();
        } else
            mOrariFragment = (OrariFragment) getSupportFragmentManager().findFragmentByTag("orari");

        // after a recreation the fragment manager has restored the map
        if (getResources().getBoolean(R.bool.landscape) && session.getConnection()) {
            // findFragmentById returns the restored map if there is one, so a new map is added
            // only when none exists. In portrait or without a connection no map is created and
            // mMapFragment stays null.
            mMapFragment = (OrariMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mMapFragment == null) {
                mMapFragment = OrariMapFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.map, mMapFragment).commit();
            }
        }

        // The same tracking string is passed as every label to both tracking helpers.
        String tracking = getResources().getString(R.string.tracking_orari);
        Utility.trackForGoogleAnalytics(this, tracking);
        Utility.trackForShinyStat(this, tracking, tracking, tracking);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the saved tab on every resume, so the tab bar keeps pointing at this screen
        // after returning from elsewhere.
        NavigationTabFragment fragment = (NavigationTabFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_tab);
        fragment.setCurrentTab(mTabPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so the offline dialog can appear again each time the screen
        // comes back to the foreground.
        if (!session.getConnection() || !Utility.isNetworkOnline(this))
            showDialog(getString(R.string.no_rete_oraribus), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.orari, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        int id = item.getItemId();
        // Home pops a result fragment when one is pushed, otherwise acts as back while back mode
        // is on. Only when neither applies does control fall through to the default case.
        switch (id) {
            case android.R.id.home:
                if (mNumFragment != 0) {
                    back();
                    break;
                } else if (mEnableBack) {
                    onBackPressed();
                    break;
                }
                // otherwise handled by the default case
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    @Override
    public void onBackPressed() {
        // Back presses unwind pushed result fragments first, through back(), and leave the
        // activity only when the search form is showing.
        if (mNumFragment != 0) {
            back();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps mNumFragment and the header in step with the back stack. Example: with two fragments
     * pushed, the count drops to 1 and the header keeps the results title; at 0 it reverts to the
     * search title.
     */
    private void back() {
        mNumFragment--;

        if (mNumFragment == 0) {
            if (!mEnableBack) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mActionBar.setIcon(R.drawable.menu_icon);
            }
            mHeaderTextView.setText(R.string.orari);
        } else
            mHeaderTextView.setText(R.string.orari_risultati);

        // Pops the back-stack entry added by changeFragment, restoring the previous fragment.
        super.onBackPressed();
    }

    /**
     * Pushes a fragment over the container. runOnUiThread runs the body at once when already on
     * the UI thread and posts it otherwise. Each call adds exactly one back-stack entry and one to
     * mNumFragment, which back() relies on to stay in step.
     */
    private void changeFragment(final Fragment fragment, final String tagName, final int idString) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mNumFragment++;
                mHeaderTextView.setText(idString);
                mActionBar.setIcon(R.drawable.arrow_back);

                // replace plus addToBackStack means the popped transaction brings back the
                // fragment that was replaced.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment).addToBackStack(tagName).commit();
            }
        });
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, so nothing is done when no view holds
        // focus.
        View focus = getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private void startProgressDialog() {
        // The message is set before every show because the single dialog instance is reused across
        // requests.
        mSpinnerProgressDialog.setMessage(getResources().getString(R.string.attendere_prego));
        mSpinnerProgressDialog.show();
    }

    private void stopProgressDialog() {
        mSpinnerProgressDialog.dismiss();
    }

    /**
     * Shows a dialog with only a positive button. The optional runnable runs before the dialog is
     * dismissed; every caller in this class passes null.
     */
    private void showDialog(String msg, final Runnable runnable) {
        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
        dialog.setText(msg);
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.setCallback(new YesNoDialogFragment.Callback() {

            @Override
            public void onPositiveButtonClick() {
                if (runnable != null)
                    runnable.run();

                dialog.dismiss();
            }

            // No negative button is set, so this callback has nothing to do.
            @Override
            public void onNegativeButtonClick() {
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    // Obtains the session token required by the other service calls
    private void retriveToken() throws Exception {
        // Uses a shorter timeout (10) than the search clients (60). Any failure propagates to the
        // caller's catch blocks, so no later service call in that request runs without a token.
        XMLRPCClient client = new XMLRPCClient(new URL("http://muovi.roma.it/ws/xml/autenticazione/1"));
        client.setTimeout(10);
        mToken = (String) client.call("autenticazione.Accedi",
                "YOUR_API_KEY", "");
    }

    @Override
    public void onTimeSet(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
        // Forwards the picked date and time to the search form, which owns the departure value.
        mOrariFragment.onTimeSet(year, month, dayOfMonth, hourOfDay, minute);
    }

    @Override
    public void onScegliOrario() {
        DialogFragment newFragment = new DateTimePickerFragment();
        // setCancelable(false) stops back presses and outside touches from dismissing the picker.
        newFragment.setCancelable(false);
        newFragment.show(getSupportFragmentManager(), DateTimePickerFragment.class.getName());
    }

    /**
     * Runs the free-text search and routes on the reply: a single stop goes straight to
     * predictions, a stop list or a route list opens the matching results fragment, and anything
     * else shows an error dialog. Offline, it shows the no-network dialog and starts no thread.
     */
    @Override
    public void onCercaClick(final String query, final Calendar dataPartenza) {
        closeKeyboard();
        if (session.getConnection() && Utility.isNetworkOnline(this)) {
            startProgressDialog();
            mResult = new HashMap<String, Object>();

            new Thread() {
                // Tells the finally block whether to close the spinner; the stop branch clears it
                // because it hands the spinner over to the predictions request.
                boolean stopProgressDialog = true;

                public void run() {
                    try {
                        if (mToken == null)
                            retriveToken();

                        // FLAGS_NIL accepts nil values in the reply and FLAGS_DEFAULT_TYPE_STRING
                        // reads untyped values as strings.
                        XMLRPCClient client = new XMLRPCClient(new URL("http://muovi.roma.it/ws/xml/paline/7"), XMLRPCClient.FLAGS_NIL | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
                        client.setTimeout(60);

                        //client request
                        mResult = (HashMap<String, Object>) client.call("paline.SmartSearch", mToken,
                                query);

                        // If the reply or its "risposta" entry is null, no branch runs: the
                        // finally block only closes the spinner and nothing else is shown.
                        if (mResult != null && mResult.get("risposta") != null) {
                            //unwrap xmlrpc
                            mResult = (HashMap<String, Object>) mResult.get("risposta");
                            // A missing "errore" entry makes this unboxing throw
                            // NullPointerException, which ends in the generic error dialog.
                            Boolean error = (Boolean) mResult.get("errore");

                            if (error) {
                                throw new AtacNoResultException("ATAC Service: no results found");
                            } else {
                                // A missing "tipo" makes the equals call below throw, which also
                                // ends in the generic error dialog.
                                String tipo = (String) mResult.get("tipo");
                                Object[] paline = (Object[]) mResult.get(PalinaExtra.TYPE);
                                Object[] percorsi = (Object[]) mResult.get(Percorso.TYPE);
                                // The order of checks matters: a "Palina" type wins even when stop
                                // or route lists are present, and routes are used only when the
                                // stop list is null or empty.
                                if (tipo.equals("Palina")) {
                                    // The spinner is closed here because onPrevisioniClick opens
                                    // it again. Clearing the flag keeps the finally block of this
                                    // thread from closing the spinner of that next request.
                                    stopProgressDialog = false;
                                    stopProgressDialog();
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The predictions request needs only a Palina built
                                            // from the raw query, with the remaining constructor
                                            // arguments null or -1.
                                            RisultatiPalineFragment.Palina palina =
                                                    new RisultatiPalineFragment.Palina(query, null, -1, null, null);
                                            onPrevisioniClick(palina, dataPartenza);
                                        }
                                    });
                                } else if (paline != null && paline.length > 0) {
                                    //representing the next fragment.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // mResult is read when the runnable runs, so it passes
                                            // the unwrapped reply set earlier by this thread.
                                            RisultatiPalineFragment risultatiPalineFragment =
                                                    RisultatiPalineFragment.newInstance(mResult, dataPartenza);

                                            changeFragment(risultatiPalineFragment, RisultatiPalineFragment.class.getName(),
                                                    R.string.orari_risultati);
                                        }
                                    });
                                } else if (percorsi != null && percorsi.length > 0) {
                                    //representing the next fragment.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RisultatiPercorsiFragment risultatiPercorsiFragment =
                                                    RisultatiPercorsiFragment.newInstance(mResult, dataPartenza);

                                            changeFragment(risultatiPercorsiFragment,
                                                    RisultatiPercorsiFragment.class.getName(), R.string.orari_risultati);
                                        }
                                    });
                                } else
                                    throw new AtacNoResultException("ATAC Service: no results found");
                            }
                        }
                    } catch (XMLRPCException e) {
                        e.printStackTrace();
                        final String messaggioToast;

                        // A transport failure is reported as a generic error while the network
                        // looks up, and as the no-network message otherwise.
                        if (session.getConnection() && Utility.isNetworkOnline(OrariActivity.this)) {
                            messaggioToast = getResources().getString(R.string.errore_bt_generico);
                        } else {
                            messaggioToast = getResources().getString(R.string.no_rete_oraribus);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(messaggioToast, null);
                            }
                        });
                    } catch (AtacNoResultException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getString(R.string.errore_bt_errore_input), null);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getString(R.string.errore_bt_generico), null);
                            }
                        });
                    } finally {
                        // Closes the spinner on every outcome except the hand-off to predictions.
                        if (stopProgressDialog)
                            stopProgressDialog();
                    }
                }
            }.start();
        } else
            showDialog(getString(R.string.no_rete_oraribus), null);
    }

    /**
     * Loads the detail of one route for the chosen departure day and pushes a detail fragment. It
     * fails with the no-arrivals message when the route list in the reply is missing or empty.
     */
    @Override
    public void onPercorsoSelected(final String idPercorso, final Calendar dataPartenza) {
        startProgressDialog();
        mResult = new HashMap<String, Object>();

        new Thread() {
            public void run() {
                try {
                    if (mToken == null)
                        retriveToken();

                    XMLRPCClient client = new XMLRPCClient(new URL("http://muovi.roma.it/ws/xml/paline/7"), XMLRPCClient.FLAGS_NIL | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
                    client.setTimeout(60);

                    // The departure is formatted with the year-month-day pattern for the service
                    // date argument.
                    String dateTime = Utility.formatHour(dataPartenza.getTime(), "yyyy-MM-dd");

                    // Maps the session language to the service code: "EN" gives "en", while "IT",
                    // any other value or null gives "it".
                    String lang = "it";
                    String language = IlJalrofenSession.getInstance().getLanguage();
                    if (language != null) {
                        if (language.equals("IT")) {
                            lang = "it";
                        } else if (language.equals("EN")) {
                            lang = "en";
                        } else {
                            lang = "it";
                        }
                    }

                    // Arguments in the order the call takes them: token, route id, an empty
                    // string, date, language.
                    mResult = (HashMap<String, Object>) client.call("paline.Percorso", mToken,
                            idPercorso, "", dateTime, lang);

                    if (mResult != null && mResult.get("risposta") != null) {
                        //unwrap xmlrpc
                        mResult = (HashMap<String, Object>) mResult.get("risposta");

                        Object[] percorsi = (Object[]) mResult.get(Percorso.TYPE);

                        // A reply without the route list goes to the no-results dialog. A reply
                        // without "risposta" only closes the spinner.
                        if (percorsi != null && percorsi.length != 0) {
                            //representing the next fragment.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DettaglioPercorsoFragment dettaglioPercorsoFragment =
                                            DettaglioPercorsoFragment.newInstance(mResult, dataPartenza);

                                    changeFragment(dettaglioPercorsoFragment,
                                            DettaglioPercorsoFragment.class.getName(), R.string.orari_risultati);
                                }
                            });
                        } else
                            throw new AtacNoResultException("ATAC Service: no results found");
                    }
                } catch (XMLRPCException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.errore_bt_generico), null);
                        }
                    });
                } catch (AtacNoResultException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.errore_bt_no_arrivi), null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.errore_bt_generico), null);
                        }
                    });
                } finally {
                    stopProgressDialog();
                }
            }
        }.start();
    }

    @Override
    public void onLineaSelected(String idLinea, Calendar dataPartenza) {
        // A picked line is handled as a new free-text search with the line id as the query.
        onCercaClick(idLinea, dataPartenza);
    }

    /**
     * Shows predictions for a stop, reusing an attached results fragment by refreshing its list
     * instead of pushing a duplicate.
     */
    private void startRisultatiPalineFragment(final RisultatiPalineFragment.Palina palina,
                                              final Calendar dataPartenza) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs committed but pending transactions first, so isAdded reflects a fragment
                // pushed a moment earlier.
                getSupportFragmentManager().executePendingTransactions();
                if (risultatiOrariFragment != null && risultatiOrariFragment.isAdded()) {
                    risultatiOrariFragment.updateList(mResult);
                } else {
                    //representing the next fragment.
                    risultatiOrariFragment = RisultatiOrariFragment.newInstance(mResult, palina, dataPartenza);

                    changeFragment(risultatiOrariFragment, RisultatiOrariFragment.class.getName(),
                            R.string.orari_tempo_reale);
                }
            }
        });
    }

    @Override
    public void onPrevisioniClick(final RisultatiPalineFragment.Palina palina, final Calendar dataPartenza) {
        startProgressDialog();
        mResult = new HashMap<String, Object>();

        new Thread() {
            public void run() {
                try {
                    if (mToken == null)
                        retriveToken();

                    XMLRPCClient client = new XMLRPCClient(new URL("http://muovi.roma.it/ws/xml/paline/7"), XMLRPCClient.FLAGS_NIL | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
                    client.setTimeout(60);

                    String lang = "it";
                    String language = IlJalrofenSession.getInstance().getLanguage();
                    if (language != null) {
                        if (language.equals("IT")) {
                            lang = "it";
                        } else if (language.equals("EN")) {
                            lang = "en";
                        } else {
                            lang = "it";
                        }
                    }

                    // The stop id comes from the Palina passed in; when it comes from onCercaClick
                    // it is built from the search query.
                    String palinaId = palina.getIdPalina();

                    mResult = (HashMap<String, Object>) client.call("paline.Previsioni", mToken,
                            palinaId, lang);

                    if (mResult != null && mResult.get("risposta") != null) {
                        //unwrap xmlrpc
                        mResult = (HashMap<String, Object>) mResult.get("risposta");

                        Object[] previsioni = (Object[]) mResult.get(Previsioni.TYPE);
                        if (previsioni != null && previsioni.length != 0) {
                            // Called from the worker thread; the helper posts its work to the UI
                            // thread, where it reads mResult as set above.
                            startRisultatiPalineFragment(palina, dataPartenza);
                        } else
                            throw new AtacNoResultException("ATAC Service: no results found");
                    }
                } catch (XMLRPCException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.errore_btl_generico), null);
                        }
                    });
                } catch (AtacNoResultException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.errore_btl_no_arrivi), null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.errore_btl_generico), null);
                        }
                    });
                } finally {
                    stopProgressDialog();
                }
            }
        }.start();
    }

    @Override
    public void onDettaglioOrari(final HashMap[] orariPartenza, final Calendar dataPartenza) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DettaglioOrariFragment dettaglioOrariFragment =
                        DettaglioOrariFragment.newInstance(orariPartenza, dataPartenza);

                changeFragment(dettaglioOrariFragment, DettaglioPercorsoFragment.class.getName(),
                        R.string.orari_risultati);
            }
        });
    }

    @Override
    public void addMarker(String title, String snippet, LatLng position) {
        mMapFragment.addMarker(title, snippet, position);
    }

    @Override
    public void clearMap() {
        mMapFragment.clearMap();
    }

    /**
     * Marks a well-formed reply that carries no usable data. It is caught separately so the user
     * gets a "no results" message instead of the generic one.
     */
    private class AtacNoResultException extends Exception {

        private AtacNoResultException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Reads one arrival entry of a predictions reply, stored as a list under TYPE. Each getter
     * casts the raw value, so String getters return null for a missing key, while the boolean and
     * int getters throw NullPointerException when unboxing a missing one.
     */
    public static class Previsioni {

        public final static String TYPE = "arrivi";

        public static String getIdPalina(HashMap map) {
            return (String) map.get("id_palina");
        }

        public static String getLinea(HashMap map) {
            return (String) map.get("linea");
        }

        public static String getNomePalina(HashMap map) {
            return (String) map.get("nome_palina");
        }

        public static boolean getNonMonitorata(HashMap map) {
            return (Boolean) map.get("non_monitorata");
        }

        public static boolean getNessunAutobus(HashMap map) {
            return (Boolean) map.get("nessun_autobus");
        }

        public static boolean getDisabilitata(HashMap map) {
            return (Boolean) map.get("disabilitata");
        }

        public static String getIdNews(HashMap map) {
            return (String) map.get("id_news");
        }

        public static String getDestinazione(HashMap map) {
            return (String) map.get("destinazione");
        }

        public static String getCarteggi(HashMap map) {
            return (String) map.get("carteggi");
        }

        public static String getCarteggiDec(HashMap map) {
            return (String) map.get("carteggi_dec");
        }

        public static String getCapolinea(HashMap map) {
            return (String) map.get("capolinea");
        }

        public static String getPartenza(HashMap map) {
            return (String) map.get("partenza");
        }

        public static String getAnnuncio(HashMap map) {
            return (String) map.get("annuncio");
        }

        public static boolean getMeb(HashMap map) {
            return (Boolean) map.get("meb");
        }

        public static boolean getPedana(HashMap map) {
            return (Boolean) map.get("pedana");
        }

        public static boolean getMoby(HashMap map) {
            return (Boolean) map.get("moby");
        }

        public static boolean getAria(HashMap map) {
            return (Boolean) map.get("aria");
        }

        public static boolean getACapolinea(HashMap map) {
            return (Boolean) map.get("a_capolinea");
        }

        public static boolean getInArrivo(HashMap map) {
            return (Boolean) map.get("in_arrivo");
        }

        /**
         * Unboxes an Integer, so a missing wait time or a value of another numeric type makes this
         * throw.
         */
        public static int getTempoAttesa(HashMap map) {
            return (Integer) map.get("tempo_attesa");
        }

        public static String getDistanzaFermate(HashMap map) {
            return (String) map.get("distanza_fermate");
        }

        public static int getIdVeicolo(HashMap map) {
            return (Integer) map.get("id_veicolo");
        }
    }

    /**
     * Reads the per-hour departure maps of a timetable, where each map holds an hour label and the
     * list of its minutes.
     */
    public static class OrarioPartenza {
        public final static String TYPE = "orari_partenza";

        public static String getOra(HashMap map) {
            return (String) map.get("ora");
        }

        /**
         * Copies the untyped minutes array into a String array. A missing "minuti" entry throws at
         * tmp.length, and an element that is not a String fails the cast.
         */
        public static String[] getMinuti(HashMap map) {
            Object[] tmp = (Object[]) map.get("minuti");
            String[] minuti = new String[tmp.length];
            for (int i = 0; i < tmp.length; i++)
                minuti[i] = (String) tmp[i];
            return minuti;
        }

        /**
         * Reads indices 0 to 23, one map per hour, and returns true at the first hour with any
         * minute. An array shorter than 24 throws ArrayIndexOutOfBoundsException.
         */
        public static boolean checkPartenze(HashMap<String, Object>[] map) {
            for (int i = 0; i < 24; i++) {
                String[] minuti = OrariActivity.OrarioPartenza.getMinuti(map[i]);
                if (minuti.length != 0)
                    return true;
            }
            return false;
        }

        /**
         * The hour is used directly as the array index, so hour 14 reads map[14].
         */
        public static String[] getMinutiInThisHour(HashMap<String, Object>[] map, int ora) {
            return OrariActivity.OrarioPartenza.getMinuti(map[ora]);
        }

        /**
         * Debug text of one hour entry.
         */
        public static String dump(HashMap map) {
            return "ora: " + map.get("ora") + "\n" + "minuti: " + getMinuti(map) + "\n";
        }
    }

    /**
     * Reads one stop entry of a route reply, listed under TYPE.
     */
    public static class Fermata {
        public final static String TYPE = "fermate";

        public static String getIdPalina(HashMap map) {
            return (String) map.get("id_palina");
        }

        public static String getNome(HashMap map) {
            return (String) map.get("nome");
        }

        public static String getNomeRicapitalizzato(HashMap map) {
            return (String) map.get("nome_ricapitalizzato");
        }

        /**
         * Unboxes an Integer, so a missing traffic state throws NullPointerException.
         */
        public static int getStatoTraffico(HashMap map) {
            return (Integer) map.get("stato_traffico");
        }

        public static String dump(HashMap map) {
            return "id_palina: " + map.get("id_palina") + "\n" +
                    "nome: " + map.get("nome") + "\n" +
                    "nome_ricapitalizzato: " + map.get("nome_ricapitalizzato") + "\n" +
                    "stato_traffico: " + map.get("stato_traffico") + "\n";
        }
    }

    /**
     * Reads one route entry; TYPE is the key onCercaClick and onPercorsoSelected check for a
     * non-empty route list. The Boolean getters return the boxed value, so a missing flag comes
     * back as null instead of throwing.
     */
    public static class Percorso {
        public final static String TYPE = "percorsi";

        public static String getIdPercorso(HashMap map) {
            return (String) map.get("id_percorso");
        }

        public static String getIdLinea(HashMap map) {
            return (String) map.get("id_linea");
        }

        public static Boolean getMonitorata(HashMap map) {
            return (Boolean) map.get("monitorata");
        }

        public static Boolean getAbilitata(HashMap map) {
            return (Boolean) map.get("abilitata");
        }

        public static String getCarteggio(HashMap map) {
            return (String) map.get("carteggio");
        }

        public static String getCarteggioDec(HashMap map) {
            return (String) map.get("carteggio_dec");
        }

        public static String getDescrizione(HashMap map) {
            return (String) map.get("descrizione");
        }

        public static String getDirezione(HashMap map) {
            return (String) map.get("direzione");
        }

        public static String dump(HashMap map) {
            return "id_percorso: " + map.get("id_percorso") + "\n" +
                    "id_linea: " + map.get("id_linea") + "\n" +
                    "monitorata: " + map.get("monitorata") + "\n" +
                    "abilitata: " + map.get("abilitata") + "\n" +
                    "carteggio: " + map.get("carteggio") + "\n" +
                    "carteggio_dec: " + map.get("carteggio_dec") + "\n" +
                    "descrizione: " + map.get("descrizione") + "\n" +
                    "direzione: " + map.get("direzione") + "\n";
        }
    }

    /**
     * Reads one line entry of the list that PalinaExtra.getLineeInfo returns.
     */
    public static class LineaInfo {
        public final static String TYPE = "linee_info";

        public static String getIdLinea(HashMap map) {
            return (String) map.get("id_linea");
        }

        public static String getDirezione(HashMap map) {
            return (String) map.get("direzione");
        }
    }

    /**
     * Reads one stop entry of a search reply. onCercaClick uses TYPE to check for a non-empty stop
     * list.
     */
    public static class PalinaExtra {
        public final static String TYPE = "paline_extra";

        public static String getIdPalina(HashMap map) {
            return (String) map.get("id_palina");
        }

        public static String getNome(HashMap map) {
            return (String) map.get("nome");
        }

        public static Boolean getNascosta(HashMap map) {
            return (Boolean) map.get("nascosta");
        }

        /**
         * Accepts either number type from the reply: 250.5 stays 250.5, the Integer 250 becomes
         * 250.0, and a missing or other value gives -1.0.
         */
        public static Double getDistanza(HashMap map) {
            Object val = map.get("distanza");
            return (val instanceof Double) ? (Double) val : (val instanceof Integer) ? new Double((Integer) val) : new Double(-1.0);
        }

        /**
         * Returns the raw array of line maps, to be read with LineaInfo; it is null when the key
         * is absent.
         */
        public static Object[] getLineeInfo(HashMap map) {
            return (Object[]) map.get("linee_info");
        }

        /**
         * Copies the untyped array into Strings. A missing "linee_extra" entry throws at
         * tmp.length.
         */
        public static String[] getLineeExtra(HashMap map) {
            Object[] tmp = (Object[]) map.get("linee_extra");
            String[] linee = new String[tmp.length];
            for (int i = 0; i < tmp.length; i++)
                linee[i] = (String) tmp[i];
            return linee;
        }
    }
}
