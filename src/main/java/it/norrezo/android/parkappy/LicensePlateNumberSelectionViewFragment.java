/*
 * A container screen that embeds a LicensePlateSelectionFragment as a child and gives its plate
 * list a collapsing sticky header. onCreateView adds the child fragment and computes header sizes;
 * on the first onResume, the child's plateList RecyclerView is moved into this fragment's
 * container in place of a placeholder list, given a layout manager, shown, and wired to the header
 * decoration. The back-press listener is registered in onResume and cleared in onPause, so back
 * presses reach this fragment only while it is resumed. The selection and visibility callbacks
 * from the child do nothing here.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

import headercallback.HeaderState;
import headercallback.StickyHeaderCallback;
import stickyheader.StickyHeaderDecoration;

public class LicensePlateNumberSelectionViewFragment extends Fragment implements BackButtonPressedListener,
		LicensePlateSelectionFragment.LicensePlateSelectionListener {
	protected static String TAG = "LicensePlateNumberSelectionViewFragment";

	/**
	 * Refers to this instance.
	 */
	protected LicensePlateNumberSelectionViewFragment self = this;

	protected FrameLayout container;
	protected LicensePlateSelectionFragment selectionFragment;
	protected LayoutInflater layoutInflater;

	/**
	 * Set in onAttach and never reset here.
	 */
	protected boolean attached = false;

	/**
	 * Guards the one-time move of the child's list in onResume, so later resumes do not detach and
	 * re-add the same view.
	 */
	private boolean listReplaced = false;

	protected FrameLayout header;
	private int headerHeight;
	private int headerPadding;
	private LicensePlateHeaderCallback headerCallback;

	public LicensePlateNumberSelectionViewFragment() {
		Log.d(TAG, "LicensePlateNumberSelectionViewFragment Constructor");
	}
	
	@Override
	public void onHidden() {
	}
	
	@Override
	public void onShown() {
	}

	@Override
	public void backButtonPressed() {
		Log.d(TAG, "BACK BUTTON PRESSED!!");
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (getActivity() != null && getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).openFirstSection();
			}
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		attached = true;
		Log.i(TAG, "onAttach");
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).hideTimerViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containerViewGroup, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView!");

		setHasOptionsMenu(true);

		// This inflater comes from the activity's system service, not from the inflater passed in.
		layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.fragment_license_plate_number_selection_view, containerViewGroup, false);

		container = (FrameLayout)view.findViewById(R.id.license_plate_view_container);

		// A retained instance keeps its child fragment, so it is created and added only once.
		if (selectionFragment == null) {
			// instantiate a new selectionFragment view
			selectionFragment = LicensePlateSelectionFragment.newInstance(Boolean.TRUE);
			getChildFragmentManager().beginTransaction().add(container.getId(), selectionFragment, "license_plate_selection_view").commit();
			selectionFragment.setContainerFragment(this);
			// The child gets both this fragment as its container and as the listener for plate
			// selections.
			selectionFragment.setListener(this);
		}

		header = (FrameLayout) view.findViewById(R.id.header);
		float density = getResources().getDisplayMetrics().density;
		headerHeight = (int) (80 * density);
		// At density 2.0 these become 160 px and 80 px; headerPadding is the collapsed header
		// height given to the decoration.
		headerPadding = (int) (40 * density);
		headerCallback = new LicensePlateHeaderCallback();

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the listener here pairs with setting it in onResume, so a paused fragment no
		// longer handles back presses.
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity)getActivity()).setBackButtonListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity)getActivity()).setBackButtonListener(this);
		Log.i(TAG, "onResume");
		// This reads selectionFragment.plateList, so the child fragment's view must exist by the
		// first resume.
		if (!listReplaced) {
			// replace the placeholder list with the selection fragment's list
			listReplaced = true;
			RecyclerView listView = (RecyclerView)container.findViewById(R.id.license_plate_list_to_replace);
			// The child's list takes the placeholder's index so it keeps the same position among
			// the container's children.
			int list_position = container.indexOfChild(listView);
			container.removeView(listView);
			ViewGroup viewParent = (ViewGroup)selectionFragment.plateList.getParent();
			// A view can have only one parent, so the list is detached from the child fragment's
			// layout before being added here.
			if(viewParent != null)
				viewParent.removeView(selectionFragment.plateList);
			container.addView(selectionFragment.plateList, list_position);
			selectionFragment.plateList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
				@Override
				public void onLayoutCompleted(RecyclerView.State state) {
					super.onLayoutCompleted(state);
					// After each completed layout, the adapter is asked to expand any row it has
					// marked as pending.
					selectionFragment.adapter.expandPendingRow();
				}
			});
			selectionFragment.show();
			StickyHeaderDecoration.with(selectionFragment.plateList)
					.setHeader(R.id.header, container)
					.setCollapsedHeight(headerPadding)
					.setCallback(headerCallback)
					.build();
			setRetainInstance(true);
		}
	}

	@Override
	public void onPlateSelected(LicensePlateSelectionFragment licensePlateSelectionFragment, String licensePlate, String state, String country) {
	}

	public class LicensePlateHeaderCallback extends StickyHeaderCallback {
		@Override
		public void onHeaderScrolled(int position) {
			super.onHeaderScrolled(position);
			TextView title = (TextView) getHeaderView().findViewById(R.id.header_title);
			// offset falls from 1 when expanded to 0 when collapsed; text size goes from 28 sp to
			// 18 sp, so half collapse gives 23 sp.
			double offset = 1.0 - super.getCollapseProgress();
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
			// The default header state is always returned, whatever the title view holds.
			return HeaderState.defaultState();
		}
	}
	
}
