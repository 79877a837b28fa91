package com.mivotor.fcsdk.android.phone;

/**
 * Represents set of frequently used resolutions to be used for working with image
 * capture settings.
 */
public enum PhoneVideoCaptureResolution {

    /**
     * 174 x 144. Deprecated field.
     */
    @Deprecated
    RESOLUTION_174x144(174, 144),
    RESOLUTION_176x144(176, 144),
    RESOLUTION_352x288(352, 288),
    RESOLUTION_640x480(640, 480),
    RESOLUTION_960x720(960, 720),
    RESOLUTION_1280x720(1280, 720);

    private int width;
    private int height;

    PhoneVideoCaptureResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Width
     */
    public Integer getWidth() {
        // Boxes an int field, so the result is never null.
        return width;
    }

    /**
     * Height
     */
    public Integer getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Prints as width x height, e.g. "640x480", not as the constant name.
        return width + "x" + height;
    }

    /**
     * Gets a PhoneVideoCaptureResolution value based on width and height.
     * @param width
     * @param height
     * @return
     * @throws ResolutionNotFoundException
     */
    public static PhoneVideoCaptureResolution getFromDimensions(int width, int height) throws ResolutionNotFoundException {

        // Linear search in declaration order, exact match only. 174x144 still resolves to the
        // deprecated constant; 180x144 throws.
        for(PhoneVideoCaptureResolution resolution : values()) {
            if(resolution.width == width && resolution.height == height) {
                return resolution;
            }
        }
        throw new ResolutionNotFoundException("Resolution: " + width + "x" + height + " not found.");
    }
}
