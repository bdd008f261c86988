/*
 * Base fragment for a selectable file list. It inflates the subclass layout and sets up a vertical
 * RecyclerView, a progress bar and an empty view, then calls initViews and then loadData. A tap or
 * a select toggles the file in the shared FileManager selection, redraws that row and tells the
 * SelectChangeListener. onResume redraws the whole list, so selection changes made elsewhere
 * appear when the fragment returns.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.adapter.BaseAudioAdapter;
import com.iqiyi.amoeba.filepicker.listener.NoDataListener;

import java.util.List;

public abstract class BaseFileListFragment extends Fragment implements BaseAudioAdapter.SelectListener, BaseAudioAdapter.ClickListener {

    RecyclerView recyclerView;
    BaseAudioAdapter adapter;
    ProgressBar progressBar;
    List<FileInfo> items;
    View emptyView;

    protected Context context;
    /**
     * May stay null; every notification path checks it before calling.
     */
    SelectChangeListener selectChangeListener;

    public NoDataListener noDataCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from attach, so it is available before onCreateView and onViewCreated run.
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(FilePickerResources.Ids.recyler);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        progressBar = view.findViewById(FilePickerResources.Ids.pb);
        emptyView = view.findViewById(FilePickerResources.Ids.empty_view);
        // initViews runs after the common views are found so subclasses can use them, and loadData
        // runs last. The adapter is never assigned here; a subclass must set it before onSelect or
        // onItemClick fire, because both use it without a null check.
        initViews(view);

        loadData();
    }

    @Override
    public void onSelect(FileInfo fileInfo, int position) {
        boolean selected = false;
        // The current membership in FileManager decides the new state: a file already selected is
        // removed and reported as false, otherwise it is added and reported as true.
        if (FileManager.getInstance().containsFileInfo(fileInfo)) {
            FileManager.getInstance().removeFile(fileInfo);
            selected = false;
        } else {
            FileManager.getInstance().addFile(fileInfo);
            selected = true;
        }
        // The statistics event is sent before the row is redrawn and listeners are told.
        trackSelection(selected);
        adapter.notifyItemChanged(position);
        notifySelectChange();
    }

    public void setSelectChangeListener(SelectChangeListener listener) {
        selectChangeListener = listener;
    }

    public void setNoDataCallback(NoDataListener callback) {
        this.noDataCallback = callback;
    }

    protected abstract int getLayoutId();

    public interface SelectChangeListener {
        void onFileSelectChange();
    }

    /**
     * Does nothing while adapter is null, and then the listener is not told either.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (selectChangeListener != null) {
                selectChangeListener.onFileSelectChange();
            }
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected abstract void loadData();

    public void refreshAndNotify() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (selectChangeListener != null) {
                selectChangeListener.onFileSelectChange();
            }
        }
    }

    public void notifySelectChange() {
        if (selectChangeListener != null) {
            selectChangeListener.onFileSelectChange();
        }
    }

    protected abstract void initViews(View view);

    protected void trackSelection(boolean selected) {
        // These stay empty when the instance matches neither subclass check below.
        String rPage = "";
        String block = "";

        // FileListFragment2 is tested first, so it takes this branch even if it also matches the
        // second check.
        if (this instanceof FileListFragment2) {
            FileListFragment2 fileListFragment = (FileListFragment2) this;
            // isReverseOrder() chooses the page tag, and the same flag chooses the block tag.
            rPage = fileListFragment.isReverseOrder() ? StatConstants.fswjSpTag : StatConstants.fswjYpTag;
            block = !fileListFragment.isReverseOrder() ? StatConstants.yjswjWjqTag : StatConstants.fswjWjqTag;
        } else if (this instanceof FileListFragment) {
            FileListFragment fileListFragment = (FileListFragment) this;
            rPage = fileListFragment.isFlat() ? StatConstants.yjswjSpTag : StatConstants.yjswjYpTag;
            block = !fileListFragment.isFlat() ? StatConstants.yjswjWjqTag : StatConstants.fswjWjqTag;
        }

        // The click position tag records whether the file was just selected or deselected.
        String rseat = selected ? StatConstants.gxwjanTag : StatConstants.qxgxwjanTag;

        PingbackSender.getInstance().sendRseatClick(rPage, "", block, rseat);
    }

    public void notifyNoData(boolean noData) {
        // Forwards only when a callback has been set through setNoDataCallback.
        if (noDataCallback != null) {
            noDataCallback.onNoData(noData);
        }
    }

    @Override
    public void onItemClick(FileInfo item, int position) {
        if (FileManager.getInstance().containsFileInfo(item)) {
            FileManager.getInstance().removeFile(item);
        } else {
            FileManager.getInstance().addFile(item);
        }
        adapter.notifyItemChanged(position);
        notifySelectChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row and notifies, picking up selection changes made while paused.
        refreshAndNotify();
    }
}
