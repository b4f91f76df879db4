/*
 * Renders orders as ListView rows and wires each row's buttons to the order's next step. getView
 * maps the numeric state to an icon, a status label and which of the right (pay or refund) and
 * cancel buttons are shown. It then fills in the id, document count, date and prices. The right
 * button either starts ModeOfPayActivity for an unpaid order or posts a refund request for a paid
 * one, and the cancel button sends a DELETE for the order. After a refund or cancel succeeds, the
 * row position goes back to the owner through CallBackInterface.
 */
package me.sui.arizona.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.CallBackInterface;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.activity.ModeOfPayActivity;
import me.sui.arizona.utils.MToast;

import org.json.JSONException;

/**
 * Order rows built from string maps. It reads the keys state, id, docCount, createdAt, actualPrice and price
 * and parses them on every bind. A missing or non-numeric value throws during getView.
 */
public class OrderAdapter extends BaseAdapter {

    /**
     * Held by reference and read again when a button is tapped, so a row's handlers act on
     * whatever map is at that position at the moment of the tap.
     */
    private final List<Map<String, String>> mList;
    private LayoutInflater inflater;
    /**
     * Scratch holder that is reassigned on each getView call.
     */
    private ViewHodler viewHodler;
    private Context context;
    private CallBackInterface callBackInterface;

    public OrderAdapter(List<Map<String, String>> mList, Context context, CallBackInterface callBackInterface) {
        this.mList = mList;
        Log.i("log", "=====" + mList.size());
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.callBackInterface = callBackInterface;
    }

