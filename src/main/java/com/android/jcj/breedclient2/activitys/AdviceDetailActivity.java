/*
 * Shows one advice entry handed over in the launching intent: its title, description, phone,
 * company and date, plus a grid of the images sent with it. For any status other than 1, a second
 * block also shows the reply text and a grid of reply images. Both grids use the inner Adapter,
 * which loads each image URL into a recycled cell through MyHttps. Tapping an image in either grid
 * opens CheckImgActivity with that grid's full URL list and the tapped position.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.MyHttps;
import com.entitys.AdviceEntity;
import com.views.CustomGridView;
import com.views.TitleView;

import java.util.ArrayList;

public class AdviceDetailActivity extends BaseActivity {

    private TextView tvPhone;
    private TextView tvDate;
    private TextView tvCompany;
    private LinearLayout answerRoot;
    private TitleView titleView;
    private CustomGridView gridView;
    private CustomGridView gridViewAnswer;
    private TextView tvContent;
    private TextView tvContentAnswer;
    private TextView tvTitle;
    private AdviceEntity adviceEntity;
    private Adapter adapter;
    private Adapter adapterAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_detail);
         // The launching screen must put an AdviceEntity under the "data" extra, and every view
         // below is filled from it. AdviceListActivity passes the tapped list entry this way.
         adviceEntity = (AdviceEntity) getIntent().getSerializableExtra("data");
        tvPhone = findViewById(R.id.tv_phone);
        tvDate = findViewById(R.id.tv_date);
        tvCompany = findViewById(R.id.tv_company);
        answerRoot = findViewById(R.id.answer_root);
      titleView = findViewById(R.id.titleLayout);
      titleView.setLeftImageViewImage(R.mipmap.icon_back);
      titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              finish();
          }
      });
      gridView = findViewById(R.id.gridview);
      gridViewAnswer = findViewById(R.id.gridview_answer);
      tvContent = findViewById(R.id.tv_content);
      tvContentAnswer = findViewById(R.id.tv_content_answer);
      tvTitle = findViewById(R.id.tv_title);
      // Status 1 hides the whole reply block and never gives the reply grid an adapter, so its
      // click listener set below has no items to fire on. Any other value shows the reply images
      // and text, including 0, which the list screen stores when the field is missing.
      if(adviceEntity.getStatus() == 1){
          answerRoot.setVisibility(View.GONE);
      }else{
          adapterAnswer = new Adapter(AdviceDetailActivity.this,adviceEntity.getNewImgList());
          gridViewAnswer.setAdapter(adapterAnswer);
          // The reply text gets a fixed label prefix, as the description and phone lines below do.
          tvContentAnswer.setText("管理员回复：" + adviceEntity.getAnswerContent());
      }
      adapter = new Adapter(AdviceDetailActivity.this,adviceEntity.getOldImgList());
      gridView.setAdapter(adapter);
      tvTitle.setText(adviceEntity.getTitle());
      tvContent.setText("问题描述："+adviceEntity.getContent());
      tvPhone.setText("联系电话："+adviceEntity.getPhone());
      tvCompany.setText(adviceEntity.getCompanyName());
      tvDate.setText(adviceEntity.getDate());
      // Both grids open the same image viewer with the full URL list plus the tapped index, so it
      // can start at that image and move through the rest. For example, tapping the third reply
      // image sends position 2 with getNewImgList().
      gridViewAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
              Intent intent = new Intent(AdviceDetailActivity.this,CheckImgActivity.class);
              intent.putExtra("data",adviceEntity.getNewImgList());
              intent.putExtra("position",i);
              startActivity(intent);
          }
      });
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
              Intent intent = new Intent(AdviceDetailActivity.this,CheckImgActivity.class);
              intent.putExtra("data",adviceEntity.getOldImgList());
              intent.putExtra("position",i);
              startActivity(intent);
          }
      });


    }


    /**
     * Grid adapter that shows one image per URL string. It keeps the caller's list by reference
     * and needs it to be non-null, because getCount reads its size.
     */
    private class Adapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> listDatas;

        public Adapter(Context context , ArrayList<String> listDatas) {
            this.context  = context;
            this.listDatas = listDatas;
        }

        @Override
        public int getCount() {
            return listDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A cell is inflated only when the grid offers no recycled view, and its ImageView is
         * cached in the tag so reused cells skip the lookup. The image is requested on every bind
         * because a reused cell may still hold the picture of the position it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_question_item,null);
                holder.ivImg = convertView.findViewById(R.id.iv_judge_item);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            String imgUrl = listDatas.get(position);
            MyHttps.getInstance().loadBitmap(holder.ivImg , imgUrl);
            return convertView;
        }
        private class ViewHolder{
            private ImageView ivImg;
        }
    }
}
