/*
 * Shows the detail screen for one entity. newInstance stores the entity and a photo flag in the
 * fragment arguments, and onCreateView reads them back, loads the related entities, the favourite
 * record and the first gallery row from the database, and inflates one row per related entity.
 * onViewCreated then fills each section and hides any section whose data is missing. All button
 * taps go through one onClick switch, which either toggles the favourite locally or hands the
 * entity to the host activity through EntityCallbacks, bound in onAttach.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import it.jalrofen.roma.R;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.model.FavouriteEntity;
import it.jalrofen.roma.model.Gallery;
import it.jalrofen.roma.model.Schedule;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.session.IlJalrofenSession;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import roboguice.inject.InjectView;

/**
 * The fragment is the click listener for every button wired in onViewCreated. The host activity
 * must implement EntityCallbacks, because the click handlers call it without a null check.
 */
public class EntityFragment extends RoboActionBarFragment implements View.OnClickListener {
    /**
     * Argument keys written by newInstance and read by onCreateView; both sides must use the same
     * strings.
     */
    private static final String ENTITY = "entity";
    private static final String FOTO_PRESENTE = "foto_presente";

    /**
     * The shown code reads these injected views only in onViewCreated, after its super call, and
     * in click handlers. onCreateView looks up its own views on the inflated root instead.
     */
    @InjectView(R.id.fragment_entity_image) ImageView mImageView;
    @InjectView(R.id.fragment_entity_gallery) ImageView mGalleryImageView;
    @InjectView(R.id.fragment_entity_sharebutton) ImageButton mShareButton;
    @InjectView(R.id.fragment_entity_name) TextView mEntityNameTextView;
    @InjectView(R.id.fragment_entity_description) WebView mEntityDescriptionWebView;
    @InjectView(R.id.fragment_entity_ratingbar) RatingBar mRatingBar;
    @InjectView(R.id.fragment_entity_address) TextView mAddressView;
    @InjectView(R.id.fragment_entity_button_favourites) ImageButton mFavouritesButton;
    @InjectView(R.id.fragment_entity_relatedlayout) LinearLayout mRelatedLayout;
    @InjectView(R.id.fragment_entity_website) TextView mWebsiteTextview;
    @InjectView(R.id.fragment_entity_websitelayout) LinearLayout mWebsiteLayout;
    @InjectView(R.id.fragment_entity_terzariga) TextView mTerzaRigaTextView;
    @InjectView(R.id.item_entitylist_distance) TextView mDistanceTextView;
    @InjectView(R.id.fragment_entity_buttonprenota) ImageButton mPrenotaButton;
    @InjectView(R.id.fragment_entity_buttonnavigatore) ImageButton mNavigationButton;
    @InjectView(R.id.fragment_entity_button_gallery) ImageButton mGalleryButton;
    @InjectView(R.id.fragment_entity_buttontelefono) ImageButton mPhoneButton;
    @InjectView(R.id.fragment_entity_orarilist) LinearLayout mOrariLayout;
    @InjectView(R.id.fragment_entity_buttoncalendario) ImageButton mCalendarioButton;
    @InjectView(R.id.fragment_entity_data) TextView mDataEventoTextView;
    @InjectView(R.id.fragment_entity_fotogallerylayout) LinearLayout mFotoGalleryLayout;
    @InjectView(R.id.fragment_entity_recommendedImage) TextView mRecommendedImage;

    /**
     * Filled once in onCreateView from the arguments and the database, then read by onViewCreated
     * and the click handlers.
     */
    private DatabaseAccess databaseAccess;
    private Entity mEntity;
    /**
     * When false, the header image is hidden and never loaded; when the key is absent from the
     * arguments it reads as true.
     */
    private boolean mFotoPresente;
    private Gallery mGallery;
    /**
     * Non-null exactly while the entity is stored as a favourite. manageFavouriteEntity flips it
     * together with the icon.
     */
    private FavouriteEntity mFavouriteEntity;
    private Toast mToast;
    /**
     * Kept after onCreateView so onViewCreated can hide the related section when it is null or
     * empty.
     */
    private List<Entity> mRelatedEntityList;
    /**
     * Rows are removed from the head as they are drawn, so after onViewCreated the list is empty.
     */
    private List<Schedule> mScheduleList;

