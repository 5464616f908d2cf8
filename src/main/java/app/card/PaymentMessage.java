/*
 * Builds and parses fixed-width card payment messages and also supplies tint helpers that resolve
 * colour lists and tinted drawables for widget resource ids. In the payment role, a constructor
 * assembles the request body in `message` and the tail in `trailer`. `buildRequest` or
 * `buildCancelRequest` then splices a stored serial number between the two, and `parseResponse`
 * pulls two fields out of the reply. `release` then clears that state. In the tint role, built
 * with the no-argument constructor, `tag`, `sessionKey` and `terminalCode` may hold `int[]` id
 * lists that `resolveColorStateList` searches.
 */
package app.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.pridalia.finkiosk.PayActivity;

import app.kiosk.handler.FieldFormatter;
import app.utils.ByteUtils;
import app.utils.ContentHolder;
import format.NumberFormatter;
import graphics.ColorBlender;
import resources.ColorResources;
import checksum.Checksum;
import widget.ColorHelper;
import widget.DrawableUtil;
import widget.ResourceCache;
import widget.TintHolder;

import java.io.Serializable;

public final class PaymentMessage {
  public static void applyTint(Drawable drawable, int tintColor, PorterDuff.Mode tintMode) {
    // Mutating first, when allowed, gives the drawable its own state so the colour filter does not
    // spread to other drawables sharing the same constant state.
    if (DrawableUtil.canSafelyMutateDrawable(drawable)) {
      drawable = drawable.mutate();
    }
    if (tintMode == null) {
      tintMode = TintHolder.DEFAULT_MODE;
    }
    PorterDuff.Mode defaultMode = TintHolder.DEFAULT_MODE;
    PorterDuffColorFilter colorFilter;
    // Filter lookup in the shared cache is serialized on the `TintHolder` class lock.
    synchronized (TintHolder.class) {
      colorFilter = ResourceCache.getPorterDuffColorFilter(tintColor, tintMode);
    }
    drawable.setColorFilter(colorFilter);
  }

  public static ColorStateList buildColorStateList(Context context, int baseColor) {
    int highlight = ColorHelper.getThemeAttrColor(context, 2130968678);
    int disabled = ColorHelper.getDisabledThemeAttrColor(context, 2130968676);
    int pressed = ColorBlender.compositeColors(highlight, baseColor);
    int focused = ColorBlender.compositeColors(highlight, baseColor);
    // A `ColorStateList` uses the first state set that matches, so disabled must precede pressed
    // and focused, and the empty set goes last as the catch-all that yields `baseColor`.
    return new ColorStateList(new int[][]{
        ColorHelper.DISABLED_STATE_SET,
        ColorHelper.PRESSED_STATE_SET,
        ColorHelper.FOCUSED_STATE_SET,
        ColorHelper.EMPTY_STATE_SET
    }, new int[]{
        disabled,
        pressed,
        focused,
        baseColor
    });
  }

  /**
   * Linear scan that returns false for an empty array; a null array throws `NullPointerException`
   * from the for-each loop.
   */
  public static boolean contains(int[] array, int value) {
    for (int item : array) {
      if (item == value) {
        return true;
      }
    }
    return false;
  }

