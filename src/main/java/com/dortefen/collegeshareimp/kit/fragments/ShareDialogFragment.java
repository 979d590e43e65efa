/*
 * Lets the user pick a share target, then builds a ShareBean from the fragment arguments and calls
 * the ShareProxy method for that content TYPE. The listener given through setShareListener gets
 * the cancel or unknown-type failure from here and is passed to ShareProxy for everything else.
 * Every click dismisses the dialog before anything is shared.
 */
package com.dortefen.collegeshareimp.kit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareimp.R;
import com.dortefen.collegeshareimp.kit.utils.ShareProxy;
import com.dortefen.collegeshareimp.lib.model.ShareBean;

/**
 * The share chooser: WeChat friend or moments, or cancel. The arguments say what is shared (TYPE 1
 * text, 2 image, 3 web page, 4 mini program, with the keys ShareDialogChooseServiceImp puts); the
 * chosen target goes to ShareProxy as its platform (ShareBean.TYPE_URL for a chat,
 * ShareBean.TYPE_APPLETS for moments).
 */
public class ShareDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    private IShareListener shareListener;

    public void setShareListener(IShareListener shareListener) {
        this.shareListener = shareListener;
    }

    public void show(FragmentManager manager) {
        show(manager, ShareDialogFragment.class.getSimpleName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_dialog_choose, container, false);
        view.findViewById(R.id.share_tv_wechat).setOnClickListener(this);
        view.findViewById(R.id.share_tv_moments).setOnClickListener(this);
        view.findViewById(R.id.share_tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The listener and the activity are taken before dismiss, so the share still has a Context
        // and a listener after the dialog closes.
        IShareListener listener = shareListener;
        Context context = requireActivity();
        dismiss();
        // With no listener set, a click only closes the dialog and nothing is shared.
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.share_tv_cancel) {
            listener.shareCancel();
            return;
        }
        // Any click other than cancel or moments, which means the WeChat friend button, gets
        // TYPE_URL.
        int platform = v.getId() == R.id.share_tv_moments ? ShareBean.TYPE_APPLETS : ShareBean.TYPE_URL;
        // An empty Bundle stands in for missing arguments, so the reads below need no null check;
        // its TYPE reads as 0 and ends in shareFailure.
        share(context, platform, getArguments() == null ? new Bundle() : getArguments(), listener);
    }

    private void share(Context context, int platform, Bundle args, IShareListener listener) {
        String title = args.getString("TITLE");
        String desc = args.getString("DESC");
        String imageUrl = args.getString("IMAGE_URL");
        String thumb = args.getString("IMAGE_THUMB");
        String url = args.getString("URL");
        switch (args.getInt("TYPE")) {
            case 1:
                // Text shares use the title as both the title and the description; the image,
                // thumb and URL keys are ignored.
                ShareProxy.shareText(context, platform,
                        new ShareBean(ShareBean.TYPE_TEXT, title, title, null, null, ""), listener);
                break;
            case 2:
                // Image shares use the same address for the big image and the thumbnail, with
                // fixed title strings.
                ShareProxy.shareImage(context, platform,
                        new ShareBean(ShareBean.TYPE_IMAGE, "image", "分享图片", imageUrl, imageUrl, ""), listener);
                break;
            case 3:
                ShareProxy.shareUrl(context, platform,
                        new ShareBean(ShareBean.TYPE_URL, title, desc, imageUrl, thumb, url), listener);
                break;
            case 4:
                ShareProxy.shareApplets(context, platform,
                        new ShareBean(ShareBean.TYPE_APPLETS, title, desc, imageUrl, thumb, url,
                                args.getString("APP_ID"), args.getString("PATH")), listener);
                break;
            // Any TYPE outside 1 to 4 reports failure instead of sharing.
            default:
                listener.shareFailure();
        }
    }
}
