/*
 * Collects billing details for an invoice, switching between a private and a company profile, and
 * sends them either as a new invoice request for a list of parkings or as a correction of an
 * existing invoice. On confirm, the visible fields are checked and saved on the device through
 * ParkingUtils. The saved values are read back to build a summary dialog, and only that dialog's
 * confirm action calls requestInvoice. The shared ApiViewModel, observed from onViewCreated,
 * delivers the server reply to onInvoiceResult. That method closes the progress dialog and either
 * reports success to the callback and pops the fragment, or shows the error. Saved values are
 * restored into the form each time the view is created.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.hbb20.CountryCodePicker;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.parkappy.model.api.CorreggiFattura;
import it.norrezo.android.parkappy.model.api.RequestInvoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import response.ApiResponse;

import kotlin.Unit;

import result.ApiResult;

/**
 * Reads its setup from the arguments bundle, which must be set before the view is created: an int
 * array under "parkingsIds", an invoice id string under "invoiceID" and an optional message under
 * "errorMsg".
 */
public class InvoiceFormFragment extends Fragment {

    protected static String logTag = "InvoiceFormFragment";
    protected View rootView;
    protected EditText nameField, surnameField, companyNameField, vatField, addressField, cityField, provinceField, capField, countryField, pecField, recipientCodeField;
    protected TextView confirmButton;
    protected TextView cancelButton;
    protected RadioGroup profileTypeGroup;
    protected LinearLayout privateNameLabelsContainer,privateNameContainer, pecRecipientLabelsContainer, pecRecipientContainer;
    protected TextView companyNameLabel,vatLabel,pecLabel,recipientLabel;
    protected RadioButton privateTypeButton,companyTypeButton;
    protected CountryCodePicker countryCodePicker;

    /**
     * Two-letter country code from the picker, sent as dati_fatturazione[codice_stato]. It stays
     * null until a country is picked or a saved code is restored in onCreateView.
     */
    protected String countryCode;

    /**
     * Parkings to invoice, joined into lista_soste when no usable invoiceId is present.
     */
    protected int[] parkingIds;
    /**
     * When non-empty and not "0", the form corrects this invoice instead of requesting a new one.
     */
    protected String invoiceId;

    /**
     * Called with true from onInvoiceResult only after a successful request, so it must be set
     * before that point.
     */
    protected InvoiceFormCallback callback;

    /**
     * Taken from the activity scope in onViewCreated, so its results outlive a single view of this
     * fragment.
     */
    ApiViewModel viewModel=null;
    /**
     * Shared between requestInvoice, which shows it, and onInvoiceResult, which dismisses it and
     * resets it to null.
     */
    public AlertDialog progressDialog = null;

    /**
     * Maps the full request keys (dati_fatturazione[...]) to their fields. Validation and
     * buildFormData use it.
     */
    protected HashMap<String,EditText> fieldsByKey = new HashMap<>();
    /**
     * Maps each field to its short key, such as "nome". Values are saved, restored and summarised
     * under these short keys, not the bracketed ones.
     */
    protected HashMap<EditText,String> keyByField = new HashMap<>();

    /**
     * Order matters: validation walks this list and stops at the first empty field it checks, so
     * that field is the one that gets focus.
     */
    protected ArrayList<String> requiredKeys = new ArrayList<>();

    /**
     * Picker callback: shows the country name in the read-only country field and keeps the code
     * separately, so the request gets the code while the user sees the name.
     */
    private void onCountryChanged() {

        countryField.setText(countryCodePicker.getSelectedCountryName());
        countryCode = countryCodePicker.getSelectedCountryNameCode();

    }

    /**
     * The country field cannot be typed into, so tapping it opens the picker's dialog, passing the
     * current code.
     */
    private void openCountryPicker(View v) {
        countryCodePicker.launchCountrySelectionDialog(countryCode);
    }