  public static LayerDrawable createLayerDrawable(ResourceCache resourceCache, Context context, int sizeResId) {
    int size = context.getResources().getDimensionPixelSize(sizeResId);
    Drawable base = resourceCache.getDrawable(context, 2131230784);
    Drawable secondaryProgress = resourceCache.getDrawable(context, 2131230785);
    BitmapDrawable background;
    BitmapDrawable progress;
    // A cached bitmap that is already size by size is reused as is; anything else is rasterized
    // into a new ARGB_8888 square of that size.
    if (base instanceof BitmapDrawable && base.getIntrinsicWidth() == size && base.getIntrinsicHeight() == size) {
      background = (BitmapDrawable) base;
      progress = new BitmapDrawable(background.getBitmap());
    } else {
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // `setBounds` changes the drawable returned by the cache, not a copy made here.
      base.setBounds(0, 0, size, size);
      base.draw(canvas);
      background = new BitmapDrawable(bitmap);
      // In this branch `background` and `progress` wrap the same bitmap object.
      progress = new BitmapDrawable(bitmap);
    }
    // Repeating horizontally lets the progress layer tile its one square along the width.
    progress.setTileModeX(Shader.TileMode.REPEAT);

    BitmapDrawable secondary;
    if (secondaryProgress instanceof BitmapDrawable && secondaryProgress.getIntrinsicWidth() == size && secondaryProgress.getIntrinsicHeight() == size) {
      secondary = (BitmapDrawable) secondaryProgress;
    } else {
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      secondaryProgress.setBounds(0, 0, size, size);
      secondaryProgress.draw(canvas);
      secondary = new BitmapDrawable(bitmap);
    }

    LayerDrawable layered = new LayerDrawable(new Drawable[]{background, secondary, progress});
    // The ids let a progress-style widget find its background, secondary and progress layers by
    // role rather than by index.
    layered.setId(0, android.R.id.background);
    layered.setId(1, android.R.id.secondaryProgress);
    layered.setId(2, android.R.id.progress);
    return layered;
  }

  /**
   * These fields are typed loosely so the same object can carry text in the payment role or
   * `int[]` id lists in the tint role.
   */
  public Serializable tag;
  public Object owner;
  public Serializable message;
  public Serializable trailer;

  public Serializable terminalCode;
  public Serializable sessionKey;

  public PaymentMessage() {
  }

  public PaymentMessage(Context context, String memo, String tranType, String entryMode, String cardDataOverride, CardResponse payInfo, int lengthOffset, int mode) {
    this.tag = PaymentMessage.class.getSimpleName();
    this.owner = context;
    // Header is "00" only when `mode` equals `Integer.MAX_VALUE`; any other mode, for example 0,
    // gives "01" unless a reserved transaction type below forces "00".
    String header = Integer.MAX_VALUE == mode ? "00" : "01";

    // With null `payInfo` the message and trailer stay null and only `tag` and `owner` are set.
    if (payInfo != null) {
      String terminalId = payInfo.cardNumber;
      String trackData = payInfo.track2 + ByteUtils.spaces(6);
      String deviceId = payInfo.payload;
      String defaultType = "DP";
      String cardField;
      if (TextUtils.isEmpty(cardDataOverride)) {
        cardField = FieldFormatter.fitLength(trackData, 344, Checksum.compute(trackData));
        // `tranType` must be non-null here because `equals` is called on it, so the later "DP"
        // fallback only covers the empty string. These five types blank the 344-wide card field,
        // shrink the device id to four spaces and force header "00".
        if (tranType.equals("K5") || tranType.equals("K6") || tranType.equals("S2") || tranType.equals("DE") || tranType.equals("DF")) {
          ByteUtils.spaces(16);
          cardField = ByteUtils.spaces(344);
          deviceId = ByteUtils.spaces(4);
          header = "00";
        } else {
          if (tranType.equals("DP")) {
            cardField = ByteUtils.spaces(344);
          }
        }
      } else {
        // A non-empty override is used verbatim, so the caller is responsible for its width.
        cardField = cardDataOverride;
      }

      // Fixed-width request body; the transaction serial number goes between message and trailer
      String prefix = "$PS0000" + terminalId + deviceId + "#POS4FINPAYA1101" + ByteUtils.spaces(5);
      String blank44 = ByteUtils.spaces(44);
      String blank344 = ByteUtils.spaces(344);
      String blank16 = ByteUtils.spaces(16);
      String blank10 = ByteUtils.spaces(10);
      String amount = payInfo.extra;
      String blank70 = ByteUtils.spaces(70);
      new String();
      // For example, `lengthOffset` 880 gives "1000". Totals above 9999 print more than four
      // digits and widen the field.
      String length = String.format("%04d", lengthOffset + 120);
      String entry = TextUtils.isEmpty(entryMode) ? "DN" : entryMode;
      String type = !TextUtils.isEmpty(tranType) ? tranType : defaultType;
      String memoField = TextUtils.isEmpty(memo) ? " " : memo;

      String taxAmount = payInfo.track3;
      String serviceAmount = payInfo.productNumber;
      String timestamp = ByteUtils.timestamp();
      String blank1 = ByteUtils.spaces(1);
      String blank4 = ByteUtils.spaces(4);
      // The device id is fitted to width 20 together with its checksum; in the reserved-type case
      // that id is four spaces.
      String paddedDeviceId = FieldFormatter.fitLength(deviceId, 20, Checksum.compute(deviceId));
      String blank12 = ByteUtils.spaces(12);
      String blank19 = ByteUtils.spaces(19);
      StringBuilder builder = new StringBuilder();
      builder.append(header);
      builder.append(prefix);
      builder.append(cardField);
      builder.append(blank44);
      builder.append(blank344);
      // Each group of literals and blanks is appended in order; the positions of later fields
      // depend on every earlier width.
      FieldFormatter.append(builder, "00", blank16, "FINKIOSK01", blank10);
      FieldFormatter.append(builder, amount, blank70, length, "A5");
      FieldFormatter.append(builder, entry, type, memoField, "S");
      builder.append(taxAmount);
      builder.append(serviceAmount);
      builder.append("FDK_TEST  FDK_IT00  ");
      builder.append(timestamp);
      this.message = builder.toString();
      this.trailer = blank1 + blank4 + paddedDeviceId + blank12 + blank19;
    }
  }

