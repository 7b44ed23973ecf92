package hl.doctor.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 懒加载Fragment. The page is shown when its user-visible hint is set (the pager's
 * BEHAVIOR_SET_USER_VISIBLE_HINT) while the fragment is resumed. onFragmentFirstVisiable runs on
 * the first show only; onFragmentResume on every show, including a return to the activity while
 * the page is in front; onFragmentPause on every hide. None runs before initView.
 */
public abstract class LazyLoadFragment extends Fragment {

    private boolean isViewCreated = false;
    private boolean isFirstVisible = true;
    private boolean isShowing = false;

    protected abstract int getLayoutRes();

    protected abstract void initView(View rootView);

    public void onFragmentFirstVisiable() {
    }

    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutRes(), container, false);
        initView(rootView);
        isViewCreated = true;
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchVisible(isVisibleToUser && isResumed());
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchVisible(getUserVisibleHint());
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
    }

    private void dispatchVisible(boolean visible) {
        if (!isViewCreated || visible == isShowing) {
            return;
        }
        isShowing = visible;
        if (visible) {
            if (isFirstVisible) {
                isFirstVisible = false;
                onFragmentFirstVisiable();
            }
            onFragmentResume();
        } else {
            onFragmentPause();
        }
    }
}
