/*
 * Backs a RecyclerView of saved plates with a header row for entering a new one: adapter position
 * 0 is the header and position p (p ≥ 1) shows plates.get(p - 1). getItemViewType picks one of
 * eight layouts from the notLoggedIn and showError flags and from expandedColorPosition and
 * expandedFieldsPosition, so toggling a row only changes those fields and notifies it, and
 * onBindViewHolder fills whichever holder results. User actions go to the listener, cast to
 * LicensePlateSelectionFragment, for adds, edits, colour changes and error messages. Switching the
 * open colour row takes two steps: the old row collapses first and expandPendingRow later opens
 * the queued one.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import it.norrezo.android.parkappy.model.Targa;

import java.util.List;

/**
 * Implements the picker listener so the colour pickers inside expanded rows report back through
 * onColorSelected.
 */
public class LicensePlateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ColorPickerFragment.ColorPickerListener {

    /**
     * Position of the header row, and also view type 0, which onCreateViewHolder maps to the
     * header layout.
     */
    private static final int POSITION_HEADER = 0;
    /**
     * Id string of the plate that gets the check icon; null leaves every row unchecked.
     */
    protected String highlightedPlate = null;
    /**
     * Written into the header plate field on every header bind; null empties the field.
     */
    protected String initialPlate = null;
    private final Context context;
    private final boolean checkedByDefault;
    private List<Targa> plates;
    private OnPlateActionListener listener;
    /**
     * Last header holder bound; the header button handlers and resetHeader read its views, so it
     * stays null until the header has been bound once.
     */
    private NewPlateHeaderViewHolder headerHolder = null;
    /**
     * When true, every non-header row is inflated as the error row; setPlates clears it.
     */
    private boolean showError = false;
    /**
     * When true, the list shrinks to a single not-logged-in row; setPlates clears it.
     */
    private boolean notLoggedIn = false;
    /**
     * -1 means no row; values are adapter positions, so the plate index is the value minus 1.
     */
    private int expandedColorPosition = -1; // Tiene traccia della posizione espansa
    /**
     * Row whose colour expansion waits for the previously open row to collapse; expandPendingRow
     * consumes it, and -1 means nothing is waiting.
     */
    private int pendingExpandPosition = -1;
    /**
     * Adapter position of the row showing editable fields, or -1; only one row holds it at a time,
     * which is why a single pair of cached edits is enough.
     */
    private int expandedFieldsPosition = -1;
    /**
     * Cached while the fields row is open so that a rebind, such as when its colour section
     * toggles, shows what was typed instead of the stored values.
     */
    private String editedPlateNumber; // Memorizza il numero della targa modificato
    private String editedDescription; // Memorizza la descrizione modificata
    /**
     * Set once a valid add is sent to the fragment; the next setPlates sees it and clears the
     * header form.
     */
    private boolean pendingSave = false;
    /**
     * checkedByDefault is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public LicensePlateAdapter(Context context, Boolean checkedByDefault) {
        this.context = context;
        this.checkedByDefault = checkedByDefault;
    }

    /**
     * Runs from the delayed post in expandPendingRow and reads expandedColorPosition when it runs,
     * not when it was posted.
     */
    private void refreshColorRow() {
        notifyItemChanged(expandedColorPosition);
    }

    /**
     * Passes the header text as typed, upper-cased by the AllCaps filter, without saving it, then
     * hides the selection; the listener must be a LicensePlateSelectionFragment or these casts
     * throw ClassCastException.
     */
    private void onUseButtonClicked(View v) {
        ((LicensePlateSelectionFragment) listener).chooseCurrentPlate(headerHolder.plateInput.getText().toString());
        ((LicensePlateSelectionFragment) listener).hide();
    }

