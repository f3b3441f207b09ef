/*
 * A horizontal progress bar with a percentage icon that rides above it, tilting as it moves, and a
 * line of tip text below that fades and slides through a list. A java.util.Timer ticks every 10 ms
 * off the main thread and posts one shared Runnable to a main-looper Handler, which steps
 * currentProgress toward targetProgress, moves and relabels the icon, and switches between tilt
 * animations. Callers raise the target with setProgress, start the display with showLoading and
 * stop it with hideLoading. Reaching 100 runs the finish listener once on the main thread and
 * cancels the timer. Animator fields are reassigned by several methods, so each tick checks
 * whichever instance is current.
 */
package com.obdetro.kit.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.R;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Inflates its children into itself and looks them up by the ids progressbar, icon and
 * update_info, so the layout must supply a ProgressBar, a Button and a TextView with those ids.
 */
public class LoadingProgress extends LinearLayout {
    private ProgressBar progressBar;
    private Button iconButton;
    private TextView textView;
    private static final String TAG="LoadingProgress";
    private  int counter=0;
    private  ValueAnimator rotateAnimator=null;
    /**
     * Value shown on the bar and icon; it moves by one per tick and only upward.
     */
    private int currentProgress;
    /**
     * Highest value passed to setProgress; never lowered, so currentProgress can chase it but
     * never overshoots it.
     */
    private int targetProgress;
    private Handler handler;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * These three widths are cached by onLayout and stay 0 until the first layout pass, so any
     * icon position computed before that uses zeros.
     */
    private int progressBarWidth;
    private int iconWidth;
    private int containerWidth;
    private Runnable progressUpdater;
    private int textIndex =0;
    /**
     * True once the shown progress has caught up and the end animation has been started; it stops
     * each later tick at the target from restarting that animation, and any advancing tick clears
     * it.
     */
    private boolean idle=true;
    private boolean forceUpdate=false;
    private ValueAnimator endAnimator;
    /**
     * Filled with twelve tip strings by every constructor; showLoading(true) empties it and puts
     * in a single message instead.
     */
    private List<String> messages=new ArrayList<>();
    /**
     * Holds the list passed to setRepeatText by reference, so after showLoading it is the same
     * object as messages.
     */
    private List<String> repeatTexts;
    private int textWidth;
    private ValueAnimator repeatAnimator;
    private ValueAnimator floatUpAnimator;
    private ValueAnimator swingAnimator;
    private OnFinishListener onFinishListener;
    private ValueAnimator tipAnimator;
    /**
     * Set by hideLoading; stops onAttachedToWindow from starting a fresh timer.
     */
    private boolean hidden=false;
    public interface OnFinishListener {
        void onFinish();
    }
    public LoadingProgress(Context context) {
        super(context);
        messages.add("累了么？来个焦糖布丁配拿铁");
        messages.add("你的吃相是最美的模样");
        messages.add("味道因回忆更美丽");
        messages.add("孤独的人都要吃饱饭");
        messages.add("你去征服世界，我只为你守候");
        messages.add("暖暖的，很贴心");
        messages.add("你可以对自己更好些");
        messages.add("简单的生活，比诗更浪漫");
        messages.add("想给你做出家的味道");
        messages.add("你才是城市的一道风景线");
        messages.add("在晨光小铺，发现一个小世界");
        messages.add("难以控制腹中的洪荒之力");
        init(context);

    }

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        messages.add("累了么？来个焦糖布丁配拿铁");
        messages.add("你的吃相是最美的模样");
        messages.add("味道因回忆更美丽");
        messages.add("孤独的人都要吃饱饭");
        messages.add("你去征服世界，我只为你守候");
        messages.add("暖暖的，很贴心");
        messages.add("你可以对自己更好些");
        messages.add("简单的生活，比诗更浪漫");
        messages.add("想给你做出家的味道");
        messages.add("你才是城市的一道风景线");
        messages.add("在晨光小铺，发现一个小世界");
        messages.add("难以控制腹中的洪荒之力");
        init(context);
    }


    public LoadingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        messages.add("累了么？来个焦糖布丁配拿铁");
        messages.add("你的吃相是最美的模样");
        messages.add("味道因回忆更美丽");
        messages.add("孤独的人都要吃饱饭");
        messages.add("你去征服世界，我只为你守候");
        messages.add("暖暖的，很贴心");
        messages.add("你可以对自己更好些");
        messages.add("简单的生活，比诗更浪漫");
        messages.add("想给你做出家的味道");
        messages.add("你才是城市的一道风景线");
        messages.add("在晨光小铺，发现一个小世界");
        messages.add("难以控制腹中的洪荒之力");
        init(context);


    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated children directly to this layout, which
        // the findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.loading_progress, this);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        iconButton = (Button) findViewById(R.id.icon);
        textView = (TextView) findViewById(R.id.update_info);

        // Ticks arrive on the timer's background thread, so all view changes are posted to the
        // main looper through this handler.
        handler = new Handler(Looper.getMainLooper());
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // This check runs on the timer thread, but the listener is called on the main
                // thread. The listener is cleared after its first call, so onFinish fires at most
                // once.
                if(progressBar.getProgress()==100){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(onFinishListener!=null){
                                onFinishListener.onFinish();
                                onFinishListener=null;
                            }
                        }
                    });
                    // Reads the field into a local because onDetachedFromWindow, on the main
                    // thread, can set timer to null between the check and the cancel.
                    Timer current=timer;
                    if(current!=null){
                        current.cancel();
                    }
                }else {
                    // Built once and reused on every tick, so removeCallbacks below can find and
                    // drop an earlier, still pending copy.
                    if(progressUpdater==null){
                        progressUpdater=new Runnable() {
                            @Override
                            public void run() {
                                // At the target, the tilt animators are stopped and the icon
                                // settles back to upright. endAnimator exists only after
                                // startFloatAnimation, so this settling needs showLoading to have
                                // run first.
                                if (currentProgress == targetProgress) {
                                    if (floatUpAnimator != null && floatUpAnimator.isRunning()) {
                                        floatUpAnimator.cancel();
                                    }
                                    if (swingAnimator != null && swingAnimator.isRunning()) {
                                        swingAnimator.cancel();
                                    }
                                    if (endAnimator != null && !endAnimator.isRunning() && !idle) {
                                        startEndAnimation(iconButton.getRotation());
                                        idle = true;
                                    }
                                }
                                if (currentProgress != targetProgress) {
                                    // Only upward steps are taken; with targetProgress never
                                    // decreasing, the loop simply waits when the two are equal.
                                    if (currentProgress < targetProgress) {
                                        idle = false;
                                        currentProgress++;
                                        progressBar.setProgress(currentProgress);
                                        // keeps the icon centred above the current progress position
                                        iconButton.setTranslationX(currentProgress *
                                                progressBarWidth / 100 - iconWidth / 2 + (containerWidth - progressBarWidth) / 2);
                                        iconButton.setText(currentProgress + "%");
                                        // On an advancing tick with no tilt running (first start,
                                        // or after settling at a target), any settling animation
                                        // is cut off and the icon is tilted back to -20 degrees,
                                        // which then chains into the swing hold.
                                        if (floatUpAnimator != null && !floatUpAnimator.isRunning() && !swingAnimator.isRunning()) {
                                            if (endAnimator != null && endAnimator.isRunning()) {
                                                endAnimator.cancel();
                                            }
                                            animateRotationBack(iconButton.getRotation());
                                        }


                                    }
                                }


                            }

                        };
                    }
                    // Removing before posting keeps at most one copy queued, so ticks don't pile
                    // up when the main thread is busy.
                    handler.removeCallbacks(progressUpdater);
                    handler.post(progressUpdater);
                }

            }
        };
        timer = new Timer();
        // The timer thread ticks every 10 ms, so progress climbs at most one percent per tick: 0
        // to 100 takes about a second at the fastest, however far the target jumps. Ticks stop
        // while the view is detached and resume when it is attached again, unless hideLoading
        // was called.
        timer.schedule(timerTask,10,10);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init already created a timer, so the first attach does nothing; only a timer nulled by
        // onDetachedFromWindow is replaced. A TimerTask can be scheduled only once, so a fresh
        // wrapper task calls the original timerTask's run instead of scheduling it again.
        if (timer == null && !hidden) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, 10, 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Nulling the field is what lets onAttachedToWindow know it must restart ticking; removing
        // progressUpdater drops a tick that was already queued.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        progressBarWidth = progressBar.getWidth();
        iconWidth = iconButton.getWidth();
        containerWidth = getWidth();
        textWidth=textView.getWidth();
        // Pivot at bottom centre, so rotations tilt the icon around its base.
        iconButton.setPivotY(iconButton.getHeight());
        iconButton.setPivotX(iconButton.getWidth() / 2);
        // Integer maths, multiplying before dividing: with bar 600, icon 80, container 700 and
        // progress 50, this gives 300 - 40 + 50 = 310, centring the icon over the bar's midpoint.
        iconButton.setTranslationX(currentProgress *
                progressBarWidth / 100 - iconWidth / 2 + (containerWidth - progressBarWidth) / 2);
    }

    public void setProgress(int value) {
        if (textView == null || progressBar == null || iconButton == null) {
            return;
        }
        // Lower or equal values are ignored: after setProgress(40), setProgress(30) leaves the
        // target at 40.
        if (targetProgress<value) {
            targetProgress=value;
        }

    }

    public void showLoading(boolean forceUpdate) {
        Logger.error("ForceUpdate","Show loading progress. Force="+forceUpdate);
        // The flag is stored before the null check, so it is kept even when the method returns
        // early.
        this.forceUpdate=forceUpdate;
        if (textView == null || progressBar == null || iconButton == null) {
            return;
        }
        setVisibility(VISIBLE);
        iconButton.forceLayout();
        iconButton.scrollTo(0,progressBar.getTop());
        // Only builds the tilt animators; the first advancing tick is what starts one.
        startFloatAnimation(iconButton);
        // Gives a non-zero target so the bar starts moving before any caller reports progress.
        setProgress(1);
        if(this.forceUpdate){
            // Clearing messages also clears repeatTexts when an earlier showLoading passed the
            // same list.
            messages.clear();
            messages.add("正在为您安装App最新版本，请稍候～");
        }
        // currentProgress may still be 0 here, since ticks advance it only afterwards.
        iconButton.setText(currentProgress + "%");

        setRepeatText(messages);

    }

    public void hideLoading() {
        if (progressBar == null || iconButton == null) {
            return;
        }
        // Set before the early cancels so that a later attach won't restart the timer.
        hidden=true;
        setVisibility(INVISIBLE);
        if(repeatAnimator!=null){
            repeatAnimator.cancel();
        }
        if(rotateAnimator!=null){
            rotateAnimator.cancel();
        }
        if(tipAnimator!=null){
            tipAnimator.cancel();
        }
        if(floatUpAnimator!=null){
            floatUpAnimator.cancel();
        }
        if(swingAnimator!=null){
            swingAnimator.cancel();
        }
        if(endAnimator!=null){
            endAnimator.cancel();
        }
        // The field is not nulled; the hidden flag is what keeps onAttachedToWindow from starting
        // another timer.
        if(timer!=null){
            timer.cancel();
        }


    }


    /**
     * Shows the first text centred, and after 1.5 s fades it out while sliding it right; when that
     * ends the next text is loaded and the endless in-and-out cycle starts. A single text stays
     * still.
     */
    public void setRepeatText(List<String> repeatTexts){
        this.repeatTexts=repeatTexts;
        final int textWidth=(int) textView.getWidth();
        textIndex =0;
        if(repeatTexts.size()>0){
            textView.setText(repeatTexts.get(0));
        }
        textView.postInvalidate();
        // Offset that centres the text: with container 700 and text 300, left is 400 and the
        // translation is 200.
        final int left=containerWidth-textView.getWidth();
        Logger.error(TAG,"repeatText: "+textWidth+":"+textView.getWidth());
        textView.setTranslationX(left/2);
        // Runs only once, to carry the first text off before the looping cycle takes over.
        final ValueAnimator textAnimator=ValueAnimator.ofFloat(1,0);
        textAnimator.setDuration(1500);
        textAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        textAnimator.setRepeatCount(0);

        textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left=containerWidth-textView.getWidth();
                float value=(float)animation.getAnimatedValue();
                // As value goes from 1 to 0, translation moves from left/2 to left and alpha drops
                // to zero; with left 400 the text slides from 200 to 400.
                textView.setTranslationX(left/2+left*(1-value)/2);
                textView.setAlpha((float)(value));
                textView.invalidate();
            }
        });
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Loads the next text first so the looping cycle begins with it, not with the text
                // that just faded.
                nextRepeatText();
                startRepeatAnimation();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // With one text there is nothing to cycle, so the text stays centred and no animation is
        // scheduled.
        if(repeatTexts.size()==1){
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                textAnimator.start();
            }
        },1500);



    }

    public void startRepeatAnimation(){
        // Cancelled first so a repeated call never leaves two loops writing the same view.
        if(repeatAnimator!=null){
            repeatAnimator.cancel();
        }
        final int repeatTime=4500;
        // Keyframes 0, 1, 1, 2 are spread evenly over the interpolated fraction: slide in from the
        // left edge while fading in, hold at the centre, then slide to the right edge while fading
        // out.
        repeatAnimator=ValueAnimator.ofFloat(0,1,1,2);
        repeatAnimator.setDuration(repeatTime);
        repeatAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        repeatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        repeatAnimator.setRepeatMode(ValueAnimator.RESTART);

        repeatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int left=containerWidth-textView.getWidth();
                float value=(float)animation.getAnimatedValue();
                // Translation uses the raw value (0, left/2, left), while alpha below folds values
                // above 1 back down, so alpha goes 0, 1, 1, 0.
                textView.setTranslationX(left*(value)/2);
                if(value>1){
                    value=2-value;
                }
                textView.setAlpha((float)(value));
                textView.invalidate();
            }
        });
        repeatAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Each restart jumps value from 2 to 0, where alpha is zero on both sides, so the
                // text changes while it is invisible.
                nextRepeatText();
            }
        });

        repeatAnimator.start();
    }

    private void nextRepeatText(){
        if(repeatTexts!=null){
            // Wraps to the start: with three texts, index 2 becomes 0.
            textIndex=textIndex+1>=repeatTexts.size()?0:(textIndex+1);
            textView.setText(repeatTexts.get(textIndex));
        }
    }

    /**
     * Builds three animators: floatUp tilts the icon from 0 to -20 degrees and then starts swing;
     * swing holds -20 until cancelled; end settles it upright. target is used only for logging.
     */
    public void startFloatAnimation(View target){
        Logger.error(TAG,"floatAnim: "+"x: "+target.getWidth()+"y: "+target.getHeight());

        new ValueAnimator();
        floatUpAnimator = ValueAnimator.ofFloat(0, -20);
        floatUpAnimator.setDuration(300);
        floatUpAnimator.setInterpolator(new AccelerateInterpolator());
        floatUpAnimator.setRepeatCount(0);
        floatUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                if(iconButton!=null){
                    iconButton.setRotation(angle);
                }
            }
        });
        floatUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Logger.error("LoadingProgress",floatUpAnimator+"onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.error("LoadingProgress",floatUpAnimator+"onAnimationEnd: ");
                swingAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        new ValueAnimator();
        // Start and end are both -20, so every frame keeps the icon tilted at -20 degrees,
        // repeating until it is cancelled at the target.
        swingAnimator = ValueAnimator.ofFloat(-20, -20);
        swingAnimator.setDuration(1000);
        swingAnimator.setInterpolator(new AccelerateInterpolator(0.5f));
        swingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        swingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                if(iconButton!=null){
                    iconButton.setRotation(angle);
                }
            }
        });

        new ValueAnimator();
        // Never started here; startEndAnimation replaces it, but the tick's settling branch checks
        // that this field is non-null.
        endAnimator = ValueAnimator.ofFloat(-20, 10,0);
        endAnimator.setDuration(800);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.setRepeatCount(0);
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Logger.error("LoadingProgress","endAnimatoronAnimationUpdate: ");
                float angle = (float) animation.getAnimatedValue();
                if(iconButton!=null){
                    iconButton.setRotation(angle);
                }
            }
        });


    }


    /**
     * Starts from the icon's current angle, overshoots to 10 degrees and settles at 0 over 800 ms,
     * so the swing can stop at any angle without a jump.
     */
    public void startEndAnimation(float start){
        new ValueAnimator();
        endAnimator = ValueAnimator.ofFloat(start, 10,0);
        endAnimator.setDuration(800);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.setRepeatCount(0);
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Logger.error("LoadingProgress","endAnimatoronAnimationUpdate: ");
                float angle = (float) animation.getAnimatedValue();
                if(iconButton!=null){
                    iconButton.setRotation(angle);
                }
            }
        });
        endAnimator.start();
    }

    /**
     * Tilts from the current angle back to -20 degrees and then hands over to the swing hold.
     * Reassigning floatUpAnimator lets the tick's isRunning checks see this instance.
     */
    public void animateRotationBack(float rotation) {
        new ValueAnimator();
        floatUpAnimator = ValueAnimator.ofFloat(rotation, -20);
        floatUpAnimator.setDuration(300);
        floatUpAnimator.setInterpolator(new AccelerateInterpolator());
        floatUpAnimator.setRepeatCount(0);
        floatUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                if(iconButton!=null){
                    iconButton.setRotation(angle);
                }
            }
        });
        floatUpAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Logger.error("LoadingProgress",floatUpAnimator+"onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.error("LoadingProgress",floatUpAnimator+"onAnimationEnd: ");
                // swingAnimator comes from startFloatAnimation, so this chain relies on
                // showLoading having been called.
                swingAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        floatUpAnimator.start();
    }



    /**
     * Called once on the main thread when the bar reaches 100, then cleared, so it must be set
     * again to hear a later finish.
     */
    public void setOnFinishListener(OnFinishListener onFinishListener){
        this.onFinishListener=onFinishListener;
    }

}
