/*
 * Shows the extension screen for the parking held in the parking field, and drives a child
 * TimerControlsFragment from it. onAttach subscribes to three Broadcaster labels and clears the
 * activity's ViewModelStore. onCreateView binds the title views and sets up the timer controls
 * from the parking. onViewCreated gets the activity-scoped ApiViewModel and observes its results.
 * When the parking has no zone yet, it also shows a progress dialog and sends the getDatiZona
 * request. handleResponse then stores the returned zone on the parking, refreshes the timer
 * controls and the title, and rebuilds the prices list.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.parkappy.model.Zona;
import it.norrezo.android.parkappy.model.api.GetDatiZona;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import app.parking.util.ApiViewModel;
import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

import result.ApiResult;
import response.ApiResponse;

/**
 * Screen for extending an existing parking session. setParking must be called before the view is
 * created, because onCreateView sets up the timer controls only when a parking is present.
 */
public class ExtendParkingFragment extends Fragment implements BroadcasterObserver {

    protected static String TAG = "ExtendParkingFragment";
    /**
     * Stays null until setParking is called; while it is null, no zone request is sent and the
     * timer controls are left unconfigured.
     */
    protected Parking parking = null;
    protected TextView titleView;
    protected TextView descriptionView;
    /**
     * Looked up in onCreateView as a child fragment, then read by handleResponse and by the timer
     * broadcast.
     */
    protected TimerControlsFragment timerControls;
    /**
     * Created lazily in onViewCreated, so requestZonaData, which calls it directly, can only run
     * after that point.
     */
    ApiViewModel viewModel = null;
    /**
     * Shown while getDatiZona is pending, then dismissed and nulled on any getDatiZona response,
     * whether ok or not; the null check in onViewCreated avoids opening a second dialog.
     */
    public AlertDialog progressDialog = null;

    public ExtendParkingFragment() {
    }

