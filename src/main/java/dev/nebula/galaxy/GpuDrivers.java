package dev.nebula.galaxy;

// GPU driver handling.
final class GpuDrivers
{
    // The extra naming the chosen GPU driver.
    static final String EXTRA = "nebula.gpuDriver";

    /**
     * Only holds the extra name; never instantiated.
     */
    private GpuDrivers()
    {
    }
}
