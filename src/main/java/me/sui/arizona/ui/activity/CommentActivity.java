/*
 * Shows the comments on one document, whose id comes from the "id" intent extra, in a
 * pull-to-refresh list. loadComments requests page currentPage through NetUtils, and the response
 * arrives in onNetCompleted. For page 1 that method clears the list first; it then parses
 * body.data into CommentResult objects, appends them, and sets the pull mode from totalPageCount.
 * When the list is empty the inline comment box is shown instead of the list. A successful post
 * from that box reloads page 1, and so does returning to the activity, since both reset
 * currentPage before calling loadComments.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.model.bean.result.CommentResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.CommentAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class CommentActivity extends BaseActivity{
	// 评论总页数
	private int totalPageCount;
	// 当前所在的评论页
	int currentPage=1;
	// 评论列表
	private List<CommentResult> comments;
	// studentDocumentId
	private String studentDocumentId ="";
	// 每一页的评论数
	private int	pageSize = 10;
	private final int maxInputLength = 8;
	// 评论的信息
	EditText commentEditText;
	// 评论列表
	PullToRefreshListView listView;
	// 评论发送
	private TextView saveButton;

	private CommentAdapter adapter;
	// 写评论按钮
	private ImageButton addCommentButton;

	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();


	// 获取评论
	final void loadComments(){
		//如果超出最大页码，1秒之后执行延迟任务
		if(currentPage == 1 || currentPage <= totalPageCount){
			// Page 1 is always requested, even while totalPageCount is still 0; a later page is
			// requested only if it is at most totalPageCount, so with 3 pages, page 4 posts a
			// delayed runnable after 1000 ms instead.
			Map<String, String> docComments = new HashMap<>();
			docComments.put("page", String.valueOf(currentPage));
			// The page size is sent as the literal "10".
			docComments.put("pageSize", "10");
			// The response comes back to onNetCompleted with COMMENT_LIST as its code, which is
			// handled in the non-COMMENT_ADD branch.
			NetUtils.get(Api.ACTION.COMMENT_LIST, docComments, this, CommentActivity.this, studentDocumentId);

		}else{
			handler.postDelayed(new DelayedLoadRunnable(this), 1 * 1000);
		}

	}

	@Override
	protected void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.comment_pulltorefresh_listview);
		commentEditText = (EditText) findViewById(R.id.comment_et_comment);

		addCommentButton = (ImageButton) findViewById(R.id.comment_add_comment);

		saveButton = (TextView) findViewById(R.id.comment_save);

		saveButton.setOnClickListener(this);

		addCommentButton.setOnClickListener(this);
		// 返回
		findViewById(R.id.comment_back).setOnClickListener(this);

		// The adapter holds this same list object, which is later changed in place and followed by
		// notifyDataSetChanged.
		comments = new ArrayList<>();
		adapter = new CommentAdapter(this, comments);

		listView.setAdapter(adapter);

		// 获取studentDocumentId
		studentDocumentId = getIntent().getStringExtra("id");
		commentEditText.addTextChangedListener(new CommentTextWatcher(this));
		listView.setOnRefreshListener(new CommentRefreshListener(this));

		// BOTH allows pull-down refresh and pull-up load; the proxies below set labels for the end
		// (false, true) and the start (true, false).
		listView.setMode(PullToRefreshBase.Mode.BOTH);

		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		listView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

		// 加载评论
		loadComments();
	}

	@Override
	protected int getLayoutId(){
		return R.layout.activity_comment;
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.comment_back:
				finish();
				break;
			case R.id.comment_save:
				// Trimmed, so input made only of whitespace counts as empty and is rejected.
				String save = commentEditText.getText().toString().trim();
				if(!save.isEmpty()){
					// 提交评论
					Map<String, String> comment = new HashMap<>();
					comment.put("content", save);
					comment.put("studentDocumentId", studentDocumentId);
					// session.user must be set here.
					comment.put("studentId", String.valueOf(session.user.getId()));
					comment.put("studentNickName", session.user.getNickName());

					// The map is sent as a JSON body; the reply is handled in onNetCompleted under
					// COMMENT_ADD.
					NetUtils.post(Api.ACTION.COMMENT_ADD, GsonUtils.getGson().toJson(comment), this, CommentActivity.this);
				}else{
					MToast.show(this, "无法提交空评论");
				}
				break;
			case R.id.comment_add_comment:
				 // Editing happens in another activity; returning here runs onRestart, which
				 // reloads page 1.
				 startActivity(new Intent(this, EditCommentActivity.class).putExtra("title", "写评论").putExtra("studentDocumentId", studentDocumentId));
				break;
		}
	}


	@Override
	public void onNetCompleted(int netWorkCode, ResultMsg resultMsg) {
			super.onNetCompleted(netWorkCode, resultMsg);
		// Responses to a comment post go here; every other code is parsed as a comment list page.
		if (netWorkCode == Api.ACTION.COMMENT_ADD) {
			try {

				if (resultMsg.errorMsg == null) {
					// Only result == 1 triggers a reload; an error or any other result leaves the
					// screen unchanged.
					if(resultMsg.jsonObject.getInt("result") == 1){

						// Resetting to page 1 makes the list handler clear old comments before
						// adding the new ones.
						currentPage = 1;
						// 加载评论
						loadComments();

					}
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {

			try {
				//检验数据有效性
				if ((resultMsg.errorMsg == null) && (resultMsg.jsonObject.getInt("result")==1)) {
					// 第一页时清空旧数据
					if(currentPage == 1){
						// Clearing before parsing makes a page-1 load replace the list instead of
						// appending to it.
						comments.removeAll(comments);
						listView.requestLayout();
						adapter.notifyDataSetChanged();
					}
					// The "body" and "data" values are read as strings and parsed again as JSON.
					JSONObject body = new JSONObject(resultMsg.jsonObject.getString("body"));
					totalPageCount = body.getInt("totalPageCount");
					JSONArray jsonArray = new JSONArray(body.getString("data"));
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject object = jsonArray.getJSONObject(i);
						CommentResult commentResult = new CommentResult();
						// A missing key here throws. The rest of the page is skipped, and the
						// outer catch ends the refresh.
						commentResult.setActived(object.getString("actived"));
						commentResult.setContent(object.getString("content"));
						commentResult.setCreatedAt(object.getString("createdAt"));
						commentResult.setId(object.getString("id"));
						commentResult.setStudentAvatar(object.getString("studentAvatar"));
						commentResult.setReviewState(object.getString("reviewState"));
						commentResult.setStudentDocumentId(object.getString("studentDocumentId"));
						commentResult.setStudentId(object.getString("studentId"));
						commentResult.setStudentNickName(object.getString("studentNickName"));
						commentResult.setUpdatedAt(object.getString("updatedAt"));
						try {
							// If any of these keys is missing, getString throws before the null
							// check runs, and the catch sets all four fields to "".
							commentResult.setReplyId(object.getString("replyId") == null ? "": object.getString("replyId"));
							commentResult.setParentId(object.getString("parentId") == null ? "": object.getString("parentId"));
							commentResult.setReplyNickName(object.getString("replyNickName") == null ? "": object.getString("replyNickName"));
							commentResult.setReplyStudentId(object.getString("replyStudentId") == null ? "": object.getString("replyStudentId"));
						} catch (Exception e) {
							commentResult.setReplyId("");
							commentResult.setParentId("");
							commentResult.setReplyNickName("");
							commentResult.setReplyStudentId("");
						}
						comments.add(commentResult);
					}
					listView.requestLayout();
					adapter.notifyDataSetChanged();
					// 结束刷新
					listView.onRefreshComplete();
					// On the last page only pull-down stays active; for example, with 3 pages,
					// page 3 disables pull-up, and any other page keeps both.
					if(currentPage == totalPageCount){
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}else{
						listView.setMode(PullToRefreshBase.Mode.BOTH);
					}

					// An empty result swaps the list for the inline editor and hides the button
					// that opens the separate editor.
					if (comments.size() == 0){
						// 暂无评论，显示输入框
						commentEditText.setHint("写评论...");
						commentEditText.setVisibility(View.VISIBLE);
						saveButton.setVisibility(View.VISIBLE);
						addCommentButton.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					}else{
						// 有评论时显示列表和写评论按钮
						commentEditText.setVisibility(View.GONE);
						saveButton.setVisibility(View.GONE);
						addCommentButton.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
					}
				}else{
					// A failed or rejected load ends the refresh spinner but keeps any comments
					// already shown.
					listView.onRefreshComplete();
					// 暂无评论，显示输入框
					if (comments.size() == 0) {
						commentEditText.setHint("写评论...");
						commentEditText.setVisibility(View.VISIBLE);
						saveButton.setVisibility(View.VISIBLE);
						addCommentButton.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				// 暂无评论，显示输入框
				e.printStackTrace();
				// A parse error ends the refresh, keeps any comments already added from this page,
				// and shows the editor only if the list is empty.
				listView.onRefreshComplete();
				if (comments.size() == 0) {
					commentEditText.setHint("写评论...");
					commentEditText.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.VISIBLE);
					addCommentButton.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}
			}
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// 返回时重新加载评论
		currentPage=1;
		loadComments();
	}
}
