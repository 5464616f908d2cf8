/*
 * ModuleHolder bundles several unrelated helpers into one class, and the int tag each constructor
 * stores decides what the three untyped Object slots hold. Every method casts those slots to the
 * types its own role expects, so a method called on a holder built for another role fails with a
 * ClassCastException or NullPointerException. The roles shown here are Bluetooth discovery (type
 * 0), RecyclerView child bookkeeping (type 2), a fragment store (type 4), location with a SunState
 * (type 5), styled-attribute reading (type 7) and widget measurement (type 9). The four-argument
 * constructor fills the content-info and animation-cancel roles. The Bluetooth fields are static,
 * so every discovery holder shares them.
 */
package com.pridalia.finkiosk.modules;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManagerViewModel;
import androidx.fragment.app.FragmentStateManager;
import androidx.recyclerview.widget.RecyclerView;

import cache.SimpleLruCache;

import connector.BluetoothConnector;

import daylight.SunState;

import fontres.FamilyEntry;
import fontres.FontFamilyParser;

import inputcontent.ContentInfoSource;

import service.BluetoothService;

import measure.Measurement;

import measurer.WidgetMeasurer;

import recycler.BaseViewHolder;
import recycler.BitBucket;
import recycler.ChildCallback;

import resources.ColorResources;

import signal.CancelListener;

import app.utils.ByteUtils;
import app.utils.ContentHolder;

import support.TintHolder;

import app.kiosk.handler.UiTask;

import typeface.TypefaceLoader;

