/*
 * Shows the device's parking history for one chosen year as a paged list, and lets the user select
 * rows to build a receipt PDF or to request invoices. Pages are requested through an
 * activity-scoped ApiViewModel. The first page uses the "getStoricoSoste" action and each further
 * page uses "appendStoricoSoste". handleHistoryResult stores each response through ParkingUtils,
 * and loadHistory or applyLoadedItems reads the stored list back with the same requestParams.
 * requestParams is shared state: it is filled before a request and set to null once results or an
 * error are handled, and load-more and retry only send while it is null. One progressDialog field
 * is shared by every step that shows or dismisses the spinner.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pdf.PdfGenerator;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.DownloadFileResult;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver;
import it.norrezo.android.parkappy.common.PdfViewActivity;
import it.norrezo.android.parkappy.model.Config;
import it.norrezo.android.parkappy.model.ParkingTicket;
import it.norrezo.android.parkappy.model.api.GetParkingHistory;

import result.ApiResult;

import response.ApiResponse;

import kotlin.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ParkingsHistoryFragment extends Fragment implements
		ParkingsHistoryAdapter.SelectionListener,
		InvoiceFormFragment.InvoiceFormCallback, BackButtonPressedListener, PdfGenerator.Listener,BroadcasterObserver {
	/**
	 * Log tag shared by every log call in this fragment, including those inside anonymous
	 * listeners.
	 */
	protected static String TAG = "ParkingsHistoryFragment";

	/**
	 * Counts constructed instances so that each one gets its own instanceId in the constructor
	 * log.
	 */
	public static int instanceCount = 0;

	/**
	 * Obtained in onViewCreated from the hosting activity's ViewModelStore, which onAttach clears
	 * first. It is kept across view recreations because it is only fetched while null.
	 */
	ApiViewModel viewModel = null;

	/**
	 * One spinner shared by all loading paths. Every show site checks for null first so spinners
	 * do not stack, and every dismiss site sets it back to null.
	 */
	public AlertDialog progressDialog = null;
	/**
	 * True while list rows can be selected. It is toggled by enterSelectionMode and
	 * exitSelectionMode, and reloadHistory resets it without telling the adapter.
	 */
	protected boolean selectionMode = false;
	/**
	 * Holds "receipt", "invoice" or "" after exit. It decides what the confirm button runs and is
	 * passed to the adapter as its mode.
	 */
	private String pendingAction;
	/**
	 * Read from the "section_number" argument. It stays -1 when that argument is absent.
	 */
	protected int sectionNumber = -1;
	protected ListView resultsList;
	/**
	 * Tickets currently shown. Null means nothing has been loaded yet, which is what makes
	 * onResume send the first request. Context-menu group ids and view ids are indexes into this
	 * list.
	 */
	protected ArrayList<ParkingTicket> parkingTickets;
	/**
	 * Parameters of the request in flight: device_id, limit "30", offset and anno. While this is
	 * non-null, load-more and retry do not send another request. The loaders read the stored
	 * history with it and then set it to null.
	 */
	private HashMap<String, String> requestParams = null;
	protected ParkingsHistoryAdapter adapter;
	/**
	 * Selection taken on pull-to-refresh and handed to a newly created adapter. updateListView
	 * clears it at the end.
	 */
	protected HashMap<Integer, ParkingTicket> savedTickets;
	protected InvoiceFormFragment invoiceDialogFragment;
	/**
	 * Last mode passed to setButtonsMode. It starts at 3, both buttons disabled, and the first
	 * loadHistory switches it to 0.
	 */
	protected int filterMode = 3;
	protected SwipeRefreshLayout swipeRefresh;

	private View footerView;
	private View errorMessageView;


	private Button requestInvoicesButton;
	private Button downloadReceiptButton;
	/**
	 * Invoice id from the "invoice_id" argument. updateListView opens the context menu of the
	 * matching ticket once and then clears it.
	 */
	private String invoiceIdArg;
	public int instanceId;
	/**
	 * Year sent as "anno". onCreateView defaults it to the newest entry in yearOptions.
	 */
	private String selectedYear;

	private View yearFilterView;

	/**
	 * Year strings from the current year down to twelve years back, 13 entries, newest first.
	 * showYearPicker depends on that order.
	 */
	private ArrayList<String> yearOptions;

	/**
	 * File name shown for a downloaded invoice. It is set in openInvoiceDownload and consumed in
	 * onInvoiceDownloaded.
	 */
	private String pendingFileName = null;

	private RelativeLayout pushDisabledContainer;

	/**
	 * View registered for the context menu whose id is set to a ticket index. This lets the
	 * invoice deep link open a row's menu without a row view.
	 */
	private View  fakeContextMenuView;

	/**
	 * Each instance gets the next counter value, for example 1 for the first fragment and 2 for
	 * the next.
	 */
	public ParkingsHistoryFragment() {
		instanceId = ++instanceCount;
		Log.d(TAG, "Constructor instanceId = " + instanceId);
	}

	/**
	 * Row click handler given to the adapter. It opens the row's context menu unless the invoice
	 * form is visible over the list. Each row view is registered for context menus once, tracked
	 * by the initialized flag on its ViewHolder tag.
	 */
	protected View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(ParkingsHistoryFragment.TAG, "On Item TOUCH listener!");
			if (invoiceDialogFragment != null && invoiceDialogFragment.isVisible()){
				Log.d(ParkingsHistoryFragment.TAG, "Cannot show context menu");

			}else {
				// The tag must be the adapter's ViewHolder, because the cast fails on any other
				// tag.
				ParkingsHistoryAdapter.ViewHolder holder = (ParkingsHistoryAdapter.ViewHolder) v.getTag();
				if (!holder.initialized) {
					holder.initialized = true;
					v.setTag(holder);
					registerForContextMenu(v);
				} else {
					Log.d(ParkingsHistoryFragment.TAG, "Already registered to context menu");
				}
				// onCreateContextMenu then reads this view's id as the ticket index.
				v.showContextMenu();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Opens the system notification settings for this app. The intent carries both the older
	 * "app_package"/"app_uid" extras and the newer package extra key, so the settings screen can
	 * find the app on either kind of system.
	 */
	private void openNotificationSettings(View view) {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getActivity().getApplicationContext().getPackageName());
            intent.putExtra("app_uid", getActivity().getApplicationContext().getApplicationInfo().uid);
            intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getApplicationContext().getPackageName());
            startActivity(intent);
        }
	}

	/**
	 * The first tap enters selection in receipt mode. While selecting, setButtonsMode(1) has
	 * relabelled this button as cancel, so a second tap leaves selection.
	 */
	private void onReceiptClick(View v){
		Log.d(TAG, "CLICKED ON RECEIPT");
		if (!selectionMode) {
			pendingAction = "receipt";
			enterSelectionMode();
		}else{
			exitSelectionMode();
		}
	}

	/**
	 * The first tap enters invoice mode. While selecting, this button acts as confirm and runs
	 * whichever action is pending, either the invoice form or the receipt PDF. It does nothing
	 * when no row is selected.
	 */
	private void onInvoiceClick(View v){
		Log.d(TAG, "CLICKED ON INVOICE");
		if (!selectionMode) {
			pendingAction = "invoice";
			enterSelectionMode();
		}else{
			if(adapter.getSelectedCount()>0){
				if(pendingAction.equals("invoice")){
					requestInvoices();
				}else if(pendingAction.equals("receipt")){
					downloadReceipts();
				}
			}
		}
	}

	/**
	 * Footer "load more" tap. It asks for the next 30 tickets starting at the current count, so 30
	 * shown tickets give offset "30". The request is tagged "appendStoricoSoste" so that
	 * handleHistoryResult appends it.
	 */
	private void onLoadMoreClick(View v){
        if (progressDialog == null) {
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        }
		Log.d(TAG, "startDownloadItemsService with OFFSET = " + parkingTickets.size());
		// A non-null requestParams means a request is already pending, so a repeated tap sends
		// nothing.
		if(requestParams==null){
			requestParams = new HashMap<>();
			requestParams.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));
			requestParams.put("limit", String.valueOf(30));
			requestParams.put("offset", String.valueOf(parkingTickets.size()));
			requestParams.put("anno", selectedYear);
			viewModel.request("appendStoricoSoste", GetParkingHistory.class, ResponseType. JSON, requestParams, HTTPMethod.POST, "parkappy", false, "getStoricoSoste", null);

		}
	}
	/**
	 * Pull-to-refresh. It keeps the current selection for the rebuilt adapter and drops any
	 * pending parameters, so reloadHistory starts again at offset 0.
	 */
	private void onRefreshClick() {
		Log.d(TAG, " - refresh listener");
		this.errorMessageView.setVisibility(View.GONE);
		this.savedTickets = adapter != null ? adapter.getSelectedTickets() : null;
		requestParams = null;
		reloadHistory();
	}

	private void onYearFilterClick(View v) {
		showYearPicker();
	}

	/**
	 * Handles every ApiViewModel result. Success needs an ApiResponse whose status is "ok". A
	 * first-page result is saved, even when it is empty, and then fully reloaded. An append result
	 * is only saved when it has items and is then merged. A failure of either action clears
	 * requestParams and shows an alert.
	 */
	private void handleHistoryResult(ApiResult result) {
		if (result.getAction() == null){
			return;
		}
		// Any result without an "ok" status falls to the error branch below, including one without
		// data.
		if(result.getData()!=null && result.getData() instanceof ApiResponse && ((ApiResponse) result.getData()).getStatus().equals("ok")){
			if (result.getAction().equals("getStoricoSoste")) {
				if( ((GetParkingHistory) result.getData()).getHistory()!=null){
					if(result.getParams()!=null){
						if(((GetParkingHistory) result.getData()).getHistory().size()>0){
							ParkingUtils.instance.saveHistory(((GetParkingHistory) result.getData()).getHistory(), result.getParams());
						}else{
							// An empty page is still saved, so a year with no parkings replaces
							// the previously stored list.
							ParkingUtils.instance.saveHistory(new ArrayList<>(), result.getParams());
						}
					}
					loadHistory();
					Broadcaster.INSTANCE.send("Notification_HistoryDownloaded",null);
				}
			}else if(result.getAction().equals("appendStoricoSoste")) {
				if( ((GetParkingHistory) result.getData()).getHistory()!=null){
					if(((GetParkingHistory) result.getData()).getHistory().size()>0) {
						if (result.getParams() != null) {
							ParkingUtils.instance.appendHistory(((GetParkingHistory) result.getData()).getHistory(), result.getParams());
						}
					}
					// applyLoadedItems compares sizes against this list, so it must not be null.
					if(parkingTickets == null){
						parkingTickets = new ArrayList<ParkingTicket>();
					}
					applyLoadedItems();
					Broadcaster.INSTANCE.send("Notification_HistoryAppended",null);
				}
			}
		}else{
			//ERROR
			if (result.getAction() != null) {
				if (result.getAction().equals("getStoricoSoste") || result.getAction().equals("appendStoricoSoste")) {
					// The same notification as on success is sent here, so listeners waiting for
					// the download stop waiting on failure too.
					Broadcaster.INSTANCE.send("Notification_HistoryDownloaded",null);
					// Clearing the parameters lets load-more and retry send again after a failure.
					requestParams = null;
					if (this.progressDialog != null) {
						this.progressDialog.dismiss();
						progressDialog = null;
					}
					// The message comes from the server message if there is one, otherwise from
					// the error's text, otherwise from the generic string.
					String message = null;
					if (result.getData() != null && ((ApiResponse) result.getData()).getMessage() != null) {
						message = ((ApiResponse) result.getData()).getMessage();
					} else if (result.getError() != null) {
						message = result.getError().toString();
					} else {
						message = this.getString(R.string.error_generic);
					}
					if(this.getActivity()!=null) {
						((BaseActivity) this.getActivity()).showAlertDialog(
								getActivity().getResources().getString(R.string.error_generic),
								message,
								true,
								getActivity().getResources().getString(R.string.cancel_label),
								null,
								null,
								null,
								null,
								null
						);
					}
				}
			}
		}
	}

	/**
	 * Receives the invoice bytes. They are written to a new "fattura_*.pdf" temp file in the cache
	 * dir, which is opened in PdfViewActivity under pendingFileName. An I/O failure is rethrown
	 * unchecked, and a result without bytes is only logged.
	 */
	private void onInvoiceDownloaded(DownloadFileResult result) {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			progressDialog = null;
		}
		Log.d(TAG, "IT "+result);
		if(result.getSuccess()!=null) {
			Log.d(TAG, "Qui entro");
			// Save the byte array to a temporary file
			File cacheDir = requireActivity().getCacheDir();
			try {
				Log.d(TAG, "Pure Qui");
				File tempFile = File.createTempFile("fattura_", ".pdf", cacheDir);
				FileOutputStream fos = new FileOutputStream(tempFile);
				fos.write(result.getSuccess());
				fos.close();
				Intent intent = new Intent(requireContext(), PdfViewActivity.class);
				intent.putExtra("file", tempFile);
				intent.putExtra("filename", pendingFileName);
				startActivity(intent);
				pendingFileName = null;

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}else{
			Log.d(TAG,"No success");
		}
	}

	/**
	 * Retry from the error view. It requests the first page of the selected year, but only when no
	 * request is pending.
	 */
	private void onRetryClick(View v) {
        if (progressDialog == null) {
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        }
		if(requestParams==null){
			requestParams = new HashMap<>();
			requestParams.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));
			requestParams.put("limit", String.valueOf(30));
			requestParams.put("offset", String.valueOf(0));
			requestParams.put("anno", selectedYear);
			viewModel.request("getStoricoSoste", GetParkingHistory.class, ResponseType. JSON, requestParams, HTTPMethod.POST, "parkappy", false, null, null);
		}
	}

	/**
	 * Returns Unit because it is used as a Kotlin dialog callback. It stores -1 for the counter,
	 * which checkInvoiceNotice treats as "never show again".
	 */
	private Unit onNeverMoreClick() {
		Log.d(TAG,"NEVER MORE");
		ParkingUtils.instance.setUserCounter(requireContext(), "e_invoice_notice_notify", -1);
		return null;
	}

	private void showInvoiceNotice(Config config) {
		(( MainActivity ) getActivity()).showAlertDialog(
				getResources().getString(R.string.invoice_notice_dialog_title),
				config.getInvoiceNoticeText(),
				true,
				getResources().getString(R.string.feedback_dialog_ok),
				null,
				getResources().getString(R.string.feedback_dialog_never_more),
				() -> onNeverMoreClick(),
				null,
				null
		);
	}

	/**
	 * Static Kotlin callback for the confirm button of showParkingDialog. It opens the parking for
	 * the given vehicle id.
	 */
	private static Unit openParking(MainActivity activity, int vehicleNumber) {
		activity.openParkingById(vehicleNumber);
		return null;
	}

	/**
	 * Year dialog. Its range runs from the last option, the oldest, to the first option, the
	 * newest. In year Y this gives Y-12 to Y.
	 */
	private void showYearPicker() {
		if (yearOptions != null) {
			RelativeLayout container = new RelativeLayout(requireContext());
			final NumberPicker picker = new NumberPicker(requireContext());
			picker.setWrapSelectorWheel(false);
			picker.setMinValue(Integer.parseInt(yearOptions.get(yearOptions.size() - 1)));
			picker.setMaxValue(Integer.parseInt(yearOptions.get(0)));
			// With no year chosen, the picker keeps its default value.
			if (selectedYear != null) {
				picker.setValue(Integer.parseInt(selectedYear));
			}

			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(50,50);

			RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);

			pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			container.setLayoutParams(containerParams);
			container.addView(picker,pickerParams);

			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			builder.setTitle(getString(R.string.select_the_year));
			builder.setView(container);
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing the same year does nothing. A different year updates the toolbar
					// label and reloads from offset 0 with the new "anno", because requestParams
					// is cleared first.
					if (!selectedYear.equals(String.valueOf(picker.getValue()))) {
						selectedYear = String.valueOf(picker.getValue());
						((TextView) yearFilterView.findViewById(R.id.selected_year)).setText(selectedYear);
						if (progressDialog == null) {
							progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
						}
						requestParams = null;
						reloadHistory();

					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Confirmation dialog with a button that opens the parking with the given id. It does nothing
	 * once the fragment is detached.
	 */
	protected void showParkingDialog(int idVeicolo) {
		MainActivity activity = ( MainActivity ) getActivity();
		if (activity == null) {
			return;
		}
		activity.showAlertDialog(
				getActivity().getResources().getString(R.string.show_parking_title),
				null,
				true,
				getActivity().getResources().getString(R.string.cancel_label),
				null,
				getActivity().getResources().getString(R.string.show_parking_confirm),
				() -> openParking(activity, idVeicolo),
				null,
				null
		);
	}

	/**
	 * Shows either the list or the empty state. The adapter is created on the first non-empty
	 * load, including any saved selection and the pending mode. Later loads hand it the new
	 * tickets. It is also set as the scroll listener. Finally the saved selection is dropped and
	 * the spinner dismissed.
	 */
	protected void updateListView() {
		this.errorMessageView.setVisibility(View.GONE);
		this.resultsList.setVisibility(View.VISIBLE);
		this.swipeRefresh.setRefreshing(false);
		if (parkingTickets == null || parkingTickets.size() <= 0) {
			Log.d(TAG, "No history show error message");
			showEmptyError();
		} else {
			if (getActivity() != null) {
				if (this.adapter != null) {
					this.adapter.setTickets(parkingTickets);
					if (resultsList.getAdapter() == null) {
						resultsList.setAdapter(this.adapter);
					}
				} else {
					this.adapter = new ParkingsHistoryAdapter(getActivity(), parkingTickets, itemClickListener, this, selectionMode);
					adapter.mode = pendingAction;
					if (savedTickets != null && savedTickets.size() > 0) {
						adapter.selectedTickets = savedTickets;
					}
					resultsList.setAdapter(this.adapter);
				}

				Log.i(TAG, "Items size = " + parkingTickets.size() + " e PAGE NUM ITEMS = 30");
				resultsList.setOnScrollListener(this.adapter);
				adapter.notifyDataSetChanged();
				// Invoice deep link. The first ticket whose invoice id matches gets its index set
				// as the fake view's id so the context menu can find it. The id is cleared whether
				// or not a match was found, so the link is handled only once.
				if (invoiceIdArg != null && invoiceIdArg.length() > 0) {
					if (parkingTickets != null && parkingTickets.size() > 0) {
						for (int i = 0; i < parkingTickets.size(); i++) {
							ParkingTicket ticket = parkingTickets.get(i);
							if (ticket.getIdFattura() != null && ticket.getIdFattura().equals(invoiceIdArg)) {
								Log.d(TAG, "TROVATO! posizione " + i);
								fakeContextMenuView.setId(i);
								fakeContextMenuView.showContextMenu();
								break;
							}
						}
					}
					invoiceIdArg = null;
				}
			}
		}
		this.savedTickets = null;
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Callback from the invoice form. When invoices were created, the buttons and selection are
	 * reset and the history is reloaded to show the new invoice states.
	 */
	@Override
	public void onFinished(boolean hasInvoices) {
		if(hasInvoices) {
			setButtonsMode(0);
			exitSelectionMode();
            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }
			reloadHistory();
		}
	}

	/**
	 * Merges an appended page by reading the stored history for the same requestParams and
	 * comparing it with the shown list. Equal sizes mean nothing new came back, so the footer is
	 * removed. Growth under 30 is the last page: 30 growing to 45 takes the list and removes the
	 * footer. Larger growth, such as 30 to 60, takes the list and keeps the footer.
	 */
	protected void applyLoadedItems() {
		this.errorMessageView.setVisibility(View.GONE);
		ArrayList<ParkingTicket> tickets= ParkingUtils.instance.getParkingTicketsHistory(requestParams);
		this.resultsList.setVisibility(View.VISIBLE);
		if (tickets != null && this.parkingTickets!=null  && this.parkingTickets.size()==tickets.size() ) {
			// The footer is only removed once an adapter is set, in line with how loadHistory
			// handles it.
			if(this.resultsList!=null && this.resultsList.getAdapter()!=null) {
				this.resultsList.removeFooterView(footerView);
			}
		} else if(tickets!=null && tickets.size()>0 && this.parkingTickets!=null && (tickets.size()-this.parkingTickets.size())<30){
			if(this.resultsList!=null && this.resultsList.getAdapter()!=null) {
				this.resultsList.removeFooterView(footerView);
			}
			this.parkingTickets=tickets;
		}else{
			this.parkingTickets=tickets;
			if(this.resultsList.getFooterViewsCount()==0) {
				this.resultsList.addFooterView(footerView);
			}
		}
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			progressDialog = null;
		}
		setDownloadEnabled(this.parkingTickets.size() > 0);
		updateListView();

		// The request is finished, so load-more and retry may send again.
		requestParams = null;
	}

	/**
	 * Mode 1 is selecting: the receipt button becomes cancel and the invoice button becomes a
	 * disabled confirm until onSelectionChanged enables it. Mode 0 restores both normal labels and
	 * enables both buttons. Mode 3 only disables both. Other values only update filterMode. None
	 * of this, filterMode included, happens while detached.
	 */
	protected void setButtonsMode(int mode) {
		if (getActivity() != null) {
			filterMode = mode;
			switch (mode) {
				case 1:
					downloadReceiptButton.setText(this.getActivity().getResources().getString(R.string.request_invoices_cancel_action));
					requestInvoicesButton.setText(this.getActivity().getResources().getString(R.string.request_invoices_confirm_action));
					requestInvoicesButton.setEnabled(false);
					downloadReceiptButton.setEnabled(true);
					break;
				case 0:
					downloadReceiptButton.setText(this.getActivity().getResources().getString(R.string.download_receipt_action));
					requestInvoicesButton.setText(this.getActivity().getResources().getString(R.string.request_invoices_action));
					requestInvoicesButton.setEnabled(true);
					downloadReceiptButton.setEnabled(true);
					break;
				case 3:
					requestInvoicesButton.setEnabled(false);
					downloadReceiptButton.setEnabled(false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only the invoice button is affected. The receipt button keeps its state.
	 */
	protected void setDownloadEnabled(boolean enabled) {
		if (getActivity() != null) {
			this.requestInvoicesButton.setEnabled(enabled);
		}
	}

	/**
	 * The adapter must already exist, because it is used without a null check.
	 */
	protected void exitSelectionMode(){
		selectionMode = false;
		setButtonsMode(0);
		pendingAction="";
		adapter.setSelectable(selectionMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Back pops this fragment manager's stack. When the stack is empty, it opens the first section
	 * of MainActivity instead.
	 */
	@Override
	public void backButtonPressed() {
		Log.d(TAG, "BACK BUTTON PRESSED!!");
		if (getParentFragmentManager().getBackStackEntryCount() == 0) {
			if (getActivity() != null) {
				if (getActivity() instanceof MainActivity) {
					(( MainActivity ) getActivity()).openFirstSection();
				}
			}
		} else {
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * Hides the timer views and subscribes to refresh, logout and config notifications, which
	 * onDetach removes. Clearing the activity's ViewModelStore discards its ViewModels, so the
	 * ApiViewModel fetched in onViewCreated is a new instance.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		MainActivity activity = ( MainActivity ) getActivity();
		if (activity != null) {
			activity.hideTimerViews();
		}

		Broadcaster.INSTANCE.addObserver("Notification_RefreshParkingHistory", this);
		Broadcaster.INSTANCE.addObserver("Notification_UserLoggedOut", this);
		Broadcaster.INSTANCE.addObserver("Notification_ConfigDownloaded", this);
        if (getActivity() != null) {
            getActivity().getViewModelStore().clear();
        }
	}

	/**
	 * The group id is the ticket index set in onCreateContextMenu. Item 101 shows the parking, 102
	 * downloads the invoice and 104 opens the fix form. Items 103 and 105 are passed to super,
	 * which only closes the menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ParkingTicket ticket = parkingTickets.get(item.getGroupId());
		switch (item.getItemId()) {
			case 101:
				showParkingDialog(Integer.parseInt(ticket.getId()));
				return true;
			case 102:
				openInvoiceDownload(ticket.getUrlFattura(),ticket.getIdFattura());
				return true;
			case 104:
				String errorMessage = null;
				// The fix form gets the ticket's own error text. If that is empty, it gets the
				// generic error, but only while attached.
				if(ticket.getErrorFattura()!=null && ticket.getErrorFattura().length()>0){
					errorMessage = ticket.getErrorFattura();
				} else if(getActivity()!=null){
					errorMessage = getActivity().getResources().getString(R.string.invoice_generic_error);
				}
				if(errorMessage!=null) {
					openInvoiceFix(ticket.getIdFattura(), errorMessage);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the menu for the ticket at index v.getId(), with a custom header. Checks run in
	 * order. An ongoing parking offers 101. An invoiced ticket with a URL offers 102. Other
	 * invoiced or invoiceable tickets get no items. An invoice status of "sent" shows a pending
	 * message with OK (103). A status of "error" shows the error with fix (104) and cancel (105).
	 */
	@Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(TAG, "Showing context menu");
		if (getActivity() != null) {
			LayoutInflater inflater = ( LayoutInflater ) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup parent = ( ViewGroup ) inflater.inflate(R.layout.parkings_history_context_menu, null);
			TextView title = ( TextView ) parent.findViewById(R.id.context_menu_header_title);
			TextView info = ( TextView ) parent.findViewById(R.id.context_menu_header_info);
			info.setVisibility(View.GONE);

			ParkingTicket ticket = parkingTickets.get(v.getId());
			if (ticket.getInCorso() != null && ticket.getInCorso()) {
				title.setText(getActivity().getResources().getString(R.string.choose_an_action));
				menu.add(v.getId(), 101, 0, getActivity().getResources().getString(R.string.show_parking));
			} else if (ticket.getFatturato() != null && ticket.getFatturato() && ticket.getUrlFattura() != null && ticket.getUrlFattura().length() > 0) {
				title.setText(getActivity().getResources().getString(R.string.choose_an_action));
				menu.add(v.getId(), 102, 0, getActivity().getResources().getString(R.string.show_invoice));
			} else if ((ticket.getFatturato() != null && ticket.getFatturato()) || ticket.getFatturabile()) {
				// no actions for these tickets
			}else if(  ticket.getStatusFattura() !=null &&  ticket.getStatusFattura().equals("sent")){
				title.setText(getActivity().getResources().getString(R.string.invoice_pending_title));
				info.setText(getActivity().getResources().getString(R.string.invoice_pending_message));
				info.setVisibility(View.VISIBLE);
				menu.add(v.getId(), 103, 0, getActivity().getResources().getString(R.string.alert_dialog_ok));
			}else if(  ticket.getStatusFattura() !=null &&  ticket.getStatusFattura().equals("error")){
				title.setText(getActivity().getResources().getString(R.string.invoice_error_title));
				if(ticket.getErrorFattura()!=null && ticket.getErrorFattura().length()>0){
					info.setText(ticket.getErrorFattura());
				}else{
					info.setText(getActivity().getResources().getString(R.string.invoice_generic_error));
				}
				info.setVisibility(View.VISIBLE);
				menu.add(v.getId(), 104, 0, getActivity().getResources().getString(R.string.alert_dialog_fix));
				menu.add(v.getId(), 105, 1, getActivity().getResources().getString(R.string.alert_dialog_cancel));

			}

			menu.setHeaderView(parent);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Reads the arguments, wires the buttons, footer and pull-to-refresh, adds the year filter to
	 * MainActivity's toolbar, and prepares the first-page parameters that onResume sends when
	 * nothing is loaded.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_parkings_history;

		View view = inflater.inflate(layout, container, false);

		if (this.getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		} else {
			Log.d(TAG, "ARG_SECTION_NUMBER  Not found");
		}
		if (this.getArguments() != null) {
			if (getArguments().containsKey("invoice_id")) {
				invoiceIdArg = getArguments().getString("invoice_id");
				Log.i(TAG,"getArguments contains invoice_id = "+invoiceIdArg);
			}
		}

		pushDisabledContainer = view.findViewById(R.id.push_disabled_container);

		fakeContextMenuView = view.findViewById(R.id.fake_context_menu_view);
		// Registered once here, so the deep link in updateListView can open its menu.
		registerForContextMenu(fakeContextMenuView);

		pushDisabledContainer.setOnClickListener(v -> openNotificationSettings(v));

		this.errorMessageView = view.findViewById(R.id.error_message);

		View buttonsView = view.findViewById(R.id.receipt_and_invoice);

		downloadReceiptButton = ( Button ) buttonsView.findViewById(R.id.download_receipt);
		requestInvoicesButton = ( Button ) buttonsView.findViewById(R.id.request_invoices);
		if (getActivity() != null) {
			downloadReceiptButton.setText(this.getActivity().getResources().getString(R.string.download_receipt_action));
			requestInvoicesButton.setText(this.getActivity().getResources().getString(R.string.request_invoices_action));
		}

		downloadReceiptButton.setOnClickListener(v -> onReceiptClick(v));
		requestInvoicesButton.setOnClickListener(v -> onInvoiceClick(v));

		//footer view
		footerView = inflater.inflate(R.layout.list_footer, null, false);
		footerView.setOnClickListener(v -> onLoadMoreClick(v));

		this.resultsList = view.findViewById(R.id.results_list);

		this.swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		this.swipeRefresh.setOnRefreshListener(() -> onRefreshClick());

		// Built only once per instance, so a recreated view keeps the same options and the
		// selected year.
		if (yearOptions == null) {
			yearOptions = new ArrayList<String>();
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			for (int year = currentYear; year >= currentYear - 12; year--) {
				yearOptions.add(String.valueOf(year));
			}
		}
		// The strings are all four digits, so reverse string order is also descending year order,
		// which showYearPicker relies on.
		Collections.sort(yearOptions, Collections.reverseOrder());
		if (selectedYear == null) {
			selectedYear = yearOptions.get(0);
		}
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			RelativeLayout rightContainer = ((MainActivity) getActivity()).toolbar.findViewById(R.id.right_container);

			yearFilterView = inflater.inflate(R.layout.year_filter, rightContainer, false);

			((TextView) yearFilterView.findViewById(R.id.selected_year)).setText(selectedYear);


			// The filter lives in the activity's toolbar rather than in this view, so onDestroy
			// must remove it.
			rightContainer.addView(yearFilterView);

			yearFilterView.setOnClickListener(v -> onYearFilterClick(v));
		}
		// Offset 0 for the selected year. These are the parameters onResume uses for the first
		// request.
		requestParams = new HashMap<>();
		requestParams.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));
		requestParams.put("limit", String.valueOf(30));
		requestParams.put("offset", String.valueOf(0));
		requestParams.put("anno", selectedYear);

		return view;
	}

	/**
	 * Removes the year filter from the shared toolbar. Otherwise it would remain after this
	 * fragment is gone.
	 */
	@Override
	public void onDestroy() {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			RelativeLayout rightContainer = (( MainActivity ) getActivity()).toolbar.findViewById(R.id.right_container);
			if (yearFilterView != null) {
				rightContainer.removeView(yearFilterView);
				yearFilterView = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Broadcaster.INSTANCE.removeObserver(this);
		super.onDetach();

	}

	/**
	 * Stops receiving back presses while not in the foreground. onResume sets the listener again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "OnPause");
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			(( BaseActivity ) getActivity()).setBackButtonListener(null);
		}
	}

	/**
	 * A downloaded config lets the invoice notice be checked, since onResume skips that while
	 * getConfig is running. A login or logout reloads with a spinner. A refresh request reloads
	 * without one.
	 */
	@Override
	public void onReceiveBroadcast(@NonNull String notificationName, @Nullable HashMap<String, Object> data) {
		switch (notificationName) {
			case "Notification_ConfigDownloaded":
				checkInvoiceNotice();
				break;
			case "Notification_Login":
			case "Notification_UserLoggedOut":
			{
                if (progressDialog == null) {
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                }
				reloadHistory();
				break;
			}
			case "Notification_RefreshParkingHistory":
				reloadHistory();
				break;
		}

	}

	/**
	 * Sets the back listener. If tickets are loaded, it redraws them, leaves selection and drops
	 * the deep link. If none were ever loaded, it sends the first-page request. A loaded but empty
	 * list triggers nothing. It then checks the invoice notice and shows the notification banner
	 * when notifications are disabled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "OnResume");
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			(( BaseActivity ) getActivity()).setBackButtonListener(this);
		}
		if (getActivity() != null) {
			if (parkingTickets != null && parkingTickets.size() > 0) {
				Log.d(TAG, "Items are not null so UpdateListView");
				invoiceIdArg = null;
				updateListView();
				exitSelectionMode();
			} else {
				Log.d(TAG, "Items are  null so start download feeds");
				if (parkingTickets == null) {
                    if (progressDialog == null) {
                        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                    }
					viewModel.request("getStoricoSoste", GetParkingHistory.class, ResponseType. JSON, requestParams, HTTPMethod.POST, "parkappy", false, null,null);
				}
			}
		}
		// While the config request is running, the notice check waits for the
		// "Notification_ConfigDownloaded" broadcast.
		if (APIClient.INSTANCE.isPerformingAction( "getConfig")) {
			Log.i(TAG, "WAITING FOR CONFIG");
		} else {
			checkInvoiceNotice();
		}


		if(NotificationManagerCompat.from(getActivity().getApplicationContext()).areNotificationsEnabled()){
			Log.d(TAG,"Notifications enabled");
			pushDisabledContainer.setVisibility(View.GONE);
		}else{
			Log.d(TAG,"Notifications disabled");
			pushDisabledContainer.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Gets the ViewModel and observes history results and file downloads. The observers are tied
	 * to the view's lifecycle, so they stop once the view is destroyed.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(viewModel == null) {
			viewModel = (ApiViewModel) new ViewModelProvider(requireActivity()).get(ApiViewModel.class);

		}
		viewModel.getResults().observe(getViewLifecycleOwner(), (result) -> handleHistoryResult(result));
		viewModel.getDownloadResults().observe(getViewLifecycleOwner(), (result) -> onInvoiceDownloaded(result));
		SessionDataKeyObserver loggedObserver = new SessionDataKeyObserver() {
			@Override
			public void onSessionDataUpdated(@NonNull String s) {
				if(s.equals("SD_History")){
					// An "SD_History" update with an offset above 0 is treated as an appended
					// page. Anything else is treated as a full reload.
					if(requestParams != null && requestParams.get("offset")!=null && Integer.parseInt(requestParams.get("offset"))>0){
						applyLoadedItems();
					}else{
						loadHistory();
					}
					setDownloadEnabled(parkingTickets.size()>0);
				}
			}
			@Override
			public void onSessionDataUpdateFailed(@NonNull String s, @NonNull Object o) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				swipeRefresh.setRefreshing(false);
				showLoadError(null);
			}
		};
	};

	/**
	 * Replaces the list with the stored history for requestParams. A full page of 30 or more, or
	 * no list at all, keeps the footer. Fewer, such as 12, means no more pages, so the footer is
	 * removed. The first load also moves the buttons out of mode 3. Afterwards the list is redrawn
	 * and requestParams cleared.
	 */
	protected void loadHistory() {
		parkingTickets = ParkingUtils.instance.getParkingTicketsHistory(requestParams);
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			progressDialog = null;

		}
		if (parkingTickets != null && parkingTickets.size() > 0) {
			Log.d(TAG, "FEEDS LOADED EVENT items found = " + parkingTickets.size() + "!");
			setDownloadEnabled(parkingTickets.size() > 0);
		} else {
			setDownloadEnabled(false);
		}
		if (filterMode == 3) {
			setButtonsMode(0);
			setDownloadEnabled(parkingTickets != null && parkingTickets.size() > 0);
		}
		if (parkingTickets == null || parkingTickets.size() >= 30) {
			if(resultsList.getFooterViewsCount()==0) {
				resultsList.addFooterView(footerView);
			}
		} else {
			if(resultsList!=null && resultsList.getAdapter()!=null) {
				resultsList.removeFooterView(footerView);
			} else if(resultsList==null){
				Log.d(TAG, "Ouch! Result List is NULL, should it be initialized first?");
			} else if(resultsList.getAdapter()==null)	{
				Log.d(TAG, "Ouch! Result List ADAPTER is NULL, why it has not been initialized?");
			}
		}
		updateListView();
		requestParams = null;
	}

	/**
	 * Always sends the first-page request, unlike load-more and retry. It reuses requestParams if
	 * they are already set, otherwise it builds offset 0 for the selected year.
	 */
	public void reloadHistory() {
		Log.d(TAG, "Refresh LIST!");
		selectionMode = false;
		if(requestParams == null) {
			requestParams = new HashMap<>();
			requestParams.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));
			requestParams.put("limit", String.valueOf(30));
			requestParams.put("offset", String.valueOf(0));
			requestParams.put("anno", selectedYear);
		}
		viewModel.request("getStoricoSoste", GetParkingHistory.class, ResponseType. JSON, requestParams, HTTPMethod.POST, "parkappy", false, null,null);

	}

	protected void requestInvoices() {
		Log.d(TAG, "Request Invoices PRESSED!!");
		openInvoiceRequest();
	}

	/**
	 * Shows the error panel with a retry button wired to onRetryClick. A null error shows the
	 * default load-error text.
	 */
	protected void showLoadError(String error) {
		this.errorMessageView.setVisibility(View.VISIBLE);
		String message = error == null ? getResources().getString(R.string.feeds_loaded_error_message) : error;
		(( TextView ) this.errorMessageView.findViewById(R.id.error_message_title)).setVisibility(View.GONE);
		(( TextView ) this.errorMessageView.findViewById(R.id.error_message_description)).setText(message);
		TextView button = ( TextView ) this.errorMessageView.findViewById(R.id.error_message_retry);
		button.setVisibility(View.VISIBLE);
		button.setText(getResources().getString(R.string.feeds_loaded_error_retry));
		button.setOnClickListener(v -> onRetryClick(v));
	}

	/**
	 * Builds receipt HTML from two asset templates and renders it to a PDF in the cache dir. The
	 * invoice button stays disabled during the work and is re-enabled on every exit path,
	 * including exceptions, which are only printed.
	 */
	protected void downloadReceipts() {
		Log.d(TAG, "Download Receipt PRESSED!!");
		requestInvoicesButton.setEnabled(false);

		try {
			String rowString = ParkingUtils.instance.readAssetFile(requireContext(), "receipt-row.html");
			String htmlString = ParkingUtils.instance.readAssetFile(requireContext(), "receipts.html");
			if (rowString==null || htmlString==null){
				requestInvoicesButton.setEnabled(true);
				return;
			}
			if(getActivity()!=null){
				StringBuilder stringRows = new StringBuilder();
				HashMap<Integer, ParkingTicket> selectedTickets =  adapter.getSelectedTickets();
				List<Integer> keys = new ArrayList(selectedTickets.keySet());
				// Rows follow the selected list positions in descending order, for example {3, 0,
				// 7} becomes 7, 3, 0.
				Collections.sort(keys, Collections.reverseOrder());
				int index =-1;
				for(Integer key : keys){
					index++;
					ParkingTicket parkingTicket = selectedTickets.get(key);
					if(parkingTicket!=null){
						String validityPeriod="";
						String rowString2 = rowString.replace("__LICENSE_PLATE_NUMBER__",getActivity().getResources().getString(R.string.license_plate_label)+ ": "+parkingTicket.getTarga());
						rowString2 = rowString2.replace("__ID__",parkingTicket.getIdentificativoSosta());
						// The validity text stays empty unless the end time is present and both
						// times parse.
						if(parkingTicket.getDataFineSosta()!=null){
							Date start = ParkingUtils.instance.parseDateTime(parkingTicket.getDataInizioSosta());
							Date end =  ParkingUtils.instance.parseDateTime(parkingTicket.getDataFineSosta());
							if(start!=null && end!=null){
								validityPeriod = ParkingUtils.instance.buildPriceIntervalPlain(requireContext(),start,end);
							}
						}
						rowString2 = rowString2.replace("__VALIDITY__",validityPeriod);
						// The price is formatted as euros with exactly two decimals, using the
						// device's default locale.
						NumberFormat nf = NumberFormat.getCurrencyInstance();
						nf.setCurrency(Currency.getInstance("EUR"));
						nf.setMinimumFractionDigits(2);
						nf.setMaximumFractionDigits(2);
						rowString2 = rowString2.replace("__PRICE__",nf.format(parkingTicket.getCosto()));
						rowString2 = rowString2.replace("__PARKING_INFO__",String.format("%1$s (%2$s) - %3$s %4$s",parkingTicket.getZona(),parkingTicket.getDescrizione(),getActivity().getResources().getString(R.string.city_label),parkingTicket.getComune()));
						rowString2 = rowString2.replace("__PRICE_LABEL__",getActivity().getResources().getString(R.string.price_label2));
						// Odd indexes get the "gray" class, so with three rows only the second one
						// is grey.
						if(index%2!=0){
							rowString2 = rowString2.replace("__COLOR__","gray");
						}else{
							rowString2 = rowString2.replace("__COLOR__","");
						}
						stringRows.append(rowString2);
					}
				}
				htmlString = htmlString.replace("__NONFISCAL__",getActivity().getResources().getString(R.string.non_fiscal));
				htmlString = htmlString.replace("__ROWS__",stringRows.toString());

				PdfGenerator generator = PdfGenerator.getInstance();

				// This fragment is the generator's listener, so the finished file arrives in
				// showPdf.
				generator.setListener(this);


				File file = File.createTempFile("ricevuta_parkappy_",".pdf",requireContext().getCacheDir());
				Log.d(TAG,"Saving to "+file.getAbsolutePath());
				generator.generate(requireContext(),htmlString, file);
			}

			requestInvoicesButton.setEnabled(true);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			requestInvoicesButton.setEnabled(true);
		}
	}

	/**
	 * The confirm button is enabled only while at least one row is selected.
	 */
	@Override
	public void onSelectionChanged(Integer position, Boolean selected, ParkingTicket ticket) {
		this.requestInvoicesButton.setEnabled(adapter.getSelectedCount() != 0);
	}

	/**
	 * Does nothing without an adapter. The caller has already set pendingAction by then.
	 */
	protected void enterSelectionMode() {
		if (adapter == null) {
			return;
		}
		selectionMode = true;
		setButtonsMode(1);
		adapter.setMode(selectionMode,pendingAction);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens a generated PDF, named by the last path segment. For example,
	 * ".../cache/ricevuta_parkappy_12.pdf" gives "ricevuta_parkappy_12.pdf".
	 */
	@Override
	public void showPdf(File file) {
		String path = file.getAbsolutePath();
		String array[] = path.split("/");
		String filename= array[array.length-1];
		Intent intent = new Intent(requireContext(), PdfViewActivity.class);
		intent.putExtra("file",file);
		intent.putExtra("filename",filename);
		startActivity(intent);
	}

	/**
	 * Only URLs starting with "http", which includes https, are downloaded, and any other URL is
	 * ignored. Invoice id 55 gives the display name "fattura_55.pdf".
	 */
	protected void openInvoiceDownload( String  url, String id){
		if(url.startsWith("http")) {
			if (progressDialog == null) {
				progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
			}
			Log.d(TAG, " Going to download: " + url);
			pendingFileName = "fattura_"+id+".pdf";
			viewModel.downloadFile(url, "downloadInvoice", null);
		}
	}

	/**
	 * Opens the invoice form with the selected ticket ids in ascending position order. The array
	 * is sized by the selected count, and a null entry leaves 0 in its slot.
	 */
	protected void openInvoiceRequest() {
		MainActivity mainActivity = ( MainActivity ) getActivity();
		if (mainActivity == null) {
			return;
		}
		invoiceDialogFragment = new InvoiceFormFragment();
		Bundle args = new Bundle();

		int[] parkingsIds=new int[adapter.getSelectedCount()];
		HashMap<Integer,ParkingTicket> selectedTickets= adapter.getSelectedTickets();
		Set<Integer> keys = selectedTickets.keySet();

		// Convert the Set to an ArrayList
		List<Integer> keyList = new ArrayList<>(keys);
		Collections.sort(keyList);
		// Iterate over the sorted keys in the ArrayList
		int index = -1;
		for (Integer key : keyList) {
			index++;
			ParkingTicket item = selectedTickets.get(key);
			if(item !=null){
				// Ticket ids must be numeric strings for this parse to succeed.
				parkingsIds[index] = Integer.parseInt(item.getId());
			}
		}



		args.putIntArray("parkingsIds", parkingsIds);
		invoiceDialogFragment.setArguments(args);
		invoiceDialogFragment.setCallback(this);
		mainActivity.addFragment(invoiceDialogFragment, R.anim.slide_in_bottom, R.anim.slide_out_bottom, false);

	}

	/**
	 * Opens the same form to correct a rejected invoice, passing the invoice id and error text in
	 * place of ticket ids.
	 */
	protected void openInvoiceFix(String invoiceId, String errorMessage){
		MainActivity mainActivity = ( MainActivity ) getActivity();
		if (mainActivity == null) {
			return;
		}
		invoiceDialogFragment = new InvoiceFormFragment();
		Bundle args = new Bundle();
		args.putString("invoiceID", invoiceId);
		args.putString("errorMsg", errorMessage);
		invoiceDialogFragment.setArguments(args);
		invoiceDialogFragment.setCallback(this);
		mainActivity.addFragment(invoiceDialogFragment, R.anim.slide_in_bottom, R.anim.slide_out_bottom, false);
	}

	/**
	 * Shows the notice unless the user chose "never more" (-1). It also needs an attached
	 * MainActivity, a config with a notice, and startIntentHandled still false. Setting that flag
	 * stops later checks from showing the notice again. The dialog appears 400 ms later on the
	 * main thread.
	 */
	public void checkInvoiceNotice() {
		Log.e(TAG,"Showing invoice notice");
		if(ParkingUtils.instance.getUserCounter(requireContext(), "e_invoice_notice_notify") != -1) {
			Config config = (Config) SessionData.INSTANCE.get("SD_Config");
			MainActivity activity = ( MainActivity ) getActivity();
			if (activity == null || activity.startIntentHandled || config == null || config.getInvoiceNotice() == null) {
				Log.e(TAG, "not found invoice notice");
				return;
			}
			activity.startIntentHandled = true;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> showInvoiceNotice(config), 400);
		}else{
			Log.d(TAG, "PREF FOUND "+ParkingUtils.instance.getUserCounter(requireContext(), "e_invoice_notice_notify"));
		}
	}

	/**
	 * Empty state: it hides the list and shows the "no parkings" title and description without a
	 * retry button.
	 */
	protected void showEmptyError() {
		this.errorMessageView.setVisibility(View.VISIBLE);
		this.resultsList.setVisibility(View.GONE);
		TextView title = ( TextView ) this.errorMessageView.findViewById(R.id.error_message_title);
		title.setText(getResources().getString(R.string.error_no_parkings_title));
		title.setVisibility(View.VISIBLE);
		(( TextView ) this.errorMessageView.findViewById(R.id.error_message_description)).setText(getResources().getString(R.string.error_no_parkings_description));
		(( TextView ) this.errorMessageView.findViewById(R.id.error_message_retry)).setVisibility(View.GONE);
	}

}
