/*
 * Help index shown inside MainActivity, with four tappable rows. The support row opens an app
 * chooser with a prefilled support message that includes device details; each of the other three
 * rows replaces content_frame with a TutorialSectionFragment for its section and adds it to the
 * back stack, so back returns to this index.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

public class TutorialIndexFragment extends Fragment {
	protected static String TAG = "TutorialFragment";

	protected View rootView;
	protected ViewGroup supportRow,addParkingRow,extendParkingRow,invoicesRow;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast is unchecked, so attaching to any activity other than MainActivity throws
		// ClassCastException.
		MainActivity mainActivity = (MainActivity)activity;
		mainActivity.hideTimerViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_tutorial_index, viewgroup, false);

		supportRow = (ViewGroup)rootView.findViewById(R.id.help_request_support_row);
		String subject = this.getActivity().getResources().getString(R.string.request_support_subject);
		// The message resource is formatted with four arguments in this order: Android id, device
		// info, system info and the app version string; it is built once per view creation.
		final String message = this.getActivity().getResources().getString(R.string.request_support_message,
			ParkingUtils.instance.getAndroidId(requireContext()),
			AppConstants.DEVICE_INFO,
			AppConstants.SYSTEM_INFO,
			"1.6.6");
		supportRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SEND with text/plain lets the chooser offer any app that accepts text,
				// with recipient, subject and body prefilled.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@helpdesk.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(i,""));
			}
		});
		addParkingRow = (ViewGroup)rootView.findViewById(R.id.help_add_parking_row);
		addParkingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two rows below repeat this transaction and differ only in the section id.
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Bundle b = new Bundle();
				b.putString("section_id", TutorialSectionFragment.ADD_PARKING_SECTION);
				TutorialSectionFragment f = TutorialSectionFragment.newInstance(b);
				transaction.replace(R.id.content_frame, f);
				// Without this entry the back key could not return from the section to this index.
				transaction.addToBackStack(null);
				transaction.show(f);
				transaction.commit();
			}
		});
		extendParkingRow = (ViewGroup)rootView.findViewById(R.id.help_extend_parking_row);
		extendParkingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Bundle b = new Bundle();
				b.putString("section_id", TutorialSectionFragment.EXTEND_PARKING_SECTION);
				TutorialSectionFragment f = TutorialSectionFragment.newInstance(b);
				transaction.replace(R.id.content_frame, f);
				transaction.addToBackStack(null);
				transaction.show(f);
				transaction.commit();
			}
		});
		invoicesRow = (ViewGroup)rootView.findViewById(R.id.help_invoices_row);
		invoicesRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Bundle b = new Bundle();
				b.putString("section_id", TutorialSectionFragment.INVOICES_SECTION);
				TutorialSectionFragment f = TutorialSectionFragment.newInstance(b);
				transaction.replace(R.id.content_frame, f);
				transaction.addToBackStack(null);
				transaction.show(f);
				transaction.commit();
			}
		});
		return(rootView);
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d(TAG,"OnResume");
	}

}
