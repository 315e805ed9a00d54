/*
 * Binds a mixed list of cart entries into two row layouts: view type 0 is a seller header with an
 * edit toggle and a check box, and view type 1 is a product row with image, price, quantity and
 * swappable edit/complete panels. convert tags each clickable view with either the adapter
 * position or the CartEntity itself, and OnClickListen reads that tag back and forwards it to the
 * CarListener given through setListener. The quantity field gets a focus listener that attaches a
 * text watcher only while focused, and the watcher writes accepted input straight into the bound
 * CartEntity. setListener has to be called before any tap arrives, because every click
 * dereferences the listener.
 */
package com.android.jcj.breedclient2.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.interfaces.CarListener;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.CartEntity;
import com.views.CustomEditText;

import java.util.List;

public class ShopAdapter extends BaseMultiItemQuickAdapter<CartEntity, BaseViewHolder> {

    private Context context;

    public ShopAdapter(List<CartEntity> data, Context context) {
        super(data);
        this.context = context;
        // The numbers 0 and 1 must match the item type each CartEntity reports, since the
        // multi-item base adapter picks the layout and the convert branch from that value.
        addItemType(0, R.layout.item_shop_group);
        addItemType(1, R.layout.item_shop_child);
    }

    private CarListener listener;
    public void setListener(CarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, CartEntity item) {
        switch (helper.getItemViewType()) {
            case 0:
                helper.setText(R.id.shop_name, item.getSellerName());
                //设置标签
                helper.getView(R.id.group_edit).setTag(R.integer.view_group_tag, helper.getAdapterPosition());
                //设置点击事件
                helper.getView(R.id.group_edit).setOnClickListener(new OnClickListen());

                //设置标签
                helper.getView(R.id.group_checkBox).setTag(R.integer.view_group_tag, helper.getAdapterPosition());
                //设置点击
                helper.getView(R.id.group_checkBox).setOnClickListener(new OnClickListen());

                helper.getView(R.id.shop_layout).setTag(R.integer.view_group_tag, item);
                helper.getView(R.id.shop_layout).setOnClickListener(new OnClickListen());

                // In edit mode the header button reads "complete" and the header row stops taking
                // clicks, so groupClick cannot fire while editing.
                if (item.isGroupEdit()) {
                    helper.setText(R.id.group_edit, R.string.complete);
                    helper.getView(R.id.shop_layout).setClickable(false);
                } else {
                    helper.setText(R.id.group_edit, R.string.edit);
                    helper.getView(R.id.shop_layout).setClickable(true);
                }
                helper.setChecked(R.id.group_checkBox, item.isGroupCheck());
                break;
            case 1:
                //设置标签
                helper.getView(R.id.child_checkBox).setTag(R.integer.view_child_tag, item);
                //设置点击
                helper.getView(R.id.child_checkBox).setOnClickListener(new OnClickListen());

                //设置标签
                helper.getView(R.id.child_delete).setTag(R.integer.view_child_tag, item);
                //设置点击
                helper.getView(R.id.child_delete).setOnClickListener(new OnClickListen());

                //设置Tag
                helper.getView(R.id.layout_root).setTag(R.integer.view_child_tag, item);
                //设置点击
                helper.getView(R.id.layout_root).setOnClickListener(new OnClickListen());

                // Child rows read the edit flag from their own entity, so each child must carry
                // the same isGroupEdit value as its header for the group to switch panels
                // together.
                if (item.isGroupEdit()) {
                    helper.getView(R.id.layout_edit).setVisibility(View.VISIBLE);
                    helper.getView(R.id.layout_complete).setVisibility(View.INVISIBLE);
                    helper.getView(R.id.layout_root).setClickable(false);
                } else {
                    helper.getView(R.id.layout_complete).setVisibility(View.VISIBLE);
                    helper.getView(R.id.layout_edit).setVisibility(View.INVISIBLE);
                    helper.getView(R.id.layout_root).setClickable(true);
                }

                MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.product_icon), item.getImgUrl());
                helper.setText(R.id.product_name, item.getProductName());
                helper.setText(R.id.product_info, item.getContent());
                // The price string is parsed and shown with two decimals, for example "12.5"
                // becomes "￥12.50"; text that is not a number throws NumberFormatException here.
                helper.setText(R.id.product_price, "￥" + String.format("%.2f", Double.valueOf(item.getProductPrice())));
                helper.setText(R.id.product_count, item.getProductCount());
                // Both the read-only count and the editable field show the same value, so the two
                // panels agree when edit mode toggles.
                helper.setText(R.id.edit_product_count, item.getProductCount());
                helper.setChecked(R.id.child_checkBox, item.isChildCheck());

                CustomEditText editText = helper.getView(R.id.edit_product_count);
                // Each bind installs a fresh focus listener, replacing the one left on a recycled
                // view, so edits always reach the entity bound last.
                editText.setOnFocusChangeListener(new MyFocusChangeListen(editText, helper.getAdapterPosition(), item));

                break;
        }
    }

    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatch is by view id, and each case casts the tag to the type convert stored for
            // that id.
            switch (v.getId()) {
                case R.id.group_edit:
                    listener.groupEdit((int)v.getTag(R.integer.view_group_tag));
                    break;
                case R.id.group_checkBox:
                    listener.groupCheck((int)v.getTag(R.integer.view_group_tag));
                    break;
                case R.id.shop_layout:
                    listener.groupClick((CartEntity) v.getTag(R.integer.view_group_tag));
                    break;
                case R.id.child_checkBox:
                    listener.childCheck((CartEntity) v.getTag(R.integer.view_child_tag));
                    break;
                case R.id.child_delete:
                    listener.childDelete((CartEntity) v.getTag(R.integer.view_child_tag));
                    break;
                case R.id.layout_root:
                    listener.childClick((CartEntity) v.getTag(R.integer.view_child_tag));
                    break;
            }
        }
    }

    /**
     * 子项输入框监听
     */
    private class MyFocusChangeListen implements View.OnFocusChangeListener {

        private int position;
        private CartEntity entity;
        private CustomEditText editText;
        private MyTextWatcher textWatcher;

        public MyFocusChangeListen(CustomEditText editText, int position, CartEntity entity) {
            this.position = position;
            this.entity = entity;
            this.editText = editText;
            this.textWatcher = new MyTextWatcher(editText, position, entity);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Because the watcher is attached only while focused, the setText calls made during
            // binding on an unfocused field do not fire it and overwrite an entity's count.
            if (hasFocus) {
                this.editText.addTextChangedListener(textWatcher);
            } else {
                this.editText.removeTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * 监听
     */
    private class MyTextWatcher implements TextWatcher {

        private int position;
        private CartEntity entity;
        private CustomEditText editText;

        public MyTextWatcher(CustomEditText editText, int position, CartEntity entity) {
            this.position = position;
            this.entity = entity;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String count = s.toString();
            // Input such as "0" or "05" shows a toast and returns early, leaving the entity's
            // previous count untouched.
            if (count.startsWith("0")) {
                UIHelper.showToastAsCenter(context, "数量不合法");
                return;
            }
            // An empty field, for example after deleting the last digit, is stored as "1" on the
            // entity while the field itself stays blank.
            if (StringUtil.isEmpty(count)) {
                count = "1";
            }
            entity.setProductCount(count);
        }
    }

}
