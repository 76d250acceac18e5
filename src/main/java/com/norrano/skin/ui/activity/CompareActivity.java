/*
 * Shows two of a customer's skin analysis records side by side, each with a chosen analysis
 * category. onCreate binds the views, builds one popup for picking a record and one for picking a
 * category, and requests the customer's analysed records. Clicking a time label opens the record
 * popup and clicking a type label opens the category popup, while anchorLeft tells which side the
 * choice applies to. selectRecord and showAnalysis then read analysisList and load that side's
 * images.
 */
package com.norrano.skin.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norrano.skin.R;
import com.norrano.skin.ui.widget.CompareImageView;

import app.common.base.util.AppUtil;
import app.net.http.HttpClient;
import app.ui.callback.CompareChoiceListener;
import app.ui.callback.CompareSelectListener;
import app.ui.callback.RightImageTouchListener;
import app.ui.callback.LeftImageTouchListener;
import app.ui.callback.CompareCallback;
import app.ui.popup.ListPopup;
import app.util.ResourceUtils;
import app.util.AppUtils;
import app.image.loader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareActivity extends BaseActivity implements  View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	@BindView(R.id.back_btn)
	public ImageView backBtn;

	@BindView(R.id.left_bg_iv)
	public ImageView leftBgIv;
	@BindView(R.id.left_type_tv)
	public TextView leftTypeTv;
	@BindView(R.id.left_img_iv)
	public CompareImageView leftImgIv;
	@BindView(R.id.left_time_tv)
	public TextView leftTimeTv;
	@BindView(R.id.right_bg_iv)
	public ImageView rightBgIv;
	@BindView(R.id.right_type_tv)
	public TextView rightTypeTv;
	@BindView(R.id.right_img_iv)
	public CompareImageView rightImgIv;
	@BindView(R.id.right_time_tv)
	public TextView rightTimeTv;

	@BindView(R.id.table_switch)
	public Switch tableSwitch;

	public ListPopup leftPopup;
	public ListPopup rightPopup;

	/**
	 * Order matters: position i in the category popup, built from rightNames in this same order,
	 * maps to analysisKeys[i] in showAnalysis.
	 */
	public String[] analysisKeys = new String[]{
			"skin_type", "pockmark", "spot", "wrinkle", "pore", "blackhead", "dark_circle", "color",
			"sensitive", "uv_spot", "pigment", "acne", "collagen"
	};

	public List<Map> analysisList = new ArrayList<>();

	/**
	 * Index into analysisList of the record on each side; it is -1 until selectRecord sets it, and
	 * showAnalysis needs it set.
	 */
	public int leftIndex = -1;
	public int rightIndex = -1;

	/**
	 * Category index used on both sides; 0 starts at skin_type.
	 */
	public int selectedType = 0;
	public List<String> leftNames = new ArrayList<>();
	public List<String> rightNames = new ArrayList<>();

	/**
	 * Set by onClick before a popup opens, to tell which side the popup's choice is for; popupX
	 * and popupY keep where the popup was shown.
	 */
	public boolean anchorLeft = false;
	public int popupX = 0;
	public int popupY = 0;

	public static final String TAG = CompareActivity.class.getName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrast_layout);

		ButterKnife.bind(this, this.getWindow().getDecorView());

		// Index 2 of the compound drawables is the right-hand one, resized here to 17 × 12 dp, so
		// each of these four labels needs a right drawable in the layout.
		Drawable rightType[]= rightTypeTv.getCompoundDrawables();
		rightType[2].setBounds(0,0, AppUtil.dpToPx(this,17),
				AppUtil.dpToPx(this,12));
		rightTypeTv.setCompoundDrawables(rightType[0],rightType[1],
				rightType[2],rightType[3]);
		rightTypeTv.setOnClickListener(this);

		Drawable rightTime[]= rightTimeTv.getCompoundDrawables();
		rightTime[2].setBounds(0,0, AppUtil.dpToPx(this,17),
				AppUtil.dpToPx(this,12));
		rightTimeTv.setCompoundDrawables(rightTime[0],rightTime[1],
				rightTime[2],rightTime[3]);
		rightTimeTv.setOnClickListener(this);


		Drawable leftType[]= leftTypeTv.getCompoundDrawables();
		leftType[2].setBounds(0,0, AppUtil.dpToPx(this,17),
				AppUtil.dpToPx(this,12));
		leftTypeTv.setCompoundDrawables(leftType[0],leftType[1],
				leftType[2],leftType[3]);
		leftTypeTv.setOnClickListener(this);


		Drawable leftTime[]= leftTimeTv.getCompoundDrawables();
		leftTime[2].setBounds(0,0, AppUtil.dpToPx(this,17),
				AppUtil.dpToPx(this,12));
		leftTimeTv.setCompoundDrawables(leftTime[0],leftTime[1],
				leftTime[2],leftTime[3]);
		leftTimeTv.setOnClickListener(this);

		tableSwitch.setOnCheckedChangeListener(this);

		backBtn.setOnClickListener(this);

		// Category labels come from string resources named service_ plus the key, for example
		// service_pore.
		for (String key : analysisKeys) {
			rightNames.add(ResourceUtils.getStringByName(this, "service_" + key));
		}

		leftPopup = new ListPopup(this, leftNames, AppUtil.dpToPx(this, 80), ViewGroup.LayoutParams.WRAP_CONTENT);
		leftPopup.listener = new CompareChoiceListener(this);

		rightPopup = new ListPopup(this, rightNames, AppUtil.dpToPx(this, 75), ViewGroup.LayoutParams.WRAP_CONTENT);
		rightPopup.listener = new CompareSelectListener(this);

		leftImgIv.setOnTouchImageViewListener(new RightImageTouchListener(this));
		rightImgIv.setOnTouchImageViewListener(new LeftImageTouchListener(this));

		String customerId = getIntent().getStringExtra("customer_id");

		// Asks for up to 10 records that have analyses; a missing customer_id extra is
		// concatenated as the text null.
		HttpClient.get("/skinSrv/analysis/customerList?has_analysis=1&page_size=10&customer_id=" + customerId,
				null, new CompareCallback(this), HashMap.class);
	}

	public final void showAnalysis(int i, boolean flag) {
		int recordIndex = flag ? leftIndex : rightIndex;
		Map map = (Map)analysisList.get(recordIndex).get("analysis");
		String key = analysisKeys[i];
		Map typeMap;
		// typeMap is the category's own map when the record's analysis has that key, and otherwise
		// the analysis map itself.
		if (map.containsKey(key)) {
			typeMap = (Map)map.get(key);
		} else {
			typeMap = map;
		}
		String filename = (String)typeMap.get("filename");
		String secondImage = null;
		// Only a PNG main image gets a second image, read from the top-level analysis map rather
		// than typeMap; for example, acne with a .png file reads filename_blue, and other keys
		// read filename.
		if (!AppUtils.isBlank(filename) && filename.endsWith(".png")) {
			String filenameKey = "filename";
			if (fileNameKeys.containsKey(key)) {
				filenameKey = fileNameKeys.get(key);
			}
			secondImage = (String)map.get(filenameKey);
		}
		// flag true means the left side.
		if (flag) {
			leftImgIv.reset();
			leftTypeTv.setText(ResourceUtils.getStringByName(this, "service_" + key));
			ImageLoader.loadImage(this, leftImgIv, filename, secondImage);
		} else {
			rightImgIv.reset();
			ImageLoader.loadImage(this, rightImgIv, filename, secondImage);
			rightTypeTv.setText(ResourceUtils.getStringByName(this, "service_" + key));
		}
	}

	public final void selectRecord(int i, boolean flag) {
		Map map = analysisList.get(i);
		String crt_time;
		if (flag) {
			leftIndex = i;
			crt_time=(String)map.get("crt_time");
			crt_time=AppUtils.formatDate(crt_time, "GMT+8");
			// Keeps characters 5 to 15 of the formatted time; for a yyyy-MM-dd HH:mm:ss string
			// that is MM-dd HH:mm, and a shorter result throws.
			leftTimeTv.setText(crt_time.substring(5, 16));
		} else {
			rightIndex = i;
			crt_time=(String)map.get("crt_time");
			crt_time=AppUtils.formatDate(crt_time, "GMT+8");
			rightTimeTv.setText(crt_time.substring(5, 16));
		}
		// Reloads this side's image for the current category with the newly chosen record.
		showAnalysis(selectedType, flag);
	}

	/**
	 * As an instance initialiser it is filled at construction, before onCreate or any showAnalysis
	 * call, even though it appears after them.
	 */
	public Map<String, String> fileNameKeys = new HashMap<String, String>() {
		{
			put("acne", "filename_blue");
			put("red_area", "filename_red");
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
		// Either way both images are reset; the switch only shows or hides the background images,
		// and INVISIBLE keeps their layout space.
		if (flag) {
			leftImgIv.reset();
			rightImgIv.reset();
			leftBgIv.setVisibility(View.VISIBLE);
			rightBgIv.setVisibility(View.VISIBLE);
		} else {
			leftImgIv.reset();
			rightImgIv.reset();
			leftBgIv.setVisibility(View.INVISIBLE);
			rightBgIv.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		int ai[] = new int[2];
		view.getLocationOnScreen(ai);
		if (view.getId() == R.id.back_btn) {
			finish();
		} else if (view.getId() == R.id.left_time_tv) {
			anchorLeft = true;
			// measure(0, 0) passes UNSPECIFIED specs, so the popup reports its natural height.
			// Subtracting that height from the label's screen y places the popup just above the
			// label; for example, a label at y 900 with a 300-pixel popup shows it at y 600.
			leftPopup.popupWindow.getContentView().measure(0, 0);
			popupX = ai[0];
			popupY = ai[1] - leftPopup.popupWindow.getContentView().getMeasuredHeight();
			leftPopup.popupWindow.showAtLocation(view, 0, popupX, popupY);
		} else if (view.getId() == R.id.right_time_tv) {
			anchorLeft = false;
			leftPopup.popupWindow.getContentView().measure(0, 0);
			popupX = ai[0];
			popupY = ai[1] - leftPopup.popupWindow.getContentView().getMeasuredHeight();
			leftPopup.popupWindow.showAtLocation(view, 0, popupX, popupY);
		} else if (view.getId() == R.id.left_type_tv) {
			anchorLeft = true;
			rightPopup.popupWindow.getContentView().measure(0, 0);
			popupX = ai[0];
			popupY = ai[1] - rightPopup.popupWindow.getContentView().getMeasuredHeight();
			rightPopup.popupWindow.showAtLocation(view, 0, popupX, popupY);
		} else if (view.getId() == R.id.right_type_tv) {
			anchorLeft = false;
			rightPopup.popupWindow.getContentView().measure(0, 0);
			popupX = ai[0];
			popupY = ai[1] - rightPopup.popupWindow.getContentView().getMeasuredHeight();
			rightPopup.popupWindow.showAtLocation(view, 0, popupX, popupY);
		}
	}
}
