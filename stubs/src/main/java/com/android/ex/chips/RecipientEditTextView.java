// Stand-in for RecipientEditTextView of the com.android.ex.chips library (a fork no registry
// serves). A chosen recipient (a "chip") is shown as the text "Name <address>, " under a
// highlight span that holds its entry. Typed text after the last chip becomes a chip when it is a
// valid address and the user presses Done or types a space or comma; picking a drop-down entry
// makes that entry a chip. Editing a chip's text removes the whole chip.
package com.android.ex.chips;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class RecipientEditTextView extends MultiAutoCompleteTextView {

    private static class Chip extends CharacterStyle {
        final RecipientEntry entry;
        final String text;

        Chip(RecipientEntry entry, String text) {
            this.entry = entry;
            this.text = text;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.bgColor = 0xFFDDDDDD;
        }
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change made here calls this again, so one change a call is enough.
                for (Chip chip : s.getSpans(0, s.length(), Chip.class)) {
                    int start = s.getSpanStart(chip);
                    int end = s.getSpanEnd(chip);
                    if (!s.subSequence(start, end).toString().equals(chip.text)) {
                        s.removeSpan(chip);
                        s.delete(start, end);
                        return;
                    }
                }
                if (s.length() > 0) {
                    char last = s.charAt(s.length() - 1);
                    if (last == ' ' || last == ',') {
                        commitTyped();
                    }
                }
            }
        });
    }

    @Override
    public BaseRecipientAdapter getAdapter() {
        return (BaseRecipientAdapter) super.getAdapter();
    }

    /** The entries of the chips in the field, in the order they appear. */
    public Set<RecipientEntry> getChosenRecipients() {
        final Editable text = getText();
        Chip[] chips = text.getSpans(0, text.length(), Chip.class);
        Arrays.sort(chips, new Comparator<Chip>() {
            @Override
            public int compare(Chip a, Chip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        Set<RecipientEntry> result = new LinkedHashSet<RecipientEntry>();
        for (Chip chip : chips) {
            result.add(chip.entry);
        }
        return result;
    }

    // The flag is part of the callers' form; a chip is always added after the last chip, before
    // any text still being typed.
    public void addRecipient(RecipientEntry entry, boolean notify) {
        getText().insert(typedStart(), chip(entry));
    }

    public void removeRecipient(RecipientEntry entry, boolean notify) {
        Editable text = getText();
        for (Chip chip : text.getSpans(0, text.length(), Chip.class)) {
            if (chip.entry == entry) {
                int start = text.getSpanStart(chip);
                int end = text.getSpanEnd(chip);
                text.removeSpan(chip);
                text.delete(start, end);
            }
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Done with a valid typed address makes it a chip and keeps the keyboard open.
        if (actionCode == EditorInfo.IME_ACTION_DONE && commitTyped()) {
            return;
        }
        super.onEditorAction(actionCode);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return chip((RecipientEntry) selectedItem);
    }

    // Replaces the text typed after the last chip with the chosen drop-down entry's chip.
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        editable.replace(typedStart(), editable.length(), text);
        setSelection(editable.length());
    }

    /** Makes the text after the last chip a chip if it is a valid address. */
    private boolean commitTyped() {
        Editable text = getText();
        int start = typedStart();
        String address = text.subSequence(start, text.length()).toString()
                .replaceAll("^[\\s,]+|[\\s,]+$", "");
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return false;
        }
        text.replace(start, text.length(), chip(new RecipientEntry(address, address, -1, null)));
        setSelection(text.length());
        return true;
    }

    private int typedStart() {
        Editable text = getText();
        int start = 0;
        for (Chip chip : text.getSpans(0, text.length(), Chip.class)) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        return start;
    }

    private static CharSequence chip(RecipientEntry entry) {
        String text = entry.getDisplayName() + " <" + entry.getDestination() + ">, ";
        SpannableString chip = new SpannableString(text);
        chip.setSpan(new Chip(entry, text), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chip;
    }
}
