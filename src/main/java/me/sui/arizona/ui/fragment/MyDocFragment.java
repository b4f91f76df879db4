/*
 * Shows the user's documents in a paged, pull-to-refresh list, and handles uploading a new
 * document and queuing one for printing. initData fetches ten rows per page and appends them to
 * mList. onRefresh and DocSort clear the list and reset page to 1 before fetching again, and the
 * scroll listener and handler move to the next page. An upload is a chain: the chooser result
 * sends BEGIN_CREATE, its reply starts the file upload, onReturnResult sends END_CREATE, and that
 * reply posts STDOC_ADD, whose success refreshes the list. Printing goes from a row's action
 * dialog through option dialogs that set fields, which Add_TO_CART and then UPDATE_CART send.
 */
package me.sui.arizona.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.common.Doc;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.PrintListActivity;
import me.sui.arizona.ui.adapter.ChoosePrintStyle2Adapter;
import me.sui.arizona.ui.adapter.MyDocAdapter;
import me.sui.arizona.ui.view.CommonDialog;
import me.sui.arizona.ui.view.SwipeRefreshLayout;
import me.sui.arizona.utils.FileUtils;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.utils.Uri2Url;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that refreshLayout calls onRefresh on a pull. Network replies
 * and the upload come back through the overridden BaseFragment hooks, because this fragment passes
 * itself as the callback to NetUtils.post and FileUtils.uploadFile. The adapter is also given this
 * fragment.
 */
