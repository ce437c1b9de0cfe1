/*
 * Shows a full-screen dialog listing received web pages through a UrlAdapter that is supplied
 * later through updateAdapter. Header icons switch between browsing and three selection modes
 * (adapter type 1 add bookmark, 2 share, 3 delete) by toggling icon visibility and a subtitle and
 * then refreshing the adapter. The back icon in selection mode returns to type 0, while the other
 * back icon dismisses the dialog. Deleting all pages and reading the screen size are left to the
 * owning FileExplorerActivity. getScreenshot captures the dialog window as a bitmap.
 */
package com.obnebex.novovueapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.adapter.UrlAdapter;
import com.obnebex.novovueapp.network.CommTask;

public class BrowseReceivedUrlDialog extends Dialog {

    /**
     * Set in onCreate and used by the back-to-web listener to dismiss this dialog.
     */
    private BrowseReceivedUrlDialog mDialog;

    private ImageView img_garbage, img_back_web, img_back_received_list,  img_menu;

    private ListView m_listview_received_url;
    private LinearLayout m_layout_no_webpages;
    private View m_root_layout;
    private TextView m_text_sub_title;
    private FileExplorerActivity mActivity;

    /**
     * Null until updateAdapter has run after onCreate, which is why every mode switch checks it
     * first.
     */
    private UrlAdapter mUrlAdapter;

    String LOG_TAG = "BrowseReceivedUrlDialog";

