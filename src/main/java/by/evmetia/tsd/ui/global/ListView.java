package by.evmetia.tsd.ui.global;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' list. Besides the framework's choice modes it has CHOICE_MODE_SINGLE_MODAL (4): the
 * action mode of CHOICE_MODE_MULTIPLE_MODAL with at most one row checked.
 */
public class ListView extends android.widget.ListView {

    public static final int CHOICE_MODE_SINGLE_MODAL = 4;

    private boolean singleModal = false;

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        singleModal = choiceMode == CHOICE_MODE_SINGLE_MODAL;
        super.setChoiceMode(singleModal ? CHOICE_MODE_MULTIPLE_MODAL : choiceMode);
    }

    @Override
    public int getChoiceMode() {
        return singleModal ? CHOICE_MODE_SINGLE_MODAL : super.getChoiceMode();
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(position, value);
        // The new row is checked first, so the action mode never sees zero rows and stays open.
        if (singleModal && value) {
            for (int checked : getCheckedPositions()) {
                if (checked != position)
                    super.setItemChecked(checked, false);
            }
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (singleModal && getCheckedItemCount() > 0 && !isItemChecked(position)) {
            setItemChecked(position, true);
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    public List<Integer> getCheckedPositions() {
        List<Integer> positions = new ArrayList<>();
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i))
                    positions.add(checked.keyAt(i));
            }
        }
        return positions;
    }

    /**
     * Position of the row with this adapter id, or -1.
     */
    public int getItemPosition(long id) {
        if (getAdapter() == null)
            return -1;
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (getAdapter().getItemId(i) == id)
                return i;
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (position < 0)
            return;
        setSelection(position);
    }

    public void scrollToTop() {
        setSelection(0);
    }

    public void scrollToBottom() {
        if (getAdapter() != null && getAdapter().getCount() > 0)
            setSelection(getAdapter().getCount() - 1);
    }
}