    /**
     * With the switch on the form shows the extra description and colour fields and hides the
     * plain use button; switching it off reverses both.
     */
    private void onSaveSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        headerHolder.useButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        headerHolder.additionalInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the plate, then the description, then the colour, and reports only the first one
     * missing; for example an empty plate with no colour shows only the plate message. The colour
     * is read from the header picker at the moment of the click.
     */
    private void onSaveClicked(View view) {
        Log.i("TAG", "GET SELECTED COLOR " + headerHolder.colorPicker.getSelectedHex());
        if(headerHolder.plateInput.getText().toString().length() == 0){
            ((LicensePlateSelectionFragment) listener).showError(context.getResources().getString(R.string.please_insert_license_plate_number));
        }else if(headerHolder.descriptionInput.getText().toString().length() == 0){
            ((LicensePlateSelectionFragment) listener).showError(context.getResources().getString(R.string.please_insert_vehicle_description));
        }else if(headerHolder.colorPicker.getSelectedHex() == null){
            ((LicensePlateSelectionFragment) listener).showError(context.getResources().getString(R.string.please_select_vehicle_color));
        }else{
            // Marks the add as in flight so the next setPlates clears the form; the final false is
            // the only difference from onSaveAndUseClicked.
            pendingSave = true;
            ((LicensePlateSelectionFragment) listener).addPlate(headerHolder.plateInput.getText().toString(),
                    headerHolder.descriptionInput.getText().toString(),
                    headerHolder.colorPicker.getSelectedHex(),false);
        }
    }

    /**
     * Same checks in the same order as onSaveClicked; on success addPlate receives true as its
     * last argument instead of false.
     */
    private void onSaveAndUseClicked(View view) {
        if(headerHolder.plateInput.getText().toString().length() == 0){
            ((LicensePlateSelectionFragment) listener).showError(context.getResources().getString(R.string.please_insert_license_plate_number));
        }else if(headerHolder.descriptionInput.getText().toString().length() == 0){
            ((LicensePlateSelectionFragment) listener).showError(context.getResources().getString(R.string.please_insert_vehicle_description));
        }else if(headerHolder.colorPicker.getSelectedHex() == null){
            ((LicensePlateSelectionFragment) listener).showError(context.getResources().getString(R.string.please_select_vehicle_color));
        }else{
            pendingSave = true;
            ((LicensePlateSelectionFragment) listener).addPlate(headerHolder.plateInput.getText().toString(),
                    headerHolder.descriptionInput.getText().toString(),
                    headerHolder.colorPicker.getSelectedHex(),true);
        }
    }

    /**
     * positionClicked was captured when the row was bound, so it maps to
     * plates.get(positionClicked - 1) only while the list has not shifted since then.
     */
    private void onFieldsOkClicked(int positionClicked, FieldsViewHolder holder, View v) {
        // The cached edits are dropped first; the values to compare and send are read from the
        // holder's fields, not from the cache.
        clearEditedFields();
        Targa defaultPlate = plates.get(positionClicked - 1);
        expandedFieldsPosition = -1;
        // Comparison ignores case, so changing only letter case, such as ab123cd to AB123CD,
        // counts as no change and just redraws the row collapsed. Otherwise editPlate gets the
        // plate id as a string, and the row is not notified here.
        if(defaultPlate.getNumeroTarga().equalsIgnoreCase(holder.plateInput.getText().toString()) && defaultPlate.getDescrizione().equalsIgnoreCase(holder.descriptionInput.getText().toString())){
            // no modifications
            notifyItemChanged(positionClicked);
        }else{
            ((LicensePlateSelectionFragment) listener).editPlate(
                    String.valueOf(defaultPlate.getId()),
                    holder.plateInput.getText().toString(),
                    holder.descriptionInput.getText().toString()
            );
        }
    }

    /**
     * Same as onFieldsOkClicked for a row that also has its colour picker open, so both expansions
     * are closed before comparing.
     */
    private void onColorFieldsOkClicked(int positionClicked, ColorAndFieldsViewHolder holder, View v) {
        clearEditedFields();
        Targa defaultPlate = plates.get(positionClicked - 1);
        expandedFieldsPosition = -1;
        expandedColorPosition = -1;
        if(defaultPlate.getNumeroTarga().equalsIgnoreCase(holder.plateInput.getText().toString()) && defaultPlate.getDescrizione().equalsIgnoreCase(holder.descriptionInput.getText().toString())){
            // no modifications
            notifyItemChanged(positionClicked);
        }else{
            ((LicensePlateSelectionFragment) listener).editPlate(
                    String.valueOf(defaultPlate.getId()),
                    holder.plateInput.getText().toString(),
                    holder.descriptionInput.getText().toString()
            );
        }
    }

