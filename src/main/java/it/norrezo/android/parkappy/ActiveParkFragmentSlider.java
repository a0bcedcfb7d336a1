/*
 * Shows the locally stored parkings as swipeable pages, one child ActiveParkFragment per parking,
 * with a row of dot indicators and an empty-state panel. onCreateView reads the stored list, picks
 * the starting page from a "parking_id" argument and calls rebuildPages. onViewCreated subscribes
 * to an activity-scoped ApiViewModel. A reload tap or a "Notification_RefreshActiveParkings"
 * broadcast requests "getSosteAttive", and handleResponse then rereads the stored list and
 * rebuilds the pages, staying on the parking that was showing. The static loading flag is shared
 * by every instance and decides whether a successful response is applied.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.parkappy.model.api.GetParkingHistory;
import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;
import result.ApiResult;
import response.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class ActiveParkFragmentSlider extends Fragment implements BackButtonPressedListener, BroadcasterObserver {
    protected static String TAG = "ActiveParkFragmentSlider";

    protected View container;

    protected LinearLayout pageContainer;
    protected LinearLayout noParkingsContainer;
    protected ImageView reloadButton;

    /**
     * The adapter reads parkings through the outer field at call time, so replacing the list with
     * setParkings and notifying the adapter changes the page count.
     */
    protected ViewPager pager;
    protected PagerAdapter pagerAdapter;
    protected ArrayList<Parking> parkings;

    /**
     * Holds one dot per page, and is filled only when there are two or more pages;
     * updatePageIndicators repaints these same views.
     */
    protected ArrayList<ImageView> pointViews = new ArrayList<>();

    /**
     * Fetched lazily in onViewCreated from the host activity's ViewModelProvider, so it is scoped
     * to the activity rather than to this fragment.
     */
    ApiViewModel viewModel = null;
    /**
     * Static, so every instance shares one flag. It is set to true when a getSosteAttive request
     * starts, and a successful reply is applied only while it is still true.
     */
    public static Boolean loading = false;
    /**
     * Non-null only while a reload started from the button is in flight. It is dismissed and set
     * to null when getSosteAttive answers, whether the call worked or not.
     */
    public AlertDialog progressDialog = null;

    private ViewGroup loaderView;

    public ActiveParkFragmentSlider() {
        Log.d(TAG, " Constructor");
    }

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView!");

        // The list must be loaded first, because findParkingIndex and rebuildPages both iterate
        // over it.
        setParkings(ParkingUtils.INSTANCE.readParkings(requireContext()));

        pointViews = new ArrayList<>();

        this.setHasOptionsMenu(true);

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showTimerViews();
        }

        int defaultIndex = 0;

        // The starting page is chosen by session id. When the argument is absent or matches no
        // parking, the first page is used.
        if (getArguments() != null && getArguments().containsKey("parking_id")) {
            int id = getArguments().getInt("parking_id");
            Log.i(TAG, "getArguments contains parking_id = " + id);
            defaultIndex = findParkingIndex(id);
        } else {
            Log.i(TAG, "getArguments DOESN'T contain parking_id ");
        }

        final View view = inflater.inflate(R.layout.fragment_active_park_slider,
                container, false);

        this.container = view.findViewById(R.id.active_park_slider_container);


        // we need this for the little points that indicate the amount of items
        pageContainer = view.findViewById(R.id.active_park_slider_page_container);

        this.loaderView = view.findViewById(R.id.active_park_slider_loader);

        noParkingsContainer = this.container.findViewById(R.id.error_no_active_parkings_container);


        final ActiveParkFragmentSlider slider = this;

        reloadButton = view.findViewById(R.id.active_park_slider_reload_button);
        reloadButton.setOnClickListener(view1 -> slider.loadActiveParkings(view1));


        pager = this.container.findViewById(R.id.pager);

        // Runs only after pager, pageContainer, noParkingsContainer and reloadButton have been
        // looked up, because rebuildPages touches all of them.
        rebuildPages(defaultIndex);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ActiveParkFragmentSlider slider = this;

        // The null guard keeps the same view model instance when the view is recreated while the
        // fragment stays alive.
        if(viewModel == null) {
            ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
            viewModel = viewModelProvider.get(ApiViewModel.class);
        }

        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so results never reach a destroyed view.
        viewModel.getResults().observe(getViewLifecycleOwner(), result -> slider.handleResponse(result));
    }


    /**
     * Starts a getSosteAttive POST with "tipo"="attive" and this device's Android id. The reply
     * arrives asynchronously through the view model observer in handleResponse.
     */
    private void loadActiveParkings(View vieww) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tipo", "attive");
        params.put("device_id", ParkingUtils.INSTANCE.getAndroidId(requireContext()));


        // The flag is set before the request, so the reply is applied when it arrives.
        loading = true;
        // The null check stops a second tap from opening another dialog while one is still
        // showing.
        if (this.progressDialog == null) {
            this.progressDialog = AlertDialogKt.showProgressDialog(
                    this.requireContext(),
                    false,
                    null,
                    true);
        }
        viewModel.request("getSosteAttive", GetParkingHistory.class,
                ResponseType.JSON,
                params, HTTPMethod.POST, "parkappy",
                false, "getStoricoSoste", null);

    }


    /**
     * Only successful getSosteAttive responses refresh the pages. A failed getSosteAttive only
     * clears the loading state, and other actions fall through untouched.
     */
    private void handleResponse(ApiResult event) {

        // A reply counts as a success only when its data is an ApiResponse with status "ok". Null
        // data, any other type or any other status takes the failure branch.
        if (event.getAction() != null) {
            if (event.getData() == null || !(event.getData() instanceof ApiResponse) || !((ApiResponse) event.getData()).getStatus().equals("ok")) {
                switch (event.getAction()) {
                    case "getSosteAttive":
                        loading = false;
                        if (this.progressDialog != null) {
                            this.progressDialog.dismiss();
                            this.progressDialog = null;
                        }
                        break;
                }
            } else {
                switch (event.getAction()) {
                    case "getSosteAttive":

                        Log.d(TAG, "Active parkings received, updating finished");

                        // The update is skipped when loading was already cleared or while
                        // APIClient is running "fineSosta". In that case neither the flag nor the
                        // dialog is touched.
                        if (loading && !APIClient.INSTANCE.isPerformingAction("fineSosta")) {

                            loading = false;

                            if (this.progressDialog != null) {
                                this.progressDialog.dismiss();
                                this.progressDialog = null;
                            }

                            setLoaderVisible(true);

                            Log.d(TAG, "ActiveParkFragment.sStopTaskActive is false SO UPDATE");

                            // The parking on the current page is remembered before the list is
                            // replaced, so that its page can be selected again afterwards.
                            Parking currentParking = null;

                            if (parkings.size() > 0) {
                                // getCurrentItem indexes the old list, which is still in the field
                                // at this point.
                                currentParking = parkings.get(pager.getCurrentItem());
                                if (currentParking != null) {
                                    Log.d(TAG, "Current parking is not null");
                                } else {
                                    Log.d(TAG, "Current parking IS NULL");
                                }
                            }

                            // The new list is read back from local storage, not taken from the
                            // event's data.
                            setParkings(ParkingUtils.INSTANCE.readParkings(requireContext()));

                            // Notifies the pager through the current adapter, whose count now
                            // comes from the replaced list, before rebuildPages installs a new
                            // adapter.
                            pagerAdapter.notifyDataSetChanged();

                            // For example, old ids [7, 9, 12] with page 1 (id 9) showing and new
                            // ids [9, 12] give newIndex 0. If id 9 has disappeared, newIndex also
                            // stays 0.
                            int newIndex = 0;
                            if (parkings != null && currentParking != null) {
                                for (int i = 0; i < parkings.size(); ++i) {
                                    if (parkings.get(i).sessionId == currentParking.sessionId) {
                                        Log.d(TAG, "NewIndex FOUND = " + newIndex);
                                        newIndex = i;
                                    }
                                }
                            }

                            Log.d(TAG, "createPages with newIndex = " + newIndex);


                            // The loader overlay stays visible for the whole rebuild and is hidden
                            // right after it.
                            rebuildPages(newIndex);


                            setLoaderVisible(false);
                        } else {
                            Log.d(TAG, "ActiveParkFragment.sStopTaskActive is TRUE SO DO NOTHING");
                        }

                        break;
                }
            }
        }
    }


    /**
     * Rebuilds the dots, the empty-state panel and the adapter for the current parkings, then
     * selects the given index. Every call creates a fresh adapter, so each page fragment is
     * recreated from its "index" argument.
     */
    protected void rebuildPages(int index) {
        pageContainer.removeAllViews();

        pointViews = new ArrayList<>();

        int pagesSize = parkings.size();

        // Dots are drawn only for two or more pages, so a single parking shows no indicator.
        if (pagesSize > 1) {
            for (int i = 0; i < pagesSize; i++) {

                ImageView oneDot = new ImageView(getActivity());

                // When the activity is unavailable, the dot is still added, but without a
                // drawable.
                if (getActivity() != null && getActivity().getResources() != null) {
                    if (index == i) {
                        oneDot.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.point_selected,null));
                    } else {
                        oneDot.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.point,null));
                    }

                }

                // Each dot is 10 dp square with 5 dp margins on both sides, so it takes 20 dp of
                // width; four pages make an 80 dp row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ParkingUtils.INSTANCE.dpToPx(requireContext(), 10), ParkingUtils.INSTANCE.dpToPx(requireContext(), 10));
                params.setMargins(ParkingUtils.INSTANCE.dpToPx(requireContext(), 5), 0, ParkingUtils.INSTANCE.dpToPx(requireContext(), 5), 0);
                oneDot.setLayoutParams(params);

                pointViews.add(oneDot);

                pageContainer.addView(oneDot);
            }
        }

        // The empty-state panel is shown only for zero parkings.
        if (pagesSize == 0) {
            noParkingsContainer.setVisibility(View.VISIBLE);
        } else {
            noParkingsContainer.setVisibility(View.GONE);
        }

        // The reload button is made visible on every rebuild, whatever the page count.
        reloadButton.setVisibility(View.VISIBLE);

        pagerAdapter = new ParkingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // ViewPager clamps the index to the available pages, so 0 on an empty list is harmless.
        pager.setCurrentItem(index);

        // Selecting a page only repaints the dots; the other two callbacks do nothing.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * A linear scan returns the position of the last parking whose sessionId equals parkingId, or
     * 0 when none matches or the list is empty. For example, ids [4, 8, 8] searched for 8 give 2.
     */
    protected int findParkingIndex(int parkingId) {
        Log.d(TAG,"getParking page looking for " + parkingId);
        int index = 0;
        Parking p;
        for(int i = 0; i < this.parkings.size(); i++) {
            p = this.parkings.get(i);
            Log.d(TAG,"getParking i = " + i + " id = " + p.sessionId);
            if (p.sessionId == parkingId) {
                Log.d(TAG,"getParking FOUND!");
                index = i;
            }
        }
        return index;
    }




    @Override
    public void onDetach() {

        // Removes the observer registered in onAttach, so a detached fragment receives no refresh
        // broadcasts.
        Broadcaster.INSTANCE.removeObserver(this);

        super.onDetach();

        Log.i(TAG, "onDetach!");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach!");

        Broadcaster.INSTANCE.addObserver("Notification_RefreshActiveParkings", this);

        if (getActivity() != null) {
            // Clearing the activity's ViewModelStore on every attach clears every view model the
            // activity holds. The ApiViewModel fetched later in onViewCreated is therefore a new
            // instance without earlier results.
            getActivity().getViewModelStore().clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume!");

        // The fragment handles the back button only while resumed; onPause removes the listener
        // again.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }


        // Rereads storage when the fragment returns, which updates the existing adapter's count.
        // The dots and the empty-state panel are not rebuilt here.
        setParkings(ParkingUtils.INSTANCE.readParkings(requireContext()));

        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        Log.d(TAG, "onResume - mTaskCallbacks.onPostExecute");
    }


    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause!");

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }

    }

    protected void setLoaderVisible(boolean visibility) {

        if (visibility) {
            this.loaderView.setVisibility(View.VISIBLE);
            // bringToFront draws the overlay above the pager and the other children of its parent.
            this.loaderView.bringToFront();
        } else {
            this.loaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Paints the selected drawable only on the dot at position and the plain drawable on all
     * others. Nothing changes when there are fewer than two dots.
     */
    protected void updatePageIndicators(int position) {
        Log.d(TAG, "Page selected = " + position);

        // update the dot indicators
        if (pointViews.size() > 1) {
            for (int i = 0; i < pointViews.size(); i++) {
                if (getActivity() != null && getActivity().getResources() != null) {
                    ImageView view = pointViews.get(i);
                    if (i == position) {
                        Log.d(TAG, "Page is selected");
                        view.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.point_selected, null));
                    } else {
                        Log.d(TAG, "Page is NOT selected");
                        view.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.point, null));
                    }
                }
            }
        }
    }

    /**
     * Logs the order of the incoming list and then replaces the field. A null list is accepted,
     * and the adapter then reports zero pages.
     */
    protected void setParkings(ArrayList<Parking> parkings) {

        if (parkings != null) {
            Log.d(TAG, "SetParkings - Parkings order ");
            Parking one;
            for (int i = 0; i < parkings.size(); i++) {
                one = parkings.get(i);
                Log.d(TAG, "INDICE = " + i + " PARKING ID = " + one.sessionId);
            }
        }

        this.parkings = parkings;
    }


    /**
     * Holds no copy of the data; getCount reads the outer parkings field each time it is called.
     */
    private class ParkingPagerAdapter extends FragmentStatePagerAdapter {

        public ParkingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            if (parkings != null) {
                return parkings.size();
            }
            return 0;
        }

        @Override
        public @NonNull Fragment getItem(int position) {
            // Each page is a new ActiveParkFragment that receives only its position under "index".
            Fragment frag = new ActiveParkFragment();
            Bundle b = new Bundle();
            Log.d(TAG, "getItem position = " + position + " getParkings.size() = " + parkings.size());
            b.putInt("index", position);
            frag.setArguments(b);
            return frag;
        }
    }


    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED!!");

        // With nothing on the parent back stack, the fragment returns to MainActivity's first
        // section instead of leaving; otherwise it pops the top entry.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openFirstSection();
            }

        } else {
            getParentFragmentManager().popBackStack();
        }

    }



    @Override
    public void onReceiveBroadcast(@NonNull String key, @Nullable HashMap<String, Object> message) {
        // Only this key is handled, and the message map is ignored.
        if (key.equals("Notification_RefreshActiveParkings")) {
            // No request is sent while APIClient is already running getSosteAttive. Unlike a
            // reload tap, this path shows no progress dialog, but it sets loading so that the
            // reply is still applied.
            if (!APIClient.INSTANCE.isPerformingAction("getSosteAttive")) {
                HashMap<String, String> params = new HashMap<>();
                params.put("tipo", "attive");
                params.put("device_id", ParkingUtils.INSTANCE.getAndroidId(requireContext()));


                loading = true;

                viewModel.request("getSosteAttive", GetParkingHistory.class,
                        ResponseType.JSON,
                        params, HTTPMethod.POST, "parkappy",
                        false, "getStoricoSoste", null);

            }
        }

    }


}
