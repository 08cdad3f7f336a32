/*
 * Runs a Morse-code listening game as one activity whose screens (home at mode 0, lesson at 1,
 * settings at 2, badges at 3) are built in code, each by calling buildScreen and then filling
 * contentLayout. A lesson runs as a loop. startLesson makes a PlaybackState, resumeFlow picks the
 * next step, generateSignal picks letters, and startTransmission plays them on the AudioPlayer
 * executor. Once the answer is judged, onAnswerFinished scores it, saves it to ProgressStore, and
 * finishRound shows badges and effects before a continuation runs. The flags paused, resumed,
 * transitioning, sessionActive and awaitingInput control which steps may run and which keys are
 * enabled. The generation counter lets delayed callbacks tell whether the round that posted them
 * is still current. pauseLesson, exitLesson and the lifecycle callbacks stop audio, clear handlers
 * and save progress so a lesson can be left or rebuilt at any point.
 */
package sk.calvivik.pocketmorse;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import app.morse.MaxWidthLayout;
import app.morse.RoundedClipLayout;
import app.morse.SpeedSeekListener;
import app.morse.ActivityHolder;
import app.morse.ButtonRowLayout;
import app.morse.ScalingLayout;
import app.morse.PulseView;
import app.morse.MorseSoundTask;
import app.morse.SoundEffectTask;
import app.morse.AudioPlayer;
import app.morse.ProgressStore;
import app.morse.FlagSet;
import app.morse.PlaybackState;
import app.morse.IconView;
import app.morse.MeterUpdater;
import app.morse.EffectView;
import app.morse.MorseData;
import app.morse.EdgeToEdge;
import app.morse.DelayedAction;
import app.morse.DialogClickListener;
import app.morse.CharTapRunnable;
import app.morse.OverlayLayoutListener;
import app.morse.ClickDispatcher;
import app.morse.IndexedCallRunnable;
import app.morse.ClickDispatcher2;
import app.morse.BadgeDialogListener;
import app.morse.InsetsListener;
import app.morse.DoubleUnboxer;
import app.morse.QueueRunner;
import app.morse.ActionRunnable;
import app.morse.StateRunnable;
import app.morse.ActivityRunnable;
import app.morse.TokenRunnable;
import app.morse.NoOpRunnable;
import app.morse.OverlayRemoveRunnable;
import app.morse.ViewRunnable;
import app.morse.AudioFocusListener;
import app.morse.DismissRunnable;
import app.morse.BitmapCache;
import app.morse.GlowView;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * onAnswerFinished shows one of these at random in the banner when the last five unhinted
     * answers average under 1.6 seconds.
     */
    public static final String[] PRAISE_MESSAGES = {
            "Sharp copy \u2014 you're reading that fast!", "Nice reflexes on the key!",
            "That's quick, quality copy!", "Solid, speedy send \u2014 keep it up!",
            "Lightning ears! Great job.", "You're locking in that rhythm nicely.",
            "Fast and accurate \u2014 that's the combo.", "Great pace, operator!",
            "You're really finding your speed.", "Copy that clean, copy that fast!",
            "Excellent timing on those signals.", "You're flying through these calls!",
            "Crisp copy, quick hands \u2014 nice work.", "That's a confident, speedy read.",
            "Strong signal recognition \u2014 keep pushing!"
    };
    /**
     * Both handlers post to the main thread. mainHandler holds prompt scheduling and is cleared by
     * scheduleNextPrompt, pauseLesson, exitLesson and onDestroy. uiHandler holds timed visual
     * cleanups (banner hide, badge card removal, confetti, meter sparkle) and is cleared wholesale
     * only in exitLesson and onDestroy. Keeping them apart lets scheduleNextPrompt drop pending
     * prompts without cancelling those cleanups.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper()), uiHandler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();
    /**
     * Filled once in onCreate from badges.json, in file order. That order sets the badge grid
     * layout and the order in which newly earned badges are queued.
     */
    public final ArrayList<JSONObject> badges = new ArrayList<>();
    /**
     * Ids of badges already counted as earned. collectEarnedBadges queues a badge only when add
     * returns true, so a badge is revealed once. startLesson rebuilds the set so badges earned
     * earlier are not announced again.
     */
    public final HashSet<String> earnedIds = new HashSet<>();
    /**
     * Badges waiting for their reveal card. showBadgeReveal takes from the head, and pauseLesson
     * pushes an interrupted badge back onto the head.
     */
    public final ArrayDeque<JSONObject> badgeQueue = new ArrayDeque<>();
    /**
     * Overlay cards postponed while the activity was paused or not resumed. showOverlayCard adds
     * each at the front, and resumeFlow runs one head entry per call.
     */
    public final ArrayDeque<Runnable> actionQueue = new ArrayDeque<>();
    /**
     * Sliding window of at most five response times in seconds, measured from transmission start
     * to a correct unhinted answer.
     */
    public final ArrayList<Double> responseTimes = new ArrayList<>();
    /**
     * Decoded art is cached under "name@targetPixels", so one asset loaded at two sizes takes two
     * entries. The constructor argument is 24 * 1024 * 1024 = 25,165,824.
     */
    public final BitmapCache bitmapCache = new BitmapCache(24 * 1024 * 1024);
    public ProgressStore progressStore;
    public AudioPlayer signalEngine;
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public PlaybackState session;
    /**
     * The badge whose card is on screen. pauseLesson moves it back to the front of badgeQueue so
     * the reveal repeats after resuming.
     */
    public JSONObject pendingBadge;
    public LinearLayout badgeCard;
    public FrameLayout rootLayout, overlayLayout, modalOverlay;
    public LinearLayout screenLayout, contentLayout;
    public ButtonRowLayout keyboard;
    public TextView wpmText, levelNameText, percentText, counterText, statusText, feedbackText, scoreDetailText,
            repeatCountText;
    public Button replayButton, pauseButton;
    public ProgressBar progressBar;
    public EffectView progressMeter, signalMeter;
    public PulseView waveView;
    public ImageView consoleImage;
    public AlertDialog dialog;
    /**
     * Continuation stored by finishRound. resumeFlow runs it before anything else, so a round end
     * interrupted by a pause still plays out in full.
     */
    public Runnable pendingAction;
    public ViewRunnable hideBannerRunnable;
    /**
     * currentLesson is -1 when no lesson is open. generation is bumped by finishRound, pauseLesson
     * and exitLesson so callbacks holding an older value can detect that they are stale.
     * pendingLessonIndex, when 0 or more, overrides the lesson featured on the home screen.
     */
    public int currentLesson = -1, typedCount = 0, screenMode = 0, generation, pendingLessonIndex = -1;
    public long transmitStartMillis;
    /**
     * An empty targetSignal means no signal has been generated yet. refreshHud hides the replay
     * button in that case, and resumeFlow generates a new signal instead of replaying.
     */
    public String targetSignal = "", typedText = "";
    /**
     * signalFinished marks the current signal as answered, so resumeFlow moves to a fresh one.
     * hintUsed is copied from session.hinted at transmission start and decides whether the
     * response time counts. sessionActive stays false from startLesson until the start overlay is
     * dismissed, which keeps keys and the pause button off.
     */
    public boolean awaitingInput, paused, resumed, transitioning, destroyed, proMastered,
            signalFinished, hintUsed, sessionActive;
    public Typeface boldFont, regularFont, heavyFont;
    /**
     * Set by every buildScreen call. The create* helpers read them, so buildScreen must run before
     * any view factory is used.
     */
    public int bgColor, cardColor, borderColor, accentColor, highlightColor, mutedColor;

    /**
     * Width 0 with weight 1 makes all weighted children share the row's leftover width equally.
     * This is how rows center titles and pad short badge rows.
     */
    public static void addWeighted(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    // A red -> orange -> yellow -> green gradient keyed by completion percentage, used to
    // recolor the level name and percentage text as the player's progress fills.
    public static int percentToColor(double percent) {
        // Worked example: 60 falls in the 50-70 stop, so t = 0.5. Red goes 245 to 169 giving 207,
        // green 213 to 224 giving 218 after truncation, blue 71 to 107 giving 89, so the result is
        // rgb(207, 218, 89).
        double[] stops = {0, 25, 50, 70, 100};
        int[] colors = {0xFFE14B4B, 0xFFF2A93B, 0xFFF5D547, 0xFFA9E06B, 0xFF4ADE80};
        for (int i = 0; i < stops.length - 1; i++) {
            if (percent <= stops[i + 1]) {
                double t = (percent - stops[i]) / (stops[i + 1] - stops[i]);
                int c1 = colors[i], c2 = colors[i + 1];
                int r = (int) (Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t);
                int g = (int) (Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t);
                int b = (int) (Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t);
                return Color.rgb(r, g, b);
            }
        }
        // Reached only for values above 100, which get the final green.
        return colors[colors.length - 1];
    }

    /**
     * Continues a paused or interrupted lesson. It returns early for an open dialog, then removes
     * the pause overlay, then gives priority to the first of: a modal card, a stored continuation,
     * a deferred card, a mastery card, unrevealed badges, and only then plays a signal.
     */
    public final void resumeFlow() {
        if (session == null || !resumed)
            return;
        // A dialog that is still showing blocks resuming. One already dismissed is dropped so
        // later checks see null.
        if (dialog != null) {
            if (dialog.isShowing())
                return;
            dialog = null;
        }
        if (overlayLayout != null) {
            rootLayout.removeView(overlayLayout);
            overlayLayout = null;
        }
        paused = false;
        transitioning = false;
        sessionActive = true;
        // With a modal card up, transitioning stays true so refreshHud keeps the keys disabled.
        // The card's own button has to carry the lesson forward.
        if (modalOverlay != null) {
            transitioning = true;
            refreshHud();
            return;
        }
        // The field is cleared before the call because the continuation may call finishRound
        // again, which assigns a new pendingAction that must not be wiped afterwards.
        if (pendingAction != null) {
            Runnable nextAction = pendingAction;
            pendingAction = null;
            nextAction.run();
            return;
        }
        // Only the head card runs now. The rest wait for later resumeFlow calls.
        if (!actionQueue.isEmpty()) {
            actionQueue.remove().run();
            return;
        }
        // proMastered comes from the last onAnswerFinished result, so reaching 100% is announced
        // before any new signal.
        if (proMastered) {
            showOverlayCard("Lesson mastered!", "Pro practice is ready.", "Practice",
                    new DelayedAction(this, 9));
            return;
        }
        // Badges earned but not yet shown are revealed through finishRound with all flags false,
        // whose badge branch works through the queue.
        if (!badgeQueue.isEmpty()) {
            finishRound(false, false, false, new DelayedAction(this, 10));
            return;
        }
        refreshHud();
        // A signal that was sent but not answered is played again. After an answer, signalFinished
        // is true and a new signal is drawn.
        if (!targetSignal.isEmpty() && !signalFinished)
            startTransmission();
        else
            generateSignal();
    }

    /**
     * Baseline alignment is off, so mixed text and image children are centered vertically instead
     * of being lined up on their text baselines.
     */
    public final LinearLayout createHorizontalRow() {
        LinearLayout layout = new LinearLayout(this);
        layout.setBaselineAligned(false);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Ends a round. It disables input, stores the full round end as pendingAction, and starts the
     * reveal chain with a fresh generation token only while the activity is resumed and not
     * paused. Otherwise resumeFlow replays the stored action later.
     */
    public final void finishRound(boolean chainCompleted, boolean levelGain, boolean lessonMastered, Runnable next) {
        if (session == null)
            return;
        transitioning = true;
        awaitingInput = false;
        refreshHud();
        pendingAction = new ActivityRunnable(this, chainCompleted, levelGain, lessonMastered, next, 0);
        if (!resumed || paused)
            return;
        // The pre-increment makes any reveal chain started earlier fail the generation check in
        // showBadgeReveal.
        int ownGeneration = ++generation;
        showBadgeReveal(chainCompleted, levelGain, lessonMastered, ownGeneration,
                new TokenRunnable(this, ownGeneration, next, 0));
    }

    /**
     * Queues the next prompt after a gap that depends on state: 480 ms once mastered, 400 ms at
     * level 2, and 1600 ms otherwise.
     */
    public final void scheduleNextPrompt() {
        if (session == null || paused || !resumed)
            return;
        // Clearing everything first means at most one prompt is ever pending on mainHandler.
        mainHandler.removeCallbacksAndMessages(null);
        long delay = session.mastered ? 480 : (session.level == 2 ? 400 : 1600);
        mainHandler.postDelayed(new DelayedAction(this, 14), delay);
    }

    /**
     * Replaces the whole content view and resets the palette. Layers stack as background art at
     * 48% alpha, a darkening gradient, a glow, then screenLayout. Mode 1 (lesson) fills the screen
     * through a ScalingLayout, while other modes scroll inside a width-capped capsule.
     */
    public final void buildScreen(String title, int mode) {
        screenMode = mode;
        bgColor = 0xFF071623;
        cardColor = 0xFF0C2034;
        borderColor = 0xFF285570;
        accentColor = 0xFF5DF2FF;
        highlightColor = 0xFFFFDC5A;
        mutedColor = 0xFF9DB9C8;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(bgColor);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(bgColor);
        View appBackground = loadArtImage("SignalQuestBackground", 1);
        appBackground.setAlpha(0.48f);
        rootLayout.addView(appBackground, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View screenShade = new View(this);
        // Both gradient colors keep bgColor's RGB and change only the alpha, from 0x15 at the top
        // to 0xB8 at the bottom, so the art darkens toward the controls.
        screenShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x15000000 | (bgColor & 0xFFFFFF), 0xB8000000 | (bgColor & 0xFFFFFF)}));
        rootLayout.addView(screenShade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        GlowView glow = new GlowView(this);
        rootLayout.addView(glow, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screenLayout = createColumn();
        rootLayout.addView(screenLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The lesson screen has no padding, so its scaling layout can use the full area.
        contentLayout = mode == 1 ? new ScalingLayout(this) : createColumn();
        contentLayout.setPadding(dp(mode == 1 ? 0 : 20), dp(mode == 1 ? 0 : 20),
                dp(mode == 1 ? 0 : 20), dp(mode == 1 ? 0 : 16));
        ViewGroup capsule = new MaxWidthLayout(this);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT,
                mode == 1 ? MATCH_PARENT : WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        capsule.addView(contentLayout, contentParams);
        if (mode == 1)
            screenLayout.addView(capsule, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        else {
            ScrollView scrollView = new ScrollView(this);
            scrollView.setFillViewport(true);
            scrollView.setClipToPadding(false);
            scrollView.addView(capsule);
            screenLayout.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        // The insets listener receives contentParams, the params of the content inside the
        // capsule. requestApplyInsets on the new tree then triggers an insets pass for it.
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this, contentParams));
        setContentView(rootLayout);
        rootLayout.requestApplyInsets();

        // Modes 2 and 3 get a header whose button reads "Close" on the badges screen and "Done" on
        // settings.
        if (mode > 1) {
            LinearLayout header = createHorizontalRow();
            header.addView(createButton(mode == 3 ? "Close" : "Done", new DelayedAction(this, 6)));
            TextView headerTitle = createText(title, 17, Color.WHITE, true);
            headerTitle.setGravity(Gravity.CENTER);
            addWeighted(header, headerTitle);
            contentLayout.addView(header);
            addVerticalSpacer(contentLayout, 24);
        }
    }

    /**
     * A transparent border means no stroke is drawn at all. Any other color gets a 1 dp outline.
     */
    public final GradientDrawable createRoundedBackground(int color, int border, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (border != Color.TRANSPARENT)
            drawable.setStroke(dp(1), border);
        return drawable;
    }

    public final GradientDrawable createGradientCard(int start, int end, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{start, end});
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), accentColor);
        return drawable;
    }

    /**
     * State 0 is a neutral key, 1 is green and 2 is red. Colored states get a tinted translucent
     * fill and a 2 dp edge instead of 1 dp. A 20% white ripple (alpha 0x33) is drawn over the
     * shape.
     */
    public final RippleDrawable createKeyRipple(int state) {
        int edgeColor = state == 1 ? 0xFF4ADE80 : state == 2 ? 0xFFE14B4B : borderColor;
        int fill = cardColor;
        if (state == 1)
            fill = 0x3D4ADE80;
        else if (state == 2)
            fill = 0x47E14B4B;
        GradientDrawable drawable = createRoundedBackground(fill, edgeColor, 22);
        drawable.setStroke(dp(state == 0 ? 1 : 2), edgeColor);
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), drawable, null);
    }

    /**
     * Either reveals one queued badge as a sliding card with confetti and a sound, or, when the
     * queue is empty, plays the round's effects. The continuation goes to the sound task or to
     * OverlayRemoveRunnable instead of running here, except when there is nothing to show.
     */
    public final void showBadgeReveal(boolean chainCompleted, boolean levelGain,
                                      boolean lessonMastered, int ownGeneration,
                                      TokenRunnable next) {
        // pauseLesson and finishRound both bump generation, so a reveal from an interrupted or
        // replaced round stops here.
        if (session == null || ownGeneration != generation)
            return;
        if (!badgeQueue.isEmpty()) {
            JSONObject badge = badgeQueue.remove();
            pendingBadge = badge;
            badgeCard = createHorizontalRow();
            LinearLayout card = badgeCard;
            setPaddingDp(card, 14, 10);
            card.setBackground(createRoundedBackground(0xF00C2034, accentColor, 22));
            ImageView art = loadArtImage("Badge_" + badge.optString("id"), 84);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(art, new LinearLayout.LayoutParams(dp(84), dp(84)));
            addHorizontalSpacer(card, 13);
            LinearLayout textColumn = createColumn();
            textColumn.addView(createText("ACHIEVEMENT UNLOCKED", 9, highlightColor, true));
            addVerticalSpacer(textColumn, 6);
            textColumn.addView(createText(
                    "Well done! You've earned " + badge.optString("name") + " badge!", 15,
                    Color.WHITE, true));
            addVerticalSpacer(textColumn, 6);
            TextView goalText = createText(badge.optString("goal"), 10, mutedColor, false);
            goalText.setMaxLines(2);
            textColumn.addView(goalText);
            addWeighted(card, textColumn);
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
            // The top margin adds screenLayout's top padding, so the card sits below whatever
            // space that padding reserves.
            cardParams.setMargins(dp(14), dp(8) + screenLayout.getPaddingTop(), dp(14), 0);
            rootLayout.addView(card, cardParams);
            // The card starts 140 dp above its slot and slides down over 460 ms, with a slight
            // overshoot at 0.7 tension.
            card.setTranslationY(-dp(140));
            card.animate().translationY(0).setDuration(460).setInterpolator(new OvershootInterpolator(0.7f))
                    .start();
            showConfetti();
            AudioPlayer player = signalEngine;
            NoOpRunnable done = new NoOpRunnable();
            // The sound task gets the player's generation value read after pause(), which ties it
            // to the playback state that follows the pause.
            player.pause();
            int token = player.generation.get();
            player.executor.execute(new SoundEffectTask(player, false, true, false, false, token, done));
            // After 2250 ms the card is handed to OverlayRemoveRunnable together with the same
            // token, flags and continuation, so the round can go on from there.
            uiHandler.postDelayed(new OverlayRemoveRunnable(this, ownGeneration, card, chainCompleted, levelGain,
                    lessonMastered, next), 2250);
            return;
        }

        // With no badges and no event flags there is nothing to play, so the continuation runs at
        // once.
        if (!chainCompleted && !levelGain && !lessonMastered) {
            next.run();
            return;
        }
        // A completed chain makes the signal meter sparkle and pins the counter at 10/10.
        // refreshHud also shows 10 while sparkling is set. DelayedAction 15 is posted 1380 ms
        // later.
        if (chainCompleted && signalMeter != null) {
            signalMeter.sparkling = true;
            signalMeter.invalidate();
            repeatCountText.setText("10/10");
            uiHandler.postDelayed(new DelayedAction(this, 15), 1380);
        }
        if (lessonMastered)
            showConfetti();
        AudioPlayer player = signalEngine;
        player.pause();
        int token = player.generation.get();
        // The effect task receives the continuation, so the next step is timed by the sound task
        // instead of by this method.
        player.executor.execute(new SoundEffectTask(player, levelGain, false, chainCompleted, lessonMastered, token,
                next));
    }

    /**
     * Shows every badge in a grid: earned ones in color, locked ones greyed out with a lock.
     * Tapping a card opens a BadgeDialogListener for that badge.
     */
    public final void showBadgesScreen() {
        buildScreen("Badges", 3);
        int earnedCount = 0;
        for (JSONObject badge : badges)
            if (progressStore.isAchievementUnlocked(badge.optString("id")))
                earnedCount++;

        contentLayout.addView(createCenteredText("\u265c", 34, highlightColor, true));
        addVerticalSpacer(contentLayout, 4);
        // The total in the label is the fixed figure 35, not badges.size().
        contentLayout.addView(createCenteredText(earnedCount + " / 35 EARNED", 12, mutedColor, true));
        addVerticalSpacer(contentLayout, 18);

        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        // Column count is (min(width, 760) - 30) / 72, clamped to 3..10. A 411 dp screen gives 381
        // / 72 = 5 columns, 760 dp or wider gives 10, and 300 dp gives 3.
        int columns = Math.max(3, Math.min(10, (Math.min(screenWidthDp, 760) - 30) / 72));
        for (int start = 0; start < badges.size(); start += columns) {
            LinearLayout row = createHorizontalRow();
            for (int index = start; index < Math.min(start + columns, badges.size()); index++) {
                JSONObject badge = badges.get(index);
                String badgeId = badge.optString("id");
                boolean unlocked = progressStore.isAchievementUnlocked(badgeId);

                LinearLayout card = createColumn();
                card.setGravity(Gravity.CENTER);
                FrameLayout art = new FrameLayout(this);
                ImageView badgeArt = loadArtImage("Badge_".concat(badgeId), 62);
                badgeArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Locked art gets full desaturation and 42% alpha, and a lock icon is laid over it
                // below.
                if (!unlocked) {
                    ColorMatrix greyscale = new ColorMatrix();
                    greyscale.setSaturation(0);
                    badgeArt.setColorFilter(new ColorMatrixColorFilter(greyscale));
                    badgeArt.setAlpha(0.42f);
                }
                addPositioned(art, badgeArt, MATCH_PARENT, MATCH_PARENT, Gravity.CENTER, 0, 0);
                if (!unlocked) {
                    addPositioned(art, new IconView(this, "lock", Color.WHITE), 18, 18, Gravity.CENTER, 0, 0);
                }
                card.addView(art, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));
                addVerticalSpacer(card, 4);
                TextView name = createCenteredText(badge.optString("name").toUpperCase(Locale.ROOT), 7,
                        unlocked ? Color.WHITE : mutedColor, true);
                name.setMaxLines(1);
                // Autosizes between 4 and 7 in steps of 1 with unit 2 (scaled pixels), so long
                // names shrink to fit one line.
                name.setAutoSizeTextTypeUniformWithConfiguration(4, 7, 1, 2);
                card.addView(name);
                card.setContentDescription(badge.optString("name") + (unlocked ? ", unlocked" : ", locked"));
                card.setOnClickListener(new BadgeDialogListener(this, badge));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(92), 1);
                params.setMargins(dp(3), 0, dp(3), 0);
                row.addView(card, params);
            }
            // The last row is padded with empty weighted views, so its cards keep the same width
            // as those in full rows.
            for (int filled = row.getChildCount(); filled < columns; filled++) {
                addWeighted(row, new View(this));
            }
            contentLayout.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(92)));
        }
    }

    /**
     * Shows a temporary pill-shaped message in feedbackText and hides it 4500 ms later. A second
     * banner cancels the first one's hide, so it gets its full time.
     */
    public final void showBanner(String text) {
        if (hideBannerRunnable != null)
            uiHandler.removeCallbacks(hideBannerRunnable);
        TextView banner = feedbackText;
        banner.setText(text);
        banner.setBackground(createRoundedBackground(0xD00C2034, 0x994ADE80, 100));
        // The icon depends only on whether the text contains "Bonus XP". Every other message gets
        // the fast-response art.
        String artName = text.contains("Bonus XP") ? "XPBoost" : "FastResponse";
        ImageView icon = loadArtImage(artName, 32);
        Drawable drawable = icon.getDrawable();
        // The asset may fail to load, leaving no drawable, and then the banner has no icon.
        // setCompoundDrawables uses the bounds as given, which is why they are set to 32 dp first.
        if (drawable != null) {
            drawable.setBounds(0, 0, dp(32), dp(32));
            banner.setCompoundDrawables(drawable, null, null, null);
            banner.setCompoundDrawablePadding(dp(10));
        }
        banner.setPadding(dp(12), 0, dp(12), 0);
        hideBannerRunnable = new ViewRunnable(banner, 2);
        uiHandler.postDelayed(hideBannerRunnable, 4500);
    }

    /**
     * Shows a full-screen modal card whose main button runs the continuation through
     * StateRunnable. A second button saves and takes a break. While paused or not resumed, the
     * card is put into actionQueue so resumeFlow shows it later.
     */
    public final void showOverlayCard(String title, String body, String buttonText,
                                      Runnable next) {
        if (session == null)
            return;
        if (!resumed || paused) {
            // addFirst means the card deferred most recently is shown first.
            actionQueue.addFirst(new ActionRunnable(this, title, body, buttonText, next));
            return;
        }
        transitioning = true;
        refreshHud();
        modalOverlay = new FrameLayout(this);
        modalOverlay.setBackgroundColor(0xB3000000);
        // The clickable overlay absorbs touches so the lesson underneath cannot be used while the
        // card is up.
        modalOverlay.setClickable(true);
        LinearLayout card = createCard();
        card.setGravity(Gravity.CENTER);
        setPaddingDp(card, 28, 28);
        card.addView(createCenteredText(title, 23, Color.WHITE, true));
        addVerticalSpacer(card, 20);
        card.addView(createCenteredText(body, 16, Color.WHITE, false));
        addVerticalSpacer(card, 20);
        card.addView(createActionButton(buttonText, new StateRunnable(this, next, 0), accentColor, bgColor));
        addVerticalSpacer(card, 12);
        card.addView(createActionButton("Save & Take a Break", new DelayedAction(this, 0), cardColor, accentColor));
        // Card width is the screen width minus 40 dp, capped at 360 dp.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(Math.min(
                getResources().getDisplayMetrics().widthPixels - dp(40), dp(360)), WRAP_CONTENT,
                Gravity.CENTER);
        modalOverlay.addView(card, cardParams);
        rootLayout.addView(modalOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds the home dashboard from stored progress. It shows a title and hero art, stat tiles, a
     * featured-lesson card, a 3x4 lesson map and a five-tab footer.
     */
    public final void showHomeScreen() {
        buildScreen("SIGNAL QUEST", 0);

        String titleText = "SIGNAL QUEST";
        TextView title = createCenteredText(titleText, 38, Color.WHITE, true);
        SpannableString coloredTitle = new SpannableString(titleText);
        // Characters 7 to 11 of "SIGNAL QUEST" are the word QUEST (the end index 12 is exclusive),
        // and they are drawn in the accent color.
        coloredTitle.setSpan(new ForegroundColorSpan(accentColor), 7, 12, 0);
        title.setText(coloredTitle);
        title.setLetterSpacing(-0.035f);
        contentLayout.addView(title);
        addVerticalSpacer(contentLayout, 3);
        contentLayout.addView(createCenteredText(
                "D E E P   S P A C E   S I G N A L   M Y S T E R Y !",
                7,
                mutedColor,
                true));
        addVerticalSpacer(contentLayout, 16);

        FrameLayout hero = new FrameLayout(this);
        hero.setClipChildren(false);
        EffectView star = new EffectView(this, 0, accentColor);
        star.setAlpha(0.34f);
        addPositioned(hero, star, 72, 72, Gravity.TOP | Gravity.LEFT, 0, 0);
        ImageView logo = loadArtImage("ThemeSignalQuestHero", 275);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addPositioned(hero, logo, MATCH_PARENT, 275, Gravity.CENTER, 0, 18);
        logo.addOnLayoutChangeListener(new OverlayLayoutListener(this, logo, star));
        TextView listen = createText("LISTEN\nLEARN\nDISCOVER\nEXPLORE", 9, mutedColor, true);
        listen.setRotation(-5);
        addPositioned(hero, listen, 74, 72, Gravity.BOTTOM | Gravity.LEFT, 0, -30);
        TextView decode = createText("DECODE\nAND\nCONQUER!", 9, mutedColor, true);
        decode.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        decode.setRotation(5);
        addPositioned(hero, decode, 74, 72, Gravity.BOTTOM | Gravity.RIGHT, 0, -30);
        contentLayout.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, dp(255)));
        addVerticalSpacer(contentLayout, 16);

        // The average lesson score is built up by adding each score divided by 12. For an average
        // of 35 the tile reads LEVEL 4 and 350 / 500 XP.
        double average = 0;
        for (int lessonIndex = 0; lessonIndex < 12; lessonIndex++)
            average += progressStore.getLessonScore(lessonIndex) / 12;
        int unlockedBadges = 0;
        for (JSONObject badge : badges)
            if (progressStore.isAchievementUnlocked(badge.optString("id")))
                unlockedBadges++;

        LinearLayout stats = createHorizontalRow();
        addWeighted(stats, createStatTile("DashboardLevel", "LEVEL " + Math.max(1, (int) average / 10 + 1),
                (int) (average * 10) + " / 500 XP", false));
        addHorizontalSpacer(stats, 10);
        LinearLayout badgeTile = createStatTile("DashboardBadges", "BADGES", unlockedBadges + " / 35", true);
        badgeTile.setOnClickListener(new ClickDispatcher(this, 0));
        stats.addView(badgeTile, new LinearLayout.LayoutParams(dp(76), dp(80)));
        addHorizontalSpacer(stats, 10);
        addWeighted(stats, createStatTile("DashboardDayStreak", progressStore.state.optInt("daily") + " DAY", "STREAK", false));
        contentLayout.addView(stats, new LinearLayout.LayoutParams(MATCH_PARENT, dp(80)));
        addVerticalSpacer(contentLayout, 16);

        // The featured lesson is the first unlocked lesson under 100%, or lesson 0 if there is
        // none. pendingLessonIndex overrides both.
        int visiblePlanet = 0;
        for (int lessonIndex = 0; lessonIndex < 12; lessonIndex++)
            if (progressStore.isLessonUnlocked(lessonIndex) && progressStore.getLessonScore(lessonIndex) < 100) {
                visiblePlanet = lessonIndex;
                break;
            }
        if (pendingLessonIndex >= 0)
            visiblePlanet = pendingLessonIndex;
        boolean unlockedLesson = progressStore.isLessonUnlocked(visiblePlanet);
        RoundedClipLayout splash = new RoundedClipLayout(this, 28);
        splash.setBackground(createGradientCard(0xFF0D4057, 0xFF0A1930, 28));
        splash.setClipToOutline(true);
        ImageView relay = loadArtImage("SignalQuestRelayIsland", 190);
        relay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        relay.setAlpha(unlockedLesson ? 1 : 0.55f);
        addPositioned(splash, relay, 205, 165, Gravity.BOTTOM | Gravity.LEFT, -8, 18);
        LinearLayout splashText = createColumn();
        splashText.addView(createText(MorseData.lessonTitles[visiblePlanet].toUpperCase(Locale.ROOT) + " \u00b7 "
                + lessonTitle(visiblePlanet).toUpperCase(Locale.ROOT), 10, accentColor, true));
        addVerticalSpacer(splashText, 9);
        TextView splashKeys = createText(
                MorseData.keyRows[visiblePlanet].replace("", " ").trim(), 30, Color.WHITE, true);
        splashKeys.setMaxLines(1);
        splashKeys.setAutoSizeTextTypeUniformWithConfiguration(12, 30, 1, 2);
        splashText.addView(splashKeys);
        addVerticalSpacer(splashText, 9);
        splashText.addView(createText(unlockedLesson ? "Listen. Decode. Repeat." : "Locked \u2014 tap for details", 11,
                mutedColor, false));
        addVerticalSpacer(splashText, 9);
        Button playButton = createActionButton(
                unlockedLesson ? "\u25b6 PLAY" : "\u24d8 INFO", new IndexedCallRunnable(this, visiblePlanet),
                highlightColor, bgColor);
        playButton.setMinHeight(dp(38));
        playButton.setMinimumHeight(dp(38));
        splashText.addView(playButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38)));
        FrameLayout.LayoutParams splashTextParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        splashTextParams.leftMargin = dp(145);
        splashTextParams.rightMargin = dp(14);
        splash.addView(splashText, splashTextParams);
        splash.setOnClickListener(new ClickDispatcher2(this, visiblePlanet, 0));
        contentLayout.addView(splash, new LinearLayout.LayoutParams(MATCH_PARENT, dp(190)));
        addVerticalSpacer(contentLayout, 12);

        LinearLayout routeHeader = createHorizontalRow();
        addWeighted(routeHeader, createText("YOUR SIGNAL ROUTE", 13, mutedColor, true));
        // A lesson counts as secured at 70% or more, the same threshold the settings text gives
        // for unlocking the next lesson.
        int completedLessons = 0;
        for (int lessonIndex = 0; lessonIndex < 12; lessonIndex++)
            if (progressStore.getLessonScore(lessonIndex) >= 70)
                completedLessons++;
        routeHeader.addView(createText(completedLessons + " / 12 SECURED", 8, highlightColor, true));
        contentLayout.addView(routeHeader);
        addVerticalSpacer(contentLayout, 12);

        FrameLayout gridHolder = new FrameLayout(this);
        addPositioned(gridHolder, new EffectView(this, 4, accentColor), MATCH_PARENT, 380, Gravity.TOP, 0,
                0);
        LinearLayout grid = createColumn();
        // Three rows of four tiles cover lessons 0 to 11. The index is rowIndex * 4 + columnIndex.
        for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
            LinearLayout row = createHorizontalRow();
            for (int columnIndex = 0; columnIndex < 4; columnIndex++) {
                int lessonIndex = rowIndex * 4 + columnIndex;
                LinearLayout tile = createColumn();
                tile.setGravity(Gravity.CENTER);
                boolean tileUnlocked = progressStore.isLessonUnlocked(lessonIndex);
                TextView badge = createCenteredText(
                        lessonIndex == visiblePlanet ? "YOU ARE HERE" : lessonTitle(lessonIndex).toUpperCase(Locale.ROOT),
                        6, lessonIndex == visiblePlanet ? bgColor : Color.WHITE, true);
                badge.setMaxLines(1);
                badge.setBackground(createRoundedBackground(lessonIndex == visiblePlanet ? highlightColor : cardColor, accentColor, 100));
                setPaddingDp(badge, 5, 3);
                tile.addView(badge, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));
                addVerticalSpacer(tile, 4);
                RoundedClipLayout planet = new RoundedClipLayout(this, 100);
                planet.setBackground(createRoundedBackground(cardColor,
                        lessonIndex == visiblePlanet ? highlightColor : accentColor, 100));
                planet.setClipToOutline(true);
                ImageView planetArt = loadArtImage(MorseData.lessonPlanetId(lessonIndex), 70);
                planetArt.setAlpha(tileUnlocked ? 1 : 0.42f);
                if (!tileUnlocked) {
                    ColorMatrix greyscale = new ColorMatrix();
                    greyscale.setSaturation(0.25f);
                    planetArt.setColorFilter(new ColorMatrixColorFilter(greyscale));
                }
                addPositioned(planet, planetArt, 70, 70, Gravity.CENTER, 0, 0);
                if (!tileUnlocked) {
                    addPositioned(planet, new IconView(this, "lock", Color.WHITE), 22, 22,
                            Gravity.CENTER, 0, 0);
                }
                tile.addView(planet, new LinearLayout.LayoutParams(dp(70), dp(70)));
                addVerticalSpacer(tile, 4);
                tile.addView(createCenteredText(String.valueOf(lessonIndex + 1), 12, Color.WHITE, true));
                // Stars: 100% gives three, 70% or more gives two, anything above 0 gives one. A
                // 75% lesson shows two filled stars and one hollow.
                int stars = progressStore.getLessonScore(lessonIndex) >= 100 ? 3
                        : (progressStore.getLessonScore(lessonIndex) >= 70 ? 2
                        : (progressStore.getLessonScore(lessonIndex) > 0 ? 1 : 0));
                String starText = "";
                for (int starIndex = 0; starIndex < 3; starIndex++)
                    starText += starIndex < stars ? "\u2605" : "\u2606";
                tile.addView(createCenteredText(starText, 10, highlightColor, true));
                tile.setAlpha(tileUnlocked ? 1 : 0.68f);
                tile.setContentDescription("Lesson " + (lessonIndex + 1) + ", " + lessonTitle(lessonIndex)
                        + (tileUnlocked ? ", unlocked" : ", locked"));
                tile.setOnClickListener(new ClickDispatcher2(this, lessonIndex, 1));
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, dp(130), 1);
                tileParams.setMargins(dp(5), 0, dp(5), 0);
                row.addView(tile, tileParams);
            }
            grid.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130)));
        }
        addPositioned(gridHolder, grid, MATCH_PARENT, 390, Gravity.TOP, 0, 0);
        contentLayout.addView(gridHolder, new LinearLayout.LayoutParams(MATCH_PARENT, dp(390)));

        LinearLayout tabs = createHorizontalRow();
        setPaddingDp(tabs, 10, 8);
        tabs.setBackground(createRoundedBackground(cardColor, Color.TRANSPARENT, 0));
        // The centre tab, index 2, has no label and a larger 62x50 dp icon. It gets its own
        // accessibility description because it has no label to fall back on.
        String[] tabLabels = {"HOME", "BADGES", "", "DEVELOPER", "SETTINGS"};
        String[] tabIcons = {"FooterHome", "FooterBadges", "CalvivikIcon", "FooterDeveloper", "FooterSettings"};
        for (int tabIndex = 0; tabIndex < 5; tabIndex++) {
            LinearLayout tab = createColumn();
            tab.setGravity(Gravity.CENTER);
            ImageView icon = loadArtImage(tabIcons[tabIndex], tabIndex == 2 ? 50 : 30);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.addView(icon, new LinearLayout.LayoutParams(dp(tabIndex == 2 ? 62 : 30), dp(tabIndex == 2 ? 50 : 30)));
            if (!tabLabels[tabIndex].isEmpty()) {
                tab.addView(createCenteredText(tabLabels[tabIndex], 7, tabIndex == 0 ? accentColor : mutedColor, true));
            }
            tab.setContentDescription(tabLabels[tabIndex].isEmpty() ? "Quillfern developer website" : tabLabels[tabIndex]);
            tab.setOnClickListener(new ClickDispatcher2(this, tabIndex, 2));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(50), 1));
        }
        screenLayout.addView(tabs, new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)));
    }

    /**
     * Builds the lesson screen for currentLesson from the current session, so startLesson or an
     * active session must exist first. Unmastered lessons get the signal console, status line,
     * counter and chain meter. Mastered ones get a practice-speed panel. Every call replaces the
     * HUD fields so refreshHud updates the new tree.
     */
    public final void showLessonScreen() {
        buildScreen(lessonTitle(currentLesson), 1);
        LinearLayout header = createHorizontalRow();
        setPaddingDp(header, 20, 8);
        Button closeButton = createActionButton("\u00d7", new DelayedAction(this, 1), cardColor, mutedColor);
        closeButton.setTextSize(20);
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout titleColumn = createColumn();
        titleColumn.setGravity(Gravity.CENTER);
        TextView lessonName = createCenteredText(MorseData.lessonTitles[currentLesson] + " \u00b7 "
                + lessonTitle(currentLesson), 14, Color.WHITE, true);
        lessonName.setMaxLines(1);
        lessonName.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, 2);
        titleColumn.addView(lessonName);
        addVerticalSpacer(titleColumn, 3);
        ImageView planetIcon = loadArtImage(MorseData.lessonPlanetId(currentLesson), 22);
        planetIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleColumn.addView(planetIcon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        addVerticalSpacer(titleColumn, 3);
        // For ETAN, replace gives " · E · T · A · N · ", and the regex removes the leading and
        // trailing separator, leaving "E · T · A · N".
        TextView keyList = createCenteredText(MorseData.keyRows[currentLesson].replace("", " \u00b7 ")
                .replaceAll("^ \u00b7 | \u00b7 $", ""), 10, mutedColor, false);
        keyList.setMaxLines(1);
        keyList.setAutoSizeTextTypeUniformWithConfiguration(4, 10, 1, 2);
        titleColumn.addView(keyList, new LinearLayout.LayoutParams(MATCH_PARENT, dp(14)));
        addWeighted(header, titleColumn);
        LinearLayout speedColumn = createColumn();
        wpmText = createCenteredText("", 16, session.mastered ? 0xFF4ADE80 : highlightColor, true);
        wpmText.setTypeface(Typeface.MONOSPACE);
        speedColumn.addView(wpmText);
        speedColumn.addView(createCenteredText("WPM", 10, mutedColor, false));
        pauseButton = createActionButton("\u2161", new DelayedAction(this, 2), cardColor, mutedColor);
        pauseButton.setMinHeight(0);
        pauseButton.setMinimumHeight(0);
        pauseButton.setPadding(0, 0, 0, 0);
        speedColumn.addView(pauseButton, new LinearLayout.LayoutParams(dp(36), dp(22)));
        header.addView(speedColumn, new LinearLayout.LayoutParams(dp(36), WRAP_CONTENT));
        contentLayout.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(83)));

        LinearLayout progressColumn = createColumn();
        double progress = session.progress;
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's 1000 steps hold a tenth of a percent each, so 37.5% becomes 375.
        bar.setMax(1000);
        bar.setProgress((int) (progress * 10));
        bar.setProgressTintList(ColorStateList.valueOf(progress >= 70 ? 0xFF4ADE80 : highlightColor));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(borderColor));
        bar.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(10)));
        progressBar = bar;
        bar.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(14)));
        progressMeter = new EffectView(this, 5, accentColor);
        progressMeter.progress = session.progress;
        progressColumn.addView(progressMeter, new LinearLayout.LayoutParams(MATCH_PARENT, dp(20)));
        LinearLayout rankRow = createHorizontalRow();
        levelNameText = createText(MorseData.rankNameFor(session.progress), 13, highlightColor, true);
        levelNameText.setTypeface(Typeface.MONOSPACE);
        rankRow.addView(levelNameText);
        addWeighted(rankRow, createCenteredText(session.progress < 70 ? "Next level unlocks at 70%" : "", 10,
                mutedColor, false));
        percentText = createText((int) session.progress + "%", 13, highlightColor, true);
        rankRow.addView(percentText);
        addVerticalSpacer(progressColumn, 6);
        progressColumn.addView(rankRow);
        addPaddedView(contentLayout, progressColumn, 20, 16);

        if (!session.mastered) {
            RoundedClipLayout console = new RoundedClipLayout(this, 18);
            console.setBackground(createGradientCard(0xFF102B44, bgColor, 18));
            console.setClipToOutline(true);
            consoleImage = loadArtImage("SignalQuestLessonConsole", 118);
            consoleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addPositioned(console, consoleImage, MATCH_PARENT, MATCH_PARENT, Gravity.CENTER, 0, 0);
            waveView = new PulseView(this);
            addPositioned(console, waveView, MATCH_PARENT, MATCH_PARENT, Gravity.CENTER, 0, 0);
            addPaddedView(contentLayout, console, 20, 10);
            int consoleWidth = console.getLayoutParams().width;
            console.setLayoutParams(new LinearLayout.LayoutParams(consoleWidth, dp(180)));
            LinearLayout.LayoutParams consoleParams = (LinearLayout.LayoutParams) console.getLayoutParams();
            consoleParams.setMargins(dp(20), 0, dp(20), dp(10));
            console.setLayoutParams(consoleParams);
            statusText = createCenteredText("\u25cf  REPEAT THE SIGNAL IN ORDER", 11, mutedColor, false);
            statusText.setTypeface(Typeface.MONOSPACE);
            statusText.setLetterSpacing(0.07f);
            contentLayout.addView(statusText);
            addVerticalSpacer(contentLayout, 9);
            counterText = createCenteredText("", 38, 0xFFFF7A0A, true);
            counterText.setTypeface(Typeface.MONOSPACE);
            contentLayout.addView(counterText, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
            addVerticalSpacer(contentLayout, 18);
            scoreDetailText = createText("", 1, Color.TRANSPARENT, false);
        } else {
            waveView = new PulseView(this);
            // In the mastered layout these views are not added to the tree either. They exist so
            // that transmission, pause and refreshHud code can update them without checks.
            statusText = createText("", 1, mutedColor, false);
            counterText = createText("", 1, mutedColor, false);
            LinearLayout proPanel = createColumn();
            proPanel.setGravity(Gravity.CENTER);
            loadArtImage("Badge_frequency_found", 88).setScaleType(ImageView.ScaleType.FIT_CENTER);
            RoundedClipLayout trophy = new RoundedClipLayout(this, 100);
            GradientDrawable trophyGlow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Color.WHITE, highlightColor, 0xFFED5F86});
            trophyGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            trophyGlow.setGradientCenter(0.35f, 0.3f);
            trophyGlow.setGradientRadius(dp(60));
            trophy.setBackground(trophyGlow);
            addPositioned(trophy, new IconView(this, "trophy", bgColor), 34, 34, Gravity.CENTER, 0, 0);
            proPanel.addView(trophy, new LinearLayout.LayoutParams(dp(88), dp(88)));
            addVerticalSpacer(proPanel, 6);
            proPanel.addView(createCenteredText("Pro level reached!", 20, Color.WHITE, true));
            addVerticalSpacer(proPanel, 6);
            proPanel.addView(createCenteredText("Permanently mastered \u00b7 Practice at your own speed", 11,
                    mutedColor, false));
            addVerticalSpacer(proPanel, 18);
            LinearLayout speedCard = createCard();
            LinearLayout speedHeader = createHorizontalRow();
            addWeighted(speedHeader, createText("PRACTICE SPEED", 12, mutedColor, true));
            TextView speedValue = createText(Math.round(session.wpm) + " WPM", 16, Color.WHITE, true);
            speedHeader.addView(speedValue);
            speedCard.addView(speedHeader);
            // The slider covers 22 steps and is offset by 18, so it spans 18 to 40 WPM. A 25 WPM
            // session starts at step 7.
            SeekBar speedSlider = new SeekBar(this);
            speedSlider.setMax(22);
            speedSlider.setProgress((int) session.wpm - 18);
            speedSlider.setProgressTintList(ColorStateList.valueOf(0xFF4ADE80));
            speedSlider.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            speedSlider.setOnSeekBarChangeListener(new SpeedSeekListener(this, speedValue));
            session.speedAdjustable = true;
            speedCard.addView(speedSlider);
            LinearLayout speedRange = createHorizontalRow();
            addWeighted(speedRange, createText("18", 11, mutedColor, false));
            speedRange.addView(createText("40 WPM", 11, mutedColor, false));
            speedCard.addView(speedRange);
            addVerticalSpacer(speedCard, 8);
            speedCard.addView(createCenteredText("Session score resets when you move this slider.", 10, mutedColor,
                    false));
            addVerticalSpacer(speedCard, 10);
            scoreDetailText = createText("", 12, 0xFF4ADE80, true);
            speedCard.addView(scoreDetailText);
            proPanel.addView(speedCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            addPaddedView(contentLayout, proPanel, 24, 18);
        }
        feedbackText = createCenteredText("", 13, Color.WHITE, true);
        feedbackText.setTypeface(Typeface.MONOSPACE);
        addPaddedView(contentLayout, feedbackText, 24, 6);
        feedbackText.getLayoutParams().height = dp(48);

        keyboard = new ButtonRowLayout(this);
        keyboard.setGravity(Gravity.CENTER);
        // Keys come from the lesson's character string, and their layout depends on its length.
        String keys = MorseData.keyRows[currentLesson];
        // Lessons with more than six characters get a full QWERTY keyboard; smaller ones get two keys per row.
        boolean fullKeyboard = keys.length() > 6;
        ArrayList<String> rows = new ArrayList<>();
        if (fullKeyboard) {
            Collections.addAll(rows, "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM");
        } else {
            // Compact layouts pair keys, so ETAN gives rows ET and AN, and ETA gives ET and a lone
            // A.
            for (int start = 0; start < keys.length(); start += 2)
                rows.add(keys.substring(start, Math.min(start + 2, keys.length())));
        }
        for (String rowKeys : rows) {
            LinearLayout row = createHorizontalRow();
            row.setGravity(Gravity.CENTER);
            // A single-key row gets weighted blanks on both sides, so the key is centered at the
            // same width as keys in paired rows.
            if (!fullKeyboard && rowKeys.length() == 1)
                addWeighted(row, new View(this));
            for (char letter : rowKeys.toCharArray()) {
                Button key = createButton(String.valueOf(letter), new CharTapRunnable(this, letter));
                // The tag stores the letter, which refreshHud reads back to relabel each key.
                key.setTag(Character.valueOf(letter));
                key.setTextSize(fullKeyboard ? 20 : 48);
                key.setTypeface(boldFont);
                key.setTextColor(Color.WHITE);
                key.setPadding(dp(1), 0, dp(1), 0);
                key.setMinWidth(0);
                key.setMinimumWidth(0);
                key.setMinimumHeight(0);
                key.setMinHeight(0);
                key.setIncludeFontPadding(false);
                key.setLineSpacing(-dp(3), 1);
                key.setMaxLines(fullKeyboard ? 1 : 2);
                key.setAutoSizeTextTypeUniformWithConfiguration(fullKeyboard ? 10 : 18, fullKeyboard ? 20 : 48, 1, 2);
                key.setContentDescription("Answer " + letter);
                key.setBackground(createRoundedBackground(cardColor, borderColor, 22));
                key.setElevation(dp(2));
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                // Row position only trims outer margins in the compact layout. The first row has
                // no top margin and the last row no bottom margin.
                int rowPosition = rows.indexOf(rowKeys);
                keyParams.setMargins(dp(fullKeyboard ? 2 : 8),
                        dp(fullKeyboard ? 8 : rowPosition == 0 ? 0 : 14),
                        dp(fullKeyboard ? 2 : 8),
                        dp(fullKeyboard ? 8 : rowPosition == rows.size() - 1 ? 0 : 14));
                row.addView(key, keyParams);
                // On the full keyboard, letters outside the lesson are made invisible, not
                // removed, so the QWERTY layout keeps its shape.
                if (!keys.contains(String.valueOf(letter)))
                    key.setVisibility(View.INVISIBLE);
            }
            if (!fullKeyboard && rowKeys.length() == 1)
                addWeighted(row, new View(this));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
            if (fullKeyboard) {
                // Shorter rows are inset 13 dp per key missing from ten, on each side: the
                // nine-key row by 13 dp and the seven-key row by 39 dp.
                int inset = dp(13) * (10 - rowKeys.length());
                rowParams.setMargins(inset, 0, inset, 0);
            }
            keyboard.addView(row, rowParams);
        }
        LinearLayout.LayoutParams keyboardParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        keyboardParams.setMargins(dp(fullKeyboard ? 0 : 16), dp(8), dp(fullKeyboard ? 0 : 16), dp(8));
        contentLayout.addView(keyboard, keyboardParams);

        replayButton = createActionButton("\u21bb  REPLAY LAST SIGNAL", new DelayedAction(this, 3), cardColor, mutedColor);
        replayButton.setTextSize(12);
        replayButton.setMinHeight(dp(34));
        replayButton.setMinimumHeight(dp(34));
        LinearLayout.LayoutParams replayParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34));
        replayParams.gravity = Gravity.CENTER;
        replayParams.topMargin = dp(10);
        contentLayout.addView(replayButton, replayParams);

        // The counter text and signal meter exist even when mastered, because refreshHud and
        // showBadgeReveal update them. They are only added to the screen for unmastered lessons.
        repeatCountText = createText("", 12, mutedColor, true);
        signalMeter = new EffectView(this, 1, accentColor);
        if (!session.mastered) {
            LinearLayout chainPanel = createColumn();
            LinearLayout chainHeader = createHorizontalRow();
            addWeighted(chainHeader, createText("SIGNAL CHAIN", 12, 0xFF99C4FF, true));
            chainHeader.addView(repeatCountText);
            chainPanel.addView(chainHeader);
            addVerticalSpacer(chainPanel, 7);
            chainPanel.addView(signalMeter, new LinearLayout.LayoutParams(MATCH_PARENT, dp(27)));
            setPaddingDp(chainPanel, 24, 12);
            contentLayout.addView(chainPanel);
        }
        addVerticalSpacer(contentLayout, 12);
        refreshHud();
    }

    /**
     * Shows the settings screen. The two unlocking-mode buttons swap highlight colors depending on
     * ProgressStore.isAllLessonsUnlocked.
     */
    public final void showSettingsScreen() {
        buildScreen("Settings", 2);
        contentLayout.addView(createText("SIGNAL QUEST", 22, Color.WHITE, true));
        addVerticalSpacer(contentLayout, 5);
        contentLayout.addView(createText("Deep space signal mystery!", 14, mutedColor, false));
        addVerticalSpacer(contentLayout, 18);
        LinearLayout aboutCard = createCard();
        aboutCard.addView(createText("\u2667  Pocket Morse Code Teacher", 14, Color.WHITE, true));
        addVerticalSpacer(aboutCard, 4);
        aboutCard.addView(createText("Version 1.3.0", 11, mutedColor, false));
        contentLayout.addView(aboutCard);
        addVerticalSpacer(contentLayout, 18);
        contentLayout.addView(createText("LESSON UNLOCKING", 11, mutedColor, true));
        addVerticalSpacer(contentLayout, 12);
        LinearLayout modeSwitch = createHorizontalRow();
        setPaddingDp(modeSwitch, 4, 4);
        modeSwitch.setBackground(createRoundedBackground(cardColor, borderColor, 17));
        boolean unlockAll = progressStore.isAllLessonsUnlocked();
        Button gamifiedButton = createActionButton("GAMIFIED VIEW", new DelayedAction(this, 4),
                unlockAll ? cardColor : accentColor, unlockAll ? Color.WHITE : bgColor);
        Button unlockAllButton = createActionButton("UNLOCK ALL LESSONS", new DelayedAction(this, 5),
                unlockAll ? accentColor : cardColor, unlockAll ? bgColor : Color.WHITE);
        gamifiedButton.setTextSize(11);
        unlockAllButton.setTextSize(11);
        addWeighted(modeSwitch, gamifiedButton);
        addWeighted(modeSwitch, unlockAllButton);
        contentLayout.addView(modeSwitch);
        addVerticalSpacer(contentLayout, 12);
        // The description is chosen by asking the store again at build time, so it matches the
        // highlighted button.
        contentLayout.addView(createText(progressStore.isAllLessonsUnlocked()
                ? "Every lesson is unlocked at Level 1 so you can jump around freely \u2014 progress within each lesson still builds normally."
                : "Lessons unlock one at a time as you reach Eligible (70%) on the lesson before it.", 11, mutedColor, false));
        addVerticalSpacer(contentLayout, 18);
    }

    /**
     * Shows the lesson start or pause panel over the whole screen. An existing overlay is removed
     * first, so only one is ever attached. With resuming false it shows the lesson's title and a
     * start button, and locked lessons get a BACK button instead.
     */
    public final void showPauseOverlay(boolean resuming) {
        if (overlayLayout != null && overlayLayout.getParent() == rootLayout)
            rootLayout.removeView(overlayLayout);
        overlayLayout = new FrameLayout(this);
        overlayLayout.setBackgroundColor(0x8C000000);
        overlayLayout.setClickable(true);
        LinearLayout panel = createColumn();
        panel.setGravity(Gravity.CENTER);
        setPaddingDp(panel, 20, 20);
        panel.addView(createCenteredText(resuming ? "Paused"
                : MorseData.lessonTitles[currentLesson] + " \u00b7 " + lessonTitle(currentLesson), 20, Color.WHITE, true));
        addVerticalSpacer(panel, 10);
        ImageView planetArt = loadArtImage(MorseData.lessonPlanetId(currentLesson), 96);
        planetArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(planetArt, new LinearLayout.LayoutParams(dp(96), dp(96)));
        addVerticalSpacer(panel, 10);
        panel.addView(createCenteredText(MorseData.keyRows[currentLesson].replace("", " \u00b7 ")
                .replaceAll("^ \u00b7 | \u00b7 $", ""), 14, mutedColor, false));
        addVerticalSpacer(panel, 18);
        if (progressStore.isLessonUnlocked(currentLesson)) {
            panel.addView(createActionButton(resuming ? "RESUME DECODING" : "START DECODING",
                    new DismissRunnable(this, resuming), highlightColor, bgColor),
                    new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        } else {
            panel.addView(createCenteredText("\u25a3 LOCKED", 16, mutedColor, true));
            addVerticalSpacer(panel, 18);
            // currentLesson is 0-based, so this number is the 1-based number of the previous
            // lesson. Index 3, shown as Lesson 4, asks for 70% on Lesson 3.
            panel.addView(createCenteredText("Reach 70% on Lesson " + currentLesson + " to unlock", 11, mutedColor,
                    false));
            addVerticalSpacer(panel, 18);
            panel.addView(createActionButton("BACK", new DelayedAction(this, 0), highlightColor, bgColor));
        }
        addPositioned(overlayLayout, panel, MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER, 0, 0);
        rootLayout.addView(overlayLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Opens a lesson. It rebuilds earnedIds, creates a fresh PlaybackState from the saved score,
     * clears queues and timing data, then builds the lesson screen and the start overlay.
     * sessionActive stays false until that overlay is dismissed.
     */
    public final void startLesson(int lessonIndex) {
        earnedIds.clear();
        for (JSONObject unlocked : badges) {
            if (progressStore.isAchievementUnlocked(unlocked.optString("id")))
                earnedIds.add(unlocked.optString("id"));
        }
        currentLesson = lessonIndex;
        boolean alreadyMastered = progressStore.getLessonScore(lessonIndex) >= 100;
        double savedSpeed = progressStore.state.optDouble("speed_" + lessonIndex, 25);
        double startingProgress = progressStore.getLessonScore(lessonIndex);
        PlaybackState nextSession = new PlaybackState();
        nextSession.mastered = alreadyMastered;
        // Unmastered lessons restart at the saved score clamped to 0..100 and floored to a
        // multiple of 10, so 47.3% resumes at 40%.
        nextSession.progress = alreadyMastered ? 100 : Math.floor(Math.max(0, Math.min(100, startingProgress)) / 10) * 10;
        nextSession.level = MorseData.levelFor(nextSession.progress);
        // Mastered lessons use the stored practice speed, or 25 WPM if there is none. Others take
        // the speed for their level, which is used as a 1-based index.
        nextSession.wpm = alreadyMastered ? savedSpeed : MorseData.levelSpeeds[nextSession.level - 1];
        session = nextSession;
        sessionActive = false;
        paused = false;
        transitioning = false;
        proMastered = false;
        badgeQueue.clear();
        actionQueue.clear();
        responseTimes.clear();
        targetSignal = "";
        showLessonScreen();
        showPauseOverlay(false);
    }

    /**
     * Base text factory used by all screens. Bold text at 20 or larger uses the heavy weight. Font
     * padding and view padding are removed, so spacers alone control the gaps.
     */
    public final TextView createText(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(bold ? (size >= 20 ? heavyFont : boldFont) : regularFont);
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    /**
     * Brings every lesson HUD element in line with the session: speed, score, progress bar and
     * meter, rank text, chain counter, key labels and enabled states, replay and pause buttons,
     * and the typed counter. It does nothing outside the lesson screen.
     */
    public final void refreshHud() {
        if (session == null || screenMode != 1)
            return;
        wpmText.setText(String.valueOf(Math.round(session.wpm)));
        String highScore = "";
        // The high score appears only for mastered sessions whose speed maps to a range label. It
        // reads the same "score_<lesson>_<range>" key that onAnswerFinished raises.
        if (session.mastered && MorseData.wpmRangeLabel(session.wpm) != null) {
            String range = MorseData.wpmRangeLabel(session.wpm);
            int best = range == null ? 0 : progressStore.state.optInt("score_" + currentLesson + "_" + range);
            highScore = "    High score (" + MorseData.wpmRangeLabel(session.wpm) + "): " + best;
        }
        scoreDetailText.setText("Score: " + session.score + highScore);
        progressBar.setProgress((int) (session.progress * 10));
        EffectView meter = progressMeter;
        if (meter != null) {
            double target = session.progress;
            // The meter animates only when the target changes. A meter not yet attached to a
            // window jumps straight to the value.
            if (meter.targetProgress != target) {
                meter.targetProgress = target;
                if (!meter.isAttachedToWindow()) {
                    meter.progress = target;
                    meter.invalidate();
                } else {
                    double from = meter.progress;
                    // Remember where a gain started so the meter can highlight it for a while.
                    if (target > from) {
                        meter.ghostProgress = from;
                        meter.ghostUntil = SystemClock.uptimeMillis() + 2000;
                    }
                    if (meter.animator != null)
                        meter.animator.cancel();
                    meter.animator = ValueAnimator.ofFloat(0, 1);
                    // Meters in mode 2 get a 720 ms overshoot animation, and all others a 400 ms
                    // deceleration.
                    meter.animator.setDuration(meter.mode == 2 ? 720 : 400);
                    meter.animator.setInterpolator(meter.mode == 2 ? new OvershootInterpolator(0.72f)
                            : new DecelerateInterpolator());
                    meter.animator.addUpdateListener(new MeterUpdater(meter, from, target));
                    meter.animator.start();
                    // Posted 2050 ms after the change, just past the 2000 ms ghost window set
                    // above.
                    meter.postDelayed(new ViewRunnable(meter, 1), 2050);
                }
            }
        }
        levelNameText.setText(MorseData.rankNameFor(session.progress));
        percentText.setText((int) session.progress + "%");
        levelNameText.setTextColor(percentToColor(session.progress));
        percentText.setTextColor(percentToColor(session.progress));
        repeatCountText.setText((signalMeter != null && signalMeter.sparkling ? 10 : session.streak) + "/10");
        if (signalMeter != null) {
            signalMeter.stepCount = session.streak;
            signalMeter.invalidate();
        }
        for (int rowIndex = 0; rowIndex < keyboard.getChildCount(); rowIndex++) {
            LinearLayout row = (LinearLayout) keyboard.getChildAt(rowIndex);
            for (int columnIndex = 0; columnIndex < row.getChildCount(); columnIndex++) {
                if (row.getChildAt(columnIndex) instanceof Button) {
                    Button key = (Button) row.getChildAt(columnIndex);
                    char letter = (Character) key.getTag();
                    // Keys show only their letter for lessons with more than eight characters,
                    // from level 6, or once mastered. Otherwise the letter gets its Morse pattern
                    // on a second line.
                    if (MorseData.keyRows[currentLesson].length() > 8 || session.level >= 6 || session.mastered)
                        key.setText(String.valueOf(letter));
                    else {
                        // The letter's position in A-Z followed by 0-9 indexes morseCodes.
                        // Characters outside that set get an empty pattern.
                        int symbolIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(
                                Character.toUpperCase(letter));
                        String morseCode =
                                symbolIndex < 0 ? "" : MorseData.morseCodes[symbolIndex];
                        SpannableString keyText = new SpannableString(
                                letter + "\n" + morseCode.replace('-', '\u2212'));
                        // Index 2 skips the letter and the newline, so only the pattern is shrunk
                        // to 46% and colored orange. Hyphens are swapped for the wider minus sign.
                        keyText.setSpan(new RelativeSizeSpan(0.46f), 2, keyText.length(), 0);
                        keyText.setSpan(new ForegroundColorSpan(0xFFFF7A0A), 2, keyText.length(), 0);
                        key.setText(keyText);
                    }
                    // Keys accept taps only while an answer is expected, nothing is paused or
                    // transitioning, and the session has started.
                    key.setEnabled(awaitingInput && !paused && !transitioning && sessionActive);
                    key.setAlpha(1);
                }
            }
        }
        replayButton.setVisibility(targetSignal.isEmpty() ? View.GONE : View.VISIBLE);
        replayButton.setEnabled(!targetSignal.isEmpty() && !paused && !transitioning);
        pauseButton.setText(paused ? "\u25b6" : "\u2161");
        pauseButton.setContentDescription(paused ? "Resume lesson" : "Pause lesson");
        pauseButton.setVisibility(sessionActive ? View.VISIBLE : View.GONE);
        pauseButton.setEnabled(sessionActive);
        // From level 4, or before anything is typed, the counter shows typed/total in small muted
        // text. Otherwise its content is left as other code set it.
        if (session.level >= 4 || typedText.isEmpty()) {
            counterText.setTextSize(11);
            counterText.setTextColor(mutedColor);
            counterText.setText(typedCount + "/" + targetSignal.length());
        }
    }

    /**
     * Creates an ImageView hidden from accessibility, decoding "art/<name>.png" at a size matched
     * to its use. A missing or unreadable asset leaves the view empty instead of failing.
     */
    public final ImageView loadArtImage(String resourceName, int heightDp) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setContentDescription(null);
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int targetPixels;
        // A height of 1 or less means full-screen art sized to the longer display side. Heights
        // under 118 dp use that height but at least 32 dp. Larger art uses at least the screen
        // width.
        if (heightDp <= 1)
            targetPixels = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
        else if (heightDp < 118)
            targetPixels = dp(Math.max(32, heightDp));
        else
            targetPixels = Math.max(dp(heightDp), getResources().getDisplayMetrics().widthPixels);
        String cacheKey = resourceName + "@" + targetPixels;
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (bitmap == null) {
            // Read the whole asset so its bounds can be checked before decoding a downsampled bitmap.
            try (InputStream in = getAssets().open("art/" + resourceName + ".png")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int read; (read = in.read(chunk)) != -1; )
                    buffer.write(chunk, 0, read);
                byte[] data = buffer.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = 1;
                // The sample size doubles while the halved image would still be at least the
                // target. A 4000 px asset with a 1080 px target stops at 2, decoding 2000 px, so
                // the result never drops below the target. An undecodable asset reports a width of
                // -1 and stays at 1.
                while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= targetPixels)
                    options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap != null)
                    bitmapCache.put(cacheKey, bitmap);
            } catch (IOException ignored) {
            }
        }
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        // These default params are replaced whenever a caller passes its own params to addView.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(heightDp)));
        return imageView;
    }

    /**
     * Plays targetSignal. It first requests audio focus, and if that is refused it pauses the
     * lesson with a message. Otherwise it resets per-signal state, starts the response timer and
     * queues a MorseSoundTask. The task receives an ActivityHolder for this activity.
     */
    public final void startTransmission() {
        if (session == null || paused || !resumed)
            return;
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            pauseLesson();
            feedbackText.setText("Audio is in use. Resume when it is available.");
            return;
        }
        resetKeyColors();
        signalFinished = false;
        // Copying the hint flag at start means a hint taken during this signal still counts when
        // the answer is timed.
        hintUsed = session.hinted;
        awaitingInput = false;
        typedCount = 0;
        typedText = "";
        counterText.setText("");
        statusText.setText("\u25cf  TRANSMITTING CALL \u00b7 LISTEN");
        waveView.pending = true;
        waveView.animating = false;
        waveView.invalidate();
        transmitStartMillis = SystemClock.elapsedRealtime();
        refreshHud();
        AudioPlayer player = signalEngine;
        player.pause();
        int token = player.generation.get();
        player.executor.execute(new MorseSoundTask(player, targetSignal, session.wpm, token, new ActivityHolder(this)));
    }

    /**
     * Base button factory. It has no press-elevation animation, a 48 dp minimum height and a
     * rounded ripple background. The click is routed through ClickDispatcher with code 1 wrapping
     * the given runnable.
     */
    public final Button createButton(String text, Runnable action) {
        Button button = new Button(this, null, 0);
        button.setGravity(Gravity.CENTER);
        button.setStateListAnimator(null);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(accentColor);
        button.setTypeface(boldFont);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(14), dp(7), dp(14), dp(7));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                createRoundedBackground(cardColor, borderColor, 14), null));
        button.setOnClickListener(new ClickDispatcher(action, 1));
        return button;
    }

    public final LinearLayout createCard() {
        LinearLayout layout = createColumn();
        layout.setPadding(dp(16), dp(14), dp(16), dp(14));
        layout.setBackground(createRoundedBackground(cardColor, borderColor, 20));
        return layout;
    }

    public final TextView createCenteredText(String text, int size, int color, boolean bold) {
        TextView view = createText(text, size, color, bold);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Queues every unlocked badge not yet in earnedIds. Set.add returns true only the first time,
     * so repeated calls never queue a badge twice.
     */
    public final void collectEarnedBadges() {
        for (JSONObject badge : badges) {
            String badgeId = badge.optString("id");
            if (progressStore.isAchievementUnlocked(badgeId) && earnedIds.add(badgeId))
                badgeQueue.add(badge);
        }
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Confetti is an EffectView laid over the whole screen, with a ViewRunnable using code 0
     * posted on uiHandler 3100 ms later.
     */
    public final void showConfetti() {
        EffectView effect = new EffectView(this, 3, highlightColor);
        rootLayout.addView(effect, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        uiHandler.postDelayed(new ViewRunnable(effect, 0), 3100);
    }

    /**
     * Builds a dashboard tile with art and two lines of text, laid out either stacked or side by
     * side.
     */
    public final LinearLayout createStatTile(String artBase, String title, String value, boolean vertical) {
        LinearLayout tile = vertical ? createColumn() : createHorizontalRow();
        tile.setGravity(Gravity.CENTER);
        setPaddingDp(tile, vertical ? 5 : 10, 9);
        tile.setBackground(createRoundedBackground(cardColor, 0x6040A0B0, 18));
        ImageView image = loadArtImage(artBase, vertical ? 32 : 42);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(image, new LinearLayout.LayoutParams(dp(vertical ? 32 : 42), dp(vertical ? 32 : 42)));
        if (!vertical)
            addHorizontalSpacer(tile, 8);
        LinearLayout text = createColumn();
        text.setGravity(vertical ? Gravity.CENTER : Gravity.LEFT);
        text.addView(vertical ? createCenteredText(title, 8, Color.WHITE, true)
                : createText(title, 12, Color.WHITE, true));
        addVerticalSpacer(text, 4);
        text.addView(vertical ? createCenteredText(value, 8, mutedColor, true)
                : createText(value, 9, mutedColor, true));
        // Child 0 is the title, which autosizes between 6 and 12. Child 1 is a spacer View and is
        // skipped. Child 2 is the value, which autosizes between 6 and 9.
        for (int childIndex = 0; childIndex < text.getChildCount(); childIndex++) {
            if (text.getChildAt(childIndex) instanceof TextView) {
                TextView label = (TextView) text.getChildAt(childIndex);
                label.setMaxLines(1);
                label.setAutoSizeTextTypeUniformWithConfiguration(6, childIndex == 0 ? 12 : 9, 1, 2);
            }
        }
        if (vertical)
            tile.addView(text);
        else
            addWeighted(tile, text);
        return tile;
    }

    /**
     * Converts density-independent units to rounded pixels. At density 2.625, 16 dp becomes 42 px.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Leaves the lesson. It invalidates pending callbacks, stops audio, releases focus, saves the
     * session's current progress, forgets overlays and queues, and shows the home screen, which
     * replaces the whole view tree.
     */
    public final void exitLesson() {
        generation++;
        mainHandler.removeCallbacksAndMessages(null);
        signalEngine.pause();
        audioManager.abandonAudioFocusRequest(focusRequest);
        if (session != null) {
            progressStore.setLessonScore(currentLesson, session.progress);
            progressStore.save();
        }
        session = null;
        currentLesson = -1;
        dialog = null;
        overlayLayout = null;
        modalOverlay = null;
        pendingAction = null;
        uiHandler.removeCallbacksAndMessages(null);
        badgeQueue.clear();
        actionQueue.clear();
        showHomeScreen();
    }

    /**
     * Scores one answered signal. It updates the daily streak, chain and flawless counters, lesson
     * progress, level and speed, stored achievement flags, and the fast-response window. Then it
     * saves, queues new badges, refreshes the HUD and ends the round with a QueueRunner
     * continuation.
     */
    public final void onAnswerFinished(boolean correct) {
        signalFinished = true;
        signalEngine.pause();
        awaitingInput = false;
        waveView.pending = false;
        waveView.animating = false;
        waveView.invalidate();
        counterText.setText("");
        FlagSet result = new FlagSet();
        int[] speeds = MorseData.levelSpeeds;

        if (correct) {
            boolean wasMastered = session.mastered;
            LocalDate today = LocalDate.now();
            String lastDaily = progressStore.state.optString("lastDay", "");
            // The daily streak changes only on the first correct answer of a calendar day. It
            // grows by one if the last such day was yesterday and restarts at 1 otherwise.
            if (!today.toString().equals(lastDaily)) {
                int dailyStreak =
                        today.minusDays(1).toString().equals(lastDaily)
                                ? progressStore.state.optInt("daily") + 1 : 1;
                progressStore.putValue("daily", dailyStreak);
                progressStore.putValue("lastDay", today.toString());
                progressStore.raiseCounter("maxDaily", dailyStreak);
            }
            progressStore.incrementCounter("correct");
            session.score++;
            int streak = ++session.streak;
            session.flawless++;
            // Ten correct answers in a row complete a chain, and the streak starts over. unbroken
            // counts chains since the last mistake, and the third flags an unbroken streak. A
            // recovery is the first chain after a mistake armed recoveryArmed.
            if (streak == 10) {
                session.streak = 0;
                result.chainCompleted = true;
                result.unbrokenStreak = ++session.unbroken >= 3;
                result.recovery = session.recoveryArmed;
                session.recoveryArmed = false;
            }
            if (!session.mastered) {
                // A plain answer gives 0.6%, a hinted one 0.396%, and a chain adds 1.8%, so an
                // unhinted chain-completing answer gives 2.4%.
                double gained =
                        0.6 * (session.hinted ? 0.66 : 1) + (result.chainCompleted ? 1.8 : 0);
                session.progress = Math.min(100, session.progress + gained);
                // Each mistake adds 1.2 to the comeback meter, and gains pay it down. After two
                // mistakes (2.4), the fourth plain correct answer takes it to zero or below and
                // flags a comeback.
                if (session.comebackMeter > 0
                        && (session.comebackMeter -= gained) <= 0) {
                    session.comebackMeter = 0;
                    result.comeback = true;
                }
                int previousLevel = session.level;
                session.level = MorseData.levelFor(session.progress);
                session.wpm = speeds[session.level - 1];
                result.levelUp = session.level > previousLevel;
                // Mastery fixes the speed at 25 WPM regardless of the level speeds.
                if (session.progress >= 100) {
                    session.mastered = true;
                    session.wpm = 25;
                    result.mastered = true;
                }
            }
            session.hinted = false;
            progressStore.raiseCounter("maxSession", session.score);
            progressStore.raiseCounter("flawless", session.flawless);
            if (result.chainCompleted) {
                progressStore.incrementCounter("chains");
                progressStore.putValue("chain_" + currentLesson, true);
            }
            if (result.unbrokenStreak)
                progressStore.putValue("unbroken", true);
            if (result.recovery)
                progressStore.putValue("recovery", true);
            if (result.comeback)
                progressStore.putValue("comeback", true);
            progressStore.setLessonScore(currentLesson, session.progress);
            // Only answers already in mastered practice before this one count toward the
            // per-speed-range high score.
            if (wasMastered) {
                String range = MorseData.wpmRangeLabel(session.wpm);
                if (range != null)
                    progressStore.raiseCounter("score_" + currentLesson + "_" + range, session.score);
            }
            // The window keeps the last five unhinted times. When it is full and their average is
            // under 1.6 seconds, the fast counter rises, a praise banner shows and the window
            // restarts empty.
            if (!hintUsed) {
                responseTimes.add((SystemClock.elapsedRealtime() - transmitStartMillis) / 1000.0);
                if (responseTimes.size() > 5)
                    responseTimes.remove(0);
                if (responseTimes.size() == 5 && responseTimes.stream().mapToDouble(new DoubleUnboxer())
                        .average().orElse(99) < 1.6) {
                    progressStore.incrementCounter("fast");
                    showBanner(PRAISE_MESSAGES[random.nextInt(PRAISE_MESSAGES.length)]);
                    responseTimes.clear();
                }
            }
            statusText.setText("\u25cf  REPEAT THE SIGNAL IN ORDER");
            if (result.chainCompleted)
                showBanner("\u26a1 Bonus XP earned!");
        } else {
            // A mistake resets all streaks and arms recovery. Mastered practice loses its session
            // score, while unmastered lessons lose 1.2% (not below 0) and may drop a level and
            // speed.
            session.streak = 0;
            session.flawless = 0;
            session.unbroken = 0;
            session.recoveryArmed = true;
            session.hinted = false;
            if (session.mastered)
                session.score = 0;
            else {
                session.comebackMeter += 1.2;
                session.progress = Math.max(0, session.progress - 1.2);
                session.level = MorseData.levelFor(session.progress);
                session.wpm = speeds[session.level - 1];
            }
            statusText.setText("\u25cf  REPEAT THE SIGNAL IN ORDER");
        }

        progressStore.save();
        collectEarnedBadges();
        refreshHud();
        // Stored so resumeFlow can show the mastery card if the round is interrupted.
        proMastered = result.mastered;
        finishRound(result.chainCompleted, result.levelUp, result.mastered,
                new QueueRunner(this, result.mastered, result.levelUp));
    }

    /**
     * Negative sizes are passed unchanged, so MATCH_PARENT and WRAP_CONTENT work, while positive
     * sizes are converted from dp. Offsets are applied as translations, so they move the child
     * without changing how its siblings are laid out.
     */
    public final void addPositioned(FrameLayout parent, View child, int width, int height, int gravity,
                                    int xDp, int yDp) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width < 0 ? width : dp(width), height < 0 ? height : dp(height), gravity);
        child.setTranslationX(dp(xDp));
        child.setTranslationY(dp(yDp));
        parent.addView(child, params);
    }

    public final void addVerticalSpacer(LinearLayout parent, int heightDp) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    public final void addHorizontalSpacer(LinearLayout parent, int widthDp) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(dp(widthDp), 1));
    }

    /**
     * Back on the home screen uses the default behavior. Every other screen goes through
     * confirmExit, which shows home directly when no lesson is running.
     */
    @Override
    public final void onBackPressed() {
        if (screenMode == 0) {
            super.onBackPressed();
            return;
        }
        confirmExit();
    }

    /**
     * The whole tree is rebuilt for the new configuration. A running lesson is paused and rebuilt,
     * and a started session's overlay offers to resume. Other screens are rebuilt from screenMode.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (session != null) {
            boolean waitingToResume = sessionActive;
            pauseLesson();
            showLessonScreen();
            // A modal card moves to the new view tree and, as in onResume, stands in for the
            // pause overlay.
            if (modalOverlay != null) {
                ((ViewGroup) modalOverlay.getParent()).removeView(modalOverlay);
                rootLayout.addView(modalOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else
                showPauseOverlay(waitingToResume);
        } else if (screenMode == 2)
            showSettingsScreen();
        else if (screenMode == 3)
            showBadgesScreen();
        else
            showHomeScreen();
    }

    /**
     * Sets up the window, fonts, progress store, audio player and focus request, and the badge
     * catalog, then shows home. A missing or unparsable badges.json stops startup with an
     * IllegalStateException.
     */
    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            EdgeToEdge.setEdgeToEdge(getWindow());
        else
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The three faces come from one variable font file at weights 700, 500 and 900, set by
        // both the weight and the font variation setting.
        boldFont = new Typeface.Builder(getAssets(), "fonts/Nunito.ttf").setWeight(700)
                .setFontVariationSettings("'wght' 700").build();
        regularFont = new Typeface.Builder(getAssets(), "fonts/Nunito.ttf").setWeight(500)
                .setFontVariationSettings("'wght' 500").build();
        heavyFont = new Typeface.Builder(getAssets(), "fonts/Nunito.ttf").setWeight(900)
                .setFontVariationSettings("'wght' 900").build();
        progressStore = new ProgressStore(this);
        signalEngine = new AudioPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(ActivityHolder.ATTRIBUTES)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this))
                .build();
        try (InputStream in = getAssets().open("badges.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = in.read(chunk)) != -1; )
                bytes.write(chunk, 0, read);
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int index = 0; index < array.length(); index++)
                badges.add(array.getJSONObject(index));
        } catch (Exception source) {
            throw new IllegalStateException("Missing course catalog", source);
        }
        // Seeds earnedIds so badges unlocked in earlier runs are not announced again.
        for (JSONObject unlocked : badges) {
            if (progressStore.isAchievementUnlocked(unlocked.optString("id")))
                earnedIds.add(unlocked.optString("id"));
        }
        showHomeScreen();
    }

    /**
     * The destroyed flag is set first, then all pending callbacks are dropped, an open dialog is
     * dismissed and the audio player is closed.
     */
    @Override
    public final void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (dialog != null)
            dialog.dismiss();
        signalEngine.close();
        super.onDestroy();
    }

    /**
     * resumed is cleared before pauseLesson, so the pause overlay is not built here. onResume
     * shows it when the activity returns.
     */
    @Override
    public final void onPause() {
        resumed = false;
        pauseLesson();
        audioManager.abandonAudioFocusRequest(focusRequest);
        super.onPause();
    }

    /**
     * The overlay appears only for a started, paused session that has no modal card or dialog
     * covering it.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        if (session != null && sessionActive && paused && modalOverlay == null && dialog == null)
            showPauseOverlay(true);
    }

    /**
     * Pauses the lesson and asks before leaving. The Finish and Keep practicing buttons go to
     * DialogClickListener codes 0 and 1. The dialog cannot be cancelled, so one of the two must be
     * chosen.
     */
    public final void confirmExit() {
        if (session == null) {
            showHomeScreen();
            return;
        }
        pauseLesson();
        String message;
        if (session.mastered) {
            message = "Your best achievement and earned badges are saved.";
        } else {
            // The level named is computed from the saved score with the same clamp and floor to
            // tens that startLesson uses when the lesson is reopened.
            int levelNumber =
                    MorseData.levelFor(Math.floor(Math.max(0, Math.min(100, progressStore.getLessonScore(currentLesson))) / 10) * 10);
            message = "Completed levels and earned badges stay saved. "
                    + "Unfinished progress in the current level will be discarded, and this lesson "
                    + "will resume from the beginning of Level " + levelNumber + ".";
        }
        dialog = new AlertDialog.Builder(this).setTitle("Finish this session?").setMessage(message)
                .setPositiveButton("Finish", new DialogClickListener(this, 0))
                .setNegativeButton("Keep practicing", new DialogClickListener(this, 1))
                .setCancelable(false).create();
        dialog.show();
    }

    public final String lessonTitle(int index) { return MorseData.planetNames[index]; }

    /**
     * Adds a child at full width with equal side margins and a bottom margin. Dp values are
     * converted here.
     */
    public final void addPaddedView(LinearLayout parent, View child, int horizontalDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(dp(horizontalDp), 0, dp(horizontalDp), dp(bottomDp));
        parent.addView(child, params);
    }

    /**
     * Draws a new random signal and transmits it. It does nothing unless a started, unpaused,
     * resumed session is not between rounds.
     */
    public final void generateSignal() {
        if (session == null || !sessionActive || paused || !resumed || transitioning)
            return;
        StringBuilder signal = new StringBuilder();
        String availableKeys = MorseData.keyRows[currentLesson];
        int requestedLength = session.mastered ? 5
                : MorseData.levelSignalLengths[session.level - 1];
        // The length is 5 when mastered, otherwise the level's signal length, and never more
        // than the lesson's key count. Keys are drawn with replacement, so ETAN at length 3 can
        // give TTA.
        int length = Math.min(availableKeys.length(), requestedLength);
        for (int index = 0; index < length; index++)
            signal.append(availableKeys.charAt(random.nextInt(availableKeys.length())));
        targetSignal = signal.toString();
        // A new signal starts with no hint, and startTransmission copies that into hintUsed.
        session.hinted = false;
        startTransmission();
    }

    public final void setPaddingDp(View view, int horizontalDp, int verticalDp) {
        view.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
    }

    /**
     * Freezes a started session. It bumps generation so in-flight reveals stop, puts a revealing
     * badge back in the queue, silences audio, saves progress and shows the pause overlay when
     * nothing else covers the screen.
     */
    public final void pauseLesson() {
        if (session == null || !sessionActive)
            return;
        paused = true;
        awaitingInput = false;
        mainHandler.removeCallbacksAndMessages(null);
        generation++;
        if (pendingBadge != null) {
            badgeQueue.addFirst(pendingBadge);
            pendingBadge = null;
        }
        if (badgeCard != null) {
            rootLayout.removeView(badgeCard);
            badgeCard = null;
        }
        signalEngine.pause();
        waveView.pending = false;
        waveView.animating = false;
        waveView.invalidate();
        statusText.setText("Paused");
        progressStore.setLessonScore(currentLesson, session.progress);
        progressStore.save();
        refreshHud();
        // When not resumed, or when a dialog or modal card is up, the overlay is left for onResume
        // or for the covering view to handle.
        if (resumed && dialog == null && modalOverlay == null)
            showPauseOverlay(true);
    }

    /**
     * A pill-shaped variant of createButton (100 dp corners) with caller-chosen colors, 12-size
     * text and no minimum width, so it can shrink to its label.
     */
    public final Button createActionButton(String text, Runnable action, int backgroundColor,
                                           int textColor) {
        Button button = createButton(text, action);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(textColor);
        button.setTextSize(12);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                createRoundedBackground(backgroundColor, borderColor, 100), null));
        return button;
    }

    /**
     * Sets every key back to the neutral state-0 background, so feedback colors from the previous
     * signal do not carry into the next one.
     */
    public final void resetKeyColors() {
        if (keyboard == null)
            return;
        for (int rowIndex = 0; rowIndex < keyboard.getChildCount(); rowIndex++) {
            LinearLayout row = (LinearLayout) keyboard.getChildAt(rowIndex);
            for (int columnIndex = 0; columnIndex < row.getChildCount(); columnIndex++)
                if (row.getChildAt(columnIndex) instanceof Button)
                    row.getChildAt(columnIndex).setBackground(createKeyRipple(0));
        }
    }
}
