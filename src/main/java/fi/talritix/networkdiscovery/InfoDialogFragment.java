/*
 * Shows general information in a dialog built from the dialog_info layout, offering a single
 * negative button whose click cancels the dialog this fragment is showing.
 */
package fi.talritix.networkdiscovery;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

//For Info Dialog fragment, with a simple view to show general information


public class InfoDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_info, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // The layout is inflated with no parent because the AlertDialog provides its container;
        // the button looks up the fragment's dialog through requireDialog and cancels it.
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.dialog_info, null))
                .setNegativeButton(R.string.dialog_info_negative_button, (dialog1, id) -> requireDialog().cancel());

        return builder.create();
    }
}   // End InfoDialogFragment
