/*
 * Order form for printing documents. The school, building and room start from session.user, and
 * the document count comes from the "count" extra. Rows on the form open picker screens with
 * startActivityForResult, and onActivityResult writes the choices back into schoolId, buildindId
 * and printShopId. The chance toggle fetches a discount. Submitting posts these ids, the room, the
 * remark and the "tasks" extra. On success the payment screen opens with the price and the order
 * id.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.CreatePrintOrderResult;
import me.sui.arizona.model.bean.result.ErrorResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.utils.MToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePrintOrderActivity extends BaseActivity {
	private EditText remark;
	private TextView action;
	private TextView school;// 学校
	private TextView build;// 楼栋
	private TextView room;// 宿舍号
	private TextView docCount;// 文档数
	private ImageView chance;// 是否有机会
	private boolean isUsedChance = false;// 是否使用机会
	/**
	 * The three request codes are distinct and are what onActivityResult switches on.
	 */
	private final int REQUEST_BUILD = 9001;
	private final int REQUEST_ROOM = 9002;
	private final int REQUEST_SCHOOL = 9003;
	private String schoolId;
	private String buildindId;
	private String printShopId;
	/**
	 * This is replaced by the id of the first discount the server returns. createPrint sends it
	 * only while the toggle is on.
	 */
	private String discountId = "0";// 折扣

	@Override
	protected void initView() {
		action = (TextView) findViewById(R.id.createprintorder_textview_action);
		school = (TextView) findViewById(R.id.createprintorder_textview_school);
		build = (TextView) findViewById(R.id.createprintorder_textview_build);
		room = (TextView) findViewById(R.id.createprintorder_textview_room);
		docCount = (TextView) findViewById(R.id.createprintorder_textview_doccount);
		remark = (EditText) findViewById(R.id.createprintorder_edittext_remark);
		chance = (ImageView) findViewById(R.id.createprintorder_image_chance);
		// Any exception here, such as an unset school, leaves the ids null and the fields empty;
		// an unset building leaves only the building empty. printShopId is only ever set by the
		// building picker.
		try {
			schoolId = String.valueOf(session.user.getSchool().getId());
			buildindId = session.user.getBuilding() == null ? null : String.valueOf(session.user.getBuilding().getId());
			school.setText(session.user.getSchool().getName());
			build.setText(session.user.getBuilding() == null ? "" : session.user.getBuilding().getName());
			room.setText(session.user.getRoom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no "count" extra this shows 0.
		docCount.setText(getIntent().getIntExtra("count", 0) + "份文档");
		findViewById(R.id.createprintorder_image_back).setOnClickListener(this);
		findViewById(R.id.createprintorder_layout_build).setOnClickListener(this);
		chance.setOnClickListener(this);
		findViewById(R.id.createprintorder_layout_room).setOnClickListener(this);
		findViewById(R.id.createprintorder_layout_school).setOnClickListener(this);
		findViewById(R.id.createprintorder_textview_createprint).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.createprintorder_image_back:
				finish();
				break;
			case R.id.createprintorder_layout_school:
				intent.setClass(CreatePrintOrderActivity.this, EditUserInformationActivity.class);
				// The same editing screen serves both school and room. It gets its request code, a
				// title and a flag; the flag is true here and false for the room.
				intent.putExtra("requestCode", REQUEST_SCHOOL).putExtra("title", "学校").putExtra("isisNeedListView", true);
				startActivityForResult(intent, REQUEST_SCHOOL);
				break;
			case R.id.createprintorder_layout_build:
				// The check uses the school's displayed text, not schoolId.
				if(school.getText().toString().isEmpty()){
					MToast.show(CreatePrintOrderActivity.this, "请先选择学校");
					return;
				}
				intent.setClass(CreatePrintOrderActivity.this, ChooseBuildingActivity.class);
				// The school shown: the user's, or the one the school picker returned.
				intent.putExtra("schoolId", schoolId);
				startActivityForResult(intent, REQUEST_BUILD);
				break;
			case R.id.createprintorder_layout_room:
				intent.setClass(CreatePrintOrderActivity.this, EditUserInformationActivity.class);
				intent.putExtra("requestCode", REQUEST_ROOM).putExtra("title", "寝室号").putExtra("isisNeedListView", false);
				startActivityForResult(intent, REQUEST_ROOM);
				break;
			case R.id.createprintorder_image_chance:
				// Turning the toggle on requests the discount, and the response sets the label and
				// discountId. Turning it off resets the label but keeps discountId; createPrint
				// ignores it then.
				isUsedChance = !isUsedChance;
				if (isUsedChance) {
					chance.setImageResource(R.mipmap.ic_btn_open);
					NetUtils.get(Api.ACTION.GET_DISCOUNT, null,
							this, this);
				} else {
					chance.setImageResource(R.mipmap.ic_btn_close);
					action.setText("开启优惠活动");
				}
				break;
			case R.id.createprintorder_textview_createprint:
				try {
					createPrint();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

		}
	}

	private void createPrint() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// Per org.json, putting a null value removes the key. So a null printShopId or buildindId
		// is left out of the request.
		jsonObject.put("printShopId", printShopId);
		jsonObject.put("deliveryBuildingId", buildindId);
		jsonObject.put("deliveryRoom", room.getText().toString());
		// The delivery time is always sent as an empty string.
		jsonObject.put("deliveryTime", "");
		jsonObject.put("deliveryNote", remark.getText().toString());
		if (isUsedChance) {
			jsonObject.put("discountId", discountId);
		}
		// A "tasks" extra that is not a JSON array throws JSONException. onClick catches it, so no
		// request is sent.
		jsonObject.put("tasks", new JSONArray(getIntent().getStringExtra("tasks")));
		NetUtils.post(Api.ACTION.CREATE_PRINT_ORDER, jsonObject.toString(), this, this);
	}

	@Override
	public void onNetCompleted(int action, ResultMsg msg) {
		super.onNetCompleted(action, msg);
		switch (action) {
			case Api.ACTION.CREATE_PRINT_ORDER:
				try {
					// finish() removes this form, so leaving the payment screen does not return to
					// it.
					if (msg.jsonObject.getInt("result") == 1) {
						// 创建订单成功
						CreatePrintOrderResult orderResult = GsonUtils.jsonToBean(
								msg.jsonObject.getString("body"),
								CreatePrintOrderResult.class);
						Intent intent = new Intent(CreatePrintOrderActivity.this, ModeOfPayActivity.class);
						intent.putExtra("price", orderResult.getPrice());
						intent.putExtra("actualPrice", orderResult.getActualPrice());
						intent.putExtra("orderId", orderResult.getId());
						startActivity(intent);
						finish();
					} else {
						// 创建订单错误返回
						ErrorResult errorResult = GsonUtils.getGson().fromJson(msg.jsonObject.get("body").toString(), ErrorResult.class);
						MToast.show(CreatePrintOrderActivity.this, errorResult.getErrorDescription());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Api.ACTION.GET_DISCOUNT:
				try {
					if (msg.jsonObject.getInt("result") == 1) {
						// The body must be an array, and only its first discount is used. An empty
						// array throws JSONException. discountId and the label then stay as they
						// were, even though the toggle shows on.
						JSONObject obj = new JSONArray(msg.jsonObject
								.getString("body")).getJSONObject(0);
						discountId = obj.getString("id");
						this.action.setText(obj.getString("name"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_createprintorder;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_BUILD:

				// An empty buildName means the user left the picker without choosing. In that case
				// the current building and ids stay.
				if (!data.getStringExtra("buildName").isEmpty()) {
					build.setText(TextUtils.equals("", data.getStringExtra("buildName")) ? build.getText() : data.getStringExtra("buildName"));
					// 获取printShopId用于创建订单
					printShopId = data.getStringExtra("printShopId");
					//获取buildingId用于创建订单
					buildindId = data.getStringExtra("buildId");
				}

				break;
			case REQUEST_ROOM:
				// An empty "information" keeps the room already shown.
				room.setText(TextUtils.equals("", data.getStringExtra("information")) ? room.getText() : data.getStringExtra("information"));
				break;
			case REQUEST_SCHOOL:
				// An empty "information" means no school was chosen, so nothing changes.
				if (!data.getStringExtra("information").isEmpty()) {
					schoolId = data.getStringExtra("chooseId");
					// Also written into a set school of session.user; chooseId must parse as an
					// int. The building picker queries schoolId. A building of the previous
					// school no longer applies, so it has to be picked again.
					if (session.user.getSchool() != null) {
						session.user.getSchool().setId(Integer.parseInt(schoolId));
					}
					school.setText(data.getStringExtra("information"));
					build.setText("");
					buildindId = null;
					printShopId = null;
				}
				break;
			default:
				break;
		}

	}
}
