/*
 * Plain Fragment base with the same three message builders as BaseFragment. Each returns a pooled
 * Message whose Bundle holds "error", and the two longer forms add "opt".
 */
package hl.doctor.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;

public class BaseSOSFragment extends Fragment {
    private Context context;

    protected Message getHandlerMessage(String error) {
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
     * The given bundle itself gets the keys and is attached, so existing "opt" and "error" entries
     * are replaced.
     */
    protected Message getHandlerMessage(Bundle bundle, String opt, String error) {
        Message message = Message.obtain();
        bundle.putString("opt", opt);
        bundle.putString("error", error);
        message.setData(bundle);
        return message;
    }

}