    /**
     * Only toggles which containers are visible and relabels the VAT field. Values typed into
     * hidden fields stay in them; buildFormData and saving filter them out by profile.
     */
    private void onProfileTypeChanged(View view) {

        // Is the button now checked?
        int checkedId = profileTypeGroup.getCheckedRadioButtonId();
        RadioButton radioButton = rootView.findViewById(checkedId);

        // The checked id is resolved back to a view and compared with the two known buttons; any
        // other id changes nothing.
        if(radioButton.equals(privateTypeButton)) {

            privateNameLabelsContainer.setVisibility(View.VISIBLE);
            privateNameContainer.setVisibility(View.VISIBLE);
            companyNameLabel.setVisibility(View.GONE);
            companyNameField.setVisibility(View.GONE);
            pecRecipientLabelsContainer.setVisibility(View.GONE);
            pecRecipientContainer.setVisibility(View.GONE);
            // For private profiles the same vat field holds the fiscal code, so only its label
            // changes.
            vatLabel.setText(R.string.invoice_fiscal_code_label);

        }
        else if(radioButton.equals(companyTypeButton)) {

            privateNameLabelsContainer.setVisibility(View.GONE);
            privateNameContainer.setVisibility(View.GONE);
            companyNameLabel.setVisibility(View.VISIBLE);
            companyNameField.setVisibility(View.VISIBLE);
            pecRecipientLabelsContainer.setVisibility(View.VISIBLE);
            pecRecipientContainer.setVisibility(View.VISIBLE);
            vatLabel.setText(R.string.invoice_vat_label);

        }

    }

    /**
     * Nothing happens unless validation passes; validateRequiredFields has then already focused
     * the first empty field.
     */
    private void onConfirmClicked(View view) {

        if(validateRequiredFields()) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when there is a focused view with a window token to pass
            // to the input manager.
            if (imm != null&&getActivity()!=null&&getActivity().getCurrentFocus()!=null&&getActivity().getCurrentFocus().getWindowToken()!=null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // This does not send anything yet; the request starts only from the summary dialog's
            // confirm button.
            saveAndShowSummary();

        }

    }

    /**
     * Leaves the form without saving or calling the callback.
     */
    private void onCancelClicked(View view) {

        getFragmentManager().popBackStack();

    }

