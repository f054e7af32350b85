package com.welrotec.bms.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.welrotec.bms.R;
import com.welrotec.bms.adapter.FaqAdapter;
import com.welrotec.bms.model.FaqInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user guide: the list of frequent questions the map's menu fetched (request 10061), passed
 * in as the reply's raw JSON array under the "faqInfo" extra. A tap on a question opens its
 * page in ProtocolActivity (FaqAdapter does that); an empty or missing list shows the empty text.
 */
public class GuideActivity extends BaseActivity {

    private ListView faqList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        init();
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.guide_back_btn).setOnClickListener(this);
        faqList = (ListView) findViewById(R.id.guide_faq_listview);
        faqList.setEmptyView(findViewById(R.id.guide_faq_empty));
    }

    @Override
    protected void initData() {
        super.initData();
        String faqJson = getIntent().getStringExtra("faqInfo");
        ArrayList<FaqInfo> faqs = new ArrayList<>();
        if (!TextUtils.isEmpty(faqJson)) {
            List<FaqInfo> parsed = JSON.parseArray(faqJson, FaqInfo.class);
            if (parsed != null) {
                faqs.addAll(parsed);
            }
        }
        faqList.setAdapter(new FaqAdapter(this, faqs));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_back_btn) {
            finish();
        }
    }
}