import widget.LayoutWidget;
import widget.WidgetContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Multi-purpose holder; {@link #type} selects which role the three object slots play.
 */
public final class ModuleHolder implements CancelListener, ContentInfoSource {
    public static ModuleHolder cachedInstance;
    /**
     * Fixed at construction. Only toString reads it; every other method relies on the caller
     * having built the holder for the matching role.
     */
    public final int type;
    public Object first;
    public Object second;
    public Object third;
    public static app.card.CardResponse sharedHelper;
    /**
     * Static list shared by all instances. Each Context/Handler constructor replaces it with an
     * empty list, and startDiscovery appends matching bonded devices to it.
     */
    public static ArrayList foundDevices;
    /**
     * Set by startDiscovery and cleared by stopDiscovery. While it is true, further startDiscovery
     * calls do nothing.
     */
    public static boolean discovering;
    /**
     * Static, so startDiscovery registers at most one receiver, built around the first holder that
     * reaches that point.
     */
    public static BluetoothReceiver discoveryReceiver;

    /**
     * The TypedArray stays open until recycle is called.
     */
    public static ModuleHolder obtainStyled(Context context, AttributeSet set, int[] attrs, int defStyle) {
        // Passing 0 as the last argument means no default style resource: values come only from
        // the attribute set and the defStyle theme attribute.
        TypedArray arr = context.obtainStyledAttributes(set, attrs, defStyle, 0);
        return new ModuleHolder(context, arr);
    }

    /**
     * Returns silently below API 29 and throws UnsupportedClassVersionError from API 29 upward.
     */
    public static void requireLegacyApi() {
        if (Build.VERSION.SDK_INT >= 29) {
            throw new UnsupportedClassVersionError("This function can only be used for API Level < 29.");
        }
    }

    /**
     * Role 2 holds the RecyclerView callback in first, one hidden bit per raw child in second, and
     * the list of hidden views in third.
     */
    public ModuleHolder(ChildCallback recyclerView) {
        this.type = 2;
        this.first = recyclerView;
        this.second = new BitBucket();
        this.third = new ArrayList<>();
    }

    /**
     * All three slots start null, so the caller must fill whatever the chosen role needs.
     */
    public ModuleHolder(int type) {
        this.type = type;
    }

    /**
     * Role 4 holds the added fragments in first and maps each fragment's who string to its
     * FragmentStateManager in second. Third stays null, so removeActiveFragment on a retained
     * fragment needs a FragmentManagerViewModel stored in third first.
     */
    public ModuleHolder() {
        this.type = 4;
        this.first = new ArrayList<>();
        this.second = new HashMap<>();
    }

    /**
     * Role 9 holds the list filled by updateHierarchy, one Measurement that every measureChild
     * call reuses, and the container that measureWidget lays out.
     */
    public ModuleHolder(WidgetContainer container) {
        this.type = 9;
        this.first = new ArrayList<>();
        this.second = new Measurement();
        this.third = container;
    }

    /**
     * Role 0 holds the context in first, the BluetoothAdapter in second and the Handler that
     * receives found-device messages in third.
     */
    public ModuleHolder(Context context, Handler handler) {
        this.type = 0;
        this.first = context;
        this.third = handler;
        foundDevices = new ArrayList<>();
        if (this.second == null) {
            this.second = ((BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
    }

    /**
     * Role 5 holds the context, the LocationManager and a new SunState.
     */
    public ModuleHolder(Context context, LocationManager val2) {
        this.type = 5;
        this.third = new SunState();
        this.first = context;
        this.second = val2;
    }

    /**
     * Role 7: the color, drawable and font getters read the TypedArray in second, and recycle
     * releases it.
     */
    public ModuleHolder(Context context, TypedArray val2) {
        this.type = 7;
        this.first = context;
        this.second = val2;
    }

    /**
     * Used for the content-info role (content Uri, ClipDescription, link Uri) and for the onCancel
     * role (view, parent ViewGroup, AnimationInfo), among others.
     */
    public ModuleHolder(Object one, Object two, Object three, int type) {
        this.type = type;
        this.first = one;
        this.second = two;
        this.third = three;
    }

    /**
     * Once the TypedArray is recycled, none of the color, drawable or font getters may be called
     * on this holder.
     */
    public void recycle() {
        ((TypedArray) this.second).recycle();
    }

    /**
     * Saves the widget's minimums, zeroes them while the default size is applied, then restores
     * them with negatives turned into 0. For example, minWidth -5 comes back as 0 and 40 comes
     * back as 40. The container in third is laid out after that.
     */
    public void measureWidget(WidgetContainer constraintWidget, int defaultWidth, int defaultHeight) {
        int baselineDistance = constraintWidget.minWidth;
        int baselineStart = constraintWidget.minHeight;
        constraintWidget.minWidth = 0;
        constraintWidget.minHeight = 0;
        constraintWidget.setWidth(defaultWidth);
        constraintWidget.setHeight(defaultHeight);
        if (baselineDistance < 0) {
            constraintWidget.minWidth = 0;
        } else {
            constraintWidget.minWidth = baselineDistance;
        }

        if (baselineStart < 0) {
            constraintWidget.minHeight = 0;
        } else {
            constraintWidget.minHeight = baselineStart;
        }

        ((WidgetContainer) this.third).layout();
    }

    /**
     * Does nothing if discovery is already running, if the helper state is 9, if the dialog
     * reports ready for 0, or if the connector service state is 2. Otherwise it fetches the
     * adapter lazily, starts discovery, reports matching bonded devices, and registers the
     * broadcast receiver once.
     */
    public void startDiscovery() {
        Context context = (Context) this.first;
        if (!discovering && BluetoothHelper.getInstance(context).state != 9) {
            BluetoothSession sdkStateSwitch = BluetoothHelper.dialog;
            int connectionStatus = 0;
            if (!sdkStateSwitch.isReady(0)) {
                if (BluetoothSession.deviceManager != null) {
                    BluetoothService instance = BluetoothConnector.service;
                    if (instance != null) {
                        // Reads the state while holding the service's monitor, so it does not race
                        // writers that lock the same object.
                        synchronized (instance) {
                            connectionStatus = instance.state;
                        }
                    }
                }

                // connectionStatus stays 0 when there is no device manager or no service, and in
                // that case discovery goes ahead.
                if (2 != connectionStatus) {
                    if (this.second == null) {
                        this.second = ((BluetoothManager) context
                                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    }

                    ((BluetoothAdapter) this.second).startDiscovery();
                    discovering = true;
                    String savedName = ContentHolder.getInstance((Context) this.first)
                            .getPreference("BLUETOOTH_NAME");
                    if (!ByteUtils.isEmpty(savedName)) {
                        // paired devices with the saved name are reported right away
                        for (BluetoothDevice device : ((BluetoothAdapter) this.second).getBondedDevices()) {
                            // A bonded device counts only when its non-null name equals the saved
                            // name exactly and also contains "SR". For example, a saved name of
                            // "SR-01" matches a bonded "SR-01", while a saved "ABC" never matches.
                            // The contains check keeps repeated calls from adding the same device
                            // twice to the shared static list.
                            if (device.getName() != null && savedName.equals(device.getName())
                                    && !foundDevices.contains(device) && device.getName().contains("SR")) {
                                foundDevices.add(device);
                            }
                        }

                        // Nothing is sent when no bonded device matched. When something did, the
                        // handler gets the shared list object itself, so it also sees any devices
                        // added to that list later.
                        if (foundDevices.size() > 0) {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = foundDevices;
                            ((Handler) this.third).sendMessage(message);
                        }
                    }

                    // The filter covers discovery start and finish, found devices, ACL connect and
                    // disconnect events, and bond state changes.
                    if (discoveryReceiver == null) {
                        IntentFilter intentFilterObj = new IntentFilter();
                        intentFilterObj.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                        intentFilterObj.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                        intentFilterObj.addAction("android.bluetooth.device.action.FOUND");
                        intentFilterObj.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                        intentFilterObj.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
                        intentFilterObj.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                        intentFilterObj.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                        discoveryReceiver = new BluetoothReceiver(0, this);
                        context.registerReceiver(discoveryReceiver, intentFilterObj);
                    }
                }
            }
        }
    }

    /**
     * Skips cancelDiscovery when no adapter was ever fetched, but always clears the flag so the
     * next startDiscovery can run.
     */
    public void stopDiscovery() {
        BluetoothAdapter adapter = (BluetoothAdapter) this.second;
        if (adapter != null) {
            adapter.cancelDiscovery();
        }

        discovering = false;
    }

    /**
     * Acts only if the view is in the hidden list, which hideView fills. It restores the
     * accessibility importance hideView saved. While the RecyclerView is computing layout, the
     * change is queued in its pending list instead of applied. The saved value is then reset to 0,
     * IMPORTANT_FOR_ACCESSIBILITY_AUTO.
     */
    public void unhideView(View view) {
        if (((ArrayList) this.third).remove(view)) {
            ChildCallback callback = (ChildCallback) this.first;
            BaseViewHolder viewHolder = RecyclerView.getChildViewHolderInt(view);
            if (viewHolder != null) {
                RecyclerView child = callback.recyclerView;
                int origImportance = viewHolder.wasImportantForAccessibility;
                if (child.isComputingLayout()) {
                    viewHolder.pendingAccessibilityState = origImportance;
                    child.mPendingAccessibilityImportanceChange.add(viewHolder);
                } else {
                    viewHolder.itemView.setImportantForAccessibility(origImportance);
                }

                viewHolder.wasImportantForAccessibility = 0;
            }
        }
    }

    /**
     * Rebuilds first from scratch, keeping each child whose horizontal or vertical dimension
     * behaviour is 3. The dependency graph is then flagged for rebuild so the next layout pass
     * recomputes it.
     */
    public void updateHierarchy(WidgetContainer container) {
        ArrayList matchedChildren = (ArrayList) this.first;
        matchedChildren.clear();
        int size = container.children.size();
        for (int index = 0; index < size; index++) {
            LayoutWidget child = (LayoutWidget) container.children.get(index);
            int[] behaviors = child.dimensionBehaviors;
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                matchedChildren.add(child);
            }
        }
        container.dependencyGraph.needsRebuild = true;
    }

    /**
     * Fills the shared Measurement from the widget, lets the measurer write its results into it,
     * and copies those back onto the widget. The return value is the measurer's needs-solver-pass
     * flag, which is false unless the measurer set it, because it is reset first.
     */
    public boolean measureChild(WidgetMeasurer measurer, LayoutWidget widget, int strategy) {
        Measurement measurement = (Measurement) this.second;
        int[] behaviors = widget.dimensionBehaviors;
        int[] resValue = widget.resolvedMatchConstraintDefault;
        measurement.horizontalBehavior = behaviors[0];
        measurement.verticalBehavior = behaviors[1];
        measurement.horizontalDimension = widget.getWidth();
        measurement.verticalDimension = widget.getHeight();
        measurement.measuredNeedsSolverPass = false;
        measurement.measureStrategy = strategy;
        boolean horizontalMatch = measurement.horizontalBehavior == 3;
        boolean verticalMatch = measurement.verticalBehavior == 3;
        boolean horizontalRatio = horizontalMatch && widget.dimensionRatio > 0.0F;
        boolean verticalRatio = verticalMatch && widget.dimensionRatio > 0.0F;
        // A dimension with behaviour 3, a positive ratio and a resolved default of 4 is passed to
        // the measurer as behaviour 1. For example, horizontal 3 with ratio 1.5 and resValue[0]
        // equal to 4 is measured as 1.
        if (horizontalRatio && resValue[0] == 4) {
            measurement.horizontalBehavior = 1;
        }

        if (verticalRatio && resValue[1] == 4) {
            measurement.verticalBehavior = 1;
        }

        measurer.measure(widget, measurement);
        widget.setWidth(measurement.measuredWidth);
        widget.setHeight(measurement.measuredHeight);
        widget.hasBaseline = measurement.measuredHasBaseline;
        // This assignment decides hasBaseline: it ends up true only when the measured baseline
        // stored in baselineDistance is above 0.
        widget.hasBaseline = (widget.baselineDistance = measurement.measuredBaseline) > 0;
        // Resets the strategy so the reused Measurement does not carry it into the next call.
        measurement.measureStrategy = 0;
        return measurement.measuredNeedsSolverPass;
    }

    /**
     * A negative index appends at the raw end. Otherwise the visible position is mapped to a raw
     * offset. The hidden bit is inserted at that offset before hideView runs, so the bucket and
     * the child list stay aligned.
     */
    public void attachView(View successFlag, int invalidFlag, ViewGroup.LayoutParams layoutParams, boolean shouldAdd) {
        RecyclerView recyclerView = ((ChildCallback) this.first).recyclerView;
        int viewCount = invalidFlag < 0 ? recyclerView.getChildCount() : getOffsetForPosition(invalidFlag);
        ((BitBucket) this.second).insert(viewCount, shouldAdd);
        if (shouldAdd) {
            hideView(successFlag);
        }

        BaseViewHolder viewHolder = RecyclerView.getChildViewHolderInt(successFlag);
        if (viewHolder != null) {
            // Only a temporarily detached or ignored holder may be reattached. Anything else
            // throws IllegalArgumentException.
            if (!viewHolder.isTmpDetached() && !viewHolder.shouldIgnore()) {
                throw new IllegalArgumentException("Called attach on a child which is not detached: " + viewHolder + recyclerView.exceptionLabel());
            }

            // Clears flag 256, the same flag detachViewAt sets, because the view is attached
            // again.
            viewHolder.flags = viewHolder.flags & -257;
        }

        RecyclerView.attachViewToParent(recyclerView, successFlag, viewCount, layoutParams);
    }

    /**
     * Uses the raw index, so hidden children are counted. getChildAtOffset takes a visible
     * position instead.
     */
    public View getChildAt(int index) {
        return ((ChildCallback) this.first).recyclerView.getChildAt(index);
    }

    public int getChildCount() {
        return ((ChildCallback) this.first).recyclerView.getChildCount();
    }

    /**
     * Counts only visible children: the raw child count minus the hidden list size.
     */
    public int getUnhiddenCount() {
        return ((ChildCallback) this.first).recyclerView.getChildCount() - ((ArrayList) this.third).size();
    }

    /**
     * Maps the visible position to a raw offset, drops that offset's bit, marks the holder with
     * flag 256 and detaches the view without removing it. Detaching a holder that is already
     * temporarily detached and not ignored throws IllegalArgumentException.
     */
    public void detachViewAt(int first) {
        int offset = getOffsetForPosition(first);
        ((BitBucket) this.second).remove(offset);
        RecyclerView view = ((ChildCallback) this.first).recyclerView;
        View viewPointer = view.getChildAt(offset);
        if (viewPointer != null) {
            BaseViewHolder viewHolder = RecyclerView.getChildViewHolderInt(viewPointer);
            if (viewHolder != null) {
                if (viewHolder.isTmpDetached() && !viewHolder.shouldIgnore()) {
                    throw new IllegalArgumentException("called detach on an already detached child " + viewHolder + view.exceptionLabel());
                }

                viewHolder.addFlags(256);
            }
        }

        RecyclerView.detachViewFromParent(view, offset);
    }

    /**
     * Uses the same index mapping and hidden-bit insertion as attachView, but adds the view to the
     * RecyclerView as a new child.
     */
    public void addView(View successFlag, int invalidFlag, boolean shouldAdd) {
        ViewGroup recyclerView = ((ChildCallback) this.first).recyclerView;
        int viewCount = invalidFlag < 0 ? recyclerView.getChildCount() : getOffsetForPosition(invalidFlag);
        ((BitBucket) this.second).insert(viewCount, shouldAdd);
        if (shouldAdd) {
            hideView(successFlag);
        }

        recyclerView.addView(successFlag, viewCount);
        RecyclerView.getChildViewHolderInt(successFlag);
    }

    /**
     * Adds the view without checking for duplicates and records its current importance so
     * unhideView can restore it. A pending value other than -1 takes precedence over the view's
     * own setting. The view is then set to 4, IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, or
     * that change is queued while layout is being computed.
     */
    public void hideView(View view) {
        ((ArrayList) this.third).add(view);
        ChildCallback callback = (ChildCallback) this.first;
        BaseViewHolder viewHolder = RecyclerView.getChildViewHolderInt(view);
        if (viewHolder != null) {
            View child = viewHolder.itemView;
            RecyclerView recyclerView = callback.recyclerView;
            int origImportance = viewHolder.pendingAccessibilityState;
            if (origImportance != -1) {
                viewHolder.wasImportantForAccessibility = origImportance;
            } else {
                viewHolder.wasImportantForAccessibility = child.getImportantForAccessibility();
            }

            if (recyclerView.isComputingLayout()) {
                viewHolder.pendingAccessibilityState = 4;
                recyclerView.mPendingAccessibilityImportanceChange.add(viewHolder);
                return;
            }

            child.setImportantForAccessibility(4);
        }
    }

    public View getChildAtOffset(int index) {
        int offset = this.getOffsetForPosition(index);
        return ((ChildCallback) this.first).recyclerView.getChildAt(offset);
    }

    /**
     * Turns a visible position into a raw child offset by skipping hidden children. It returns -1
     * for a negative index or when the position lies past the last child.
     */
    public int getOffsetForPosition(int index) {
        BitBucket myHelper = (BitBucket) this.second;
        if (index < 0) {
            return -1;
        }

        int totalItems = ((ChildCallback) this.first).recyclerView.getChildCount();
        int remaining;
        // skip ahead by the number of positions still missing, counting hidden children
        for (int position = index; position < totalItems; position += remaining) {
            // remaining is how many visible children are still missing, given the hidden ones the
            // BitBucket counts before position. Example with hidden bits at offsets 1 and 2 and
            // index 1: position 1 gives remaining 1-(1-0)=0. The while loop then skips over 1 and
            // 2 and returns 3, which is the second visible child.
            remaining = index - (position - myHelper.countOnesBefore(position));
            if (remaining == 0) {
                while (myHelper.get(position)) {
                    ++position;
                }

                return position;
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        // Only role 2 gets a custom text, made of the bucket's bits and the hidden-view count.
        switch (this.type) {
            case 2:
                return ((BitBucket) this.second).toString() + ", hidden list:" + ((ArrayList) this.third).size();
            default:
                return super.toString();
        }
    }

    /**
     * For the content-info role, first holds the content Uri, second the ClipDescription and third
     * the link Uri. requestPermission does nothing, and getInputContentInfo has no wrapped object
     * to return, so it returns null.
     */
    @Override
    public void requestPermission() {}

    @Override
    public Uri getLinkUri() {
        return (Uri) this.third;
    }

    @Override
    public ClipDescription getDescription() {
        return (ClipDescription) this.second;
    }

    @Override
    public Object getInputContentInfo() {
        return null;
    }

    @Override
    public Uri getContentUri() {
        return (Uri) this.first;
    }

    /**
     * Adding a fragment that is already in the list throws IllegalStateException. The add happens
     * under the list's lock, which getAddedFragments also takes while copying. mAdded is set only
     * after the fragment is stored.
     */
    public void addFragment(Fragment fragment) {
        if (((ArrayList) this.first).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        } else {
            synchronized ((ArrayList) this.first) {
                ((ArrayList) this.first).add(fragment);
            }

            fragment.mAdded = true;
        }
    }

    /**
     * Returns null both when the who key is absent and when removeActiveFragment has left a null
     * entry for it.
     */
    public Fragment findActiveFragment(String id) {
        FragmentStateManager fragmentStateManager = (FragmentStateManager) ((HashMap) this.second).get(id);
        return fragmentStateManager != null ? fragmentStateManager.mFragment : null;
    }

    /**
     * Searches each active fragment, and for each one that is not a match, recurses into that
     * fragment's child store. The first hit in map iteration order wins, and null entries are
     * skipped.
     */
    public Fragment findFragmentByWho(String id) {
        for (FragmentStateManager fragmentStateManager : (Collection<FragmentStateManager>) ((HashMap) this.second).values()) {
            if (fragmentStateManager != null) {
                Fragment fragment = fragmentStateManager.mFragment;
                if (!id.equals(fragment.mWho)) {
                    fragment = fragment.mChildFragmentManager.mFragmentStore.findFragmentByWho(id);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list holding only the non-null managers, so the null placeholders left by
     * removeActiveFragment are excluded.
     */
    public ArrayList getActiveFragmentStateManagers() {
        ArrayList stateManagers = new ArrayList<>();
        for (FragmentStateManager fragmentStateManager : (Collection<FragmentStateManager>) ((HashMap) this.second).values()) {
            if (fragmentStateManager != null) {
                stateManagers.add(fragmentStateManager);
            }
        }
        return stateManagers;
    }

    public void addActiveFragment(FragmentStateManager fragmentStateManager) {
        Fragment fragment
                = fragmentStateManager.mFragment;
        String who = fragment.mWho;
        HashMap reg = (HashMap) this.second;
        // The first manager registered for a who string wins. A null placeholder does not block a
        // new registration, because get returns null for it.
        if (reg.get(who) != null) {
            return;
        }

        reg.put(fragment.mWho, fragmentStateManager);
        if (FragmentManager.isLoggingEnabled(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }

    }

    /**
     * Retained fragments are also dropped from the view model in third. The map entry is replaced
     * with null rather than removed, so its key stays, and the log line is written only when a
     * manager was actually present.
     */
    public void removeActiveFragment(FragmentStateManager fragmentStateManager) {
        Fragment fragment
                = fragmentStateManager.mFragment;
        if (fragment.mRetainInstance) {
            ((FragmentManagerViewModel) this.third).removeRetainedFragment(fragment);
        }

        HashMap activeFragments = (HashMap) this.second;
        if ((FragmentStateManager) activeFragments.put(fragment.mWho, null) != null && FragmentManager.isLoggingEnabled(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }

    }

    /**
     * Returns the shared immutable empty list when there is nothing to copy. Otherwise it returns
     * a copy made under the list's lock, so callers can iterate it while fragments are added.
     */
    public List getAddedFragments() {
        List fragments;
        if (((ArrayList) this.first).isEmpty()) {
            fragments = Collections.EMPTY_LIST;
        } else {
            synchronized ((ArrayList) this.first) {
                fragments = new ArrayList<>((ArrayList) this.first);
            }
        }

        return fragments;
    }

    /**
     * Prefers resolving the resource id through the context, which applies the theme. It falls
     * back to the TypedArray's own value when the index has no value, the id is 0, or the context
     * returns null.
     */
    public ColorStateList getColorStateList(int index) {
        TypedArray arr = (TypedArray) this.second;
        if (arr.hasValue(index)) {
            int resId = arr.getResourceId(index, 0);
            if (resId != 0) {
                Context context = (Context) this.first;
                ColorStateList colorStateList = context.getColorStateList(resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        return arr.getColorStateList(index);
    }

    /**
     * Clears the animation before the parent ends the view transition, then completes third's effect.
     */
    @Override
    public void onCancel() {
        View position = (View) this.first;
        position.clearAnimation();
        ((ViewGroup) this.second).endViewTransition(position);
        ((androidx.fragment.app.DefaultSpecialEffectsController.AnimationInfo) this.third).completeSpecialEffect();
    }

    /**
     * A referenced resource is loaded through ColorResources with this context, and anything else
     * falls back to the TypedArray's own drawable.
     */
    public Drawable getDrawable(int index) {
        TypedArray arr = (TypedArray) this.second;
        if (arr.hasValue(index)) {
            int resId = arr.getResourceId(index, 0);
            if (resId != 0) {
                return ColorResources.getDrawable((Context) this.first, resId);
            }
        }

        return arr.getDrawable(index);
    }

    /**
     * Unlike getDrawable, this returns null instead of falling back when the index has no value or
     * no resource id. The shared TintHolder's manager is used only while holding its lock.
     */
    public Drawable getCachedDrawable(int index) {
        if (((TypedArray) this.second).hasValue(index)) {
            int resId = ((TypedArray) this.second).getResourceId(index, 0);
            if (resId != 0) {
                TintHolder placeholder = TintHolder.get();
                Context context = (Context) this.first;
                Drawable drawable;
                synchronized (placeholder) {
                    drawable = placeholder.manager.getDrawable(context, resId, true);
                }

                return drawable;
            }
        }

        return null;
    }

    /**
     * Success is posted to the main thread, but onFontRetrievalFailed runs directly on the calling thread.
     * Returns null for no resource, a restricted context, a path outside "res/", a missing
     * font-family tag or a parse or read error. Throws NotFoundException when the value has no
     * string.
     */
    public Typeface getFont(int index, int style, FontCallback callback) {
        // An id of 0 skips everything and returns null.
        int resourceId = ((TypedArray) this.second).getResourceId(index, 0);
        Typeface typeface = null;
        if (resourceId != 0) {
            // A single TypedValue is created on first use and reused on later calls, so third must
            // not hold anything else in this role.
            if ((TypedValue) this.third == null) {
                this.third = new TypedValue();
            }

            Context context = (Context) this.first;
            TypedValue value = (TypedValue) this.third;
            if (!context.isRestricted()) {
                Resources resources = context.getResources();
                // Resolving references to the end leaves the file path of the final resource in
                // value.string.
                resources.getValue(resourceId, value, true);
                CharSequence string = value.string;
                if (string == null) {
                    throw new Resources.NotFoundException("Resource \"" + resources.getResourceName(resourceId) + "\" ("
                            + Integer.toHexString(resourceId) + ") is not a Font: " + value);
                }

                String path = string.toString();
                if (!path.startsWith("res/")) {
                    callback.onFontRetrievalFailed();
                } else {
                    SimpleLruCache fontCache = TypefaceLoader.cache;
                    // The cache key combines resources, resource id and style, so the same font in
                    // a different style is a separate entry. On a hit, the success callback is
                    // posted to the main looper and the cached typeface is returned straight away.
                    Typeface cached = (Typeface) fontCache.get(TypefaceLoader.createKey(resources, resourceId, style));
                    if (cached != null) {
                        new Handler(Looper.getMainLooper()).post(new UiTask(callback, cached, 5));
                        typeface = cached;
                    } else {
                        try {
                            // A path ending in .xml, in any letter case, is parsed as a font
                            // family. createFromFamily then produces the result and handles the
                            // callback itself, and nothing is put in the cache here.
                            if (path.toLowerCase().endsWith(".xml")) {
                                FamilyEntry entry = FontFamilyParser.parse(resources.getXml(resourceId), resources);
                                if (entry == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag");
                                    callback.onFontRetrievalFailed();
                                    return typeface;
                                }
                                return TypefaceLoader.createFromFamily(context, entry, resources, resourceId, style, callback);
                            }

                            Typeface loaded = TypefaceLoader.impl.createFromFontFile(context, resources, resourceId, path, style);
                            if (loaded != null) {
                                // Only a successfully loaded typeface is cached, so a failed load
                                // is attempted again on the next call.
                                fontCache.put(TypefaceLoader.createKey(resources, resourceId, style), loaded);
                            }

                            if (loaded != null) {
                                new Handler(Looper.getMainLooper()).post(new UiTask(callback, loaded, 5));
                            } else {
                                callback.onFontRetrievalFailed();
                            }
                            return loaded;
                        } catch (XmlPullParserException error) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource ".concat(path), error);
                        } catch (IOException error) {
                            Log.e("ResourcesCompat", "Failed to read xml resource ".concat(path), error);
                        }

                        // Reached after either a parse error or a read error, and typeface is
                        // still null at this point.
                        callback.onFontRetrievalFailed();
                    }
                }

                return typeface;
            }
        }

        return null;
    }
}
