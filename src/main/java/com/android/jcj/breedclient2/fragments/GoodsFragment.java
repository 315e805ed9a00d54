/*
 * Shows one picture fetched from a URL in a zoomable, subsampling image view, and caches the
 * downloaded bytes on external storage under an MD5 of the URL. The host calls initView after
 * onCreateView has bound imageView. initView first shows a default icon, then hands usable URLs to
 * download. download either reuses the cached file or fetches it through the shared Retrofit
 * service and writes it, and in both cases sizes the first zoom level with getInitImageScale.
 * initImageScale and the downloads container are shared by these steps and are reset in
 * onDestroyView. A nested list adapter renders rows of picture-and-text entries.
 */
package com.android.jcj.breedclient2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.android.jcj.breedclient2.utils.MD5EncodeUtil;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.entitys.GoodsFgEntity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

public class GoodsFragment extends Fragment
{

    /**
     * Messages with what 10011 carry a file path string in obj.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 10011)
            {
                String filePath = (String) msg.obj;
                File file = new File(filePath);

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.view_goods_fg, null);
        // This must run before initView, which uses imageView without a null check.
        imageView = view.findViewById(R.id.iv_image);
        return view;
    }

    private SubsamplingScaleImageView imageView;

    /**
     * Callable only after onCreateView. Every path sets the default icon first, so that icon stays
     * in place for an empty URL, a URL containing the no-details marker text, or a failed
     * download.
     */
    public void initView(Context context, String url)
    {
        if (StringUtil.isEmpty(url))
        {
            imageView.setImage(ImageSource.resource(R.mipmap.icon_default));
            return;
        }

        if (url.contains("暂无图文详情"))
        {
            imageView.setImage(ImageSource.resource(R.mipmap.icon_default));
            return;
        }

        imageView.setImage(ImageSource.resource(R.mipmap.icon_default));
        download(context, url);


    }

    /**
     * Zero means no picture has been laid out in the current view yet. Once it is set, later cache
     * hits and downloads leave the displayed image unchanged until onDestroyView resets it to
     * zero.
     */
    private float initImageScale;

