/*
 * Shows the home screen: a ListView of top-level categories from the database, followed by extra
 * entries with negative ids, with an image carousel of home entities as its header. The header is
 * added only when the database returns a non-null entity list. onViewCreated builds the carousel
 * before setting the list adapter, so the header row sits at position 0. Taps on list rows and
 * carousel images go to the host activity through HomeCallbacks. A Handler re-posts a
 * CarouselRunnable every mCarouselInterval milliseconds; onResume starts it, and onPause and
 * onDestroyView remove it.
 */
package it.jalrofen.roma.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.jalrofen.roma.R;
import it.jalrofen.roma.adapter.HomeActivityListAdapterNew;
import it.jalrofen.roma.db.DatabaseAccess;
import it.jalrofen.roma.model.Category;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.roboguice.RoboActionBarFragment;
import it.jalrofen.roma.utility.CarouselRunnable;
import it.jalrofen.roma.utility.Constants;
import it.jalrofen.roma.utility.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class HomeFragment extends RoboActionBarFragment implements AdapterView.OnItemClickListener {

    /**
     * Delay in milliseconds between automatic carousel advances; it is used both for the first
     * post in startCarousel and for re-arming the runnable after any page scroll.
     */
    private static final int mCarouselInterval = 5000;
    /**
     * Set in onAttach from the host activity; it receives carousel entity taps and list category
     * taps.
     */
    private HomeCallbacks homeCallbacks;
    /**
     * Carousel entities loaded in initCarousel; when null there is no header, no pager and no
     * runnable.
     */
    private List<Entity> mHomeEntityList;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Rows in list order, with the database categories first and the extra entries after them;
     * onItemClick indexes into it after removing the header offset.
     */
    private List<Category> mCategoryList;
    @InjectView(R.id.fragment_home_listview)
    private ListView mListView;
    /**
     * Only assigned when the entity list is non-null; it lives inside the list header view, not
     * the fragment layout.
     */
    private ViewPager mCarouselViewPager;
    private DatabaseAccess databaseAccess;
    /**
     * Created together with mHandler on the first resume of each view, and bound to that view's
     * pager.
     */
    private CarouselRunnable mCarouselRunnable;
    /**
     * Created lazily in startCarousel and reset to null in onDestroyView, so a recreated view gets
     * a fresh handler and runnable.
     */
    private Handler mHandler;

    /**
     * Takes no arguments and puts nothing in a Bundle; all content is read from the database when
     * the view is created.
     */
    public static HomeFragment newInstance() {
        HomeFragment homeFragment = new HomeFragment();
        return homeFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails fast when the activity does not implement HomeCallbacks, so a wrong host
        // shows up at attach time rather than on the first tap.
        super.onAttach(activity);
        try {
            homeCallbacks = (HomeCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement HomeCallbacks");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // The database accessor is fetched here, before onViewCreated, because both the carousel
        // and the category list query it.
        databaseAccess = DatabaseAccess.getInstance(getActivity());
        return rootView;
    }

   @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The carousel must come first: it adds the list header, and older Android versions reject
        // addHeaderView once an adapter is set; onItemClick also relies on this header count.
        initCarousel();
        initializeCategoryList();
    }

    private void initializeCategoryList() {
        mCategoryList = getCategoryList();
        HomeActivityListAdapterNew homeActivityListAdapter = new HomeActivityListAdapterNew(getActivity());
        // The adapter gets the categories together with the events for the current moment, taken
        // from Calendar.getInstance().
        homeActivityListAdapter.setmList(mCategoryList, databaseAccess.getEventsInDate(Calendar.getInstance().getTime()));
        mListView.setAdapter(homeActivityListAdapter);
        mListView.setOnItemClickListener(this);
    }

    private List<Category> getCategoryList() {
        // Parent id 0 selects the top-level categories; the extra entries are appended after them,
        // so they always come last in the list.
        List<Category> list = databaseAccess.getCategoryListByParentId(0);
        addFakeCategories(list);
        return list;
    }

    /**
     * Walks Constants.FakeCategories.fakeCategories in order and appends a Category for each
     * recognised id. Ids -3, -4 and -5 get Italian and English names from string resources and a
     * Base64 icon string; -6 gets only its id; any other value is skipped. For example, the array
     * {-5, -3} appends the taxi row and then the route row. Repeated ids add repeated rows. A null
     * list is left as it is, and getCategoryList then returns null.
     */
    private void addFakeCategories(List<Category> list){
        Category fake;
        if(list != null){
            for(int i=0;i<Constants.FakeCategories.fakeCategories.length;i++){
                int fakeID = Constants.FakeCategories.fakeCategories[i];
                switch (fakeID) {
                    case -6:
                        // This entry carries only its id, with no names and no icon; how it is
                        // shown is up to the list adapter.
                        fake = new Category();
                        fake.setId(fakeID);
                        list.add(fake);
                        break;
                    case -3:
                        //Pianifica percorso
                        fake = new Category();
                        fake.setId(fakeID);
                        fake.setNomeIta(getResources().getString(R.string.slide_menu_pianifica_percorso_it));
                        fake.setNomeEng(getResources().getString(R.string.slide_menu_pianifica_percorso_en));
                        // The icon is kept as a Base64 string in menu_icon, the same field that
                        // the carousel turns into a bitmap with Utility.getBitmapFromBase64.
                        fake.setMenu_icon("iVBORw0KGgoAAAANSUhEUgAAAC4AAAArCAYAAAAHdLqEAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NzNDRkNDREFFMTk5MTFFMzhGOTVFREFBNjQ1NDgyMUEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6NzNDRkNDREJFMTk5MTFFMzhGOTVFREFBNjQ1NDgyMUEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo3M0NGQ0NEOEUxOTkxMUUzOEY5NUVEQUE2NDU0ODIxQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo3M0NGQ0NEOUUxOTkxMUUzOEY5NUVEQUE2NDU0ODIxQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PqJvHAoAAAPkSURBVHjazJlZSJRRFMe/mbRxyRy1pE2SFtIWyqLQCoW2hwwkKEqilwjCIqSQgjaIFuiloJIgisiHSFrAeigMIjGtHoxKo2yRNrOGcsEsTO3rf+A/dPv6xvnUxrkHfn5z594Zz7333HPOPeMyTdOgJIGNYDlIAT5wG5wGbwzdRBQH6aDetBcfyOU4bXDhTyL0rwZTlPl8BV4whO02sAA81WXB3WCDovQ7kMv2PFDB9+PBId1MpZIm0QOWWbYkAbxnfxsYpYupyIpP5BzkMN61zKuFZiQyHIzTyVQ6+DoGDLMZE6e87tZJ8QfKim639GeDHL7+pJNbjABlYB3bO2k6N/jcyp0QqQStuigu7jCObi4lyNjFDEjamEo7OBZk3H1wRydv6GLIl0NZC1IDjMsD13RS3M3nN7A/wBix9+u6pSouJckSuQWWKO2fYC54opvibku7EHxX2kd0VFrNDlUKGeJrgEe3rFDNDu3mcwEUgypDUwmkeCToMjSWiADvrwVZoJneZhUYzUBVztuS5OymjiseDYaCL2AqmMA+UXw3fb54oUvM1306KO5EZAeiwA+wh65TzsVr3RX/63tABjPIRdylm4Ppx/vtVcFD8JHP1bwSar/idjsgZ6ITfBig84hiShKSFbfbAbH1vWB2Pz4/A5wBj+jJJDvdBxJ7i5z/kzxQ1MfP5PNibid1rAGFzFTUHU3kYXUicsDvAQ/bPbx1JSljnoNMd4i91kwq41QOKkqXMzOVGs9SKiySBjaF0ky84CrIcjg+GbTSJJqkwmbpXwi62F8VihX3slwnVYOT3HonMpYRWKSG6YYqUt9p8I+NGKDLk4t2OhjDcp0ovJLXwGqW9JxKBxM7STdG2vTHKDWebieKe2hXzcxdCsAIcJR9+aCRVbAK2mZnPxbiLes2k8EcJnaXlf7NTDNE6oN5Fdm+XbwVlYKXYDz4zIn879RXFmObcm0soR+XAuwaJe4UBFJcbvWTwAmuavsgJX1pDDqeXsZIyTvd7nBmgvXgImc9WEr7fXRZkDFnQZPdik9jqtoQpjvCLIZ4u1VvYTrQ6LZJajrCqLRBUzkVoO84HcE/uUo0KOUznLf4JOUHBb/Ugli1sK+KmMgzuqJwitxnrSXvIuNPLd82O5SfT3JAvAZ1lRKudrG1r7cPZYPzYAsnEQ7F46iD12lByC/JrCXKbX4FT3QdA0MqLwytDEaSAvzqo0lE8jtMhvlo+mlxw/NZRZYS4CundRW/+FjVErkCHvMfmPT3GXRRh1l3lF8xXjC52sGJS+Q7x9tQAhMoicIHQCwXpZLjDfpxWZzpjCEuO8V+CzAA3RhSMincVwAAAAAASUVORK5CYII=");
                        list.add(fake);
                        break;
                    case -4:
                        //Orari
                        fake = new Category();
                        fake.setId(fakeID);
                        fake.setNomeIta(getResources().getString(R.string.slide_menu_orari_it));
                        fake.setNomeEng(getResources().getString(R.string.slide_menu_orari_en));
                        fake.setMenu_icon("iVBORw0KGgoAAAANSUhEUgAAACUAAAAtCAYAAAApzaJuAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NkNDNUEyNTZFMTk5MTFFM0FFQUZBQzRFMDM4OEU5M0UiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6NkNDNUEyNTdFMTk5MTFFM0FFQUZBQzRFMDM4OEU5M0UiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo2Q0M1QTI1NEUxOTkxMUUzQUVBRkFDNEUwMzg4RTkzRSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo2Q0M1QTI1NUUxOTkxMUUzQUVBRkFDNEUwMzg4RTkzRSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PoTaMs4AAALQSURBVHja7Jg9aBRBFMc3e5eLBk2CEqJJ7pKoERTURhCsLEQsbSREQTSWgpUWNhaxUESEtGoh4geIYKMRbATRJiKKEfES9WLUqIlCuKCeoln/IzPyeHm3OdbZD+Ee/GBvZm/nv2/ezHs7NZ7nORVaE1gP1oJu0AnaQDNoBBlQAtPgI3gHCmAUPAXD4FslA9XMI2oL2A42gw2gwQluU+ARuAcGwcOydypRjDpwCOS9cG0I7BXGn+OpreAc6GDaf4Az4IPybkBPrQG9wv+Vx3aDvOSpjT5vdVd6owBMlHn+F9Bi7ksTxed93lIFd19AT3nEU0vK3FMPTmuP/Z2+FeClE6/N6BU+azy1WrhpWi9x4xlXE9RmNcZ7izTGFoMcGDOiWtkD9oOr4Ps/BPZ8U6oEHQZHSHuXEmUCsJ8E3X1LQV0pk2TsP1uEmY6VRO2TiGPpMbnOOiRGOknHm4hFjZPrHBXVTjpeRyxqTBK1lAV6IUZRXUaU8lKaLNsXMYpS6a3RNS7T9hZMRixqlOxfqvzJumzljcewk6vaa4L8bnfNPGqLK9XQxZV12cobSYCoDpflvecxiXpGrrv59BViEkVjal2adR4DJ8DXkBKxlJhVuXKQtC1Q9VRRlw1JsRHXSaBVRVVFRSHqGugBB8CnkMZVZwt7wC79GT/ns71IauTLrH7OgRnLn+uvQIqNM0T689xTx4VS9bplL50Fv1jbgN/0tQgPWWZZVKvQttxv+oZBA3FrbwinLSWwiYyxCkzR6ZPSjCq6burv/h0hLrKL4KcO9gxNM9Xc999vnqmEaUqpmPISJqqkKs+doFZXgSfNIQOxC+CWxUH3gW2sTZ17ntLVbpEfyzwQ9pUey0c//cIYl+g9PNDrhTdrszw9zUJbk9/qk0TVWhaVEdrq/ETdEf5w27KoQaHtBs99lIXgCvisS4y+kI4Uj4L3OucN8P7fAgwAITz3tnBrchUAAAAASUVORK5CYII=");
                        list.add(fake);
                        break;
                    case -5:
                        //Prenota Taxi
                        fake = new Category();
                        fake.setId(fakeID);
                        fake.setNomeIta(getResources().getString(R.string.slide_menu_prenota_taxi_it));
                        fake.setNomeEng(getResources().getString(R.string.slide_menu_prenota_taxi_en));
                        fake.setMenu_icon("iVBORw0KGgoAAAANSUhEUgAAACoAAAAmCAYAAACyAQkgAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NjI4RUJEMERFMTk5MTFFMzhEMjVDMEU4RDNCQzcyQzAiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6NjI4RUJEMEVFMTk5MTFFMzhEMjVDMEU4RDNCQzcyQzAiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo2MjhFQkQwQkUxOTkxMUUzOEQyNUMwRThEM0JDNzJDMCIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo2MjhFQkQwQ0UxOTkxMUUzOEQyNUMwRThEM0JDNzJDMCIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pl0EFgwAAAKbSURBVHja7JjPSxVRFMfnvTe9lEgNCiu0yI0QQa38gZsQatnSFhEIroL6C8KdIIoGabhQiETcCEKgkPboVURFtGmhoJJalOHmhbwHKvhj+l44I5fD3JnRN+f5xA58YGbunTnfud975965McdxrDwjCSZAo6F8DtwGa/kkiUUgtAYsBtS5Cd4ftlAVQQ+pBr/zSWDvo+5Var0kE1YZ4t771AX2GghsgSUwG64p0KIBXAEpRy7egdogHUHWnwHLoNySjQ1ya/Wg1j9hIldp9MYi6NNl4CKdl4I+0HIQ60uZRUPgZIiuEhYbPGU5Tpnq+z2oTXvAVoQCOTktz0NTvbiPPY+043HB/jliyBnK+mvMkibBFuW56vbTovqb/QQfBVt0Bsxr5w+8KnkJVSP6nnY+bMnHoHZ8lyaVQOtbmBXVgra7VIBdLWdrmFH/WbvhRQFEuvRqeb/xcptZ3gYa2GKiHySErd+lmcmN69RXh8C2bv0NsOAUXyyDeneuV9PYD3DCKt6oUaO+y0OkWiR8Bb8KKOYP5cx5rjnQohnW3GlwnrpEAnQUwOIekKScZ8EkK19TBRvahQyJ4yMyLSjyi+ErsKLVWY/TStuNt2DHo+lHBS0fM1yf0o63+cxUZbjpsqBQ07Mv8Zkpy6y4wyw4B/4KWq+WeVUsZzOrk1Wfpyz0nmZv0wk+0ds+BheER3wGdIDvoA60s/KcSWixRS5uHZH4L/TYClWDyTkKQtV6tBeU0KZAM+0x8VC7da8i2Hjw2oi4BWo9yhbAa8q5yefXbsNH+bngyv6ZIeeA319oheHNJb+zZWGuc6GJCLYno9r6tP2EJg9BqOnPIuEn1LR9/UZQaMpw/UPQf/1LWlG5TIOY8K/yhEdOW6/zT4ABAGbmFL7q6vsmAAAAAElFTkSuQmCC");
                        list.add(fake);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The carousel is paired with onPause, so the runnable posts only while the fragment is
        // resumed.
        startCarousel();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCarousel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The runnable drives this view's pager, so it goes with the view; the next view gets its
        // own on resume.
        stopCarousel();
        mHandler = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView has the carousel header at position 0 when getHomeEntity() returns a
        // non-null list, so the adapter position is then one ahead of the category index; taking
        // off the header count maps position 1 to mCategoryList.get(0), or position 0 without it.
        homeCallbacks.onCategoryClick(mCategoryList.get(position - mListView.getHeaderViewsCount()));
    }

    /**
     * Pager adapter for the carousel. Each virtual position maps back into the entity list by
     * modulo, and a page is built fully when it is instantiated: category icon, name, date range,
     * tap handler and image load.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private List<Entity> entities;
        private LayoutInflater inflater;

        ImagePagerAdapter(List<Entity> entityList) {
            entities = entityList;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the layout that instantiateItem added and returned; that layout is
            // also the key object that isViewFromObject checks.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reports a huge page count so the pager appears endless; instantiateItem wraps each
            // position back into the list with modulo. An empty list has no pages.
            return entities != null && !entities.isEmpty() ? Integer.MAX_VALUE : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // For example, with 3 entities, position 7 maps to index 1. getCount returns 0 for an
            // empty list, so the pager never calls this method with size 0.
            position = position % entities.size();
            final Entity entity = entities.get(position);

            View imageLayout = inflater.inflate(R.layout.item_home_gallery_pager_new, view, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_gallery_pager_image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_gallery_pager_progress);
            TextView entityDataTextView = (TextView) imageLayout.findViewById(R.id.item_gallery_pager_data);
            TextView entityNameTextView = (TextView) imageLayout.findViewById(R.id.item_gallery_pager_text);
            ImageView imageCat = (ImageView) imageLayout.findViewById(R.id.item_gallery_pager_icon);
            Category category;
            // Entities without a positive category id use category 1 for the icon. The category id
            // comes from initCarousel, which sets it only when getCategoryByEntityId finds a
            // category.
            if (entity.getCategoryId() > 0){
                category = databaseAccess.getCategoryById(entity.getCategoryId());
            }else{
                category = databaseAccess.getCategoryById(1);
            }
            // The icon view is left unset when the category or its icon is missing.
            if(category != null) {
                if(category.getMenu_icon() != null) {
                    imageCat.setImageBitmap(Utility.getBitmapFromBase64(category.getMenu_icon()));
                }
            }
            entityNameTextView.setText(entity.getNome());

            Date startDate = entity.getEventoDal();
            Date endDate = entity.getEventoAl();
            String dateString = Utility.formatPeriod(getActivity(), startDate, endDate);
            // A null result from formatPeriod hides the date line entirely rather than leaving an
            // empty gap.
            if (dateString != null) {
                entityDataTextView.setVisibility(View.VISIBLE);
                entityDataTextView.setText(dateString);
            } else {
                entityDataTextView.setVisibility(View.GONE);
            }
            // Only the image view reacts to taps; the captured entity is the one for this page's
            // wrapped index.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (homeCallbacks != null) {
                        homeCallbacks.onEntityClick(entity);
                    }
                }
            });
            File imagesDir = Utility.getInternalImagesDirectory(getActivity());
            // The local cache path is the internal images directory plus the entity's image name,
            // given as a file URI to the image loader.
            String urlLocale = "file://" + imagesDir.getAbsolutePath() + "/" + entity.getImageUrl();
            final String urlRemoto = Utility.getUrlWithInfo(getActivity().getApplicationContext(),
                    "http://www.eventguide.example/?sez=JSON&p=getFoto&image=" + entity.getImageUrl());

            // CENTER is used while loading and for the placeholder; each success callback switches
            // to CENTER_CROP.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (entity.getImageUrl() != null && !entity.getImageUrl().equals("")) {
                // try the locally cached copy first, fall back to the remote image and cache it
                mImageLoader.displayImage(urlLocale, imageView, Utility.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // When the local copy cannot be loaded, the same view retries the remote
                        // address. On success the bitmap is saved under the same name in the
                        // internal directory, so the next local attempt finds it; either way
                        // fotoPresente records whether a photo was obtained.
                        mImageLoader.displayImage(urlRemoto, imageView, Utility.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                spinner.setVisibility(View.GONE);
                                entity.setFotoPresente(true);
                                Utility.saveFile(loadedImage, new File(Utility.getInternalImagesDirectory(imageView.getContext()), entity.getImageUrl()).getAbsolutePath());
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                spinner.setVisibility(View.GONE);
                                entity.setFotoPresente(false);
                            }
                        });
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        spinner.setVisibility(View.GONE);
                        entity.setFotoPresente(true);
                    }
                });
            } else {
                // An entity without an image name gets the placeholder, and the spinner is never
                // made visible.
                imageView.setImageResource(R.drawable.gallery_placeholder);
            }
            // The page is inserted at index 0 of the pager's children; the returned layout is the
            // page key used by isViewFromObject and destroyItem.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * No adapter state is restored; after recreation the pager position comes from
         * setCurrentItem in initCarousel.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by the layout object returned from instantiateItem.
            return view.equals(object);
        }
    }

    /**
     * Builds the carousel header. Each non-null entity first gets the colour and id of its
     * category through getCategoryByEntityId, and instantiateItem later reads that id for the
     * icon. When getHomeEntity returns null, nothing is built and the list has no header.
     */
    private void initCarousel() {
        mHomeEntityList = getHomeEntity();
        if (mHomeEntityList != null) {
            for (Entity entity : mHomeEntityList) {
                if (entity != null) {
                    Category category = databaseAccess.getCategoryByEntityId(entity.getId());
                    if (category != null) {
                        entity.setCategoryColor(category.getColore());
                        entity.setCategoryId(category.getId());
                    }
                }
            }
            // Inflated with no parent because the ListView takes ownership of the view as a
            // header.
            View header = getActivity().getLayoutInflater().inflate(R.layout.view_header_listview_home, null);
            mCarouselViewPager = (ViewPager) header.findViewById(R.id.fragment_carousel_viewpager);

            mCarouselViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Any scroll, whether by touch or automatic, cancels the pending advance and
                    // posts a new one, so the next automatic move comes a full interval after the
                    // last movement.
                    mHandler.removeCallbacks(mCarouselRunnable);
                    mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mCarouselViewPager.setAdapter(new ImagePagerAdapter(mHomeEntityList));
            // start near the middle of the virtual page range, aligned to the first entity
            int middlePosition = 0;
            if (mHomeEntityList != null && mHomeEntityList.size() > 0) {
                // With 3 entities: Integer.MAX_VALUE / 2 = 1073741823, / 3 = 357913941, × 3 =
                // 1073741823. That position modulo 3 is 0, so the first entity shows, with about a
                // billion pages available in each direction.
                middlePosition = (Integer.MAX_VALUE / 2 / mHomeEntityList.size()) * mHomeEntityList.size();
            }
            // false skips the smooth-scroll animation for this initial jump.
            mCarouselViewPager.setCurrentItem(middlePosition, false);

            mCarouselViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
            // Keeps up to five pages on each side alive, so swiping back and forth does not
            // rebuild pages or restart their image loads.
            mCarouselViewPager.setOffscreenPageLimit(5);
            // isSelectable is false, so the header is not a selectable row, and it adds one to
            // getHeaderViewsCount, which onItemClick subtracts.
            mListView.addHeaderView(header, null, false);
        }
    }

    private void startCarousel() {
        // The handler and runnable are created on the first resume of each view. When the list was
        // null, mCarouselRunnable stays null, and later resumes post that null runnable.
        if (mHandler == null) {
            mHandler = new Handler();
            if (mHomeEntityList != null) {
                // The runnable is given this view's pager, the same handler, the virtual page
                // count Integer.MAX_VALUE (matching getCount) and the interval.
                mCarouselRunnable = new CarouselRunnable(mHandler, mCarouselViewPager, Integer.MAX_VALUE, mCarouselInterval);
                mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
            }

        } else {
            mHandler.postDelayed(mCarouselRunnable, mCarouselInterval);
        }
    }

    /**
     * removeCallbacks only cancels a post that is still pending; before the first resume there is
     * no handler and nothing to cancel.
     */
    private void stopCarousel() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCarouselRunnable);
        }
    }

    private List<Entity> getHomeEntity() {
        // May return null; initCarousel uses null to skip the carousel and its header altogether.
        List<Entity> entityList = databaseAccess.getHomeEntity();
        return entityList;
    }


    /**
     * Implemented by the host activity, which onAttach enforces. onEntityClick comes from carousel
     * image taps, and onCategoryClick comes from list rows, including the extra negative-id
     * entries.
     */
    public interface HomeCallbacks {
        public void onEntityClick(Entity entity);

        public void onCategoryClick(Category category);
    }
}