public class MyDocFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the file chooser; onActivityResult acts only on results that carry this
     * code and RESULT_OK.
     */
    private final int FILE_SELECT_CODE = 887;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Footer row below the list; it stays visible while more pages may follow, is hidden on the
     * last page, and the handler removes it and adds it again around each page load.
     */
    private View footView;
    private ListView mListView;
    private List<Doc> mList;
    private MyDocAdapter adapter;
    private View noDataView;

    String fileName;
    /**
     * Set in onActivityResult and read again in the BEGIN_CREATE reply and in onReturnResult, so
     * it must stay set for the whole asynchronous upload chain.
     */
    private File file;

    /**
     * Key from the BEGIN_CREATE reply, sent back unchanged in the END_CREATE request so that both
     * requests refer to the same upload.
     */
    String fileUploadkey;

    /**
     * Page-layout labels in display order; an index into this list is both choosePositon and the
     * case that chooseStyle2 maps to a handouts code.
     */
    private List<String> style2List;

    private View childView;

    //打印选项
    String bothside = "0";//是否双面 1双面 0单面
    /**
     * Both options keep their last values across dialogs and are sent as they stand in
     * UPDATE_CART. handouts starts at the code for list position 0 and only changes in
     * chooseStyle2.
     */
    String handouts = "X11";//一页打印的面数

    //监听ListView是否滚动到底部
    private boolean visible = false;
    /**
     * page is the 1-based page most recently requested. totalPageCount stays 0 until the first
     * reply arrives, so the scroll listener cannot request another page before then.
     */
    private int page = 1;
    private int totalPageCount = 0;

    //排序sortField
    private String sortField = "";


    /**
     * Builds the list, the footer, the no-data view and the refresh and scroll listeners, wires
     * the add button to the file chooser, and then loads the first page.
     */
    @Override
    protected void findAndInitViews() {

        style2List = new ArrayList<>();
        style2List.add("一页一面");
        style2List.add("一页二面");
        style2List.add("一页三面");
        style2List.add("一页四面");
        style2List.add("一页六面");
        style2List.add("一页九面");

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mydoc_refresh);
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.footview_listview, null);
        mListView = (ListView) rootView.findViewById(R.id.mydoc_listview);
        // The footer is added before setAdapter, because older platform versions reject footers
        // added after an adapter is set.
        mListView.addFooterView(footView);
        mList = new ArrayList<>();
        adapter = new MyDocAdapter(mList, getActivity(), MyDocFragment.this);
        mListView.setAdapter(adapter);
        noDataView = rootView.findViewById(R.id.doc_include);
        // Hidden until the first reply decides whether the list or the no-data view is shown.
        noDataView.setVisibility(View.INVISIBLE);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light);
        mListView.setOnScrollListener(onScrollListener);

        rootView.findViewById(R.id.mydoc_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });


        // The first fetch uses page 1 and an empty sortField.
        initData();


    }


    /**
     * 初始化listview中的数据
     */
    private void initData() {
        // Every reply is appended to mList, so a caller that wants a fresh list has to empty it
        // and reset page first, as onRefresh and DocSort do.
        Map<String, String> map = new HashMap<>();
        map.put("pageSize", "10");
        map.put("page", String.valueOf(page));
        map.put("token", session.token);
        // sortField is empty until DocSort sets it; the order sent is always DESC.
        map.put("sortField", sortField);
        map.put("sort", "DESC");
        NetUtils.get(Api.ACTION.DOC_MY_SORT, map, new NetUtils.NetCompleteCallBack() {
            @Override
            public void onNetCompleted(int action, ResultMsg msg) {

                try {
                    // Only result 1 is handled. Any other result leaves the list, the footer and
                    // the visibility of both views as they were.
                    if (msg.jsonObject.getInt("result") == 1) {
                        JSONObject jsonObject = new JSONObject(msg.jsonObject.getString("body"));

                        // Refreshed on every reply; the scroll listener and the handler compare
                        // page against it to decide whether another page exists.
                        totalPageCount = jsonObject.getInt("totalPageCount");//总页数

                        JSONArray array = new JSONArray(jsonObject.getString("data"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Doc doc = new Doc();
                            // Each getter throws JSONException if its key is missing, which stops
                            // the loop. Rows already added stay in mList, but the views below are
                            // not updated for that reply.
                            doc.setId(object.getInt("id"));
                            doc.setFileName(object.getString("fileName").isEmpty() ? "" : object.getString("fileName"));
                            doc.setName(object.getString("name").isEmpty() ? "" : object.getString("name"));
                            doc.setAverageScore(object.getInt("averageScore"));
                            doc.setCreatedAt(object.getLong("createdAt"));
                            doc.setExtension(object.getString("extension").isEmpty() ? "" : object.getString("extension"));
                            doc.setReadCount(object.getInt("readCount"));
                            doc.setThumbnailUrl(object.getString("thumbnailUrl").isEmpty() ? "" : object.getString("thumbnailUrl"));
                            doc.setUpdatedAt(object.getLong("updatedAt"));
                            mList.add(doc);
                        }

                        // An empty list after a fetch swaps the list for the no-data view, and a
                        // non-empty one swaps it back.
                        if (mList.size() == 0) {
                            mListView.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            mListView.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }

                        // Example: with totalPageCount 3, the reply for page 3 hides the footer,
                        // while the replies for pages 1 and 2 leave it showing.
                        if (page == totalPageCount) {//最后一页的时候隐藏脚部,防止重复加载
                            footView.setVisibility(View.GONE);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error, the no-data view is shown and the list view's visibility
                    // is left as it was.
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        }, getActivity());

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mydoc;
    }

    /**
     * Asks for any openable file of any MIME type through a system chooser. The pick comes back to
     * onActivityResult under FILE_SELECT_CODE, and a toast appears if no activity can handle the
     * request.
     */
    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "请选择一个要上传的文件"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // Uri2Url turns the returned URI into a path. The File and its name are kept in fields
            // because later steps of the upload chain read them.
            String path = Uri2Url.getPath(getActivity(), uri);

            file = new File(path);
            fileName = file.getName();

            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("token", session.token);
            String json = GsonUtils.getGson().toJson(hashMap);
            // BEGIN_CREATE carries only the token; its reply reaches onNetCompleted because this
            // fragment is the callback.
            NetUtils.post(Api.ACTION.BEGIN_CREATE, json, this, getActivity());

        }

    }

    /**
     * Dispatches replies by action. Each branch acts only on result 1 and only prints JSON errors.
     * BEGIN_CREATE leads to the upload, END_CREATE to STDOC_ADD and then a refresh, and
     * Add_TO_CART to UPDATE_CART and then a confirmation dialog.
     */
    @Override
    public void onNetCompleted(int action, ResultMsg msg) {
        super.onNetCompleted(action, msg);
        switch (action) {
            case Api.ACTION.BEGIN_CREATE:
                try {
                    if (msg.jsonObject.getInt("result") == 1) {
                        JSONObject jsonObject = new JSONObject(msg.jsonObject.getString("body"));
                        // The key is stored before the upload starts because onReturnResult sends
                        // it once the upload reports back.
                        fileUploadkey = jsonObject.getString("key");
                        // Uploads the chosen file to the URL from the reply and then shows the
                        // loading dialog, which onReturnResult closes.
                        FileUtils.uploadFile(file, jsonObject.getString("url"), this);
                        NetUtils.showDialog(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case Api.ACTION.END_CREATE:
                try {
                    if (msg.jsonObject.getInt("result") == 1) {

                        JSONObject jsonObject = new JSONObject(msg.jsonObject.getString("body"));
                        // The STDOC_ADD body is a JSON array holding one object built from the
                        // END_CREATE reply; the numeric id is sent as a string under documentId.
                        JSONArray jsonArray = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("documentId", String.valueOf(jsonObject.getInt("id")));
                        object.put("fileId", jsonObject.getString("fileId"));
                        object.put("fileName", jsonObject.getString("fileName"));
                        object.put("name", jsonObject.getString("name"));
                        jsonArray.put(object);
                        NetUtils.post(Api.ACTION.STDOC_ADD, jsonArray.toString(), this, getActivity());

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case Api.ACTION.Add_TO_CART:
                try {
                    if (msg.jsonObject.getInt("result") == 1) {
                        JSONObject jsonObject = new JSONObject(msg.jsonObject.get("body").toString());
                        // The task id from the reply identifies the queue entry that UPDATE_CART
                        // fills with the chosen options.
                        String printTaskId = jsonObject.getString("printTaskId");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("printTaskId", printTaskId);
                        map.put("bothside", bothside);
                        // printCount is at least 1, because the subtract button stops at 1 and the
                        // back button resets the count to 1.
                        map.put("copies", String.valueOf(printCount));
                        map.put("handouts", handouts);

                        String json = GsonUtils.getGson().toJson(map);
                        NetUtils.post(Api.ACTION.UPDATE_CART, json, this, getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case Api.ACTION.UPDATE_CART:
                try {
                    if (msg.jsonObject.getInt("result") == 1) {
                        // The right button closes this dialog and opens PrintListActivity; tapping
                        // outside also closes it.
                        final CommonDialog dialog = new CommonDialog(getActivity());
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.hideTitle();
                        dialog.setLeftButtonText("关闭");
                        dialog.setContentText("成功添加到打印队列");
                        dialog.setRightButtonText("查看打印队列").setOnRightBUttonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), PrintListActivity.class);
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case Api.ACTION.STDOC_ADD:
                try {
                    if (msg.jsonObject.getInt("result") == 1) {
                        MToast.show(getActivity(), "添加文档成功");
                        // The refresh reloads from page 1 after its 2-second delay, so the newly
                        // added document appears in the list.
                        onRefresh();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Closes the loading dialog shown when the upload began and sends END_CREATE with the file
     * name, the upload key and the token. It reads file and fileUploadkey, so it depends on
     * onActivityResult and the BEGIN_CREATE reply having run first.
     */
    @Override
    public void onReturnResult(String arg) {
        super.onReturnResult(arg);
        NetUtils.closeDialog();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "");
            jsonObject.put("fileName", file.getName());
            jsonObject.put("key", fileUploadkey);
            jsonObject.put("token", session.token);
            NetUtils.post(Api.ACTION.END_CREATE, jsonObject.toString(), this, getActivity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // After 2 seconds on the handler's thread, this empties the list, tells the adapter,
        // resets page to 1 and refetches. The spinner stops as soon as the request is sent, not
        // when its reply arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removing every element of the list from itself leaves it empty; the adapter is
                // notified at once so the cleared rows disappear before the new page arrives.
                mList.removeAll(mList);
                adapter.notifyDataSetChanged();
                page = 1;
                initData();
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    /**
     * Created with the no-argument looper binding, so it runs on the thread that constructed the
     * fragment. It handles only message 1, the next-page request, and also runs the delayed
     * refresh tasks.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 comes only from the scroll listener below. Two stops within 2 seconds
            // queue two messages, so the page is checked against the total again here.
            if (msg.what == 1 && page < totalPageCount) {
                // A footer count other than 0 means the footer is attached. Example: page 1 of 3
                // becomes page 2, initData fetches it, and the footer is added back below the new
                // rows.
                if (mListView.getFooterViewsCount() != 0) {//不为0即已经加过
                    mListView.removeFooterView(footView);
                    page++;
                }

                //请求网络
                initData();
                mListView.addFooterView(footView);
            }
            return true;
        }
    });

    /**
     * onScroll keeps visible current. When scrolling stops while visible is true, message 1 is
     * sent after a 2-second delay.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            //已经停止滑动
            if (scrollState == SCROLL_STATE_IDLE && visible) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                    }
                }, 2000L);

            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer. Example: 10 rows plus the footer make 11; with
            // first row 4 and 6 visible items, 10 is at least 10, so visible is true if page 1 is
            // below totalPageCount 2.
            visible = page < totalPageCount && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1);
        }
    };

    /**
     * Opens a full-width bottom dialog for the row at position, offering print, share and delete.
     * The width is set from the display after show, through the window's attributes.
     */
    @Override
    public void onListViewItemWidgetClick(final int position) {
        super.onListViewItemWidgetClick(position);
        final Dialog docOperationDialog = new Dialog(getActivity(), R.style.dialog_sf);
        final View printPopRootView = LayoutInflater.from(getActivity()).inflate(R.layout.print_pop, null);
        docOperationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        docOperationDialog.setContentView(printPopRootView);
        docOperationDialog.getWindow().setGravity(Gravity.BOTTOM);
        docOperationDialog.setCanceledOnTouchOutside(true);
        docOperationDialog.show();
        WindowManager manager = getActivity().getWindowManager();
        Display display = manager.getDefaultDisplay();
        WindowManager.LayoutParams params = docOperationDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        docOperationDialog.getWindow().setAttributes(params);

        //添加打印
        final View print = printPopRootView.findViewById(R.id.print_pop_print);
        //分享
        final View share = printPopRootView.findViewById(R.id.print_pop_share);
        //删除
        final View delete = printPopRootView.findViewById(R.id.print_pop_delete);

        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped option is highlighted and the others are reset before the dialog
                // closes.
                print.setBackgroundResource(R.color.color_f7f9fa);
                share.setBackgroundResource(R.color.colorWhite);
                delete.setBackgroundResource(R.color.colorWhite);
                docOperationDialog.dismiss();

                //添加打印任务
                printFileOptions(position);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print.setBackgroundResource(R.color.colorWhite);
                share.setBackgroundResource(R.color.color_f7f9fa);
                delete.setBackgroundResource(R.color.colorWhite);
                docOperationDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the document name followed by a fixed preview address ending
                // in the document id.
                String text = mList.get(position).getName() + "http://m.docs.example/document/preview/wk/" + mList.get(position).getId();
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, "选择分享"));
            }
        });


        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print.setBackgroundResource(R.color.colorWhite);
                share.setBackgroundResource(R.color.colorWhite);
                delete.setBackgroundResource(R.color.color_f7f9fa);

                //删除
                final String url = "?id=" + mList.get(position).getId();
                NetUtils.httpDelete(Api.ACTION.DELETE_DOC, url, new NetUtils.NetCompleteCallBack() {
                    @Override
                    public void onNetCompleted(int action, ResultMsg msg) {
                        try {
                            if (msg.jsonObject.getInt("result") == 1) {
                                MToast.show(getActivity(), "文件删除成功");
                                // The row is removed at the position captured when the dialog
                                // opened, and the dialog closes only on success; on any other
                                // result it stays open.
                                mList.remove(position);
                                adapter.notifyDataSetChanged();
                                docOperationDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, getActivity());


            }
        });


    }

    /**
     * Both fields persist across dialogs. isSigle mirrors bothside, so true goes with "0" and
     * false with "1"; printCount is reset to 1 only by the options back button.
     */
    private int printCount = 1;
    private Boolean isSigle = true;

    /**
     * 添加打印选项
     */
    private void printFileOptions(final int position) {
        // Bottom options dialog for one document. Confirm queues it through addToCartAndUpload,
        // back reopens the action dialog, and the layout row closes it and opens chooseStyle2,
        // whose back button reopens this dialog. Its labels are re-read from the fields each time
        // it opens.
        final Dialog printOptionsDialog = new Dialog(getActivity());
        final View printOptionsRootView = LayoutInflater.from(getActivity()).inflate(R.layout.print_options, null);
        printOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        printOptionsDialog.setContentView(printOptionsRootView);
        printOptionsDialog.getWindow().setGravity(Gravity.BOTTOM);
        printOptionsDialog.setCanceledOnTouchOutside(true);
        printOptionsDialog.show();
        WindowManager manager = getActivity().getWindowManager();
        Display display = manager.getDefaultDisplay();
        WindowManager.LayoutParams params = printOptionsDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        printOptionsDialog.getWindow().setAttributes(params);

        //点击双面或者单面
        final TextView style1 = (TextView) printOptionsRootView.findViewById(R.id.print_options_textview_style1);
        //点击一页显示的页数
        final TextView style2 = (TextView) printOptionsRootView.findViewById(R.id.print_options_textview_style2);
        // choosePositon persists across dialogs, so the last page-layout choice is shown again;
        // so are the sides and copies, which are sent as they stand.
        style2.setText(style2List.get(choosePositon));
        style1.setText(isSigle ? "单面" : "双面");
        //打印的份数
        final TextView count = (TextView) printOptionsRootView.findViewById(R.id.print_options_count);
        count.setText("份数：" + printCount);

        final View style1View = printOptionsRootView.findViewById(R.id.print_options_style1);
        final View style2View = printOptionsRootView.findViewById(R.id.print_options_style2);
        //返回上一页
        printOptionsRootView.findViewById(R.id.print_options_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回时,将值重置
                printCount = 1;
                printOptionsDialog.dismiss();
                //显示之前的框框
                onListViewItemWidgetClick(position);
            }
        });

        //确认选择
        printOptionsRootView.findViewById(R.id.print_options_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printOptionsDialog.dismiss();
                addToCartAndUpload(position);
            }
        });

        //单面双面的选择
        style1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                style1View.setBackgroundResource(R.color.color_f7f9fa);
                style2View.setBackgroundResource(R.color.colorWhite);
                // Each tap flips isSigle and sets the matching label and bothside. Example: single
                // becomes "双面" with bothside "1", and a second tap returns to "单面" with "0".
                if (isSigle) {
                    isSigle = !isSigle;
                    style1.setText("双面");
                    bothside = "1";
                } else {
                    isSigle = !isSigle;
                    style1.setText("单面");
                    bothside = "0";
                }
            }
        });

        //选择几页合并打印
        style2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                style2View.setBackgroundResource(R.color.color_f7f9fa);
                style1View.setBackgroundResource(R.color.colorWhite);
                chooseStyle2(position);
                //隐藏printOptionsDialog
                printOptionsDialog.dismiss();
            }
        });

        //打印选项:增加打印数量的按钮
        printOptionsRootView.findViewById(R.id.print_options_count_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printCount++;
                count.setText("份数：" + printCount);
            }
        });

        //打印选项:减少打印数量的按钮
        printOptionsRootView.findViewById(R.id.print_options_count_subtraction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count cannot go below 1; there is no upper limit on adding copies.
                if (printCount > 1) {
                    printCount--;
                    count.setText("份数：" + printCount);
                } else {
                    MToast.show(getActivity(), "已经是最少的份数了");
                }
            }
        });
    }

    /**
     * 上传打印任务到打印队列
     */
    private void addToCartAndUpload(int position) {
        // Sends only the document id; the chosen options go later, in UPDATE_CART, once the
        // Add_TO_CART reply supplies a printTaskId.
        final String id = String.valueOf(mList.get(position).getId());
        Map<String, String> map = new HashMap<>();
        map.put("id", id);
        String json = GsonUtils.getGson().toJson(map);
        NetUtils.post(Api.ACTION.Add_TO_CART, json, this, getActivity(), id);

    }

    /**
     * Dialog that lists the six page layouts. A tap moves the check mark to the new row and sets
     * handouts, using choosePositon, notChangedItem and firstVisibleItemPosition to find the row
     * views.
     */
    private void chooseStyle2(final int position){
        final Dialog printStyle2Dialog = new Dialog(getActivity());
        printStyle2Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View printStyle2View = LayoutInflater.from(getActivity()).inflate(R.layout.print_pop_style2, null);
        printStyle2Dialog.setContentView(printStyle2View);
        printStyle2Dialog.getWindow().setGravity(Gravity.BOTTOM);
        printStyle2Dialog.setCanceledOnTouchOutside(true);
        printStyle2Dialog.show();
        WindowManager manager = getActivity().getWindowManager();
        Display display = manager.getDefaultDisplay();
        WindowManager.LayoutParams params = printStyle2Dialog.getWindow().getAttributes();
        params.width = display.getWidth();
        printStyle2Dialog.getWindow().setAttributes(params);

        //ListView
        final ListView style2ListView = (ListView) printStyle2View.findViewById(R.id.print_style2_listview);
        style2ListView.setAdapter(new ChoosePrintStyle2Adapter(style2List, getActivity()));
        style2ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
                if (choosePositon != itemPosition) {
                    //判断之前的item是否在屏幕中存在显示,如果显示就直接移除，如果没有就先记下，等滚动的时候再处理
                    if (choosePositon >= firstVisibleItemPosition && choosePositon <= (firstVisibleItemPosition + style2ListView.getChildCount() - 1)) {
                        style2ListView.getChildAt(choosePositon - firstVisibleItemPosition)
                                .findViewById(R.id.item_print_choose_ok).setVisibility(View.INVISIBLE);
                    } else {//保存一份,等滚动的时候处理
                        notChangedItem = choosePositon;
                    }
                }
                choosePositon = itemPosition;
                // The tapped row is on screen, so its child index is itemPosition minus
                // firstVisibleItemPosition; for example, item 3 with first visible 2 is child 1.
                childView = style2ListView.getChildAt(itemPosition - firstVisibleItemPosition);
                childView.findViewById(R.id.item_print_choose_ok).setVisibility(View.VISIBLE);
                // Maps list positions 0 to 5 to their handouts codes; the list has exactly six
                // entries, so every tap sets one of them.
                switch (itemPosition) {
                    case 0:
                        handouts = "X11";
                        break;
                    case 1:
                        handouts = "X21";
                        break;
                    case 2:
                        handouts = "X31";
                        break;
                    case 3:
                        handouts = "X22";
                        break;
                    case 4:
                        handouts = "X32";
                        break;
                    case 5:
                        handouts = "X33";
                        break;
                }
            }
        });

        style2ListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Kept in a field so the click listener can turn adapter positions into child
                // indexes.
                firstVisibleItemPosition = firstVisibleItem;
                // Once the deferred row scrolls into view, its check mark is hidden and
                // notChangedItem returns to -1.
                if (notChangedItem != -1) {
                    if ((notChangedItem >= firstVisibleItemPosition && notChangedItem <= (firstVisibleItemPosition + style2ListView.getChildCount() - 1))) {
                        style2ListView.getChildAt(notChangedItem - firstVisibleItemPosition).findViewById(R.id.item_print_choose_ok).setVisibility(View.INVISIBLE);
                        notChangedItem = -1;
                    }
                }
            }
        });

        //返回
        printStyle2View.findViewById(R.id.print_style2_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printStyle2Dialog.dismiss();
                //返回到选项界面
                printFileOptions(position);
            }
        });

    }

    //记录上次选择打印的方式
    private int choosePositon = 0;
    /**
     * -1 means no off-screen row is still waiting to have its check mark cleared.
     */
    private int notChangedItem = -1;
    private int firstVisibleItemPosition = 0;


    /**
     * 文档排序
     */
    public void DocSort(String sortField){
        // Empties the list, resets page to 1 and stores sortField, which every later fetch uses,
        // including refreshes and paging. Unlike onRefresh, it fetches at once without a delay.
        mList.removeAll(mList);
        adapter.notifyDataSetChanged();
        page = 1;
        this.sortField = sortField;
        initData();
    }


}