    /**
     * Collects every in-flight download subscription so they can be cancelled together.
     */
    private CompositeDisposable downloads = new CompositeDisposable();

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.e("lp", "onDestroyView");
        initImageScale = 0;
        // Disposes pending downloads so their callbacks don't touch imageView after the view is
        // gone. clear, unlike dispose, keeps the container usable for a recreated view.
        downloads.clear();
    }

    private void download(final Context context, String url)
    {
        String sdCardDateFolder = FileUtil.getAppSdcardDateFolder("images");
        // The same URL always maps to the same file name, which turns the existence check below
        // into a cache lookup.
        String fileName = MD5EncodeUtil.MD5Encode(url.getBytes());
        final File file = new File(sdCardDateFolder + File.separator + fileName);

        // 如果之前已经下载过, 直接显示
        if (file.exists()) {
            if (initImageScale==0)
            {
                initImageScale = getInitImageScale(file.getAbsolutePath());
                // Allows zooming two units beyond the fitted scale; for example, a fitted scale of
                // 0.5 permits zooming up to 2.5.
                imageView.setMaxScale(initImageScale+2);
                // Opens at the fitted scale with center (0,0) and orientation 0.
                imageView.setImage(ImageSource.uri(file.getAbsolutePath()), new ImageViewState(initImageScale, new PointF(0, 0), 0));
            }

            return;
        }

        // The download runs on the io scheduler and its result is delivered on the main thread, so
        // the file write and the view update below run on the UI thread.
        downloads.add(MyHttps.getInstance().getRetrofitService().downloadImg(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>()
                {
                    @Override
                    public void accept(@NonNull ResponseBody responseBody) throws Exception
                    {
                        Log.e("lp", "responseBody " + responseBody);
                        if (responseBody != null)
                        {
                            // The whole body is buffered in memory before it is written to the
                            // file.
                            byte[] bytes = readInputStream(responseBody.byteStream());
                            //保存图片.

                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            fileOutputStream.write(bytes);
                            fileOutputStream.close();

                            // Same first-image rule as the cache path. The file is written even
                            // when this block is skipped, so the next call finds it cached.
                            if (initImageScale==0)
                            {
                                initImageScale = getInitImageScale(file.getAbsolutePath());
                                imageView.setMaxScale(initImageScale+2);
                                imageView.setImage(ImageSource.uri(file.getAbsolutePath()), new ImageViewState(initImageScale, new PointF(0, 0), 0));
                            }
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception
                    {
                        // A failed download keeps the default picture set in initView.
                    }
                }));

    }

    /**
     * Returns screen width divided by bitmap width in each of the four tested cases, and 1.0 when
     * the file won't decode. Size combinations outside the tests also keep 1.0, for example a
     * bitmap narrower than the screen whose height exactly equals the screen height.
     */
    public float getInitImageScale(String absolutePath)
    {
        float scale = 1.0f;
        // Decodes the full bitmap only to read its size, then recycles it right away.
        Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
        if (bitmap == null)
        {
            return scale;
        }
        // getActivity() must be non-null, so the fragment has to be attached when this runs.
        WindowManager windowManager = getActivity().getWindowManager();
        int w = windowManager.getDefaultDisplay().getWidth();
        int h = windowManager.getDefaultDisplay().getHeight();
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        bitmap.recycle();

        Log.e("lp", "图片宽度 " + bitmapW);
        Log.e("lp", "图片高度 " + bitmapH);
        // Example: on a 1080x1920 screen, a 2160x1000 bitmap matches this test and gives 0.5; a
        // 540x800 bitmap matches the third test and gives 2.0.
        if (bitmapW > w && bitmapH <= h)
        {
            scale = (w * 1.0f) / bitmapW;
        }
        if (bitmapW <= w && bitmapH > h)
        {
            scale = (w * 1.0f) / bitmapW;
        }
        if (bitmapW < w && bitmapH < h)
        {
            scale = (w * 1.0f) / bitmapW;
        }
        if (bitmapW > w && bitmapH > h)
        {
            scale = (w * 1.0f) / bitmapW;
        }
        Log.e("lp", "缩放比例 " + scale);
        return scale;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then closes the stream. An empty stream
     * yields an empty array.
     */
    public static byte[] readInputStream(InputStream inputStream) throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }


    /**
     * List adapter over entries; each row has an optional picture and a text line.
     */
    private class MyAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<GoodsFgEntity> list;

        public MyAdapter(Context context, ArrayList<GoodsFgEntity> list)
        {
            this.context = context;
            this.list = list;
            mInflater = LayoutInflater.from(context);
        }

        private LayoutInflater mInflater;

        @Override
        public int getCount()
        {
            // list must be non-null, since getCount and getView read it directly.
            return list.size();
        }

        @Override
        public Object getItem(int i)
        {
            return list.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder vh;
            // A holder is created and tagged only for a freshly inflated row. Recycled rows reuse
            // their tagged holder, so every row field is set again per position below.
            if (view == null)
            {
                vh = new ViewHolder();
                view = mInflater.inflate(R.layout.view_goods_fg_item, null, false);
                vh.imageView = view.findViewById(R.id.iv_image);
                vh.textView = view.findViewById(R.id.tv_content);
                view.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) view.getTag();
            }

            GoodsFgEntity entity = list.get(i);
            if (StringUtil.isEmpty(entity.getImgUrl()))
            {
                // Hiding the image on rows without a URL stops a recycled row from showing the
                // previous entry's picture.
                vh.imageView.setVisibility(View.GONE);
            }
            else
            {
                vh.imageView.setVisibility(View.VISIBLE);
                MyHttps.getInstance().loadBitmap(vh.imageView, entity.getImgUrl());
            }

            // The text is replaced only when content is non-empty.
            if (StringUtil.isEmpty(entity.getContent()))
            {
                vh.textView.setVisibility(View.VISIBLE);
            }
            else
            {
                vh.textView.setVisibility(View.VISIBLE);
                vh.textView.setText(entity.getContent());
            }

            return view;
        }


        private class ViewHolder
        {
            ImageView imageView;
            TextView textView;
        }
    }
}