  /**
   * Same layout as the other constructor, except that the header is always "00", the entry mode is
   * "CC" and type "DP" does not blank the card field.
   */
  public PaymentMessage(PayActivity activity, String memo, String tranType, String cardDataOverride, CardResponse payInfo, int lengthOffset) {
    String type = tranType;
    this.tag = PaymentMessage.class.getSimpleName();
    this.owner = activity;
    if (payInfo != null) {
      String terminalId = payInfo.cardNumber;
      String trackData = payInfo.track2 + ByteUtils.spaces(6);
      String deviceId = payInfo.payload;
      String cardField;
      if (TextUtils.isEmpty(cardDataOverride)) {
        cardField = FieldFormatter.fitLength(trackData, 344, Checksum.compute(trackData));
        if (tranType.equals("K5") || tranType.equals("K6") || tranType.equals("S2") || tranType.equals("DE") || tranType.equals("DF")) {
          ByteUtils.spaces(16);
          cardField = ByteUtils.spaces(344);
          deviceId = ByteUtils.spaces(4);
        }
      } else {
        cardField = cardDataOverride;
      }

      String prefix = "$PS0000" + terminalId + deviceId + "#POS4FINPAYA1101" + ByteUtils.spaces(5);
      String blank44 = ByteUtils.spaces(44);
      String blank344 = ByteUtils.spaces(344);
      String blank16 = ByteUtils.spaces(16);
      String blank10 = ByteUtils.spaces(10);
      String amount = payInfo.extra;
      String blank70 = ByteUtils.spaces(70);
      new String();
      String length = String.format("%04d", lengthOffset + 120);
      // The literal "CC" is never empty, so the entry field is always "CC".
      String entry = TextUtils.isEmpty("CC") ? "DN" : "CC";
      String typeField = TextUtils.isEmpty(tranType) ? "DP" : type;
      String memoField = TextUtils.isEmpty(memo) ? " " : memo;

      String taxAmount = payInfo.track3;
      String serviceAmount = payInfo.productNumber;
      String timestamp = ByteUtils.timestamp();
      String blank1 = ByteUtils.spaces(1);
      String blank4 = ByteUtils.spaces(4);
      String paddedDeviceId = FieldFormatter.fitLength(deviceId, 20, Checksum.compute(deviceId));
      String blank12 = ByteUtils.spaces(12);
      String blank19 = ByteUtils.spaces(19);
      StringBuilder builder = new StringBuilder("00");
      builder.append(prefix);
      builder.append(cardField);
      builder.append(blank44);
      builder.append(blank344);
      FieldFormatter.append(builder, "00", blank16, "FINKIOSK01", blank10);
      FieldFormatter.append(builder, amount, blank70, length, "A5");
      FieldFormatter.append(builder, entry, typeField, memoField, "S");
      builder.append(taxAmount);
      builder.append(serviceAmount);
      builder.append("FDK_TEST  FDK_IT00  ");
      builder.append(timestamp);
      this.message = builder.toString();
      this.trailer = blank1 + blank4 + paddedDeviceId + blank12 + blank19;
    }
  }

