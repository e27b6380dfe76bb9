/*
 * Shows a bottom-anchored, full-width dialog with three upload choices and reports the choice to
 * an UploadCallback. onAttach takes the callback from the target fragment if it implements the
 * interface, otherwise from the activity, and onDetach drops it again. A click maps the view to a
 * MediaStore capture action or Intent.ACTION_GET_CONTENT, passes that action and the accept types
 * to onUploadAction, then dismisses the dialog. Cancelling the dialog calls onUploadCancel
 * instead.
 */
package com.zalvania.wx.map.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.zalvania.wx.map.R;

/**
 * 选择文件上传动作类型选择Dialog
 *
 */
public class UploadActionDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle key for a String array of accept types; newInstance does not set it, so onCreate
     * falls back to a single empty string.
     */
    public static final String ARG_TYPES = "arg_accept_types";

    private String[] acceptTypes;

    private UploadCallback callback;

    public UploadActionDialogFragment() {
    }


    public static UploadActionDialogFragment newInstance() {
        UploadActionDialogFragment fragment = new UploadActionDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If neither host implements UploadCallback, callback stays null and clicks or cancels
        // only close the dialog.
        if (getTargetFragment() instanceof UploadCallback) {
            callback = (UploadCallback) getTargetFragment();
        } else if (getActivity() instanceof UploadCallback) {
            callback = (UploadCallback) getActivity();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onUploadCancel();
        }
    }

    @Override
    public void onClick(View v) {
        // A view id other than the three options passes an empty action string.
        String action = "";
        int id = v.getId();
        if (id == R.id.llTakePhoto) {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
        } else if (id == R.id.llTakeVideo) {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
        } else if (id == R.id.llChooseFile) {
            action = Intent.ACTION_GET_CONTENT;
        }

        if (callback != null) {
            callback.onUploadAction(action, acceptTypes);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            acceptTypes = getArguments().getStringArray(ARG_TYPES);
        }
        // After this acceptTypes is never null, so onUploadAction receives an array with at least
        // one entry.
        if (acceptTypes == null) {
            acceptTypes = new String[]{""};
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        // Anchors the window to the bottom edge and asks for full width; onStart sets the width
        // again in pixels.
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_choose_dialog, container, false);
        view.findViewById(R.id.llTakePhoto).setOnClickListener(this);
        view.findViewById(R.id.llTakeVideo).setOnClickListener(this);
        view.findViewById(R.id.llChooseFile).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback here keeps the dialog from calling a host it is no longer attached
        // to.
        callback = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        /**解决dialog设置不填满*/
        DisplayMetrics dm = new DisplayMetrics();
        // This runs once the dialog window exists; the width comes from the display metrics and
        // the current height attribute is kept unchanged.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = getDialog().getWindow().getAttributes().height;
        getDialog().getWindow().setLayout(width, height);
    }

    /**
     * Implemented by the target fragment or the hosting activity to receive the chosen action or a
     * cancel.
     */
    public interface UploadCallback {
        void onUploadAction(String action, String[] acceptTypes);

        void onUploadCancel();
    }

}
