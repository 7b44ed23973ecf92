/*
 * Base for lazy-loading fragments. It supplies no layout (resource 0) and an empty view setup, and
 * passes every visibility callback straight to LazyLoadFragment. It also builds Handler messages
 * whose data Bundle carries an "error" string, plus "opt" in the longer forms.
 */
package hl.doctor.lib;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

public class BaseFragment extends LazyLoadFragment {

    @Override
    protected void initView(final View view) {
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public void onFragmentFirstVisiable() {
        super.onFragmentFirstVisiable();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    protected Message getHandlerMessage(String error) {
        // Message.obtain takes a Message from Android's pool instead of allocating a new one.
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        message.setData(bundle);
        return message;
    }

    protected Message getHandlerMessage(String opt, String error) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("opt", opt);
        bundle.putString("error", error);
        message.setData(bundle);
        return message;
    }

    /**
     * The caller's bundle is changed in place and becomes the message data, so any earlier "opt"
     * or "error" values in it are overwritten.
     */
    protected Message getHandlerMessage(Bundle bundle, String opt, String error) {
        Message message = Message.obtain();
        bundle.putString("opt", opt);
        bundle.putString("error", error);
        message.setData(bundle);
        return message;
    }

}