  public String buildRequest() {
    // The serial number comes from an integer in shared preferences, defaulting to 1, padded
    // against "000000". `owner` must be a `Context` or the cast throws.
    String trmSEQNr = NumberFormatter.pad(Integer.toString(((SharedPreferences) ContentHolder.getInstance(((Context) this.owner).getApplicationContext()).target)
        .getInt("UNIQUE_PAY_NUMBER", 1)), "000000");
    return (String) this.message + trmSEQNr + (String) this.trailer;
  }

  public String buildCancelRequest() {
    // Uses a separate preference key, so cancel requests are numbered independently of normal
    // requests.
    String trmSEQNr = NumberFormatter.pad(Integer.toString(((SharedPreferences) ContentHolder.getInstance(((Context) this.owner).getApplicationContext()).target)
        .getInt("UNIQUE_PAY_NUMBER_NETCANCEL", 1)), "000000");
    Log.i((String) this.tag, "[SEND] 망취소 거래일련번호 : " + trmSEQNr);
    return (String) this.message + trmSEQNr + (String) this.trailer;
  }

  // Splits the fixed-width response; only the session key and terminal code are kept
  public void parseResponse(byte[] data) {
    // Offsets run back to back from byte 0 to byte 1020, so the array must cover at least 1020
    // bytes. Every field is decoded as EUC-KR and all but two results are discarded.
    ByteUtils.decodeEucKr(data, 0, 2);
    ByteUtils.decodeEucKr(data, 2, 44);
    ByteUtils.decodeEucKr(data, 46, 344);
    ByteUtils.decodeEucKr(data, 390, 44);
    ByteUtils.decodeEucKr(data, 434, 344);
    ByteUtils.decodeEucKr(data, 778, 2);
    ByteUtils.decodeEucKr(data, 780, 16);
    ByteUtils.decodeEucKr(data, 796, 10);
    ByteUtils.decodeEucKr(data, 806, 10);
    ByteUtils.decodeEucKr(data, 816, 10);
    ByteUtils.decodeEucKr(data, 826, 70);
    ByteUtils.decodeEucKr(data, 896, 4);
    ByteUtils.decodeEucKr(data, 900, 2);
    ByteUtils.decodeEucKr(data, 902, 2);
    ByteUtils.decodeEucKr(data, 904, 2);
    ByteUtils.decodeEucKr(data, 906, 1);
    ByteUtils.decodeEucKr(data, 907, 1);
    // Eight bytes at offset 908 become the session key.
    this.sessionKey = ByteUtils.decodeEucKr(data, 908, 8);
    ByteUtils.decodeEucKr(data, 916, 10);
    ByteUtils.decodeEucKr(data, 926, 10);
    ByteUtils.decodeEucKr(data, 936, 10);
    ByteUtils.decodeEucKr(data, 946, 12);
    ByteUtils.decodeEucKr(data, 958, 6);
    ByteUtils.decodeEucKr(data, 964, 1);
    // Four bytes at offset 965 become the terminal code.
    this.terminalCode = ByteUtils.decodeEucKr(data, 965, 4);
    ByteUtils.decodeEucKr(data, 969, 20);
    ByteUtils.decodeEucKr(data, 989, 12);
    ByteUtils.decodeEucKr(data, 1001, 19);
  }

  public void release() {
    // The owner is a header message, or the context of a message built by a constructor.
    if (this.owner instanceof PaymentMessage) {
      ((PaymentMessage) this.owner).releaseFields();
    }

    // Wipes the retained arrays in place before the references are dropped; text can only be
    // dropped.
    if (this.trailer instanceof byte[]) ByteUtils.wipe((byte[]) this.trailer);
    // Only arrays can be overwritten; strings produced by the constructors are left for the later
    // null assignment.
    if (this.sessionKey instanceof byte[]) ByteUtils.wipe((byte[]) this.sessionKey);
    if (this.terminalCode instanceof byte[]) ByteUtils.wipe((byte[]) this.terminalCode);
    // Clearing happens after the wipes so the arrays are still reachable when overwritten.
    releaseFields();
  }

