/*
 * Measures elapsed time from System.nanoTime, which suits intervals but not wall-clock time. While
 * running, the getters compute now minus the start time. When not running they return
 * mElapsedTime, which the shown code only ever sets to zero.
 */
package by.brivenor;

public class StopWatch {

    private boolean mIsRunning;

    private long mStartTime;

    private long mElapsedTime;


    public StopWatch() {
        mIsRunning = false;
        mStartTime = 0L;
        mElapsedTime = 0L;
    }


    public void start() {
        // A repeated start keeps the first start time.
        if (!mIsRunning) {
            mStartTime = System.nanoTime();
            mIsRunning = true;
        }
    }

    public long getElapsedTimeMillis() {
        // Integer division truncates, so 1,999,999 ns reports 1 ms.
        return getElapsedTimeNanos() / (1000 * 1000);
    }

    public long getElapsedTimeNanos() {
        if (mIsRunning) {
            return System.nanoTime() - mStartTime;
        } else {
            return mElapsedTime;
        }
    }

    public void reset() {
        mElapsedTime = 0L;
        if (mIsRunning) {
            // Resetting while running restarts the measurement from now.
            mStartTime = System.nanoTime();
        }
    }
}
