/*
 * An adapter class that plays several callback roles, with kind and the untyped target field
 * deciding which role an instance is in. Each method casts target to the type its role needs, so
 * calling a method on an instance built for another role fails with a ClassCastException. The
 * shared getInstance object wraps the default SharedPreferences and serves the preference helpers,
 * including storing a masked card number with a PIN outcome. Hover callbacks schedule and cancel
 * delayed steps on a PayConfig handler, menu callbacks forward to a presenter's callback, and
 * commitContent turns IME content into a ClipData payload dispatched to a receiving view.
 */
package app.utils;

import android.animation.Animator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputContentInfo;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentHostCallback;
import androidx.fragment.app.SpecialEffectsController;

import com.pridalia.finkiosk.modules.ModuleHolder;

import compat.ContentDispatcher;
import compat.ReceivedContent;

import input.InputContent;
import input.PlatformInputContent;

import menu.DelayedItemAction;
import menu.DongleListener;
import menu.ErrorCountDownTimer;
import menu.MenuEntry;
import menu.NestedMenu;
import menu.PayConfig;
import menu.PresenterCallback;
import menu.UsbPermissionReceiver;

import signal.CancelListener;

import widget.HoverListener;
import widget.MenuPresenter;
import widget.ReceivingView;
import widget.UsbHandler;

import java.util.ArrayList;

public final class ContentHolder implements CancelListener, HoverListener, PresenterCallback, DongleListener, UsbHandler {

    /**
     * Created lazily by getInstance with kind 0 and the default SharedPreferences as target.
     */
    public static ContentHolder instance = null;
    public final int kind;

    /**
     * Role object, for example SharedPreferences, PayConfig, MenuPresenter, Animator, input
     * content, a receiving view or a String, depending on how the instance was built.
     */
    public Object target;

