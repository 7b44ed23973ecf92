/*
 * Callback pair attached through StatusDialog.SetInterface; each method receives a JSONObject.
 */
package hl.doctor.lib;

import org.json.JSONObject;

public interface DialogBuildInterface {
    void exec_ok(JSONObject params);
    void exec_cancel(JSONObject params);
}
