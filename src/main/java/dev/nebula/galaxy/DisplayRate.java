package dev.nebula.galaxy;

import android.view.Display;

// Choosing a display mode by refresh rate at the current resolution.
public final class DisplayRate
{
    // The fastest mode at the current mode's physical size. Among modes with
    // the same rate, the first one found is kept.
    public static Display.Mode fastestMode(Display display)
    {
        Display.Mode current = display.getMode();
        // Starting from the current mode, the current mode is kept unless another is strictly
        // faster.
        Display.Mode best = current;
        for (Display.Mode mode : display.getSupportedModes())
        {
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                || mode.getPhysicalHeight() != current.getPhysicalHeight())
                continue;

            if (mode.getRefreshRate() > best.getRefreshRate())
                best = mode;
        }
        return best;
    }

    // The slowest mode at the current size that reaches the wanted rate, or
    // the fastest mode when none does or no positive rate was asked for.
    public static Display.Mode modeFor(Display display, float wantedHz)
    {
        if (wantedHz <= 0f)
            return fastestMode(display);

        Display.Mode current = display.getMode();
        Display.Mode best = null;
        for (Display.Mode mode : display.getSupportedModes())
        {
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                || mode.getPhysicalHeight() != current.getPhysicalHeight())
                continue;

            // A mode within half a hertz of what was asked counts as that rate.
            if (mode.getRefreshRate() + 0.5f < wantedHz)
                continue;

            // Offering 60, 90 and 120 Hz for a wish of 90 picks 90.
            if (best == null || mode.getRefreshRate() < best.getRefreshRate())
                best = mode;
        }

        return best != null ? best : fastestMode(display);
    }

    private DisplayRate()
    {
    }
}
