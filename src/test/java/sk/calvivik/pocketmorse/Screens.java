package sk.calvivik.pocketmorse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Finds and taps views on MainActivity's screens the way a user would. */
final class Screens {
    private Screens() {
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof ViewGroup group)
                for (int j = 0; j < group.getChildCount(); j++)
                    views.add(group.getChildAt(j));
        return views;
    }

    static TextView findText(MainActivity activity, String text) {
        for (View view : all(activity.getWindow().getDecorView()))
            if (view instanceof TextView textView && textView.getText().toString().equals(text))
                return textView;
        return null;
    }

    static boolean hasText(MainActivity activity, String text) {
        return findText(activity, text) != null;
    }

    static View findByDescription(MainActivity activity, String prefix) {
        for (View view : all(activity.getWindow().getDecorView()))
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix))
                return view;
        return null;
    }

    static void tap(MainActivity activity, String text) {
        TextView view = findText(activity, text);
        if (view == null)
            throw new AssertionError("No view shows " + text);
        view.performClick();
    }
}
