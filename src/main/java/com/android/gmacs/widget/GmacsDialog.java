/*
 * Builds the standard dialogs in seven modes: list, one button, two buttons, progress, custom
 * view, and scrolling one- and two-button variants. A Builder constructor fixes the mode and
 * style. The matching initDialog overload and the setters fill fields that only create() reads, so
 * they must come before create(), which is followed by show(). Mode-specific setters are ignored
 * when the mode differs. create() inflates one shared layout and hides the parts the mode doesn't
 * use. The Builder's cancel() and dismiss() call the stored listeners themselves, since create()
 * never registers them on the dialog.
 */
package com.android.gmacs.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.UIKitEnvi;

/**
 * type 1:列表式 2:单按钮 3:双按钮 4.加载进度条 5.自定义view 6.可滚动单按钮 7.可滚动双按钮
 */
public class GmacsDialog extends Dialog {

    /**
     * Private, so instances come only from Builder.create().
     */
    private GmacsDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * These window tweaks apply to a created dialog. Each is skipped when there is no window and
     * returns this for chaining.
     */
    public GmacsDialog setFlags(int flags, int mask) {
        Window window = getWindow();
        if (window != null) {
            window.setFlags(flags, mask);
        }
        return this;
    }

    public GmacsDialog setLayout(int width, int height) {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
        return this;
    }

