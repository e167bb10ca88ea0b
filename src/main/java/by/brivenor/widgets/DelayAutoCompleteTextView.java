/*
 * Delays autocomplete filtering. Each text change shows the optional progress bar at once and
 * schedules the real filtering after mAutoCompleteDelay milliseconds on the main thread,
 * cancelling any request still pending. When the base filter reports completion, the bar is hidden
 * again.
 */
package by.brivenor.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Поле автодополнения, запускающее фильтрацию с задержкой
 */
public class DelayAutoCompleteTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {

    private int mAutoCompleteDelay = 1000;

    private ProgressBar mLoadingIndicator;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Calls the base class filtering directly, bypassing this override, so the request is
            // not delayed a second time.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param count Количество выведенных значений
     */
    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }


    /**
     * @param text Текстовое значение
     * @param keyCode Код клавиши
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.VISIBLE);

        // Dropping the pending message means only the last text typed within the delay is
        // filtered: with 1000 ms, typing at 0 and 300 ms filters only the second text, at 1300 ms.
        mHandler.removeMessages(100);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(100, text), mAutoCompleteDelay);
    }

    /**
     * @param autoCompleteDelay Значение задержки (миллисекунды! )
     */
    public void setAutoCompleteDelay(int autoCompleteDelay){
        mAutoCompleteDelay = autoCompleteDelay;
    }

    /**
     * @param view Индикатор выполнения работы
     */
    public void setLoadingIndicator(ProgressBar view) {
        mLoadingIndicator = view;
    }
}
