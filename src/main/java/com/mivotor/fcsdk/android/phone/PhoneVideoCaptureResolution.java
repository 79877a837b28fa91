package com.mivotor.fcsdk.android.phone;

/**
 * Provides a list of predefined video capture resolutions to
 * use when setting up our Phone instance
 *
 */
public enum PhoneVideoCaptureResolution {
    /**
     * 174x144 pixels
     * 174 x 144. Deprecated field.
     */
    @Deprecated
    RESOLUTION_174x144(174, 144),
    RESOLUTION_176x144(176, 144),
    /**
     * 352x288 pixels
     */
    RESOLUTION_352x288(352, 288),
    /**
     * 640x480 pixels
     */
    RESOLUTION_640x480(640,480),
    /**
     * 960x720 pixels
     */
    RESOLUTION_960x720(960, 720),
    /**
     * 1280x720 pixels
     */
    RESOLUTION_1280x720(1280,720);

    /**
     * Set only by the constructor. No two constants share a width and height pair, so
     * getFromDimensions finds at most one match.
     */
    private int width;
    private int height;

    PhoneVideoCaptureResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Retrieve the width of the resolution
     *
     * @return
     *          Returns the width in pixels.
     */
    public Integer getWidth() {
        // Boxed from a primitive field, so the result is never null.
        return width;
    }

    /**
     * Retrieve the height of the resolution
     *
     * @return
     *          Returns the height in pixels.
     */
    public Integer getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Matches the suffix of the constant names, for example "640x480".
        return width + "x" + height;
    }

    /**
     * Takes the given value w and h and finds a pre-existing {@link PhoneVideoCaptureResolution}
     * and returns it.  If value set is not found the {@link ResolutionNotFoundException}
     * will be thrown.
     *
     * @param w the width supplied as int
     * @param h the height supplied as int
     *
     * @return the {@link PhoneVideoCaptureResolution} matching the supplied width and height
     * @throws ResolutionNotFoundException If the supplied width and height are not found in {@link PhoneVideoCaptureResolution}.
     */
    public static PhoneVideoCaptureResolution getFromDimensions(int w, int h) throws ResolutionNotFoundException {
        // Both dimensions must match exactly. Swapped values such as 480x640 match nothing and
        // throw.
        // Linear search in declaration order, exact match only. 174x144 still resolves to the
        // deprecated constant; 180x144 throws.
        for(PhoneVideoCaptureResolution res: values()) {
            if(res.width == w && res.height == h) {
                return res;
            }
        }

        throw new ResolutionNotFoundException("Resolution: " + w + "x" + h + " not found.");
    }
}
