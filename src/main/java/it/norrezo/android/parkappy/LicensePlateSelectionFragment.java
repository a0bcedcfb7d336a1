/*
 * Shows the user's saved license plates in a RecyclerView, either as a sheet that slides up over a
 * blurred backdrop or, in select mode, as an embedded list that never animates or hides. The plate
 * list is read from SessionData under "SD_UserLicensePlateNumbers". Broadcasts received after
 * onAttach drive its state: a download reloads the list or completes a deferred show(), a download
 * error switches to the error row, and logout clears the list and closes the sheet. Add, edit and
 * delete requests go through an activity-scoped ApiViewModel whose results are observed from
 * onViewCreated, so those methods need the view to exist first. A successful change calls
 * MainActivity.fetchLicensePlates, and the host must be MainActivity because several methods cast
 * to it.
 */
package it.norrezo.android.parkappy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mmin18.widget.RealtimeBlurView;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.Targa;
import it.norrezo.android.parkappy.model.User;
import it.norrezo.android.parkappy.model.api.EliminaTargaUtente;
import it.norrezo.android.parkappy.model.api.InserisciTargaUtente;
import it.norrezo.android.parkappy.model.api.ModificaTargaUtente;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import result.ApiResult;

import response.ApiResponse;

import kotlin.Unit;

public class LicensePlateSelectionFragment extends Fragment implements LicensePlateAdapter.OnPlateActionListener, BroadcasterObserver {

    /**
     * Obtained in onViewCreated from the activity's ViewModelProvider. The add, remove, edit and
     * confirm methods call it without a null check, so they must not run before the view is
     * created.
     */
    ApiViewModel viewModel = null;

    /**
     * At most one progress dialog is kept. Every path creates it only when null and sets it back
     * to null after dismissing it, so several requests in a row never stack dialogs.
     */
    public AlertDialog progressDialog = null;
    /**
     * Called without a null check in show(), hide(), onPlateClick and the selection methods, so it
     * must be set before the sheet is used.
     */
    protected SelectionListener listener;

    private Fragment containerFragment;
    private RealtimeBlurView blurBackground;
    private View rootView;
    private View selectionView;
    protected RecyclerView plateList;
    protected LicensePlateAdapter adapter;
    /**
     * Snapshot of the session plate list, taken on each reloadPlates call.
     */
    private List<Targa> plates;

    /**
     * Becomes true once show() gets past its config check, and false only when the hide animation
     * ends.
     */
    protected boolean visible = false;
    /**
     * Set after the first show animation ends. From then on the start translation and the height
     * shrink are skipped, so the shrink happens only once.
     */
    protected boolean expanded = false;
    private HashMap<String, EditText> editFields = new HashMap<>();
    private ArrayList<String> editKeys = new ArrayList<>();

    /**
     * The same object as this. It is the key for the broadcast observers that onDetach removes,
     * and the sender passed to the listener.
     */
    protected LicensePlateSelectionFragment self = this;

    /**
     * Plate number added with setAsCurrent. reloadPlates auto-selects it once it appears in the
     * session list, then clears it.
     */
    private String pendingPlate = null;

    /**
     * Blocks show() and hide() while either animation runs, so a second tap cannot start
     * overlapping animators.
     */
    private boolean animating = false;
    private boolean resumed = false;

    /**
     * Set when show() has to wait for the config. The plates-downloaded broadcast clears it and
     * calls show() again.
     */
    private boolean reloadPending = false;

    /**
     * Set by showEmptyState after a download error. It makes reloadPlates show the error row and
     * makes a tap on position 1 retry. Only the plates-downloaded broadcast clears it.
     */
    private boolean emptyMode = false;

    /**
     * While true, a tap on position 0 opens the login screen instead of selecting a plate.
     */
    private boolean loggedOut = false;

    /**
     * Embedded mode: no blur layer and no animation, hide() does nothing, and tapping a plate
     * moves the highlight instead of closing the sheet.
     */
    private boolean selectMode = false;

    /**
     * Callbacks to the host. onPlateSelected receives the description as colorText and the color
     * as colorCode.
     */
    public interface SelectionListener {
        void onHidden();
        void onShown();
        void onPlateSelected(LicensePlateSelectionFragment fragment, String plate, String colorText, String colorCode);
    }