    /**
     * Only ApiResponse results are handled, and only the getDatiZona action has an effect. With
     * status ok, the zone is copied into the parking and pushed to the timer controls; results of
     * other actions are ignored.
     */
    private void handleResponse(ApiResult result) {
        ApiResponse apiResponse = null;

        if (result.getData() instanceof ApiResponse) {
            apiResponse = ((ApiResponse) result.getData());

            if(result.getData() != null) {
                if (apiResponse.getStatus().equals("ok")) {

                    if (result.getAction() != null && result.getAction().equals("getDatiZona")) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // The data is read as GetDatiZona here, relying on the action name matched
                        // above, which is the one requestZonaData sends.
                        parking.setZone(((GetDatiZona) result.getData()).getZona());

                        // Update the payment's prices list
                        timerControls.setCurrentParking(parking);
                        timerControls.zone = parking.getZone();

                        updateTitle();

                        // Runs last, once the controls already hold the updated parking and zone.
                        timerControls.createPricesList(false);
                    }
                } else {
                    Log.e(TAG, "Status not ok");

                    if (result.getAction() != null) {
                        if (result.getAction().equals("getDatiZona")) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }
                }
            }
        }
    }

    public void setParking(Parking p) {
        parking = p;
    }

    /**
     * Sends a GET with the action getDatiZona, which is the string handleResponse matches, using
     * the parking's start date and paymentId as query values.
     */
    protected void requestZonaData() {

        if (parking != null) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            HashMap data = new HashMap<>();

            // Spaces are encoded by hand before buildQueryKey, so a value shaped like yyyy-MM-dd
            // HH:mm:ss is sent as yyyy-MM-dd%20HH:mm:ss.
            data.put("inizio_fasce", dateFormat.format(parking.startDate).replace(" " ,"%20"));
            data.put("id_tariffa", parking.paymentId);

            viewModel.request("getDatiZona",GetDatiZona.class, ResponseType.JSON, null, HTTPMethod.GET,
                    "parkappy",
                    false, null, null,"?" + ParkingUtils.instance.buildQueryKey(data));
        }
    }

    /**
     * Both the title, with the plate rendered bold through Html, and the description are set only
     * once the zone is known. Before the zone response arrives, the views keep their layout text;
     * this method is called again from handleResponse.
     */
    protected void updateTitle() {

        // Set stato finestra
        if (parking != null && getActivity() != null && getActivity().getResources() != null) {
            String title = getActivity().getResources().getString(R.string.extend_parking_title, "<b>" + parking.plateNumber + "</b>");
            if (parking.getZone() != null) {
                Zona zone = parking.getZone();

                if (titleView != null) {
                    titleView.setText(Html.fromHtml(title));
                }

                if (descriptionView != null) {
                    descriptionView.setText(zone.getDescription());
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Log.d(TAG, "ON ATTACH");

        Broadcaster.INSTANCE.addObserver("Notification_TimerChanged", this);
        Broadcaster.INSTANCE.addObserver("Notification_ConfigDownloaded", this);
        Broadcaster.INSTANCE.addObserver("it.norrezo.android.parkappy.intent.action.PARKING_EXTENDED", this);

        if (getActivity() != null) {
            // Clears every ViewModel the activity holds, so the get in onViewCreated creates a new
            // ApiViewModel rather than returning an existing one.
            getActivity().getViewModelStore().clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        View view = inflater.inflate(R.layout.fragment_extend_parking, container, false);

        titleView = view.findViewById(R.id.extend_parking_title);
        descriptionView = view.findViewById(R.id.extend_parking_description);

        // This covers a parking that already has its zone; otherwise the title is filled in later
        // by handleResponse.
        updateTitle();

        // Imposta i controlli per l'estensione
        timerControls = (TimerControlsFragment)getChildFragmentManager().findFragmentById(R.id.timer_controls_container);
        // The controls start at the parking's end date, count prices from its start date, and run
        // in EXTEND_PARKING mode.
        if (timerControls != null && parking != null) {
            timerControls.setFragmentContainer(this);
            timerControls.setSelectedDate(parking.endDate);
            timerControls.setPriceStartDate(parking.startDate);
            timerControls.setPaymentMode(AppConstants.ParkingMode.EXTEND_PARKING);
            timerControls.setCurrentParking(parking);
            timerControls.zone = parking.getZone();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the three registrations made in onAttach.
        Broadcaster.INSTANCE.removeObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause");

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onReceiveBroadcast(@NonNull String label, @Nullable HashMap<String, Object> map) {
        // Notification_ConfigDownloaded is registered in onAttach but has no case here, so it has
        // no effect.
        switch (label) {
            case "Notification_TimerChanged": {

                // Calcola se dopo 60 sec la sosta sarà scaduta
                if (timerControls != null && parking != null) {
                    ParkingUtils appUtils = ParkingUtils.instance;
                    int diff = appUtils.secondsBetween(appUtils.getNowWithOffset(), parking.endDate);

                    // For example, a diff of 45 hides the price and a diff of 61 leaves it as it
                    // is; nothing in this class turns it back on.
                    if (diff <= 60) {
                        // Imposta il pulsante come disattivato
                        Log.e(TAG, "DISABLE PAYMENT");
                        timerControls.setShowPrice(false);
                    }
                }

                break;
            }

            case "it.norrezo.android.parkappy.intent.action.PARKING_EXTENDED": {
                // Close itself
                Log.d(TAG, "and close itself");

                if (getActivity() != null) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops the entire back stack, not
                    // only this fragment.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "ON VIEW CREATED");

        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }
        // The observer is bound to the view lifecycle, so it ends with the view and is added again
        // each time the view is recreated.
        viewModel.getResults().observe(getViewLifecycleOwner(), result -> handleResponse(result));

        // Only a parking without a zone needs the request; one that already has a zone was fully
        // set up in onCreateView.
        if (parking != null && parking.getZone() == null) {
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }

            requestZonaData();
        }
    }
}
