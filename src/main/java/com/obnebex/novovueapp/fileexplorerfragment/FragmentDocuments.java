/*
 * Shows the document files found on external storage in a grid or a list, narrowed to one folder,
 * a group-share folder or a search term, and opens a chosen file. getAllDocument builds
 * mDocumentList from a MediaStore query by MIME type plus a scan of the Download folder.
 * filterFolder or showAll then picks the paths to show into m_filterList, and sortData sorts them
 * and hands them to setData, which rebuilds both adapters. Every click, long click and search
 * works on m_filterList by position, so it must always be the list most recently given to setData.
 * Folder, path and tab state live in the host activity, which lets onCreateView restore the
 * previous view.
 */
package com.obnebex.novovueapp.fileexplorerfragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnebex.novovueapp.FileExplorerActivity;
import com.obnebex.novovueapp.R;
import com.obnebex.novovueapp.adapter.DocumentAdapter;
import com.obnebex.novovueapp.adapter.ListviewAdapter;
import com.obnebex.novovueapp.network.CommTask;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Stack;

public class FragmentDocuments extends Fragment {
    private final static String LOG_TAG = "FragmentDocuments";
    /**
     * Every readable document path from the last getAllDocument call. showAll and filterFolder
     * pick from it, and it changes only in onCreateView and updateDocumentList.
     */
    private ArrayList<String> mDocumentList;
    private RelativeLayout m_relativelayout_search;
    private EditText m_edit_search;
    /**
     * Folder the view is filtered to. A null value means all documents are shown, which showAll
     * sets and filterFolder treats as "show all".
     */
    private String m_current_folder;
    private View m_view_toolbar_shadow;
    private LinearLayout m_linearlayout_sub_title;
    private LinearLayout m_linearlayout_groupshare;
    private LinearLayout m_no_documents_layout;                // layout to show no documents
    /**
     * Paths currently bound to the grid and list adapters, indexed by adapter position in every
     * click handler. showAll points it at mDocumentList itself, not at a copy.
     */
    private ArrayList<String> m_filterList;
    private GridView m_document_grid;
    private ListView m_document_list;
    private DocumentAdapter m_grid_adapter;
    private ListviewAdapter m_list_adapter;
    private TextView m_text_document;
    private TextView m_text_groupshare;
    private FileExplorerActivity mActivity;
    private ImageView m_img_delete_search;
    private TextView m_text_cancel;
    private SwipyRefreshLayout mSwipeRefreshLayoutGrid;
    private SwipyRefreshLayout mSwipeRefreshLayoutList;
    private ArrayList<File> mSelectFileList;
    /**
     * Scroll positions recorded when scrolling stops. They are reapplied after a pull-to-refresh
     * and by updatePosition, so rebinding the adapters does not lose the user's place.
     */
    private int mFirstVisiblePositionOfGrid;
    private int mFirstVisiblePositionOfList;
    /**
     * Snapshot of m_filterList taken in showSearchField. Each keystroke filters this snapshot
     * again, so deleting characters widens the results back out.
     */
    private ArrayList<String> m_original_list;
    /**
     * Parent folders of existing documents. The LinkedHashSet drops duplicates but keeps
     * first-seen order, and the set is rebuilt on every title click.
     */
    private LinkedHashSet<String> mFolderSet;
    /**
     * Holds the documents-tab folder while the group-share tab is active, so that the documents
     * tab click can return to it.
     */
    private String m_temp_folder;
    /**
     * Single shared instance that newInstance hands out. The search cancel handler also passes it
     * to hideKeyboardFromFragment.
     */
    private static FragmentDocuments mFragment;
    private final int MAX_COUNT_DOWN_SECOND = 15;
    /**
     * Raw stack of folder paths used by pushStack and popStack. Stack.pop throws
     * EmptyStackException when the stack is empty, so check getStackSize before calling popStack.
     */
    Stack mFolderPathStack = new Stack();


    public FragmentDocuments() {

    }

