/*
 * Shows one tutorial section as a swipeable ViewPager of images, with dot indicators when there
 * are several pages. onCreateView reads the section id from the arguments and a language code from
 * a localized string resource, and puts the matching image array into pageImages. setupPager then
 * builds the dots and an adapter that reads pageImages for its page count and drawables. Each page
 * change updates the dots and tells an optional PageSelectionListener the page index and total.
 * When pageImages is empty at setup, an error container is shown instead.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.parking.util.ParkingUtils;

public class TutorialSectionFragment extends Fragment {

    protected static String TAG = "TutorialSection";


    /**
     * Compared with the "section_id" argument to choose the image set.
     */
    public static String WELCOME_SECTION = "welcome";
    public static String ADD_PARKING_SECTION = "addparking";
    public static String EXTEND_PARKING_SECTION = "extendparking";
    public static String INVOICES_SECTION = "invoices";


    /**
     * Called with the zero-based selected page and the total page count.
     */
    interface PageSelectionListener {
        public void onPageSelected2(int numpage, int totalpages);
    }


    protected View rootView;

    /**
     * An inner class, so it reads the fragment's current pageImages and activity rather than
     * keeping its own copy.
     */
    class TutorialPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public TutorialPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count follows whatever pageImages holds when the pager asks for it.
            return pageImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view inflated for it, so the root of tutorial_pager_item is
            // expected to be a LinearLayout.
            return view == ((LinearLayout)object);
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Create a new view.
            View itemView = inflater.inflate(R.layout.tutorial_pager_item, container, false);
            // Fill the view with the picture at position.
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            // position indexes pageImages directly, so it must stay below getCount().
            Drawable drawable = getActivity().getResources().getDrawable(pageImages[position]);
            imageView.setImageDrawable(drawable);
            // Add the newly created View to the ViewPager.
            container.addView(itemView);
            // Return the newly created View.
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view balances the addView in instantiateItem.
            container.removeView((LinearLayout) object);
        }
    }

    protected LinearLayout pageContainer;
    protected LinearLayout errorContainer;
    protected ViewPager viewPager;
    protected TutorialPagerAdapter pagerAdapter;
    /**
     * Holds the dots in page order, so updateIndicators can match dot i to page i.
     */
    protected ArrayList<ImageView> pointViews = new ArrayList<ImageView>();

    protected String sectionId = "";

    /**
     * Empty until onCreateView picks a section; an empty array gives zero pages.
     */
    protected int[] pageImages = {};

    /**
     * The welcome set has all six add-parking images, and the add-parking set has the same images
     * without the first, so it has five.
     */
    int[] welcomeImagesIt = {R.drawable.addparking_tutorial_it_1,
            R.drawable.addparking_tutorial_it_2,
            R.drawable.addparking_tutorial_it_3,
            R.drawable.addparking_tutorial_it_4,
            R.drawable.addparking_tutorial_it_5,
            R.drawable.addparking_tutorial_it_6};
    int[] addParkingImagesIt = {R.drawable.addparking_tutorial_it_2,
            R.drawable.addparking_tutorial_it_3,
            R.drawable.addparking_tutorial_it_4,
            R.drawable.addparking_tutorial_it_5,
            R.drawable.addparking_tutorial_it_6};
    int[] extendParkingImagesIt = {R.drawable.extendparking_tutorial_it_1,
            R.drawable.extendparking_tutorial_it_2};
    int[] invoicesImagesIt = {R.drawable.invoices_tutorial_it_1,
            R.drawable.invoices_tutorial_it_2};

    int[] welcomeImagesEn = {R.drawable.addparking_tutorial_en_1,
            R.drawable.addparking_tutorial_en_2,
            R.drawable.addparking_tutorial_en_3,
            R.drawable.addparking_tutorial_en_4,
            R.drawable.addparking_tutorial_en_5,
            R.drawable.addparking_tutorial_en_6};
    int[] addParkingImagesEn = {R.drawable.addparking_tutorial_en_2,
            R.drawable.addparking_tutorial_en_3,
            R.drawable.addparking_tutorial_en_4,
            R.drawable.addparking_tutorial_en_5,
            R.drawable.addparking_tutorial_en_6};
    int[] extendParkingImagesEn = {R.drawable.extendparking_tutorial_en_1,
            R.drawable.extendparking_tutorial_en_2};
    int[] invoicesImagesEn = {R.drawable.invoices_tutorial_en_1,
            R.drawable.invoices_tutorial_en_2};


    protected PageSelectionListener pageListener = null;

    public TutorialSectionFragment() {
        Log.d(TAG, " Constructor");
    }

    public static TutorialSectionFragment newInstance(Bundle bundle) {
        TutorialSectionFragment fragment = new TutorialSectionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * selectedPage is zero-based. Dots are built only for more than one page: with 3 pages and
     * selectedPage 0, dot 0 is point_selected and dots 1 and 2 are point.
     */
    protected void setupPager(int selectedPage) {

        pointViews = new ArrayList<ImageView>();

        int numpages = pageImages.length;

        if(numpages > 1) {
            for (int i = 0; i < numpages; i++) {
                ImageView pointView = new ImageView(getActivity());
                if(selectedPage == i) {
                    pointView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.point_selected, null));
                } else {
                    pointView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.point, null));
                }

                // Each dot is 10 dp square with 5 dp on each side, so it takes 20 dp of the row.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ParkingUtils.instance.dpToPx(requireContext(),10), ParkingUtils.instance.dpToPx(requireContext(),10));
                layoutParams.setMargins(ParkingUtils.instance.dpToPx(requireContext(),5), 0, ParkingUtils.instance.dpToPx(requireContext(),5), 0);


                pointView.setLayoutParams(layoutParams);
                pointViews.add(pointView);
                // Dots are added to pageContainer in page order, after anything it already holds.
                pageContainer.addView(pointView);
            }
        }

        // With no images, the pager has zero pages and the error container explains that.
        if(numpages == 0) {
            errorContainer.setVisibility(View.VISIBLE);
        }

        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(getActivity());

        viewPager.setAdapter(pagerAdapter);


        // The page listener is attached after this call, so the initial selection is not reported
        // to it.
        viewPager.setCurrentItem(selectedPage);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The dots are updated before the listener is told, so it sees indicators that
                // match the new page.
                updateIndicators(i);
                if(pageListener != null) {
                    pageListener.onPageSelected2(i, pageImages.length);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    public void setPageListener(PageSelectionListener pageListener) {
        this.pageListener = pageListener;
    }



    protected void updateIndicators(int selectedIndex) {
        Log.d(TAG, "Page selected = " + selectedIndex);
        // With zero or one dot there is nothing to switch, so nothing changes.
        if(pointViews.size()>1) {
            for (int i = 0; i < pointViews.size(); i++) {
                ImageView v = pointViews.get(i);
                if (i == selectedIndex) {
                    Log.d(TAG, "Page is selected");
                    v.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.point_selected));
                } else {
                    Log.d(TAG, "Page is NOT selected");
                    v.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.point));
                }
            }
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView!");

        // A fresh list per view creation, so the dots match the layout being built.
        pointViews = new ArrayList<ImageView>();


        // Reset so that a missing argument gives "", which matches no section.
        sectionId = "";

        if(getArguments()!=null && getArguments().containsKey("section_id")) {

            sectionId = getArguments().getString("section_id");
            Log.i(TAG, "getArguments contains section id = " + sectionId);
        } else {
            Log.i(TAG, "getArguments DOESN'T contain section id ");
        }

        // An empty code is treated like "it"; codes other than "it" and "en" leave pageImages as
        // it was.
        String language = getActivity().getResources().getString(R.string.resources_localized_dir);

        if(sectionId.equals(ADD_PARKING_SECTION) || sectionId.equals(EXTEND_PARKING_SECTION) || sectionId.equals(INVOICES_SECTION)) {

        }


        if(language.equals("") || language.equals("it")) {

            // The welcome check stands apart from the else-if chain below, which handles the other
            // three sections; an id matching none of them leaves pageImages unchanged.
            if(sectionId.equals(WELCOME_SECTION)) {
                pageImages = welcomeImagesIt;
            }
            if(sectionId.equals(ADD_PARKING_SECTION)) {
                pageImages = addParkingImagesIt;
            } else if(sectionId.equals(EXTEND_PARKING_SECTION)) {
                pageImages = extendParkingImagesIt;
            } else if(sectionId.equals(INVOICES_SECTION)) {
                pageImages = invoicesImagesIt;
            }
        } else if(language.equals("en")){
            if(sectionId.equals(WELCOME_SECTION)) {
                pageImages = welcomeImagesEn;
            }
            if(sectionId.equals(ADD_PARKING_SECTION)) {
                pageImages = addParkingImagesEn;
            } else if(sectionId.equals(EXTEND_PARKING_SECTION)) {
                pageImages = extendParkingImagesEn;
            } else if(sectionId.equals(INVOICES_SECTION)) {
                pageImages = invoicesImagesEn;
            }
        }

        rootView = inflater.inflate(
                R.layout.fragment_tutorial_section, container, false);

        pageContainer = (LinearLayout)rootView.findViewById(R.id.page_container);
        errorContainer = (LinearLayout)rootView.findViewById(R.id.error_container);

        // Called only after rootView, pageContainer and errorContainer are set, since setupPager
        // uses all three; it always opens on the first page.
        setupPager(0);



        return rootView;
    }



}
