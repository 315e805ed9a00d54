package com.views;

import com.android.jcj.breedclient2.R;
import com.chad.library.adapter.base.loadmore.LoadMoreView;

/**
 * The app's list footer: a spinner with "loading" text, a "failed, tap to retry" text and a
 * "no more data" text (layout views_load_more).
 */
public class CusLoadMoreView extends LoadMoreView {

    @Override
    protected int getLayoutId() {
        return R.layout.views_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.views_load_more_loading;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.views_load_more_fail;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.views_load_more_end;
    }
}