    /**
     * Listener of the screens that only need to know when the sheet closes.
     */
    public interface LicensePlateSelectionListener extends SelectionListener {
        default void onLicensePlateSelectionClosed() {}
        /**
         * Routes onHidden to onLicensePlateSelectionClosed, so implementors only need to override
         * that hook and onPlateSelected.
         */
        default void onHidden() { onLicensePlateSelectionClosed(); }
        default void onShown() {}
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public static LicensePlateSelectionFragment newInstance() {
        return newInstance(false);
    }
    /**
     * The mode is fixed at creation. The boxed argument is unboxed on assignment, so passing null
     * would throw a NullPointerException.
     */
    public static LicensePlateSelectionFragment newInstance(Boolean selectMode) {
        LicensePlateSelectionFragment fragment = new LicensePlateSelectionFragment();

        fragment.selectMode = selectMode;

        return fragment;
    }

    public LicensePlateSelectionFragment() {
        super();
    }

    /**
     * The registered names must match the switch cases in onReceiveBroadcast character for
     * character, including any leading space.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Broadcaster.INSTANCE.addObserver(" Notification_UserLicensePlateNumbersDownloaded", self);
        Broadcaster.INSTANCE.addObserver("Notification_UserLoggedOut", self);
        Broadcaster.INSTANCE.addObserver(" Notification_ErrorDownloadingUserLicensePlateNumbers", self);

        // Clearing the activity's ViewModelStore discards every ViewModel it holds, so the
        // ApiViewModel fetched later in onViewCreated is a new instance with no earlier results.
        if (getActivity() != null)
            getActivity().getViewModelStore().clear();
    }

    @Override
    public void onDetach() {
        // One call removes this observer from all three names.
        Broadcaster.INSTANCE.removeObserver(self);

        super.onDetach();
    }

    /**
     * Broadcasts drive the data state, while show() and hide() drive visibility. Several cases
     * dismiss the progress dialog because a download either finishing or failing ends the wait
     * started by show(), onResume or onPlateClick.
     */
    @Override
    public void onReceiveBroadcast(@NonNull String aName, @Nullable HashMap<String, Object> aParameterMap) {
        switch (aName) {
            case " Notification_UserLicensePlateNumbersDownloaded":
                Log.i("LicPlateSelFragment", "RECEIVED REQUEST TO RELOAD LICENSE PLATE NUMBERS");
                emptyMode = false;
                loggedOut = false;

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // A deferred show() takes precedence. It calls reloadPlates itself, so the list is
                // not reloaded twice.
                if (reloadPending) {
                    reloadPending = false;

                    show();
                }
                else if (visible) {
                    // A hidden sheet is not refreshed here. The next show() reads the session list
                    // anyway.
                    reloadPlates();
                }

                break;
            case " Notification_ErrorDownloadingUserLicensePlateNumbers":
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                showEmptyState();
                break;
            case "Notification_UserLoggedOut":
                Log.i("LicPlateSelFragment", "DID RECEIVE LOGGED OUT NOTIFICATION");

                // The adapter may not exist yet if the list has never been loaded.
                if (adapter != null) {
                    adapter.setPlates(null);
                    adapter.showNotLoggedInRow();
                }

                loggedOut = true;

                // Does nothing in select mode, where the not-logged-in row stays visible instead.
                hide();
                break;
            default:
                break;
        }
    }

    /**
     * Reconciles the view with the session each time the screen returns. With no logged user,
     * select mode checks the stored login token and shows the not-logged-in row when none is
     * found, while sheet mode closes the sheet if it is open.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("LicPlateSelFragment", "OnResume");
        resumed = true;

        if (SessionData.INSTANCE.get("SD_LoggedUser") == null) {
            if (selectMode) {
                PrefsHelper prefsHelper = PrefsHelper.INSTANCE;

                Object token = prefsHelper.read(requireContext(), "user_data", "LOGIN_TOKEN", null);
                if (token == null) {
                    // Utente non loggato
                    loggedOut = true;
                    adapter.showNotLoggedInRow();
                }
            }
            else if (visible) {
                hide();
            }
        }

        // Same rule as show(): while getConfig runs or the config is not loaded yet, a progress dialog is
        // kept up until the plates-downloaded broadcast.
        if (selectMode) {
            // The cast needs MainActivity as host, otherwise it throws ClassCastException.
            if (APIClient.INSTANCE.isPerformingAction("getConfig") || !((MainActivity)getActivity()).configLoaded) {
                if (progressDialog == null) {
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("LicPlateSelFragment", "OnPause");
        resumed = false;
    }

    /**
     * Hook for subclasses, called at the end of onCreateView.
     */
    protected void afterCreateView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("LicPlateSelFragment", "LicPlateSelFragment onCreateView!");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_license_plate_selection, container, false);

