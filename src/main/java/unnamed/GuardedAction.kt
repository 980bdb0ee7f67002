package unnamed

class GuardedAction(
    private val hold: HoldHandle,
    private val run : suspend () -> Unit
) {
    /**
     * The hold is taken only while scope isn't already held, and the result is passed through.
     */
    suspend operator fun invoke(scope: HoldScope): Any? {
        // пока scope не удержан, на время запуска держим hold
        if (!scope.isHeld()) hold.lock().acquire()
        val result = try {
            scope.runWith(RunMode.IMMEDIATE) { run.invoke() }
        } finally {
            if (!scope.isHeld()) hold.lock().release()
        }
        return result
    }
}
