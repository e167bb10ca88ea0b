package by.evmetia.tsd.ui.global.textwatchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Types a date by its mask, e.g. "ДДММГГ": digits only, a '/' after each pair of the day and
 * month parts, so that 010224 shows as 01/02/24.
 */
public class DateTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String mask;
    private boolean editing = false;

    public DateTextWatcher(EditText editText, String mask) {
        this.editText = editText;
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing)
            return;

        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > mask.length())
            digits = digits.substring(0, mask.length());

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i < mask.length() && i % 2 == 0 && i < 6)
                text.append('/');
            text.append(digits.charAt(i));
        }

        if (!text.toString().equals(s.toString())) {
            editing = true;
            editText.setText(text);
            editText.setSelection(text.length());
            editing = false;
        }
    }
}
