package unnamed;

/** A target whose clock is reset before a new time is set (CommonUtils.resetAndSetTime). */
public interface TimedTarget {
    Clock getClock();

    void setTime(long time);

    interface Clock {
        void reset();
    }
}