    /**
     * Ignores results whose data is not an ApiResponse. An ok status with an action other than the
     * two invoice actions is also ignored and leaves the progress dialog open. Any other status is
     * treated as a failure.
     */
    private void onInvoiceResult(ApiResult ar) {

        if (ar.getData() instanceof ApiResponse) {

            if (ar.getData() != null &&( (ApiResponse) ar.getData()).getStatus().equals("ok")) {

                if (ar.getAction().equals("richiediFattura")||ar.getAction().equals("correggiFattura")) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // onFinished(true) runs before the pop, so the callback sees the fragment
                    // still in the back stack.
                    callback.onFinished(true);

                    if(getActivity()!=null) getActivity().getSupportFragmentManager().popBackStack();

                }

            }
            else {

                Log.e(logTag,"Status not ok");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Uses the server message when present and falls back to the generic error text
                // otherwise. The same text goes both to the inline error label and to a dialog.
                String text = (ar.getData()!= null && (ar.getData() instanceof ApiResponse)&& (((ApiResponse)ar.getData()).getMessage()!=null)) ? (((ApiResponse) ar.getData()).getMessage()) : getString(R.string.error_generic);
                final TextView tv = rootView.findViewById(R.id.invoice_error_message);
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);

                // Assumes the host activity is a MainActivity; the cast happens before the null
                // check.
                BaseActivity myAct = (MainActivity)getActivity();
                if (myAct != null) myAct.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), text, true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);

            }

        }

    }

    /**
     * Runs as the summary dialog's confirm action, so it returns a Kotlin Unit (here null) to fit
     * that callback type. The request body holds either id_fattura or lista_soste, then device_id,
     * then every pair from buildFormData.
     */
    private Unit requestInvoice() {

        ArrayList<Pair<String, String>> params = this.buildFormData(); // to build data
        HashMap<String, String> bodyParams = new HashMap<>();

        String deviceId = ParkingUtils.instance.getAndroidId(this.requireContext());

        // The same test is repeated below to pick the endpoint, so the body key and the action
        // always match.
        if(invoiceId!=null&&invoiceId.length()>0&&!invoiceId.equals("0")) {
            bodyParams.put("id_fattura", invoiceId);
        }
        else {
            // Joins the ids with commas and no trailing separator; for ids 12, 7 and 30 the value
            // becomes "12,7,30".
            StringBuilder sb = new StringBuilder();
            for (Integer i : parkingIds) {
                if (sb.length() > 0) sb.append(",");
                sb.append(i);
            }
            bodyParams.put("lista_soste", sb.toString());
        }

        bodyParams.put("device_id", deviceId);

        // Form keys all start with dati_fatturazione[, so they cannot overwrite id_fattura,
        // lista_soste or device_id.
        for (Pair<String, String> entry : params) bodyParams.put(entry.first, entry.second);

        // A dialog still showing from an earlier attempt is reused. It is dismissed in
        // onInvoiceResult on an ok result or a non-ok status.
        if(this.progressDialog==null) {
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        }

        // The action name passed here comes back in ApiResult.getAction() and is checked in
        // onInvoiceResult.
        if(invoiceId!=null&&invoiceId.length()>0&&!invoiceId.equals("0")) {

            if(viewModel!=null) viewModel.request("correggiFattura", CorreggiFattura.class, ResponseType.JSON, bodyParams, HTTPMethod.POST, "parkappy", false, null , null);

        }
        else {
            if(viewModel!=null) viewModel.request("richiediFattura", RequestInvoice.class, ResponseType.JSON, bodyParams, HTTPMethod.POST, "parkappy", false, null, null);
        }

        return null;

    }

    /**
     * Checks only the fields that belong to the checked profile. Private: nome, cognome, piva,
     * indirizzo, citta, provincia, cap, stato. Company: rag_sociale plus the same address fields.
     * The pec and codice_destinatario keys are skipped for both. For example, with a private
     * profile, a filled name and an empty surname, rag_sociale is skipped, nome passes, and
     * cognome gets focus and false is returned.
     */
    protected boolean validateRequiredFields() {

        int checkedId = profileTypeGroup.getCheckedRadioButtonId();
        RadioButton radioButton = rootView.findViewById(checkedId);

        for (String key: this.requiredKeys) {

            if(radioButton.equals(privateTypeButton)) {

                // The nested conditions reach continue only when the key is none of the eight
                // private keys, so only those keys reach the empty check below.
                if(!key.equals("dati_fatturazione[nome]")&&!key.equals("dati_fatturazione[cognome]")) {
                    if(!key.equals("dati_fatturazione[piva]")&&!key.equals("dati_fatturazione[indirizzo]")) {
                        if(!key.equals("dati_fatturazione[citta]")&&!key.equals("dati_fatturazione[provincia]")) {
                            if(!key.equals("dati_fatturazione[cap]")&&!key.equals("dati_fatturazione[stato]")) {
                                continue;
                            }
                        }
                    }
                }

                EditText field = this.fieldsByKey.get(key);
                if(field.getText().toString().length()==0) {

                    field.requestFocus();
                    return false;

                }

            }
            else if(radioButton.equals(companyTypeButton)) {

                // Same pattern for companies, with rag_sociale in place of nome and cognome.
                if(!key.equals("dati_fatturazione[rag_sociale]")) {
                    if(!key.equals("dati_fatturazione[piva]")&&!key.equals("dati_fatturazione[indirizzo]")) {
                        if(!key.equals("dati_fatturazione[citta]")&&!key.equals("dati_fatturazione[provincia]")) {
                            if(!key.equals("dati_fatturazione[cap]")&&!key.equals("dati_fatturazione[stato]")) {
                                continue;
                            }
                        }
                    }
                }

                EditText field = this.fieldsByKey.get(key);
                if(field.getText().toString().length()==0) {

                    field.requestFocus();
                    return false;

                }

            }

        }

        // Also reached when no field was checked at all, for example if the checked button matches
        // neither profile.
        return true;

    }

    /**
     * Returns the request pairs for the checked profile: first tipo and codice_stato, then one
     * pair per relevant field. The fields follow HashMap key order, which is not fixed, so callers
     * must not rely on their order.
     */
    protected ArrayList<Pair<String, String>> buildFormData() {

        // Is the button now checked?
        int checkedId = profileTypeGroup.getCheckedRadioButtonId();
        RadioButton radioButton = rootView.findViewById(checkedId);

        ArrayList<Pair<String, String>> params = new ArrayList<>();
        Iterator<String> fieldsIt = this.fieldsByKey.keySet().iterator();

        if(radioButton.equals(privateTypeButton)) {

            params.add(new Pair<>("dati_fatturazione[tipo]", "privato"));

            params.add(new Pair<>("dati_fatturazione[codice_stato]", this.countryCode));

            while (fieldsIt.hasNext()) {
                String key = fieldsIt.next();

                // A private request never carries company name, PEC or recipient code, even if
                // those hidden fields still hold text.
                if (key.equals("dati_fatturazione[rag_sociale]")||key.equals("dati_fatturazione[pec]")||key.equals("dati_fatturazione[codice_destinatario]")) continue;

                EditText field = this.fieldsByKey.get(key);
                params.add(new Pair<>(key, field.getText().toString()));
            }

        } else if(radioButton.equals(companyTypeButton)) {

            params.add(new Pair<>("dati_fatturazione[tipo]", "azienda"));

            params.add(new Pair<>("dati_fatturazione[codice_stato]", this.countryCode));

            while (fieldsIt.hasNext()) {
                String key = fieldsIt.next();

                if (key.equals("dati_fatturazione[nome]")||key.equals("dati_fatturazione[cognome]")) continue;

                EditText field = this.fieldsByKey.get(key);
                // For companies, PEC and recipient code are sent only when non-empty. Every other
                // non-private field is sent even when empty.
                if(key.equals("dati_fatturazione[pec]")&&field.length()>0) {
                    params.add(new Pair<>(key, field.getText().toString()));
                } else if(key.equals("dati_fatturazione[codice_destinatario]")&&field.length()>0) {
                    params.add(new Pair<>(key, field.getText().toString()));
                } else if(!key.equals("dati_fatturazione[pec]")&&!key.equals("dati_fatturazione[codice_destinatario]")) {
                    params.add(new Pair<>(key, field.getText().toString()));
                }
            }

        }

        return params;

    }

    /**
     * Must run after the views are found in onCreateView and before saved data is restored, since
     * restoring walks keyByField.
     */
    protected void bindFields() {

        // pec and codice_destinatario are listed here, yet validateRequiredFields never checks
        // them for either profile.
        requiredKeys.add("dati_fatturazione[rag_sociale]");
        requiredKeys.add("dati_fatturazione[nome]");
        requiredKeys.add("dati_fatturazione[cognome]");
        requiredKeys.add("dati_fatturazione[piva]");
        requiredKeys.add("dati_fatturazione[indirizzo]");
        requiredKeys.add("dati_fatturazione[citta]");
        requiredKeys.add("dati_fatturazione[provincia]");
        requiredKeys.add("dati_fatturazione[cap]");
        requiredKeys.add("dati_fatturazione[stato]");
        requiredKeys.add("dati_fatturazione[pec]");
        requiredKeys.add("dati_fatturazione[codice_destinatario]");

        fieldsByKey.put("dati_fatturazione[rag_sociale]", companyNameField);
        fieldsByKey.put("dati_fatturazione[nome]", nameField);
        fieldsByKey.put("dati_fatturazione[cognome]", surnameField);
        fieldsByKey.put("dati_fatturazione[piva]", vatField);
        fieldsByKey.put("dati_fatturazione[indirizzo]", addressField);
        fieldsByKey.put("dati_fatturazione[citta]", cityField);
        fieldsByKey.put("dati_fatturazione[provincia]", provinceField);
        fieldsByKey.put("dati_fatturazione[cap]", capField);
        fieldsByKey.put("dati_fatturazione[stato]", countryField);
        fieldsByKey.put("dati_fatturazione[pec]", pecField);
        fieldsByKey.put("dati_fatturazione[codice_destinatario]", recipientCodeField);

        // Only keyByField is cleared first; the put calls on fieldsByKey replace earlier entries
        // with the same keys.
        keyByField.clear();
        keyByField.put(companyNameField, "rag_sociale");
        keyByField.put(nameField, "nome");
        keyByField.put(surnameField, "cognome");
        keyByField.put(vatField, "piva");
        keyByField.put(addressField, "indirizzo");
        keyByField.put(cityField, "citta");
        keyByField.put(provinceField, "provincia");
        keyByField.put(capField, "cap");
        keyByField.put(countryField, "stato");
        keyByField.put(pecField, "pec");
        keyByField.put(recipientCodeField, "codice_destinatario");

    }

    /**
     * Saves the form under the short keys plus the bracketed tipo and codice_stato keys. It then
     * reads the saved data back and builds the summary from it, so the dialog shows what was
     * actually stored.
     */
    protected void saveAndShowSummary() {

        Log.d(logTag, "Save DATA");

        int checkedId = profileTypeGroup.getCheckedRadioButtonId();
        RadioButton radioButton = rootView.findViewById(checkedId);

        if(radioButton.equals(privateTypeButton)) {

            HashMap<String, String> bodyParams = new HashMap<>();
            Iterator<EditText> it = this.keyByField.keySet().iterator();

            bodyParams.put("dati_fatturazione[tipo]", "privato");

            bodyParams.put("dati_fatturazione[codice_stato]", this.countryCode);

            while (it.hasNext()) {
                EditText field = it.next();

                // Mirrors the private filter in buildFormData, but works with the short keys.
                if (this.keyByField.get(field).equals("rag_sociale")||this.keyByField.get(field).equals("pec")||this.keyByField.get(field).equals("codice_destinatario")) continue;

                Log.d(logTag, "Save field = " + this.keyByField.get(field) + " value = " + field.getText().toString());

                bodyParams.put(this.keyByField.get(field), field.getText().toString());

            }

            ParkingUtils.instance.saveInvoiceData(this.requireContext(), bodyParams);

        }
        else if(radioButton.equals(companyTypeButton)) {

            HashMap<String, String> bodyParams = new HashMap<>();
            Iterator<EditText> it = this.keyByField.keySet().iterator();

            bodyParams.put("dati_fatturazione[tipo]", "azienda");

            bodyParams.put("dati_fatturazione[codice_stato]", this.countryCode);

            while (it.hasNext()) {
                EditText field = it.next();

                if (this.keyByField.get(field).equals("nome")||this.keyByField.get(field).equals("cognome")) continue;

                // As in buildFormData, empty PEC and recipient code are not saved for companies.
                if(this.keyByField.get(field).equals("pec")&&field.getText().toString().length()>0) {
                    Log.d(logTag, "Save field = " + this.keyByField.get(field) + " value = " + field.getText().toString());
                    bodyParams.put(this.keyByField.get(field), field.getText().toString());
                } else if(this.keyByField.get(field).equals("codice_destinatario")&&field.getText().toString().length()>0) {
                    Log.d(logTag, "Save field = " + this.keyByField.get(field) + " value = " + field.getText().toString());
                    bodyParams.put(this.keyByField.get(field), field.getText().toString());
                } else if(!this.keyByField.get(field).equals("pec")&&!this.keyByField.get(field).equals("codice_destinatario")) {
                    Log.d(logTag, "Save field = " + this.keyByField.get(field) + " value = " + field.getText().toString());
                    bodyParams.put(this.keyByField.get(field), field.getText().toString());
                }

            }

            ParkingUtils.instance.saveInvoiceData(this.requireContext(), bodyParams);

        }

        // The blank line after the heading comes from this newline plus the one that starts the
        // next row.
        String summary = getActivity().getResources().getString(R.string.invoice_verify_data_message);
        summary = summary + "\n";
        HashMap<String,String> storedData=ParkingUtils.instance.readInvoiceData(this.requireContext());
        // Assumes the saved data holds a tipo value, which the save step above always writes for
        // both profiles.
        if(storedData.get("dati_fatturazione[tipo]").equals("azienda")) {

            summary = summary + "\n" + getActivity().getResources().getString(R.string.type_label) + ": " + getActivity().getResources().getString(R.string.type_company);
            summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_company_name_label) + ": " + storedData.get("rag_sociale");
            summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_vat_label) + ": " + storedData.get("piva");

        } else if(storedData.get("dati_fatturazione[tipo]").equals("privato")) {

            summary = summary + "\n" + getActivity().getResources().getString(R.string.type_label) + ": " + getActivity().getResources().getString(R.string.type_private);
            summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_name_label) + ": " + storedData.get("nome");
            summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_surname_label) + ": " + storedData.get("cognome");
            summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_fiscal_code_label) + ": " + storedData.get("piva");

        }

        summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_address_label) + ": " + storedData.get("indirizzo");
        // City and province share one row, as "City (Province)".
        summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_city_label) + ": " + storedData.get("citta")+" ("+storedData.get("provincia")+")";
        summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_cap_label) + ": " + storedData.get("cap");
        summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_country_label) + ": " + storedData.get("stato");

        // Only one delivery channel is listed: PEC when saved, otherwise the recipient code. The
        // text watchers in onCreateView keep the two from both being filled.
        if(storedData.get("dati_fatturazione[tipo]").equals("azienda")) {

            if(storedData.get("pec")!=null&&storedData.get("pec").length()>0) {
                summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_pec_label) + ": " + storedData.get("pec");
            }
            else if(storedData.get("codice_destinatario")!=null&&storedData.get("codice_destinatario").length()>0) {
                summary = summary + "\n" + getActivity().getResources().getString(R.string.invoice_recipient_label) + ": " + storedData.get("codice_destinatario");
            }
        }

        MainActivity myAct = (MainActivity)getActivity();
        // The negative button only closes the dialog, so the data stays saved and the form stays
        // open. The positive button runs requestInvoice.
        myAct.showAlertDialog(getActivity().getResources().getString(R.string.invoice_verify_data_title), summary,true, getActivity().getResources().getString(R.string.cancel_label),null, getActivity().getResources().getString(R.string.request_invoices_confirm_action), this::requestInvoice, null, null);

    }


    public void setCallback(InvoiceFormCallback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by whoever opens the form, to learn when an invoice request or correction has
     * succeeded.
     */
    interface InvoiceFormCallback {

        void onFinished(boolean completed);

    }

    /**
     * Setting adjust-resize makes the window shrink for the keyboard so the lower fields stay
     * reachable.
     */
    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Clearing the activity's ViewModelStore drops every ViewModel it holds, so
            // onViewCreated gets a new ApiViewModel rather than one from an earlier form.
            getActivity().getViewModelStore().clear();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {

        Log.d(logTag, "On Create Options Menu");

        // Removes all items from the shared menu while this form is shown.
        menu.clear();

    }


    /**
     * Wiring order matters: views are found, listeners are attached, bindFields runs, and then
     * saved data is restored. Doing it in this order lets the restored text trigger the PEC and
     * recipient-code watchers.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView!");

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (args.containsKey("parkingsIds")) {
            parkingIds = args.getIntArray("parkingsIds");
        }

        if (args.containsKey("invoiceID")) {
            invoiceId = args.getString("invoiceID");
            Log.i(logTag, "ID Fattura: " + invoiceId);
        }

        rootView = inflater.inflate(R.layout.fragment_invoice_form, container, false);

        // Get a textview reference to controls
        // Capture the Name field
        nameField = rootView.findViewById(R.id.invoice_name_text);
        surnameField = rootView.findViewById(R.id.invoice_surname_text);
        companyNameField = rootView.findViewById(R.id.invoice_company_name_text);
        vatField = rootView.findViewById(R.id.invoice_vat_text);
        addressField = rootView.findViewById(R.id.invoice_address_text);
        cityField = rootView.findViewById(R.id.invoice_city_text);
        provinceField = rootView.findViewById(R.id.invoice_province_text);
        capField = rootView.findViewById(R.id.invoice_cap_text);
        countryField = rootView.findViewById(R.id.invoice_country_text);
        pecField = rootView.findViewById(R.id.invoice_pec_text);
        recipientCodeField = rootView.findViewById(R.id.invoice_recipient_text);
        profileTypeGroup = rootView.findViewById(R.id.invoice_profile_type);

        if (args.containsKey("errorMsg")) {
            final TextView tv = rootView.findViewById(R.id.invoice_error_message);
            tv.setText(args.getString("errorMsg"));
            tv.setVisibility(View.VISIBLE);
        }

        // An email-address input type for the PEC field, set here and set again when the field is
        // re-enabled.
        pecField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        privateNameLabelsContainer = rootView.findViewById(R.id.invoice_private_name_labels_container);
        privateNameContainer = rootView.findViewById(R.id.invoice_private_name_container);
        pecRecipientLabelsContainer = rootView.findViewById(R.id.invoice_pec_recipient_labels_container);
        pecRecipientContainer = rootView.findViewById(R.id.invoice_pec_recipient_container);
        companyNameLabel = rootView.findViewById(R.id.invoice_company_name_label);
        pecLabel = rootView.findViewById(R.id.invoice_pec_label);
        recipientLabel = rootView.findViewById(R.id.invoice_recipient_label);
        vatLabel = rootView.findViewById(R.id.invoice_vat_label);
        privateTypeButton = rootView.findViewById(R.id.type_private);
        companyTypeButton = rootView.findViewById(R.id.type_company);

        countryCodePicker = rootView.findViewById(R.id.ccp);
        countryCodePicker.setCcpDialogShowPhoneCode(false);
        countryCodePicker.setCcpDialogShowNameCode(false);
        countryCodePicker.setCountryPreference("it");
        countryCodePicker.setOnCountryChangeListener(this::onCountryChanged);

        // Not focusable and with a TYPE_NULL input type, so no keyboard opens; the click listener
        // below is the only way to change the country.
        countryField.setFocusable(false);
        countryField.setClickable(true);
        countryField.setInputType(InputType.TYPE_NULL);
        countryField.setOnClickListener(this::openCountryPicker);

        // Both radio buttons share one listener; onProfileTypeChanged reads the group's checked id
        // instead of using the clicked view.
        View.OnClickListener radioListener = new View.OnClickListener() {
            public void onClick(View view) {
                // Check which radio button was clicked
                onProfileTypeChanged(view);
            }
        };

        privateTypeButton.setOnClickListener(radioListener);
        companyTypeButton.setOnClickListener(radioListener);

        // PEC and recipient code exclude each other: while one has text, the other is dimmed,
        // takes no input and shows an alert when tapped.
        pecField.addTextChangedListener(new TextWatcher() {

            private void showAlert(View v) {

                MainActivity myAct = (MainActivity)getActivity();
                if (myAct != null) myAct.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), getActivity().getResources().getString(R.string.already_filled_pec), true, getActivity().getResources().getString(R.string.ok_label), null, null, null,null, null);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The field length is read after the change, so deleting the last character takes
                // the else branch and re-enables the recipient code.
                if(pecField.length()>0) {
                    recipientCodeField.setFocusable(false);
                    recipientCodeField.setClickable(true);
                    recipientCodeField.setInputType(InputType.TYPE_NULL);
                    recipientCodeField.setAlpha(.3f);
                    recipientCodeField.setOnClickListener(this::showAlert);
                }
                else {
                    // setFocusableInTouchMode(true) also makes the view focusable again, which
                    // undoes setFocusable(false) from the other branch.
                    recipientCodeField.setFocusableInTouchMode(true);
                    recipientCodeField.setClickable(true);
                    recipientCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
                    recipientCodeField.setAlpha(1f);
                    recipientCodeField.setOnClickListener(null);
                }

            }
        });

        // Mirror of the PEC watcher, dimming and locking the PEC field while a recipient code is
        // present.
        recipientCodeField.addTextChangedListener(new TextWatcher() {

            private void showAlert(View v) {

                MainActivity myAct = (MainActivity)getActivity();
                if (myAct != null) myAct.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), getActivity().getResources().getString(R.string.already_filled_recipient_code), true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null,null);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(recipientCodeField.length()>0) {
                    pecField.setFocusable(false);
                    pecField.setClickable(true);
                    pecField.setInputType(InputType.TYPE_NULL);
                    pecField.setAlpha(.3f);
                    pecField.setOnClickListener(this::showAlert);
                }
                else {
                    pecField.setFocusableInTouchMode(true);
                    pecField.setClickable(true);
                    // The email variation is put back here so the PEC field regains the input type
                    // set earlier in this method.
                    pecField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    pecField.setAlpha(1f);
                    pecField.setOnClickListener(null);
                }

            }
        });

        this.bindFields();

        // Restores values saved by an earlier confirm, so users do not retype their billing data
        // for each invoice.
        HashMap<String,String> storedData=ParkingUtils.instance.readInvoiceData(this.requireContext());

        if(storedData.size()>0) {
            Log.d(logTag, "TOT data el = "+storedData.size());
            Iterator<EditText> it = this.keyByField.keySet().iterator();
            while (it.hasNext()) {
                EditText field = it.next();
                String key = this.keyByField.get(field);
                // Keys missing from the saved data give null, which leaves the field empty.
                // Restored text fires the watchers above, so a saved PEC locks the recipient
                // field.
                field.setText(storedData.get(key));
            }
            // This repeats onProfileTypeChanged's visibility changes, because setChecked does not
            // fire the click listener.
            if(storedData.get("dati_fatturazione[tipo]")!=null&&storedData.get("dati_fatturazione[tipo]").length()>0) {
                if(storedData.get("dati_fatturazione[tipo]").equals("privato")) {

                    privateTypeButton.setChecked(true);

                    privateNameLabelsContainer.setVisibility(View.VISIBLE);
                    privateNameContainer.setVisibility(View.VISIBLE);
                    companyNameLabel.setVisibility(View.GONE);
                    companyNameField.setVisibility(View.GONE);
                    pecRecipientLabelsContainer.setVisibility(View.GONE);
                    pecRecipientContainer.setVisibility(View.GONE);
                    vatLabel.setText(R.string.invoice_fiscal_code_label);

                } else if(storedData.get("dati_fatturazione[tipo]").equals("azienda")) {

                    companyTypeButton.setChecked(true);

                    privateNameLabelsContainer.setVisibility(View.GONE);
                    privateNameContainer.setVisibility(View.GONE);
                    companyNameLabel.setVisibility(View.VISIBLE);
                    companyNameField.setVisibility(View.VISIBLE);
                    pecRecipientLabelsContainer.setVisibility(View.VISIBLE);
                    pecRecipientContainer.setVisibility(View.VISIBLE);
                    vatLabel.setText(R.string.invoice_vat_label);

                }
            }
            // An empty saved code is ignored, so countryCode stays null in that case.
            if(storedData.get("dati_fatturazione[codice_stato]")!=null&&storedData.get("dati_fatturazione[codice_stato]").length()>0) {
                this.countryCode = storedData.get("dati_fatturazione[codice_stato]");
            }
        }

        this.confirmButton = rootView.findViewById(R.id.invoice_confirm_button);

        // The button label reflects correction mode whenever the invoiceID key is present, even if
        // its value is empty or "0", while requestInvoice tests the value itself.
        if (args.containsKey("invoiceID")) {
            this.confirmButton.setText(R.string.invoice_fix_button);
        }

        // Set the onclick listener to the button
        this.confirmButton.setOnClickListener(this::onConfirmClicked);

        this.cancelButton = rootView.findViewById(R.id.invoice_cancel_button);

        // Set the onclick listener to the button
        this.cancelButton.setOnClickListener(this::onCancelClicked);

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Build view model for fragment
        if (viewModel == null) {
            // Scoped to the activity, so all fragments of that activity share this instance until
            // its store is cleared.
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }

        // Observed with the view's lifecycle, so results stop arriving once the view is destroyed
        // and a recreated view adds a new observer.
        viewModel.getResults().observe(getViewLifecycleOwner(), result -> onInvoiceResult(result));

    }

}
