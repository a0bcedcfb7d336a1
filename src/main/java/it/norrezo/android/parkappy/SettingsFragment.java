/*
 * Shows a settings list whose rows depend on session state, and opens the activity named by a
 * tapped row. reloadSettingsList builds the rows from SessionData; onCreateView calls it once, and
 * the three broadcasts registered in onAttach call it again until onDetach removes the observer.
 * The delete-account row is started through resultLauncher, so that handleDeleteResult can show a
 * completion dialog, log out after one second and dismiss the dialog after four. The back key
 * either pops the parent back stack or asks MainActivity to open its first section.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.SessionData;

import java.util.ArrayList;
import java.util.HashMap;

import stickyheader.StickyHeaderDecoration;

public class SettingsFragment extends Fragment implements BackButtonPressedListener, SettingsAdapter.ItemClickListener, BroadcasterObserver {

	protected static String TAG = "SettingsFragment";

	protected FrameLayout header;
	protected RecyclerView settingsList;
	protected SettingsAdapter adapter;
	private ActivityResultLauncher<android.content.Intent> resultLauncher;
	/**
	 * Holds the completion dialog between handleDeleteResult and the delayed dismissDialog call;
	 * it is null whenever no dialog is tracked.
	 */
	private AlertDialog dialog = null;

	public SettingsFragment() {
		Log.d(TAG, "SettingsFragment Constructor");
	}

	private void openMainActivity() {
		((MainActivity)getActivity()).logout();
	}

	/**
	 * Runs from a delayed post, and the null check plus reset make any repeated call a no-op.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// Handler for the result
	private void handleDeleteResult(ActivityResult result) {
		// Any other result code, such as a cancel, shows no dialog and does not log out.
		if (result.getResultCode() == Activity.RESULT_OK) {
			// The delete process is completed successfully
			dialog = AlertDialogKt.showCompletedDialog(requireContext(), getString(R.string.user_deleted), false);
			// Log out after a short delay
			if (getActivity() != null && getActivity() instanceof MainActivity) {
				// openMainActivity casts the host without checking it, so the logout is posted
				// only after this type check. Timeline: dialog at 0 ms, logout at 1000 ms,
				// dismissal at 4000 ms.
				new Handler(Looper.getMainLooper()).postDelayed(this::openMainActivity, 1000);
			}
			new Handler(Looper.getMainLooper()).postDelayed(this::dismissDialog, 4000);
		}
	}

	/**
	 * Each row is a map with "name" for the text and "view" for a simple class name that
	 * onItemClick appends to the package; the delete row also carries "layout" = "delete".
	 * Example: with a logged user and no acceptance requests there are two rows, the reminder at 0
	 * and delete at 1.
	 */
	private void reloadSettingsList() {
		HashMap<String,String> map;
		Resources res;
		ArrayList<HashMap<String,String>> settingsArray;

		map = new HashMap<>();
		settingsArray = new ArrayList<>();

		res = getResources();
		map = new HashMap<>();
		map.put("name", res.getString(R.string.ParkEndingReminder));
		map.put("view", "ReminderSettingActivity");
		settingsArray.add(map);
		// These rows exist only while their SessionData key is non-null, so a broadcast-triggered
		// reload can add or remove them and shift later positions.
		if (SessionData.INSTANCE.get("SD_AcceptanceRequests") != null) {
			Log.i(TAG, "acceptance requests found");
			map = new HashMap<>();
			map.put("name", res.getString(R.string.consents_settings));
			map.put("view", "ConsentsSettingsActivity");
			settingsArray.add(map);
		}
		if (SessionData.INSTANCE.get("SD_LoggedUser") != null) {
			map = new HashMap<>();
			map.put("name", res.getString(R.string.delete_account));
			map.put("view", "DeleteUserActivity");
			map.put("layout","delete");
			settingsArray.add(map);
		}
		// The first call creates and attaches the adapter, so settingsList must already be set;
		// this is why the method first runs from onCreateView.
		if (adapter == null) {
			adapter = new SettingsAdapter(getContext());
			settingsList.setAdapter(adapter);
			adapter.setItemClickListener(this);
			adapter.setItems(settingsArray);
		} else {
			adapter.setItems(settingsArray);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		Log.i(TAG, "CLICKED POSITION " +position);
		// A stale click can report NO_POSITION, and getItem would fail on it.
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		android.content.Intent intent;

		intent = new android.content.Intent();
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The "view" value becomes the class name; a value that names no activity in this package
		// makes the start call fail.
		intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy." + adapter.getItem(position).get("view"));
		// Only the delete row uses the launcher, so handleDeleteResult sees only the result of
		// account deletion.
		if (adapter.getItem(position).get("view").equals("DeleteUserActivity")) {
			resultLauncher.launch(intent);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void backButtonPressed() {
		// With nothing to pop, the back press switches MainActivity to its first section instead
		// of leaving the screen.
		if (getParentFragmentManager().getBackStackEntryCount() == 0) {
			if (getActivity() != null && getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).openFirstSection();
			}
			return;
		}
		getParentFragmentManager().popBackStack();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).hideTimerViews();
		}
		// All three names are removed together by the single removeObserver call in onDetach.
		Broadcaster.INSTANCE.addObserver("Notification_AcceptanceRequestsReceived", this);
		Broadcaster.INSTANCE.addObserver("Notification_UserLoggedOut", this);
		Broadcaster.INSTANCE.addObserver("Notification_UserDataReceived", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {

		Log.i(TAG,"onCreateView!");
		setHasOptionsMenu(true);
		View rootView = null;

		rootView = inflater.inflate(R.layout.fragment_settings, viewgroup, false);
		FrameLayout container = (FrameLayout) rootView.findViewById(R.id.settings_container);
		header = (FrameLayout) rootView.findViewById(R.id.header);
		settingsList = (RecyclerView) rootView.findViewById(R.id.settings_list);
		settingsList.setLayoutManager(new LinearLayoutManager(getContext()));

		reloadSettingsList();
		StickyHeaderDecoration.forRecyclerView(settingsList)
			.setHeader(R.id.header, container)
			.build();

		setRetainInstance(true);

		resultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::handleDeleteResult
		);

		return(rootView);
	}

	@Override
	public void onDetach() {
		Broadcaster.INSTANCE.removeObserver(this);
		super.onDetach();
	}

	@Override
	public void onReceiveBroadcast(@NonNull String name, @Nullable HashMap<String, Object> data) {
		// Each of the three registered names triggers the same full rebuild of the list; any other
		// name is ignored.
		if (name.equals("Notification_AcceptanceRequestsReceived") || name.equals("Notification_UserLoggedOut") || name.equals("Notification_UserDataReceived")) {
			reloadSettingsList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is set again on every resume, so this fragment receives back presses
		// whenever it is in the foreground.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).setBackButtonListener(this);
		}
		Log.i(TAG,"onResume");
	}
}
