/*
 * Base for the picker fragments. It inflates the layout a subclass names and hands the root to
 * setupViews. It keeps the hosting Activity and holds the list adapter plus the selection and
 * no-data listeners. Selection lives in the FileManager singleton: onItemSelected toggles an entry
 * there, records a pingback, then refreshes the adapter and the selection listener.
 * updateActionLabels picks the pingback fields by checking which concrete subclass this instance
 * is.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.adapter.BaseListAdapter;
import com.iqiyi.amoeba.filepicker.listener.NoDataListener;

import java.util.List;

public abstract class BaseFilePickerFragment<T> extends android.support.v4.app.Fragment implements BaseListAdapter.OnItemSelectListener {

    public interface OnFileSelectChangeListener {
        void onFileSelectChange();
    }

    /**
     * Static so background tasks can call it without a fragment; it fetches the files of fileType
     * from MediaFileUtils and runs them through prepareFileList with the same type.
     */
    public static  List<FileInfo> loadEntries(Context context, int fileType,boolean wholeDevice) {
        return MediaFileUtils.prepareFileList(MediaFileUtils.getFilesByType(context, fileType,wholeDevice), fileType);
    }

    protected OnFileSelectChangeListener fileSelectListener;
    /**
     * Assigned by subclasses; onItemSelected dereferences it unchecked, so it must be set before
     * any selection reaches that method.
     */
    protected BaseListAdapter<T> adapter;
    protected Activity activity;
    public NoDataListener noDataListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutRes(), container, false);
        setupViews(root, savedInstanceState);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host Context to be an Activity; any other Context throws
        // ClassCastException here.
        activity = (Activity) context;
    }

    /**
     * Reached through BaseListAdapter.OnItemSelectListener. The selection changes first, so the
     * pingback, the redraw and the listener all see the new state.
     */
    @Override
    public void onItemSelected(FileInfo fileInfo) {
        boolean isAdd;
        if (FileManager.getInstance().containsFileInfo(fileInfo)) {
            FileManager.getInstance().removeFile(fileInfo);
            isAdd = false;
        } else {
            FileManager.getInstance().addFile(fileInfo);
            isAdd = true;
        }
        updateActionLabels(isAdd);
        adapter.notifyDataSetChanged();
        notifySelectChange();
    }

    public void setSelectionListener(OnFileSelectChangeListener l){
        this.fileSelectListener = l;
    }

    public void setNoDataListener(NoDataListener noDataListener) {
        this.noDataListener = noDataListener;
    }


    protected abstract int getLayoutRes();
    /**
     * Unlike notifySelectChange, the listener is called only when an adapter exists.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (null != fileSelectListener) {
                fileSelectListener.onFileSelectChange();
            }
        }
    }

    public void notifySelectChange() {
        if (fileSelectListener != null) {
            fileSelectListener.onFileSelectChange();
        }
    }

    protected abstract void setupViews(View v, Bundle savedInstanceState);

    /**
     * true means there is no data.
     */
    public void setNoData(boolean noData) {
        if (null != noDataListener) {
            noDataListener.onNoData(noData);
        }
    }

    /**
     * Fills block, rseat and page from the subclass type and its flags, leaving unset fields as
     * empty strings, then sends them with the add or remove action. Example: an AppPickerFragment
     * in mode 1 with multiSelect true sends block fswjYyYazTag, an empty rseat and page
     * fswjWjqTag.
     */
    protected void updateActionLabels(boolean isAdd) {
        PingbackSender pingbackSender;

        String block = "";
        String rseat = "";
        String page = "";
        String action;

        // Branches are tested in order, so an instance matching several types takes the first
        // matching branch.
        if (this instanceof ExternAppsFragment) {
            ExternAppsFragment fragment = (ExternAppsFragment) this;
            block = fragment.isSelfApp() ? StatConstants.fswjYyYazTag : StatConstants.yjswjYyYazTag;
            page =  !((ExternAppsFragment) this).isSelfApp() ? StatConstants.yjswjWjqTag: StatConstants.fswjWjqTag;
        } else if (this instanceof AppPickerFragment) {
            AppPickerFragment fragmentDiv = (AppPickerFragment) this;
            if (fragmentDiv.getMode() == 1) {
                block = fragmentDiv.isMultiSelect() ? StatConstants.fswjYyYazTag : StatConstants.yjswjYyYazTag;
            } else {
                rseat = fragmentDiv.isMultiSelect() ? StatConstants.fswjYyWazTag: StatConstants.yjswjYyWazTag;
            }
            page = fragmentDiv.isMultiSelect() ? StatConstants.fswjWjqTag : StatConstants.yjswjWjqTag;
        } else if (this instanceof PhotoGridFragment) {
            PhotoGridFragment photoGridFragment = (PhotoGridFragment) this;

            block = photoGridFragment.isMultiSelect() ? StatConstants.tsxxTag : StatConstants.yjswjTpTag;
            page = photoGridFragment.isMultiSelect() ? StatConstants.fswjWjqTag: StatConstants.yjswjWjqTag;
        } else if (this instanceof AlbumGridFragment) {
            rseat = StatConstants.fswjTpQbxcTag;
            page = StatConstants.fswjWjqTag;
        }
        // The two branches differ only in the action tag.
        if (isAdd) {
            pingbackSender = PingbackSender.getInstance();
            action = StatConstants.gxwjanTag;
        } else {
            pingbackSender = PingbackSender.getInstance();
            action = StatConstants.qxgxwjanTag;
        }

        pingbackSender.sendRseatClick(block, rseat, page, action);
    }

    /**
     * Redraws on each resume because the FileManager selection is shared and can change while this
     * fragment is not showing.
     */
    @Override
    public void onResume() {
        refreshAdapter();
        super.onResume();
    }
}
