/*
 * Shows a received screen image full-screen, lets the user draw over it with a pen, highlighter or
 * eraser, and sends each stroke, pen setting and undo, redo, clear or refresh action to a remote
 * screen through CommTask. onCreate wires the toolbar, the long-press settings popups and the
 * DrawView listener. setBackground sizes DrawView to fit the image and builds mInvertMatrix, which
 * sendAirNoteLine then uses to turn view coordinates into remote-screen coordinates. Undo history,
 * tool choice, widths and colors are static fields, so every instance of the dialog shares them,
 * and onStop clears the history. When CommTask reports feature-list support and an AirNote version
 * of at least 3.0, history steps hold path lists; otherwise they hold bitmap snapshots, while the
 * clear action and the initial step store both.
 */
package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.airnote.DrawView;
import com.obnebex.novovueapp.airnote.HistoryPath;
import com.obnebex.novovueapp.airnote.HistoryStep;
import com.obnebex.novovueapp.airnote.Point;
import com.obnebex.novovueapp.airnote.Step;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.util.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AirNoteDialog extends Dialog {

	/* Variable */
	public static final String TAG = AirNoteDialog.class.getSimpleName();
	
	public static float version = 2.0f;
	
	public static int airnoteState = 21;
	public static int airnoteUserId = -1;
	public static int airnoteCurrAnnotator = -2;
	/**
	 * The image currently shown behind the drawing. setBackground assigns it after recycling the
	 * previous drawable's bitmap, and the save handler draws the annotations onto a copy of it.
	 */
	public static Bitmap airnoteBitmap = null;

	/**
	 * Encoded image bytes from the constructor. When non-null, onCreate decodes them as a new
	 * background and records a first history step. When null, it reuses airnoteBitmap and rescales
	 * the existing history instead.
	 */
	private byte[] mImageData = null;
	/**
	 * Maps DrawView-local coordinates to the remote screen's pixel coordinates. It is rebuilt on
	 * every non-null setBackground call, so strokes are only mapped correctly after a background
	 * has been set.
	 */
	private Matrix mInvertMatrix = new Matrix();

	/* View */
	private AirNoteDialog mDialog;
	private DrawView mDrawView;
	/**
	 * The settings popup that is open, or null when none is open. Each dismiss listener sets it
	 * back to null. The color click listeners return early while it is null, and the pen
	 * long-press uses it to avoid opening a second popup.
	 */
	private PopupWindow mSettingWindow;
	private CommTask m_commTask;
	private ImageView m_img_back;
	private ImageView m_img_menu;
	private ImageView m_img_downloading_icon;
	private ImageView m_img_uploading_icon;
	private AnimationDrawable m_img_downloading_icon_animation;
	private AnimationDrawable m_img_uploading_icon_animation;
	private PopupWindow m_menu_window = null;
	private LinearLayout m_share_airnote_layout;
	private LinearLayout m_menu_send_screen_layout;
	private LinearLayout m_menu_screenshot_layout;
	private LinearLayout m_save_airnote_layout;

	/**
	 * Posts the delayed task that re-enables the refresh button. refreshAirNoteImage cancels that
	 * task when a new image arrives first.
	 */
	private Handler mRefreshTimerHandler = new Handler();

	/* Activity */
	private final FileExplorerActivity mActivity;

	/* Toolbar constants */
	public static final int TOOL_ID_UNDO = 1;
	public static final int TOOL_ID_REDO = 2;
	public static final int TOOL_ID_PEN = 3;
	public static final int TOOL_ID_HIGHLIGHTER = 4;
	public static final int TOOL_ID_ERASER = 5;
	public static final int TOOL_ID_CLEAR = 6;
	public static final int TOOL_ID_REFRESH = 7;
	/**
	 * Static, so the chosen tool outlives the dialog. The last line of onCreate reapplies it to
	 * DrawView and the remote side.
	 */
	private static int mToolId = TOOL_ID_PEN;

	/**
	 * Sixteen ARGB colors. Index i is the color of swatch SETTING_COLOR_VIEW_IDS[i], so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] COLOR_VALUES = new int[]{
			-66048,
			-418816,
			-65536,
			-65324,
			-5636328,
			-10438330,
			-6029113,
			-10408831,
			-16747716,
			-16748545,
			-15316814,
			-15465096,
			-263173,
			-7105645,
			-16777216,
			-7117259
	};
	
	private static final int[] SETTING_COLOR_VIEW_IDS = new int[] {
		R.id.note_toolbar_setting_color_0, R.id.note_toolbar_setting_color_1,
		R.id.note_toolbar_setting_color_2, R.id.note_toolbar_setting_color_3,
		R.id.note_toolbar_setting_color_4, R.id.note_toolbar_setting_color_5,
		R.id.note_toolbar_setting_color_6, R.id.note_toolbar_setting_color_7,
		R.id.note_toolbar_setting_color_8, R.id.note_toolbar_setting_color_9,
		R.id.note_toolbar_setting_color_10, R.id.note_toolbar_setting_color_11,
		R.id.note_toolbar_setting_color_12, R.id.note_toolbar_setting_color_13,
		R.id.note_toolbar_setting_color_14, R.id.note_toolbar_setting_color_15
	};
	
	/* Setting */
	private static float mStrokeWidthDp1 = 1;
	/**
	 * Pen and highlighter start with palette entries 9 and 5. Swatches are preselected by
	 * comparing against these values exactly.
	 */
	private static int mPenColor1 = COLOR_VALUES[9];
	private static float mStrokeWidthDp2 = 9;
	private static int mPenColor2 = COLOR_VALUES[5];
	private static float mStrokeWidthDp3 = 12;
	/**
	 * These are the widths reported to the remote side. The seek bars set both copies to the same
	 * value. onCreate's rescale path multiplies only the mStrokeWidthDp fields by the fit scale,
	 * so these copies stay unscaled.
	 */
	private static float mRvaStrokeWidthDp1 = mStrokeWidthDp1;
	private static float mRvaStrokeWidthDp2 = mStrokeWidthDp2;
	private static float mRvaStrokeWidthDp3 = mStrokeWidthDp3;
	
	/**
	 * Shared history of drawing states, walked by preStep/nextStep for undo and redo. It is
	 * static, so it is only emptied by onStop.
	 */
	private static HistoryStep mHistoryStep = new HistoryStep(5);


	/**
	 * The context is cast to FileExplorerActivity, so any other Context type throws
	 * ClassCastException here.
	 */
	public AirNoteDialog(Context context, byte[] imageData) {
		super(context, R.style.full_screen_dialog);
		mImageData = imageData;
		mActivity = (FileExplorerActivity) context;
	}
	
	/**
	 * Lifecycle method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
		
		mDialog = this;

		setContentView(R.layout.dialog_airnote);
		// The layout is forced to full width and height so the note area computed in setBackground
		// from the screen size matches the visible space.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		m_commTask = CommTask.getInstance();

		m_img_back = (ImageView) this.findViewById(R.id.img_back);
		m_img_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Sends a synthetic back key-down through the dialog, so it reaches onKeyDown and
				// sends the same leave notification as the hardware back key.
				KeyEvent key_event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(key_event);
			}
		});

		m_img_downloading_icon = (ImageView) this.findViewById(R.id.img_downloading_icon);
		m_img_uploading_icon = (ImageView) this.findViewById(R.id.img_uploading_icon);

		m_img_downloading_icon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mActivity.showDownloadListDialog();
			}
		});
		
		m_img_uploading_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mActivity.showUploadingProgressDialog();
			}
		});
		
		m_img_menu = (ImageView) this.findViewById(R.id.img_menu);
		m_img_menu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showMenu();
			}
		});

		initMenu();

		// Translates toolbar view ids into TOOL_ID_* values. All toolbar actions then run through
		// onToolbarClick.
		View.OnClickListener toolbarListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.dialog_airnote_toolbar_undo:
					onToolbarClick(TOOL_ID_UNDO);
					break;
				case R.id.dialog_airnote_toolbar_redo:
					onToolbarClick(TOOL_ID_REDO);
					break;
				case R.id.dialog_airnote_toolbar_pen:
					onToolbarClick(TOOL_ID_PEN);
					break;
				case R.id.dialog_airnote_toolbar_highlighter:
					onToolbarClick(TOOL_ID_HIGHLIGHTER);
					break;
				case R.id.dialog_airnote_toolbar_eraser:
					onToolbarClick(TOOL_ID_ERASER);
					break;
				case R.id.dialog_airnote_toolbar_clear:
					onToolbarClick(TOOL_ID_CLEAR);
					break;
				case R.id.dialog_airnote_toolbar_refresh:
					onToolbarClick(TOOL_ID_REFRESH);
					break;
				}
			}
		};

		// Handles long presses on the pen, highlighter and eraser. Each case first activates that
		// tool, then opens a popup that edits its width and, except for the eraser, its color.
		final View.OnLongClickListener toolbarLongListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				switch(v.getId()) {
				case R.id.dialog_airnote_toolbar_eraser: {
					onToolbarClick(TOOL_ID_ERASER);

					View settingView = View.inflate(mActivity, R.layout.note_toolbar_setting, null);
					// The tool id is stored as the popup's tag. The color listeners read it back
					// to decide which color field to update.
					settingView.setTag(TOOL_ID_ERASER);

					for(int i = 0; i < SETTING_COLOR_VIEW_IDS.length; i ++) {
						View colorView = settingView.findViewById(SETTING_COLOR_VIEW_IDS[i]);
						// The eraser has no color, so all sixteen swatches are hidden and only the
						// width control remains.
						colorView.setVisibility(View.GONE);
					}

					final ImageView ivStrokeImage = (ImageView) settingView.findViewById(R.id.note_toolbar_setting_width_image);
					ViewGroup.LayoutParams layoutParams = ivStrokeImage.getLayoutParams();
					layoutParams.width = Math.round(Utils.dpToPx(mStrokeWidthDp3));
					layoutParams.height = Math.round(Utils.dpToPx(mStrokeWidthDp3));
					ivStrokeImage.setLayoutParams(layoutParams);

					final GradientDrawable gdStrokeImage = (GradientDrawable) ivStrokeImage.getDrawable();
					gdStrokeImage.setSize((int) Utils.dpToPx(mStrokeWidthDp3), (int) Utils.dpToPx(mStrokeWidthDp3));
					// The eraser preview is a black dot whose diameter shows the eraser width.
					gdStrokeImage.setColor(0xFF000000);

					SeekBar etWidth = (SeekBar) settingView.findViewById(R.id.note_toolbar_setting_width_seek);
					// Seek bar progress is width minus one, so progress 0 means 1dp. A width of
					// 12dp shows as progress 11, and rounding applies if a rescale made the width
					// fractional.
					etWidth.setProgress(Math.round(mStrokeWidthDp3 - 1));
					etWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
							// Updates both the local width and the width reported to the remote
							// side. The new width only takes effect when the popup is dismissed
							// and onToolbarClick runs again.
							mStrokeWidthDp3 = mRvaStrokeWidthDp3 = progress + 1;

							ViewGroup.LayoutParams layoutParams = ivStrokeImage.getLayoutParams();
							layoutParams.width = Math.round(Utils.dpToPx(mStrokeWidthDp3));
							layoutParams.height = Math.round(Utils.dpToPx(mStrokeWidthDp3));
							ivStrokeImage.setLayoutParams(layoutParams);

							gdStrokeImage.setSize((int) Utils.dpToPx(mStrokeWidthDp3), (int) Utils.dpToPx(mStrokeWidthDp3));
						}

						@Override
						public void onStartTrackingTouch(SeekBar arg0) {}

						@Override
						public void onStopTrackingTouch(SeekBar arg0) {}
					});

					mSettingWindow = new PopupWindow(settingView, (int) Utils.dpToPx(118), (int) Utils.dpToPx(120), true);
					mSettingWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							mSettingWindow = null;
							// Reapplying the tool on dismiss pushes the edited width to DrawView
							// and sends the new pen info, since changing the seek bar alone does
							// neither.
							onToolbarClick(TOOL_ID_ERASER);
						}
					});
					// Giving the popup a background lets touches outside it dismiss it, which in
					// turn triggers the dismiss listener above.
					mSettingWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
					mSettingWindow.showAsDropDown(v, (int) Utils.dpToPx(-30), 0);
					break;
				}
				case R.id.dialog_airnote_toolbar_highlighter: {
					onToolbarClick(TOOL_ID_HIGHLIGHTER);

					View.OnClickListener settingClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Returns early if the popup has already been dismissed, so a late
							// click cannot touch a popup that no longer exists.
							if(mSettingWindow == null) return;

							int setToolId = (int) mSettingWindow.getContentView().getTag();

							switch(arg0.getId()) {
							case R.id.note_toolbar_setting_color_0:
							case R.id.note_toolbar_setting_color_1:
							case R.id.note_toolbar_setting_color_2:
							case R.id.note_toolbar_setting_color_3:
							case R.id.note_toolbar_setting_color_4:
							case R.id.note_toolbar_setting_color_5:
							case R.id.note_toolbar_setting_color_6:
							case R.id.note_toolbar_setting_color_7:
							case R.id.note_toolbar_setting_color_8:
							case R.id.note_toolbar_setting_color_9:
							case R.id.note_toolbar_setting_color_10:
							case R.id.note_toolbar_setting_color_11:
							case R.id.note_toolbar_setting_color_12:
							case R.id.note_toolbar_setting_color_13:
							case R.id.note_toolbar_setting_color_14:
							case R.id.note_toolbar_setting_color_15:
								// Clears every swatch's selection and then selects only the
								// clicked one. Its palette index i is used for both the preview
								// dot and the stored color.
								for(int i = 0; i < SETTING_COLOR_VIEW_IDS.length; i ++) {
									View colorView = mSettingWindow.getContentView().findViewById(SETTING_COLOR_VIEW_IDS[i]);
									colorView.setSelected(false);
									if(SETTING_COLOR_VIEW_IDS[i] == arg0.getId()) {
										colorView.setSelected(true);

										final ImageView ivStrokeImage = (ImageView) mSettingWindow.getContentView().findViewById(R.id.note_toolbar_setting_width_image);
										final GradientDrawable gdStrokeImage = (GradientDrawable) ivStrokeImage.getDrawable();
										gdStrokeImage.setColor(COLOR_VALUES[i]);

										// The tag set when the popup was built decides the target
										// field. A pen popup writes mPenColor1 and a highlighter
										// popup writes mPenColor2.
										if(setToolId == TOOL_ID_PEN) {
											mPenColor1 = COLOR_VALUES[i];
										}else if(setToolId == TOOL_ID_HIGHLIGHTER) {
											mPenColor2 = COLOR_VALUES[i];
										}
									}
								}
								break;
							}
						}
					};

					View settingView = View.inflate(mActivity, R.layout.note_toolbar_setting, null);
					settingView.setTag(TOOL_ID_HIGHLIGHTER);

					for(int i = 0; i < SETTING_COLOR_VIEW_IDS.length; i ++) {
						View colorView = settingView.findViewById(SETTING_COLOR_VIEW_IDS[i]);
						colorView.setOnClickListener(settingClickListener);
						// Preselects the swatch whose palette color equals the current highlighter
						// color.
						if(COLOR_VALUES[i] == mPenColor2) {
							colorView.setSelected(true);
						}
					}

					final ImageView ivStrokeImage = (ImageView) settingView.findViewById(R.id.note_toolbar_setting_width_image);
					ViewGroup.LayoutParams layoutParams = ivStrokeImage.getLayoutParams();
					layoutParams.width = Math.round(Utils.dpToPx(mStrokeWidthDp2));
					layoutParams.height = Math.round(Utils.dpToPx(mStrokeWidthDp2));
					ivStrokeImage.setLayoutParams(layoutParams);

					final GradientDrawable gdStrokeImage = (GradientDrawable) ivStrokeImage.getDrawable();
					gdStrokeImage.setSize((int) Utils.dpToPx(mStrokeWidthDp2), (int) Utils.dpToPx(mStrokeWidthDp2));
					gdStrokeImage.setColor(mPenColor2);

					SeekBar etWidth = (SeekBar) settingView.findViewById(R.id.note_toolbar_setting_width_seek);
					etWidth.setProgress(Math.round(mStrokeWidthDp2 - 1));
					etWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
							mStrokeWidthDp2 = mRvaStrokeWidthDp2 = progress + 1;

							ViewGroup.LayoutParams layoutParams = ivStrokeImage.getLayoutParams();
							layoutParams.width = Math.round(Utils.dpToPx(mStrokeWidthDp2));
							layoutParams.height = Math.round(Utils.dpToPx(mStrokeWidthDp2));
							ivStrokeImage.setLayoutParams(layoutParams);

							gdStrokeImage.setSize((int) Utils.dpToPx(mStrokeWidthDp2), (int) Utils.dpToPx(mStrokeWidthDp2));
						}

						@Override
						public void onStartTrackingTouch(SeekBar arg0) {}

						@Override
						public void onStopTrackingTouch(SeekBar arg0) {}
					});

					// The pen and highlighter popups are wider than the eraser's (240dp against
					// 118dp) because they also show the color grid. They are shifted further left
					// to stay under the button.
					mSettingWindow = new PopupWindow(settingView, (int) Utils.dpToPx(240), (int) Utils.dpToPx(120), true);
					mSettingWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							mSettingWindow = null;
							onToolbarClick(TOOL_ID_HIGHLIGHTER);
						}
					});
					mSettingWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
					mSettingWindow.showAsDropDown(v, (int) Utils.dpToPx(-104), 0);
					break;
				}
				case R.id.dialog_airnote_toolbar_pen: {
					// Unlike the other two cases, the pen case does nothing while any settings
					// popup is already open.
					if(mSettingWindow != null) {
						break;
					}
					
					onToolbarClick(TOOL_ID_PEN);

					View.OnClickListener settingClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if(mSettingWindow == null) return;

							int setToolId = (int) mSettingWindow.getContentView().getTag();

							switch(arg0.getId()) {
							case R.id.note_toolbar_setting_color_0:
							case R.id.note_toolbar_setting_color_1:
							case R.id.note_toolbar_setting_color_2:
							case R.id.note_toolbar_setting_color_3:
							case R.id.note_toolbar_setting_color_4:
							case R.id.note_toolbar_setting_color_5:
							case R.id.note_toolbar_setting_color_6:
							case R.id.note_toolbar_setting_color_7:
							case R.id.note_toolbar_setting_color_8:
							case R.id.note_toolbar_setting_color_9:
							case R.id.note_toolbar_setting_color_10:
							case R.id.note_toolbar_setting_color_11:
							case R.id.note_toolbar_setting_color_12:
							case R.id.note_toolbar_setting_color_13:
							case R.id.note_toolbar_setting_color_14:
							case R.id.note_toolbar_setting_color_15:
								for(int i = 0; i < SETTING_COLOR_VIEW_IDS.length; i ++) {
									View colorView = mSettingWindow.getContentView().findViewById(SETTING_COLOR_VIEW_IDS[i]);
									colorView.setSelected(false);
									if(SETTING_COLOR_VIEW_IDS[i] == arg0.getId()) {
										colorView.setSelected(true);

										final ImageView ivStrokeImage = (ImageView) mSettingWindow.getContentView().findViewById(R.id.note_toolbar_setting_width_image);
										final GradientDrawable gdStrokeImage = (GradientDrawable) ivStrokeImage.getDrawable();
										gdStrokeImage.setColor(COLOR_VALUES[i]);

										if(setToolId == TOOL_ID_PEN) {
											mPenColor1 = COLOR_VALUES[i];
										}else if(setToolId == TOOL_ID_HIGHLIGHTER) {
											mPenColor2 = COLOR_VALUES[i];
										}
									}
								}
								break;
							}
						}
					};

					View settingView = View.inflate(mActivity, R.layout.note_toolbar_setting, null);
					settingView.setTag(TOOL_ID_PEN);

					for(int i = 0; i < SETTING_COLOR_VIEW_IDS.length; i ++) {
						View colorView = settingView.findViewById(SETTING_COLOR_VIEW_IDS[i]);
						colorView.setOnClickListener(settingClickListener);
						if(COLOR_VALUES[i] == mPenColor1) {
							colorView.setSelected(true);
						}
					}

					final ImageView ivStrokeImage = (ImageView) settingView.findViewById(R.id.note_toolbar_setting_width_image);
					ViewGroup.LayoutParams layoutParams = ivStrokeImage.getLayoutParams();
					layoutParams.width = Math.round(Utils.dpToPx(mStrokeWidthDp1));
					layoutParams.height = Math.round(Utils.dpToPx(mStrokeWidthDp1));
					ivStrokeImage.setLayoutParams(layoutParams);

					final GradientDrawable gdStrokeImage = (GradientDrawable) ivStrokeImage.getDrawable();
					gdStrokeImage.setSize((int) Utils.dpToPx(mStrokeWidthDp1), (int) Utils.dpToPx(mStrokeWidthDp1));
					gdStrokeImage.setColor(mPenColor1);

					SeekBar etWidth = (SeekBar) settingView.findViewById(R.id.note_toolbar_setting_width_seek);
					etWidth.setProgress(Math.round(mStrokeWidthDp1 - 1));
					etWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
							mStrokeWidthDp1 = mRvaStrokeWidthDp1 = progress + 1;

							ViewGroup.LayoutParams layoutParams = ivStrokeImage.getLayoutParams();
							layoutParams.width = Math.round(Utils.dpToPx(mStrokeWidthDp1));
							layoutParams.height = Math.round(Utils.dpToPx(mStrokeWidthDp1));
							ivStrokeImage.setLayoutParams(layoutParams);

							gdStrokeImage.setSize((int) Utils.dpToPx(mStrokeWidthDp1), (int) Utils.dpToPx(mStrokeWidthDp1));
						}

						@Override
						public void onStartTrackingTouch(SeekBar arg0) {}

						@Override
						public void onStopTrackingTouch(SeekBar arg0) {}
					});

					mSettingWindow = new PopupWindow(settingView, (int) Utils.dpToPx(240), (int) Utils.dpToPx(120), true);
					mSettingWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							mSettingWindow = null;
							onToolbarClick(TOOL_ID_PEN);
						}
					});
					mSettingWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));
					mSettingWindow.showAsDropDown(v, (int) Utils.dpToPx(-104), 0);
					break;
				}
				}
				// Returning true consumes the long press, so Android does not also deliver a
				// normal click to toolbarListener.
				return true;
			}
		};

		mDrawView = (DrawView) findViewById(R.id.dialog_airnote_draw);
		// Only one of the two callbacks records history in each mode. onStrokeAdded snapshots a
		// bitmap per stroke in bitmap mode, and onStepAdded stores the path list in path mode.
		mDrawView.setOnDrawChangedListener(new DrawView.OnDrawChangedListener() {
			
			@Override
			public void onStrokeAdded(HistoryPath historyPath) {
				Log.i(TAG, "[onStrokeAdded]");

				if(!(m_commTask.isSupportFeatureList() && m_commTask.getAirNoteVersion() >= 3.0)) {
					mHistoryStep.addStep(null, getStepBitmap());
					updateToolbar();
				}

				// Every finished stroke is sent to the remote side, whichever history mode is
				// active.
				sendAirNoteLine(historyPath);
			}

			@Override
			public void onStepAdded(ArrayList<HistoryPath> historyPaths) {
				Log.i(TAG, "[onStepAdded]");

				if(m_commTask.isSupportFeatureList() && m_commTask.getAirNoteVersion() >= 3.0) {
					mHistoryStep.addStep(historyPaths, null);
					updateToolbar();
				}
			}
		});

		findViewById(R.id.dialog_airnote_toolbar_undo).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_redo).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_pen).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_highlighter).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_eraser).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_clear).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_refresh).setOnClickListener(toolbarListener);
		findViewById(R.id.dialog_airnote_toolbar_pen).setOnLongClickListener(toolbarLongListener);
		findViewById(R.id.dialog_airnote_toolbar_highlighter).setOnLongClickListener(toolbarLongListener);
		findViewById(R.id.dialog_airnote_toolbar_eraser).setOnLongClickListener(toolbarLongListener);

		if(mImageData != null) {
			// setBackground must run before the first step is recorded, because it sizes DrawView
			// and creates the bitmap that getStepBitmap copies.
			setBackground(BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length));

			mHistoryStep.addStep(mDrawView.getPaths(), getStepBitmap());

			// With a fresh image, the reported widths are reset to the current local widths.
			mRvaStrokeWidthDp1 = mStrokeWidthDp1;
			mRvaStrokeWidthDp2 = mStrokeWidthDp2;
			mRvaStrokeWidthDp3 = mStrokeWidthDp3;
		}else {
			/* Scale bitmap and paths */
			RectF src = new RectF(0, 0, DrawView.getDrawWidth(), DrawView.getsDrawHeight());
			setBackground(airnoteBitmap);
			// src is read before setBackground and limit after it, so the matrix maps the draw
			// size reported before the background was reapplied to the size reported after it.
			RectF limit = new RectF(0, 0, DrawView.getDrawWidth(), DrawView.getsDrawHeight());
			float[] src_p = new float[9];
			Matrix matrix = new Matrix();
			matrix.setRectToRect(src, limit, Matrix.ScaleToFit.CENTER);
			// With a uniform center fit, src_p[0] (the x scale) is the single scale factor. For
			// example, an old draw width of 1000 and a new width of 800 give 0.8.
			matrix.getValues(src_p);

			if(m_commTask.isSupportFeatureList() && m_commTask.getAirNoteVersion() >= 3.0) {
				float[] dst = new float[2];
				// Path mode rebuilds every path in every step. Each point is mapped through the
				// matrix, and the stroke width is multiplied by the same scale so lines keep their
				// look relative to the image.
				for(Step step:mHistoryStep.getStepList()) {
					ArrayList<HistoryPath> historyPaths = new ArrayList<HistoryPath>();
					for(HistoryPath historyPath:step.paths) {
						ArrayList<Point> points = new ArrayList<Point>();
						for(Point point:historyPath.getPoints()) {
							Utils.mapPoints(dst, matrix, point.x, point.y);
							points.add(new Point(dst[0], dst[1]));
						}
						HistoryPath newHistoryPath = new HistoryPath(points, historyPath.getPaint());
						newHistoryPath.setPaintWidth(newHistoryPath.getPaintWidth() * src_p[0]);
						// A new Paint is generated after the width change, presumably so the
						// stored paint reflects the new width.
						newHistoryPath.generatePaint();
						historyPaths.add(newHistoryPath);
					}
					step.paths = historyPaths;
				}
				
				mDrawView.setPaths(mHistoryStep.currStep().paths);
			}else {
				for(Step step:mHistoryStep.getStepList()) {
					// Bitmap mode instead resamples each stored snapshot to the new draw size.
					step.bitmap = Utils.scaleBitmap(step.bitmap, DrawView.getDrawWidth(), DrawView.getsDrawHeight());
				}

				mDrawView.setBitmap(mHistoryStep.currStep().bitmap);
			}
			
			// Scales the local tool widths by the same factor. With scale 0.8, a 9dp highlighter
			// becomes 7.2dp, while mRvaStrokeWidthDp2 keeps the unscaled value for the remote
			// side.
			mStrokeWidthDp1 *= src_p[0];
			mStrokeWidthDp2 *= src_p[0];
			mStrokeWidthDp3 *= src_p[0];
		}

		// Reapplies the current tool so DrawView's paint, the toolbar state and the remote pen
		// info all match after setup.
		onToolbarClick(getToolId());
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "[onStart]");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "[onStop]");

		// Popups are dismissed before DrawView is released, because their dismiss listeners call
		// onToolbarClick, which still configures DrawView.
		if(mSettingWindow != null) {
			mSettingWindow.dismiss();
		}

		if (m_menu_window != null) {
			m_menu_window.dismiss();
		}

		mDrawView.release();
		// Passing null recycles the current background bitmap and sets airnoteBitmap to null.
		// setBackground returns before any resizing.
		setBackground(null);

		mHistoryStep.clear();
		
		super.onStop();
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) { 

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// On back, command 97 with argument 1 and this user's id goes to the connection
			// manager. Default key handling then continues.
			m_commTask.sendCmdToConnectionMgr(97, m_commTask.getMyUserID(), 1);
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initMenu () {
		View view = mActivity.getLayoutInflater().inflate(R.layout.menu_in_airnote, null);
		// The menu popup is built once here and reused by showMenu. Every item dismisses it before
		// acting.
		m_menu_window = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		m_menu_window.setOutsideTouchable(true);
		m_menu_window.setBackgroundDrawable(new BitmapDrawable(null, ""));

		m_share_airnote_layout = (LinearLayout) view.findViewById(R.id.share_airnote_layout);
		m_menu_send_screen_layout = (LinearLayout) view.findViewById(R.id.send_screen_layout);
		m_menu_screenshot_layout = (LinearLayout) view.findViewById(R.id.screenshot_layout);
		m_save_airnote_layout = (LinearLayout) view.findViewById(R.id.save_airnote_layout);


		m_menu_send_screen_layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				m_menu_window.dismiss();
				mActivity.sendScreen();
			}
		});

		m_menu_screenshot_layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				m_menu_window.dismiss();
				mActivity.saveScreenshot(false);
			}
		});

		m_share_airnote_layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				m_menu_window.dismiss();
				// Sharing sends command 97 with argument 8 through the connection manager and does
				// nothing locally.
				m_commTask.sendCmdToConnectionMgr(97, m_commTask.getMyUserID(), 8);
			}
		});

		m_save_airnote_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				m_menu_window.dismiss();

				Bitmap finalBitmap = null;
				try {
	            	File root = new File(FileExplorerActivity.group_share_folder);
	            	// The file is named from the current time with second precision, for example
	            	// 2020-01-02-03-04-05.png, inside the group share folder.
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
					String date = sdf.format(Calendar.getInstance().getTime());
		            File imageFile = new File(root, date + ".png");
		            imageFile.getParentFile().mkdirs();

					// Works on a mutable copy of the background so the shown image is not altered.
					finalBitmap = airnoteBitmap.copy(airnoteBitmap.getConfig(), true);
					RectF src = new RectF(0, 0, DrawView.getDrawWidth(), DrawView.getsDrawHeight());
					RectF limit = new RectF(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
					Matrix matrix = new Matrix();
					// The matrix scales the annotation layer from the draw size up to the image's
					// size. For a 800x450 draw area on a 1920x1080 image, the scale is 2.4.
					matrix.setRectToRect(src, limit, Matrix.ScaleToFit.CENTER);
					Canvas cv = new Canvas(finalBitmap);
					cv.drawBitmap(mDrawView.getHistoryBitmap(), matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

					Utils.writeBitmap(imageFile, finalBitmap);
					finalBitmap.recycle();

					mActivity.showSaveSuccessDialog(null);
					mActivity.galleryAddPic(mActivity, imageFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					if (finalBitmap != null && !finalBitmap.isRecycled()) {
						finalBitmap.recycle();
					}
					Toast.makeText(mActivity, R.string.airnote_save_failed, Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private void showMenu() {
		if (m_menu_window != null) {
			m_menu_window.showAsDropDown(m_img_menu);
			// Dims the content behind the menu while it is open.
			FileExplorerActivity.dimBehind(m_menu_window);
		}
	}

	/**
	 * Central dispatcher for toolbar actions. It updates DrawView and the static history,
	 * refreshes the toolbar state, then tells the remote side through CommTask.
	 */
	private void onToolbarClick(int id) {
		Log.i(TAG, "[onToolbarClick] id = " + id);

		switch(id) {
		case TOOL_ID_UNDO:
			Step step = mHistoryStep.preStep();
			// preStep returns null when there is no earlier step. In that case nothing is redrawn
			// or sent.
			if(step == null) break;

			// Restores the stored paths in path mode, or the stored snapshot in bitmap mode,
			// matching how onCreate's listener recorded them.
			if(m_commTask.isSupportFeatureList() && m_commTask.getAirNoteVersion() >= 3.0) {
				mDrawView.setPaths(step.paths);
			}else {
				mDrawView.setBitmap(step.bitmap);
			}

			updateToolbar();

			// Undo and redo send only a command (6 and 7) without a payload, so the remote side
			// keeps its own history in step with this one.
			m_commTask.airnoteSocketClient.sendData(97, m_commTask.getMyUserID(), 6, 0, null);

			break;
		case TOOL_ID_REDO:
			step = mHistoryStep.nextStep();
			if(step == null) break;

			if(m_commTask.isSupportFeatureList() && m_commTask.getAirNoteVersion() >= 3.0) {
				mDrawView.setPaths(step.paths);
			}else {
				mDrawView.setBitmap(step.bitmap);
			}

			updateToolbar();

			m_commTask.airnoteSocketClient.sendData(97, m_commTask.getMyUserID(), 7, 0, null);

			break;
		case TOOL_ID_PEN:
			setToolId(TOOL_ID_PEN);
			mDrawView.setPaintWidthDp(mStrokeWidthDp1);
			mDrawView.setPaintColor(mPenColor1);
			// The pen draws fully opaque, and the remote side also receives alpha 255.
			mDrawView.setPaintAlpha(255);
			updateToolbar();

			sendAirNotePenInfo(Utils.dpToPx(mRvaStrokeWidthDp1), mPenColor1, 255);
			break;
		case TOOL_ID_HIGHLIGHTER:
			setToolId(TOOL_ID_HIGHLIGHTER);
			mDrawView.setPaintWidthDp(mStrokeWidthDp2);
			mDrawView.setPaintColor(mPenColor2);
			// The highlighter draws locally with alpha 102, but the value 170 is sent to the
			// remote side.
			mDrawView.setPaintAlpha(102);
			updateToolbar();

			sendAirNotePenInfo(Utils.dpToPx(mRvaStrokeWidthDp2), mPenColor2, 170);
			break;
		case TOOL_ID_ERASER:
			setToolId(TOOL_ID_ERASER);
			mDrawView.setErasePaintWidthDp(mStrokeWidthDp3);
			mDrawView.setPaintAlpha(1);  // Do not set zero
			updateToolbar();

			// The eraser reports color 0 and alpha 0 to the remote side. Its width comes from the
			// eraser's reported width.
			sendAirNotePenInfo(Utils.dpToPx(mRvaStrokeWidthDp3), 0, 0);
			break;
		case TOOL_ID_CLEAR:
			mDrawView.clearDraw();

			// After clearing, the empty state is stored as a new step, so the clear can be undone
			// like a stroke.
			mHistoryStep.addStep(mDrawView.getPaths(), getStepBitmap());
			
			updateToolbar();

			m_commTask.airnoteSocketClient.sendData(97, m_commTask.getMyUserID(), 5, 0, null);
			break;
		case TOOL_ID_REFRESH:
			// Refresh asks for a new image through both the connection manager (11) and the
			// AirNote socket (4). The button stays disabled until refreshAirNoteImage runs or 4000
			// ms pass.
			m_commTask.sendCmdToConnectionMgr(97, m_commTask.getMyUserID(), 11);
			m_commTask.airnoteSocketClient.sendData(97, m_commTask.getMyUserID(), 4, 0, null);

			findViewById(R.id.dialog_airnote_toolbar_refresh).setEnabled(false);

			// Re-enable the refresh button if no new image arrives in time
			mRefreshTimerHandler.removeCallbacksAndMessages(null);
			mRefreshTimerHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					findViewById(R.id.dialog_airnote_toolbar_refresh).setEnabled(true);
				}
			}, 4000);
			
			break;
		}
	}

	private void updateToolbar() {
		findViewById(R.id.dialog_airnote_toolbar_pen).setSelected(getToolId() == TOOL_ID_PEN);
		findViewById(R.id.dialog_airnote_toolbar_highlighter).setSelected(getToolId() == TOOL_ID_HIGHLIGHTER);
		findViewById(R.id.dialog_airnote_toolbar_eraser).setSelected(getToolId() == TOOL_ID_ERASER);
		
		// Undo is enabled only when index > 0, and redo only when index < size - 1. With 3 steps
		// at index 2, undo is on and redo off; with 1 step at index 0, both are off. The mask
		// views cover each button whenever it is disabled.
		findViewById(R.id.dialog_airnote_toolbar_undo).setEnabled(mHistoryStep.getIndex() > 0);
		findViewById(R.id.dialog_airnote_toolbar_undo_mask).setVisibility(mHistoryStep.getIndex() > 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.dialog_airnote_toolbar_redo).setEnabled(mHistoryStep.getIndex() < mHistoryStep.getSize() - 1);
		findViewById(R.id.dialog_airnote_toolbar_redo_mask).setVisibility(mHistoryStep.getIndex() < mHistoryStep.getSize() - 1 ? View.GONE : View.VISIBLE);
	}

	private static void setToolId(int id) {
		mToolId = id;
	}

	private static int getToolId() {
		return mToolId;
	}

	private void setBackground(Bitmap bitmap) {
		ImageView ivBackground = (ImageView) findViewById(R.id.dialog_airnote_background);
		// The previous background's bitmap is recycled before the new one is shown. Anything still
		// holding that old bitmap must not draw it afterwards.
		Utils.recycleBitmapDrawable((BitmapDrawable) ivBackground.getDrawable());

		airnoteBitmap = bitmap;
		ivBackground.setImageBitmap(airnoteBitmap);
		if(bitmap == null) return;

		int noteWidths = (int) Utils.dpToPx(mActivity.getResources().getConfiguration().screenWidthDp);
		// The note area is the full screen width by the screen height minus 100dp, all in pixels.
		int noteHeights = (int) Utils.dpToPx(mActivity.getResources().getConfiguration().screenHeightDp) - (int) Utils.dpToPx(100);
		Log.i(TAG, "[setBackground] noteWidth = " + noteWidths + ", noteHeight = " + noteHeights);
		
		Matrix matrix = new Matrix();
		RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF limit = new RectF(0, 0, noteWidths, noteHeights);
		matrix.setRectToRect(src, limit, Matrix.ScaleToFit.CENTER);
		// Center-fitting the image into the note area gives the rectangle where DrawView is placed
		// and sized. DrawView's drawing bitmap is then recreated at that size.
		matrix.mapRect(limit, src);

		ViewGroup.LayoutParams layoutParams = mDrawView.getLayoutParams();
		layoutParams.width = Math.round(limit.width());
		layoutParams.height = Math.round(limit.height());
		mDrawView.setX(limit.left);
		mDrawView.setY(limit.top);
		mDrawView.setLayoutParams(layoutParams);
		mDrawView.createBitmap(layoutParams.width, layoutParams.height);
		
		limit.offset(-limit.left, -limit.top);
		// After moving limit to the origin, matrix maps image pixels to DrawView-local pixels,
		// ignoring the view's offset on screen.
		matrix.setRectToRect(src, limit, Matrix.ScaleToFit.CENTER);

		// Maps view coordinates to the remote screen's coordinates
		Matrix deviceMatrix = new Matrix();
		deviceMatrix.setRectToRect(src, new RectF(0, 0, m_commTask.getRvaRealScreenWidth(), m_commTask.getRvaRealScreenHeight()), Matrix.ScaleToFit.CENTER);

		matrix.invert(mInvertMatrix);
		// The result is inverse(image to view) followed by image to remote screen. With a
		// 2000x1000 image, a 1000x500 view and a 1920x1080 remote screen, the device scale is 0.96
		// with a 60px top margin, so view point (500,250) maps to (960,540).
		mInvertMatrix.postConcat(deviceMatrix);
	}

	private Bitmap getStepBitmap() {
		// Stores an immutable copy, so later strokes on DrawView's history bitmap do not change a
		// recorded step.
		return mDrawView.getHistoryBitmap().copy(mDrawView.getHistoryBitmap().getConfig(), false);
	}

	/**
	 * Builds a 10-byte payload of five big-endian shorts: width x 1.5 x 100, red, green, blue and
	 * alpha. It is sent as command 1.
	 */
	private void sendAirNotePenInfo(float widthPx, int color, int alpha) {
		byte[] data = new byte[10];
		
		// Only the first two bytes of each 4-byte buffer are copied, which are where putShort
		// writes. A width of 3.0px gives 450, stored as bytes 0x01 0xC2. Widths above about
		// 218.4px exceed 32767 and wrap when cast to short.
		byte[] dataTemp = ByteBuffer.allocate(4).putShort((short) (int) ((float) (widthPx * 1.5) * 100)).array();
		System.arraycopy(dataTemp, 0, data, 0, 2);
		
		// Each color channel (0 to 255) takes two bytes. Red 255 is stored as 0x00 0xFF.
		dataTemp = ByteBuffer.allocate(4).putShort((short)Color.red(color)).array();
		System.arraycopy(dataTemp, 0, data, 2, 2);
		
		dataTemp = ByteBuffer.allocate(4).putShort((short)Color.green(color)).array();
		System.arraycopy(dataTemp, 0, data, 4, 2);
		
		dataTemp = ByteBuffer.allocate(4).putShort((short)Color.blue(color)).array();
		System.arraycopy(dataTemp, 0, data, 6, 2);
		
		dataTemp = ByteBuffer.allocate(4).putShort((short)alpha).array();
		System.arraycopy(dataTemp, 0, data, 8, 2);

		m_commTask.airnoteSocketClient.sendData(97, m_commTask.getMyUserID(), 1, 0, data);

	}

	/**
	 * Sends one stroke as 4 bytes per point (x then y), each a big-endian short in remote-screen
	 * pixels. A path with no points sends an empty payload.
	 */
	private void sendAirNoteLine(HistoryPath historyPath) {
		byte[] xyNumData = new byte[historyPath.getPoints().size() * 4];
		
		float[] dst = new float[2];
		
		for(int i = 0; i < historyPath.getPoints().size(); i ++) {

			// Maps each point through mInvertMatrix. The casts below then truncate toward zero, so
			// (960.7, 540.2) is sent as 960 and 540, that is 0x03C0 and 0x021C.
			Utils.mapPoints(dst, mInvertMatrix, historyPath.getPoints().get(i).x, historyPath.getPoints().get(i).y);

			byte[] dataTemp = ByteBuffer.allocate(2).putShort((short)dst[0]).array();
			System.arraycopy(dataTemp, 0, xyNumData, i * 4, 2);
			
			dataTemp = ByteBuffer.allocate(2).putShort((short)dst[1]).array();
			System.arraycopy(dataTemp, 0, xyNumData, i * 4 + 2, 2);
		}

		m_commTask.airnoteSocketClient.sendData(97, m_commTask.getMyUserID(), 2, 0, xyNumData);
	}

	public void refreshAirNoteImage(byte[] screenImgData) {
		// The new background resizes DrawView and recreates its bitmap, so the current history
		// step is redrawn onto it afterwards in whichever mode is active.
		setBackground(BitmapFactory.decodeByteArray(screenImgData, 0, screenImgData.length));

		if(m_commTask.isSupportFeatureList() && m_commTask.getAirNoteVersion() >= 3.0) {
			mDrawView.setPaths(mHistoryStep.currStep().paths);
		}else {
			mDrawView.setBitmap(mHistoryStep.currStep().bitmap);
		}
		
		// A received image ends the refresh wait. The pending re-enable task is cancelled and the
		// button is enabled at once.
		mRefreshTimerHandler.removeCallbacksAndMessages(null);
		findViewById(R.id.dialog_airnote_toolbar_refresh).setEnabled(true);
	}

	public Bitmap getScreenshot() {
		View aView = getWindow().getDecorView().getRootView();
		aView.setDrawingCacheEnabled(true);
		// Copies the drawing cache before disabling it, because disabling the cache releases the
		// cache bitmap.
		Bitmap screenShot = Bitmap.createBitmap(aView.getDrawingCache());
		aView.setDrawingCacheEnabled(false);
		return screenShot;
	}

	public void showDownloadingIcon() {
		
		if(this.m_img_downloading_icon != null) {
			m_img_downloading_icon.setVisibility(View.VISIBLE);
			// Loads the animation resource each time the icon is shown, then starts the resulting
			// AnimationDrawable.
			m_img_downloading_icon.setImageResource(R.anim.downloading_icon_anim);
		}
		m_img_downloading_icon_animation = (AnimationDrawable) m_img_downloading_icon.getDrawable();
		m_img_downloading_icon_animation.start();
		
	}

	public void hideDownloadingIcon() {
		// Stops the animation before hiding the icon. Both null checks allow calling this before
		// the icon was ever shown.
		if(this.m_img_downloading_icon_animation != null) {
			m_img_downloading_icon_animation.stop();
		}
		if(this.m_img_downloading_icon != null) {
			m_img_downloading_icon.setVisibility(View.GONE);
		}
	}

	public void showUploadingIcon () {
		m_img_uploading_icon.setVisibility(View.VISIBLE);
		// Same sequence as the downloading icon, but without a null check, so it expects onCreate
		// to have already looked up the view.
		m_img_uploading_icon.setImageResource(R.anim.uploading_icon_anim);
		m_img_uploading_icon_animation = (AnimationDrawable) m_img_uploading_icon.getDrawable();
		m_img_uploading_icon_animation.start();
	}

	public void hideUploadingIcon () {
		if(this.m_img_uploading_icon_animation != null) {
			m_img_uploading_icon_animation.stop();
		}
		if(this.m_img_uploading_icon != null) {
			m_img_uploading_icon.setVisibility(View.GONE);			
		}
	}
	
	public static float getAvailVersion() {
		// Returns 3.0, the same version threshold at which this dialog switches to path-based
		// history.
		return 3.0f;
	}

}
