/*
 * Shows a help overlay built around a screenshot image. The arguments supply the screenshot file
 * path, its left and top position, and a help type that picks one of two info texts. onCreateView
 * places the screenshot at those margins. A one-shot layout listener then moves the info text
 * above or below the screenshot, depending on which half of the container the screenshot sits in.
 * Confirm and cancel both delete the screenshot file and pop this fragment off the back stack;
 * confirm also stores the help type as a bit in a preference. The static helpVisible flag is true
 * from construction until either button is clicked.
 */
package it.norrezo.android.parkappy;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.PrefsHelper;

import java.io.File;

public class AlternativePricesHelpFragment extends Fragment implements BackButtonPressedListener {

    protected static String TAG = "AlternativePricesHelpFragment";

    protected View helpContainer;
    /**
     * Left and top margins in pixels for the screenshot; the default {0, 0} stays when the
     * arguments lack "screenshotCoordinates".
     */
    protected int[] screenshotCoordinates = new int[2];
    /**
     * On confirm the value is also OR-ed into a stored mask, so types 1 and 2 each set their own
     * bit.
     */
    protected int helpType = 1; // 1 or 2: selects the help info text
    protected ImageView screenshotView;
    protected LinearLayout buttonsContainer;
    protected TextView helpInfoText;
    protected TextView confirmButton;
    protected TextView cancelButton;

    /**
     * Kept so either button can delete the screenshot file once the help is closed.
     */
    protected File screenshotFile;

    /**
     * Static, so it is shared by all instances and readable without a fragment reference.
     */
    public static boolean helpVisible = false;

    public AlternativePricesHelpFragment() {
        Log.d(TAG, "Constructor");
        helpVisible = true;
    }

    private void onConfirmClick(View view) {
        Log.d(TAG, "confirm click pressed");
        if (screenshotFile != null) {
            screenshotFile.delete();
        }
        // Reads the stored mask, defaulting to 0, and ORs in helpType so each type is remembered
        // separately: a stored 1 with helpType 2 becomes 3, and confirming type 1 again leaves 1
        // unchanged.
        int dontShowHelpPreferenceValue = PrefsHelper.INSTANCE.read(requireContext(),"app_data", "dont_show_alternative_prices_help" ,0);
        dontShowHelpPreferenceValue = dontShowHelpPreferenceValue | helpType;
        PrefsHelper.INSTANCE.write(requireContext(), "app_data", "dont_show_alternative_prices_help" ,dontShowHelpPreferenceValue);
        helpVisible = false;
        // Removes this fragment from the activity's back stack, which closes the overlay.
        getActivity().getSupportFragmentManager().popBackStack();

    }
    private void onCancelClick(View view) {
        if (screenshotFile != null) {
            screenshotFile.delete();
        }
        Log.d(TAG, "cancel click pressed");
        getActivity().getSupportFragmentManager().popBackStack();
        helpVisible = false;
    }

    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED!!");
    }



    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView!");

        Bundle args = getArguments();

        String filePath = null;

        // getArguments() is used without a null check, so callers pass a bundle; each key is
        // optional and only overrides its default.
        if(args.containsKey("screenshotCoordinates")) {
            screenshotCoordinates = args.getIntArray("screenshotCoordinates");
            Log.i("SCREENSHOT", "LEFT MARGIN = " + screenshotCoordinates[0] + " TOP MARGIN = " + screenshotCoordinates[1]);
        }
        if(args.containsKey("helpType")) {
            helpType = args.getInt("helpType");
            Log.i(TAG, "HelpType = " + helpType);
        }
        if(args.containsKey("filePath")) {
            filePath = args.getString("filePath");

        }

        View rootView = inflater.inflate(
                R.layout.fragment_alternative_prices_help, container, false);

        helpContainer = rootView.findViewById(R.id.help_container);
        // The screenshot image is decoded from the file and made visible only when a file path was
        // passed.
        if(filePath != null) {
            screenshotView = (ImageView) rootView.findViewById(R.id.help_screenshot);
            screenshotFile = new File(filePath);
            screenshotView.setImageBitmap(BitmapFactory.decodeFile(screenshotFile.getAbsolutePath()));
            screenshotView.setVisibility(View.VISIBLE);
        }

        // The screenshot's parent must be a RelativeLayout for this cast; its margins place the
        // image at the given coordinates.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)screenshotView.getLayoutParams();
        layoutParams.leftMargin = screenshotCoordinates[0];
        layoutParams.topMargin = screenshotCoordinates[1];

        screenshotView.setLayoutParams(layoutParams);


        buttonsContainer = (LinearLayout)rootView.findViewById(R.id.help_buttons_container);

        helpInfoText = (TextView)helpContainer.findViewById(R.id.help_info_text);
        // Any type other than 1 or 2 keeps the text already set in the layout.
        switch(helpType) {
            case 1:
                helpInfoText.setText(getResources().getString(R.string.alternative_prices_help_info_text));
                break;
            case 2:
                helpInfoText.setText(getResources().getString(R.string.alternative_prices_help_info_text2));

                break;
        }

        confirmButton = (TextView)helpContainer.findViewById(R.id.help_confirm);
        confirmButton.setOnClickListener(view -> {
            onConfirmClick(view);
        });

        cancelButton = (TextView)helpContainer.findViewById(R.id.help_cancel);
        cancelButton.setOnClickListener(view -> {
            onCancelClick(view);
        });

        // Heights and positions are known only after layout, so the info text is placed from this
        // callback; the listener removes itself so the placement runs once.
        helpContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rimuovi il listener per evitare chiamate multiple
                helpContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 20 dp converted to pixels and rounded: at density 2.0 that is 20 × 2 + 0.5 =
                // 40.5, truncated to 40 px.
                int margin = (int) (20 * getResources().getDisplayMetrics().density + 0.5f); // 20 dp in px

                // Imposta il margine in base alle condizioni richieste
                if (screenshotCoordinates[1] > helpContainer.getHeight() / 2) {
                    // Se screenshotCoordinates[1] è maggiore della metà dell'altezza di helpContainer
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) helpInfoText.getLayoutParams();
                    // Imposta il margine rispetto al top una quantità pari a 20dp minori rispetto all'altezza del view screenshotView
                    params.topMargin = screenshotView.getTop() - margin - helpInfoText.getHeight() - buttonsContainer.getHeight();
                    helpInfoText.setLayoutParams(params);
                } else {
                    // Altrimenti
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) helpInfoText.getLayoutParams();
                    // Imposta il margine rispetto al top 20dp maggiori rispetto all'altezza del view screenshotView
                    params.topMargin = screenshotView.getTop() + screenshotView.getHeight() + margin ;
                    helpInfoText.setLayoutParams(params);
                }
            }
        });

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The check keeps this working in hosts that are not a BaseActivity; it clears the
        // listener so back presses stop reaching a paused fragment.
        if(getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on every resume, matching the clear in onPause.
        if(getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



}