    public BrowseReceivedUrlDialog(Context context) {
        super(context, R.style.full_screen_dialog);
        // The context must be a FileExplorerActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (FileExplorerActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialog = this;
        setContentView(R.layout.dialog_received_url_list);
        // Stretches the dialog window to the full screen, on top of the full_screen_dialog style.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        m_root_layout = findViewById(R.id.root_layout);
        m_text_sub_title = (TextView)findViewById(R.id.text_sub_title);

        img_menu = (ImageView)findViewById(R.id.img_menu);
        img_garbage = (ImageView)findViewById(R.id.img_garbage);
        // The garbage icon is shown only in delete mode, when the clear menu item reveals it; a
        // tap leaves confirmation to the activity.
        img_garbage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mActivity.showConfirmClearAllWebpage();
            }
        });

        img_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenuReceivedUrl(img_menu);
            }
        });

        img_back_web = (ImageView)findViewById(R.id.img_back_web);
        img_back_received_list = (ImageView)findViewById(R.id.img_back_received_list);
        // Leaves a selection mode: it restores the browse icons, hides the delete icon and
        // subtitle, and puts the adapter back to type 0.
        img_back_received_list.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click on img_back_received_list");
                img_back_web.setVisibility(View.VISIBLE);
                img_back_received_list.setVisibility(View.GONE);
                img_menu.setVisibility(View.VISIBLE);
                img_garbage.setVisibility(View.GONE);

                hideSubTitle();

                if (mUrlAdapter != null) {
                    mUrlAdapter.setType(0);
                    mUrlAdapter.notifyDataSetChanged();
                }
            }
        });

        // In browse mode this icon closes the whole dialog.
        img_back_web.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        m_layout_no_webpages = (LinearLayout)findViewById(R.id.layout_no_webpages);
        m_listview_received_url = (ListView)findViewById(R.id.listview_received_url);

            // Sizes the root view to the activity's reported screen size, overriding the layout
            // file's own sizing.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    mActivity.getScreenWidth(),
                    mActivity.getScreenHeight());

            m_root_layout.setLayoutParams(param);
    }

    /**
     * The title must not be null, because equals is called on it.
     */
    public void showSubTitle(String title){
        m_text_sub_title.setVisibility(View.VISIBLE);
        m_text_sub_title.setText(title);

        // The colour is chosen by comparing the text with the delete prompt: that prompt gets
        // orange with white text, and every other title gets title_tab_blue with black text.
        if (title.equals(mActivity.getResources().getString(R.string.select_a_web_page_to_delete))){
            m_text_sub_title.setBackgroundColor(mActivity.getResources().getColor(R.color.orange));
            m_text_sub_title.setTextColor(mActivity.getResources().getColor(R.color.white));
        }else{
            m_text_sub_title.setBackgroundColor(mActivity.getResources().getColor(R.color.title_tab_blue));
            m_text_sub_title.setTextColor(mActivity.getResources().getColor(R.color.black));
        }

    }

    public void hideSubTitle(){
        m_text_sub_title.setVisibility(View.GONE);
    }

    public void showMenuReceivedUrl(ImageView view){

        // Each tap on the menu icon inflates a new popup, so every listener below closes over that
        // popup instance.
        View popview = this.getLayoutInflater().inflate(R.layout.menu_received_url, null);
        final PopupWindow popupWindow = new PopupWindow(
                popview,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));

        popupWindow.showAsDropDown(view);


        // Called after showAsDropDown, so the popup is already showing when dimBehind runs.
        FileExplorerActivity.dimBehind(popupWindow);

        final LinearLayout add_bookmark_layout = (LinearLayout)popview.findViewById(R.id.add_bookmark_layout);
        final LinearLayout share_layout = (LinearLayout)popview.findViewById(R.id.share_layout);
        LinearLayout clear_bookmark_layout = (LinearLayout)popview.findViewById(R.id.clear_bookmark_layout);
        // Enters add-bookmark mode, type 1; unlike the share and delete items, it sets the
        // subtitle even when no adapter is set.
        add_bookmark_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click menu add_bookmark_layout");


                img_menu.setVisibility(View.GONE);
                img_back_received_list.setVisibility(View.VISIBLE);
                img_back_web.setVisibility(View.GONE);
                showSubTitle(mActivity.getResources().getString(R.string.select_a_web_page_to_add_bookmark));

                if (mUrlAdapter != null) {
                    mUrlAdapter.setType(1);
                    mUrlAdapter.notifyDataSetChanged();
                }
                popupWindow.dismiss();
            }
        });


        // getEdition is read only when isNovoCast is true, because of the short-circuit; a match
        // on either condition hides the share item.
        if (CommTask.getInstance().isX100() ||
                (CommTask.getInstance().isNovoCast() && CommTask.getInstance().getEdition().contains("TW1")))
            share_layout.setVisibility(View.GONE);

        // Enters share mode, type 2; the subtitle appears only when an adapter is set.
        share_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click menu share_layout");


                img_menu.setVisibility(View.GONE);
                img_back_received_list.setVisibility(View.VISIBLE);
                img_back_web.setVisibility(View.GONE);


                if (mUrlAdapter != null) {
                    showSubTitle(mActivity.getResources().getString(R.string.select_a_web_page_to_share));

                    mUrlAdapter.setType(2);
                    mUrlAdapter.notifyDataSetChanged();
                }
                popupWindow.dismiss();
            }
        });
        // Enters delete mode, type 3, and is the only item that also shows the garbage icon.
        clear_bookmark_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click menu clear_bookmark_layout");

                img_menu.setVisibility(View.GONE);
                img_back_received_list.setVisibility(View.VISIBLE);
                img_back_web.setVisibility(View.GONE);
                img_garbage.setVisibility(View.VISIBLE);


                if (mUrlAdapter != null) {
                    showSubTitle(mActivity.getResources().getString(R.string.select_a_web_page_to_delete));

                    mUrlAdapter.setType(3);
                    mUrlAdapter.notifyDataSetChanged();
                }
                popupWindow.dismiss();
            }
        });
    }

    public void updateAdapter(UrlAdapter adapter){
        // Before onCreate has found the list view, the adapter is not stored and nothing changes.
        if (m_listview_received_url == null) {
            if (m_listview_received_url != null && m_layout_no_webpages != null) {
                m_layout_no_webpages.setVisibility(View.VISIBLE);
                m_listview_received_url.setVisibility(View.GONE);
            }
        }else {
            mUrlAdapter = adapter;

            if (m_listview_received_url != null && m_layout_no_webpages != null){
                // The adapter is attached before its count is read; a count above zero shows the
                // list, otherwise the empty-state layout is shown.
                m_listview_received_url.setAdapter(mUrlAdapter);
                if (mUrlAdapter.getCount() > 0) {
                    m_listview_received_url.setVisibility(View.VISIBLE);
                    m_layout_no_webpages.setVisibility(View.GONE);
                }else {
                    m_listview_received_url.setVisibility(View.GONE);
                    m_layout_no_webpages.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public Bitmap getScreenshot(){
        View v = this.getWindow().getDecorView();
        v = v.getRootView();
        // createBitmap runs while the cache is enabled, because disabling it afterwards drops the
        // cache bitmap.
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bmp;
    }
}