    /**
     * Must be set before any row holders are created: their constructors wire the colour-swatch
     * click only if a listener already exists.
     */
    void setListener(OnPlateActionListener listener) {
        this.listener = listener;
    }

    /**
     * A new list clears both the error and not-logged-in states and redraws everything; the header
     * is reset only when a save was pending.
     */
    public void setPlates(List<Targa> plates) {
        this.plates = plates;
        showError = false;
        notLoggedIn = false;
        notifyDataSetChanged();
        if(pendingSave){
            pendingSave = false;
            resetHeader();
        }
    }

    /**
     * With a fields row open, tapping a different row closes only its fields and queues the tapped
     * row, leaving expandedColorPosition as it was, while tapping the fields row itself toggles
     * its colour section, moving it between view types 3 and 4. Without open fields, e.g. colour
     * open at 2 and a tap on 5, row 2 collapses and 5 is queued; tapping the open row just closes
     * it.
     */
    public void toggleColorRow(int position) {
        if(expandedFieldsPosition > 0) {
            if (position != expandedFieldsPosition) {
                clearEditedFields();
                int oldFieldsPosition = expandedFieldsPosition; // Salva la posizione precedente
                expandedFieldsPosition = -1; // Collassa solo i campi, ma mantieni il colore
                notifyItemChanged(oldFieldsPosition); // Rimuovi i campi della riga espansa
                // Nothing here opens the queued row; it opens only when expandPendingRow runs.
                pendingExpandPosition = position; // Salva la riga da espandere dopo il completamento
            } else {
                // Attiva/disattiva il colore della riga con i campi espansi
                if (expandedColorPosition > 0 && expandedColorPosition == position) {
                    expandedColorPosition = -1;
                } else {
                    expandedColorPosition = position;
                }
                notifyItemChanged(position); // Aggiorna la riga selezionata
            }
        }else {
            if (expandedColorPosition > 0 && expandedColorPosition == position) {
                // Collassa la riga se è già espansa
                expandedColorPosition = -1;
                notifyItemChanged(position);
            } else {
                // Collassa la riga precedente (se esiste) e salva la prossima
                int oldPosition = expandedColorPosition;
                // Only one colour row can be open, so an open one collapses before the next
                // expands.
                if (oldPosition > 0) {
                    expandedColorPosition = -1;
                    notifyItemChanged(oldPosition); // Rimuovi l'altra riga
                    pendingExpandPosition = position; // Salva la riga da espandere dopo il completamento
                } else {
                    // Nessuna riga espansa, espandi direttamente
                    expandedColorPosition = position;
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * The flag stays on until setPlates; with a non-empty list every plate row is drawn as the
     * error row.
     */
    public void showErrorRow() {
        showError = true;
        notifyDataSetChanged();
    }

    /**
     * Makes getItemCount return 1, so only position 0 remains, inflated as the not-logged-in row.
     */
    public void showNotLoggedInRow() {
        notLoggedIn = true;
        notifyDataSetChanged();
    }

    /**
     * Only the tagged pickers inside expanded rows are handled. The plate is found through
     * expandedColorPosition, so this relies on the open colour row being the one whose picker
     * fired; the colour section is closed in state, but the row is not notified here.
     */
    @Override
    public void onColorSelected(ColorPickerFragment colorPicker, String hexColor) {
        if(colorPicker.getTag().equals("color_picker_fragment_item") ||
                colorPicker.getTag().equals("color_picker_fragment_item_with_fields")) {
            Targa defaultPlate = plates.get(expandedColorPosition - 1);
            expandedColorPosition = -1;
            ((LicensePlateSelectionFragment) listener).editPlateColor(String.valueOf(defaultPlate.getId()), hexColor);
        }
    }

    /**
     * Clearing a selection does not change any saved plate.
     */
    @Override
    public void onSelectionCleared() {

    }

    /**
     * Example: three plates give 4 rows (header plus three); a null or empty list gives 2, the
     * header plus an empty or error row; not logged in gives 1.
     */
    @Override
    public int getItemCount() {
        if (notLoggedIn) return 1;
        if (plates != null) {
            if (plates.size() == 0) return 2;
            else return (plates.size() + 1);
        }
        return 2;
    }

    /**
     * Codes: 0 header, 1 plain plate, 2 colour open, 3 fields open, 4 both, 5 error, 6 empty list,
     * 7 not logged in. With colour and fields both at 3, position 3 gets 4 and position 2 gets 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == POSITION_HEADER) {
            if (notLoggedIn) {
                return 7;
            }
            return 0;
        }
        // Checked before the plate cases, so the error row takes precedence over any expansion.
        if (showError) {
            return 5;
        }
        if (plates != null && plates.size() != 0) {
            if (position > 0 && position == expandedColorPosition && position == expandedFieldsPosition) {
                return 4;
            } else if (position > 0 && position == expandedColorPosition) {
                return 2;
            } else if (position > 0 && position == expandedFieldsPosition) {
                return 3;
            } else {
                return 1;
            }
        }
        // Reached with a null or empty list, making the second row the empty placeholder.
        return 6;
    }

    /**
     * Does nothing before the header has been bound. Unchecking the switch fires
     * onSaveSwitchChanged, which hides the extra fields again.
     */
    public void resetHeader(){
        if(headerHolder != null) {
            headerHolder.saveSwitch.setChecked(false);
            headerHolder.plateInput.setText(null);
            headerHolder.descriptionInput.setText(null);
            headerHolder.colorPicker.clearSelection();
        }
    }

    /**
     * The branch is chosen by holder class rather than view type; not-logged-in, error and empty
     * holders match no branch and get no data bound.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        // At position 0 only a header holder is filled; a not-logged-in holder there keeps its
        // inflated content.
        if (position == POSITION_HEADER) {
            if (holder instanceof NewPlateHeaderViewHolder) {
                headerHolder = ((NewPlateHeaderViewHolder) holder);

                Log.i("TAG", "setto HEADER "+ headerHolder.colorPicker);


                // The title above the saved plates shows only when there are plates to list and no
                // error.
                if ((showError == true) || (plates == null) || (plates.size() == 0)) {
                    headerHolder.sectionTitle.setVisibility(View.GONE);
                } else {
                    headerHolder.sectionTitle.setVisibility(View.VISIBLE);
                }

                // These setters replace any earlier listener, so rebinding does not stack
                // handlers.
                headerHolder.useButton.setOnClickListener(view -> onUseButtonClicked(view));
                headerHolder.saveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSaveSwitchChanged(buttonView, isChecked));
                headerHolder.saveButton.setOnClickListener(view -> onSaveClicked(view));
                headerHolder.saveAndUseButton.setOnClickListener(view -> onSaveAndUseClicked(view));

                // Every header bind rewrites the plate field, so a rebind such as one from
                // notifyDataSetChanged replaces typed text with initialPlate or an empty field.
                if(initialPlate != null){
                    headerHolder.plateInput.setText(initialPlate);
                }else{
                    headerHolder.plateInput.setText(null);
                }
                // setChecked fires the switch listener only when the state changes, so the
                // visibilities are also set directly; hiding the switch container keeps saving
                // switched on.
                if(checkedByDefault){
                    headerHolder.saveSwitch.setChecked(true);
                    headerHolder.useButton.setVisibility(View.GONE);
                    headerHolder.additionalInfo.setVisibility(View.VISIBLE);
                    headerHolder.saveAndUseButton.setVisibility(View.GONE);
                    headerHolder.switchContainer.setVisibility(View.GONE);
                }
            }
        } else if (holder instanceof PlateViewHolder) {
            // Row p shows plates.get(p - 1) because position 0 is the header.
            Targa targa = plates.get(position - 1);
            // Treats the stored colour as RRGGBB and prefixes FF for full opacity. Parsing as long
            // avoids the NumberFormatException Integer.parseInt gives above 0x7FFFFFFF, e.g.
            // FF3366CC, and the cast keeps the low 32 bits, here -13408564. A non-hex colour still
            // throws.
            int intColor = (int) Long.parseLong("FF" + targa.getColore(), 16);
            PlateViewHolder plateVewHolder = (PlateViewHolder) holder;
            plateVewHolder.plateNumberView.setText(targa.getNumeroTarga());
            plateVewHolder.descriptionView.setText(targa.getDescrizione());
            // mutate gives this view its own drawable state, so recolouring one swatch does not
            // recolour other views sharing the same background resource.
            Drawable bg = plateVewHolder.colorView.getBackground().mutate();
            // The drawable's class depends on the layout, so each supported kind is coloured its
            // own way and any other kind keeps its colour; for gradients the stroke width is also
            // set to zero.
            if (bg instanceof ShapeDrawable) {
                ((ShapeDrawable) bg).getPaint().setColor(intColor);
            } else if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setColor(intColor);
                ((GradientDrawable) bg).setStroke(0, 0);
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) bg).setColor(intColor);
            }
            plateVewHolder.colorView.setBackground(bg);
            // Highlighting here matches on String.valueOf(getId()).
            if (highlightedPlate != null && String.valueOf(targa.getId()).equals(highlightedPlate)) {
                plateVewHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                plateVewHolder.checkIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof ColorViewHolder) {
            Targa targa = plates.get(position - 1);
            int intColor = (int) Long.parseLong("FF" + targa.getColore(), 16);
            ColorViewHolder colorViewHolder = (ColorViewHolder) holder;
            colorViewHolder.plateNumberView.setText(targa.getNumeroTarga());
            colorViewHolder.descriptionView.setText(targa.getDescrizione());
            Drawable bg = colorViewHolder.colorView.getBackground().mutate();
            if (bg instanceof ShapeDrawable) {
                ((ShapeDrawable) bg).getPaint().setColor(intColor);
            } else if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setColor(intColor);
                ((GradientDrawable) bg).setStroke(0, 0);
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) bg).setColor(intColor);
            }

            colorViewHolder.colorView.setBackground(bg);

            // The row's picker reports to onColorSelected, which finds the plate through
            // expandedColorPosition.
            colorViewHolder.colorPicker.setListener(this);
            // Preselects the plate's current colour in the picker.
            colorViewHolder.colorPicker.selectColor(targa.getColore());

            // Highlighting here matches on String.valueOf(getId()) too.
            if(highlightedPlate != null && String.valueOf(targa.getId()).equals(highlightedPlate)) {
                colorViewHolder.checkIcon.setVisibility(View.VISIBLE);
            }else{
                colorViewHolder.checkIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof FieldsViewHolder) {
            Targa targa = plates.get(position - 1);
            int intColor = (int) Long.parseLong("FF" + targa.getColore(), 16);
            FieldsViewHolder fieldsViewHolder = (FieldsViewHolder) holder;
            // Cached edits win over stored values so a rebind keeps what was typed; an empty edit
            // counts as none and the stored value comes back.
            if (editedPlateNumber != null && editedPlateNumber.length() > 0) fieldsViewHolder.plateInput.setText(editedPlateNumber);
            else fieldsViewHolder.plateInput.setText(targa.getNumeroTarga());
            if (editedDescription != null && editedDescription.length() > 0) fieldsViewHolder.descriptionInput.setText(editedDescription);
            else fieldsViewHolder.descriptionInput.setText(targa.getDescrizione());

            Drawable bg = fieldsViewHolder.colorView.getBackground().mutate();
            if (bg instanceof ShapeDrawable) {
                ((ShapeDrawable) bg).getPaint().setColor(intColor);
            } else if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setColor(intColor);
                ((GradientDrawable) bg).setStroke(0, 0);
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) bg).setColor(intColor);
            }
            fieldsViewHolder.colorView.setBackground(bg);

            // Each change copies the whole field into the cache that the next bind reads.
            fieldsViewHolder.plateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editedPlateNumber = fieldsViewHolder.plateInput.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            fieldsViewHolder.descriptionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editedDescription = fieldsViewHolder.descriptionInput.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The bound position is captured in the lambda, which is what the SuppressLint on the
            // parameter permits.
            fieldsViewHolder.okButton.setOnClickListener(view -> onFieldsOkClicked(position, fieldsViewHolder, view));
        } else if (holder instanceof ColorAndFieldsViewHolder) {
            Targa targa = plates.get(position - 1);
            int intColor = (int) Long.parseLong("FF" + targa.getColore(), 16);
            ColorAndFieldsViewHolder fieldsViewHolder = (ColorAndFieldsViewHolder) holder;
            if (editedPlateNumber != null && editedPlateNumber.length() > 0)
                fieldsViewHolder.plateInput.setText(editedPlateNumber);
            else
                fieldsViewHolder.plateInput.setText(targa.getNumeroTarga());
            if (editedDescription != null && editedDescription.length() > 0)
                fieldsViewHolder.descriptionInput.setText(editedDescription);
            else
                fieldsViewHolder.descriptionInput.setText(targa.getDescrizione());

            Drawable bg = fieldsViewHolder.colorView.getBackground().mutate();
            if (bg instanceof ShapeDrawable) {
                ((ShapeDrawable) bg).getPaint().setColor(intColor);
            } else if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setColor(intColor);
                ((GradientDrawable) bg).setStroke(0, 0);
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) bg).setColor(intColor);
            }

            fieldsViewHolder.colorView.setBackground(bg);

            fieldsViewHolder.colorPicker.setListener(this);
            fieldsViewHolder.colorPicker.selectColor(targa.getColore());

            // OK on this row closes both the fields and the colour section.
            fieldsViewHolder.okButton.setOnClickListener(view -> onColorFieldsOkClicked(position, fieldsViewHolder, view));
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        // default shares case 1, so any unknown view type gets the plain plate row.
        switch (viewType) {
            default:
            case 1:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_row, viewGroup, false);
                return new PlateViewHolder(view);
            case 2:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_row_with_color, viewGroup, false);
                return new ColorViewHolder(view);
            case 3:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_row_with_fields, viewGroup, false);
                return new FieldsViewHolder(view);
            case 4:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_row_with_color_and_fields, viewGroup, false);
                return new ColorAndFieldsViewHolder(view);
            case 5:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_error_row, viewGroup, false);
                return new ErrorViewHolder(view);
            case 6:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_no_rows, viewGroup, false);
                return new EmptyViewHolder(view);
            case 7:
                view = layoutInflater.inflate(R.layout.fragment_license_plate_not_logged_in_row, viewGroup, false);
                return new NotLoggedInViewHolder(view);
            // POSITION_HEADER doubles as view type 0, the header layout.
            case POSITION_HEADER:
                view = layoutInflater.inflate(R.layout.fragment_add_new_license_plate_number, viewGroup, false);
                return new NewPlateHeaderViewHolder(view);
        }
    }

    /**
     * Called when a fields row opens, when OK is pressed, and when a colour tap elsewhere closes
     * the open fields.
     */
    public void clearEditedFields() {
        editedPlateNumber = null;
        editedDescription = null;
    }

    /**
     * Opening a row starts with an empty edit cache; closing the same row keeps the cache until
     * the next open. Example: fields open at 2, toggling 4 opens 4 and redraws rows 4 and 2;
     * toggling 4 again closes it and redraws only 4.
     */
    public void toggleFieldsRow(int position) {
        int oldFieldsPosition = expandedFieldsPosition;
        if (expandedFieldsPosition > 0 && expandedFieldsPosition == position) {
            expandedFieldsPosition = -1;
        } else {
            clearEditedFields();
            expandedFieldsPosition = position;
        }
        notifyItemChanged(position);
        if (oldFieldsPosition > 0 && oldFieldsPosition != position) {
            notifyItemChanged(oldFieldsPosition);
        }
    }

    /**
     * Takes an adapter position: with three plates, position 3 gives plates.get(2) and position 4
     * gives null.
     */
    public Targa getPlateAt(int position) {
        return position <= plates.size() ? plates.get(position - 1) : null;
    }

    /**
     * Second step of the switch begun in toggleColorRow: the queued row is committed at once but
     * redrawn only after 400 ms, giving the previous row's collapse time to run. Handler() uses
     * the calling thread's Looper, so this must run on a thread that has one, such as the main
     * thread.
     */
    public void expandPendingRow() {
        if (pendingExpandPosition > 0) {
            expandedColorPosition = pendingExpandPosition;
            pendingExpandPosition = -1;
            new Handler().postDelayed(this::refreshColorRow, 400);
        }
    }

    /**
     * Positions come from getBindingAdapterPosition, so a plate click arrives as its list index
     * plus 1, or as RecyclerView.NO_POSITION while the row is being removed.
     */
    public interface OnPlateActionListener {
        void onPlateClick(View view, int position);

        void onPlateEdit(View view, int position);
    }

    /**
     * Form for a new plate; its picker is never given this adapter as listener, so the save
     * handlers read getSelectedHex directly.
     */
    public class NewPlateHeaderViewHolder extends RecyclerView.ViewHolder {
        EditText plateInput;
        EditText descriptionInput;
        Button useButton;
        LinearLayout additionalInfo;
        SwitchCompat saveSwitch;
        Button saveButton;
        Button saveAndUseButton;
        TextView sectionTitle;
        LinearLayout switchContainer;
        ColorPickerFragment colorPicker;

        NewPlateHeaderViewHolder(View itemView) {
            super(itemView);
            plateInput = itemView.findViewById(R.id.license_plate_text);
            // Upper-cases typed plate text.
            plateInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            descriptionInput = itemView.findViewById(R.id.vehicle_description);
            useButton = itemView.findViewById(R.id.use_license_plate_number);
            additionalInfo = itemView.findViewById(R.id.additional_information);
            saveSwitch = itemView.findViewById(R.id.save_license_plate_number_switch);
            saveButton = itemView.findViewById(R.id.save_license_plate_number);
            saveAndUseButton = itemView.findViewById(R.id.save_and_use_license_plate_number);
            sectionTitle = itemView.findViewById(R.id.section_title);
            switchContainer = itemView.findViewById(R.id.switch_container);
            // context must be a FragmentActivity or the cast below throws ClassCastException;
            // commit schedules the transaction rather than running it at once.
            colorPicker = new ColorPickerFragment();
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.color_picker_fragment_content, colorPicker);
            transaction.commit();
            colorPicker.highlightSwatch(0);
            // Letting the header colour be deselected makes getSelectedHex return null, which the
            // save handlers report as a missing colour.
            colorPicker.allowDeselect = true;
        }
    }

    /**
     * Collapsed plate row: a tap on the row reports onPlateClick, a tap on the colour swatch
     * reports onPlateEdit.
     */
    public class PlateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView plateNumberView;
        View colorView;
        TextView descriptionView;
        ImageView checkIcon;

        PlateViewHolder(View itemView) {
            super(itemView);
            plateNumberView = itemView.findViewById(R.id.license_plate_number);
            colorView = itemView.findViewById(R.id.license_plate_color);
            descriptionView = itemView.findViewById(R.id.license_plate_description);
            checkIcon = itemView.findViewById(R.id.check_icon);
            // Checked once at construction, so a listener set later never wires the swatch; the
            // row click below checks at click time instead.
            if (listener != null) {
                colorView.setOnClickListener(view -> onColorViewClicked(view));
            }
            itemView.setOnClickListener(this);
        }

        private void onColorViewClicked(View view) {
            listener.onPlateEdit(view, getBindingAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPlateClick(v, getBindingAdapterPosition());
            }
        }
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView plateNumberView;
        View colorView;
        TextView descriptionView;
        ImageView checkIcon;
        ColorPickerFragment colorPicker;

        ColorViewHolder(View itemView) {
            super(itemView);
            plateNumberView = itemView.findViewById(R.id.license_plate_number);
            colorView = itemView.findViewById(R.id.license_plate_color);
            descriptionView = itemView.findViewById(R.id.license_plate_description);
            checkIcon = itemView.findViewById(R.id.check_icon);
            colorPicker = new ColorPickerFragment();
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // The tag lets onColorSelected recognise this picker as belonging to an expanded row.
            transaction.replace(R.id.color_picker_fragment_content_item, colorPicker, "color_picker_fragment_item");
            transaction.commit();
            if (listener != null) {
                colorView.setOnClickListener(view -> onColorViewClicked(view));
            }
            itemView.setOnClickListener(this);
        }

        private void onColorViewClicked(View view) {
            listener.onPlateEdit(view, getBindingAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPlateClick(v, getBindingAdapterPosition());
            }
        }
    }

    /**
     * Fields row without a picker; its text watchers are added at bind time, not here.
     */
    public class FieldsViewHolder extends RecyclerView.ViewHolder {
        EditText plateInput;
        View colorView;
        EditText descriptionInput;
        Button okButton;

        FieldsViewHolder(View itemView) {
            super(itemView);
            plateInput = itemView.findViewById(R.id.license_plate_number);
            plateInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            colorView = itemView.findViewById(R.id.license_plate_color);
            descriptionInput = itemView.findViewById(R.id.license_plate_description);
            okButton = itemView.findViewById(R.id.ok_button);
            if (listener != null) {
                colorView.setOnClickListener(view -> onColorViewClicked(view));
            }
        }

        private void onColorViewClicked(View view) {
            listener.onPlateEdit(view, getBindingAdapterPosition());
        }
    }

    public class ColorAndFieldsViewHolder extends RecyclerView.ViewHolder {
        EditText plateInput;
        View colorView;
        EditText descriptionInput;
        Button okButton;
        ColorPickerFragment colorPicker;

        ColorAndFieldsViewHolder(View itemView) {
            super(itemView);
            plateInput = itemView.findViewById(R.id.license_plate_number);
            plateInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            colorView = itemView.findViewById(R.id.license_plate_color);
            descriptionInput = itemView.findViewById(R.id.license_plate_description);
            okButton = itemView.findViewById(R.id.ok_button);
            // Registered once per holder, these keep the shared edit cache in step with typing.
            plateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editedPlateNumber = plateInput.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            descriptionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editedDescription = descriptionInput.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            colorPicker = new ColorPickerFragment();
            FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // The tag lets onColorSelected recognise this picker as belonging to a row with both
            // sections open.
            transaction.replace(R.id.color_picker_fragment_content_item_fields, colorPicker, "color_picker_fragment_item_with_fields");
            transaction.commit();
            if (listener != null) {
                colorView.setOnClickListener(view -> onColorViewClicked(view));
            }
        }

        private void onColorViewClicked(View view) {
            listener.onPlateEdit(view, getBindingAdapterPosition());
        }
    }

    /**
     * Placeholder for an empty list; binding never touches it, so the layout supplies its text.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView errorTitle;
        TextView errorDescription;

        EmptyViewHolder(View itemView) {
            super(itemView);
            errorTitle = itemView.findViewById(R.id.error_title);
            errorDescription = itemView.findViewById(R.id.error_description);
        }
    }

    public class ErrorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView errorTitle;
        TextView errorDescription;

        ErrorViewHolder(View itemView) {
            super(itemView);
            errorTitle = itemView.findViewById(R.id.error_title);
            errorDescription = itemView.findViewById(R.id.error_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPlateClick(v, getBindingAdapterPosition());
            }
        }
    }

    public class NotLoggedInViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView errorTitle;
        TextView errorDescription;

        NotLoggedInViewHolder(View itemView) {
            super(itemView);
            errorTitle = itemView.findViewById(R.id.error_title);
            errorDescription = itemView.findViewById(R.id.error_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPlateClick(v, getBindingAdapterPosition());
            }
        }
    }
}
