/*
 * Declares callbacks for a string result and a clicked list-row widget's position.
 */
package me.sui.arizona.common;

/**
 * 回调接口
 *
 */
public interface CallBackInterface {
    /**
     *
     * @param result 返回结果
     */
    public void onReturnResult(String result);
    public void onListViewItemWidgetClick(int position);

}
