/*
 * Text watcher whose mode picks the host it serves. Mode 0 rewrites a CardNumberKeypad's displayed
 * number with parts replaced by stars, and any other mode refreshes a SearchView's buttons from
 * its query text. Only onTextChanged does any work, and host is cast to the matching view type, so
 * a mismatched host fails with ClassCastException.
 */
package app.kiosk.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

public final class MaskedTextWatcher implements TextWatcher {

    public final ViewGroup host;
    public final int mode;

    public MaskedTextWatcher(ViewGroup host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    private void handleTextChangedCompat(int start, int before, int count, CharSequence sequence) {

    }

    private void handleAfterText(Editable editable) {

    }

    private void handleTextChanged(int start, int before, int count, CharSequence sequence) {

    }

    private void handleBeforeText(Editable editable) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Neither mode reacts after the text has changed.
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
        // Neither mode reacts before the text changes.
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        switch(this.mode) {
            case 0: {
                // Masks the middle digits of the typed number and writes it back without re-triggering this watcher.
                CardNumberKeypad keypad = (CardNumberKeypad) this.host;
                String trimmed = sequence.toString().trim();
                StringBuffer masked = new StringBuffer();
                // Ten digits with a leading 0: "0123456789" becomes "012-***-6789"; otherwise
                // "1234567890" becomes "12*-**-*7890".
                if (trimmed.length() == 10) {
                    if (trimmed.startsWith("0")) {
                        masked.append(trimmed.substring(0, 3));
                        masked.append("-***-");
                        masked.append(trimmed.substring(6));
                    } else {
                        masked.append(trimmed.substring(0, 2));
                        masked.append("*-**-*");
                        masked.append(trimmed.substring(6));
                    }
                } else if (trimmed.length() == 11) {
                    // Eleven digits: "01234567890" becomes "012-****-7890", while "12345678901"
                    // becomes "12*-**-*678901", keeping six trailing digits.
                    if (trimmed.startsWith("0")) {
                        masked.append(trimmed.substring(0, 3));
                        masked.append("-****-");
                        masked.append(trimmed.substring(7));
                    } else {
                        masked.append(trimmed.substring(0, 2));
                        masked.append("*-**-*");
                        masked.append(trimmed.substring(6));
                    }
                } else if (3 < trimmed.length() && trimmed.length() < 10) {
                    // Four to nine characters keep the first three and star the rest, so "12345"
                    // becomes "123**".
                    masked.append(trimmed.substring(0, 3));
                    int hiddenCount = trimmed.length() - 3;
                    String stars = "";
                    for (int i = 0; i < hiddenCount; i++) {
                        stars = stars + "*";
                    }
                    masked.append(stars);
                }
                // Up to three characters, or more than eleven, leave the buffer empty, so the
                // trimmed text is shown unchanged.
                if (masked.length() == 0) {
                    masked.append(trimmed);
                }
                String text = masked.toString();
                // setText would call the watcher again from inside onTextChanged. Detaching
                // keypad.textWatcher around the write stops it from masking its own output in an
                // endless loop.
                keypad.cardInput.removeTextChangedListener(keypad.textWatcher);
                keypad.cardInput.setText(text);
                keypad.cardInput.addTextChangedListener(keypad.textWatcher);
                return;
            }
            default: {
                // Query watcher of the search view.
                SearchView view = (SearchView) this.host;
                // Stores the current query in mUserQuery and tests it for emptiness in one step.
                boolean empty = TextUtils.isEmpty(view.mUserQuery = view.mSearchSrcTextView.getText());
                view.updateSubmitButton(!empty);
                int visibility = View.VISIBLE;
                // The voice button shows and the go button hides only when voice input is enabled,
                // the view is expanded and the query is empty. Otherwise the voice button is
                // hidden and the go button is left as it was.
                if (view.mVoiceButtonEnabled && !view.mIconified && empty) {
                    view.mGoButton.setVisibility(View.GONE);
                } else {
                    visibility = View.GONE;
                }
                view.mVoiceButton.setVisibility(visibility);
                view.updateCloseButton();
                view.updateSubmitArea();
                sequence.toString();
                return;
            }
        }
    }
}