    @Override
    public int getCount() {
        // Same value as mList.size(); an empty list yields 0.
        return mList.size() != 0 ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; otherwise a position out of range throws.
        return mList.size() != 0 ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent. Its child views are looked up once and kept in the tag for
            // reuse.
            convertView = inflater.inflate(R.layout.item_order_list, null);
            viewHodler = new ViewHodler();
            viewHodler.id = (TextView) convertView.findViewById(R.id.orderitem_textview_ordernum);
            viewHodler.state_tv = (TextView) convertView.findViewById(R.id.orderitem_textview_orderstate);
            viewHodler.createdAt = (TextView) convertView.findViewById(R.id.orderitem_textview_ordertime);
            viewHodler.actualPrice = (TextView) convertView.findViewById(R.id.orderitem_textview_orderprice);
            viewHodler.price = (TextView) convertView.findViewById(R.id.orderitem_textview_payprice);
            viewHodler.docCount = (TextView) convertView.findViewById(R.id.orderitem_textview_number);
            viewHodler.imageView = (ImageView) convertView.findViewById(R.id.orderitem_imageview_doc);
            viewHodler.btn_right = (Button) convertView.findViewById(R.id.orderitem_button_pay);
            viewHodler.btn_cancle = (Button) convertView.findViewById(R.id.orderitem_button_cancle);
            viewHodler.image_phone = (ImageView) convertView.findViewById(R.id.orderitem_imageview_call);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (ViewHodler) convertView.getTag();
        }
        // The map is fetched at each bind; the click handlers below fetch it again by position.
        Map<String, String> map = mList.get(position);
        // 订单状态 1代表未支付 2代表已支付 3代表已取消 4代表已打印 6代表已退款
        final int state = Integer.parseInt(map.get("state"));
        // Each handled case sets the icon, the label and the visibility of both buttons, so a
        // reused row shows nothing left over from the order it held before. A state that matches
        // no case, such as 7, runs no branch, and the row keeps the settings from its previous
        // bind.
        switch (state) {
            case 1:  //未支付
                viewHodler.imageView.setImageResource(R.mipmap.ic_nopay);
                viewHodler.btn_right.setVisibility(View.VISIBLE);
                viewHodler.state_tv.setText("待支付");
                viewHodler.btn_right.setText("支付");
                viewHodler.btn_cancle.setVisibility(View.VISIBLE);
                break;
            case 2: // 已支付
                viewHodler.imageView.setImageResource(R.mipmap.ic_pay);
                viewHodler.btn_right.setVisibility(View.VISIBLE);
                viewHodler.btn_right.setText("申请退款");
                viewHodler.state_tv.setText("待打印");
                viewHodler.btn_cancle.setVisibility(View.INVISIBLE);
                break;
            case 3: //已取消
                viewHodler.imageView.setImageResource(R.mipmap.ic_nopay);
                viewHodler.btn_right.setVisibility(View.INVISIBLE);
                viewHodler.state_tv.setText("已取消");
                viewHodler.btn_cancle.setVisibility(View.INVISIBLE);
                break;
            case 4://已打印
                viewHodler.imageView.setImageResource(R.mipmap.ic_pay);
                viewHodler.btn_right.setVisibility(View.INVISIBLE);
                viewHodler.state_tv.setText("已打印");
                viewHodler.btn_cancle.setVisibility(View.INVISIBLE);
                break;
            // State 5 is shown exactly as state 4 is.
            case 5:
                viewHodler.imageView.setImageResource(R.mipmap.ic_pay);
                viewHodler.state_tv.setText("已打印");
                viewHodler.btn_right.setVisibility(View.INVISIBLE);
                viewHodler.btn_cancle.setVisibility(View.INVISIBLE);
                break;
            case 6://已退款
                viewHodler.imageView.setImageResource(R.mipmap.ic_nopay);
                viewHodler.btn_right.setVisibility(View.INVISIBLE);
                viewHodler.state_tv.setText("已退款");
                viewHodler.btn_cancle.setVisibility(View.INVISIBLE);
                break;
        }
        viewHodler.id.setText(map.get("id"));    //设置1.订单号
        // docCount is shown as-is with a fixed suffix, so a missing key prints "null" before the
        // suffix.
        viewHodler.docCount.setText(map.get("docCount") + "份文档");    //设置2.文档份数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // createdAt is read as milliseconds since the epoch and formatted as a day in the device's
        // time zone; for example, 0 becomes 1970-01-01 in UTC.
        String createtime = sdf.format(new Date(Long.parseLong(map.get("createdAt"))));
        viewHodler.createdAt.setText(createtime);//设置3.订单时间
        // The stored value is divided by 100 as a double: "1250" shows as ￥12.5 and "1200" shows
        // as ￥12.0.
        viewHodler.actualPrice.setText("￥" + (Double.parseDouble(map.get("actualPrice"))) / 100);//设置4.需要支付的钱
        viewHodler.price.setText("￥" + (Double.parseDouble(map.get("price"))) / 100);//设置4.使用的钱
        // The handler keeps the state parsed in this bind, and a new handler replaces it on the
        // next bind.
        viewHodler.btn_right.setOnClickListener(new View.OnClickListener() {//支付点击事件
            @Override
            public void onClick(View v) {
                if (state == 1) {//未支付
                    // The prices are passed on as the raw strings from the map, not as the divided
                    // amounts shown in the row.
                    Intent intent = new Intent(context, ModeOfPayActivity.class);
                    intent.putExtra("orderId", mList.get(position).get("id"));
                    intent.putExtra("actualPrice", mList.get(position).get("actualPrice"));
                    intent.putExtra("price", mList.get(position).get("price"));
                    context.startActivity(intent);
                } else if (state == 2) {  //申请退款
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("printOrderId", mList.get(position).get("id"));
                    String json = GsonUtils.getGson().toJson(map);
                    NetUtils.post(Api.ACTION.USER_REFUND, json, new NetUtils.NetCompleteCallBack() {
                        @Override
                        public void onNetCompleted(int action, ResultMsg msg) {
                            try {
                                // Only a result of 1 counts as success. Any other value shows no
                                // message, and a missing result key is caught and printed.
                                if (msg.jsonObject.getInt("result")==1){//申请退款成功
                                    MToast.show(context,"申请退款成功");
                                    // The row position goes to the owner; this adapter changes no
                                    // data itself.
                                    callBackInterface.onListViewItemWidgetClick(position);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, context);
                }
            }
        });
        //取消订单
        viewHodler.btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id is appended as a path segment, so id "42" gives "/42". Success is
                // read the same way as for refunds.
                NetUtils.httpDelete(Api.ACTION.USER_CANCLEORDER,"/" + mList.get(position).get("id"), new NetUtils.NetCompleteCallBack() {
                    @Override
                    public void onNetCompleted(int action, ResultMsg msg) {
                        try {
                            if (msg.jsonObject.getInt("result")==1){
                                MToast.show(context,"取消订单成功");
                                callBackInterface.onListViewItemWidgetClick(position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },context);
            }
        });
        viewHodler.image_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }

    /**
     * One holder per inflated row view, stored as the view's tag.
     */
    static class ViewHodler {
        TextView id, state_tv, actualPrice, price, createdAt, docCount;
        ImageView imageView, image_phone;
        Button btn_right, btn_cancle;
    }

}
