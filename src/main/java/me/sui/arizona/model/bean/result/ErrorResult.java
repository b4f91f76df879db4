/*
 * A failed reply's body object is parsed into this class, as EditCommentActivity does with Gson,
 * to get the text shown to the user.
 */
package me.sui.arizona.model.bean.result;

/**
 * result不为1时回复的body：{"errorDescription":"..."}
 */
public class ErrorResult {
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
