/*
 * initView reads the title and document id from the launching Intent. On send, the trimmed text is
 * combined with the signed-in user's id and nickname from session, sent as JSON through NetUtils,
 * and the reply comes back to this activity as callback. onNetCompleted ignores other actions and
 * replies without parsed JSON. It closes on result 1 and otherwise shows the server's error
 * description.
 */
package me.sui.arizona.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.ErrorResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;

/**
 * 写评论：标题取"title"，评论发给"studentDocumentId"对应的文档（1029，与CommentActivity相同），
 * 成功后以RESULT_OK结束，CommentActivity在onRestart里重新加载评论
 */
public class EditCommentActivity extends BaseActivity {
    private EditText commentEditText;
    private String studentDocumentId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_comment;
    }

    @Override
    protected void initView() {
        TextView title = (TextView) findViewById(R.id.editcomment_title);
        title.setText(getIntent().getStringExtra("title"));
        studentDocumentId = getIntent().getStringExtra("studentDocumentId");
        commentEditText = (EditText) findViewById(R.id.editcomment_et);
        findViewById(R.id.editcomment_back).setOnClickListener(this);
        findViewById(R.id.editcomment_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.editcomment_back:
                finish();
                break;
            case R.id.editcomment_send:
                // Trimmed first, so input made only of spaces counts as empty and is not sent.
                String content = commentEditText.getText().toString().trim();
                if (content.isEmpty()) {
                    MToast.show(this, "无法提交空评论");
                    break;
                }
                // The map's keys become JSON keys. All values are Strings, so the ids go out as
                // JSON strings.
                Map<String, String> comment = new HashMap<>();
                comment.put("content", content);
                comment.put("studentDocumentId", studentDocumentId);
                // Requires a signed-in user: a null session.user would throw here.
                comment.put("studentId", String.valueOf(session.user.getId()));
                comment.put("studentNickName", session.user.getNickName());
                // The reply arrives later in onNetCompleted, tagged with COMMENT_ADD as the
                // action.
                NetUtils.post(Api.ACTION.COMMENT_ADD, GsonUtils.getGson().toJson(comment), this, this);
                break;
        }
    }

    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);
        // Replies to other actions, or without parsed JSON, leave the screen open so the user can
        // send again.
        if (action != Api.ACTION.COMMENT_ADD || msg.jsonObject == null) {
            return;
        }
        try {
            // getInt throws JSONException when the result key is missing; the catch below only
            // logs it.
            if (msg.jsonObject.getInt("result") == 1) {
                MToast.show(this, "评论成功");
                // setResult must come before finish, or the caller would not receive RESULT_OK.
                setResult(RESULT_OK);
                finish();
            } else {
                // The body is turned back into a string so the shared Gson can map it onto
                // ErrorResult.
                ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
                MToast.show(this, errorResult.getErrorDescription());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
