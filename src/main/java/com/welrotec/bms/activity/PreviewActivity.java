/*
 * Shows the image file named by the "bitmap_path" extra full-screen with two buttons: one closes
 * the screen, the other closes it with RESULT_OK.
 */
package com.welrotec.bms.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welrotec.bms.R;
import com.welrotec.bms.util.BitmapUtil;

import java.io.File;

public class PreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_entry);
        Intent intent = getIntent();
        String path = intent.getStringExtra("bitmap_path");
        Bitmap bitmap = BitmapUtil.loadBitmap(new File(path));
        ImageView imageView = (ImageView) findViewById(R.id.large_image);
        imageView.setImageBitmap(bitmap);
        Button cancel = (Button) findViewById(R.id.gallery_back2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button confirm = (Button) findViewById(R.id.gallery_del);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets RESULT_OK, so the caller can tell a confirm from the back
                // button, which finishes without setting a result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