        Log.i("LicPlateSelFragment", "rootview is " + rootView);

        blurBackground = rootView.findViewById(R.id.blur_background);
        // In select mode the blur view is removed and the field set to null. This is only safe
        // because show() skips animation in that mode and hide() returns at once.
        if (selectMode) {
            // Remove blur layer
            ViewGroup parent = (ViewGroup)blurBackground.getParent();
            if (parent != null) {
                parent.removeView(blurBackground);
                blurBackground = null;
            }
        }
        else {
            // Returning true from onBackgroundTouch consumes every touch on the backdrop, so views
            // behind the sheet never receive it.
            blurBackground.setOnTouchListener((view, motionEvent) -> onBackgroundTouch(view, motionEvent));
        }

        selectionView = rootView.findViewById(R.id.license_plate_selection_view);

        plateList = rootView.findViewById(R.id.license_plate_list);

        if (!selectMode) {
            // After each layout pass the adapter gets a chance to expand a row it marked as
            // pending. This runs only in sheet mode.
            plateList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public void onLayoutCompleted(RecyclerView.State state) {
                    super.onLayoutCompleted(state);

                    adapter.expandPendingRow();
                }
            });
        }

        // The callback is built with plateList and not stored. Each button's lambda receives the
        // adapter position of the swiped row.
        new SwipeButtonsCallback(getContext(), plateList) {
            @Override
            public void createButtons(RecyclerView.ViewHolder viewHolder, List<SwipeButtonsCallback.SwipeButton> buttons) {
                int redColor = Color.parseColor("#FF3C30");
                int gray = Color.parseColor("#555555"  );

                // Elimina targa
                buttons.add(new SwipeButtonsCallback.SwipeButton(LicensePlateSelectionFragment.this.getContext(), null, R.drawable.delete, redColor, (pos) -> confirmDelete(pos)));

                // Modifica targa
                buttons.add(new SwipeButtonsCallback.SwipeButton(LicensePlateSelectionFragment.this.getContext(), null, R.drawable.edit, gray, (pos) -> editPlate(pos)));
            }

            // Deleting always goes through a yes or no dialog. If the activity is gone, nothing
            // happens.
            private void confirmDelete(int pos) {
                MainActivity a = (MainActivity) LicensePlateSelectionFragment.this.getActivity();
                if (a != null) {
                    a.showAlertDialog(LicensePlateSelectionFragment.this.getActivity().getResources().getString(R.string.remove_license_plate_confirmation),
                            null,
                            false,
                            LicensePlateSelectionFragment.this.getActivity().getResources().getString(R.string.alert_dialog_no),
                            null,
                            LicensePlateSelectionFragment.this.getActivity().getResources().getString(R.string.alert_dialog_yes),
                            () -> deletePlate(pos),
                            null,
                            null
                    );
                }
            }

            // Returns Unit so it fits the Kotlin function type the dialog expects. The server call
            // uses the plate's id, not its number.
            private Unit deletePlate(int pos) {
                Log.i("LicPlateSelFragment", "POSITION " + pos);
                Targa targa = ((LicensePlateAdapter)adapter).getPlateAt(pos);

                removePlate(String.valueOf(targa.getId()));

                return null;
            }

            // Opens or closes the inline edit fields row for that position.
            private void editPlate(int pos) {
                adapter.toggleFieldsRow(pos);
            }
        };

        // Runs after the swipe callback is attached, so subclasses see a fully built view.
        afterCreateView();

			return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used only for the delayed auto-selection of pendingPlate. It stores the number as the last
     * plate along with an info map (id_targa, plus colore and descrizione when present), notifies
     * the listener, and closes the sheet.
     */
    private void selectPlate(Targa plate, LicensePlateSelectionFragment sender) {
        if (plate != null) {
            ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
            parkingUtils.setLastLicensePlate(requireContext(), plate.getNumeroTarga());
            HashMap<String, String> info = new HashMap<>();
            info.put("id_targa", String.valueOf(plate.getId()));
            if (plate.getColore() != null)
                info.put("colore", plate.getColore());
            if (plate.getDescrizione() != null)
                info.put("descrizione", plate.getDescrizione());

            parkingUtils.saveLicensePlateInfo(requireContext(), info);

            listener.onPlateSelected(sender, plate.getNumeroTarga(), plate.getDescrizione(), plate.getColore());

            hide();
        }
    }

    /**
     * Bound to the blur layer, so it exists only in sheet mode.
     */
    private boolean onBackgroundTouch(View view, MotionEvent motionEvent) {
        if (visible)
            hide();

        return true;
    }

    /**
     * The view lifecycle owner stops delivery once the view is destroyed. Results that arrive
     * while the view exists are passed to handleApiResult.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }

        viewModel.getResults().observe(getViewLifecycleOwner(), (result) -> {
            handleApiResult(result);
        });
    }

    /**
     * Success means the data is an ApiResponse with status "ok". In that case, an insert flagged
     * by checkLicensePlate, or a flagged modify whose params include numero_targa, asks the user
     * to confirm. Any other successful plate action asks MainActivity to fetch the plates again.
     * For example, editPlateColor sends no numero_targa, so even a flagged color change takes the
     * refetch path.
     */
    private void handleApiResult(ApiResult result) {
        if (result.getData() != null && result.getData() instanceof ApiResponse && ((ApiResponse) result.getData()).getStatus().equals("ok")) {
            if (result.getAction() != null) {
                if ((result.getData() instanceof InserisciTargaUtente && ((InserisciTargaUtente) result.getData()).getCheckLicensePlate() != null && ((InserisciTargaUtente) result.getData()).getCheckLicensePlate().equals(true)) ||
                        (result.getData() instanceof ModificaTargaUtente && ((ModificaTargaUtente) result.getData()).getCheckLicensePlate() != null && ((ModificaTargaUtente) result.getData()).getCheckLicensePlate().equals(true)
                                && result.getParams() != null && result.getParams().get("numero_targa") != null)) {
                    Log.i("LicPlateSelFragment", "SHOW CHECK LICENSE PLATE");
                    String confirmMessage = ((ApiResponse) result.getData()).getMessage();
                    if (confirmMessage != null) {
                        HashMap<String, String> params = new HashMap<>();
                        // Only String-valued params are copied, because confirmPlate sends them
                        // back as a HashMap<String, String>.
                        for (String key : result.getParams().keySet()) {
                            if (result.getParams().get(key) instanceof String) {
                                params.put(key, (String) result.getParams().get(key));
                            }
                        }
                        Log.d("LicPlateSelFragment", "PARAMS " + params);
                        Log.d("LicPlateSelFragment", "ORIG PARAMS " + result.getParams());
                        confirmPlateChange(confirmMessage, result.getAction(), params);
                    }
                }
                else if (result.getAction().equals("inserisciTargaUtente") || result.getAction().equals("eliminaTargaUtente") || result.getAction().equals("modificaTargaUtente")) {
                    ((MainActivity) getActivity()).fetchLicensePlates();
                }
            }
        }
        else {
            // Failures of the three plate actions dismiss the progress dialog. The message comes
            // from the ApiResponse first, then from a String error, and otherwise falls back to
            // the generic text.
            if (result.getAction().equals("inserisciTargaUtente") || result.getAction().equals("eliminaTargaUtente") || result.getAction().equals("modificaTargaUtente")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                String errorMessage = getString(R.string.error_generic_text);
                if (result.getData() != null && result.getData() instanceof ApiResponse && ((ApiResponse) result.getData()).getMessage() != null) {
                    errorMessage = ((ApiResponse) result.getData()).getMessage();
                }
                else if (result.getError() != null && result.getError() instanceof String) {
                    errorMessage = (String) result.getError();
                }

                // Dialog
                MainActivity a = (MainActivity) getActivity();

                if (getActivity() != null)
                    a.showAlertDialog(getResources().getString(R.string.error_generic), errorMessage, true, getResources().getString(R.string.alert_dialog_ok), null, null, null, null, null);
            }
        }
    }


    public void setContainerFragment(Fragment fragment) {
        if (fragment != null)
            Log.d("LicPlateSelFragment", "SET FRAGMENT CONTAINER ");
        else
            Log.e("LicPlateSelFragment", "SET FRAGMENT CONTAINER IS NULL");

        containerFragment = fragment;
    }

    /**
     * Does nothing while the sheet is already visible or an animation is running. The list is
     * reloaded before visible is set, so the sheet always opens on current session data.
     */
    public void show() {
        if (!visible && !animating) {

            // While getConfig runs or the config is not loaded yet, only the progress dialog appears and
            // reloadPending makes the broadcast call show() later.
            if (APIClient.INSTANCE.isPerformingAction("getConfig") || !((MainActivity)getActivity()).configLoaded) {
                Log.i("LicPlateSelFragment", "POSSO MOSTRARE LOADING");
                if (progressDialog == null) {
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                }
                reloadPending = true;
                return;
            }

            // Also dismisses any progress dialog and schedules the pending-plate selection.
            reloadPlates();

            visible = true;

            if (!selectMode) {
                animating = true;

                // getRealMetrics counts the full screen, including system bars, so the start
                // offset places the sheet fully below the visible area.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

                Rect rectgle = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                int statusBarHeight = rectgle.top;

                // Final top offset is two thirds of the toolbar height. For example, a 150 px
                // toolbar gives h = 100.
                final int h = ((MainActivity) getActivity()).toolbar.getHeight() * 2 / 3;
                ObjectAnimator backAnimator = ObjectAnimator.ofFloat(blurBackground, "alpha", 1);
                ObjectAnimator selectionAnimator = ObjectAnimator.ofFloat(selectionView, "translationY", h);

                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(300);
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                // The backdrop fades in first and the sheet slides afterwards. setDuration applies
                // 300 ms to each child, so the whole show takes about 600 ms.
                animatorSet.play(backAnimator).before(selectionAnimator);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animating = false;
                        listener.onShown();

                        if (!expanded) {
                            // Shrinks the sheet by h once so that, after moving down h pixels, its
                            // bottom stays on screen. For example, 1800 px with h = 100 becomes
                            // 1700 px.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(selectionView.getWidth(), selectionView.getHeight() - h);
                            selectionView.setLayoutParams(params);
                        }

                        expanded = true;

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                blurBackground.setAlpha(0);
                rootView.setVisibility(View.VISIBLE);
                blurBackground.setVisibility(View.VISIBLE);
                rootView.bringToFront();
                selectionView.setVisibility(View.VISIBLE);
                selectionView.bringToFront();

                if (!expanded) {
                    // Start offset = real screen height − toolbar height − status bar height. For
                    // example, 2000 − 150 − 60 = 1790. After the first open, the sheet starts from
                    // where hide() left it.
                    selectionView.setTranslationY(displayMetrics.heightPixels - ((MainActivity) getActivity()).toolbar.getHeight() - statusBarHeight);
                }

                animatorSet.start();
            }
            else {
                // In select mode the list is embedded, so it is shown at once and listener.onShown
                // runs synchronously.
                listener.onShown();

                selectionView.setVisibility(View.VISIBLE);
                selectionView.bringToFront();
            }
        }
    }

    public void hide() {
        if (selectMode)
            return;

        // Runs before the visibility check, so even a call that closes nothing still dismisses the
        // keyboard.
        hideKeyboard();

        if (visible && !animating) {
            animating = true;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            ObjectAnimator backAnimator = ObjectAnimator.ofFloat(blurBackground, "alpha", 0);
            // The target is the display height from getMetrics, which moves the sheet's top below
            // the screen. Both animators run together for 300 ms.
            ObjectAnimator selectionAnimator = ObjectAnimator.ofFloat(selectionView, "translationY", displayMetrics.heightPixels);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.playTogether(backAnimator, selectionAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;

                    rootView.setVisibility(View.GONE);
                    selectionView.setVisibility(View.GONE);
                    blurBackground.setVisibility(View.GONE);

                    visible = false;
                    // With visible now false, this nested call only hides the keyboard again.
                    hide();
                    listener.onHidden();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Needs an attached activity. When nothing has focus or the focused view has no window token,
     * nothing is hidden.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Rebuilds the adapter state from the session and stored preferences. The adapter is created
     * lazily, so plateList must already be inflated.
     */
    public void reloadPlates() {
        Targa licensePlate = null;
        plates = (List<Targa>) SessionData.INSTANCE.get("SD_UserLicensePlateNumbers");
        if (plates != null) {
            for (Targa plate : plates) {
                // Once a match clears pendingPlate, later entries compare against null, so only
                // the first plate with that number is chosen.
                if (pendingPlate != null && pendingPlate.equals(plate.getNumeroTarga())) {
                    pendingPlate = null;
                    licensePlate = plate;
                }
            }
        }

        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

        HashMap<String, String> info = parkingUtils.getLastLicensePlateInfo(requireContext());

        if (adapter == null) {
            adapter = new LicensePlateAdapter(getContext(), selectMode);
            plateList.setAdapter(adapter);
            adapter.setListener(this);
        }

        // The stored info decides which row is highlighted.
        if (info != null)
            adapter.highlightedPlate = info.get("id");
        else
            adapter.highlightedPlate = null;

        // initialPlate is set only when a last-plate string exists but no info map does.
        // chooseCurrentPlate produces this state by clearing the info, so a typed-in number shows
        // as initialPlate rather than as a highlight.
        if (parkingUtils.getLastLicensePlate(requireContext()) != null && parkingUtils.getLastLicensePlate(requireContext()).length() > 0 && info == null) {
            adapter.initialPlate = parkingUtils.getLastLicensePlate(requireContext());
        }
        else {
            adapter.initialPlate = null;
        }

        if (emptyMode)
            adapter.showErrorRow();
        else
            adapter.setPlates(plates);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        Targa finalLicensePlate = licensePlate;

        // Seleziona la targa
        if (licensePlate != null) {
            // Selection waits 500 ms on the main looper, after the adapter has taken the new list.
            // The local is copied to a final variable because the lambda captures it.
            new Handler(Looper.getMainLooper()).postDelayed( () -> selectPlate(finalLicensePlate, self), 500);
        }
    }

    /**
     * setAsCurrent records the number before the request, so the reload that follows a successful
     * insert selects it. Without a logged user, no request is sent.
     */
    public void addPlate(String plate, String notes, String color, boolean setAsCurrent) {
        if (setAsCurrent) {
            pendingPlate = plate;
        }

        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (user != null) {
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("appy_id", user.getId());
            params.put("numero_targa", plate);
            params.put("descrizione", notes);
            params.put("colore", color);

            hideKeyboard();

            // A flagged response comes back through handleApiResult as a confirmation dialog
            // instead of a refetch.
            viewModel.request("inserisciTargaUtente", InserisciTargaUtente.class, ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
        }
    }

    /**
     * Sends only the owner and plate id. The refresh and any error handling happen in
     * handleApiResult.
     */
    public void removePlate(String id) {
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (user != null) {
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("appy_id", user.getId());
            params.put("id_targa", id);

            hideKeyboard();

            viewModel.request("eliminaTargaUtente", EliminaTargaUtente.class, ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
        }
    }

    /**
     * Changes the number and notes, not the color. Unlike the other request methods it leaves the
     * keyboard open.
     */
    public void editPlate(String id, String plate, String notes) {
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (user != null) {
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("appy_id", user.getId());
            params.put("id_targa", id);
            params.put("numero_targa", plate);
            params.put("descrizione", notes);

            viewModel.request("modificaTargaUtente", ModificaTargaUtente.class, ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
        }
    }

    /**
     * Sends the same action as editPlate but with only colore. Without numero_targa, a flagged
     * response skips the confirmation dialog.
     */
    public void editPlateColor(String id, String color) {
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (user != null) {
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("appy_id", user.getId());
            params.put("id_targa", id);
            params.put("colore", color);

            hideKeyboard();

            viewModel.request("modificaTargaUtente", ModificaTargaUtente.class, ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
        }
    }

    /**
     * For a plate typed in rather than picked from the list. Clearing the stored info makes
     * reloadPlates treat it as initialPlate, and the listener gets null description and color. The
     * sheet is not closed.
     */
    public void chooseCurrentPlate(String plate) {
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
        parkingUtils.setLastLicensePlate(requireContext(), plate);
        parkingUtils.clearLastLicensePlateInfo(requireContext());

        listener.onPlateSelected(self, plate, null, null);
    }

    /**
     * Two special rows are checked before normal selection: position 1 in empty mode retries the
     * download behind a progress dialog, and position 0 when logged out opens login. Any other row
     * persists the plate the same way selectPlate does.
     */
    @Override
    public void onPlateClick(View view, int pos) {
        Log.i("LicPlateSelFragment", "CLICKED AT POSITION " + pos);

        if (pos == 1 && emptyMode) {
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }

            ((MainActivity)getActivity()).fetchLicensePlates();

            return;
        }
        else if (pos == 0 && loggedOut) {
            ((MainActivity)getActivity()).showLoginActivity();

            return;
        }

        Targa plate = adapter.getPlateAt(pos);
        if (plate != null) {
            ParkingUtils parkingUtils = ParkingUtils.INSTANCE;
            parkingUtils.setLastLicensePlate(requireContext(), plate.getNumeroTarga());
            HashMap<String, String> info = new HashMap<>();
            info.put("id_targa", String.valueOf(plate.getId()));
            if (plate.getColore() != null)
                info.put("colore", plate.getColore());
            if (plate.getDescrizione() != null)
                info.put("descrizione", plate.getDescrizione());

            parkingUtils.saveLicensePlateInfo(requireContext(), info);

            listener.onPlateSelected(self, plate.getNumeroTarga(), plate.getDescrizione(), plate.getColore());

            // In select mode the highlight moves to the tapped plate's id and the whole list is
            // redrawn. In sheet mode the sheet closes instead.
            if (selectMode) {
                adapter.highlightedPlate = String.valueOf(plate.getId());
                adapter.notifyDataSetChanged();
            }
            else
                hide();
        }
    }

    /**
     * Opens or closes the color picker row for that position.
     */
    @Override
    public void onPlateEdit(View view, int pos) {
        Log.i("LicPlateSelFragment", "CLICKED ON COLOR POSITION " + pos);

        adapter.toggleColorRow(pos);
    }

    /**
     * OK-only alert with no title. It assumes the activity is attached.
     */
    public void showError(String errorMessage) {
        MainActivity a = (MainActivity) getActivity();

        a.showAlertDialog(null, errorMessage, true, getResources().getString(R.string.alert_dialog_ok), null, null, null, null, null);
    }

    /**
     * The progress dialog is dismissed first so the confirmation is not hidden behind it. The
     * "modify" button has no action, which leaves the user free to edit, while "confirm" resends
     * the request.
     */
    protected void confirmPlateChange(String confirmMessage, String action, HashMap<String, String> params) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Dialog
        MainActivity a = (MainActivity) getActivity();

        if (a != null) {
            a.showAlertDialog(getActivity().getResources().getString(R.string.confirm_license_plate_title),
                    confirmMessage,
                    false,
                    getActivity().getResources().getString(R.string.alert_dialog_modify),
                    null,
                    getActivity().getResources().getString(R.string.alert_dialog_confirm),
                    () -> confirmPlate(params, action), null,
                    null
            );
        }
    }

    /**
     * Can run before any reload, so it creates the adapter the same way reloadPlates does. Empty
     * mode lasts until the next plates-downloaded broadcast.
     */
    public void showEmptyState() {
        emptyMode = true;

        if (adapter == null) {
            adapter = new LicensePlateAdapter(getContext(), selectMode);
            plateList.setAdapter(adapter);
            adapter.setListener(this);
        }

        adapter.showErrorRow();
    }

    /**
     * Resends the original action with confirm_license_plate set to "1" added to the copied
     * params. The response is parsed as ModificaTargaUtente whichever action is resent.
     */
    private Unit confirmPlate(HashMap parameters, String action) {
        if (progressDialog == null) {
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        }

        parameters.put("confirm_license_plate", "1");

        viewModel.request(action, ModificaTargaUtente.class, ResponseType.JSON, parameters, HTTPMethod.POST, "parkappy", false, null, null);

        return null;
    }
}
