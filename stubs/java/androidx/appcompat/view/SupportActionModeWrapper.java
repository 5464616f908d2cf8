/* Stand-in for appcompat's SupportActionModeWrapper: only the members the app's code names, for paths no job reaches. */
package androidx.appcompat.view;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public class SupportActionModeWrapper extends android.view.ActionMode {
    public final ActionMode mWrappedObject;
    final Context context;
    CharSequence title;
    CharSequence subtitle;
    View customView;

    public SupportActionModeWrapper(Context context, ActionMode mode) {
        this.context = context;
        this.mWrappedObject = mode;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept here rather than passed to the wrapped mode, as appcompat's wrapper does.
        this.title = title;
    }

    @Override
    public void setTitle(int resId) {
        this.title = context.getText(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        this.subtitle = context.getText(resId);
    }

    @Override
    public void setCustomView(View view) {
        this.customView = view;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void finish() {
        mWrappedObject.finish();
    }

    @Override
    public Menu getMenu() {
        // Gives null, where appcompat wraps the wrapped mode's menu.
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return new MenuInflater(context);
    }
}
