/*
 * Callback interface whose single method signals reaching the bottom.
 */
package me.sui.arizona.ui.view;

/**
 * 一个监听是否到底部的接口
 */

public interface OnBottomListener {
    void onBottom();
}
