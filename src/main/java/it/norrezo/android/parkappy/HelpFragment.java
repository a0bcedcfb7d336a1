/*
 * A help screen built from a RecyclerView of sections: a row for requesting support, a titled
 * section of tutorial rows, and an FAQ section whose rows come from a "faqList" API call through
 * an ApiViewModel. The downloaded list is cached in SessionData under "SD_FAQList", so later
 * visits rebuild the FAQ rows without a request. While the request runs, the FAQ section shows a
 * single loading row; on failure it shows a single retry row whose click sends the request again.
 * Each row is a map of strings, and onRowClick reads its "view", "action" or "url" key to open an
 * activity, a tutorial fragment, the mail chooser or a web view. A sticky header shrinks its title
 * as the list scrolls.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.FAQ;
import it.norrezo.android.parkappy.model.api.FAQList;

import response.ApiResponse;
import result.ApiResult;
import headercallback.HeaderState;
import headercallback.StickyHeaderCallback;
import stickyheader.StickyHeaderDecoration;
import app.parking.util.ApiViewModel;
import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelpFragment extends Fragment implements BackButtonPressedListener, HelpAdapter.OnRowClickListener {

	protected static String TAG = "HelpFragment";

	private FrameLayout helpContainer;
	protected FrameLayout header;
	protected RecyclerView helpList;
	protected HelpAdapter adapter;

	private int headerHeight;
	private int headerPadding;
	private HelpHeaderCallback headerCallback;

	/**
	 * Kept across view recreations while the instance is retained, so the observer in
	 * onViewCreated is attached to the same model and a second one is not fetched.
	 */
	ApiViewModel faqViewModel = null;
	private AlertDialog dialog = null;
	/**
	 * Set once the "FAQ" section exists in the adapter, so later view creations replace its rows
	 * instead of adding a second FAQ section.
	 */
	private boolean faqSectionAdded = false;

	public HelpFragment() {
		Log.d(TAG, "SettingsFragment Constructor");
	}

	/**
	 * Handles ApiResponse results and failed requests. For "faqList", a non-ok status or a failure
	 * swaps the FAQ rows for a single retry row. The cast to FAQList relies on that class being the one passed to
	 * sendRequest.
	 */
	private void handleResponse(ApiResult event) {
		// Lets through responses whose data is an ApiResponse and any failed request; a failure
		// with null data falls to the else branch, because the check below requires non-null data
		// with status "ok".
		if (event.getData() instanceof ApiResponse || event.getError() != null) {
			ApiResponse response = (ApiResponse)event.getData();
			if (event.getData() != null && response.getStatus().equals("ok")) {
				if (event.getAction() != null && event.getAction().equals("faqList")) {
					// Each FAQ becomes one row later in showFaqList; for example, three FAQs give
					// three rows with "name" and "url" keys.
					List<FAQ> faq_list = ((FAQList) event.getData()).getResults();
					if (faq_list != null) {
						// Caching here is what lets onViewCreated skip the request on the next
						// visit.
						SessionData.INSTANCE.set("SD_FAQList", faq_list, false);
					} else {
						SessionData.INSTANCE.remove("SD_FAQList");
					}
					// With an empty or null list, the retry row replaces the loading row.
					if (faq_list == null || faq_list.isEmpty())
						showFaqLoadError();
					else
						showFaqList();
				}
			} else {
				Log.e(TAG, "Status not ok");
				if (event.getAction() != null && event.getAction().equals("faqList")) {
					// there was an error loading the faq list so show a 'could not retrieve faq' error
					showFaqLoadError();
				}
			}

		}
	}

	/**
	 * The "action" key makes onRowClick treat this single row as a retry trigger.
	 */
	private void showFaqLoadError() {
		ArrayList<HashMap<String, String>> faq_rows = new ArrayList<>();
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("name", getResources().getString(R.string.faq_list_error));
		map.put("action", "retry_faqlist_download");
		faq_rows.add(map);
		adapter.setSectionRows("FAQ", faq_rows);
	}

	/**
	 * This row has only a "name" key, so a click on it matches no branch in onRowClick and does
	 * nothing.
	 */
	private void showFaqLoading() {
		ArrayList<HashMap<String, String>> faq_rows = new ArrayList<>();
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("name", getResources().getString(R.string.loading));
		faq_rows.add(map);
		adapter.setSectionRows("FAQ", faq_rows);
	}

	// populate rows with downloaded faq list
	private void showFaqList() {
		// Reads back the list cached by handleResponse; an empty or missing list leaves the
		// current FAQ rows untouched.
		List<FAQ> faq_list = (List<FAQ>)SessionData.INSTANCE.get("SD_FAQList");
		if (faq_list != null && faq_list.size() > 0) {
			ArrayList<HashMap<String, String>> faq_rows = new ArrayList<>();
			for (int i=0; i<faq_list.size(); i++) {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("name", faq_list.get(i).getTitle());
				map.put("url", faq_list.get(i).getUrl());
				faq_rows.add(map);
			}
			adapter.setSectionRows("FAQ", faq_rows);
		}
	}

	@Override
	public void backButtonPressed() {
		// With nothing on the parent back stack, back goes to the main activity's first section
		// instead of leaving the screen.
		if (getParentFragmentManager().getBackStackEntryCount() == 0) {
			if (getActivity() != null && getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).openFirstSection();
			}
		} else {
			getParentFragmentManager().popBackStack();
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (getActivity() != null) {
			if (getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).hideTimerViews();
			// Clears every ViewModel held by the activity, so when faqViewModel is still null,
			// onViewCreated gets a fresh ApiViewModel with no earlier results.
			getActivity().getViewModelStore().clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView!");

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.fragment_help, container, false);

		helpContainer = (FrameLayout)view.findViewById(R.id.help_container);
		header = (FrameLayout) view.findViewById(R.id.header);

		helpList = (RecyclerView) view.findViewById(R.id.help_list);

		// use a linear layout manager
		helpList.setLayoutManager(new LinearLayoutManager(getContext()));

		float density = getResources().getDisplayMetrics().density;
		// Header sizes in pixels from density-independent units: at density 2.0, 80 gives 160 px
		// and 40 gives 80 px; headerPadding becomes the collapsed header height.
		headerHeight = (int) (80 * density);
		headerPadding = (int) (40 * density);

		// specify an adapter
		if (adapter == null) {

			// Built only the first time; a retained fragment keeps its adapter and sections when
			// the view is recreated.
			ArrayList<HashMap<String, String>> general_help_rows = new ArrayList<>();
			HashMap<String, String> map0 = new HashMap<String, String>();
			map0.put("name", getResources().getString(R.string.help_request_support_label));
			map0.put("action", "support");
			general_help_rows.add(map0);

			ArrayList<HashMap<String, String>> tutorial_rows = new ArrayList<>();

			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("name", getResources().getString(R.string.help_add_parking_label));
			map1.put("action", "add_parking");
			tutorial_rows.add(map1);

			HashMap<String, String> map2 = new HashMap<String, String>();
			map2.put("name", getResources().getString(R.string.help_extend_parking_label));
			map2.put("action", "extend_parking");
			tutorial_rows.add(map2);

			HashMap<String, String> map3 = new HashMap<String, String>();
			map3.put("name", getResources().getString(R.string.help_invoices_label));
			map3.put("action", "invoices");
			tutorial_rows.add(map3);

			// The listener must be set before rows can be clicked, since every click is routed
			// through onRowClick.
			adapter = new HelpAdapter(getContext());
			helpList.setAdapter(adapter);
			adapter.setRowClickListener(this);

			// Section order sets the display order: support with no header, then the tutorials,
			// then the FAQ section added in onViewCreated.
			adapter.addSection(general_help_rows, null);
			adapter.addSection(tutorial_rows, getResources().getString(R.string.help_howto_header));

		} else {
			// A recreated view reuses the retained adapter, so only the binding and a full refresh
			// are needed.
			helpList.setAdapter(adapter);
			adapter.notifyAllSectionsDataSetChanged();
		}

		// A new callback is made for each view because it reaches the header view of the list it
		// was built for.
		headerCallback = new HelpHeaderCallback();
		StickyHeaderDecoration.with(helpList)
				.setHeader(R.id.header, helpContainer)
				.setCollapsedHeight(headerPadding)
				.setCallback(headerCallback)
				.build();

		// Keeps the fields (adapter, view model, faqSectionAdded) across configuration changes,
		// which the null checks above and below depend on.
		setRetainInstance(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment to receive back presses while it is in the foreground.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).setBackButtonListener(this);
		}
		Log.i(TAG, "onResume");
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (faqViewModel == null)
			faqViewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
		// Observing with the view lifecycle owner removes the observer when the view is destroyed,
		// so a recreated view does not get duplicate callbacks.
		faqViewModel.getResults().observe(getViewLifecycleOwner(), event -> handleResponse(event));
		boolean retrieve_faq_list = true;
		// Any non-null cached value counts as loaded, even if it came from an earlier visit.
		Object faq_list = SessionData.INSTANCE.get("SD_FAQList");
		if (faq_list == null) {
			// add a loading placeholder
			ArrayList<HashMap<String, String>> faq_rows = new ArrayList<>();
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("name", getResources().getString(R.string.loading));
			faq_rows.add(map);
			// Without this check, each view recreation after the first would append another FAQ
			// section.
			if (faqSectionAdded)
				adapter.setSectionRows("FAQ", faq_rows);
			else
				adapter.addSection(faq_rows, "FAQ");
			faqSectionAdded = true;
		} else {
			retrieve_faq_list = false;
		}

		// Only a missing cache triggers a network request; otherwise rows are rebuilt from memory.
		if (retrieve_faq_list) {
			// submit api request
			faqViewModel.request("faqList", FAQList.class, ResponseType.JSON, null, HTTPMethod.GET, "parkappy-web", false, null, null);
		} else {
			// faq list already in memory
			showFaqList();
		}

	}

	@Override
	public	void onRowClick(View view, int section, int position) {
		Log.i(TAG, "CLICKED AT SECTION "+section+" POSITION "+position);
		// A row is handled by its first present key in this order: "view", then "action", then
		// "url"; a row with none of them is ignored.
		if (adapter.getRow(section, position).get("view") != null) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy." + adapter.getRow(section, position).get("view"));
			startActivity(intent);
		} else if (adapter.getRow(section, position).get("action") != null) {
			// The support message is filled with the device's Android ID, model and brand, then
			// sent through the system chooser as plain text.
			if (adapter.getRow(section, position).get("action").equals("support")) {
				// send mail
				String emailSubject = this.getActivity().getResources().getString(R.string.request_support_subject);
				String emailMessage = this.getActivity().getResources().getString(R.string.request_support_message,
						ParkingUtils.INSTANCE.getAndroidId(requireContext()), AppConstants.deviceModel, AppConstants.deviceBrand, "1.6.6");

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);

				startActivity(Intent.createChooser(emailIntent, ""));
			} else if (adapter.getRow(section, position).get("action").equals("add_parking")) {
				// open add parking view
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				// Each tutorial row opens the same fragment type, chosen by its section id, and
				// adds the swap to the back stack so back returns to this list.
				Bundle bundle = new Bundle();
				bundle.putString("section_id", TutorialSectionFragment.ADD_PARKING_SECTION);
				Fragment fragment = TutorialSectionFragment.newInstance(bundle);
				transaction.replace(R.id.content_frame, fragment);
				transaction.addToBackStack(null);
				transaction.show(fragment);
				transaction.commit();
			} else if (adapter.getRow(section, position).get("action").equals("extend_parking")) {
				// open extend parking view
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("section_id", TutorialSectionFragment.EXTEND_PARKING_SECTION);
				Fragment fragment = TutorialSectionFragment.newInstance(bundle);
				transaction.replace(R.id.content_frame, fragment);
				transaction.addToBackStack(null);
				transaction.show(fragment);
				transaction.commit();
			} else if (adapter.getRow(section, position).get("action").equals("invoices")) {
				// open invoices view
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("section_id", TutorialSectionFragment.INVOICES_SECTION);
				Fragment fragment = TutorialSectionFragment.newInstance(bundle);
				transaction.replace(R.id.content_frame, fragment);
				transaction.addToBackStack(null);
				transaction.show(fragment);
				transaction.commit();
			} else if (adapter.getRow(section, position).get("action").equals("retry_faqlist_download")) {
				// The retry row is replaced by the loading row first, and the response then swaps
				// in either the list or the retry row again.
				showFaqLoading();
				// retry submitting api request
				faqViewModel.request("faqList", FAQList.class, ResponseType.JSON, null, HTTPMethod.GET, "parkappy-web", false, null, null);
			}
		} else if (adapter.getRow(section, position).get("url") != null) {
			// open web view
			Fragment fragment = new WebViewFragment();
			// The FAQ URL is passed to the web view with an empty date and an empty nested "item"
			// bundle.
			Bundle bundle = new Bundle();
			bundle.putBundle("item", new Bundle());
			bundle.putString("url", adapter.getRow(section, position).get("url"));
			bundle.putString("date", "");
			bundle.putBoolean("responds_to_daynight_mode", true);
			fragment.setArguments(bundle);
			Log.d(TAG, "onLinkSelected");
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment);
			transaction.addToBackStack(null);
			transaction.show(fragment);
			transaction.commit();
		}
	}

	/**
	 * Scales the header title with the collapse progress reported by the sticky-header decoration.
	 */
	public class HelpHeaderCallback extends StickyHeaderCallback {
		@Override
		public void onHeaderScrolled(int position) {
			super.onHeaderScrolled(position);
			TextView title = (TextView) getHeaderView().findViewById(R.id.header_title);
			// offset runs from 1 when the header is fully expanded to 0 when it is collapsed.
			double offset = 1.0 - super.getCollapseProgress();
			// Text size goes from 28 sp expanded to 18 sp collapsed; at half collapse, offset 0.5
			// gives 23 sp.
			title.setTextSize(Dimension.SP, (float) offset * 10 + 18);
			Log.i(TAG, "PADDING LEFt "+title.getPaddingLeft());

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Bottom padding goes from 20 dp expanded to 8 dp collapsed; at offset 0.5 it is 14
			// dp, or 28 px at density 2.0.
			title.setPadding(title.getPaddingLeft(), 0, title.getPaddingRight(), (int)((8+12*offset)*metrics.density));
		}
		@Override
		public HeaderState getHeaderState() {
			TextView title = (TextView) getHeaderView().findViewById(R.id.header_title);
			// The title lookup does not affect the result; the default header state is always
			// returned.
			return HeaderState.defaultState();
		}
	}

}
