/*
 * Shows the school screen's four entries (study, question, exercise, check point). Tapping any of
 * them only opens a dialog saying the feature is not open yet. The view lookups and the wiring
 * happen in initView, and the other lifecycle overrides only call super.
 */
package hl.doctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hl.doctor.R;
import hl.doctor.lib.BaseFragment;
import hl.doctor.lib.DialogBuild;

public class SchoolFragment extends BaseFragment {

    private LinearLayout linearStudy;
    private LinearLayout linearQuestion;
    private LinearLayout linearExercise;
    private LinearLayout linearCheckPoint;

    /**
     * One listener instance is shared by all four entries, so they behave the same whichever is
     * tapped.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dealClickListener();
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_school;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        linearCheckPoint = rootView.findViewById(R.id.linear_school_check_point);
        linearExercise = rootView.findViewById(R.id.linear_school_exercise);
        linearQuestion = rootView.findViewById(R.id.linear_school_question);
        linearStudy = rootView.findViewById(R.id.linear_school_study);


        // Runs after the lookups above, since it attaches the listener to those fields.
        initListener();
    }

    private void initListener() {

        linearStudy.setOnClickListener(closeClickListener);
        linearQuestion.setOnClickListener(closeClickListener);
        linearCheckPoint.setOnClickListener(closeClickListener);
        linearExercise.setOnClickListener(closeClickListener);

    }

    /**
     * 开关闭功能模块的点击事件
     */
    private void dealClickListener() {
        DialogBuild.build(getContext(), "此功能暂未开放");
    }
}
