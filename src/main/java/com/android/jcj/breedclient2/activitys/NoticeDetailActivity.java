/*
 * Shows one notice whose title, date, content and company arrive as string extras on the launching
 * intent. Both the title bar's back button and the system back key set RESULT_OK before closing,
 * so the caller gets RESULT_OK when the user leaves either way.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.views.TitleView;

/**
 * 公告详情
 * 
 * 
 */
public class NoticeDetailActivity extends BaseActivity {

	private TextView tvTitle, tvContent, tvDate, tvCompany;
	private TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_detail);

		// A missing extra comes back as null. setText then shows nothing for it, but the date line
		// would read the prefix followed by "null", because Java string concatenation turns null
		// into that text.
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String date = intent.getStringExtra("date");
		String content = intent.getStringExtra("content");
		String company = intent.getStringExtra("company");

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvContent = (TextView) findViewById(R.id.tv_content);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvCompany = (TextView) findViewById(R.id.tv_company);
		titleView = (TitleView) findViewById(R.id.titleLayout);
		titleView.setLeftImageViewImage(R.mipmap.icon_back);
		titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NoticeDetailActivity.this.setResult(Activity.RESULT_OK);
				finish();
			}
		});
		tvTitle.setText(title);
		tvContent.setText(content);
		tvDate.setText("发布于 " + date);
		tvCompany.setText(company);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super, because super finishes the activity and the result must
		// already be in place when it does.
		NoticeDetailActivity.this.setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

}