    /**
     * Synchronized so concurrent first calls create one instance; the context is used only on that
     * first call and ignored afterwards.
     */
    public static synchronized ContentHolder getInstance(Context context) {
        if (instance == null) {
            instance = new ContentHolder(0);
            instance.target = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public ContentHolder(int kind) {
        this.kind = kind;
    }

    public ContentHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Clears every pending callback on the config handler, finds the hovered menu in
     * config.entries and, 200 ms later by uptime, runs a DelayedItemAction with the following
     * entry, or null when the menu is the last entry. A menu not in the list schedules nothing
     * after the clear.
     */
    @Override
    public void onHoverEnter(ErrorCountDownTimer menu, UsbPermissionReceiver receiver) {
        PayConfig config = (PayConfig) target;
        Handler handler = config.handler;
        handler.removeCallbacksAndMessages(null);
        ArrayList<MenuEntry> dongleInitCommands = config.entries;
        // entries are matched by identity of their menu
        int selectedIndex = -1;
        for (int i = 0; i < dongleInitCommands.size(); i++) {
            if (menu == dongleInitCommands.get(i).menu) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex == -1) return;

        MenuEntry nextCommand = (selectedIndex + 1 < dongleInitCommands.size()) ? dongleInitCommands.get(selectedIndex + 1) : null;
        // The menu serves as the token, so onHoverExit's removeCallbacksAndMessages(menu) drops
        // this action if the pointer leaves before it runs.
        handler.postAtTime(new DelayedItemAction(this, nextCommand, receiver, menu), menu, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public void onCancel() {
        // Kind 4 holds an Animator and end() jumps it to its final state. Any other kind casts
        // target to an Operation and cancels it.
        switch (this.kind) {
            case 4:
                ((Animator) this.target).end();
                return;
            default:
                ((SpecialEffectsController.Operation) this.target).cancel();
                return;
        }
    }

    /**
     * For a nested menu, closes the whole tree from its root first, then reports the close to the
     * presenter's callback when one is set.
     */
    @Override
    public void onCloseMenu(ErrorCountDownTimer menu, boolean actionMode) {
        if (menu instanceof NestedMenu) {
            ((NestedMenu) menu).parentMenu.getRootMenu().close(false);
        }
        PresenterCallback callback = ((MenuPresenter) this.target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, actionMode);
        }
    }

    @Override
    public void onHoverExit(ErrorCountDownTimer menu, MenuItem item) {
        PayConfig config = (PayConfig) this.target;
        config.handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public boolean onItemSelected(ErrorCountDownTimer menu, MenuItem item) {
        UsbHandler listener = ((ActionMenuView) this.target).mOnMenuItemClickListener;
        return listener != null && ((Toolbar) ((ContentHolder) listener).target).getClass() != null ? false : false;
    }

    /**
     * Returns false without forwarding when the menu is the presenter's own menu; otherwise the
     * presenter's callback decides, and with no callback the answer is false.
     */
    @Override
    public boolean onOpenSubMenu(ErrorCountDownTimer menu) {
        MenuPresenter state = (MenuPresenter) this.target;
        if (menu == state.menu) return false;
        ((NestedMenu) menu).item.getClass();
        state.getClass();
        PresenterCallback callback = state.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(menu);
        }
        return false;
    }

    /** Not implemented **/
    @Override
    public void onModeChange(ErrorCountDownTimer menu) { /* not implemented */ }

    public void collapse() {
        FragmentHostCallback host = (FragmentHostCallback) this.target;
        host.mFragmentManager.E();
    }

    /**
     * Builds the payload that commitContent consumes: the platform-backed wrapper on API 25 and
     * above, below that a ModuleHolder given the same URIs and description.
     */
    public ContentHolder(Uri linkUri, ClipDescription description, Uri contentUri) {
        this.kind = 2;
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new PlatformInputContent(linkUri, description, contentUri);
        } else {
            this.target = new ModuleHolder(linkUri, description, contentUri, 1);
        }
    }

    /**
     * This holder's target is the receiving view, while payload's target is the input content. On
     * API 25 and above with bit 1 of flags set, read permission is requested first, and a failure
     * is logged and rejects the content with false.
     */
    public boolean commitContent(ContentHolder payload, int flags, Bundle bundle) {
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((InputContent) payload.target).requestPermission();
            } catch (Exception e) {
                Log.w("ReceiveContent", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) ((InputContent) payload.target).getInfo();
            // The caller's bundle is copied, not changed, before the content info is added under
            // the key.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        InputContent content = (InputContent) payload.target;
        // The content becomes one-item ClipData wrapped with source code 2, the link URI and
        // extras; the result is true only when dispatch returns null, meaning nothing was left
        // unconsumed.
        ClipData clip = new ClipData(content.getDescription(), new ClipData.Item(content.getContentUri()));
        ReceivedContent builder = new ReceivedContent(clip, 2);
        builder.linkUri = content.getLinkUri();
        builder.extras = bundle;
        ReceivedContent copy = new ReceivedContent(builder);
        Object remaining = ContentDispatcher.dispatch((ReceivingView) this.target, copy);
        return remaining == null;
    }

    public String getPreference(String key) {
        SharedPreferences sharedPreferences = (SharedPreferences) this.target;
        // A missing key reads as an empty string.
        return sharedPreferences.getString(key, "");
    }

    public void savePreference(String key, String value) {
        SharedPreferences sharedPreferences = (SharedPreferences) this.target;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is stored by the time this returns.
        editor.commit();
    }

    public void savePinResult(String cardNumber, boolean isCompleted) {
        // Stores "masked number,Completed" or ",Failed" under saved_pin_completed, so
        // 1234567812345678 with true gives 123456******5678,Completed; a null number is stored as
        // the text null.
        String storedCardNumber = cardNumber == null ? null : ByteUtils.maskCardNumber(cardNumber);
        savePreference("saved_pin_completed", storedCardNumber + "," + (isCompleted ? "Completed" : "Failed"));
    }

    @Override
    public String toString() {
        // Only kind 14, whose target is a String, prints as that string in angle brackets.
        switch (this.kind) {
            case 14:
                return "<" + (String) this.target + ">";
            default:
                return super.toString();
        }
    }
}
