/*
 * Base fragment that inflates a shared layout holding a title bar and a ViewStub, fills the stub
 * with the subclass's layout and positions it below the bar or under it. onCreateView builds these
 * views first and then calls initView and initData, so subclasses can use findViewById and the
 * title accessors inside those hooks. Static fields hold a tab-switch animation flag and listener
 * shared by all instances.
 */
package com.dortefen.rn.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.dortefen.rn.R;

public abstract class WubaRNBaseFragment extends Fragment {

    private View mParentView;

    private View mTitleBar;

    private View mContentView;

    private ImageButton mBackIBtn;

    private TextView mTitleTv;

    public WubaRNBaseFragment mPreFragment;

    /**
     * Static, so one listener is shared by every instance; setAnimationEnd replaces it.
     */
    private static IChangeAnimationEnd mAnimationEnd;

    /**
     * Static, so the switch state is shared across all instances.
     */
    private static boolean isSwitch = false;

    protected View findViewById(int id) {
        // Returns null before onCreateView has run.
        return mParentView == null ? null : mParentView.findViewById(id);
    }

    /**
     * 获取title dom对象
     */
    public View getTitileBar() {
        return mTitleBar;
    }

    /**
     * 获取back Button对象
     */
    public ImageButton getBackIBtn() {
        return mBackIBtn;
    }

    /**
     * 设置title
     */
    public void setTitleText(String content) {
        // mTitleTv is only set in onCreateView, so calling this earlier throws
        // NullPointerException.
        mTitleTv.setText(content);
    }

    /**
     * 设置title
     */
    public void setTitleText(@StringRes int contentStrId) {
        mTitleTv.setText(contentStrId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so this call turns no layout_ attributes on the layout's root
        // into layout params.
        mParentView = inflater.inflate(R.layout.rn_fragment_base, null);
        // The title bar is the rn_title_content view inside rn_fragment_base_title, not that outer
        // view itself.
        mTitleBar = mParentView.findViewById(R.id.rn_fragment_base_title).findViewById(R.id.rn_title_content);
        mBackIBtn = mTitleBar.findViewById(R.id.rn_title_left_btn);
        mTitleTv = mTitleBar.findViewById(R.id.rn_title);
        ViewStub contentViewStub = mParentView.findViewById(R.id.rn_fragment_base_content_viewstub);
        // The layout resource must be set before inflate(); inflating replaces the stub with the
        // subclass's content view.
        contentViewStub.setLayoutResource(getLayoutId());
        mContentView = contentViewStub.inflate();
        layoutTitleBar(isTitleFloatOnContent());
        initView();
        initData();
        return mParentView;
    }

    /**
     * 获取页面主体布局ID
     */
    public abstract int getLayoutId();

    /**
     * 初始化界面
     */
    public abstract void initView();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 获取TitleBar是悬浮在Content上还是在Content之前
     */
    public abstract boolean isTitleFloatOnContent();

    /**
     * 获取切换动画执行状态
     */
    public static boolean getSwitchState() {
        return isSwitch;
    }

    /**
     * 设置切换的时候动画执行状态
     */
    public static void setSwitchState(boolean switchFlag) {
        isSwitch = switchFlag;
    }

    /**
     * 设置切换动画结束之后的监听
     */
    public static void setAnimationEnd(IChangeAnimationEnd animation) {
        mAnimationEnd = animation;
    }

    public interface IChangeAnimationEnd {
        void onTabSwitchAnimationEnd(boolean code);
    }

    /**
     * Both cases fill the parent. true pins the content to the parent's top, so the title bar
     * overlaps it. false starts the content below the rn_fragment_base_title view. RelativeLayout
     * params assume the content's parent is a RelativeLayout.
     */
    protected void layoutTitleBar(boolean explicitly) {
        if (explicitly) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mContentView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            params.addRule(RelativeLayout.BELOW, R.id.rn_fragment_base_title);
            mContentView.setLayoutParams(params);
        }

    }

}
