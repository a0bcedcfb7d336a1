/*
 * Shows a list of zones taken from the fragment arguments and lets the user pick one and confirm
 * it. onCreateView reads the zone list and an optional preselected zone, inflates the layout and
 * builds one row per zone; the preselected zone gets its own highlighted row above the list.
 * Tapping a name goes through a background thread that posts back to the UI thread, where
 * selectZone moves the highlight and updates mSelectedZone. Confirming notifies the
 * SelectionListener when the choice differs from the starting zone, then pops the back stack.
 * While resumed, the fragment is the back-button listener of a hosting BaseActivity.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.parkappy.model.Zona;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZoneListFragment extends Fragment implements BackButtonPressedListener
{
    interface SelectionListener
    {
        void onZoneSelected(Zona selectedZone, boolean update);
    }

    protected static String TAG = "ZoneListFragment";
    protected View mView;
    /**
     * Each map holds its zone under the key "zona"; entries without that key are skipped when rows
     * are built.
     */
    protected List<Map<String, Zona>> mZones = null;

    protected Zona mSelectedZone = null;
    /**
     * Keeps the zone passed in the arguments, so confirming can tell whether the user picked a
     * different one.
     */
    protected Zona mStartZone = null;
    protected SelectionListener mSelectionListener = null;
    protected TextView mConfirmButton;
    /**
     * Static, so all instances share it, and once a confirm sets it true it stays true for the
     * life of the process; nothing here resets it.
     */
    public static boolean confirmed = false;

    protected RelativeLayout mSelectedElement = null;
    /**
     * Both maps are keyed by zone name, so a later put with the same name replaces the earlier
     * entry.
     */
    protected Map<String, Zona> mZonesMap = new HashMap<>();
    protected HashMap<String, RelativeLayout> mTextViewMap = new HashMap<>();

    public ZoneListFragment()
    {
        Log.d(TAG, "ZoneListFragment Constructor");
    }


    private void setSelectedZoneOnUi(String zoneName) {
        selectZone(zoneName);
    }

    private void postSelectZone(String zoneName) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity to post to, so the tap is dropped.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            setSelectedZoneOnUi(zoneName);
        });
    }

    private void initSelectZone(String zoneName, View view) {
        // The thread only hands the selection back to the UI thread, so the selection is applied
        // after the click handler has returned.
        new Thread(() -> {
            postSelectZone(zoneName);
        }).start();
    }

    /**
     * Notifies the listener when the selected zone changed and closes the list.
     *
     * @param view
     */
    private void onConfirmClick(View view)
    {
        Log.d(TAG, "confirm click pressed");
        if (mSelectedZone != null) {
            // The zones are compared by reference, not by name or equals, so the listener is
            // called only when mSelectedZone is a different object from the one passed in.
            if (mStartZone != mSelectedZone && mSelectionListener != null) {
                mSelectionListener.onZoneSelected(mSelectedZone, true);
            }
            if (getActivity() != null) {
                Log.d(TAG, "NUMBER OF TRANSACTIONS = " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
            }

            confirmed = true;
            // Confirming closes this fragment by popping the back stack; with no zone selected
            // nothing is popped.
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            Log.e(TAG, "No zone where selected");
        }
    }

    protected void setSelectedStyle(TextView selectedView)
    {
        if (getActivity() != null && getActivity().getResources() != null) {
            selectedView.setBackground(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.zones_list_selected_item_bg, null));
            selectedView.setTextColor(Color.WHITE);
        }
    }


    protected void populateZones()
    {
        LinearLayout zoneLayout = (LinearLayout) mView.findViewById(R.id.zones_list);
        TextView tv = (TextView) mView.findViewById(R.id.zones_header);
        FrameLayout fl = (FrameLayout) mView.findViewById(R.id.zones_selected_container);

        // A preselected zone is shown in its own container above the list, styled as selected, and
        // the confirm button shows as active at once.
        if (mSelectedZone != null) {
            fl.setVisibility(View.VISIBLE);
            mZonesMap.put(mSelectedZone.getName(), mSelectedZone);
            RelativeLayout element = createZoneElement(mSelectedZone, true);

            mTextViewMap.put(mSelectedZone.getName(), element);
            fl.addView(element);
            if (getActivity() != null) {
                tv.setText(getActivity().getResources().getString(R.string.zones_localized));
            }
            mConfirmButton.setTextColor(getActivity().getResources().getColor(R.color.active_button));
        } else if (getActivity() != null) {
            tv.setText(getActivity().getResources().getString(R.string.zones_not_localized));
        }

        // List rows are added after the preselected row, so a list zone with the same name
        // replaces it in mZonesMap and mTextViewMap, and later lookups by that name reach the list
        // row.
        for (int i = 0; i < mZones.size(); i++) {
            Map<String, Zona> map = mZones.get(i);
            Zona zone = map.get("zona");
            if (zone != null) {
                RelativeLayout element = createZoneElement(zone, false);
                mZonesMap.put(zone.getName(), zone);
                mTextViewMap.put(zone.getName(), element);
                zoneLayout.addView(element);
            }
        }
    }

    protected RelativeLayout createZoneElement(final Zona zone, boolean selectedImg)
    {
        // Inflation needs the activity, so a detached fragment gets null.
        if (getActivity() == null) return null;
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.zone_list_element, null);
        final TextView nameTv = (TextView) view.findViewById(R.id.zone_name);
        final TextView descriptionTv = (TextView) view.findViewById(R.id.zone_description);
        String name = zone.getName();
        String shortDescription = zone.getShortDescription();
        if (shortDescription != null) {
            descriptionTv.setText(shortDescription);
        }
        if (name != null) {
            nameTv.setText(name);
            Log.d(TAG, "SET NAME = " + name);
        }

        if (selectedImg) {
            Log.d(TAG, "SELECT ELEMENT on create zone list");
            setSelectedStyle(nameTv);
            setSelectedElement(view);
        }

        // The name is captured when the row is built and passed unchanged to selectZone, even when
        // it is null.
        nameTv.setOnClickListener(v -> initSelectZone(name, v));
        return view;
    }

    public void setSelectionListener(SelectionListener listener)
    {
        mSelectionListener = listener;

    }

    protected void setSelectedElement(RelativeLayout selectedElement)
    {
        if (selectedElement == null) {
            Log.e(TAG, "setSelectedELement IS NULL");
        } else {
            Log.i(TAG, "setSelectedELement IS NOT NULL");
        }
        // The field is updated even with null, after which selectZone has nothing to deselect.
        mSelectedElement = selectedElement;
        if (getActivity() != null) {
            mConfirmButton.setTextColor(getActivity().getResources().getColor(R.color.active_button));
        }
    }

    protected void selectZone(String name)
    {
        // The old row is restyled before setSelectedElement replaces mSelectedElement; in the
        // reverse order the previous highlight would stay. For a name with no row, the old row is
        // still deselected, but mSelectedElement keeps its old value.
        if (mSelectedElement != null) {
            TextView deselectView = mSelectedElement.findViewById(R.id.zone_name);
            if (deselectView != null) {
                Log.d(TAG, "View to deselect  FOUND = " + deselectView.getText());
                setDeselectedStyle(deselectView);
            } else {
                Log.d(TAG, "View to deselect  NOT FOUND");
            }
        } else {
            Log.d(TAG, "mSelectedElement IS NULL");
        }

        RelativeLayout selView = mTextViewMap.get(name);
        if (selView != null) {
            TextView selectView = (TextView) selView.findViewById(R.id.zone_name);
            if (selectView != null) {
                Log.d(TAG, "View to select (" + name + ")  FOUND = " + selectView.getText());
                setSelectedStyle(selectView);
            } else {
                Log.d(TAG, "View to select (" + name + ") NOT FOUND");
            }
            setSelectedElement(selView);
        }
        // Using containsKey before get separates a missing name from one mapped to null, and only
        // a present key changes mSelectedZone.
        if (mZonesMap.containsKey(name)) {
            mSelectedZone = mZonesMap.get(name);
            if (mZonesMap.get(name) == null) {
                Log.e(TAG, "Map zones does not contain zone " + name);
            } else {
                Log.d(TAG, "Map zones YES contain zone " + name);
            }
        } else {
            Log.e(TAG, "map zones contains no zone with name = '" + name + "'");
        }
    }


    protected void setDeselectedStyle(TextView deselectedView)
    {
        if (getActivity() != null && getActivity().getResources() != null) {
            deselectedView.setBackground(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.zones_list_item_bg, null));
            deselectedView.setTextColor(getActivity().getResources().getColor(R.color.zone_button_text));
        }
    }

    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED!!");
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView!");
        Bundle args = this.getArguments();

        if (args != null && args.containsKey("zones")) {
            // The arguments must hold a serialized List of maps under "zones"; a value of another
            // type fails at this cast.
            mZones = (List<Map<String, Zona>>) args.getSerializable("zones");
            Log.d(TAG, "Numero di zone trovate = " + mZones.size());
        }
        if (args != null && args.containsKey("zone")) {
            mSelectedZone = (Zona) args.getSerializable("zone");
            mStartZone = mSelectedZone;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_zone_list, container, false);
        // mView is the inner zones container, not the inflated root, and every later lookup in
        // populateZones searches inside it.
        mView = view.findViewById(R.id.zones_container);
        mConfirmButton = (TextView) mView.findViewById(R.id.zones_confirm);
        // The confirm button must be bound before populateZones, which recolours it when a zone is
        // preselected.
        mConfirmButton.setOnClickListener(this::onConfirmClick);
        populateZones();
        return view;
    }

    @Override
    public void onPause() {
        // Cleared here and set again in onResume, so back presses reach backButtonPressed only
        // while this fragment is in the foreground.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }
    }


}
