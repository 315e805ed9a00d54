/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import cn.leancloud.chatkit.viewholder.LCIMCommonViewHolder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of T whose rows are made by a view holder class: a subclass
 * of LCIMCommonViewHolder with a public constructor taking the parent ViewGroup.
 */
public class LCIMCommonListAdapter<T> extends RecyclerView.Adapter<LCIMCommonViewHolder<T>> {

    private final Constructor<?> holderConstructor;
    private final List<T> dataList = new ArrayList<T>();

    public LCIMCommonListAdapter(Class<?> vhClass) {
        if (!LCIMCommonViewHolder.class.isAssignableFrom(vhClass)) {
            throw new IllegalArgumentException(vhClass.getName() + " is not an LCIMCommonViewHolder");
        }
        try {
            holderConstructor = vhClass.getConstructor(ViewGroup.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(vhClass.getName() + " has no public (ViewGroup) constructor", e);
        }
    }

    /** Replaces the rows; call notifyDataSetChanged() afterwards. */
    public void setDataList(List<T> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public LCIMCommonViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            return (LCIMCommonViewHolder<T>) holderConstructor.newInstance(parent);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + holderConstructor.getDeclaringClass().getName(), e);
        }
    }

    @Override
    public void onBindViewHolder(LCIMCommonViewHolder<T> holder, int position) {
        holder.bindData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
