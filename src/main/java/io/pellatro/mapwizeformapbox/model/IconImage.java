/*
 * Pairs an icon URL with the raw image bytes for that icon.
 */
package io.pellatro.mapwizeformapbox.model;

import java.util.Arrays;

public class IconImage {

    private String url;
    private byte[] imageByte;

    public IconImage(String url, byte[] imageByte) {
        this.url = url;
        this.imageByte = imageByte;
    }

    public byte[] getImageByte() {
        return imageByte;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Arrays.toString writes out every byte, so this text grows with the image size.
        return "IconImage{" +
                "url='" + url + '\'' +
                ", imageByte=" + Arrays.toString(imageByte) +
                '}';
    }
}
