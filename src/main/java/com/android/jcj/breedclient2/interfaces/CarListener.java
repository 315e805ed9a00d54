package com.android.jcj.breedclient2.interfaces;

import com.entitys.CartEntity;

/**
 * Callbacks from the cart list. groupEdit and groupCheck pass a position; the click, check and
 * delete callbacks pass the CartEntity itself.
 */
public interface CarListener {
    /**
     * 编辑状态下 选中某一组
     *
     * @param groupPosition
     */
    void groupEdit(int groupPosition);

    /**
     * 在原始状态点击某一个子项
     *
     * @param item
     */
    void childClick(CartEntity item);
    /**
     * 选中/去选某一个子项
     *
     * @param cartEntity
     */
    void childCheck(CartEntity cartEntity);
    /**
     * 在编辑模式下 删除选中的某一子项
     *
     * @param cartEntity
     */
    void childDelete(CartEntity cartEntity);
    /**
     * 在原始状态下点击某一组
     *
     * @param info
     */
    void groupClick(CartEntity info);
    /**
     * 在原始状态下选中某一组
     *
     * @param groupPosition
     */
    void groupCheck(int groupPosition);

}
