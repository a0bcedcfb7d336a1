/*
 * Shows an AlertDialog with one text field, optionally prefilled from the "paymentPin" argument
 * set by newInstance, and reports the outcome to a PaymentPinListener. OK passes the field's
 * current text to onPaymentConfirmed. Cancel hides the soft keyboard, calls onPaymentCancelled and
 * cancels the dialog. onActivityCreated asks for the keyboard to be visible when the dialog
 * appears. setListener must be called before either button is pressed, because both handlers call
 * the listener without a null check.
 */
package it.norrezo.android.parkappy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class PaymentPinDialogFragment extends DialogFragment {

    public interface PaymentPinListener {
        void onPaymentCancelled(DialogFragment dialog);
        void onPaymentConfirmed(DialogFragment dialog, String text);
    }

    protected static String TAG = "PaymentPinDialogFragment";
    protected PaymentPinListener listener;
    protected EditText pinEditText;
    /**
     * Reference to this fragment, handed to the listener from inside the anonymous and lambda
     * handlers.
     */
    DialogFragment fragment = this;

    /**
     * Only the negative button reaches this method; other ways of cancelling the dialog do not
     * pass through it. It relies on pinEditText, which onCreateDialog inflates.
     */
    private void hideKeyboardAndCancel(DialogInterface dialog, int id) {
        Log.i(TAG,"try to HIDE KEYBOARD");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder iBinder = pinEditText.getWindowToken();
        imm.hideSoftInputFromWindow(iBinder,InputMethodManager.HIDE_NOT_ALWAYS);
        listener.onPaymentCancelled(fragment);
        getDialog().cancel();
    }

    /**
     * Putting the pin in the arguments Bundle lets it survive when the system re-creates the
     * fragment.
     */
    public static PaymentPinDialogFragment newInstance(String pin) {
        PaymentPinDialogFragment frag = new PaymentPinDialogFragment();
        Bundle args = new Bundle();
        args.putString("paymentPin", pin);
        frag.setArguments(args);
        return frag;
    }

    public void setListener(PaymentPinListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // this makes keyboard visible when AlertDialog shows
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View editView = inflater.inflate(R.layout.fragment_payment_pin_dialog, null, false);
        pinEditText = editView.findViewById(R.id.payment_pin_text);
        Log.d(TAG, "onCreateDialog");
        // Without the argument, the field keeps whatever the layout defines.
        if(getArguments()!=null && getArguments().containsKey("paymentPin")) {
           pinEditText.setText(getArguments().getString("paymentPin"));
        }

        builder.setView(editView)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPaymentConfirmed(fragment, pinEditText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel_label, (dialog, id) -> hideKeyboardAndCancel(dialog, id));
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();
        // Focus goes to the field before the dialog is shown, so it receives the keyboard
        // requested in onActivityCreated.
        pinEditText.requestFocus();
        return alertDialog;
    }
}
