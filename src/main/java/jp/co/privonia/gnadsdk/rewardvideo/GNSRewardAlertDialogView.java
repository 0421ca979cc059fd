/*
 * Builds a full-screen semi-transparent overlay with a centred, white, rounded card that holds a
 * title, a message and two buttons, all created and placed in code. The constructor runs
 * layoutDialog, which calls createViews first so that every child already has a generated id
 * before any RelativeLayout rule refers to it. Callers then set text and listeners through the
 * setters. The view is the click listener for both buttons and passes each click on to the
 * listener stored for that button.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * Semi-transparent overlay showing a dialog with a title, a message and two buttons.
 */
public class GNSRewardAlertDialogView extends RelativeLayout implements View.OnClickListener {
    /**
     * The title of the alert view.
     */
    private TextView labelTitle;
    /**
     * The message of the alert view.
     */
    private TextView labelMessage;
    /**
     * The root container of the alert view.
     */
    private RelativeLayout container;
    /**
     * The positive button of the alert view.
     */
    private Button   buttonPos;
    /**
     * The negative button of the alert view.
     */
    private Button buttonNeg;

    /**
     * Smaller of the display's width and height in pixels, read from the system resources in
     * layoutDialog. The card is sized from it, so the card has the same size in portrait and
     * landscape.
     */
    private double screenSize;

    /**
     * Set by setPositiveButton. onClick calls it directly, so a listener must be set before the
     * button can be tapped. negativeListener follows the same rule for buttonNeg.
     */
    private GNSRewardAlertDialogViewOnClickListener positiveListener;
    private GNSRewardAlertDialogViewOnClickListener negativeListener;

    /**
     * The layout is built at once, so setters called right after construction find their child
     * views already in place.
     */
    public GNSRewardAlertDialogView(Context context) {
        super(context);
        layoutDialog();
    }

    /**
     * Initializes and creates resources used by the alert dialog.
     */
    private void createViews() {

        // Each view gets a process-unique generated id, because the RelativeLayout rules and
        // onClick both identify children by id.
        container = new RelativeLayout(getContext());
        container.setId(View.generateViewId());

        labelTitle = new TextView(getContext());
        labelTitle.setId(View.generateViewId());

        buttonPos = new Button(getContext());
        buttonPos.setId(View.generateViewId());

        labelMessage = new TextView(getContext());
        labelMessage.setId(View.generateViewId());

        buttonNeg = new Button(getContext());
        buttonNeg.setId(View.generateViewId());
    }

    /**
     * Each call replaces the child fields with new views from createViews and adds one more card
     * to this layout.
     */
    public void layoutDialog() {
        // Example: on a 1080 x 2340 px display, screenSize is 1080.
        screenSize = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        createViews();

        setBackgroundColor(Color.parseColor("#80000000"));

        // 10dp padding on every side keeps the text and the buttons away from the rounded edge.
        container.setPadding(GNUtil.convertDpToPx(10, getContext()), GNUtil.convertDpToPx(10, getContext()), GNUtil.convertDpToPx(10, getContext()), GNUtil.convertDpToPx(10, getContext()));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(GNUtil.convertDpToPx(5, getContext()));
        shape.setColor(Color.parseColor("#FFFFFF"));
        container.setBackground(shape);
        addView(container);
        // The card has a fixed size of 80% x 50% of screenSize and does not wrap its content. With
        // 1080 that is 864 x 540 px, centred in this overlay.
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams((int)(screenSize * 0.8), (int)(screenSize * 0.5));
        containerLayoutParams.addRule(CENTER_IN_PARENT);
        container.setLayoutParams(containerLayoutParams);

        container.addView(labelTitle);
        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        labelTitle.setTextColor(Color.parseColor("#4A83F2"));
        RelativeLayout.LayoutParams labelTitleLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelTitleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelTitleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        labelTitle.setLayoutParams(labelTitleLayoutParam);

        container.addView(labelMessage);
        labelMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        labelMessage.setTextColor(Color.parseColor("#919191"));
        RelativeLayout.LayoutParams labelMessageLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The message is held between the bottom of the title and the top of the positive button,
        // so long text stays inside that band and does not run under the buttons.
        labelMessageLayoutParam.addRule(RelativeLayout.BELOW, labelTitle.getId());
        labelMessageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelMessageLayoutParam.addRule(RelativeLayout.ABOVE, buttonPos.getId());
        labelMessage.setLayoutParams(labelMessageLayoutParam);

        buttonPos.setOnClickListener(this);
        buttonPos.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        // Only horizontal padding is set. Vertical padding is zero, so the wrapped height comes
        // from the text alone.
        buttonPos.setPadding(GNUtil.convertDpToPx(10, getContext()), 0, GNUtil.convertDpToPx(10, getContext()), 0);
        buttonPos.setAllCaps(false);
        GradientDrawable btnPosShape = new GradientDrawable();
        btnPosShape.setCornerRadius(GNUtil.convertDpToPx(5, getContext()));
        btnPosShape.setColor(Color.parseColor("#4A83F2"));
        buttonPos.setBackground(btnPosShape);
        container.addView(buttonPos);
        // Set alignment
        RelativeLayout.LayoutParams btnPosParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnPosParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnPosParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonPos.setLayoutParams(btnPosParam);

        buttonNeg.setOnClickListener(this);
        buttonNeg.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        buttonNeg.setTextColor(Color.parseColor("#4A83F2"));
        buttonNeg.setTypeface(Typeface.DEFAULT_BOLD);
        buttonNeg.setAllCaps(false);
        container.addView(buttonNeg);
        // Set alignment
        RelativeLayout.LayoutParams btnNegParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative button sits just left of the positive one, and both are bottom-aligned,
        // forming a right-aligned row of buttons.
        btnNegParam.addRule(RelativeLayout.LEFT_OF, buttonPos.getId());
        btnNegParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonNeg.setLayoutParams(btnNegParam);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the click source is told apart by comparing view
        // ids.
        if (v.getId() == buttonPos.getId()) {
            positiveListener.onClick();
        } else if (v.getId() == buttonNeg.getId()) {
            negativeListener.onClick();
        }
    }

    /**
     * The null checks only matter before layoutDialog has run. After construction the views exist,
     * and passing null to setText clears the label.
     */
    public void setMessage(String message) {
        if(labelMessage != null) {
            labelMessage.setText(message);
        }
    }

    public void setTitle(String title) {
        if(labelTitle != null) {
            labelTitle.setText(title);
        }
    }

    /**
     * The text is applied at once, but the listener is only read when a click arrives, so it can
     * be replaced at any time.
     */
    public void setNegativeButton(String text, GNSRewardAlertDialogViewOnClickListener listener) {
        this.negativeListener = listener;
        if(buttonNeg != null) {
            buttonNeg.setText(text);
        }
    }

    public void setPositiveButton(String text, GNSRewardAlertDialogViewOnClickListener listener) {
        this.positiveListener = listener;
        if(buttonPos != null) {
            buttonPos.setText(text);
        }
    }

    /**
     * Listeners callback to handle OnClick on buttons
     */
    public interface GNSRewardAlertDialogViewOnClickListener {
        /**
         * Called when the view has been clicked
         */
        void onClick();
    }
}