    /**
     * Creates the fragment on first use and returns that same object on every later call.
     */
    public static FragmentDocuments newInstance() {
        if (mFragment == null) {
            mFragment = new FragmentDocuments();
        }
        Log.i(LOG_TAG, "onCreateView document newInstance this:" + mFragment);
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView document this:" + mFragment);
        // The cast requires the host to be a FileExplorerActivity; any other host throws
        // ClassCastException here. The calls after it set up the activity's toolbar for this page.
        mActivity = (FileExplorerActivity) getActivity();
        mActivity.saveLastFragment("FragmentDocuments");
        mActivity.showTitleFolder();
        mActivity.showDrawer();
        mActivity.hideToolbarWebNavigation();
        mActivity.hideBrowserTitle();
        Log.i(LOG_TAG, "showBackMainPage 8");
        mActivity.showBackMainPage();
        mActivity.hideQrCode();
        mActivity.updateTitleFolder(mActivity.getString(R.string.all_documents), false);
        // The folder picker opens only when the dropdown icon is visible and documents exist.
        // Files that were deleted since the query are skipped, so their folders do not appear. For
        // example, /a/x.pdf, /a/y.doc and /b/z.txt give the set {/a, /b}.
        mActivity.m_linearLayout_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "click title folder in FragmentDocuments");
                boolean isVisible = mActivity.isImgDropdownIconVisible();
                if (isVisible && mDocumentList != null && mDocumentList.size() > 0) {
                    mFolderSet = new LinkedHashSet<>();
                    for (String filePath : mDocumentList) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            String folderPath = file.getParent();
                            mFolderSet.add(folderPath);
                        }
                    }

                    // The window is shown only if at least one folder survived the existence
                    // check.
                    if (mFolderSet.size() > 0) {
                        Iterator iterator = mFolderSet.iterator();
                        while (iterator.hasNext()) {
                            Log.i(LOG_TAG, "document folder:" + (String) iterator.next());
                        }
                        mActivity.showFolderListWindow(mFolderSet, mDocumentList, false);
                    }
                }
            }
        });
        final View rootView = inflater.inflate(R.layout.fragment_documents, container, false);
        // Setting a listener makes the root clickable, so taps on empty areas are consumed here
        // instead of reaching the views behind the fragment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        m_relativelayout_search = (RelativeLayout) rootView.findViewById(R.id.relativelayout_search);
        m_text_cancel = (TextView) rootView.findViewById(R.id.text_cancel);
        // Clearing the text runs afterTextChanged against the snapshot first. After hiding the
        // keyboard and the search bar, updateDocumentList queries the MediaStore again and
        // reapplies the current folder, so the search results are replaced.
        m_text_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                m_edit_search.setText("");
                mActivity.hideKeyboardFromFragment(mFragment);
                hideSearchField();
                updateDocumentList();
            }
        });
        m_img_delete_search = (ImageView) rootView.findViewById(R.id.img_delete_search);
        m_img_delete_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_edit_search.setText("");
            }
        });

        m_edit_search = (EditText) rootView.findViewById(R.id.edit_search);
        m_edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Resets m_filterList to the pre-search snapshot before each filter, so every query
            // runs against the full list and not against the previous results. Nothing happens
            // until showSearchField has taken a snapshot. filterSearchString builds a new list, so
            // the snapshot itself is never changed.
            @Override
            public void afterTextChanged(Editable s) {
                if (m_original_list != null) {
                    m_filterList = m_original_list;
                    String search_string = s.toString();
                    Log.i(LOG_TAG, "search_string:" + search_string);
                    filterSearchString(search_string);
                }
            }
        });
        m_linearlayout_sub_title = (LinearLayout) rootView.findViewById(R.id.linearlayout_sub_title);
        m_view_toolbar_shadow = (View) rootView.findViewById(R.id.view_toolbar_shadow);

        m_text_document = (TextView) rootView.findViewById(R.id.text_document);
        m_linearlayout_groupshare = (LinearLayout) rootView.findViewById(R.id.linearlayout_groupshare);
        m_text_groupshare = (TextView) rootView.findViewById(R.id.text_groupshare);
        m_current_folder = mActivity.getDocumentsFolder();
        // Order matters here. The documents folder is stored in m_temp_folder before filterFolder
        // saves the group-share folder as the documents folder. m_temp_folder is then saved back,
        // so the persisted folder stays the documents-tab folder while the group-share files are
        // shown.
        m_linearlayout_groupshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_text_groupshare.setTextColor(getResources().getColor(R.color.black2));
                m_text_document.setTextColor(getResources().getColor(android.R.color.white));
                m_text_document.setBackgroundColor(getResources().getColor(R.color.title_green));
                m_text_groupshare.setBackgroundColor(getResources().getColor(R.color.title_tab_blue));
                Log.i(LOG_TAG, "m_linearlayout_groupshare　m_current_folder:" + m_current_folder);
                m_temp_folder = mActivity.getDocumentsFolder();
                Log.i(LOG_TAG, "set m_temp_folder 2:" + m_temp_folder);
                Log.i(LOG_TAG, "filterFolder 3:" + FileExplorerActivity.group_share_folder);
                filterFolder(FileExplorerActivity.group_share_folder);
                Log.i(LOG_TAG, "m_linearlayout_groupshare　m_current_folder2:" + m_current_folder);
                Log.i(LOG_TAG, "saveDocumentsFolder 2");
                mActivity.saveDocumentsFolder(m_temp_folder);
                mActivity.setShowGroupShare(true);
                mActivity.delayToSyncRVA(300);
            }
        });

        // Restores the folder saved when group share was opened and clears the temp value. If no
        // folder was saved, filterFolder receives null and shows all documents.
        m_text_document.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "m_text_document　m_temp_folder:" + m_temp_folder);
                m_current_folder = m_temp_folder;
                m_temp_folder = null;
                Log.i(LOG_TAG, "set m_temp_folder 3:" + m_temp_folder);
                m_text_groupshare.setTextColor(getResources().getColor(android.R.color.white));
                m_text_document.setTextColor(getResources().getColor(R.color.black2));
                m_text_groupshare.setBackgroundColor(getResources().getColor(R.color.title_green));
                m_text_document.setBackgroundColor(getResources().getColor(R.color.title_tab_blue));
                Log.i(LOG_TAG, "m_text_document　m_current_folder:" + m_current_folder);
                Log.i(LOG_TAG, "filterFolder 4:" + m_current_folder);
                filterFolder(m_current_folder);
                mActivity.setShowGroupShare(false);
                mActivity.delayToSyncRVA(300);
            }
        });

        mSwipeRefreshLayoutGrid = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutGrid);
        mSwipeRefreshLayoutList = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutList);
        // Refresh filters the existing mDocumentList again without querying the MediaStore. It
        // then stops the spinner and returns to the last recorded scroll position.
        mSwipeRefreshLayoutGrid.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                filterFolder(m_current_folder);
                mSwipeRefreshLayoutGrid.setRefreshing(false);
                m_document_grid.setSelection(mFirstVisiblePositionOfGrid);
            }
        });
        mSwipeRefreshLayoutList.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                filterFolder(m_current_folder);
                mSwipeRefreshLayoutList.setRefreshing(false);
                m_document_list.setSelection(mFirstVisiblePositionOfList);
            }
        });

        m_document_grid = (GridView) rootView.findViewById(R.id.document_grid);
        m_document_list = (ListView) rootView.findViewById(R.id.document_list);
        m_no_documents_layout = (LinearLayout) rootView.findViewById(R.id.no_documents_layout);
        // Asks the media scanner to scan the external storage root. The broadcast returns at once,
        // so the query on the next line does not wait for the scan to finish.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        mDocumentList = getAllDocument();
        boolean isShowGroupShare = mActivity.getShowGroupShare();
        Log.i(LOG_TAG, "isShowGroupShare:" + isShowGroupShare);
        // Group-share restore. performClick runs the tab handler synchronously, which filters to
        // the group-share folder. A saved path pointing to a file is then opened 100 ms later
        // through a Handler on this thread. Otherwise, a saved folder that still exists only
        // updates the title.
        if (isShowGroupShare) {
            final String path = mActivity.getDocumentsPath();
            String folder = mActivity.getDocumentsFolder();
            Log.i(LOG_TAG, "FragmentDocument oncreateview groupshare path:" + path);
            Log.i(LOG_TAG, "FragmentDocument oncreateview groupshare folder:" + folder);
            m_linearlayout_groupshare.performClick();
            if (path != null && path.length() > 0) {
                final File f = new File(path);
                if (f.isFile()) {
                    File parent = f.getParentFile();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_TAG, "groupshare open file 3");
                            Log.i(LOG_TAG, "groupshare document openfile 4");
                            openFile(f, mActivity, true);
                        }
                    }, 100);
                }
            } else if (folder != null && folder.length() > 0) {
                File f = new File(folder);
                boolean isDirectory = f.isDirectory();
                if (isDirectory) {
                    mActivity.updateTitleFolder(folder, isDirectory);
                }
            }


        } else {
            // Normal restore, run only when at least one document was found; with an empty result
            // no adapter is bound here. A saved path takes priority over a saved folder. A
            // directory path is filtered to, and a file path makes its parent the current folder
            // and reopens the file after 100 ms. If neither is saved, all documents are shown.
            if (mDocumentList != null && mDocumentList.size() > 0) {
                m_filterList = mDocumentList;
                String path = mActivity.getDocumentsPath();
                final String folder = mActivity.getDocumentsFolder();
                Log.i(LOG_TAG, "FragmentDocument oncreateview path:" + path);
                Log.i(LOG_TAG, "FragmentDocument oncreateview folder:" + folder);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    boolean isDirectory = f.isDirectory();
                    if (isDirectory) {
                        mActivity.updateTitleFolder(path, isDirectory);
                        Log.i(LOG_TAG, "filterFolder 5:" + path);
                        filterFolder(path);
                    } else {
                        boolean isFile = f.isFile();
                        if (isFile) {
                            File parent = f.getParentFile();
                            m_current_folder = parent.getAbsolutePath();
                            mActivity.updateTitleFolder(parent.getAbsolutePath(), parent.isDirectory());
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(LOG_TAG, "open file 3");
                                    Log.i(LOG_TAG, "document openfile 4");
                                    openFile(f, mActivity, true);
                                }
                            }, 100);
                        }
                    }
                } else if (folder != null && folder.length() > 0) {
                    final File file = new File(folder);
                    boolean isDirectory = file.isDirectory();
                    if (isDirectory) {
                        mActivity.updateTitleFolder(folder, isDirectory);
                        Log.i(LOG_TAG, "filterFolder 7:" + folder);
                        filterFolder(folder);
                    }
                } else {
                    showAll();
                }
            }
        }


        m_document_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickOnItemClick(position);
            }
        });

        // A long click shares only the pressed file, replacing any earlier sharing list. The
        // position indexes m_filterList, which is why that list must match the bound adapter.
        m_document_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String path = m_filterList.get(position);
                mSelectFileList = new ArrayList<File>();
                File f = new File(path);
                mSelectFileList.add(f);
                mActivity.setFileSharingList(mSelectFileList);
                mActivity.showShareFileDialog(path, true);
                return true;
            }
        });

        m_document_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Zero is AbsListView.SCROLL_STATE_IDLE, so the position is recorded only once the
                // list has stopped moving.
                if (scrollState == 0) {
                    mFirstVisiblePositionOfList = m_document_list.getFirstVisiblePosition();
                    mActivity.delayToSyncRVA(300);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        m_document_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickOnItemClick(position);
            }
        });

        m_document_grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String path = m_filterList.get(position);
                mSelectFileList = new ArrayList<File>();
                File f = new File(path);
                mSelectFileList.add(f);
                mActivity.setFileSharingList(mSelectFileList);
                mActivity.showShareFileDialog(path, true);
                return true;
            }
        });
        m_document_grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The grid uses the same idle-state check as the list, and keeps its own position
                // so that switching views restores each one separately.
                if (scrollState == 0) {
                    mFirstVisiblePositionOfGrid = m_document_grid.getFirstVisiblePosition();
                    mActivity.delayToSyncRVA(300);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        mActivity.delayToSyncRVA(300);
        return rootView;
    }

    /**
     * Ignores positions past the end of m_filterList and empty paths. In select mode, the tap
     * toggles selection in whichever adapter is visible. When setSelected returns false, the
     * size-limit message is shown and the shared list is left unchanged. Outside select mode,
     * PDFs, images and videos open inside the app, and every other file goes to openLocalFile.
     */
    private void clickOnItemClick(int position) {
        boolean isSelectFileMode = mActivity.getIsSelectFileMode();
        if (m_filterList == null || position >= m_filterList.size()) {
            return;
        }
        String path = m_filterList.get(position);
        if (path.equals("")) {
            return;
        }

        if (isSelectFileMode) {
            if (isGridVisible()) {
                boolean isSelect = m_grid_adapter.setSelected(position);
                if (isSelect) {
                    int selected = m_grid_adapter.getSelectedFileCount();
                    mActivity.setFileSelected(selected);
                    mSelectFileList = m_grid_adapter.getSelectedFiles();
                    mActivity.setFileSharingList(mSelectFileList);
                } else {
                    mActivity.showFileSizeLimitation30M();
                }
            } else {
                boolean isSelect = m_list_adapter.setSelected(position);
                if (isSelect) {
                    int selected = m_list_adapter.getSelectedFileCount();
                    mActivity.setFileSelected(selected);
                    mSelectFileList = m_list_adapter.getSelectedFiles();
                    mActivity.setFileSharingList(mSelectFileList);
                } else {
                    mActivity.showFileSizeLimitation30M();
                }
            }
        } else {
            if (m_filterList == null || position >= m_filterList.size()) {
                return;
            }
            if (mActivity.getIsSelectFileMode()) {
                mActivity.showShareFileDialog(path, true);
            } else {
                File f = new File(path);
                if (path.toLowerCase().endsWith(".pdf") || mActivity.isImage(path) || mActivity.isVideo(path)) {
                    Log.i(LOG_TAG, "document openfile 3");
                    openFile(f, mActivity, true);
                    // Hides the tab bar and its shadow while the opened file is on screen;
                    // showSubTitle brings them back.
                    m_linearlayout_sub_title.setVisibility(View.GONE);
                    m_view_toolbar_shadow.setVisibility(View.GONE);
                } else {
                    mActivity.openLocalFile(path);
                }
            }
        }
    }

    /**
     * Rebuilds both adapters from the same list on every call, so the previous selection state is
     * dropped. In landscape the column width is a quarter of the screen minus 30. For example, a
     * width of 1920 gives 480 − 30 = 450. A show_type of 1 shows the grid and 2 shows the list;
     * any other value leaves visibility as it was.
     */
    private void setData(ArrayList<String> list) {
        int width = mActivity.getScreenWidth();

        Configuration configuration = getResources().getConfiguration();
        int ori = configuration.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            // four columns in landscape
            int column_width = width / 4;
            m_document_grid.setColumnWidth(column_width - 30);
        }

        m_grid_adapter = new DocumentAdapter(mActivity, list, width, null, CommTask.FILE_TYPE_LOCAL);
        m_document_grid.setAdapter(m_grid_adapter);
        m_list_adapter = new ListviewAdapter(getActivity(), list, null, CommTask.FILE_TYPE_LOCAL);
        m_document_list.setAdapter(m_list_adapter);
        int show_type = mActivity.m_show_type;
        switch (show_type) {
            case 1:
                showGrid();
                hideList();
                break;
            case 2:
                hideGrid();
                showList();
                break;
        }
    }

    /**
     * Records whether the file was opened from the group-share tab, then saves the path under the
     * key for its type and adds the matching viewer fragment. For an image, the saved key depends
     * on isFromDocumentPage. The viewer also receives every image in the same folder, in listFiles
     * order, so the user can page through them. A file that is not a PDF, image or video is
     * ignored.
     */
    public void openFile(File f, FileExplorerActivity activity, boolean isFromDocumentPage) {
        String path = f.getPath();
        mActivity = activity;
        boolean isShowGroupShare = mActivity.getShowGroupShare();
        mActivity.setOpenFileFromGroupShare(isShowGroupShare);
        if (path.toLowerCase().endsWith(".pdf")) {
            Log.i(LOG_TAG, "openFile mActivity:" + mActivity);
            Log.i(LOG_TAG, "openFile file_path:" + path);
            mActivity.saveDocumentsPath(path);
            activity.updateToolbarWhenOpenVideoOrPhoto(f.getName(), 3);
            Log.i(LOG_TAG, "addFragmentPdf 1");
            activity.addFragmentPdf(f.getPath());

        } else if (mActivity.isImage(path)) {
            boolean isDocument = isFromDocumentPage;
            if (isDocument) {
                mActivity.saveDocumentsPath(path);
            } else {
                mActivity.savePhotosPath(path);
            }
            activity.updateToolbarWhenOpenVideoOrPhoto(f.getName(), 1);
            File imageFile = new File(path);
            File imageFolder = imageFile.getParentFile();
            File[] allFiles = imageFolder.listFiles();
            ArrayList<String> m_photo_filter_list = new ArrayList<>();
            Log.i(LOG_TAG, "openFile list:" + allFiles);
            Log.i(LOG_TAG, "openFile list length:" + (allFiles != null ? allFiles.length : 0));
            if (allFiles != null && allFiles.length > 0) {
                for (File f2 : allFiles) {
                    String path2 = f2.getAbsolutePath();
                    if (mActivity.isImage(path2)) {
                        m_photo_filter_list.add(path2);
                    }
                }
            }
            activity.addFragmentOpenPhoto(path, m_photo_filter_list);

        } else if (mActivity.isVideo(path)) {
            mActivity.saveVideosPath(path);
            activity.updateToolbarWhenOpenVideoOrPhoto(f.getName(), 2);
            activity.addFragmentOpenVideo(path);
        }
    }

    /**
     * Queries the external MediaStore files table for eleven MIME types, each looked up from its
     * file extension. The selection has one "=?" per entry in selectionArgs, so both must change
     * together. A row is kept only if its path is an existing, readable regular file.
     */
    public ArrayList<String> getAllDocument() {
        ContentResolver contentResolver = mActivity.getContentResolver();
        Uri contentUrl = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        String pdf = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        String doc = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
        String docx = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
        String xls = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
        String xlsx = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
        String ppt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt");
        String pptx = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx");
        String txt = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
        String rtx = MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtx");
        String rtf = MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtf");
        String html = MimeTypeMap.getSingleton().getMimeTypeFromExtension("html");
        String[] selectionArgs = new String[]{pdf, doc, docx, xls, xlsx, ppt, pptx, txt, rtx, rtf, html};
        Log.i(LOG_TAG, "getAllDocument ppt:" + ppt);
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=?";

        Cursor cursor = null;
        cursor = contentResolver.query(contentUrl, projection, selection, selectionArgs, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int name_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        ArrayList<String> list = new ArrayList<>();

        // DISPLAY_NAME is read for each row but only the path is kept, in the order the cursor
        // returns rows.
        while (cursor.moveToNext()) {
            String path = cursor.getString(column_index);
            File file = new File(path);
            String displayName = cursor.getString(name_index);
            Log.i(LOG_TAG, "getAllDocument path:" + path);
            if (file.isFile() && file.canRead()) {
                list.add(path);
            }
        }
        cursor.close();

        int size = list.size();
        Log.i(LOG_TAG, "getAllDocument list size:" + size);

        // also pick up documents in the Download folder that the media store does not list
        String folder_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File folder = new File(folder_path);
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                if (isDocument(path)) {
                    boolean isExisted = false;
                    for (String p : list) {
                        if (path.equals(p)) {
                            isExisted = true;
                            break;
                        }
                    }
                    if (!isExisted) {
                        list.add(path);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Case-insensitive suffix check over the same eleven extensions used for the MIME query, so
     * "Report.PDF" counts as a document.
     */
    private boolean isDocument(String path) {
        return path.toLowerCase().endsWith(".pdf") || path.toLowerCase().endsWith(".doc") || path.toLowerCase().endsWith(".docx")
                || path.toLowerCase().endsWith(".xls") || path.toLowerCase().endsWith(".xlsx") || path.toLowerCase().endsWith(".ppt") || path.toLowerCase().endsWith(".pptx") || path.toLowerCase().endsWith(".txt")
                || path.toLowerCase().endsWith(".rtx") || path.toLowerCase().endsWith(".rtf") || path.toLowerCase().endsWith(".html");
    }

    public String getCurrentFolder() {
        return m_current_folder;
    }

    /**
     * Clears the folder filter and the saved document path, then shows every document. A non-empty
     * list goes through sortData, which calls setData. An empty list is bound directly so the
     * views still get adapters.
     */
    public void showAll() {
        m_current_folder = null;
        m_no_documents_layout.setVisibility(View.GONE);
        mActivity.saveDocumentsPath("");
        m_filterList = mDocumentList;
        if (m_filterList.size() > 0) {
            sortData();
        } else {
            setData(m_filterList);
        }
    }

    /**
     * A null or empty folder falls back to showAll. Otherwise the folder is saved in the activity,
     * and a document is kept only if its parent equals the folder's absolute path exactly, so
     * subfolders are excluded. For example, with folder /sdcard/Download, /sdcard/Download/a.pdf
     * is kept but /sdcard/Download/x/b.pdf is not.
     */
    public void filterFolder(String folder) {
        Log.i(LOG_TAG, "filterFolder filterList folder:" + folder);
        m_no_documents_layout.setVisibility(View.GONE);
        if (folder == null) {
            showAll();
            m_no_documents_layout.setVisibility(View.GONE);
        } else if (folder.length() == 0) {
            showAll();
            m_no_documents_layout.setVisibility(View.GONE);
        } else {
            Log.i(LOG_TAG, "saveDocumentsFolder 1");
            mActivity.saveDocumentsFolder(folder);
            m_current_folder = folder;
            m_filterList = new ArrayList<>();
            for (String path : mDocumentList) {
                File f = new File(path);
                File folder_file = new File(folder);
                if (f.getParent().equals(folder_file.getAbsolutePath())) {
                    m_filterList.add(path);
                }
            }

            // The group-share folder also lists images and videos directly from disk. If it is
            // empty or cannot be listed, the empty-state layout is shown and both views are
            // hidden. The empty-state layout is hidden again at the start of the next call.
            if (folder.equals(FileExplorerActivity.group_share_folder)) {
                File file = new File(folder);
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        String path = f.getAbsolutePath();
                        if (mActivity.isImage(path) || mActivity.isVideo(path)) {
                            m_filterList.add(path);
                        }
                    }
                } else {
                    m_no_documents_layout.setVisibility(View.VISIBLE);
                    m_document_list.setVisibility(View.GONE);
                    m_document_grid.setVisibility(View.GONE);
                    mSwipeRefreshLayoutGrid.setVisibility(View.GONE);
                    mSwipeRefreshLayoutList.setVisibility(View.GONE);
                }
            }
            Log.i(LOG_TAG, "filterFolder filterList size:" + m_filterList.size());
            // Sorting also rebinds the adapters, because each sort method ends with setData.
            sortData();
        }
    }

    /**
     * Queries the MediaStore and the Download folder again, then reapplies the current folder
     * filter, or shows all documents when no folder is set.
     */
    public void updateDocumentList() {
        Log.i(LOG_TAG, "updateDocumentList mDocumentList:" + mDocumentList.size());
        mDocumentList = getAllDocument();
        Log.i(LOG_TAG, "updateDocumentList 2 mDocumentList:" + mDocumentList.size());
        Log.i(LOG_TAG, "filterFolder 7:" + m_current_folder);
        filterFolder(m_current_folder);
    }


    public void showSubTitle() {
        m_linearlayout_sub_title.setVisibility(View.VISIBLE);
        m_view_toolbar_shadow.setVisibility(View.VISIBLE);
    }

    /**
     * clickOnItemClick uses this to decide which adapter holds the selection.
     */
    public boolean isGridVisible() {
        return m_document_grid.getVisibility() == View.VISIBLE;
    }

    public void hideGrid() {
        m_document_grid.setVisibility(View.GONE);
        mSwipeRefreshLayoutGrid.setVisibility(View.GONE);
    }

    public void showGrid() {
        m_document_grid.setVisibility(View.VISIBLE);
        mSwipeRefreshLayoutGrid.setVisibility(View.VISIBLE);
    }

    public void hideList() {
        m_document_list.setVisibility(View.GONE);
        mSwipeRefreshLayoutList.setVisibility(View.GONE);
    }

    public void showList() {
        m_document_list.setVisibility(View.VISIBLE);
        mSwipeRefreshLayoutList.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the tab text colors; the backgrounds are left as they are.
     */
    public void selectTabFiles() {
        m_text_groupshare.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        m_text_document.setTextColor(getResources().getColor(R.color.green));
    }

    /**
     * A null list does nothing at all, not even a rebind. An empty list is rebound without
     * sorting. The sorted result replaces m_filterList before binding, so click positions keep
     * matching the new order.
     */
    public void sortDate(boolean asc) {
        if (m_filterList != null) {
            if (m_filterList.size() > 0) {
                m_filterList = mActivity.sortByDate(m_filterList, asc);
            }
            setData(m_filterList);
        }
    }

    public void sortAlpha(boolean asc) {
        if (m_filterList != null) {
            if (m_filterList.size() > 0) {
                m_filterList = mActivity.sortByAlpha(asc, m_filterList);

            }
            setData(m_filterList);
        }
    }

    public void sortSize(boolean asc) {
        if (m_filterList != null) {
            if (m_filterList.size() > 0) {
                m_filterList = mActivity.sortBySize(asc, m_filterList);
            }
            setData(m_filterList);
        }
    }

    public void sortType(boolean asc) {
        if (m_filterList != null) {
            if (m_filterList.size() > 0) {
                m_filterList = mActivity.sortByType(m_filterList, asc);
            }
            setData(m_filterList);
        }
    }

    /**
     * Sort codes come in pairs: 0/1 sort by date, 2/3 by name, 4/5 by size and 6/7 by type,
     * ascending first in each pair. Any other code neither sorts nor rebinds, so the views keep
     * their previous adapters.
     */
    private void sortData() {
        int sort_type = mActivity.getSortType();

        switch (sort_type) {
            case 0:
                sortDate(true);
                break;
            case 1:
                sortDate(false);
                break;
            case 2:
                sortAlpha(true);
                break;
            case 3:
                sortAlpha(false);
                break;
            case 4:
                sortSize(true);
                break;
            case 5:
                sortSize(false);
                break;
            case 6:
                sortType(true);
                break;
            case 7:
                sortType(false);
                break;
        }
    }

    public void hideSearchField() {
        m_relativelayout_search.setVisibility(View.GONE);
        m_linearlayout_sub_title.setVisibility(View.VISIBLE);
    }

    /**
     * Clones the shown list so that filtering never changes the snapshot. INVISIBLE keeps the tab
     * bar's space in the layout, while hideSearchField makes it visible again.
     */
    public void showSearchField() {
        m_original_list = (ArrayList) m_filterList.clone();
        m_relativelayout_search.setVisibility(View.VISIBLE);
        m_linearlayout_sub_title.setVisibility(View.INVISIBLE);
        m_edit_search.requestFocus();
    }

    /**
     * Matches the search text as a case-insensitive substring of the file name only, not the
     * folder. For example, "rep" matches "Report.PDF". An empty string matches every file. When
     * the starting list is empty, nothing is rebound.
     */
    private void filterSearchString(String search_string) {
        if ((m_filterList != null) && (m_filterList.size() > 0)) {
            ArrayList<String> filterList = new ArrayList<>();
            for (String search : m_filterList) {
                File file = new File(search);
                String file_name = file.getName().toLowerCase();
                if (file_name.contains(search_string.toLowerCase())) {
                    filterList.add(search);
                }
            }
            m_filterList = filterList;
            sortData();
        }
    }

    /**
     * Applies the same styling as the documents tab click, but without changing the filter or the
     * saved folder.
     */
    public void showTabDocument() {
        m_text_groupshare.setTextColor(getResources().getColor(android.R.color.white));
        m_text_document.setTextColor(getResources().getColor(R.color.black2));
        m_text_groupshare.setBackgroundColor(getResources().getColor(R.color.title_green));
        m_text_document.setBackgroundColor(getResources().getColor(R.color.title_tab_blue));
    }

    /**
     * Shows the saved folder in the title only if it is still an existing directory. When nothing
     * is saved, the title shows "all documents"; a saved folder that no longer exists leaves the
     * title unchanged.
     */
    public void updateTitleFolder() {
        String path = mActivity.getDocumentsFolder();
        Log.i(LOG_TAG, "updateTitleFolder path:" + path);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            Log.i(LOG_TAG, "updateTitleFolder f.isDirectory():" + f.isDirectory());
            if (f.isDirectory()) {
                mActivity.updateTitleFolder(path, f.isDirectory());
                mActivity.showBackMainPage();
            }
        } else {
            mActivity.updateTitleFolder(mActivity.getResources().getString(R.string.all_documents), false);
        }
    }

    /**
     * Runs the group-share tab handler synchronously, including its filtering and folder
     * bookkeeping.
     */
    public void clickGroupShare() {
        m_linearlayout_groupshare.performClick();
    }

    /**
     * Sets the folder that the documents tab click returns to.
     */
    public void setTempFolder(String folder) {
        Log.i(LOG_TAG, "set m_temp_folder 1 :" + folder);
        m_temp_folder = folder;
    }

    public void hideSubTitle() {
        m_linearlayout_sub_title.setVisibility(View.GONE);
        m_view_toolbar_shadow.setVisibility(View.GONE);
    }

    /**
     * Null checks are needed because the adapters exist only after the first setData call.
     */
    public void clearSelect() {
        if (m_grid_adapter != null) {
            m_grid_adapter.clearSelect();
            m_grid_adapter.notifyDataSetChanged();
        }
        if (m_list_adapter != null) {
            m_list_adapter.clearSelect();
            m_list_adapter.notifyDataSetChanged();
        }
    }

    /**
     * The grid is checked first; if neither view is visible, nothing is restored.
     */
    public void updatePosition() {
        if (m_document_grid.getVisibility() == View.VISIBLE) {
            m_document_grid.setSelection(mFirstVisiblePositionOfGrid);
        } else if (m_document_list.getVisibility() == View.VISIBLE) {
            m_document_list.setSelection(mFirstVisiblePositionOfList);
        }
    }

    /**
     * May push null when all documents are shown, and popStack then returns that null.
     */
    public void pushStack() {
        mFolderPathStack.add(m_current_folder);
    }

    public String popStack() {
        return (String) mFolderPathStack.pop();
    }

    public int getStackSize() {
        return mFolderPathStack.size();
    }
}
