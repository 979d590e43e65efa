/*
 * Renders an evaluation card message as a row of five stars when it carries exactly five options,
 * or as two or three choice buttons when it carries two or three. notifyData binds a message: it
 * looks up the child views, resets them, then draws either the settled result or, at status 0, the
 * provisional pick kept in the message's mTemporary. Star and button clicks write that provisional
 * pick back into mTemporary, clear its labels when the pick changes, and then ask the listener to
 * refresh. Every method reads views that findViews fills, so notifyData must run before any click
 * or reset.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.gmacs.R;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMEvaluationCard1Msg;
import com.common.gmacs.parse.evaluation.EvaluationCard1Temporary;
import com.common.gmacs.parse.evaluation.EvaluationOption;

import java.util.ArrayList;
import java.util.HashMap;

public class SatisfyLayout extends LinearLayout {

    /**
     * Optional; when null, a click still updates mTemporary but no refreshUI call follows.
     */
    private IEvaluationViewListener listener;

    /**
     * Set by notifyData to the same object as evaluationCard; the star handler reads this field
     * and the button handler reads the other.
     */
    IMEvaluationCard1Msg currentMessage;


    private LinearLayout oneLayout;
    private LinearLayout twoLayout;
    private LinearLayout threeLayout;
    private ImageView satisfyButton;
    private ImageView commonlyButton;
    private ImageView unsatisfyButton;
    private TextView satisfyText;
    private TextView commonlyText;
    private TextView unsatisfyText;


    private LinearLayout starContainer;
    private IMEvaluationCard1Msg evaluationCard;

    /**
     * Filled by findViews in star order, so a star's position in this list is the zero-based
     * option number stored in mTemporaryOption.
     */
    private ArrayList<ImageView> starViews = new ArrayList<>();



    /**
     * Rebuilt on every bind and filled only while the card's status is 0, so once a result is set
     * a button click finds no option and changes no pick.
     */
    private HashMap<ImageView, EvaluationOption> buttonOptions = new HashMap<>();

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClicked(view);
        }
    };

    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SatisfyLayout.this.onStarClicked(view);
        }
    };


    public SatisfyLayout(Context context) {
        this(context, null);
    }

    public SatisfyLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SatisfyLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Updates the star row step by step instead of redrawing it. Clicking past the current pick
     * lights the stars up to the clicked one, and clicking before it dims the stars after the
     * clicked one. For example, with pick 1, clicking star 3 lights stars 1 through 3; with pick
     * 4, clicking star 1 dims stars 2, 3 and 4. Clicking the current pick changes nothing but
     * still calls refreshUI.
     */
    private void onStarClicked(View view) {
        // Clicks count only at status 0, the state in which notifyData shows the provisional pick.
        if (currentMessage.mStatus == 0) {
            EvaluationCard1Temporary temp = currentMessage.mTemporary;
            // -1 means no pick yet; the object is stored on the message so the pick survives a
            // rebind.
            if (temp == null) {
                temp = new EvaluationCard1Temporary();
                currentMessage.mTemporary = temp;
                temp.mTemporaryOption = -1;
            }
            int pos = starViews.indexOf(view);
            if (pos > temp.mTemporaryOption) {
                // Select stars from the previously chosen one (or the first one) up to the clicked one
                for (int currPos = temp.mTemporaryOption; currPos <= pos; currPos++) {
                    // With no earlier pick the loop starts at -1, so its first pass jumps to star
                    // 0 and records the pick at once, which keeps this branch from running again.
                    // Example: no pick, click star 2, and stars 0, 1 and 2 light.
                    if (temp.mTemporaryOption == -1) {
                        currPos = 0;
                        if (temp.mTemporaryOption != pos) {
                            temp.mTemporaryOption = pos;
                            if (temp.mTemporaryLabels != null)
                                temp.mTemporaryLabels.clear();
                        }
                    }
                    starViews.get(currPos).setImageResource(R.drawable.gmacs_star_select);
                }
            } else if (pos + 1 <= temp.mTemporaryOption) {
                // The clicked star itself stays lit; only the stars after it, up to the old pick,
                // are dimmed.
                for (int index = pos + 1; index <= temp.mTemporaryOption; index++) {
                    starViews.get(index).setImageResource(R.drawable.gmacs_star_unselect);
                }
            }

            // Labels belong to one pick, so they are emptied whenever the pick moves;
            // onButtonClicked keeps the same rule.
            if (temp.mTemporaryOption != pos) {
                temp.mTemporaryOption = pos;
                if (temp.mTemporaryLabels != null)
                    temp.mTemporaryLabels.clear();
            }

            temp.mTemporaryOption = pos;
            if (listener != null) {
                listener.refreshUI();
            }

        }
    }

    /**
     * Also wires the shared click listeners, so a single handler serves all buttons and another
     * serves all stars.
     */
    void findViews() {
        oneLayout = (LinearLayout) findViewById(R.id.oneLayout);
        twoLayout = (LinearLayout) findViewById(R.id.twoLayout);
        threeLayout = (LinearLayout) findViewById(R.id.threeLayout);
        satisfyButton = (ImageView) findViewById(R.id.btnOne);
        satisfyButton.setTag(0);
        commonlyButton = (ImageView) findViewById(R.id.btnTwo);
        commonlyButton.setTag(1);
        unsatisfyButton = (ImageView) findViewById(R.id.btnThree);
        unsatisfyButton.setTag(2);
        satisfyText = (TextView) findViewById(R.id.textOne);
        commonlyText = (TextView) findViewById(R.id.textTwo);
        unsatisfyText = (TextView) findViewById(R.id.textThree);
        starContainer = (LinearLayout) findViewById(R.id.starContainer);
        starViews.add((ImageView) findViewById(R.id.starOne));
        starViews.add((ImageView) findViewById(R.id.starTwo));
        starViews.add((ImageView) findViewById(R.id.starThree));
        starViews.add((ImageView) findViewById(R.id.starFour));
        starViews.add((ImageView) findViewById(R.id.starFive));
        satisfyButton.setOnClickListener(buttonClickListener);
        commonlyButton.setOnClickListener(buttonClickListener);
        unsatisfyButton.setOnClickListener(buttonClickListener);
        for (int i = 0; i < starViews.size(); i++) {
            starViews.get(i).setOnClickListener(starClickListener);
        }
    }

    /**
     * The message must be an IMEvaluationCard1Msg, or the cast throws. The option count picks the
     * mode: 5 means stars, 2 or 3 means buttons. Any other count, including a null option list,
     * leaves the star row and all three button groups hidden.
     */
    public void notifyData(IMMessage msg) {
        findViews();
        currentMessage = (IMEvaluationCard1Msg) msg;
        resetViewStatus();
        // Cleared so that no button keeps the option of a previously bound message.
        buttonOptions.clear();
        evaluationCard = currentMessage;
        int count = 0;
        if (evaluationCard.mEvaluationOptions != null) {
            count = evaluationCard.mEvaluationOptions.size();
        }
        if (count == 5) {
            starContainer.setVisibility(View.VISIBLE);

            // A settled level is used as a zero-based star index, so level 2 lights stars 0, 1 and
            // 2; the size check caps larger levels at five stars.
            if (evaluationCard.mStatus == 1) {
                if (evaluationCard.mEvaluationResult != null) {
                    int starNum = evaluationCard.mEvaluationResult.mSelectOption.mLevel;
                    for (int i = 0; i <= starNum; i++) {
                        if (i < starViews.size()) {
                            starViews.get(i).setImageResource(R.drawable.gmacs_star_select);
                        }
                    }
                }
            } else if (evaluationCard.mStatus == 0) {
                // A provisional option of 3 lights the first four stars.
                if (evaluationCard.mTemporary != null && evaluationCard.mTemporary.mTemporaryOption != -1) {
                    int starNum = evaluationCard.mTemporary.mTemporaryOption;
                    for (int i = 0; i <= starNum; i++) {
                        starViews.get(i).setImageResource(R.drawable.gmacs_star_select);
                    }
                }
            }
        } else {
            starContainer.setVisibility(View.GONE);
            // The setup methods change these visibilities again and hide the groups they do not
            // use.
            if (count == 3 || count == 2) {
                oneLayout.setVisibility(View.VISIBLE);
                twoLayout.setVisibility(View.VISIBLE);
                threeLayout.setVisibility(View.VISIBLE);
               if(count == 2)
                    setupTwoOptions();
                if (count == 3)
                    setupThreeOptions();
            }
        }
    }

    /**
     * Button images are not reset here, because each setup method sets them itself.
     */
    public void resetViewStatus() {
        oneLayout.setVisibility(View.GONE);
        twoLayout.setVisibility(View.GONE);
        threeLayout.setVisibility(View.GONE);
        satisfyText.setText("");
        commonlyText.setText("");
        unsatisfyText.setText("");
        satisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_unSelect));
        commonlyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_unSelect));
        unsatisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_unSelect));
        for (int i = 0; i < starViews.size(); i++) {
            starViews.get(i).setImageResource(R.drawable.gmacs_star_unselect);
        }
    }


    /**
     * A click on a button with no mapped option leaves the pick alone, though mTemporary is still
     * created. Clicking the already chosen button rebinds the card instead of calling the
     * listener, which redraws the same selection.
     */
    private void onButtonClicked(View view) {
        ImageView button = (ImageView) view;
        EvaluationOption option = buttonOptions.get(button);
        if (evaluationCard.mTemporary == null) {
            evaluationCard.mTemporary = new EvaluationCard1Temporary();
            evaluationCard.mTemporary.mTemporaryOption = -1;
        }
        if (option != null) {
            if (option.mIndex != evaluationCard.mTemporary.mTemporaryOption) {
                evaluationCard.mTemporary.mTemporaryOption = option.mIndex;
                if (evaluationCard.mTemporary.mTemporaryLabels != null)
                    evaluationCard.mTemporary.mTemporaryLabels.clear();
                if (listener != null) {
                    listener.refreshUI();
                }
            } else {
                notifyData(evaluationCard);
            }
        }
    }



    public void setListener(IEvaluationViewListener listener) {
        this.listener = listener;
    }

    /**
     * Orders the options by ascending mLevel with three compare-and-swap steps, then puts the
     * lowest in the first slot and the highest in the third. Example: levels 2, 0, 1 give tempOne
     * 0 and tempTwo 2 after step one, tempThree 1 after step two, and 0, 1, 2 in tempOne, tempTwo
     * and optionThree after step three.
     */
    private void setupThreeOptions() {
        oneLayout.setVisibility(View.VISIBLE);
        twoLayout.setVisibility(View.VISIBLE);
        threeLayout.setVisibility(View.VISIBLE);
        EvaluationOption optionOne = evaluationCard.mEvaluationOptions.get(0);
        EvaluationOption optionTwo = evaluationCard.mEvaluationOptions.get(1);
        EvaluationOption optionThree = evaluationCard.mEvaluationOptions.get(2);
        //对满意，失望，一般，做一个排序。排序后一定是 满意，一般，失望。
        EvaluationOption tempOne;
        EvaluationOption tempTwo;
        EvaluationOption tempThree;
        if (optionOne.mLevel > optionTwo.mLevel) {
            tempOne = optionTwo;
            tempTwo = optionOne;
        } else {
            tempOne = optionOne;
            tempTwo = optionTwo;
        }
        if (tempOne.mLevel > optionThree.mLevel) {
            tempThree = tempOne;
            tempOne = optionThree;
        } else {
            tempThree = optionThree;
        }
        if (tempTwo.mLevel > tempThree.mLevel) {
            optionThree = tempTwo;
            tempTwo = tempThree;
        } else {
            optionThree = tempThree;
        }
        satisfyText.setText(tempOne.mTitle);
        commonlyText.setText(tempTwo.mTitle);
        unsatisfyText.setText(optionThree.mTitle);

        // A provisional pick that matches neither of the first two indexes lights the third
        // button.
        if (evaluationCard.mStatus == 0) {
            satisfyButton.setImageResource(R.drawable.gmac_evaluation_satisfy_unselect);
            buttonOptions.put(satisfyButton, tempOne);
            commonlyButton.setImageResource(R.drawable.gmac_evaluation_commonly_unselect);
            buttonOptions.put(commonlyButton, tempTwo);
            unsatisfyButton.setImageResource(R.drawable.gmac_evaluation_unsatisfy_unselect);
            buttonOptions.put(unsatisfyButton, optionThree);
            if (evaluationCard.mTemporary != null &&
                    evaluationCard.mTemporary.mTemporaryOption != -1) {
                if (evaluationCard.mTemporary.mTemporaryOption == tempOne.mIndex) {
                    satisfyButton.setImageResource(R.drawable.gmac_evaluation_satisfy_select);
                    satisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                } else if (evaluationCard.mTemporary.mTemporaryOption == tempTwo.mIndex) {
                    commonlyButton.setImageResource(R.drawable.gmac_evaluation_commonly_select);
                    commonlyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                } else {
                    unsatisfyButton.setImageResource(R.drawable.gmac_evaluation_unsatisfy_select);
                    unsatisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                }
            }
        } else {
            // Here mEvaluationResult must be non-null. Only the chosen group stays visible, and an
            // index that matches neither of the first two counts as the third.
            int index = evaluationCard.mEvaluationResult.mSelectOption.mIndex;
            if (index == tempOne.mIndex) {
                satisfyButton.setImageResource(R.drawable.gmac_evaluation_satisfy_select);
                satisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                twoLayout.setVisibility(View.GONE);
                threeLayout.setVisibility(View.GONE);
            } else if (index == tempTwo.mIndex) {
                commonlyButton.setImageResource(R.drawable.gmac_evaluation_commonly_select);
                commonlyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                oneLayout.setVisibility(View.GONE);
                threeLayout.setVisibility(View.GONE);
            } else {
                unsatisfyButton.setImageResource(R.drawable.gmac_evaluation_unsatisfy_select);
                unsatisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                oneLayout.setVisibility(View.GONE);
                twoLayout.setVisibility(View.GONE);
            }
        }

    }



    /**
     * The middle group is hidden; the option with the lower mLevel goes in the first slot and the
     * other goes in the third, and equal levels keep list order.
     */
    private void setupTwoOptions() {
        twoLayout.setVisibility(View.GONE);
        oneLayout.setVisibility(View.VISIBLE);
        threeLayout.setVisibility(View.VISIBLE);
        EvaluationOption optionOne = evaluationCard.mEvaluationOptions.get(0);
        EvaluationOption optionThree = evaluationCard.mEvaluationOptions.get(1);
        //对满意，失望做一个排序，排序之后 可能是 满意，失望，或者失望，满意。
        EvaluationOption tempOne;
        EvaluationOption tempThree;
        if (optionOne.mLevel > optionThree.mLevel) {
            tempOne = optionThree;
            tempThree = optionOne;
        } else {
            tempOne = optionOne;
            tempThree = optionThree;
        }
        satisfyText.setText(tempOne.mTitle);
        unsatisfyText.setText(tempThree.mTitle);


        // Any provisional pick other than the first option's index lights the third button.
        if (this.evaluationCard.mStatus == 0) {
            satisfyButton.setImageResource(R.drawable.gmac_evaluation_satisfy_unselect);
            this.buttonOptions.put(satisfyButton, tempOne);
            unsatisfyButton.setImageResource(R.drawable.gmac_evaluation_unsatisfy_unselect);
            this.buttonOptions.put(unsatisfyButton, tempThree);
            if (evaluationCard.mTemporary != null) {
                if (evaluationCard.mTemporary.mTemporaryOption != -1) {
                    if (evaluationCard.mTemporary.mTemporaryOption == tempOne.mIndex) {
                        satisfyButton.setImageResource(R.drawable.gmac_evaluation_satisfy_select);
                        satisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                    } else {
                        unsatisfyButton.setImageResource(R.drawable.gmac_evaluation_unsatisfy_select);
                        unsatisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                    }
                }
            }
        } else {
            int index = evaluationCard.mEvaluationResult.mSelectOption.mIndex;
            if (index == tempOne.mIndex) {
                satisfyButton.setImageResource(R.drawable.gmac_evaluation_satisfy_select);
                satisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                threeLayout.setVisibility(View.GONE);
            } else {
                unsatisfyButton.setImageResource(R.drawable.gmac_evaluation_unsatisfy_select);
                unsatisfyText.setTextColor(getResources().getColor(R.color.evaluation_satisfy_select));
                oneLayout.setVisibility(View.GONE);
            }
        }
    }
}
