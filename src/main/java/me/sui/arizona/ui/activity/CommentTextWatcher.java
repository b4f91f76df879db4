/*
 * All the work is done in afterTextChanged, once the edit has been applied. The other two
 * callbacks are required by TextWatcher and do nothing.
 */
package me.sui.arizona.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;

import me.sui.arizona.utils.MToast;

/**
 * 评论输入框的字数限制：超出MAX_LENGTH的部分被删掉并提示
 */
class CommentTextWatcher implements TextWatcher {
    /**
     * Counted in Java chars, so each common Chinese character counts as one.
     */
    static final int MAX_LENGTH = 200;
    private final CommentActivity activity;

    CommentTextWatcher(CommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Pasting text up to a length of 250 gives 250 > 200, so the chars from 200 to 249 are
        // deleted and 200 remain.
        if (s.length() > MAX_LENGTH) {
            // delete再次触发afterTextChanged，那时长度已合规，不会重复提示
            s.delete(MAX_LENGTH, s.length());
            MToast.show(activity, "评论最多" + MAX_LENGTH + "字");
        }
    }
}
