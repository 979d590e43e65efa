/*
 * Shows a dialog for forwarding messages to one receiver, with the receiver's name and portrait, a
 * participants line and an optional note capped at maxLength characters. The layout is inflated
 * and bound in onCreate, so the portrait getter and setChatParticipantsText only work once the
 * dialog has been shown. A TextWatcher undoes any insertion that would push the note past the
 * limit and warns with a toast. Both buttons report to the registered listener before dismissing,
 * and OK also passes the note text.
 */
package com.android.gmacs.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.gmacs.R;
import com.android.gmacs.utils.ToastUtil;

public class ForwardBatchMsgDialog extends Dialog {

    public interface DialogButtonClickListener {
        void onOKClick(String msg);

        void onCancelClick();
    }

    /**
     * Read by the note's text watcher on every edit, so setLimit still takes effect after the
     * dialog is shown.
     */
    private int maxLength = 500;

    private Context context;
    private NetworkImageView receiverImageView;
    private String receiverName;
    private TextView chatParticipantsView;
    private DialogButtonClickListener buttonClickListener;

    /**
     * Only stores the arguments; no views exist until onCreate.
     */
    public ForwardBatchMsgDialog(@NonNull Context context, String receiverName) {
        super(context);
        this.context = context;
        this.receiverName = receiverName;
    }

    /**
     * Exposes the portrait view so callers can fill it; it is null until onCreate has run.
     */
    public NetworkImageView getReceiverImageView() {
        return receiverImageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.wchat_custom_dialog_layout_for_batch_forward_msg, null);
        ((TextView) mainLayout.findViewById(R.id.target_name)).setText(receiverName);
        receiverImageView = mainLayout.findViewById(R.id.target_portrait);
        chatParticipantsView = mainLayout.findViewById(R.id.forward_msg_participants);
        final EditText leaveMsgEditText = mainLayout.findViewById(R.id.leave_msg_for_receiver);
        // The three callbacks share the fields below within one edit: before saves the replaced
        // text, on records the inserted range, and after swaps the insertion back out.
        leaveMsgEditText.addTextChangedListener(new TextWatcher() {
            // The text an overflowing edit replaced, and the start and length of what it inserted.
            private CharSequence savedText;
            private int editStart;
            private int editCount;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records where the overflowing insertion landed; count > before limits this to
                // edits that grow the text.
                if (count > before && s.length() > maxLength) {
                    editStart = start;
                    editCount = count;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Predicts the length after the edit and, if it overflows, saves the span about to
                // be replaced. Example: limit 500, 499 chars, pasting 3 chars at index 10 over
                // nothing gives 502 > 500, so savedText is the empty span at 10.
                if ((s.length() + (after - count)) > maxLength) {
                    savedText = s.subSequence(start, count + start);
                    ToastUtil.showToast("留言不能超过" + maxLength + "字！");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Puts the saved text back over the insertion: replace(10, 13, "") returns the
                // length to 499. That replace runs the watcher again, but 502 - 3 = 499 no longer
                // overflows, so it stops there.
                if (s.length() > maxLength) {
                    try {
                        s.replace(editStart, editStart + editCount, savedText);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Cancel notifies the listener first, then dismisses whether or not a listener is set.
        mainLayout.findViewById(R.id.tv_neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) {
                    buttonClickListener.onCancelClick();
                }
                dismiss();
            }
        });
        // OK hands over the note exactly as typed, then dismisses regardless of the listener.
        mainLayout.findViewById(R.id.tv_pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) {
                    buttonClickListener.onOKClick(leaveMsgEditText.getText().toString());
                }
                dismiss();
            }
        });

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(mainLayout);
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Width is the screen width minus the side gap on both sides; a 1080-pixel screen with a
        // 30-pixel dimension gives 1020. Height wraps the content.
        layoutParams.width = wm.getDefaultDisplay().getWidth() - (int) context.getResources().getDimension(R.dimen.distance_to_window_of_forward_dialog) * 2;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * 设置会话参与者文本
     *
     * @param text 要设置的文本
     */
    public void setChatParticipantsText(String text) {
        // chatParticipantsView is bound only in onCreate, so call this after show().
        chatParticipantsView.setText(text);
    }

    /**
     * 设置弹出框的按钮点击监听器
     *
     * @param clickListener 监听器
     */
    public void setDialogButtonClickListener(DialogButtonClickListener clickListener) {
        this.buttonClickListener = clickListener;
    }

    /**
     * Changes the note limit; the watcher reads maxLength on each edit.
     */
    public void setLimit(int limitLength) {
        this.maxLength = limitLength;
    }
}
