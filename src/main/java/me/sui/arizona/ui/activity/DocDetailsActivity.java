/*
 * Shows a document's PDF preview and lets the user favourite it, share it and queue it for
 * printing with chosen options. initView asks the server for the preview source of the intent's
 * id, and the GET_PREVIEW_URL reply hands it to FileUtils.downLoadFile with this activity as
 * callback. onReturnResult then loads the reported local file into the PDFView. Sides, copies and
 * layout live in fields edited through two bottom dialogs. Confirming posts Add_TO_CART, and the
 * printTaskId in its reply is posted with those fields as UPDATE_CART, whose success dialog leads
 * to the print list.
 */
package me.sui.arizona.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.ChoosePrintStyle2Adapter;
import me.sui.arizona.ui.view.CommonDialog;
import me.sui.arizona.utils.FileUtils;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;
import org.json.JSONObject;

public class DocDetailsActivity extends BaseActivity {
    /**
     * Local favourite state: it starts false because initView does not fetch it, and each accepted
     * tap flips it before any request is sent.
     */
    private boolean isMark = false;
    /**
     * Time in milliseconds of the last accepted favourite tap; taps less than 2000 ms after it are
     * refused.
     */
    private long clickTime = 0;
    /**
     * Number of copies sent as "copies"; the subtract button keeps it at 1 or more, and leaving
     * the options dialog by its back button resets it to 1.
     */
    private int printCount = 1;
    private PDFView pdfView;
    /**
     * Mirrors bothside: true goes with "0" and false with "1", and the sides row flips both
     * together.
     */
    private Boolean isSigle = true;
    /**
     * Document id from the "id" extra, -1 when absent; used for the preview request, marks, cart
     * and the share text.
     */
    private int id;
    private ImageView like;
    /**
     * Layout code sent as "handouts"; chooseStyle2 sets it from the list position, and the default
     * is the code for position 0.
     */
    private String handouts = "X11";
    /**
     * Sides flag sent with UPDATE_CART: "0" for single-sided, "1" for double-sided.
     */
    private String bothside = "0";
    //选择的打印输出样式的位置
    private int choosePositon = -1;
    //可见的选项的起始位置索引（避免在滑动的时候和choosePosition同时可见的时候
    // 滑出可见区域又从上端划倒可见区域然后就出现两个选择的打钩）
    private int firstVisibleItemPosition = 0;
    //并没有改变之前的Item（当之前的Item和现在的都可见，就要处理不改变之前的那个Item对象）
    private int notChangedItem = -1;
    /**
     * Six layout labels in a fixed order; their indexes match the cases of the handouts switch in
     * chooseStyle2 and the value of choosePositon.
     */
    private List<String> style2List;
    /**
     * Directory under external storage that receives the downloaded preview file.
     */
    public static String path= Environment.getExternalStorageDirectory().getPath()+"/suimi/";
    @Override
    protected void initView() {

        style2List = new ArrayList<>();
        style2List.add("一页一面");
        style2List.add("一页二面");
        style2List.add("一页三面");
        style2List.add("一页四面");
        style2List.add("一页六面");
        style2List.add("一页九面");
        TextView title = (TextView) findViewById(R.id.doc_details_title);
        title.setText(getIntent().getStringExtra("name"));
        findViewById(R.id.doc_details_back).setOnClickListener(this);
        findViewById(R.id.doc_details_share).setOnClickListener(this);
        findViewById(R.id.doc_details_printlist).setOnClickListener(this);
        like = (ImageView) findViewById(R.id.preview_imageview_mark);

        id = getIntent().getIntExtra("id", -1);
        pdfView = (PDFView) findViewById(R.id.doc_details_pdfView);
        findViewById(R.id.doc_details_relative);
        findViewById(R.id.preview_layout_like).setOnClickListener(this);
        findViewById(R.id.preview_layout_addtocart).setOnClickListener(this);
        // The document id doubles as the request tag, e.g. id 42 gives tag "42".
        String downLoadTag = String.valueOf(id);
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        // Serialised as a JSON object of strings, e.g. id 42 gives {"id":"42"}.
        String paramrStr = GsonUtils.getGson().toJson(params);
        NetUtils.post(Api.ACTION.GET_PREVIEW_URL, paramrStr, this, this,downLoadTag);
    }


/**
 * Dispatches server replies by action; every branch acts only when "result" is 1 and logs a
 * JSONException instead of rethrowing it.
 */
@Override
public void onNetCompleted(int action, ResultMsg msg) {
    switch (action){
    case Api.ACTION.GET_PREVIEW_URL:
        // Only the preview branch passes the reply on to BaseActivity.
        super.onNetCompleted(action,msg);
        try {
            int result = msg.jsonObject.getInt("result");
            if (result==1){
                // The body string is the download source; the downloaded file's path comes back
                // through onReturnResult.
                String body = msg.jsonObject.getString("body");
                new File(path);
                FileUtils.downLoadFile(body,path,this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        break;
    case Api.ACTION.ADD_MARK:
        try {
            int result = msg.jsonObject.getInt("result");
            if (result == 1)
                MToast.show(this, "收藏成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        break;
    case Api.ACTION.DELETE_MARK:
        try {
            int result = msg.jsonObject.getInt("result");
            if (result == 1)
                MToast.show(this, "删除收藏成功");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        break;
    // The cart needs two calls: this reply only yields a printTaskId, and the print options are
    // attached in a second UPDATE_CART post. The option fields are read when this reply arrives,
    // not when confirm was tapped.
    case Api.ACTION.Add_TO_CART:
    try {
        int result = msg.jsonObject.getInt("result");
        if (result == 1) {
            // Converting body to a string and parsing it again accepts either a nested JSON object
            // or a JSON-encoded string.
            String data = msg.jsonObject.get("body").toString();
            JSONObject jsonObject = new JSONObject(data);
            String printTaskId = jsonObject.getString("printTaskId");
            Log.i("log", printTaskId);
            Map<String, String> params = new HashMap<>();
            params.put("printTaskId", printTaskId);
            params.put("bothside", bothside);
            // Copies go as text, e.g. printCount 3 is sent as "3".
            params.put("copies", String.valueOf(printCount));
            params.put("handouts", handouts);
            String paramrStr = GsonUtils.getGson().toJson(params);
            NetUtils.post(Api.ACTION.UPDATE_CART, paramrStr, this, this);
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
        break;
    case Api.ACTION.UPDATE_CART:
        try {
            int result = msg.jsonObject.getInt("result");
            // On success the user can cancel, or open PrintListActivity, which also finishes this
            // activity so back returns past it.
            if (result == 1) {
                final CommonDialog simulationDialog = new CommonDialog(this);
                simulationDialog.setCanceledOnTouchOutside(true);
                simulationDialog.hideTitle();
                simulationDialog
                        .setLeftButtonText("取消");
                simulationDialog.setContentText("成功添加到打印队列");
                simulationDialog
                        .setRightButtonText("查看打印队列")
                        .setOnRightBUttonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(DocDetailsActivity.this, PrintListActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });
                simulationDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        break;
}
}



    /**
     * Receives the local file path from the download; the PDF is loaded only if that file exists,
     * otherwise the view stays empty.
     */
    @Override
    public void onReturnResult(String s) {
        super.onReturnResult(s);
        Log.i("log","================="+s);
        File file =new File(s);
        if (file.exists()){
            pdfView.fromFile(file)
                    .onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
            Log.i("log",page+"========"+pageCount);
                        }
                    })
                    .pages(null)
                    .defaultPage(1)
                    .showMinimap(true)    //显示滚动条
                    .enableSwipe(true)   //允许翻页
                    .load();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_details;
    }

    /**
     * Handles the screen's buttons; BaseActivity's handler runs first.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.doc_details_back:
                finish();
                break;
            case R.id.doc_details_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String url = "http://m.printshop.example/document/preview/wk/";
                // The name, link base and id are joined with no separator, e.g. name "Notes" and
                // id 7 give "Notes" + base + "7".
                String text = getIntent().getStringExtra("name") + url + id;
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(share, "选择分享"));
                break;
            case R.id.doc_details_printlist:
                Intent i = new Intent(this, PrintListActivity.class);
                startActivity(i);
                break;
            case R.id.preview_layout_addtocart:

                printFileOptions();

                break;
            case R.id.preview_layout_like:
                // Debounce: a tap is accepted only 2000 ms or more after the last accepted one,
                // e.g. accepted at 10000 ms, a tap at 11500 is refused and one at 12000 passes.
                // Refused taps do not move clickTime.
                if (System.currentTimeMillis() - clickTime >= 2000L) {
                    clickTime = System.currentTimeMillis();
                    isMark = !isMark;
                    Map<String, String> map = new HashMap<>();
                    map.put("studentDocumentId", String.valueOf(id));
                    String json = GsonUtils.getGson().toJson(map);

                    // The icon changes before the server answers. Adding posts a JSON body, and
                    // removing sends DELETE with "/" + id appended.
                    if (isMark) {
                        like.setImageResource(R.mipmap.ic_favorite_yes);
                        NetUtils.post(Api.ACTION.ADD_MARK, json, this, this);
                    } else {
                        like.setImageResource(R.mipmap.ic_favorite_no);
                        NetUtils.httpDelete(Api.ACTION.DELETE_MARK, "/" + id, this, this);
                    }
                } else
                    MToast.show(this, "不可连续点击");
                break;
        }
    }

    /**
     * Opens a full-width bottom sheet that shows the current sides, layout and copies and edits
     * them in place. Confirm starts the two-step cart request.
     */
    private void printFileOptions() {
        final Dialog dialog =new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.print_options, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Width is set to the display width after show so the sheet spans the whole screen.
        p.width = d.getWidth();  //宽度为当前屏幕宽度
        dialog.getWindow().setAttributes(p);

        final TextView style1 = (TextView) view.findViewById(R.id.print_options_textview_style1);
        final TextView style2 = (TextView) view.findViewById(R.id.print_options_textview_style2);
        // choosePositon -1 means no layout picked yet, so the label shows index 0, which matches
        // the default handouts code.
        style2.setText(style2List.get(choosePositon == -1 ? 0 : choosePositon));
        // Sides and copies keep the last choice and are sent as they stand, so they are shown too.
        style1.setText(isSigle ? "单面" : "双面");
        final TextView count = (TextView) view.findViewById(R.id.print_options_count);
        count.setText("份数：" + printCount);
        final View style1View = view.findViewById(R.id.print_options_style1);
        final View style2View = view.findViewById(R.id.print_options_style2);

        view.findViewById(R.id.print_options_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backing out drops the copy count but keeps the sides and layout choices.
                printCount = 1;
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.print_options_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Dismissed first, then the cart request goes out; the options are used later from
                // the fields.
                addToCartAndUpload();

            }
        });
        style1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                style1View.setBackgroundResource(R.color.color_f7f9fa);
                style2View.setBackgroundResource(R.color.colorWhite);
                // Each tap flips the sides choice, keeping isSigle, the label and bothside in
                // step.
                if (isSigle){
                    isSigle = !isSigle;
                    style1.setText("双面");
                    bothside = "1";
                }else {
                    isSigle =!isSigle;
                    style1.setText("单面");
                    bothside = "0";
                }
            }
        });
        style2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                style2View.setBackgroundResource(R.color.color_f7f9fa);
                style1View.setBackgroundResource(R.color.colorWhite);
                // This sheet closes and the layout list opens. The list's back button rebuilds
                // this sheet from the fields, so choices made there show up.
                chooseStyle2();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.print_options_count_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper limit on copies.
                printCount++;
                count.setText("份数：" + printCount);
            }
        });
        view.findViewById(R.id.print_options_count_subtraction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies never drop below 1; at 1 a toast is shown instead.
                if (printCount > 1) {
                    printCount--;
                    count.setText("份数：" + printCount);
                } else
                    MToast.show(DocDetailsActivity.this, "已经是最少的份数了");
            }
        });
    }
    /**
     * Posts only the document id, tagged with it. The reply is handled in the Add_TO_CART branch,
     * which adds the options.
     */
    private void addToCartAndUpload() {

                String tag = String.valueOf(id);
        Map<String,String> params =new HashMap<>();
        params.put("id", String.valueOf(id));

                String paramsStr = GsonUtils.getGson().toJson(params);

                NetUtils.post(Api.ACTION.Add_TO_CART, paramsStr, this, this, tag);

    }


    /**
     * Lists the six layouts and moves a tick mark between rows. Rows are reached as ListView
     * children, so a list position is turned into a child index by subtracting the first visible
     * position.
     */
    private void chooseStyle2() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.print_pop_style2, null);
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = d.getWidth();  //宽度为当前屏幕宽度
        dialog.getWindow().setAttributes(p);

        final ListView style2 = (ListView) view.findViewById(R.id.print_style2_listview);
        style2.setAdapter(new ChoosePrintStyle2Adapter(style2List, this));
        style2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A new choice clears the old tick. If the old row is on screen it is hidden now;
                // if not, it is saved in notChangedItem and hidden by onScroll once it scrolls
                // into view.
                if (choosePositon != pos) {    //选的不是刚才选项
                    if (choosePositon >= firstVisibleItemPosition && choosePositon <= (firstVisibleItemPosition + style2.getChildCount() - 1))
                        //判断刚才选项存在于可视页面
                        style2.getChildAt(choosePositon - firstVisibleItemPosition).findViewById(R.id.item_print_choose_ok).setVisibility(View.INVISIBLE);
                    else   //不存在 因为这里点击的是可视List中的选项，所以如果刚才选项不可视则必定不改变
                        notChangedItem = choosePositon;
                }
                choosePositon = pos;    //更新选择位置
                // Child index = position - first visible, e.g. position 4 with first visible 2 is
                // child 2; the clicked row is always on screen.
                style2.getChildAt(pos - firstVisibleItemPosition).findViewById(R.id.item_print_choose_ok).setVisibility(View.VISIBLE);
                // Positions 0 to 5 map to the codes in list order; any other position leaves
                // handouts unchanged.
                switch (pos) {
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
        style2.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Kept current on every scroll so the click handler's position-to-child arithmetic
                // stays right.
                firstVisibleItemPosition = firstVisibleItem;    //标记可见位置
                if (notChangedItem != -1) {
                    // When the saved old row comes into view its tick is hidden and the marker
                    // goes back to -1, so this happens once.
                    if (notChangedItem >= firstVisibleItemPosition && notChangedItem <= (firstVisibleItemPosition + style2.getChildCount() - 1)) {
                        style2.getChildAt(notChangedItem - firstVisibleItemPosition).findViewById(R.id.item_print_choose_ok).setVisibility(View.INVISIBLE);    //处理只需滑动才不可见的之前标记的Item
                        notChangedItem = -1;
                    }
                }
            }
        });
        view.findViewById(R.id.print_style2_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning rebuilds the options sheet so it shows the layout just chosen.
                dialog.dismiss();
                printFileOptions();
            }
        });
    }
}