  /**
   * Drops the message, trailer, key and code but keeps `tag` and `owner`; `System.gc()` is only a
   * request to the runtime.
   */
  public void releaseFields() {
    this.terminalCode = null;
    this.sessionKey = null;
    this.trailer = null;
    this.message = null;
    System.gc();
  }

  /**
   * Checks fixed resource ids first, then the id lists held in the fields, and returns null when
   * nothing matches.
   */
  public ColorStateList resolveColorStateList(Context context, int drawableResId) {
    Object resources;
    if (drawableResId == 2131230741) {
      resources = ColorResources.LOCK;
      return context.getColorStateList(2131099669);
    }

    if (drawableResId == 2131230787) {
      resources = ColorResources.LOCK;
      return context.getColorStateList(2131099672);
    }

    if (drawableResId == 2131230786) {
      int[][] states = new int[3][];
      int[] colors = new int[3];
      ColorStateList thumbColor = ColorHelper.getThemeAttrColorStateList(context, 2130968683);
      // A stateful theme list supplies its own disabled and default colours; otherwise the
      // disabled colour is derived from the theme attribute, and the checked colour comes from a
      // second attribute either way.
      if (thumbColor != null && thumbColor.isStateful()) {
        states[0] = ColorHelper.DISABLED_STATE_SET;
        colors[0] = thumbColor.getColorForState(states[0], 0);
        states[1] = ColorHelper.CHECKED_STATE_SET;
        colors[1] = ColorHelper.getThemeAttrColor(context, 2130968677);
        states[2] = ColorHelper.EMPTY_STATE_SET;
        colors[2] = thumbColor.getDefaultColor();

      } else {
        states[0] = ColorHelper.DISABLED_STATE_SET;
        colors[0] = ColorHelper.getDisabledThemeAttrColor(context, 2130968683);
        states[1] = ColorHelper.CHECKED_STATE_SET;
        colors[1] = ColorHelper.getThemeAttrColor(context, 2130968677);
        states[2] = ColorHelper.EMPTY_STATE_SET;
        colors[2] = ColorHelper.getThemeAttrColor(context, 2130968683);
      }

      return new ColorStateList(states, colors);
    }

    if (drawableResId == 2131230729) {
      // These three ids share `buildColorStateList`; only the base colour differs, with 0 for the
      // middle one.
      return buildColorStateList(context, ColorHelper.getThemeAttrColor(context, 2130968676));
    }

    if (drawableResId == 2131230723) {
      return buildColorStateList(context, 0);
    }

    if (drawableResId == 2131230728) {
      return buildColorStateList(context, ColorHelper.getThemeAttrColor(context, 2130968674));
    }

    // The two ids excluded here share one colour list in the `else` branch.
    if (drawableResId != 2131230782 && drawableResId != 2131230783) {
      // Outside the tint role these fields hold text, which matches no id.
      if (this.tag instanceof int[] && contains((int[]) this.tag, drawableResId)) {
        return ColorHelper.getThemeAttrColorStateList(context, 2130968679);
      }

      if (this.sessionKey instanceof int[] && contains((int[]) this.sessionKey, drawableResId)) {
        Object resourcesa = ColorResources.LOCK;
        return context.getColorStateList(2131099668);
      }

      if (this.terminalCode instanceof int[] && contains((int[]) this.terminalCode, drawableResId)) {
        Object resourcesb = ColorResources.LOCK;
        return context.getColorStateList(2131099667);
      }

      if (drawableResId == 2131230779) {
        Object resourcesd = ColorResources.LOCK;
        return context.getColorStateList(2131099670);
      }

      return null;
    }
    else {
      Object resourcesc = ColorResources.LOCK;
      return context.getColorStateList(2131099671);
    }
  }
}