    private EntityCallbacks entityCallbacks;
    private IlJalrofenSession session = IlJalrofenSession.getInstance();

    /**
     * Passes the entity through arguments, not constructor parameters, so the system can restore
     * it when it recreates the fragment. putSerializable requires Entity to be Serializable for
     * this to compile.
     */
    public static EntityFragment newInstance(Entity entity, boolean fotoPresente) {

        EntityFragment entityFragment = new EntityFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ENTITY, entity);
        bundle.putBoolean(FOTO_PRESENTE, fotoPresente);
        entityFragment.setArguments(bundle);

        return entityFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entity, container, false);

        // Every lookup in this class goes through this database helper, taken from its getInstance
        // factory with the activity as context.
        this.databaseAccess = DatabaseAccess.getInstance(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing entity is replaced by an empty one so the getters used later do not hit
            // null. The photo flag defaults to true.
            mEntity = (Entity) bundle.getSerializable(ENTITY);
            if (mEntity == null) {
                mEntity = new Entity();
            }
            mFotoPresente = bundle.getBoolean(FOTO_PRESENTE, true);
        }

        // Related entities are looked up by this entity's id. Each non-null one becomes a row with
        // a name, a thumbnail and a click that asks the host to open it.
        mRelatedEntityList = getRelatedList();
        if (mRelatedEntityList != null) {
            for (final Entity entity : mRelatedEntityList) {
                if (entity == null) {
                    continue;
                }

                // The row is inflated with no parent, so the root layout attributes of the row are
                // ignored and the container supplies default layout params when the row is added.
                View view = this.getLayoutInflater(savedInstanceState).inflate(R.layout.item_relatedlist, null, false);
                if (view != null) {
                    // The container is looked up on the freshly inflated root each time, because
                    // the injected fields are not used at this stage.
                    LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.fragment_entity_relatedlist);

                    final TextView entityName = (TextView) view.findViewById(R.id.item_relatedlist_text);
                    final ImageView imageView = (ImageView) view.findViewById(R.id.item_relatedlist_image);

                    entityName.setText(entity.getNome());
                    // The thumbnail load gets the files directory path. On success the row
                    // switches to center crop and the entity is marked as having a photo; on
                    // failure it is marked as not having one. The flag lives on the same object
                    // that the row click later passes on.
                    Utility.loadImage(entity.getImageUrl(), getActivity().getFilesDir().getAbsolutePath(), "http://www.cityguide.example/?sez=JSON&p=getFoto&image=", imageView, new Utility.LoadImageCallback() {
                        @Override
                        public void onLoadComplete(Bitmap bitmap) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            entity.setFotoPresente(true);
                        }

                        @Override
                        public void onLoadFailed() {
                            entity.setFotoPresente(false);
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The host receives the very object whose photo flag the load callback
                            // updates, so the flag reflects the load if it has finished before the
                            // tap.
                            entityCallbacks.onRelatedItemClick(entity);
                        }
                    });
                    linearLayout.addView(view);
                }
            }
        }

        // Both lookups run here, before onViewCreated, which uses them to pick the star icon and
        // to show or hide the gallery section.
        mFavouriteEntity = getFavouriteEntity();
        mGallery = databaseAccess.getFirstGalleryByEntityId(mEntity.getId());

        return rootView;
    }

    private FavouriteEntity getFavouriteEntity() {
        return databaseAccess.getFavouriteEntity(mEntity.getId());
    }

    private List<Entity> getRelatedList() {
        return databaseAccess.getRelatedEntityByEntityId(mEntity.getId());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The super call runs before any injected view is touched below.
        super.onViewCreated(view, savedInstanceState);

        // Telefono
        if (mEntity.getTelefono() != null && mEntity.getTelefono().length() > 0) {
            // The third header line shows the phone number through a format string; with no number
            // it is hidden.
            mTerzaRigaTextView.setText(String.format(getResources().getString(R.string.telefono), mEntity.getTelefono()));
        } else {
            mTerzaRigaTextView.setVisibility(View.GONE);
        }

        // Data Evento
        if (mEntity.getEventoDal() != null) {
            // Only an entity with a start date counts as an event and keeps the calendar button.
            // When both ends are known, the booking button gives way to the date text. A start
            // with no end changes nothing, and no start date hides the calendar button.
            Date eventoDalDate = mEntity.getEventoDal();
            Date eventoAlDate = mEntity.getEventoAl();
            if (eventoDalDate != null && eventoAlDate != null) {
                mPrenotaButton.setVisibility(View.GONE);
                mDataEventoTextView.setVisibility(View.VISIBLE);
                // Same day prints one full date with the single-date format. Otherwise the range
                // format is used, and the start's precision depends on whether the two dates share
                // a month.
                if (DateUtils.isSameDay(eventoDalDate, eventoAlDate)) {
                    mDataEventoTextView.setText(String.format(getResources().getString(R.string.data_il), Utility.formatDate(eventoDalDate, "dd MMMM yyyy")));
                } else {
                    // Truncating to MONTH keeps the year, so only the same month of the same year
                    // prints the start as "dd" alone. For example, days 3 and 5 give "03" and "05
                    // MMMM yyyy". Any other pair prints the start as "dd MMMM", and only the end
                    // carries the year.
                    if (DateUtils.truncatedCompareTo(eventoDalDate, eventoAlDate, Calendar.MONTH) == 0) {
                        mDataEventoTextView.setText(String.format(view.getResources().getString(R.string.dal_al), Utility.formatDate(eventoDalDate, "dd"), Utility.formatDate(eventoAlDate, "dd MMMM yyyy")));
                    } else {
                        mDataEventoTextView.setText(String.format(view.getResources().getString(R.string.dal_al), Utility.formatDate(eventoDalDate, "dd MMMM"), Utility.formatDate(eventoAlDate, "dd MMMM yyyy")));
                    }
                }
            }
        } else {
            mCalendarioButton.setVisibility(View.GONE);
        }

        // Gallery / Calendario
        mGalleryButton.setOnClickListener(this);
        // Both buttons share this fragment's onClick. They are registered even when they have been
        // hidden above.
        mCalendarioButton.setOnClickListener(this);

        // Name
        if (mEntityNameTextView != null) {
            mEntityNameTextView.setText(mEntity.getNome());
        }

        // Image
        if (!mFotoPresente) {
            // The header image loads from an images subfolder of the files directory, while the
            // related thumbnails and the gallery image pass the files directory itself.
            mImageView.setVisibility(View.GONE);
        } else {
            File imagesDir = new File(getActivity().getFilesDir(), "images");
            Utility.loadImage(mEntity.getImageUrl(), imagesDir.getAbsolutePath(), "http://www.cityguide.example/?sez=JSON&p=getFoto&image=", mImageView);
            // The scale type is set right after the load starts, not in a callback, so it applies
            // whether or not the image arrives.
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Description
        String description = mEntity.getDescrizione();
        // The parts are joined in this order: other information, extra HTML, description. A blank
        // line goes between any two parts that are present, and null or empty parts are skipped so
        // no stray separator appears. For example, only extra HTML E and description D give
        // "E<br/><br/>D".
        String altreInformazioni = mEntity.getAltreInformazioni();
        String extraHtml = mEntity.getExtraHtml();
        String htmlContent = "";
        if (altreInformazioni != null && !altreInformazioni.equals("")) {
            htmlContent = htmlContent + altreInformazioni;
        }
        if (extraHtml != null && !extraHtml.equals("")) {
            if (htmlContent.length() > 0) {
                htmlContent = htmlContent + "<br/><br/>";
            }
            htmlContent = htmlContent + extraHtml;
        }
        if (description != null && !description.equals("")) {
            if (htmlContent.length() > 0) {
                htmlContent = htmlContent + "<br/><br/>";
            }
            htmlContent = htmlContent + description;
        }
        if (!htmlContent.equals("")) {
            // The combined HTML is loaded as it is, not as a data URL, with an explicit UTF-8
            // charset so accented text, "#" and "%" render correctly; with nothing to show the
            // WebView is hidden.
            mEntityDescriptionWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        } else {
            mEntityDescriptionWebView.setVisibility(View.GONE);
        }

        // Address
        String indirizzo = mEntity.getIndirizzo();
        // The address is appended to whatever text the view already holds. A street S and a city C
        // give "S - C".
        String citta = mEntity.getCitta();
        if (mAddressView != null) {
            if (indirizzo != null && indirizzo.length() > 0) {
                mAddressView.append(indirizzo + " - ");
            }
            if (citta != null && citta.length() > 0) {
                mAddressView.append(citta);
            }
        }

        // Favourites
        if (mFavouriteEntity == null) {
            // The icon reflects whether onCreateView found a favourite record for this entity id.
            setIconaNoPreferito();
        } else {
            setIconaPreferito();
        }
        mFavouritesButton.setOnClickListener(this);

        // Website
        String website = mEntity.getSito();
        // The website text also serves as the link: onClick forwards the text the TextView
        // displays as the URI.
        if (website != null && !website.equals("")) {
            mWebsiteTextview.setText(website);
            mWebsiteTextview.setOnClickListener(this);
        } else {
            mWebsiteLayout.setVisibility(View.GONE);
        }

        // Related
        if (mRelatedEntityList == null || mRelatedEntityList.size() == 0) {
            // The related section is hidden when the database gave no list or an empty one, since
            // no rows were added.
            mRelatedLayout.setVisibility(View.GONE);
        }

        // Distance
        if (mEntity.getDistance() != null && mEntity.getDistance() != Double.MAX_VALUE && !(mEntity.getDistance() > 100)) {
            // Shown only when known, not Double.MAX_VALUE, and not above 100. A value of exactly
            // 100.0 is shown; 100.5 is hidden.
            mDistanceTextView.setText(String.format(getResources().getString(R.string.distanza), mEntity.getDistance()));
        } else {
            mDistanceTextView.setVisibility(View.GONE);
        }

        // Navigation
        if (mEntity.getLat() != 0 && mEntity.getLng() != 0) {
            // Navigation needs both coordinates non-zero, so an entity with latitude or longitude
            // exactly 0 gets no button.
            mNavigationButton.setOnClickListener(this);
        } else {
            mNavigationButton.setVisibility(View.GONE);
        }

        // Rating
        if (mEntity.getStelle() > 0) {
            // Any rating above zero is shown; zero or less hides the bar.
            mRatingBar.setRating(mEntity.getStelle());
        } else {
            mRatingBar.setVisibility(View.GONE);
        }

        // Share
        mShareButton.setOnClickListener(this);

        // Phone
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The dial button appears only with a non-empty number and when some installed app
        // resolves ACTION_DIAL. Without a dialer app, resolveActivity returns null and the button
        // is hidden.
        if (mEntity.getTelefono() == null || mEntity.getTelefono().equals("") || intent.resolveActivity(getActivity().getPackageManager()) == null) {
            mPhoneButton.setVisibility(View.GONE);
        } else {
            mPhoneButton.setOnClickListener(this);
        }

        // Gallery
        mGalleryImageView.setOnClickListener(this);

        // The thumbnail comes from the first gallery row for the entity. A failed load switches to
        // CENTER, so the current drawable is shown unscaled. With no gallery row, both the section
        // and its button are hidden.
        if (mGallery != null) {
            Utility.loadImage(mGallery.getImage(), getActivity().getFilesDir().getAbsolutePath(), "http://www.cityguide.example/?sez=JSON&p=getFoto&image=", mGalleryImageView, new Utility.LoadImageCallback() {
                @Override
                public void onLoadComplete(Bitmap bitmap) {
                }

                @Override
                public void onLoadFailed() {
                    mGalleryImageView.setScaleType(ImageView.ScaleType.CENTER);
                }
            });
        } else {
            mFotoGalleryLayout.setVisibility(View.GONE);
            mGalleryButton.setVisibility(View.GONE);
        }

        // Recommended
        if (mEntity.getFlagConsigliato() == 0) {
            // The recommended badge stays visible for any non-zero flag.
            mRecommendedImage.setVisibility(View.GONE);
        }

        // Schedule: with a full week or more, keep only the entries from today to seven days ahead
        mScheduleList = getScheduleList(mEntity.getId());
        // Lists with fewer than seven rows are shown unfiltered. The window compares only the
        // start date, by calendar day, and includes both ends: with today as day D, rows starting
        // on D through D+7 are kept, eight days in all. Null rows are dropped, and the result is a
        // LinkedList, so removing from the head below is cheap.
        if (mScheduleList != null && mScheduleList.size() >= 7) {
            Calendar today = Calendar.getInstance();
            Date todayDate = today.getTime();
            List<Schedule> newScheduleList = new LinkedList<Schedule>();
            for (Schedule scheduleItem : mScheduleList) {
                if (scheduleItem == null) {
                    continue;
                }
                if (DateUtils.truncatedCompareTo(scheduleItem.getDal(), todayDate, Calendar.DATE) >= 0 && DateUtils.truncatedCompareTo(scheduleItem.getDal(), DateUtils.addDays(todayDate, 7), Calendar.DATE) <= 0) {
                    newScheduleList.add(scheduleItem);
                }
            }
            mScheduleList = newScheduleList;
        }
        if (mScheduleList != null && mScheduleList.size() > 0) {
            // These are the first and last day of the current year, used to spot rows valid all
            // year. Only month and day are set, so the time stays at now; that does not matter
            // because isSameDay compares dates only.
            Date primoGennaioDate;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);
            primoGennaioDate = c.getTime();

            Date trentunoDicembre;
            c = Calendar.getInstance();
            c.set(Calendar.MONTH, Calendar.DECEMBER);
            c.set(Calendar.DAY_OF_MONTH, 31);
            trentunoDicembre = c.getTime();

            // Each pass draws one row from the head entry and removes it. An open entry also
            // removes every later equal entry, so the loop ends when the list is empty.
            while (mScheduleList.size() > 0) {
                // Each pass inflates a new row view with no parent; it is attached to the hours
                // layout at the end of the pass.
                View childView = this.getLayoutInflater(savedInstanceState).inflate(R.layout.item_schedulelist, null, false);
                final TextView primaRigaTextView = (TextView) childView.findViewById(R.id.item_schedulelist_primariga);
                final TextView secondaRigaTextView = (TextView) childView.findViewById(R.id.item_schedulelist_secondariga);
                final View line = childView.findViewById(R.id.item_schedulelist_line);
                // The separator line is hidden when at most one entry is left before the head is
                // removed, or when the merging below takes the rest, so the last row drawn has none.
                if (mScheduleList.size() <= 1) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                }
                Schedule scheduleItem = mScheduleList.get(0);
                mScheduleList.remove(0);
                // An open entry shows the opening and closing times on the first line. The second
                // line gives the validity dates, hidden when the entry covers the whole current
                // year, using the one-date format for a single day and the range format otherwise.
                if (scheduleItem.getState().equals("aperto")) {
                    primaRigaTextView.setText(Utility.formatTime(scheduleItem.getOpenHour()) + " - " + Utility.formatTime(scheduleItem.getCloseHour()));
                    if (DateUtils.isSameDay(scheduleItem.getDal(), primoGennaioDate) && DateUtils.isSameDay(scheduleItem.getAl(), trentunoDicembre)) {
                        secondaRigaTextView.setVisibility(View.GONE);
                    } else {
                        if (DateUtils.isSameDay(scheduleItem.getDal(), scheduleItem.getAl())) {
                            secondaRigaTextView.append(String.format(getResources().getString(R.string.data_il), Utility.getStringFromDate(scheduleItem.getDal())));
                        } else {
                            secondaRigaTextView.append(String.format(getResources().getString(R.string.dal_al), Utility.getStringFromDate(scheduleItem.getDal()), Utility.getStringFromDate(scheduleItem.getAl())));
                        }
                    }
                    // Merge the remaining equal entries into the same row
                    for (int x = 0; x < mScheduleList.size(); x++) {
                        // Matches use Schedule.equals, and each one appends " / open - close" to
                        // the first line. After removing at x, the index steps back so the element
                        // that shifted into slot x is checked too.
                        Schedule doppioSchedule = mScheduleList.get(x);
                        if (scheduleItem.equals(doppioSchedule)) {
                            primaRigaTextView.append(" / " + Utility.formatTime(doppioSchedule.getOpenHour()) + " - " + Utility.formatTime(doppioSchedule.getCloseHour()));
                            mScheduleList.remove(x);
                            x--;
                        }
                    }
                    // The day interval from the head entry follows all merged time ranges, for
                    // example "T1 - T2 / T3 - T4 <days>".
                    String intervalliGiorni = Utility.intervalloGiorni(scheduleItem, getResources());
                    primaRigaTextView.append(" " + intervalliGiorni);
                    // If merging used up the rest of the list, this row became the last one. Its
                    // separator is hidden here, since the size check before the head removal could
                    // not know that.
                    if (mScheduleList.size() == 0 && line != null) {
                        line.setVisibility(View.GONE);
                    }
                } else if (scheduleItem.getState().equals("chiuso")) {
                    // A closed entry uses one line. A whole-year closure reads as the closed text
                    // plus its day intervals; any other period uses the closed-from-to format.
                    // Closed entries are never merged with later ones.
                    secondaRigaTextView.setVisibility(View.GONE);
                    if (DateUtils.isSameDay(scheduleItem.getDal(), primoGennaioDate) && DateUtils.isSameDay(scheduleItem.getAl(), trentunoDicembre)) {
                        primaRigaTextView.append(getResources().getString(R.string.chiuso));
                        String intervalliGiorni = Utility.intervalloGiorni(scheduleItem, getResources());
                        primaRigaTextView.append( " " + intervalliGiorni);
                    } else {
                        primaRigaTextView.append(String.format(getResources().getString(R.string.chiuso_dal_al), Utility.getStringFromDate(scheduleItem.getDal()), Utility.getStringFromDate(scheduleItem.getAl())));
                    }
                }
                // Rows are added in list order, so the displayed order follows the order the
                // database returned, minus the merged entries.
                mOrariLayout.addView(childView);
            }
        } else {
            // With no schedule rows left after filtering, the whole hours section is hidden.
            mOrariLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Callers treat a null result as having no schedule.
     */
    private List<Schedule> getScheduleList(int entityId) {
        List<Schedule> scheduleList = databaseAccess.getScheduleListByEntityId(entityId);
        return scheduleList;
    }

    /**
     * The filled icon marks a stored favourite; setIconaNoPreferito restores the plain one.
     */
    private void setIconaPreferito() {
        mFavouritesButton.setImageResource(R.drawable.preferiti_icon_selected);
    }

    private void setIconaNoPreferito() {
        mFavouritesButton.setImageResource(R.drawable.preferiti_icon);
    }


// *****************************************************************************************************************************************************************************
// CallBacks
// *****************************************************************************************************************************************************************************

    public interface EntityCallbacks {
        /**
         * Implemented by the host activity. Each method is called from a click handler on the main
         * thread, and the fragment does nothing further after the call.
         */
        void onShareButtonClick(Entity entity);
        void onGalleryButtonClick(String title, int entityId);
        void onPhoneButtonClick(String phoneNumber);
        void onNavigationButtonClick(Entity entity);
        void onCalendarioButtonClick(Entity entity);
        /**
         * Receives the website string exactly as the TextView displays it.
         */
        void onURIClick(String uriString);
        void onRelatedItemClick(Entity entity);
    }

    @Override
    public void onAttach(Activity activity) {
        // An activity that does not implement EntityCallbacks fails here with a ClassCastException
        // at attach time, not at the first click.
        super.onAttach(activity);
        try {
            this.entityCallbacks = (EntityCallbacks) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement EntityCallbacks");
        }
    }


// *****************************************************************************************************************************************************************************
// onClick
// *****************************************************************************************************************************************************************************

    @Override
    public void onClick(View v) {
        // One handler dispatches on view id. The gallery button and the gallery thumbnail lead to
        // the same callback, and unknown ids are ignored.
        int idView = v.getId();
        switch (idView) {
            case R.id.fragment_entity_sharebutton:
                entityCallbacks.onShareButtonClick(mEntity);
                break;
            case R.id.fragment_entity_button_favourites:
                manageFavouriteEntity();
                break;
            case R.id.fragment_entity_button_gallery:
                entityCallbacks.onGalleryButtonClick(mEntity.getNome(), mEntity.getId());
                break;
            case R.id.fragment_entity_buttontelefono:
                entityCallbacks.onPhoneButtonClick(mEntity.getTelefono());
                break;
            case R.id.fragment_entity_buttoncalendario:
                entityCallbacks.onCalendarioButtonClick(mEntity);
                break;
            case R.id.fragment_entity_buttonnavigatore:
                entityCallbacks.onNavigationButtonClick(mEntity);
                break;
            case R.id.fragment_entity_website:
                entityCallbacks.onURIClick(((TextView) v).getText().toString());
                break;
            case R.id.fragment_entity_gallery:
                entityCallbacks.onGalleryButtonClick(mEntity.getNome(), mEntity.getId());
                break;
            default:
                break;
        }
    }


// *****************************************************************************************************************************************************************************
// Preferiti
// *****************************************************************************************************************************************************************************

    private void manageFavouriteEntity() {
        // Toggles on whether a favourite record is held: with none, a new one is saved for this
        // entity id; otherwise the held one is deleted. Field, icon, confirmation text and
        // analytics event change together in both branches, so the next tap does the opposite.
        String message;
        if (mFavouriteEntity == null) {
            FavouriteEntity newFavouriteEntity = new FavouriteEntity();
            newFavouriteEntity.setEntityId(mEntity.getId());
            databaseAccess.saveFavouriteEntity(newFavouriteEntity);
            // The object just saved is kept so the next tap passes that same object to
            // deleteFavouriteEntity.
            mFavouriteEntity = newFavouriteEntity;
            setIconaPreferito();
            message = getResources().getString(R.string.aggiunto_preferiti);
            Utility.trackForGoogleAnalyticsEvent(getActivity(), R.string.tracking_schede_preferite, R.string.tracking_schede_preferite_add, R.string.tracking_schede_preferite_add);
        } else {
            databaseAccess.deleteFavouriteEntity(mFavouriteEntity);
            mFavouriteEntity = null;
            setIconaNoPreferito();
            message = getResources().getString(R.string.rimosso_preferiti);
            Utility.trackForGoogleAnalyticsEvent(getActivity(), R.string.tracking_schede_preferite, R.string.tracking_schede_preferite_remove, R.string.tracking_schede_preferite_remove);
        }
        // The confirmation is shown after the database call and icon change, so the screen already
        // reflects the new state when the dialog opens.
        showMessage(message);
    }

    /**
     * An information dialog with no follow-up action.
     */
    private void showMessage(final String message) {
        showDialog(message, null);
    }

    private void showDialog (String msg, final Runnable runnable) {
        // The yes/no dialog is reused with only a positive OK button set.
        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null);
        dialog.setText(msg);
        dialog.setPositiveButton(getResources().getString(R.string.ok));

        // OK runs the optional action first, then dismisses. The negative handler does nothing.
        dialog.setCallback(new YesNoDialogFragment.Callback() {
            @Override
            public void onPositiveButtonClick() {
                if(runnable!=null){
                    runnable.run();
                }
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick() {

            }
        });
        // Shown through the fragment manager under the tag "dialog".
        dialog.show(getFragmentManager(), "dialog");
    }
}
