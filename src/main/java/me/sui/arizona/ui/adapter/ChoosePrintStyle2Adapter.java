/*
 * Passes the print-style row layout and its text id to TextListAdapter, which does all the
 * binding. It takes the list before the context, the reverse of EditInfoAdapter.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;

import java.util.List;

import me.sui.arizona.R;

/**
 * 打印版式（一页几面）的选择列表，对勾是item_print_choose_ok
 */
public class ChoosePrintStyle2Adapter extends TextListAdapter {

    public ChoosePrintStyle2Adapter(List<String> mList, Context context) {
        super(context, mList, R.layout.item_print_choose_ok, R.id.item_print_choose_text);
    }
}
