package com.welrotec.bms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrotec.bms.R;

/**
 * Shows an example of the picture to take before the user picks where it comes from: the bike
 * photo example, or with the "authentication" extra the identity document example. Taking a
 * photo answers "select_pic_type" 1 and picking from the gallery 0, with RESULT_OK; back
 * answers RESULT_CANCELED and the caller does nothing.
 */
public class ExamplePicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example_pic);
        init();
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.example_pic_back_btn).setOnClickListener(this);
        findViewById(R.id.example_pic_camera_btn).setOnClickListener(this);
        findViewById(R.id.example_pic_album_btn).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        boolean authentication = getIntent().getBooleanExtra("authentication", false);
        ImageView example = (ImageView) findViewById(R.id.example_pic_image);
        TextView prompt = (TextView) findViewById(R.id.example_pic_prompt);
        if (authentication) {
            example.setImageResource(R.drawable.example_authentication_pic);
            prompt.setText(R.string.str_example_pic_authentication_prompt);
        } else {
            example.setImageResource(R.drawable.example_bike_pic);
            prompt.setText(R.string.str_example_pic_bike_prompt);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.example_pic_back_btn:
                finish();
                break;
            case R.id.example_pic_camera_btn:
                choose(1);
                break;
            case R.id.example_pic_album_btn:
                choose(0);
                break;
            default:
                break;
        }
    }

    private void choose(int sourceType) {
        setResult(RESULT_OK, new Intent().putExtra("select_pic_type", sourceType));
        finish();
    }
}
