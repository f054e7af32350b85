/*
 * Offers album, camera and cancel in a full-width dialog: onCreate runs initView once to inflate
 * the layout, route the three buttons to this dialog's onClick and size the window. Each button
 * dismisses first and then calls the matching PictureSelectListener method, so setListener must be
 * called before any button is pressed.
 */
package com.welrotec.bms.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrotec.bms.R;

public class SelectPictureDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = SelectPictureDialog.class.getSimpleName();
    private Activity activity;
    private PictureSelectListener listener;

    public SelectPictureDialog(Activity activity) {
        super(activity, R.style.dialog);
        this.activity = activity;
        setCancelable(true);
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_select_pictrue, null);
        setContentView(v);

        v.findViewById(R.id.select_pic_from_album).setOnClickListener(this);
        v.findViewById(R.id.select_pic_from_camera).setOnClickListener(this);
        v.findViewById(R.id.select_pic_from_cancel).setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Full screen width, and y is raised by the full screen height, e.g. by 1920 px on a 1080
        // by 1920 screen.
        params.width = dm.widthPixels;
        params.y += dm.heightPixels;
        window.setAttributes(params);
    }

    public void setListener(PictureSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dismissing before the listener call means the dialog is already closing when the
        // listener runs; ids not listed are ignored.
        switch (view.getId()) {
        case R.id.select_pic_from_album:
            dismiss();
            listener.onAlbum();
            break;
        case R.id.select_pic_from_camera:
            dismiss();
            listener.onCamera();
            break;
        case R.id.select_pic_from_cancel:
            dismiss();
            listener.onCancel();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    public interface PictureSelectListener{
        void onCamera();
        void onAlbum();
        void onCancel();
    }
}
