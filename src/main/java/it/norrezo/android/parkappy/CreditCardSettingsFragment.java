/*
 * Shows whether a saved card token exists and lets the user remove it after a confirmation.
 * onCreateView picks which of two panels is visible from the ParkingUtils save flag and the stored
 * token. The remove button opens confirmRemoveCard, whose yes action runs removeCreditCard to
 * delete the token, clear the save flag and swap the panels.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;

import app.parking.util.ParkingUtils;

import kotlin.Unit;

public class CreditCardSettingsFragment extends Fragment implements BackButtonPressedListener {
    protected static String TAG = "CreditCardSettingsFragment";

    private ScrollView rootView;
    private LinearLayout creditCardFound;
    private LinearLayout noCreditCardFound;
    private Button removeCardButton;
    private TextView creditCardDescription;

    public CreditCardSettingsFragment() {
        Log.d(TAG, "CreditCardSettingsFragment Constructor");
    }

    /**
     * Typed to return Kotlin Unit so it can be passed as the dialog's Kotlin callback; the flag is
     * cleared along with the token, so the card panel stays hidden on the next visit.
     */
    private Unit removeCreditCard() {
        ParkingUtils.instance.deleteToken(requireContext());
        ParkingUtils.instance.setSaveCreditCardData(requireContext(), false);
        creditCardFound.setVisibility(View.GONE);
        noCreditCardFound.setVisibility(View.VISIBLE);
        return null;
    }

    /**
     * "No" has no action and "yes" runs removeCreditCard, so dismissing the dialog changes
     * nothing; the host must be a CreditCardSettingsActivity.
     */
    private void confirmRemoveCard() {
        ((CreditCardSettingsActivity) getActivity()).showAlertDialog(null, getActivity().getResources().getString(R.string.credit_card_confirm_removal), true,
                getActivity().getResources().getString(R.string.alert_dialog_no), null,
                getActivity().getResources().getString(R.string.alert_dialog_yes), this::removeCreditCard, null,
                null);
    }

    @Override
    public void backButtonPressed() {
        // Closes the activity when nothing is on the back stack, otherwise pops one entry.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_credit_card_settings, container, false);

        rootView = view.findViewById(R.id.root_view);
        creditCardFound = rootView.findViewById(R.id.credit_card_found);
        noCreditCardFound = rootView.findViewById(R.id.no_credit_card_found);
        removeCardButton = rootView.findViewById(R.id.remove_credit_card_data);
        creditCardDescription = rootView.findViewById(R.id.credit_card_found_description);

        removeCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveCard();
            }
        });

        setRetainInstance(true);

        // The card panel appears only when saving is on and the token is non-null and non-empty;
        // the description shows the token's last four characters, so a token ending in "1234"
        // shows "1234".
        if(ParkingUtils.instance.isSaveCreditCardData(requireContext()) && ParkingUtils.instance.readCreditCardToken(requireContext()) != null &&
           !ParkingUtils.instance.readCreditCardToken(requireContext()).equals("")) {
            creditCardDescription.setText(getActivity().getResources().getString(R.string.credit_card_found_description,
                    ParkingUtils.instance.readCreditCardToken(requireContext()).substring(ParkingUtils.instance.readCreditCardToken(requireContext()).length() - 4)));
            creditCardFound.setVisibility(View.VISIBLE);
            noCreditCardFound.setVisibility(View.GONE);
        } else {
            creditCardFound.setVisibility(View.GONE);
            noCreditCardFound.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