    public GmacsDialog setWindowAnimations(@StyleRes int windowAnimations) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(windowAnimations);
        }
        return this;
    }

    /**
     * 设置Window窗口的变暗程度
     */
    public GmacsDialog setWindowDimAmount(float dimAmount) {
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
        return this;
    }

    /**
     * Holds configuration until create(), then keeps the dialog and its views for cancel(),
     * dismiss(), show() and isShowing().
     */
    public static class Builder {
        /**
         * Values for the type argument. Any other value reaches the default case, which leaves the
         * whole layout visible and handles only the title.
         */
        public static final int MODE_LIST = 1;
        public static final int MODE_ONE_BUTTON = 2;
        public static final int MODE_TWO_BUTTON = 3;
        public static final int MODE_PROGRESS = 4;
        public static final int MODE_CUSTOM_VIEW = 5;
        public static final int MODE_SCROLL_ONE_BUTTON = 6;
        public static final int MODE_SCROLL_TWO_BUTTON = 7;

        /**
         * cancelListener and dismissListener are called only from this builder's cancel() and
         * dismiss(), not by the dialog itself.
         */
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnShowListener showListener;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private View.OnClickListener oneButtonListener;
        private View.OnLongClickListener negativeLongClickListener;
        private View.OnLongClickListener positiveLongClickListener;
        private AdapterView.OnItemClickListener itemClickListener;
        private LinearLayout rootLayout;
        private LinearLayout messageLayout;

        private View customView;
        private ListView listView;
        private TextView titleView;
        private TextView messageView;
        private TextView neutralButton;
        private TextView positiveButton;
        private TextView negativeButton;
        private LinearLayout buttonsLayout;

        private Resources resources;
        private Context context;
        private GmacsDialog dialog;
        private String[] listTexts;
        private CharSequence titleText;
        private CharSequence messageText;
        private CharSequence confirmText;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int type;
        private int style;
        private boolean cancelable = true;
        private int gravity = Gravity.CENTER;
        /**
         * Top and bottom margins of the message area, used only in MODE_CUSTOM_VIEW.
         */
        private int topMargin = 0;
        private int bottomMargin = 0;
        private FastScrollView scrollView;

        /**
         * Progress dialogs get the publish_btn_dialog style, and every other mode gets
         * R.style.dialog.
         */
        public Builder(Context context, int type) {
            this.context = context;
            this.type = type;
            if (type != MODE_PROGRESS) {
                this.style = R.style.dialog;
            } else {
                this.style = R.style.publish_btn_dialog;
            }
            resources = context.getResources();
        }

        /**
         * Uses the caller's style whatever the mode.
         */
        public Builder(Context context, int type, int style) {
            this.context = context;
            this.type = type;
            this.style = style;
            resources = context.getResources();
        }

        /**
         * Needs create() first, since dialog is dereferenced. It does nothing when the dialog is
         * hidden. Otherwise it cancels, calls cancelListener directly and drops the context
         * reference.
         */
        public void cancel() {
            if (dialog.isShowing()) {
                dialog.cancel();
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
                context = null;
            }
        }

        public GmacsDialog create() {
            // Each call builds a new dialog and replaces the one the builder tracks.
            dialog = new GmacsDialog(context, style);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(gravity);
            }

            rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.gmacs_dialog, null);

            // A custom view sizes itself. Every other mode is three quarters of UIKitEnvi.screenWidth wide,
            // so b = 1080 gives 810.
            if (type == MODE_CUSTOM_VIEW) {
                dialog.setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                dialog.setContentView(rootLayout, new ViewGroup.LayoutParams(UIKitEnvi.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.setCancelable(cancelable);
            // The wrapper reads showListener when the dialog appears. Nothing is registered if it
            // was null when create() ran.
            if (showListener != null) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        showListener.onShow(dialog);
                    }
                });
            }

            // All modes share these views from gmacs_dialog, and each case below hides what it
            // doesn't need.
            scrollView = rootLayout.findViewById(R.id.dialog_scrollview);
            listView = rootLayout.findViewById(R.id.dialog_list);
            titleView = rootLayout.findViewById(R.id.dialog_title);
            messageLayout = rootLayout.findViewById(R.id.dialog_message_layout);
            messageView = rootLayout.findViewById(R.id.dialog_text);
            buttonsLayout = rootLayout.findViewById(R.id.dialog_btns_layout);
            neutralButton = rootLayout.findViewById(R.id.dialog_neu_btn);

            // A title that was never set hides the title view. setTitle(null) keeps it visible but
            // empty, because emptyIfNull turns null into "".
            if (titleText != null) {
                titleView.setText(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }

            switch (type) {
                case MODE_ONE_BUTTON:
                case MODE_SCROLL_ONE_BUTTON:
                    // The scroll variants fix the scroll view at 60% of UIKitEnvi.screenHeight, so c = 1920
                    // gives 1152. The plain variants keep the layout height.
                    if (type == MODE_SCROLL_ONE_BUTTON) {
                        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                        params.height = (int) (0.6f * UIKitEnvi.screenHeight);
                        scrollView.setLayoutParams(params);
                    }

                    // One-button modes use the neutral button and hide the two-button row. The
                    // message gets 18 dp margins on top and sides and 50 dp at the bottom.
                    listView.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageLayout.getLayoutParams();
                    int defaultMargin = GmacsUtils.dipToPixel(18);
                    int marginBottom = GmacsUtils.dipToPixel(50);
                    params.setMargins(defaultMargin, defaultMargin, defaultMargin, marginBottom);
                    messageView.setText(messageText);

                    // This listener is never removed, so the scroll view jumps to its bottom on
                    // every layout pass of the tree.
                    messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    neutralButton.setText(confirmText);
                    // A supplied listener replaces the default dismissal, so it has to close the
                    // dialog itself.
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (oneButtonListener != null) {
                                oneButtonListener.onClick(view);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    break;
                case MODE_TWO_BUTTON:
                case MODE_SCROLL_TWO_BUTTON:
                    if (type == MODE_SCROLL_TWO_BUTTON) {
                        ViewGroup.LayoutParams params1 = scrollView.getLayoutParams();
                        params1.height = (int) (0.6f * UIKitEnvi.screenHeight);
                        scrollView.setLayoutParams(params1);
                    }

                    // Two-button modes hide the neutral button and use the negative/positive pair,
                    // with the same 18/50 dp message margins.
                    listView.setVisibility(View.GONE);
                    neutralButton.setVisibility(View.GONE);
                    negativeButton = rootLayout.findViewById(R.id.dialog_neg_btn);
                    positiveButton = rootLayout.findViewById(R.id.dialog_pos_btn);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageLayout.getLayoutParams();
                    int margin = GmacsUtils.dipToPixel(18);
                    int messageBottomMargin = GmacsUtils.dipToPixel(50);
                    lp.setMargins(margin, margin, margin, messageBottomMargin);

                    messageView.setText(messageText);
                    messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    negativeButton.setText(negativeText);
                    positiveButton.setText(positiveText);

                    // Without listeners, negative cancels and positive dismisses. A supplied
                    // listener does neither.
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (negativeListener != null) {
                                negativeListener.onClick(view);
                            } else {
                                dialog.cancel();
                            }
                        }
                    });
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (positiveListener != null) {
                                positiveListener.onClick(view);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    negativeButton.setOnLongClickListener(negativeLongClickListener);
                    positiveButton.setOnLongClickListener(positiveLongClickListener);
                    break;
                case MODE_LIST:
                    // List mode hides the message and all buttons. The adapter reads listTexts, so
                    // setListTexts must have supplied them.
                    messageLayout.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    neutralButton.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.GONE);
                    listView.setAdapter(new DialogAdapter(context));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The dialog is dismissed after every item tap, whether or not a
                            // listener is set.
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(parent, view, position, id);
                            }
                            dialog.dismiss();
                        }
                    });
                    break;
                case MODE_PROGRESS:
                    // Shows the progress bar beside a centred message, with white text on dark
                    // grey and no buttons.
                    ProgressBar progressBar = rootLayout.findViewById(R.id.dialog_progressbar);
                    LinearLayout.LayoutParams lopar = (LinearLayout.LayoutParams) messageLayout.getLayoutParams();
                    lopar.leftMargin = 0;
                    messageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    progressBar.setVisibility(View.VISIBLE);
                    // This overrides the content params set before the switch, so the progress
                    // dialog is half of UIKitEnvi.screenWidth wide rather than three quarters. With b = 1080
                    // that is 540 instead of 810.
                    dialog.setContentView(rootLayout, new ViewGroup.LayoutParams(UIKitEnvi.screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rootLayout.setBackgroundColor(resources.getColor(R.color.dark_grey));
                    titleView.setTextColor(resources.getColor(R.color.white));
                    messageView.setText(messageText);
                    messageView.setTextColor(resources.getColor(R.color.white));
                    messageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    buttonsLayout.setVisibility(View.GONE);
                    neutralButton.setVisibility(View.GONE);
                    break;
                case MODE_CUSTOM_VIEW:
                    // Swaps the message area's children for the view given to initDialog(View) and
                    // applies the setMargin values.
                    listView.setVisibility(View.GONE);
                    neutralButton.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.GONE);
                    messageLayout.removeAllViews();
                    messageLayout.addView(customView);
                    // Above API 19 the root background is made transparent, so only the custom
                    // view's own background shows.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        rootLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                    LinearLayout.LayoutParams fl = (LinearLayout.LayoutParams) messageLayout.getLayoutParams();
                    fl.topMargin = topMargin;
                    fl.bottomMargin = bottomMargin;
                    break;
                default:
                    break;
            }

            return dialog;
        }

        public void dismiss() {
            // Does nothing if the dialog is hidden or its Activity is finishing. Otherwise it
            // dismisses, calls dismissListener itself and drops the context. Needs create() first.
            if (dialog.isShowing()) {
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                }
                dialog.dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                context = null;
            }
        }

        /**
         * Only custom-view mode has a content view to return; every other mode gets null.
         */
        public View getContentView() {
            if (type == MODE_CUSTOM_VIEW) {
                return customView;
            }
            return null;
        }

        /**
         * Takes effect only in MODE_LIST; otherwise the listener is dropped.
         */
        public Builder initDialog(@NonNull AdapterView.OnItemClickListener itemClickListener) {
            if (type == MODE_LIST) {
                this.itemClickListener = itemClickListener;
            }
            return this;
        }

        /**
         * Returns false before create() rather than dereferencing a missing dialog.
         */
        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Ignored outside list mode, and a null array keeps any earlier one.
         */
        public Builder setListTexts(String[] listTexts) {
            if (type == MODE_LIST && listTexts != null) {
                this.listTexts = listTexts;
            }
            return this;
        }

        public Builder setMargin(int top, int bottom) {
            topMargin = top;
            bottomMargin = bottom;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setOnShowListener(DialogInterface.OnShowListener showListener) {
            this.showListener = showListener;
            return this;
        }

        public Builder setTitle(@StringRes int titleId) {
            // Resolved at once, so the resource must exist when this is called.
            this.titleText = resources.getText(titleId);
            return this;
        }

        /**
         * Does nothing until create() has built the dialog.
         */
        public void show() {
            if (dialog != null) {
                dialog.show();
            }
        }

        public Builder setTitle(CharSequence title) {
            this.titleText = emptyIfNull(title);
            return this;
        }

        public Builder initDialog(@StringRes int msgId, @StringRes int btnTextId,
                                  @NonNull View.OnClickListener listener) {
            if (type == MODE_ONE_BUTTON || type == MODE_SCROLL_ONE_BUTTON) {
                messageText = resources.getText(msgId);
                confirmText = resources.getText(btnTextId);
                oneButtonListener = listener;
            }
            return this;
        }

        public Builder initDialog(CharSequence msgText, CharSequence btnText,
                                  @NonNull View.OnClickListener listener) {
            if (type == MODE_ONE_BUTTON || type == MODE_SCROLL_ONE_BUTTON) {
                messageText = emptyIfNull(msgText);
                // Null or empty button text falls back to R.string.ok, while null message text
                // becomes "".
                confirmText = emptyIfNull(btnText).length() == 0 ? context.getText(R.string.ok) : btnText;
                oneButtonListener = listener;
            }
            return this;
        }

        public Builder initDialog(@StringRes int msgId, @StringRes int negId, @StringRes int posId,
                                  @NonNull View.OnClickListener negListener, @NonNull View.OnClickListener posListener) {
            if (type == MODE_TWO_BUTTON || type == MODE_SCROLL_TWO_BUTTON) {
                messageText = resources.getText(msgId);
                negativeText = resources.getText(negId);
                positiveText = resources.getText(posId);
                negativeListener = negListener;
                positiveListener = posListener;
            }
            return this;
        }

        public Builder initDialog(CharSequence msgText, CharSequence negText, CharSequence posText,
                                  @NonNull View.OnClickListener negListener, @NonNull View.OnClickListener posListener) {
            if (type == MODE_TWO_BUTTON || type == MODE_SCROLL_TWO_BUTTON) {
                messageText = emptyIfNull(msgText);
                // Null or empty texts fall back to R.string.cancel and R.string.ok.
                negativeText = emptyIfNull(negText).length() == 0 ? context.getText(R.string.cancel) : negText;
                positiveText = emptyIfNull(posText).length() == 0 ? context.getText(R.string.ok) : posText;
                negativeListener = negListener;
                positiveListener = posListener;
            }
            return this;
        }

        /**
         * Same as the overload above, plus long-click listeners for both buttons, which create()
         * attaches as given.
         */
        public Builder initDialog(CharSequence msgText, CharSequence negText, CharSequence posText,
                                  @NonNull View.OnClickListener negListener, @NonNull View.OnClickListener posListener,
                                  @NonNull View.OnLongClickListener negLongClickListener, @NonNull View.OnLongClickListener posLongClickListener) {
            if (type == MODE_TWO_BUTTON || type == MODE_SCROLL_TWO_BUTTON) {
                messageText = emptyIfNull(msgText);
                negativeText = emptyIfNull(negText).length() == 0 ? context.getText(R.string.cancel) : negText;
                positiveText = emptyIfNull(posText).length() == 0 ? context.getText(R.string.ok) : posText;
                negativeListener = negListener;
                positiveListener = posListener;
                negativeLongClickListener = negLongClickListener;
                positiveLongClickListener = posLongClickListener;
            }
            return this;
        }

        public Builder initDialog(@StringRes int wait) {
            if (type == MODE_PROGRESS) {
                messageText = resources.getText(wait);
            }
            return this;
        }

        /**
         * Null or empty text falls back to R.string.wait.
         */
        public Builder initDialog(CharSequence message) {
            if (type == MODE_PROGRESS) {
                messageText = emptyIfNull(message).length() == 0 ? context.getText(R.string.wait) : message;
            }
            return this;
        }

        /**
         * Must be set before create(), which adds the view to the message area.
         */
        public Builder initDialog(View view) {
            if (type == MODE_CUSTOM_VIEW) {
                this.customView = view;
            }
            return this;
        }

        private CharSequence emptyIfNull(CharSequence cs) {
            return cs != null ? cs : "";
        }

        /**
         * Supplies listTexts to the list view, one text row per entry.
         */
        private class DialogAdapter extends BaseAdapter {
            private LayoutInflater inflater;
            private ViewHolder holder;

            DialogAdapter(Context context) {
                inflater = LayoutInflater.from(context);
            }

            public int getCount() {
                return listTexts.length;
            }

            public Object getItem(int position) {
                return listTexts[position];
            }

            public long getItemId(int position) {
                return position;
            }

            /**
             * Rows get rounded backgrounds by position. With three items, row 0 gets top corners,
             * row 1 plain and row 2 bottom corners; a single item gets all corners. The holder
             * stored as the tag spares the view lookup when a row is reused.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.gmacs_dialog_list_item, null);

                    if (position == 0) {
                        if (getCount() == 1) {
                            convertView.setBackgroundResource(R.drawable.gmacs_bg_dialog_list_item_all_corner);
                        } else {
                            convertView.setBackgroundResource(R.drawable.gmacs_bg_dialog_list_item_top_corner);
                        }
                    } else if (position == getCount() - 1 && getCount() > 1) {
                        convertView.setBackgroundResource(R.drawable.gmacs_bg_dialog_list_item_bottom_corner);
                    } else {
                        convertView.setBackgroundResource(R.drawable.gmacs_bg_dialog_list_item);
                    }

                    holder.textView = convertView.findViewById(R.id.dialog_list_item_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textView.setText(listTexts[position]);
                return convertView;
            }

            private final class ViewHolder {
                TextView textView;
            }
        }
    }
}
