/*
 * Lets TabHost, TabSpec and TabActivity run their real Android code under Robolectric by
 * registering shadows with no replaced methods, and replaces only LocalActivityManager's start and
 * lookup. startActivity builds each tab's activity once through Robolectric, and getActivity reads
 * from the same cache.
 */
package com.briberel.score.soccerscore;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric の TabHost の代わりは、タブの見出しを TabWidget に置かず、タブの画面も起動しない。
 * 選手交代画面 (TabActivity) をアプリのとおり動かすため、TabHost・TabSpec・TabActivity は本物の処理を使い、
 * タブの画面の起動 (LocalActivityManager) だけを Robolectric の ActivityController で行う。
 */
public class TabHostShadows {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivities {
        /**
         * Keyed by tab id, so switching back to a tab reuses the same activity and keeps its
         * state.
         */
        private final Map<String, Activity> started = new HashMap<>();

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // The intent must name an explicit component, because its class is loaded by that
            // name.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Only the first call for an id builds the activity and runs it through create, start
            // and resume. Later calls ignore the new intent.
            if (!started.containsKey(id)) {
                started.put(id, Robolectric.buildActivity(type, intent).create().start().resume().get());
            }
            return started.get(id).getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Null for any id not yet passed to startActivity.
            return started.get(id);
        }
    }
}
