/*
 * Abstract fragment base that inflates its layout once, runs initView after the activity is
 * created, takes part in nested back handling and sends page statistics. Subclasses supply
 * getStatParams. When it returns a map, onStart starts a session timer and sends a block click.
 * onPause then sends the page duration and stores s2 and s3 in the SessionStore.
 */
package com.iqiyi.amoeba.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;

import java.util.Map;

public abstract class BaseFragment extends Fragment implements BackPressHandler {
    protected View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView(savedInstanceState);
    }

    protected abstract void initView(Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so when the fragment's view is created again, for example on return
        // from the back stack, the same View instance is returned and the layout is inflated only
        // once, while initView still runs on each onActivityCreated.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        return rootView;
    }

    protected abstract int getLayoutId();



    @Override
    public boolean handleBackPress() {
        // Sets s4 before delegating, so it is recorded even when no child fragment consumes the
        // press.
        SessionStore.getInstance().setS4(StatConstants.xthtanTag);
        return BackPressUtils.handleFragmentBack(this);

    }

    protected abstract Map<String, String> getStatParams();

    @Override
    public void onStart() {
        Map<String, String> params = getStatParams();
        // A null map from getStatParams turns statistics off; only the "s2" and "s3" entries are
        // read, and a missing key passes null to the sender.
        if (params !=null){
            SessionStore.getInstance().generateCe();
            SessionStore.getInstance().setActivityStartTime(System.currentTimeMillis());
            PingbackSender.getInstance().sendBlockClick(params.get("s2"),params.get("s3"),"");
        }

        super.onStart();
    }
    @Override
    public void onPause() {
        Map<String, String>params=getStatParams();
        if (params!=null){
            PingbackSender.getInstance().sendPageDuration(params.get("s2"),params.get("s3"),"");
            SessionStore.getInstance().setS2(params.get("s2"));
            SessionStore.getInstance().setS3(params.get("s3"));

        }

        super.onPause();
    }

}
