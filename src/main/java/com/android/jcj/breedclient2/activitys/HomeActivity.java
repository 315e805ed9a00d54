/*
 * Builds the home screen for the user's current company. It shows a spinner of companies from the
 * login session, an image banner, a grid of category tiles and a product list, each filled by its
 * own request keyed by the global MyApplication.USER_ID. Choosing a company rewrites that global,
 * closes any open chat client and refetches all three sections; onResume refetches only the banner
 * and the list, and only when they are empty. Each loader parses a JSON array into a fresh list
 * and gives that same object to both the field and its adapter, so click handlers can index the
 * field by adapter position.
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
import android.widget.Spinner;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.ImageLoaders;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.entitys.CartEntity;
import com.entitys.HomeEntity;
import com.entitys.LoginEntity;
import com.entitys.UserCompanyEntity;
import com.trello.rxlifecycle2.components.RxActivity;
import com.views.CustomGridView;
import com.views.CustomListView;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.transformer.DefaultTransformer;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends RxActivity {
    private MySpAdapter spAdapter;
    private Spinner spCompany;
    /**
     * Category tiles for the grid. Each successful load replaces this with a new list that the
     * adapter also holds, so a grid position indexes it directly.
     */
    private List<HomeEntity> gridList = new ArrayList<>();
    private MyGridAdapter gridAdapter;
    /**
     * Full image URLs of the current banner. onResume treats an empty list as not loaded and
     * refetches instead of resuming autoplay.
     */
    private List<String> adsList = new ArrayList<>();
    private Banner banner;
    private CustomGridView gridView;
    private CustomListView listView;
    /**
     * Products shown in the list. This is the same object the list adapter holds, so the row click
     * handler can read it by position.
     */
    private ArrayList<CartEntity> listDatas = new ArrayList<>();
    private MyListAdapter listAdapter;
    /**
     * Company ID of the current spinner choice, falling back to the first company when the spinner
     * reports no selection.
     */
    private String companyID = "";
    /**
     * Companies from the login session singleton. The spinner adapter and the selection listener
     * share this list, so a spinner position is an index into it.
     */
    private ArrayList<UserCompanyEntity> homeCompanyList;
    private ImageLoaders imageLoaders = new ImageLoaders();

    private static final int ADS_MESSAGE = 1;
    private static final int LIST_MESSAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeCompanyList = LoginEntity.getInstance().getUserCompanyEntities();
        banner = (Banner) findViewById(R.id.banner);
        gridView = (CustomGridView) findViewById(R.id.gridview);
        listView = (CustomListView) findViewById(R.id.listview);
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
            }
        });
        spCompany = (Spinner) findViewById(R.id.sp_company);
        spAdapter = new MySpAdapter(this, homeCompanyList);
        spCompany.setAdapter(spAdapter);

        listView.setFocusable(false);
        listAdapter = new MyListAdapter(this, listDatas);
        listView.setAdapter(listAdapter);

        gridAdapter = new MyGridAdapter(this, gridList);
        gridView.setAdapter(gridAdapter);

        // Preselects the company whose user ID matches the global USER_ID; if none matches, the
        // spinner keeps its default selection.
        for (int i = 0; i < homeCompanyList.size(); i++) {
            String id = homeCompanyList.get(i).getUserID();
            if (MyApplication.USER_ID.equals(id)) {
                spCompany.setSelection(i);
                break;
            }
        }
        // This listener is the only caller of getGridDatas, so the grid fills only once the
        // spinner reports a selection.
        spCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                companyID = homeCompanyList.get(position).getCompanyID();
                // USER_ID is global and each request below reads it, so it must be set before the
                // three reloads.
                MyApplication.USER_ID = homeCompanyList.get(position).getUserID();
                // Closes the chat client of the previous user, if one exists. The callback is
                // empty, so the reloads start without waiting for the close to finish.
                if (LCChatKit.getInstance().getClient() != null) {
                    LCChatKit.getInstance().getClient().close(new AVIMClientCallback() {
                        @Override
                        public void done(AVIMClient avimClient, AVIMException e) {
                            // 关闭client后会收到回调
                        }
                    });
                }
                getBannerDatas();
                getListData();
                getGridDatas();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first company, which needs homeCompanyList to hold at least
                // one entry.
                companyID = homeCompanyList.get(0).getCompanyID();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tiles without a target class are ignored. For a category tile, the CartEntity
                // carries the tile's id as shopId and its name as groupName under the "data"
                // extra.
                HomeEntity homeEntity = gridList.get(position);
                Class targetClass = homeEntity.getIntentClass();
                if (targetClass != null) {
                    Intent it = new Intent(HomeActivity.this, targetClass);
                    CartEntity entity = new CartEntity();
                    entity.setShopId(homeEntity.getId());
                    entity.setGroupName(homeEntity.getName());
                    it.putExtra("data", entity);
                    startActivity(it);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listDatas is the adapter's own list object, so the clicked position selects the
                // product that row displays.
                Intent it = new Intent(HomeActivity.this, GoodsDetailActivity.class);
                it.putExtra("data", listDatas.get(position));
                startActivity(it);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // adsList is empty before the first load, and stays empty after a failed or image-less one
        // because getBannerDatas clears it, so it is fetched again. Otherwise the autoplay stopped
        // in onPause is simply restarted.
        if (adsList.isEmpty()) {
            getBannerDatas();
        } else {
            banner.startAutoPlay();
        }
        // The product list is refetched only when empty; the grid is never reloaded here.
        if (listDatas.isEmpty()) {
            getListData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Autoplay starts again when a banner load succeeds, or on resume when ads are already
        // present.
        banner.stopAutoPlay();
    }

    private void getGridDatas() {
        // Categories for the current USER_ID, expected as a JSON array of objects with id,
        // cateName and an image name in col1.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().cateGoryList(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String msg) {
                try {
                    JSONArray jsonArray = new JSONArray(o.toString());
                    List<HomeEntity> tiles = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HomeEntity item = new HomeEntity();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.optString("id");
                        String cateName = jsonObject.optString("cateName");
                        String imgName = jsonObject.optString("col1");
                        // The icon URL is the image base URL plus col1. Setting iconID to 0 makes
                        // the grid adapter load this URL instead of a local drawable.
                        String url = MyHttps.getInstance().getImgUrl() + imgName;
                        item.setName(cateName);
                        item.setIconUrl(url);
                        item.setIconID(0);
                        item.setId(id);
                        item.setIntentClass(HomeDetailActivity.class);
                        tiles.add(item);
                    }
                    // A fixed last tile with a bundled icon opens MoreSortActivity and has no id
                    // or URL. Three categories therefore give four tiles, with this one at index
                    // 3.
                    HomeEntity item = new HomeEntity();
                    item.setName("更多分类");
                    item.setIconID(R.mipmap.icon_type_more);
                    item.setIntentClass(MoreSortActivity.class);
                    tiles.add(item);
                    // The field and the adapter get the same new list, keeping click positions in
                    // step with what is shown.
                    gridList = tiles;
                    gridAdapter.setData(gridList);
                } catch (JSONException e) {
                    // On a parse error the grid keeps its previous tiles.
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object o, String msg) {
                // Clears the list the adapter holds and redraws, so the grid shows no tiles, not
                // even the extra last one.
                gridList.clear();
                gridAdapter.setData(gridList);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(HomeActivity.this, msg);
            }
        }, null, false);
    }

    private void getBannerDatas() {
        // Cleared before the request so that a failed or empty load leaves it empty, and the next
        // onResume retries.
        adsList.clear();
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().sysParamList(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String msg) {
                try {
                    JSONArray jsonArray = new JSONArray(o.toString());
                    List<String> imageUrls = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Pipe characters are stripped from the image name before the base URL is
                        // prefixed; for example, "a.jpg|" becomes "a.jpg".
                        String imgName = jsonObject.optString("image").replace("|", "");
                        adsList.add(MyHttps.getInstance().getImgUrl() + imgName);
                        // adsList records the loaded URLs for onResume, while the separate
                        // imageUrls list is what the banner receives.
                        imageUrls.add(MyHttps.getInstance().getImgUrl() + imgName);
                    }
                    // Images are set first, then animation, indicator position, image loader and
                    // style. Autoplay starts only after a successful parse.
                    banner.update(imageUrls);
                    banner.setBannerAnimation(DefaultTransformer.class).setIndicatorGravity(7).
                            setImageLoader(imageLoaders).updateBannerStyle(1);
                    banner.startAutoPlay();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object o, String msg) {
                UIHelper.showToastAsCenter(HomeActivity.this, msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(HomeActivity.this, msg);
            }
        }, null, false);
    }

    private void getListData() {
        // Requests page 0 of products for the current USER_ID. Unlike the other two loaders, this
        // one passes a loading content and true to request.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().indexProduct(0, MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String msg) {
                try {
                    JSONArray jsonArray = new JSONArray(o.toString());
                    ArrayList<CartEntity> products = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CartEntity entity = new CartEntity();
                        // Maps server fields onto CartEntity: the major* fields describe the
                        // product, vender* the seller, and cateId becomes shopId.
                        entity.setSellCount(jsonObject.optString("majorCount"));
                        entity.setProductId(jsonObject.optString("majorId"));
                        entity.setSellerId(jsonObject.optString("venderId"));
                        entity.setSellerName(jsonObject.optString("venderName"));
                        entity.setShopId(jsonObject.optString("cateId"));
                        // The product image name gets the same pipe stripping and base-URL prefix
                        // as the banner images.
                        String imgName = jsonObject.optString("majorImg").replace("|", "");
                        entity.setImgUrl(MyHttps.getInstance().getImgUrl() + imgName);
                        entity.setProductName(jsonObject.optString("majorName"));
                        // optDouble gives NaN when the key is missing or not numeric, which the
                        // row would then display as "NaN".
                        entity.setProductPrice(jsonObject.optDouble("majorSprice"));
                        entity.setContent(jsonObject.optString("majorTitle"));
                        // majorModel 1 maps to 牛饲料. Any other value, including a missing key
                        // (optInt returns 0), maps to 羊饲料.
                        String type = jsonObject.optInt("majorModel") == 1 ? "牛饲料" : "羊饲料";
                        entity.setType(type);
                        entity.setUnit("元/吨");
                        products.add(entity);
                    }
                    // The field and the adapter share the new list so row clicks match the
                    // displayed products. On a parse error the previous list stays.
                    listDatas = products;
                    listAdapter.setData(products);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object o, String msg) {
                // Empties the adapter's own list in place. On Error nothing changes and no message
                // is shown.
                listDatas.clear();
                listAdapter.setData(listDatas);
            }

            @Override
            public void Error(String msg) {

            }
        }, MyApplication.getLoadingContent(this), true);

    }

    /**
     * Spinner adapter over the session's companies, showing each entry's content text. It has no
     * setData, so its items stay fixed for the activity's life.
     */
    private class MySpAdapter extends BaseAdapter {
        private Context context;
        private List<UserCompanyEntity> listData;
        private LayoutInflater mInflater;

        public MySpAdapter(Context context, List<UserCompanyEntity> listData) {
            this.context = context;
            this.listData = listData;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The TextView itself is stored as the view tag, so a recycled view skips the findViewById
         * lookup.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvName;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_spinner_item, null);
                tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(tvName);
            } else {
                tvName = (TextView) convertView.getTag();
            }
            tvName.setText(listData.get(position).getContent());
            return convertView;
        }
    }

    /**
     * Grid adapter for category tiles. setData swaps the list reference and redraws, so the
     * activity's field must point at the same list for clicks to match.
     */
    private class MyGridAdapter extends BaseAdapter {
        private Context context;
        private List<HomeEntity> list;
        private LayoutInflater mInflater;

        public MyGridAdapter(Context context, List<HomeEntity> list) {
            this.context = context;
            this.list = list;
            mInflater = LayoutInflater.from(context);
        }

        public void setData(List<HomeEntity> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.view_home_grid_item, null, false);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HomeEntity entity = list.get(position);
            holder.tvName.setText(entity.getName());
            // A nonzero iconID means a bundled drawable (the fixed last tile); zero means a remote
            // icon loaded from its URL.
            if (entity.getIconID() != 0) {
                holder.ivIcon.setImageResource(entity.getIconID());
            } else {
                MyHttps.getInstance().loadBitmap(holder.ivIcon, entity.getIconUrl());
            }

            return convertView;
        }

        private class ViewHolder {
            private ImageView ivIcon;
            private TextView tvName;
        }
    }

    /**
     * Product list adapter. Like the grid adapter, setData swaps the list reference and redraws.
     */
    private class MyListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<CartEntity> listData;
        private LayoutInflater mInflater;

        public MyListAdapter(Context context, ArrayList<CartEntity> listData) {
            this.context = context;
            this.listData = listData;
            mInflater = LayoutInflater.from(context);
        }

        public void setData(ArrayList<CartEntity> listData) {
            this.listData = listData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.view_home_list, null, false);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvCurPrice = (TextView) convertView.findViewById(R.id.tv_curPrice);
                holder.tvOldPrice = (TextView) convertView.findViewById(R.id.tv_oldPrice);
                holder.tvSellCount = (TextView) convertView.findViewById(R.id.tv_sellCount);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvPriceUnit = (TextView) convertView.findViewById(R.id.tv_priceUnit);
                holder.tvSellerName = (TextView) convertView.findViewById(R.id.tv_sellName);
                holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CartEntity entity = listData.get(position);
            String iconUrl = entity.getImgUrl();
            String title = entity.getProductName();
            String content = entity.getContent();
            // The price double is shown as Java formats it; for example, 1200 is shown as
            // "1200.0".
            String price = entity.getProductPrice() + "";
            String priceUnit = entity.getUnit();
            String sellCount = entity.getSellCount();
            String sellerName = entity.getSellerName();
            String type = entity.getType();
            holder.tvCurPrice.setText(price);
            holder.tvPriceUnit.setText(priceUnit);
            holder.tvTitle.setText(title);
            holder.tvContent.setText(content);
            holder.tvSellCount.setText("已售：" + sellCount);
            holder.tvSellerName.setText(sellerName);
            holder.tvType.setText("类型：" + type);
            // The image is requested on every bind, including for recycled rows, so a reused row
            // gets its new product's picture.
            MyHttps.getInstance().loadBitmap(holder.ivIcon, iconUrl);
            return convertView;
        }

        private class ViewHolder {
            private ImageView ivIcon;
            private TextView tvTitle;
            private TextView tvContent;
            private TextView tvCurPrice;
            private TextView tvOldPrice;
            private TextView tvPriceUnit;
            private TextView tvSellCount;
            private TextView tvSellerName;
            private TextView tvType;
        }
    }

}
