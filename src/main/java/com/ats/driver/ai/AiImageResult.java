package com.ats.driver.ai;

/**
 * A picture produced by an image-generation provider, with its media type and
 * the token accounting of the call.
 */
public record AiImageResult(byte[] image, String mediaType, AiUsage usage) {
}
