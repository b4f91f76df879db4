/*
 * Lists the buildings of the school passed in the "schoolId" extra and lets the user pick one. The
 * list is fetched once when the screen opens. A tap on an active row records its name, id and
 * print shop id. Leaving by the back view or the back key returns those three values in the result
 * intent. They are empty strings if nothing was picked.
 */
package me.sui.arizona.ui.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.Api;
import me.sui.arizona.model.bean.result.BuildingResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;
import me.sui.arizona.ui.adapter.BuildingAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseBuildingActivity extends BaseActivity {
	private ListView listView;
	private BuildingAdapter buildingAdapter;
	private List<BuildingResult> mList;
	/**
	 * List position of the last picked row; starts at row 0, before any row is marked.
	 */
	private int location = 0;
	private String buildName = "";
	private String buildId = "";
	private String printShopId = "";
	private int requsetCode;

	@Override
	protected void initView() {
		mList = new ArrayList<>();
		buildingAdapter = new BuildingAdapter(mList, ChooseBuildingActivity.this);

		findViewById(R.id.choosebuild_back).setOnClickListener(this);
		findViewById(R.id.choosebuild_textview).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.choosebuild_listview);
		listView.setAdapter(buildingAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// "actived" is stored as a string and parsed here. Only rows equal to 1 can be
				// picked, and a non-numeric value throws NumberFormatException.
				if (Integer.parseInt(mList.get(position).getActived()) == 1) {
					// The adapter moves the mark from the previously chosen row to this one.
					location = position;
					buildingAdapter.setChosen(location);
					buildId = mList.get(position).getId();
					printShopId = mList.get(position).getPrintshopId();
					buildName = mList.get(position).getName();
				}
			}
		});
		initDada();
	}

	private void initDada() {
		Map<String, String> map = new HashMap<>();
		map.put("schoolId", getIntent().getStringExtra("schoolId"));
		NetUtils.get(Api.ACTION.User_CHOOSEBUILD, map, this, this, getIntent().getStringExtra("schoolId"));
	}

	@Override
	public void onNetCompleted(int action, ResultMsg msg) {
		super.onNetCompleted(action, msg);
		try {
			// Any result other than 1 leaves the list as it was.
			if (msg.jsonObject.getInt("result") == 1) {
				JSONArray jsonArray = new JSONArray(msg.jsonObject.getString(
						"body"));
				JSONObject object;
				BuildingResult buildingResult;
				// Every field is read with getString. A row missing any key throws JSONException,
				// which ends the loop before the adapter is notified.
				for (int i = 0; i < jsonArray.length(); i++) {
					object = jsonArray.getJSONObject(i);
					buildingResult = new BuildingResult();
					buildingResult.setName(object.getString("name"));
					buildingResult.setActived(object.getString("actived"));
					buildingResult.setCreatedAt(object.getString("createdAt"));
					buildingResult.setGrade(object.getString("grade"));
					buildingResult.setId(object.getString("id"));
					buildingResult.setMajor(object.getString("major"));
					buildingResult.setPrintshopId(object.getString("printshopId"));
					buildingResult.setSchoolId(object.getString("schoolId"));
					buildingResult.setUpdatedAt(object.getString("updatedAt"));

					// The list is never cleared, so each successful response appends to it.
					mList.add(buildingResult);

				}
				buildingAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_choosebuilding;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the back view and this text view use this listener, so every other click means
		// back. List rows go through the item listener instead.
		if (v.getId() == R.id.choosebuild_textview) {
			startActivity(new Intent(ChooseBuildingActivity.this,
					WebActivity.class).putExtra("url", "http://m.printshop.example/register/?source=ANDROID").putExtra("title", "注册楼长"));
		} else {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here. Otherwise the default handling would finish the screen
		// without setting the result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 处理返回逻辑
	 */
	private void back() {
		// The launching intent is reused as the result data, so its own extras, such as
		// "schoolId", go back to the caller too.
		Intent intent = getIntent();
		intent.putExtra("buildName", buildName);
		intent.putExtra("buildId", buildId);
		intent.putExtra("printShopId", printShopId);
		// The result code is the launcher's "requestCode" extra, or 0 when it is absent.
		// CreatePrintOrderActivity sends no such extra for this screen and dispatches on its own
		// request code.
		requsetCode = getIntent().getIntExtra("requestCode", 0);
		ChooseBuildingActivity.this.setResult(requsetCode,
                intent);
		ChooseBuildingActivity.this.finish();
	}
}
